/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the SDK's global logger. It keeps its
 * level and the appenders registered with their level range; with no CAD kernel, nothing logs
 * through it.
 */
package cadex;

import java.util.ArrayList;
import java.util.List;

public class Base_Logger {
	public enum Level {
		Trace, Fatal
	}

	private static final Base_Logger s_globalInstance = new Base_Logger();

	private Level m_level = Level.Fatal;
	private record Registration(Base_LoggerFileAppender appender, Level min, Level max) {
	}

	private final List<Registration> m_appenders = new ArrayList<>();

	public static Base_Logger GlobalInstance() {
		return s_globalInstance;
	}

	public void SetLevel(Level theLevel) {
		m_level = theLevel;
	}

	public void Register(Base_LoggerFileAppender theAppender, Level theMin, Level theMax) {
		m_appenders.add(new Registration(theAppender, theMin, theMax));
	}
}

/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a log appender to a file, keeping the
 * file name it was given.
 */
package cadex;

public class Base_LoggerFileAppender {
	private final String m_fileName;

	public Base_LoggerFileAppender(String theFileName) {
		m_fileName = theFileName;
	}
}

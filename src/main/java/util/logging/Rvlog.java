/*
 * Configures Log4j from code and offers static helpers for logging, timing and formatting stack
 * traces. initialize records the log folder and file prefix, then updateContext rebuilds the root
 * logger with two console appenders split by level and, when a folder is set, two timestamped
 * files. The static block runs this once with no folder, so console logging works before the
 * application calls initialize. m_logpath and s_prefixFileName are shared state that the cleanup
 * and listing methods read later, and those find nothing until initialize has been given a folder.
 * Every log, logs, logf, debug, warn and error variant passes into one package-private log method,
 * which builds the message with an Interpoler; instances fix a level and an Interpoler for the
 * RvLogger interface.
 */
package util.logging;

import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.ExtendedLogger;

import resource.AsyncException;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;

public class Rvlog implements RvLogger {

	private static final  String FQCN = Rvlog.class.getName();
	/**
	 * Custom level at 350, between WARN (300) and INFO (400), so stamps pass any appender whose
	 * threshold is INFO or more verbose.
	 */
	private static final  Level STAMP = Level.forName("STAMP", 350);	

	/**
	 * Custom level at 450, between INFO (400) and DEBUG (500): it reaches the development console
	 * but not a file log left at INFO.
	 */
	public  static final  Level FLASH = Level.forName("FLASH", 450);	

	public  static final String LOG_DEFAULT_FOLDER_NAME = "logs";
	
	public  static long s_timeAt_Applicationstart = 0;


	public  static long s_timeAt_logInitialized = 0;//time after init log

	public  static long timeAt_customProcess = 0;//specific time stamp

	public  static long timeAt_customProcess2 = 0;//specific time stamp2


	private static final String LOGOUTNAME = "outLog";

	private static final String LOGERRNAME = "errLog";

	private static final String LOGSCRNAME = "ScreenLog";

	private static final String LOGSTAMPNAME = "stampLog";

	public  static final String DEFAULT_LOG_PREFIX = "MS_";

	private static final IRvFileExt LOGOUTEXTENSION = new IRvFileExt.RvFileExt("log");	
	
	public  static final IRvFileExt LOGERREXTENSION = new IRvFileExt.RvFileExt("err");	
	
	public  static final IRvFileExt LOGSCREXTENSION = new IRvFileExt.RvFileExt("scr");	
	
	public  static final IRvFileExt LOGSTAMPEXTENSION = RvUtilFormat.EXT_TEXT;	
	
	/**
	 * Root logger taken from the same context that updateContext later reconfigures, so this
	 * reference stays valid after each reinitialization.
	 */
	public static final Logger logger = getContext().getLogger("");

	private static LoggerContext getContext() {
		return (LoggerContext) LogManager.getContext(false);
	}
	
	@Nullable
	private static Path m_logpath= null;
	
	@NotNull
	private static String  s_prefixFileName = DEFAULT_LOG_PREFIX ;

	@Deprecated
	public static Path initialize(String path) {
		return initialize(Paths.get(path));
	}
	public static Path initialize(Path path) {
		return initialize(path,  Level.INFO);
		}
	/**
	 * Returns the path of the error-only log file, or null when path is null or setup throws.
	 */
	public static Path initialize(Path path,  Level startLevelForFile) {
		
		// When a folder is already set, the switch is announced through the current appenders
		// before they are replaced.
		if( m_logpath != null ) {
			logger.info("Initialized new log at level {} into folder : {}", startLevelForFile, path);
			}
		
		s_timeAt_logInitialized = setStartTimeStamp();
		m_logpath = path;
		try {
			File logfolder = (path == null	) ? null : path.toFile();
			// A failed mkdirs is only reported on stderr; setup still continues, and creating the
			// file appenders may then fail.
			if (logfolder != null && !logfolder.exists())
				if (!logfolder.mkdirs()) { // try to create all path
					System.err.println("impossible de créer le dossier : " + m_logpath);
				}
			
	        return updateContext(startLevelForFile);
		} catch (Exception ex) {
			logger.error(ex.getLocalizedMessage());
		}
		return null;
	}
	
	public static Path initialize(Path path,  String prefix) {
		return initialize(path, prefix, Level.INFO);
		}
	/**
	 * A null or empty prefix keeps the previous prefix, which starts as DEFAULT_LOG_PREFIX.
	 */
	public static Path initialize(Path path, String prefix, Level level) {
		if(!RvUtil.isNullOrEmpty(prefix)) {
			s_prefixFileName = prefix;
		}
		return initialize(path, level);
	}
	
	
	public static String loggableCurrentTimeStamp() {
		Date dt = new Date();
		return  loggableTimeStamp(dt) ;
	}
	
	/**
	 * Produces a file-name-friendly stamp with no colons: a time part formatted as "14_05.09"
	 * becomes "14h05m09". Because the fields run from most to least significant, names that share
	 * a prefix sort by string in time order.
	 */
	private static String loggableTimeStamp(Date dt ) {
		String fdt = (new SimpleDateFormat("yyyy-MM-dd HH_mm.ss")).format(dt);
		fdt =  fdt.replace("_", "h");
		fdt =  fdt.replace(".", "m");
		return fdt;
	}
	
	/**
	 * Rebuilds the root logger config and returns the error-file path, or null when no folder is
	 * set.
	 */
	private  static Path updateContext(Level startLevelForFile) {
		Date dt = new Date();

		String fdt= loggableTimeStamp(dt);

		System.out.println("Initializing logs in path : "+m_logpath); 
		Path errorPath = null;// what to return
		
        final LoggerContext logContext = getContext();
        
        // The configuration is changed appender by appender, so other threads are kept out of this
        // context until updateLoggers has run.
        synchronized (logContext) {//We want to fill the configuration without interference from outside
        	
        	// Each call starts from a fresh configuration, which closes the appenders of the last one.
        	logContext.reconfigure();
        	final Configuration config = logContext.getConfiguration();

        	// Level thresholds attached to the new root config, one for each named output.
        	AppenderRef[] refs = new AppenderRef[] {
        	   AppenderRef.createAppenderRef("STDOUT", Level.DEBUG, LevelRangeFilter.createFilter(Level.WARN, Level.DEBUG, null, null)),
        	   AppenderRef.createAppenderRef("STDERR", Level.ERROR, null ),
        	   AppenderRef.createAppenderRef("FileLogout", startLevelForFile, null),
        	   AppenderRef.createAppenderRef("FileLogerr", Level.ERROR, null),
        	};
        
     
        	// Root config with additivity off, level DEBUG and location capture on ("true"), which
        	// the %F:%L patterns need; the DEBUG level means TRACE events are dropped before any
        	// appender sees them.
        	LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.DEBUG, "","true", refs, null, config, null );
              // Both files share one timestamp, e.g. MS_<stamp>.log and MS_<stamp>.err, so the
              // .log and .err of one session sort to the same position.
              if( m_logpath != null) {
            	  //add file logger
            	Path outfname =  m_logpath.resolve(s_prefixFileName+fdt+ LOGOUTEXTENSION.getDotExt());
            	errorPath =m_logpath.resolve(s_prefixFileName+fdt+ LOGERREXTENSION.getDotExt());
            	 
            	  // The main file receives everything at startLevelForFile or more severe.
            	  addFileLogger(loggerConfig, config, "%d{yyyyMMdd_HH:mm:ss} %-5p %c{2} (%F:%L) [%t] - %m%n",  "FileLogout", outfname,startLevelForFile);
            	 
            	  
            	  // The error file is limited to ERROR and FATAL.
            	  addFileLogger(loggerConfig, config, "%d %-5p %c{2} (%F:%L) [%t] - %m%n",  "FileLogerr", errorPath, Level.ERROR);
              }
		
			// Levels are split so that no event reaches both streams: stderr takes FATAL(100) to
			// ERROR(200); stdout takes WARN(300) and everything more verbose in development, but
			// only WARN to INFO(400) otherwise, which includes STAMP (350) but excludes FLASH
			// (450) and DEBUG.
			if (RvDebug.isDevelopmentEnvironment())  {
				addStdLogger(loggerConfig, config, "%-5p (%F:%L) %m %n", ConsoleAppender.Target.SYSTEM_ERR, Level.ERROR, Level.FATAL);
				addStdLogger(loggerConfig, config, "[%-5p] (%F:%L) %m %n", ConsoleAppender.Target.SYSTEM_OUT, Level.ALL, Level.WARN );
			}else {
				addStdLogger(loggerConfig, config, "[%-5p] %m %n", ConsoleAppender.Target.SYSTEM_ERR , Level.ERROR, Level.FATAL);
				addStdLogger(loggerConfig, config, "[%-5p] %m %n", ConsoleAppender.Target.SYSTEM_OUT, Level.INFO, Level.WARN);	
			}
			
			config.addLogger("", loggerConfig);
			// The context stays started: put back to initialized, the next library asking for a
			// logger would restart it with the default configuration.
			logContext.updateLoggers();
			
        }//till logcontext is changed to avoid interferences
        
        // Host name comes from the current configuration when one exists, otherwise from the local
        // machine lookup.
        String computerName =(RvConfiguration.getcurrent() != null) ?  RvConfiguration.getcurrent().get_HOSTCOMPUTER_NAME() :   RvConfiguration.getComputerName_Local();
        
        logger.info("log started on " + computerName+" at "+fdt);
        
        return errorPath;
	}
	
	/**
	 * Builds a UTF-8 file appender at the absolute path and starts it before registering it, so it
	 * can write as soon as updateLoggers runs.
	 */
	private static void addFileLogger(LoggerConfig root, Configuration config, String pattern, String name, Path filePath, Level level) {
		String fullPath = filePath.toAbsolutePath().toString();
    	final PatternLayout layout = PatternLayout.newBuilder()
                .withConfiguration(config)
                .withPattern(pattern)
                .withCharset(StandardCharsets.UTF_8)
                .build();
    	FileAppender appender = FileAppender.newBuilder()
                .setName(name)
                .withFileName(fullPath)
                .setLayout(layout)
                .build();
    	appender.start();
    	config.addAppender(appender);
    	
    	// The level given here is the threshold of this appender's reference on the root config.
    	root.addAppender(appender, level, null);
	}
	
	private static  ConsoleAppender addStdLogger(LoggerConfig root, Configuration config, String pattern,  ConsoleAppender.Target target, Level maxLevel, Level minLevel) {
		 final PatternLayout layout = PatternLayout.newBuilder()
	                .withConfiguration(config).withCharset(StandardCharsets.UTF_8)
	                .withPattern(pattern)
	                .build();
		 
		 String name = target.name(); 
		 // In log4j, the "min" argument of LevelRangeFilter is the more severe bound; passing
		 // minLevel=FATAL and maxLevel=ERROR accepts exactly FATAL and ERROR and denies the rest.
		 Filter filter = LevelRangeFilter.createFilter(minLevel, maxLevel, Filter.Result.ACCEPT, Filter.Result.DENY);
		 ConsoleAppender appender = ConsoleAppender.newBuilder()
				 .setName(name).setTarget(target)
				 .setFilter(filter)
				 .setLayout(layout).build();
		 appender.start();
		 config.addAppender(appender);
		 
		 root.addAppender(appender, maxLevel, null);
		 return appender;
		 
	}
    
	static {
		// Runs after the earlier static fields are set, because they precede it in the text;
		// Level.OFF and a null path give console output only.
		initialize(null, Level.OFF);
	}

	/**
	 * call this before application end
	 */
	public static boolean release() {
		// Stops the whole context, closing the file appenders; log calls made after this are not
		// written to them.
		getContext().stop();
		logger.exit();
		return true;
	}

	public static void EclipseLog(String msg) {
		if (RvDebug.isDevelopmentEnvironment()) {
			Throwable t = new Throwable();
			StackTraceElement[] se = t.getStackTrace();
			// Index 0 of the trace is this method, so index 1 is the caller, which gets printed in
			// front of the message.
			logger.log(FLASH, se[1].toString() + " " + msg);
		}

	}

	public static Logger getLogger(String cname) {
		return LogManager.getLogger(cname);
	}

	/**
	 * delete all oldest log files except last <code>latestLogToKeep</code> log files
	 *
	 * @param latestLogToKeep
	 */
	public static boolean deleteOldestLogs(int latestLogToKeep) {
		boolean success = false;

		deleteOldestLogs(LOGOUTEXTENSION, latestLogToKeep);
		deleteOldestLogs(LOGERREXTENSION, latestLogToKeep);
		deleteOldestLogs(LOGSCREXTENSION, latestLogToKeep);
		deleteOldestLogs(LOGSTAMPEXTENSION, latestLogToKeep);

		return success;
	}

	/**
	 * Files are matched by extension in the log folder; sorting them by path puts the oldest
	 * first, since names share the prefix-and-timestamp form.
	 */
	private static boolean deleteOldestLogs(IRvFileExt logExtension, int latestLogToKeep) {
		boolean success = false;

		if (m_logpath == null) {
			return false;
		}

		
		List<File> files = RvUtilFile.getFilesByExt(m_logpath.toFile(), logExtension);

		if (files.size() > latestLogToKeep) {
			// E.g. 7 .log files with latestLogToKeep 5 gives 2, so the first two files in sorted
			// order are deleted.
			int nblogstoDelete = files.size() - latestLogToKeep;

			int ctr = 0;
			Collections.sort(files);

			for (File logfile : files) {
				ctr++;
				if (ctr <= nblogstoDelete) {
					try {
						logfile.delete();
					} catch (Exception e) {// can't delete log file --> do nothing
						logger.error("can't delete old log file: " + logfile.getAbsolutePath());
					}
				}
			}
		}
		return success;
	}

	public static long setStartTimeStamp() {
		return System.currentTimeMillis();
	}

	public static double getTimeSpan_seconds(long timeStart) {
		long timeFinish = System.currentTimeMillis();
		// Elapsed milliseconds converted to seconds, e.g. 2500 ms becomes 2.5.
		double timespan = timeFinish - timeStart;
		timespan /= 1000;// in second
		return timespan;
	}

	public static String doStamp(String text, long startTime) {
		// Frame 1 is the caller; the line reads "<caller frame> text : 2.5s" and is logged at
		// STAMP.
		StackTraceElement[] se = new Throwable().getStackTrace();

		String s = se[1].toString() + " " + text + " : " + getTimeSpan_seconds(startTime) + "s";
		logger.log(STAMP, s);
		return s;
	}

	public static void flash(String text ) {
		if (RvDebug.isDevelopmentEnvironment()) {
			StackTraceElement[] se = new Throwable().getStackTrace();

			logger.log(FLASH, se[1].toString() + " " + text);
		}
	}
	
	public final static  Level  defaultLevel = Level.INFO;
	public final static  Interpoler defaultInterpoler = Interpolers.LOG;
	
    private Level  level, levelErr;
    private Interpoler type;

	 /**
	  * Core path for every static and instance log call. callSite is passed to the Interpoler,
	  * error becomes the event's throwable, and marker may be null.
	  */
	 static void log(Level level,  Interpoler interpoler, Throwable callSite, Throwable error, Marker marker,  String template, Object... arguments) {
		Logger logger = Rvlog.logger;
		// Passing FQCN lets Log4j skip this class's frames when it resolves the caller shown by
		// %F:%L and %c.
		if (logger instanceof ExtendedLogger) {
	       (( ExtendedLogger)logger).logIfEnabled(FQCN, level, marker, interpoler.toMessage(callSite, template,  arguments), error);
	   }else {
		   // Fallback when the logger is not an ExtendedLogger: the message is built with
		   // interpolate, and the throwable and marker are not used.
		   if (Rvlog.logger != null) { // logger present
			   Rvlog.logger.log(level,  interpoler.interpolate(template,  arguments));
		   }else { // no logger found
			   System.out.println(RvUtil.sprintf("%[s]%s", level.name(), interpoler.interpolate(template,  arguments)));
		   }
	   }	 
	}
	public static void log(    Level level, Interpoler interpoler, String template, Object... arguments ) {
		log(level, interpoler, null , null, null, template, arguments);
	}
	public static void log(     Level level, String template, Object... arguments     ) {
		log(level, defaultInterpoler, null , null, null, template, arguments);
	}	 
	 
	 
	 public static void log(  Interpoler interpoler, String template, Object... arguments ) {
			log(defaultLevel, interpoler, null , null, null, template, arguments);
		}
	 public static void log( String template, Object... arguments     ) {
		 log(defaultLevel, defaultInterpoler, null , null, null, template, arguments);
	 }
	 
	 
	 
	 
	 /**
	  * Suffix s selects the SPRINTF interpolation, suffix f selects FMT; defaultLevel is INFO.
	  */
	 public static void logs(String template, Object... arguments) {//SPRINTF
			log(defaultLevel,   Interpolers.SPRINTF,  null, null, null, template, arguments);
	}
	 public static void logf(String template, Object... arguments) {//FMT
			log(defaultLevel,   Interpolers.FMT, null, null, null, template, arguments);
	}

	 public static void debugs(String template, Object... arguments) {//SPRINTF
			log(Level.DEBUG,   Interpolers.SPRINTF,  null, null, null, template, arguments);
	}
	 public static void debugf(String template, Object... arguments) {//FMT
			log(Level.DEBUG,   Interpolers.FMT, null, null, null, template, arguments);
	}

	 public static void errors(Throwable problem, String template, Object... arguments) {//SPRINTF
			log(Level.ERROR,   Interpolers.SPRINTF,  null, problem, null, template, arguments);
	}
	 public static void errorf(Throwable problem, String template, Object... arguments) {//FMT
			log(Level.ERROR,   Interpolers.FMT, null, problem, null, template, arguments);
	}
	 public static void errors( String template, Object... arguments) {//SPRINTF
			log(Level.ERROR,   Interpolers.SPRINTF,  null, null, null, template, arguments);
	}
	 public static void errorf(String template, Object... arguments) {//FMT
			log(Level.ERROR,   Interpolers.FMT, null, null, null, template, arguments);
	}

	 public static void warns(Throwable problem, String template, Object... arguments) {//SPRINTF
			log(Level.WARN,   Interpolers.SPRINTF,  null, problem, null, template, arguments);
	}
	 public static void warnf(Throwable problem, String template, Object... arguments) {//FMT
			log(Level.WARN,   Interpolers.FMT,  null, problem, null, template, arguments);
	}
	 public static void warns( String template, Object... arguments) {//SPRINTF
			log(Level.WARN,   Interpolers.SPRINTF, null, null, null, template, arguments);
	}
	 public static void warnf(String template, Object... arguments) {//FMT
			log(Level.WARN,   Interpolers.FMT, null, null, null, template, arguments);
	}
	
	
	 /**
	  * A null argument returns a fixed text; otherwise the header names the exception's class and
	  * message, and the trace and causes follow.
	  */
	 public static String  toString(Throwable exception) {
		if (exception == null)   return "Exception was NULL";
	    String message = String.format("showing stacktrace for exception of type %s with message \"%s\"", exception.getClass().getName(), exception.getMessage());
		return exceptionToString(  exception, message );
	}
	
	 public static String  exceptionToString(@NotNull  Throwable exception, @Nullable String headerLine) {
   	
	    // StringWriter.close declares IOException, which is why the catch is needed even though
	    // writing to memory does not fail.
	    try (    StringWriter sw = new StringWriter();
		     PrintWriter pw = new PrintWriter(sw) ){
	    	
	    	// A fresh identity set for each call holds the throwables already printed in this
	    	// chain.
	    	printStack(exception, headerLine, pw, new HashSet<Throwable>());
		    
	    	return sw.toString();
		} catch (IOException e) {
			return "impossible to log exception "+exception.toString();
		}
		
	}
	public static String stackToString(StackTraceElement[] trace, int start, int maxLength) {
		try  (    StringWriter sw = new StringWriter();
			     PrintWriter pw = new PrintWriter(sw) ){
				    	
			printStack(trace , pw, start, maxLength );
		    	
		    	return sw.toString();
			} catch (IOException e) {
				return 	("impossible to log exception stack ");
			}
		
	}
	/**
	 * prints the stack trace of an exception and of its causes, guarding against circular references
	 * @param exception
	 * @param headerLine
	 * @param pw
	 * @param dejaVu
	 */
		private static void printStack(@NotNull Throwable exception, String headerLine, PrintWriter pw, Set<Throwable> dejaVu) {
			
		
			// Set.add returns false for a throwable already printed, so a cause chain that loops
			// back ends with one marker line instead of recursing forever.
			if (!dejaVu.add(exception)) {
				pw.println("[Circular exception reference] : " + exception.toString());
				return;
			}
			if(headerLine != null) {
				pw.println( headerLine+" : "
						+exception.getClass().getSimpleName()+" | message : "+exception.getMessage());
			}

			final StackTraceElement[] stackTrace = exception.getStackTrace();
			

			printStack(stackTrace, pw,0,stackTrace.length);
			/* Now output the exception chain, if there is one */
			final Throwable cause = exception.getCause();
			// An AsyncException writes its own details, and its getCause chain is not followed
			// here.
			if(exception instanceof AsyncException) {
				((AsyncException)exception).log(pw);
			}else 
			if (cause != null) {
			
				String subHeader = String.format(" >>> caused by exception of type %s with message \"%s\"", cause.getClass().getName(), cause.getMessage()) ;
				printStack(cause, subHeader, pw, dejaVu);
			}
			

		}
		public static void printStack(StackTraceElement[] trace, PrintWriter pw,  int start, int maxLength) {
		
			// Clamps the window: a trace of length 10 with start 3 and maxLength 20 prints indices
			// 3 to 9; a start beyond the end makes maxLength negative, so nothing is printed.
			start = Math.max(0, start);
			maxLength = Math.min(maxLength, trace.length - start);
			for (int i = start; i < start + maxLength; i++) {
				final StackTraceElement traceElement = trace[i];
				
				pw.println("\tat " + traceElement);
			}
		}
	
		 public static String durationSinceMilli( long startMillis ) {
				long currentTime = System.currentTimeMillis();
				return durationBetweenMilli(startMillis, currentTime);
			}
		 public static String  durationBetweenMilli( long startMillis, long currentTimeMillis ) {
			 long duration = currentTimeMillis - startMillis;
			 // A negative span, e.g. when currentTimeMillis precedes startMillis, is shown as 0ms.
			 if (duration<0) duration=0;
			 
			 return  durationMilli(duration);
			}
		 public static String  durationMilli( long duration ) {
			 
			 // E.g. 3,725,500 ms: sec is 3725.5, mins 62, sec then 5.5, hours 1, mins 2, giving
			 // "1h 2m 5.50s".
			 if(duration < 1000) return duration+"ms";
			 
			 float sec = duration/1000f;
			 
			 
			 int mins = (int)(sec/60f);
			 sec-= (60*mins);
			 int hours = (mins/60); 
			 mins-= (60*hours);
			
			 StringBuilder sb = new StringBuilder();
			 if (hours>0)  sb.append(""+hours+"h ");
			 if (mins>0 || hours>0) sb.append(""+mins+"m ");
			 
			 
	         // Seconds are always shown with two decimals, using the default locale's decimal
	         // separator.
	         sb.append(String.format("%.2fs", sec));
				 
			 
			 return  sb.toString();
			}
		 

		 
		 public static String  durationMilliSimplified( long duration ) {
			 
			 if(duration < 1000) return duration+"ms";
			 
			 float sec = duration/1000f;
			 
			 
			 int mins = (int)(sec/60f);
			 sec-= (60*mins);
			 int hours = (mins/60); 
			 mins-= (60*hours);
			
			 StringBuilder sb = new StringBuilder();
			 if (hours>0)  sb.append(""+hours+"h ");
			 if (mins>0 || hours>0) sb.append(""+mins+"m ");

			 // Seconds appear only when there are no hours: with decimals below one minute, as
			 // whole seconds below ten minutes (125,700 ms gives "2m 5s"), and not at all from ten
			 // minutes on (754,000 ms gives "12m ", with a trailing space).
			 if(hours ==0) {
				 if(mins==0)
					 sb.append(String.format("%.2fs", sec));
                 else if(mins<10)
                	 sb.append(String.format("%ds", (int)sec));// approximation for a more readable value
			 }
			 return  sb.toString();
			}
		 
		 @NotNull
		 public static File[] getLatestLogs(int nbSession) {
			 List<File> latestFiles = new ArrayList<File>();


			 // Concatenates .log, .err, stamp and .scr results, each ordered newest first.
			 latestFiles.addAll(Arrays.asList(getLatestLogs(LOGOUTEXTENSION, nbSession)));
			 latestFiles.addAll(Arrays.asList(getLatestLogs(LOGERREXTENSION, nbSession)));
			 latestFiles.addAll(Arrays.asList(getLatestLogs(LOGSTAMPEXTENSION, nbSession)));
			 latestFiles.addAll(Arrays.asList(getLatestLogs(LOGSCREXTENSION, nbSession)));
					  
			 File[] files = new File[latestFiles.size()];
			 for(int i=0; i< files.length; i++) {
				 files[i] = latestFiles.get(i);
			 }
						
			return files; 
		 }
		 
		 public static File[] getLatestLogs(IRvFileExt logExtension, int nbSession) {
			 if (m_logpath != null)
			 {
				 List<File> logFiles = RvUtilFile.getFilesByExt(m_logpath.toFile(), logExtension );
					
				  // An extension with fewer files than nbSession, or a nbSession of zero or less,
				  // contributes an empty array, not a partial list.
				  if (logFiles.size() >= nbSession && nbSession > 0) {
					  File[] latestLogFiles = new File[nbSession];
					  Collections.sort(logFiles);
					  
					  for(int i=0; i< nbSession; i++) {
						  // Reads backwards from the end of the sorted list: with 5 files and
						  // nbSession 2, indices 4 then 3, newest first.
						  latestLogFiles[i] = logFiles.get(logFiles.size()-1-i);
	                  }
				  
					  return latestLogFiles;
				  }
				  
			 }
			 return new File[0];
			 
		 }
		 
		 public static Path defaultToolPath(String tool) {
				// The result is under the APPDATA folder, then a vendor folder, the tool name and
				// "logs".
				String appdata = System.getenv("APPDATA");
				 return Paths.get(appdata, "ExampleVendor", tool, LOG_DEFAULT_FOLDER_NAME);

			}
	
		 
		 /**
		  * The Throwable must not be null, following the annotation on exceptionToString; stderr
		  * is used only when logger is null.
		  */
		 public static void logError(String header, Throwable e) {
			 String message = exceptionToString(e, header) ;
			 if (logger != null) { // check if logger initialized
				 logger.error(message);
			 }else {// no logger use standard output instead
				 System.err.println(message);
			 }
			
		 }
		 public static void logDebug(String header, Throwable e) {
			 String message = exceptionToString(e, header) ;
			 if (logger != null) { // check if logger initialized
				 logger.debug(message);
			 }else {// no logger use standard output instead
				 System.out.println(message);
			 }
			
		 }
		
		 Rvlog(Level level,   Interpoler type) {
			// With a single level, printLn and printErr log at the same level.
			this.level = level; this.levelErr = level; this.type = type;
		}
		 Rvlog(Level level, Level errorLevel,   Interpoler type) {
			this.level = level; this.levelErr = errorLevel; this.type = type;
		}
		@Override
		public void printLn(String template, Object... args) {
			log(level, type,   null, null, null, template, args);

		}
		@Override
		public void printErr(Throwable problem, String template, Object... args) {
			// Logs with the error level fixed at construction and attaches problem as the event's
			// throwable.
			log( levelErr, type,  null, problem, null, template, args);

		}
		
		/**
		 * Builds the text with this instance's Interpoler without logging it.
		 */
		String format(String template, Object... args) {
			return type.interpolate(template, args);

		}
	
}

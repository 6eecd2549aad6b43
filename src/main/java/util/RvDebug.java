/*
 * Gathers debug switches and tools: constant logging flags, a repaint manager that reports Swing
 * painting off the event thread, a daemon that logs deadlocked threads, and detection of running
 * from unpackaged classes. It also has stack-trace helpers and a record of whether a command-line
 * run is active. All of this state is static. isDebugOrDev combines the debug feature flag with
 * the cached environment check, and the CLI version is exposed only while setCLIRunning has marked
 * the CLI as running.
 */
package util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.text.RvUtilText;

public final class RvDebug
{
	
	protected static final boolean FORCE_NOT_ECLIPSE_AFTER_APPSTATE_READY = false;
	
	private static final boolean LOG_SWING_THREAD_VIOATIONS = false;
	
	public static final boolean LOG_DEADLOCKS = false;
	public static final boolean LOG_MODEL3D = false;
	public static final boolean LOG_PCNODE_GEOMERTY_PROBLEMS = false;
	
	/**
	 * Unlike the other flags this one is not final, so it can be switched on at run time.
	 */
	public static boolean LOG_PCNODE_PERFO =  false;

	
	public static final boolean LOG_CLASH_PROBLEMS = false;
	
	private static boolean isCLIRunning = false; 
	private static String versionCLI;
	
	public static final boolean RESOURCES_MONOTHREAD = false;
	public static final boolean ALLOW_NOP_REDRAW = false;
	
	public static boolean runDismissed()
	{
		return false;
	}
	
	
	/**
	 * Private so the class cannot be instantiated from outside.
	 */
	private RvDebug(){}


	/** Use this class only for debug purposes ! */
	public static class CheckThreadViolationRepaintManager extends RepaintManager 
	{
		  // it is recommended to pass the complete check
	  private boolean completeCheck = true;
	  public boolean isCompleteCheck() 
	  {
	    return completeCheck;
	  }
	  public void setCompleteCheck(boolean completeCheck) 
	  {
	    this.completeCheck = completeCheck;
	  }
	  public synchronized void addInvalidComponent(JComponent component) 
	  {
	    super.addInvalidComponent(component);
	  }
	  /**
	   * Dirty-region requests for components are checked first, so a component marked dirty off
	   * the event thread is reported before its region is queued.
	   */
	  public void addDirtyRegion(JComponent component, int x, int y, int w, int h) 
	  {
	    checkThreadViolations(component);
	    super.addDirtyRegion(component, x, y, w, h);
	  }
	  /**
	   * Scans the stack of a fresh Exception from the innermost frame outward. repaint becomes
	   * true at the first repaint frame. fromSwing is set only by javax.swing frames after that
	   * one, because its test runs before the repaint flag is set. Application code that calls
	   * repaint() directly therefore returns silently. A repaint triggered from inside a Swing
	   * method, or any dirtying without repaint, prints the trace to standard error.
	   */
	  private void checkThreadViolations(JComponent c) 
	  {
	    if (!SwingUtilities.isEventDispatchThread() && (completeCheck || c.isShowing())) {
	      Exception exception = new Exception();
	      boolean repaint = false;
	      boolean fromSwing = false;
	      StackTraceElement[] stackTrace = exception.getStackTrace();
	      for (StackTraceElement st : stackTrace) {
	        if (repaint && st.getClassName().startsWith("javax.swing.")) 
	        {
	          fromSwing = true;
	        }
	        if ("repaint".equals(st.getMethodName())) 
	        {
	          repaint = true;
	        }
	      }
	      if (repaint && !fromSwing) 
	      {
	        // no problems here, since repaint() is thread safe
	        return;
	      }
	     exception.printStackTrace();
	    }
	  }
	}
	
	
	
	/**
	 * Démarre un thread démon qui recherche les deadlocks toutes les 5 secondes.
	 */
	public static void deadLockDetectionThread()
	{
		// Checks every 5000 ms until interrupted; an interrupt during sleep restores the flag and
		// leaves the loop.
		Thread daemonThread = new Thread(() ->
		{
			while (!Thread.currentThread().isInterrupted())
			{
				detectDeadlock();
				try { Thread.sleep(5000L);	}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		});
		// Daemon, so it never keeps the JVM alive; each call starts one more such thread.
		daemonThread.setDaemon(true);
		daemonThread.start();
	}
	
	
	private static void detectDeadlock()
	{
	      ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	      // null means no deadlock was found; the two true flags ask for locked monitors and
	      // synchronizers in each ThreadInfo.
	      long[] ids = tmx.findDeadlockedThreads();
	      if (ids != null) {
	        ThreadInfo[] infos = tmx.getThreadInfo(ids, true, true);
	        Rvlog.logger.info("The following threads are deadlocked:");
	        for (ThreadInfo ti : infos) {
	        	Rvlog.logger.error(ti);
	        }
	      }
	  }
	
	public static boolean isDevelopmentEnvironment()
	{
		// Computed once and cached. The class file's resource URL starts with jar: when the class
		// is loaded from a packaged jar; anything else counts as a development environment.
		if (s_isEclipse == null)
		{
			final String sNameLeaf = RvUtilText.trimBeforeLast(RvDebug.class.getName(),'.');
			URL urlClass	=  RvDebug.class.getResource(sNameLeaf + ".class");
			s_isEclipse = 	!urlClass.toString().startsWith("jar:");
		}
		return s_isEclipse;
	}
	
	private static Boolean s_isEclipse=null;
	
	public static boolean isDebugEnabled()
	{	return Feature.DebugMode.isAllowed();}
	
	/**
	 * 
	 * @return true en mode debug ou en environnement de développement
	 */
	public static boolean isDebugOrDev()
	{
		if ( isDebugEnabled() || isDevelopmentEnvironment())
		{	return true;}
		return false;
	}
	
	public static void logStackToDebug(String header, int numberOfLines)
	{	
		Rvlog.logger.debug(stackMessage(header, numberOfLines));	
	}

	public static String stackMessage(String header, int numberOfLines)
	{	
        // The trace is taken here, so its first frames are getStackTrace and this method. It goes
        // to Rvlog.stackToString with 2 and numberOfLines and is placed on the line after the
        // header.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        return RvUtil.sprintf("%s%n%s", header, Rvlog.stackToString(stackTrace, 2, numberOfLines) );
	}
	/** Méthode volontairement vide. */
	public static void doNothing(){};
	
	
	public static boolean isCLIRunning()
	{
		return isCLIRunning;
	}
	
	public static String getCLIVersionDefined()
	{
		// Empty while the CLI is not running, even if a version was stored.
		return (isCLIRunning) ? versionCLI : "";
	}
	
	public static void setCLIRunning(boolean value, String version)
	{
		isCLIRunning = value;
		versionCLI = version;
	}
	
}

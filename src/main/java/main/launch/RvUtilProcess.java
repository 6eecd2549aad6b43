/*
 * Static process helpers: the current process ID taken from the runtime bean's name, a liveness
 * check that runs an operating-system command and scans its output, and a worker count derived
 * from the processor count. The private constructor throws, so the class cannot be instantiated.
 */
package main.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import util.logging.Rvlog;

public class RvUtilProcess {

	private RvUtilProcess() {
		throw new IllegalStateException("RvUtilProcess is a Utility class");
	}

	
	/**
	 * The HotSpot runtime name has the form "pid@host", and the text before "@" is parsed. For
	 * example, "1234@box" gives 1234. An empty name or a parse failure gives 0.
	 */
	public static long getPID() {

		long pid = 0;

		String processName = ManagementFactory.getRuntimeMXBean().getName();

		if (processName != null && processName.length() > 0) {
			try {
				pid = Long.parseLong(processName.split("@")[0]);
			} catch (Exception e) {
				Rvlog.logger.error(
						new StringBuilder().append("Could not obtain PID of current process! ").append(processName)
								.toString());
			}
		}

		return pid;
	}


	public static boolean isStillAllive( String pidStr)
	{
		// The command is chosen by substrings of the OS name: "win" uses tasklist filtered by PID,
		// "nix" or "nux" lists the PIDs of java processes through bash, and any other OS is logged
		// and reported as not alive.
		String os = System.getProperty("os.name").toLowerCase();
		String[] commands= {"ps","-p","pidStr"};
		if (os.indexOf("win")>= 0){
			String[] comms = {"tasklist" , "/FI" , new StringBuilder().append("\"PID eq ").append(pidStr).append("\"").toString()};
			commands =comms;
		}
		else if( os.indexOf("nix")>= 0 ||  os.indexOf("nux")>= 0){
			// Wrapping the pidof output in spaces lets the first and last PIDs match the
			// space-delimited search in isProcessIdRunning.
			String[] comms = {"/bin/bash","-c","echo \" $(pidof java) \""};
			commands =comms;
		}
		else{
			Rvlog.logger.error("Unsuported OS: Check alive for Pid: [{}] return false",pidStr);
			return false;
		}
		return isProcessIdRunning(pidStr,commands);
	}


	private static boolean isProcessIdRunning(String pid,String[] commands) {	
		Rvlog.logger.debug("Command [{}]",String.join(" ",commands));
		Process p = null;
		ProcessBuilder b = new ProcessBuilder(commands);
		
		try {
			p = b.start();
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));	
			return false;
		}
		try {
			BufferedReader bReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String strLine = null;
			while ((strLine = bReader.readLine()) != null) {
				// The PID must appear with a space on each side, so a search for 1234 does not
				// match 12345. The first matching line returns true, while a start failure, a read
				// exception or no match gives false.
				if (strLine.contains(new StringBuilder().append(" ").append(pid).append(" ").toString())) {
					return true;
				}
			}

		} catch (Exception e) {
			Rvlog.logger.warn(new StringBuilder().append("Got exception using system command ").append(String.join(" ",commands)).toString());
			Rvlog.logger.warn(Rvlog.toString(e));
			return false;
		}
		return false;  
	}

	public static int getNumProcsForJobs()
	{
		int processors = Runtime.getRuntime().availableProcessors();
		// Leaves two processors free but never returns less than 1. For example, 8 processors give
		// 6, and 2 or 1 give 1.
		return Math.max(processors-2, 1);
	}
	

	
}

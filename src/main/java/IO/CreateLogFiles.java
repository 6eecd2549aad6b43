/*
 * Sets up logging in the user's per-host "log" folder for the project and writes a startup report
 * to it. createlogs resolves the folder, initializes Rvlog, then calls logAllInfos. That method
 * writes dashed-line-separated sections in a fixed order: system and JVM information, user and
 * configuration details, project details, then a loading marker. Each section copes with a null
 * configuration, user or project by logging a placeholder line instead. getGraphicCardInfo can
 * extract display-device text from a dxdiag report.
 */
package IO;

import app.project.MySurveyProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import license.MySurvey_versionInfo;

import main.launch.MySurvey_ProjectLaunchFile;

import org.apache.logging.log4j.Level;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.RvMemoryUtil;
import util.RvUtilFile;
import util.logging.Rvlog;

public class CreateLogFiles {
	/**
	 * Written before each section so the sections can be told apart in the log.
	 */
	private static final String LOG_LINE_SEPARATOR = "--------------------------------------------------";

	private CreateLogFiles() {
	}

	/**
	 * Returns the path reported by Rvlog.initialize, or RvUtilFile.PATH_EMPTY if anything throws
	 * before that assignment. Exceptions are logged, never rethrown.
	 */
	public static Path createlogs(MySurveyUser mySurveyUser, MySurveyConfiguration mySurveyConfig, MySurveyProject project, Level startLevelForFile) {
		
		Path errlogName = RvUtilFile.PATH_EMPTY;
	    
	    try{
	        // Any exception here, including a null host configuration, falls to the generic catch
	        // and leaves errlogName empty.
	        Path userPath =  mySurveyUser.getHostConfigForProject(mySurveyConfig.get_HOSTCOMPUTER_NAME(), project).getUserPath();
			Path logpathInUserFolder = userPath.resolve("log");
		    errlogName = Rvlog.initialize( logpathInUserFolder, startLevelForFile);

		    // If the report throws, errlogName already holds the initialized path, and the catch
		    // still returns it.
		    logAllInfos(mySurveyUser, mySurveyConfig, project);
			return errlogName;
		}catch(Exception ex){
			Rvlog.logger.error(Rvlog.toString(ex));
			return errlogName;
		}
	}
	
	public static void logAllInfos(MySurveyUser mySurveyUser, MySurveyConfiguration mySurveyConfig,MySurveyProject project ) {
		logSystemInfos(mySurveyConfig);
		
	
		// logDetails checks the user and configuration for null itself; the project may be null
		// and is handed on unchecked.
		logDetails(mySurveyUser,mySurveyConfig, project);	
	
		
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		logProjectDetails(project);
		
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("** MySurvey  loading **");

		
	}
	public static void logSystemInfos(MySurveyConfiguration mySurveyConfig) {
		
		String mySurveyVersion = MySurvey_versionInfo.getMySurveyVersion();
		String mySurveyDate = MySurvey_versionInfo.getMySurveyVersionDate();
		String mySurveyPlatform= MySurvey_versionInfo.getMySurveyPlatform();
		Date dt = new Date();
		
		// The pattern uses '_' and '.' as placeholders in the time part, swapped for 'h' and 'm'
		// below; a time of 14:05:09 becomes "14h05m09". The date part uses '-' and is left
		// unchanged.
		String fdt = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss").format(dt);
		fdt = fdt.replace("_", "h");
		fdt = fdt.replace(".", "m");
		
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("Starting MySurvey : "+fdt );
		Rvlog.logger.info("MySurvey version  : "+ mySurveyVersion+"   Date: "+mySurveyDate);
		Rvlog.logger.info("MySurvey platform : "+ mySurveyPlatform);
		
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("**   System informations   **");

		// The OS reports bytes; bytesToStringMO converts them for the "Mb" label.
		long lval = RvMemoryUtil.Get_OSTotalMemory_bytes();
		Rvlog.logger.info("amount of total physical memory : " + RvMemoryUtil.bytesToStringMO(lval)+ " Mb");

		lval = RvMemoryUtil.Get_OSFreeMemory_bytes();
		Rvlog.logger.info("amount of free physical memory  : "+ RvMemoryUtil.bytesToStringMO(lval)+" Mb");
		
		String msg = "JVM Memory (Mbytes): ";
	    // Integer division truncates to whole megabytes; 1,572,864 bytes logs as 1. freeMemory is
	    // the unused part of the current heap, and totalMemory, logged below as "In use", is the
	    // whole heap the JVM currently holds.
	    long freemem_MB = Runtime.getRuntime().freeMemory() / (1024*1024);
	    msg += "Free= " + freemem_MB; 
	    long maxMemory_MB = Runtime.getRuntime().maxMemory() / (1024*1024);
	    msg += "  Max= "+ ((maxMemory_MB == Long.MAX_VALUE) ? "no limit" : maxMemory_MB)  ; 
	    long maxmem_MB = Runtime.getRuntime().totalMemory() / (1024*1024);
	    msg += "  In use= " + maxmem_MB;
	    Rvlog.logger.info(msg);
	    
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("**  Environment Properties   **");
		
		Rvlog.logger.info("os.name: "+ System.getProperty("os.name"));
		Rvlog.logger.info("os.version: "+ System.getProperty("os.version"));
		Rvlog.logger.info("os.arch: "+ System.getProperty("os.arch"));
		Rvlog.logger.info("file.encoding: "+System.getProperty("file.encoding"));
		
		Rvlog.logger.info("user.name: "+ System.getProperty("user.name"));
		Rvlog.logger.info("user.home: "+ System.getProperty("user.home"));
		Rvlog.logger.info("user.dir: "+ System.getProperty("user.dir"));
		Rvlog.logger.info("user.timezone: "+ System.getProperty("user.timezone" ));
		Rvlog.logger.info("user.country: "+ System.getProperty("user.country" ));
		Rvlog.logger.info("user.language: "+ System.getProperty("user.language"));
		
		// System.getenv returns null for an unset variable, such as USERDOMAIN on systems other
		// than Windows, and the log then shows "null".
		Rvlog.logger.info("USERDOMAIN: "+ System.getenv("USERDOMAIN"));
		
		// The configuration may not exist yet when the report is written, so a placeholder
		// replaces the host name.
		if(mySurveyConfig == null){
			Rvlog.logger.info("COMPUTER : Unknown - config undefined" );
		}else{
			Rvlog.logger.info("COMPUTER : " + mySurveyConfig.get_HOSTCOMPUTER_NAME());
		}
		
		
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("**  Java System Properties  **");
		Rvlog.logger.info("sun.boot.library.path: "+ System.getProperty("sun.boot.library.path"));
		Rvlog.logger.info("java.home: "+ System.getProperty("java.home"));
		Rvlog.logger.info("java.vm.name: "+ System.getProperty("java.vm.name"));
		Rvlog.logger.info("java.vm.specification.version: "+ System.getProperty("java.vm.specification.version"));
		Rvlog.logger.info("java.vm.version: "+ System.getProperty("java.vm.version" ));
		Rvlog.logger.info("java.version: "+ System.getProperty("java.version"));
		Rvlog.logger.info("java.runtime.version: "+ System.getProperty("java.runtime.version"));
		Rvlog.logger.info("java.library.path: "+ System.getProperty("java.library.path"));
		Rvlog.logger.info("java.class.version: "+ System.getProperty("java.class.version"));
		Rvlog.logger.info("java.awt.graphicsenv: "+ System.getProperty("java.awt.graphicsenv"));
		
		
		boolean bLogGraphicsCard = false;
		if(bLogGraphicsCard) {
			String gpuInfo = getGraphicCardInfo();
			Rvlog.logger.info(LOG_LINE_SEPARATOR);
			Rvlog.logger.info("**  Graphic card information **");
			Rvlog.logger.info("**");
			Rvlog.logger.info(gpuInfo);
			Rvlog.logger.info(LOG_LINE_SEPARATOR);
		}
		
		
	}
	/**
	 * Writes one placeholder line and returns if either the configuration or the user is null.
	 */
	private static void logDetails(MySurveyUser mySurveyUser, MySurveyConfiguration mySurveyConfig,MySurveyProject project) {

		if(mySurveyConfig == null || mySurveyUser == null  ){
			Rvlog.logger.info(LOG_LINE_SEPARATOR);
			Rvlog.logger.info("-- No defined config, user or project yet --");
			return;
		}

		// Only records in the log that a reset was requested; nothing here performs the reset.
		if(mySurveyConfig.isResetUserConfiguration()){
			Rvlog.logger.info(LOG_LINE_SEPARATOR);
			Rvlog.logger.info("-> RESETING the user's configuration files (requested by the 'resetUserConfig' feature)" );
			Rvlog.logger.info("   The User's conf file in his %appdata% path and related to the project is not loaded.");
			Rvlog.logger.info("   The User's 'mySurvey.conf' file in his project's UserPath is not loaded");
		}
		
		// Combines the OS application-data path with the user's launch-file name for this project.
		File userXmlFile = MySurvey_ProjectLaunchFile.get_XML_File(mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH(), mySurveyUser.get_User_ProjectLaunchFileName(project));
		
		
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("** Project informations **");
		Rvlog.logger.info("User's project saved launch file : "+ userXmlFile.getAbsolutePath());

		// The prefix depends on wasMainProjectNew; the line looks like "Existing user : NAME
		// (login)".
		String msg = (mySurveyUser.wasMainProjectNew() ? "New user created: " : "Existing user : " );
		Rvlog.logger.info(msg + mySurveyUser.getMSUserName() +" (" + mySurveyUser.getOSLogin() + ")");
	}

	/**
	 * Logs the project's metadata, or one placeholder line when the project is null.
	 */
	private static void logProjectDetails(MySurveyProject project) {
	
		if(project!=null ){
			Rvlog.logger.info("Project path: " + project.getPath());
			Rvlog.logger.info("Project creator version: " + project.getGENERATOR_VERSION());
			Rvlog.logger.info("Project creation date: " + project.getProductionDate());
			Rvlog.logger.info("MySurvey targeted version: " + project.getGENERATOR_MYSURVEYVersion());
			Rvlog.logger.info("Project name: " + project.getName());
			Rvlog.logger.info("Project site owner: " + project.getProjectOwner());
			Rvlog.logger.info("Project customer: " + project.getCustomer());
			Rvlog.logger.info("Producer: " + project.getProducer());
			Rvlog.logger.info("Project survey date: " + project.getSurveyDate());

			Rvlog.logger.info("Project stations : " + project.getStations());
		}else{
			Rvlog.logger.info("-- No defined Project --" );
		}
	}



	/**
	 * Runs dxdiag through cmd.exe, waits for it to finish, then scans the text report. Returns
	 * null on an I/O error or interruption, and an empty string if no "Display Devices" header is
	 * found.
	 */
	public static String getGraphicCardInfo() {
		String strInfo = "";
		String str;
		String filePath = "./foo.txt";
		// dxdiag writes its text report into filePath; only the display devices section is kept
		try {
	    	// filePath is relative, so the report lands in the process working directory.
	    	ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "dxdiag","/t /whql:off", filePath);
	    	System.out.println("-- Executing dxdiag command --" );
			Process p = pb.start();
			p.waitFor();
		} catch (InterruptedException ie) {
			// Restores the interrupt flag so callers can still see the interruption, then returns
			// null.
			Thread.currentThread().interrupt();
			return null;
		} catch (IOException ioe) {
			Rvlog.logger.debug(Rvlog.toString(ioe));
			return null;
		}
	    
		try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
			System.out.println(String.format("-- Printing %1$1s info --",filePath));				
			while ((str = br.readLine()) != null) {
				// After a "Display Devices" header, the header and the next line are kept, the
				// line after that is read and dropped, and collection starts from there.
				if (str.trim().startsWith("Display Devices")) { 
					strInfo += str + "\n";
					str = br.readLine();
					strInfo += str + "\n";
					str = br.readLine();
					while ((str = br.readLine()) != null) {	
						// A line starting with dashes ends the section, and lines starting with
						// "DXVA2" or "Deinterlace" are dropped. The outer loop keeps reading, so a
						// later "Display Devices" header would be appended too.
						if (str.trim().startsWith("-----")) {
							break;
						} else if (str.trim().startsWith("DXVA2")) {
							
						} else if (str.trim().startsWith("Deinterlace")) {
							
						} else {
							strInfo += str + "\n";
						}
					}	
					System.out.println("-- End of useful graphic card info --");
				} 
			}
			return strInfo;
		} catch (IOException ioe) {
			Rvlog.logger.debug(Rvlog.toString(ioe));
			return null;
		}
	}
}

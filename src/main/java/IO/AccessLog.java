/*
 * Appends start and end stamps to a log file named after the OS login, host and project, under the
 * configured access-log directory. Both public overloads pass a project ID to the private
 * writeStartStampFile, which builds the file name, creates the directory if needed and calls
 * writeStartingData. A null diff writes a start record on a new line. A non-null diff appends a
 * closing segment to the current last line, so an end call completes the line written by the
 * preceding start call.
 */
package IO;

import app.project.MySurveyProject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.RvUtilFile;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.LicenceVersion;

public class AccessLog {

	
	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private AccessLog() {
		
	}
	public static boolean writeStartStampFile(MySurveyConfiguration config, String projectID, long[] diff) {
		return writeStartStampFile( config, diff, null, projectID);
	}
	/**
	 * Returns false without writing for a null project or an empty name; an ID of "undefined" is
	 * replaced by the sanitized project name.
	 */
	public static boolean writeStartStampFile(MySurveyConfiguration config, MySurveyProject project, long[] diff) {
		if(project==null || project.getName().equals("")) return false;
		Date lastOpenedDate = project.getLastOpenedDate();
		String projectID = project.getProjectID() ;
		if("undefined".equals(projectID)){
			projectID = RvUtilFile.sanitizeForName(project.getName()).toString();
		}
		return writeStartStampFile( config, diff, lastOpenedDate, projectID);
	}
	 private static boolean writeStartStampFile( MySurveyConfiguration config,
												 long[] diff,Date lastOpenedDate, String projectID) {
		
		MySurveyUser user = config.getUser();
		

		String pathStr = config.get_APPLICATION_ACCESSLOG_PATH();
		File path = new File(pathStr);

		String sepKey="_";
		// For example, login "u1", host "PC1" and project "P7" give the file "u1_PC1#P7.log".
		String fname = user.getOSLogin() + sepKey + config.get_HOSTCOMPUTER_NAME() + "#" + projectID;
		

		File accessLogFile = new File( pathStr, fname+".log");
		Rvlog.logger.debug(String.format( "Writing access log into: %s" , accessLogFile.getAbsolutePath()));
		boolean writeResult = false;
		// The && short-circuits, so nothing is written when the directory cannot be created; both
		// failure kinds log the same error.
		if(existsOrCreate(path) 
				&& writeStartingData(config, lastOpenedDate,projectID ,diff, accessLogFile, user,
										config.get_HOSTCOMPUTER_NAME()) ){
			writeResult = true;
		}else{
			Rvlog.logger.error(String.format("cant write accessLogFile: %s",accessLogFile.getAbsolutePath()));
		}
		return writeResult;
	}
	 
	 /**
	  * Returns true when the path already exists, otherwise the result of mkdirs, which also
	  * creates missing parent directories.
	  */
	 private static boolean existsOrCreate(File path){
		 boolean success = true;
		 if(!path.exists()) {
			 success = path.mkdirs();
		 }
		return success;
	 }


	 
	private static boolean  writeStartingData(MySurveyConfiguration config, Date lastOpenedDate, String projectID,
												long[] diff,File resultFile, MySurveyUser user, String HOSTCOMPUTER_NAME){
		String fdt = RvUtilDate.getDateSorting();
		String content="";
		
		String sep=";";
		boolean isApplicationClosing = (diff!= null);
		if(!isApplicationClosing) {
			String licname = (config.getLicenseManager() != null) ? config.getLicenseManager().getLicenseVersionName() : LicenceVersion.UNDEFINED.getName();
			
			content = fdt+sep+user.getMSUserName()+sep+HOSTCOMPUTER_NAME+sep + licname + sep + projectID;
			
		}else {
			// diff must hold at least four values; {1, 2, 30, 5} is formatted as "1:2:30:5".
			String timeSpanstr = String.format("%d:%d:%d:%d", diff[0], diff[1], diff[2], diff[3]);
			content = sep+fdt+sep+timeSpanstr;
		}

		boolean writeResult = true;
		
		// FileWriter opens in append mode, so earlier records stay; try-with-resources flushes and
		// closes the writer. Only a failure to open the file reaches the catch, because
		// PrintWriter reports write errors through checkError rather than exceptions.
		try (PrintWriter fw = new PrintWriter(new BufferedWriter(new FileWriter(resultFile.getAbsolutePath(),true)))) {
			// A start record begins on a fresh line. An end record is printed with no line break
			// and starts with ";", so it continues the start record's line.
			if (!isApplicationClosing) fw.println("");

			fw.print(content);
		} catch (IOException e) {
			writeResult = false;
		}
		return writeResult;
	}
	
	
	
}

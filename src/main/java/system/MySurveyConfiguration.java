/*
 * Holds the single process-wide configuration object. It extends RvConfiguration with launch-file
 * names, access to the license manager and license folders, the current user, a window-title
 * builder, a check for a running instance, and the loading of custom rules. The static initializer
 * creates the first instance. Because the protected constructor stores whichever instance is
 * built, getcurrent returns the most recently constructed object, including a subclass instance.
 * The license folder depends on whether the code runs in a development environment or in an
 * installed layout.
 */
package system;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;

import license.LicenseManager;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.components.parsing.RvRuleManager;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;

public class MySurveyConfiguration extends RvConfiguration
{
	// START singleton class mechanism 

	@NotNull
	private static MySurveyConfiguration s_currentConfiguration;
	@NotNull
	public static MySurveyConfiguration getcurrent() { return s_currentConfiguration; }
	protected MySurveyConfiguration() {
		// Publishes each new instance, so a later subclass construction replaces the one the
		// static initializer made.
		s_currentConfiguration = this;
	}
	static { s_currentConfiguration = new MySurveyConfiguration(); }

	// END singleton class mechanism
	//////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * @return "MySurvey"
	 */
	public static String getMySurveyLaunchPrefix() {
		return "MySurvey";
	}
	/**
	 * @return "MySurveySite"
	 */
	public static String getMySurveySiteLaunchPrefix() {
		return "MySurveySite";
	}
	
	/**
	 * Legacy launch file name.
	 */
	@Deprecated
	private static String s_mySurveyLaunchFileNameXML = getMySurveyLaunchPrefix() + RvUtilFormat.EXT_XML;
	@Deprecated
	public static String getMySurveyLaunchFileNameXML() { return s_mySurveyLaunchFileNameXML; }
	
	/**
	 * Prefix plus the shared XML extension, computed once at class initialization.
	 */
	private static String s_mySurveySiteLaunchFileNameXML = getMySurveySiteLaunchPrefix() + RvUtilFormat.EXT_XML;
	public static String getMySurveySiteLaunchFileNameXML() { return s_mySurveySiteLaunchFileNameXML; }
	
	public static IRvFileExt.RvFileExt getMySurveyLaunchFileExt() {
		return RvUtilFormat.EXT_MYP;
	}
	
	private MySurveyUser mySurveyUser = null;
	
	private LicenseManager licenseManager;

	public LicenseManager getLicenseManager() {
		return licenseManager;
	}

	public String getLicenseManagerName() {
		// Needs setLicenseManager to have been called with a non-null manager first; otherwise
		// getLicenseManager returns null here and the dereference throws.
		return getLicenseManager().getLicenseVersionName();
	}

	public void setLicenseManager(LicenseManager manager) {
		licenseManager = manager;
	}

	/**
	 * The prefix is the host computer name, so license identity follows the machine, not the user.
	 */
	public String getLicensePrefix() {
		return get_HOSTCOMPUTER_NAME();
	}
	
	public String getOldLicensePath() {
		// In development the Licenses folder is a sibling of the application folder: an
		// application path of /opt/app gives /opt/Licenses/. Installed builds use the application
		// data path instead.
		if(RvDebug.isDevelopmentEnvironment()) {
			File f = new File(get_APPLICATION_PATH());
			String parentFolder = f.getParent();
			String licFolder = parentFolder+File.separator+"Licenses"+File.separator;
			return licFolder;
		} else
			return get_APPLICATION_DATAPATH_STRING()+"Licenses"+File.separator;
	}
	
	public Path get_LICENSE_PATH() {
		// A separate "License" folder under the OS user application data path, distinct from the
		// "Licenses" folder returned by getOldLicensePath.
		return get_OS_USER_APPLICATION_DATAPATH().resolve("License");
	}
	
	public MySurveyUser getUser() {
		return mySurveyUser;
	}
	public void setUser(MySurveyUser mySurveyUser) {
		this.mySurveyUser = mySurveyUser;
	}

	public String get_ApplicationTitle(boolean includeLicenceInfo) {
		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		String lic = "";
		// The licence suffix is added only when the caller asks for it and both the manager and
		// its version are present; otherwise it stays empty.
		if ((getLicenseManager() != null) && (getLicenseManager().getLicenseVersion() != null) && includeLicenceInfo) {
			lic = " ( Licence "+getLicenseManager().getLicenseVersion().gettranslatedName()+" )";
		}
		// Editor mode selects a different translation key for the application name.
		String sName = RvTranslation.getString( (RvAppState.getCurrent().getEditorMode())?"MySurvey_Application.ttc.nameGenerator":"MySurvey_Application.ttc.name" );
		// The parts are joined with two spaces, a dot and two spaces; onWindows looks for this
		// same separator to recognise application windows.
		String applicationTitle = sName+"  .  "+get_Normalized_PROJECT_NAME(mainproject)+"  .  "+get_USER_NAME()+lic;

		// The safe-mode tag is appended after the licence part, and only when licence info was
		// requested.
		if (includeLicenceInfo && Feature.SafeMode.isAvailable())
			applicationTitle += " (" + RvTranslation.getString("RvFunctionManager.ttc.safeMode") + ")";
		
		return applicationTitle;
	}
	
	public static boolean isApplicationRunning(String appName) {
		if(RvUtil.OperatingSystem.isWindows())
			return onWindows(appName);
		else
			return onLinux(appName);
	}
	
	private static boolean onWindows(String appName) {
		BufferedReader input = null;
		try {
			// Each image name is queried in turn, and the first matching line returns true.
			String[] processNames = { "javaw.exe", "MySurvey.exe" };
			for(String name : processNames) {
				// /V adds the window-title column, /NH drops the header row, and /FI limits output
				// to the given image name.
				Process process = Runtime.getRuntime().exec("tasklist.exe /V /NH /FI \"IMAGENAME eq "+name+"\"");
				input = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = "";
				while((line = input.readLine()) != null) {
					line = line.trim();
					if(!line.equals("")) {
						// window titles start with the application name followed by "  ."
						int idx = line.indexOf("MySurvey  .");
						// When the title marker is found, appName must match from the marker
						// onward. For example, "MySurvey  .  P1" matches a line whose title starts
						// "MySurvey  .  P1  .  user". Lines without the marker fall back to a
						// plain substring test.
						if(idx > -1) {
							String substring = line.substring(idx);
							if(substring.startsWith(appName))
								return true;
						} else if(line.contains(appName))
							return true;
					}
				}
			}
			return false;
		} catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	
	private static boolean onLinux(String appName) {
		return false;
	}
	
	public boolean readCustomRules() {
		RvRuleManager man = RvRuleManager.getCurrent();
		// The custom rules file is resolved under the application data path, and the rule
		// manager's read result is passed back to the caller.
		File fileSource = get_APPLICATION_DATAPATH().resolve(RvRuleManager.SOURCE_FILE_CUSTOM_RULES).toFile();
		return man.readCustomRules(fileSource);
	}
}

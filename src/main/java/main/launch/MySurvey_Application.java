/*
 * Boots the application: it chooses an app state from the command line, reads version info, parses
 * the arguments into a key map, loads configuration, marks the running instance with a per-PID
 * lock file, resolves a licence, and then finds and checks a project before handing off to the app
 * state's launch. main passes a new instance to the inherited runApp. This class supplies the
 * steps through its createAppState, run and postRun overrides, and run delegates the real work to
 * setupRun. In setupRun the order of steps matters, because later steps read configuration that
 * earlier steps load. Shared static state covers the remote object, the singleton instance, the
 * connection flag set during parsing, the shortcut flag and the lock file.
 */
package main.launch;

import IO.CreateLogFiles;
import IO.ShellLink;

import app.RvApplication;
import app.appstate.RvAppState;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import components.LanguageSelector;

import gpu.computing.RvGPUManager;

import io.project.IRvProject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import license.LicenseManager;
import license.MySurveyLicenceUtility;
import license.MySurvey_versionInfo;
import license.ProductLicense;
import license.format.LicenseFormat;

import main.EditorAppState;
import main.HeadlessAppState;
import main.MySurveyAppState;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Level;

import preferences.ChooseLanguage_Dialog;
import preferences.LookAndFeel;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;

import util.RvDebug;
import util.RvFileChooser;
import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.appearance.RvManagedAppearance;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.profiling.RvProfiler;
import util.resource.Rv_Resourceloader;
import util.units.RvUtilUnits;

/**
 * Entry point to MySurvey. Is called on start of MySurvey.
 *
 */

public class MySurvey_Application extends RvApplication
{

	/**
	 * Keys of the argument map built by parseMultipleParams. PROJECT_ARG, LICENSE_KEY and
	 * FORCE_CONFIG_WINDOW are also switch labels there, so their bare words (without a dash) are
	 * accepted as flags too.
	 */
	public static final String PROJECT_ARG = "project";
	public static final String INIT_ARG = "initialize";
	public static final String PORT_ARG = "port";
	public static final String PROJECT_ARG2 = "LoadBuilding";
	/** string that launches a Station with automatic connection after */
	public static final String STATION_ARG = "station";
	/** triggered with -lookat + x y z. */
	public static final String LOOKAT_ARG = "lookat";
	/** triggered with -lookatpolar + u v. */
	public static final String LOOKAT_POLAR_ARG = "lookatpolar";
	/** triggered with -quadro, will set the gpu to quadro */
	public static final String QUADRO_ARG = "quadro";
	/** triggered with -nogpuperf, no set gpu performance setting in windows registry */
	public static final String NOGPUPERF = "nogpuperf";
	/** triggered with -lookattag + arg. will Zoom to the tag with the given id */
	public static final String LOOKAT_TAG_ARG = "lookattag";
	/** triggered with -shortcut or a project parameter. no new shortcut is created when set */
	public static final String FROM_SHORTCUT = "shortcut";
	/** triggered with -logdebug. sets the log level to debug */
	public static final String DEBUG_LOG_LEVEL = "logdebug";
	/** forces the configuration window to be shown on start of software */
	public static final String FORCE_CONFIG_WINDOW = "configwindow";
	/** forces the viewport to run in fullscreen on startup */
	public static final String FORCE_FULL_SCREEN = "forcefullscreen";
	/** Forcing username is possible with this parameter */
	public static final String CMD_USER_NAME = "forceusername";
	/** triggered with licence or -license + key */
	public static final String LICENSE_KEY = "licence";
	/**
	 * enable creating a new project when launched through project loading mechanisms.
	 *
	 * authorized only if PROJECT_ARG is set and Editor mode is set. Allows us to create new empty project
	 * for development purpose
	 */
	public static final String NEW_PROJECT = "newproject";


	/**
	 * Resource-folder suffix. readProgramData appends it to the application path, and also
	 * searches for it inside java.home as a fallback.
	 */
	private static String	s_ressourcePathinApplication	= Rv_Resourceloader.getPathResDir();
	/**
	 * Set in setupRun from the FROM_SHORTCUT map entry, and checked by createShortCut to skip
	 * creation. parseMultipleParams sets that entry for every project argument, so giving a
	 * project also suppresses shortcut creation.
	 */
	private static boolean	islaunchedFromShortcut			= false;

	// RMI
	protected static MySurveyRemoteImplementation getRemote()
	{
		// Creates the shared remote object on first use. connectToOthers, setupRun and disconnect
		// all reach it through this getter.
		if (s_remote == null)
		{
			s_remote = new MySurveyRemoteImplementation();
		}

		return s_remote;
	}

	protected static MySurveyRemoteImplementation	s_remote;
	/**
	 * Set by the constructor, so it holds the last instance built. appStateCreated and disconnect
	 * forward to it, which lets subclasses override the hooks.
	 */
	private static MySurvey_Application				s_app;
	/**
	 * Set only by "-connect" in parseMultipleParams. afterParamParsing reads it to decide whether
	 * to try the remote handshake before the lock file is created.
	 */
	private static boolean							m_doConnection;

	protected MySurvey_Application()
	{
		// Registers this instance so that the static hooks reach its overridable methods.
		s_app = this;
	}

	/**
	 * MAIN : reads data from System.conf and initialize global class informations
	 */
	public static void main(final String[] args)
	{
		runApp(new MySurvey_Application(), args);

	}

	@Override
	protected void postRun(ExitCode code)
	{
		// A non-success code ends the JVM with System.exit. On SUCCESS the method returns without
		// exiting, and the JVM keeps running for as long as its other threads do.
		if (code != ExitCode.SUCCESS)
		{
			// Only these three codes remove the lock file here. Other failures exit with the file
			// still present, and because its PID is then dead, the next start's checkForLockCrash
			// treats it as stale.
			if (code == ExitCode.USER_ABORT || code == ExitCode.LICENCE_REJECTED || code == ExitCode.NOTALLOAWED_BYADMIN)
			{
				// nothing will start so removing lock file
				deleteLockFile();
			}

			// The process status is the enum ordinal, so reordering the ExitCode constants changes
			// the exit statuses seen by callers.
			System.exit(code.ordinal());
		}
	}

	@Override
	protected MySurveyAppState createAppState(String[] args)
	{
		// Logging is set up before an app state is chosen, so that every later step can log.
		initLogAppData();

		// Order of choice: editor arguments win, then a headless factory if the arguments ask for
		// one, and otherwise the regular GUI app state.
		if (EditorAppState.isEditor(args))
		{
			return new EditorAppState();
		}
		else
		{
			Supplier<MySurveyAppState> sup = MySurveyAppState::new;
			// Returns null when the arguments do not request headless mode, which falls through to
			// the GUI state.
			Supplier<HeadlessAppState> supH = HeadlessAppState.getFactoryIfArgsAskForIt(args);

			if (supH != null)
			{
				return supH.get();
			}

			return sup.get();
		}
	}

	@Override
	protected ExitCode run(RvAppState anAppState, String[] args)
	{
		anAppState.initGUIEnvironment();

		// Stays null unless "-launcher <path>" is given. initAppPaths then takes the parent folder
		// of this path as the application path.
		Path launcherPath = null;

		// Version info comes from three properties files on the classpath in a development
		// environment, and otherwise from the manifest of the jar this class was loaded from. Read
		// failures are only logged at debug level and startup continues.
		if (RvDebug.isDevelopmentEnvironment())
		{
			try
			{
				Properties mySurveyProps = new Properties();
				mySurveyProps.load(this.getClass().getClassLoader().getResourceAsStream("mysurvey.properties"));

				Properties rvProps = new Properties();
				rvProps.load(RvAppState.class.getClassLoader().getResourceAsStream("rv3d.properties"));
				Properties buildNumberProps = new Properties();
				buildNumberProps.load(this.getClass().getClassLoader().getResourceAsStream("buildnumber.properties"));
				MySurvey_versionInfo.initialize(rvProps, mySurveyProps, buildNumberProps);
			}
			catch (IOException e)
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		else
		{
			try
			{
				// The code source location is converted through a URI so that escaped characters
				// such as %20 become a usable file path.
				URI path = MySurvey_Application.class.getProtectionDomain().getCodeSource().getLocation()
						.toURI();
				System.out.println("trying to connect to jar source at " + (path));
				File f = Paths.get(path).toFile();

				System.out.println("(file is : " + f + ")");
				// The try-with-resources block closes the jar right after its manifest is read.
				try (JarFile jf = new JarFile(f))
				{
					Manifest mf = jf.getManifest();
					MySurvey_versionInfo.initialize(mf);
				}
				catch (IOException e)
				{
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
			catch (URISyntaxException e)
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}

		System.out.println("MySurvey with arguments : " + argsForLog(args));

		// First pass over the arguments, handling only "-v" and "-launcher". Matching is done in
		// lower case, so "-V" also works. Everything else is parsed later by parseParams.
		if (args != null && args.length > 0)
		{
			for (int i = 0; i < args.length; i++)
			{
				String arg = args[i];
				switch ( arg.toLowerCase() )
				{
					case "-v":
						System
								.out.println("MySurvey version: " + MySurvey_versionInfo.getMySurveyVersion()
										+ " - Date:" + MySurvey_versionInfo.getMySurveyVersionDate());

						// Returns before any lock file, licence or project work, so printing the
						// version has no side effects.
						return ExitCode.SUCCESS;

					case "-launcher":
						System.out.println("MySurvey is launched via a launcher. changing AppPath");
						// Consumes the next argument. The path is made absolute so that
						// initAppPaths can take its parent, which a bare file name would not have.
						launcherPath = Paths.get(args[++i]).toAbsolutePath();
						break;
				}
			}
		}
		System.out.println("Starting MySurvey..");
		// Start timestamp that setupRun later uses to log the time until loading begins, and then
		// resets.
		Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();
		try
		{
			// Any exception escaping setupRun becomes FAILED after an error dialog, and postRun
			// then exits the process with that code.
			return setupRun(anAppState, args, launcherPath);
		}
		catch (Exception e)
		{
			// Falls back to stderr because the logger may be unset if initLogAppData could not
			// create its folder.
			if (Rvlog.logger != null)
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
			else
			{
				System.err.println(Rvlog.toString(e));
			}

			anAppState.showMessageBeforeClose(
					new RvTranslation("MySurvey_Application.ttc.unhandled", Rvlog.toString(e)),
					new RvTranslation("MySurvey_Application.ttc.unhandledTitle"),
					RvAppState.MessageTypes.ERROR, null);
			return ExitCode.FAILED;
		}
	}

	/**
	 * joins the arguments for logging, hiding the licence key.
	 */
	private static String argsForLog(String[] args)
	{
		// Masks licence keys before the arguments are printed or logged. For example,
		// ["-p","a.prj","licence","K"] gives "-p, a.prj, licence, ***".
		if (args == null)
		{
			return "null";
		}
		// Works on a copy so that the masking never changes the arguments that are parsed later.
		String[] shown = args.clone();
		// Stops one before the end, because a key flag in last position has no value to hide. The
		// ++i below skips the masked value, so it is not itself tested as a flag.
		for (int i = 0; i < shown.length - 1; i++)
		{
			// Null elements are only treated as empty for the test. String.join still prints them
			// as "null".
			String arg = shown[i] == null ? "" : shown[i].toLowerCase();
			if (arg.equals(LICENSE_KEY) || arg.equals("-license"))
			{
				shown[++i] = "***";
			}
		}
		return String.join(", ", shown);
	}

	private ExitCode setupRun(RvAppState anAppState, String[] args, Path launcherPath)
	{
		// Everything below reads flags from this map. Only -connect, -poc, -profile and -safe act
		// during parsing, by setting global state directly.
		Map<String, String> argsAsMap = parseParams(args);

		MySurveyConfiguration mySurveyConfig = MySurveyConfiguration.getcurrent();
		if (argsAsMap.containsKey(CMD_USER_NAME))
		{
			// A name from -forceusername arrives with a leading "+", and one from -setusername
			// arrives raw. Both are passed on unchanged.
			mySurveyConfig.set_USER_NAME(argsAsMap.get(CMD_USER_NAME));
		}


		// A new project is created only when all three hold: the newproject flag, a project path
		// and editor mode. This happens before any configuration is loaded.
		if (argsAsMap.containsKey(NEW_PROJECT)
				&& argsAsMap.containsKey(PROJECT_ARG)
				&& EditorAppState.isEditor(args))
		{
			RvProject.createNewProject(Paths.get(argsAsMap.get(PROJECT_ARG)), MySurveyProject.class,
					MySurveyProject.MS_TEMPLATE_PATH);
		}

		Translation.init();
		RvManagedAppearance.init();
		Rvlog.logger.info("initializing static shaders.");

		// When -connect finds a running instance that handles the request, this start returns
		// SUCCESS before any lock file exists, so nothing is left to delete.
		if (!afterParamParsing(argsAsMap))
		{
			Rvlog.logger.info("shutting down gracefully, because the params told us to.");
			return ExitCode.SUCCESS;
		}
		// this creates the lockfile. Is before everything so we ensure that multiple launch won't occur faster than lock
		// file creation
		createLockFile(mySurveyConfig, anAppState);

		// Applies the stored look-and-feel name early for the dialogs that follow. doConfig
		// applies the name from the loaded configuration again later.
		LookAndFeel.setLookAndFeel_byName(LookAndFeel.getLookAndFeelName());
		// The application paths must be known before system.conf is read from
		// APPLICATION_DATAPATH.
		initAppPaths(launcherPath, mySurveyConfig);
		mySurveyConfig.loadSystemConfigFile(mySurveyConfig.get_APPLICATION_DATAPATH(), "system.conf");
		if (RvDebug.isDevelopmentEnvironment())
		{
			// In development, systemprivate.conf is loaded after system.conf.
			mySurveyConfig.loadSystemConfigFile(mySurveyConfig.get_APPLICATION_DATAPATH(),
					"systemprivate.conf");
		}

		// Depends on values read from system.conf, so it must run after the loads above.
		if (!isAllowedToStart(anAppState, mySurveyConfig))
		{
			return ExitCode.NOTALLOAWED_BYADMIN;
		}

		// Stops with FAILED when the application's resource folder cannot be found, after
		// readProgramData has shown its dialog.
		if (!readProgramData(anAppState, mySurveyConfig))
		{
			return ExitCode.FAILED;
		}

		mySurveyConfig.loadAppdataConfig();

		// should we prompt to use last language ?
		if (RvUtil.isNullOrEmpty(RvConfiguration.get_USERLANGUAGE()))
		{

			// A language is chosen only when none is stored. Either the user picks one in a
			// dialog, or one is picked automatically from the OS default language. If the dialog
			// is cancelled, the stored language stays empty.
			String defaultLocale = Locale.getDefault().getLanguage();
			if (mySurveyConfig.get_PROMPT_FORLANGUAGE())
			{

				ChooseLanguage_Dialog chooseLangageDialog = new ChooseLanguage_Dialog(null, null, defaultLocale);
				chooseLangageDialog.setVisible(true);
				if (chooseLangageDialog.dialogConfirmed)
				{
					RvConfiguration.set_USERLANGUAGE(chooseLangageDialog.newCurrentLanguage);
				}
			}
			else
			{
				// if is not prompting for language
				LanguageSelector languageCombobox = new LanguageSelector();
				// The selector maps the OS language onto one of the languages it offers, and that
				// choice is what gets stored.
				languageCombobox.setSelectedLanguage(defaultLocale);
				RvConfiguration.set_USERLANGUAGE(languageCombobox.getSelectedLanguage());
			}
		}

		// we look at the language. careful this does not overwrite resource names etc !
		Locale myLocale = new Locale(MySurveyConfiguration.get_USERLANGUAGE());
		// Sets the JVM-wide default locale, then points translations and unit formatting at the
		// same locale so they agree.
		Locale.setDefault(myLocale);
		Translation.setLocalemsg(myLocale);
		RvUtilUnits.setLang(myLocale);
		RvUtilUnits.setLocaleUnits(myLocale);
		System.out.println("Selected language : " + myLocale.getLanguage());

		// These diagnostics go to stdout because the project log files are only created further
		// down.
		String osLoginUserName = mySurveyConfig.get_HOSTUSER_NAME();
		System.out.println("Host user name: " + osLoginUserName);
		System.out.println("User Home Dir : " + mySurveyConfig.rawUserBasepath());
		String hostMachineName = mySurveyConfig.get_HOSTCOMPUTER_NAME();
		System.out.println("Hostname of local machine: " + hostMachineName);
		System.out.println("USERDOMAIN: " + System.getenv("USERDOMAIN"));
		System.out.println("COMPUTER : " + mySurveyConfig.get_HOSTCOMPUTER_NAME());
		String defaultMSUsername = mySurveyConfig.get_USER_NAME();
		MySurveyUser mySurveyUser = new MySurveyUser(osLoginUserName, defaultMSUsername);

		// Loads the user's list of last opened projects into the configuration before a project is
		// searched for.
		initializeUser(mySurveyConfig, mySurveyUser);
		LicenseManager licenseManager = instantiateLicenseManager(mySurveyConfig, argsAsMap);

		// A null manager or a licence that is not allowed ends with LICENCE_REJECTED and no
		// dialog. postRun then deletes the lock file.
		if (licenseManager != null && licenseManager.isLicenseAllowed())
		{

			// Returns null when no project could be determined or the user cancelled.
			RvProject projectStructureToLoad = anAppState
					.findOrAskForProject(argsAsMap, mySurveyConfig, mySurveyUser);
			if (projectStructureToLoad == null)
			{
				Rvlog.logger.warn(
						"After trying everything (or user cancelled), we could not determine a project to launch. Exiting application");
				// From here on, every early exit goes through releaseLicenseBeforeLeave, so the
				// licence token is returned before leaving.
				return releaseLicenseBeforeLeave(ExitCode.USER_ABORT, licenseManager);
			}

			if (argsAsMap.containsKey(FROM_SHORTCUT))
			{
				// Boolean.valueOf gives true only for "true" in any case. Any other text gives
				// false.
				islaunchedFromShortcut = Boolean.valueOf(argsAsMap.get(FROM_SHORTCUT));
			}

			IRvProject mainIProject = RvProjectManager.initMainProject(projectStructureToLoad, mySurveyConfig,
					mySurveyUser);
			// The pattern also rejects a null project, because instanceof is false for null.
			if (!(mainIProject instanceof MySurveyProject mainProject))
			{
				Rvlog.logger.info("Project settings failed to initialize a project.");
				Rvlog.logger.error("Project initialization was unsuccessful");
				RvTranslation dialogMsg = new RvTranslation("MySurvey_Application.ttc.projectFailedToOpen");
				RvTranslation dialogTitle = new RvTranslation("System.Errors.dialogTitleCantStart");
				anAppState
						.showMessageBeforeClose(dialogMsg, dialogTitle, RvAppState.MessageTypes.ERROR, null);

				return releaseLicenseBeforeLeave(ExitCode.NO_PROJECT, licenseManager);
			}

			RvProjectAccessConfiguration mySurveyProjectAccess = mainProject.getAccessConfig();
			// A project without an access configuration is reported as needing a security update.
			if (mySurveyProjectAccess == null)
			{
				RvTranslation dialogMsg = new RvTranslation("MySurvey_Application.ttc.projectNeedsSecurityUpdate");
				RvTranslation dialogTitle = new RvTranslation("MySurvey_Application.ttc.incompatibleProject");
				anAppState.showMessageBeforeClose(dialogMsg, dialogTitle,
						RvAppState.MessageTypes.ERROR, Rv_Resourceloader.getmySurveyIcon());

				return releaseLicenseBeforeLeave(ExitCode.PROJECT_SECURITY, licenseManager);
			}

			// Checks the configured user name, which a -forceusername or -setusername flag may
			// have replaced.
			if (!mySurveyProjectAccess.isUserAllowed(mySurveyConfig.get_USER_NAME()))
			{
				RvTranslation dialogMsg = new RvTranslation("MySurvey_Application.ttc.projectForbidden");
				RvTranslation dialogTitle = new RvTranslation("MySurvey_Application.ttc.projectForbiddenTitle");
				anAppState.showMessageBeforeClose(dialogMsg, dialogTitle, RvAppState.MessageTypes.ERROR,
						Rv_Resourceloader.getKeyIcon());

				return releaseLicenseBeforeLeave(ExitCode.PROJECT_SECURITY, licenseManager);
			}

			// Publishes the access settings and validation folders as configuration items for
			// later readers.
			mySurveyConfig.setSystemConfigurationItem("PROJECT_ACCESS", mySurveyProjectAccess);
			List<String> validationFolders = mySurveyProjectAccess.getValidationFolders();
			mySurveyConfig.setSystemConfigurationItem("VALIDATIONFOLDERS", validationFolders);

			// we reload system configuration from project
			mySurveyConfig.loadSystemConfigFile(mainProject.getPathData(), "system.conf");

			// Records this project as last opened, with the current time, in the user's per-host
			// configuration, and copies that date onto the project.
			UserHostconfig hostConfigForProject = mySurveyUser.getOrCreateConfig(mySurveyConfig, mainProject);
			hostConfigForProject.setLastProjectPath(mainProject.getPath());
			hostConfigForProject.setProjectLastOpenDateToNow();
			mainProject.setLastOpenedDate(hostConfigForProject.getProjectLastOpenDate());

			Level level = Level.INFO;
			// Debug level applies only to the exact value "true", which is the only value the
			// parser stores. It also turns on logging to a file.
			if (argsAsMap.getOrDefault(DEBUG_LOG_LEVEL, "false").equals("true"))
			{
				RvAppState.SETTING_LOG_TO_FILE = true;
				level = Level.DEBUG;
			}

			RvAppState.setLogLevel(level);

			// --------- Project is define, we could create log File with informations
			Path errLogName = CreateLogFiles.createlogs(mySurveyUser, mySurveyConfig, mainProject, level);

			// The arguments are masked again so the licence key never reaches the project log.
			Rvlog.logger.info("command line arguments : " + argsForLog(args));
			Rvlog.logger.info("Log level set to " + RvAppState.getLoggingLevel().toString());


			// The GPU steps run after the log files exist, so their messages land in them.
			checkQuadro(argsAsMap);
			setBestGPUWindowsRegistry(argsAsMap);


			doConfig(mySurveyConfig, mySurveyUser, mainProject, errLogName);

			// Writes the user's XML data for this project and host into the OS user application
			// data folder.
			Path userApplicationDataPath = mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH();
			mySurveyUser.write_MySurveyXML_User(mainProject, false, mySurveyConfig.get_HOSTCOMPUTER_NAME(),
					userApplicationDataPath);

			// we update the file chooser:
			RvFileChooser.set_defaultFolder(mySurveyConfig.get_COMPUTED_USER_PATH(mainProject, false).toFile());

			// Must come after doConfig, because it reads shortcut settings from the loaded
			// configuration.
			createShortCut(args, mySurveyConfig, mySurveyUser, mainProject);

			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(' ');

			String applicationTitle = mySurveyConfig.get_ApplicationTitle(false);

			// Refuses to start when an application with the same title is already running,
			// reporting DUPLICATE_PROJECT.
			if (MySurveyConfiguration.isApplicationRunning(applicationTitle))
			{
				RvTranslation dialogMsg = new RvTranslation("MySurvey_Application.ttc.projectAlreadyOpen");
				RvTranslation dialogTitle = new RvTranslation("System.Errors.dialogTitle");

				anAppState.showMessageBeforeClose(dialogMsg, dialogTitle,
						RvAppState.MessageTypes.ERROR, Rv_Resourceloader.getmySurveyIcon());

				return releaseLicenseBeforeLeave(ExitCode.DUPLICATE_PROJECT, licenseManager);
			}
			// The final licence and feature gate, which runs after the project is known, because
			// some checks depend on project flags.
			ExitCode res = licenseTest(anAppState, mySurveyConfig, licenseManager, mainProject);
			if (res != ExitCode.SUCCESS)
			{
				return releaseLicenseBeforeLeave(res, licenseManager);
			}

			Rvlog.logger.info("--> Launch SplashScreen");

			// Logs the time since startup, then resets the stamp to time the launch itself.
			Rvlog.doStamp("Starting load after ", Rvlog.s_timeAt_Applicationstart);

			Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();
			ExitCode code = anAppState.launch(mySurveyConfig, projectStructureToLoad, argsAsMap);
			// The remote object is linked to the core only after a successful launch, and only
			// when the app state is a MySurveyAppState.
			if (code == ExitCode.SUCCESS && anAppState instanceof MySurveyAppState)
			{
				getRemote().link(((MySurveyAppState) anAppState).getCore());
			}
			return code;
		}
		else
		{
			// no allowed licence, so we have to stop without showing a dialog
			return ExitCode.LICENCE_REJECTED;
		}
	}

	/**
	 * Resolves a licence in order: first a server URL from server.conf, then a key from the
	 * arguments or activation.lic, and last the locally stored licence. For example, with no
	 * server.conf and "-license ABC", searchServerUrl gives null and the key path builds a manager
	 * from "ABC".
	 */
	private LicenseManager instantiateLicenseManager(MySurveyConfiguration mySurveyConfig,
			Map<String, String> argsAsMap)
	{
		LicenseManager licenseManager = null;
		String licenseServerUrl = searchServerUrl(mySurveyConfig);

		if (!RvUtil.isNullOrEmpty(licenseServerUrl))
		{
			licenseManager = new LicenseManager(mySurveyConfig, licenseServerUrl);
			mySurveyConfig.setLicenseManager(licenseManager);
		}
		// Falls back to a key or a local licence whenever the server-based manager is missing or
		// does not allow the licence.
		if (licenseManager == null || !licenseManager.isLicenseAllowed())
		{
			String licenseKey = searchLicenseKeyForInstance(mySurveyConfig, argsAsMap);
			// An empty string from a trailing "-license" is still a key here, because only null
			// leads to the local-licence path.
			if (licenseKey != null)
			{
				licenseManager = createLicenceManager(mySurveyConfig, licenseKey);
			}
			else
			{
				licenseManager = createLicenceManager(mySurveyConfig);
			}
		}
		return licenseManager;
	}

	private String searchServerUrl(MySurveyConfiguration mySurveyConfig)
	{
		if (mySurveyConfig != null)
		{
			// The file content is used unchanged as the URL.
			Path programDataPath = mySurveyConfig.get_APPLICATION_DATAPATH().resolve("server.conf");
			try
			{
				String readFileAsString = RvUtilFile.readFileAsString(programDataPath);
				Rvlog.logger.info("Server config file found ! Try use it to start MySurvey by connecting to {}",
						readFileAsString);
				return readFileAsString;
			}
			catch (IOException e)
			{
				// A missing file surfaces as an IOException and simply means there is no licence
				// server.
				Rvlog.logger.debug(e.getMessage());
				return null;
			}
		}

		return null;
	}

	private ExitCode releaseLicenseBeforeLeave(ExitCode code, LicenseManager licenseManager)
	{
		if (licenseManager != null)
		{
			// Returns the token so that an aborted start does not keep holding a licence.
			licenseManager.releaseToken();
		}
		return code;
	}

	private String searchLicenseKeyForInstance(MySurveyConfiguration mySurveyConfig,
			Map<String, String> argsAsMap)
	{
		// A key given on the command line takes precedence over the activation.lic file.
		if (argsAsMap.containsKey(LICENSE_KEY))
		{
			return argsAsMap.get(LICENSE_KEY);
		}
		try
		{
			Path programDataPath = mySurveyConfig.get_APPLICATION_DATAPATH().resolve("activation.lic");
			String readFileAsString = RvUtilFile.readFileAsString(programDataPath);
			Rvlog.logger.info(
					"Activation.lic file found ! Try use it to start MySurvey");
			return readFileAsString;

		}
		catch (IOException e)
		{
			Rvlog.logger.debug(e.getMessage());
			return null;
		}
	}

	private void initAppPaths(@Nullable Path launcherPath, @NotNull MySurveyConfiguration mySurveyConfig)
	{
		// Default paths are derived from this class's location. A launcher path then replaces the
		// application path with the launcher's folder.
		mySurveyConfig.initialize_ApplicationPaths(MySurvey_Application.class);
		// when launched through a launcher, the application path is the launcher's folder
		if (launcherPath != null)
		{
			String applicationPath = launcherPath.getParent().toString();
			mySurveyConfig.set_APPLICATION_PATH(applicationPath);
		}

	}

	private boolean readProgramData(RvAppState anAppState, MySurveyConfiguration mySurveyConfig)
	{
		// we check we can find the resources of the application
		String applicationPathRessources = mySurveyConfig.get_APPLICATION_PATH()
				+ s_ressourcePathinApplication;
		// The path checked is the application path followed by the resource suffix.
		File f = new File(applicationPathRessources);
		boolean applicationResourcePathExist = f.exists();

		if (!applicationResourcePathExist)
		{
			System.err
					.println(
							"impossible de trouver les resources du chemin de l'application : " + applicationPathRessources);

			// Fallback for a runtime bundled inside the resource folder. If java.home reads
			// "<app>\<res>\jre", the prefix before the match, minus its trailing separator, gives
			// "<app>", and the resource path is rebuilt from it.
			String javaHomePath = System.getProperty("java.home");

			// Turns %20 back into spaces, in case java.home arrives in URL-escaped form.
			javaHomePath = javaHomePath.replace("%20", " ");
			// certain case the bundled jre is based on same path that application path.
			// ex: c:\Program Files\MySurvey\Mysurvey.exe
			// c:\Program Files\MySurvey\Ressouces\contentTree.conf

			// ex: c:\Program Files\MySurvey\Resources\jre10\
			// we extract y start index and lenth of ressources path
			if (javaHomePath.contains(s_ressourcePathinApplication))
			{
				// from javaHome we extract application path
				String tempApplicationPath = javaHomePath.substring(0,
						javaHomePath.indexOf(s_ressourcePathinApplication) - 1);
				// We add working directorty and mySurvey productPath
				applicationPathRessources = tempApplicationPath + "\\" + s_ressourcePathinApplication;
				f = new File(applicationPathRessources);
				applicationResourcePathExist = f.exists();
			}
		}
		// f holds the last path checked, so the error dialog names the fallback path whenever the
		// fallback was tried.
		if (!applicationResourcePathExist)
		{
			anAppState.showMessageDialog(
					new RvTranslation("System.Errors.filenotFoundClose", f.getAbsolutePath()),
					new RvTranslation("System.Errors.dialogTitle"), RvAppState.MessageTypes.ERROR, null);
			return false;
		}
		return true;
	}

	/**
	 * Any value other than "false" triggers the restart. The parser only stores "true", from
	 * -quadro.
	 */
	private void checkQuadro(Map<String, String> argsAsMap)
	{
		// Quadro force the correct GPU to be detected.
		if (!(argsAsMap.getOrDefault(QUADRO_ARG, "false").equals("false")))
		{
			// we get an instance of the windows manager that helps us free or lock GPU's
			RvGPUManager hMan = RvGPUManager.getInstance();
			// flushes and restarts quadro
			hMan.restartQuadro();
		}
	}

	/**
	 * The Optional is empty when the OS does not report the command of the current process.
	 */
	public static Optional<String> getCommandOfCurrentProcess()
	{
		ProcessHandle processHandle = ProcessHandle.current();

		return processHandle.info().command();
	}

	/**
	 * Reads the DirectX per-application GPU preference for the path of the running executable. It
	 * writes a value only when none exists and -nogpuperf was not given, and never replaces an
	 * existing value. Errors from the registry calls are logged rather than stopping startup.
	 */
	private void setBestGPUWindowsRegistry(Map<String, String> argsAsMap)
	{
		String value = "";
		// True unless -nogpuperf put "true" in the map.
		boolean setGPUtoPerf = argsAsMap.getOrDefault(NOGPUPERF, "false").equals("false");
		String javapath = getCommandOfCurrentProcess().get();
		Rvlog.logger.info("[GPUPERF] Checking the GPU performance setting from the registry for the path : {}",
				javapath);

		try
		{
			value = WinRegistry.getValue("HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\DirectX\\UserGpuPreferences",
					javapath);

			if (RvUtil.isNullOrEmpty(value))
			{
				Rvlog.logger.info("[GPUPERF] No GPU performance is defined for the given software path in the registry");

				if (setGPUtoPerf)
				{
					Rvlog.logger.info(
							"[GPUPERF] Trying to set the GPU performance for the given software path in the registry...");
					WinRegistry.overwriteValue("HKEY_CURRENT_USER\\Software\\Microsoft\\DirectX\\UserGpuPreferences", javapath,
							"GpuPreference=2");
					Rvlog.logger.info("[GPUPERF] Successfully set the GPU performance for the software path in the registry : {}",
							javapath);
				}
			}
			else
			{
				Rvlog.logger.info(
						"[GPUPERF] GPU performance is already defined in the registry for the given software path, no change will be done : {}",
						value);
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error(
					"[GPUPERF] An error occured while trying to get or set the GPU performance setting in the registry : {}",
					Rvlog.toString(e));
		}
	}

	/**
	 * Attaches the user first, then loads the saved per-project user settings unless a reset is
	 * requested. It then reads custom rules, applies the configured look and feel and records the
	 * error log path. The two writes come last, so they store the fully merged configuration.
	 */
	private void doConfig(MySurveyConfiguration mySurveyConfig, MySurveyUser mySurveyUser,
			MySurveyProject mainProject, Path errLogName)
	{
		mySurveyConfig.setUser(mySurveyUser);

		if (!mySurveyConfig.isResetUserConfiguration())
		{
			mySurveyConfig.loadProjectUserConfigFile(mainProject);
		}

		mySurveyConfig.readCustomRules();
		mySurveyConfig.logloadedConfiguration();

		// This second call uses the look-and-feel name from the now-loaded configuration.
		LookAndFeel.setLookAndFeel_byName(mySurveyConfig.get_LOOKANDFEELNAME());

		mySurveyConfig.set_APP_LastErrlogfile(errLogName);

		mySurveyConfig.writeProjectUserConfig(mainProject);

		mySurveyConfig.writeUserConfig();

	}

	/**
	 * Runs its checks in a fixed order. The first one that fails shows a dialog and returns
	 * LICENCE_REJECTED, otherwise the result is SUCCESS.
	 */
	private ExitCode licenseTest(RvAppState anAppState, MySurveyConfiguration mySurveyConfig,
			LicenseManager licenseManager, MySurveyProject mainProject)
	{
		Rvlog.logger.info("--> Checking License");
		RvTranslation dialogMsg;
		RvTranslation dialogTitle;

		// if eval features are available, we allow them explicitly
		boolean bEvalFeatureSetFromProjet = Feature.EVAL.isAvailable();

		// Eval features are explicitly allowed before the licence check whenever they are
		// available.
		if (bEvalFeatureSetFromProjet)
		{
			Feature.EVAL.setAllowedExt(true);
		}


		if (!licenceOKToStart(licenseManager, mainProject, mySurveyConfig))
		{
			anAppState.showMessageDialog(
					new RvTranslation("MySurvey_Application.ttc.licError"),
					new RvTranslation("MySurvey_Application.ttc.licErrorTitle"),
					RvAppState.MessageTypes.ERROR, null);
			return ExitCode.LICENCE_REJECTED;
		}

		// A SMART_ONLY feature set is not enough to run this application.
		if (Feature.SMART_ONLY.isAvailable())
		{
			dialogMsg = new RvTranslation("MySurvey_Application.ttc.smartOnly");
			dialogTitle = new RvTranslation("System.Errors.dialogTitle");
			anAppState.showMessageDialog(dialogMsg, dialogTitle,
					RvAppState.MessageTypes.ERROR, null);
			return ExitCode.LICENCE_REJECTED;
		}

		// Licence-secured projects, like the projects flagged by the next check, need the
		// ProtectedProjectReading feature.
		if (!Feature.ProtectedProjectReading.isAvailable() && mainProject.isSecureWithLicence())
		{
			dialogMsg = new RvTranslation("MySurvey_Application.ttc.protectedProject");
			dialogTitle = new RvTranslation("MySurvey_Application.ttc.protectedProjectTitle");
			anAppState.showMessageDialog(dialogMsg, dialogTitle,
					RvAppState.MessageTypes.ERROR, Rv_Resourceloader.getKeyIcon());
			return ExitCode.LICENCE_REJECTED;
		}

		if (!Feature.ProtectedProjectReading.isAvailable() && mainProject.isObfuscated())
		{
			dialogMsg = new RvTranslation("MySurvey_Application.ttc.obfuscatedProject");
			dialogTitle = new RvTranslation("MySurvey_Application.ttc.obfuscatedProjectTitle");
			anAppState.showMessageDialog(dialogMsg, dialogTitle,
					RvAppState.MessageTypes.ERROR, Rv_Resourceloader.getKeyIcon());
			return ExitCode.LICENCE_REJECTED;
		}

		// Editor mode needs the MSCREATOR feature.
		if (!Feature.MSCREATOR.isAvailable() && anAppState.getEditorMode())
		{
			dialogMsg = new RvTranslation("MySurvey_Application.ttc.editModeNotAllowed");
			dialogTitle = new RvTranslation("MySurvey_Application.ttc.editModeNotAllowedTitle");
			anAppState.showMessageDialog(dialogMsg, dialogTitle,
					RvAppState.MessageTypes.ERROR, Rv_Resourceloader.getKeyIcon());

			return ExitCode.LICENCE_REJECTED;
		}

		return ExitCode.SUCCESS;
	}

	/**
	 * Subclasses can override this to add conditions. Here a start only requires an activated
	 * licence.
	 */
	protected boolean licenceOKToStart(LicenseManager licenseManager, MySurveyProject mainProject,
			MySurveyConfiguration mySurveyConfig)
	{
		return licenseManager.isLicenseActivated();
	}

	/**
	 * Loads the stored licence. If it is not activated and its format is CRYPTLEX, the licence
	 * dialog is shown, and activation is checked again afterwards. Returns null when the licence
	 * is still not activated, which makes setupRun reject the start.
	 */
	protected LicenseManager createLicenceManager(MySurveyConfiguration mySurveyConfig)
	{
		LicenseManager licenseManager = new LicenseManager(mySurveyConfig,
				ProductLicense.Product.MYSURVEYAPPLICATION);
		mySurveyConfig.setLicenseManager(licenseManager);
		licenseManager.loadExistingLicense(false);
		if (licenseManager.isLicenseActivated())
		{
			return licenseManager;
		}
		if (licenseManager.getCurrentFormat() == LicenseFormat.CRYPTLEX)
		{
			// if we are here, is because either no current licence exists, or current liensce is
			// obsolete: Time to ask for a new one !
			MySurveyLicenceUtility.displayLicenseDialog(null, mySurveyConfig);
		}

		if (licenseManager.isLicenseActivated())
		{
			return licenseManager;
		}
		return null;
	}

	/**
	 * Builds a manager from an explicit key without checking activation. setupRun's
	 * isLicenseAllowed and licenceOKToStart decide later.
	 */
	private LicenseManager createLicenceManager(MySurveyConfiguration mySurveyConfig, String licenseKey)
	{
		LicenseManager licenseManager = new LicenseManager(mySurveyConfig,
				ProductLicense.Product.MYSURVEYAPPLICATION, licenseKey, true);
		mySurveyConfig.setLicenseManager(licenseManager);
		return licenseManager;
	}

	protected void initializeUser(MySurveyConfiguration mySurveyConfig, MySurveyUser mySurveyUser)
	{
		// on initialise les donnees de l'utilisateur dans la configuration
		mySurveyUser.initlastOpenedProjectList(mySurveyConfig);
	}

	/**
	 * When system.conf names a conditional launch file, that file must exist. If it does not, the
	 * configured message and title are shown as a warning and the start is refused. When no file
	 * is configured, the start is always allowed.
	 */
	private boolean isAllowedToStart(RvAppState anAppState, MySurveyConfiguration mySurveyConfig)
	{
		// Check if is allowed to start.
		Path conditionnal_LAUNCHFILEPATH = mySurveyConfig.get_CONDITIONNAL_LAUNCHFILEPATH();
		if (!RvUtil.isNullOrEmpty(conditionnal_LAUNCHFILEPATH)
				&& !conditionnal_LAUNCHFILEPATH.toFile().exists())
		{
			Rvlog.logger.info(
					"MySurvey is not allowed because the file defined by system.conf does not exist: "
							+ conditionnal_LAUNCHFILEPATH);
			anAppState.showMessageDialog(
					new RvNonTranslation.LazyTempTranslation(mySurveyConfig.get_CONDITIONNAL_NOTALLOWED_MESSAGE()),
					new RvNonTranslation.LazyTempTranslation(mySurveyConfig.get_CONDITIONNAL_NOTALLOWED_TITLE()),
					RvAppState.MessageTypes.WARNING, null);
			Rvlog.logger.info("shutting down gracefully...");
			return false;
		}
		else if (!RvUtil.isNullOrEmpty(conditionnal_LAUNCHFILEPATH))
		{
			Rvlog.logger.info(
					"MySurvey is allowed by the presence of file set by system.conf: "
							+ conditionnal_LAUNCHFILEPATH);

		}
		return true;
	}

	/**
	 * creates a shortcut to this version of mysurvey, on the configured path or on the desktop
	 */
	private void createShortCut(String[] args, MySurveyConfiguration mySurveyConfig, MySurveyUser mySurveyUser,
			MySurveyProject mainProject)
	{
		// pas de shortcut en environement de dev
		if (RvDebug.isDevelopmentEnvironment())
		{
			// Several guards each skip shortcut creation: development mode, a launch from a
			// shortcut or with a project argument, and the system.conf setting.
			return;
		}
		if (islaunchedFromShortcut)
		{
			Rvlog.logger.info("MySurvey was launched from ashortcut: we will not create a new one !");
			return;
		}
		if (!mySurveyConfig.get_CREATE_APPLICATION_SHORTCUT())
		{
			Rvlog.logger.info("Setting in System.conf disabled the shortcut creation.");
			// no shortcut creation is selected in the system.conf
			return;
		}


		// The default shortcut target is the application file. A "-launcher" argument below
		// replaces it.
		String fileName = mySurveyConfig.get_APPLICATIONFILENAME();
		String filePath = mySurveyConfig.get_APPLICATION_PATH();
		Path applicationFilePath = Paths.get(filePath, fileName);

		try
		{
			// One shortcut per project, because the project name is part of the file name.
			String shortcutFileName = "mySurvey_" + mainProject.getName() + ".lnk";
			Path desktopPath = Paths.get(System.getProperty("user.home"), "Desktop");
			Path shortcutPath = null;
			boolean shortcutPathisOK = false;
			try
			{
				// An invalid configured path is only logged. shortcutPath then stays null and the
				// desktop is used instead.
				shortcutPath = Paths.get(mySurveyConfig.get_APPLICATION_SHORTCUT_PATH(mainProject));
			}
			catch (Exception e)
			{
				Rvlog.logger.error("The given shortcut path defined in System.conf is not valid : "
						+ mySurveyConfig.get_APPLICATION_SHORTCUT_PATH(mainProject));
			}

			if (!RvUtil.isNullOrEmpty(shortcutPath))
			{
				shortcutPathisOK = true;
				// If the folder is missing it is created. When mkdirs fails, the code falls back
				// to the desktop.
				if (!shortcutPath.toFile().exists())
				{
					// create shortcut path
					shortcutPathisOK = shortcutPath.toFile().mkdirs();
				}
			}

			if (!shortcutPathisOK)
			{
				Rvlog.logger.error("shortcut creation: defaulting to desktop path, can't use given path ("
						+ shortcutPath + " )");
				// no shortcut / can't use given shortcut path
				shortcutPath = desktopPath;
			}

			// Matching here is case-sensitive, and the flag is used only when a value follows it.
			for (int argI = 0; argI < args.length; argI++)
			{
				if ("-launcher".equals(args[argI]) && ((argI) < args.length - 1))
				{
					applicationFilePath = Paths.get(args[++argI]);
				}
			}
			Rvlog.logger.info("creating a shortcut to : " + applicationFilePath +
					" in " + shortcutPath);

			Path shortcutFile = shortcutPath.resolve(shortcutFileName);

			ShellLink sl = ShellLink.createLink(applicationFilePath.toFile());
			sl.setWorkingDir(applicationFilePath.getParent());
			// The shortcut reopens the project with "-p". That branch sets FROM_SHORTCUT, so
			// launching from this shortcut creates no further shortcut.
			sl.setArguments("-p", mainProject.getPath().toString());
			sl.setIconPath(applicationFilePath);
			// Reads any existing link only to log where it pointed. The save below overwrites it.
			ShellLink previous = ShellLink.readLinkIfPossible(shortcutFile);

			Rvlog.logger.info(
					"saving the link to " + applicationFilePath + " at " +
							shortcutFile);
			if (previous != null)
			{
				Rvlog.logger.info("note, there was already one. it linked to " +
						previous.getApplicationToLinkTo() + " in " + previous.getWorkingDir());
			}

			if (!sl.saveToBin(shortcutFile))
			{
				Rvlog.logger.error("there was an error while creating the shortcut ! ");
			}
			else
			{
				Rvlog.logger.info("Shortcut created.");
			}
		}
		catch (IOException e)
		{
			// don't care if we can't make a shortcut
			Rvlog.logger.error("there was an error creating the shortcut : ");
			// Shortcut errors are logged and startup carries on.
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}

	/*
	 *****************************************************************************
	 * methode pour la creation d'un fichier "LOCK"
	 *****************************************************************************
	 */

	/**
	 * Valid Extension for LockFile inside the LockFile directory
	 */
	public static final IRvFileExt EXT_LOCK = new IRvFileExt.RvFileExt("lock");

	/**
	 * File file used to lock estimating currently started instances
	 */
	protected static File s_fileLock;

	/**
	 * returns the .lock file linked to the current PID. <br>
	 * <b>This method will neither create nor ensure the file exists.</b>
	 */
	public static File getLockFile(Path pathAppData)
	{
		// The file name is the PID followed by EXT_LOCK's dotted extension, so each running
		// process owns one file. The leading "" turns the expression into string concatenation.
		String sFilename = "" + RvUtilProcess.getPID() + EXT_LOCK.getDotExt();
		Path path = pathAppData.resolve(sFilename);
		return path.toFile();
	}

	/**
	 * Will check the presence of .LOCK files and if these files are for stale processes.
	 */
	public static boolean checkForLockCrash(Path pathAppData)
	{
		// We check for the presence of a file .LOCK, happen when MySurvey crashed or was killed abruptly.

		if (RvUtil.isNullOrEmpty(pathAppData) || !(pathAppData.toFile()).exists())
		{
			Rvlog.logger.warn("Couldn't check for stale LOCK files!");
		}
		else
		{
			// Compares each name, in lower case, with the extension, so files with upper-case
			// extensions also match.
			File[] files = pathAppData.toFile().listFiles((dir, name) ->
				name.toLowerCase().endsWith(EXT_LOCK.getDotExt()));

			// listFiles returns null on an I/O error. That case is treated as finding no lock
			// files.
			if (files == null)
			{
				Rvlog.logger.warn(
						"LOCK files list was null. That's unexpected but we'll continue as if no .lock files were found.");
				return false;
			}

			boolean bFound = false;
			for (File file : files)
			{
				// The base name is the PID that created the file. Files whose process has ended
				// count as traces of a crash. When called from createLockFile, the current
				// process's file does not exist yet, so it is never reported.
				String sPID = FilenameUtils.getBaseName(file.getName());
				if (!RvUtilProcess.isStillAllive(sPID))
				{
					Rvlog.logger.warn("Found stale LOCK file: " + file);
					// A file that cannot be deleted is still counted as found.
					if (!file.delete())
					{
						Rvlog.logger.error("Couldn't delete stale LOCK file: " + file);
					}
					bFound = true;
				}
			}

			// safe mode detection is ignored in the development environment
			if (RvDebug.isDevelopmentEnvironment() && bFound)
			{
				Rvlog.logger.error(
						"SAFE MODE detection is ignored because running under IDE. let's continue the usual launch...");
				// In development the crash detection is cleared, so the safe-mode question is
				// never asked there.
				bFound = false;

			}
			return bFound;
		}
		return false;
	}

	/**
	 * This .LOCK file is a safety for detecting when our software closes abruptly ( killed ). On start, MySurvey
	 * will detect the presence of old .LOCK files and can switch in safe mode.
	 *
	 * @return {@code true} if things went smoothly and we have our lock file ready
	 */
	@SuppressWarnings("boxing")
	private static boolean createLockFile(MySurveyConfiguration conf, RvAppState appState)
	{
		Path path = conf.get_OS_USER_APPLICATION_DATAPATH();

		boolean needSafeAndQuitMessage = checkForLockCrash(path);
		// The safe-mode question is asked only when a stale lock was found and safe mode is not
		// already on, for example through -safe. Because the condition short-circuits, the dialog
		// appears only when both earlier parts hold.
		if (needSafeAndQuitMessage && (!Feature.SafeMode.isAvailable())
				&& appState.askForConfirm(
						new RvTranslation("System.startup.safeMode"),
						new RvTranslation("System.startup.safeMode.title"),
						RvAppState.MessageTypes.QUESTION))
		{
			Feature.SafeMode.setAllowedExt(true);

		}
		// we create the .LOCK file
		s_fileLock = getLockFile(path);
		Rvlog.logger.debug("Creating .LOCK file: " + s_fileLock);
		// A failure is logged and reported as false, but startup goes on without a lock.
		if (!RvUtilFile.ensureEmptyFile(s_fileLock))
		{
			Rvlog.logger.error(".LOCK file cannot be created!");
			return false;
		}

		// The file is deleted once the app state is ready, so the lock covers only the startup
		// phase. A crash before that leaves the file for the next start to detect.
		RvAppState.whenReady((as) -> deleteLockFile(), new RvNonTranslation("Delete Lock File"));
		return true;
	}

	/**
	 * Deletes the LOCK file.
	 */
	public static boolean deleteLockFile()
	{
		// Logs before the null check, so "null" is printed when no lock was ever created.
		Rvlog.logger.info("Deleting .LOCK file: " + s_fileLock);
		// s_fileLock is still null when the start ended before createLockFile, for example through
		// -v or a remote hand-off.
		if (s_fileLock == null)
		{
			return false;
		}
		else if (!s_fileLock.exists())
		{
			return true; // we do nothing if the file doesn't exist.
		}
		else
		{
			return s_fileLock.delete();
		}
	}

	/**
	 * other things to do after param parsng and before have all relevant configuration informations
	 */
	protected boolean afterParamParsing(Map<String, String> map)
	{
		if (m_doConnection)
		{
			// Only runs the remote handshake when "-connect" was parsed. Returning false ends the
			// start gracefully.
			return connectToOthers(map);
		}

		return true;
	}

	/**
	 * connect to other mysurvey via rmi if we started with -connect
	 */
	private boolean connectToOthers(Map<String, String> map)
	{
		// When an earlier instance answers, the argument map is handed to it. If that instance
		// handles the call, this start stops. Otherwise the method polls every 500 ms until
		// connecting fails, meaning the other instance is gone, and then continues as the first
		// instance.
		try
		{
			if (getRemote().connect())
			{
				System.out.println("connected to previous mysurvey");
				if (getRemote().call(map))
				{
					// the previous mysurvey handled the call, so this one stops
					return false;
				}

				do
				{
					Thread.sleep(500);
				} while (getRemote().connect());
			}
			else
			{
				System.out.println("connected as first mysurvey");
			}
		}
		catch (RemoteException e)
		{
			// don't care, no other mysurvey for now
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag before stopping the start.
			Thread.currentThread().interrupt();
			Rvlog.logger.error("interrupt received");
			return false;
		}

		return true;
	}

	/**
	 * Parses the command line arguments into a map
	 */
	private static Map<String, String> parseParams(String[] args)
	{
		// An empty or null argument array gives an empty map.
		Map<String, String> ret = new HashMap<>();

		if (!RvUtil.isNullOrEmpty(args))
		{
			// case where we have only one argument, maybe the project file itself.
			if (args.length == 1 && Paths.get(args[0]).toFile().exists())
			{
				// A single argument that names an existing file is taken as the project, for
				// example when a project file is opened directly. Unlike -p, this path does not
				// set FROM_SHORTCUT.
				ret.put(PROJECT_ARG, args[0]);
				return ret;
			}
			else
			{
				return parseMultipleParams(args);
			}
		}

		return ret;
	}

	/**
	 * Flags are matched in lower case, and unknown arguments are ignored. A flag that takes a
	 * value consumes the next argument only when one exists, so a trailing flag of that kind is
	 * mostly just skipped.
	 */
	private static Map<String, String> parseMultipleParams(String[] args)
	{
		Map<String, String> ret = new HashMap<>();

		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];

			switch ( arg.toLowerCase() )
			{
				// connects to an already running mysurvey
				case "-connect":
					m_doConnection = true;
					break;
				case "-l":
				case "-s":
				case "-load":
				case "-station":
				case "-loadstation":
					if (i < args.length - 1)
					{
						String station = args[++i];
						ret.put(STATION_ARG, station);
					}
					break;

				// The bare words "project" and "loadbuilding" are accepted here alongside the
				// dashed forms.
				case PROJECT_ARG:
				case "loadbuilding":
				case "-project":
				case "-platform":
				case "-p":
					if (i < args.length - 1)
					{
						String project = args[++i];
						ret.put(PROJECT_ARG, project);
						// Giving a project also counts as a shortcut launch, which stops
						// createShortCut from making a new shortcut.
						ret.put(FROM_SHORTCUT, "true");
					}
					break;

				case "-shortcut":
					ret.put(FROM_SHORTCUT, "true");
					break;

				case "-n":
				case "-new":
					ret.put(NEW_PROJECT, "true");
					break;

				case "-lookat":
					// we surround with try/catch in case some weird params would occur
					try
					{
						// Needs three following values. For example, with five arguments and
						// "-lookat" at index 1, 1 < 2 holds and indices 2 to 4 are read. Commas
						// are turned into dots, so "1,5" reads as 1.5. The values are stored as
						// one space-separated string with 5 digits.
						if (i < args.length - 3)
						{
							double x = RvUtil.parseDouble(args[++i].replace(",", "."));
							double y = RvUtil.parseDouble(args[++i].replace(",", "."));
							double z = RvUtil.parseDouble(args[++i].replace(",", "."));

							// we send it as a full line so it doesn't mess with string array
							ret.put(LOOKAT_ARG, String.format("%s %s %s", RvUtil.fastDoubleToString(x, 5),
									RvUtil.fastDoubleToString(y, 5),
									RvUtil.fastDoubleToString(z, 5)));
						}
					}
					catch (Throwable t)
					{
						System.err.print(Rvlog.toString(t));
						System.err.println();
					}

					break;
				case "-lookatpolar":
					try
					{
						// Same scheme as -lookat, with two values: i must be below length minus 2.
						if (i < args.length - 2)
						{
							double u = RvUtil.parseDouble(args[++i].replace(",", "."));
							double v = RvUtil.parseDouble(args[++i].replace(",", "."));

							// we send it as a full line so it doesn't mess with string array
							ret.put(LOOKAT_POLAR_ARG, String.format("%s %s", RvUtil.fastDoubleToString(u, 5),
									RvUtil.fastDoubleToString(v, 5)));
						}
					}
					catch (Throwable t)
					{
						System.err.print(Rvlog.toString(t));
						System.err.println();
					}

					break;
				case "-lookattag":
					if (i < args.length - 1)
					{
						ret.put(LOOKAT_TAG_ARG, args[++i]);
					}

					break;
				case "-forceusername":
				case "-fun":
					// if there is a next arguments, set it as raw username.
					// if no next argument, a warning is shown
					if (i < args.length - 1)
					{
						String name = args[++i];
						// if a name was given, it's used exclusively as username switch
						ret.put(CMD_USER_NAME, "+" + name);
					}
					else
					{
						System.out.println(RvUtil.fmt("[WARN] argument {0} needs to be followed by a username", arg));
					}
					break;

				case "-sun":
				case "-setusername":
					if (i < args.length - 1)
					{
						String name = args[++i];
						ret.put(CMD_USER_NAME, name);
					}
					else
					{
						System.out.println(RvUtil.fmt("[WARN] argument {0} needs to be followed by a username", arg));
					}
					break;

				case "-poc":
					// Sets the feature globally during parsing, without adding anything to the
					// map.
					Feature.POCFeatures.setAllowedExt(true);
					break;

				case "-quadro":
					ret.put(QUADRO_ARG, "true");
					break;

				case "-nogpuperf":
					ret.put(NOGPUPERF, "true");
					break;

				case "-profile":
					RvProfiler.setProfilingEnabled(true);
					break;


				case "-logdebug":
					ret.put(DEBUG_LOG_LEVEL, "true");
					break;

				case FORCE_CONFIG_WINDOW:
				case "-configwindow":
				case "-cw":
					ret.put(FORCE_CONFIG_WINDOW, "true");
					break;

				case "-forcefullscreen":
				case "-ffs":
					ret.put(FORCE_FULL_SCREEN, "true");
					break;

				case LICENSE_KEY:
				case "-license":
					if (i < args.length - 1)
					{
						ret.put(LICENSE_KEY, args[++i]);
					}
					else
					{
						// A missing value is stored as an empty key. searchLicenseKeyForInstance
						// still returns it, because it is not null.
						ret.put(LICENSE_KEY, "");
					}

					break;
				case "-safe":
					// Turns safe mode on directly, so createLockFile does not ask about it.
					Feature.SafeMode.setAllowedExt(true);
					break;
			}
		}

		return ret;
	}

	/**
	 * called by the main app state when created.
	 */
	public static void appStateCreated(MySurveyAppState as)
	{
		// Forwards to the registered instance so that a subclass can react to the new app state.
		s_app._appStateCreated(as);
	}

	/**
	 * this is the method that only the MySurvey_Application instance implements.
	 */
	protected void _appStateCreated(MySurveyAppState as)
	{
		// do nothing there
	}

	public static void disconnect()
	{
		// Unlinks the remote object first, then runs the kill hook of the registered instance, if
		// there is one.
		getRemote().unlink();
		if (s_app != null)
		{
			s_app.kill();
		}
	}

	/**
	 * to be overriden by children of the main app. handles the typical before kill operations (like deleting lock
	 * file)
	 */
	protected void kill()
	{
		// nothing here
	}

	protected String getPrefixForLog() {
		// Prefix for log file names, passed to Rvlog.initialize. Subclasses can change it.
		return "MS_";
	}

	/**
	 * initialises the loggers in the MySurvey folder of APPDATA.
	 */
	protected void initLogAppData()
	{
		// Logs go to a fixed subfolder of the folder named by the APPDATA environment variable.
		Path folderMs = Paths.get(System.getenv("APPDATA"), "CDS", "MySurvey");
		File logFolderTest = folderMs.toFile();
		if (!logFolderTest.exists())
		{

			boolean makeDirs = logFolderTest.mkdirs();
			if (!makeDirs)
			{
				System.err.println("Failed to create following folder " + logFolderTest);
				// Returns without initializing the logger, which is why run checks Rvlog.logger
				// for null.
				return;
			}


		}
		// Starts at DEBUG level. setupRun later sets the level to INFO, or to DEBUG with
		// -logdebug.
		Path logPath = Rvlog.initialize(folderMs, getPrefixForLog(), Level.DEBUG);
		CreateLogFiles.logSystemInfos(null);
		if (logPath == null)
		{
			System.err
					.println("Initialze log for debug failed !");
		}

	}

}

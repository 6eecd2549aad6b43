package main;

import IO.AccessLog;

import app.ProgressRange;
import app.RvApplication;
import app.appstate.RvSelectionManager;
import app.project.MySurveyProject;
import app.project.RvProjectManager;
import app.site.RvProgressMulti;

import beltatra.ContextualMenuManager;

import deviation.RvDeviationAnalysisConfig;
import io.project.IRvProject;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import license.LicensingDialog;
import license.MySurvey_versionInfo;

import org.apache.commons.io.FileUtils;

import orys.orga.RvDUS;

import planning.RvMy4D;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tag.orga.RvTag;

import tasks.RvTask;
import util.RvDebug;
import util.RvTranslation;
import util.geom.IRvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.orga.RvMethodHandler;
import util.resource.Rv_Resourceloader;

/**
 * Main application class for the MySurvey software.<br>
 * <br>
 * All the start-up stuff is done here.<br>
 * 
 * 
 */
public class MySurvey_Core implements ActionListener {

    /** application configuration. */
    @Deprecated
    @NotNull
    private MySurveyConfiguration mySurvey_Config;

    /** resource manager. */
    private RvConfigurationManager m_filenameManager = new RvConfigurationManager();

    /** application state. */
    @NotNull
    private MySurveyAppState m_appState;

    /** License manager. */
    public LicensingDialog m_licenseDialog;
    

    /** DAC configuration manager. */
    private RvConfigurationManager m_paramManager_DAC = null;

    /** deviation configuration manager. */
    private RvConfigurationManager m_paramManager_Deviation = null;

    /** tag configuration manager. */
    private RvConfigurationManager m_paramManager_RF = null;

    /** volume manager configuration manager. */
    private RvConfigurationManager m_paramManager_LORRANIX = null;

    /** clash configuration manager. */
    private RvConfigurationManager m_paramManager_Clash = null;

    /** planning configuration manager. */
    private RvConfigurationManager m_paramManager_PLANNING = null;

  

    /**
     * load the project site path and initialize the application state.
     * 
     * @param project
     * @param task
     */
    @SuppressWarnings("deprecation")
    public void loadSitePathAndInitAppState(@NotNull final MySurveyProject project, @NotNull final RvTask task)
            throws
            NoSuchMethodException,
            SecurityException,
            InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException {
        // The start stamp file is written before any configuration check, so it is written even
        // when startup later exits on a missing file.
        Rvlog.doStamp("just in Core", Rvlog.s_timeAt_Applicationstart);
        AccessLog.writeStartStampFile(mySurvey_Config, project, null);

        long timeStart = task.getStopWatch().reset("start", 8000);

        // Heavyweight popups are needed for menus to draw above heavyweight AWT components. The
        // setting applies to popups created afterwards, so it has to run before any UI is built.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        final RvProgressMulti progSS = new RvProgressMulti();
        final RvProgressMulti progProjs = new RvProgressMulti();
        final RvProgressMulti progReady = new RvProgressMulti();

        // The seventeen ranges tile 0 to 100 with no gap or overlap, each starting where the
        // previous one ends. The three ranges built with a nested RvProgressMulti (16-50, 88-96,
        // 96-100) hand their span to progSS, progProjs and progReady. Keep the bounds contiguous
        // when adding or removing a range.
        final ProgressRange[] progPiecewise = new ProgressRange[] {
                new ProgressRange(0, 7),
                new ProgressRange(7, 8),
                new ProgressRange(8, 9),
                new ProgressRange(9, 16),
                new ProgressRange(16, 50, progSS),
                new ProgressRange(50, 65),
                new ProgressRange(65, 70),
                new ProgressRange(70, 72),
                new ProgressRange(72, 74),
                new ProgressRange(74, 76),
                new ProgressRange(76, 78),
                new ProgressRange(78, 80),
                new ProgressRange(80, 84),
                new ProgressRange(84, 85),
                new ProgressRange(85, 88),
                new ProgressRange(88, 96, progProjs),
                new ProgressRange(96, 100, progReady),
        };

        // Either argument may be null, and a null leaves that part of the task display unchanged.
        // The percent is truncated, not rounded: 49.9 shows as 49.
        final BiConsumer<Float, RvTranslation> cb = (@Nullable final Float fProg, @Nullable final RvTranslation trDesc) -> {
            if (fProg != null) {
                task.setPercent(fProg.intValue());
            }
            if (trDesc != null) {

                task.setLabelText(trDesc.toString());
            }
        };
        final RvProgressMulti progMain = new RvProgressMulti(progPiecewise, cb);
        task.setProg(progMain);

        if (RvDebug.isDevelopmentEnvironment()) {
            Rvlog.logger.info("Application is running within Eclipse");
        } else {
            Rvlog.logger.info("Application is running outside IDE");
        }

        timeStart = task.getStopWatch().reset("Launch file", 10);
        task.setLabelText(Translation.getString("MySurvey_Core.ttc.2"));
        Rvlog.logger.trace("--> Processing launch file");
        final File mySurveylaunchFile = mySurvey_Config.get_APPLICATION_DATAPATH()
                .resolve(MySurvey_versionInfo.FILE_LAUNCH).toFile();
        if (!mySurveylaunchFile.exists()) {
            this.showErrorDialog(Translation.getString("System.Errors.filenotFound1") + mySurveylaunchFile.getAbsolutePath() //$NON-NLS-1$
                    + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
            // The process ends with status 0 right after showErrorDialog returns.
            System.exit(0);
        }
        this.load_forClasspath(mySurveylaunchFile.getAbsolutePath());
        // Each progMain.step call marks the end of one startup phase and passes its translated
        // label to the task through the callback above.
        progMain.step(new RvTranslation("MySurvey_Core.ttc.4"));

        Rvlog.logger.trace("--> Initializing application state");
        timeStart = task.getStopWatch().reset("Config.xml", 10);
        final String configFN = //
                mySurvey_Config.get_APPLICATION_DATAPATH_STRING() + (String) this.getFilenameManager().getConfigurationItem("CONFIGURATION_FILENAME");

        // config.xml and the filter file are both required; either one missing ends the process
        // with status 0.
        if (!fileExist(configFN)) {
            this.showErrorDialog(Translation.getString("System.Errors.filenotFound1") //$NON-NLS-1$
                    + configFN //
                    + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
            System.exit(0);
        } else {
            Rvlog.logger.info("Default config.xml from Application path : " + configFN);
        }

        final String configFilterFN = //
                mySurvey_Config.get_APPLICATION_DATAPATH_STRING() + (String) this.getFilenameManager().getConfigurationItem("CONFIGURATION_FILTER_FILENAME");

        if (!fileExist(configFilterFN)) {
            this.showErrorDialog(Translation.getString("System.Errors.filenotFound1") //$NON-NLS-1$
                    + configFilterFN //
                    + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
            System.exit(0);
        } else {
            Rvlog.logger.info("Default configFilter.xml from Application path : " + configFilterFN);
        }

        this.checkIfSiteStructureFileExists(project);

        progMain.step(new RvTranslation("MySurvey_Core.ttc.9"));

        // "MSDB" applies only when the filename manager has no DBNAME entry.
        String dbName = this.getFilenameManager().getString("DBNAME", "MSDB");

        Rvlog.doStamp("Application state will initialize", timeStart);

        final String operationnalRootName = "SITE";
        final RvProjectManager projectManager = RvProjectManager.getCurrent();
        projectManager.setGroupRootName(Translation.getString("MySurvey_Core.ttc.35"));

        task.setLabelText(Translation.getString("MySurvey_Core.ttc.10"));
        Rvlog.logger.info("--> Création de l'instance de l'application");
        timeStart = task.getStopWatch().reset("App instance", 10);

        // When either database feature is unavailable, each project's transient database is
        // deleted and DBNAME becomes "TRANSIENT". The name is written back into the filename
        // manager so later reads of DBNAME agree. With no projects the loop never runs and dbName
        // keeps its configured value.
        if (!Feature.SaveInDatabase.isAvailable() || !Feature.ReadFromDatabase.isAvailable()) {
            final List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();
            for (final IRvProject p : projects) {
                deleteTransientDatabase(mySurvey_Config.get_COMPUTED_USER_PATH(p, false));
                dbName = "TRANSIENT";
                m_filenameManager.setConfigurationItem("DBNAME", dbName);
            }
        }

        // This runs after the TRANSIENT switch above, so dbName here is the final target name. An
        // empty DB-MIGRATE-FROM skips migration.
        String migration = this.getFilenameManager().getString("DB-MIGRATE-FROM", "");
        if (!migration.equals("")) {
            final List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();
            for (final IRvProject p : projects) {
                final String folderName = this.getFilenameManager().getString("DB_DIRECTORY", "DATABASES");
                final Path parent = mySurvey_Config.get_COMPUTED_USER_PATH(p, false).resolve(folderName);
                final File from = parent.resolve(migration).toFile();
                final File to = parent.resolve(dbName).toFile();
                // A copy happens only when the source exists and the target does not, so an
                // existing target database is never overwritten and repeated starts copy at most
                // once.
                if (from.exists() && !(to.exists())) {
                    try {
                        Rvlog.logger.info("migrating databases !! (check your config or contact Acme Survey Tools)");
                        FileUtils.copyDirectory(from, to);
                    } catch (final IOException e) {
                        Rvlog.logger.debug(Rvlog.toString(e));
                    }
                }
            }
        }

        try {
            // m_appState is cleared before init and set only after init returns, so any exception
            // from init leaves it null and reaches the exit check below.
            this.m_appState = null;
            final MySurveyAppState appState = MySurveyAppState.getCurrent();
            appState.init(this, configFN, Rv_Resourceloader.getPathResDir(), task);
            this.m_appState = appState;
        } catch (final Exception e1) {
            Rvlog.logger.error("ERREUR à la création de l'appstate :");
            Rvlog.logger.error(Rvlog.toString(e1));
            final String successes = RvMethodHandler.logMisses();
            Rvlog.logger.error("[REFLECTION] Liste des appels réussis :");
            Rvlog.logger.error(successes);
            final String misses = RvMethodHandler.logMisses();
            Rvlog.logger.error("[REFLECTION] Liste des appels ratés:");
            Rvlog.logger.error(misses);
        }
        if (this.m_appState == null) {
            // The exit status is the ordinal of NO_APPSTATE, so reordering RvApplication.ExitCode
            // changes the code this exit reports.
            System.exit(RvApplication.ExitCode.NO_APPSTATE.ordinal());
            return;
        }

        final String deDirectorySuffix = this.getFilenameManager().getString("DE_DIRECTORY", "DE");
        final String dbDirectorySuffix = this.getFilenameManager().getString("DB_DIRECTORY", "DATABASES");

        
        // Graphical and algorithm settings are read before initAllProjects, which receives this
        // app state.
        this.m_appState.readAllGraphicalSettings();
        this.m_appState.readAllAlgoSettings();

        projectManager.initAllProjects(this.m_appState, deDirectorySuffix, dbDirectorySuffix, dbName, mySurvey_Config);
        
        final IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
        // Initialisation à étendre à une liste si on a plusieurs projets
        IRvCoordinateSystem activeCs = mainProject.getDefaultCS();
        if (activeCs == null) {
            activeCs = mainProject.getNativeToCommonCS();
        }
        final RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        selectionManager.setCurrentCoordinateSystem(activeCs);
        mySurvey_Config.loadAppdataConfig();

        // gestion des platines DAC
        if(Feature.PLATINE_DETECTION.isAvailable() ||Feature.DAC_VIEWER.isAvailable() ) {
	        boolean existConfigDACFile = false;
	        Path configPathDAC;
			// Either the older "CONFIG ORYS.xml" or "CONFIG_DAC.xml" counts as present.
			// isoldConfigOrysFile records only whether the older name was found.
			configPathDAC = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG ORYS.xml");
	        File configDACFile = configPathDAC.toFile();
	        existConfigDACFile = configDACFile.exists();
	        m_appState.isoldConfigOrysFile = existConfigDACFile;
	        configPathDAC = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_DAC.xml");
	        configDACFile = configPathDAC.toFile();
	        if (!existConfigDACFile) {
	            existConfigDACFile = configDACFile.exists();
	        }
	        if (!existConfigDACFile) {
	            Rvlog.logger.error("file 'CONFIG_DAC.xml' not found (" + configPathDAC.toString() + ")");
	            String msg = String.format(Translation.getString("System.Errors.filenotFound3"), configDACFile.getName());
	            msg += "\n" + "(" + configDACFile.getAbsolutePath() + ")";
	            msg += "\n" + Translation.getString("System.Errors.moduleDACdisabled");
	            // A missing file turns off DAC mode and both DAC features before the dialog, so
	            // later feature checks in this run see them disabled.
	            RvFunctionManager.setDACMode(false);
	            Feature.PLATINE_DETECTION.setAllowedExt(false);
	            Feature.DAC_VIEWER.setAllowedExt(false);
	            // JOptionPane.showMessageDialog is modal, so startup waits here until the user
	            // closes the message.
	            JOptionPane.showMessageDialog(this.getFrame(), msg, Translation.getString("System.Errors.moduleDACdisabled"), JOptionPane.ERROR_MESSAGE);
	        } else {
	            URL url = null;
	            try {
	                // toURL on a file URI does not check that the file exists. A
	                // MalformedURLException is logged at debug level and leaves url null.
	                url = configDACFile.toURI().toURL();
	            } catch (final MalformedURLException e) {
	                Rvlog.logger.debug(Rvlog.toString(e));
	            }
	            if (url == null) {
	                Rvlog.logger.error(Translation.getString("System.Errors.filenotFound1") //$NON-NLS-1$
	                        + configPathDAC.toString() //
	                        + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
	            } else {
	                Rvlog.logger.info("DAC configuration from Application path : " + configPathDAC.toString());
	            }
	            m_paramManager_DAC = new RvConfigurationManager();
	            // The manager is filled before it is registered with RvDUS.
	            m_paramManager_DAC.readXML(url);
	            RvDUS.set(m_paramManager_DAC);
	        }
        }

        // gestion des tags
        if(Feature.RFTAG.isAvailable()) {
	        boolean existConfigTagFile = false;
	        Path configPathTag;
			configPathTag = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_TAG.xml");
	        File configTagFile = configPathTag.toFile();
	        existConfigTagFile = configTagFile.exists();
	        if (!existConfigTagFile) {
	            Rvlog.logger.error("file 'CONFIG_TAG.xml' not found (" + configPathTag.toString() + ")");
	            String msg = String.format(Translation.getString("System.Errors.filenotFound3"), configTagFile.getName());
	            msg += "\n" + "(" + configTagFile.getAbsolutePath() + ")";
	            msg += "\n" + "Module TAG disabled";
	            // Same rule as the DAC block: a missing tag file switches the tag mode and feature
	            // off for the rest of this run.
	            RvFunctionManager.setTagMode(false);
	            Feature.RFTAG.setAllowedExt(false);
	            JOptionPane.showMessageDialog(this.getFrame(), msg, "Module TAG disabled", JOptionPane.ERROR_MESSAGE);
	        } else {
	            URL url = null;
	            try {
	                url = configTagFile.toURI().toURL();
	            } catch (final MalformedURLException e) {
	                Rvlog.logger.debug(Rvlog.toString(e));
	            }
	            if (url == null) {
	                Rvlog.logger.error(Translation.getString("System.Errors.filenotFound1") //$NON-NLS-1$
	                        + configPathTag.toString() //
	                        + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
	            } else {
	                Rvlog.logger.info("DAC configuration from Application path : " + configPathTag.toString());
	            }
	            m_paramManager_RF = new RvConfigurationManager();
	            // The tag manager is filled before it is registered with RvTag.
	            m_paramManager_RF.readXML(url);
	            RvTag.set(m_paramManager_RF);
	        }
        }

        // chargement du lorranix
        if (Feature.DEMOL_EDIT.isAvailable()) {
            m_paramManager_LORRANIX = new RvConfigurationManager();
            // Both files go into the same manager, generic config.xml first and the module file
            // second. Swapping them changes which file is read last.
            loadParamXML("VOLUME MANAGER", "config.xml", m_paramManager_LORRANIX);
            loadParamXML("VOLUME MANAGER", "CONFIG_LORRANIX.xml", m_paramManager_LORRANIX);
        }
        // Chargement de la config Clash
        if (Feature.COLLISION.isAvailable()) {
            m_paramManager_Clash = new RvConfigurationManager();
            // Same order as the volume manager: generic config.xml first, then CONFIG_CLASH.xml,
            // into one manager.
            loadParamXML("CLASH MANAGER", "config.xml", m_paramManager_Clash);
            loadParamXML("CLASH MANAGER", "CONFIG_CLASH.xml", m_paramManager_Clash);
        }

        // gestion Planning
        if (Feature.PLANNING.isAvailable()) {
            Path configPathPlanning;
			// This path comes from MySurveyConfiguration.getcurrent() rather than the
			// mySurvey_Config field used by the other modules.
			configPathPlanning = MySurveyConfiguration.getcurrent().get_APPLICATION_DATAPATH().resolve("config_planning.xml");
            File configPlanningFile = configPathPlanning.toFile();
            if (!configPlanningFile.exists()) {
                Rvlog.logger.error("file 'config_planning.xml' not found (" + configPathPlanning.toString() + ")");

                String msg = String.format(Translation.getString("System.Errors.filenotFound3"), configPathPlanning.getFileName().toString());
                msg += "\n" + "(" + configPathPlanning + ")";
                msg += "\n" + Translation.getString("System.Errors.moduleDACdisabled");
                // A missing planning file disables planning mode and the PLANNING feature for the
                // rest of this run.
                RvFunctionManager.setPlanningMode(false);
                Feature.PLANNING.setAllowedExt(false);
                JOptionPane.showMessageDialog(this.getFrame(), msg, Translation.getString("System.Errors.moduleDACdisabled"), JOptionPane.ERROR_MESSAGE);
            } else {
                URL url = null;
                try {
                    url = configPlanningFile.toURI().toURL();
                } catch (final MalformedURLException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
                if (url == null) {
                    Rvlog.logger.error(Translation.getString("System.Errors.filenotFound1") //$NON-NLS-1$
                            + configPathPlanning.toString() //
                            + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
                } else {
                    Rvlog.logger.info("PLANNING module configuration from Application path : " + configPathPlanning.toString());
                }
                m_paramManager_PLANNING = new RvConfigurationManager();
                // The planning manager is filled before it is registered with RvMy4D.
                m_paramManager_PLANNING.readXML(url);
                RvMy4D.set(m_paramManager_PLANNING);
            }
        }

        // gestion CADDeviation
        if (Feature.CADDEVIATION.isAvailable()) {
            boolean existConfigDeviationFile = false;
            Path configPathDeviation;
			configPathDeviation = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("CONFIG_DEVIATION.xml");
            final File configDeviationFile = configPathDeviation.toFile();
            // existConfigDeviationFile is still false here, so the existence check always runs.
            if (!existConfigDeviationFile) {
                existConfigDeviationFile = configDeviationFile.exists();
            }
            if (!existConfigDeviationFile) {
                Rvlog.logger.error("file 'CONFIG_DEVIATION.xml' not found (" + configPathDeviation.toString() + ")");
                String msg = String.format(Translation.getString("System.Errors.filenotFound3"), configDeviationFile.getName());
                msg += "\n" + "(" + configDeviationFile.getAbsolutePath() + ")";
                msg += "\n" + Translation.getString("Module DEVIATION desabled");
                // Only the deviation mode is switched off here; Feature.CADDEVIATION itself is
                // left as it was.
                RvFunctionManager.setDeviationMode(false);
                JOptionPane.showMessageDialog(this.getFrame(), msg, Translation.getString("System.Errors.moduleDACdisabled"), JOptionPane.ERROR_MESSAGE);
            } else {
                URL url = null;
                try {
                    url = configDeviationFile.toURI().toURL();
                } catch (final MalformedURLException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
                if (url == null) {
                    Rvlog.logger.error(Translation.getString("System.Errors.filenotFound1") //$NON-NLS-1$
                            + configPathDeviation.toString() //
                            + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
                } else {
                    Rvlog.logger.info("DAC configuration from Application path : " + configPathDeviation.toString());
                }
                m_paramManager_Deviation = new RvConfigurationManager();
                // The deviation manager is filled before it is registered with
                // RvDeviationAnalysisConfig.
                m_paramManager_Deviation.readXML(url);
                RvDeviationAnalysisConfig.set(m_paramManager_Deviation);
            }
        }
        // The contextual menu manager is built after every module configuration above has been
        // loaded or disabled.
        final ContextualMenuManager contextualMenuManager = new ContextualMenuManager(this.m_appState);
        this.m_appState.setContextualMenuManager(contextualMenuManager);


        // License dialog
        m_licenseDialog = new LicensingDialog(this.getFrame(), mySurvey_Config);

        Rvlog.doStamp("Application state has been created.", timeStart);

        progMain.step(new RvTranslation("MySurvey_Core.ttc.11"));

        timeStart = task.getStopWatch().reset("loadAllProjectSiteStructures", 2000);
        // Site structures load under the "SITE" root only after initAllProjects has set up every
        // project.
        projectManager.loadAllProjectSiteStructures(operationnalRootName, task);
        Rvlog.doStamp("Site Structure chargé", timeStart);

        task.getStopWatch().reset("loadModel3dStruct", 1000);
        loadModel3dStruct(task);
        
        progMain.step(new RvTranslation("MySurvey_Core.ttc.13"));

        timeStart = task.getStopWatch().reset("loadAnnotationStructure", 1000);

        final Path annotationPathInProject = mySurvey_Config.get_ANNOTATIONFOLDER_PATH(project);
        final File rooElement = annotationPathInProject.toFile();
        // A missing annotation folder is only logged; loadAnnotationStructure is still called with
        // that path.
        if (!rooElement.exists()) {
            Rvlog.logger.info(//
                    "MySurvey_Core::loadSitePathAndCreateAppState : " + annotationPathInProject.toString() + " does not exist!");
        }
        this.m_appState.loadAnnotationStructure(annotationPathInProject);
        Rvlog.doStamp("Annotation Structure loaded", timeStart);

        progMain.step(new RvTranslation("MySurvey_Core.ttc.15"));

        timeStart = task.getStopWatch().reset("configureKeyEvents", 1000);
        // configure la gestion des key events de l'application
        this.m_appState.configureKeyEvents();

    }  


}

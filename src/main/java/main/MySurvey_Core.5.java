package main;
import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;
import bibliothek.gui.DockFrontend;
import bibliothek.util.xml.XElement;
import bibliothek.util.xml.XIO;

import clash.ClashDEElement;
import clash.RvClashManager;
import components.panelStatus.MainStatusPanel;
import components.panelStatus.PanelCoordinates;

import demolition.RvDemoManager;

import cysabex.DFClash;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;
import io.project.IRvProject;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import main.launch.WarnDialog;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;

import system.MySurveyConfiguration;

import tasks.RvTask;

import trajectories.SaveData;
import trajectories.TrajectoryBrowser;
import trajectories.TrajectoryData;
import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvFunctionManager;

import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorStatic;
import view.gen.RvPanel;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

/**
 * Builds the main window for the current user: front-end layout, input settings, subscriptions,
 * projects and attached files. It then shows the frame once the application state is ready.
 */
public class MySurvey_Core implements ActionListener
{
    // M E M B E R S

    @Deprecated
    @NotNull
    private MySurveyConfiguration mySurvey_Config;

    @NotNull
    private MySurveyAppState m_appState;

    private MainStatusPanel statusPanel ;


    @NotNull
    private DockFrontend mainfrontend;

    // V A R I A B L E S

    @Nullable
    private DF_PovView[] df_PovViews = null; // multi-POV

    @Nullable
    private DF_SiteLevelView m_dfSiteNode = null;

    @Nullable
    private DF_Demolition m_dfDemolition = null;

    @Nullable
    private DFClash m_dfClash = null;

    @Nullable
    private DF_Clipping m_dfClipping = null;

    /**
     * Read by finalizeGUI, so setForcedFullScreen must be called before the GUI is finalized to
     * take effect.
     */
    private boolean m_isFullScreenForced;

    // M E T H O D S

    /**
     * Load the front-end file corresponding to a user
     * @param fullPathToFile : The path of the front-end
     * @param task the running task, might be null
     * @param dedicatedTaskProgression
     */
    private void loadFrontEnd (Path fullPathToFile, RvTask task, int dedicatedTaskProgression)
    {
        Rvlog.logger.info ("Try parsing following frontend config file : {}", fullPathToFile);
        var taskProgressSoFarTmp = 0;
        var taskProgressSoFarFloatTmp = 1.F ;
        if (task != null)
        {
            taskProgressSoFarTmp = task.getTaskProgress();
            taskProgressSoFarFloatTmp = taskProgressSoFarTmp;
        }

        // Read the .xml of the front-end
        try
        {
            StringBuilder frontendData = ReadFrontendConfigFile(fullPathToFile);
            // A missing or unreadable file yields an empty builder, never null. In that case the
            // current layout is left untouched: nothing is deleted and nothing is read.
            if (!RvUtil.isNullOrEmpty(frontendData))
            {
                try
                {
                    //Reading with mainfrontend
                    // Deletion of the current layout
                    Set<String> layouts = mainfrontend.getSettings();
                    // The keys are copied to an array first, so the loop does not iterate the
                    // settings set while entries are deleted from it.
                    for(String key : layouts.toArray (new String[layouts.size()]))
                        mainfrontend.delete(key);

                    // Recuperation of the new one
                    if ( SwingUtilities.isEventDispatchThread() ){
                        XElement xroot = XIO.read(frontendData);
                        mainfrontend.readXML(xroot);
                    }
                    else{
                        // SwingUtilities.invokeAndWait blocks until the layout has been read on
                        // the event dispatch thread, so the progress update below follows a
                        // finished layout. Exceptions inside the lambda are only logged and are
                        // not rethrown to this thread.
                        SwingUtilities.invokeAndWait(
                                ()-> {
                                    try {
                                        XElement xroot = XIO.read(frontendData);
                                        mainfrontend.readXML(xroot);
                                    } catch (Exception e) {
                                        Rvlog.logger.error(e.getMessage());
                                    }
                                }
                        );
                    }
                }
                catch (IOException ex)
                {
                    Rvlog.logger.error(ex.getLocalizedMessage());
                }
            }
        }
        catch (Exception e)
        {
            Rvlog.logger.error(e.getLocalizedMessage());
        }

        if (task != null)
        {
            // The float starts from the task's current percent, so the new percent is the old one
            // plus the dedicated share. For example, 40 plus a share of 35 gives 75. setPercent is
            // only called when the whole-number value changes, so a share of 0 sends no update.
            taskProgressSoFarTmp = (int) taskProgressSoFarFloatTmp;
            taskProgressSoFarFloatTmp += dedicatedTaskProgression;
            if (taskProgressSoFarTmp != (int) taskProgressSoFarFloatTmp)
            {
                taskProgressSoFarTmp = (int) taskProgressSoFarFloatTmp;
                task.setPercent (taskProgressSoFarTmp);
            }
        }
    }

    /**
     * Reads the front-end config file.
     * Any unexpected throwable is rethrown unchecked.
     */
    private StringBuilder ReadFrontendConfigFile(Path fullPathToFile)
    {
        try
        {
            Rvlog.logger.info (new StringBuilder ("Reading ").append (fullPathToFile.toString ()).toString ());

            StringBuilder localStringBuilder = new StringBuilder ();
            try (BufferedReader localBufferedReader = new BufferedReader (new FileReader (fullPathToFile.toFile ())))
            {
                // lines() drops the line terminators, so the file content is joined into one line
                // with no separators.
                localBufferedReader.lines().forEach (localStringBuilder::append);
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                Rvlog.logger.error(new StringBuilder("Error in loading the front end ").append(fullPathToFile.toString()).append(" : file doesn't exist").toString());
            }
            catch (IOException localIOException)
                {
                        Rvlog.logger.error(new StringBuilder("Error in loading the front end : \n").append(Rvlog.toString(localIOException)).toString());
                }
            return localStringBuilder;
        }
        catch (Throwable catchedThrowable)
        {
            throw rethrow$(catchedThrowable);
        }
    }

    /**
     * Adjusts the GUI to the current user: front-end layout, settings, subscriptions, projects and attached files.
     */
    private boolean adjustGUItoCurrentUserContext(RvTask task, int dedicatedTaskProgression, IRvProject project)
    {
        // These are fractions of dedicatedTaskProgression and add up to 1.0. For example, a share
        // of 100 gives 35 for the front-end and 60 for the projects, each truncated to an int.
        var progressSlotDedicatedToLoadFrontEnd = 0.35F;
        var progressSlotDedicatedToLoadProjects = 0.6F;
        var progressSlotDedicatedToReadXML      = 0.05F;

        task.setLabelText(Translation.getString("MySurvey_Core.ttc.37"));

        long timeStart = Rvlog.setStartTimeStamp();

        // User Dir
        Path rootDir = mySurvey_Config.get_COMPUTED_USER_PATH(project, false);

        //----- Load Front End
        Rvlog.logger.info(("root dir (User path) = " + rootDir));

        // Open locators are closed before the layout they live in is deleted and replaced.
        if(df_PovViews != null) for(DF_PovView locator : df_PovViews) if(locator != null) locator.closeLocator();
        loadFrontend(rootDir, task, (int)(progressSlotDedicatedToLoadFrontEnd * dedicatedTaskProgression), timeStart);


        String deDirectorySuffix = getFilenameManager().getString("DE_DIRECTORY", "DE");
        Path deFolder = rootDir.resolve(deDirectorySuffix);
        // If the DE folder cannot be created, the method stops here and returns false. Settings,
        // subscriptions, dialogs and projects are then not loaded.
        if(!RvUtilFile.ensureFolderExists(deFolder))
        {
            Rvlog.logger.error(MessageFormat.format("[FATAL] le dossier de DE à {0} n'a pas pu être créé",deFolder.toString()));
            return false;
        }

        // Display distance threshold
        task.setLabelText(Translation.getString("MySurvey_Core.ttc.40"));

        try {
            // A missing item fails on unboxing, and a non-Double item fails on the cast. Either
            // one jumps to the catch below and skips every remaining setting in this block.
            double stationDisplayDistanceThreshold_custom = (Double) m_appState.configurationManager().getConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD");
            m_appState.setStationDisplayDistanceThreshold(stationDisplayDistanceThreshold_custom, false);
            // Mouse sensitivity
            ManipulatorStatic.setModePOVS(MySurveyConfiguration.get_MOUSEROTATIONMODE());
            ManipulatorStatic.setSpeedPOV(MySurveyConfiguration.get_MOUSEROTATIONSPEED());
            ManipulatorFirstPerson.setSpeed3D(MySurveyConfiguration.get_MOUSEROTATIONSPEEDIN3D());
            //move speed
            ManipulatorStatic.setLinearSpeed3D(MySurveyConfiguration.get_LINEARSPEED3D());
            // Mouse zoom sensitivity
            m_appState.setMouseZoomDirectionSpeedInPanel(MySurveyConfiguration.get_MOUSEZOOMSPEED());
            m_appState.setMouseZoomIsInvertInPanel(MySurveyConfiguration.get_MOUSEZOOMCONTROLINVERT());
            m_appState.setMouseZoomDirectionSpeedInPanel3D(MySurveyConfiguration.get_MOUSEZOOMSPEEDIN3D());
            m_appState.setMouseZoomIsInvertInPanel3D(MySurveyConfiguration.get_MOUSEZOOMCONTROLINVERTIN3D());
            // minimap: display mode
            m_appState.setSiteNodeDisplayType("DISPLAY_ALL");
        } catch (Throwable t) { //Just to be sure that we'll finish the adjustGUItoCurrentUserContext() no matter what.
            Rvlog.logger.error(Rvlog.toString(t));
        }

        //Load layout
        task.step(new RvTranslation("MySurvey_Core.ttc.38"));

        Rvlog.logger.info("Reading {}", "app.xml");
        timeStart = Rvlog.setStartTimeStamp();
        Path appXmlFullPath = rootDir.resolve("app.xml");
        File appFile = appXmlFullPath.toFile();
        // First run with no app.xml: the site node is shown. When saving in the database is
        // available, an app.xml is also written, which the check before scheduleReadXML then picks
        // up.
        if (appFile == null || !appFile.exists())
        {
            if (m_dfSiteNode != null)
            {
                m_dfSiteNode.doShow();
                m_dfSiteNode.getSiteNodeContainer().setShown(true); // We make sure the container is visible and automatically shown at startup
            }
            if(Feature.SaveInDatabase.isAvailable())
            {
                writeXML_APP(appXmlFullPath);
            }
        }

        // Subscriptions are loaded anyway, before other projects.
        File sharesFileName = mySurvey_Config.get_COMPUTED_USER_PATH(project, false).resolve("Subscriptions.conf").toFile();
        // Subscriptions are read before the share folder is watched, and they are handed to
        // beforeLoadingProjects before any project loads.
        List<SubscriptionObject> subsFromConf = SubscriptionsManager.loadSubscriptionConfList(sharesFileName, project);

        // Start reading share survey folder and populate tree
        task.setLabelText (Translation.getString("MySurvey_Core.ttc.39"));
        startWatchingShareFolder();

        //create dialogs
        Rvlog.logger.info("--> create dialogs <--");
        createDialogs();

        //----- Read XML

        if(RvUtilFile.isExistingFile(appXmlFullPath))
        {
            // The read is scheduled only after createDialogs, so the dialogs exist before the
            // app.xml content is applied.
            scheduleReadXML(appXmlFullPath);
        }

        // --- Load projects
        SubscriptionsManager subManager = RvAppState.getCurrent().getSubscriptionMan();

        subManager.beforeLoadingProjects(subsFromConf); // known subscriptions from the configuration file

        RvProjectManager projectManager = RvProjectManager.getCurrent();
        projectManager.setUserName(mySurvey_Config.get_USER_NAME());
        projectManager.loadProjectsAccordingToInitialStates(task, (int)(progressSlotDedicatedToLoadProjects * dedicatedTaskProgression), true);

        // This runs only after loadProjectsAccordingToInitialStates has returned.
        subManager.whenProjectsLoaded();

        Rvlog.doStamp("app.xml loaded", timeStart);

        task.setLabelText(Translation.getString("MySurvey_Core.ttc.loadingattachedFiles"));

        // Clashable and trajectory objects are loaded last, from the DE directory of the given
        // project.
        loadClashableObjects(project);

        loadTrajectoryObjects(project);

        return true;
    }

    /**
     * Uses frontend.xml in the given directory when reading the user front-end is available and
     * the file exists. Otherwise it falls back to resetWindowsLayout with the same progress share.
     */
    private void loadFrontend(Path deDirPath, RvTask task, int taskProgression, long timeStart)
    {
        if (Feature.ReadUserFrontend.isAvailable() && deDirPath != null)
        {
            Path pathToFrontend = deDirPath.resolve("frontend.xml");
            if (RvUtilFile.isExistingFile(pathToFrontend))
            {
                loadFrontEnd(pathToFrontend, task, taskProgression);
                Rvlog.doStamp("Frontend loaded", timeStart);

                return;
            }
        }

        resetWindowsLayout(task, taskProgression);
        Rvlog.doStamp("Default Frontend loaded", timeStart);
    }

    /**
     * Loads objects from JSON to RvClashManager class.
     * @param project the project whose objects are loaded
     */
    private static void loadClashableObjects(@NotNull IRvProject project) {
        StringBuilder userDEFolder = new StringBuilder(project.getDE().DEDirectory());
        String fileName = userDEFolder.append("\\").append("ClashableElements.json").toString();
        if (!RvUtilFile.isExistingFile(Path.of(fileName))) {
            Rvlog.logger.info("[LOAD CLASHABLE OBJECTS] There is no ClashableElements.json yet at {}", userDEFolder);
            return;
        }

        Object data = null;

        // Handling possible exceptions
        try{
            data = RvUtilParsing.readJsonFromFile(fileName);
        } catch (IOException e) {
            Rvlog.logger.error("[LOAD CLASHABLE OBJECTS] Error while reading : {}",e.getMessage());
        }

        // A read that failed with an IOException also ends here, because data is still null. The
        // log then reports the file as empty.
        if (data == null) {
            Rvlog.logger.error("[LOAD CLASHABLE OBJECTS] File {} is empty!", fileName);
            return;
        }

        // The JSON must be an array of objects. Any other shape throws a ClassCastException here,
        // which this method does not catch.
        List<Map<String,Object>> listOfMaps = (List<Map<String,Object>>) data;

        List<ClashDEElement> clashElements = new ArrayList<>();
        for(Map<String,Object> map : listOfMaps) {
            clashElements.add(new ClashDEElement(map, project));
        }

        // All elements are built before any is added. If one constructor throws, none of them
        // reaches the manager.
        clashElements.forEach(clashElem -> RvClashManager.getInstance().addClashElement(clashElem, false));
    }

    private static void loadTrajectoryObjects(@NotNull IRvProject project) {
        StringBuilder userDEFolder = new StringBuilder(project.getDE().DEDirectory());
        String fileName = userDEFolder.append("\\").append("TrajectoryObjects.json").toString();
        if (!RvUtilFile.isExistingFile(Path.of(fileName))) {
            Rvlog.logger.info("[LOAD TRAJECTORY OBJECTS] There is no TrajectoryObjects.json yet at {}", userDEFolder);
            return;
        }

        try {
            SaveData saveData = RvUtilParsing.readJson(Path.of(fileName), SaveData.class);
            List<TrajectoryData> trajectoryList = saveData.getTrajList();
            TrajectoryBrowser browser = TrajectoryBrowser.getCurrent();
            browser.setTrajectoryDataList(trajectoryList);
        } catch (Exception e){
            Rvlog.logger.error(e.getMessage());
        }
    }

    //Start manager (so it will gather data)
    private void initDemolitionMan()
    {
        RvDemoManager.getInstance();
    }

    private Path getDefaultFrontPath()
    {
        Path filePath = null ;

        // Touch-screen setups use a different default layout file from the same application data
        // folder.
        if(Feature.TOUCH_SCREEN.isAvailable())
        {
            filePath =  mySurvey_Config.get_APPLICATION_DATAPATH().resolve("pupitre_frontend.xml");
        }
        else
        {
            filePath = mySurvey_Config.get_APPLICATION_DATAPATH().resolve("default_frontend.xml");
        }
        return filePath;
    }


    /**
     * Launch MySurvey GUI
     */
    private void launchGUI(IRvProject mainProject)
    {
        // Nothing to launch when the GUI is not allowed
        if(!appState().allowsGUI()) return;

        // Lancement de l'interface graphique quand l'interface graphique est prete
        RvAppState.whenReady(appState -> finalizeGUI(mainProject), new RvNonTranslation("Launch GUI"));

        // Lancement de la post-lancement quand l'interface graphique est prete
        RvAppState.whenReady(appState -> postLaunchLater(), new RvNonTranslation("Post Launch"));
    }

    private void finalizeGUI(IRvProject mainProject)
    {
        try {
            // invokeAndWait throws an Error when called on the event dispatch thread, so
            // finalizeGUI must run on another thread. A failure while building the menu bar is
            // logged, and the rest of the setup still runs.
            javax.swing.SwingUtilities.invokeAndWait(() -> createAndSetMenuBar());
        } catch (InvocationTargetException | InterruptedException e) {
            Rvlog.logger.warn(Rvlog.toString(e));
        }

        //Vérification du niveau de licence de l'application
        Rvlog.logger.info("--> apply features <--");
        applyLicenseFeatures();

        Rvlog.logger.info("--> update toolbar <--");
        updateButtons(null);

        if(m_dfDemolition != null) m_dfDemolition.updateStructures();
        if(m_dfClipping != null)   m_dfClipping.updateStructures();
        if(m_dfClash != null)      m_dfClash.updateStructures();

        //Demolition manager
        initDemolitionMan();

        // Redimension full screen
        boolean isTouchScreen = Feature.TOUCH_SCREEN.isAvailable();
        // Touch screens always get full screen, and so does any setup where full screen was
        // forced. The menu bar is hidden only on touch screens.
        setFullScreen(isTouchScreen||isFullScreenForced());
        setMenubarVisible(!isTouchScreen);

        Rvlog.logger.info("--------------------------------------------------");
        Rvlog.logger.info("** Mysurvey ready **");
        Rvlog.doStamp("** Complete loading time",  Rvlog.s_timeAt_Applicationstart);
        Rvlog.logger.info("--------------------------------------------------");
    }

    public boolean isFullScreenForced()
    {
        return m_isFullScreenForced;
    }
    public void setForcedFullScreen(boolean b)
    {
        m_isFullScreenForced = b;
    }

    /**
     * Builds and sets up JMenuBar as JFrame menu bar.
     */
    protected void createAndSetMenuBar()
    {
        Rvlog.logger.info("--> menu bar <--");
        try {
            JMenuBar menuBar = createMenuBar();
            getFrame().setJMenuBar(menuBar);
        }
        catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    private void postLaunchLater()
    {
        //CODE : The window become available only at the end
        SwingUtilities.invokeLater(() -> {

            // The frame becomes visible only here, queued on the event dispatch thread after the
            // GUI has been finalized.
            getFrame().setVisible(true);
            getFrame().toFront();

            //Display time consumed
            Rvlog.doStamp("postLaunch ", Rvlog.s_timeAt_Applicationstart);

            postLaunch();
        });
    }

    private void postLaunch()
    {
        // Synchronize Big Site Minimap at Start
        if (m_appState.siteBrowser() != null)
        {
            m_appState.siteBrowser().synchronizeHard();
        }
        if (m_appState.groupBrowser() != null)
        {
            m_appState.groupBrowser().synchronizeHard();
        }

        RvSiteNodeContainer siteNodeContainer = RvUtil.defaultIfNull(m_dfSiteNode, DF_SiteLevelView::getSiteNodeContainer, null);
        if (siteNodeContainer != null && siteNodeContainer.isOrtho())
            siteNodeContainer.panelOrtho().acknowledgeDisplayParametersChanged();

        if (m_appState.panels() != null)
        {
            for (RvPanel panel : m_appState.panels())
            {
                RvPanelKeyPlan keyplan = panel.keyplan();
                RvPanelOrtho slpanel = RvUtil.defaultIfNull(keyplan, RvPanelKeyPlan::siteLevelPanel, null);

                // Panels without a key plan or without a site-level panel are skipped.
                if(slpanel == null) continue;
                keyplan.siteLevelPanel().acknowledgeDisplayParametersChanged();
            }
        }

        //Linking status bar with applicationstate
        m_appState.setInformationStateLabel(statusPanel.get_InformationPanel().getLabel());

        PanelCoordinates panelCoord = statusPanel.get_CoordinatePanel(); // get wysiwyg panel
        if (panelCoord != null)
        {
            m_appState.setMouseCoordinateTextFields(
                    panelCoord.getTextFieldX(),
                    panelCoord.getTextFieldY(),
                    panelCoord.getTextFieldZ(),
                    panelCoord.getTextFieldPointInfo()
            );

            m_appState.setCoordinateConstraintButtons(
                    panelCoord.getButtonX(),
                    panelCoord.getButtonY(),
                    panelCoord.getButtonZ()
            );
        }

        //Linking task main progression with applicationstate
        m_appState.setMainProgressBar(statusPanel.get_TasksPanel().getprogressBar());
        MainStatusPanel mainStatusPanel = get_statusPanel();  // get wysiwyg panel
        PanelCoordinates coordPanel = mainStatusPanel.get_CoordinatePanel();

        if (this.getDockSiteNode() != null)
            this.getDockSiteNode().panel().centerZoomASAP();

        // Connect panelCoordinates to ApplicationState
        RvAppState.whenReady(coordPanel::plugToApplicationState, new RvNonTranslation("Plug App State"));

        // Show the warning dialog for the loaded projects if needed
        ArrayList<RvProject> projects = (ArrayList<RvProject>) RvProjectManager.getCurrent().getProjects(RvProject.class);
        WarnDialog.initializeIfNeeded(getFrame(), projects);
    }

    /**
     * Enables, disables or hides a component according to license and hardware availability.
     *
     * @param c the component, might be null!
     * @param bLicenseOK whether the license allows the feature
     * @param bHardwareOK whether the hardware allows the feature
     */
    private void applyFeatureOnComponent(JComponent c, boolean bLicenseOK, boolean bHardwareOK)
    {
        if(c == null) return;
        boolean bEnabled = bLicenseOK && bHardwareOK;

        // Visibility is reset first, so a component hidden by an earlier call reappears once it is
        // allowed again.
        c.setVisible(true);
        c.setEnabled(bEnabled);

        if(bEnabled) return;

        // A missing license takes precedence over missing hardware. A hardware-only failure never
        // hides the component; it only disables it and sets a tooltip.
        if (!bLicenseOK)
        {
            if (!RvFunctionManager.isHideDisabledFeatures())
            {
                c.setToolTipText(RvTranslation.getString("System.Errors.FeatureNoLicense", mySurvey_Config.getLicenseManager().getLicenseVersion().getName()));
            }
            else
            {
                c.setVisible(false);
            }
        }
        else
        {
            c.setToolTipText(RvTranslation.getString("System.Errors.FeatureNoHardware"));
        }
    }

}

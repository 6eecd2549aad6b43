package main;

import IO.AccessLog;
import app.RvApplication;
import app.appstate.RvAppState;
import app.project.MySurveyProject;
import app.project.RvProjectManager;
import bibliothek.gui.DockFrontend;
import bibliothek.util.xml.XElement;
import cysabex.DF_3DView;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;

import gpu.computing.RvGPUManager;
import io.xml.RvXmlHelper;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import main.launch.MySurvey_Application;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import pov.RvLocator;
import pov.RvPov;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tasks.RvTask;
import util.RvDebug;
import util.RvNonTranslation;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

/**
 * Core of the main window: holds the feature-dependent menu items, the docking frontend and the
 * pov, 3D and site level views, and saves or restores their state through app.xml and a binary
 * stream.
 */
public class MySurvey_Core implements ActionListener

{
    // Classes Pointer :
    @Deprecated
    @NotNull
    private MySurveyConfiguration mySurvey_Config;
    @NotNull
    private MySurveyAppState m_appState;

    // Menu Items enabled according to license features
    private JMenuItem menuFileItemImportListingDialog = null;
    private JMenuItem menuFileItemImportListingBox = null;

    private JMenuItem menuFileItemImportDialog = null;
    private JMenuItem menuFileItemImportPano = null;

    private JMenuItem menuFileItemModelDialog = null;

    @Nullable
    private JMenuItem menuFileExportDialog = null;

    private JMenuItem menuFileItemSubscriptionFolderDialog = null;

    // DOCKING FRAME
    @NotNull
    private DockFrontend mainfrontend;

    // PanelPovs :

    @Nullable
    private DF_PovView[] df_PovViews = null;

    @Nullable
    private DF_3DView[] df_3DViews = null;

    @Nullable
    private DF_SiteLevelView m_dfSiteNode = null;

    /**
     * Enables or disables menu items according to the licensed features, then sets the window
     * title once the licenses are known.
     */
    public void applyLicenseFeatures()
    {
        // TOOLBAR
        if (getToolBarsPanel() == null) {
            // A missing toolbar is only logged; the menu items below are still processed.
            Rvlog.logger.error("Cannot apply license features to missing toolbar!");
        }
        else {
            this.getToolBarsPanel().applyLicenseFeatures();
        }

        // /////////////////////////////////////////////////////////////////////////////////////////////////////
        // ACTIONS
        // /////////////////////////////////////////////////////////////////////////////////////////////////////

        applyFeatureOnComponent(menuFileItemModelDialog, false, true);
        // The model dialog follows the Import feature.
        applyFeatureOnComponent(menuFileItemModelDialog, Feature.Import.isAvailable(), true);

        // IMPORTS ACTIF
        applyFeatureOnComponent(menuFileItemImportDialog, Feature.Import.isAvailable(), true);

        // IMPORTS LISTING ACTIF
        applyFeatureOnComponent(menuFileItemImportListingDialog,
                Feature.ImportPointList.isAvailable(), true);
        // Point lists and box lists are licensed separately.
        applyFeatureOnComponent(menuFileItemImportListingBox,
                Feature.ImportBoxList.isAvailable(), true);

        // EXPORT ACTIF
        applyFeatureOnComponent(menuFileExportDialog, Feature.Export.isAvailable(), true);

        // SUBSCRIPTIONS ACTIF
        applyFeatureOnComponent(menuFileItemSubscriptionFolderDialog,
                Feature.Sharing.isAvailable() || Feature.Subscription.isAvailable(), true);

        applyFeatureOnComponent(menuFileItemImportPano,
                Feature.ImportPanoramicImages.isAvailable(), true);

        /// ////////////////////////////////////////////////////////////////////////////////////////
        /// TITRE DE L'APPLICATION

        // titre apres licences

        getFrame().setTitle(mySurvey_Config.get_ApplicationTitle(true));
    }



    /**
     * Delegates to shutdown, whose finally block ends the process with System.exit.
     */
    public void relaunch()
    {
        shutdown();
    }

    /**
     * Order: disconnect, remove the lock file, save subscriptions, stop the UI, write frontend.xml
     * and app.xml, write the user config, unload projects, write the stamp file, release the GPU.
     * The finally block then releases the license token, database, JavaFX and logs, and exits.
     */
    public void shutdown()
    {
        // The finally block below runs even when a save step throws, so the license token,
        // database, JavaFX and logs are always released and the process exits.
        try
        {
            try
            {
                // ----------------------------------------------------------------//
                // D E C O N N E C T L '  A P P L I C A T I O N
                // ----------------------------------------------------------------//
                MySurvey_Application
                        .disconnect();

                MySurvey_Application
                        .deleteLockFile();

                //enregistre les abonnements
                MySurveyAppState
                        .getCurrent()
                        .getSubscriptionMan()
                        .savePreferences();

                // ----------------------------------------------------------------//
                // A R R E T E M E S U I
                // ----------------------------------------------------------------//
                m_appState.stopUI();

                // mainProject may be null; then frontend.xml and app.xml are not written, and the
                // stamp file still receives it.
                MySurveyProject mainProject = RvProjectManager
                        .getCurrent()
                        .getMainProject(MySurveyProject.class);
                // ----------------------------------------------------------------//
                // F R O N T E N D  .XML  :
                // ----------------------------------------------------------------//
                if (Feature.ReadUserFrontend.isAvailable()
                        && mainProject != null)
                {
                    // frontend.xml and app.xml both go to the user folder computed for the main
                    // project.
                    Path rootDir = mySurvey_Config
                            .get_COMPUTED_USER_PATH(mainProject, false);

                    XElement xroot = new XElement("layout");

                    mainfrontend.writeXML(xroot);

                    try (FileWriter outFile = new FileWriter(rootDir
                            .resolve("frontend.xml")
                            .toFile()))
                    {

                        // The PrintWriter itself is never closed; the text reaches the file when
                        // try-with-resources closes the FileWriter it wraps.
                        PrintWriter out = new PrintWriter(outFile);

                        out.println(xroot.toString());
                    }
                    catch (IOException e)
                    {
                        // A failed layout write is logged and shutdown continues; app.xml is still
                        // attempted.
                        Rvlog.logger.error("Error while writing frontend before shutdown.");
                        Rvlog.logger.error(Rvlog.toString(e));
                        Rvlog.logger.error("proceeding...");
                    }

                    // ----------------------------------------------------------------//
                    // A P P .X M L
                    // ----------------------------------------------------------------//
                    writeXML_APP(rootDir.resolve("app.xml"));
                }


                // ----------------------------------------------------------------//
                // C O N F I G
                // ----------------------------------------------------------------//
                mySurvey_Config.setFULLSCREENMODESTATE(getFrame().getExtendedState());

                // The extended state is stored on the config just above, so the written user
                // config includes it.
                mySurvey_Config.writeUserConfig();

                RvProjectManager manager = RvProjectManager
                        .getCurrent();

                // Projects are unloaded only after app.xml is written, because app.xml includes
                // the project manager's state.
                manager
                        .unloadAllProjects(RvTask.NULL());

                // ---------------------------------------------------------//
                // G r a p h i c a l
                // ---------------------------------------------------------//
                boolean bKillMeSoftly = false;
                if (bKillMeSoftly)
                {
                    getFrame().dispose();
                }


                // ---------------------------------------------------------------------------------------------//
                // S T A M P F I L E
                // ---------------------------------------------------------------------------------------------//
                // calcule le temps de session
                long timeAtShutdown[] = RvUtilDate.getTimeElapsed(Rvlog.s_timeAt_Applicationstart);

                // The session duration is measured from the logger's recorded application start.
                AccessLog.writeStartStampFile(mySurvey_Config, mainProject, timeAtShutdown);

                // ---------------------------------------------------------------------------------------------//
                // C L O S I N G M E S S A G E
                // ---------------------------------------------------------------------------------------------//


                String timeSpanstr = "Uptime: " + RvUtilDate.getTimeElapsedString(timeAtShutdown);

                Rvlog.logger.info("-----------------------------------------------------");
                Rvlog.logger.info("** MySurvey closing **");
                Rvlog.logger.info("Duration : " + timeSpanstr);

                RvGPUManager
                        .getInstance()
                        .release();

                // ---------------------------------------------------------//
                // F R O N T E N D
                // ---------------------------------------------------------//
                if (bKillMeSoftly)
                {
                    mainfrontend
                            .getController()
                            .kill();
                }

            }
            finally
            {
                // ----------------------------------------------------------------//
                // L I C E N S E M A N A G E R  : R E L E A S E T O K E N
                // ----------------------------------------------------------------//
                if (mySurvey_Config.getLicenseManager() != null)
                {
                    // Released in the finally block so the token is returned even when saving
                    // state failed.
                    mySurvey_Config
                            .getLicenseManager()
                            .releaseToken();
                }



                // ----------------------------------------------------------------//
                // R AZ D A T A B A S E
                // ----------------------------------------------------------------//
                m_appState.shutdownDataBase();

                // ---------------------------------------------------------//
                // J A V A F X
                // ---------------------------------------------------------//
                MySurveyAppState.exitJavaFX();


                // ----------------------------------------------------------------//
                // L O G S
                // ----------------------------------------------------------------//
                shutdownLogs();

                // ----------------------------------------------------------------//
                // B Y E B Y E
                // ----------------------------------------------------------------//
                System.exit(RvApplication.ExitCode.SUCCESS.ordinal());
            }
        }
        catch (Throwable thrown)
        {
            // Reached only when a step in the finally block throws before System.exit, since exit
            // does not return.
            throw rethrow$(thrown);
        }

    }

    private void shutdownLogs()
    {

        // ---------------------------------------------------------------------------------------------//
        // L O G S
        // --------------------------------------------------------------------------------------------//

        Rvlog.logger.exit();
        // After this point shutdown problems are reported on System.err rather than through the
        // logger.
        Rvlog.release();

        // ---------------------------------------------------------//
        // D E L E T E  E M P T Y  E R R O R  L O G
        // ---------------------------------------------------------//

        boolean success = false;

        File errlogFile = mySurvey_Config
                .get_APP_LastErrlogfile()
                .toFile();

        if (errlogFile.exists())
        {
            // An empty error log means nothing was reported this session; a log with content is
            // kept.
            double bytes = errlogFile.length();
            if (bytes == 0)
            {
                // File.delete gives no reason on failure; Files.delete is tried next so the
                // IOException with the cause can be logged.
                success = errlogFile.delete();
                if (!success)
                {
                    System.err.println("can't delete empty error log file : "
                            + mySurvey_Config.get_APP_LastErrlogfile());
                    try
                    {
                        Files.delete(errlogFile.toPath());
                    } catch (IOException e)
                    {
                        // The logger was released at the start of this method, so it is used only
                        // behind a null check, and the first report goes to System.err.
                        if (Rvlog.logger != null)
                        {
                            Rvlog.logger.debug(Rvlog.toString(e));
                        }
                    }
                }
            }
        }

        // ---------------------------------------------------------//
        // D E L E T E  O L D E S T  L O G S
        // --------------------------------------------------------------------------------------------//
        Rvlog.deleteOldestLogs(10);

        // --------------------------------------------------------------------------------------------//
        // D E L E T E S Y S F I L E
        //--------------------------------------------------------------------------------------------//

        String fname = ("${sys");

        // In the development environment the file is looked for in the folder above the
        // application path, in other setups directly inside it.
        if (RvDebug.isDevelopmentEnvironment())
        {
            File appPath = new File(mySurvey_Config.get_APPLICATION_PATH());
            String parentFolder = appPath.getParent();
            fname = parentFolder + File.separator + fname;
        }
        else
        {
            // No separator is inserted here, so the application path must already end with one.
            fname = mySurvey_Config.get_APPLICATION_PATH() + fname;
        }

        File f = new File(fname);

        if (f.exists())
        {
            // The result of delete is ignored; a missing or undeletable file does not stop
            // shutdown.
            f.delete();
        }

    }

    /**
     * Called when a view finishes loading. Reads "TASK" and "POVviewIndex" from mgr; an index of
     * -1 means no pov view is involved.
     */
    public void ChargementVuesTermine(RvConfigurationManager mgr)
    {
        String locName = "";

        RvTask task = (RvTask) mgr.getConfigurationItem("TASK");

        // Unboxing throws if "POVviewIndex" is not set in mgr.
        int index = (Integer) mgr.getConfigurationItem("POVviewIndex");
        if (index > -1)
        {
            // The index must be within df_PovViews, and the array must already exist.
            DF_PovView df = df_PovViews[index];
            RvPanelPointOfView povpanel = df.panel();

            if (povpanel
                    .locator() != null)
            {
                locName = " (" + povpanel
                        .locator()
                        .name() + ")";
            }

            // The label shows the view number from one, so index 0 with locator "A" shows as 1
            // (A).
            task.setLabelText(Translation.getString("MySurvey_Core.ttc.41")
                    + (index + 1) + locName);
            df.setTitleAccordingToCurrentLocator();
            df.updateButtons();
            // A shown panel is redisplayed; otherwise its locator is closed.
            if (povpanel.isShown())
            {
                df.doShow(false);
            }
            else
            {
                df.closeLocator();
            }
        }
    }

    /**
     * Schedules the reading of the xml file once the application state is ready.
     */
    public void scheduleReadXML(Path fileinPath)
    {
        // readXML runs once the application state is ready, with no task, so no progress labels
        // are shown.
        RvAppState
                .whenReady( (appState) -> readXML(fileinPath, null), new RvNonTranslation("App.xml ..."));
    }


    /**
     * Restores projects, pov views, 3D views, the site level view, the main frame, config and
     * trees from app.xml. Returns false only when the file cannot be parsed; task may be null, in
     * which case no progress labels are set.
     */
    public boolean readXML(@NotNull Path pathXML, @Nullable RvTask task)
    {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document dom = null;

        File fileIn = pathXML.toFile();

        try {
            // no DOCTYPE, so no external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Using factory get an instance of document builder
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parse using builder to get DOM representation of the XML file
            dom = db.parse(fileIn);
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }

        if (dom == null){
            return false;
        }

        // -----------------------------------------------------------------------------------------//
        // reads
        // * povViews
        // /////////////////////////////////////////////////////////////////////////////////////////////
        Rvlog.logger.debug("app.xml : dom.getDocumentElement().normalize();");
        // Normalizing merges adjacent text nodes, so each value read by getIntValue comes from a
        // single text node.
        dom.getDocumentElement().normalize();
        Element docEle = dom.getDocumentElement();

        NodeList povviewnodes = docEle.getElementsByTagName("povview");



        // ----------------------------------------------------------------
        // Lecture des projets
        // ----------------------------------------------------------------

        RvProjectManager
                .getCurrent()
                .readXML(docEle);


        // ----------------------------------------------------------------
        // Lecture des PovViews
        // ----------------------------------------------------------------

        if (Feature.ReadUserFrontend.isAvailable()
                && df_PovViews != null
                && !RvUtil.isNullOrEmpty(povviewnodes))
        {
            // peuple les PovView

            for (int i = 0; i < povviewnodes.getLength(); i++)
            {
                Element el = (Element) povviewnodes.item(i);

                // quelle povview ?
                int index = RvXmlHelper.getIntValue(el, "index");

                // Entries at or past the array length are skipped; the stored index is expected to
                // be zero or more.
                if (index < df_PovViews.length)
                {

                    // lit le pov
                    DF_PovView povViewDF = df_PovViews[index];
                    if (povViewDF != null)
                    {
                        String locName = povViewDF.getLocatorNameAddition();

                        if (task != null)
                        {
                            task.setLabelText(Translation.getString("MySurvey_Core.ttc.42")
                                    + (index + 1) + locName);
                        }
                        Rvlog.logger.info(
                                Translation.getString("MySurvey_Core.ttc.42") + (index + 1)
                                        + locName);

                        if (task != null)
                        {
                            task.setLabelText(Translation.getString("MySurvey_Core.ttc.41")
                                    + (index + 1) + locName);
                        }
                        povViewDF.readXML(el, task);
                    }
                }
            }
        }
        else
        {
            // When no pov view is read, the task is still stepped once so its progress advances.
            if (task != null)
            {
                task.step(null);
            }
        }

        //--------------------------------------------------------------
        // V U E S  3 D
        //--------------------------------------------------------------

        // 3D Views
        Rvlog.logger.debug("app.xml : docEle.getElementsByTagName(view3D)");
        NodeList view3Dnodes = docEle.getElementsByTagName("view3D");

        if (getViews3D() != null &&
                appState().canDisplay3DPanel())
        {
            if (view3Dnodes != null && view3Dnodes.getLength() > 0)
            {
                for (int i = 0; i < view3Dnodes.getLength(); i++)
                {
                    Element el = (Element) view3Dnodes.item(i);

                    // -1 marks a missing or unreadable index; such entries are skipped instead of
                    // failing the whole file.
                    int index = -1;
                    try {
                        index = RvXmlHelper.getIntValue(el, "index");
                    } catch (Exception e) {
                        Rvlog.logger.debug(Rvlog.toString(e));
                    }
                    if (index != -1 &&
                            index < getViews3D().length)
                    {

                        // lit la vue 3D
                        RvPanel3D panel3D = getView3D(index).panel();
                        if (task != null)
                        {
                            task.setLabelText(
                                    Translation.getString("MySurvey_Core.ttc.43") + (index + 1));
                        }
                        Rvlog.logger.debug("app.xml : df_3DView[" + index + "].panel().readXML");
                        panel3D.readXML(el, task);

                        if (panel3D.isShown())
                        {
                            df_3DViews[index].doShow();
                        }
                        else
                        {
                            getView3D(index).doClose();
                        }
                    }
                }
            }
        }

        // In application modes without a 3D panel every 3D view is closed, whatever app.xml says.
        if (!appState().canDisplay3DPanel()
                && getViews3D() != null) // close all 3dView if application mode does not allow it.
        {
            for (int i = 0; i < getViews3D().length; i++)
            {
                getView3D(i).doClose();
            }
        }

        // ----------------------------------------------------------------
        // M A P V I E W
        // ----------------------------------------------------------------
        NodeList sitelevelviewnodes = docEle.getElementsByTagName("sitelevelview");

        // Only the first sitelevelview element is used.
        if (!RvUtil.isNullOrEmpty(sitelevelviewnodes))
        {
            Element el = (Element) sitelevelviewnodes.item(0);


            if (task != null)
            {
                task.setLabelText(Translation.getString("MySurvey_Core.ttc.45"));
            }

            RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null
                    ? m_dfSiteNode.getSiteNodeContainer()
                    :   null;

            if (siteNodeContainer != null) {
                siteNodeContainer
                        .readXML(el);
            }

            // Showing or closing the dock is done later on the event thread. showHideDefaultDocks
            // runs only when app.xml has a sitelevelview element.
            SwingUtilities.invokeLater( () -> {
                if (siteNodeContainer != null && siteNodeContainer.isShown())
                {
                    // siteNodeContainer is non-null only when m_dfSiteNode is, so this call cannot
                    // see a null dock.
                    m_dfSiteNode.doShow();
                } else if (m_dfSiteNode != null) {
                    m_dfSiteNode.doClose();
                }
                showHideDefaultDocks();
            });
        }

        // ----------------------------------------------------------------
        // M A I N FR AME
        // ----------------------------------------------------------------


        // lit les infos de la fenetre principale :
        if (task != null)
        {
            task.setLabelText(Translation.getString("MySurvey_Core.ttc.46"));
        }

        NodeList mainframenodes = docEle.getElementsByTagName("mainframe");

        // Bounds are set before the extended state so that a maximized frame keeps x, y, w, h as
        // its restored size instead of overwriting them.
        if (mainframenodes != null && mainframenodes.getLength() > 0)
        {
            Element el = (Element) mainframenodes.item(0);

            // ----------------------------------------------------------------
            // position et dimension de la fenetre principale
            // ----------------------------------------------------------------
            // fenetre :
            int extendedstate = RvXmlHelper.getIntValue(el, "extendedstate");
            int x = RvXmlHelper.getIntValue(el, "x");
            int y = RvXmlHelper.getIntValue(el, "y");
            int w = RvXmlHelper.getIntValue(el, "w");
            int h = RvXmlHelper.getIntValue(el, "h");

            getFrame().setBounds(x, y, w, h);
            getFrame().setExtendedState(extendedstate);
        }

        // ----------------------------------------------------------------
        // config
        // ----------------------------------------------------------------
        if (task != null)
        {
            task.setLabelText(Translation.getString("MySurvey_Core.ttc.47"));
        }
        // Errors in the config, site tree or groups sections are logged and swallowed; readXML
        // still returns true.
        try {
            mySurvey_Config.readXML(docEle);

            // ----------------------------------------------------------------
            // sdb
            // ----------------------------------------------------------------
            m_appState.readXML_SiteStructureTreeview(docEle);

            // ----------------------------------------------------------------
            // G r o u p s
            // ----------------------------------------------------------------
            m_appState.readXML_GroupsTreeview(docEle);

        } catch (Throwable e){
            Rvlog.logger.error("a riiveeer");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return true;
    }

    public void writeXML_APP(String fileoutName)
    {
        writeXML_APP(Paths.get(fileoutName));
    }


    /*
     * pathOut : path of the .xml file to write
     */
    public void writeXML_APP(Path pathOut)
    {

        // Any exception is logged and not rethrown; the target file may then be missing or
        // incomplete.
        try {
            // creates a factory for creating DOM document
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // creates a new instance of document builder to create a new document
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // creates a new document instance
            Document doc = docBuilder.newDocument();
            Element xml_ApplicationContext = doc.createElement("ApplicationContext");
            doc.appendChild(xml_ApplicationContext);

            // * write configuration stuff
            if (!mySurvey_Config.writeXML(xml_ApplicationContext)) {

                // When the config cannot be written nothing else is written, and an existing
                // app.xml is left as it was.
                Rvlog.logger.error("There was an error writing app.xml. aborting.");
                Rvlog.logger.error(">> Please read log above.");

                return;
            }

            // POVVIEWS
            if (df_PovViews != null)
            {
                for (int i = 0; i < df_PovViews.length; i++)
                {
                    // Unlike readXML, every pov view entry must be non-null here.
                    RvPanelPointOfView panel = df_PovViews[i].panel();


                    panel.writeXML(doc, xml_ApplicationContext);
                }
            }

            // 3D VIEWS

            if (getViews3D() != null) {

                for (int i = 0; i < getViews3D().length; i++) {
                    RvPanel3D panel = getView3D(i).panel();
                    panel.writeXML(doc, xml_ApplicationContext);
                }
            }

            // PLAN
            RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null
                    ? m_dfSiteNode.getSiteNodeContainer()
                    :   null;

            if (siteNodeContainer != null) {
                siteNodeContainer.writeXML(doc, xml_ApplicationContext);
            }



            RvProjectManager
                    .getCurrent()
                    .writeXML_APP(xml_ApplicationContext);

            // FENETRE PRINCIPALE

            Element xml_mainframe = doc.createElement("mainframe");
            // The element names mainframe, extendedstate, x, y, w and h must match what readXML
            // looks up.
            xml_ApplicationContext.appendChild(xml_mainframe);

            Element xml_mainframe_extendedstate = doc.createElement("extendedstate");
            xml_mainframe_extendedstate.appendChild(doc.createTextNode(
                    String.valueOf(
                            getFrame().getExtendedState())));

            xml_mainframe.appendChild(xml_mainframe_extendedstate);

            Element xml_mainframe_x = doc.createElement("x");
            xml_mainframe_x.appendChild(doc.createTextNode(
                    String.valueOf(
                            String.valueOf(
                                    getFrame().getX()))));
            xml_mainframe.appendChild(xml_mainframe_x);

            Element xml_mainframe_y = doc.createElement("y");
            xml_mainframe_y.appendChild(doc.createTextNode(
                    String.valueOf(
                            String.valueOf(
                                    getFrame().getY()))));
            xml_mainframe.appendChild(xml_mainframe_y);

            Element xml_mainframe_w = doc.createElement("w");
            xml_mainframe_w.appendChild(doc.createTextNode(
                    String.valueOf(
                            String.valueOf(
                                    getFrame().getWidth()))));
            xml_mainframe.appendChild(xml_mainframe_w);

            Element xml_mainframe_h = doc.createElement("h");
            xml_mainframe_h.appendChild(doc.createTextNode(
                    String.valueOf(
                            String.valueOf(
                                    getFrame().getHeight()))));
            xml_mainframe.appendChild(xml_mainframe_h);

            // ---------------------------------------------------------//
            // Arbre des sites
            // ---------------------------------------------------------//
            m_appState.writeXML_SiteStructureTreeview(doc, xml_ApplicationContext);

            // ---------------------------------------------------------//
            // Arbre des groupes
            // ---------------------------------------------------------//
            m_appState.writeXML_GroupsTreeview(doc, xml_ApplicationContext);



            RvXmlHelper.deleteNullNode(doc);

            // create the xml file
            // transform the DOM Object to an XML File
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This indent-amount key is the Apache transformer property; a transformer that
            // rejects it throws, and the catch below logs that.
            transformer.setOutputProperty(
                    "{http://xml.apache.org/xslt}indent-amount",
                    "6");
            DOMSource source = new DOMSource(doc);
            // The target file is overwritten, not appended to.
            StreamResult result = new StreamResult(pathOut.toFile());

            transformer.transform(source, result);
        } catch (Exception e) {
            Rvlog.logger.error("Error while writing the xml file : " + pathOut);
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Writes a binary record: app state, then for each of the first two pov views a tag, the
     * locator name or a single space, and "opened" or "closed"; then an optional site level
     * record; then extended state, x, y, w and h as ints. df_PovViews must hold at least two
     * entries.
     */
    public void write(DataOutputStream out) throws IOException
    {
        m_appState.write(out);

        String opened = "opened";
        String closed = "closed";

        // * povViews
        RvPanelPointOfView panel = df_PovViews[0].panel();

        out.writeUTF("povview1");

        RvPov pov1 = panel.canvas().getPointOfView();
        // le localisateur du pov
        RvLocator locator = pov1.usedLocator();

        // utilise le nom du locator
        if (locator != null)
        {
            out.writeUTF(locator.name());
        }
        else
        {
            // A single space stands for a pov without a locator.
            out.writeUTF(" ");
        }

        if (mainfrontend.isShown(df_PovViews[0]))
        {
            out.writeUTF(opened);
        }
        else
        {
            out.writeUTF(closed);
        }

        // * povViews
        panel = df_PovViews[1].panel();
        out.writeUTF("povview2");

        pov1 = panel.canvas().getPointOfView();
        // le localisateur du pov
        locator = pov1.usedLocator();
        // utilise le nom du locator
        if (locator != null)
        {
            out.writeUTF(locator.name());
        }
        else
        {
            out.writeUTF(" ");
        }

        if (mainfrontend.isShown(df_PovViews[1]))
        {
            out.writeUTF(opened);
        }
        else
        {
            out.writeUTF(closed);
        }

        // * map2D
        {
            RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null
                    ? m_dfSiteNode.getSiteNodeContainer()
                    :   null;

            // The site level record is written only when a site node container exists, so the
            // record may be absent.
            if (siteNodeContainer != null) {
                out.writeUTF("sitelevelview");
                out.writeUTF(siteNodeContainer
                        .currentUrl()
                        .toString());
                if (isVisibleViewMap2D()) {
                    out.writeUTF(opened);
                } else {
                    out.writeUTF(closed);
                }
            }
        }

        // fenetre :
        out.writeInt(getFrame().getExtendedState());

        // remet la fenetre principale :
        getFrame().setExtendedState(JFrame.NORMAL);

        // fenetre :
        out.writeInt(getFrame().getX());
        // The frame was set back to NORMAL just above, so these four values are its restored
        // bounds, not the maximized ones. This also changes the visible window.
        out.writeInt(getFrame().getY());
        out.writeInt(getFrame().getWidth());
        out.writeInt(getFrame().getHeight());
    }


}

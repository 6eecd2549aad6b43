/*
 * Builds the application's main window and runs its whole life cycle, from start-up to exit. The
 * constructor creates the frame. loadSitePathAndInitAppState reads the launch file and the XML
 * configuration files, creates the shared application state, prepares the project databases and
 * loads the site, model and annotation structures. createDefaultApplicationGUI then builds the
 * docking frontend, every dockable, the split pane, the status bar and the toolbars.
 * setUserContextAndLaunch restores the user's layout and projects and schedules the menu bar and
 * the frame's display for when the state is ready. The dockables, the frontend, the module
 * settings and the file-name manager are fields that later methods share, so these calls must run
 * in this order, and shutdown writes frontend.xml, app.xml and the user configuration before
 * releasing the licence and ending the process.
 */
package main;

import IO.AccessLog;
import IO.Dialog_Import;
import IO.ImportImagePano;
import IO.ImportListingBox;
import IO.ImportListingPoint;
import app.ProgressRange;
import app.RvApplication;
import app.RvInterface;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.appstate.RvUtilApp;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.project.AttributesImporterCSV;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvProgressMulti;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import beltatra.ContextualMenuManager;
import bibliothek.extension.gui.dock.theme.FlatTheme;
import bibliothek.gui.DockController;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.ScreenDockStation;
import bibliothek.gui.dock.SplitDockStation;
import bibliothek.gui.dock.StackDockStation;
import bibliothek.gui.dock.control.relocator.DockRelocatorEvent;
import bibliothek.gui.dock.control.relocator.VetoableDockRelocatorListener;
import bibliothek.gui.dock.event.DockRegisterAdapter;
import bibliothek.gui.dock.station.split.SplitDockGrid;
import bibliothek.gui.dock.station.stack.StackDockComponent;
import bibliothek.gui.dock.station.stack.StackDockComponentListener;
import bibliothek.gui.dock.station.support.PlaceholderStrategy;
import bibliothek.gui.dock.title.DockTitleManager;
import bibliothek.gui.dock.title.DockTitleVersion;
import bibliothek.gui.dock.util.IconManager;
import bibliothek.gui.dock.util.Priority;
import bibliothek.gui.dock.util.PropertyKey;
import bibliothek.gui.dock.util.TextManager;
import bibliothek.util.Workarounds;
import bibliothek.util.workarounds.Workaround;
import bibliothek.util.xml.XElement;
import bibliothek.util.xml.XIO;
import clash.ClashDEElement;
import clash.RvClashManager;
import components.FloatingCoordinateSpinner;
import components.notification.MySurveyNotificationsManager;
import components.panelStatus.MainStatusPanel;
import components.panelStatus.PanelCoordinates;
import components.toolbars.MainToolbarPanel;
import cysabex.CysaBex_PlaceholderStrategy;
import cysabex.DFClash;
import cysabex.DF_3DView;
import cysabex.DF_Background;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_PovView_CloseAction;
import cysabex.DF_PropertyView;
import cysabex.DF_Search;
import cysabex.DF_SiteLevelView;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
import cysabex.titles.DockableTitleFactory;
import demolition.RvDemoManager;
import deviation.RvDeviationAnalysisConfig;
import deviation.RvElementDeviationFrame;
import gpu.computing.RvGPUManager;
import io.LocSourceType;
import io.gen.ZipUtils;
import io.project.IRvProject;
import io.xml.RvXmlHelper;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import license.LicenseManager;
import license.LicensingDialog;
import license.MySurvey_versionInfo;
import main.launch.MySurvey_Application;
import main.launch.WarnDialog;
import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import object.misc.RvPovItem;
import object.misc.RvPovItemHelper;
import object.obj3d.points.RvAnnotation3DItem;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import orys.orga.RvDUS;
import orys.view.platines.RvElementGCFrame;
import planning.RvMy4D;
import planning.RvMy4DModule;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.RvPov;
import preferences.About_Dialog;
import preferences.AnnotationManagerDialog;
import preferences.Configuration_Dialog;
import preferences.Dialog_DisplayParameters;
import preferences.ModelManagerDialog;
import preferences.Translation;
import properties.IRvPropertyProvider;
import properties.PM_RvDEItemGroup;
import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvGraphicalSettings;
import subscriptions.CollaborativeSystemManager;
import subscriptions.SubscriptionDialog;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;
import system.MySurveyConfiguration;
import tag.orga.RvTag;
import tags.RFFrame;
import tasks.RvTask;
import trajectories.SaveData;
import trajectories.TrajectoryBrowser;
import trajectories.TrajectoryData;
import ui.edition.RvEditMode;
import util.BugReportBrowser;
import util.HyperPath;
import util.IFileChooser;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.components.listeners.RvActionListener;
import util.config.RvConfiguration;
import util.cursor.RvCursor;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;
import util.resource.Rv_Resourceloader;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorStatic;
import view.gen.RvPanel;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

/**
 * Main application class for the MySurvey software.<br>
 * <br>
 * All the start-up stuff is done here.<br>
 * 
 * 
 */
public class MySurvey_Core implements ActionListener {

    private final static String APP_XML_FILENAME = "app.xml";
    public final static String ICONS_MENUS_PATH = "icons/menus/";
    
    /**
     * Font that createMenuBar gives to every menu and to each menu's direct items.
     */
    private final static Font DEFAULT_MENU_FONT = new Font("sans-serif", Font.PLAIN, 14); 
    public final static int DEFAULT_MENU_SIZE = 24;
    public final static boolean SETTING_CONSERVE_PANELS = false;
    /**
     * Layout files: frontend.xml is per user, written by shutdown and read by loadFrontend; the
     * default and touch-screen files sit in the application data folder, and getDefaultFrontPath
     * resolves the same names there.
     */
    private final static String FRONTEND_XML = "frontend.xml";
    private final static String DEFAULT_FRONTEND_XML = "default_frontend.xml";
    private final static String TOUCHPAD_FRONTEND_XML = "pupitre_frontend.xml";

    /**
     * Global application configuration and management parameters.
     */
    @Deprecated
    @NotNull
    private MySurveyConfiguration mySurvey_Config;
    
    /**
     * The configuration handed to the constructor, used for every path, the licence manager and
     * the saved user settings.
     */
    public MySurveyConfiguration get_MySurvey_Configuration(){
        return mySurvey_Config;
    }

    //global resource loader used in application
    private static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();
    /**
     * Gestion de la configuration des chemins de fichiers
     */
    private RvConfigurationManager m_filenameManager = new RvConfigurationManager();

    /** Application various states cache. */
    @NotNull
    private MySurveyAppState m_appState;
    /**
     * Created during start-up, then displayed from the Help menu's licence entry.
     */
    public LicensingDialog m_licenseDialog;
    @NotNull private MySurveyTopFrame m_frmMainApplication;
    //bottom status panel
    private MainStatusPanel      statusPanel;
    

    /**
     * Null until loadSitePathAndInitAppState has created the state; that method ends the process
     * when creation fails, so later callers find it set.
     */
    @NotNull public MySurveyAppState appState(){
    	return m_appState;
    }

    @NotNull public MySurveyTopFrame getFrame(){
        return m_frmMainApplication;
    }

    /**
     * Each call makes a new always-on-top dialog owned by the main frame.
     */
    @Deprecated public JDialog getOnTop(){
        JDialog dialog=new JDialog(this.getFrame());
        dialog.setAlwaysOnTop(true);
        return dialog;
    }
    
    public MainStatusPanel get_statusPanel(){
        return statusPanel;
    }
    private RvElementGCFrame ConformityModuleframe = null;
    
    public RvElementGCFrame getConformityFrame(){
        // the conformity module's frame is the one built as ModuleDAC_frame
        return ModuleDAC_frame;
    }
    
    private RFFrame RFframe = null;
    private JSplitPane splitPane;
    
    public RFFrame getRFFrame(){
        return RFframe;
    }

    /**
     * Null until createDefaultApplicationGUI has built the split pane.
     */
    public JSplitPane get_splitPane(){
        return splitPane;
    }

    /**
     * Create application configuration dialog
     * @return  a new configuration dialog
     */
    @NotNull public Configuration_Dialog createMySurveyConfigDialog(){
        // A new configuration dialog on every call; nothing keeps a reference to it here.
        return new Configuration_Dialog(getFrame(),this);
    }
    
    /**
     * At most one display parameters dialog exists; a non-null value means it is open, and the
     * toolbar button and the Windows menu label follow this state.
     */
    @Nullable private Dialog_DisplayParameters m_dlgDisplayParams = null;
    @Nullable public Dialog_DisplayParameters getDialogDisplayParameters(){
        return this.m_dlgDisplayParams;
    }
    /**
     * Builds the dialog only when none exists and otherwise returns the current one; its listeners
     * keep the field and the toolbar button in step with the window.
     */
    @NotNull public Dialog_DisplayParameters createDialogDisplayParameters(){
        if(getDialogDisplayParameters()==null){
            this.m_dlgDisplayParams = new Dialog_DisplayParameters(getFrame(),this);
            getDialogDisplayParameters().addWindowListener(new WindowAdapter(){
                @Override
                public void windowClosed(WindowEvent e) {
                    // Closing the window clears the field through destroyDialogDisplayParameters,
                    // so the next request builds a fresh dialog.
                    MySurvey_Core.this.destroyDialogDisplayParameters();
                }

                // Opened beside the frame; a click elsewhere (not in a window of its own, such as
                // its colour chooser) closes it and unselects its button.
                @Override
                public void windowOpened(WindowEvent e) {
                    updateWithDialogVisibility(e.getWindow(), true);
                }

                @Override
                public void windowDeactivated(WindowEvent e) {
                    // Focus going to another application (opposite window null) or to a window
                    // this dialog does not own hides it; a child such as its colour chooser is
                    // owned by the dialog and keeps it open.
                    if (e.getOppositeWindow() == null || e.getOppositeWindow().getOwner() != e.getWindow())
                        updateWithDialogVisibility(e.getWindow(), false);
                }
            });
        }
        return getDialogDisplayParameters();
    }
    /**
     * Disposes the dialog and clears the field; the null check lets it be called more than once,
     * as the close listener and the toggle both do.
     */
    public void destroyDialogDisplayParameters(){
        if(getDialogDisplayParameters()!=null){
            this.getDialogDisplayParameters().dispose();
            this.m_dlgDisplayParams = null;
        }
    }
    
    public boolean isDisplayParamDialogCreated(){
        if (getDialogDisplayParameters()!=null){
            return true;
       } else {
           return false;
       }
    }
    
    public ImportImagePano m_importImPanoDialog = null;
    /**
     * Built by createPlaneDetectionFrame when a DAC feature is licensed; getConformityFrame
     * returns it.
     */
    public RvElementGCFrame 	ModuleDAC_frame             = null;
    /**
     * Built by createDeviationAnalysisFrame when CADDEVIATION is licensed; it also listens to
     * selection changes.
     */
    public RvElementDeviationFrame ModuleDeviation_frame = null;
    /**
     * Le module de planning
     */
    public RvMy4DModule ModulePLANNING = null;
    /**
     * False while the demolition dock was never built, which happens without the DEMOL_EDIT
     * feature.
     */
    public boolean isDemoManFrameVisible(){
        if(this.m_dfDemolition==null){
            return false;
        }else{
            return this.m_dfDemolition.isDockableShowing();
        }
    }

    public RFFrame ModuleRF_frame = null;

    // Menu Items enabled according to license features
    private JMenuItem menuFileItemImportListingDialog = null;
    /**
     * Menu items kept as fields so applyLicenseFeatures can enable, disable or hide them after the
     * menu bar exists; items left out of the menu stay null and are skipped there.
     */
    private JMenuItem menuFileItemImportListingBox = null;
    private JMenuItem menuFileItemImportDialog = null;
    /** Importation d'un pano 360 */
    private JMenuItem menuFileItemImportPano = null;
    private JMenuItem menuFileItemModelDialog = null;
    /** Access to export options. */
    @Nullable
    private JMenuItem menuFileExportDialog = null;
    /** Sharing menu item. */
    private JMenuItem menuFileItemSubscriptionFolderDialog = null;
    /**
     * The main menu "Modules" entry.
     */
    private JMenuItem  menuFileItem_MODULES      = null;
    
    
    /**
     * Les paramètres du module DAC
     */
    private RvConfigurationManager       m_paramManager_DAC      = null;
    /**
     * Les paramètres du module de déviation
     */
    private RvConfigurationManager       m_paramManager_Deviation      = null;
    /** tag configuration manager. */
    private RvConfigurationManager m_paramManager_RF = null;
    /**
     * Filled from config.xml and CONFIG_LORRANIX.xml when DEMOL_EDIT is licensed, then given to
     * the demolition and clipping docks.
     */
    private RvConfigurationManager m_paramManager_LORRANIX = null;
    /**
     * Filled from config.xml and CONFIG_CLASH.xml when COLLISION is licensed, then given to the
     * clash dock.
     */
    private RvConfigurationManager m_paramManager_Clash = null;
    /**
     * Les paramètres du Module de planning
     */
    private RvConfigurationManager       m_paramManager_PLANNING = null;
    
    /**
     * L'item de menu d'affichage de la barre latérale
     */
    private JMenuItem              menuViewItemLateralBar   = null;

    
    /**
     * Built once by createMainToolbar; most toolbar-related methods here do nothing while it is
     * null.
     */
    private MainToolbarPanel m_pnlToolbars;
    // screen size
    protected Dimension screenSize;
 
    public MainToolbarPanel getToolBarsPanel(){
        return m_pnlToolbars;
    }
  
    /**
     * Rebuilds the toolbars inside the existing panel; the panel must already exist.
     */
    public void createToolbars(){
             	
    	getToolBarsPanel().createToolbars();

    }//end createToolbars

    //Icon size
    public final static int ICON_SIZE_SMALL = 16;
    public final static int ICON_SIZE_MEDIUM = 32;
    public final static int ICON_SIZE_LARGE = 48;

    /**
     * Set by setIconSize from the user setting or the screen width; getToolBarHeight derives from
     * it.
     */
    protected int m_iCurrentIconSize;
    public int getCurrentIconSize()
    {
            return m_iCurrentIconSize;
    }
    public void setCurrentIconSize(int iCurrentIconSize)
    {
            m_iCurrentIconSize=iCurrentIconSize;
    }


    //Navigation settings
    public       boolean m_mouseZoomControlInvert      = false;
    public       boolean m_mouseZoomControlInvertIn3D  = false;
    /**
     * Zoom speeds and human height keep these defaults unless initNavigationSettings finds
     * non-zero values in the configuration.
     */
    public int m_mouseZoomSpeed = 5;
    public int m_mouseZoomSpeedIn3D = 5;
    public float m_fHeightHuman = 1.75f;
    
    //Icons width display depending on screen width
    public int screenWidthLittle = 1200;  //<1200  --> 16x16
    /**
     * Thresholds read by setIconSize; widths between the two, both included, get 32-pixel icons.
     */
    public int screenWidthHuge = 2500;    //>2500  --> 48x48, otherwise 32x32
    
    private JRadioButton m_rotationButton;
     
    /**
     * Created in createDefaultApplicationGUI; every dockable is registered with it, and it reads
     * and writes the layout XML.
     */
    @NotNull
    private DockFrontend mainfrontend;
    /**
     * rootRight holds the centre views and rootLeft the side panels; both are made by
     * createDockRoots and become the two sides of the split pane.
     */
    private SplitDockStation rootRight;
    private SplitDockStation rootLeft;

    /**
     * Built by createDockWindowsPOV, which fills every slot; its length is the number of POV views
     * that were created.
     */
    @Nullable
    private DF_PovView[] df_PovViews = null;
    /** list of 3d views */
    @Nullable private DF_3DView[] df_3DViews = null;

    /** node selected in range of site dockable */
    @Nullable private DF_SiteLevelView m_dfSiteNode = null;
    /** property pane dockable */
    @Nullable private DF_PropertyView m_dfPropertyView = null;
    /**
     * Le dock de control de la demolition
     */
    @Nullable
    private DF_Demolition   m_dfDemolition = null;
    /**
     * Le dock de control des clashs
     */
    @Nullable
    private DFClash   m_dfClash = null;
    /**
     * Le dock de control des clippings
     */
    @Nullable
    private DF_Clipping m_dfClipping = null;
    /**
     * Le dock de control des groups (et its children)
     */
    @Nullable
    private DF_TreeGroupView m_dfTreeGroup = null;
    /**
     * Le dock de recherche
     */
    @Nullable
    private DF_Search m_dfSearch = null;
    /**
     * Le dock de control des sites
     */
    @Nullable
    private DF_TreeSiteView m_dfTreeSite = null;

    private FloatingCoordinateSpinner m_floatingCoordinateSpinnerTranslation;
    private FloatingCoordinateSpinner m_floatingCoordinateSpinnerRotation;

  //DEPRECATED
    @Deprecated
    public int   taskProgressSoFar ;
    /**
     * Deprecated progress fields, still written by setUserContextAndLaunch from the task's
     * starting progress.
     */
    @Deprecated public float taskProgressSoFarFloat;
    @Deprecated public float deltaTaskProgress;

    /**
     * return translate button in toolbar space (may be null !).
     * @return translation button of toolbar
     */
    public JRadioButton getCoordinateTranslationButton() {
    	// Null before the toolbar panel is built.
    	if (getToolBarsPanel()!=null){
    		return getToolBarsPanel().getCoordinateTranslationButton();
    	}else{
    		return null;
    	}
    }
    public FloatingCoordinateSpinner getFloatingCoordinateSpinnerTranslation() { return m_floatingCoordinateSpinnerTranslation; }


    public JRadioButton getCoordinateRotationButton() { return m_rotationButton; }
    public FloatingCoordinateSpinner getFloatingCoordinateSpinnerRotation() { return m_floatingCoordinateSpinnerRotation; }

    // dockingframework methods
    public DockFrontend getMainFrontend(){
        return this.mainfrontend;
    }


    /** list of perspective views */
    public DF_PovView[] df_PovViews() { return df_PovViews; }
    /** list of 3d views */
    public DF_3DView[] getViews3D() { return df_3DViews; }
    /** 3d view at given index */
    public DF_3DView getView3D(int i) { return df_3DViews[i]; }
    /** set 3d view at given index */
    public boolean setView3D( DF_3DView view,int i) {
    	// No bounds check: i must lie within the array built by createDockWindows3D; the result is
    	// always true.
    	df_3DViews[i] = view;
    	return true;
    }
     /**
      * get first 3D main panel (rendering space).
      * @return first 3d panel defined
      */
     public RvPanel3D getMainPanel3D(){
         // Null when there is no 3D view or when the first slot is empty.
         if (RvUtil.isNullOrEmpty(getViews3D())) return null;
         return getView3D(0) !=null ? getView3D(0).panel() : null;
     }

    /**
     * @return  the site level dockable. may be null
     */
    public DF_SiteLevelView getDockSiteNode() { return this.m_dfSiteNode; }


    /**
     * set title of property view from the given provider (type appended unless it is a project).
     * @param provider     new property to show
     */
    public void setPropProvider(IRvPropertyProvider provider) {
        // Does nothing before the property dock exists. A project keeps the bare title, any other
        // provider adds " - " and its TYPE_MS value, and a null provider also gives the bare
        // title.
        if(m_dfPropertyView==null)
            return;

        String sTitle = Translation.getString ("DF_PropertyView.ttc.1");
        if (!(provider instanceof IRvProject)) {
            sTitle += (provider == null ? "" : " - "+provider.getValue(RvDEBase.BaseProperty.TYPE_MS));
        }
        m_dfPropertyView.setTitleText(sTitle);
    }


    protected DF_PropertyView getDockProperty() { return m_dfPropertyView; }
    @Nullable protected DF_Demolition getDockDemol() { return m_dfDemolition; }
    @Nullable protected DFClash getDockClash() { return m_dfClash; }
    @Nullable protected DF_Clipping getDockClipping() { return m_dfClipping; }
    @Nullable protected DF_Search getDockSearch() { return m_dfSearch; }

    
    /**
     * The frame is created before anything else so dialogs shown during start-up have an owner.
     */
    public MySurvey_Core(@NotNull MySurveyConfiguration mySurveyConfigParam)  {
        try {

        	Rvlog.logger.info("MySurvey_Core initialiation : MySurveyTopFrame");
        	this.m_frmMainApplication = new MySurveyTopFrame(this,"MySurvey");

            // Java 2D and Java 3D rendering switches, set as system properties once the frame
            // exists.
            System.setProperty("sun.java2d.noddraw", "false");
            System.setProperty("sun.awt.noerasebackground", "true");
            System.setProperty("j3d.displaylist", "false");
            System.setProperty("j3d.sharedctx", "false");
        	Rvlog.logger.info("MySurvey_Core initialiation : m_MySurvey_Config");
            mySurvey_Config=mySurveyConfigParam;
        }
        catch(Exception e){
            Rvlog.logger.error("MySurvey_Core initialization error ! : "+e.getMessage());
        	Rvlog.logger.info("exit application...");

            // Any failure while building the frame ends the process with exit code 0, so no
            // half-built core is ever returned.
            System.exit(0);
        }
    }


 
    /* ==================================================================================================
     * fileExist - Vérifier si un fichier existe physiquement sur le disque dur
     * ================================================================================================== */
    @Deprecated
    public boolean fileExist(String filename){
        // True when a file or folder exists at that path.
        File f=new File(filename);
        return f.exists();
    }
    
    /**
     * Logs the message, then shows it in a modal error dialog owned by the main frame.
     */
    private void showErrorDialog(String msg){
    	Rvlog.logger.error(msg);
        JOptionPane.showMessageDialog(this.getFrame(), msg , Translation.getString("MySurvey_Core.ttc.3") , JOptionPane.ERROR_MESSAGE);   	
    }

  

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
        Rvlog.doStamp("just in Core", Rvlog.s_timeAt_Applicationstart);
        // The start stamp is written with no elapsed time (null); shutdown writes the same stamp
        // again with the session duration.
        AccessLog.writeStartStampFile(mySurvey_Config, project, null);

        long timeStart = task.getStopWatch().reset("start", 8000);

        // Popups become heavyweight so menus and tooltips appear above the heavyweight 3D canvases
        // rather than behind them.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        final RvProgressMulti progSS = new RvProgressMulti();
        final RvProgressMulti progProjs = new RvProgressMulti();
        final RvProgressMulti progReady = new RvProgressMulti();

        // Seventeen contiguous ranges split 0 to 100 by start-up stage; the site structure stage
        // (16 to 50) takes its progress from progSS, project loading (88 to 96) from progProjs and
        // the last stage (96 to 100) from progReady.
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

        // Receives a percent and an optional label; the percent is truncated by intValue (49.9
        // shows 49), and either argument may be null, which leaves that part of the task display
        // as it was.
        final BiConsumer<Float, RvTranslation> cb = (@Nullable final Float fProg, @Nullable final RvTranslation trDesc) -> {
            if (fProg != null) {
                task.setPercent(fProg.intValue());
            }
            if (trDesc != null) {

                task.setLabelText(trDesc.toString());
            }
        };
        // The main progress is attached to the task so each stage below can step it and update the
        // label.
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
        // The launch file in the application data folder must exist; otherwise an error dialog is
        // shown and the process exits with code 0.
        final File mySurveylaunchFile = mySurvey_Config.get_APPLICATION_DATAPATH()
                .resolve(MySurvey_versionInfo.FILE_LAUNCH).toFile();
        if (!mySurveylaunchFile.exists()) {
            this.showErrorDialog(Translation.getString("System.Errors.filenotFound1") + mySurveylaunchFile.getAbsolutePath() //$NON-NLS-1$
                    + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
            System.exit(0);
        }
        // The launch file fills the file-name manager, from which the configuration file names
        // below come, so it must be read before them.
        this.load_forClasspath(mySurveylaunchFile.getAbsolutePath());
        progMain.step(new RvTranslation("MySurvey_Core.ttc.4"));

        Rvlog.logger.trace("--> Initializing application state");
        timeStart = task.getStopWatch().reset("Config.xml", 10);
        // config.xml is named by the launch file and looked up under the application data path; if
        // it is missing the process ends after an error dialog.
        final String configFN = //
                mySurvey_Config.get_APPLICATION_DATAPATH_STRING() + (String) this.getFilenameManager().getConfigurationItem("CONFIGURATION_FILENAME");

        if (!fileExist(configFN)) {
            this.showErrorDialog(Translation.getString("System.Errors.filenotFound1") //$NON-NLS-1$
                    + configFN //
                    + Translation.getString("System.Errors.filenotFoundClose")); //$NON-NLS-1$
            System.exit(0);
        } else {
            Rvlog.logger.info("Default config.xml from Application path : " + configFN);
        }

        // The filter configuration follows the same rule: without it the process ends after an
        // error dialog.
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

        // Ends the process when a non-site-mode project has no site structure file.
        this.checkIfSiteStructureFileExists(project);

        progMain.step(new RvTranslation("MySurvey_Core.ttc.9"));

        // MSDB when the launch file sets no DBNAME.
        String dbName = this.getFilenameManager().getString("DBNAME", "MSDB");

        Rvlog.doStamp("Application state will initialize", timeStart);

        final String operationnalRootName = "SITE";
        final RvProjectManager projectManager = RvProjectManager.getCurrent();
        // Root name of the group tree, taken from the translations.
        projectManager.setGroupRootName(Translation.getString("MySurvey_Core.ttc.35"));

        task.setLabelText(Translation.getString("MySurvey_Core.ttc.10"));
        Rvlog.logger.info("--> Création de l'instance de l'application");
        timeStart = task.getStopWatch().reset("App instance", 10);

        // When the licence lacks saving to or reading from a database, each project's previous
        // TRANSIENT folder is moved aside and the database name is forced to TRANSIENT; the name
        // is set once per project but always to the same value.
        if (!Feature.SaveInDatabase.isAvailable() || !Feature.ReadFromDatabase.isAvailable()) {
            final List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();
            for (final IRvProject p : projects) {
                deleteTransientDatabase(mySurvey_Config.get_COMPUTED_USER_PATH(p, false));
                dbName = "TRANSIENT";
                m_filenameManager.setConfigurationItem("DBNAME", dbName);
            }
        }

        // DB-MIGRATE-FROM names an older database folder; for each project it is copied into the
        // current database folder only when the source exists and the target does not, so an
        // existing target is never overwritten. A copy failure is logged at debug level and
        // start-up goes on.
        String migration = this.getFilenameManager().getString("DB-MIGRATE-FROM", "");
        if (!migration.equals("")) {
            final List<IRvProject> projects = RvProjectManager.getCurrent().getProjects();
            for (final IRvProject p : projects) {
                final String folderName = this.getFilenameManager().getString("DB_DIRECTORY", "DATABASES");
                final Path parent = mySurvey_Config.get_COMPUTED_USER_PATH(p, false).resolve(folderName);
                final File from = parent.resolve(migration).toFile();
                final File to = parent.resolve(dbName).toFile();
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
            // Cleared first so it stays null when init throws; the check below then ends the
            // process with the NO_APPSTATE exit code (its ordinal).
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
        // Without a state nothing else can start, so the process ends here.
        if (this.m_appState == null) {
            System.exit(RvApplication.ExitCode.NO_APPSTATE.ordinal());
            return;
        }

        // Folder names under each user path, with DE and DATABASES as defaults.
        final String deDirectorySuffix = this.getFilenameManager().getString("DE_DIRECTORY", "DE");
        final String dbDirectorySuffix = this.getFilenameManager().getString("DB_DIRECTORY", "DATABASES");

        
        // Settings are read into the state before the projects are initialised with it.
        this.m_appState.readAllGraphicalSettings();
        this.m_appState.readAllAlgoSettings();

        projectManager.initAllProjects(this.m_appState, deDirectorySuffix, dbDirectorySuffix, dbName, mySurvey_Config);
        
        final IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
        // Initialisation à étendre à une liste si on a plusieurs projets
        IRvCoordinateSystem activeCs = mainProject.getDefaultCS();
        // The main project's default coordinate system is preferred; when it has none, its
        // native-to-common system becomes the active one for selections.
        if (activeCs == null) {
            activeCs = mainProject.getNativeToCommonCS();
        }
        final RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        selectionManager.setCurrentCoordinateSystem(activeCs);
        mySurvey_Config.loadAppdataConfig();

        // gestion des platines DAC
        if(Feature.PLATINE_DETECTION.isAvailable() ||Feature.DAC_VIEWER.isAvailable() ) {
	        // The DAC module needs CONFIG_DAC.xml or an older CONFIG ORYS.xml, whose presence is
	        // also recorded in the state; with neither, DAC mode and both DAC features are
	        // switched off, the user is told, and start-up continues.
	        boolean existConfigDACFile = false;
	        Path configPathDAC;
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
	            RvFunctionManager.setDACMode(false);
	            Feature.PLATINE_DETECTION.setAllowedExt(false);
	            Feature.DAC_VIEWER.setAllowedExt(false);
	            JOptionPane.showMessageDialog(this.getFrame(), msg, Translation.getString("System.Errors.moduleDACdisabled"), JOptionPane.ERROR_MESSAGE);
	        } else {
	            URL url = null;
	            try {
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
	            // The parsed settings are handed to RvDUS.set so the module code reads the same
	            // manager.
	            m_paramManager_DAC = new RvConfigurationManager();
	            m_paramManager_DAC.readXML(url);
	            RvDUS.set(m_paramManager_DAC);
	        }
        }

        // gestion des tags
        if(Feature.RFTAG.isAvailable()) {
	        // The tag module needs CONFIG_TAG.xml; without it tag mode and the RFTAG feature are
	        // switched off and the user is told, and start-up continues.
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
	            // The parsed settings are handed to RvTag.set.
	            m_paramManager_RF = new RvConfigurationManager();
	            m_paramManager_RF.readXML(url);
	            RvTag.set(m_paramManager_RF);
	        }
        }

        // chargement du lorranix
        if (Feature.DEMOL_EDIT.isAvailable()) {
            // Both files are read, in this order, into one manager; a missing file only shows a
            // dialog and leaves the feature on.
            m_paramManager_LORRANIX = new RvConfigurationManager();
            loadParamXML("VOLUME MANAGER", "config.xml", m_paramManager_LORRANIX);
            loadParamXML("VOLUME MANAGER", "CONFIG_LORRANIX.xml", m_paramManager_LORRANIX);
        }
        // Chargement de la config Clash
        if (Feature.COLLISION.isAvailable()) {
            // Same two-file pattern for the clash settings.
            m_paramManager_Clash = new RvConfigurationManager();
            loadParamXML("CLASH MANAGER", "config.xml", m_paramManager_Clash);
            loadParamXML("CLASH MANAGER", "CONFIG_CLASH.xml", m_paramManager_Clash);
        }

        // gestion Planning
        if (Feature.PLANNING.isAvailable()) {
            Path configPathPlanning;
			configPathPlanning = MySurveyConfiguration.getcurrent().get_APPLICATION_DATAPATH().resolve("config_planning.xml");
            File configPlanningFile = configPathPlanning.toFile();
            // Without config_planning.xml, planning mode and the PLANNING feature are switched off
            // and the user is told.
            if (!configPlanningFile.exists()) {
                Rvlog.logger.error("file 'config_planning.xml' not found (" + configPathPlanning.toString() + ")");

                String msg = String.format(Translation.getString("System.Errors.filenotFound3"), configPathPlanning.getFileName().toString());
                msg += "\n" + "(" + configPathPlanning + ")";
                msg += "\n" + Translation.getString("System.Errors.moduleDACdisabled");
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
                // The parsed settings are handed to RvMy4D.set, and createMy4DFrame later builds
                // the module with the same manager.
                m_paramManager_PLANNING = new RvConfigurationManager();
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
            if (!existConfigDeviationFile) {
                existConfigDeviationFile = configDeviationFile.exists();
            }
            // Without CONFIG_DEVIATION.xml only deviation mode is switched off through
            // RvFunctionManager; the feature flag itself is not changed here.
            if (!existConfigDeviationFile) {
                Rvlog.logger.error("file 'CONFIG_DEVIATION.xml' not found (" + configPathDeviation.toString() + ")");
                String msg = String.format(Translation.getString("System.Errors.filenotFound3"), configDeviationFile.getName());
                msg += "\n" + "(" + configDeviationFile.getAbsolutePath() + ")";
                msg += "\n" + Translation.getString("Module DEVIATION desabled");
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
                // The parsed settings go to RvDeviationAnalysisConfig.set and later to the
                // deviation frame.
                m_paramManager_Deviation = new RvConfigurationManager();
                m_paramManager_Deviation.readXML(url);
                RvDeviationAnalysisConfig.set(m_paramManager_Deviation);
            }
        }
        // The contextual menu manager needs the finished state and is stored in it.
        final ContextualMenuManager contextualMenuManager = new ContextualMenuManager(this.m_appState);
        this.m_appState.setContextualMenuManager(contextualMenuManager);


        // License dialog
        m_licenseDialog = new LicensingDialog(this.getFrame(), mySurvey_Config);

        Rvlog.doStamp("Application state has been created.", timeStart);

        progMain.step(new RvTranslation("MySurvey_Core.ttc.11"));

        timeStart = task.getStopWatch().reset("loadAllProjectSiteStructures", 2000);
        // Site structures of every project are loaded under the root name SITE, reporting to the
        // task.
        projectManager.loadAllProjectSiteStructures(operationnalRootName, task);
        Rvlog.doStamp("Site Structure chargé", timeStart);

        task.getStopWatch().reset("loadModel3dStruct", 1000);
        loadModel3dStruct(task);
        
        progMain.step(new RvTranslation("MySurvey_Core.ttc.13"));

        timeStart = task.getStopWatch().reset("loadAnnotationStructure", 1000);

        // A missing annotation folder is only logged; loadAnnotationStructure is called with the
        // path either way.
        final Path annotationPathInProject = mySurvey_Config.get_ANNOTATIONFOLDER_PATH(project);
        final File rooElement = annotationPathInProject.toFile();
        if (!rooElement.exists()) {
            Rvlog.logger.info(//
                    "MySurvey_Core::loadSitePathAndCreateAppState : " + annotationPathInProject.toString() + " does not exist!");
        }
        this.m_appState.loadAnnotationStructure(annotationPathInProject);
        Rvlog.doStamp("Annotation Structure loaded", timeStart);

        progMain.step(new RvTranslation("MySurvey_Core.ttc.15"));

        // Key handling is configured last, once every structure it may refer to has been loaded.
        timeStart = task.getStopWatch().reset("configureKeyEvents", 1000);
        // configure la gestion des key events de l'application
        this.m_appState.configureKeyEvents();

    }

	/**
	 * Loads the 3D model structure from the configured model folder into the state and reports
	 * whether it was loaded; start-up goes on either way.
	 */
	private boolean loadModel3dStruct(RvTask task) {
		Rvlog.logger.info("--> Chargement de 3D MODELES ");

		task.step(new RvTranslation("MySurvey_Core.ttc.12"));
		long timeStart = Rvlog.setStartTimeStamp();

		Path modelStructureFN = mySurvey_Config.get_MODELFOLDER_PATH();

		boolean bLoaded = m_appState.loadModelStructure(modelStructureFN);

		if (bLoaded) {
			Rvlog.doStamp("3D Model Structure loaded", timeStart);
		} else {
			Rvlog.doStamp("3D Model Structure NOT loaded", timeStart);
		}

		return bLoaded;
	}

	/**
	 * Looks for the site structure file first with the flag true, then with false; only a project
	 * outside site mode with neither file stops the application, after an error dialog.
	 */
	private void checkIfSiteStructureFileExists(MySurveyProject project) {
		File siteStructureFile = RvSiteStructure
				.getExistingSiteStructureFile(project, true);

		if (siteStructureFile == null) {
			siteStructureFile = RvSiteStructure.getExistingSiteStructureFile(
					project, false);
		}

		if (!project.isSiteMode() && siteStructureFile == null) {
			showErrorDialog(Translation.getString("System.Errors.filenotFound1")
					+ siteStructureFile
					+ Translation.getString("System.Errors.filenotFoundClose"));
			System.exit(0);
		}
	}

	/**
	 * Reads one module file from the application data folder into cfgMan. A missing file is
	 * reported in an error dialog titled "Module <name> disabled" without changing any feature
	 * flag, so a caller can read several files into one manager in turn.
	 */
	private void loadParamXML(String moduleName, String fileShortName,
									 RvConfigurationManager cfgMan) {

		Path pathConfig = mySurvey_Config.get_APPLICATION_DATAPATH().resolve(
				fileShortName);
		File fileConfig = pathConfig.toFile();
		if (!fileConfig.exists()) {
			Rvlog.logger.error("file '" + fileShortName + "' not found ("
					+ pathConfig.toString() + ")");
			String msg = String.format(Translation
					.getString("System.Errors.filenotFound3"), fileConfig
					.getName());
			msg += "\n" + "(" + fileConfig.getAbsolutePath() + ")";
			msg += "\n" + "Module " + moduleName + " disabled";
			JOptionPane.showMessageDialog(getFrame(), msg,
					"Module " + moduleName + " disabled",
					JOptionPane.ERROR_MESSAGE);
		} else {
			URL url = null;
			try {
				url = fileConfig.toURI().toURL();
			} catch (MalformedURLException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			if (url == null) {
				Rvlog
						.logger
						.error(Translation
								.getString("System.Errors.filenotFound1")
								+ pathConfig.toString()
								+ Translation
										.getString("System.Errors.filenotFoundClose"));
			} else {
				Rvlog.logger
						.info("LORRANIX configuration from Application path : "
								+ pathConfig.toString());
			}
			// Reached with the URL built above from the existing file.
			cfgMan.readXML(url);
		}
	}


	/**
	 * Relative to a project's user path; deleteTransientDatabase and extractTransientDatabase
	 * resolve it there.
	 */
	private String TransientFolder = "DATABASES/TRANSIENT/";

    /**
     * Le conteneur recevant les barres d'outils de droite
     */
    private Container m_toolsPaneSplitter;

	private SubscriptionsManager m_subscriptionsManager;
	@Nullable
	private ModelManagerDialog m_dlgModelManager;
	/**
	 * Left and centre layout grids; createDockRoots creates them and organizePanels and
	 * addLeftDock fill them, so those must run after it.
	 */
	@Nullable
	private SplitDockGrid m_leftAreaDockGrid;
	@Nullable
	private SplitDockGrid m_centerAreaDockGrid;

    /**
     * Set through setForcedFullScreen; finalizeGUI goes full screen when this or the touch screen
     * feature is on.
     */
    private boolean m_isFullScreenForced;

	/**
	 * Moves the user path's DATABASES/TRANSIENT folder to DATABASES/_TRANSIENT, removing an
	 * existing _TRANSIENT first.
	 */
	private void deleteTransientDatabase(Path userDataPath) {
		File folderToMove = userDataPath.resolve(TransientFolder).toFile();
		File folderToDestroy = userDataPath.resolve(
				"DATABASES/_TRANSIENT/").toFile();
		if (folderToDestroy.exists())
			folderToDestroy.delete();
		if (folderToMove.exists())
			folderToMove.renameTo(folderToDestroy);
	}

	/**
	 * Returns true if the database folder already exists; otherwise optionally
	 * creates it (from the previous transient copy or from the bundled model)
	 * and returns false.
	 */
	private boolean checkForDatabaseExistence(Path userDataPath, String databaseName, boolean createIfNot) {
		// The result reports the state before any copying: false is returned even when the folder
		// has just been created from the transient copy or the bundled model. A copy failure is
		// logged and still gives false.
		File dbfolder = userDataPath.resolve("DATABASES").resolve(databaseName).toFile();
		if (!dbfolder.exists()) {
			if (createIfNot) {
				File previous = userDataPath.resolve("_TRANSIENT").toFile();
				if (previous.exists()) {
					try {
						FileUtils.copyDirectory(previous, dbfolder);
					} catch (Throwable t) {
						Rvlog.logger.error(String.format("error copying transient :"));
						Rvlog.logger.error(Rvlog.toString(t));
					}
				} else {
					createDatabaseFromModel(userDataPath, databaseName);
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Unzips the TRANSIENT.zip bundled on the classpath into DATABASES/<databaseName>; false when
	 * the resource is absent or unzipping throws, otherwise whatever ZipUtils.unzipStream reports.
	 */
	private boolean createDatabaseFromModel(Path userDataPath, String databaseName) {
		try {
			InputStream model = getClass().getResourceAsStream("/PROGRAMDATA/RESOURCES/TRANSIENT.zip");
			Path outputFolder = userDataPath.resolve("DATABASES").resolve(databaseName);
			if (model == null) {
				return false;
			}
			return ZipUtils.unzipStream(model, outputFolder);
		} catch (Exception e) {
			Rvlog.logger.error(String.format("error uncompressing database :"));
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Unzips RESOURCES/TRANSIENT.zip from the application data folder into the user path's
	 * transient folder; nothing happens when the archive is absent.
	 */
	private void extractTransientDatabase(String userDataPath) {
		Path transientfolder = Paths.get(userDataPath).resolve(TransientFolder);
		File transientDBinResourcesFile = new File(mySurvey_Config
				.get_APPLICATION_DATAPATH_STRING()
				+ "RESOURCES", "TRANSIENT.zip");
		if (transientDBinResourcesFile.exists()) {
			ZipUtils.unzipFile(transientDBinResourcesFile, transientfolder, false);
		}

	}

	/**
	 * Builds the main window: frame size, status bar, docking frontend with theme, icons, texts
	 * and title factory, the dock roots, every dockable, the split pane and the toolbars.
	 * createDockRoots makes the grids organizePanels fills, and the dockables must exist before
	 * organizePanels places them. Any exception is logged and the method returns with whatever was
	 * built; dedicatedTaskProgression is not read here.
	 */
	public void createDefaultApplicationGUI(@NotNull RvTask task, int dedicatedTaskProgression,
                                            String title) {
		// Nothing is built when the state forbids a GUI; launchGUI makes the same check.
		if(!appState().allowsGUI()){
			return;
		}
		// A null task is replaced by a fresh one so the label and step calls below have a target.
		if (task == null) {
			Rvlog.logger.error("Null task!");
			task = new RvTask();
		}
		try {
			long timeStart = Rvlog.setStartTimeStamp();
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.17"));
			
			// DockController.disableCoreWarning() comes with docking-frames 1.1.2; the served 1.1.1 gives no core warning.
			// The served 1.1.1 keeps its overlays out of the cut-out of heavyweight components (the 3D canvases)
			// through com.sun.awt.AWTUtilities, which newer Java lacks: its public successor does it.
			Workarounds.getDefault().addWorkaround(new Workaround() {
				@Override
				public void markAsGlassPane(Component component) {
					component.setMixingCutoutShape(new Rectangle());
				}

				@Override
				public boolean makeTransparent(Window window) {
					return false;
				}
			});
			
			getFrame().setTitle(title);
	

			Toolkit toolkit = Toolkit.getDefaultToolkit();

			screenSize = toolkit.getScreenSize();

			// setIconSize reads screenSize, so it must follow the assignment above.
			setIconSize();
			// The frame gets 80% of the width and 90% of the height, centred: on a 1920x1080
			// screen fw=1536, fh=972, fx=192, fy=54. createDockRoots may set the bounds or the
			// extended state again.
			int fw = (int) Math.round(screenSize.width * 0.8);
			int fh = (int) Math.round(screenSize.height * 0.9);
			int fx = (screenSize.width - fw) / 2;
			int fy = (screenSize.height - fh) / 2;
			getFrame().setBounds(fx, fy, fw, fh);
			getFrame().setLocation(fx, fy);
			// Navigation speeds from the configuration replace the field defaults before any view
			// is created.
			initNavigationSettings();

			// The status bar needs m_appState, so loadSitePathAndInitAppState must have run first.
			createStatusBar();
			// The frontend wraps a docking controller for the frame; the theme is set before any
			// station or dockable is added.
			mainfrontend = new DockFrontend(getFrame());
			mainfrontend.getController().setTheme(
					new FlatTheme());
			// The served 1.1.1 StackDockStation loses its selection listener when it gets its tab pane
			// with two frames or more in it, as a stored layout builds it: a frame chosen in the tabs'
			// menu is then not focused, and a click on the tab of the frame still focused selects
			// nothing. A stack focuses its front frame at each change of its selection, as that
			// listener does.
			mainfrontend.getController().getRegister().addDockRegisterListener(new DockRegisterAdapter() {
				@Override
				public void dockStationRegistered(DockController controller, DockStation station) {
					if (station instanceof StackDockStation stack)
						stack.getStackComponent().addStackDockComponentListener(new StackDockComponentListener() {
							@Override
							public void selectionChanged(StackDockComponent component) {
								if (stack.getFrontDockable() != null)
									controller.setFocusedDockable(stack.getFrontDockable(), false);
							}

							@Override
							public void tabChanged(StackDockComponent component, Dockable dockable) {
							}
						});
				}
			});

			/*
			 * Mise en place des icones et des textes sur la barre de titre
			 */
			mainfrontend.setShowHideAction(true);

			// Maximize and normalize buttons of split and screen stations get 18-pixel icons and
			// translated tooltips, set at CLIENT priority so they take precedence over the theme's
			// defaults.
			IconManager icons = mainfrontend.getController().getIcons();
			icons.setIconClient("split.maximize", RvIconHelper.setImageIcon(
					"icons/titlebars/s18/", "maximize", 18));
			icons.setIconClient("split.normalize", RvIconHelper.setImageIcon("icons/titlebars/s18/",
					"minimize", 18));
			icons.setIconClient("screen.maximize", RvIconHelper.setImageIcon("icons/titlebars/s18/",
					"maximize", 18));
			icons.setIconClient("screen.normalize", RvIconHelper.setImageIcon(
					"icons/titlebars/s18/", "minimize", 18));
			TextManager texts = mainfrontend.getController().getTexts();
			texts.put(Priority.CLIENT, "split.maximize.tooltip",
					Translation
							.getString("MySurvey_Core.ttc.maximizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "screen.maximize.tooltip",
					Translation
							.getString("MySurvey_Core.ttc.maximizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "split.normalize.tooltip",
					Translation
							.getString("MySurvey_Core.ttc.normalizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "screen.normalize.tooltip",
					Translation
							.getString("MySurvey_Core.ttc.normalizeWindow_tooltip"));
			// Station title and placeholder strategy are controller properties, so they apply to
			// every station it manages.
			mainfrontend.getController().getProperties()
					.set(PropertyKey.DOCK_STATION_TITLE,
							Translation.getString("MySurvey_Core.ttc.25"));
			mainfrontend.getController().getProperties()
					.set(
							PlaceholderStrategy.PLACEHOLDER_STRATEGY,
							new CysaBex_PlaceholderStrategy());
			
			// Titles of dockables shown in split stations are built by DockableTitleFactory.
			DockTitleManager titles = mainfrontend.getController()
					.getDockTitleManager();
			DockTitleVersion version = titles.getVersion("split", null);
			version.setFactory(new DockableTitleFactory(),
					Priority.CLIENT);

			// Creates the two grids and the left and right roots that every step below relies on.
			createDockRoots(task);

			// Side dockables first, so organizePanels finds them; the search panel is always
			// created, which keeps the left list non-empty.
			initializeSitePanel(task);
			initializeGroupPanel(task);
			initializeSearchPanel();
			
			initializeDemoDF();
			initializeClashDF();
			initializeClippingDF();
			initializePropertyPanel(task);

			// Centre dockables: the site level view, then the POV views (after
			// RvPovItem.initSelectors) and the 3D views.
			createTopView(task);
			RvPovItem.initSelectors();
			createDockWindowsPOV(task);
			createDockWindows3D(task);
			
			organizePanels(task);

			// A screen station registered as root "screen" holds dockables detached into their own
			// windows.
			ScreenDockStation screen = new ScreenDockStation(
					mainfrontend.getOwner());
			mainfrontend.addRoot("screen", screen);
			screen.setShowing(true);

			// rootLeft and rootRight become the two sides of a horizontal split; resize weight 0
			// gives any extra width to the right side, and the divider starts at
			// defaultLeftPanelWidth (350 pixels without a touch screen).
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, rootLeft,
					rootRight);
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			splitPane.setResizeWeight(0.0);
			splitPane.setDividerLocation(defaultLeftPanelWidth());
			splitPane.setEnabled(true);
			getFrame().getContentPane().add(splitPane, BorderLayout.CENTER);
			// Toolbars go into the frame's north area, after the split pane has been placed in the
			// centre.
			createMainToolbar(task);

			// On a touch screen every stage of a drag is cancelled, so docks cannot be moved;
			// elsewhere a drag starting on a POV view is cancelled while one of its child panels
			// has focus.
			mainfrontend.getController().getRelocator()
			.addVetoableDockRelocatorListener(new VetoableDockRelocatorListener() {
						public void canceled(DockRelocatorEvent event) {
						}

						public void dragged(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void dragging(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void dropped(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void dropping(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void grabbed(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
						}

						public void grabbing(DockRelocatorEvent event) {
							if (Feature.TOUCH_SCREEN.isAvailable()) {
								event.cancel();
							}
							Dockable dc = event.getDockable();
							if (event.getDockable() instanceof DF_PovView) {
								RvPanelPointOfView rvpanel = ((DF_PovView)dc).panel();
								if (rvpanel.isChildPanelFocused()) {
									event.cancel();
								}
							}
						}

						public void searched(DockRelocatorEvent event) {
						}
					});

			Rvlog.doStamp("Dockable created", timeStart);

			timeStart = Rvlog.setStartTimeStamp();
			Rvlog.logger.info("Assigning an empty DE");

			Rvlog.logger.info("Assigning root node to sitelevel view");
			// Shows the site root in the site level view, when that view exists.
			if (m_dfSiteNode != null)
				m_dfSiteNode.getSiteNodeContainer().goToSiteLevel(null, null, null,
					true);

			// Closes this stage's share of progress before the final label is set.
			task.step(null);
			task.setLabelText(Translation
					.getString("MySurvey_Core.ttc.36"));
		} catch (Exception e) {
			Rvlog.logger.error("error in creatingDefaultApplication : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * The toolbar panel and its horizontal box are built once and added to the frame's NORTH area;
	 * each later call only rebuilds the toolbars inside it.
	 */
	private void createMainToolbar(@Nullable RvTask task) {
		if (task != null)
			task.setLabelText(Translation
					.getString("MySurvey_Core.ttc.34"));

				if (getToolBarsPanel() == null) {
			m_pnlToolbars = new MainToolbarPanel(this);

			m_toolsPaneSplitter = Box.createHorizontalBox();
			((Box) m_toolsPaneSplitter).setAlignmentY(Component.TOP_ALIGNMENT);
			m_toolsPaneSplitter.add(getToolBarsPanel());
			getFrame().getContentPane().add(m_toolsPaneSplitter,
					BorderLayout.NORTH);

			getToolBarsPanel().splitPaneInitializeComponents();
			// The panel is bound to the main project of type RvProject.
			getToolBarsPanel().setProject(RvProjectManager.getCurrent().getMainProject(RvProject.class));

		}

		getToolBarsPanel().createToolbars();
	}

	/**
	 * Places the dockables into the two grids. Every left dock takes the same cell (0,0,1,3), so
	 * they share one stack. POV view i takes column i of row 0, every 3D view the cell (0,1) and
	 * the site level view (1,1): with two POV views and one 3D view the centre shows POV 1 and POV
	 * 2 above the 3D view and the site map.
	 */
	private void organizePanels(RvTask task) {
		List<DF_Background> docks = new ArrayList<DF_Background>();
		if(RvAppState.SETTING_WITH_SITE_TREE_PANEL )
    		docks.add(m_dfTreeSite);
		if(RvAppState.SETTING_WITH_GROUP_TREE_PANEL )
			docks.add(m_dfTreeGroup);

    	// Module docks exist only when their feature allowed them to be built, hence the null
    	// checks.
    	if(m_dfSearch != null)
    		docks.add(m_dfSearch);
    	if(m_dfDemolition != null)
    		docks.add(m_dfDemolition);

    	if(m_dfClipping != null)
    		docks.add(m_dfClipping);
    	
    	if(m_dfClash != null)
    		docks.add(m_dfClash);

    	if(RvAppState.SETTING_WITH_PROPERTY_PANEL )
    		docks.add(m_dfPropertyView);

    	for(DF_Background d:docks) {
    		addLeftDock(d);
    	}
    	// docks is never empty here because initializeSearchPanel always creates m_dfSearch; the
    	// first element, the site tree when enabled, becomes the selected tab.
    	m_leftAreaDockGrid.setSelected(0,0,1,3,docks.get(0));


    	// Null slots are skipped, though createDockWindowsPOV fills every one.
    	if(df_PovViews != null) {
      		for(int i=0;i<df_PovViews.length;i++) {
      			if(df_PovViews[i] != null)
      				m_centerAreaDockGrid.addDockable(i, 0, 1, 1, df_PovViews[i]);
      		}
    	}


    	if(getViews3D() != null) {
    		for(int i=0;i<getViews3D().length;i++) {
        		m_centerAreaDockGrid.addDockable(0,1,1,1,getView3D(i));
    		}
    	}


    	if(m_dfSiteNode != null)
    		m_centerAreaDockGrid.addDockable(1,1,1,1,m_dfSiteNode);
	}

	/**
	 * Applies the saved full screen mode (maximized both, horizontally or vertically); otherwise
	 * sizes the frame to 80% of the default screen, centred horizontally and placed a quarter of
	 * the spare height from the top: 1920x1080 gives 1536x864 at (192, 54). Then creates the empty
	 * grids and the two split roots, registered in the frontend as "split" (centre) and "list"
	 * (left).
	 */
	protected void createDockRoots(@NotNull RvTask task) {
		task.setLabelText(Translation
				.getString("MySurvey_Core.ttc.33"));

		/**
		 * handling window size and extended mode, maximized or simple maximized
		 * if fullscreen force, set it, else get screenWidth, and compute
		 * preference, default, it is 80%
		 */
		if (mySurvey_Config != null && mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_BOTH) {
			getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else if (mySurvey_Config != null
				&& mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_HORIZ) {
			getFrame().setExtendedState(JFrame.MAXIMIZED_HORIZ);
		} else if (mySurvey_Config != null
				&& mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_VERT) {
			getFrame().setExtendedState(JFrame.MAXIMIZED_VERT);
		} else {

			GraphicsDevice gd = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int width = gd.getDisplayMode().getWidth();
			int height = gd.getDisplayMode().getHeight();
			int frameWidth = (int) (width * 0.8);
			int frameHeight = (int) (height * 0.8);
			int xmargin = (width - frameWidth) / 2;
			int ymargin = (height - frameHeight) / 4;
			getFrame().setBounds(xmargin, ymargin, frameWidth, frameHeight);
		}
		/**
		 * creating Center Top Area Dockable
		 */
		m_centerAreaDockGrid = new SplitDockGrid();
		
		// The centre root starts from the still empty centre grid; organizePanels adds to that
		// grid afterwards.
		rootRight = new SplitDockStation();
		rootRight.dropTree(m_centerAreaDockGrid.toTree());
		mainfrontend.addRoot("split", rootRight);
		
				/**
		 * creating Left Area Dockable.
		 */
		
		m_leftAreaDockGrid = new SplitDockGrid();

		// The left root starts the same way from the left grid.
		rootLeft = new SplitDockStation();
		rootLeft.setSideSnapSize(50f);
		rootLeft.dropTree(m_leftAreaDockGrid.toTree());
		mainfrontend.addRoot("list", rootLeft);		

	}

	/**
	 * Every left dock goes into the same cell, so they stack; must run after createDockRoots.
	 */
	protected void addLeftDock(@NotNull DF_Background d) {
		m_leftAreaDockGrid.addDockable(0,0,1,3, d);
	}

    //---------------------------------------------------------------------------
    private void createTopView(RvTask task) {
    	//IF set to single pane, doesn't create the top view docker.
    	if ( !RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW && RvGraphicalSettings.SETTING_WITH_TOPVIEW ) {
	  		task.setLabelText( Translation.getString( "MySurvey_Core.ttc.29" ) ) ;
	  		Rvlog.logger.info("--> Site level <--");
	  		// Placeholder path that names the site level view in the stored layout.
	  		String sPlaceholder = "sitelevelview";
	  		try {
	  			m_dfSiteNode = new DF_SiteLevelView(this, new bibliothek.util.Path(sPlaceholder) );
	  			// The state builds the site node container on request; an exception here is only
	  			// logged.
	  			RvSiteNodeContainer siteNodeContainer = (RvSiteNodeContainer) m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_SITE_LEVEL_VIEW_PANEL, null);
	  			m_dfSiteNode.setSiteNodeContainer(siteNodeContainer);
	  		} catch (Exception e) {
	  			Rvlog.logger.error("! Error in creating the SiteLevel Component / " + e.getMessage());
	  		}
	  		mainfrontend.addDockable( sPlaceholder , m_dfSiteNode);
	  		// Not hideable, so the frontend adds no hide button to the dock's title.
	  		mainfrontend.setHideable( m_dfSiteNode, false);
    		}
    	  
    	// The task steps whether or not the view was created, keeping the number of steps fixed.
    	task.step(null);
    	}
 //---------------------------------------------------------------------------
    private void initializePropertyPanel(RvTask task) {
  	  //Property DF
        if ( RvAppState.SETTING_WITH_PROPERTY_PANEL) {
      	  task.setLabelText( Translation.getString("MySurvey_Core.ttc.28")) ;
      	  Rvlog.logger.info("--> Properties view <--");
      	  // Built even on a touch screen, where it is not registered with the frontend;
      	  // organizePanels still places it.
      	  m_dfPropertyView = new DF_PropertyView(this, "propertyComponent" );
      	  m_dfPropertyView.setView(m_appState.propertyComponent());
      	  if ( !Feature.TOUCH_SCREEN.isAvailable() ) {
      		mainfrontend.addDockable( "propertyComponent" , m_dfPropertyView);
      		mainfrontend.setHideable( m_dfPropertyView, false);
      	  }
        }
        task.step(null);
    }
  //---------------------------------------------------------------------------
    private void initializeDemoDF() {
        {
            Rvlog.logger.info("--> Demolition DF <--");
            //exit if not demolition feature
            if (!Feature.DEMOL_EDIT.isAvailable()) return;

            String sPath = "demolition";
            // The demolition dock receives the LORRANIX settings read during start-up.
            m_dfDemolition = new DF_Demolition(this, new bibliothek.util.Path(sPath), m_paramManager_LORRANIX);
            mainfrontend.addDockable( sPath , m_dfDemolition);
            mainfrontend.setHideable( m_dfDemolition, false);
        }
    }
    //---------------------------------------------------------------------------
    private void initializeClashDF(){
        Rvlog.logger.info("--> Clash DF <--");

        //exit if not collision feature
        if ( !Feature.COLLISION.isAvailable()) return;

        String sPath = "clash";
        // The clash dock receives the clash settings read during start-up.
        m_dfClash = new DFClash(this, new bibliothek.util.Path(sPath), m_paramManager_Clash);
        mainfrontend.addDockable( sPath , m_dfClash);
        mainfrontend.setHideable( m_dfClash, false);
    }
  //---------------------------------------------------------------------------
    private void initializeClippingDF(){
        Rvlog.logger.info("--> Clipping DF <--");
        //exit if not DebugMode feature
        if ( !Feature.DebugMode.isAvailable() && !RvDebug.isDevelopmentEnvironment()) return;

        String sPath = "clipping";
        // Only built in debug mode or in a development environment; it gets the same LORRANIX
        // settings as the demolition dock.
        m_dfClipping = new DF_Clipping(this, new bibliothek.util.Path(sPath), m_paramManager_LORRANIX);
        mainfrontend.addDockable( sPath , m_dfClipping);
        mainfrontend.setHideable( m_dfClipping, false);
    }
    
  //---------------------------------------------------------------------------
    private void initializeGroupPanel(RvTask task) {
  	  //Group treeview DF
        if ( RvAppState.SETTING_WITH_GROUP_TREE_PANEL)   {
      	  task.setLabelText(Translation.getString("MySurvey_Core.ttc.27") );
      	  Rvlog.logger.info( "--> Group Treeview <--" );
      	  String s = "groupbrowser";
      	  m_dfTreeGroup = new DF_TreeGroupView(this, new bibliothek.util.Path(s) );
      	  // On a touch screen the group tree is built but not registered with the frontend.
      	  if ( !Feature.TOUCH_SCREEN.isAvailable() ) {
      		  //Docking Frames: DF_TreeGroupView
      		  mainfrontend.addDockable( s, m_dfTreeGroup );
      		  mainfrontend.setHideable( m_dfTreeGroup, false);
      	  }
        }
  		task.step( null );
    }
    
  //---------------------------------------------------------------------------
    private void initializeSearchPanel() {
  	  //Search DF, created before organizePanels places the left docks
  	  Rvlog.logger.info( "--> Search panel <--" );
	  String sPath = "searchbrowser";
	  // Always created, whatever the features; this is what keeps the left dock list non-empty.
	  m_dfSearch = new DF_Search(this, new bibliothek.util.Path(sPath) );
	  mainfrontend.addDockable( sPath, m_dfSearch );
	  mainfrontend.setHideable( m_dfSearch, false);
    }
    
  //---------------------------------------------------------------------------
    private void initializeSitePanel(RvTask task) {
  	  //Site treeview DF
        if ( RvAppState.SETTING_WITH_SITE_TREE_PANEL)      {
      	  task.setLabelText( Translation.getString("MySurvey_Core.ttc.26") );
      	  Rvlog.logger.info( "--> Site Treeview <--" ) ;
            String s = "sitebrowser";
            //Docking Frames: DF_SiteTreeview
            m_dfTreeSite = new DF_TreeSiteView(this, new bibliothek.util.Path(s) );
            // Registered with the frontend and not hideable.
            mainfrontend.addDockable( s, m_dfTreeSite );
            mainfrontend.setHideable( m_dfTreeSite, false);
        }
        task.step(null);
    }
  //---------------------------------------------------------------------------
    private void createStatusBar() {
  	  try {
			// The status panel reads the state, so it needs m_appState.
			statusPanel = new MainStatusPanel(m_appState);
			statusPanel.setBorder(null);
			// On a touch screen the status bar is built but neither added to the frame nor
			// visible, so postLaunch can still wire its fields.
			if (!Feature.TOUCH_SCREEN.isAvailable()) {
				getFrame().add(statusPanel, BorderLayout.SOUTH);   
			}
		    RvProgressBar mainProgressBar = statusPanel.get_TasksPanel().getprogressBar();
	        // The main progress bar starts with its parts hidden.
	        mainProgressBar.setMyComponentsVisible(false);
	        statusPanel.setVisible(!Feature.TOUCH_SCREEN.isAvailable());
		}
		catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
    }
  //---------------------------------------------------------------------------
    private int defaultLeftPanelWidth() {
    	// 350 pixels, or a setting of its own for touch screens.
    	return Feature.TOUCH_SCREEN.isAvailable()
    			? RvGraphicalSettings.TOUCH_PANEL_LEFT_PANEL_WIDTH
    			: 350;
    }
    
    /**
     * Copies navigation settings from the configuration; a null mode or a zero speed or height
     * means unset and keeps the current value, while both invert flags are always copied.
     */
    public void initNavigationSettings() {
        if (RvConfiguration.get_MOUSEROTATIONMODE() != null) {
          ManipulatorStatic.setModePOVS (RvConfiguration.get_MOUSEROTATIONMODE() );
        }
        if (RvConfiguration.get_MOUSEROTATIONSPEED() != 0) {
      	  ManipulatorStatic.setSpeedPOV ( RvConfiguration.get_MOUSEROTATIONSPEED() ) ;
        }
        if (RvConfiguration.get_MOUSEROTATIONSPEEDIN3D() != 0) {
      	  ManipulatorFirstPerson.setSpeed3D( RvConfiguration.get_MOUSEROTATIONSPEEDIN3D() ) ;
        }
        if (RvConfiguration.get_LINEARSPEED3D() != 0) {
      	  ManipulatorStatic.setLinearSpeed3D( RvConfiguration.get_LINEARSPEED3D() ) ;
        }
        if (RvConfiguration.get_MOUSEZOOMSPEED() != 0) { 
      	  m_mouseZoomSpeed = RvConfiguration.get_MOUSEZOOMSPEED() ;
        }
        if (RvConfiguration.get_MOUSEZOOMSPEEDIN3D() != 0) { 
      	  m_mouseZoomSpeedIn3D = RvConfiguration.get_MOUSEZOOMSPEEDIN3D();
        }
        if (RvConfiguration.getHeightHuman() != 0) {
      	  m_fHeightHuman = RvConfiguration.getHeightHuman();
        	}
        
        m_mouseZoomControlInvert = RvConfiguration.get_MOUSEZOOMCONTROLINVERT() ;
        m_mouseZoomControlInvertIn3D = RvConfiguration.get_MOUSEZOOMCONTROLINVERTIN3D();
      }
  //---------------------------------------------------------------------------
    private void setIconSize() {
  	  //Icons size
      int iconSize=0;
      // A non-zero user icon size wins; otherwise the screen width decides: below 1200 gives 16,
      // above 2500 gives 48, and 1200 to 2500 inclusive gives 32 (1920 gives 32, 2560 gives 48).
      if (RvConfiguration.get_USERICONSIZE() != 0) {
    	  iconSize = RvConfiguration.get_USERICONSIZE() ;
      }
      else if ( screenSize.width < screenWidthLittle)   {
    	  iconSize =  16 ;
      }
      else if ( screenSize.width > screenWidthHuge)   {
  	    iconSize =  48 ;
      }
      else { iconSize = 32;
      }
  	  setCurrentIconSize(iconSize);    
    }
 //---------------------------------------------------------------------------
    private void createDockWindowsPOV(RvTask task) {
  	  //Point of view windows (panoramic views)
        int panoCount = (Integer) m_appState.configurationManager().getConfigurationItem("VIEW NUMBER");
 	  	//- If single view mode, no second view allowed or touch screen, only create the first docker
 	  	if ( RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW
 	  			|| !m_appState.canDisplaySecondPovView()
 	  			|| Feature.TOUCH_SCREEN.isAvailable() ) {
 	  		// Single-view mode, a state that cannot show a second view, or a touch screen limit
 	  		// the POV views to one, whatever VIEW NUMBER says.
 	  		panoCount = 1;
     	}  	
    	String viewname = "";
    	String viewstringRGB ="";
        // The array has exactly one slot per view built below, and each slot gets filled.
        df_PovViews = new DF_PovView[panoCount];
        for (int viewIndex = 0; viewIndex < panoCount; viewIndex++) {
        	// Views are numbered from 1 in configuration keys and dockable ids ("VIEW 1",
        	// "povview1") and indexed from 0 in the array.
        	int viewNumber = viewIndex + 1;

            String viewNumberString = String.valueOf(viewNumber);
	      	final String pattern = Translation.getString("MySurvey_Core.ttc.panoViewCreation");
	      	task.setLabelText(MessageFormat.format(pattern, viewNumberString));

      	    Rvlog.logger.info(MessageFormat.format("--> Panoramic view {0} <--", viewNumber));
      	    
      	    // Prefix of every configuration key for this view, such as "VIEW 1 NAME" and "VIEW 1
      	    // COLOR".
      	    String viewNumberNameID = "VIEW " + viewNumberString;

      	    df_PovViews[viewIndex] = new DF_PovView(this, viewNumber, viewNumberNameID);

      	    //Point of View Rendering
      	    RvPanelPointOfView pane = (RvPanelPointOfView)m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_POV_WINDOW_PANEL, null);

      	    //Build complementary information
      	    pane.setCustomId(viewIndex);
      	    // The custom id is the 0-based index.
      	    pane.setMinimumSize(new Dimension(20, 20));
      	    // The raw NAME value becomes the panel key, used in the icon keys below, while its
      	    // translation under System.PanoView.<name> becomes the shown name.
      	    viewname = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " NAME");
      	    pane.setCustomKey(viewname);
      	    viewname = Translation.getString("System.PanoView." + viewname);
      	    viewstringRGB = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " COLOR");
      	    // COLOR must hold three decimal parts split by single spaces, e.g. "255 128 0" gives
      	    // Color(255,128,0); a missing part or a non-number throws, and Color rejects values
      	    // above 255.
      	    String[] tmpSplit = viewstringRGB.split(" ");
      	    int cR = Integer.parseUnsignedInt(tmpSplit[0].trim());
      	    int cG = Integer.parseUnsignedInt(tmpSplit[1].trim());
      	    int cB = Integer.parseUnsignedInt(tmpSplit[2].trim());

      	    Color viewColor = new Color(cR, cG, cB);
      	    pane.setCustomColor(viewColor);
              pane.setCustomName(viewname);

			// REPLACE PICS depending on POV
			String unselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " ICON DISPLAY SCAN");
			if (unselectedIconScan == null) {
			    // if there is no <mod>_ICON_DISPLAY_SCAN, we try to fallback to <mod>_ICON_DISPLAY
			    unselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " ICON DISPLAY");
			}
			
			String hiddenunselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem( viewNumberNameID + " ICON HIDDEN SCAN");
			if (hiddenunselectedIconScan == null) {
			    // if there is no <mod>_ICON_HIDDEN_SCAN, we try to fallback to <mod>_ICON_HIDDEN
			    hiddenunselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem( viewNumberNameID + " ICON HIDDEN");
			}
			
			// UHD icons have no fallback; the SCANUHD pair below falls back to the scan icons
			// chosen above.
			String unselectedIconUhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " ICON DISPLAY UHD");
			String hiddenunselectedIconUhd = (String) m_appState.configurationManager().getConfigurationItem( viewNumberNameID + " ICON HIDDEN UHD");
			String unselectedIconScanuhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " ICON DISPLAY " + RvPovItemHelper.displayScanUhdPrefix);
			String hiddenunselectedIconScanuhd = (String) m_appState.configurationManager().getConfigurationItem( viewNumberNameID + " ICON HIDDEN " + RvPovItemHelper.displayScanUhdPrefix);
			
			if (unselectedIconScanuhd == null) unselectedIconScanuhd = unselectedIconScan;
			if (hiddenunselectedIconScanuhd == null) hiddenunselectedIconScanuhd = hiddenunselectedIconScan;
			
			// Official POIs reuse the scan icons. Keys end with the view's key, as the stations'
			// appearances ask for them (RvPovItemHelper).
			String[][] correspondances = {
				{ "SCAN UNSELECTED " + pane.customKey(), unselectedIconScan },
				{ "SCAN HIDDEN UNSELECTED " + pane.customKey(), hiddenunselectedIconScan },
				{ "POI OFFICIAL UNSELECTED " + pane.customKey(), unselectedIconScan },
				{ "POI OFFICIAL HIDDEN UNSELECTED " + pane.customKey(), hiddenunselectedIconScan },
				{ "UHD UNSELECTED " + pane.customKey(), unselectedIconUhd },
				{ "UHD HIDDEN UNSELECTED " + pane.customKey(), hiddenunselectedIconUhd },
				{ "SCANUHD UNSELECTED " + pane.customKey(), unselectedIconScanuhd },
				{ "SCANUHD HIDDEN UNSELECTED " + pane.customKey(), hiddenunselectedIconScanuhd },
			};
			
			// Each key gets the texture from its file; a null file is skipped, so no texture is
			// set for that key.
			for (int keyIndex = 0; keyIndex < correspondances.length; keyIndex++) {
			    String key = correspondances[keyIndex][0];
			    String file = correspondances[keyIndex][1];
			    if (file == null) continue;
			    RvAppState appState = m_appState;
			    RvPovItem.setEyeIconTexture(key, Paths.get(file), appState);
			}

      	    //DF
      	    df_PovViews[viewIndex].setView(pane);
      	    // The dockable ids povview1, povview2 and so on are the keys under which the frontend
      	    // stores these views in its layout.
      	    mainfrontend.addDockable( "povview" + viewNumberString , df_PovViews[viewIndex]);
      	    mainfrontend.setHideable( df_PovViews[viewIndex], false);
      	    // Only the first POV view gets the close action guard, and not on a touch screen.
      	    if (viewIndex == 0) {
				if (!Feature.TOUCH_SCREEN.isAvailable()) mainfrontend.getController().addActionGuard(new DF_PovView_CloseAction(df_PovViews[viewIndex], m_appState));
      	    }
        }
        task.step(null);	
    }
    
    //---------------------------------------------------------------------------
    private void createDockWindows3D(RvTask task) {
    	task.setLabelText(Translation.getString("MySurvey_Core.ttc.32"));
        Rvlog.logger.info("--> Panoramic view 3D <--");

        // One 3D view is defined; the four arrays are parallel, so index i of each describes the
        // same view.
        String[] df3Dviewsunique_id = new String[] {"MAIN_3D_VIEW"};
        String[] df3Dviewsnames = new String[] {RvTranslation.getString("DF_3DView.ttc.mainView3D")};
        String[] df3Dviewspaths = new String[] { "View3D" };
        String[] df3Dviewsdockableids = new String[] {"DF_3Dview"};
        int viewnumber3D = df3Dviewsunique_id.length;
        // A state that cannot show a 3D panel gets an empty array but still the toolbar button;
        // single-view mode or a setting without 3D view also get an empty array and return before
        // the button is made.
        if (!m_appState.canDisplay3DPanel())  {
        	viewnumber3D = 0;
        }
        
        if ( RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW
                || !RvGraphicalSettings.SETTING_WITH_3DVIEW)
        {
            df_3DViews = new DF_3DView[0];
            task.step(null);
            return;
        }

        // This method always leaves df_3DViews non-null, so callers can loop over getViews3D()
        // once it has run.
        df_3DViews = new DF_3DView[viewnumber3D];
        for( int i=0; i<viewnumber3D; i++) {
            final DF_3DView view = new DF_3DView(this, df3Dviewsunique_id[i],  df3Dviewsnames[i], i, df3Dviewspaths[i]);
            mainfrontend.addDockable( df3Dviewsdockableids[i], view );
            mainfrontend.setHideable( view, false);
            setView3D(view, i);
        }

  	  	// Create the ToolButton and associated behaviors
        createToolBarIconButton3DView();

        task.step(null);
    }

    /**
     * True when the left side of the split has zero width.
     */
    private boolean isSplitPaneExpanded() {
        return splitPane.getLeftComponent().getWidth() == 0;
    }

    /**
     * Reads TASK and DEDICATED TASK PROGRESSION (an Integer) from mgr, gives half of the
     * progression to adjustGUItoCurrentUserContext, then launches the GUI and lets the state run
     * its LAUNCH_GUI after-actions. Returns false when the task is null or the adjustment fails; a
     * progression of 20 gives the adjustment (int)(0.5 × 20) = 10 points.
     */
    public boolean setUserContextAndLaunch(final RvConfigurationManager mgr, IRvProject mainProject) {
        RvTask task       = (RvTask)mgr.getConfigurationItem("TASK");
        int    dedicatedTaskProgression = (int) mgr.getConfigurationItem("DEDICATED TASK PROGRESSION");
        
        float progressSlotDedicatedToGUIAdjustment = 0 ;
        float progressSlotDedicatedToGUILaunch     = 0 ;
		{
			int taskProgressAtTheBeginningOfTheProcess = 0 ;
  	  		if ( task != null )  {
				taskProgressAtTheBeginningOfTheProcess = task.getTaskProgress();
				// The task's starting progress is also copied into the deprecated public fields.
				taskProgressSoFar = taskProgressAtTheBeginningOfTheProcess ;
					deltaTaskProgress = ( dedicatedTaskProgression ) ;
					
					{ 
						progressSlotDedicatedToGUIAdjustment = 0.5f ;
						progressSlotDedicatedToGUILaunch     = 0.5f ;
					}				
					taskProgressSoFarFloat = (float) (taskProgressSoFar) ;
					
					if ( !adjustGUItoCurrentUserContext(task, (int)(progressSlotDedicatedToGUIAdjustment * (float) dedicatedTaskProgression ), mainProject) ) {
						return(false);
					}
				// The adjustment is finished before launchGUI schedules the final GUI steps.
				task.step(null) ; // adjusting the GUI done
				launchGUI(mainProject);
						
				// The state receives the same manager for its after-actions.
				m_appState.performAfterAction(RvAppState.OperationType.LAUNCH_GUI, mgr);
				
			}
	  		else {			
	  			Rvlog.logger.error("[CORE] Task is null and should not be!");
	  			return false;
	  		}
		}

        return true;
      }

    // M E M B E R S


    // V A R I A B L E S


    // M E T H O D S

    /**
     * Load the front-end file corresponding to a user
     * @param fullPathToFile : The path of the front-end
     * @param task the running task, might be null
     * @param dedicatedTaskProgression
     */
    private void loadFrontEnd (Path fullPathToFile, RvTask task, int dedicatedTaskProgression)
    {
        // Progress starts from the task's current percent; with no task it is neither read nor
        // set.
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
            // An empty result (missing or unreadable file) leaves the current layout untouched,
            // because the old settings are deleted only once content has been read.
            StringBuilder frontendData = ReadFrontendConfigFile(fullPathToFile);
            if (!RvUtil.isNullOrEmpty(frontendData))
            {
                try
                {
                    //Reading with mainfrontend
                    // Deletion of the current layout
                    Set<String> layouts = mainfrontend.getSettings();
                    // Every stored setting is deleted first; the key set is copied to an array so
                    // it is not changed while being walked.
                    for(String key : layouts.toArray (new String[layouts.size()]))
                        mainfrontend.delete(key);

                    // Recuperation of the new one
                    if ( SwingUtilities.isEventDispatchThread() ){
                        // Reading the layout changes Swing components, so it happens on the event
                        // dispatch thread; from another thread the call waits for it there, and
                        // errors inside are only logged.
                        XElement xroot = XIO.read(frontendData);
                        mainfrontend.readXML(xroot);
                    }
                    else{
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

        // Adds the dedicated share once the layout is read: at 40% with 10 dedicated the task goes
        // to 50%; with 0 nothing is set.
        if (task != null)
        {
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
        // Lines are joined without separators. A missing file or a read error is logged and what
        // was read so far, possibly nothing, is returned; any other throwable is rethrown through
        // rethrow$ without wrapping.
        try
        {
            Rvlog.logger.info (new StringBuilder ("Reading ").append (fullPathToFile.toString ()).toString ());

            StringBuilder content = new StringBuilder ();
            try (BufferedReader reader = new BufferedReader (new FileReader (fullPathToFile.toFile ())))
            {
                reader.lines().forEach (content::append);
            }
            catch (FileNotFoundException e)
            {
                Rvlog.logger.error(new StringBuilder("Error in loading the front end ").append(fullPathToFile.toString()).append(" : file doesn't exist").toString());
            }
            catch (IOException e)
                {
                        Rvlog.logger.error(new StringBuilder("Error in loading the front end : \n").append(Rvlog.toString(e)).toString());
                }
            return content;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Adjusts the GUI to the current user: front-end layout, settings, subscriptions, projects and attached files.
     */
    private boolean adjustGUItoCurrentUserContext(RvTask task, int dedicatedTaskProgression, IRvProject project)
    {
        // Shares of the caller's slot: 35% for the frontend and 60% for the projects; with 10
        // points the frontend gets 3 and the projects 6, both truncated.
        var progressSlotDedicatedToLoadFrontEnd = 0.35F;
        var progressSlotDedicatedToLoadProjects = 0.6F;
        var progressSlotDedicatedToReadXML      = 0.05F;

        task.setLabelText(Translation.getString("MySurvey_Core.ttc.37"));

        long timeStart = Rvlog.setStartTimeStamp();

        // User Dir
        Path rootDir = mySurvey_Config.get_COMPUTED_USER_PATH(project, false);

        //----- Load Front End
        Rvlog.logger.info(("root dir (User path) = " + rootDir));

        // Locators of the POV views are closed before a layout is loaded.
        if(df_PovViews != null) for(DF_PovView locator : df_PovViews) if(locator != null) locator.closeLocator();
        loadFrontend(rootDir, task, (int)(progressSlotDedicatedToLoadFrontEnd * dedicatedTaskProgression), timeStart);


        String deDirectorySuffix = getFilenameManager().getString("DE_DIRECTORY", "DE");
        Path deFolder = rootDir.resolve(deDirectorySuffix);
        // The only failure path: without a DE folder under the user path the method returns false
        // and setUserContextAndLaunch stops before launching the GUI.
        if(!RvUtilFile.ensureFolderExists(deFolder))
        {
            Rvlog.logger.error(MessageFormat.format("[FATAL] le dossier de DE à {0} n'a pas pu être créé",deFolder.toString()));
            return false;
        }

        // Display distance threshold
        task.setLabelText(Translation.getString("MySurvey_Core.ttc.40"));

        try {
            // STATION DISPLAY DISTANCE THRESHOLD must be a Double; this and the mouse settings sit
            // in a catch-all so a failure is only logged and the adjustment goes on.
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
        // First run for a user: with no app.xml the site level view is shown and, when saving in a
        // database is allowed, a fresh app.xml is written from the current state.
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
        // Subscriptions from Subscriptions.conf are read before the share folder is watched and
        // before the projects load; beforeLoadingProjects receives them.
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
            // Only scheduled here; the file is read once the state is ready.
            scheduleReadXML(appXmlFullPath);
        }

        // --- Load projects
        SubscriptionsManager subManager = RvAppState.getCurrent().getSubscriptionMan();

        subManager.beforeLoadingProjects(subsFromConf); // known subscriptions from the configuration file

        RvProjectManager projectManager = RvProjectManager.getCurrent();
        projectManager.setUserName(mySurvey_Config.get_USER_NAME());
        // Projects load according to their initial states with 60% of the slot; whenProjectsLoaded
        // is then called on the subscription manager.
        projectManager.loadProjectsAccordingToInitialStates(task, (int)(progressSlotDedicatedToLoadProjects * dedicatedTaskProgression), true);

        subManager.whenProjectsLoaded();

        Rvlog.doStamp("app.xml loaded", timeStart);

        task.setLabelText(Translation.getString("MySurvey_Core.ttc.loadingattachedFiles"));

        // Clashable elements and trajectories come from JSON files in the project's DE folder; a
        // missing file is only logged.
        loadClashableObjects(project);

        loadTrajectoryObjects(project);

        return true;
    }

    /**
     * Uses the user's frontend.xml from the given folder when the ReadUserFrontend feature is on
     * and the file exists; every other case loads the default layout through resetWindowsLayout,
     * which also sets the views and docks afterwards.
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
        // Reads <DE folder>/ClashableElements.json, a JSON array of objects. A read error leaves
        // data null and is then logged as an empty file.
        StringBuilder userDEFolder = new StringBuilder(project.getDE().DEDirectory());
        String fileName = userDEFolder.append(File.separator).append("ClashableElements.json").toString();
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

        if (data == null) {
            Rvlog.logger.error("[LOAD CLASHABLE OBJECTS] File {} is empty!", fileName);
            return;
        }

        // The cast expects a top-level array; another top-level shape throws ClassCastException
        // here.
        List<Map<String,Object>> listOfMaps = (List<Map<String,Object>>) data;

        List<ClashDEElement> clashElements = new ArrayList<>();
        for(Map<String,Object> map : listOfMaps) {
            clashElements.add(new ClashDEElement(map, project));
        }

        // Every element is built before any is added, so a failing constructor leaves
        // RvClashManager unchanged; each is added with the flag false.
        clashElements.forEach(clashElem -> RvClashManager.getInstance().addClashElement(clashElem, false));
    }

    private static void loadTrajectoryObjects(@NotNull IRvProject project) {
        // Reads TrajectoryObjects.json into SaveData and hands its list to the shared
        // TrajectoryBrowser; any exception is logged by its message.
        StringBuilder userDEFolder = new StringBuilder(project.getDE().DEDirectory());
        String fileName = userDEFolder.append(File.separator).append("TrajectoryObjects.json").toString();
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

        // Touch screens use pupitre_frontend.xml, others default_frontend.xml, both from the
        // application data folder.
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

    /**
     * Runs once the state is ready. The menu bar is built on the event dispatch thread and waited
     * for, because applyLicenseFeatures below needs its items; SwingUtilities.invokeAndWait throws
     * an Error when called on that thread, so this must run on another one.
     */
    private void finalizeGUI(IRvProject mainProject)
    {
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> createAndSetMenuBar());
        } catch (InvocationTargetException | InterruptedException e) {
            Rvlog.logger.warn(Rvlog.toString(e));
        }

        //Vérification du niveau de licence de l'application
        Rvlog.logger.info("--> apply features <--");
        applyLicenseFeatures();

        Rvlog.logger.info("--> update toolbar <--");
        // Null refreshes the toolbar buttons without naming an action.
        updateButtons(null);

        // Module docks refresh their structures only when they were built.
        if(m_dfDemolition != null) m_dfDemolition.updateStructures();
        if(m_dfClipping != null)   m_dfClipping.updateStructures();
        if(m_dfClash != null)      m_dfClash.updateStructures();

        //Demolition manager
        initDemolitionMan();

        // Redimension full screen
        boolean isTouchScreen = Feature.TOUCH_SCREEN.isAvailable();
        // Full screen is used on a touch screen or when forced; the menu bar is hidden only on a
        // touch screen.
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

            // The frame is shown and brought to front only here, on the event dispatch thread;
            // postLaunch follows in the same queued task.
            getFrame().setVisible(true);
            getFrame().toFront();

            //Display time consumed
            Rvlog.doStamp("postLaunch ", Rvlog.s_timeAt_Applicationstart);

            postLaunch();
        });
    }

    /**
     * Must run after createStatusBar, since its panels are wired into the state here.
     */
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

        // Only the site map in ortho mode, and only key plans that have a site level panel, are
        // told that display parameters changed.
        RvSiteNodeContainer siteNodeContainer = RvUtil.defaultIfNull(m_dfSiteNode, DF_SiteLevelView::getSiteNodeContainer, null);
        if (siteNodeContainer != null && siteNodeContainer.isOrtho())
            siteNodeContainer.panelOrtho().acknowledgeDisplayParametersChanged();

        if (m_appState.panels() != null)
        {
            for (RvPanel panel : m_appState.panels())
            {
                RvPanelKeyPlan keyplan = panel.keyplan();
                RvPanelOrtho slpanel = RvUtil.defaultIfNull(keyplan, RvPanelKeyPlan::siteLevelPanel, null);

                if(slpanel == null) continue;
                keyplan.siteLevelPanel().acknowledgeDisplayParametersChanged();
            }
        }

        //Linking status bar with applicationstate
        m_appState.setInformationStateLabel(statusPanel.get_InformationPanel().getLabel());

        // Mouse coordinate fields and axis constraint buttons are wired only when the status bar
        // has a coordinate panel; coordPanel below is the same panel, plugged into the state once
        // it is ready.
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
        ArrayList<RvProject> projects = RvProjectManager.getCurrent().getProjects(RvProject.class);
        // Only projects of type RvProject are passed to the warning dialog.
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
        // Null components are ignored. Both flags true: visible and enabled. Licence missing:
        // disabled with a tooltip naming the current licence version, or hidden when disabled
        // features are hidden. Licence present but hardware missing: disabled with the hardware
        // tooltip, never hidden.
        if(c == null) return;
        boolean bEnabled = bLicenseOK && bHardwareOK;

        // Made visible first so a component hidden by an earlier call appears again when the
        // licence now allows it.
        c.setVisible(true);
        c.setEnabled(bEnabled);

        if(bEnabled) return;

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

    // PanelPovs :


    public void applyLicenseFeatures()
    {
        // TOOLBAR
        if (getToolBarsPanel() == null) {
            // A missing toolbar is only logged; the menu items and title below are still updated,
            // so a second call after a licence change, as the Help menu makes, refreshes all of
            // them.
            Rvlog.logger.error("Cannot apply license features to missing toolbar!");
        }
        else {
            this.getToolBarsPanel().applyLicenseFeatures();
        }

        // /////////////////////////////////////////////////////////////////////////////////////////////////////
        // ACTIONS
        // /////////////////////////////////////////////////////////////////////////////////////////////////////

        applyFeatureOnComponent(menuFileItemModelDialog, false, true);
        applyFeatureOnComponent(menuFileItemModelDialog, Feature.Import.isAvailable(), true);

        // IMPORTS ACTIF
        applyFeatureOnComponent(menuFileItemImportDialog, Feature.Import.isAvailable(), true);

        // IMPORTS LISTING ACTIF
        applyFeatureOnComponent(menuFileItemImportListingDialog,
                Feature.ImportPointList.isAvailable(), true);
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
     * Only shuts down; shutdown ends the process, so nothing here starts it again.
     */
    public void relaunch()
    {
        shutdown();
    }

    /**
     * Saves and releases in order: disconnect and lock file, subscription preferences, UI stop,
     * frontend.xml and app.xml (only with ReadUserFrontend and a main project), the window state
     * into the user configuration, project unloading, the session stamp and GPU release. The
     * finally block then releases the licence token, database, JavaFX and logs and calls
     * System.exit with SUCCESS, so the method never returns normally; a throwable before the exit
     * is rethrown unchecked.
     */
    public void shutdown()
    {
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

                // May be null; the frontend and app.xml writing below is then skipped.
                MySurveyProject mainProject = RvProjectManager
                        .getCurrent()
                        .getMainProject(MySurveyProject.class);
                // ----------------------------------------------------------------//
                // F R O N T E N D  .XML  :
                // ----------------------------------------------------------------//
                if (Feature.ReadUserFrontend.isAvailable()
                        && mainProject != null)
                {
                    Path rootDir = mySurvey_Config
                            .get_COMPUTED_USER_PATH(mainProject, false);

                    // The layout is written as the frontend's XML under a "layout" root; a write
                    // error is logged and shutdown goes on.
                    XElement xroot = new XElement("layout");

                    mainfrontend.writeXML(xroot);

                    try (FileWriter outFile = new FileWriter(rootDir
                            .resolve("frontend.xml")
                            .toFile()))
                    {

                        PrintWriter out = new PrintWriter(outFile);

                        out.println(xroot.toString());
                    }
                    catch (IOException e)
                    {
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

                // The frame's extended state, such as maximized, is saved first so createDockRoots
                // can restore it at the next start.
                mySurvey_Config.writeUserConfig();

                RvProjectManager manager = RvProjectManager
                        .getCurrent();

                // Projects are unloaded with RvTask.NULL(), as no progress is shown at this point.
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

                // The same stamp file as at start-up, now with the elapsed session time.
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
                    // The licence token is released even when saving failed above.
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
            throw rethrow$(thrown);
        }

    }

    /**
     * Closes the logger, removes the last error log when it is empty (trying Files.delete when
     * File.delete fails), asks Rvlog to delete the oldest logs with a limit of 10, and deletes a
     * file named literally "${sys" in the application folder, or in its parent folder in a
     * development environment.
     */
    private void shutdownLogs()
    {

        // ---------------------------------------------------------------------------------------------//
        // L O G S
        // --------------------------------------------------------------------------------------------//

        Rvlog.logger.exit();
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
            // Only a zero-length error log is removed; one with content is kept.
            double bytes = errlogFile.length();
            if (bytes == 0)
            {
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

        // In a development environment the file is looked for next to the application folder
        // rather than inside it.
        if (RvDebug.isDevelopmentEnvironment())
        {
            File appPath = new File(mySurvey_Config.get_APPLICATION_PATH());
            String parentFolder = appPath.getParent();
            fname = parentFolder + File.separator + fname;
        }
        else
        {
            fname = mySurvey_Config.get_APPLICATION_PATH() + fname;
        }

        File f = new File(fname);

        if (f.exists())
        {
            f.delete();
        }

    }

    /**
     * Called with a manager holding TASK and POVviewIndex; an index below 0 does nothing.
     * Otherwise the label names the 1-based view and its locator, e.g. index 0 with locator "S12"
     * gives "<label>1 (S12)"; the dock then updates title and buttons and is shown when its panel
     * is shown, or has its locator closed.
     */
    public void ChargementVuesTermine(RvConfigurationManager mgr)
    {
        String locName = "";

        RvTask task = (RvTask) mgr.getConfigurationItem("TASK");

        int index = (Integer) mgr.getConfigurationItem("POVviewIndex");
        if (index > -1)
        {
            DF_PovView df = df_PovViews[index];
            RvPanelPointOfView povpanel = df.panel();

            if (povpanel
                    .locator() != null)
            {
                locName = " (" + povpanel
                        .locator()
                        .name() + ")";
            }

            task.setLabelText(Translation.getString("MySurvey_Core.ttc.41")
                    + (index + 1) + locName);
            df.setTitleAccordingToCurrentLocator();
            df.updateButtons();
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
        // Deferred until the state is ready and read without a task, so no progress label is set.
        RvAppState
                .whenReady( (appState) -> readXML(fileinPath, null), new RvNonTranslation("App.xml ..."));
    }


    /**
     * Reads app.xml in a fixed order: projects, POV views, 3D views, site map, main frame bounds,
     * then configuration and both tree views. Returns false only when the file cannot be parsed;
     * later failures in the configuration part are logged and still give true.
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
            // A parse failure is logged at debug level only.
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
        // normalize merges adjacent text nodes, so the values read below come out whole.
        dom.getDocumentElement().normalize();
        Element docEle = dom.getDocumentElement();

        // getElementsByTagName searches all descendants, so povview elements are found at any
        // depth.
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
                // The element's "index" picks the 0-based dock; an index not below the array
                // length is skipped, e.g. index 1 when only one POV view exists.
                Element el = (Element) povviewnodes.item(i);

                // quelle povview ?
                int index = RvXmlHelper.getIntValue(el, "index");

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
                        // The dock reads its own state from the element.
                        povViewDF.readXML(el, task);
                    }
                }
            }
        }
        else
        {
            if (task != null)
            {
                // Without POV data the task still advances one step.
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

                    // A missing or unreadable index stays -1 and the element is skipped.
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

                        // The shown flag read by the panel decides whether its dock is shown or
                        // closed.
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

        // A state that cannot show 3D closes every 3D dock, whatever app.xml says.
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

        if (!RvUtil.isNullOrEmpty(sitelevelviewnodes))
        {
            // Only the first sitelevelview element is used.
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

            // Showing or closing the site map and hiding the default docks are queued on the event
            // dispatch thread, after the container has read its state.
            SwingUtilities.invokeLater( () -> {
                if (siteNodeContainer != null && siteNodeContainer.isShown())
                {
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

            // Bounds come first, then the extended state, so a stored maximized state is applied
            // over the stored bounds.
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
        // Configuration and trees are read inside a catch-all, so a failure there is logged and
        // the method still returns true.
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

    /**
     * Same as the Path version, with the name converted by Paths.get.
     */
    public void writeXML_APP(String fileoutName)
    {
        writeXML_APP(Paths.get(fileoutName));
    }


    /*
     * pathOut : path of the .xml file to write
     */
    public void writeXML_APP(Path pathOut)
    {

        // Builds an ApplicationContext document: configuration first, then each POV panel, each 3D
        // panel, the site map, the projects, the main frame's state and bounds and both tree
        // views, written out indented by 6 spaces. A failing configuration write aborts before any
        // file is written; any exception is logged and not rethrown.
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

                Rvlog.logger.error("There was an error writing app.xml. aborting.");
                Rvlog.logger.error(">> Please read log above.");

                return;
            }

            // POVVIEWS
            if (df_PovViews != null)
            {
                // Expects every slot of df_PovViews to be filled, as createDockWindowsPOV leaves
                // them.
                for (int i = 0; i < df_PovViews.length; i++)
                {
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

            // The site map writes itself only when its container exists.
            if (siteNodeContainer != null) {
                siteNodeContainer.writeXML(doc, xml_ApplicationContext);
            }



            RvProjectManager
                    .getCurrent()
                    .writeXML_APP(xml_ApplicationContext);

            // FENETRE PRINCIPALE

            Element xml_mainframe = doc.createElement("mainframe");
            // Children extendedstate, x, y, w and h are the names readXML looks for.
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
            // The indent-amount key is an output property of the JDK's built-in transformer and
            // sets the indent to 6 spaces.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(
                    "{http://xml.apache.org/xslt}indent-amount",
                    "6");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(pathOut.toFile());

            transformer.transform(source, result);
        } catch (Exception e) {
            Rvlog.logger.error("Error while writing the xml file : " + pathOut);
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Writes a binary snapshot after the state's own data: for POV views 1 and 2 a marker, the
     * locator name (a single space when none) and "opened" or "closed"; then, if a site map
     * exists, its marker, URL and visibility; then the extended state and x, y, w, h. Needs at
     * least two POV views.
     */
    public void write(DataOutputStream out) throws IOException
    {
        m_appState.write(out);

        String opened = "opened";
        String closed = "closed";

        // * povViews
        RvPanelPointOfView panel = df_PovViews[0].panel();

        out.writeUTF("povview1");

        RvPov pov = panel.canvas().getPointOfView();
        // le localisateur du pov
        RvLocator locator = pov.usedLocator();

        // utilise le nom du locator
        if (locator != null)
        {
            out.writeUTF(locator.name());
        }
        else
        {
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

        pov = panel.canvas().getPointOfView();
        // le localisateur du pov
        locator = pov.usedLocator();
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
            // The site map block is written only when its container exists, so a reader must
            // expect it to be absent.
            RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null
                    ? m_dfSiteNode.getSiteNodeContainer()
                    :   null;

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
        // The frame was set to NORMAL just before, which also takes it out of a maximized state
        // before its position and size are written.
        out.writeInt(getFrame().getY());
        out.writeInt(getFrame().getWidth());
        out.writeInt(getFrame().getHeight());
    }

	/**
	 * Parses the launch file into the file-name manager. Each line is "KEY::VALUE" or a bare "KEY"
	 * with an empty value; only the first two "::" parts count, so "A::B::C" stores B under A.
	 * EDIT_BUTTON lines gather into one list; other values are stored trimmed. A second pass
	 * interprets known keys, and features are updated from the launch modes even when reading
	 * failed.
	 */
	private void load_forClasspath(String filename) {

		String line  = null;

		try (FileReader fileReader =
				new FileReader(filename))
		{

			BufferedReader bufferedReader = new BufferedReader(fileReader);

			while ((line = bufferedReader.readLine()) != null) {

				String itemString;
				String itemValue ;

				if (line.contains("::") == true) {
					// The limit -1 keeps trailing empty parts, so "KEY::" gives an empty value
					// instead of a one-element array.
					String[] tmpSplit = line.split("::", -1);
					itemString = tmpSplit[0];
					itemValue =  tmpSplit[1];
				}
				else {
					itemString = line;
					itemValue = "" ;
				}

				// Blank lines and lines starting with "::" have an empty key and are skipped.
				if (itemString.equals("") == true) {
					continue;
				}

				if (itemString.equals("EDIT_BUTTON") == true) {
					ArrayList<String> 	lstButtonItem = null;
					if (getFilenameManager().containsConfigurationItem(itemString) == false) {
						lstButtonItem = new ArrayList<String>();
						getFilenameManager().setConfigurationItem(itemString, lstButtonItem);
					}
					else {
						lstButtonItem = (ArrayList<String>) getFilenameManager().getConfigurationItem(itemString);
					}

					lstButtonItem.add(itemValue);
				}
				else {
					getFilenameManager().setConfigurationItem(itemString, itemValue.trim());
				}
			}

			bufferedReader.close();

			// Debug stays off unless DEBUG_MODE is 1 in this file.
			RvFunctionManager.setDebugConfig(false);
			// Each *_MODE value must be an integer: 1 switches its mode on, any other number off,
			// and a non-number throws NumberFormatException, which the catches below do not
			// handle.
			for (int j=0; j<getFilenameManager().nbConfigurationItems(); j++) {
				String key = (String) getFilenameManager().configurationItemKey(j);
				switch (key) {
				case "RESOURCE_DIRECTORY" : {
					String str = (String) getFilenameManager().getConfigurationItem("RESOURCE_DIRECTORY");
					// RESOURCE_DIRECTORY always ends with the platform separator afterwards: "res"
					// becomes "res/" on Unix-like systems.
					if (str.endsWith(File.separator)==false) {
						getFilenameManager().setConfigurationItem("RESOURCE_DIRECTORY", str+File.separator);
					}
					break;
				}
				case "TAG_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setTagMode(val == 1);
					break;
				}

				case "MY4DSTATIC_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setMy4DStaticMode(val == 1);
					break;
				}

				case "MY4DSIMPLE_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setMy4DSimpleMode(val == 1);
					break;
				}

				case "PLANNING_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setPlanningMode(val == 1);
					break;
				}

				case "MY4DEXTENDED_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setMy4DExtendedMode(val == 1);
					break;
				}

				case "DEBUG_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					if (val == 1) {
						RvFunctionManager.setDebugConfig(true);
						Rvlog.logger.info("mode 'DEBUG' activé depuis LAUNCH.TXT et autorisé par la licence.");
					}
					break;

				}

				// Each description is "class#command#icon#tooltip[#id[#params]]". The tooltip
				// becomes the translation of System.Edit_Button.ttc.<command>, unless that text
				// starts with "!" and a tooltip was given. The rewritten entry always has six
				// fields, id -1 and params empty by default: "A#open#i.png#Open" becomes
				// "A#open#i.png#<translation>#-1#". Fewer than four fields throw
				// ArrayIndexOutOfBoundsException.
				case "EDIT_BUTTON" : {
					ArrayList<String> lstButtonItem = (ArrayList<String>) getFilenameManager().getConfigurationItem(key) ;

					// correction auto du tooltiptext
					ArrayList<String> lstButtonItemCorr = new ArrayList<String>() ;

					Iterator<String> itr = lstButtonItem.iterator();
					while (itr.hasNext()) {
						String buttonDescription = itr.next();

						String[] descrSplit = buttonDescription.trim().split("#");

						String buttonDescriptionCorr = "" ;

						String className		= descrSplit[0].trim();
						String actionCmd 		= descrSplit[1].trim();
						String baseicon  		= descrSplit[2].trim();
						String tooltiptext 		= descrSplit[3].trim();

						int classId 	= -1 ;
						if (descrSplit.length >= 5) {
							classId 	= Integer.parseInt(descrSplit[4].trim());
						}

						String classParams = "" ;
						if (descrSplit.length >= 6) {
							classParams = descrSplit[5].trim();
						}


						String ttctooltiptext = Translation.getString("System.Edit_Button.ttc."+actionCmd);
						if ( (ttctooltiptext.startsWith("!")== true) && (tooltiptext.equals("") == false)) {
							ttctooltiptext = tooltiptext ;
						}

						buttonDescriptionCorr = className+"#"+
								actionCmd+"#"+
								baseicon+"#"+
								ttctooltiptext+"#"+
								String.valueOf(classId)+"#"+
								classParams ;

						descrSplit = null;

						lstButtonItemCorr.add(buttonDescriptionCorr);
					}
					// fin de la correction

					getFilenameManager().setConfigurationItem(key, lstButtonItemCorr);

					break;
				}

				case "DAC_MODE" : {
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setDACMode( val == 1 );
					break;
				}

				}
			}
		}
		catch (FileNotFoundException ex) {
			Rvlog.logger.error("Error in loading for classpath : "+Rvlog.toString(ex));
		}
		catch (IOException ex) {
			Rvlog.logger.error("Error while reading file "+filename);
		}

		// Runs after both catches, so features follow the modes even when the file could not be
		// read.
		RvFunctionManager.updateFeaturesFromLaunchFileMode();
	}

	//---------------------------------------------------------------------------------------

	public void toggleDisplayParamsDialog() {
		// Updates the toolbar button first, then creates and shows the dialog when absent or
		// disposes it when present.
		if (getToolBarsPanel() != null) {
			getToolBarsPanel().updateDisplayParametersButton();
		}
		if (!isDisplayParamDialogCreated()) {
			createDialogDisplayParameters()
			.setVisible(true);
		} else {
			destroyDialogDisplayParameters()
			;
		}
	}




	/**
	 * Toggles the position of the primary split.
	 */
	public void splitPane_TogglePosition() {
		if (getToolBarsPanel() != null) {
			getToolBarsPanel().splitPaneTogglePosition();
		}
	}

	/**
	 * Does nothing before the toolbar panel exists.
	 */
	void updateButtons(String actionName) {
		if (getToolBarsPanel() != null) {
			getToolBarsPanel().updateButtons(actionName);
		}
	}

	/**
	 * Changes the state of the 'track laser'.<br>
	 * @param value, true if laser should be enabled in navigation windows.
	 */
	public void setDistanceLaserEnabled(boolean value) {
		// The distance laser and the 3D cursor on station windows share one switch.
		m_appState.setDistanceEnabled(value);
		m_appState.setShowCursor3DOnStationWindows(value);
		updateButtons(null);
	}

	/**
	 * Toggles the state of the 'track laser'.<br>
	 */
	public void toggleDistanceLaserEnabled() {
		setDistanceLaserEnabled(!m_appState.getDistanceEnabled());
	}




	/**
	 * Changes the state of the hooking of the points of view.<br>
	 * @param value, true if the point of view should be hooked on an element.
	 */
	public void enableHookPOVs(boolean value) {
		// The hook state is changed only through the toolbar panel, so nothing happens before it
		// exists.
		if (getToolBarsPanel() != null) {
			getToolBarsPanel().enableHookPOVs(value);
		}
	}

	/**
	 * Toggles the state of the hooking of the points of view.<br>
	 */
	public void toggleHookPOVs() {
		enableHookPOVs(!m_appState.isHookPOVs());
	}


	/**
	 * Each show setter changes the state and then refreshes the toolbar buttons to match.
	 */
	public void setShowStationSCAN(boolean value) {
		m_appState.setShowStationsSCAN(value);
		updateButtons(null);
	}

	public void toggleShowStationSCAN() {
		setShowStationSCAN(!m_appState.getShowStationsSCAN());
	}


	public void setShowStationsUHD(boolean value) {
		m_appState.setShowStationsUHD(value);
		updateButtons(null);
	}

	public void toggleShowStationsUHD() {
		setShowStationsUHD(!m_appState.getShowStationsUHD());
	}


	public void setMagnetEnabled(boolean value) {
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		editContextManager.setUseMagnetism(value);
		statusPanel.get_CoordinatePanel().updateButtonsState();
		statusPanel.get_CoordinatePanel().updateButtonsState();
		updateButtons(null);
	}

	public void toggleMagnetEnabled() {
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		setMagnetEnabled(!editContextManager.isMagnetismUsed());
	}

	public void setTranslationEnabled(boolean value) {
		// Turning translation off returns the state to the DEFAULT action, not to the previous
		// one.
		if (value) {
			m_appState.setCurrentActionType(RvEditMode.ActionType.TRANSLATE);
		} else {
			m_appState.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
		}
		updateButtons(null);
	}

	public void toggleTranslationEnabled() {
		// Translation turns on only when enableManipulator allows it; when translation is already
		// active that returns false, which switches back to DEFAULT.
		setTranslationEnabled(enableManipulator(RvEditMode.ActionType.TRANSLATE));
	}

	/**
	 * True only when an edit context exists, its current action differs from type, and the
	 * concerned element is transformable and allows type. When the element belongs to an assembly
	 * but is not its root, the root is selected instead, so the manipulator works on the whole
	 * assembly.
	 */
	private boolean enableManipulator(RvEditMode.ActionType type) {
		RvEditContextManager editCont = RvEditContextManager.getCurrent();
		boolean bEnable = false;
		if ((editCont != null) && (editCont.actionType != type) && (editCont.concernedDENode() != null) && editCont.concernedDENode().isTransformable() && editCont.concernedDENode().allowsActionType(type, null)) {
			bEnable = true;
			RvDEElement selectedElem = editCont.concernedDENode();
			if (selectedElem.isOrBelongsToAssembly() && selectedElem.getAssemblyRoot() != selectedElem) {
				selectedElem=(RvDEElement) selectedElem.getAssemblyRoot();
				RvSelectionManager.getCurrent().selectElement(selectedElem);
			}
		}
		return bEnable;
	}

	/**
	 * Same pattern as translation, with ROTATE.
	 */
	public void setRotationEnabled(boolean value) {
		if (value) {
			m_appState.setCurrentActionType(RvEditMode.ActionType.ROTATE);
		} else {
			m_appState.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
		}
		updateButtons(null);
	}

	public void toggleRotationEnabled() {
		setRotationEnabled(enableManipulator(RvEditMode.ActionType.ROTATE));
	}

	private boolean enableDisplayParamButton() {
		return RvGraphicalSettings.DISPLAY_DISPLAYPARAM_ICON;
	}

	/**
	 * Recentres the dialog on the frame, then matches the toolbar button to the dialog; only the
	 * display parameters dialog has a button here. When the button's state differs from isVisible
	 * it is set and toggleDisplayParamsDialog runs, which disposes the dialog if it exists or
	 * creates and shows it otherwise.
	 */
	private void updateWithDialogVisibility(Window dialog, boolean isVisible) {
		dialog.setLocationRelativeTo(getFrame());
		JToggleButton bt = null;
		Runnable update = null;
		if ((getDialogDisplayParameters() != null) && (dialog == getDialogDisplayParameters())) {
			bt = getToolBarsPanel().getButtonParams();
			update = this::toggleDisplayParamsDialog;
		}

		if ((bt != null) && (bt.isSelected() != isVisible)) {
			bt.setSelected(isVisible);
			update.run();
		}
	}

	@Deprecated
	private void createDialogs() {
		if (!appState().allowsGUI()) {
			return;
		}
	}

	/**
	 * FAIL when there is no state or no collaborative system; otherwise the result of watching the
	 * share load folder.
	 */
	private RvUtil.Result startWatchingShareFolder() {
		CollaborativeSystemManager collabSystem = null;
		if (m_appState != null) {
			collabSystem = m_appState.getCollaborativeSystemManager();
		}
		if (collabSystem != null) {
			File subscriptionFolder = mySurvey_Config.get_SHAREFOLDERLOAD_PATH().toFile();
			return collabSystem.startWatching(subscriptionFolder);
		}
		return RvUtil.Result.FAIL;
	}

	@Nullable
	public RvAnnotationStructureNode createAndShowAnnotationDialog(@Nullable RvAnnotation3DItem itemAnno)
	{
		try
		{
			// The dialog receives the optional item to edit; showNow returns the chosen annotation
			// node.
			AnnotationManagerDialog man = new AnnotationManagerDialog(getFrame(), m_appState, mySurvey_Config, m_resourceloader, itemAnno).initializeDialog();
			return man.showNow();
		}
		catch(Exception e)
		{
			// A failure pops a notification, is logged and gives null.
			appState().getNotificationManager()
					  .createNotification("Could not open Annotation Dialog")
					  .popup();
			Rvlog.logger.error("AnnotationManager_Dialog error : {}", e.getMessage());
			return null;
		}
	}



	/**
	 * Menus in the order File, Windows, Help, then Modules when module integration is allowed;
	 * building Modules also builds the module frames.
	 */
	private JMenuBar createMenuBar() {
		final Font defaultMenuFont = DEFAULT_MENU_FONT;
		// Same value as DEFAULT_MENU_SIZE.
		final int menuIconSize = 24;
		JMenuBar menuBar = new JMenuBar();


		createFileMenu(defaultMenuFont, menuIconSize, menuBar);
		createViewsMenu(defaultMenuFont, menuIconSize, menuBar);

		createHelpMenu(defaultMenuFont, menuIconSize, menuBar);

		if (Feature.AllowModuleIntegration.isAvailable()) {
			this.createModulesMenu(defaultMenuFont, menuIconSize, menuBar);
		}

		return menuBar;
	}

	/**
	 * Only direct items get the item font: a submenu is itself a JMenuItem and gets it, but its
	 * own items are not visited.
	 */
	private void setMenuFont(
			@NotNull JMenu  menu,
			@NotNull Font   menuFont,
			@NotNull Font   menuItemFont
		                     )
	{
		menu.setFont(menuFont);
		final int c = menu.getMenuComponentCount();
		for (int i = 0; i < c; i++)
		{
			final Component mi = menu.getMenuComponent(i);
			if (mi instanceof JMenuItem)
			{
				mi.setFont(menuItemFont);
			}
		}
	}

	private void createFileMenu(Font defaultMenuFont, int menuIconSize, @NotNull JMenuBar menuBar) {
		JMenu menuFile = new JMenu(Translation.getString("MySurvey_Core.ttc.menuSystem"));
		menuFile.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// The export entry is re-enabled each time the menu opens, and only while an
				// element is selected.
				updateFileMenuItems();
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});



		JMenuItem menuFileItemAnnotationsDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.68"));
		menuFileItemAnnotationsDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "annotation.png", menuIconSize));
		menuFileItemAnnotationsDialog.setEnabled(true);
		menuFile.add(menuFileItemAnnotationsDialog);
		menuFileItemAnnotationsDialog.addActionListener(event->createAndShowAnnotationDialog(null));

		addEntryLib3D(menuIconSize, menuFile);
		menuFile.addSeparator();

		// Import, export and sharing entries are left out on a touch screen; their fields stay
		// null and applyFeatureOnComponent skips them.
		if (!Feature.TOUCH_SCREEN.isAvailable())
		{
			addEntriesImport(menuIconSize, menuFile);
			addEntriesExports(menuIconSize, menuFile);

			// Entries for collaborative sharing.
			addEntriesSharing(menuIconSize, menuFile);
		}

		JMenuItem menuFileItemPreferences = new JMenuItem(Translation.getString("MySurvey_Core.ttc.73"));
		menuFileItemPreferences.setIcon(RvIconHelper.setImageIcon("icons/menus/", "config.png", menuIconSize));
		menuFileItemPreferences.addActionListener(event -> createMySurveyConfigDialog().showNow());
		menuFile.add(menuFileItemPreferences);

		menuFile.addSeparator();


		JMenuItem menuFileItemExit = new JMenuItem(Translation.getString("MySurvey_Core.ttc.quitterMySurvey"));
		menuFileItemExit.setIcon(RvIconHelper.setImageIcon("icons/menus/", "quit.png", menuIconSize));
		// Exit goes through the confirmation in askToShutdown.
		menuFileItemExit.addActionListener(action -> askToShutdown());
		menuFile.add(menuFileItemExit);

		setMenuFont(menuFile, defaultMenuFont, defaultMenuFont);
		menuBar.add(menuFile);
	}


	/**
	 * BEFORE_EXIT yields a Boolean confirmation. On confirm the frame is set to exit on close and
	 * shutdown runs; on cancel it is set to do nothing on close, so a window close that led here
	 * leaves the frame open.
	 */
	public void askToShutdown()
	{
		final boolean bConfirm = (Boolean) appState().processChangeInApplication(RvAppState.OperationType.BEFORE_EXIT, this);
		if (bConfirm)
		{
			this.getFrame().setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			shutdown();
		}
		else
		{
			// User has cancelled, not a failure.
			// Prevent application closing of JFrame.
			this.getFrame().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
	}


	private void addEntriesImport(int menuIconSize, JMenu menuFile)
	{
		addEntryImport3D(menuIconSize, menuFile);

		addEntryImportCoordList(menuIconSize, menuFile);

		addEntryImportAttributes(menuIconSize, menuFile);

		addEntryImportBoxList(menuIconSize, menuFile);

		menuFile.addSeparator();
	}


	/**
	 * At most one model manager dialog: a visible one is left as it is, and one that was closed
	 * has been cleared by its windowClosed listener and is built again.
	 */
	private void addEntryLib3D(int menuIconSize, JMenu menuFile) {
		menuFileItemModelDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.69"));
		menuFileItemModelDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
		menuFileItemModelDialog.setEnabled(true);
		menuFile.add(menuFileItemModelDialog);
		menuFileItemModelDialog.addActionListener((e)->{
			if(m_dlgModelManager==null) {
				m_dlgModelManager = new ModelManagerDialog(getFrame(),m_appState,mySurvey_Config,m_resourceloader);
			}else if(m_dlgModelManager.isVisible()){
				return;
			}

			m_dlgModelManager.setLocationRelativeTo(getFrame());
			m_dlgModelManager.setShown(true);
			m_dlgModelManager.addWindowListener(new WindowAdapter(){
				@Override
				public void windowClosed(WindowEvent e){
					m_dlgModelManager=null;
				}
			});
		});



	}


	/**
	 * The import dialog asks the user to choose what to import, with the frame, the state and the
	 * configuration.
	 */
	private void addEntryImport3D(int menuIconSize, JMenu menuFile) {
		menuFileItemImportDialog = new JMenuItem(Translation.getString("Dialog_Import.ttc.title"));
		menuFileItemImportDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
		menuFileItemImportDialog.setEnabled(true);
		menuFile.add(menuFileItemImportDialog);
		menuFileItemImportDialog.addActionListener(event -> {
			Dialog_Import.askUserToSelect(getFrame(), appState(), mySurvey_Config);
		});
	}

    /**
     * Add entry to import a pano.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            File menu item.
     */
    private void addEntryImportPano(int menuIconSize, JMenu menuFile) {
        // Opens the panorama import dialog without a target node.
        menuFileItemImportPano = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importPano"));
        menuFileItemImportPano.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
        menuFileItemImportPano.setEnabled(true);
        menuFile.add(menuFileItemImportPano);
        menuFileItemImportPano.addActionListener(event -> openImportPanoDlg(null));
    }

    /**
     * Add entry to import coordinate lists.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            Menu to which to add the entry.
     */
    private void addEntryImportCoordList(int menuIconSize, JMenu menuFile) {
        // Each click builds a new importer for the active project with its own message manager and
        // shows it through the state.
        menuFileItemImportListingDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importListCoord"));
        menuFileItemImportListingDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
        menuFileItemImportListingDialog.setEnabled(true);
        menuFile.add(menuFileItemImportListingDialog);
        menuFileItemImportListingDialog.addActionListener(event -> {
            RvProject projActive = RvSelectionManager.getActiveProject();
            RvMessageManager msgManager = new RvMessageManager();
            RvInterface importer = new ImportListingPoint(projActive, msgManager);
            m_appState.showInterface(importer);
        });
    }

    /**
     * Add entry to import attributes.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            Menu to which to add the entry.
     */
    private void addEntryImportAttributes(int menuIconSize, JMenu menuFile) {
        // Same pattern with the CSV attributes importer.
        menuFileItemImportListingDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importAttributes"));
        menuFileItemImportListingDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
        menuFileItemImportListingDialog.setEnabled(true);
        menuFile.add(menuFileItemImportListingDialog);
        menuFileItemImportListingDialog.addActionListener(event -> {
            RvProject projActive = RvSelectionManager.getActiveProject();
            RvMessageManager msgManager = new RvMessageManager();
            RvInterface importer = new AttributesImporterCSV(projActive, msgManager);
            m_appState.showInterface(importer);
        });
    }

    /**
     * Add entry to import a box list.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            Menu to which to add the entry.
     */
    private void addEntryImportBoxList(int menuIconSize, JMenu menuFile) {
        // The box list import asks the user to select through ImportListingBox.
        menuFileItemImportListingBox = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importListBox"));
        menuFileItemImportListingBox.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
        menuFileItemImportListingBox.setEnabled(true);
        menuFile.add(menuFileItemImportListingBox);
        menuFileItemImportListingBox.addActionListener(event -> ImportListingBox.askUserToSelect(getFrame(), m_appState));
    }

    /**
     * Add menu entries for export functions.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            Menu to add the entries to.
     */
    private void addEntriesExports(int menuIconSize, JMenu menuFile) {
        menuFileExportDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.exportMenu"));
        menuFileExportDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "export.png", menuIconSize));
        menuFileExportDialog.setEnabled(true);
        menuFile.add(menuFileExportDialog);
        // Exports the selected element; updateFileMenuItems keeps the entry disabled while nothing
        // is selected.
        menuFileExportDialog.addActionListener(event -> PM_RvDEItemGroup.export(RvSelectionManager.getSelectedElement()));
        menuFile.addSeparator();
    }

    /**
     * Add entries related to sharing functions.
     *
     * @param menuIconSize
     *            Menu icon size.
     * @param menuFile
     *            Menu to add the Entries to.
     */
    private void addEntriesSharing(int menuIconSize, JMenu menuFile) {
        menuFileItemSubscriptionFolderDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.72"));
        menuFileItemSubscriptionFolderDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "sharing.png", menuIconSize));
        // Starts disabled; applyLicenseFeatures enables it when sharing or subscription is
        // licensed.
        menuFileItemSubscriptionFolderDialog.setEnabled(false);
        menuFile.add(menuFileItemSubscriptionFolderDialog);
        menuFileItemSubscriptionFolderDialog.addActionListener(event -> SubscriptionDialog.doModal(m_appState));

        menuFile.addSeparator();
    }

    /**
     * Views/modules menu creation.
     *
     * @param defaultFont
     *            Menus font.
     * @param menuIconSize
     *            Icons size.
     * @param menuBar
     *            Menu bar to which the menu is to be added.
     */
    private void createViewsMenu(Font defaultFont, int menuIconSize, @NotNull JMenuBar menuBar) {
        // Fenêtres //
        JMenu menuViews = new JMenu(Translation.getString("MySurvey_Core.ttc.menuWindows"));

        // Entries in order: site map, POV views, 3D views, browsers, lateral bar, layout reset,
        // display settings (only when DISPLAY_DISPLAYPARAM_ICON is set), then the user folder.
        if (m_dfSiteNode != null) {
            m_dfSiteNode.createMenuItem(menuViews);
            menuViews.addSeparator();
        }

        createMenuViews360(menuViews);
        createMenuViews3D(menuViews);

        createBrowserViews(menuViews);

        createViewItemLateralBar(menuViews, menuIconSize);

        JMenuItem menuViewItemResetLayout = new JMenuItem(Translation.getString("MySurvey_Core.ttc.restoreLayout"));
        menuViewItemResetLayout.setIcon(RvIconHelper.setImageIcon("icons/menus/", "restore.png", menuIconSize));
        menuViewItemResetLayout.setAlignmentX(0);
        menuViews.add(menuViewItemResetLayout);
        menuViewItemResetLayout.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemResetLayout) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reloads the default layout without a task or progress.
                MySurvey_Core.this.resetWindowsLayout();
            }
        });

        // View Params//
        JMenuItem menuViewItemDisplayParameters = new JMenuItem(Translation.getString("MySurvey_Core.ttc.displaySettings"));
        menuViewItemDisplayParameters.setIcon(RvIconHelper.setImageIcon("icons/menus/", "params.png", menuIconSize));
        menuViewItemDisplayParameters.setAlignmentX(0);
        menuViewItemDisplayParameters.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemDisplayParameters) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MySurvey_Core.this.toggleDisplayParamsDialog();
            }
        });

        // Label of the display settings entry depends on whether the dialog is open
        menuViews.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                if (getDialogDisplayParameters() == null) {
                    menuViewItemDisplayParameters.setText(Translation.getString("MySurvey_Core.ttc.displaySettings"));
                } else {
                    menuViewItemDisplayParameters.setText(Translation.getString("MySurvey_Core.ttc.hideDisplaySettings"));
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        // The display settings entry is added only when the graphical setting allows the button.
        if (enableDisplayParamButton()) {
            menuViews.add(menuViewItemDisplayParameters);
        }

        menuViews.addSeparator();

        JMenuItem menuViewItemOpenUserFolder = new JMenuItem(Translation.getString("MySurvey_Core.ttc.78"));
        menuViewItemOpenUserFolder.setIcon(RvIconHelper.setImageIcon("icons/menus/", "folder.png", menuIconSize));
        menuViewItemOpenUserFolder.setAlignmentX(0);
        menuViews.add(menuViewItemOpenUserFolder);
        // Opens the main project's user folder through HyperPath.
        menuViewItemOpenUserFolder.addActionListener(event -> {
            IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
            Path path = mySurvey_Config.get_COMPUTED_USER_PATH(mainProject, false);
            Rvlog.logger.debug("opening user folder : " + path);
            HyperPath.open(path);
        });

        setMenuFont(menuViews, defaultFont, defaultFont);

        menuBar.add(menuViews);
    }

    /**
     * Create menu entries allowing to display views on locators.
     *
     * @param menuViews
     *            Menu among which the entry is to be added.
     */
    private void createMenuViews360(JMenu menuViews) {
        // Nothing, not even a separator, when there are no POV views.
        if (RvUtil.isNullOrEmpty(df_PovViews)) {
            return;
        }
        for (DF_PovView df_PovView : df_PovViews) {
            if (df_PovView != null) {
                df_PovView.createMenuItem(menuViews);
            }
        }
        menuViews.addSeparator();
    }

    /**
     * Create menu entries which allows the display of 3D views.
     *
     * @param menuViews
     *            Menu among which the entries are to be added.
     */
    private void createMenuViews3D(JMenu menuViews) {
        // No 3D entries on a touch screen.
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            return;
        }
        DF_Background[] threedviewsDF = getViews3D();
        if (RvUtil.isNullOrEmpty(threedviewsDF)) {
            return;
        }
        for (int i = 0; i < threedviewsDF.length; i++) {
            threedviewsDF[i].createMenuItem(menuViews);
        }
        menuViews.addSeparator();
    }

    /**
     * Create menu entries to access various browsers.
     *
     * @param menuViews
     *            Menu to add them to.
     */
    private void createBrowserViews(JMenu menuViews) {

        // entree DemoMan
        createDemoManMenuEntry(menuViews);

        // Entree ClipMan
        createClipManMenuEntry(menuViews);

        // Entree ClashMan
        createClashManMenuEntry(menuViews);

        // entree Search
        createSearchManMenuEntry(menuViews);

        menuViews.addSeparator();
    }

    /**
     * Create menu entry for lateral bar display.
     *
     * @param menuViews
     *            Menu among which the entry is to be added.
     * @param menuIconSize
     *            Icons size for the menu entry.
     */
    public void createViewItemLateralBar(JMenu menuViews, int menuIconSize) {
        // The three icons hold both states: updateViewItemLateralBar copies the selected icon
        // (deplier) or the disabled icon (replier) into the shown icon.
        menuViewItemLateralBar = new JMenuItem(Translation.getString("MySurvey_Core.ttc.collapseLateralPanel"));
        menuViewItemLateralBar.setIcon(RvIconHelper.setImageIcon("icons/menus/", "replier.png", menuIconSize));
        menuViewItemLateralBar.setDisabledIcon(RvIconHelper.setImageIcon("icons/menus/", "replier.png", menuIconSize));
        menuViewItemLateralBar.setSelectedIcon(RvIconHelper.setImageIcon("icons/menus/", "deplier.png", menuIconSize));
        menuViewItemLateralBar.setAlignmentX(0);
        menuViews.add(menuViewItemLateralBar);
        menuViewItemLateralBar.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemLateralBar) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MySurvey_Core.this.splitPane_TogglePosition();
            }
        });
    }

    /**
     * @return Number of displayed POV views.
     */
    public int countShownPOV() {
        // Needs df_PovViews to exist; counts the docks the frontend reports as shown.
        int iCount = 0;
        for (int i = 0; i < df_PovViews.length; i++) {
            if (isVisibleViewPOV(i)) {
                iCount++;
            }
        }
        return iCount;
    }

    /**
     * @return Count of displayed 3D views.
     */
    public int countShown3D() {
        int iCount = 0;
        // Needs the 3D view array, which createDockWindows3D always creates.
        for (int i = 0; i < getViews3D().length; i++) {
            if (isVisibleView3D(i)) {
                iCount++;
            }
        }
        return iCount;

    }

    /**
     * @return True if a 2D view is displayed.
     */
    public boolean isVisibleViewMap2D() {
        // False while the site level view was never built, as the frontend does not know a null
        // dockable.
        return mainfrontend.isShown(m_dfSiteNode);
    }

    /**
     * @param i
     *            POV view number.
     * @return True if the POV view 'i' is visible.
     */
    public boolean isVisibleViewPOV(int i) {
        return mainfrontend.isShown(df_PovViews[i]);
    }

    /**
     * @return True if at least one POV view is visible.
     */
    public boolean isVisibleViewPOVs() {
        if (countShownPOV() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @param i
     *            3D view number.
     * @return True if this view is displayed.
     */
    public boolean isVisibleView3D(int i) {
        return mainfrontend.isShown(getViews3D()[i]);
    }

    /**
     * @return True if at least one 3D view is diplayed.
     */
    public boolean isVisibleView3Ds() {
        if (countShown3D() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the element's drawn flag only for the kinds of view that are open now: any shown POV
     * view, any shown 3D view, the site map.
     */
    public void setDrawnOnOpenViews(@NotNull RvDEElement el, boolean value, boolean bInformWorld) {
        if (isVisibleViewPOVs()) {
            el.setDrawnOnPovView(value, bInformWorld);
        }
        if (isVisibleView3Ds()) {
            el.setDrawnOn3DView(value, bInformWorld);
        }
        if (isVisibleViewMap2D()) {
            el.setDrawnOnTopView(value, bInformWorld);
        }
    }

    /**
     * @param font
     * @param menuIconSize
     * @param menuBar
     */
    private void createHelpMenu(Font font, int menuIconSize, @NotNull JMenuBar menuBar) {
        // Menu Aide//
        JMenu menuHelp = new JMenu(Translation.getString("MySurvey_Core.ttc.menuHelp"));

        // Guide de démarrage rapide //
        JMenuItem menuHelpItemManuel = new JMenuItem(Translation.getString("MySurvey_Core.ttc.79"));
        menuHelpItemManuel.setEnabled(true);
        menuHelpItemManuel.setIcon(RvIconHelper.setImageIcon("icons/menus/", "guide.png", menuIconSize));
        menuHelpItemManuel.addActionListener(event -> {
            // Application path + resource folder + "Help/MySurvey_Guide_" + language + ".pdf";
            // with a French locale the file is MySurvey_Guide_fr.pdf.
            Path path = Paths
                    .get(mySurvey_Config.get_APPLICATION_PATH() + Rv_Resourceloader.getPathResDir() + "Help/MySurvey_Guide" + "_" + Translation.getLocale().getLanguage() + "." + "pdf");
            HyperPath.open(path);
        });
        menuHelp.add(menuHelpItemManuel);

        // Raccourcis-clavier //
        JMenuItem menuHelpItemShortcuts = new JMenuItem(Translation.getString("MySurvey_Core.ttc.80"));
        menuHelpItemShortcuts.setIcon(RvIconHelper.setImageIcon("icons/menus/", "shortcuts.png", menuIconSize));
        menuHelpItemShortcuts.setEnabled(true);
        menuHelpItemShortcuts.addActionListener(event -> {
            // The shortcuts PDF is resolved as a URL through the resource loader, while the guide
            // above is opened as a path.
            String fpath = mySurvey_Config.get_APPLICATION_PATH() + Rv_Resourceloader.getPathResDir() + "Help/MySurvey_Shortcuts" + "_" + Translation.getLocale().getLanguage() + "." + "pdf";
            URL docpath = Rv_Resourceloader.getResourceFromFolder(fpath);
            HyperPath.open(docpath);
        });
        menuHelp.add(menuHelpItemShortcuts);

        // Bug Report
        JMenuItem menuHelpItemBugReport = new JMenuItem(Translation.getString("MySurvey_Core.ttc.BugReport"));
        // Icon and tooltip depend on whether online support is available.
        if (BugReportBrowser.getOnlineSupportState()) {
            menuHelpItemBugReport.setIcon(RvIconHelper.setImageIcon("icons/menus/", "bug_vert.png", menuIconSize));
            menuHelpItemBugReport.setToolTipText(Translation.getString("MySurvey_Core.ttc.BugReportEmbedded"));
        } else {
            menuHelpItemBugReport.setIcon(RvIconHelper.setImageIcon("icons/menus/", "bug_rouge.png", menuIconSize));
            menuHelpItemBugReport.setToolTipText(Translation.getString("MySurvey_Core.ttc.BugReportOnline"));
        }
        menuHelpItemBugReport.setEnabled(true);
        menuHelpItemBugReport.addActionListener(event -> BugReportBrowser.showForm());
        menuHelp.add(menuHelpItemBugReport);

        final LicenseManager licenseManager = mySurvey_Config.getLicenseManager();
        final LicenceVersion version = licenseManager.currentLicenceVersion();
        // No licence entry for a SWITCH licence. After the licence dialog the features are applied
        // again, and an UNDEFINED licence then shuts the application down.
        if (version != LicenceVersion.SWITCH) {
            JMenuItem menuHelpItemLicence = new JMenuItem(Translation.getString("MySurvey_Core.ttc.81"));
            menuHelpItemLicence.setIcon(RvIconHelper.setImageIcon("icons/menus/", "key.png", menuIconSize));
            menuHelpItemLicence.addActionListener(event -> {
                m_licenseDialog.display(getFrame());
                applyLicenseFeatures();
                if (licenseManager.currentLicenceVersion() == LicenceVersion.UNDEFINED) {
                    Rvlog.logger.error("License is undefined then close the application");
                    shutdown();
                }
            });
            menuHelp.add(menuHelpItemLicence);
        }

        // A Propos //
        JMenuItem menuHelpItemAbout = new JMenuItem(Translation.getString("MySurvey_Core.ttc.82"));
        menuHelpItemAbout.setIcon(RvIconHelper.setImageIcon("icons/menus/", "about.png", menuIconSize));
        menuHelpItemAbout.addActionListener(event -> showAboutDialog());
        menuHelp.add(menuHelpItemAbout);

        setMenuFont(menuHelp, font, font);
        menuBar.add(menuHelp);
    }

    /**
     * Show the about dialog.
     */
    private void showAboutDialog() {
        About_Dialog dlg = new About_Dialog(appState(), getFrame(), mySurvey_Config);
        dlg.setVisible(true);
    }

    /**
     * Update menu items related to files depending on application state.
     */
    private void updateFileMenuItems() {
        // Enabled only while an element is selected.
        RvDEElement selectedElement = RvSelectionManager.getSelectedElement();
        if (menuFileExportDialog != null) {
            menuFileExportDialog.setEnabled(selectedElement != null);
        }
    }

    /**
     * Open the pano360 import dialog.
     *
     * @param nodeParent
     *            Date node in which to add the panoramas
     */
    public void openImportPanoDlg(RvSiteStructureNode nodeParent) {
        // only one import dialog at a time
        if (m_importImPanoDialog != null && m_importImPanoDialog.isVisible()) {
            Rvlog.logger.warn("Import Pano Dialog is already open!");
            return;
        }
        // The dialog is built with the state's application frame; a visible one blocks a second.
        m_importImPanoDialog = new ImportImagePano(m_appState.getApplicationFrame(), null, LocSourceType.PANO, nodeParent, null);
    }

    /**
     * Locators external import process.
     *
     * @param nodeParent
     *            Date node in which to add the data.
     * @return Notification progress for tracking.
     */
    public IRvNotifProgress importLocatorsExternal(@Nullable RvSiteStructureNode nodeParent) {
        // The text depends on whether scanner locators can be imported or only UHD ones
        RvTranslation tr = new RvTranslation(Feature.MSCREATOR_SCAN.isAvailable()
                ? "ContextualMenuManager.ttc.handlerImportPOV"
                : "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly");
        // Always returns the notification, which carries the outcome: an error for a null node, an
        // info when the user cancels the folder chooser, an error when no locators are found or
        // the node refuses them. With MSCREATOR_SCAN both scanner and UHD locators are searched,
        // otherwise only UHD ones.
        IRvNotifProgress notif = NotificationsUtil.createAndAddNotification(tr.toString());
        if (nodeParent == null) {
            notif.addError("Unprepared importLocatorsExternal: null");
            return notif;
        }
        File dir = JFXFileChooser.showDirectoryChooser(IFileChooser.SelectMode.OPEN_ONE);
        if (dir == null) {
            // User aborted
            notif.addInfo("User aborted folder selection.");
            return notif;
        }

        List<RvLocator> vLocs = LocatorHelper.findLocators(dir, Feature.MSCREATOR_SCAN.isAvailable() ? LocatorHelper.LocFilter.BOTH : LocatorHelper.LocFilter.UHD_ONLY);
        if (RvUtil.isNullOrEmpty(vLocs)) {
            notif.addError(Feature.MSCREATOR_SCAN.isAvailable()
                    ? "Did not find any locators to import."
                    : "Did not find any UHD locators to import.");
        } else if (!nodeParent.addLocatorsExternal(vLocs, notif)) {
            notif.addError("Unprepared addLocatorsExternal");
        }
        return notif;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Variables
    // -----------------------------------------------------------------------------------------------------------------


    // -----------------------------------------------------------------------------------------------------------------
    // Variables - Graphisme
    // -----------------------------------------------------------------------------------------------------------------
    // --- Menu principal ------------------------------------------------------------------------------------------


    // --- Les ParameterManagers ------------------------------------------------------------------------------------------------------------


    // --- Autres éléments de menu ------------------------------------------------------------------------------------------


    // -----------------------------------------------------------------------------------------------------------------
    // Méthodes - Construction du MENU "MODULES"
    // -----------------------------------------------------------------------------------------------------------------    
    /**
     * Construit le menu Modules dans la barre de menu.
     */
    private void createModulesMenu(Font defaultMenuFont, int currentIconSize, JMenuBar menuBar)
    {
        // S'il y a au moins un module on crée le menu Module dans la barre de menu de la top frame
        if (Feature.RFTAG.isAvailable() || 
            Feature.PLANNING.isAvailable() || 
            Feature.PLATINE_DETECTION.isAvailable() || 
            Feature.DAC_VIEWER.isAvailable() ||
            Feature.VIDEORECORDING.isAvailable() ||
            Feature.DEMOL_EDIT.isAvailable() ||
            Feature.CADDEVIATION.isAvailable())
        {
            // The Modules menu exists only when a module feature is on; each create method below
            // returns early without its own feature, and each of those features is in this
            // condition, so they always add to an existing menu.
            addMenuItemMODULES(defaultMenuFont, menuBar);
        }
        
        // Ensuite on crée chaque UI des modules pour lesquels il y a une licence:
        createPlaneDetectionFrame(currentIconSize);
        createRFTagFrame(currentIconSize);
        createMy4DFrame(currentIconSize);
        createRecordingFrame(currentIconSize);
        createDeviationAnalysisFrame(currentIconSize);
    }

    /**
     * Crée la frame de détection des plans.
     * 
     * <br>
     * Cela requièrt la fonctionnalité PLATINE_DETECTION ou DAC_VIEWER.
     * 
     */
    private void createPlaneDetectionFrame(int currentIconSize)
    {
        // Each module frame gets its own set of six cursors; hotspots are (16,16), except POINT AT
        // at (16,0).
        if (!Feature.PLATINE_DETECTION.isAvailable() && !Feature.DAC_VIEWER.isAvailable()) return;

        RvConfigurationManager cursorManager = new RvConfigurationManager(); // WARNING : ne pas utiliser le cursorManager de la ParameterBar
        RvCursor cursor = null;

        cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT" );cursorManager.setConfigurationItem( cursor.id(), cursor );

        // The frame is built now, before the user asks for it; the menu item only shows it, on the
        // event dispatch thread.
        ModuleDAC_frame = new RvElementGCFrame(m_appState, cursorManager, "", m_paramManager_DAC);
        
        JMenuItem menuDACItemOpenElementGCFrame = new JMenuItem( Translation.getString("MySurvey_Core.ttc.83"));
    	menuDACItemOpenElementGCFrame.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", currentIconSize));
    	menuDACItemOpenElementGCFrame.setEnabled(true);
    	
    	menuFileItem_MODULES.add(menuDACItemOpenElementGCFrame);
    	menuDACItemOpenElementGCFrame.addActionListener((ActionEvent event) -> 
    	{
    		SwingUtilities.invokeLater(() -> ModuleDAC_frame.setShown( true ));
    	});
    }

    private void createDeviationAnalysisFrame(int currentIconSize)
    {
        if (!Feature.CADDEVIATION.isAvailable()) return;

        RvConfigurationManager cursorManager = new RvConfigurationManager(); // WARNING : ne pas utiliser le cursorManager de la ParameterBar
        RvCursor cursor = null;

        cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT" );cursorManager.setConfigurationItem( cursor.id(), cursor );

        ModuleDeviation_frame = new RvElementDeviationFrame(m_appState, cursorManager, "", m_paramManager_Deviation );
        // The deviation frame follows selection changes from its creation on.
        RvSelectionManager.getCurrent().addSelectionListener(ModuleDeviation_frame);
        
        // this is our menuitem
        JMenuItem menuDeviationItemOpenElementDeviationFrame = new JMenuItem( Translation.getString("Analyse de d\u00e9viation") );
        menuDeviationItemOpenElementDeviationFrame.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", currentIconSize));
        menuDeviationItemOpenElementDeviationFrame.setEnabled(true);
        
        // add it
        menuFileItem_MODULES.add(menuDeviationItemOpenElementDeviationFrame);
        menuDeviationItemOpenElementDeviationFrame.addActionListener( (ActionEvent event) -> 
                { 
                    SwingUtilities.invokeLater(() -> ModuleDeviation_frame.setShown( true )); 
                } ); 
    }

    /**
     * Crée la frame du module de gestion des repères fonctionnels.
     * 
     * <br>
     *   Cela requièrt d'avoir le jeton RFTAG.
     *   
     */
    private void createRFTagFrame(int currentIconSize)
    {
        if (!Feature.RFTAG.isAvailable()) return;

    	RvConfigurationManager cursorManager = new RvConfigurationManager(); // WARNING : ne pas utiliser le cursorManager de la ParameterBar
    	RvCursor cursor = null;
    	
        cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT" );cursorManager.setConfigurationItem( cursor.id(), cursor );

        JMenuItem menuTagItemOpenRFFrame = new JMenuItem( "Module Rep\u00e8res Fonctionnels" );
    	menuTagItemOpenRFFrame.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "rfitem.png", currentIconSize));
    	menuTagItemOpenRFFrame.setEnabled(true);
    	
    	menuFileItem_MODULES.add(menuTagItemOpenRFFrame); 
    	menuTagItemOpenRFFrame.addActionListener((ActionEvent event) -> 
    	{
    		// The tag frame is created and shown through RFFrame.createAndShow when the item is
    		// used.
    		SwingUtilities.invokeLater(() -> RFFrame.createAndShow( m_appState ));
    	});
    }
    
    /**
     * Crée le menu du module d'enregistrement vidéo.
     */
    private void createRecordingFrame(int currentIconSize)
    {
        if (!Feature.VIDEORECORDING.isAvailable())
        {
            return;
        }
        
    	JMenuItem menuRecordItemOpenModule = new JMenuItem( Translation.getString("MySurvey_Core.ttc.recording") );
        
        menuRecordItemOpenModule.setIcon(RvIconHelper.setImageIcon("icons/recording/", "record_on_16x16.png", currentIconSize));
        menuRecordItemOpenModule.setEnabled(true);
        
        menuFileItem_MODULES.add(menuRecordItemOpenModule); 
        menuRecordItemOpenModule.addActionListener((ActionEvent event) -> 
        {
            // The video recording dialog belongs to the state and is only made visible here.
            SwingUtilities.invokeLater(() -> MySurveyAppState.getVideoRecordingDialog().setVisible(true));
        });
    }
    
    /**
     * Crée le module de PLANNING.
     * 
     * <br> 
     *   L'entrée de menu n'est ajoutée que pour une licence de version DISTRIB.
     */
    private void createMy4DFrame(int currentIconSize)
    {
        // Without PLANNING the feature is also disallowed. With it the module is built and
        // registered in the state for any licence, while the menu item is added only for a DISTRIB
        // licence.
        if (!Feature.PLANNING.isAvailable())
        {
            Feature.PLANNING.setAllowedExt(false);
            return;
        }

        ModulePLANNING = new RvMy4DModule( m_appState, m_paramManager_PLANNING );
        m_appState.setMy4DModule(ModulePLANNING);

        LicenseManager licenseManager = MySurveyConfiguration.getcurrent().getLicenseManager();
        if ((licenseManager != null) && (licenseManager.getLicenseVersion() == LicenceVersion.DISTRIB))
        {
            // this is our menuitem
            JMenuItem menuPlanningItemOpenModule = new JMenuItem( Translation.getString("MySurvey_Core.ttc.planning"));
            menuPlanningItemOpenModule.setIcon(RvIconHelper.setImageIcon("planning/ICONS/", "conformity.png", currentIconSize));
            menuPlanningItemOpenModule.setEnabled(true);

            // add it
            menuFileItem_MODULES.add(menuPlanningItemOpenModule); 
            menuPlanningItemOpenModule.addActionListener((ActionEvent event) -> 
            { 
                SwingUtilities.invokeLater(() -> ModulePLANNING.setVisible( true )); 
            } ); 
        }
    }
    
    /**
     * Needs both the feature and the dock; the dock is built only with the feature.
     */
    public void createDemoManMenuEntry(@NotNull JMenu menu)
    {
        // le "demolition manager"
        if (Feature.DEMOL_EDIT.isAvailable() && (m_dfDemolition != null))
        {
            m_dfDemolition.createMenuItem(menu);
        }
    }
    
    public void createClipManMenuEntry(@NotNull JMenu menu)
    {
        // le "clipping manager"
        if (m_dfClipping != null)
        {
            m_dfClipping.createMenuItem(menu);
        }
    }
    
    public void createSearchManMenuEntry(@NotNull JMenu menu)
    {
        // le "search manager"
        if (m_dfSearch != null)
        {
            m_dfSearch.createMenuItem(menu);
        }
    }
    
    /**
     * Ajoute l'entrée de menu du dock des clashs.
     */
    private void createClashManMenuEntry(JMenu menuReview3DPlan)
    {
        // Same rule for the clash dock and COLLISION.
        if (Feature.COLLISION.isAvailable() && (m_dfClash != null))
        {
        	m_dfClash.createMenuItem(menuReview3DPlan);
        }
    }
    
    private void addMenuItemMODULES(Font defaultMenuFont, JMenuBar menuBar)
    {
        // An existing Modules menu is kept, so the method can run more than once.
        if (menuFileItem_MODULES != null)
        {
            return;
        }
        
        // le menu modules
    	menuFileItem_MODULES = new JMenu( Translation.getString("MySurvey_Core.ttc.Modules") );
        menuFileItem_MODULES.setFont(defaultMenuFont);
        
        menuBar.add( menuFileItem_MODULES );
    }
    
    /**
     * Rejoue la dernière action de la barre d'outils.
     */
    public void performLatestAction()
    {
        // Does nothing before the toolbar panel exists.
        if ( getToolBarsPanel() != null )
        {
            getToolBarsPanel().performLatestAction();
        }
    }

    /**
     * Sélectionne le bon bouton dans les boutons de changement de mode de vue
     */
    public void selectViewModeButton()
    {
        if ( getToolBarsPanel() != null )
        {
            getToolBarsPanel().selectViewModeButton();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Les actions éxécutables (via appui de touche ou autres source d'appel dérivé de EventHandler ou EventHandlerString)
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Transmet l'action d'édition à la barre d'outils.
     */
    public void performItemEditButtonAction(String command)
    {
        if ( getToolBarsPanel() != null )
        {
            getToolBarsPanel().performItemEditButtonAction(command);
        }
    }

    /**
     * Réinitialise le positionnement des vues.
     */
    public void resetWindowsLayout()
    {
    	// Default layout without a task or progress.
    	resetWindowsLayout(null, 0);
    }
    
    /**
     * Loads the default layout, then: POV docks are shown only when their point of view uses a
     * locator and otherwise have their locator closed; the site map is shown; default docks are
     * hidden when a group browser exists; 3D docks are shown only when one was shown and 3D is
     * allowed, else closed.
     */
    private void resetWindowsLayout(RvTask task, int progress)
    {
        // Charge le bon fichier
        loadFrontEnd(getDefaultFrontPath(), task, progress);
        
        // Ensuite affiche les locators uniquement si justifié
        if ( df_PovViews!=null )
        {
            for ( DF_PovView povView : df_PovViews() )
            {
                RvPanelPointOfView panel = povView.panel();
                RvPov pov = panel.canvas().getPointOfView();
    
                if ( (pov != null) && (pov.usedLocator() != null) )
                {
                    povView.doShow(false);
                }
                else
                {
                    povView.closeLocator();
                }
            }
        }

        // Affiche la carte du site
        if ( getDockSiteNode()!=null )
        {
            getDockSiteNode().doShow();
        }

        // Gestion des docks par défaut
        if (m_appState.groupBrowser()!=null)
        {
            showHideDefaultDocks();
        }

        // Affiche les vues 3D si elles étaient déjà affichées
        boolean view3DWasShown = checkView3DWasShown();
        
        for ( DF_3DView doc3D : getViews3D() )
        {
            if ( view3DWasShown && appState().canDisplay3DPanel() )
            {
                doc3D.doShow();
            }
            else
            {
                doc3D.doClose();
            }
        }
    }
    
    
    /**
     * Hides every module and search dock that exists, then brings the site tree to the front.
     */
    protected void showHideDefaultDocks()
    {
        if (m_dfDemolition != null)
        {
            mainfrontend.hide(m_dfDemolition);
        }
        
        if (m_dfClipping != null)
        {
            mainfrontend.hide(m_dfClipping);
        }
        
        if (m_dfClash != null)
        {
        	mainfrontend.hide(m_dfClash);
        }
        
        if (m_dfSearch != null)
        {
            mainfrontend.hide(m_dfSearch);
        }
        
        setTreeSiteFrontDockable();
    }
    
    /**
     * True only when the group tree was not showing and was brought to the front; on a touch
     * screen it is hidden instead and false is returned.
     */
    public boolean setTreeGroupFrontDockable()
    {
        if (m_dfTreeGroup != null && !m_dfTreeGroup.isDockableShowing())
    	{
    		if (Feature.TOUCH_SCREEN.isAvailable())
    		{
    			mainfrontend.hide(m_dfTreeGroup);
    		}
    		else
    		{
    			m_dfTreeGroup.bringToFront();
    			return true;
    		}
    	}
    	
    	return false;
    }

    /**
     * False only when there is no site tree dock.
     */
    public boolean setTreeSiteFrontDockable()
    {
        if (m_dfTreeSite == null)
        {
            return false;
        }
        
	    m_dfTreeSite.bringToFront();
	    return true;
    }
    
    
    /**
     * Sauvegarde les paramètres des vues 3D et indique si l'une d'elles était affichée.
     */
    private boolean checkView3DWasShown()
    {
        // Saves every 3D view's parameters and reports whether any is shown while 3D is allowed;
        // every view is saved, even after a shown one has been found.
        if (RvUtil.isNullOrEmpty(getViews3D()))
        {
            return false;
        }
        
        boolean view3DWasShown = false;
        for ( DF_3DView view3D : getViews3D() )
        {
            view3D.saveParams();
            if (view3D.isShown() && appState().canDisplay3DPanel())
            {
                view3DWasShown = true;
            }
        }
        return view3DWasShown;
    }

    /**
     * A radio button that became unselected triggers the panic key on the active component; any
     * other source, or a selected radio button, passes its action command to the toolbar's edit
     * action.
     */
    @Override
    @Deprecated
    public void actionPerformed(ActionEvent e)
    {
        boolean isSelected = true;
        Object src = e.getSource();
        if ( src instanceof JRadioButton )
        {
            JRadioButton button = (JRadioButton)src;
            isSelected = button.isSelected();
        }
        if ( isSelected )
        {
            String cmd = e.getActionCommand();
            performItemEditButtonAction(cmd);
        }
        else
        {
            m_appState.processPanicKey( m_appState.activeComponent() );
        }
    }

    /**
     * Initialisation des paramètres à partir de la map args.
     * 
     * @param args Les arguments d'initialisation.
     * @return Vrai si les arguments ont été correctement traités?
     * 
     * @see #finalizeParams()
     */
    public boolean AcceptParams( Map<String, String> args )
    {
        // Passes the arguments to the state without a configuration manager.
        return m_appState.AcceptParams(args, null);
    }
    
    public boolean AcceptParams( Map<String, String> args, RvConfigurationManager mgr )
    {
        return m_appState.AcceptParams(args, mgr);
    }

    /**
     * Finalisation des param&#232;tres.
     * 
     * @see #AcceptParams(Map)
     */
    public void finalizeParams()
    {
        // The state finishes its parameters with the application configuration.
        m_appState.finalizeParams(mySurvey_Config);
    }
    
    public void finalizeStartup()
    {
        // Every POV item of the active project's site structure is marked as drawn in 3D; a
        // parallel stream is used, so setDrawnOn3DView_DUM must accept calls from several threads.
        RvSiteStructure siteStructure = RvSelectionManager.getActiveProject().getSiteStructure();
        Collection<RvSiteStructurePov> povNodes = siteStructure.allPovNodesFlatList();
        povNodes.parallelStream().map(RvSiteStructurePov::pointOfViewItem).forEach(povItem -> povItem.setDrawnOn3DView_DUM(true));
        
        List<RvPanel> panels = appState().panels();
        // The notification manager receives the panels before it checks for missing share,
        // subscription and validation folders.
        MySurveyNotificationsManager.get().initPanels(panels);
        // Missing share, subscription and validation folders are notified once the panels are ready.
        MySurveyNotificationsManager.get().checkForWarnings(m_appState);
        
        // Raffraichissements
        for (RvPanel pan : panels)
        {
            // Each canvas refreshes its automatically displayed content with the flag false.
            pan.canvas().updateAutoDisplayedContent(false);
        }
        
        // Campaign handling waits until the state is ready.
        RvAppState.whenReady(as -> as.whenCampaignReady(null), new RvNonTranslation("Show Octrees"));
    }

    public int getToolBarHeight()
    {
        // Icon size plus 12 pixels: 32 gives 44.
        return getCurrentIconSize() + 12;
    }
    
    public void addToolBarRight(Component component)
    {
        // Needs the box made by createMainToolbar; revalidate lays it out again with the new
        // component.
        m_toolsPaneSplitter.add(component);
        m_toolsPaneSplitter.revalidate();
    }
    
    public void synchronizeButton3DViewStatus(DockFrontend mainfrontend)
    {
        // Only the first 3D view drives the toolbar's 3D button.
        if ((getToolBarsPanel() == null) || (mainfrontend == null))
        {
            return;
        }
        
        if (RvUtil.isNullOrEmpty(getViews3D()))
        {
            return;
        }
        
        DF_3DView mainView3D = getView3D(0);
        getToolBarsPanel().setBtnView3DSelected(mainfrontend.isShown(mainView3D));
    }
    
    public boolean isDockableShown(Dockable dockable)
    {
        // Asks the main frontend, whatever the dockable's own state says.
        return mainfrontend.isShown(dockable);
    }
    
    /**
     * Called when a 3D dock's visibility changes; only the first 3D view updates the toolbar's
     * button.
     */
    public void acknowledge3DViewShownChanged(DF_Background view3D, boolean isNowShown)
    {
        if (view3D == null)
        {
            return; // Sanity check
        }
        
        if (RvUtil.isNullOrEmpty(getViews3D()))
        {
            return; // No 3D view
        }
        
        DF_Background mainView3D = getView3D(0); // Accept only the first one (for now).
        if (view3D != mainView3D)
        {
            return; // Not our business.
        }
        
        if (getToolBarsPanel() != null)
        {
            getToolBarsPanel().setBtnView3DSelected(isNowShown);
        }
    }
    
    public void createToolBarIconButton3DView()
    {
        if (getToolBarsPanel() != null)
        {
            getToolBarsPanel().createButton3DView();
        }
    }
    
    /**
     * Holds the launch file keys read by load_forClasspath and the database name set during
     * start-up.
     */
    public RvConfigurationManager getFilenameManager()
    {
        return m_filenameManager;
    }
    
    public void updateViewItemLateralBar(boolean isExpanded)
    {
        // Expanded shows the "expand" text with the selected icon, otherwise the "collapse" text
        // with the disabled icon.
        if (isExpanded)
        {
            menuViewItemLateralBar.setText(Translation.getString("MySurvey_Core.ttc.expandLateralPanel"));
            menuViewItemLateralBar.setIcon(menuViewItemLateralBar.getSelectedIcon());
        }
        else
        {
            menuViewItemLateralBar.setText(Translation.getString("MySurvey_Core.ttc.collapseLateralPanel"));
            menuViewItemLateralBar.setIcon(menuViewItemLateralBar.getDisabledIcon());
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Plein écran
    // -----------------------------------------------------------------------------------------------------------------
    
    /**
     * bascule le plein écran.
     * 
     * @see RvUtilApp#setFullScreen(JFrame, boolean)
     * 
     * @return Le résultat de {@link RvUtilApp#setFullScreen(JFrame, boolean)}.
     */
    public Boolean toggleFullScreen()
    {
        // An undecorated frame counts as full screen, so the toggle asks for the opposite of that
        // state.
        JFrame frame = getFrame();
        
        boolean bWasFull = frame.isUndecorated();
        
        return RvUtilApp.setFullScreen( frame, ! bWasFull );
    }
    
    /**
     * Applique le plein écran si nécessaire.
     * 
     * @param bSetToFull Valeur de l'état à atteindre (true = plein écran)
     * @return L'état demandé s'il est déjà atteint, sinon le résultat de {@link RvUtilApp#setFullScreen(JFrame, boolean)}.
     */
    public boolean setFullScreen( boolean bSetToFull )
    {
        JFrame frame = getFrame();
        
        boolean bFull = frame.isUndecorated();
        
        // No change is made when the frame already is in the requested state.
        if ( bSetToFull == bFull )
        {
            // L'état demandé est déjà atteint.
            return bSetToFull;
        }
        
        return RvUtilApp.setFullScreen( frame, bSetToFull );
    }
    
    /** Permet de modifier la visibilité de la barre de menuBar */
    public void setMenubarVisible(boolean bVisible)
    {
        // Shows or hides the frame's menu bar through RvUtilApp.
        RvUtilApp.hideOrShowMenuBar( getFrame(), bVisible );
    }

    /**
     * Throws t as it is: T is inferred as RuntimeException at the call sites, so a checked
     * exception passes without being declared or wrapped; the RuntimeException return type only
     * lets callers write "throw rethrow$(t)" so the statement visibly ends the branch.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }
}
// end main.MySurvey_Core

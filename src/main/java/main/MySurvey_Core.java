package main;
import IO.ImportImagePano;
import app.de.RvDEBase;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.dock.SplitDockStation;

import components.FloatingCoordinateSpinner;
import components.panelStatus.MainStatusPanel;
import components.toolbars.MainToolbarPanel;
import deviation.RvElementDeviationFrame;

import cysabex.DFClash;
import cysabex.DF_3DView;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_PropertyView;
import cysabex.DF_Search;
import cysabex.DF_SiteLevelView;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
import io.project.IRvProject;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import license.LicensingDialog;
import orys.view.platines.RvElementGCFrame;
import planning.RvMy4DModule;
import preferences.Configuration_Dialog;
import preferences.Dialog_DisplayParameters;
import preferences.Translation;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tags.RFFrame;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;
import view.threed.RvPanel3D;

public class MySurvey_Core implements ActionListener{

    private final static String APP_XML_FILENAME = "app.xml";
    public final static String ICONS_MENUS_PATH = "icons/menus/";
    
    private final static Font DEFAULT_MENU_FONT = new Font("sans-serif", Font.PLAIN, 14); 
    public final static int DEFAULT_MENU_SIZE = 24;
    public final static boolean SETTING_CONSERVE_PANELS = false;
    private final static String FRONTEND_XML = "frontend.xml";
    private final static String DEFAULT_FRONTEND_XML = "default_frontend.xml";
    private final static String TOUCHPAD_FRONTEND_XML = "pupitre_frontend.xml";

    @Deprecated
    @NotNull private MySurveyConfiguration mySurvey_Config;
    
    public MySurveyConfiguration get_MySurvey_Configuration(){
        return mySurvey_Config;
    }

    //global resource loader used in application
    private static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();
    /**monitor configuration files of MySurvey Application. */
    private RvConfigurationManager m_filenameManager = new RvConfigurationManager();

    @NotNull private MySurveyAppState m_appState;
    public LicensingDialog m_licenseDialog;
    @NotNull private MySurveyTopFrame m_frmMainApplication;
    private MainStatusPanel statusPanel;
    

    @NotNull public MySurveyAppState appState(){
    	return m_appState;
    }

    @NotNull public MySurveyTopFrame getFrame(){
        return m_frmMainApplication;
    }

    /**
     * Every call creates a new always-on-top dialog owned by the main frame. The caller owns it
     * and must dispose it.
     */
    @Deprecated public JDialog getOnTop(){
        JDialog temp=new JDialog(this.getFrame());
        temp.setAlwaysOnTop(true);
        return temp;
    }
    
    public MainStatusPanel get_statusPanel(){
        return statusPanel;
    }
    private RvElementGCFrame ConformityModuleframe = null;
    
    public RvElementGCFrame getConformityFrame(){
        return ConformityModuleframe;
    }
    
    private RFFrame RFframe = null;
    private JSplitPane splitPane;
    
    public RFFrame getRFFrame(){
        return RFframe;
    }

    public JSplitPane get_splitPane(){
        return splitPane;
    }

    /**
     * Create application configuration dialog
     * @return  a new configuration dialog
     */
    @NotNull public Configuration_Dialog createMySurveyConfigDialog(){
        return new Configuration_Dialog(getFrame(),this);
    }
    
    @Nullable private Dialog_DisplayParameters m_dlgDisplayParams = null;
    @Nullable public Dialog_DisplayParameters getDialogDisplayParameters(){
        return this.m_dlgDisplayParams;
    }
    /**
     * Lazily builds a single display-parameters dialog and returns the same instance until it is
     * closed. Closing it clears the field, so the next call builds a fresh dialog.
     */
    @NotNull public Dialog_DisplayParameters createDialogDisplayParameters(){
        if(getDialogDisplayParameters()==null){
            this.m_dlgDisplayParams = new Dialog_DisplayParameters(getFrame(),this);
            // Without this listener a closed dialog would stay cached and be returned again,
            // already disposed.
            getDialogDisplayParameters().addWindowListener(new WindowAdapter(){
                @Override
                public void windowClosed(WindowEvent e) {
                    MySurvey_Core.this.destroyDialogDisplayParameters();
                }
            });
        }
        return getDialogDisplayParameters();
    }
    public void destroyDialogDisplayParameters(){
        // The null check lets this run both from the close listener and from callers. A second
        // call does nothing.
        if(getDialogDisplayParameters()!=null){
            this.getDialogDisplayParameters().dispose();
            this.m_dlgDisplayParams = null;
        }
    }
    
    /**
     * True only between creation and the dialog's close or destroy.
     */
    public boolean isDisplayParamDialogCreated(){
        if (getDialogDisplayParameters()!=null){
            return true;
       } else {
           return false;
       }
    }
    
    public ImportImagePano m_importImPanoDialog = null;
    public RvElementGCFrame ModuleDAC_frame = null;
    public RvElementDeviationFrame ModuleDeviation_frame = null;
    public RvMy4DModule ModulePLANNING = null;
    /**
     * False while the demolition dockable has not been built.
     */
    public boolean isDemoManFrameVisible(){
        if(this.m_dfDemolition==null){
            return false;
        }else{
            return this.m_dfDemolition.isDockableShowing();
        }
    }

    public RFFrame ModuleRF_frame = null;

    //Menus
    private JMenuItem menuFileItemImportListingDialog = null;
    private JMenuItem menuFileItemImportListingBox = null;
    private JMenuItem menuFileItemImportDialog = null;
    private JMenuItem menuFileItemImportPano = null;
    private JMenuItem menuFileItemModelDialog = null;
    @Nullable private JMenuItem menuFileExportDialog = null;
    private JMenuItem menuFileItemSubscriptionFolderDialog = null;
    private JMenuItem menuFileItem_MODULES = null;
    
    
    private RvConfigurationManager m_paramManager_DAC = null;
    private RvConfigurationManager m_paramManager_Deviation = null;
    private RvConfigurationManager m_paramManager_RF = null;
    private RvConfigurationManager m_paramManager_LORRANIX = null;
    private RvConfigurationManager m_paramManager_Clash = null;
    private RvConfigurationManager m_paramManager_PLANNING = null;
    
    private JMenuItem menuViewItemLateralBar = null;

    
    private MainToolbarPanel m_pnlToolbars;
    protected Dimension screenSize;
 
    public MainToolbarPanel getToolBarsPanel(){
        return m_pnlToolbars;
    }
  
    /**
     * Unlike getCoordinateTranslationButton, this assumes the toolbar panel is already set and
     * throws otherwise.
     */
    public void createToolbars(){
             	
    	getToolBarsPanel().createToolbars();

    }//end createToolbars

    //Icon size
    public final static int ICON_SIZE_SMALL = 16;
    public final static int ICON_SIZE_MEDIUM = 32;
    public final static int ICON_SIZE_LARGE = 48;

    protected int m_iCurrentIconSize;
    public int getCurrentIconSize()
    {
            return m_iCurrentIconSize;
    }
    /**
     * The value is not checked against the ICON_SIZE constants.
     */
    public void setCurrentIconSize(int iCurrentIconSize)
    {
            m_iCurrentIconSize=iCurrentIconSize;
    }


    public boolean m_mouseZoomControlInvert = false;
    public boolean m_mouseZoomControlInvertIn3D = false;
    public int m_mouseZoomSpeed = 5;
    public int m_mouseZoomSpeedIn3D = 5;
    public float m_fHeightHuman = 1.75f;
    
    public int screenWidthLittle=1200;
    public int screenWidthHuge=2500;
    
    private JRadioButton m_rotationButton;
     
    @NotNull private DockFrontend mainfrontend;
    private SplitDockStation rootRight;
    private SplitDockStation rootLeft;

    /** list of 3d perspective views */
    @Nullable private DF_PovView[] df_PovViews = null;
    /** list of 3d views */
    @Nullable private DF_3DView[] df_3DViews = null;

    /** node selected in range of site dockable */
    @Nullable private DF_SiteLevelView m_dfSiteNode = null;
    /** property pane dockable */
    @Nullable private DF_PropertyView m_dfPropertyView = null;
    @Nullable private DF_Demolition m_dfDemolition = null;
    @Nullable private DFClash m_dfClash = null;
    @Nullable private DF_Clipping m_dfClipping = null;
    @Nullable private DF_TreeGroupView m_dfTreeGroup = null;
    @Nullable private DF_Search m_dfSearch = null;
    @Nullable private DF_TreeSiteView m_dfTreeSite = null;

    private FloatingCoordinateSpinner m_floatingCoordinateSpinnerTranslation;
    private FloatingCoordinateSpinner m_floatingCoordinateSpinnerRotation;

    @Deprecated public int taskProgressSoFar;
    @Deprecated public float taskProgressSoFarFloat;
    @Deprecated public float deltaTaskProgress;

    /**
     * return translate button in toolbar space (may be null !).
     * @return translation button of toolbar
     */
    public JRadioButton getCoordinateTranslationButton() {
    	if (getToolBarsPanel()!=null){
    		return getToolBarsPanel().getCoordinateTranslationButton();
    	}else{
    		return null;
    	}
    }
    public FloatingCoordinateSpinner getFloatingCoordinateSpinnerTranslation() { return m_floatingCoordinateSpinnerTranslation; }


    /**
     * Unlike the translation button, this comes from a field of this class, not from the toolbar
     * panel.
     */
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
    	df_3DViews[i] = view;
    	return true;
    }
     /**
      * get first 3D main panel (rendering space).
      * @return first 3d panel defined
      */
     public RvPanel3D getMainPanel3D(){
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
     * Creates the main frame, sets rendering system properties, then stores the configuration. Any
     * exception logs and ends the process with exit status 0, so no half-built core is ever
     * returned. If the failure comes before the assignment below, the configuration is never set.
     */
    public MySurvey_Core(@NotNull MySurveyConfiguration mySurveyConfigParam)  {
        try {

        	Rvlog.logger.info("MySurvey_Core initialiation : MySurveyTopFrame");
        	this.m_frmMainApplication = new MySurveyTopFrame(this,"MySurvey");

            // System properties only affect code that reads them after this point, so they must be
            // set before any 3D view or Java2D pipeline starts.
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

            System.exit(0);
        }
    }


 
    /* ==================================================================================================
     * fileExist - Vérifier si un fichier existe physiquement sur le disque dur
     * ================================================================================================== */
    @Deprecated
    public boolean fileExist(String filename){
        // File.exists is also true for a directory.
        File f=new File(filename);
        return f.exists();
    }
    
    /**
     * Logs first so the message is kept even if the modal dialog is never dismissed. The dialog
     * blocks the calling thread until closed.
     */
    private void showErrorDialog(String msg){
    	Rvlog.logger.error(msg);
        JOptionPane.showMessageDialog(this.getFrame(), msg , Translation.getString("MySurvey_Core.ttc.3") , JOptionPane.ERROR_MESSAGE);   	
    }

}

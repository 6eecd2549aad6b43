package main;

import app.appstate.RvAppState;
import bibliothek.gui.DockFrontend;
import components.panelStatus.MainStatusPanel;

import cysabex.DFClash;
import cysabex.DF_3DView;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_PovView_CloseAction;
import cysabex.DF_PropertyView;
import cysabex.DF_Search;
import cysabex.DF_SiteLevelView;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.nio.file.Paths;
import java.text.MessageFormat;
import javax.swing.JSplitPane;

import object.misc.RvPovItem;
import object.misc.RvPovItemHelper;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvTask;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorStatic;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

/**
 * Builds the main window's dockable panels, applies navigation and icon settings, and drives the
 * launch sequence while reporting progress on an RvTask.
 */
public class MySurvey_Core implements
        ActionListener
        {

    //Application state
    private @NotNull MySurveyAppState m_appState;

    //bottom status panel
    private MainStatusPanel      statusPanel;
    private JSplitPane splitPane;

    /**
     * Passed to the demolition and clipping frames when they are built, so it must be assigned
     * before those initializers run or they receive null.
     */
    private RvConfigurationManager m_paramManager_LORRANIX = null;
    /**
     * Passed to the clash frame when it is built; the same ordering rule applies.
     */
    private RvConfigurationManager m_paramManager_Clash = null;
    
    // screen size
    protected Dimension screenSize;

    //Navigation settings
    public       boolean m_mouseZoomControlInvert      = false;
    /**
     * These defaults stay in effect when the configuration returns 0 for the matching speed or
     * height.
     */
    public       boolean m_mouseZoomControlInvertIn3D  = false;
    public       int     m_mouseZoomSpeed              = 5;
    public       int     m_mouseZoomSpeedIn3D          = 5;
    public       float   m_fHeightHuman                = 1.75f;

    //Icons width display depending on screen width
    public int screenWidthLittle = 1200;  //<1200  --> 16x16
    /**
     * Both bounds are strict: a width of exactly 1200 or 2500 gets 32x32.
     */
    public int screenWidthHuge = 2500;    //>2500  --> 48x48, otherwise 32x32

  //Docking display component
    private @NotNull DockFrontend        mainfrontend;

  //Dockable display components
    private @Nullable DF_PovView[]        df_PovViews = null;
    private @Nullable DF_3DView[]  df_3DViews = null;
    private @Nullable DF_SiteLevelView m_dfSiteNode = null;
    private @Nullable DF_PropertyView m_dfPropertyView = null;
    private @Nullable DF_Demolition m_dfDemolition = null;
    private @Nullable DFClash        m_dfClash              = null;
    private @Nullable DF_Clipping m_dfClipping = null;
    private @Nullable DF_TreeGroupView m_dfTreeGroup = null;
    private @Nullable DF_Search m_dfSearch = null;
    private @Nullable DF_TreeSiteView m_dfTreeSite = null;
    
  //DEPRECATED
    @Deprecated
    public int   taskProgressSoFar ;
    @Deprecated
    public float taskProgressSoFarFloat ;
    @Deprecated
    public float deltaTaskProgress ;

    //---------------------------------------------------------------------------
    private void createTopView(RvTask task) {
    	//IF set to single pane, doesn't create the top view docker.
    	if ( !RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW && RvGraphicalSettings.SETTING_WITH_TOPVIEW ) {
	  		task.setLabelText( Translation.getString( "MySurvey_Core.ttc.29" ) ) ;
	  		Rvlog.logger.info("--> Site level <--");
	  		String sPlaceholder = "sitelevelview";
	  		try {
	  			// The dockable registration below sits outside this try, so it runs whether or not
	  			// attaching the site container succeeded.
	  			m_dfSiteNode = new DF_SiteLevelView(this, new bibliothek.util.Path(sPlaceholder) );
	  			RvSiteNodeContainer siteNodeContainer = (RvSiteNodeContainer) m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_SITE_LEVEL_VIEW_PANEL, null);
	  			m_dfSiteNode.setSiteNodeContainer(siteNodeContainer);
	  		} catch (Exception e) {
	  			Rvlog.logger.error("! Error in creating the SiteLevel Component / " + e.getMessage());
	  		}
	  		mainfrontend.addDockable( sPlaceholder , m_dfSiteNode);
	  		mainfrontend.setHideable( m_dfSiteNode, false);
    		}
    	  
    	// The step is taken even when the view is skipped, so the number of progress steps does
    	// not depend on settings.
    	task.step(null);
    	}
 //---------------------------------------------------------------------------
    private void initializePropertyPanel(RvTask task) {
  	  //Property DF
        if ( RvAppState.SETTING_WITH_PROPERTY_PANEL) {
      	  task.setLabelText( Translation.getString("MySurvey_Core.ttc.28")) ;
      	  Rvlog.logger.info("--> Properties view <--");
      	  m_dfPropertyView = new DF_PropertyView(this, "propertyComponent" );
      	  m_dfPropertyView.setView(m_appState.propertyComponent());
      	  // On touch screens the property view is still built and given its view, but it is never
      	  // docked.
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
            // Logged before the feature check, so the line appears even when the frame is not
            // created.
            Rvlog.logger.info("--> Demolition DF <--");
            //exit if not demolition feature
            if (!Feature.DEMOL_EDIT.isAvailable()) return;

            String sPath = "demolition";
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
  	  //Search DF, created once the application state is ready
  	  Rvlog.logger.info( "--> Search panel <--" );
	  String sPath = "searchbrowser";
	  // The frame stays null until the application state is ready, so readers of this field must
	  // handle null.
	  m_dfSearch = null;
	  RvAppState.whenReady( as -> {
		  m_dfSearch = new DF_Search(this, new bibliothek.util.Path(sPath) );
		  mainfrontend.addDockable( sPath, m_dfSearch );
		  mainfrontend.setHideable( m_dfSearch, false);
	  }, new RvNonTranslation("Launch Search"));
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
            mainfrontend.addDockable( s, m_dfTreeSite );
            mainfrontend.setHideable( m_dfTreeSite, false);
        }
        task.step(null);
    }
  //---------------------------------------------------------------------------
    private void createStatusBar() {
  	  // Any failure is logged and startup continues without a status bar.
  	  try {
			statusPanel = new MainStatusPanel(m_appState);
			statusPanel.setBorder(null);
			if (!Feature.TOUCH_SCREEN.isAvailable()) {
				getFrame().add(statusPanel, BorderLayout.SOUTH);   
			}
		    RvProgressBar mainProgressBar = statusPanel.get_TasksPanel().getprogressBar();
	        mainProgressBar.setMyComponentsVisible(false);
	        // On touch screens the panel is neither added to the frame nor visible.
	        statusPanel.setVisible(!Feature.TOUCH_SCREEN.isAvailable());
		}
		catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
    }
  //---------------------------------------------------------------------------
    private int defaultLeftPanelWidth() {
    	return Feature.TOUCH_SCREEN.isAvailable()
    			? RvGraphicalSettings.TOUCH_PANEL_LEFT_PANEL_WIDTH
    			: 350;
    }
    
    public void initNavigationSettings() {
        // Throughout, zero means "not configured", and the current value is kept. For example, a
        // zoom speed of 0 leaves it at 5.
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
        
        // The invert flags have no "not set" value and are always overwritten.
        m_mouseZoomControlInvert = RvConfiguration.get_MOUSEZOOMCONTROLINVERT() ;
        m_mouseZoomControlInvertIn3D = RvConfiguration.get_MOUSEZOOMCONTROLINVERTIN3D();
      }
  //---------------------------------------------------------------------------
    private void setIconSize() {
  	  //Icons size
      int iconSize=0;
      // A non-zero user size overrides the screen rule. Otherwise 1024 px wide gives 16, 1920
      // gives 32 and 2560 gives 48.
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
 	  		// Only one point-of-view docker is built in these modes, whatever count is configured.
 	  		panoCount = 1;
     	}  	
    	String viewname = "";
    	String viewstringRGB ="";
        df_PovViews = new DF_PovView[panoCount];
        for (int viewIndex = 0; viewIndex < panoCount; viewIndex++) {
        	// Views are numbered from 1 while the array is indexed from 0. Index 0 gives "VIEW 1"
        	// and dockable "povview1".
        	int viewNumber = viewIndex + 1;

            String viewNumberString = String.valueOf(viewNumber);
	      	final String pattern = Translation.getString("MySurvey_Core.ttc.panoViewCreation");
	      	task.setLabelText(MessageFormat.format(pattern, viewNumberString));

      	    Rvlog.logger.info(MessageFormat.format("--> Panoramic view {0} <--", viewNumber));
      	    
      	    String viewNumberNameID = "VIEW " + viewNumberString;

      	    df_PovViews[viewIndex] = new DF_PovView(this, viewNumber, viewNumberNameID);

      	    //Point of View Rendering
      	    RvPanelPointOfView pane = (RvPanelPointOfView)m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_POV_WINDOW_PANEL, null);

      	    //Build complementary information
      	    pane.setCustomId(viewIndex);
      	    pane.setMinimumSize(new Dimension(20, 20));
      	    // The raw configured name is the custom key; the translated name replaces it for
      	    // display and for the icon keys below.
      	    viewname = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " NAME");
      	    pane.setCustomKey(viewname);
      	    viewname = Translation.getString("System.PanoView." + viewname);
      	    viewstringRGB = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " COLOR");
      	    // The colour must be three space-separated values from 0 to 255, for example "255 0
      	    // 0". Fewer tokens, a sign, or a value above 255 throws.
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
			
			String unselectedIconUhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " ICON DISPLAY UHD");
			String hiddenunselectedIconUhd = (String) m_appState.configurationManager().getConfigurationItem( viewNumberNameID + " ICON HIDDEN UHD");
			String unselectedIconScanuhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID + " ICON DISPLAY " + RvPovItemHelper.displayScanUhdPrefix);
			String hiddenunselectedIconScanuhd = (String) m_appState.configurationManager().getConfigurationItem( viewNumberNameID + " ICON HIDDEN " + RvPovItemHelper.displayScanUhdPrefix);
			
			// Scan-UHD icons fall back to the scan icons, which may already be the plain display
			// or hidden icons.
			if (unselectedIconScanuhd == null) unselectedIconScanuhd = unselectedIconScan;
			if (hiddenunselectedIconScanuhd == null) hiddenunselectedIconScanuhd = hiddenunselectedIconScan;
			
			// Official POIs reuse the scan icons. Keys include the translated view name, so they
			// change with the language.
			String[][] correspondances = {
				{ "SCAN UNSELECTED " + viewname, unselectedIconScan },
				{ "SCAN HIDDEN UNSELECTED " + viewname, hiddenunselectedIconScan },
				{ "POI OFFICIAL UNSELECTED " + viewname, unselectedIconScan },
				{ "POI OFFICIAL HIDDEN UNSELECTED " + viewname, hiddenunselectedIconScan },
				{ "UHD UNSELECTED " + viewname, unselectedIconUhd },
				{ "UHD HIDDEN UNSELECTED " + viewname, hiddenunselectedIconUhd },
				{ "SCANUHD UNSELECTED " + viewname, unselectedIconScanuhd },
				{ "SCANUHD HIDDEN UNSELECTED " + viewname, hiddenunselectedIconScanuhd },
			};
			
			for (int keyIndex = 0; keyIndex < correspondances.length; keyIndex++) {
			    String key = correspondances[keyIndex][0];
			    String file = correspondances[keyIndex][1];
			    RvAppState appState = m_appState;
			    RvPovItem.setEyeIconTexture(key, Paths.get(file), appState);
			}

      	    //DF
      	    df_PovViews[viewIndex].setView(pane);
      	    mainfrontend.addDockable( "povview" + viewNumberString , df_PovViews[viewIndex]);
      	    mainfrontend.setHideable( df_PovViews[viewIndex], false);
      	    // The close guard is attached only once, through the first view, and not on touch
      	    // screens.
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

        // These arrays are read in parallel by index and must keep the same length. The view count
        // comes from the id array.
        String[] df3Dviewsunique_id = new String[] {"MAIN_3D_VIEW"};
        String[] df3Dviewsnames = new String[] {RvTranslation.getString("DF_3DView.ttc.mainView3D")};
        String[] df3Dviewspaths = new String[] { "View3D" };
        String[] df3Dviewsdockableids = new String[] {"DF_3Dview"};
        int viewnumber3D = df3Dviewsunique_id.length;
        // With no 3D panel allowed, zero views are built, but the toolbar button is still created
        // unless the check below returns first.
        if (!m_appState.canDisplay3DPanel())  {
        	viewnumber3D = 0;
        }
        
        if ( RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW
                || !RvGraphicalSettings.SETTING_WITH_3DVIEW)
        {
            // An empty array rather than null, so callers can iterate without a null check.
            // Returning here also skips the toolbar button.
            df_3DViews = new DF_3DView[0];
            task.step(null);
            return;
        }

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

    private boolean isSplitPaneExpanded() {
        // True only when the left component has zero width.
        boolean expanded = splitPane.getLeftComponent().getWidth() == 0;
        return expanded;
    }

    public boolean setUserContextAndLaunch(final RvConfigurationManager mgr, IRvProject mainProject) {
        RvTask task       = (RvTask)mgr.getConfigurationItem("TASK");
        // The cast unboxes, so the "DEDICATED TASK PROGRESSION" item must be present.
        int    dedicatedTaskProgression = (int) mgr.getConfigurationItem("DEDICATED TASK PROGRESSION");
        
        float progressSlotDedicatedToGUIAdjustment = 0 ;
        float progressSlotDedicatedToGUILaunch     = 0 ;
		{
			int taskProgressAtTheBeginningOfTheProcess = 0 ;
  	  		if ( task != null )  {
				taskProgressAtTheBeginningOfTheProcess = task.getTaskProgress();
				taskProgressSoFar = taskProgressAtTheBeginningOfTheProcess ;
					deltaTaskProgress = ( dedicatedTaskProgression ) ;
					
					{ 
						// Half of the dedicated progress goes to GUI adjustment. With 100 the
						// adjustment gets 50; with 7 it gets 3, because the cast truncates.
						progressSlotDedicatedToGUIAdjustment = 0.5f ;
						progressSlotDedicatedToGUILaunch     = 0.5f ;
					}				
					taskProgressSoFarFloat = (float) (taskProgressSoFar) ;
					
					// If the adjustment fails, the GUI is never launched and the after-action
					// never runs.
					if ( !adjustGUItoCurrentUserContext(task, (int)(progressSlotDedicatedToGUIAdjustment * (float) dedicatedTaskProgression ), mainProject) ) {
						return(false);
					}
				// This step marks the end of the adjustment phase, before the launch.
				task.step(null) ; // adjusting the GUI done
				launchGUI(mainProject);
						
				// Runs only after launchGUI returns.
				m_appState.performAfterAction(RvAppState.OperationType.LAUNCH_GUI, mgr);
				
			}
	  		else {			
	  			// Without a task nothing is adjusted or launched.
	  			Rvlog.logger.error("[CORE] Task is null and should not be!");
	  			return false;
	  		}
		}

        return true;
      }

}

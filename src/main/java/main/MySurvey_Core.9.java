package main;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.appstate.RvUtilApp;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.Dockable;
import components.notification.MySurveyNotificationsManager;
import deviation.RvElementDeviationFrame;

import cysabex.DFClash;
import cysabex.DF_3DView;
import cysabex.DF_Background;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_Search;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import license.LicenseManager;
import orys.view.platines.RvElementGCFrame;
import planning.RvMy4DModule;
import pov.RvPov;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tags.RFFrame;

import tasks.RvTask;
import util.RvNonTranslation;
import util.components.RvIconHelper;
import util.cursor.RvCursor;
import util.gen.RvUtil;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

/**
 * Classe MySurvey_Core
 * <p>
 * Contient tout le "core" fonctionnel de MySurvey.
 */
public class MySurvey_Core implements ActionListener
{
    // -----------------------------------------------------------------------------------------------------------------
    // Variables
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Gestion de la configuration courante en cours.
     */
    @Deprecated
    @NotNull
    private MySurveyConfiguration mySurvey_Config;

    /**
     * Gestion de la configuration des chemins de fichiers
     */
    private RvConfigurationManager m_filenameManager = new RvConfigurationManager();

    /**
     * L'AppState associée.
     */
    @NotNull
    private MySurveyAppState m_appState;
    
    /**
     * These stay null when the matching feature is unavailable, because their create methods
     * return early.
     */
    public RvElementGCFrame 	ModuleDAC_frame             = null;
    public RvElementDeviationFrame  ModuleDeviation_frame       = null;

    /**
     * Le module de planning
     */
    public RvMy4DModule ModulePLANNING = null;

    // -----------------------------------------------------------------------------------------------------------------
    // Variables - Graphisme
    // -----------------------------------------------------------------------------------------------------------------
    // --- Menu principal ------------------------------------------------------------------------------------------

    /**
     * The main menu "Modules" entry.
     */
    private JMenuItem  menuFileItem_MODULES      = null;

    // --- Les ParameterManagers ------------------------------------------------------------------------------------------------------------

    /**
     * Les paramètres du module DAC
     */
    private RvConfigurationManager       m_paramManager_DAC      = null;

    /**
     * Les paramètres du module de déviation
     */
    private RvConfigurationManager       m_paramManager_Deviation      = null;

    /**
     * Les paramètres du Module de planning
     */
    private RvConfigurationManager       m_paramManager_PLANNING = null;

    // --- Autres éléments de menu ------------------------------------------------------------------------------------------

    /**
     * L'item de menu d'affichage de la barre latérale
     */
    private JMenuItem              menuViewItemLateralBar   = null;

    /**
     * Le FrontEnd, systéme d'organisation des vues à l'écran
     */
    @NotNull
    private DockFrontend mainfrontend;

    /**
     * Les docks de gestion du POV
     */
    @Nullable
    private DF_PovView df_PovViews[] = null;
    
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
    
    /**
     * Le conteneur recevant les barres d'outils de droite
     */
    private Container m_toolsPaneSplitter;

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
            // The Modules menu is created only when at least one listed feature is available. Each
            // create method below adds its item to menuFileItem_MODULES without a null check.
            // Every feature those methods test is in this list, so the menu exists whenever one of
            // them reaches its add call.
            addMenuItemMODULES(defaultMenuFont, menuBar);
        }
        
        // Ensuite on crée chaque UI des modules pour lesquels il y a une licence:
        createPlaneDetectionFrame(currentIconSize);
        // Items appear in the Modules menu in the order these methods run.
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
        if (!Feature.PLATINE_DETECTION.isAvailable() && !Feature.DAC_VIEWER.isAvailable()) return;

        // Each module builds its own manager, so cursors registered here stay separate from other
        // managers.
        RvConfigurationManager cursorManager = new RvConfigurationManager(); // WARNING : ne pas utiliser le cursorManager de la ParameterBar
        RvCursor cursor = null;

        // The Point is the hotspot, relative to the icon's top-left corner. Every cursor uses (16,
        // 16) except POINT AT, whose y of 0 puts the click point on the top edge. Entries are
        // keyed by cursor id, so reusing an id overwrites the earlier cursor.
        cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE" );cursorManager.setConfigurationItem( cursor.id(), cursor );
        cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT" );cursorManager.setConfigurationItem( cursor.id(), cursor );

        // The frame is built at startup and only shown from the menu. The listener below reads the
        // field when clicked, so a frame assigned later would be the one shown.
        ModuleDAC_frame = new RvElementGCFrame(m_appState, cursorManager, "", m_paramManager_DAC);
        
        JMenuItem menuDACItemOpenElementGCFrame = new JMenuItem( Translation.getString("MySurvey_Core.ttc.83"));
    	menuDACItemOpenElementGCFrame.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", currentIconSize));
    	menuDACItemOpenElementGCFrame.setEnabled(true);
    	
    	menuFileItem_MODULES.add(menuDACItemOpenElementGCFrame);
    	menuDACItemOpenElementGCFrame.addActionListener((ActionEvent event) -> 
    	{
    		// invokeLater defers showing the frame until after the current menu event has been
    		// handled on the event thread.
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
        // The deviation frame listens to the current selection manager from creation onward. It
        // receives selection changes even while it is not shown.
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
    		// No frame is kept in a field here. createAndShow is called with the app state on
    		// every click.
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
            // The dialog is fetched from the static accessor at click time, not when the menu is
            // built.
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
        if (!Feature.PLANNING.isAvailable())
        {
            // This is the only create method that changes feature state when the feature is
            // missing. It disables PLANNING's ext flag before returning.
            Feature.PLANNING.setAllowedExt(false);
            return;
        }

        // The module is built and registered with the app state whenever PLANNING is available.
        // Only the menu entry below also depends on the license version.
        ModulePLANNING = new RvMy4DModule( m_appState, m_paramManager_PLANNING );
        m_appState.setMy4DModule(ModulePLANNING);

        LicenseManager licenseManager = MySurveyConfiguration.getcurrent().getLicenseManager();
        // A missing license manager, or any version other than DISTRIB, leaves the module with no
        // menu entry.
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
        // The clash entry needs both the COLLISION feature and an existing dock.
        if (Feature.COLLISION.isAvailable() && (m_dfClash != null))
        {
        	m_dfClash.createMenuItem(menuReview3DPlan);
        }
    }
    
    private void addMenuItemMODULES(Font defaultMenuFont, JMenuBar menuBar)
    {
        // Repeated calls keep the first menu, so the menu bar never gets a second Modules entry.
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
    	// A reset with no task reports progress from 0.
    	resetWindowsLayout(null, 0);
    }
    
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
    
                // A locator is shown only when the view has a point of view and that point of view
                // uses a locator. Otherwise the locator is closed.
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
            // Default docks are hidden only when a group browser exists. Without one, the loaded
            // layout keeps its docks.
            showHideDefaultDocks();
        }

        // Affiche les vues 3D si elles étaient déjà affichées
        boolean view3DWasShown = checkView3DWasShown();
        
        for ( DF_3DView doc3D : getViews3D() )
        {
            // All 3D views share one decision. If none was shown, or the app cannot display a 3D
            // panel, every view is closed.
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
    
    
    protected void showHideDefaultDocks()
    {
        // Each dock may be null. Null docks are skipped, and the tree site dock is then brought to
        // front.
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
    
    public boolean setTreeGroupFrontDockable()
    {
        if (m_dfTreeGroup != null && !m_dfTreeGroup.isDockableShowing())
    	{
    		// A tree group dock that is not showing is hidden on touch screens, or brought to
    		// front otherwise. Only bringing it to front returns true. A dock that is already
    		// showing, or missing, returns false.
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
        // A null or empty list returns false without saving any parameters.
        if (RvUtil.isNullOrEmpty(getViews3D()))
        {
            return false;
        }
        
        boolean view3DWasShown = false;
        for ( DF_3DView view3D : getViews3D() )
        {
            view3D.saveParams();
            // The loop does not stop at the first shown view, so saveParams runs on every view.
            if (view3D.isShown() && appState().canDisplay3DPanel())
            {
                view3DWasShown = true;
            }
        }
        return view3DWasShown;
    }

    @Override
    @Deprecated
    public void actionPerformed(ActionEvent e)
    {
        // Sources other than radio buttons count as selected. Only a deselected radio button takes
        // the panic key path on the active component instead of running the edit command.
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
        // This passes no configuration manager to the app state.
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
        m_appState.finalizeParams(mySurvey_Config);
    }
    
    public void finalizeStartup()
    {
        RvSiteStructure siteStructure = RvSelectionManager.getActiveProject().getSiteStructure();
        Collection<RvSiteStructurePov> povNodes = siteStructure.allPovNodesFlatList();
        // This runs on parallel stream threads, so setDrawnOn3DView_DUM may be called on different
        // items at the same time. Each item is visited once. A null pointOfViewItem would throw a
        // NullPointerException here.
        povNodes.parallelStream().map(RvSiteStructurePov::pointOfViewItem).forEach(povItem -> povItem.setDrawnOn3DView_DUM(true));
        
        List<RvPanel> panels = appState().panels();
        // Notifications are initialised on the panels before their auto displayed content is
        // refreshed.
        MySurveyNotificationsManager.get().initPanels(panels);
        
        // Raffraichissements
        for (RvPanel pan : panels)
        {
            pan.canvas().updateAutoDisplayedContent(false);
        }
        
        // This is deferred until the app state is ready. The label is not passed through
        // translation.
        RvAppState.whenReady(as -> as.whenCampaignReady(null), new RvNonTranslation("Show Octrees"));
    }

    public int getToolBarHeight()
    {
        // The height is the icon size plus 12 pixels. For example, an icon size of 24 gives 36.
        return getCurrentIconSize() + 12;
    }
    
    public void addToolBarRight(Component component)
    {
        m_toolsPaneSplitter.add(component);
        // revalidate makes the container lay out the added component.
        m_toolsPaneSplitter.revalidate();
    }
    
    public void synchronizeButton3DViewStatus(DockFrontend mainfrontend)
    {
        if ((getToolBarsPanel() == null) || (mainfrontend == null))
        {
            return;
        }
        
        if (RvUtil.isNullOrEmpty(getViews3D()))
        {
            return;
        }
        
        // Only the first 3D view drives the toolbar button state.
        DF_3DView mainView3D = getView3D(0);
        getToolBarsPanel().setBtnView3DSelected(mainfrontend.isShown(mainView3D));
    }
    
    public boolean isDockableShown(Dockable dockable)
    {
        return mainfrontend.isShown(dockable);
    }
    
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
        
        // This is a reference comparison. Notifications from any view other than the first are
        // ignored.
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
    
    public RvConfigurationManager getFilenameManager()
    {
        return m_filenameManager;
    }
    
    public void updateViewItemLateralBar(boolean isExpanded)
    {
        if (isExpanded)
        {
            menuViewItemLateralBar.setText(Translation.getString("MySurvey_Core.ttc.expandLateralPanel"));
            // The item's selected and disabled icon slots hold the two images swapped here.
            // menuViewItemLateralBar must already be set before this is called.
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
        JFrame frame = getFrame();
        
        // An undecorated frame is taken to mean full screen.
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
        
        // When the frame is already in the requested state, setFullScreen is not called and the
        // requested state is returned.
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
        RvUtilApp.hideOrShowMenuBar( getFrame(), bVisible );
    }
}

/*
 * Hosts one dockable 3D view whose RvPanel3D is rebuilt each time the frame is shown. Camera
 * look-at, rotation pivot, viewing distance and point-cloud display are saved on close and
 * reapplied to the new panel. doShow and doClose share m_isActionInitiator, so a show or close
 * arriving while the other is running is ignored. The title-bar actions all act on whichever panel
 * is current at click time. The title shows either the main campaign's loading progress or the
 * panel's overlay info. The menu entry depends on octree quality and on the app state allowing a
 * 3D panel.
 */
package cysabex;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.project.RvProjectManager;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;
import bibliothek.util.Path;

import campaign.RvAcquisitionCampaign;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingUtilities;

import main.MySurvey_Core;

import org.jogamp.java3d.Transform3D;

import pov.StationType;

import preferences.Dialog_DisplayParameters;
import preferences.Quality;
import preferences.Translation;

import tuples.Matrices;
import tuples.Points;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvFunctionManager;

import view.gen.NavigationToolbar;
import view.threed.RvPanel3D;

/**
 * The m_last* fields and m_displayPoints outlive each panel instance, so a closed and reopened
 * view keeps its camera and point-cloud setting.
 */
public class DF_3DView extends DF_Background.WithPanel {

    /**
     * Last look at.
     */
    private Matrices.Mat4d       m_lastCommonLookAt   = null;
    /**
     * Last rotation pivot given to the 3D view.
     */
    private Points.Point3d       m_lastRotationPivot  = null;
    /**
     * Last distance given to the 3D view.
     */
    private double               m_lastDistVisee      = 20;
    /**
     * Last state of point clouds
     */
    private Boolean              m_displayPoints      = true;

    /**
     * The 3D window composed only of the panel.
     */
    private RvPanel3D            m_view3DPanel        = null;
    /**
     * True while a show or close action is in progress.
     */
    private boolean              m_isActionInitiator  = false;


    /** @see cysabex.DF_Background#getDefActionOffers() */
    @Override
    protected final DefaultDockActionSource getDefActionOffers() {
        // A new source is built on every call, so the constructor keeps the one it gets and passes
        // that same instance to both setActionOffers and addActions.
        return new DefaultDockActionSource( //
                new LocationHint( LocationHint.ACTION_GUARD, LocationHint.RIGHT_OF_ALL ) );
    }

    /**
     * Kept as a field because both the selection listener and updateButtons read its selected
     * state.
     */
    private SimpleSelectableAction m_buttonColor  = null;
    /**
     * The colour icon is shown while unselected and the black-and-white icon while selected.
     */
    private String                 m_urlImgBW     = "icons/titlebars/s18/CouleurBW_BW.png";
    private String                 m_urlImgColor  = "icons/titlebars/s18/CouleurBW_color.png";

    /**
     * The returned panel is replaced by each resetPanel call, so a reference taken before a show
     * may point to a panel already removed.
     */
    @Override
    public RvPanel3D panel() {
        return m_view3DPanel;
    }

    @Override
    public RvPanel3D component() {
        return panel();
    }

    /**
     * Read by doShow and doClose so that neither starts while the other, or a repeat of itself, is
     * still running.
     */
    public boolean isActionInitiator() {
        return m_isActionInitiator;
    }

    public void setActionInitiator( boolean val ) {
        m_isActionInitiator = val;
    }

    /**
     * Order matters: action offers are registered before createPanel fills the frame, and the same
     * source is then populated by addActions.
     */
    public DF_3DView( MySurvey_Core msCore, String customKey, String customTitle, int panelId,
            String placeHolder ) {
        super( msCore, new Path( placeHolder ) );
        updateTitleIcon();
        // Defining content pane
        DefaultDockActionSource actions = getDefActionOffers();
        setActionOffers( actions );
        setLayout( new BorderLayout() );

        // The key, title and id given here are stored on the panel; resetPanel later reads them
        // back from it to build each replacement panel.
        createPanel( customKey, customTitle, panelId );

        addActions( actions );
    }


    /**
     * Buttons appear in the title bar in the order they are added here.
     */
    private void addActions( DefaultDockActionSource actions ) {
        // Add localize button in the title bar
        addActionLocalize( actions );

        addActionColorIntensity( actions );

        // Export a screenshot of the view
        addAction_Screenshot( actions );

        // The lambda reads m_view3DPanel when clicked, so the snapshot always uses the panel
        // currently in place.
        DF_Helper.addActionBtn( actions, "snapshot", "DF.ttc.createSnapshot", 18,
                ( e ) -> m_view3DPanel.createSnapShotFromCurrentCameraSettings() );

        // Open the graphic parameters dialog
        addAction_Property( actions );

        addActionClose( actions );
    }

    private void addActionLocalize( DefaultDockActionSource actions ) {
        SimpleButtonAction button = new SimpleButtonAction();
        button.setText( Translation.getString( "ContextualMenuManager.ttc.localize3DOnLayout" ) );
        button.setIcon( RvIconHelper.setImageIcon( "", "icons/contextmenu/localize.png", 18 ) );
        button.addActionListener( ( e ) -> getAppState().locateCamera3DOnKeyPlan() );

        actions.add( button );
    }

    private void addActionColorIntensity( DefaultDockActionSource actions ) {

        // A check-style action: selected means intensity display is on.
        m_buttonColor = new SimpleSelectableAction.Check();
        m_buttonColor.setText( Translation.getString( "DF_3DView.ttc.6" ) );
        m_buttonColor.setIcon( RvIconHelper.setImageIcon( "", m_urlImgColor, 18 ) );
        m_buttonColor.setSelectedIcon( RvIconHelper.setImageIcon( "", m_urlImgBW, 18 ) );

        m_buttonColor.addSelectableListener( new SelectableDockActionListener() {

            @Override
            public void selectedChanged( SelectableDockAction action, Set<Dockable> dockables ) {
                // The panel is switched first, then the label is swapped to describe the new
                // state.
                m_view3DPanel.showIntensity( m_buttonColor.isSelected() );
                updateButtons();
            }
        } );

        actions.add( m_buttonColor );
    }

    private void updateButtons() {
        // Uses the selected-state label "DF_3DView.ttc.5" when checked, and otherwise the same key
        // set at creation for the unchecked state.
        m_buttonColor.setText( m_buttonColor.isSelected() ? Translation.getString( "DF_3DView.ttc.5" )
                : Translation.getString( "DF_3DView.ttc.6" ) );
    }

    private void addAction_Property( DefaultDockActionSource actions ) {
        SimpleButtonAction button = new SimpleButtonAction();
        button.setText( Translation.getString( "DF_3DView.ttc.8" ) );
        button.setIcon( RvIconHelper.setImageIcon( "icons/titlebars/s18/", "light", 18 ) );

        button.addActionListener( ( e ) -> {
            // The dialog comes from the core, opens on tab index 2 and is centred on the root
            // window; the last line toggles it, so a second click hides an open dialog.
            Dialog_DisplayParameters displayParametersFrame = getCore().createDialogDisplayParameters();
            displayParametersFrame.setVisibleTabPane( 2 );
            displayParametersFrame.setLocationRelativeTo( getController().findRootWindow() );
            displayParametersFrame.setVisible( !displayParametersFrame.isVisible() );
        } );

        actions.add( button );
    }

    private void addAction_Screenshot( DefaultDockActionSource actions ) {
        SimpleButtonAction button = new SimpleButtonAction();
        button.setText( Translation.getString( "DF_3DView.ttc.Screenshot" ) );
        button.setIcon( RvIconHelper.setImageIcon( "icons/titlebars/s18/", "export", 18 ) );

        // Delegates to the inherited screenShot handler.
        button.addActionListener( this::screenShot );

        actions.add( button );
    }


    /**
     * Override of closing to remove those view from app.
     *
     * @see cysabex.DF_Background#doClose()
     * @see bibliothek.gui.dock.common.intern.CDockable#doClose()
     */
    @Override
    public synchronized void doClose() {

        // Returns at once while any show or close is in progress.
        if ( isActionInitiator() )
            return;

        // Set before the work is deferred, so further doClose calls made before the queued task
        // runs are ignored.
        setActionInitiator( true );

        // here, removing components can become tricky, JOgl Frame is specific.
        // we need to add the process in a swing loop.
        SwingUtilities.invokeLater( () -> {
            try {
                // If the base close throws, the flag is cleared and the panel is left untouched,
                // so a later close can retry.
                super.doClose();
            } catch ( Exception e ) {
                Rvlog.logger.error( "Error while closing 3DView. " + e );
                setActionInitiator( false );
                return;
            }

            // Only a shown panel is saved and torn down. saveParams runs before
            // processClosureOperations so the canvas values are read while it is still live.
            if ( m_view3DPanel != null && m_view3DPanel.isShown() ) {
                m_view3DPanel.setShown( false );
                saveParams();
                m_view3DPanel.processClosureOperations();

                // removePanel keeps the m_view3DPanel reference; resetPanel relies on it to
                // recover the key, name and id when the view is shown again.
                removePanel();
            }

            // The core is told the view is hidden even when the panel was already not shown.
            getCore().acknowledge3DViewShownChanged( this, false );
            setActionInitiator( false );
        } );

    }


    /**
     * Save param of the window to be used later when reopening.
     */
    public void saveParams() {
        // Requires a panel. The look-at is copied into a freshly allocated matrix on each call, so
        // the saved value does not follow later camera moves.
        m_displayPoints = m_view3DPanel.enableDisplayPointCloudOctree();
        // save last common look at
        Transform3D currentCommonTransform = m_view3DPanel.canvas().getLookAt();
        m_lastCommonLookAt = new Matrices.Mat4d();
        currentCommonTransform.get( m_lastCommonLookAt );
        m_lastRotationPivot = m_view3DPanel.canvas().getRotationPivot( null );
        m_lastDistVisee = m_view3DPanel.canvas().distVisee();
    }

    /**
     * Override of doShow action.
     *
     * @see cysabex.DF_Background#doShow()
     * @see bibliothek.gui.dock.common.intern.CDockable#doShow()
     */
    @Override
    public void doShow() {

        // Returns while another show or close is in progress.
        if ( isActionInitiator() )
            return;

        // Returns without touching the flag when the app state forbids a 3D panel.
        if ( !getAppState().canDisplay3DPanel() )
            return;

        setActionInitiator( true );

        super.doShow();

        // A fresh panel is needed because doClose tore down the previous one. resetPanel runs
        // while the old panel is still marked not shown, so the camera saved at close is kept
        // rather than recaptured.
        resetPanel();

        // Marked shown only after the rebuild, so the next close or reset sees a live panel.
        m_view3DPanel.setShown( true );

        // The group structure of the active project is loaded into the new panel.
        RvProject activeProject = RvSelectionManager.getActiveProject();
        // Load the group structure of the active project into the new panel.
        m_view3DPanel.loadGroupStructure( activeProject );

        bringToFront();

        getCore().acknowledge3DViewShownChanged( this, true );

        // Asks the app state to run its 3D-view update after the action, once the core knows the
        // view is shown.
        getAppState().performAfterAction( RvAppState.OperationType.UPDATE_3DVIEW, null );

        // Cleared synchronously here, unlike doClose, which clears it inside its deferred task.
        setActionInitiator( false );
    }

    /**
     *
     * @return true is the panel is currently shown
     */
    public boolean isShown() {
        return m_view3DPanel.isShown();
    }

    /**
     * @see cysabex.DF_Background.WithPanel#getMenuText()
     */
    @Override
    public String getMenuText() {
        // The menu shows only the view name, without the progress or overlay text.
        return createTitleText( null );
    }

    /** @see cysabex.DF_Background#getTitleText() */
    @Override
    public String getTitleText() {
        // Takes the main acquisition campaign of any project that has one, or null when none does.
        final RvAcquisitionCampaign campaign = RvProjectManager.getCurrent().getProjects().stream() //
                .map( IRvProject::getMainAcquisitionCampaign ) //
                .filter( Objects::nonNull ) //
                .findAny().orElse( null );

        RvPanel3D panel3D = panel();

        List<String> infoArray = null;

        // Three cases: a campaign still loading shows only its progress, for example initProgress
        // 0.42 formats as 42; no campaign shows the overlay info with its last two lines replaced;
        // a ready campaign shows the overlay info unchanged.
        if ( campaign != null && !campaign.isReady() ) {

            infoArray = new ArrayList<>();
            // If the scene is not marked as ready, then we show the loading progress.
            infoArray.add( MessageFormat.format(
                    Translation.getString( "MySurveyAppState.ttc.loadingCloud" ),
                    campaign.initProgress() * 100f ) );
        } else {
            // Else, we are not currently loading a cloud and we can display the overlay information.
            infoArray = panel3D.getOverlayInfo();

            // replace the last two lines with a message when no cloud is loaded
            if ( campaign == null ) {
                // The list from getOverlayInfo is changed in place and must hold at least two
                // entries here.
                infoArray.remove( infoArray.size() - 1 );
                infoArray.remove( infoArray.size() - 1 );
                infoArray.add( "Le nuage de points n'est pas chargé. "
                        + "(Cliquez sur l'icône 'nuage' - barre d'outils de la vue 3D pour le charger)" );
            }
        }
        return createTitleText( infoArray );
    }

    /**
     * Uses the panel's custom name, or the translated default when it has none. A null or empty
     * list gives the name alone; for example, name "View A" with ["a","b"] gives "View A : a  •
     * b".
     */
    public String createTitleText( List<String> infoArray ) {
        String sNameCustom = panel().customName() != null ? panel().customName()
                : RvTranslation.getString( "MySurvey_Core.ttc.view3D" );

        String sTitle = sNameCustom;

        if ( !RvUtil.isNullOrEmpty( infoArray ) ) {
            sTitle += " : " + String.join( "  •  ", infoArray );
        }

        return sTitle;
    }


    /**
     * Override of menu enable to check is OctTreeQuality is not set to very low. In the case it is, the
     * hardware does not allow displaying a 3D view.
     *
     * @see cysabex.DF_Background.WithPanel#isMenuEnabled()
     */
    @Override
    protected boolean isMenuEnabled() {

        // Enabled only if the base class allows it, octree quality is above VERY_LOW and the app
        // state allows a 3D panel.
        if ( !super.isMenuEnabled() ) {
            return false;
        }

        boolean bHardwareOK = getAppState().allowableOctreeQuality() != Quality.VERY_LOW;
        boolean bLicenseOK = getAppState().canDisplay3DPanel();

        if ( bHardwareOK && bLicenseOK ) {
            return true;
        }

        return false;
    }

    /**
     * @see cysabex.DF_Background.WithPanel#isMenuVisible()
     */
    @Override
    protected boolean isMenuVisible() {

        // Hidden only when the 3D panel is not allowed and disabled features are configured to be
        // hidden; otherwise it stays visible, possibly disabled.
        boolean bLicenseOK = getAppState().canDisplay3DPanel();
        if ( !bLicenseOK && RvFunctionManager.isHideDisabledFeatures() ) {
            return false;
        }

        return true;
    }

    /**
     * @see cysabex.DF_Background.WithPanel#getIconPathRel()
     */
    @Override
    protected java.nio.file.Path getIconPathRel() {
        return Paths.get( "icons/menus/", "3dview.png" );
    }

    /**
     * Override action is 3D panel can't be opened.
     *
     * @see cysabex.DF_Background.WithPanel#getMenuTooltipText()
     */
    @Override
	protected String getMenuTooltipText() {

        // The hardware message takes priority. The licence message is shown only when disabled
        // features stay visible, and otherwise the base tooltip is used.
        boolean bHardwareOK = getAppState().allowableOctreeQuality() != Quality.VERY_LOW;
        if ( !bHardwareOK ) {
            return RvTranslation.getString( "System.Errors.FeatureNoHardware" );
        }

        boolean bLicenseOK = getAppState().canDisplay3DPanel();
        if ( !bLicenseOK && !RvFunctionManager.isHideDisabledFeatures() ) {
            return RvTranslation.getString( "System.Errors.FeatureNoLicense",
                    m_core.get_MySurvey_Configuration().getLicenseManager().getLicenseVersion()
                            .getName() );
        }

        return super.getMenuTooltipText();
    }

    /**
     * Synchronized like removePanel, so a teardown and a rebuild of the panel do not interleave.
     * The previous panel is unregistered before the new one replaces the field.
     */
    private synchronized RvPanel3D createPanel( String customKey, String customTitle, int panelId ) {
        // Remove previous panel
        removePanel();

        m_view3DPanel = new RvPanel3D( getAppState(), RvAppState.PanelContentMode.AUTOMATIC, true, null );

        m_view3DPanel.setEnableDisplayPointsOfView( true );
        m_view3DPanel.setEnableDisplayPointCloudOctree( true );
        m_view3DPanel.setShowPointsOfView( StationType.SCAN, true, true );
        m_view3DPanel.setShowPointsOfView( StationType.UHD, true, true );
        m_view3DPanel.setShowPointsOfView( StationType.SCANUHD, true, true );
        // The key plan is hidden while scan, UHD and combined scan/UHD stations are all shown.
        m_view3DPanel.setShowKeyPlan( false );
        // set in strings what is displayed as selected item(s)
        m_view3DPanel.setWithDisplayedItemsInfo( false );
        // A small minimum size lets the dock shrink the view freely.
        m_view3DPanel.setMinimumSize( new Dimension( 20, 20 ) );

        m_view3DPanel.setCustomKey( customKey );
        m_view3DPanel.setCustomName( customTitle );
        m_view3DPanel.setCustomId( panelId );

        m_view3DPanel.initializeNavigationToolbar( NavigationToolbar.VerticalPosition.CENTER );

        // Both registrations are undone in removePanel; a panel created without that pairing would
        // stay attached to the app state.
        getAppState().registerPanel( m_view3DPanel );
        getAppState().addDEItemListener( m_view3DPanel );

        // Connects the canvas to the application; unplugMeToApp in removePanel reverses it.
        m_view3DPanel.canvas().plugMeToApp();
        add( m_view3DPanel );
        return m_view3DPanel;

    }

    /**
     * Camera state is captured from the current panel only when it is shown or nothing has been
     * saved yet. After a close, isShown is false and the look-at is set, so the values from
     * saveParams are kept. On the first show the look-at is null, so the panel built in the
     * constructor supplies the starting camera.
     */
    public void resetPanel() {
        // save last common look at, unless the panel was closed and its state already saved
        if ( m_view3DPanel != null && ( m_view3DPanel.isShown() || m_lastCommonLookAt == null ) ) {
            if ( m_lastCommonLookAt == null )
                m_lastCommonLookAt = new Matrices.Mat4d();
            Transform3D lookatT3D = m_view3DPanel.canvas().getLookAt();
            lookatT3D.get( m_lastCommonLookAt );
            m_lastRotationPivot = m_view3DPanel.canvas().getRotationPivot( null );
            m_lastDistVisee = m_view3DPanel.canvas().distVisee();
        }
        // Read before createPanel overwrites the field; -1 and nulls are used when no panel
        // exists.
        String customKey = m_view3DPanel != null ? m_view3DPanel.customKey() : null;
        String customName = m_view3DPanel != null ? m_view3DPanel.customName() : null;
        int panelId = m_view3DPanel != null ? m_view3DPanel.customId() : -1;

        createPanel( customKey, customName, panelId );
        if ( m_lastCommonLookAt != null )
            m_view3DPanel.canvas().setLookAt( m_lastCommonLookAt, null, false );
        if ( m_lastRotationPivot != null ) {
            m_view3DPanel.canvas().setRotationPivot( m_lastRotationPivot, null );
        }
        // Cast to float for the canvas; it stays at 20 if no distance was ever captured.
        m_view3DPanel.canvas().setDistVisee( (float) m_lastDistVisee );
        if ( m_displayPoints != null ) {
            // Deferred to the next render so the new canvas is running before the point clouds are
            // switched on or off.
            m_view3DPanel.canvas().runOnNextRender( true, () -> {
                m_view3DPanel.doDisplayMainCampaignPointClouds( m_displayPoints );
            } );
        }

    }

    /**
     * Undoes the registrations made in createPanel and empties the content pane. Any exception
     * from the removal is logged and not rethrown. The field is not cleared, so callers can still
     * read the old panel's settings.
     */
    private synchronized void removePanel() {
        if ( m_view3DPanel != null ) {
            getAppState().unregisterPanel( m_view3DPanel );
            getAppState().removeDEItemListener( m_view3DPanel );
            m_view3DPanel.canvas().unplugMeToApp();
            try {
                getContentPane().removeAll();
            } catch ( Exception e ) {
                Rvlog.logger.error( "Error while removing 3D panel ! " );
            }

        }
    }

}

package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.deitem.RvDEItemListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;
import tuples.Points;
import tuples.Vectors;
import ui.immediate.ImmediateModeComponent;
import ui.immediate.InteractionContext;
import util.components.RvComponentPopupMenu;
import util.components.RvPopupContent;
import util.components.treeTable.RvTreeTableUserObject;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

import view.keyplan.RvPanelKeyPlan;
import view.pov.IRvMenuProvider;

public class RvPanel
	extends JLayeredPane
	implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener,
	Transferable, DragGestureListener, DropTargetListener, DragSourceListener,
	RvDEItemListener, RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider,
	IRvElement4D, IEventConsumer, InteractionContext {
    
    public static class RvStationLoadManager {
	
	public boolean destinationDepthBufferProcessed = false;
	public boolean destinationDepthBufferZProcessed = false;
	public boolean povBranchGroupReady = false;
	
	public boolean wasLiveEPC = PovRepresentation.DEFAULT_LIVE_EPC;
	public boolean bIsBusyLoadingStation = false;
	
	/**
	 * The three readiness flags are reset before each load. The live EPC state is recorded only
	 * when a representation is given. With null, the value from the previous load is kept.
	 */
	public void startLoading(PovRepresentation povBG) {
	    
	    destinationDepthBufferProcessed = false;
	    destinationDepthBufferZProcessed = false;
	    povBranchGroupReady = false;
	    
	    if(povBG != null)
		wasLiveEPC = povBG.isWithLiveEPC();
	    bIsBusyLoadingStation = true;
	}
    }
    
    public static enum DisplayCriteria {
	DISPLAY_ALL,
	DISPLAY_WITH_DISTANCE_THRESHOLD,
	DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD,
	DISPLAY_ATTACHED_SITE_LOCAL_AREAS,
	DISPLAY_NEAREST_SITE_LOCAL_AREAS;

	/**
	 * This is the key under which the display criteria setting is stored.
	 */
	public static final String KEY = "ITEM DISPLAY DETAILED CRITERIA";
	public static final DisplayCriteria DEFAULT = DISPLAY_WITH_DISTANCE_THRESHOLD;
	/**
	 * The index is the declaration position, so reordering or inserting constants changes the
	 * index of every later criterion.
	 */
	public int getIndex() {return ordinal();}
    }
    
    public static enum MouseWheelMove {
	CHANGE_CAMERA_FIELD_OF_VIEW,
	CHANGE_CAMERA_POSITION,
	CHANGE_SCREEN_SCALE,
    }

    private static final long serialVersionUID = -6697030559014200093L;
    /**
     * This formatter follows the default locale as it is when the class is initialized.
     * DecimalFormat is not thread-safe, so it is shared only as far as callers serialize their use
     * of it.
     */
    private static final DecimalFormat numberFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    private static final DecimalFormatSymbols numberSymbols = numberFormatter.getDecimalFormatSymbols();
    
    private static final boolean ALWAYS_PICK_IN_HOVER = true;
    protected static final boolean DEFAULT_ALLOW_TRANSLATE = true;
    
    public static boolean mousedebug = false;
    
    private static final double DRAG_THRESHOLD_PIXEL_RATIO = .001d;
    
    public static boolean optimizeMouseActions = true;
    
    @NotNull
    public static final Points.Point2i backbuttonAnchor = new Points.Point2i(10, 20);
    public static final int backbuttonSize = 32;
    
    @NotNull
    public static final Points.Point2i keyplanAnchor = new Points.Point2i(5, 5);
    public static final int keyplanDefaultSize = 200;
    public static final int keyplanIconSize = 32;
    public static final int keyplanVisibilityThreshold = 500;
    
    public static final double distViseeMin = 2.0d;
    public static final double distViseeRatioPerScrollUnit = 0.05d;
    
    protected static class Popup {
	
	@NotNull
	static final RvComponentPopupMenu Instance = new RvComponentPopupMenu();
    }
    
    /**
     * Return the persistent info tip {@link RvComponentPopupMenu} for this application.
     */
    @NotNull
    public static RvComponentPopupMenu tipPopup() {
	
	return Popup.Instance; 
    }
    
    /**
     * Show the persistent info tip {@link Popup} for the specified {@link RvPopupContent}
     */
    public static void showTipPopUp(@NotNull RvPopupContent popupContent, Component panel, int x, int y) {
	
	// The content is initialized before showing so the popup does not first appear with stale
	// content.
	tipPopup().init(popupContent);	//render the popupcontent
	tipPopup().show(panel, x, y);	// render the popup
    }
    
    /**
     * Update the persistent info tip {@link Popup} for the specified {@link RvPopupContent} content.
     */
    public static void updateTipPopUp(@Nullable RvPopupContent popupContent) { 
	
	// Content may be null here. The visibility of the popup is not changed by this call.
	tipPopup().init(popupContent);
    }
    
    public static boolean isVisibleTipPopUp() {	return tipPopup().isVisible(); }
    
    public static RvPopupContent currentContent() {
	return tipPopup().currentContent();
    }
    
    //=================================================================================
    // STATION LOADING
    //=================================================================================
    public RvStationLoadManager getStationLoadManager() { return m_stationLoadMgr; }
    
    //=================================================================================
    // PHOTO TYPE VIEWING
    //=================================================================================
    public LocImageType getOverridingImageType() {
	
	return getOverridingImageType(imageType());
    }

    public LocImageType getOverridingImageType(LocImageType type) {
	
	// Without a locator the requested type is used unchanged.
	if(locator() == null)
	    return type;
	
	return locator().getOverridingImageType(type);
    }
    
    public LocImageType imageType() { return m_imageType; }
    
    public void refreshImageType(boolean bForce, boolean bLight) {
	
	setImageType(getOverridingImageType(), bForce, bLight);
    }
	
    /**
     * This is a plain change, neither forced nor light.
     */
    public final void setImageType(LocImageType photoType) {
	
	setImageType(photoType, false, false);
    }
    
    // No-op by default
    protected void setImageType(LocImageType photoType, boolean bForce, boolean bLight) {
    }
    
    public boolean isBusy() { return m_bIsBusy; }
    
    public void setAllowScannedPointPicking(boolean val) { m_bAllowScannedPointPicking = val; }
    public boolean allowScannedPointPicking() { return m_bAllowScannedPointPicking; }
    
    //=================================================================================
    // OPTIMIZING Executor
    //=================================================================================
    public ExecutorService getOptimizingExecutor() {
	
	if(m_executor == null) {
	    // The executor is created lazily on first request without synchronization. It has a single
	    // worker, so optimizing tasks for this view run one at a time in submission order. The
	    // thread name captures customName() when the worker is created, so later renames do not
	    // reach it.
	    m_executor = Executors.newSingleThreadExecutor(r -> {
		
		m_executorThread = new Thread(r);
		m_executorThread.setName(new StringBuilder("OPTIMIZER for view :: ").append(customName()).toString());
		return m_executorThread;
	    });
	}
	return m_executor;
    }
    
    public String getOptimizingExecutorThreadName() {
	
	// This returns an empty string until the executor has created its worker thread, which happens
	// when the first task is submitted.
	return m_executorThread != null ? m_executorThread.getName() : "";
    }
    
    //=================================================================================
    // MOUSE ACTIONS
    //=================================================================================
    
    /**
     * Hide the persistent info tip {@link RvComponentPopupMenu} for this application
     * when the given screen position is outside its tolerance, and forget its current content.
     */
    public static boolean hideTipPopUp(float screenX, float screenY) {
	
	RvComponentPopupMenu tipPopup = tipPopup();
	// The popup is hidden only when it is showing and the position lies outside its tolerance.
	// Hiding is posted to the event dispatch thread.
	if(tipPopup.isVisible() == true) {
	    if(tipPopup.isOutsideTolerance(screenX, screenY)) {
		SwingUtilities.invokeLater(()-> tipPopup.setVisible(false));
	    }
	}
	// The current content is dropped in every case, even when the popup stays visible. The method
	// always returns true.
	tipPopup.forgetCurrentContent();
	return true;
    }
    
    public static DisplayCriteria getDisplayCriteria(String criteriaName) {
	
	try {
	    // An unknown name falls back to distance-threshold display, which is the same value as
	    // DisplayCriteria.DEFAULT. A null name makes valueOf throw NullPointerException, and that
	    // is not caught here.
	    return DisplayCriteria.valueOf(criteriaName);
	}
	catch(IllegalArgumentException e) {
	    
	    Rvlog.logger.debug(
		new StringBuilder("Cannot get unknown display criteria: ")
		    .append(criteriaName).toString());
	    
	    return DisplayCriteria.DISPLAY_WITH_DISTANCE_THRESHOLD;
	}
    }

    public RvCursorManager getCursorMgr() { return m_cursorMgr; }
    
    @Nullable
    public RvSiteStructureNode getHookedNode() { return m_hookedNode; }
    public void hookToNode_DUM(RvSiteStructureNode ssnode) { m_hookedNode = ssnode; }
    
    public void setCustomId(int val) {m_id = val;}
    public int customId() {return m_id;}
    
    public void setCustomKey(String val) {m_customKey = val;}
    public String customKey() {return m_customKey;}
    
    @Deprecated
    public RvPanelStateManager getStateManager() { return m_stateManager; }
    
    //=================================================================================
    // MOUSE ACTIONS
    //=================================================================================
    private void unsetActionAsDoubleClick() { oneClickIsActive = false; }
    
    public long getActionsToPerformFlag() {return m_actionsToPerformFlag;}

    //=================================================================================
    // MOUSE POSITION
    //=================================================================================
    /**
     * Maintain the current mouse position in panel
     */
    private void setMousePosition(int x, int y) {
	
	// The position comes from the component's own pointer location, not from the x and y
	// arguments. When the pointer is outside the panel, Swing reports null and the previous
	// position and validity flag are left as they were.
	Point currMousePos = super.getMousePosition();
	if(currMousePos == null) {
	    return;
	}
	
	// The logical coordinates are scaled to device pixels. For example, with a 1.5 transform, a
	// logical (100, 40) is stored as (150, 60), and fractional results are truncated by the int
	// cast.
	double scaleX = getGraphicsConfiguration() != null
		? getGraphicsConfiguration().getDefaultTransform().getScaleX() : 1.0;
	
	double scaleY = getGraphicsConfiguration() != null
		? getGraphicsConfiguration().getDefaultTransform().getScaleY() : 1.0;
	
	m_mousePosition.setLocation(new Point((int)(currMousePos.x * scaleX), (int)(currMousePos.y * scaleY)));
	m_isValidMousePosition = true;
    }
    
    /**
     * Only the flags are cleared here. The last stored coordinates remain readable through
     * getMousePosition().
     */
    private void unsetMousePosition() {
	
	m_isValidMousePosition = false;
	m_mouseIsDownInsideMe = false;
    }
    
    private CameraManipulator.NavAction m_mouseDraggedMoveMode = null;
    public boolean isChildPanelFocused() {return m_bChildPanelHasFocus;}
    public void setChildPanelFocused(boolean b) {m_bChildPanelHasFocus = b;}
    public CameraManipulator.NavAction getMouseDraggedMoveMode() {return m_mouseDraggedMoveMode;}
    protected RvAppState m_appState = null;
    private boolean m_isValidMousePosition = false;
    private RvAppState.FrameType m_frameType = RvAppState.FrameType.UNKNOWN;
    @NotNull 
    protected RvCanvas3D m_canvas;
    private ExecutorService m_executor;
    private Thread m_executorThread;
    /**
     * A second click within this many milliseconds counts as a double click. Touch-screen mode
     * allows a longer delay of 1000 ms.
     */
    private static final int DOUBLE_CLICK_THRESHOLD_MILLISEC = 350;
    private static final int DOUBLE_CLICK_THRESHOLD_MILLISEC_TOUCH_SCREEN_MODE = 1000;
    public static final DataFlavor INFO_FLAVOR = new DataFlavor(RvTreeTableUserObject.class, "Personal Information");

    private static final int REDRAW_TIME_MIN = 33;
    
    public boolean isValidMousePosition() {return m_isValidMousePosition;}

    protected static final boolean ACTION_PANE_OPENED_BY_DEFAULT = true;

    static DataFlavor[] flavors = {INFO_FLAVOR};

    private DragSource dragSource = null;
    private DragSourceContext dragSourceContext = null;
    /**
     * This is the upper bound on the number of points allowed, one million by default.
     */
    public int nbPointsMaxAllowed = 1000000;
    public int m_mouseDirectionSpeedZoom = 5;
    
    private boolean m_bChildPanelHasFocus = false;
    private final EventListenerList m_listeners = new EventListenerList();
    
    // KEYPLAN
    boolean m_keyplanIsIconified = false;
    private JPanel m_keyplanIconPanel = null;
    @Nullable private RvPanelKeyPlan m_keyplan = null;
    private boolean m_bWithKeyPlan = false;
    
    private RvPanelLoadInfo m_loadInfoPane = null;
    
    // INCREMENT
    private double m_fovIncrementScaleFactor = 0.9d;
    private double m_moveIncrement = 0.01d;
    private double m_moveIncrementFromRotationPoint = 0.5d;
    
    // SENSITIVITY
    private double m_mouseDraggedSensitivityManual = 850000d;
    private double m_mouseDraggedSensitivityAuto = 5000000d;
    
    private boolean m_bAllowPopup = true;
    protected RvAppState.PanelContentMode m_contentMode = RvAppState.PanelContentMode.AUTOMATIC;
    
    @Deprecated
    protected MouseWheelMove m_mouseWheelMoveMode = MouseWheelMove.CHANGE_CAMERA_FIELD_OF_VIEW;
    
    
    /**
     * These are bit positions. Each ACTION_ constant below is 1 shifted by its index, so the flags
     * combine by OR. For example, UPDATE_ITEM | UPDATE_CURSOR_3D is 1 | 2 = 3, and
     * MOVE_CAMERA_AUTO alone is 1 << 5 = 32.
     */
    public static final byte
	    FIELD_INDEX_ACTION_UPDATE_ITEM = 0,
	    FIELD_INDEX_ACTION_UPDATE_CURSOR_3D = 1,
	    FIELD_INDEX_ACTION_MANAGE_HOVER_BEHAVIOR = 2,
	    FIELD_INDEX_ACTION_MOVE_CAMEMBERT = 3,
	    FIELD_INDEX_ACTION_MOVE_CAMERA_MANUAL = 4,
	    FIELD_INDEX_ACTION_MOVE_CAMERA_AUTO = 5;
    
    public static final int
	    ACTION_DO_NOTHING = 0,
	    ACTION_UPDATE_ITEM = 1 << FIELD_INDEX_ACTION_UPDATE_ITEM,
	    ACTION_UPDATE_CURSOR_3D = 1 << FIELD_INDEX_ACTION_UPDATE_CURSOR_3D,
	    ACTION_MANAGE_HOVER_BEHAVIOR = 1 << FIELD_INDEX_ACTION_MANAGE_HOVER_BEHAVIOR,
	    ACTION_MOVE_CAMEMBERT = 1 << FIELD_INDEX_ACTION_MOVE_CAMEMBERT,
	    ACTION_MOVE_CAMERA_MANUAL = 1 << FIELD_INDEX_ACTION_MOVE_CAMERA_MANUAL,
	    ACTION_MOVE_CAMERA_AUTO = 1 << FIELD_INDEX_ACTION_MOVE_CAMERA_AUTO;
    
    /**
     * This holds a combination of the ACTION_ bits. ACTION_DO_NOTHING (0) means no bit is set.
     */
    private long m_actionsToPerformFlag = ACTION_DO_NOTHING;
    
    private Color customColor;
    
    private String m_customName = "?";
    
    private boolean m_bIsBusy = false;
    private boolean m_bAllowScannedPointPicking = true;
    
    private boolean m_bEnableDisplayPointsOfView = true;
    private boolean m_bIsShown = false;
    private boolean m_bAllowUserControls = true;
    private String m_sceneResolution = "HIGH_RESO";
    
    /**
     * Allow selection of {@link PointOfView}s and {@link Locator}s in current canvas
     */
    private boolean m_bAllowItemSelection = true;
    
    /**
     * Allow change of selection of {@link PointOfView}s and {@link Locator}s in current canvas
     */
    private boolean m_bAllowItemSelectionChange = true;
    
    /**
     * allow deletion and edition of {@link PointOfView}s and {@link Locator}s in current canvas
     */
    private boolean m_bAllowItemEdition = true;
    
    /***
     * Configuration Flag used to enable/disable Octree display in current Canvas
     */
    protected boolean m_bEnableDisplayPointCloudOctree = false;
    
    private boolean m_bShowPointsOfView = true;			//flag that store requirement to display all/some/no points of view
    private boolean m_bShowStations = true;
    private boolean m_bShowStationsSCAN = true;
    private boolean m_bShowStationsUHD = true;
    private boolean m_showCursor3D = true;
    private boolean m_bShowKeyPlan = true;	
    private boolean m_bAdjustCursorOnMouseMove = false;
    private boolean m_bShowNavigationPoint = false;
    
    private boolean m_mouseZoomIsInvert = false;
    
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    
    @NotNull
    private CameraManipulator m_currentManipulator;
    
    //=================================================================================
    // STATE MANAGER
    //=================================================================================
    
    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
    private final AtomicBoolean m_redrawScheduled = new AtomicBoolean(false);
    private long m_nextRedraw = 0;
    
    
    protected LocImageType m_imageType = LocImageType.HIGH_RES_BW;
    protected RvStationLoadManager m_stationLoadMgr = new RvStationLoadManager();
    
    @NotNull
    public DisplayCriteria displayDetailedCriteria = DisplayCriteria.DEFAULT;
    protected JButton m_backButton;
    protected RvCursorManager m_cursorMgr = null;
    @Nullable
    private RvSiteStructureNode m_hookedNode = null;
    protected int m_id = 0;
    private String m_customKey = "";
    private boolean oneClickIsActive = false;

    private boolean m_mouseIsDownInsideMe;
    
    /**
     * The redraw uses the BOTH method of the graphical settings, applied to this panel.
     */
    Runnable m_forcePanelCallable = () -> RvGraphicalSettings.RedrawMethod.BOTH.accept(this);
    
    protected boolean m_bHasMouse;
    private boolean m_bAutoManageCursor = true;
    protected ImmediateModeComponent m_toolbar;
    
    private final Point m_mousePosition = new Point();
    
    /**
     * Return the last mouse position stored in panel, scaled to device pixels
     */
    @Override
    public Point getMousePosition() { return m_mousePosition; }
    
    //=================================================================================
    // POINT CLOUD OCTREE
    //=================================================================================
    public synchronized boolean isSomeMainCampaignPointCloudsDisplayed() {
	
	// This delegates to the canvas while holding the panel's lock, which serializes the call with
	// the other synchronized point-cloud methods.
	return m_canvas.isSomeMainCampaignPointCloudsDisplayed();
    }
    
    public synchronized boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project) {
	
	return m_canvas.isMainCampaignPointCloudDisplayedIfExists(project);
    }
    
    public void setOctreeLimitDepth(int limit) {
	
	canvas().setOctreeLimitDepth(limit);
    }
    
    public void onOctreeContextsChanged() {
	
	// The scene graph manager can be absent, and in that case the notification is dropped.
	if(m_canvas.getSceneGraphManager() == null)
	    return;
	
	m_canvas.getSceneGraphManager().onOctreeContextsChanged();
    }
    
    public synchronized void doDisplayMainCampaignPointClouds(boolean bDisplay) {
	
	doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplay);
    }
    
    public synchronized void doDisplayMainCampaignPointClouds(List<IRvProject> projects, boolean bDisplay) {
	
	// The enable flag only blocks showing clouds. Hiding always proceeds so that clouds can be
	// removed even when octree display is disabled.
	if(bDisplay && !m_bEnableDisplayPointCloudOctree)
	    return;
	
	if(!RvUtil.isNullOrEmpty(projects)) {
	    for(IRvProject project : projects) {
		RvOctreeContext context = project.getMainOctreeContext();
		// Projects without a main octree context, or not yet loaded, are skipped.
		if(context != null && project.isLoaded())
		    canvas().doDisplayMainCampaignPointCloud(project, bDisplay);
	    }
	}
	
	// The suggested look-at is applied only while the current look-at is still at the origin, so a
	// point the user has set is not replaced.
	if(!isLookatUserDefined())
	    canvas().useSuggestedLookAtIfAllowed(true);
	
	// Listeners receive the project list, the display flag and this panel under the keys
	// "projects", "bDisplay" and "panel".
	if(m_appState != null) {
	    RvConfigurationManager concernedData = new RvConfigurationManager();
	    concernedData.setConfigurationItem("projects", projects);
	    concernedData.setConfigurationItem("bDisplay", Boolean.valueOf(bDisplay));
	    concernedData.setConfigurationItem("panel", this);
	    m_appState.processChangeInApplication(RvAppState.OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED,
		    concernedData);
	}
    }
    
    /**
     * A look-at point different from the origin is considered user defined
     */
    protected boolean isLookatUserDefined() {
	
	Vectors.Vector3d pt = new Vectors.Vector3d();
	canvas().getLookAt().get(pt);
	return !RvUtil.isNullOrEmpty(pt);
    }
    
    public boolean updateOctreeItemAndPointCloudDisplayed(boolean bAdjustLookAt) {
	
	return canvas().updateOctreeItemAndPointCloudDisplayed(bAdjustLookAt);
    }
    
    public boolean updatePointCloudDisplayed() {
	
	return canvas().updatePointCloudDisplayed();
    }
    
    public void setEnableDisplayPointCloudOctree(boolean val) { m_bEnableDisplayPointCloudOctree = val; }
    public boolean enableDisplayPointCloudOctree() { return m_bEnableDisplayPointCloudOctree; }
    
    public void setDrawOrientationHelper(boolean val) {
	
	m_canvas.setDrawOrientationHelper(val);
    }
    
    public void plugToPointCloudOctree(RvPointCloudOctree octree) {
	
	if(!m_bEnableDisplayPointCloudOctree)
	    return;
	
	m_canvas.getSceneGraphManager().plugToPointCloudOctree(octree);
    }
    
    //=================================================================================
    // METADATA
    //=================================================================================
    public RvMetadataSet getMetadataSet() { return m_metadataSet; }
    
    @Override
    public Object getMetadata(String key) {
	
	return m_metadataSet.getMetadata(key);
    }
    
    public String getStringMetadata(String key) {
	
	return m_metadataSet.getStringMetadata(key);
    }
    
    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent) {
	
	m_metadataSet.addMetadata(key, val);
    }
    
    public void addMetadata(RvMetadataSet metadataSet, boolean bFireEvent) {
	
	if(metadataSet == null)
	    return;
	
	// The set is merged through its string form. An empty string means there is nothing to merge.
	String str = metadataSet.toString();
	if(str != null && !str.equals(""))
	    m_metadataSet.addFromString(str);
    }
    
    @Override
    public void removeMetadata(String key, boolean bFireEvent) {
	
	m_metadataSet.removeMetadata(key);
    }
    
    //=================================================================================
    // DISPLAY
    //=================================================================================
    public void setWithDisplayedItemsInfo(boolean val) {
	
	// When there is no canvas, the setting is ignored.
	if(m_canvas != null)
	    m_canvas.setWithDisplayedItemsInfo(val);
    }
    
    public void setVisibleLoadInfoPane(boolean val) {
	
	if(m_loadInfoPane != null)
	    m_loadInfoPane.setVisible(val);
    }
    
    //=================================================================================
    // LISTENERS
    //=================================================================================
    public void addListener(RvPanelListener listener) {
	
	// The listener list itself accepts duplicates. This identity check ensures the same listener
	// instance is registered only once and so is notified once per event.
	RvPanelListener[] listeners = m_listeners.getListeners(RvPanelListener.class);
	for(int i = 0; i < listeners.length; i++) {
	    if(listeners[i] == listener)
		return;
	}
	m_listeners.add(RvPanelListener.class, listener);
    }
    
    public void removeListener(RvPanelListener listener) {
	
	m_listeners.remove(RvPanelListener.class, listener);
    }
    
    public RvPanelListener[] getListeners() {
	
	return m_listeners.getListeners(RvPanelListener.class);
    }
    
    public boolean drawMouseDistanceInfo() {
	
	// When there is no application state, distance info is off.
	return m_appState == null ? false : m_appState.getDistanceEnabled();
    }
    
    public void setEnableDisplayPointsOfView(boolean val) { m_bEnableDisplayPointsOfView = val; }
    public boolean displayPointsOfViewIsEnabled() { return m_bEnableDisplayPointsOfView; }
    
    protected boolean canPickRightNow() {
	
	return m_bAllowScannedPointPicking;
    }
    
    public void setShown(boolean val) {
	
	// Repeated calls with the same value do nothing, so the canvas update and the open or close
	// event happen only on an actual change.
	if(m_bIsShown == val)
	    return;
	
	m_bIsShown = val;
	m_canvas.setShown(val);
	dispatchEventWith(val ? RvPanelEvent.EventType.EVT_TYPE_OPEN : RvPanelEvent.EventType.EVT_TYPE_CLOSE);
    }
    
    public boolean isShown() { return m_bIsShown; }
    
    //=================================================================================
    // ACQUISITION KEY
    //=================================================================================
    public String acquisitionKey() {
	
	// This returns an empty string when the canvas has no point of view.
	String acquisitionKey = "";
	RvPov pov = canvas().getPointOfView();
	if(pov != null)
	    acquisitionKey = pov.acquisitionKey();
	return acquisitionKey;
    }
    
    public void setAcquisitionKey(String key, boolean bFireEvent) {
	
	RvPov pov = canvas().getPointOfView();
	if(pov == null)
	    return;
	
	// A null key is applied only when the current key is non-empty, so that clearing an already
	// empty key does nothing.
	if(key == null) {
	    if(acquisitionKey() == null || acquisitionKey().equals(""))
		return;
	}
	else {
	    // A non-null key is not applied when the current key is null, nor when it equals the
	    // current key. This prevents firing an event for no change.
	    if(acquisitionKey() == null)
		return;
	    if(key.equals(acquisitionKey()))
		return;
	}
	pov.setAcquisitionKey(key, bFireEvent);
    }
    
    public double mouseDraggedSensitivityManual() { return m_mouseDraggedSensitivityManual; }
}

/*
 * Base Swing layered pane for a 3D view. It owns an RvCanvas3D that covers it and receives the
 * mouse, wheel, key, resize and drag-and-drop input that reaches the canvas. It turns that input
 * into camera moves, item edition, picking, hover feedback and application-wide notifications.
 * Mouse events are wrapped as RvPanelMouseEvent and pushed to RvPanelActionHelper, which calls
 * handleRvMouseEvent back when optimizeMouseActions is true; otherwise they are handled at once.
 * Press, drag, move and release share state through the deprecated RvPanelStateManager, the global
 * RvEditContextManager and the m_actionsToPerformFlag bit set, so a press must come before the
 * drag and release it prepares. Many methods are empty hooks returning neutral values for
 * subclasses, and some code casts this panel to RvPanel3D, RvPanelOrtho or RvPanelPointOfView
 * according to the frame type.
 */
package view.gen;

import algo.IRvElement4D;
import algo.IRvTransformable;
import app.RvEvent;
import app.RvPovChangedEvent;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvFocusManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.deitem.RvDEItemUpdater;
import app.deitem.RvPivot;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import event.RvContextMenuEvent;
import io.project.IRvProject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileNameExtensionFilter;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;
import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import octree.OctreeTask;
import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import org.apache.commons.math3.exception.ZeroException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.AxisAngle4d;
import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.RvPov;
import pov.StationType;
import properties.IProperty;
import resource.RvDepthBuffer;
import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvGraphicalSettings;
import tasks.RvPanelFade;
import tuples.Matrices;
import tuples.Points;
import tuples.Points.Point3d;
import tuples.Vectors;
import tuples.Vectors.Vector3d;
import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.immediate.BasicToolbar;
import ui.immediate.ImmediateModeComponent;
import ui.immediate.InteractionContext;
import util.HyperPath;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvComponentPopupMenu;
import util.components.RvIconHelper;
import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.RvTreeTableUserObject;
import util.cursor.RvCursor3D;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvOverlayCommentHandler;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;
import view.pov.RvPovHistoryPoint;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

/**
 * The panel implements its listener and provider interfaces itself, so one instance is registered
 * on its canvas, on the app state and on the drag-and-drop machinery. Its own m_listeners list
 * receives every RvPanelEvent it sends, and the constructor adds the app state and the selection
 * manager to that list.
 */
@SuppressWarnings("serial")
public class RvPanel
	extends JLayeredPane
	implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener,
	Transferable, DragGestureListener, DropTargetListener, DragSourceListener,
	RvDEItemListener, RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider,
	IRvElement4D, IEventConsumer, InteractionContext {
    
	/**
	 * Tracks the progress flags of a station being loaded.
	 */
	public static class RvStationLoadManager {
		/**
		 * All five flags are public fields with no accessors. startLoading resets the three
		 * processing flags and sets the busy flag. wasLiveEPC starts at
		 * PovRepresentation.DEFAULT_LIVE_EPC and is overwritten only when a representation is
		 * passed in.
		 */
		public boolean destinationDepthBufferProcessed = false
				, destinationDepthBufferZProcessed = false
				, povBranchGroupReady = false
				, wasLiveEPC = PovRepresentation.DEFAULT_LIVE_EPC
				, bIsBusyLoadingStation = false;
		/**
		 * Call this before loading a new station. A null representation keeps the previous
		 * wasLiveEPC value, while a non-null one copies its live EPC setting. Nothing in this
		 * nested class clears bIsBusyLoadingStation again, so whoever finishes the load must reset
		 * it.
		 */
		public void startLoading(final PovRepresentation povBG) {
			this.destinationDepthBufferProcessed = false;
			this.destinationDepthBufferZProcessed = false;
			this.povBranchGroupReady = false;
			if(povBG != null) {
				this.wasLiveEPC = povBG.isWithLiveEPC();
			}
			this.bIsBusyLoadingStation = true;
		}
	}
    
    /**
     * getIndex returns the ordinal, from 0 for DISPLAY_ALL to 4 for
     * DISPLAY_NEAREST_SITE_LOCAL_AREAS. Reordering or inserting constants therefore changes the
     * index of every later constant.
     */
    public static enum DisplayCriteria {
	DISPLAY_ALL,
	DISPLAY_WITH_DISTANCE_THRESHOLD,
	DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD,
	DISPLAY_ATTACHED_SITE_LOCAL_AREAS,
	DISPLAY_NEAREST_SITE_LOCAL_AREAS;

	public static final String KEY = "ITEM DISPLAY DETAILED CRITERIA";
	/**
	 * DEFAULT is the same constant that getDisplayCriteria falls back to when it is given an
	 * unknown name.
	 */
	public static final DisplayCriteria DEFAULT = DISPLAY_WITH_DISTANCE_THRESHOLD;
	public int getIndex() {return ordinal();}
    }
    
    /**
     * Selects what a unit wheel scroll does in handleRvMouseEvent_mouseWheelMoved: scale the field
     * of view, move the eye along the view direction, or change the screen scale.
     */
    public static enum MouseWheelMove {
	CHANGE_CAMERA_FIELD_OF_VIEW,
	CHANGE_CAMERA_POSITION,
	CHANGE_SCREEN_SCALE,
    }

    private static final long serialVersionUID = -6697030559014200093L;
    /**
     * Shared by every panel. Each constructor sets its grouping separator to a space, so
     * getOverlayInfo prints 1234567 as "1 234 567" whatever the locale's own separator is.
     */
    private static final DecimalFormat numberFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    private static final DecimalFormatSymbols numberSymbols = numberFormatter.getDecimalFormatSymbols();
    
    private static final boolean ALWAYS_PICK_IN_HOVER = true;
    protected static final boolean DEFAULT_ALLOW_TRANSLATE = true;
    
    /** Enable some debug messages. */
    public static boolean mousedebug = false;
    
    private static final double DRAG_THRESHOLD_PIXEL_RATIO = .001d;
    
  /**
   * Signale si RvPanel doit optimiser le traitement des évènements souris : 
   * si cette option est activée, les évènements sont transmis à 
   * {@link RvPanelActionHelper} au lieu d'être traités immédiatement par ce panneau ;
   * la valeur par défaut est true. 
   */
  public static boolean optimizeMouseActions = true;
    
    /**
     * The back button and the key plan each have a fixed pixel anchor. The key plan and its
     * collapsed icon are both placed at keyplanAnchor, and the visibility code shows at most one
     * of them at a time.
     */
    @NotNull
    public static final Points.Point2i backbuttonAnchor = new Points.Point2i(10, 20);
    public static final int backbuttonSize = 32;
    
    @NotNull
    public static final Points.Point2i keyplanAnchor = new Points.Point2i(5, 5);
    public static final int keyplanDefaultSize = 200;
    public static final int keyplanIconSize = 32;
    /**
     * Both panel dimensions, measured in device pixels by the overridden getWidth and getHeight,
     * must reach this value before the key plan or its icon can be visible.
     */
    public static final int keyplanVisibilityThreshold = 500;
    
    /**
     * Equals the floor of 2 that applyForwardOrRotateMoveAction puts on the viewing distance when
     * the eye moves forward.
     */
    public static final double distViseeMin = 2.0d;
    public static final double distViseeRatioPerScrollUnit = 0.05d;
    
	 /**
	  * Holder class. The shared popup menu is created when Popup is first initialized, which
	  * happens on the first tipPopup call, and that single instance then serves every panel of the
	  * application.
	  */
	 protected static class Popup {
		 @NotNull
		final static RvComponentPopupMenu Instance = new RvComponentPopupMenu();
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
	
	// init comes before show so the popup is filled with the new content before it appears at (x,
	// y) relative to the given component.
	tipPopup().init(popupContent);	//render the popupcontent
	tipPopup().show(panel, x, y);	// render the popup
    }
    
    /**
     * Update the persistent info tip {@link Popup} for the specified {@link RvPopupContent} content.
     */
    public static void updateTipPopUp(@Nullable RvPopupContent popupContent) { 
	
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

    /**
     * With no locator the requested type is returned unchanged; otherwise the locator decides
     * whether to replace it.
     */
    public LocImageType getOverridingImageType(LocImageType type) {
	
	if(locator() == null)
	    return type;
	
	return locator().getOverridingImageType(type);
    }
    
    public LocImageType imageType() { return m_imageType; }
    
    /**
     * Recomputes the type through the locator override and reapplies it. setImageType does nothing
     * in this class, so any visible effect comes from subclasses that override it.
     */
    public void refreshImageType(boolean bForce, boolean bLight) {
	
	setImageType(getOverridingImageType(), bForce, bLight);
    }
	
    /**
     * Public entry point that neither forces the change nor takes the light path.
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
	
	// Created lazily on the first call and then kept. The thread factory stores the single worker
	// thread, so setCustomName can rename it later and getOptimizingExecutorThreadName can report
	// its name.
	if(m_executor == null) {
	    m_executor = Executors.newSingleThreadExecutor(r -> {
		
		m_executorThread = new Thread(r);
		m_executorThread.setName(new StringBuilder("OPTIMIZER for view :: ").append(customName()).toString());
		return m_executorThread;
	    });
	}
	return m_executor;
    }
    
    public String getOptimizingExecutorThreadName() {
	
	// Returns an empty string until the executor has started its thread. A single-thread executor
	// starts that thread on the first submitted task, not when the executor is created.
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
	
	// Always returns true. The popup is hidden later on the event dispatch thread, and only when
	// it is visible and the point lies outside its tolerance. Its remembered content is forgotten
	// in every case, even when it stays visible.
	RvComponentPopupMenu tipPopup = tipPopup();
	if(tipPopup.isVisible() == true) {
	    if(tipPopup.isOutsideTolerance(screenX, screenY)) {
		SwingUtilities.invokeLater(()-> tipPopup.setVisible(false));
	    }
	}
	tipPopup.forgetCurrentContent();
	return true;
    }
    
    public static DisplayCriteria getDisplayCriteria(String criteriaName) {
	
	// Unknown names are logged at debug level and mapped to DISPLAY_WITH_DISTANCE_THRESHOLD. For
	// example "DISPLAY_ALL" returns DISPLAY_ALL, while a misspelled name returns the default.
	try {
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
	
	// Reads the pointer from Component.getMousePosition in logical pixels. That call returns null
	// when the pointer is not over this component, and the stored position and validity flag are
	// then left unchanged.
	Point currMousePos = super.getMousePosition();
	if(currMousePos == null) {
	    return;
	}
	
	// Converts to device pixels with the screen's default transform. For example (400, 300) at a
	// 1.5 scale is stored as (600, 450). Without a graphics configuration the scale is 1.
	double scaleX = getGraphicsConfiguration() != null
		? getGraphicsConfiguration().getDefaultTransform().getScaleX() : 1.0;
	
	double scaleY = getGraphicsConfiguration() != null
		? getGraphicsConfiguration().getDefaultTransform().getScaleY() : 1.0;
	
	m_mousePosition.setLocation(new Point((int)(currMousePos.x * scaleX), (int)(currMousePos.y * scaleY)));
	m_isValidMousePosition = true;
    }
    
    /**
     * Called when the pointer leaves. Afterwards mousePosition returns null and isMouseDown
     * returns false until the pointer enters again and a position is recorded.
     */
    private void unsetMousePosition() {
	
	m_isValidMousePosition = false;
	m_mouseIsDownInsideMe = false;
    }
    
    // navigation mode computed for the current mouse drag
    private CameraManipulator.NavAction m_mouseDraggedMoveMode = null;
    public boolean isChildPanelFocused() {return m_bChildPanelHasFocus;}
    public void setChildPanelFocused(boolean b) {m_bChildPanelHasFocus = b;}
    public CameraManipulator.NavAction getMouseDraggedMoveMode() {return m_mouseDraggedMoveMode;}
    /** App state linked up to this panel. */
    protected RvAppState m_appState = null;
    private boolean m_isValidMousePosition = false;
    private RvAppState.FrameType m_frameType = RvAppState.FrameType.UNKNOWN;
    /**
     * Canvas on which display is done in the main commonSystem frame system
     */
    @NotNull
    protected RvCanvas3D m_canvas;
    private ExecutorService m_executor;
    private Thread m_executorThread;
    /**
     * Same values as the literals returned by doubleClickTresholdValue: 350 ms normally and 1000
     * ms in touch-screen mode.
     */
    private static final int DOUBLE_CLICK_THRESHOLD_MILLISEC = 350;
    private static final int DOUBLE_CLICK_THRESHOLD_MILLISEC_TOUCH_SCREEN_MODE = 1000;
    /**
     * Flavor under which the panel exports itself. getTransferData returns the panel instance
     * itself for this flavor.
     */
    public static final DataFlavor INFO_FLAVOR = new DataFlavor(RvTreeTableUserObject.class, "Personal Information");

    /**
     * Minimum gap in ms between two redraws. forcePanelToRedraw_ adds it to the time at which each
     * redraw ends.
     */
    private static final int REDRAW_TIME_MIN = 33;
    
    public boolean isValidMousePosition() {return m_isValidMousePosition;}

    protected static final boolean ACTION_PANE_OPENED_BY_DEFAULT = true;

    static DataFlavor[] flavors = {INFO_FLAVOR};

    private DragSource dragSource = null;
    private DragSourceContext dragSourceContext = null;
    /**
     * Point budget for displayed clouds. setNbPointsMaxAllowed also passes it to the canvas
     * octrees, and getOverlayInfo shows it as the maximum.
     */
    public int nbPointsMaxAllowed = 1000000;
    /**
     * Wheel units are multiplied by this value divided by 5, so the default 5 leaves them
     * unchanged and 10 doubles them.
     */
    public int m_mouseDirectionSpeedZoom = 5;
    
    private boolean m_bChildPanelHasFocus = false;
    /**
     * Holds the RvPanelEvent listeners. addListener checks identity first, so the same object is
     * never registered twice.
     */
    private final EventListenerList m_listeners = new EventListenerList();
    
	/**
	 * Indicateur qui stocke si la planche jointe est actuellement iconifiée.
	 */
	boolean m_keyplanIsIconified = false;
    private JPanel m_keyplanIconPanel = null;
    @Nullable private RvPanelKeyPlan m_keyplan = null;
    private boolean m_bWithKeyPlan = false;
    
    private RvPanelLoadInfo m_loadInfoPane = null;
    
	/**
	 * Multiplicative field-of-view step. Multiplying by it narrows the view and multiplying by its
	 * inverse (about 1.11 for 0.9) widens it. The constructor may replace it from configuration.
	 */
	private double																		m_fovIncrementScaleFactor	= 0.9;
    private double m_moveIncrement = 0.01d;
    /**
     * applyForwardOrRotateMoveAction multiplies the number of scroll steps by this value before
     * scaling the result by the viewing distance.
     */
    private double m_moveIncrementFromRotationPoint = 0.5;
    
    // SENSITIVITY
    private double m_mouseDraggedSensitivityManual = 850000d;
	/**
	 * Both drag sensitivities may be replaced from configuration in the constructor. move()
	 * divides the panel size by the manual one to turn pixels into look-at deltas.
	 */
	private double																		m_mouseDraggedSensitivityAuto		= 1E5 * 50;
    
    private boolean m_bAllowPopup = true;
    protected RvAppState.PanelContentMode m_contentMode = RvAppState.PanelContentMode.AUTOMATIC;
    
    @Deprecated
    protected MouseWheelMove m_mouseWheelMoveMode = MouseWheelMove.CHANGE_CAMERA_FIELD_OF_VIEW;
    
    
    /**
     * Bit positions of the ACTION_* masks below. Code that sets flags passes these indexes to
     * RvUtil.setField, while tests use the masks; for example, index 2 and mask 4 both mean hover
     * handling.
     */
    public static final byte
	    FIELD_INDEX_ACTION_UPDATE_ITEM = 0,
	    FIELD_INDEX_ACTION_UPDATE_CURSOR_3D = 1,
	    FIELD_INDEX_ACTION_MANAGE_HOVER_BEHAVIOR = 2,
	    FIELD_INDEX_ACTION_MOVE_CAMEMBERT = 3,
	    FIELD_INDEX_ACTION_MOVE_CAMERA_MANUAL = 4,
	    FIELD_INDEX_ACTION_MOVE_CAMERA_AUTO = 5;
    
    /**
     * Masks derived from the indexes: 1, 2, 4, 8, 16 and 32, with 0 meaning no action.
     */
    public static final int
	    ACTION_DO_NOTHING = 0,
	    ACTION_UPDATE_ITEM = 1 << FIELD_INDEX_ACTION_UPDATE_ITEM,
	    ACTION_UPDATE_CURSOR_3D = 1 << FIELD_INDEX_ACTION_UPDATE_CURSOR_3D,
	    ACTION_MANAGE_HOVER_BEHAVIOR = 1 << FIELD_INDEX_ACTION_MANAGE_HOVER_BEHAVIOR,
	    ACTION_MOVE_CAMEMBERT = 1 << FIELD_INDEX_ACTION_MOVE_CAMEMBERT,
	    ACTION_MOVE_CAMERA_MANUAL = 1 << FIELD_INDEX_ACTION_MOVE_CAMERA_MANUAL,
	    ACTION_MOVE_CAMERA_AUTO = 1 << FIELD_INDEX_ACTION_MOVE_CAMERA_AUTO;
    
    /**
     * Bit set of ACTION_* flags for the gesture in progress. Move, drag and release handlers
     * rewrite it, and the field is volatile so the camera manipulator can read it from the render
     * thread.
     */
    private volatile long m_actionsToPerformFlag = 0L;
    
    private Color customColor;
    
    /**
     * Defaults to "?" until setCustomName is called. id() compares this name against four fixed
     * view names, and the optimizer thread name includes it.
     */
    private String m_customName = "?";
    
    private boolean m_bIsBusy = false;
    /** Whether scanned points of the cloud must be taken into account for picking. */
    private boolean m_bAllowScannedPointPicking = true;
    
    private boolean m_bEnableDisplayPointsOfView = true;
    private boolean m_bIsShown = false;
    /** Whether user controls are allowed, defaulting to true for normal functioning. */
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
    
    /**
     * Master switch for stations. shouldDisplay requires it together with the per-kind SCAN or UHD
     * switch.
     */
    private boolean m_bShowPointsOfView = true;			//flag that store requirement to display all/some/no points of view
    private boolean m_bShowStations = true;
    private boolean m_bShowStationsSCAN = true;
    private boolean m_bShowStationsUHD = true;
    private boolean m_showCursor3D = true;
    private boolean m_bShowKeyPlan = true;	
    /**
     * When true, plain mouse moves also set ACTION_UPDATE_CURSOR_3D, so the 3D cursor follows the
     * pointer.
     */
    private boolean m_bAdjustCursorOnMouseMove = false;
    private boolean m_bShowNavigationPoint = false;
    
    /**
     * Reverses the sign of wheel units. The constructor reads it from MOUSE ZOOM CONTROL INVERT IN
     * PANEL, and setMouseZoomIsInvert changes it later.
     */
    private boolean m_mouseZoomIsInvert = false;
    
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    
	/**
	 * Manipulateur courant qui déplace la caméra suivant un modèle de 
	 * déplacement particulier (cf. {@link CameraManipulator}).
	 */
	@NotNull private CameraManipulator m_currentManipulator;
    
    //=================================================================================
    // STATE MANAGER
    //=================================================================================
    
    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
    /**
     * True while a redraw is queued. forcePanelToRedraw sets it with compareAndSet and
     * forcePanelToRedraw_ clears it, so at most one redraw waits at a time.
     */
    private final AtomicBoolean m_redrawScheduled = new AtomicBoolean(false);
    /**
     * Earliest wall-clock time in ms for the next redraw, written at the end of each redraw.
     */
    private long m_nextRedraw = 0;
    
    
    protected LocImageType m_imageType = LocImageType.HIGH_RES_BW;
    protected RvStationLoadManager m_stationLoadMgr = new RvStationLoadManager();
    
    @NotNull
    public DisplayCriteria displayDetailedCriteria = DisplayCriteria.DEFAULT;
    protected JButton m_backButton;
    /** The cursor manager. */
    protected RvCursorManager m_cursorMgr = null;
    @Nullable
    private RvSiteStructureNode m_hookedNode = null;
    protected int m_id = 0;
    private String m_customKey = "";
    /**
     * Set after a first left click for the double-click threshold. A second click inside that
     * window is typed MOUSE_DOUBLE_CLICKED, and releases are not handled while the flag is set.
     */
    private boolean oneClickIsActive = false;

    /**
     * True while a left-button press started inside this panel. allowStealFocus refuses focus
     * stealing while it holds.
     */
    private boolean m_mouseIsDownInsideMe;
    
    /**
     * Redraw routine that the wheel handler passes to RvPanelActionHelper.throttleCall for
     * point-of-view panels.
     */
    Runnable m_forcePanelCallable = () -> RvGraphicalSettings.RedrawMethod.BOTH.accept(this);
    
    protected boolean m_bHasMouse;
    /**
     * When true, every handled release that does not return early puts the canvas back on the
     * cursor with id "".
     */
    private boolean m_bAutoManageCursor= true;//if true, the local painting engine will set the canvas cursor
    protected ImmediateModeComponent m_toolbar;
    
    /**
     * Last mouse position in device pixels. The getMousePosition override returns this same
     * mutable Point, so callers should copy it before changing it.
     */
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
	
	// Synchronized on the panel, like the other main-campaign display methods, so a check does not
	// interleave with doDisplayMainCampaignPointClouds.
	return m_canvas.isSomeMainCampaignPointCloudsDisplayed();
    }
    
    public synchronized boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project) {
	
	return m_canvas.isMainCampaignPointCloudDisplayedIfExists(project);
    }
    
    public void setOctreeLimitDepth(int limit) {
	
	canvas().setOctreeLimitDepth(limit);
    }
    
    public void onOctreeContextsChanged() {
	
	// The scene graph manager may be absent; in that case the change is ignored.
	if(m_canvas.getSceneGraphManager() == null)
	    return;
	
	m_canvas.getSceneGraphManager().onOctreeContextsChanged();
    }
    
    public synchronized void doDisplayMainCampaignPointClouds(boolean bDisplay) {
	
	// Applies the flag to every project of the current project manager.
	doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplay);
    }
    
    public synchronized void doDisplayMainCampaignPointClouds(List<IRvProject> projects, boolean bDisplay) {
	
	// Showing is refused while octree display is disabled for this panel, but a request to hide is
	// always carried out.
	if(bDisplay && !m_bEnableDisplayPointCloudOctree)
	    return;
	
	// Only loaded projects with a main octree context are affected. A null or empty list skips
	// straight to the look-at and notification steps.
	if(!RvUtil.isNullOrEmpty(projects)) {
	    for(IRvProject project : projects) {
		RvOctreeContext context = project.getMainOctreeContext();
		if(context != null && project.isLoaded())
		    canvas().doDisplayMainCampaignPointCloud(project, bDisplay);
	    }
	}
	
	// When the look-at is still at its unset value, the canvas may replace it with its suggested
	// one.
	if(!isLookatUserDefined())
	    canvas().useSuggestedLookAtIfAllowed(true);
	
	if(m_appState != null) {
	    // The app state receives the project list, the display flag and this panel in a
	    // configuration bag under the keys "projects", "bDisplay" and "panel".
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
	
	// Copies the look-at translation. Per the contract above, a translation of (0, 0, 0) is read
	// as not user defined.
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
	
	// Disabled octree display makes this a no-op, so the octree is never plugged in that case.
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
	
	// The key and value are stored directly; no event is sent from here whatever bFireEvent says.
	m_metadataSet.addMetadata(key, val);
    }
    
    /**
     * Merges by serializing the given set to text and parsing that text into this set. An empty
     * serialization adds nothing.
     */
    public void addMetadata(RvMetadataSet metadataSet, boolean bFireEvent) {
	
	if(metadataSet == null)
	    return;
	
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
	
	// Identity check: the same object is added once, while two distinct listeners that are equal
	// are both added.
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
	
	// Without an app state the mouse distance display is off.
	return m_appState == null ? false : m_appState.getDistanceEnabled();
    }
    
    public void setEnableDisplayPointsOfView(boolean val) { m_bEnableDisplayPointsOfView = val; }
    public boolean displayPointsOfViewIsEnabled() { return m_bEnableDisplayPointsOfView; }
    
    /**
     * Subclasses may add conditions; in this class picking depends only on the scanned-point
     * picking flag.
     */
    protected boolean canPickRightNow() {
	
	return m_bAllowScannedPointPicking;
    }
    
    public void setShown(boolean val) {
	
	// A repeated value does nothing, so OPEN and CLOSE events are sent only on real changes. The
	// canvas is told before the listeners.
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
	
	// Empty string when the canvas has no point of view.
	String acquisitionKey = "";
	RvPov pov = canvas().getPointOfView();
	if(pov != null)
	    acquisitionKey = pov.acquisitionKey();
	return acquisitionKey;
    }
    
    public void setAcquisitionKey(String key, boolean bFireEvent) {
	
	// Without a point of view nothing happens.
	RvPov pov = canvas().getPointOfView();
	if(pov == null)
	    return;
	
	// A null key clears the current key only when one is set; if the current key is null or empty,
	// the call is ignored.
	if(key == null) {
	    if(acquisitionKey() == null || acquisitionKey().equals(""))
		return;
	}
	else {
	    // A non-null key is applied only when the current key is non-null and different. For
	    // example "A" over "B" is set, but "A" over "A" is ignored.
	    if(acquisitionKey() == null)
		return;
	    if(key.equals(acquisitionKey()))
		return;
	}
	pov.setAcquisitionKey(key, bFireEvent);
    }
    
    public double mouseDraggedSensitivityManual() { return m_mouseDraggedSensitivityManual; }

	public double fovIncrementScaleFactor() {
		return m_fovIncrementScaleFactor;
	}

	public void setCanvas_DUM(RvCanvas3D canvas) {
		m_canvas = canvas;
	}

	/**
	 * Builds the panel around a new RvCanvas3D. It reads tuning values from the app state
	 * configuration, registers listeners in both directions, wires mouse, key and drop handling on
	 * the canvas, optionally builds the back button and key plan, and ends with the render
	 * listener, the point budget and a neutral camera manipulator. appState may be null, but
	 * bWithKeyPlan needs a non-null app state because the key plan icons come from its
	 * configuration.
	 */
	public RvPanel(
					RvAppState appState//
					, boolean bWithKeyPlan//
					, boolean bPlugToApplication//
					, RvAppState.FrameType frametype) {
		super();

		m_appState = appState;
		m_bWithKeyPlan = bWithKeyPlan;
		m_frameType = frametype;

		// Changes the shared static formatter, so every panel construction reapplies the space
		// grouping separator.
		numberSymbols.setGroupingSeparator(' ');
		numberFormatter.setDecimalFormatSymbols(numberSymbols);

		// paramètres de config :
		RvConfigurationManager paramMgr = null;
		if (m_appState != null) {
			paramMgr = m_appState.configurationManager();
			// Two-way registration: the app state hears this panel's RvPanelEvents, and this panel
			// hears app state changes.
			addListener(m_appState);
			m_appState.addListener(this);

			// Each value is replaced only when its key is present. The casts expect Double or
			// Boolean values and throw ClassCastException for any other type.
			if (paramMgr.containsConfigurationItem("RICH FRAME FOV INCREMENT SCALE FACTOR")) {
				m_fovIncrementScaleFactor = (Double) paramMgr.getConfigurationItem("RICH FRAME FOV INCREMENT SCALE FACTOR");
			}
			if (paramMgr.containsConfigurationItem("RICH FRAME MOVE INCREMENT")) {
				m_moveIncrement = (Double) paramMgr.getConfigurationItem("RICH FRAME MOVE INCREMENT");
			}
			if (paramMgr.containsConfigurationItem("RICH FRAME MOVE INCREMENT FROM ROTATION POINT")) {
				m_moveIncrementFromRotationPoint = (Double) paramMgr.getConfigurationItem("RICH FRAME MOVE INCREMENT FROM ROTATION POINT");
			}

			if (paramMgr.containsConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY MANUAL")) {
				m_mouseDraggedSensitivityManual = (Double) paramMgr.getConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY MANUAL");
			}
			if (paramMgr.containsConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY AUTO")) {
				m_mouseDraggedSensitivityAuto = (Double) paramMgr.getConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY AUTO");
			}

			if (paramMgr.containsConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL"))
				m_mouseZoomIsInvert = (Boolean) paramMgr.getConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL");
		}
		// The selection manager is registered as a panel listener whether or not an app state
		// exists.
		addListener(RvSelectionManager.getCurrent());
		this.m_cursorMgr = new RvCursorManager(this.m_appState);

		GraphicsConfiguration config = null;
		// The graphics configuration comes from the app state, or from SimpleUniverse when there
		// is none. A failure is logged and config stays null, but the canvas is still created with
		// it.
		try {

			if (appState != null) {
				Rvlog.logger.info("RvPanel : création de l'univers 3D pour les vues panoramiques...");
				config = appState.getUniverseConfig();
			} else {
				config = SimpleUniverse.getPreferredConfiguration();
			}

		} catch (Exception e1) {
			Rvlog.logger.error(Rvlog.toString(e1));
			Rvlog.logger.error("erreur de création de RvPanel SimpleUniverse : " + e1.getMessage());
		}

		Rvlog.logger.info("Création de RvPanel SimpleUniverse OK.");

		// paramMgr is null when there is no app state.
		m_canvas = new RvCanvas3D(config, false, paramMgr, this);
		// Only panels plugged into the application have their scene graph follow project and
		// selection events.
		if (bPlugToApplication) {
			// tout le monde s'abonne aux évenements du projet :
			RvProjectManager.getCurrent().addProjectListener(m_canvas.getSceneGraphManager());
			// tout le monde s'abonne aux évenements de "Sélection manager" :
			RvSelectionManager.getCurrent().addSelectionListener(m_canvas.getSceneGraphManager());
		}

		// The canvas, not the panel, is the source of mouse, wheel and key input, because it
		// covers the panel.
		m_canvas.addMouseListener(this);
		m_canvas.addMouseMotionListener(this);
		m_canvas.addMouseWheelListener(this);
		// A popup shown while a button is held (the hover tip) grabs the mouse for the frame: the
		// rest of the drag and its release then reach this panel, under the canvas, and go on to it
		MouseAdapter toCanvas = new MouseAdapter() {
			@Override public void mouseDragged(MouseEvent e) { m_canvas.dispatchEvent(SwingUtilities.convertMouseEvent(RvPanel.this, e, m_canvas)); }
			@Override public void mouseReleased(MouseEvent e) { m_canvas.dispatchEvent(SwingUtilities.convertMouseEvent(RvPanel.this, e, m_canvas)); }
		};
		// The same adapter is registered as both mouse and motion listener, but it overrides only
		// drag and release, so other panel-level events are not forwarded.
		addMouseListener(toCanvas);
		addMouseMotionListener(toCanvas);
		m_canvas.addKeyListener(this);
		// the canvas covers the panel: what is dropped on it is dropped on the panel
		new DropTarget(m_canvas, this);
		// The canvas starts with the cursor manager's default cursor.
		m_canvas.setCursor(m_cursorMgr.getRvCursorById(RvCursorManager.defaultCursorKey).cursor());
		// The back button, key plan and collapsed icon are built only when requested. Each shows a
		// hand cursor on hover and restores the CROSS cursor on exit, and m_bChildPanelHasFocus is
		// true meanwhile.
		if (m_bWithKeyPlan) {

			// --------- BACK BUTTON :
			{
				String iconPath = "";
				String actionCmd = null;
				RvTranslation tooltip = new RvTranslation("Retourner à la station précédente");
				Action action = new AbstractAction("") {
					public void actionPerformed(ActionEvent ev) {
						backInHistory();
					}
				};
				// Icon states are built from the BACK_BUTTON_ICON_UNSELECTED configuration item.
				List<String> m_backButtonIcons = ButtonFeatures.createIconStates((String)m_appState.configurationManager().getConfigurationItem("BACK_BUTTON_ICON_UNSELECTED"));
				m_backButton = ButtonFeatures.createButton(new RvTranslation("Retour en arrière"), m_backButtonIcons, iconPath, actionCmd, action, tooltip, backbuttonSize);
				m_backButton.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseEntered(MouseEvent arg0) {
						m_bChildPanelHasFocus = true;
						m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
					}

					@Override
					public void mouseExited(java.awt.event.MouseEvent e) {
						m_bChildPanelHasFocus = false;
						m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());
					}

				});
				add(m_backButton);

			}
			// --------- KEY PLAN
			m_keyplan = new RvPanelKeyPlan(this.m_appState, null, this);
			m_keyplan.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseEntered(MouseEvent arg0) {
					m_bChildPanelHasFocus = true;
					m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(java.awt.event.MouseEvent e) {
					m_bChildPanelHasFocus = false;
					m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());
				}

			});
			// Starts with an orange border; setCustomColor later replaces it with the panel color.
			m_keyplan.setBorder(javax.swing.BorderFactory.createMatteBorder(4, 4, 4, 4, Color.ORANGE));
			m_keyplan.setBounds(keyplanAnchor.x, keyplanAnchor.y, keyplanDefaultSize, keyplanDefaultSize);
			m_keyplan.setWithBackButton(false);
			m_keyplan.setAllowTranslate(true);

			m_keyplan.setParentPanel(this);

			add(m_keyplan);

			// --------- KEY PLAN ICON

			m_keyplanIconPanel = new JPanel();

			m_keyplanIconPanel.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseEntered(MouseEvent arg0) {
					m_bChildPanelHasFocus = true;
					m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(java.awt.event.MouseEvent e) {
					m_bChildPanelHasFocus = false;
					m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());

				}

			});

			m_keyplanIconPanel.setLayout(new BorderLayout());
			m_keyplanIconPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(4, 4, 4, 4, Color.ORANGE));

			JButton button = new JButton();
			button.setIcon(RvIconHelper.setImageIcon("", m_appState.configurationManager().getString("COLLAPSED", "APPICONS/collapse_icon"), keyplanIconSize));

			m_keyplanIconPanel.add(button);
			m_keyplanIconPanel.setBounds(keyplanAnchor.x, keyplanAnchor.y, keyplanIconSize, keyplanIconSize);
			// The icon starts hidden, so the key plan is the one shown until setKeyPlanIconified
			// or a resize changes that.
			m_keyplanIconPanel.setVisible(false);

			// Clicking the icon expands the key plan directly, without checking the 500-pixel
			// threshold that the other visibility paths apply.
			button.addActionListener(e -> {
				m_keyplanIconPanel.setVisible(false);
				m_keyplan.setVisible(true);
				m_keyplanIsIconified = false;
			});

			button.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseEntered(MouseEvent arg0) {
					m_bChildPanelHasFocus = true;
					m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(java.awt.event.MouseEvent e) {
					m_bChildPanelHasFocus = false;
					m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());

				}

			});

			add(m_keyplanIconPanel);
		}
		// POV SIGN FIELDS
		ArrayList<RvConfigurationManager> fieldMgr = new ArrayList<>();
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("LABEL PREFIX", "Position :");
		mgr.setConfigurationItem("METHOD TO CALL", "getStringEyeCoordinates");
		mgr.setConfigurationItem("OBJECT TO CALL", this);
		fieldMgr.add(mgr);
		mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("LABEL PREFIX", "Distance :");
		mgr.setConfigurationItem("METHOD TO CALL", "getStringDistanceFromCursor3DToEye");
		mgr.setConfigurationItem("OBJECT TO CALL", this);
		fieldMgr.add(mgr);

		// The panel hears its own resize events in order to place the key plan and the load info
		// pane.
		addComponentListener(this);

		// GESTION DE D&D
		dragSource = DragSource.getDefaultDragSource();
		DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(//
				this, // JComponent that will originate the drag
				DnDConstants.ACTION_COPY_OR_MOVE, //
				this);// DragGestureListener

		dgr.setSourceActions(dgr.getSourceActions() & ~4);

		new DropTarget(//
				this, // component
				this); // DropTargetListener

		m_loadInfoPane = new RvPanelLoadInfo(this);
		// The load info pane is placed in PALETTE_LAYER, above the default layer that holds the
		// key plan and back button.
		add(m_loadInfoPane, PALETTE_LAYER);

		// onRenderPhase is a hook that returns false here; subclasses override it to act during
		// canvas render phases.
		canvas().addRenderListener(this::onRenderPhase);
		// The budget is 5,000,000 points without an app state; otherwise it is the configured
		// count in millions, so 3 gives 3,000,000. The int product overflows past 2147 millions.
		int nb = appState == null ? 5_000_000 : 1_000_000 * appState.getPointCloudMaxDisplayedMillions();
		setNbPointsMaxAllowed(nb);
		// Starts with manipulator type NONE; setMovementType stops it and installs another later.
		m_currentManipulator = CameraManipulator.initialize(this, CameraManipulator.ManipTypes.NONE);
	}

	@Override
	public Color customColor()
	{
		return customColor;
	}

	/**
	 * Recolors the borders of the key plan and its icon when they exist, then calls the canvas
	 * applyCustomName.
	 */
	public void setCustomColor(Color col)
	{
		customColor = col;
		if (m_keyplan != null)
			m_keyplan.setBorder(BorderFactory.createMatteBorder(4,
			4,
			4,
			4,
			customColor));
		if (m_keyplanIconPanel != null)
			m_keyplanIconPanel.setBorder(BorderFactory.createMatteBorder(4,
			4,
			4,
			4,
			customColor));

		m_canvas.applyCustomName();

	}

	/**
	 * Needs a panel built with a key plan, since both components are used without null checks. The
	 * iconified choice is stored, but both components are hidden when either dimension is below
	 * 500; componentResized applies the choice once the panel is large enough.
	 */
	public void setKeyPlanIconified(boolean val) {
		m_keyplanIsIconified = val;
		if (getWidth() < keyplanVisibilityThreshold || getHeight() < keyplanVisibilityThreshold) {
			m_keyplanIconPanel.setVisible(false);
			m_keyplan.setVisible(false);
		}

		else {
			if (m_keyplanIsIconified) {

				m_keyplanIconPanel.setVisible(true);
				m_keyplan.setVisible(false);
			} else {
				m_keyplan.setVisible(true);

				m_keyplanIconPanel.setVisible(false);
			}
		}

	}

	// /////////// REFLEXION support ///////////////////
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// Invokes a method of this panel by name through RvMethodHandler.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	@Reflect
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		// A null result becomes an empty string.
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		if (attrib == null)
			return "";
		return attrib.toString();
	}

	// INTERFACE RvElement4D
	@Override
	@Reflect
	public String type() {
		return "View";
	}

	@Override
	@Reflect
	public String name() {
		return customName();
	}

	public String customName() {
		return m_customName;
	}

	/**
	 * Also renames the optimizer thread if it already exists, so the thread name stays in step
	 * with the view name.
	 */
	public void setCustomName(String str) {
		m_customName = str;
		if (m_executorThread != null)
			m_executorThread.setName("OPTIMIZER for view :: " + customName());
	}

	public void setAllowUserControls(boolean val) {
		m_bAllowUserControls = val;
	}

	public boolean getAllowUserControls() {
		return m_bAllowUserControls;
	}

	public void setKeyPlanDimension(int w, int h) {
		if (m_keyplan != null)
			m_keyplan.setBounds(keyplanAnchor.x, keyplanAnchor.y, w, h);
	}

	public RvPanelKeyPlan keyplan() {
		return m_keyplan;
	}

	@Override
	public RvAppState.FrameType frameType() {
		return m_frameType;
	}

	public void setFrameType(RvAppState.FrameType fType) {
		m_frameType = fType;
	}

	public void setHighlightedPovItem(RvPovItem item) {
		m_stateManager.highlightedPovItem = item;
	}

	private Object popupConcernedObject() {
		return m_stateManager.popupConcernedObject;
	}

	private void setPopupConcernedObject(Object obj) {
		m_stateManager.popupConcernedObject = obj;
	}

	public boolean showNavigationPoint() {
		return m_bShowNavigationPoint;
	}

	public void setShowNavigationPoint(boolean val) {
		m_bShowNavigationPoint = val;
	}

	public boolean isEnabledShowPointsOfView() {
		return m_bShowPointsOfView;
	}

	/**
	 * An unchanged value does nothing. A change made with bFireEvent reloads stations with a null
	 * project.
	 */
	public void setShowPointsOfViewEnabled(boolean val, boolean bFireEvent) {
		if (m_bShowPointsOfView == val)
			return;
		m_bShowPointsOfView = val;
		if (bFireEvent)
			loadStations(null);
	}

	public boolean showKeyPlan() {
		return m_bShowKeyPlan;
	}

	// the key plan (or its icon) is only shown when the panel is at least 500x500
	public void setShowKeyPlan(boolean val) {
		// Computes both visibilities from the flag, the 500-pixel threshold and the iconified
		// state. For example an 800x600 panel that is not iconified shows the key plan and hides
		// the icon, while 800x400 hides both.
		m_bShowKeyPlan = val;
		boolean bReallyshowKP = val;
		boolean bReallyshowKPIcon = val;
		if (m_bShowKeyPlan) {
			if (getWidth() < keyplanVisibilityThreshold || getHeight() < keyplanVisibilityThreshold) {
				bReallyshowKPIcon = false;
				bReallyshowKP = false;
			} else {
				if (m_keyplanIsIconified) {
					bReallyshowKPIcon = true;
					bReallyshowKP = false;
				} else {
					bReallyshowKP = true;
					bReallyshowKPIcon = false;
				}
			}
		} else {
			bReallyshowKPIcon = false;
			bReallyshowKP = false;
		}
		if (m_keyplan != null)
			m_keyplan.setVisible(bReallyshowKP);
		if (m_keyplanIconPanel != null)
			m_keyplanIconPanel.setVisible(bReallyshowKPIcon);
	}

	public boolean allowPopup() {
		return m_bAllowPopup;
	}

	public void setAllowPopup(boolean val) {
		m_bAllowPopup = val;
	}

	/**
	 * Both hook accessors delegate to the app state, which must be non-null.
	 */
	public boolean isHookPOVs() {
		return m_appState.isHookPOVs();
	}

	public void enableHookPOVs(boolean val) {
		m_appState.enableHookPOVs(val);
	}

	public boolean showCursor3D() {
		return m_showCursor3D;
	}

	public void setShowCursor3D(boolean val) {
		m_showCursor3D = val;
	}

	public boolean allowItemSelection() {
		return m_bAllowItemSelection;
	}

	public boolean allowItemSelectionChange() {
		return m_bAllowItemSelectionChange;
	}

	public void setAllowItemSelection(boolean val) {
		m_bAllowItemSelection = val;
	}

	public void setAllowItemSelectionChange(boolean val) {
		m_bAllowItemSelectionChange = val;
	}

	public boolean allowItemEdition() {
		return m_bAllowItemEdition;
	}

	public void setAllowItemEdition(boolean val) {
		// Mouse handlers test the state manager's copy. A gesture may lower it temporarily, and
		// resumeMouseReleased restores it from this field.
		m_bAllowItemEdition = val;
		m_stateManager.allowItemEdition = val;
	}

	public RvAppState getAppState() {
		return m_appState;
	}

	@Override
	@NotNull
	public final RvCanvas3D canvas() {
		return m_canvas;
	}

	public boolean adjustCursorOnMouseMove() {
		return m_bAdjustCursorOnMouseMove;
	}

	public void setAdjustCursorOnMouseMove(boolean val) {
		m_bAdjustCursorOnMouseMove = val;
	}

	public MouseWheelMove mouseWheelMoveMode() {
		return m_mouseWheelMoveMode;
	}

	public void setMouseWheelMoveMode(MouseWheelMove val) {
		m_mouseWheelMoveMode = val;
	}

	public RvAppState.PanelContentMode contentMode() {
		return m_contentMode;
	}

	/**
	 * The UHD and SCAN switches return early when unchanged; other station types go straight to
	 * the reload step. Stations reload when either switch is on and display is enabled; otherwise
	 * the highlighted station is cleared and stations are unloaded. Nothing is loaded or unloaded
	 * without an app state.
	 */
	public void setShowPointsOfView(StationType concernedStationType, boolean val, boolean bUpdatePanel) {
		RvProject activeProject = RvSelectionManager.getActiveProject();
		if (concernedStationType == StationType.UHD) {
			if (m_bShowStationsUHD == val)
				return;
			m_bShowStationsUHD = val;
		}
		if (concernedStationType == StationType.SCAN) {
			if (m_bShowStationsSCAN == val)
				return;
			m_bShowStationsSCAN = val;
		}
		if (m_appState != null) {
			if (m_bShowStationsSCAN && m_bEnableDisplayPointsOfView) {
				loadStations(activeProject);
			} else if (m_bShowStationsUHD && m_bEnableDisplayPointsOfView) {
				loadStations(activeProject);
			} else {
				m_stateManager.highlightedPovItem = null;
				unloadStations(activeProject);
			}
		}
	}

	public void actuallySwitchLocators(RvPovHistoryPoint newHistoryPoint, LocImageType imageType,
			PovRepresentation theRepresentation, RvPanelFade optionalFadeOut) {
	}

	/**
	 * Builds an opaque label with a fixed 140x140 size at origin, with text centered horizontally
	 * and aligned to the top.
	 */
	public JLabel createColoredLabel(String text, Color color, Point origin) {
		JLabel label = new JLabel(text);
		label.setVerticalAlignment(JLabel.TOP);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setOpaque(true);
		label.setBackground(color);
		label.setForeground(Color.black);
		label.setBorder(BorderFactory.createLineBorder(Color.black));
		label.setBounds(origin.x, origin.y, 140, 140);
		return label;
	}

	@Override
	public boolean allowStealFocus()
	{
		// Focus may be stolen only when no left-button press is under way inside the panel and the
		// current manipulator reports no button down.
		if (this.m_mouseIsDownInsideMe==false && m_currentManipulator.mouseIsDown()==false)
			return true;
		else
			return false;
	}

	
	/**
	 * Cette méthode arrête le manipulator courant, puis appelle la méthode
	 * factory initialize() de la classe CameraManipulator pour fixer comme
	 * manipulator le type spécifié en argument.
	 * @param type la valeur de l'énuméré ManipTypes qui définit
	 * le manipulator à utiliser.
	 */
	protected final void setMovementType(CameraManipulator.ManipTypes type)
	{
		// The old manipulator is stopped before the factory builds the replacement for this panel.
		m_currentManipulator.stop();
		m_currentManipulator 
			= CameraManipulator.initialize(this, type);
	}
	/**
	 * Cette méthode est appelée lors d'une phase de rendu du Canvas3D.
	 * Elle doit être réécrite dans les classes qui en ont besoin et ne
	 * doit donc pas être privée.
	 * @param phase la phase de rendu en cours.
	 * @return false dans cette implémentation.
	 */
	protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
		return false;
	}
	
	/**
	 * Déclenche un parcours de l'historique des emplacements (locators) dans
	 * l'environnement 3D dans lesquels l'utilisateur s'est placé.
	 * Sans effet dans cette classe.
	 * @param howMany Fréquemment, les valeurs sont -1 ou 1.
	 */
	public void moveInHistory(int howMany) {
		// rien
	}

	/**
	 * Cette méthode déclenche la méthode {@link #moveInHistory(int)} en lui passant
	 * une valeur à -1 (qui provoque un recul dans l'historique).
	 */
	public void backInHistory() {
		moveInHistory(-1);
	}

	/**
	 * Cette méthode déclenche la méthode {@link #moveInHistory(int)} en lui passant
	 * une valeur à 1 (qui provoque une avancée dans l'historique).
	 */
	public void forwardInHistory() {
		moveInHistory(1);
	}

	
	
	/**
	 * Returns a new vector on each call, so callers may modify it.
	 */
	public Vector3d defaultVerticalAxis() {
		//axes canoniques
		return new Vector3d(0, 1, 0);
	}

	/**
	 * Modifie le contenu affiché dans le Panel courant. Le contenu du panel doit être défini
	 * en mode manuel pour que cette méthode soit obéie.
	 * @param itemsToDisplayProjectSameProject les items concernés
	 * @param project le projet auquel ces items appartiennent
	 * @param bAddToCurrentlyDisplayedItems true pour ajouter ces items à ceux
	 * actuellement affichés
	 */
	public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplayProjectSameProject, 
			RvProject project, boolean bAddToCurrentlyDisplayedItems) {
		// Ignored unless the content mode is MANUAL; m_contentMode starts as AUTOMATIC.
		if (m_contentMode != RvAppState.PanelContentMode.MANUAL) 
			return;
		m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
	}

	/**
	 * Remet le curseur souris de ce panneau en croix, s'il ne l'est pas déjà,
	 * à la fin du mode édition.
	 */
	public void acknowledgeEditModeTerminated() {
		// Compares cursor ids so a cursor that is already CROSS is not set again.
		if (!m_cursorMgr.getRvCursorId(m_canvas.getCursor()).equals(
				m_cursorMgr.getRvCursorById("CROSS").id())) {
			m_canvas.setCursor(
					m_cursorMgr.getRvCursorById("CROSS").cursor());
		}
	}


	/** 
	 * Cette méthode est appelée quand un objet signale qu'un ou plusieurs items de projet 
	 * ont changé de statut de sélection.
	 */	
	public void acknowledgeItemSelectionChange() {
	}

	/** Opérations de clôture des ressources allouées */
	public void processClosureOperations() {
		// Marks the panel hidden without sending a CLOSE event, unlike setShown(false), and then
		// closes the canvas.
		Rvlog.logger.debug("Closing panel" + customName());
		m_bIsShown = false;
		m_canvas.closeMe();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// The scroll type and unit count are copied into the wrapper because the handler may run
		// later. pushEvent always queues the wrapper, and without optimization the handler also
		// runs at once.
		RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED);
		me.mouseWheelScrollType = e.getScrollType();
		me.mouseWheelUnitsToScroll = e.getUnitsToScroll();
		RvPanelActionHelper.pushEvent(me, e);
		if (!optimizeMouseActions) handleRvMouseEvent_mouseWheelMoved(me);
	}

	public void optimizeRendering() {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// The position is refreshed before wrapping so the handlers see the current point.
		setMousePosition(e.getX(), e.getY()); 
		RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_DRAGGED);
		RvPanelActionHelper.pushEvent(me, e);
		if (!optimizeMouseActions) handleRvMouseEvent_mouseDragged(me);
	}

	public void pauseRenderingOptimization() {
	}

	/**
	 * Gère les mouvements de la souris dans l'instance
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		setMousePosition(e.getX(), e.getY());
		RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_MOVED);
		RvPanelActionHelper.pushEvent(me, e);
		if (!optimizeMouseActions) handleRvMouseEvent_mouseMoved(me);
	}

	/**
	 * Demande le rafraîchissement du panel courant, s'il est affiché. Un seul
	 * rafraîchissement est planifié à la fois ; le suivant n'est pas prévu
	 * avant 33 ms.
	 */
	public void forcePanelToRedraw() {
		// Hidden panels skip redraws.
		if (!isShown()) return;
    // Only the caller that turns the flag from false to true schedules a redraw through callLater;
    // other callers return while one is pending.
    if ( m_redrawScheduled.compareAndSet(false, true) ) {
      final long now = System.currentTimeMillis();
      long delay = 0;
      if ( now > m_nextRedraw ) {
        delay = (long)(1000000.0*(m_nextRedraw-now));
      }
      RvPanelActionHelper.callLater(this::forcePanelToRedraw_,delay,100000L);
    }
    if (m_redrawScheduled.get()) return;
	}
	private synchronized void forcePanelToRedraw_() {
    try {
      // Uses the configured redraw method. The finally block clears the pending flag and moves the
      // next allowed time 33 ms ahead, even when the redraw throws.
      RvGraphicalSettings.SETTING_REDRAW_METHOD.accept(this);
    } finally {
      m_redrawScheduled.set(false);
      m_nextRedraw = System.currentTimeMillis()+REDRAW_TIME_MIN;
    }
  }

	@Override
	public void mouseClicked(MouseEvent e) {
		// The type is decided here from oneClickIsActive. For example, with the 350 ms threshold,
		// two clicks 200 ms apart give CLICKED then DOUBLE_CLICKED.
		RvPanelMouseEvent.Type type = oneClickIsActive ? RvPanelMouseEvent.Type.MOUSE_DOUBLE_CLICKED : RvPanelMouseEvent.Type.MOUSE_CLICKED;
		RvPanelMouseEvent me = makeMouseEvent(e, type);
		// Unlike press, move, drag and wheel events, which are always queued and may also be
		// handled at once, a click is either queued or handled, never both.
		if (optimizeMouseActions) RvPanelActionHelper.pushEvent(me, e);
		else handleRvMouseEvent_mouseClicked(me);
	}

	
	private RvPanelMouseEvent makeMouseEvent(@Nullable MouseEvent e, final RvPanelMouseEvent.Type type) {
		// Each wrapper carries this panel and its state manager so RvPanelActionHelper can hand it
		// back to the right panel later.
		RvPanelMouseEvent me = new RvPanelMouseEvent(e);
		me.eventType = type;
		me.sourcePanel = this;
		me.state = m_stateManager;
		return me;
	}
	
	/**
	 * Déplace, ou tente de déplacer la caméra de l'objet RvPanel courant pour la
	 * positionner sur le centre de prise de vue (locator) de l'item station
	 * ({@link RvPovItem}) en surbrillance ; si l'item survolé est une snapshot
	 * ({@link RvSnapshotItem}), celle-ci est affichée.
	 * @param allowUserToChoosePovPanel true si l'utilisateur peut choisir le panel
	 * dans lequel le point de vue est affiché.
	 * @return true si une action a été déclenchée.
	 */
	protected boolean moveToHighlightedLocator(boolean allowUserToChoosePovPanel) {
		RvDEItem hoveredItem = m_stateManager.getHoveredItem();
		
		/* Cas où une station est en surbrillance : 
		 * on choisit le POV en priorité sur l'item survolé dans ce cas.
		 */
		if (m_stateManager.highlightedPovItem != null) {
			RvPovItem hoveredStationItem = m_stateManager.highlightedPovItem;
			// si l'on est sur le camembert, seul un autre RvPovItem survolé
			// permet le changement de vue
			Object pickDetail = m_stateManager.pickManager.pickedDetailStation;
			if (pickDetail instanceof RvPanelPointOfView) {
				Rvlog.logger.debug("On est sur le camembert : "
						+ "on n'autorise pas le changement de vue");
				if (!(hoveredItem instanceof RvPovItem pov)
						|| hoveredItem == hoveredStationItem) {
					return false;	
				}
				hoveredStationItem = pov;
			}
			return moveToLocator(hoveredStationItem.locator(), allowUserToChoosePovPanel);
		}
		else if (hoveredItem instanceof RvSnapshotItem snapshotItem) { 
			// Cas où l'item survolé est une snapshot
			m_appState.showSnapshot(snapshotItem, null, null, this);
			return true;
			}
		return false;
	}

	/**
	 *  Cette méthode se déploie en fonction de la nature du locator (POI ou POV)
	 * @param loc le locator visé
	 * @param allowUserToChoosePovPanel true si l'utilisateur peut choisir le panel du point de vue
	 * @return false si le locator est null, true sinon
	 */
	private boolean moveToLocator(@Nullable RvLocator loc, boolean allowUserToChoosePovPanel) {
		if ( loc == null ) {
			Rvlog.logger.error("Cannot navigate to null locator");
			return false;
		}
		// POI locators focus the scene on a point; any other locator opens as a point of view.
		if (loc.isPOI())
			moveToPOI(loc);
		else moveToPOV(loc, allowUserToChoosePovPanel);
		return true;

	}

	/**
	 * Focalise l'environnement sur un POI (Point of Interest). Le traitement
	 * n'est pas le même en fonction du type de vue où l'on se trouve
	 * @param locPOI le locator au sens de POI simple
	 */
	private void moveToPOI(@NotNull RvLocator locPOI) {
		Point3d pointAt = null;
		// Only POV frames compute a target point, by adding the canvas view direction to the POI
		// center; other frames pass null.
		switch (frameType()) {
		case POV :
		{
			Vector3d direction = new Vector3d();
			Vector3d up = new Vector3d();
			Point3d position = new Point3d();

			canvas().getLookAtParameters(direction, position, up,
					locPOI.getRelatedProject());
			// calcule du point visé.
			pointAt = RvUtilGeom.additionne(locPOI.getCenter(), direction);
			break;
		}
		default: pointAt = null;
		break;
		}
		m_appState.setPanoramicSettingIn3D(locPOI.getCenter(), pointAt, null, locPOI.getRelatedProject());
	}

	/**
	 * Demande à l'application d'afficher le point de vue du locator transmis.
	 * @param locPOV le locator spécifié
	 * @param allowUserToChoosePovPanel true si l'utilisateur peut choisir le panel
	 * dans lequel le point de vue est affiché.
	 * @return boolean : true si la demande a été transmise. 
	 */
	private boolean moveToPOV(@NotNull RvLocator locPOV, boolean allowUserToChoosePovPanel) {
		// Incomplete locators are only logged and refused, while complete locators without an
		// image warn the user.
		if (locPOV.isIncomplete()) {
			Rvlog.logger.debug("Cannot navigate to incomplete locator: " + locPOV.name());
			return false;
		}
		if (!locPOV.hasImage()) { // le locator est complet, mais sans image
			RvPanelPointOfView.warnInvalidLoc(locPOV);
			return false;
		}
		boolean bSmoothMode = true;
		switch (frameType()) {
		case POV :
		{
			RvConfigurationManager mgr = new RvConfigurationManager();
			// In POV frames this panel must be an RvPanelPointOfView, or the cast throws.
			// The high-resolution version is used only when it is preferred and it exists.
			boolean preferHighResoLocator = 
					((RvPanelPointOfView) this).isHighResoLocatorPreferred();
			locPOV = 
					(preferHighResoLocator && locPOV.getHighResoVersion() != null ? 
							locPOV.getHighResoVersion() : locPOV);
			mgr.setConfigurationItem("LOCATOR", locPOV);
			mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
			mgr.setConfigurationItem("LET USER CHOOSE", allowUserToChoosePovPanel);
			// This panel is pinned as the target only when the user may not choose another one.
			if (!allowUserToChoosePovPanel) {
				mgr.setConfigurationItem("COMPONENT", this);
			}
			m_appState.processChangeInApplication(
					RvAppState.OperationType.SET_POV_PANEL, 
					mgr);
		}
		break;
		// Outside POV frames, no component is pinned and no high-resolution version is sought.
		default:
		{
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
			mgr.setConfigurationItem("LOCATOR", locPOV);
			mgr.setConfigurationItem("LET USER CHOOSE", allowUserToChoosePovPanel);
			m_appState.processChangeInApplication(
					RvAppState.OperationType.SET_POV_PANEL, 
					mgr);
		}
		}
		return true;
	}

	/**
	 * Affiche le locator {@link RvLocator} dans la fenêtre courante.
	 * @param loc le locator concerné
	 * @param pointAt le point visé (optionnel)
	 * @param pointAtRefProject le projet de référence du point visé (optionnel)
	 * @param fov le champ de vue (optionnel)
	 * @param bSmoothMode true si ce déplacement est animé (false sinon).
	 */
	public void showLocator(RvLocator loc) {
		// Passes null for every optional value and no animation.
		showLocator(loc,null,null,null,false);
		
	}
	public void showLocator(RvLocator loc, Point3d pointAt, IRvProject pointAtRefProject, Double fov,boolean bSmoothMode) {
		
		// Always targets this panel. Optional entries are added only when non-null, so a missing
		// key leaves that setting to the app state.
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("COMPONENT", this);
		params.setConfigurationItem("LOCATOR", loc);
		params.setConfigurationItem("SMOOTH MODE", bSmoothMode);
		if (fov!=null) params.setConfigurationItem("SET FOV", fov);
		if (pointAt!=null) params.setConfigurationItem("POINT AT", pointAt);
		if (pointAtRefProject!=null) params.setConfigurationItem("POINT AT REF PROJECT", pointAtRefProject);
		getAppState().processChangeInApplication(RvAppState.OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
	}

	@Override
	public void mouseEntered(MouseEvent e) 	{
		m_bHasMouse = true;
		setMousePosition(e.getX(), e.getY());
		m_mouseIsDownInsideMe = e.getButton() == MouseEvent.BUTTON1;
		// This panel is marked as hovered before focus is requested, because requestFocusInWindow
		// checks the hovered component.
		RvFocusManager.getCurrent().setHoveredComponent(this);
		// pivot d'interaction
		if ( m_appState != null ) {
			// The 3D cursor is pivoted on the panel under the pointer. Without an app state, focus
			// is requested unconditionally.
			RvCursor3D cursor = m_appState.cursor3D();
			if ( cursor != null ) {
				cursor.setPivotPanel(this);
			}
		}
		if (m_appState == null || m_appState.allowStealFocus())
			this.requestFocusInWindow();
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_ENTER);
	}

	@Override
	public void mouseExited(MouseEvent e) 	{
		m_bHasMouse = false;
		unsetMousePosition();
		// The exit event goes through Component.dispatchEvent, so mouse listeners on the panel
		// itself see it too.
		dispatchEvent(e);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_LEAVE);
		RvFocusManager.getCurrent().leaveHoveredComponent(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_PRESSED);
		RvPanelActionHelper.pushEvent(me, e);
		m_mouseIsDownInsideMe = (e.getButton() & MouseEvent.BUTTON1) == MouseEvent.BUTTON1;
		if ((!optimizeMouseActions)) handleRvMouseEvent_mousePressed(me);
		// Focus is requested after every press and every release, subject to the override below.
		this.requestFocusInWindow();
	}  	


	@Override
	public boolean requestFocusInWindow() {
		// Refuses focus when another component is hovered and the app state forbids stealing.
		// Without an app state, focus is always allowed.
		if (RvFocusManager.getCurrent().getHoveredComponent()
				!= this && 
				m_appState != null && !m_appState.allowStealFocus()) {
			return false;
		}
		return super.requestFocusInWindow();
	}
	
	@Override
	public void mouseReleased(MouseEvent e) 	{
		m_mouseIsDownInsideMe = false;
		RvPanelActionHelper.RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_RELEASED);
		if (!optimizeMouseActions) handleRvMouseEvent_mouseReleased(me);
		else RvPanelActionHelper.pushEvent(me, e);
		this.requestFocusInWindow();
	}
	
	/**
	 * Return the position of the mouse. 
	 * Returns null if mouse is outside the panel.
	 * 
	 * @return Position of the cursor (top-left is (0,0)).
	 */
	@Override
	public Point2D mousePosition() {
		// Null unless the pointer is inside and a position has been recorded since it entered.
		if ( m_bHasMouse && m_isValidMousePosition ) {
			return getMousePosition();
		}
		return null;
	}
	
	@Override
	public int getWidth() {
		// Returns device pixels, so an 800-pixel-wide panel at a 1.25 scale reports 1000. The
		// 500-pixel key plan threshold is tested on these scaled values.
		double scaleX = (getGraphicsConfiguration() != null ? 
				getGraphicsConfiguration().getDefaultTransform().getScaleX() :
					1.0);
		return (int)(super.getWidth() * scaleX);
	}
	
	@Override
	public int getHeight() {
		double scaleY = (getGraphicsConfiguration() != null ? 
				getGraphicsConfiguration().getDefaultTransform().getScaleY() :
					1.0);
		return (int)(super.getHeight() * scaleY);
	}
	

	/**
	 * Return true if the cursor is inside the panel and a mouse button was pressed inside it.
	 */
	@Override
	public boolean isMouseDown() {
		if ( m_bHasMouse && m_isValidMousePosition && m_mouseIsDownInsideMe ) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Logical pixels straight from Component.getMousePosition, null when the pointer is outside.
	 * Unlike mousePosition, the value is not scaled.
	 */
	public Point2D getMousePositionBasic() {
		return super.getMousePosition();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Keys do nothing while user controls are disabled. Otherwise the app state maps the key
		// code and frame type to a handler, which is invoked with this panel.
		if (!m_bAllowUserControls) return;

		int keyCode = e.getKeyCode();
		if ( m_appState != null ) {
			RvMethodHandler methodHandler = m_appState.getKeyEventHookedMethodHandler(keyCode,frameType());
			if ( methodHandler != null ) {
				methodHandler.invokeMethodWithParameter(this);
			} 
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Renvoie la distance qui sépare l'oeil (caméra) du Canvas3D
	 * du point cible du cursor 3D, sous la forme d'une chaîne de caractères.
	 * @return un String
	 */
	public String getStringDistanceFromCursor3DToEye() {
		// Straight-line distance between eye and cursor target in the common system, formatted
		// with 3 decimals. For example, eye (0,0,0) and target (3,4,0) give 5. The app state must
		// provide a 3D cursor.
		if (m_appState != null) {
			RvCursor3D cursor = m_appState.cursor3D();
			Point3d target = cursor.target();
			Point3d eye = canvas().getCameraCoordinates(null);
			Vector3d V = new Vector3d(target.x-eye.x, target.y-eye.y, target.z-eye.z);
			int nbDecimals = 3;
			int metricSystem = 0;
			return RvUtil.getStringDistance(V.length(), nbDecimals, metricSystem);
		}
		return "??.???m";
	}

	/**
	 * Renvoie les coordonnées de la caméra sous forme textuelle, dans le
	 * système de coordonnées courant. 
	 * @param siteStructure 
	 * 
	 * @return une chaîne de caractères décrivant les coordonnées.
	 */

	public String getStringEyeCoordinates(RvSiteStructure siteStructure) {
		// Eye position formatted against a copy of the current coordinate system.
		Point3d eye = canvas().getCameraCoordinates(null);
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
			
		return RvUtilJava2D.getStringCoordinatesInfo(eye, null, selectionManager.getCopyCurrentCoordinateSystem());
	}

	/** 
	 * En cas de redimensionnement du composant: la planche (ou son icône) n'est
	 * affichée que si le panneau mesure au moins 500x500.
	 */	
	@Override
	public void componentResized(ComponentEvent e) {
		// Tests the scaled size: a 450x450 logical panel at a 1.25 scale measures 562x562 and
		// shows the key plan or its icon, while at scale 1 both are hidden.
		if (m_keyplan != null) {
			if ((getWidth() >= keyplanVisibilityThreshold) && (getHeight() >= keyplanVisibilityThreshold)) {
				if (m_keyplanIsIconified) {
					m_keyplanIconPanel.setVisible(true);
					m_keyplan.setVisible(false);
				}
				else {
					m_keyplan.setVisible(true);
					m_keyplanIconPanel.setVisible(false);
				}
			}
			else  {
				m_keyplanIconPanel.setVisible(false);
				m_keyplan.setVisible(false);
			}
		}
		// Keeps the 390x40 load pane 10 pixels from the right and bottom edges, using the unscaled
		// Swing size since it is a child component.
		if (m_loadInfoPane != null) m_loadInfoPane.setBounds(super.getWidth()-400, super.getHeight()-50, 390,40);
		doLayout();
	}

	@Override
	public void doLayout() {
		// Each layout also gives subclasses a rendering optimization pass.
		super.doLayout();
		optimizeRendering();
		
	}
	@Override
	public void componentMoved(ComponentEvent e) {		
	}
	@Override
	public void componentShown(ComponentEvent e) {
	}
	@Override
	public void componentHidden(ComponentEvent e) {
	}


	/**
	 * Cette méthode renvoie le nombre de points 3D du canvas.
	 * @return un nombre de points 3D (int >=0).
	 */
	public int nbPoints3D() {
		return canvas().nbPoints3D();
	}

	/**
	 * Cette méthode renvoie le nombre de triangles 3D du canvas.
	 * @return un nombre de triangles 3D (int >=0).
	 */
	public int nbTriangles3D() {
		return canvas().nbTriangles3D();
	}

	public int nbItems() {
		return canvas().nbItems();
	}

	/**
	 * Autorise ou interdit certains comportements selon la classe
	 * dérivée.
	 * @param attribName le nom du comportement à tester
	 * @return true si le comportement est autorisé
	 */
	public boolean allowAppearanceAttribute(@SuppressWarnings("unused") String attribName) {
		return true;
	}


	//	 ////////////////////////////////////////////////////////////////
	//	 Gestionnaire de drag & drop

	@Override
	public void dragDropEnd(DragSourceDropEvent arg0) {

	}

	@Override
	public void dragEnter(DragSourceDragEvent arg0) {

	}

	@Override
	public void dragExit(DragSourceEvent arg0) {

	}

	@Override
	public void dragOver(DragSourceDragEvent arg0) {

	}

	@Override
	public void dropActionChanged(DragSourceDragEvent arg0) {

	}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
		// Accepts a file list only if at least one file has an image extension. For example a.txt
		// with b.png is accepted, a.txt alone is rejected, and a read failure rejects too.
		Transferable tr = e.getTransferable();
		FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter("Image","bmp","jpg","jpeg","png","gif");

		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			boolean isImage = false;
			try {
				@SuppressWarnings("unchecked")
				List<File> filesList = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);
				for (File file : filesList) {
					if (imagesFilter.accept(file)) {
						isImage=true;
						break;
					}
				}
				if (!isImage) e.rejectDrag();
			} catch (UnsupportedFlavorException | IOException e1) {
				Rvlog.logger.debug(Rvlog.toString(e1));
				e.rejectDrag();
			}
			System.out.println("drag authorize");
		}
		else if (!tr.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR)) {
			e.rejectDrag();
		}
	}

	@Override
	public void dragExit(DropTargetEvent arg0) {
		// rien
	}

	@Override
	public void dragOver(DropTargetDragEvent arg0) {
		// rien
	}

	@Override
	public final void drop(DropTargetDropEvent e) {
		if (!processDrop(e)) {
			e.rejectDrop();
		}
	}	

 
	
	public boolean processDrop(DropTargetDropEvent e) {
		// Without an app state or a canvas, the drop is refused.
		if (getAppState() == null || canvas()==null	) {
			return false;
		}
		Transferable tr = e.getTransferable();
		// Tree-table objects come from inside the application; anything else is handled as an
		// external drop.
		if (tr.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR))
			return processDropInternal(e);
		else return processDropExternal(e);
	}
	
	/**
	 * Traite le dépôt d'un objet venant de l'application.
	 * @param e l'évènement de dépôt
	 * @return false dans cette implémentation
	 */
	protected boolean processDropInternal(DropTargetDropEvent e) {
		return false;

	}

    public RvDEItemGroup cloneAndTranslateAtMousePosition(@NotNull RvDEItemGroup group, boolean bInvertYZ, double scaleToMeters, @NotNull Points.Point3d groupPivot,
                                                          boolean bAllowTexture, boolean bAssemble) {

        // Returns null when nothing is picked under the mouse. Otherwise the group is cloned and
        // placed at the picked point, with the active group passed along.
        Points.Point3d ptFoundInCommonSystem = getHoveredCoordinates();
        if (ptFoundInCommonSystem == null) {
            return null;
        }
        return group.cloneAndTranslateAtPosition(bInvertYZ, scaleToMeters, groupPivot, ptFoundInCommonSystem, RvSelectionManager.getActiveGroup(true), bAllowTexture, bAssemble);
    }

    private Points.Point3d getHoveredCoordinates() {
        // Uses logical pixel coordinates from getMousePositionBasic, which is null when the
        // pointer is outside.
        final Point2D mousePos = getMousePositionBasic();
        if (mousePos == null) {
            return null;
        }
        int mouseX = (int) mousePos.getX(), mouseY = (int) mousePos.getY();
        Vectors.Vector3d lookAtDirection = new Vectors.Vector3d();
        Points.Point3d c = new Points.Point3d();
        Vectors.Vector3d up = new Vectors.Vector3d();
        canvas().getLookAtParameters(lookAtDirection, c, up, null);
        // Picks with the canvas tolerance and the point quality the app state currently requests.
        RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(mouseX, mouseY, canvas(), RvSelectionManager.getSelectedItem(), allowScannedPointPicking(), false, false, 0, canvas().pickTolerance(), m_appState.getCurrentRequestedPointQuality(), true);
        Points.Point3d ptCommon = pickingMgr.pickedPointInCommonSystem();
        // The origin counts as no hit, so a real point at (0,0,0) is reported as null.
        boolean bFoundPoint = ptCommon != null && (ptCommon.x != 0 || ptCommon.y != 0 || ptCommon.z != 0);
        return bFoundPoint ? ptCommon : null;
    }

    protected boolean processDropExternal(DropTargetDropEvent e) {
        Transferable tr = e.getTransferable();
        // Only file lists are taken. The drop is accepted before processing, so the method returns
        // true even when processing throws; the exception is only logged, and the notification is
        // finished either way.
        if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            IRvNotification notif = RvNotificationsManager.createNotif("", "Drag-and-Drop", 0f);
            try {
                processDroppedFiles(e, (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor), notif);
            } catch (Exception e1) {
                Rvlog.logger.error(Rvlog.toString(e1));
            }
            notif.finish();
            return true;
        }
        return false;
    }

    /**
     * Hook for subclasses; here it only logs an error and reports that nothing was handled.
     */
    protected boolean processDroppedFiles(DropTargetDropEvent e, List<File> vFiles, @NotNull IRvNotification notif) {
        Rvlog.logger.error("Cannot process dropped files");
        return false;
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent arg0) {
        Rvlog.logger.debug("dropActionChanged");
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent arg0) {
        Rvlog.logger.debug("dragGestureRecognized");
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(INFO_FLAVOR);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(INFO_FLAVOR)) {
            return this;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public void onEventItem(RvDEItemEvent e) {
        // While the mouse is pressed, vertex index changes are copied into the snapshot of
        // elements taken before the press; a null item records -1.
        switch (e.type()) {
            case SELECTED_VERTEX_INDEX_MODIFIED:
                final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
                if (editContextManager.mouseIsPressed) {
                    m_stateManager.getSelectedItemElementsBeforeMousePressed().setVertexIndex(e.item() != null ? e.item().selectedVertexIndex() : -1);
                }
                break;
            default:
                break;
        }

    }

    public void loadGroupStructure(RvProject project) {
        canvas().loadGroupStructure(project);
    }

    public void loadStations(RvProject project) {
        canvas().loadStations(project, getStationTypesToDisplay());
    }

    public void updateStationDisplay() {
        canvas().updateStationDisplay(getStationTypesToDisplay());
    }

    private void updateBilboardDisplay() {
        canvas().updateBilboardDisplay();
    }

    /**
     * Empty when point-of-view display is disabled for this panel, regardless of the show flags.
     */
    public List<StationType> getStationTypesToDisplay() {
        if (!m_bEnableDisplayPointsOfView) {
            return new ArrayList<>();
        }
        return getStationTypesToDisplay(m_bShowPointsOfView, m_bShowStationsSCAN, m_bShowStationsUHD);
    }

    /**
     * SCANUHD is added whenever SCAN or UHD is. For example (true, true, false) gives [SCAN,
     * SCANUHD], and a false first flag gives an empty list.
     */
    public static List<StationType> getStationTypesToDisplay(boolean showPointsOfView, boolean showSCAN, boolean showUHD) {
        ArrayList<StationType> concernedStationTypes = new ArrayList<>();
        if (!showPointsOfView) {
            return concernedStationTypes;
        }
        if (showSCAN) {
            concernedStationTypes.add(StationType.SCAN);
        }
        if (showUHD) {
            concernedStationTypes.add(StationType.UHD);
        }
        if (showSCAN || showUHD) //SCANUHD stations are shown whenever scan or uhd stations are shown
        {
            concernedStationTypes.add(StationType.SCANUHD);
        }
        return concernedStationTypes;
    }

    public void unloadGroupStructure(RvProject project) {
        canvas().unloadGroupStructure(project);
    }

    public void unloadStations(RvProject project) {
        canvas().unloadStations(project, getStationTypesToDisplay());
    }


    public void dispatchEventWith(RvPanelEvent.EventType type) {
        // No event object is built when nobody is listening.
        if (RvUtil.isNullOrEmpty(getListeners())) {
            return;
        }
        dispatchEvent(new RvPanelEvent(this, type));
    }

    protected void dispatchEventWith(RvPanelEvent.EventType type, Object oldV, Object newV) {
        if (RvUtil.isNullOrEmpty(getListeners())) {
            return;
        }
        dispatchEvent(new RvPanelEvent(this, type, oldV, newV));
    }

    private void dispatchEvent(RvPanelEvent event) {
        // Listeners run synchronously on the caller's thread, in the array order returned by
        // EventListenerList.
        for (RvPanelListener listener : getListeners()) {
            listener.panelEventHappened(event);
        }
    }


    @Override
    public void resetCameraPosition() {
        // Only 3D panels reset their camera; any other panel ignores the call.
        if (!(this instanceof RvPanel3D)) {
            return;
        }
        RvPanel3D win3D = (RvPanel3D) this;
        win3D.canvas().useSuggestedLookAtIfAllowed(false);
    }

    @Override
    public void setCursor(String cursorKeyToApply) {
        canvas().setCursor(cursorKeyToApply, m_cursorMgr);
    }

    @Override
    public void setCursor(Cursor cur) {
        m_canvas.setCursor(cur);
    }

    @Override
    public void setProjectionMode(RvCanvas3D.ProjectionMode projMode) {
        m_canvas.setProjectionMode(projMode);
    }

    @Override
    public RvCanvas3D.ProjectionMode projectionMode() {
        return m_canvas.projectionMode();
    }

    /**
     * Both history accessors return empty arrays here; subclasses with navigation history override
     * them.
     */
    public String[] getForwardHistory() {
        return new String[0];
    }

    public String[] getBackHistory() {
        return new String[0];
    }

    public void acknowledgeSettingsChange(boolean andReload) {
    }

// --------------------------------------------------------------------
// ------------------Gestion des evenements de la souris (Début)-------
// --------------------------------------------------------------------

    @Override
    public void handleRvMouseEvent(RvPanelActionHelper.RvPanelMouseEvent me) {
        // The app state sees every event first. The handlers below return early on events it
        // marked as consumed.
        RvAppState.ifCurrent(appstates -> appstates.consumeMouseEvent(me), Boolean.FALSE);
        switch (me.eventType) {
            case MOUSE_PRESSED:
                handleRvMouseEvent_mousePressed(me);
                break;
            case MOUSE_CLICKED:
                handleRvMouseEvent_mouseClicked(me);
                break;
            case MOUSE_DOUBLE_CLICKED:
                handleRvMouseEventDoubleClicked(me);
                break;
            case MOUSE_DRAGGED:
                handleRvMouseEvent_mouseDragged(me);
                break;
            case MOUSE_MOVED:
                handleRvMouseEvent_mouseMoved(me);
                break;
            case MOUSE_WHEEL_MOVED:
                handleRvMouseEvent_mouseWheelMoved(me);
                break;
            case MOUSE_RELEASED:
                // Releases are dropped while the double-click window is open.
                if (!oneClickIsActive) {
                    handleRvMouseEvent_mouseReleased(me);
                }
                break;
            default:
                break;
        }
    }

    public void setAutoManageCursor(boolean bAuto) {
        m_bAutoManageCursor = bAuto;
    }

    private void handleRvMouseEvent_mouseWheelMoved(RvPanelActionHelper.RvPanelMouseEvent me) {
        // Consumed events and disabled user controls stop here. After that, only unit scrolls act;
        // block scrolls reach only the final manipulator update.
        if (me.isConsumed()) {
            return;
        }
        if (!m_bAllowUserControls) {
            return;
        }
        // Point-of-view panels also get a throttled forced redraw.
        if (this instanceof RvPanelPointOfView) {
            long time = 25 * 1000 * 1000;
            RvPanelActionHelper.throttleCall(m_forcePanelCallable, time, 1000);
        }
        RvPov pov = m_canvas.getPointOfView();
        RvLocator locator = null;
        if (pov != null) {
            locator = pov.usedLocator();
        }
        Vectors.Vector3d viewerDirection = new Vectors.Vector3d();
        Points.Point3d viewerPosition = new Points.Point3d();
        Vectors.Vector3d viewerUp = new Vectors.Vector3d();
        m_canvas.getLookAtParameters(viewerDirection, viewerPosition, viewerUp, null);

        RvEditContextManager.getCurrent();

        int unitsToScroll = 0;
        int scrollAmount = 0;
        if (me.mouseWheelScrollType == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            // Units are scaled by speed/5 and truncated, so 3 units at speed 7 give (int)4.2 = 4.
            // The sign is then flipped when inversion is configured.
            unitsToScroll = (int) (me.mouseWheelUnitsToScroll * (m_mouseDirectionSpeedZoom / 5f));

            if (m_mouseZoomIsInvert) {
                unitsToScroll *= -1;
            }

            switch (mouseWheelMoveMode()) {
                case CHANGE_CAMERA_FIELD_OF_VIEW:
                    // Positive units multiply the field of view by 1/0.9 ≈ 1.11 and negative units
                    // by 0.9. In parallel projection the scaling is centered on the mouse
                    // position.
                    changeCameraFOV(new Points.Point2i(me.mouseX, me.mouseY), unitsToScroll > 0 ? 1 / m_fovIncrementScaleFactor : m_fovIncrementScaleFactor);
                    break;
                case CHANGE_CAMERA_POSITION:
                    // Negative units move forward and positive units move backward, by |units|
                    // steps.
                    CameraManipulator.MoveActionType actionType = unitsToScroll < 0 ? CameraManipulator.MoveActionType.MOVE_FORWARD : CameraManipulator.MoveActionType.MOVE_BACKWARD;


                    applyForwardOrRotateMoveAction(actionType, Math.abs(unitsToScroll), false);

                    if (m_appState != null) {
                        m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
                    }

                    break;
                case CHANGE_SCREEN_SCALE:
                    double scale;
                    // Negative units give 1/0.9 and positive units 0.9, the reverse of
                    // field-of-view mode. Perspective applies the factor to the field of view,
                    // parallel projection to the screen scale.
                    if (unitsToScroll < 0) {
                        scale = 1 / m_fovIncrementScaleFactor;
                    } else {
                        scale = m_fovIncrementScaleFactor;
                    }
                    if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {
                        double newFov = scale * canvas().fieldOfView();
                        // The new value must lie strictly between the bounds; otherwise this wheel
                        // step is dropped.
                        if ((newFov < m_canvas.fieldOfViewMax()) && (newFov > canvas().fieldOfViewMin())) {
                            m_canvas.setFieldOfView(scale * canvas().fieldOfView());
                            optimizeRendering();

                            if (m_appState != null) {
                                m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
                            }
                        }
                    } else {
                        double currScale = m_canvas.getParallelProjectionScreenScale();
                        setScreenScale(scale * currScale);
                        updateOctreeItemAndPointCloudDisplayed(false);
                    }
                    dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
                    break;
                default:
                    break;
            }
        }
        // Runs after every mode so the manipulator follows the changed view.
        canvas().updateManipulatorWithCurrentSelection();
    }


    /**
     * In perspective, moves the eye along the view direction by a distance proportional to the
     * viewing distance. In parallel projection, scales the screen like a zoom.
     */
    private void applyForwardOrRotateMoveAction(CameraManipulator.MoveActionType actionType, int nbSteps, boolean bAdjustRotationPivot) {
        if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {

            // Signed steps times the increment; for example 3 forward steps give +1.5 with the
            // default 0.5.
            double dmove = ((m_moveIncrementFromRotationPoint * nbSteps)) * ((actionType == CameraManipulator.MoveActionType.MOVE_FORWARD) ? 1 : -1);


            float distVisee = (float) m_canvas.distVisee();
            // Moves by 5% of the viewing distance per unit: 1.5 at distance 10 moves 0.75, and the
            // distance becomes max(10 - 0.75, 2) = 9.25.
            double dRealMove = dmove * 0.05 * distVisee;
            Vectors.Vector3d direction = new Vectors.Vector3d(), up = new Vectors.Vector3d();
            Points.Point3d eye = new Points.Point3d();
            m_canvas.getLookAtParameters(direction, eye, up, null);

            distVisee = Math.max((distVisee - (float) dRealMove), 2);

            m_canvas.setDistVisee(distVisee);
            eye.x += dRealMove * direction.x;
            eye.y += dRealMove * direction.y;
            eye.z += dRealMove * direction.z;
            m_canvas.moveTo(eye, null, true);
            Points.Point3d rotationPivot = m_canvas.getRotationPivot(null);
            // The pivot follows the eye when requested, or when it is no longer ahead: the unit
            // vector from the eye to the pivot has a dot product below 0.1 with the view
            // direction, as for a pivot beside or behind the new eye.
            if (rotationPivot != null) {
                boolean adjust = bAdjustRotationPivot;
                Vectors.Vector3d V = RvUtilGeom.vecteurUnitaire(eye, rotationPivot);
                if (V != null && RvUtilGeom.produitScalaire(V, direction) < 0.1) {
                    adjust = true;
                }
                if (adjust)
                {
                    m_canvas.setRotationPivot(RvUtilGeom.additionne(rotationPivot, direction, dRealMove), null);
                }
            }
        } else {//ProjectionMode.PARALLEL
            double scale;

            // Forward multiplies the screen scale by 1/0.9, backward by 0.9.
            if (actionType == CameraManipulator.MoveActionType.MOVE_FORWARD) {
                scale = 1 / m_fovIncrementScaleFactor;
            } else {
                scale = m_fovIncrementScaleFactor;
            }

            double currScale = m_canvas.getParallelProjectionScreenScale();
            m_canvas.setParallelProjectionScreenScale(scale * currScale);
        }
        // Shared tail for both projections: refreshes displayed items and octree nodes, then
        // notifies the app state of the viewer move.
        m_canvas.updateItemsAndOctreeNodesDisplayed(false);
        optimizeRendering();

        if (m_appState != null) {
            m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
        }
    }

    /**
     * scale multiplies the current field of view. Perspective accepts it only strictly inside the
     * bounds, while parallel projection scales around mousePosition with no bound test here. Items
     * are refreshed and the FOV event is sent in every case.
     */
    public void changeCameraFOV(Points.Point2i mousePosition, double scale) {
        if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {
            double newFov = scale * canvas().fieldOfView();
            if ((newFov < m_canvas.fieldOfViewMax()) && (newFov > canvas().fieldOfViewMin())) {
                m_canvas.setFieldOfView(scale * canvas().fieldOfView());
                optimizeRendering();

                if (m_appState != null) {
                    m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
                }
            }
        } else {//ProjectionMode.PARALLEL
            double currScale = m_canvas.getParallelProjectionScreenScale();
            m_canvas.setScreenScale(mousePosition, scale * currScale, false);
        }
        m_canvas.updateItemsAndOctreeNodesDisplayed(false);
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
    }


    public void setScreenScale(int mouseX, int mouseY, double scale) {
        m_canvas.setScreenScale(new Points.Point2i(mouseX, mouseY), scale, true);
    }

    public void setScreenScale(double scale) {
        m_canvas.setScreenScale(new Points.Point2i(0, 0), scale, true);
    }

    /**
     * VIEW3D translates with the middle button and rotates with any other; TOP_VIEW always
     * translates; other frames rotate. A null event gives null.
     */
    protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent me) {
        if (me == null) {
            return null;
        }
        CameraManipulator.NavAction mouseDraggedMoveMode = CameraManipulator.NavAction.ROTATE;
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        int mousePressedX = editContextManager.mousePressedX;
        int mousePressedY = editContextManager.mousePressedY;

        final boolean isdragThresholded = isThresholdedForDrag(me, mousePressedX, mousePressedY);
        if (frameType() == RvAppState.FrameType.VIEW3D) {
            if (isdragThresholded) {
                // Once past the threshold in VIEW3D, clouds get a quality request: no quality
                // while an item is updated without a matrix transform, otherwise the opposite of
                // degrade mode.
                boolean bAskForQualityWhenDrag = true;
                boolean bUpdateItem = RvUtil.isAnyFieldTrue(m_actionsToPerformFlag, 1L);
                boolean bUpdateItemPosition = RvEditMode.isActionOfTypeMatrixTransform(editContextManager.actionType);


                if (bUpdateItem && !bUpdateItemPosition) {
                    bAskForQualityWhenDrag = false;
                } else {
                    bAskForQualityWhenDrag = !RvAppState.getCurrent().getPointCloudDegradeMode();
                }
                RvAppState.getCurrent().ensureApplyQualityOnAllDisplayedPointClouds(bAskForQualityWhenDrag, true);
            }
            if (me.isMMBInvolved()) {
                mouseDraggedMoveMode = CameraManipulator.NavAction.TRANSLATE;
            } else {
                mouseDraggedMoveMode = CameraManipulator.NavAction.ROTATE;
            }
        } else if (frameType() == RvAppState.FrameType.TOP_VIEW) {
            mouseDraggedMoveMode = CameraManipulator.NavAction.TRANSLATE;
        }
        return mouseDraggedMoveMode;
    }


    /**
     * Only POV frames apply a threshold, 0.1% of the screen diagonal; for example 1920x1080 gives
     * about 2.2 pixels. Other frames count any motion as a drag.
     */
    public boolean isThresholdedForDrag(RvPanelActionHelper.RvPanelMouseEvent me, double mousePressedX, double mousePressedY) {
        boolean isdragThresholded = true;
        if (frameType() == RvAppState.FrameType.POV) {
            Rectangle bounds = getGraphicsConfiguration().getBounds();

            //get distance between pressed location and current cursor
            double distX = (me.mouseX - mousePressedX);
            double distY = (me.mouseY - mousePressedY);
            double dist = Math.sqrt(distX * distX + distY * distY);

            double diagonal = Math.sqrt(bounds.width * bounds.width + bounds.height * bounds.height);
            isdragThresholded = dist >= 0.001 * diagonal;
        }
        return isdragThresholded;
    }

    // ================================================================================================
    // MOUSEDRAGGED HANDLING
    // ================================================================================================

    private void initializeMouseDrag(final int mouseX, final int mouseY) {
        if( mousedebug ) {
            Rvlog.logger.error("************C'EST L'INITIALISATION DU MOUSE DRAGGED*************");
        }

        // Edition permission starts from the panel setting and may be withdrawn below.
        this.m_stateManager.allowItemEdition = m_bAllowItemEdition;

        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        final RvEditMode.ActionType actionType = editContextManager != null ? editContextManager.actionType : RvEditMode.ActionType.DEFAULT;

        // initialize starting picked elements
        final RvPickingItemElements selectedElementsAtStart = this.m_stateManager.getSelectedItemElementsBeforeMousePressed();
        final RvPickElem bestSelectedElemAtStart = selectedElementsAtStart != null ? selectedElementsAtStart.getBestPickElem() : null;

        final RvDEElement previouslySelectedNode = this.m_stateManager.selectedItemBeforeMousePressed;

        // panel POV?
        final RvPanelPointOfView panelPOV = this.m_stateManager.pickManager.getPanelPOV();
        // A pick manager holding a point-of-view panel means the drag turns that view instead of
        // editing an item.
        editContextManager.camembertIsDragged = panelPOV != null;

        // In default action mode outside create mode, with an item selected before the press,
        // editing stays allowed only when the elements picked now include the best element
        // selected before the press.
        if (editContextManager.camembertIsDragged == false && previouslySelectedNode != null && actionType == RvEditMode.ActionType.DEFAULT && !editContextManager.createModeIsOn()) {
            // fixed tolerance when some elements have already been picked
            final double pickTolerance = selectedElementsAtStart.isSomeElementPicked() ? 20.0 : this.m_canvas.pickTolerance();
            final RvPickingManager pickRes = RvPanelActionHelper.getPickedStructurePoint(mouseX, mouseY, previouslySelectedNode, this.m_appState, this.m_canvas, this.m_bAllowScannedPointPicking, false,
                    pickTolerance, false);

            final RvPickingItemElements pickedElems = pickRes.pickedElementsConcernedItem;
            // je dis à l'item Node de sélectionner les éléments sur lesquels j'ai cliqué
            previouslySelectedNode.setSelectedElements(pickedElems);
            // maintenant je réactualise les éléments sélectionnés
            final RvPickingItemElements selectedElementsAtPressed = previouslySelectedNode.getSelectedElements();
            // si ce qu'il y a sous la souris est autre chose que l'élément précedemment sélectionné,
            // alors je n'ai pas le droit de le modifier
            this.m_stateManager.allowItemEdition = false;
            if (selectedElementsAtPressed != null && selectedElementsAtPressed.containsElement(bestSelectedElemAtStart)) {
                this.m_stateManager.allowItemEdition = true;
            }
        }

        // The camera manipulator reads the action flags on the render thread as soon as the drag is
        // taken: they tell from the start whether the drag acts on the item.
        this.m_actionsToPerformFlag = !editContextManager.camembertIsDragged && isAnActionOn(editContextManager.constraintModeIsOn(), actionType, previouslySelectedNode) ? 1L : 0L;
        // Marks the drag as started, so initMouseDrag calls this only once per drag until
        // resumeMouseReleased clears the flag.
        editContextManager.mouseIsDragged = true;
        if (previouslySelectedNode != null) {
            // restore the selection as it was before the mouse was pressed
            previouslySelectedNode.setSelectedElements(selectedElementsAtStart);
        }
    }

    private void handleRvMouseEvent_mouseDragged(final RvPanelActionHelper.RvPanelMouseEvent me) {
        // Drags are ignored entirely while user controls are disabled.
        if (this.m_bAllowUserControls == false) {
            return;
        }
        initMouseDrag(me);
        dragMouse(me);
    }

    private void initMouseDrag(final RvPanelActionHelper.RvPanelMouseEvent me) {
        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

        if (editContextManager.mouseIsDragged) {
            // already initialized
            return;
        }

        // Below the threshold the drag is not started and editing is blocked for now; the next
        // drag event tests the threshold again.
        final boolean isdragThresholded = isThresholdedForDrag(me, editContextManager.mousePressedX, editContextManager.mousePressedY);
        if (isdragThresholded) {
            initializeMouseDrag(me.mouseX, me.mouseY);
        } else {
            this.m_stateManager.allowItemEdition = false;
        }
    }

    private void dragMouse(final RvPanelActionHelper.RvPanelMouseEvent me) {

        // DEBUT DE LA REACTION
        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // Stored before the check so isAnActionOn reads the buttons of the latest event.
        editContextManager.mouseEvent = me; // update event

        if (!editContextManager.mouseIsDragged) {
            return;
        }

        pauseRenderingOptimization();

        boolean bSomethingWasDoneOnSelectedItem = false;

        // Recomputed on every drag event; getMouseDraggedMoveMode may also send a cloud quality
        // request.
        this.m_mouseDraggedMoveMode = getMouseDraggedMoveMode(me);

        if (editContextManager.camembertIsDragged) {
            dragCamembert(me);
        } else {
            dragAction(me, editContextManager, bSomethingWasDoneOnSelectedItem);
        }
    }

    private void dragCamembert(final RvPanelActionHelper.RvPanelMouseEvent me) {
        // Replaces the flags with ACTION_MOVE_CAMEMBERT alone (index 3, value 8). The start
        // position and start look-at are captured on the first event and kept until release, so
        // each move is computed from the drag start.
        this.m_actionsToPerformFlag = RvUtil.setField((byte) 3, true, 0L);
        if (this.m_stateManager.mousePositionWhenDragBegan == null) {
            this.m_stateManager.mousePositionWhenDragBegan = new int[2];
            this.m_stateManager.mousePositionWhenDragBegan[0] = me.mouseX;
            this.m_stateManager.mousePositionWhenDragBegan[1] = me.mouseY;
        }

        final RvPanelPointOfView panel = this.m_stateManager.pickManager.getPanelPOV();
        if (panel == null) {
            return;
        }

        if (this.m_stateManager.additionalDataWhenDragBegan == null) {
            final Transform3D lookAtAtStart = panel.canvas().getLookAt();
            final Matrices.Mat4d mtxPivot = new Matrices.Mat4d();
            lookAtAtStart.get(mtxPivot);
            this.m_stateManager.additionalDataWhenDragBegan = mtxPivot;
        }
        moveCamembert(panel, new Points.Point2d(me.mouseX, me.mouseY), new Points.Point2d(this.m_stateManager.mousePositionWhenDragBegan[0], this.m_stateManager.mousePositionWhenDragBegan[1]), (Matrices.Mat4d) this.m_stateManager.additionalDataWhenDragBegan);
    }

    /**
     * Returns false and clears the flags when no action is on. Otherwise it sets
     * ACTION_UPDATE_ITEM alone and tries an overlay update first, then a scene update.
     */
    private boolean dragAction(final RvPanelActionHelper.RvPanelMouseEvent me, final RvEditContextManager editContextManager, boolean bSomethingWasDoneOnSelectedItem) {
        final RvEditMode.ActionType actionType = RvUtil.defaultIfNull(editContextManager, m -> m.actionType, RvEditMode.ActionType.DEFAULT);
        final RvDEElement concernedItem = this.m_stateManager.selectedItemBeforeMousePressed;
        final boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();

        final boolean bAnActionIsOn = isAnActionOn(bConstraintModeIsOn, actionType, concernedItem);
        if (!bAnActionIsOn) { // if the action is not on, nothing is done.
            this.m_actionsToPerformFlag = 0L;
            return false;
        }

        //  ********* CAS DE LA MODIFICATION DES ELEMENTS DE L'ITEM **********

        // mark that an action is being performed
        this.m_actionsToPerformFlag = RvUtil.setField((byte) 0, true, 0L);

        final boolean bSetGhostMode = false;
        final boolean bManageCursor = true;
        final boolean bUpdateCursor3D = true;

        // ***************************************************************************************

        if (concernedItem.isSomeElementSelectedOnTheOverlayPlane()) {
            final RvOverlayCommentHandler commentHandler = concernedItem instanceof RvDEItem ? ((RvDEItem) concernedItem).overlayCommentHandler() : null;
            if (commentHandler != null) {
                bSomethingWasDoneOnSelectedItem = commentHandler.updateStructureOverlayAndFireEventStructureModified(this.m_canvas, me.mouseX, me.mouseY, bSetGhostMode);
                if (bSomethingWasDoneOnSelectedItem) {
                    forcePanelToRedraw();
                    if (bManageCursor && !this.m_cursorMgr.getRvCursorId(this.m_canvas.getCursor()).equals("NONE")) {
                        this.m_canvas.setCursor(this.m_cursorMgr.getRvCursorById("NONE").cursor());
                    }
                }
            }
        } // we have to check if the update of the comment was done
        if (!bSomethingWasDoneOnSelectedItem) {
            final boolean bAllowUpdateItem = checkMustBeDoneOnItem(actionType, concernedItem, bConstraintModeIsOn);

            if (bAllowUpdateItem) {
                bSomethingWasDoneOnSelectedItem = doUpdateItem(concernedItem, me, bSetGhostMode, bManageCursor, bUpdateCursor3D);
            }
        }

        //  ********* CAS DE LA MODIFICATION DES ELEMENTS DE L'ITEM **********
        // ***************************************************************************************

        if (bSomethingWasDoneOnSelectedItem) {
            // Kept until resumeMouseReleased, so the release can release edit constraints and
            // acknowledge the change.
            this.m_stateManager.selectedItemWasModifiedDuringMouseAction = true;
        }
        return true;
    }

    /**
     * True in constraint mode, when elements are selected in the scene, or for any non-default
     * action type.
     */
    private boolean checkMustBeDoneOnItem(final RvEditMode.ActionType actionType, final RvDEElement concernedItem, final boolean bConstraintModeIsOn) {
        if (bConstraintModeIsOn) {
            return true;
        }
        else if (concernedItem.isSomeElementSelectedInTheScene()) {
            return true;
        } else if (actionType != RvEditMode.ActionType.DEFAULT) {
            return true;
        }
        return false;
    }

    /**
     * Check whether an action must be performed or not.
     * An action is on only if the item is displayed, the mouse was on it when pressed,
     * only the left button is involved and the item is editable (or transformable), and then if
     * <ul>
     * <li> the item is point-like and the action type is default, or the item is not point-like and some element is selected,
     * <li> or the action type is not default,
     * <li> or the constraint mode is on.
     * </ul>
     *
     * @param bConstraintModeIsOn whether the constraint mode is on
     * @param actionType          the current action type
     * @param concernedItem       the item concerned by the action
     * @return true if an action has to occur
     */
    private boolean isAnActionOn(boolean bConstraintModeIsOn, RvEditMode.ActionType actionType, RvDEElement concernedItem) {
        // A null item, or edition blocked during the press, gives false before any other test.
        if (concernedItem != null && this.m_stateManager.allowItemEdition) {

            if (!this.canvas().isCurrentlyDisplayed(concernedItem)) {
                return false;
            }

            if (!this.m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed) {
                return false;
            }

            // SPECIFIC
            final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            // Only a pure left-button gesture may act; any involvement of the middle or right
            // button stops it.
            final boolean bLeftClickActionOnly = editContextManager.mouseEvent != null && editContextManager.mouseEvent.isLMBInvolved() && !editContextManager.mouseEvent.isMMBInvolved()
                    && !editContextManager.mouseEvent.isRMBInvolved();

            if (!bLeftClickActionOnly) {
                return false;
            }

            boolean bCurrentItemEditable = false;
            // Matrix-transform actions only need a transformable item; other actions need an item
            // that is editable in this panel.
            if (RvEditMode.isActionOfTypeMatrixTransform(actionType)) {
                bCurrentItemEditable = concernedItem.isTransformable();
            } else {
                bCurrentItemEditable = concernedItem.isCurrentlyEditable(this, true, true);
            }

            if (bCurrentItemEditable)
            {
                // cas 1)
                if (concernedItem instanceof RvDEItem && ((RvDEItem) concernedItem).isPointLike()) {
                    if (actionType == RvEditMode.ActionType.DEFAULT) {
                        return true;
                    }
                } else {
                    if (concernedItem.isSomeElementSelected()) {
                        return true;
                    }
                }
                // cas 2)
                if (actionType != RvEditMode.ActionType.DEFAULT) {
                    return true;
                }

                // cas 3)
                if (bConstraintModeIsOn) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates the concerned item with respect to the point picked under the mouse.
     *
     * @param concernedItemInput the item to update
     * @param me                 the mouse event
     * @param bSetGhostMode      whether the ghost mode is set
     * @param bManageCursor      whether the cursor is managed
     * @param bUpdateCursor3D    whether the 3D cursor is updated
     * @return true if something was done on the item
     */
    private boolean doUpdateItem(final RvDEElement concernedItemInput, final RvPanelActionHelper.RvPanelMouseEvent me, final boolean bSetGhostMode, final boolean bManageCursor, final boolean bUpdateCursor3D) {
        boolean bSomethingWasDoneOnSelectedItem = false;
        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        final RvEditMode.ActionType actionType = editContextManager != null ? editContextManager.actionType : RvEditMode.ActionType.DEFAULT;
        final RvDEElement concernedItem = concernedItemInput;

        final RvDEItemUpdater itemUpdater = new RvDEItemUpdater();
        itemUpdater.item = concernedItem;
        itemUpdater.me = me;
        itemUpdater.isGhostMode = bSetGhostMode;
        itemUpdater.indicateNoMatchIfNecessary = true;
        itemUpdater.manageCursor = bManageCursor;
        itemUpdater.updateCursor3D = bUpdateCursor3D;
        itemUpdater.clicked = false;
        itemUpdater.constraintModeIsOn = editContextManager != null ? editContextManager.constraintModeIsOn() : false;
        // Anchors the drag start on the first update, so the updater always gets a pivot position.
        if (this.m_stateManager.mousePositionWhenDragBegan == null) {
            this.m_stateManager.mousePositionWhenDragBegan = new int[2];
            this.m_stateManager.mousePositionWhenDragBegan[0] = me.mouseX;
            this.m_stateManager.mousePositionWhenDragBegan[1] = me.mouseY;
        }
        itemUpdater.mousePositionPivot = this.m_stateManager.mousePositionWhenDragBegan;

        // A cloud point is wanted only while ACTION_UPDATE_ITEM is set and constraints are off,
        // and then only if the item's current state needs one.
        boolean bReallyNeedAPointOfTheCloudIfExists = RvUtil.isAnyFieldTrue(1L, this.m_actionsToPerformFlag) && !itemUpdater.constraintModeIsOn;

        if (RvUtil.isAnyFieldTrue(1L, this.m_actionsToPerformFlag) && itemUpdater.item != null) {
            if (!itemUpdater.item.currentStateRequiresAPointOfTheCloud(editContextManager, m_canvas)) {
                bReallyNeedAPointOfTheCloudIfExists = false;
            }
        }

        // Translate and rotate never pick a cloud point, and an item that refuses the action ends
        // the update with false.
        if (actionType == RvEditMode.ActionType.TRANSLATE || actionType == RvEditMode.ActionType.ROTATE) {
            if (!concernedItem.allowsActionType(actionType, m_canvas)) {
                return false;
            }
            bReallyNeedAPointOfTheCloudIfExists = false;
        }

        RvPickingManager pickRes = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, me.mouseY, concernedItem, this.m_appState, this.m_canvas, this.m_bAllowScannedPointPicking, false, this.m_canvas.pickTolerance(), bReallyNeedAPointOfTheCloudIfExists);
        // The latest pick replaces the state manager's pick, so later handlers see this drag's
        // result.
        this.m_stateManager.pickManager = pickRes;

        if (pickRes != null)
        {
            // ***************************************************************************************

            itemUpdater.setPickedPoint(pickRes.pickedPointInCommonSystem());
            itemUpdater.pickedPointIsReliable = pickRes.pickedPointIsReliable;

            if( mousedebug )
            {
                Rvlog.logger.debug( "updateItemWRTtheSituation : pickRes = " + pickRes.toString() );
            }

            final Object contributor = pickRes.contributor;
            final boolean bIsMagnetized = pickRes.isMagnetized;
            final String magnetType = pickRes.magnetType;
            // Magnet state is reset on each update and set to the picked point only when the pick
            // is magnetized.
            this.m_stateManager.currentMagnetizedPoint = null;
            if (bIsMagnetized) {
                this.m_stateManager.currentMagnetizedPoint = pickRes.pickedPointInCommonSystem();
            }
            this.m_stateManager.currentMagnetType = magnetType;
            this.m_stateManager.currentContributor = contributor;
            itemUpdater.contributor = contributor;
            itemUpdater.isMagnetized = bIsMagnetized;
            itemUpdater.magnetType = magnetType;

            RvPanelActionHelper.updateItemNormalized(itemUpdater, this.m_stateManager, this.m_appState, this.m_canvas);

            // Any non-null pick result counts as a change to the item.
            bSomethingWasDoneOnSelectedItem = true;

            this.m_canvas.updateCursorWRTtheSituation(false, true, itemUpdater.foundPoint(), concernedItem, null, null, this.m_cursorMgr);
        }

        // ***************************************************************************************
        // end of the action to be done on the selected item
        // ***************************************************************************************

        return bSomethingWasDoneOnSelectedItem;
    }



    /**
     * Turns a point-of-view panel around the locator Y axis by the angle the mouse swept on the
     * plane through the locator, perpendicular to that axis, measured from the drag start. The
     * result is the start look-at rotated by that angle and moved to the locator position, so
     * successive events do not accumulate. Any missing input returns without a change.
     */
    public void moveCamembert(@Nullable final RvPanelPointOfView concernedPanel, final Points.Point2d mousePosition, final Points.Point2d mousePositionPivot, final Matrices.Mat4d lookatPivot) {

        if (concernedPanel == null) {
            return;
        }

        if (lookatPivot == null) {
            return;
        }

        final RvPov pov = concernedPanel.canvas().getPointOfView();

        if( pov == null ) {
            return;
        }

        final RvLocator locator = pov.usedLocator();

        if( locator == null ) {
            return;
        }

		final Vectors.Vector3d r0 = locator.axisY();
		final Points.Point3d x = locator.position();

		final IRvProject locatorRefProject = locator.getRelatedProject();
		// Axis and position are moved from the locator project's data system to the common system.
		final Vectors.Vector3d r0InCommonSyst = IRvProject.data2Common( r0, locatorRefProject );
		final Points.Point3d xInCommonSyst = IRvProject.data2Common( x, locatorRefProject );

        final RvPickRayParam pickRayParam = new RvPickRayParam(m_canvas, mousePositionPivot, mousePosition, null);

        // Both rays, from the drag start and from the current position, are cut by the locator
        // plane.
        final Points.Point3d mousePositionPivotProj = RvUtilGeom.intersectionDroitePlan(xInCommonSyst, r0InCommonSyst, pickRayParam.eyePivot, pickRayParam.clickedDirectionPivot);
        Vectors.Vector3d uPivot = RvUtilGeom.vecteurUnitaire(xInCommonSyst, mousePositionPivotProj);
        if (uPivot == null) {
            return;
        }

        // uPivot and vPivot form a frame in the plane, vPivot being the axis crossed with uPivot.
        Vectors.Vector3d vPivot = RvUtilGeom.produitVectoriel(r0InCommonSyst, uPivot);
        if (vPivot == null) {
            return;
        }

        final Points.Point3d mousePosition_proj = RvUtilGeom.intersectionDroitePlan(xInCommonSyst, r0InCommonSyst, pickRayParam.eye, pickRayParam.clickedDirection);
        Vectors.Vector3d u = RvUtilGeom.vecteurUnitaire(xInCommonSyst, mousePosition_proj);
        if (u == null) {
            return;
        }

        // Coordinates of u in that frame; for example x_ = 0 and y_ = -1 give acos 0 = π/2, signed
        // to -π/2.
        final double x_ = RvUtilGeom.produitScalaire(u, uPivot);
        final double y_ = RvUtilGeom.produitScalaire(u, vPivot);

        double angleEntreZeroEtPI = Math.acos(x_);
        // Rounding can push x_ slightly past 1 and make acos return NaN; that case is read as no
        // rotation.
        if (Double.isNaN(angleEntreZeroEtPI)) {
            angleEntreZeroEtPI = 0.0;
        }

        final double angle = (y_ >= 0.0 ? angleEntreZeroEtPI : -angleEntreZeroEtPI);

        final AxisAngle4d axisAngle = new AxisAngle4d();
        axisAngle.set(r0InCommonSyst, angle);

        final Matrices.Mat4d rotation = new Matrices.Mat4d();
        rotation.set(axisAngle);
        final Matrices.Mat4d mtxResult = new Matrices.Mat4d(rotation);
        // In the product the rotation is applied after the start look-at, and the translation is
        // then forced to the locator position.
        mtxResult.mul(lookatPivot);
        mtxResult.setTranslation(new Vectors.Vector3d(xInCommonSyst));

        concernedPanel.canvas().setLookAt(mtxResult, null, false);

        concernedPanel.optimizeRendering();
        if (concernedPanel.getAppState() != null) {
            concernedPanel.getAppState().processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, concernedPanel);
        }
    }

	private void handleRvMouseEvent_mouseMoved(RvPanelActionHelper.RvPanelMouseEvent me)
  	{
  			  			
  		// Consumed events and disabled user controls stop the move handling before any pick.
  		if (me.isConsumed())
  	  			return;
  				
	  	if (mousedebug)
	  		Rvlog.logger.error("handleRvMouseEvent_mouseMoved (ENTRY)");
		  	
		if (!m_bAllowUserControls)
		{		
			return;
		}

	    long timecode = System.currentTimeMillis();
	    
	    // Lecture de l'item en cours
	    RvDEItem templateItem = null;
	    boolean bCreateModeIsOn = false;
	    boolean bConstraintModeIsOn = false;       
	    
	    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

	    RvDEElement selectedElement = editContextManager.concernedDENode();
	    templateItem = editContextManager.getTemplateItem();
	    bCreateModeIsOn = editContextManager.createModeIsOn();
	    bConstraintModeIsOn = editContextManager.constraintModeIsOn();
	    
	    // The flags are rebuilt from zero on every move.
	    m_actionsToPerformFlag = 0;
	    
	    // Create mode counts as under way only with an editable template that already has at least
	    // one vertex.
	    boolean bInCreateModeAndItemAlreadyInitialized = ( (templateItem != null)  && 
	    													bCreateModeIsOn && 
	    													m_stateManager.allowItemEdition &&
	    													templateItem.isCurrentlyEditable(this, true, true) &&
	    													(templateItem.nbVertices() > 0) );

	if (bInCreateModeAndItemAlreadyInitialized)
		  {
			  // With a selected element, a move updates the item and the 3D cursor. Without one,
			  // it updates the cursor only when adjustCursorOnMouseMove is set. Both branches set
			  // hover handling.
			  if ( selectedElement != null)
			  {
				  m_actionsToPerformFlag = RvUtil.setField((byte) 0, true, m_actionsToPerformFlag);
				  m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);
			  } else
			  {
				  if (adjustCursorOnMouseMove())
					  m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);	   		  
			  }
			  m_actionsToPerformFlag = RvUtil.setField((byte) 2, true, m_actionsToPerformFlag);
		  } else
		  {
			  if (adjustCursorOnMouseMove())
				  m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);		  
			  m_actionsToPerformFlag = RvUtil.setField((byte) 2, true, m_actionsToPerformFlag);
		  }        

	    
	    if (mousedebug)
	      Rvlog.logger.debug("getPickedStructurePoint (BEFORE) : " + String.valueOf(System.currentTimeMillis()-timecode));  
	    
	    timecode = System.currentTimeMillis();       	    		  
	    
	    // While an item is updated, every displayed cloud is asked to apply quality with the first
	    // argument false.
	    if (RvUtil.isAnyFieldTrue(m_actionsToPerformFlag, 1L))
	    {
    	  RvAppState.getCurrent().ensureApplyQualityOnAllDisplayedPointClouds(false, true);
	    }

	    
	    // The pick fetches a cloud point when hover picking is forced, an item is updated, create
	    // mode is on without constraints, or a selection listener wants hover points.
	    // bOverridePickInHoverMode is true, so the first condition always holds.
	    boolean bSelectionManagerWantsPoint = RvSelectionManager.getCurrent().hasListeners(RvPickPointInfo.PickTypes.MOUSE_HOVER);
	    
	    boolean bReallyNeedAPointOfTheCloudIfExists = (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)) ||
	    												(editContextManager.createModeIsOn() && !editContextManager.constraintModeIsOn() );

	    
   	// Picking on reference items is allowed only when the selected element is a station.
   	boolean bAllowPickingOnReferenceItem = selectedElement instanceof RvPovItem;

	    boolean bOverridePickInHoverMode = true;
	    
   	m_stateManager.pickManager = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, 
    																me.mouseY,
                                                                              selectedElement,
                                                                              m_appState,
                                                                              m_canvas,
                                                                              m_bAllowScannedPointPicking,
                                                                              bAllowPickingOnReferenceItem,
                                                                              m_canvas.pickTolerance(),
   	    		                                                             bOverridePickInHoverMode || bReallyNeedAPointOfTheCloudIfExists || bSelectionManagerWantsPoint);
	    
	    RvPickPointInfo pickedInfo = m_stateManager.pickManager.getPickedPointInfo();
	    // Every move reports the hover pick to the selection manager.
	    RvSelectionManager.getCurrent().pickedCloudRecord(this, pickedInfo, RvPickPointInfo.PickTypes.MOUSE_HOVER);	    	    

	    Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem();
	    boolean bFoundPoint = m_stateManager.pickManager.foundPoint();
	    Object	contributor     = m_stateManager.pickManager.contributor;
	    boolean bIsMagnetized = m_stateManager.pickManager.isMagnetized;
	    String magnetType     = m_stateManager.pickManager.magnetType;
	    
	    m_stateManager.currentMagnetizedPoint = null;
	    
	    if (bIsMagnetized)
	    {
	    	m_stateManager.currentMagnetizedPoint = m_stateManager.pickManager.pickedPointInCommonSystem();
	    }
	    
	    m_stateManager.currentMagnetType     = magnetType;
	    m_stateManager.currentContributor     = contributor;
	    
	    Vectors.Vector3d clickedDirection = canvas().getClickedDirection(me.mouseX, me.mouseY, null);
	    	    
	    // ACTION_UPDATE_ITEM is set only when selectedElement is non-null, so getRelatedProject is
	    // reached only with an element.
	    if (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag))
	    {      		      			  
	    	RvProject  itempProject    = selectedElement.getRelatedProject();
	    	RvProject  panelProject = getProjectRelatedToCurrentDisplay();
	    	// Multi-project means the display has a project different from the element's. In this
	    	// class getProjectRelatedToCurrentDisplay returns null, so the value is false unless a
	    	// subclass overrides it.
	    	boolean	isMultiproject = (panelProject != null) && (panelProject != itempProject);
	    	editContextManager.setMultiproject(isMultiproject, panelProject, itempProject);
      		      		
    	  		RvPanelActionHelper.processItemEditionMouseMoved(me,
    								                                selectedElement,
    					       					                  m_appState,
    					              						       canvas(), 
    					              						       frameType(), 
    					              						       acquisitionKey(), 
    					                						       m_stateManager, 
    					                						       bConstraintModeIsOn, 
    					                						       m_stateManager.allowItemEdition,
    					                						       m_bAllowItemSelection,          						       
    					                						       m_bAllowScannedPointPicking);      			    	  
	    }
	    
	    if (mousedebug)
	      Rvlog.logger.debug("processItemEditionMouseMoved : " + String.valueOf(System.currentTimeMillis()-timecode));      

	    timecode = System.currentTimeMillis();       
	    {

	    	RvCursor3D cursor = (m_appState != null) ? m_appState.cursor3D() : null;

	    	// Cursor update follows mask 2, ACTION_UPDATE_CURSOR_3D.
	    	if ( (cursor != null) && RvUtil.isAnyFieldTrue(2L, m_actionsToPerformFlag))
	    	{
    			cursor.updateMe(aPointInCommonSystem, null, clickedDirection, null, bFoundPoint, canvas().allowPickedStructurePicking());      		    
	    	}		 
	    }            	    

	    if (mousedebug)
	      Rvlog.logger.debug("cursor.updateMe : " + String.valueOf(System.currentTimeMillis()-timecode));      

	    timecode = System.currentTimeMillis();
	    // Mask 4, ACTION_MANAGE_HOVER_BEHAVIOR, is set on every move above, so hover handling runs
	    // on each move.
	    if (RvUtil.isAnyFieldTrue(4L, m_actionsToPerformFlag))
	    {
    		RvPanelActionHelper.manageHoverBehavior(me.mouseX, me.mouseY, m_appState, m_canvas, m_stateManager, m_bShowPointsOfView, allowPopup(), m_stateManager.pickManager);           	        				        
	    }
	    if (mousedebug)
	      Rvlog.logger.debug("manageHoverBehavior : " + String.valueOf(System.currentTimeMillis()-timecode));      
	    
	    timecode = System.currentTimeMillis();
	    
	    // Invalidating the overlay makes the canvas redraw the distance readout.
	    if ( (m_appState != null) && m_appState.getDistanceEnabled() )
	    {
			// Provoque l'appel à l'overlay
		    canvas().invalidateOverlay();
	    }
	    
	    if (mousedebug)
	      Rvlog.logger.debug("tout le reste : " + String.valueOf(System.currentTimeMillis()-timecode));      
	    
	    timecode = System.currentTimeMillis();

  }
  
    /**
     * Chooses the cursor from the current situation. The template falls back to the hovered item,
     * and a hovered station other than the highlighted one replaces it, with no station detail.
     */
    public void updateCursor()
    {
        RvEditContextManager editContextManager;        
        RvDEElement selectedElement = null;
        RvDEItem templateItem = null;
        RvPovItem 	 aPointOfView = null;
 
        editContextManager = RvEditContextManager.getCurrent();     
        selectedElement = editContextManager.concernedDENode();
        
        RvDEItem hoveredItem = m_stateManager.getHoveredItem(); 	  	  	
    	templateItem = RvUtil.defaultIfNull(editContextManager.getTemplateItem(), hoveredItem);     
    	
    	aPointOfView = m_stateManager.highlightedPovItem;
        Object detailStationObject = m_stateManager.pickManager.pickedDetailStation;
   	    
   	    if ( (hoveredItem instanceof RvPovItem) && (hoveredItem!=aPointOfView) )
	    {
	    	aPointOfView = (RvPovItem)hoveredItem;
	    	detailStationObject = null;
	    }
   	    
    	canvas().updateCursorWRTtheSituation(selectionManWantsPoint() && (selectedElement==null) , editContextManager.createModeIsOn(), (m_stateManager.pickManager.foundPoint()) , templateItem, aPointOfView, detailStationObject,  m_cursorMgr);
	}
    
	protected RvProject getProjectRelatedToCurrentDisplay()
	{
		return null;
	}
    
	private int doubleClickTresholdValue()
	{
		// 350 ms normally, 1000 ms on touch screens.
		return Feature.TOUCH_SCREEN.isAvailable() ? 1000  :  350;
	}    

	/**
	 * Right clicks open menus. A left click opens the double-click window and reports the pick
	 * recorded at press time to the selection manager; further left clicks inside the window are
	 * ignored here.
	 */
	private void handleRvMouseEvent_mouseClicked(RvPanelActionHelper.RvPanelMouseEvent me)
	{			  		
		if (me.isConsumed())
			return;

		if (me.isRMBInvolved())
		{
  		handleRightButtonClicked(me);
		} else
		{
			// We allow starting only one click processing (Wait for the double click to occur for other clicks)
			if (!oneClickIsActive)  	
			{
				oneClickIsActive = true;
				// The threshold is converted to nanoseconds for callLater, so 350 ms becomes
				// 350,000,000 ns.
				RvPanelActionHelper.callLater(this::unsetActionAsDoubleClick, TimeUnit.MILLISECONDS.toNanos(doubleClickTresholdValue()), 0L);  
	
				RvPickPointInfo pickingSituation = m_stateManager.getPickingSituationWhenMouseWasPressed();
				RvSelectionManager.getCurrent().pickedCloudRecord(this, pickingSituation, RvPickPointInfo.PickTypes.MOUSE_CLICK);
			}
		}  	 		
	}	
	
	protected void handleRvMouseEvent_mousePressed(RvPanelActionHelper.RvPanelMouseEvent me)
	{

  			MouseEvent e = me.mouseEvent;
  			
			if (!m_bAllowUserControls)
			{
				return;
			}

			// This panel becomes the active one before any early return on right presses.
			RvFocusManager.getCurrent().setActivePanel( this );
			
  	    dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED, null, e);
	
  	    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
  	    
  	    editContextManager.bMouseActionAlreadyProcessed = false;

  	    RvDEElement selectedItem = RvSelectionManager.getSelectedElement();

  	    // A right press with a selection stops here, leaving the press coordinates and state from
  	    // the previous press.
  	    if (me.isRMBInvolved() && (selectedItem != null) )
  	    {
   	    return;
  	    }
  	    
  	    editContextManager.mouseIsMoved = false;
	
  	    editContextManager.mouseEvent = me;
		          
		// isThresholdedForDrag and initMouseDrag measure drags from this press position.
		editContextManager.mousePressedX = me.mouseX;
		editContextManager.mousePressedY = me.mouseY;
	
		editContextManager.mouseIsPressed = true;
		editContextManager.bMouseActionAlreadyProcessed = false;
	
		Transform3D T = m_canvas.getLookAt();
		
  	  // The look-at is stored by reference, and transforming the origin with it gives the eye
  	  // position at press time.
  	  m_stateManager.lookAtWhenMouseWasPressed = T;  	    
  	  m_stateManager.positionWhenMouseWasPressed.set(0.0F, 0.0F, 0.0F);
  	  m_stateManager.lookAtWhenMouseWasPressed.transform(m_stateManager.positionWhenMouseWasPressed);
		m_stateManager.clickedDirection = m_canvas.getClickedDirection( me.mouseX, me.mouseY, null);
 		m_stateManager.selectedItemBeforeMousePressed = selectedItem;
	
		double pickTolerance = m_canvas.pickTolerance();
	
		// Default pick result for right presses, which skip the pick below.
		RvPickingManager pickRes = new RvPickingManager(m_canvas);
		
	    if (!me.isRMBInvolved())
		{
			boolean bReallyNeedAPointOfTheCloudIfExists = (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)) ||
														  ( (editContextManager.createModeIsOn()) && !editContextManager.constraintModeIsOn() );

			// A cloud point is also fetched when selection listeners want click points.
			boolean bDoCheckcloud = bReallyNeedAPointOfTheCloudIfExists || selectionManWantsPoint();
			
			pickRes = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, 
					                                                me.mouseY, 
					                                                selectedItem, 
					                                                m_appState, 
					                                                m_canvas,
					                                                m_bAllowScannedPointPicking,
					                                                false,
					                                                pickTolerance,
					                                                bDoCheckcloud );        
		}
	
		RvPickPointInfo info = pickRes.getPickedPointInfo();
	
  		// The pick is retyped as a click and stored for the click handler.
  		if (info != null)
  			info.type = RvPickPointInfo.PickTypes.MOUSE_CLICK;
	
  		m_stateManager.setPickSituationWhenMouseWasPressed(info);
	
		if (selectedItem != null)
		{
			// The tolerance becomes 20 when elements were already picked; the pivot pick below
			// reuses this local value.
			if (m_stateManager.getSelectedItemElementsBeforeMousePressed().isSomeElementPicked())
  		  		pickTolerance = 20.0;
			
	    RvPickElem bestPick = pickRes.pickedElementsConcernedItem.getBestPickElem();
	
		// The press counts as on the item when an element was picked or the item lies under the
		// mouse.
		m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed = ((bestPick != null) || m_canvas.isItemUnderTheMouse(me.mouseX, me.mouseY, selectedItem));
		} else
		{
			m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed = false;
			// With a highlighted station and no selection, a point-of-view panel detail is only
			// logged.
			if (m_stateManager.highlightedPovItem != null)	  		
			{
  			Object detailStationObject = m_stateManager.pickManager.pickedDetailStation;
  			
        if (detailStationObject instanceof RvPanelPointOfView)
        {     	
        	Rvlog.logger.debug("mousePressed => camembert : " + ((RvPanelPointOfView)detailStationObject).customName());
        }
       }
      }
	
		// Sauvegarde des éléments picked BEFORE MOUSE PRESSED
		if (m_stateManager.selectedItemBeforeMousePressed != null)
		{
	  	  // Copies the item's current selected elements into the before-press snapshot that drags
	  	  // and the release compare against.
	  	  m_stateManager.getSelectedItemElementsBeforeMousePressed().clone(m_stateManager.selectedItemBeforeMousePressed.getSelectedElements());
		}
		
		m_stateManager.getSelectedItemElementsBeforeMousePressed().setSrcCanvas(m_canvas);
		
  	  if (mousedebug)
  		  Rvlog.logger.debug("mousePressed => selectedItemElementsWhenMouseWasPressed is being RESET");
  	  
  	  // The when-pressed snapshot is cleared on each press and refilled with this press's picks
  	  // when an item is selected.
  	  m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();
		
		m_stateManager.getSelectedItemElementsWhenMouseWasPressed().setSrcCanvas(m_canvas);
		
		if (selectedItem != null)
		{
  		  if (mousedebug)
  			  Rvlog.logger.debug("mousePressed => selectedItemElementsWhenMouseWasPressed is being UPDATED with selected item");
  		  
  		  m_stateManager.getSelectedItemElementsWhenMouseWasPressed().clone(pickRes.pickedElementsConcernedItem);    	  
		}
		
		// Pick a rotation pivot under the mouse in 3D view
		if (frameType() == RvAppState.FrameType.VIEW3D
				&& m_currentManipulator.isEngaged(ManipulatorFirstPerson.BIND_MOUSE_PICK_PIVOT_ROTATE_3D))
		{
				// In VIEW3D with the pivot-pick binding engaged, the point under the mouse becomes
				// the rotation pivot and sets the viewing distance. A hit at the origin counts as
				// none, and a non-contributor point is tried as a fallback.
				boolean bFoundPoint = false;
				
				RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(me.mouseX, 
                                     me.mouseY, 
                                     m_canvas, 
                                     selectedItem, 
                                     m_bAllowScannedPointPicking, 
				         		     true,
                                     editContextManager.isMagnetismUsed(),
                                     20.0,
                                     pickTolerance,		                           
                                     RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality,
                                     true);
		
				Points.Point3d aPointInCommonSystem = pickingMgr.pickedPointInCommonSystem(); 
		
				if (aPointInCommonSystem != null)
				{
					if ((aPointInCommonSystem.x ==0.0) && (aPointInCommonSystem.y ==0.0) && (aPointInCommonSystem.z ==0.0) )
		    			bFoundPoint = false;
		    		  		else
		    			bFoundPoint = true;
				} else
		    	bFoundPoint = false;			
	
		        Points.Point3d eye = m_canvas.getCameraCoordinates(null);
		        
				Vectors.Vector3d clickedDirection = null;
		
				switch (m_frameType)
				{
					case VIEW3D:
							clickedDirection = m_canvas.getClickedDirection( me.mouseX, me.mouseY, null);
		    		  		  	  
							Vectors.Vector3d lookAtDirection = new Vectors.Vector3d();
							Points.Point3d C = new Points.Point3d();
							Vectors.Vector3d up = new Vectors.Vector3d();
		
							m_canvas.getLookAtParameters(lookAtDirection, C, up, null);
		  		          
							if (!bFoundPoint)
						{
				    	aPointInCommonSystem = pickingMgr.pickedNonContributorPointInCommonSystem;
				    	
				    	if (aPointInCommonSystem != null)
				    	{
				    		if ((aPointInCommonSystem.x ==0.0) && (aPointInCommonSystem.y ==0.0) && (aPointInCommonSystem.z ==0.0) )
				    			bFoundPoint = false;
				    		  		else
				    			bFoundPoint = true;
						} else
				    	bFoundPoint = false;
						}

		  		          if (bFoundPoint)
		  		          {
		  		          m_canvas.setDistVisee((float)RvUtilGeom.distance(eye, aPointInCommonSystem));

				 		  Rvlog.logger.debug("getHoveredPointOfTheCloud (in COMMON) : eye = " + RvUtil.getStringCoordinatesNoUnit(m_canvas.getCameraCoordinates(null), " ") + ", dir = " + RvUtil.getStringCoordinatesNoUnit(clickedDirection, " ") + ", picked = " + RvUtil.getStringCoordinatesNoUnit(aPointInCommonSystem, " "));
		  		          m_canvas.setRotationPivot(aPointInCommonSystem.x, aPointInCommonSystem.y, aPointInCommonSystem.z, null);
		  		          }
		  		        	  
		  		          break;
					default:
						break;
				} // end switch
	    	
				// Marks the press as handled so the release does not treat it as a click.
				editContextManager.bMouseActionAlreadyProcessed = true;		
		} else if ( (selectedItem != null) && 
				(m_stateManager.allowItemEdition) && 
				(selectedItem.isCurrentlyDisplayedAndEditable(this))		
			    )
		{
			// Otherwise, for a selection that is displayed and editable, a press outside
			// insert-vertex and create modes, with no element picked before, selects the hovered
			// element.
			boolean bCreateModeIsOn = (editContextManager != null) ? editContextManager.createModeIsOn() : false;
			
			boolean bInsertVertexModeIsOn = (m_stateManager.selectedItemBeforeMousePressed instanceof RvDEItem)  
		        	            				&& ((RvDEItem)m_stateManager.selectedItemBeforeMousePressed).insertVertexMode();

	    	String actionType = "";
	    
			// Si l'item était déjà sélectionné et qu'aucun élément n'est pointé
			if ( 
	             (m_stateManager.selectedItemBeforeMousePressed != null) 
	             && !bInsertVertexModeIsOn
	             && !bCreateModeIsOn
	             && !m_stateManager.getSelectedItemElementsBeforeMousePressed().isSomeElementPicked()
	           )
			{
				actionType = "SELECT HOVERED ELEMENT";				
	       	} 

			switch(actionType)
			{
    			case "SELECT HOVERED ELEMENT":	 
    	    		RvPanelActionHelper.selectItemHoveredElement(m_appState, me.mouseX, me.mouseY, m_canvas, m_stateManager);
    	    		break;
			}
		}
	
		// Every handled press with a selection prepares the manipulator with the stored event.
		if (selectedItem != null)
			RvManipulator.prepareManipulator(selectedItem, editContextManager.mouseEvent);                          
	}   
	
	private boolean     selectionManWantsPoint()
	{
	    return RvSelectionManager.getCurrent().hasListeners(RvPickPointInfo.PickTypes.MOUSE_CLICK);
	}
	
	/**
	 * Ends a gesture: restores edition permission, clears the drag, camembert and move flags, the
	 * drag anchors and the modification mark, and zeroes the action flags. It then refreshes
	 * stations and billboards, so the next press starts clean.
	 */
	protected void resumeMouseReleased()
	{
		RvEditContextManager editContextManager;
		editContextManager = RvEditContextManager.getCurrent();
		
		m_stateManager.allowItemEdition = m_bAllowItemEdition;
        
        editContextManager.bMouseActionAlreadyProcessed = true;
        
        editContextManager.mouseIsDragged = false;
        editContextManager.camembertIsDragged = false;
        editContextManager.mouseIsMoved = false;        
        m_stateManager.mousePositionWhenDragBegan = null;
        m_stateManager.additionalDataWhenDragBegan = null;
        
        m_stateManager.selectedItemWasModifiedDuringMouseAction = false;
    
		m_actionsToPerformFlag = 0;
  	updateStationDisplay();
  	updateBilboardDisplay();    	
	}

    /**
     * Without an octree task there is no effect; with bFireEvent the displayed nodes are
     * recomputed at once.
     */
    public void ensureApplyQualityOnDisplayedPointCloud(boolean bAskForQuality, boolean bFireEvent)
	{
	    OctreeTask octreeTask = canvas().getSceneGraphManager().getOctreeTask();
	    if (octreeTask!=null)
	    {
	    	octreeTask.setApplyQuality(bAskForQuality);
	    	if (bFireEvent)
	    		octreeTask.updateOctreeNodesDisplayed();
	    }
	}

    private void handleRvMouseEvent_mouseReleased(RvPanelActionHelper.RvPanelMouseEvent me) {

        if(me.isConsumed())
            return;
        if(me.isRMBInvolved())
            return;

        // Full cloud quality is requested again at the end of each handled gesture.
        RvAppState.ifCurrent(appState -> appState.ensureApplyQualityOnAllDisplayedPointClouds(true, true));

        RvEditContextManager editContextManager= RvEditContextManager.getCurrent();

        // The drag state is read here, before resumeMouseReleased can clear it.
        boolean bMouseWasDragged= editContextManager.mouseIsDragged;
        // The selection counts as manipulated when translating, rotating, or when an edit action
        // was on for it.
        boolean bWasManipulated= ( RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.ROTATE || RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.TRANSLATE
                || isAnActionOn(editContextManager.constraintModeIsOn(), editContextManager.actionType, RvSelectionManager.getSelectedElement()) );

        RvProject activeProject= RvSelectionManager.getActiveProject();

        // With controls disabled, the gesture state is reset at once, and the method returns after
        // the event and flag updates below.
        if(!m_bAllowUserControls) {// to set constrainmode back OFF
            resumeMouseReleased();
        }
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);

        RvDEElement selectedItem= RvSelectionManager.getSelectedElement();

        //restore the initial constraint mode
        if(me.isRMBInvolved() && selectedItem!=null) {
            resumeMouseReleased();
        }

        editContextManager.mouseEvent= me;
        editContextManager.mouseIsPressed=false;
        editContextManager.bMouseActionAlreadyProcessed= false;

        if(!m_bAllowUserControls) {
            return;
        }

        // in the 3D view, a release with CTRL down counts as already processed
        if(frameType()==RvAppState.FrameType.VIEW3D && me.isControlDown)
            editContextManager.bMouseActionAlreadyProcessed= true;
        else {
            RvDEItem hoveredItem= m_stateManager.getHoveredItem();

            // A CTRL release on an ordinary item that has a non-empty hyperlink opens that link.
            if(hoveredItem != null && !(hoveredItem instanceof RvPovItem) && !(hoveredItem instanceof RvSnapshotItem) && hoveredItem.hyperlink()!=null && !hoveredItem.hyperlink().equals("")
                    && me.isControlDown) {
                Rvlog.logger.debug("ACTIVER HYPERLINK");
                HyperPath.open(hoveredItem.getHyperlink().getURI());

            }
            else {
                // A release with no drag may jump to the highlighted locator; CTRL lets the user
                // choose the target panel.
                if(!me.isConsumed() && ! editContextManager.mouseIsDragged) {
                    //if user clicked on a locator, send him there
                    editContextManager.bMouseActionAlreadyProcessed= moveToHighlightedLocator(me.isRMBInvolved() || me.isControlDown);
                }

            }
        }
        // Manipulated items are told that their structure change is done.
        if(bWasManipulated && selectedItem!=null) {
            selectedItem.acknowledgeStructureModificationDone();
        }

        boolean bAcknowledgeStructureModificationDoneAtThisStage= false;

        // Click selection runs only for a left-button release not already handled, with no drag
        // and no CTRL.
        if(me.isLMBInvolved() && !editContextManager.bMouseActionAlreadyProcessed) {
            //avoid click event when CTRL is pressed to pan in site 3d view

            RvPickElem currentlySelectedElem= m_stateManager.getSelectedItemElementsBeforeMousePressed().getBestPickElem();

            if(!bMouseWasDragged && !me.isRMBInvolved() && !me.isControlDown) {

                double pickTolerance=20d;

                // Passes the hooked node's file path when the node has a file name, else null.
                final Path siteStructureNodePath = m_hookedNode!=null && m_hookedNode.filename()!=null ? m_hookedNode.path().resolve(m_hookedNode.filename()) : null ;

                boolean bModified = RvPanelActionHelper.modifyItemOrUpdateSelection(me, selectedItem, m_appState, m_canvas, m_frameType, acquisitionKey(), m_stateManager, m_stateManager.allowItemEdition, m_bAllowItemSelection, m_bAllowItemSelectionChange, m_bAllowScannedPointPicking, m_stateManager.pickManager, siteStructureNodePath, pickTolerance, bAcknowledgeStructureModificationDoneAtThisStage, activeProject);

                if(bModified) {
                    m_stateManager.selectedItemWasModifiedDuringMouseAction= true;
                }


                Points.Point3d aPointInCommonSystem= m_stateManager.pickManager.pickedPointInCommonSystem();

                RvProject relatedProject= RvUtil.defaultIfNull(selectedItem, RvDEElement::getRelatedProject, null);

                if(selectedItem!=null) {
                    // A change during this gesture releases edit constraints and acknowledges the
                    // change again.
                    if (m_stateManager.selectedItemWasModifiedDuringMouseAction) {//release constraints
                        m_appState.processChangeInApplication(RvAppState.OperationType.RELEASE_EDIT_CONSTRAINTS, null);
                        selectedItem.acknowledgeStructureModificationDone();

                    }
                    // Clicking the same element again clears both snapshots and applies the empty
                    // set, which deselects that element.
                    if (currentlySelectedElem!=null && !editContextManager.mouseIsDragged) {
                        RvPickElem newSelectedElem= m_stateManager.getSelectedItemElementsWhenMouseWasPressed().getBestPickElem();
                        if(currentlySelectedElem!=null && newSelectedElem!=null && currentlySelectedElem.isSimilar(newSelectedElem)) {

                            m_stateManager.getSelectedItemElementsBeforeMousePressed().reset();
                            m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();

                            selectedItem.setSelectedElements(m_stateManager.getSelectedItemElementsWhenMouseWasPressed());

                        }
                    }


                    // With a selected vertex, the pivot and viewing distance move to it, converted
                    // from the item's project to the common system.
                    if(selectedItem.selectedVertexIndex()!=-1) {
                        Points.Point3f tmppntRelToOBJCenter2= selectedItem.getCopyVertex(selectedItem.selectedVertexIndex(), false);
                        if(tmppntRelToOBJCenter2!=null) {
                            m_canvas.setRotationPivot(tmppntRelToOBJCenter2.x, tmppntRelToOBJCenter2.y, tmppntRelToOBJCenter2.z, relatedProject);
                            Points.Point3d tmppntAbsolute2= IRvProject.data2Common(tmppntRelToOBJCenter2, relatedProject);
                            m_canvas.setDistVisee((float)RvUtilGeom.distance(m_canvas.getCameraCoordinates(null), tmppntAbsolute2));
                        }
                    }

                }
                else {//if no item
                    m_stateManager.getSelectedItemElementsBeforeMousePressed().reset();
                    m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();

                }

                //else: the selection was updated or unchanged
                if (m_stateManager.pickManager.foundPoint() && !editContextManager.mouseIsDragged) {
                    //the given location is valid and absolute
                    dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_PICK, null, aPointInCommonSystem);
                }

            }//if should do a pick (no drag etc.)

        }

        //reset the cursor if necessary
        if(m_bAutoManageCursor && !m_cursorMgr.getRvCursorId( canvas().getCursor()).equals("") ) {
            canvas().setCursor(m_cursorMgr.getRvCursorById("").cursor());
        }
        optimizeRendering();
        // The gesture state is reset at the end of each release when controls are allowed.
        if(m_bAllowUserControls) {
            resumeMouseReleased();
        }

    }//handleRvMouseEvent_mouseReleased



    private void handleRvMouseEventDoubleClicked(RvPanelActionHelper.RvPanelMouseEvent me) {
        // A double click only closes the window early; no action is bound to it here.
        unsetActionAsDoubleClick();
    }

    private void handleRightButtonClicked(RvPanelActionHelper.RvPanelMouseEvent me) {

        RvDEItem hoveredItem= m_stateManager.getHoveredItem();

        // Stations open a popup listing all hovered items. Other hovered items are selected when
        // selectable and show their own menu; otherwise the panel shows its menu.
        IRvMenuProvider popupConcernedItem= hoveredItem!=null ? hoveredItem : this;
        if(hoveredItem instanceof RvPovItem) {
            List<RvDEItem> hoveredItems=  m_stateManager.pickManager.getHoveredItems();

            RvPanelActionHelper.handlePopup(me.mouseX, me.mouseY, canvas(), null, hoveredItems, false);//relative to panel ==> use canvas()

        }
        else {

            if(hoveredItem!=null && hoveredItem.canBeSelected(m_canvas)) {
                RvSelectionManager.getCurrent().selectElement(hoveredItem);
                popupConcernedItem= hoveredItem;
            }
            popupConcernedItem.showPopupMenu(me.mouseEvent);
        }

    }//handleRightButtonClicked


    protected void rotateToLookAt(Points.Point3d pointInSight, RvDEElement element, boolean doZoom) {

        Points.Point3d pos= canvas().viewPositionInCommonSystem();
        // Turns the camera to face the point from its current position, without moving the eye.
        canvas().setLookAt(pos, null, pointInSight,null, false, false);

        if(Feature.TOUCH_SCREEN.isAvailable()) {
            Points.Point2i point2i= new Points.Point2i((int)pos.x, (int)pos.y);
            // computeScaleZoomValue(8) is (min/max)^(1/8); for example min 10 and max 160 give
            // 0.707, which narrows the field of view by about 29% when that stays within bounds.
            changeCameraFOV(point2i, computeScaleZoomValue(8D));

        }
    }


    @Override
    public void algoSettingChanged(RvEvent e) {

    }

    @Override
    public void createModeActivated(RvEvent e) {
        // Switches to the EDIT cursor only when it is not already set.
        if(!m_cursorMgr.getRvCursorId(m_canvas.getCursor()).equals(m_cursorMgr.getRvCursorById("EDIT").id()))
            m_canvas.setCursor(m_cursorMgr.getRvCursorById("EDIT").cursor());
    }

    @Override
    public void locatorChangedInPanelPointOfView(RvPovChangedEvent e) {
        // Only POV frames refresh the items whose class ids are listed here.
        if(frameType()!=RvAppState.FrameType.POV)
            return;
        List<Integer> classIdLst= new ArrayList<Integer>();
        classIdLst.add(3202);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void locatorMovedInPanelPointOfView(RvEvent e) {
    }

    @Override
    public void stationSizeModifiedIn3D(RvEvent e) {
        // Top views skip this refresh; other frames update the listed item class ids.
        if(frameType()==RvAppState.FrameType.TOP_VIEW)
            return;

        List<Integer> classIdLst= new ArrayList<Integer>();
        classIdLst.add(1001);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void iconSizeModifiedIn3D(RvEvent e) {
        if(frameType()==RvAppState.FrameType.TOP_VIEW)
            return;

        List<Integer> classIdLst= new ArrayList<Integer>();
        classIdLst.add(3202);
        classIdLst.add(3201);
        classIdLst.add(3203);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void allItemsDisplayDistanceThresholdModified(RvEvent e) {

        if(frameType()==RvAppState.FrameType.TOP_VIEW)
            return;


        // Top views ignore threshold changes; other frames recompute their automatic content.
        canvas().updateAutoDisplayedContent(false);
    }

    @Override
    public void allStationsDisplayDistanceThresholdModified(RvEvent e) {

        if(frameType()==RvAppState.FrameType.TOP_VIEW)
            return;

        canvas().updateAutoDisplayedContent(false);
    }

    @Override
    public void cursor3DModified(RvEvent e) {

    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        return null;
    }

    /**
     * Builds three lines. For example 1 item gives "1 objet", 12345 triangles give "12 345
     * triangles", and the point line adds the budget and the canvas FPS.
     */
    public ArrayList<String> getOverlayInfo(){
        ArrayList<String> overlayInfo = new ArrayList<String>();

        String str = nbItems() > 1 ? (numberFormatter.format(nbItems())+" objets") : (nbItems()+" objet");
        overlayInfo.add(str);
        str = nbTriangles3D() > 1 ? (numberFormatter.format(nbTriangles3D())+" triangles") : (nbTriangles3D()+" triangle");
        overlayInfo.add(str);
        str= nbPoints3D() > 1 ? (numberFormatter.format(nbPoints3D()) + " points") : (nbPoints3D() + " point");
        int max = nbPointsMaxAllowed;
        str += " (max= " +numberFormatter.format(max) + ")";
        str += String.format(" %dFPS",canvas().getFPS());
        overlayInfo.add(str);
        return overlayInfo;
    }


    public void addLiveDemolitionBB(RvBoundingBox livedemolitionBB) {

    }

    public void removeLiveDemolitionBB(RvBoundingBox livedemolitionBB) {

    }

    public BranchGroup getRepresentation(RvPanel forThisPanel, BranchGroup prevBG) {

        return null;
    }



    public boolean shouldBeDisplayedIn(RvPanel inThisPanel) {

        return false;
    }

    /**
     * SCANUHD is shown when either station kind is visible. UNDEFINED and any unlisted
     * type are logged and hidden.
     */
    public boolean shouldDisplay(RvPovItem item) {

        // A null station type makes the switch throw NullPointerException.
        StationType stationType= item.locator().getStationType();

        switch(stationType) {
            case UNDEFINED:
                break;
            case UHD:
                return m_bShowStations && m_bShowStationsUHD;
            case SCAN:
                return m_bShowStations && m_bShowStationsSCAN;
            case SCANUHD:
                return m_bShowStations && (m_bShowStationsUHD || m_bShowStationsSCAN);
        }
        Rvlog.logger.error("Unknown stationType: "+ stationType);
        return false;

    }





    @Override
    public long id() {
        // Maps four fixed view names to app state ids; any other name gives -1. A matching name
        // needs a non-null app state.
        if(customName().equals("VUE 3D PRINCIPALE"))
            return m_appState.getView3D1Id();
        else if(customName().equals("VUE 3D SECONDAIRE"))
            return m_appState.getView3D2Id();
        else if(customName().equals("ROUGE"))
            return m_appState.getRedPovId();
        else if(customName().equals("VERTE"))
            return m_appState.getGreenPovId();

        return -1;
    }



    @Deprecated
    public Matrices.Mat4d move(CameraManipulator.MoveActionType actionType) {
        // LEFT and RIGHT clear isVertical and fall through into the UP/DOWN case. These arrow
        // moves return a new look-at matrix without applying it, while forward and backward apply
        // their change directly and return null.
        boolean isVertical= true;
        RvCanvas3D canvas= canvas();
        switch(actionType) {
            case MOVE_RIGHT:
            case MOVE_LEFT:
                isVertical= false;
            case MOVE_UP:
            case MOVE_DOWN:

                float deltaXpixel= 0f;
                if(actionType==CameraManipulator.MoveActionType.MOVE_RIGHT || actionType==CameraManipulator.MoveActionType.MOVE_LEFT)
                    deltaXpixel= actionType==CameraManipulator.MoveActionType.MOVE_LEFT ? 2 : -2;
                float deltaYpixel= 0f;
                if(actionType==CameraManipulator.MoveActionType.MOVE_UP || actionType==CameraManipulator.MoveActionType.MOVE_DOWN)
                    deltaYpixel= actionType==CameraManipulator.MoveActionType.MOVE_UP ? 2 : -2;
                int dim= isVertical ? getHeight() : getWidth();
                // The pixel step is scaled by panel size over sensitivity; for example a width of
                // 1000 at 850000 gives a ratio of about 0.00118 and deltaX of about 0.00235.
                float ratio= dim/(1f*(float)mouseDraggedSensitivityManual());

                float deltaX= deltaXpixel*ratio;
                float deltaY= deltaYpixel*ratio;

                switch(frameType()) {
                    case TOP_VIEW: //orthovue
                        // TOP_VIEW requires an RvPanelOrtho and divides by twice its scale; POV
                        // multiplies by 5; other frames rotate instead of translating.
                        double scale= ((RvPanelOrtho)this).getCurrentScale()*2;
                        deltaX /= scale;
                        deltaY /= scale;
                        return RvCanvas3D.translateLookAt(canvas.getLookAtInCommonSystem(), deltaX, deltaY, true);

                    case POV:
                        deltaX *= 5;
                        deltaY *= 5;
                        return RvCanvas3D.translateLookAt(canvas.getLookAtInCommonSystem(), deltaX, deltaY, false);

                    default:
                        return canvas.rotateLookAt(canvas.getLookAt(), deltaX, deltaY);
                }

        }//switch

        if(actionType==CameraManipulator.MoveActionType.MOVE_FORWARD || actionType==CameraManipulator.MoveActionType.MOVE_BACKWARD) {
            if(this instanceof RvPanelOrtho) {
                // Ortho panels zoom with the step-4 factor, inverted for backward.
                double scaleZoom= actionType==CameraManipulator.MoveActionType.MOVE_FORWARD ? ((RvPanelOrtho)this).computeScaleZoomValue(4D) : (1D/((RvPanelOrtho)this).computeScaleZoomValue(4D));
                ((RvPanelOrtho)this).applyZoom(scaleZoom);
            }
            else {
                if(this instanceof RvPanelPointOfView) {
                    changeCameraPOV(actionType);
                }
                else
                    applyForwardOrRotateMoveAction(actionType, 1 , true);

            }
        }

        return null;

    }



    /**
     * A zero step throws ZeroException. Step n gives the factor whose n-th power spans the
     * field-of-view range; for example min 10, max 160 and step 4 give (1/16)^(1/4) = 0.5.
     */
    protected double computeScaleZoomValue(double zoomStep) {
        if(zoomStep==0D)
            throw new ZeroException();
        return Math.pow(canvas().fieldOfViewMin()/canvas().fieldOfViewMax(), 1D/zoomStep);// inc./dec. zoom!
    }

    private double calculateScaleZoom(CameraManipulator.MoveActionType actionType, double zoomStep) {
        // Forward narrows by the configured factor (0.9 by default) and backward widens by its
        // inverse; touch screens use computeScaleZoomValue instead.
        double scale= actionType==CameraManipulator.MoveActionType.MOVE_FORWARD ? m_fovIncrementScaleFactor : (1D/m_fovIncrementScaleFactor);

        if(Feature.TOUCH_SCREEN.isAvailable()) {
            scale= actionType==CameraManipulator.MoveActionType.MOVE_FORWARD ? computeScaleZoomValue(zoomStep) :  ( 1d / computeScaleZoomValue(zoomStep));
        }
        return scale;
    }

    private void changeCameraPOV(CameraManipulator.MoveActionType actionType) {
        double fov_Max = canvas().fieldOfViewMax();
        double fov_Min = canvas().fieldOfViewMin();

        double scale = calculateScaleZoom(actionType, 4D);

        double newFov = scale * canvas().fieldOfView();
        // The bounds are inclusive here. An out-of-range value is clamped to the nearest bound
        // without notifying the app state.
        if(newFov <= fov_Max && newFov >= fov_Min) {
            m_canvas.setFieldOfView(scale * canvas().fieldOfView());
            optimizeRendering();
            if(m_appState != null)
                m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);

        }else
            m_canvas.setFieldOfView(newFov > fov_Max ? fov_Max : fov_Min);

    }

    @Override
    public RvBoundingBox getBoundingBox() {
        return null;
    }

    @Override
    public Matrices.Mat4f getTransformationMatrix() {
        // For a panel, the look-at is both the transformation and the local-to-world matrix,
        // copied into a float matrix.
        Transform3D lookAt= canvas().getLookAt();
        Matrices.Mat4f mtx= new Matrices.Mat4f();
        lookAt.get(mtx);
        return mtx;
    }

    @Override
    public Matrices.Mat4f getLocalToWorldTransformationMatrix() {
        return getTransformationMatrix();
    }

    @Override
    public void setLocalToWorldTransformMatrix_DUM(Matrices.Mat4f mtx) {
        // Setting the panel's world transform sets the canvas look-at in the common system.
        canvas().setLookAt(new Matrices.Mat4d(mtx), null,true);
    }

    @Override
    public Matrices.Mat4f applyRelativeTransformForAnimation_DUM(Matrices.Mat4d mtx, RvConfigurationManager myReference, boolean isInnerSystem) {
        Matrices.Mat4f localToWorldTransformationMatrix_new= IRvTransformable.getRelativeTransformForAnimation(mtx, myReference, isInnerSystem);
        if(localToWorldTransformationMatrix_new!=null) {
            setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
        }
        return getLocalToWorldTransformationMatrix();
    }

    @Override
    public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager myReference, boolean bFireEvent, boolean bLightOperation) {
        // A null matrix from the helper leaves the look-at unchanged; the current matrix is
        // returned either way.
        Matrices.Mat4f localToWorldTransformationMatrix_new = IRvTransformable.getAbsoluteTransformForAnimation(mtx, myReference);
        if (localToWorldTransformationMatrix_new != null) {
            setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
        }

        return getLocalToWorldTransformationMatrix();
    }

    @Override
    public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
        return applyRelativeTransformForAnimation_DUM(mtx, referencePropertie, isInnerSystem);
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        // Any key event only triggers a redraw and is never reported as consumed.
        forcePanelToRedraw();
        return false;
    }

    public final void setNbPointsMaxAllowed(int i) {
        // Forwards the budget to the canvas octrees. The method is final because the constructor
        // calls it.
        nbPointsMaxAllowed = i;
        m_canvas.acknowledgeNbPointsMaxAllowedForOctrees(nbPointsMaxAllowed);
    }

    public boolean getShowPointIntensity() {
        return false;
    }

    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx) {
        // A null matrix is ignored. Unlike setLocalToWorldTransformMatrix_DUM, the last flag
        // passed to setLookAt is false.
        if (mtx == null) {
            return;
        }
        m_canvas.setLookAt(new Matrices.Mat4d(mtx), null, false);
    }

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // A panel's center is its rotation pivot; the call always reports success.
        canvas().setRotationPivot(x, y, z, null);

        return true;
    }

    @Override
    public Points.Point3f getCenter() {
        // Without a pivot, the center is the point at the viewing distance along the view
        // direction; for example eye (0,0,0), direction (0,0,-1) and distance 5 give (0,0,-5).
        Points.Point3d pivot = canvas().getRotationPivot(null);
        if (pivot != null) {
            return pivot.toPoint3f();
        }
        Vectors.Vector3d directionReference = new Vectors.Vector3d();
        Points.Point3d eyeReference = new Points.Point3d();
        Vectors.Vector3d upReference = new Vectors.Vector3d();
        canvas().getLookAtParameters(directionReference, eyeReference, upReference, null);
        Vectors.Vector3d axisY = upReference;
        axisY.normalize();
        Vectors.Vector3d axisZ = new Vectors.Vector3d();
        axisZ.set(-directionReference.x, -directionReference.y, -directionReference.z);
        axisZ.normalize();
        Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(axisY, axisZ);
        axisX.normalize();
        float distVisee = (float) canvas().distVisee();
        Points.Point3d pointViseToConsider = new Points.Point3d(eyeReference.x + distVisee * directionReference.x, eyeReference.y + distVisee * directionReference.y, eyeReference.z + distVisee
                * directionReference.z);
        return pointViseToConsider.toPoint3f();
    }

    @Nullable
    public Points.Point3d getEyePosition() {
        Points.Point3d eye = new Points.Point3d();
        canvas().getLookAtParameters(null, eye, null, null);
        return eye;
    }

    @Nullable
    public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY, IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPoint, boolean bFilteredWithMask, int mask,
            boolean bOnlyLoadedNodes) {
        Points.Point2d mousePositionPivot = null;
        Points.Point2d mousePosition = new Points.Point2d(pixelPosX, pixelPosY);
        // With no pivot position, the pick ray is built from the single mouse position.
        RvPickRayParam pickRayParamInCommonSys = new RvPickRayParam(m_canvas, mousePositionPivot, mousePosition, null);
        int pickingShape = (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC ? 1 : 2);

        RvPickPointInfo aPointOfTheCloudInCommonSys = null;
        // Without bReallyNeedAPoint, no pick is made and null is returned.
        if (bReallyNeedAPoint) {
            aPointOfTheCloudInCommonSys = m_canvas.getHoveredPointOfTheCloud(pickRayParamInCommonSys, pickingShape, bFilteredWithMask, mask, bOnlyLoadedNodes);
        }

        if (mousedebug && (aPointOfTheCloudInCommonSys != null && aPointOfTheCloudInCommonSys.getRecord() != null)) {
            long nodeId = aPointOfTheCloudInCommonSys.getRecord().getUserData() instanceof RvOctreeNode ? ((RvOctreeNode) aPointOfTheCloudInCommonSys.getRecord().getUserData()).getNodeIntegerGlobalId()
                    : -1;
            Rvlog.logger.debug("getHoveredPointOfTheCloud (in COMMON) : picked = " + RvUtil.getStringCoordinatesNoUnit(aPointOfTheCloudInCommonSys.getRecord().getCoordsD(), " ") + ", node id = "
                    + nodeId);

        }
        return aPointOfTheCloudInCommonSys;

    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // CAMERAS
    // ----------------------------------------------------------------------------------------------------------------------------

    public RvSnapshotItem createSnapShotFromCurrentCameraSettings() {
        // Builds a snapshot from the camera, expressed in the active project's data system. It
        // adds the snapshot to the active group or else the default group, selects it, notifies
        // the app state, completes creation and fires the creation events, in that order.
        RvCanvas3D canvas = canvas();
        if (canvas == null) {
            return null;
        }
        String locatorName;
        // Point-of-view panels record their locator name; other panels record an empty name.
        if (this instanceof RvPanelPointOfView) {
            RvPanelPointOfView pointOfView = (RvPanelPointOfView) this;
            RvLocator locator = pointOfView.locator();
            locatorName = locator != null ? locator.name() : "";
        } else {
            locatorName = "";
        }
        RvProject activeProject = RvSelectionManager.getActiveProject();
        Vectors.Vector3d directionInDataSystem = new Vectors.Vector3d();
        Points.Point3d eyeInDataSystem = new Points.Point3d();
        Vectors.Vector3d upInDataSystem = new Vectors.Vector3d();
        canvas.getLookAtParameters(directionInDataSystem, eyeInDataSystem, upInDataSystem, activeProject);

        RvDEItemGroup group = RvSelectionManager.getActiveGroup();
        if (group == null) {
            group = RvSelectionManager.getDefaultGroup();
        }
        RvSnapshotItem item = new RvSnapshotItem(m_appState, activeProject);
        Date now = new Date();
        item.setDateCreation(now);
        item.setDateLastModified_DUM(now);
        item.name((new RvTranslation("RvSystem.items.1002")).toString(), false);
        item.setCreatorName(m_appState.userName());
        // The target is the eye plus the view direction vector.
        item.set_DUM(eyeInDataSystem, RvUtilGeom.additionne(eyeInDataSystem, directionInDataSystem), canvas.fieldOfView(), locatorName);

        item.doneCreating_DUM();
        RvSelectionManager.getActiveDE().processAddItem(item, group.getGroupStructureNode());
        RvSelectionManager.getCurrent().selectElement(item);
        m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, item);
        item.finishFullCreation(null, RvSelectionManager.getActiveSiteStructure());
        item.setFullyCreated(true);
        item.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, new Boolean(false));
        item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
        item.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, new Long(0L));
        return item;
    }

    public void setMouseZoomIsInvert(boolean mouseZoomIsInvert) {
        m_mouseZoomIsInvert = mouseZoomIsInvert;
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // BOUNDING BOX RETRIEVERS
    // ----------------------------------------------------------------------------------------------------------------------------
    @Override
    public RvBoundingBox getLocalBoundingBox() {
        return null;
    }

    @Override
    public List<Points.Point3d> getUtilSurface(Points.Point3d eye) {
        return null;
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z) {
        return 0;
    }

    @Override
    public void calculateInnerFields() {
    }

    @Override
    public String contextDependentType() {
        return "Panel";
    }

    public RvLocator locator() {
        return null;
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of();
    }

    public boolean getMipMappingMode() {
        return RvGraphicalSettings.SETTING_MIPMAPPING;
    }

    public boolean isHighReso() {
        // True only when a locator exists and is UHD; locator() returns null in this class.
        RvLocator usedloc = locator();
        if (usedloc != null) {
            if (usedloc.isUHD()) {
                return true;
            }
        }
        return false;
    }

    public void depthBufferAttached(boolean exists) {
        // Only an attached buffer triggers recomputing station visibility.
        if (exists) {
            canvas().getSceneGraphManager().recalculatePovItemsVisibility(null);

        }
    }

    protected void moveTo(RvLocator locator, Points.Point3d pointInSightInLocatorDataSystem, Double fov) {
        // Aims the camera from the locator center to the given point, with the locator Y axis as
        // up, all in the locator's project. It sets the field of view first when one is given,
        // puts the point light at the new eye, and clears the highlighted station.
        RvProject relatedProject = locator.getRelatedProject();
        boolean bOptimizeRendering = false;
        boolean bFireEvent = true;
        Vectors.Vector3d upInLocatorProjectData = locator.axisY();
        if (fov != null) {
            canvas().setFieldOfView(fov);
        }
        canvas().setLookAt(locator.getCenter(), relatedProject, pointInSightInLocatorDataSystem, relatedProject, upInLocatorProjectData, relatedProject, bOptimizeRendering, bFireEvent);
        Points.Point3d lightPos = new Points.Point3d(canvas().getCameraCoordinates(null));
        canvas().setPointLightPosition(lightPos, null);
        setHighlightedPovItem(null);
    }

    public void depthBufferZAttached(@NotNull PovRepresentation panoramicPovBranchGroup) {
    }

    public boolean doFinishLoadingStation() {
        return false;
    }

    @Deprecated
    public void toggleIMToolBar() {
        // Toggles the toolbar: creates and shows one, or hides and drops the current one, then
        // redraws.
        if (m_toolbar == null) {
            m_toolbar = BasicToolbar.create(this);
            m_toolbar.setVisible(true);
        } else {
            m_toolbar.setVisible(false);
            m_toolbar = null;
        }
        forcePanelToRedraw();
    }

    public void initializeNavigationToolbar(NavigationToolbar.VerticalPosition vertPos) {
        // Any previous toolbar is hidden and dropped before a new one is built from
        // defaultNavigationToolbarItems.
        if (m_toolbar != null) {
            m_toolbar.setVisible(false);
            m_toolbar = null;
        }
        m_toolbar = NavigationToolbar.create(this, defaultNavigationToolbarItems(), vertPos);
        if (m_toolbar != null) {
            m_toolbar.setVisible(true);
        }
    }

    /**
     * @return list of default items to display in this panel's Immediate Mode Toolbar.
     */
    protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
        return Collections.emptyList();
    }

    public void rigEvents(RvPanel panelToListen) {
        canvas().getSceneGraphManager().rigEvents(panelToListen);
    }

    public void unRigEvents(RvPanel panelToListen) {
        canvas().getSceneGraphManager().unRigEvents(panelToListen);
    }

    public boolean canCurrentlyMoveByMouse() {
        // Returns false while another panel is active, while the camembert is dragged, or while an
        // edit action is on for the item pressed.
        boolean isDifferentActivePanel = RvAppState.ifCurrent(as -> as.activePanel() != this, false);
        if (isDifferentActivePanel) {
            return false;
        }
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvEditMode.ActionType actionType = RvUtil.defaultIfNull(editContextManager, m -> m.actionType, RvEditMode.ActionType.DEFAULT);
        RvDEElement concernedItem = m_stateManager.selectedItemBeforeMousePressed;

        boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();
        boolean camembertIsDragged = editContextManager.camembertIsDragged;
        boolean bIsAnActionOn = isAnActionOn(bConstraintModeIsOn, actionType, concernedItem);
        if ((camembertIsDragged) || (bIsAnActionOn)) {
            return false;
        }
        return true;
    }

    public boolean isTryingToEdit() {
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // True whenever the edit context holds a template item.
        if (editContextManager.getTemplateItem() != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEditing() {
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        if (editContextManager.getStructureModificationManager() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only intended for overriding.
     */
    public void setBusy(boolean bBusy) {
    }

    /**
     * Focuses on @param elementToFocus if not null by fitting it in the field of view; otherwise zooms in to three times
     * the minimum field of view.
     *
     * @param elementToFocus
     */
    protected void focusItemOrPoint(RvDEElement elementToFocus) {
        if (elementToFocus == null) {
            canvas().setFieldOfView(canvas().fieldOfViewMin() * 3);// zoom in close to the minimum field of view
        } else {
            canvas().tryToFitInFOV(elementToFocus);
        }
    }

    /**
     * dummy for extending implementers
     */
    public void lookNorth() {
    }
/**
     * Change camera position and look at parameters based on the bounding box
     * of the selected element or, failing that, of the displayed scene content.
     * Relative movements rotate the current look-at around the pivot instead.
     * 
     * @param camMov
     */
    public void resetView(CanvasMovements camMov) {

        // Relative moves rotate around the pivot with no box. Absolute moves use the selection's
        // influence box in the common system, except for stations, or else the displayed items'
        // box, and stop when that box is invalid.
        if (camMov.isRelative()) {
            resetView(camMov, null);
            return;
        }

        //----> pre-conditions
        RvDEElement selectedElement = RvSelectionManager.getSelectedElement();
        RvBoundingBox boundsInCommon;
        if (canUseSelectedElementBB(selectedElement)) {
            IRvProject project = selectedElement.getRelatedProject();
            Matrices.Mat4d matDataToCommon = (project != null) ? project.getMatDataToCommon(false) : null;
            RvBoundingBox boundsInData = selectedElement.getBoundingInfluence();
            // The influence box is converted with the project's data-to-common matrix, which is
            // null when the element has no project.
            boundsInCommon = boundsInData.getTransformedBoundingBox(matDataToCommon);
        } else {
            boundsInCommon = canvas().getSceneGraphManager().getCurrentDisplayedItemsBB(true, false);
        }
        if (!RvBoundingBox.isValid(boundsInCommon)) {
            return;
        }
        //<--- pre-conditions

        resetView(camMov, boundsInCommon);

    }

    private boolean canUseSelectedElementBB(RvDEElement selectedElement) {
        return (selectedElement != null && RvBoundingBox.isValid(selectedElement.getBoundingInfluence()) && !(selectedElement instanceof RvPovItem));
    }

    void resetView(CanvasMovements camMov, RvBoundingBox bboxInCommonSystem) {

        // A relative move rotates the common-system look-at by the move angle, converted from
        // degrees to radians, around the target point. An absolute move builds an eye from the
        // rotation and the box. Both then set the pivot to the target, notify the app state and
        // redraw.
        Matrices.Mat4d matResult = null;

        Points.Point3d pointAtInCommon = getPointAtPivot(bboxInCommonSystem);
        if (camMov.isRelative()) {

            Vectors.Vector2d angles = new Vectors.Vector2d(RvUtilGeom.deg2rad(camMov.getAngle()), 0);
            matResult = RvCanvas3D.rotateLookatAround(canvas().getLookAtInCommonSystem(), angles, pointAtInCommon);
        } else {

            Matrices.Mat4d rotationToDestination = getRotationMatrix(camMov);
            matResult = getEyePosition(bboxInCommonSystem, rotationToDestination, pointAtInCommon);

        }
        canvas().setLookAt(matResult, null, true);
        canvas().setRotationPivot(pointAtInCommon.x, pointAtInCommon.y, pointAtInCommon.z, null);
        RvAppState.ifCurrent(as -> as.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this));
        forcePanelToRedraw();

    }

    protected Matrices.Mat4d getEyePosition(RvBoundingBox bboxInCommonSystem, Matrices.Mat4d rotationToDestination, Points.Point3d pointAtInCommon) {
        // The eye sits on the rotated Z axis at getLengthMax of the box from the target; for
        // example a target at the origin with an identity rotation and length 10 puts the eye at
        // (0,0,10).
        Vectors.Vector3d axisZinDestination = new Vectors.Vector3d(0, 0, 1);

        Matrices.Mat4d matResult = new Matrices.Mat4d(rotationToDestination);
        matResult.transform(axisZinDestination);

        Points.Point3d eyeInDestination = RvUtilGeom.additionne(pointAtInCommon, axisZinDestination, CanvasMovements.getLengthMax(bboxInCommonSystem));
        matResult.setTranslation(new Vectors.Vector3d(eyeInDestination));

        return matResult;
    }

    protected Points.Point3d getPointAtPivot(RvBoundingBox bboxInCommonSystem) {
        // Fallbacks in order: the box center, then the selected element's box center, then the
        // canvas rotation pivot, which may be null.
        Points.Point3d pointAtInCommon;
        if (RvBoundingBox.isValid(bboxInCommonSystem)) {
            pointAtInCommon = bboxInCommonSystem.center();
        } else {
            RvDEElement selectedElement = RvSelectionManager.getSelectedElement();
            if (selectedElement != null && RvBoundingBox.isValid(selectedElement.getBoundingBox())) {
                pointAtInCommon = selectedElement.getCenterBB().toPoint3d();
            } else {
                pointAtInCommon = canvas().getRotationPivot(null);
            }
        }
        return pointAtInCommon;
    }

    protected Matrices.Mat4d getRotationMatrix(CanvasMovements camMov) {
        // The move matrix in the common system is premultiplied by common-to-current, so
        // directions follow the user's current coordinate system.
        Matrices.Mat4d rotationBackwardsInCommon = camMov.getMatrix(null);
        IRvCoordinateSystem currCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

        Matrices.Mat4d matCommonToCurrSystem = currCS.getCommonToInner();
        Matrices.Mat4d rotationToDestination = RvMatrixTransformation.prod(matCommonToCurrSystem, rotationBackwardsInCommon);
        return rotationToDestination;
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // PIVOTS
    // ----------------------------------------------------------------------------------------------------------------------------

    @Override
    public RvPivot getStructurePivot(int i) {
        // A panel exposes no pivots: every pivot query returns null, zero or false, and updates
        // are ignored.
        return null;
    }

    @Override
    public RvPivot getUserDefinedPivot(int i) {
        return null;
    }

    @Override
    public int nbStructurePivots() {
        return 0;
    }

    @Override
    public int nbUserDefinedPivots() {
        return 0;
    }

    @Override
    public boolean hasPivots() {
        return false;
    }

    @Override
    public boolean setSelectedPivotIndex(int s) {
        return false;
    }

    @Override
    public int selectedPivotIndex() {
        return 0;
    }

    @Override
    public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
    }


}

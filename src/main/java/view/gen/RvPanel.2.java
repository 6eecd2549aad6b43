package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import object.misc.RvPovItem;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.StationType;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tasks.RvPanelFade;
import tuples.Points;
import ui.immediate.InteractionContext;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.keyplan.RvPanelKeyPlan;
import view.pov.IRvMenuProvider;
import view.pov.RvPovHistoryPoint;

/**
 * Layered pane that hosts the 3D canvas and, when built with a key plan, overlays a back button,
 * the key plan and its collapsed icon above it. Mouse, wheel and key events are registered on the
 * canvas, not on this pane.
 */
@SuppressWarnings("serial")
public class RvPanel extends JLayeredPane
	implements
		MouseListener,
		MouseMotionListener,
		MouseWheelListener,
		KeyListener,
		ComponentListener,
		Transferable,
		DragGestureListener,
		DropTargetListener,
		DragSourceListener,
		RvDEItemListener,
		RvAppStateListener,
		IRvActionnablePanel,
		IRvMenuProvider,
		IRvCanvasProvider,
		IRvElement4D,
		IEventConsumer,
		InteractionContext {

	public enum MouseWheelMove {
		CHANGE_CAMERA_FIELD_OF_VIEW,
		CHANGE_CAMERA_POSITION,
		CHANGE_SCREEN_SCALE;
	}

	/**
	 * Shared by every RvPanel, so the grouping separator set in the constructor applies to all
	 * instances.
	 */
	private static final DecimalFormat	numberFormatter	= (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
	private static final DecimalFormatSymbols	numberSymbols	= numberFormatter.getDecimalFormatSymbols();

	@NotNull
	public static final Points.Point2i			keyplanAnchor	= new Points.Point2i(5, 5);

	protected JButton						m_backButton;

	public double fovIncrementScaleFactor() {
		return m_fovIncrementScaleFactor;
	}

	protected RvCursorManager		m_cursorMgr			= null;

	protected RvAppState					m_appState			= null;

	private RvAppState.FrameType m_frameType = RvAppState.FrameType.UNKNOWN;

	@NotNull
	protected RvCanvas3D				m_canvas;	// the 3D sphere rendering panel (here is the “rich frame”)

	private Thread								m_executorThread;

	private DragSource							dragSource			= null;

	private boolean									m_bChildPanelHasFocus	= false;

	public void setCanvas_DUM(RvCanvas3D canvas) {
		m_canvas = canvas;
	}

	public RvPanel(
					RvAppState appState//
					, boolean bWithKeyPlan//
					, boolean bPlugToApplication//
					, RvAppState.FrameType frametype) {
		super();

		m_appState = appState;
		m_bWithKeyPlan = bWithKeyPlan;
		m_frameType = frametype;

		// DecimalFormat hands out and takes copies of its symbols, so the edited symbols only take
		// effect once they are set back on the formatter.
		numberSymbols.setGroupingSeparator(' ');
		numberFormatter.setDecimalFormatSymbols(numberSymbols);

		// paramètres de config :
		RvConfigurationManager paramMgr = null;
		// Without an app state, no configuration is read, the field defaults stay in force, and a
		// null manager is passed to the canvas.
		if (m_appState != null) {
			paramMgr = m_appState.configurationManager();
			addListener(m_appState);
			m_appState.addListener(this);

			// Each item must be stored with the type it is cast to (Double here, Boolean for the
			// zoom inversion), or the cast throws and construction fails.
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
		addListener(RvSelectionManager.getCurrent());
		this.m_cursorMgr = new RvCursorManager(this.m_appState);

		// If the lookup throws, config stays null and the canvas is still built with it.
		GraphicsConfiguration config = null;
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

		m_canvas = new RvCanvas3D(config, false, paramMgr, this);
		if (bPlugToApplication) {
			// tout le monde s'abonne aux évenements du projet :
			RvProjectManager.getCurrent().addProjectListener(m_canvas.getSceneGraphManager());
			// tout le monde s'abonne aux évenements de "Sélection manager" :
			RvSelectionManager.getCurrent().addSelectionListener(m_canvas.getSceneGraphManager());
		}

		m_canvas.addMouseListener(this);
		m_canvas.addMouseMotionListener(this);
		m_canvas.addMouseWheelListener(this);
		m_canvas.addKeyListener(this);
		m_canvas.setCursor(m_cursorMgr.getRvCursorById(RvCursorManager.defaultCursorKey).cursor());
		// Without a key plan, m_backButton, m_keyplan and m_keyplanIconPanel stay null.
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
				List<String> m_backButtonIcons = ButtonFeatures.createIconStates((String)m_appState.configurationManager().getConfigurationItem("BACK_BUTTON_ICON_UNSELECTED"));
				m_backButton = ButtonFeatures.createButton(new RvTranslation("Retour en arrière"), m_backButtonIcons, iconPath, actionCmd, action, tooltip, 32);
				m_backButton.addMouseListener(new MouseAdapter() {

					// While the pointer is over an overlay, the flag is set and the hand cursor is
					// shown. Leaving restores the "CROSS" cursor, not the default cursor key. The
					// same pair is repeated for each overlay.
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
			m_keyplan.setBorder(javax.swing.BorderFactory.createMatteBorder(4, 4, 4, 4, Color.ORANGE));
			// The key plan and its icon share the same anchor and overlap, so only one of them is
			// meant to be visible at a time.
			m_keyplan.setBounds(keyplanAnchor.x, keyplanAnchor.y, 200, 200);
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
			button.setIcon(RvIconHelper.setImageIcon("", m_appState.configurationManager().getString("COLLAPSED", "APPICONS/collapse_icon"), 32));

			m_keyplanIconPanel.add(button);
			m_keyplanIconPanel.setBounds(keyplanAnchor.x, keyplanAnchor.y, 32, 32);
			// Starts hidden; the expanded key plan is shown first.
			m_keyplanIconPanel.setVisible(false);

			// Expands the key plan directly, without the 500x500 size check done in
			// setShowKeyPlan.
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

		addComponentListener(this);

		// GESTION DE D&D
		dragSource = DragSource.getDefaultDragSource();
		DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(//
				this, // JComponent that will originate the drag
				DnDConstants.ACTION_COPY_OR_MOVE, //
				this);// DragGestureListener

		dgr.setSourceActions(dgr.getSourceActions() & ~4);

		// The constructor registers itself on this component, so no reference needs to be kept.
		new DropTarget(//
				this, // component
				this); // DropTargetListener

		canvas().addRenderListener(this::onRenderPhase);
		// The limit is given in millions. For example, 3 gives 3,000,000; with no app state,
		// 5,000,000 is used. The int product overflows above 2147 millions.
		int nb = appState == null ? 5_000_000 : 1_000_000 * appState.getPointCloudMaxDisplayedMillions();
		setNbPointsMaxAllowed(nb);
		// Starts with no manipulation. It must be non-null, because allowStealFocus dereferences
		// it.
		m_currentManipulator = CameraManipulator.initialize(this, CameraManipulator.ManipTypes.NONE);
	}

	boolean																				m_keyplanIsIconified		= false;
	private JPanel																m_keyplanIconPanel			= null;
	@Nullable
	private RvPanelKeyPlan													m_keyplan					= null;
	private boolean																	m_bWithKeyPlan				= false;
	/**
	 * Field initializers run right after super(), before the constructor body, so the
	 * configuration values read in the constructor replace these defaults even though they are
	 * declared below it.
	 */
	private double																		m_fovIncrementScaleFactor	= 0.9;
	private double																		m_moveIncrement						= 0.01;
	private double																		m_moveIncrementFromRotationPoint	= 0.5;
	private double																		m_mouseDraggedSensitivityManual		= 850000.0;
	/**
	 * 1E5 * 50 = 5,000,000.
	 */
	private double																		m_mouseDraggedSensitivityAuto		= 1E5 * 50;
	private boolean																	m_bAllowPopup						= true;
	protected RvAppState.PanelContentMode					m_contentMode						= RvAppState.PanelContentMode.AUTOMATIC;
	@Deprecated
	protected MouseWheelMove												m_mouseWheelMoveMode				= MouseWheelMove.CHANGE_CAMERA_FIELD_OF_VIEW;
	private Color																		customColor;

	@Override
	public Color customColor()
	{
		return customColor;
	}

	/**
	 * Either overlay may be null when the panel has no key plan; the border width stays at 4 like
	 * the initial orange one.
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
	 * Dereferences both overlays, so it requires a panel built with a key plan. Below 500x500 both
	 * are hidden, but the flag is still stored and decides which one appears on a later
	 * setShowKeyPlan.
	 */
	public void setKeyPlanIconified(boolean val) {
		m_keyplanIsIconified = val;
		if (getWidth() < 500 || getHeight() < 500) {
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
		Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return attrib;
	}

	@Reflect
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		// A null result becomes an empty string, so callers never receive null.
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

	@Deprecated
	protected final RvPanelStateManager				m_stateManager				= new RvPanelStateManager();

	private boolean																m_bEnableDisplayPointsOfView	= true;
	private boolean																m_bAllowUserControls		= true;
	private boolean																m_bAllowItemSelection		= true;
	private boolean																m_bAllowItemSelectionChange	= true;
	private boolean																m_bAllowItemEdition			= true;

	private boolean																m_bShowPointsOfView			= true;
	private boolean																m_bShowStationsSCAN			= true;
	private boolean																m_bShowStationsUHD			= true;

	private boolean																m_showCursor3D				= true;
	private boolean																m_bShowKeyPlan				= true;
	private boolean																m_bAdjustCursorOnMouseMove	= false;
	private boolean																m_bShowNavigationPoint		= false;

	public String customName() {
		return m_customName;
	}

	public void setCustomName(String str) {
		m_customName = str;
		// The executor thread's name follows the view name once that thread exists.
		if (m_executorThread != null)
			m_executorThread.setName("OPTIMIZER for view :: " + customName());
	}

	private String																	m_customName				= "?";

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
	 * Does nothing when the value is unchanged. Stations are reloaded only when bFireEvent is set,
	 * and with no project.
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
		m_bShowKeyPlan = val;
		boolean bReallyshowKP = val;
		boolean bReallyshowKPIcon = val;
		if (m_bShowKeyPlan) {
			if (getWidth() < 500 || getHeight() < 500) {
				bReallyshowKPIcon = false;
				bReallyshowKP = false;
			} else {
				// The iconified flag decides whether the full key plan or its icon is shown.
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
	 * Requires a non-null app state.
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
		m_bAllowItemEdition = val;
		// Mirrored into the state manager so both copies stay equal.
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
	 * Returns early only if the flag for the given type is unchanged; any other type falls through
	 * and reloads. Stations stay loaded while either SCAN or UHD is shown and display is enabled.
	 * Otherwise the highlight is cleared before unloading. Without an app state, only the flags
	 * change.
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

	public JLabel createColoredLabel(String text, Color color, Point origin) {
		JLabel label = new JLabel(text);
		label.setVerticalAlignment(JLabel.TOP);
		label.setHorizontalAlignment(JLabel.CENTER);
		// JLabel is not opaque by default, and without this the background color would not be
		// painted.
		label.setOpaque(true);
		label.setBackground(color);
		label.setForeground(Color.black);
		label.setBorder(BorderFactory.createLineBorder(Color.black));
		// The size is fixed at 140x140 whatever the text.
		label.setBounds(origin.x, origin.y, 140, 140);
		return label;
	}

	private boolean	m_mouseZoomIsInvert	= false;

	@NotNull
	private CameraManipulator m_currentManipulator;

	@Override
	public boolean allowStealFocus()
	{
		// Focus may be taken only while no mouse button is held, neither in this panel nor in the
		// current manipulator.
		if (this.m_mouseIsDownInsideMe==false && m_currentManipulator.mouseIsDown()==false)
			return true;
		else
			return false;
	}

	private boolean m_mouseIsDownInsideMe;

}

package view.gen;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;

import input.IGesture;
import input.InputBinding;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;

import view.pov.RvPanelPointOfView;
import view.threed.RvCanvas3DRenderListener;

/**
 * Moves the camera of a panel from the mouse and the keyboard. The manipulator listens to the
 * canvas' mouse and keys, and before each frame asks its subclass for the new look-at matrix
 * (calculateNewLookatMatrix), which it sets on the canvas.
 */
public abstract class CameraManipulator {

	/** The kinds of manipulator that initialize creates. */
	public enum ManipTypes {
		NONE,
		FLY,
		WALK,
		PLANAR,
		STATIC
	}

	/** The step movements of the camera (mouse wheel, keys). */
	public enum MoveActionType {
		MOVE_FORWARD,
		MOVE_BACKWARD,
		MOVE_LEFT,
		MOVE_RIGHT,
		MOVE_UP,
		MOVE_DOWN
	}

	/** What a mouse drag does. */
	public enum NavAction {
		ROTATE,
		TRANSLATE
	}

	/** Speed factor while Shift is held, and its inverse while Ctrl is held. */
	private static final double SPEED_FACTOR_MODIFIER = 4.;

	@NotNull protected final RvPanel m_panel;
	@NotNull protected final RvCanvas3D m_canvas;
	@NotNull protected final MouseState m_mouseState = new MouseState();
	@NotNull protected final KeyStateManager m_keyState = new KeyStateManager();
	/** The look-at matrix when a mouse button was pressed. */
	@Nullable protected Mat4d m_transformWhenPressed = null;

	/** Keys that move along a direction of the camera frame. */
	private final Map<Integer, Vector3d> m_relativeMoves = new LinkedHashMap<>();
	/** Keys that move along a direction of the common system (a null direction moves nothing). */
	private final Map<Integer, Vector3d> m_absoluteMoves = new LinkedHashMap<>();

	private long m_lastFrameNanos = 0;
	private boolean m_stopped = false;

	private final RvCanvas3DRenderListener m_renderListener = this::onRenderPhase;

	private final MouseListener m_mouseListener = new java.awt.event.MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			m_transformWhenPressed = m_canvas.getLookAtInCommonSystem();
			m_mouseState.updateWith(mouseEvent(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_PRESSED));
			m_lastFrameNanos = 0;
			m_canvas.scheduleRedrawViaLookAt();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			m_mouseState.updateWith(mouseEvent(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_RELEASED));
		}
	};

	private final MouseMotionListener m_motionListener = new java.awt.event.MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
			m_mouseState.updateWith(mouseEvent(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_DRAGGED));
			m_canvas.scheduleRedrawViaLookAt();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			m_mouseState.updateWith(mouseEvent(e, RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_MOVED));
		}
	};

	/** The panel's event of the AWT event, of that type. */
	private RvPanelActionHelper.RvPanelMouseEvent mouseEvent(MouseEvent e, RvPanelActionHelper.RvPanelMouseEvent.Type type) {
		RvPanelActionHelper.RvPanelMouseEvent me = new RvPanelActionHelper.RvPanelMouseEvent(e);
		me.eventType = type;
		me.sourcePanel = m_panel;
		return me;
	}

	private final KeyListener m_keyListener = new java.awt.event.KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			m_keyState.consumeKeyEvent(e);
			if (handleKey(e)) {
				m_lastFrameNanos = 0;
				m_canvas.scheduleRedrawViaLookAt();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			m_keyState.consumeKeyEvent(e);
		}
	};

	protected CameraManipulator(@NotNull RvPanel panel) {
		m_panel = panel;
		m_canvas = panel.canvas();
		m_canvas.addRenderListener(m_renderListener);
		m_canvas.addMouseListener(m_mouseListener);
		m_canvas.addMouseMotionListener(m_motionListener);
		m_canvas.addKeyListener(m_keyListener);
	}

	/**
	 * Creates the manipulator of the given type for the panel: FLY and WALK move in 3D (WALK keeps
	 * the eye's height), PLANAR pans a top view, STATIC turns about a fixed eye, NONE (legacy)
	 * follows the panel's move mode of the drag.
	 */
	@NotNull
	public static CameraManipulator initialize(@NotNull RvPanel panel, @NotNull ManipTypes type) {
		switch (type) {
			case FLY:
				return new ManipulatorFirstPerson(panel, false) {
					@Override
					protected Vector3d calcMovePerSecond(Mat4d currentLookAt) {
						return getRawDisplacement(currentLookAt);
					}
				};
			case WALK:
				return new ManipulatorFirstPerson(panel, true) {
					@Override
					protected Vector3d calcMovePerSecond(Mat4d currentLookAt) {
						Vector3d move = getRawDisplacement(currentLookAt);
						// The height is kept: the movement is projected on the horizontal plane.
						double length = move.length();
						move.y = 0;
						if (move.lengthSquared() > 0) {
							move.normalize();
							move.scale(length);
						}
						return move;
					}
				};
			case PLANAR:
				return new ManipulatorPlanar(panel);
			case STATIC:
				if (panel instanceof RvPanelPointOfView) {
					return new ManipulatorStatic((RvPanelPointOfView) panel);
				}
				return initialize(panel, ManipTypes.NONE);
			default:
				// Legacy: the drag from the press turns the view about the rotation pivot, or pans
				// it, as the panel's move mode of the drag says.
				return new CameraManipulator(panel) {
					@Override
					protected Mat4d calculateNewLookatMatrix(Mat4d currentLookAt, double secondsElapsed) {
						Vector2d delta = m_mouseState.getDelta();
						NavAction mode = m_panel.getMouseDraggedMoveMode();
						if (delta == null || mode == null || m_transformWhenPressed == null) return null;
						if (mode == NavAction.TRANSLATE) {
							delta.scale(Math.tan(m_canvas.fieldOfView() / m_canvas.getPixelWidth()) * m_canvas.distVisee());
							return RvCanvas3D.translateLookAt(m_transformWhenPressed, delta.xf(), delta.yf(), false);
						}
						return RvCanvas3D.rotateLookatAround(m_transformWhenPressed, calcDeltaAngle(m_canvas, delta), m_canvas.getRotationPivot(null));
					}

					@Override
					protected boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent e) {
						return false;
					}
				};
		}
	}

	/**
	 * The new look-at matrix in the common system, or null when the camera does not move.
	 */
	@Nullable
	protected abstract Mat4d calculateNewLookatMatrix(Mat4d currentLookAt, double secondsElapsed);

	/** Whether the buttons of the event drive this manipulator. */
	protected abstract boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent e);

	/** Moves the camera before each frame, while a button or a movement key is down. */
	private boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
		if (m_stopped || phase != RvCanvas3DRenderListener.Phases.PRE_RENDER) {
			return false;
		}
		// The mouse moves the camera once the panel has taken the drag, unless the panel moves or
		// edits an item with it (bit 0 of its action flags).
		boolean bActive = (mouseIsDown() && RvEditContextManager.getCurrent().mouseIsDragged && !RvUtil.isAnyFieldTrue(m_panel.getActionsToPerformFlag(), 1L))
				|| isMoveKeyDown();
		if (!bActive) {
			m_lastFrameNanos = 0;
			return false;
		}
		long now = System.nanoTime();
		double secondsElapsed = m_lastFrameNanos == 0 ? 0. : (now - m_lastFrameNanos) * 1e-9;
		m_lastFrameNanos = now;
		Mat4d current = m_canvas.getLookAtInCommonSystem();
		Mat4d newLookAt = calculateNewLookatMatrix(current, secondsElapsed);
		if (newLookAt != null) {
			m_canvas.setLookAt(newLookAt, null, true);
			RvAppState.ifCurrent(as -> as.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, m_panel));
		}
		return true;
	}

	private boolean isMoveKeyDown() {
		for (Integer key : m_relativeMoves.keySet()) {
			if (m_keyState.isKeyDown(key)) return true;
		}
		for (Map.Entry<Integer, Vector3d> entry : m_absoluteMoves.entrySet()) {
			if (entry.getValue() != null && entry.getValue().lengthSquared() > 0 && m_keyState.isKeyDown(entry.getKey())) return true;
		}
		return false;
	}

	/** Detaches the manipulator from the canvas: it no longer moves the camera. */
	public void stop() {
		m_stopped = true;
		m_canvas.removeRenderListener(m_renderListener);
		m_canvas.removeMouseListener(m_mouseListener);
		m_canvas.removeMouseMotionListener(m_motionListener);
		m_canvas.removeKeyListener(m_keyListener);
		m_mouseState.reset();
		m_keyState.resetStates();
	}

	public boolean mouseIsDown() {
		return m_mouseState.anyMouseButtonDown();
	}

	/** True when one gesture of the binding matches the buttons and modifiers held now. */
	public boolean isEngaged(@Nullable InputBinding binding) {
		if (binding == null || binding.getGestures() == null) {
			return false;
		}
		for (IGesture gesture : binding.getGestures()) {
			if (m_mouseState.isEngaged(gesture) && m_keyState.isEngaged(gesture)) {
				return true;
			}
		}
		return false;
	}

	protected void addRelativeMove(int keyCode, Vector3d direction) {
		m_relativeMoves.put(keyCode, direction);
	}

	protected void addAbsoluteMove(int keyCode, @Nullable Vector3d direction) {
		m_absoluteMoves.put(keyCode, direction);
	}

	/** True when the key is one of this manipulator's movement keys. */
	protected boolean handleKeyCode(int keyCode) {
		return m_relativeMoves.containsKey(keyCode) || m_absoluteMoves.containsKey(keyCode);
	}

	protected boolean handleKey(KeyEvent e) {
		return handleKeyCode(e.getKeyCode());
	}

	protected boolean handleDoubleClick(RvPanelActionHelper.RvPanelMouseEvent me) {
		return false;
	}

	/** Draws the manipulator's own overlay; the base manipulator draws none and returns false. */
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) {
		return false;
	}

	/**
	 * The unit displacement of the movement keys held now: relative moves turned into the common
	 * system by the look-at's rotation, plus the absolute moves.
	 */
	@NotNull
	protected Vector3d getRawDisplacement(@Nullable Mat4d currentLookAt) {
		Vector3d move = new Vector3d(0, 0, 0);
		for (Map.Entry<Integer, Vector3d> entry : m_relativeMoves.entrySet()) {
			if (m_keyState.isKeyDown(entry.getKey()) && entry.getValue() != null) {
				Vector3d dir = new Vector3d(entry.getValue());
				if (currentLookAt != null) {
					currentLookAt.transform(dir);
				}
				move.add(dir);
			}
		}
		for (Map.Entry<Integer, Vector3d> entry : m_absoluteMoves.entrySet()) {
			if (m_keyState.isKeyDown(entry.getKey()) && entry.getValue() != null) {
				move.add(entry.getValue());
			}
		}
		if (move.lengthSquared() > 0) {
			move.normalize();
		}
		return move;
	}

	/** The rotation part of the look-at when the button was pressed (identity if unknown). */
	@NotNull
	protected Mat4d getRotationWhenPressed() {
		Mat4d rot = new Mat4d();
		rot.setIdentity();
		if (m_transformWhenPressed != null) {
			rot.set(m_transformWhenPressed);
			rot.setTranslation(new Vector3d(0, 0, 0));
		}
		return rot;
	}

	/** The speed, made faster while Shift is held and slower while Ctrl is held. */
	protected double computeSpeed(double speed) {
		if (m_keyState.isKeyDown(KeyEvent.VK_SHIFT)) {
			return speed * SPEED_FACTOR_MODIFIER;
		}
		if (m_keyState.isKeyDown(KeyEvent.VK_CONTROL)) {
			return speed / SPEED_FACTOR_MODIFIER;
		}
		return speed;
	}

	/** The rotation speed setting of the kind of panel. */
	protected static double speedRotation(RvPanel panel) {
		if (panel instanceof RvPanelPointOfView) {
			return ManipulatorStatic.getSpeedPOV();
		}
		return ManipulatorFirstPerson.getSpeed3D();
	}

	/**
	 * The angles (radians, about the vertical then the horizontal axis) of a mouse displacement
	 * in pixels, as a share of the canvas' field of view; null without a displacement.
	 */
	@Nullable
	protected static Vector2d calcDeltaAngle(RvCanvas3D canvas, @Nullable Vector2d deltaPixels) {
		if (deltaPixels == null) {
			return null;
		}
		int width = Math.max(1, canvas.getWidth());
		double radPerPixel = canvas.fieldOfView() / width;
		return new Vector2d(-deltaPixels.x * radPerPixel, -deltaPixels.y * radPerPixel);
	}

	/**
	 * The rotation turned by angles.x about the vertical axis (Y) of the common system and by
	 * angles.y about its own horizontal axis.
	 */
	@NotNull
	protected static Mat4d calcRotated(@NotNull Mat4d reference, @NotNull Vector2d angles) {
		Mat4d yaw = new Mat4d();
		yaw.rotY(angles.x);
		Mat4d pitch = new Mat4d();
		pitch.rotX(angles.y);
		Mat4d result = new Mat4d(reference);
		result.mul(yaw, result);
		result.mul(pitch);
		return result;
	}

	/** Reads a mouse binding of the user configuration; false when the line is no binding. */
	public static boolean readConfigLine(List<String> params) {
		List<InputBinding> bindings = new ArrayList<>();
		bindings.addAll(ManipulatorFirstPerson.getBindings());
		bindings.addAll(ManipulatorPlanar.getBindings());
		bindings.addAll(ManipulatorStatic.getBindings());
		for (InputBinding binding : bindings) {
			if (binding.parseLine(params)) {
				return true;
			}
		}
		return false;
	}
}

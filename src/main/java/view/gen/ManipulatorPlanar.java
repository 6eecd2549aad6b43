/*
 * Camera manipulator for a top-down map view. Each frame, calculateNewLookatMatrix shifts either
 * the press-time matrix by a mouse drag measured between projected 3D points, or the current
 * matrix by the keyboard displacement at a fixed rate. Plus and minus keys change the
 * parallel-projection scale by a fixed factor. Keys in KEYS_TOPDOWN count as handled even when the
 * base class declines them. No overlay is drawn.
 */
package view.gen;

import app.appstate.RvAppState;

import input.InputBinding;
import input.MouseGesture;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.Directions;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.orga.Feature;

public class ManipulatorPlanar extends CameraManipulator {
  private final static double KEYBOARD_SPEED_METERS_PER_SECOND = 10.;
  /**
   * Each zoom key press multiplies or divides the scale by this factor, so two presses of plus
   * give 1.05² ≈ 1.1025.
   */
  private static final double SCALE_FACTOR = 1.05;
  static final Set<Integer> KEYS_TOPDOWN = createKeys();

  /**
   * Either a left or a middle drag engages this binding.
   */
  @NotNull
  public static final InputBinding BIND_MOUSE_PAN_2D = new InputBinding("BIND_MOUSE_PAN_2D", new RvTranslation("panelBindings.viewPan2D"), new MouseGesture(MouseEvent.BUTTON1_DOWN_MASK), new MouseGesture(MouseEvent.BUTTON2_DOWN_MASK));

  public static List<InputBinding> getBindings() {
    return RvUtil.listOf(BIND_MOUSE_PAN_2D);
  }

  @NotNull
  public static RvTranslation getCaption() {
    return new RvTranslation("MySurvey_Core.ttc.viewMap");
  }

  /**
   * Builds the sorted set of codes that handleKey reports as handled without asking the base
   * class.
   */
  static Set<Integer> createKeys() {
    return new TreeSet<Integer>(RvUtil.listOf(KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_ADD, KeyEvent.VK_SUBTRACT, 521, KeyEvent.VK_MINUS, KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL));
  }

  ManipulatorPlanar(RvPanel panel) {
    super(panel);
    addRelativeMove(KeyEvent.VK_UP, Directions.VignetteDirections.UP.forward());
    addRelativeMove(KeyEvent.VK_KP_UP, Directions.VignetteDirections.UP.forward());

    addRelativeMove(KeyEvent.VK_DOWN, Directions.VignetteDirections.DOWN.forward());
    addRelativeMove(KeyEvent.VK_KP_DOWN, Directions.VignetteDirections.DOWN.forward());

    addRelativeMove(KeyEvent.VK_LEFT, Directions.VignetteDirections.LEFT.back());
    addRelativeMove(KeyEvent.VK_KP_LEFT, Directions.VignetteDirections.LEFT.back());

    addRelativeMove(KeyEvent.VK_RIGHT, Directions.VignetteDirections.RIGHT.back());
    addRelativeMove(KeyEvent.VK_KP_RIGHT, Directions.VignetteDirections.RIGHT.back());
  }

  @Override
  protected boolean handleKey(KeyEvent e) {
    double currScale = m_canvas.getParallelProjectionScreenScale();
    // VK_PLUS and VK_ADD zoom with the same factor, as do VK_MINUS and VK_SUBTRACT. Any other key
    // leaves the scale unchanged.
    if (e.getKeyCode() == KeyEvent.VK_PLUS || e.getKeyCode() == KeyEvent.VK_ADD) {
      m_canvas.setScreenScale(m_mouseState.mousePosI(), currScale * SCALE_FACTOR, false);
    } else {
      if (e.getKeyCode() == KeyEvent.VK_MINUS || e.getKeyCode() == KeyEvent.VK_SUBTRACT) {
        m_canvas.setScreenScale(m_mouseState.mousePosI(), currScale / SCALE_FACTOR, false);
      }
    }

    // Codes in KEYS_TOPDOWN short-circuit to true, so super.handleKey runs only for other keys.
    if (!KEYS_TOPDOWN.contains(e.getKeyCode()) && !super.handleKey(e)) {
      return false;
    }
    return true;
  }

  @Override
  public boolean drawOverlay(final Graphics2D graphics, final RvAppState.FrameType type, final RvPanel panel) {
    return false;
  }

  /** Compute the new position of the canvas due to user interactions. */
  @Override
  protected Mat4d calculateNewLookatMatrix(Mat4d currentLookAt, double secondsElapsed) {
    Vector2d deltaPX = m_mouseState.getDelta();

    Vector3d movement;
    Mat4d refMtx;
    // Keyboard path, taken when there is no drag delta or the pan binding is not engaged. Example:
    // 0.1 s elapsed times 10 gives 1.0 unit of movement per unit of direction.
    if ((deltaPX == null) || !isEngaged(BIND_MOUSE_PAN_2D)) {
      movement = getRawDisplacement(currentLookAt);
      movement.scale(secondsElapsed * KEYBOARD_SPEED_METERS_PER_SECOND);
      refMtx = currentLookAt;
    } else {
      // Both screen positions are projected into 3D. If no press position was recorded, the end
      // falls back to the start and the movement is zero.
      Point3d pointStart = m_canvas.get2DTo3DPoint(m_mouseState.mousePos);
      Point3d pointEnd = m_mouseState.mousePosWhenDown.map(m_canvas::get2DTo3DPoint).orElse(pointStart);
      movement = RvUtilGeom.soustrait(pointEnd, pointStart);
      refMtx = m_transformWhenPressed;
    }
    // m_transformWhenPressed can be null, and then no new matrix is produced.
    if (refMtx == null) {
      return null;
    }

    // The translation is composed on the left of the reference matrix.
    Mat4d mtx = RvMatrixTransformation.createIdentityMatrix();
    RvMatrixTransformation.setTranslation(mtx, movement);
    return RvMatrixTransformation.prod(mtx, refMtx);
  }

  @Override
  protected boolean handleDoubleClick(final RvPanelActionHelper.RvPanelMouseEvent me) {
    // Only with the touch-screen feature does a double-click divide the scale and consume the
    // event. Otherwise it returns false.
    if (Feature.TOUCH_SCREEN.isAvailable()) {
      m_canvas.setParallelProjectionScreenScale(m_canvas.getParallelProjectionScreenScale() / m_panel.computeScaleZoomValue(4));
      return me.consume();
    }
    return false;
  }

  @Override
  protected boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent e) {
    return isEngaged(BIND_MOUSE_PAN_2D);
  }

}

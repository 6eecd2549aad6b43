/*
 * Abstract camera manipulator for a freely moving 3D view. Each frame, calculateNewLookatMatrix
 * combines a mouse matrix from getMouseRotation with a per-second keyboard displacement supplied
 * by the subclass through calcMovePerSecond. In constrained mode the mouse only rotates, through
 * ManipulatorStatic, and keys in ManipulatorStatic.KEYS_STATIC are claimed as handled. Otherwise
 * the engaged drag binding picks one action: rotation about the panel center, pan, or stationary
 * rotation, checked in that order. The rotation speed s_speedRotation3D is static, so all
 * instances share it.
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
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.geom.Directions;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

public abstract class ManipulatorFirstPerson extends CameraManipulator {
	private static final boolean SMOOTH_TRANSLATE = false;
	private static final double SMOOTH_TRANSLATE_MOUSE_MULTIPLICATOR = SMOOTH_TRANSLATE ? 1. : 1.0;
	
	/**
	 * Also seeds the static rotation speed: 0.5 * 10 = 5.0.
	 */
	public static final double DEFAULT_LINEAR_SPEED = 0.5;
	
	protected static final Vector3d AXIS_UP = RvUtilGeom.axisY();
	protected static final Vector3d AXIS_DOWN = RvUtilGeom.negation(AXIS_UP);
	
	/**
	 * Both rotate bindings lead to the same pivot rotation in this class, as isEngagedRotation
	 * accepts either one.
	 */
	@NotNull
	public static final InputBinding	BIND_MOUSE_PIVOT_ROTATE_3D= new InputBinding("BIND_MOUSE_PIVOT_ROTATE_3D", new RvTranslation("panelBindings.viewRotate3D"), new MouseGesture(MouseEvent.BUTTON1_DOWN_MASK));

	@NotNull
	public static final InputBinding	BIND_MOUSE_PICK_PIVOT_ROTATE_3D	= new InputBinding("BIND_MOUSE_PICK_PIVOT_ROTATE_3D", new RvTranslation("panelBindings.viewPickRotate3D"), new MouseGesture(MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK));
	@NotNull
	public static final InputBinding	BIND_MOUSE_STATION_ROTATE_3D	= new InputBinding("BIND_MOUSE_STATION_ROTATE_3D", new RvTranslation("panelBindings.viewRotateStationary"), new MouseGesture(MouseEvent.BUTTON3_DOWN_MASK));
	@NotNull
	public static final InputBinding	BIND_MOUSE_PAN_3D								= new InputBinding("BIND_MOUSE_PAN_3D", new RvTranslation("panelBindings.viewPan3D"), new MouseGesture(MouseEvent.BUTTON2_DOWN_MASK));

	@NotNull
	public static List<InputBinding> getBindings(){
		return RvUtil.listOf(BIND_MOUSE_PIVOT_ROTATE_3D,BIND_MOUSE_PICK_PIVOT_ROTATE_3D,BIND_MOUSE_STATION_ROTATE_3D,BIND_MOUSE_PAN_3D);
	}
	
	@NotNull
	public static RvTranslation getCaption() {
		return new RvTranslation("MySurvey_Core.ttc.view3D");
	}
	
	private static final Set<Integer> KEYS_FLY = createKeys();
	private boolean m_isConstrained;

	
	/**
	 * Builds a sorted set of the arrow keys, the numeric-pad plus and minus keys, and the page
	 * keys.
	 */
	static Set<Integer> createKeys() {
		return new TreeSet<>(RvUtil.listOf(KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_ADD, KeyEvent.VK_SUBTRACT, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP));
	}
	
	
	/**
	 * speed setting of the 3D view, see {@link #getSpeed3D()} and {@link #setSpeed3D(int)}
	 */
	static double s_speedRotation3D = DEFAULT_LINEAR_SPEED*10;

	boolean isConstrained() {
	  return m_isConstrained;
	}

	
	/**
	 * Main and keypad arrows share a direction. Up and down use forward() while left and right use
	 * back(). Control and Shift are registered with a zero vector, so they add no movement of
	 * their own.
	 */
	ManipulatorFirstPerson(RvPanel panel, boolean bIsConstraianed) {
		super(panel);
		m_isConstrained=bIsConstraianed;
		addRelativeMove(KeyEvent.VK_UP,Directions.VignetteDirections.FRONT.forward());
		addRelativeMove(KeyEvent.VK_KP_UP,Directions.VignetteDirections.FRONT.forward());

		addRelativeMove(KeyEvent.VK_DOWN,Directions.VignetteDirections.BACK.forward());		
		addRelativeMove(KeyEvent.VK_KP_DOWN,Directions.VignetteDirections.BACK.forward());		
		
		addRelativeMove(KeyEvent.VK_LEFT,Directions.VignetteDirections.LEFT.back());
		addRelativeMove(KeyEvent.VK_KP_LEFT,Directions.VignetteDirections.LEFT.back());
		
		addRelativeMove(KeyEvent.VK_RIGHT,Directions.VignetteDirections.RIGHT.back());
		addRelativeMove(KeyEvent.VK_KP_RIGHT,Directions.VignetteDirections.RIGHT.back());
		
		addAbsoluteMove(KeyEvent.VK_CONTROL, Vectors.Vector3d.zero());
		addAbsoluteMove(KeyEvent.VK_SHIFT, Vectors.Vector3d.zero());
	}
	

	

	/**
	 * Compute the new lookat matrix from the mouse state and the keyboard displacement.
	 * 
	 * @return the new lookat matrix, or null if nothing moved
	 */
	@Override
	protected Mat4d calculateNewLookatMatrix(Mat4d currentLookAt,double secondsElapsed) {
		Mat4d mouseMovement = getMouseRotation(secondsElapsed);

		Vector3d displacement = calcMovePerSecond(currentLookAt);
		
		// No mouse action and zero displacement returns null so the caller knows nothing moved.
		// With keys alone, the current look-at rotation is the starting matrix, which keeps the
		// orientation unchanged.
		if ((mouseMovement == null)) {
			if(displacement.lengthSquared() == 0.) {
				return null;
			}
			/**init with no rotation yet*/
			mouseMovement=RvMatrixTransformation.getRotationMatrix4(this.m_canvas.getLookAtInCommonSystem());
		}
		
		// Linear speed comes from ManipulatorStatic.s_fLinearSpeed3D, not from s_speedRotation3D.
		// Example: a unit direction, a computeSpeed result of 2.0 and 0.05 s elapsed give a step
		// of length 0.1.
		double speedUnitsPerSecond = ManipulatorStatic.s_fLinearSpeed3D; 
		displacement.scale(computeSpeed(speedUnitsPerSecond) * secondsElapsed);		

		// the mouse matrix carries no translation: start from the current eye position
		if (RvUtil.isNullOrEmpty(RvMatrixTransformation.getTranslation(mouseMovement))) {
			Point3d eye = new Point3d();
			m_canvas.getLookAtParameters(null, eye, null, null);
			displacement.add(eye);
		}
		// The translation is composed on the left of the mouse matrix. When that matrix already
		// carries a translation, such as after a pivot rotation, displacement is only the step for
		// this frame.
		Mat4d translation = RvMatrixTransformation.createIdentityMatrix();
		RvMatrixTransformation.setTranslation(translation, displacement);
		return RvMatrixTransformation.prod(translation,mouseMovement);
	}

	/**
	 * Compute the movement per second based on the keyboard, used to move the lookat parameters.
	 * 
	 * @param currentLookAt the current lookat matrix
	 * @return the displacement per second
	 */
	protected abstract Vector3d calcMovePerSecond(Mat4d currentLookAt);		
	
	
    @Override
    public boolean drawOverlay(final Graphics2D graphics, final RvAppState.FrameType type, final RvPanel panel) {
      isConstrained();

      return super.drawOverlay(graphics, type, panel);
    }

	@Override
	protected boolean handleKey(KeyEvent e) {
		int keyCode = e.getKeyCode();

		// In constrained mode, keys in KEYS_STATIC return true without reaching the base handlers.
		// Other keys go to handleKeyCode first, and handleKey runs only if that declines.
		boolean staticVersion=isConstrained() && ManipulatorStatic.KEYS_STATIC.contains(keyCode);
		if (!staticVersion && !super.handleKeyCode(keyCode) && !super.handleKey(e)) {
			return false;
		}
		return true;
	}
	

	/***********************************************************************************************************************************************************************************************************************************************************
	 * Mouse event
	 **********************************************************************************************************************************************************************************************************************************************************/

	/***
	 * Compute the matrix produced by the mouse: a rotation when constrained, otherwise a rotation around the pivot, a pan or a stationary rotation.
	 * 
	 * @param secondsElapsed
	 * @return the matrix, or null when no mouse action applies
	 */
	@Nullable
	protected final Mat4d getMouseRotation(double secondsElapsed) {
	  // Constrained rotation is measured against the rotation at press time, with a speed that is
	  // not scaled by elapsed time.
	  if (isConstrained()) {
	    if (!isEngagedRotation()) {
	      return null;
	    }
	    double speedRotation = computeSpeed(speedRotation(m_panel));
	    return ManipulatorStatic.calcMatrixMouse(m_canvas, m_mouseState, getRotationWhenPressed(), speedRotation);
	  }
	  return calcMatrixWithPoint(secondsElapsed, m_transformWhenPressed);
	}

	/**
	 * Handles rotation, pivot/pick+rotation, panning & direction changes.
	 * 
	 * @param transformationWhenPressed the transformation at the time where the button was down.
	 * @return the new matrix, or null when no mouse action applies
	 */
	@Nullable
	private Mat4d calcMatrixWithPoint(double secondsElapsed, Mat4d transformationWhenPressed) {
		// When several bindings are engaged, rotation wins over pan and pan wins over stationary
		// rotation.
		boolean isRotate = isEngagedRotation();
		boolean isPan = isEngaged(BIND_MOUSE_PAN_3D);
		boolean isAzimuthMovement = isEngaged(BIND_MOUSE_STATION_ROTATE_3D);

		if (isRotate) {
			RvConfiguration.MouseRotationType antRotPOVS = ManipulatorStatic.getModePOVS();
			Vector2d deltaAngle = ManipulatorStatic.calcDeltaAngle(m_canvas, m_mouseState, antRotPOVS);
			if (deltaAngle == null) {
				return null;
			}
			

			// The pivot is the panel center as a 3D point, for the plain binding and the pick
			// binding alike.
			return rotateAboutPivot(secondsElapsed, transformationWhenPressed, antRotPOVS, deltaAngle, m_panel.getCenter().toPoint3d());
		}
		if (isPan) {
			Vector2d deltaPX = m_mouseState.getDelta();
			return strafe(secondsElapsed, transformationWhenPressed, deltaPX);
		}
		if (isAzimuthMovement) {
			return rotateStationary(secondsElapsed);
		}

		return null;
	}


	private boolean isEngagedRotation() {
	  return isEngaged(BIND_MOUSE_PIVOT_ROTATE_3D) || isEngaged(BIND_MOUSE_PICK_PIVOT_ROTATE_3D);
	}

	private Mat4d rotateAboutPivot(double secondsElapsed, Mat4d transformationWhenPressed, RvConfiguration.MouseRotationType antRotPOVS, Vector2d deltaAngle, Point3d ptPivot) {
		double speed;
		Mat4d refLookAt;
		// MANUAL applies the raw speed to the press-time matrix, giving a total offset since the
		// press. Other modes are rate based: the current look-at turns by computeSpeed times
		// seconds each frame, so a computeSpeed result of 5 over 0.02 s scales deltaAngle by 0.1.
		if (antRotPOVS == RvConfiguration.MouseRotationType.MANUAL) {
			speed = speedRotation(m_panel);
			refLookAt = transformationWhenPressed;
		} else {
			speed = computeSpeed(speedRotation(m_panel));
			refLookAt = m_canvas.getLookAtInCommonSystem();
			speed = speed * secondsElapsed;
		}
		deltaAngle.scale(speed);
		return RvCanvas3D.rotateLookatAround(refLookAt, deltaAngle, ptPivot);
	}

	@SuppressWarnings("unused")
  private Mat4d strafe(double secondsElapsed, Mat4d transformationWhenPressed, Vector2d deltaPX) {
		// A pixel spans fieldOfView / pixelWidth, and tan of that times the target distance gives
		// its world size. Example: 1.0 over 1000 px gives 0.001, and at distance 50 a pixel covers
		// about 0.05, so a 20 px drag pans about 1.0.
		double distance = m_canvas.distVisee();
		double pixelAngle = m_canvas.fieldOfView() / m_canvas.getPixelWidth();
		double sizeOfPixelAtThisDistance = Math.tan(pixelAngle) * distance;
		Vector2d deltaMeters = RvUtilGeom.scale(deltaPX, sizeOfPixelAtThisDistance);
		// The pan is applied to the matrix captured at press time, not to the current look-at.
		Mat4d refLookAt= transformationWhenPressed;

		return RvCanvas3D.translateLookAt(refLookAt, deltaMeters.xf(), deltaMeters.yf(), false); // we want to translate with respect to the eye's reference frame
	}

	/**
	 * The eye stays at its current position and only the orientation changes. With no mouse
	 * rotation, the current orientation is kept at the eye.
	 */
	private Mat4d rotateStationary(double secondsElapsed) {
		// Rate based, so speed is scaled by elapsed seconds, unlike the constrained rotation in
		// getMouseRotation.
		double speedRotation = computeSpeed(speedRotation(m_panel)) * secondsElapsed;
		Mat4d rotate = ManipulatorStatic.calcMatrixMouse(m_canvas, m_mouseState, getRotationWhenPressed(), speedRotation);
		Point3d eye = m_panel.getEyePosition();
		Mat4d translate = RvMatrixTransformation.createIdentityMatrix();
		translate.setTranslation(eye.toVector3d());
		if (rotate != null) {
			return RvMatrixTransformation.prod(translate, rotate);
		} else {
			return RvMatrixTransformation.prod(translate, RvMatrixTransformation.getRotationMatrix4(m_canvas.getLookAtInCommonSystem()));
		}
	}

	@Override
	protected boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent e) {
    	// Reacts whenever any of the four 3D bindings is engaged, whichever button produced e.
    	return isEngaged(BIND_MOUSE_PIVOT_ROTATE_3D)
    			|| isEngaged(BIND_MOUSE_PICK_PIVOT_ROTATE_3D)
    			|| isEngaged(BIND_MOUSE_STATION_ROTATE_3D)
    			|| isEngaged(BIND_MOUSE_PAN_3D);
	}


	/**
	 * Casting truncates toward zero, so the default 5.0 reads as 5. setSpeed3D stores whole
	 * numbers, so a set followed by a get returns the same value.
	 */
	public static int getSpeed3D() {
		return (int) s_speedRotation3D;
	}

	public static void setSpeed3D(int valInt) {
		s_speedRotation3D = valInt;
	}

}

/*
 * Rotates the camera in place around its current eye position, from a left-button mouse drag or
 * the arrow keys. On each frame, calculateNewLookatMatrix reads the eye from the canvas and builds
 * a translation to it. It multiplies that translation by a rotation from the mouse path when the
 * rotate binding is engaged and yields one, and otherwise from the arrow keys. The rotation mode,
 * the POV speed and the linear speed are static, so every instance shares them and the static
 * setters change them. handleKey also turns Ctrl with the plus, zero and minus keys into graphical
 * settings updates.
 */
package view.gen;

import input.InputBinding;
import input.MouseGesture;

import java.awt.event.KeyEvent;
import java.util.Optional;
import java.util.TreeSet;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import view.pov.RvPanelPointOfView;

public class ManipulatorStatic extends view.gen.CameraManipulator {
    /**
     * Base keyboard turn rate, multiplied by speedRotation(m_panel) before computeSpeed and the
     * elapsed time are applied.
     */
    private static final double DEGREES_PER_SECOND_KEYBOARD = 10;
    static final double POLE_LIMIT_DEGREES = 5;
    /**
     * The arrow keys plus Shift and Ctrl. The constructor registers them, and handleKey consumes
     * them so they never reach the superclass.
     */
    static final java.util.Set<java.lang.Integer> KEYS_STATIC = createKeys();

    /**
     * Scale for smooth mouse drags in getMoveDeltaAuto. With a field of view of 60 and a canvas
     * 1200 pixels wide, speed = 100 * 60 / 1200 = 5, so a 10-pixel drag becomes a delta of 50.
     */
    private static final double RATIO = 100.0;

    /**
     * setSpeedPOV takes an int, so values set through it are whole numbers.
     */
    static double s_speedRotationPOV = 5;

    /**
     * Shared by all instances. calcMatrixMouse reads it on each call, so a change from setModePOVS
     * applies from the next frame.
     */
    private static util.config.RvConfiguration.MouseRotationType s_rotationModePOVS
            = util.config.RvConfiguration.MouseRotationType.SMOOTH;

    static double s_fLinearSpeed3D = 0.5;

    /**
     * Engaged by the left button. It is the only binding that getBindings reports.
     */
    @rv3D.NotNull
    public static final InputBinding BIND_MOUSE_ROTATE_360 = new InputBinding(
            "BIND_MOUSE_PAN_360",
            new util.RvTranslation("panelBindings.viewRotateStationary"),
            new MouseGesture(java.awt.event.MouseEvent.BUTTON1_DOWN_MASK));

    /**
     * A TreeSet keeps the key codes sorted, and contains checks on it are by value.
     */
    static java.util.Set<java.lang.Integer> createKeys() {
        return new TreeSet<>(util.gen.RvUtil.listOf(
                        java.awt.event.KeyEvent.VK_DOWN,
                        java.awt.event.KeyEvent.VK_LEFT,
                        java.awt.event.KeyEvent.VK_RIGHT,
                        java.awt.event.KeyEvent.VK_UP,
                        java.awt.event.KeyEvent.VK_SHIFT,
                        java.awt.event.KeyEvent.VK_CONTROL
                ));

    }


    public static java.util.List<InputBinding> getBindings(){
        return util.gen.RvUtil.listOf(
            ManipulatorStatic.BIND_MOUSE_ROTATE_360
        );
    }

    @rv3D.NotNull
    public static util.RvTranslation getCaption(){
        return new util.RvTranslation("MySurvey_Core.ttc.view360");
    }


    public ManipulatorStatic(RvPanelPointOfView panel) {
        super(panel);

        for (int keyCode : KEYS_STATIC) {
            addAbsoluteMove(keyCode, null);
        }
    }

    /**
     * Rotates the view around the current eye position, driven by the mouse or the arrow keys.
     *
     * @param currentLookAt
     *        Current LookAt matrix.
     * @return new lookat, or return null to indicate no change.
     */
    @Override
    protected Matrices.Mat4d calculateNewLookatMatrix(Matrices.Mat4d currentLookAt, double secondsElapsed) {
        Points.Point3d eye = new Points.Point3d();
        m_canvas.getLookAtParameters(null, eye, null, null);
        // The eye stays fixed: the translation part is the current eye position
        Matrices.Mat4d translate = util.geom.RvMatrixTransformation.createIdentityMatrix();
        translate.setTranslation(eye.toVector3d());

        // Used only on the mouse path; the keyboard path computes its own rate below.
        final double degreesToMove = computeSpeed(speedRotation(m_panel)) * secondsElapsed;

        // The mouse takes priority. If calcMatrixMouse returns null, control falls through to the
        // keyboard keys.
        if (isEngaged(BIND_MOUSE_ROTATE_360)) {

            tuples.Matrices.Mat4d rotate = calcMatrixMouse(m_canvas, m_mouseState, getRotationWhenPressed(), degreesToMove);
            if (rotate != null) {
                // The rotation is applied first and the result is then placed at the eye, so the
                // eye position does not move.
                return util.geom.RvMatrixTransformation.prod(translate, rotate);
            }
        }

        double speedDegrees = DEGREES_PER_SECOND_KEYBOARD * speedRotation(m_panel);
        double speed = computeSpeed(speedDegrees) * secondsElapsed;

        // Opposite keys cancel: UP with DOWN leaves y at 0. LEFT adds to x and RIGHT subtracts
        // from it.
        Vectors.Vector2d kbdRotation = new Vectors.Vector2d(0.0, 0.0);

        if (m_keyState.isAnyKeyDown(KeyEvent.VK_DOWN)) {
            kbdRotation.y -= 1.0;
        }
        if (m_keyState.isAnyKeyDown(KeyEvent.VK_UP)) {
            kbdRotation.y += 1.0;
        }
        if (m_keyState.isAnyKeyDown(KeyEvent.VK_LEFT)) {
            kbdRotation.x += 1.0;
        }
        if (m_keyState.isAnyKeyDown(KeyEvent.VK_RIGHT)) {
            kbdRotation.x -= 1.0;
        }
        // The key direction's length is set to this frame's angle in radians. When setLength
        // reports false, the method returns null, meaning no change.
        if (kbdRotation.setLength(util.geom.RvUtilGeom.deg2rad(speed))) {
            // Only the rotation part of the current look-at is kept, over an identity, so the turn
            // happens about the origin before translate moves it to the eye.
            Matrices.Mat4d lookAt = util.geom.RvMatrixTransformation.copyRotation(util.geom.RvMatrixTransformation.createIdentityMatrix(), m_canvas.getLookAtInCommonSystem());

            Matrices.Mat4d rotate = calcRotated(lookAt, kbdRotation);

            return util.geom.RvMatrixTransformation.prod(translate, rotate);
        }
        return null;
    }

    /**
     * Computes the rotation matrix resulting from the mouse, using the smooth or the manual rotation model.
     * @param mouseState : current mouse state, from which the mouse delta is computed.
     * @param degreesToMove : rotation amount applied in smooth mode.
     * @return null if no delta angle could be computed.
     */
    @rv3D.Nullable
    static Matrices.Mat4d calcMatrixMouse(RvCanvas3D canvas, MouseState mouseState, Matrices.Mat4d rotationWhenPressed, double degreesToMove) {
        // Read once so that calcDeltaAngle and the branch below see the same mode, even if
        // setModePOVS runs during the call.
        final util.config.RvConfiguration.MouseRotationType rotationType = s_rotationModePOVS;

        Vectors.Vector2d deltaAngle = calcDeltaAngle(canvas, mouseState, rotationType);
        if (deltaAngle == null) {
            return null;
        }

        final tuples.Matrices.Mat4d referenceRotation;
        // In smooth mode, the delta is scaled by this frame's degrees and applied to the current
        // orientation, so the view keeps turning while the drag is held. In manual mode, the
        // unscaled delta is applied to the orientation saved at the press, so the view follows the
        // cursor.
        if (rotationType == util.config.RvConfiguration.MouseRotationType.SMOOTH) {
            deltaAngle.scale(degreesToMove);
            referenceRotation = util.geom.RvMatrixTransformation.copyRotation(util.geom.RvMatrixTransformation.createIdentityMatrix(), canvas.getLookAtInCommonSystem());
        } else {
            referenceRotation = rotationWhenPressed;
        }
        Matrices.Mat4d mat4 = calcRotated(referenceRotation, deltaAngle);

        return mat4;
    }

    static Vectors.Vector2d calcDeltaAngle(RvCanvas3D canvas, MouseState mouseState, util.config.RvConfiguration.MouseRotationType rotationType) {
        Vectors.Vector2d deltaAngle = null;
        // There is no default branch, so any mode not listed returns null, which calcMatrixMouse
        // treats as no rotation.
        switch (rotationType) {
            case SMOOTH:
                Vectors.Vector2d deltaAuto = getMoveDeltaAuto(mouseState, canvas);
                deltaAngle = CameraManipulator.calcDeltaAngle(canvas, deltaAuto);
                break;
            case MANUAL:
                deltaAngle = CameraManipulator.calcDeltaAngle(canvas, mouseState.getDelta());
                break;
        }
        return deltaAngle;
    }

    @Override
    protected boolean handleKey(java.awt.event.KeyEvent e) {
        final boolean isAlt = e.isAltDown();
        final boolean isCtrl = e.isControlDown();
        // Ctrl with = or numpad + increases the settings, Ctrl with 0 reinitialises them, and Ctrl
        // with 6 or numpad − decreases them. Alt is passed through to the update. Without Ctrl,
        // control continues below.
        switch (e.getKeyCode()) {
            case KeyEvent.VK_EQUALS:
            case KeyEvent.VK_ADD:
                if (isCtrl) {
                    updateGraphicalSettings(false, true, isAlt);
                    return true;
                }
                break;

            case KeyEvent.VK_0:
            case KeyEvent.VK_NUMPAD0:
                if (isCtrl) {
                    updateGraphicalSettings(true, false, isAlt);
                    return true;
                }
                break;

            case KeyEvent.VK_6:
            case KeyEvent.VK_SUBTRACT:
                if (isCtrl) {
                    updateGraphicalSettings(false, false, isAlt);
                    return true;
                }
        }

        // Keys in KEYS_STATIC return true without calling super. Any other key returns whatever
        // super.handleKey reports.
        if (KEYS_STATIC.contains(e.getKeyCode())) {
        } else if (!super.handleKey(e)) {
            return false;
        }

        return true;
    }


    /**
     * Uses no instance state; it only builds one SettingsUpdate and applies it.
     */
    public void updateGraphicalSettings(boolean isReinit, boolean isPlus, boolean isAlt) {
        settings.RvGraphicalSettings.SettingsUpdate up = new settings.RvGraphicalSettings.SettingsUpdate(isReinit, isPlus, isAlt);

        up.apply();
    }

    @rv3D.NotNull
    static Vectors.Vector2d getMoveDeltaAuto(MouseState mouseState, RvCanvas3D canvas) {
        Optional<Points.Point2d> whenDown = mouseState.mousePosWhenDown;
        Points.Point2d mousePos = mouseState.mousePos;
        // When there is no press position or the current position is unknown, a zero vector is
        // returned, never null.
        if (whenDown.isPresent() && mousePos != null) {
            Points.Point2d pointWhenDown = whenDown.get();
            int w = canvas.getWidth();
            float fov = (float) canvas.fieldOfView();
            double speed = RATIO * fov / w;
            Vectors.Vector2d delta = util.geom.RvUtilGeom.soustrait(mousePos, pointWhenDown);
            delta.scale(speed);
            return delta;
        }
        return new Vectors.Vector2d(0.0, 0.0);
    }


    public static void setModePOVS(util.config.RvConfiguration.MouseRotationType mode) {
        s_rotationModePOVS = mode;
    }

    public static util.config.RvConfiguration.MouseRotationType getModePOVS() {
        return s_rotationModePOVS;
    }

    /**
     * The int is widened to double on assignment.
     */
    public static void setSpeedPOV(int valInt) {
        s_speedRotationPOV = valInt;
    }

    public static double getSpeedPOV() {
        return s_speedRotationPOV;
    }
    public static void setLinearSpeed3D(double val) {
        ManipulatorStatic.s_fLinearSpeed3D = val;
    }

    public static double getLinearSpeed3D() {
        return ManipulatorStatic.s_fLinearSpeed3D;
    }

    /**
     * The event itself is ignored. Only whether the rotate binding is engaged matters.
     */
    @Override
    protected boolean isButtonReactive(RvPanelActionHelper.RvPanelMouseEvent e) {
        return isEngaged(BIND_MOUSE_ROTATE_360);
    }
}

/*
 * Tracks which of three mouse buttons are held, the current pointer position and the position at
 * the last press, all from panel mouse events. updateWith stores the position on every event, sets
 * the button flags on press and release, records the press position, and clears it once all
 * buttons are up. isEngaged matches a mouse gesture against the exact set of held buttons.
 * getDelta gives the offset from the press to the current position.
 */
package view.gen;

import input.IGesture;
import input.MouseGesture;

import java.util.Optional;

import tuples.Points;
import tuples.Vectors;

public class MouseState {
    /**
     * Each flag is set by a press or release involving that button, and reset clears all three.
     */
    private boolean lmbIsDown;
    private boolean mmbIsDown;
    private boolean rmbIsDown;

    // Position of the mouse when a button was pressed; empty when no button is down.
    @rv3D.NotNull java.util.Optional<Points.Point2d> mousePosWhenDown = Optional.empty();
    // Current position of the mouse.
    @rv3D.Nullable Points.Point2d mousePos = null;

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("\n lmbIsDown : ");
        builder.append(lmbIsDown);
        builder.append("\n mmbIsDown : ");
        builder.append(mmbIsDown);
        builder.append("\n rmbIsDown : ");
        builder.append(rmbIsDown);
        builder.append("\n mousePos : ");
        if (mousePos != null) {
            builder.append(mousePos);
        } else {
            builder.append("null");
        }
        builder.append("\n mousePosWhenDown : ");
        builder.append(mousePosWhenDown.toString());
        return builder.toString();
    }

    public void handle(RvPanelEvent e) {
        switch (e.getType()) {
            case EVT_TYPE_MOUSE_ENTER:
            case EVT_TYPE_MOUSE_LEAVE:
                // While a button is held, the last position is kept, so a drag that leaves the
                // panel still has a position.
                if (!anyMouseButtonDown()) {
                    mousePos = null;
                }
                break;
        }
    }

    protected boolean anyMouseButtonDown() {
        return lmbIsDown || mmbIsDown || rmbIsDown;
    }

    protected boolean isEngaged(IGesture gesture) {
        // Gestures other than MouseGesture are never engaged.
        if (gesture instanceof MouseGesture) {
            MouseGesture mg = (MouseGesture) gesture;

            return isEngaged(mg);
        }

        return false;
    }

    private boolean isEngaged(MouseGesture mg) {
        // Requires an exact match: a left-only gesture is not engaged while the right button is
        // also held.
        if (lmbIsDown != mg.isMouseButtonDown(1)) {
            return false;
        } else if (mmbIsDown != mg.isMouseButtonDown(2)) {
            return false;
        } else return rmbIsDown == mg.isMouseButtonDown(3);
    }

    public void updateWith(RvPanelActionHelper.RvPanelMouseEvent e) {
        mousePos = new Points.Point2d(e.mouseX, e.mouseY);

        switch (e.eventType) {
            case MOUSE_PRESSED:
                updateMouseButtons(e, true);
                // A second press while a button is already held overwrites the earlier press
                // position.
                mousePosWhenDown = Optional.of(mousePos);
                break;
            case MOUSE_RELEASED:
                updateMouseButtons(e, false);
                if (!anyMouseButtonDown()) {
                    mousePosWhenDown = Optional.empty();
                }
                break;
            // reset clears only the button flags, so mousePosWhenDown stays as it was until the
            // next press or full release.
            case MOUSE_MOVED:
                // A move comes with no button held: a release that never came holds none.
                reset();
                break;
        }
    }

    private void updateMouseButtons(RvPanelActionHelper.RvPanelMouseEvent e, boolean bTrueForDown) {
        // One event may involve several buttons, and each one involved is set.
        if (e.isMMBInvolved()) {
            mmbIsDown = bTrueForDown;
        }
        if (e.isRMBInvolved()) {
            rmbIsDown = bTrueForDown;
        }
        if (e.isLMBInvolved()) {
            lmbIsDown = bTrueForDown;
        }
    }

    public void reset() {
        lmbIsDown = false;
        mmbIsDown = false;
        rmbIsDown = false;
    }

    /**
     * @return NULL if no press position is known or mousePos unknown.
     */
    Vectors.Vector2d getDelta() {
        Optional<Points.Point2d> whenDown = mousePosWhenDown;
        Points.Point2d pos = mousePos;
        // Returns null unless both the press position and the current position are known.
        if (whenDown.isPresent()) {
            if (pos != null)
                return util.geom.RvUtilGeom.soustrait(pos, whenDown.get());
        }
        return null;
    }

    public Points.Point2i mousePosI() {
        if (mousePos != null) {
            // The casts truncate toward zero: (12.7, -3.2) becomes (12, -3). The method returns
            // null while the position is unknown.
            return new Points.Point2i((int) mousePos.x, (int) mousePos.y);
        }
        return null;
    }
}

/*
 * Tracks which key codes are held, one BitSet bit per code, set and cleared from KEY_PRESSED and
 * KEY_RELEASED events in consumeKeyEvent and queried singly or in groups. The copy constructor and
 * resetStates(model) replace the whole set with another manager's bits. isEngaged checks whether a
 * mouse gesture's modifier flags match the held Ctrl, Alt, Shift, AltGr and Meta keys.
 */
package view.gen;

import input.IGesture;
import input.MouseGesture;

import java.awt.event.KeyEvent;
import java.util.BitSet;

import rv3D.Nullable;

public class KeyStateManager implements IEventConsumer{

  private final BitSet keysDown;

  {
    keysDown = new BitSet(403);
  }

  public boolean isKeyDown(int index) {
    return keysDown.get(index);
  }



  /**
   * A null array gives false, and a call with no arguments asks whether any key at all is held.
   * Otherwise null entries are skipped.
   */
  public boolean isAnyKeyDown(@Nullable Integer... indices) {
    if (indices == null)
      return false;
    if (indices.length == 0)
      return keysDown.cardinality() > 0;
    for (Integer index : indices) {
      if (index != null && isKeyDown(index))
        return true;

    }
    return false;
  }

  /**
   * Every listed key must be held, and a null element gives false. A call with no arguments
   * returns true because the loop never runs.
   */
  public boolean areKeysDown(@Nullable Integer... indices) {
    if (indices == null)
      return false;
    for (Integer index : indices) {
      if (index == null || !isKeyDown(index))
        return false;
    }
    return true;
  }

  final public void resetStates() {
    resetStates(null);
  }

  /**
   * Clears first and then ORs in the model's bits, so the result is an exact copy of model, or
   * empty when model is null.
   */
  final public void resetStates(KeyStateManager model) {
    keysDown.clear();
    if (model != null)
      keysDown.or(model.keysDown);
  }

  public KeyStateManager(final KeyStateManager model) {
    this();
    resetStates(model);
  }

  public KeyStateManager() {
  }

  /**
   * Event IDs other than press and release, such as KEY_TYPED, leave the state unchanged. Returns
   * false in every case.
   */
  public boolean consumeKeyEvent(KeyEvent e) {
    int code = e.getKeyCode();
    switch (e.getID()) {
      case KeyEvent.KEY_PRESSED:
        setKeyDown(code, true);
        break;
      case KeyEvent.KEY_RELEASED:
        setKeyDown(code, false);
        break;
    }
    return false;
  }

  @Override
  public String toString() {
    return "keys down : " + keysDown;
  }

  /**
   * Returns true only when the stored bit changes, so a repeated KEY_PRESSED for a key already
   * held returns false.
   */
  synchronized boolean setKeyDown(int index, boolean bDown) {
    if (isKeyDown(index) == bDown)
      return false;
    keysDown.set(index, bDown);
    return true;
  }

  protected boolean isEngaged(IGesture g) {
    if (g instanceof MouseGesture mg)
      return isEngaged(mg);
    return false;
  }

  private boolean isEngaged(final MouseGesture gesture) {
    // Each of the five modifiers must be held exactly when the gesture asks for it, so holding an
    // extra modifier also gives false.
    if ((gesture.isControlDown() == isKeyDown(KeyEvent.VK_CONTROL)) && (gesture.isAltDown() == isKeyDown(KeyEvent.VK_ALT)) && (gesture.isShiftDown() == isKeyDown(KeyEvent.VK_SHIFT))
        && (gesture.isAltGraphDown() == isKeyDown(KeyEvent.VK_ALT_GRAPH)) && (gesture.isMetaDown() == isKeyDown(KeyEvent.VK_META))) {
      return true;
    }
    return false;
  }
}

package input;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An input gesture: a combination of modifier keys (and buttons) that triggers a binding.
 * write and parse are symmetrical, the written form is the identity of a gesture.
 */
public interface IGesture
{
	/** @return the textual form of the gesture, read back by {@link #parse(String)} */
	String write();

	/** Replaces the state of the gesture by the one written in s; false when nothing was recognised. */
	boolean parse(String s);

	/** Sets all buttons and keys to not pressed. */
	void resetStates();

	boolean isAnyModifierKeyDown();

	void setShiftButtonDown(boolean bDown);

	void setCtrlButtonDown(boolean bDown);

	void setMetaButtonDown(boolean bDown);

	void setAltButtonDown(boolean bDown);

	void setAltGraphButtonDown(boolean bDown);

	boolean isShiftDown();

	boolean isControlDown();

	boolean isMetaDown();

	boolean isAltDown();

	boolean isAltGraphDown();

	/**
	 * @return true when two gestures of the list have the same written form
	 */
	static boolean hasDuplicates(List<IGesture> gestures)
	{
		Set<String> written = new HashSet<>();
		for (IGesture g : gestures)
		{
			if (!written.add(g.getClass().getName() + ":" + g.write()))
			{
				return true;
			}
		}
		return false;
	}
}

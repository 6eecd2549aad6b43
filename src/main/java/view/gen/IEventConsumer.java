package view.gen;

import java.awt.event.KeyEvent;

/**
 * Receives the key and mouse events of the application before the panels do; a consumer that
 * returns true keeps the event from going further.
 */
public interface IEventConsumer {

	default boolean consumeKeyEvent(KeyEvent e) {
		return false;
	}

	default boolean consumeMouseEvent(RvPanelActionHelper.RvPanelMouseEvent e) {
		return false;
	}

	/** Whether another consumer may take the focus from this one. */
	default boolean allowStealFocus() {
		return true;
	}
}

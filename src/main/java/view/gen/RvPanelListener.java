package view.gen;

import java.util.EventListener;

/**
 * Listens to the events that a panel dispatches (open, close, mouse, pick, field of view...).
 */
public interface RvPanelListener extends EventListener {

	void panelEventHappened(RvPanelEvent e);
}

package view.gen;

/**
 * Listens to the events that a panel dispatches (open, close, mouse, pick, field of view...).
 */
public interface RvPanelListener {

	void panelEventHappened(RvPanelEvent e);
}

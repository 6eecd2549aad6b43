package view.gen;

/**
 * A panel on which actions can be carried out, and which is redrawn after them.
 */
public interface IRvActionnablePanel {

	void forcePanelToRedraw();
}

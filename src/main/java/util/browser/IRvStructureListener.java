package util.browser;

import java.awt.event.KeyListener;

import app.RvEvent;
import app.RvGenericEvent;

/**
 * Listener of an {@link IRvStructure}: told of the changes of its entries and of its structure, and of the keys
 * typed while it has the focus.
 */
public interface IRvStructureListener extends KeyListener {

	/** Set while the listener itself triggers a change, so that it ignores the events of that change */
	void setActionInitiator(boolean val);

	boolean isActionInitiator();

	/** An entry of the structure changed */
	void entryModified(RvGenericEvent e);

	/** The structure itself changed (entries added, removed, moved) */
	void structureModified(RvEvent e);

	/** The view of the structure must be refreshed */
	void needsRepaint(RvGenericEvent e);
}

package clash;

import java.util.EventListener;

/**
 * Listener of the clash structure shown in the browser.
 */
public interface IRvClashStructureListener extends EventListener
{
	public void structureModified(RvClashStructureEvent e);
}

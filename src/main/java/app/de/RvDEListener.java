/*
 * Listener interface with a single callback that receives an event carrying a data element.
 */
package app.de;

import java.util.EventListener;

public interface RvDEListener extends EventListener
{
	/**
	 * The data element concerned is available through e.de().
	 */
	public void activeGroupModified(RvDEEvent e);
}

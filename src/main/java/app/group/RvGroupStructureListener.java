/*
 * Receives the group events that RvGroupStructure.fireEvent hands to the current project manager's
 * listeners.
 */
package app.group;

import java.util.EventListener;

public interface RvGroupStructureListener extends EventListener
{
	/**
	 * An exception thrown here is logged, and the other listeners still get the event.
	 */
	public void onEventGroup(RvGroupStructureEvent e);
}

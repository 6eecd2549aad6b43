package lorranix;

import app.RvGenericEvent;

import java.util.EventListener;

/**
 * Listener of the volumes (region containers) of a volume list manager. The event holds the
 * containers under "LIST" and the operation under "OP".
 */
public interface IRvLorraNixListener extends EventListener
{
	public void volumesAdded(RvGenericEvent e);

	public void volumesModified(RvGenericEvent e);

	public void volumesRemoved(RvGenericEvent e);
}

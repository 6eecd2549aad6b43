package clash;

import java.util.EventListener;

/**
 * Listener of the clash manager's registered elements.
 */
public interface IRvClashListener extends EventListener
{
	public void clashElementAdded(RvClashEvent e);

	public void clashElementRemoved(RvClashEvent e);

	public void clashElementStatusChanged(RvClashEvent e);
}

package demolition;

import app.RvGenericEvent;

import lorranix.IRvLorraNixListener;

/**
 * Listener of the demolition campaigns and of their volumes. Campaign events hold the campaigns
 * under "LIST"; the active campaign change holds its index under "CAMP ID".
 */
public interface IRvDemoCampaignListener extends IRvLorraNixListener
{
	public void campaignsAdded(RvGenericEvent e);

	public void campaignsModified(RvGenericEvent e);

	public void campaignsRemoved(RvGenericEvent e);

	public void changedActiveCampaign(RvGenericEvent e);
}

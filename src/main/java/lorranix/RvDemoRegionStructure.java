package lorranix;

import algo.IRvRegion;

import app.RvGenericEvent;

import demolition.IRvDemoCampaignListener;
import demolition.RvDemoManager;

import java.util.List;

/**
 * The regions of every demolition campaign, as a structure: one node a region, one column a
 * campaign. Its browsers are told of the volume and campaign events.
 */
public class RvDemoRegionStructure extends RvRegionStructure implements IRvDemoCampaignListener
{
	public RvDemoRegionStructure(RvDemoManager manager)
	{
		super(manager);
		manager.addListener(RvDemoRegionStructure.class, this);
	}

	@Override
	protected List<IRvRegion> regions()
	{
		return getManager().getRegionList();
	}

	@Override
	protected RvRegionStructureNode createNode(IRvRegion region)
	{
		return new RvDemoRegionStructureNode(this, region);
	}

	@Override
	public void campaignsAdded(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}

	@Override
	public void campaignsModified(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}

	@Override
	public void campaignsRemoved(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}

	@Override
	public void changedActiveCampaign(RvGenericEvent e)
	{
		fireNeedsRepaint(e);
	}
}

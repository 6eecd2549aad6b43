package lorranix;

import algo.IRvRegion;

import demolition.DemoContainer;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import event.RvContextMenuEvent;

import java.util.List;
import java.util.function.Function;

import rv3D.NotNull;
import rv3D.Reflect;

import util.components.popup.IRvMenuItem;

import view.pov.IRvMenuProvider;

/**
 * Node of a region in the demolition structure: one state column per campaign.
 */
public class RvDemoRegionStructureNode extends RvRegionStructureNode
{
	@NotNull
	protected static Function<RvContextMenuEvent, List<IRvMenuItem>> s_contextCB = IRvMenuProvider.defaultCallback();

	/**
	 * Static: replacing the callback affects every region node, existing or new.
	 */
	public static void setCallBack(@NotNull Function<RvContextMenuEvent, List<IRvMenuItem>> callback) { s_contextCB = callback; }

	@Override
	@NotNull
	public Function<RvContextMenuEvent, List<IRvMenuItem>> getCallBack() { return s_contextCB; }

	public RvDemoRegionStructureNode(RvDemoRegionStructure structure, IRvRegion region)
	{
		super(structure, region);
	}

	/**
	 * @param sCampIndex index of the campaign, as text ("0", "1"...)
	 * @return the name of the region's status in that campaign, "" without such a campaign
	 */
	@Override
	@Reflect
	public Object getState(String sCampIndex)
	{
		int iCamp;
		try
		{
			iCamp = Integer.parseInt(sCampIndex.trim());
		}
		catch (NumberFormatException e)
		{
			return "";
		}
		RvDemoCampaign camp = RvDemoManager.getInstance().getCampaign(iCamp);
		if (camp == null)
			return "";
		DemoContainer cont = camp.findContainer(getRegion());
		return (cont == null ? RvDemoManager.DEMO_STATUS.NONE : cont.getStatus()).getName();
	}
}

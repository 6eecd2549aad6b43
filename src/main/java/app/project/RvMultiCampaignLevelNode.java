package app.project;

import app.site.RvSiteStructureNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A level of a set of campaigns: the level of that name in each loaded campaign of the set.
 */
public class RvMultiCampaignLevelNode extends RvMultiCampaignNode
{
	private final String m_levelName;

	public RvMultiCampaignLevelNode(RvMultiCampaign multiCampaign, String levelName)
	{
		super(multiCampaign);
		m_levelName = levelName;
	}

	/** the loaded campaigns that have the level */
	@Override
	protected List<RvProject> getCampaigns()
	{
		List<RvProject> campaigns = new ArrayList<>();
		for (RvProject campaign : super.getCampaigns())
		{
			if (campaign.isLoaded() && getLevelNode(campaign) != null)
			{
				campaigns.add(campaign);
			}
		}
		return campaigns;
	}

	/** the level in the first campaign that has it, or null */
	public RvSiteStructureNode getFirstSiteStructureNode()
	{
		List<RvProject> campaigns = getCampaigns();
		return campaigns.isEmpty() ? null : getLevelNode(campaigns.get(0));
	}

	private RvSiteStructureNode getLevelNode(RvProject campaign)
	{
		return campaign.getSiteStructure() != null ? campaign.getSiteStructure().getNodeByName(m_levelName) : null;
	}

	@Override
	public String contextDependentType()
	{
		return "MultiCampaignLevelNode";
	}
}

package app.project;

import app.site.RvSiteStructureNode;

/**
 * A level of one campaign, under the level of its set of campaigns.
 */
public class RvCampaignLevelNode
{
	private final RvSiteStructureNode m_siteStructureNode;

	public RvCampaignLevelNode(RvSiteStructureNode siteStructureNode)
	{
		m_siteStructureNode = siteStructureNode;
	}

	public RvSiteStructureNode getSiteStructureNode()
	{
		return m_siteStructureNode;
	}
}

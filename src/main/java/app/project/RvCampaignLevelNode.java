package app.project;

import app.site.RvSiteStructureNode;

import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

/**
 * A level of one campaign, under the level of its set of campaigns: shows the properties of the
 * campaign's site node.
 */
public class RvCampaignLevelNode implements IRvPropertyProvider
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

	@Override
	public String contextDependentType()
	{
		return "CampaignLevelNode";
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return m_siteStructureNode.getAllPropertiesStream();
	}

	@Override
	public Object getValue(IProperty prop)
	{
		return m_siteStructureNode.getValue(prop);
	}
}

package app.project;

import java.util.List;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

/**
 * A node of a set of campaigns in a tree: shows the campaigns of its set.
 */
public class RvMultiCampaignNode implements IRvPropertyProvider
{
	protected final RvMultiCampaign m_multiCampaign;

	public RvMultiCampaignNode(RvMultiCampaign multiCampaign)
	{
		m_multiCampaign = multiCampaign;
	}

	/** the campaigns the node shows */
	protected List<RvProject> getCampaigns()
	{
		return m_multiCampaign.getCampaigns();
	}

	@Override
	public String contextDependentType()
	{
		return "MultiCampaignNode";
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.of(RvMultiCampaign.MultiCampaignProperty.values());
	}

	@Override
	public Object getValue(IProperty prop)
	{
		if (prop == RvMultiCampaign.MultiCampaignProperty.CAMPAIGN_LIST)
		{
			return getCampaigns();
		}
		return IRvPropertyProvider.super.getValue(prop);
	}
}

package properties;

import app.project.RvMultiCampaign;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import util.RvTranslation;

/**
 * The property panel of a set of campaigns: the table of its campaigns, which loads them and
 * chooses the active one.
 */
public class PM_RvMultiCampaign extends PM_Base.NotElement {
	/**
	 * @return the columns of the table of the campaigns.
	 */
	protected List<IProperty> getColumnProps() {
		return new ArrayList<>(List.of(RvProject.ProjectProperty.IS_LOADED, RvProject.ProjectProperty.IS_ACTIVE, RvProject.ProjectProperty.COLOR,
			RvProject.ProjectProperty.DISPLAY_NAME));
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>();
		subs.add(new PM_TableFieldDescriptor(new RvTranslation("PM_RvMultiCampaign.ttc.CAMPAIGN_LIST"), RvMultiCampaign.MultiCampaignProperty.CAMPAIGN_LIST,
			provider, getColumnProps(), new RvConstraints.Mig()));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

package properties;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

/**
 * The property panel of a level of a set of campaigns: the table of the campaigns of the level,
 * which are loaded already.
 */
public class PM_RvMultiCampaignLevelNode extends PM_RvMultiCampaign {
	@Override
	protected List<IProperty> getColumnProps() {
		return new ArrayList<>(List.of(RvProject.ProjectProperty.IS_ACTIVE, RvProject.ProjectProperty.COLOR, RvProject.ProjectProperty.DISPLAY_NAME));
	}
}

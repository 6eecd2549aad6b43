package properties;

import app.site.RvSiteStructureNode;

import java.util.ArrayList;
import java.util.List;

import properties.IProperty.EditableState;

/**
 * The property panel of a level of the site: its altitudes, its plan and the two points that
 * place the plan.
 */
public class PM_RvSiteStructureNode extends PM_Base {
	/**
	 * A level is not drawn by itself: its name only.
	 */
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(final IRvPropertyProvider provider) {
		return getHeaderToggleFields(provider, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN,
			EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.ENABLED);
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvSiteStructureNode.ttc.", provider,
			RvSiteStructureNode.SiteStructureNodeProperty.DEFAULT_ALTITUDE,
			RvSiteStructureNode.SiteStructureNodeProperty.CURRENT_ALTITUDE,
			RvSiteStructureNode.SiteStructureNodeProperty.IS_ALTITUDE_COMPLIANT_WITH_COMMON_SYSTEM,
			RvSiteStructureNode.SiteStructureNodeProperty.IMAGE_PATH,
			RvSiteStructureNode.SiteStructureNodeProperty.MOTOR_COORD_ONE,
			RvSiteStructureNode.SiteStructureNodeProperty.PIXEL_COORD_ONE,
			RvSiteStructureNode.SiteStructureNodeProperty.MOTOR_COORD_TWO,
			RvSiteStructureNode.SiteStructureNodeProperty.PIXEL_COORD_TWO,
			RvSiteStructureNode.SiteStructureNodeProperty.RESTORE,
			RvSiteStructureNode.SiteStructureNodeProperty.APPLY));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

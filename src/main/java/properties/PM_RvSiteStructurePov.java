package properties;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import properties.IProperty.EditableState;

/**
 * The property panel of a station: its name, the button that shows it on the plan, and its
 * position.
 */
public class PM_RvSiteStructurePov extends PM_Base {
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(final IRvPropertyProvider provider) {
		return getHeaderToggleFields(provider, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN,
			EditableState.HIDDEN, EditableState.ENABLED, EditableState.HIDDEN, EditableState.ENABLED);
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvSiteStructurePov.ttc.", provider, RvDEItem.ItemProperty.CENTER));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

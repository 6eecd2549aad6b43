/*
 * Builds a trihedron's panel body: one field for the ROTATION property of RvDEItem, followed by
 * the fields of PM_RvDEItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import app.deitem.RvDEItem;

/**
 * The property panel of a trihedron: its axes.
 */
public class PM_RvTrihedronItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The rotation field is put first in an owned ArrayList, ahead of the base fields.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvTrihedronItem.ttc.", provider,
			RvDEItem.ItemProperty.ROTATION));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

/*
 * Builds a circle's panel body from its RADIUS and AREA fields, followed by the fields of
 * PM_RvDEItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvCircleItem;

/**
 * The property panel of a circle: its radius and area.
 */
public class PM_RvCircleItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// Copied into an ArrayList that this method owns, so the inherited fields can be appended
		// to it.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvCircleItem.ttc.", provider,
			RvCircleItem.CircleProperty.RADIUS,
			RvCircleItem.CircleProperty.AREA));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

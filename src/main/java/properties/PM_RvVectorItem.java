/*
 * Builds a vector's panel body: a MAGNITUDE field, followed by the fields of PM_RvPointBaseItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.points.RvVectorItem;

/**
 * The property panel of a vector: its magnitude.
 */
public class PM_RvVectorItem extends PM_RvPointBaseItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The magnitude field goes first in an owned ArrayList; the point-base fields are appended
		// after it.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvVectorItem.ttc.", provider,
			RvVectorItem.VectorProperty.MAGNITUDE));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

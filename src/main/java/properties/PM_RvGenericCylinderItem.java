/*
 * Builds a cylinder's panel body from its DIAMETER, RADIUS and HEIGHT fields, with the PM_RvDEItem
 * fields after them.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericCylinderItem;

/**
 * The property panel of a cylinder: its diameter, radius and height.
 */
public class PM_RvGenericCylinderItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The diameter and radius get a field each here. Any link between the two values is up to
		// the CylinderProperty code.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvGenericCylinderItem.ttc.", provider,
			RvGenericCylinderItem.CylinderProperty.DIAMETER,
			RvGenericCylinderItem.CylinderProperty.RADIUS,
			RvGenericCylinderItem.CylinderProperty.HEIGHT));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

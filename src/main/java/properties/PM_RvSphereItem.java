/*
 * Builds a sphere's panel body: a radius field, then AREA and VOLUME fields, followed by the
 * fields of PM_RvDEItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvSphereItem;

/**
 * The property panel of a sphere: its radius, area and volume.
 */
public class PM_RvSphereItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The radius comes from RvCircleItem.CircleProperty.RADIUS, while the area and volume come
		// from RvSphereItem.SphereProperty.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvSphereItem.ttc.", provider,
			RvCircleItem.CircleProperty.RADIUS,
			RvSphereItem.SphereProperty.AREA,
			RvSphereItem.SphereProperty.VOLUME));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

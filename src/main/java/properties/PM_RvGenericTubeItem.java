/*
 * Builds a tube's panel body from its DIAMETER and LENGTH fields, followed by the fields of
 * PM_RvDEItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericTubeItem;

/**
 * The property panel of a tube: its diameter and length.
 */
public class PM_RvGenericTubeItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The tube fields go into an owned ArrayList so the inherited fields can follow them.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvGenericTubeItem.ttc.", provider,
			RvGenericTubeItem.TubeProperty.DIAMETER,
			RvGenericTubeItem.TubeProperty.LENGTH));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

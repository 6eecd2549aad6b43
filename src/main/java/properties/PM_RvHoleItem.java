/*
 * Builds a hole's panel body from eight HoleProperty fields, followed by the fields of
 * PM_RvDEItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import orys.object.RvHoleItem;

/**
 * The property panel of a hole: the sizes of its front and back.
 */
public class PM_RvHoleItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The four _F properties are passed first and the four _B ones after. Each group runs in
		// the same order: diameter, width, depth, height.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvHoleItem.ttc.", provider,
			RvHoleItem.HoleProperty.DIAMETER_F,
			RvHoleItem.HoleProperty.WIDTH_F,
			RvHoleItem.HoleProperty.DEPTH_F,
			RvHoleItem.HoleProperty.HEIGHT_F,
			RvHoleItem.HoleProperty.DIAMETER_B,
			RvHoleItem.HoleProperty.WIDTH_B,
			RvHoleItem.HoleProperty.DEPTH_B,
			RvHoleItem.HoleProperty.HEIGHT_B));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

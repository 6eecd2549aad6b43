/*
 * Builds a pyramid's panel body from seven PyramidProperty fields, followed by the fields of
 * PM_RvDEItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvPyramidItem;

/**
 * The property panel of a pyramid: its bottom and top sizes, offsets and height.
 */
public class PM_RvPyramidItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The X and Y sizes of the bottom come first, then those of the top, the X and Y offsets
		// and the height. All are held in an owned ArrayList.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvPyramidItem.ttc.", provider,
			RvPyramidItem.PyramidProperty.X_BOTTOM,
			RvPyramidItem.PyramidProperty.Y_BOTTOM,
			RvPyramidItem.PyramidProperty.X_TOP,
			RvPyramidItem.PyramidProperty.Y_TOP,
			RvPyramidItem.PyramidProperty.X_OFFSET,
			RvPyramidItem.PyramidProperty.Y_OFFSET,
			RvPyramidItem.PyramidProperty.HEIGHT));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

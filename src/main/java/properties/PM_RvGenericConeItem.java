/*
 * Builds a cone's panel body from ten ConeProperty fields, followed by the fields of PM_RvDEItem.
 * The bottom and top diameters come first, then the X and Y offsets, the bottom and top tilts, the
 * height and the half angle.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericConeItem;

/**
 * The property panel of a cone: its diameters, offsets, tilts, height and half angle.
 */
public class PM_RvGenericConeItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// Wrapping the result in a new ArrayList gives a list that the super fields can be
		// appended to.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvGenericConeItem.ttc.", provider,
			RvGenericConeItem.ConeProperty.DIA_BOTTOM,
			RvGenericConeItem.ConeProperty.DIA_TOP,
			RvGenericConeItem.ConeProperty.X_OFFSET,
			RvGenericConeItem.ConeProperty.Y_OFFSET,
			RvGenericConeItem.ConeProperty.X_TILT_BOTTOM,
			RvGenericConeItem.ConeProperty.Y_TILT_BOTTOM,
			RvGenericConeItem.ConeProperty.X_TILT_TOP,
			RvGenericConeItem.ConeProperty.Y_TILT_TOP,
			RvGenericConeItem.ConeProperty.HEIGHT,
			RvGenericConeItem.ConeProperty.HALF_ANGLE));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

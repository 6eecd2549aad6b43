/*
 * Builds an anchor plate's panel body from its WIDTH, DEPTH and HEIGHT fields, followed by the
 * fields of PM_RvDEItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import orys.object.RvPlatineAncrageItem;

/**
 * The property panel of an anchor plate: its sizes.
 */
public class PM_RvPlatineAncrageItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The plate fields come first, in an owned ArrayList that the base fields are added to.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvPlatineAncrageItem.ttc.", provider,
			RvPlatineAncrageItem.PlateProperty.WIDTH,
			RvPlatineAncrageItem.PlateProperty.DEPTH,
			RvPlatineAncrageItem.PlateProperty.HEIGHT));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

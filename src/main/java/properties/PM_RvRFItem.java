package properties;

import java.util.ArrayList;
import java.util.List;

import tag.object.RvRFItem;

/**
 * The property panel of a radio-frequency item: its radius, tags, localisation quality and status.
 */
public class PM_RvRFItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvRFItem.ttc.", provider,
			RvRFItem.RFProperty.RADIUS,
			RvRFItem.RFProperty.NUM_TAGS,
			RvRFItem.RFProperty.LOC_QUALITY,
			RvRFItem.RF_STATUS));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

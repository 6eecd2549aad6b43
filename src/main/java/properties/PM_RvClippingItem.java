package properties;

import java.util.ArrayList;
import java.util.List;

import tag.object.RvClippingItem;

/**
 * The property panel of a clipping item: how it clips the point clouds.
 */
public class PM_RvClippingItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvClippingItem.ttc.", provider,
			RvClippingItem.ClippingProperty.ISOLATE,
			RvClippingItem.ClippingProperty.EXCLUDE,
			RvClippingItem.ClippingProperty.IGNORE));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

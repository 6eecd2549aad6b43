package properties;

import java.util.ArrayList;
import java.util.List;

import object.misc.RvSnapshotItem;

/**
 * The property panel of a snapshot: its use in the stations and the buttons that show it.
 */
public class PM_RvSnapshotItem extends PM_RvPointBaseItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvSnapshotItem.ttc.", provider,
			RvSnapshotItem.SnapshotProperty.AVAILABLE_IN_POV,
			RvSnapshotItem.SnapshotProperty.USE_POV,
			RvSnapshotItem.SnapshotProperty.USE_3D));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.points.RvPhotoItem;

/**
 * The property panel of a photo: the button that opens its viewer.
 */
public class PM_RvPhotoItem extends PM_RvPointBaseItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvPhotoItem.ttc.", provider,
			RvPhotoItem.PhotoProperty.SHOW_PHOTO_VIEWER));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

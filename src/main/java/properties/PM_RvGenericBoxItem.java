/*
 * Builds a box's panel body: fields for its dimensions, its U, V and W lengths, its UV area and
 * its volume, followed by the fields of PM_RvDEItem.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;

/**
 * The property panel of a box: its dimensions, lengths, area and volume.
 */
public class PM_RvGenericBoxItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The box's own fields are collected first in an owned ArrayList; the base fields are then
		// added after them.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvGenericBoxItem.ttc.", provider,
			RvGenericBoxItem.BoxProperty.DIMENSIONS,
			RvGenericBoxItem.BoxProperty.LENGTH_U,
			RvGenericBoxItem.BoxProperty.LENGTH_V,
			RvGenericBoxItem.BoxProperty.LENGTH_W,
			RvGenericBoxItem.BoxProperty.AREAUV,
			RvGenericBoxItem.BoxProperty.VOLUME));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

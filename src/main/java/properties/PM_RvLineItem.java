package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import util.RvTranslation;

/**
 * The property panel of a line: the table of its vertices.
 */
public class PM_RvLineItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>();
		subs.add(new PM_TableFieldDescriptor(new RvTranslation("PM_RvLineItem.ttc.VERTEX_TABLE"), RvLineItem.LineProperty.VERTEX_TABLE, provider,
				new ArrayList<>(), new RvConstraints.Mig()));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

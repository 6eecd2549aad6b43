package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;
import object.obj3d.lines.RvLineItem.LineProperty;

import util.RvTranslation;

/**
 * The property panel of a line: the table of its vertices, then its measurements: the length of
 * an open line, the perimeter and area of a surface, and the angle at a vertex when there are three.
 */
public class PM_RvLineItem extends PM_RvDEItem {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<>();
		subs.add(new PM_TableFieldDescriptor(new RvTranslation("PM_RvLineItem.ttc.VERTEX_TABLE"), LineProperty.VERTEX_TABLE, provider,
				new ArrayList<>(), new RvConstraints.Mig()));
		if (provider instanceof RvLineItem line) {
			final List<IProperty> measures = new ArrayList<>(line.isSurface() ? List.of(LineProperty.PERIMETER, LineProperty.AREA) : List.of(LineProperty.LENGTH));
			if (line.nbVertices() >= 3)
				measures.add(LineProperty.ANGLE);
			subs.addAll(PM_Helper.createFields("PM_RvLineItem.ttc.", provider, measures.toArray(new IProperty[0])));
		}
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}

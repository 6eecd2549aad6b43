package object.obj3d.volumes;

import static org.junit.jupiter.api.Assertions.*;

import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem.ItemProperty;
import app.project.HeadlessProject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import properties.IProperty;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;

class RvGenericBoxItemTest {

	/**
	 * As a new centre typed in the panel of a box: its Maximum and Minimum point rows are told the
	 * corners of the moved box at once.
	 */
	@Test
	void panelIsToldTheMovedBoxWhenItsCentreIsTyped() throws Exception {
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(3, 0, 0);
		bb.add(3.6f, 1, 2);
		RvGenericBoxItem box = new RvGenericBoxItem(null, HeadlessProject.get(), bb);
		Map<IProperty, Object> announced = new HashMap<>();
		Map<IProperty, Point3d> moved = new HashMap<>();
		for (IProperty prop : List.of(ElementProperty.POS_MAX, ElementProperty.POS_MIN)) {
			box.observeProperty(prop, (o, e) -> announced.put(prop, box.getValue(prop)));
			moved.put(prop, new Point3d((Point3d) box.getValue(prop)));
			moved.get(prop).x += 0.1;
		}

		assertTrue(box.setValue(ItemProperty.CENTER, new Point3f(3.4f, 0.5f, 1), false));
		for (IProperty prop : moved.keySet())
			assertEquals(0, moved.get(prop).distance((Point3d) announced.get(prop)), 1e-5, prop.toString());
	}
}

/*
 * Tests the point editor on a box's dimensions and Euler angles while global display units are
 * switched. Typed millimetres must reach the box as metres. A box aligned with the axes must show
 * its angles in degrees. Each test sets a global unit and restores it in finally, so the unit
 * cannot leak into other tests.
 */
package properties;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItem;
import app.project.RvProject;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericBoxItem.BoxProperty;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.RvTranslation;
import util.components.RvPointPanel;
import util.gen.RvBoundingBox;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

/** A box's dimensions and angles in its panel, in the user's units. */
class RvPointPropertyEditorTest {

	/** the spinners of the component, in their order (x, y, z) */
	private static List<RvMeasureSpinner> spinners(Component c) {
		// A depth-first walk of the component tree collects the spinners in the order their
		// containers hold them.
		List<RvMeasureSpinner> out = new ArrayList<>();
		if (c instanceof RvMeasureSpinner s)
			out.add(s);
		else if (c instanceof Container k)
			for (Component child : k.getComponents())
				out.addAll(spinners(child));
		return out;
	}

	@Test
	void boxDimensionTypedInMillimetresGivesTheBoxOfThatSize() {
		// The unit is global, so every length shown from here on is in millimetres until the
		// finally block.
		Measurable.LENGTH_GENERIC.setUnit(UnitOfLength.MILLIMETER, false);
		try {
			RvGenericBoxItem box = new RvGenericBoxItem(null, new RvProject("dims", Paths.get("target", "dims"), false),
					new RvBoundingBox(new Point3d(0, 0, 0), new Point3d(1, 2.5, 1)));
			// A bare field descriptor is enough to get the editor, with no panel built around it.
			PM_FieldDescriptor dims = new PM_FieldDescriptor(RvTranslation.EMPTY, BoxProperty.DIMENSIONS, box);
			RvPointPropertyEditor editor = (RvPointPropertyEditor) dims.getEditor();
			List<RvMeasureSpinner> xyz = spinners(editor.getComponent());
			// as the panel fills its fields when it shows
			editor.accept(editor.get());
			assertEquals(3, xyz.size());
			// 3000 typed in the field x, of millimetres
			xyz.get(0).setValue(3000d);
			// The first dimension becomes 3 and the other two keep the box's 1 and 2.5, giving a
			// volume of 3 × 1 × 2.5 = 7.5.
			assertEquals(new Point3f(3, 1, 2.5f), box.getValue(BoxProperty.DIMENSIONS));
			assertEquals(7.5, ((Number) box.getValue(BoxProperty.VOLUME)).doubleValue(), 1e-4);
		} finally {
			// Metres are put back so that other tests are not run in millimetres.
			Measurable.LENGTH_GENERIC.setUnit(UnitOfLength.METRE, false);
		}
	}

	@Test
	void eulerAnglesShowOnceInDegrees() {
		Measurable.ANGLE_GENERIC.setUnit(UnitOfAngle.DEGREE, false);
		try {
			// a box along the axes: its frame, seen in the real axes, is turned by (90, 0, 90) degrees
			RvGenericBoxItem box = new RvGenericBoxItem(null, new RvProject("angles", Paths.get("target", "angles"), false),
					new RvBoundingBox(new Point3d(0, 0, 0), new Point3d(1, 1, 1)));
			RvPointPropertyEditor editor = (RvPointPropertyEditor) new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEItem.ItemProperty.EULER_ANGLES, box).getEditor();
			RvPointPanel panel = editor.getComponent();
			editor.accept(editor.get());
			// Each angle must read 90, not a value converted twice, which is what "once" in the
			// test name refers to.
			assertEquals(90, ((RvMeasurement<?>) panel.getValue(RvPointPanel.TupleProperty.THETA)).doubleValue(), 1e-6);
			assertEquals(0, ((RvMeasurement<?>) panel.getValue(RvPointPanel.TupleProperty.PHI)).doubleValue(), 1e-6);
			assertEquals(90, ((RvMeasurement<?>) panel.getValue(RvPointPanel.TupleProperty.PSI)).doubleValue(), 1e-6);
		} finally {
			// Radians are put back so that other tests are not run in degrees.
			Measurable.ANGLE_GENERIC.setUnit(UnitOfAngle.RADIAN, false);
		}
	}
}

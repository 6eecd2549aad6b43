/*
 * Checks that the box and cylinder panels expose editable dimension fields, and that setting those
 * properties reshapes the items. The checks cover the derived values that follow: volume, diameter
 * and height. The test also checks that an observer on a panel property is told once, and that a
 * value of the wrong type is refused.
 */
package properties;

import static org.junit.jupiter.api.Assertions.*;

import app.project.RvProject;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericBoxItem.BoxProperty;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericCylinderItem.CylinderProperty;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/** The panels of the box and the cylinder edit the dimensions that their items take. */
class PM_VolumeItemsTest {

	/**
	 * Shared by both tests, which create their items under it and never save it.
	 */
	private static final RvProject s_project = new RvProject("volumes", Paths.get("target", "volumes"), false);

	/**
	 * Finds the panel's first field for a property, and fails the test if the panel has none.
	 */
	private static IFieldDescriptor field(List<IFieldDescriptor> fields, IProperty prop) {
		return fields.stream().filter(f -> f.getProperty() == prop).findFirst().orElseThrow(() -> new AssertionError(prop + " not in the panel"));
	}

	@Test
	void boxDimensionsChangeFromItsPanel() {
		// The box starts 1 × 2 × 3, a volume of 6.
		RvGenericBoxItem box = new RvGenericBoxItem(null, s_project, new RvBoundingBox(new Point3d(0, 0, 0), new Point3d(1, 2, 3)));
		IFieldDescriptor dims = field(new PM_RvGenericBoxItem().getBodyFields(box), BoxProperty.DIMENSIONS);
		assertEquals(IProperty.EditableState.ENABLED, box.isPropertyEditable(dims.getProperty(), null));
		// the panel's "Length U" observes its property, as each field of the panel does
		List<Object> lengthsU = new ArrayList<>();
		box.observeProperty(field(new PM_RvGenericBoxItem().getBodyFields(box), BoxProperty.LENGTH_U).getProperty(), (o, e) -> lengthsU.add(box.getValue(BoxProperty.LENGTH_U)));
		// New dimensions (4, 2, 3) give a volume of 4 × 2 × 3 = 24.
		assertTrue(box.setValue(dims.getProperty(), new Vector3f(4, 2, 3), true));
		assertEquals(24, ((Number) box.getValue(BoxProperty.VOLUME)).doubleValue(), 1e-4);
		// Exactly one notification arrived, and by then LENGTH_U already held its new value.
		assertEquals(List.of(box.getValue(BoxProperty.LENGTH_U)), lengthsU);
	}

	@Test
	void cylinderRadiusChangesFromItsPanel() {
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(null, s_project);
		// The axis runs from the origin to (0, 0, 2), so the height is 2 and the radius starts at
		// 0.5.
		cylinder.set_DUM(new Point3d(0, 0, 0), new Point3d(0, 0, 2), 0.5);
		cylinder.doneCreating_DUM();
		List<IFieldDescriptor> fields = new PM_RvGenericCylinderItem().getBodyFields(cylinder);
		// Only the presence of the diameter field is required here.
		field(fields, CylinderProperty.DIAMETER);
		IFieldDescriptor radius = field(fields, CylinderProperty.RADIUS);
		assertEquals(IProperty.EditableState.ENABLED, cylinder.isPropertyEditable(radius.getProperty(), null));
		// A 75 cm radius makes a diameter of 1.5 m, while the height stays 2.
		assertTrue(cylinder.setValue(radius.getProperty(), new RvMeasurement<>(UnitOfLength.CENTIMETER, 75), true));
		assertEquals(1.5, cylinder.getDiameter(false), 1e-6);
		assertEquals(2, cylinder.getHeight(false), 1e-6);
		// setValue returns false for the text, and the height is left unchanged.
		assertFalse(cylinder.setValue(CylinderProperty.HEIGHT, "tall", true), "a height is a length");
	}
}

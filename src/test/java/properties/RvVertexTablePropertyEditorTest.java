/*
 * Tests that a polyline's vertex table and its point fields show values in the user's frame and
 * unit, although the line stores its vertices in motor coordinates. The vertices, centre,
 * dimensions and both bounding corners are all checked in millimetres. The helper builds a point
 * editor for one property, loads it, and reads the three spinners.
 */
package properties;

import static org.junit.jupiter.api.Assertions.*;

import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem.ItemProperty;
import app.project.RvProject;
import app.site.RvTransformations;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;
import object.obj3d.lines.RvLineItem.LineProperty;
import object.obj3d.volumes.RvGenericBoxItem.BoxProperty;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3f;

import util.RvTranslation;
import util.components.RvPointPanel;
import util.components.RvPointPanel.TupleProperty;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/** A polyline's panel gives the user's numbers of its points: its vertices, centre and bounding box, in millimetres. */
class RvVertexTablePropertyEditorTest {

	/** the x, y and z that the panel shows for the property of the line */
	private static double[] shown(IProperty prop, RvLineItem line) {
		// A fresh editor per property, so no state is shared between the fields being checked.
		RvPointPropertyEditor editor = (RvPointPropertyEditor) new PM_FieldDescriptor(RvTranslation.EMPTY, prop, line).getEditor();
		RvPointPanel panel = editor.getComponent();
		// The editor must be loaded from the line first, or the panel has nothing to show.
		editor.accept(editor.get());
		return new double[] { ((RvMeasurement<?>) panel.getValue(TupleProperty.X)).doubleValue(),
				((RvMeasurement<?>) panel.getValue(TupleProperty.Y)).doubleValue(), ((RvMeasurement<?>) panel.getValue(TupleProperty.Z)).doubleValue() };
	}

	@Test
	void polylinePanelShowsTheUsersNumbersOfItsPoints() {
		Measurable.LENGTH_GENERIC.setUnit(UnitOfLength.MILLIMETER, false);
		try {
			// three points on the floor, in the user's frame, as the line holds them in the data system
			List<Point3f> vertices = new ArrayList<>();
			// Each point is converted from the real frame into motor coordinates, as the line
			// stores them.
			for (float[] p : new float[][] { { 1.56f, 1.72f, 0 }, { 3.36f, 0.5f, 0 }, { 2, 3.66f, 0 } })
				vertices.add(RvTransformations.getRealToMotor(new Point3f(p[0], p[1], p[2])));
			RvLineItem line = new RvLineItem(null, new RvProject("line", Paths.get("target", "line"), false));
			line.setGeometry_DUM(vertices);
			line.doneCreating_DUM();

			RvVertexTablePropertyEditor table = (RvVertexTablePropertyEditor) new PM_TableFieldDescriptor(RvTranslation.EMPTY, LineProperty.VERTEX_TABLE,
					line, new ArrayList<>(), new RvConstraints.Mig()).getEditor();
			table.getComponent();
			table.accept(table.get());
			// There is one row per vertex.
			assertEquals(3, table.m_table.getRowCount());
			// Row 1 is the second vertex; its columns 1 to 3 hold 3360, 500 and 0 mm, read back
			// from the motor frame.
			for (int column = 1; column <= 3; column++)
				assertEquals(new double[] { 3360, 500, 0 }[column - 1], ((RvMeasurement<?>) table.m_table.getValueAt(1, column)).doubleValue(), 1e-3);

			// The x values run from 1.56 to 3.36 and the y values from 0.5 to 3.66. The centre is
			// therefore (2.46, 2.08, 0) m, the dimensions (1.80, 3.16, 0) and the corners are
			// those bounds, all shown here ×1000.
			assertArrayEquals(new double[] { 2460, 2080, 0 }, shown(ItemProperty.CENTER, line), 1e-3);
			assertArrayEquals(new double[] { 1800, 3160, 0 }, shown(BoxProperty.DIMENSIONS, line), 1e-3);
			assertArrayEquals(new double[] { 3360, 3660, 0 }, shown(ElementProperty.POS_MAX, line), 1e-3);
			assertArrayEquals(new double[] { 1560, 500, 0 }, shown(ElementProperty.POS_MIN, line), 1e-3);
		} finally {
			Measurable.LENGTH_GENERIC.setUnit(UnitOfLength.METRE, false);
		}
	}
}

/*
 * Checks that a box item's CSV export lines up with its header. The map of property values must
 * hold a value for each of the three origin columns, and the exported row, split on semicolons,
 * must have as many fields as the header has columns.
 */
package app.deitem;

import static org.junit.jupiter.api.Assertions.*;

import app.project.RvProject;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

import properties.IProperty;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;

class RvDEItemCSVTest {

	@Test
	void csvRowFillsTheOriginColumnsOfItsHeader() {
		RvProject project = new RvProject("csv", Paths.get("target", "csv"), false);
		RvGenericBoxItem box = new RvGenericBoxItem(null, project, new RvBoundingBox(new Point3d(1, 2, 3), new Point3d(3, 4, 5)));
		Map<IProperty, String> values = box.getValuesAsMapStrings();
		List<IProperty> headers = new ArrayList<>(box.getHeadersCSV().keySet());
		// the origin columns follow the name, station and group
		for (IProperty origin : headers.subList(3, 6))
			assertNotNull(values.get(origin), origin + " has no value");
		// The -1 limit keeps trailing empty fields, so a row ending in empty columns still counts
		// them.
		assertEquals(headers.size(), box.exportToLineCSV().split(";", -1).length);
	}
}

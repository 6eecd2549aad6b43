/*
 * Round-trips a user-defined pivot through an item's description. The pivot, whose name and
 * description both contain a semicolon, is added to one box. A second box built from the first
 * box's description must hold exactly one pivot that matches it, with the same description text.
 */
package app.deitem;

import static org.junit.jupiter.api.Assertions.*;

import app.project.RvProject;

import java.nio.file.Paths;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;

class RvPivotTest {

	@Test
	void aPivotNamedWithASemicolonIsReadBackFromItsItem() {
		RvProject project = new RvProject("pivot", Paths.get("target", "pivot"), false);
		RvBoundingBox bb = new RvBoundingBox(new Point3d(1, 2, 3), new Point3d(3, 4, 5));
		RvGenericBoxItem box = new RvGenericBoxItem(null, project, bb);
		// Both the name and the description carry a semicolon, and the description also a
		// backslash; reading them back must keep each string whole rather than splitting it.
		RvPivot pivot = new RvPivot(RvPivot.TypePivot.USER_DEFINED, "Flange; north", 7, 1, 2, 3, true, "C:\\plans; rev 2", true);
		box.addLocalUserDefinedPivot_DUM(pivot);

		RvGenericBoxItem read = new RvGenericBoxItem(null, project, bb);
		read.instantiateSpecificFieldsWithThisDescription(box.getMyDescription(), null);
		assertEquals(1, read.nbUserDefinedPivots());
		assertTrue(pivot.isSameAs(read.getUserDefinedPivot(0)));
		assertEquals("C:\\plans; rev 2", read.getUserDefinedPivot(0).getDescription());
	}
}

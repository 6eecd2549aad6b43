/*
 * Checks that cutting a cylinder with a plane square to its axis gives an ellipse whose two radii
 * equal the cylinder's radius and whose normal lies along the axis.
 */
package util.sequential;

import static org.junit.jupiter.api.Assertions.*;

import app.project.RvProject;
import app.project.RvProjectManager;

import java.nio.file.Paths;
import java.util.List;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

class RvCylinderPlaneSelectorTest {

	@Test
	void straightCutOfACylinderIsItsCircle() {
		RvProject project = new RvProject("cut", Paths.get("target", "cut"), false);
		RvProjectManager.initMainProject(project, null, null);
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(null, project);
		// The axis runs from the origin to (0,0,4) with radius 0.5, so the square at z = 1 cuts
		// within the cylinder's height.
		cylinder.set_DUM(new Point3d(0, 0, 0), new Point3d(0, 0, 4), 0.5);
		cylinder.doneCreating_DUM();
		// a square at z = 1, its vertices turning clockwise seen from above: its normal points down the axis
		RvLineItem plane = new RvLineItem(null, project);
		plane.setGeometry_DUM(List.of(new Point3f(-2, -2, 1), new Point3f(-2, 2, 1), new Point3f(2, 2, 1), new Point3f(2, -2, 1)));
		plane.setCloseLine_DUM(true);
		plane.doneCreating_DUM();

		RvEllipseItem ellipse = RvCylinderPlaneSelector.intersectionCylinderPlane(cylinder, plane);
		assertEquals(cylinder.getRadius(false), ellipse.getRadius(false), 1e-5);
		assertEquals(cylinder.getRadius(false), ellipse.getRadiusV(false), 1e-5);
		// Taking the absolute value accepts a normal pointing either way along z. A perpendicular
		// cut makes both radii equal 0.5.
		assertEquals(1, Math.abs(ellipse.getNormal().z), 1e-5);
	}
}

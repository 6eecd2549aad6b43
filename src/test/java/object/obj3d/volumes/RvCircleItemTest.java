/*
 * Drives the circle item's three-click manual creation through the app state and checks the
 * resulting geometry. A headless app state and a project in a temporary folder are set up,
 * registered as the main project and initialized before creation mode starts. The circle returned
 * by itemCreateModeClass then receives each click through updateStructure. Observers on four
 * properties record the value each property had when it was last announced, and these are compared
 * with the finished circle.
 */
package object.obj3d.volumes;

import static org.junit.jupiter.api.Assertions.*;

import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem.ItemProperty;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.MySurveyAppState;

import object.obj3d.volumes.RvCircleItem.CircleProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.IProperty;

import tuples.Points.Point3d;

import util.units.RvMeasurement;

class RvCircleItemTest {

	@TempDir
	Path m_dir;

	/**
	 * As three clicks of the "Create a circle" tool on a floor: the circle passes through the three
	 * points, in their plane, and its creation ends at the third click only; the panel open during
	 * the creation is told its numbers.
	 */
	@Test
	void threeClicksMakeTheCircleThroughThemInTheirPlane() throws Exception {
		MySurveyAppState as = new MySurveyAppState();
		// The project folder lives under the JUnit temporary directory, so each run starts from an
		// empty project.
		RvProject project = new RvProject("circles", Files.createDirectories(m_dir.resolve("project")), false);
		// The project must be the main one before initialize runs; initialize gets the app state
		// as its fourth argument and must report true, or creation below has no project to work
		// in.
		RvProjectManager.initMainProject(project, null, null);
		assertTrue(project.initialize(null, null, null, as, null));

		// Creation mode has to start for the circle class, otherwise itemCreateModeClass has no
		// circle to hand back.
		assertTrue(as.tryStartItemManualCreation(RvCircleItem.classId, ""));
		RvCircleItem circle = (RvCircleItem) as.itemCreateModeClass();
		Map<IProperty, Object> announced = new HashMap<>();
		// Each listener overwrites its map entry, so after the clicks the map holds the last
		// announced value of each property, not the first.
		for (IProperty prop : List.of(CircleProperty.RADIUS, CircleProperty.AREA, ItemProperty.CENTER, ElementProperty.POS_MAX))
			circle.observeProperty(prop, (o, e) -> announced.put(prop, circle.getValue(prop)));
		// All three clicks share z = 0.5, so the circle's plane is horizontal.
		circle.updateStructure(true, null, null, -1, -1, new Point3d(3, 2, 0.5), true, false);
		circle.updateStructure(true, null, null, -1, -1, new Point3d(1, 4, 0.5), true, false);
		// Two points do not fix a circle, so creation must still be open after the second click.
		assertFalse(circle.isFullyCreated());
		circle.updateStructure(true, null, null, -1, -1, new Point3d(-1, 2, 0.5), true, false);

		assertTrue(circle.isFullyCreated());
		// Worked case: (3,2), (1,4) and (-1,2) each lie 2 from (1,2), so the centre is (1,2,0.5)
		// and the radius is 2.
		assertEquals(0, circle.getCenter_double().distance(new Point3d(1, 2, 0.5)), 1e-5);
		assertEquals(2, circle.getRadius(false), 1e-5);
		// Only the size of the normal's z component is checked, so either orientation of the
		// horizontal plane passes.
		assertEquals(1, Math.abs(circle.getNormal().z), 1e-5);
		assertEquals(2, ((RvMeasurement<?>) announced.get(CircleProperty.RADIUS)).doubleValue(), 1e-5);
		// With radius 2 the area is 4π ≈ 12.566; the looser 1e-4 tolerance allows for the squared
		// radius.
		assertEquals(4 * Math.PI, ((RvMeasurement<?>) announced.get(CircleProperty.AREA)).doubleValue(), 1e-4);
		// Comparing announced values with current ones shows the panel received the final centre
		// and upper corner, not stale ones.
		assertEquals(circle.getValue(ItemProperty.CENTER), announced.get(ItemProperty.CENTER));
		assertEquals(circle.getValue(ElementProperty.POS_MAX), announced.get(ElementProperty.POS_MAX));
	}
}

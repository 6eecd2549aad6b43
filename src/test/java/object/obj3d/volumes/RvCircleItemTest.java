package object.obj3d.volumes;

import static org.junit.jupiter.api.Assertions.*;

import app.project.RvProject;
import app.project.RvProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;

import main.MySurveyAppState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Points.Point3d;

class RvCircleItemTest {

	@TempDir
	Path m_dir;

	/**
	 * As three clicks of the "Create a circle" tool on a floor: the circle passes through the three
	 * points, in their plane, and its creation ends at the third click only.
	 */
	@Test
	void threeClicksMakeTheCircleThroughThemInTheirPlane() throws Exception {
		MySurveyAppState as = new MySurveyAppState();
		RvProject project = new RvProject("circles", Files.createDirectories(m_dir.resolve("project")), false);
		RvProjectManager.initMainProject(project, null, null);
		assertTrue(project.initialize(null, null, null, as, null));

		assertTrue(as.tryStartItemManualCreation(RvCircleItem.classId, ""));
		RvCircleItem circle = (RvCircleItem) as.itemCreateModeClass();
		circle.updateStructure(true, null, null, -1, -1, new Point3d(3, 2, 0.5), true, false);
		circle.updateStructure(true, null, null, -1, -1, new Point3d(1, 4, 0.5), true, false);
		assertFalse(circle.isFullyCreated());
		circle.updateStructure(true, null, null, -1, -1, new Point3d(-1, 2, 0.5), true, false);

		assertTrue(circle.isFullyCreated());
		assertEquals(0, circle.getCenter_double().distance(new Point3d(1, 2, 0.5)), 1e-5);
		assertEquals(2, circle.getRadius(false), 1e-5);
		assertEquals(1, Math.abs(circle.getNormal().z), 1e-5);
	}
}

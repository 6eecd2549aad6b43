package algo.detection;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvSphereItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.pointcloud.RvUtilPointCloud;

/**
 * Detections on a point cloud made for them and imported into the project: the plane z = 2 over
 * [0, 4]², the cylinder of radius 0.3 around the line x = 6, z = 1, for y in [0, 3], and the sphere of
 * radius 0.3 around (10, 1, 1). A point
 * cloud file holds real coordinates (x, y, z), which are (-x, z, y) in the project's data system.
 */
class RvDetectionTaskTest {

	private static MySurveyProject s_project;
	private static RvDEItemGroup s_group;

	@BeforeAll
	static void importMadeCloud(@TempDir Path dir) throws Exception {
		s_project = HeadlessProject.get();
		StringBuilder points = new StringBuilder();
		int n = 0;
		for (int i = 0; i <= 200; i++)
			for (int j = 0; j <= 200; j++, n++)
				points.append(String.format(Locale.ROOT, "%.2f %.2f 2 100 200 200 200%n", 0.02 * i, 0.02 * j));
		for (int j = 0; j <= 300; j++)
			for (int k = 0; k < 120; k++, n++)
				points.append(String.format(Locale.ROOT, "%.4f %.2f %.4f 100 200 200 200%n", 6 + 0.3 * Math.cos(Math.PI * k / 60), 0.01 * j,
						1 + 0.3 * Math.sin(Math.PI * k / 60)));
		for (int j = 0; j < 60; j++)
			for (int k = 0; k < 120; k++, n++) {
				double phi = Math.PI * (j + 0.5) / 60, theta = Math.PI * k / 60;
				points.append(String.format(Locale.ROOT, "%.4f %.4f %.4f 100 200 200 200%n", 10 + 0.3 * Math.sin(phi) * Math.cos(theta),
						1 + 0.3 * Math.sin(phi) * Math.sin(theta), 1 + 0.3 * Math.cos(phi)));
			}
		Path cloud = Files.writeString(dir.resolve("made.pts"), n + "\n" + points);
		assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, s_project.getSpatialIndexRootFolder(), null, 100));
		assertTrue(s_project.reloadSIOC(new RvTask()));
		s_group = s_project.getDE().getActiveGroup(true);
	}

	private static <T extends RvDEItem> List<T> items(Class<T> itemClass) {
		List<T> items = new ArrayList<>();
		s_group.forAllItems(item -> {
			if (itemClass.isInstance(item))
				items.add(itemClass.cast(item));
		});
		return items;
	}

	/**
	 * Runs one detection as the entries of the item menu do, from a point of the shape seen from
	 * towardsEye, and checks that a second one would be refused while it runs, and no longer once it
	 * has ended.
	 *
	 * @return the items of resultClass that it added
	 */
	private static <T extends RvDEItem> List<T> detect(int type, Object params, Point3d pivot, Vector3d towardsEye, Class<T> resultClass) throws Exception {
		List<T> before = items(resultClass);
		RvDetectionFactory.RvDetectionJob job = RvDetectionFactory.createJob(type, "{0}", null, pivot, s_project,
				RvProjectManager.getAllLoadedSpatialIndexingHelpers(), params, null, null, s_group.getGroupStructureNode(), null, null, "detection", 0, 100);
		job.pivotTowards = towardsEye;
		RvDetectionTask task = new RvDetectionTask(List.of(job), "detection", null, null);
		task.execute();
		assertTrue(RvDetectionFactory.isJobWaitingOrRunning());
		assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> task.get()));
		assertFalse(RvDetectionFactory.isJobWaitingOrRunning());
		List<T> added = items(resultClass);
		added.removeAll(before);
		return added;
	}

	private static <T extends RvDEItem> T detectOne(int type, Object params, Point3d pivot, Vector3d towardsEye, Class<T> resultClass) throws Exception {
		List<T> added = detect(type, params, pivot, towardsEye, resultClass);
		assertEquals(1, added.size());
		return added.get(0);
	}

	@Test
	void planeIsDetectedAtItsHeightOverItsExtent() throws Exception {
		RvLineItem plane = detectOne(RvDetectionFactory.RvDetectionJob.TYPE_PLANE, "updateOnTheFly,verbose,showin3d,select", new Point3d(-2, 2, 2),
				new Vector3d(0, 1, 0), RvLineItem.class);
		float[] min = { Float.MAX_VALUE, Float.MAX_VALUE }, max = { -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (Point3f P : plane.getCopyCalculatedVertices(false)) {
			assertEquals(2, P.y, 0.01);
			min[0] = Math.min(min[0], P.x);
			max[0] = Math.max(max[0], P.x);
			min[1] = Math.min(min[1], P.z);
			max[1] = Math.max(max[1], P.z);
		}
		assertArrayEquals(new float[] { -4, 0 }, min, 0.05f);
		assertArrayEquals(new float[] { 0, 4 }, max, 0.05f);
	}

	@Test
	void cylinderIsDetectedWithItsRadiusAndAxis() throws Exception {
		RvGenericCylinderItem cylinder = detectOne(RvDetectionFactory.RvDetectionJob.TYPE_CYLINDER,
				new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToStretch(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
				new Point3d(-6.3, 1, 1.5), new Vector3d(-1, 0, 0), RvGenericCylinderItem.class);
		assertEquals(0.3, cylinder.getRadius(false), 0.005);
		for (int i = 0; i < 2; i++) {
			Point3d C = cylinder.getCenter_double(i, false);
			assertEquals(-6, C.x, 0.01);
			assertEquals(1, C.y, 0.01);
		}
		assertTrue(cylinder.getHeight(false) > 2.5, "height " + cylinder.getHeight(false));
	}

	/** the clicks of a cylinder tool on the cloud, in creation as the 3D view hands them on, the last one ending the creation */
	private static RvGenericCylinderItem clickCylinder(String params, Point3d... clicks) {
		RvGenericCylinderItem cylinder = (RvGenericCylinderItem) RvDEItemLegacyManager.createItem(RvGenericCylinderItem.classId, params, null, s_project);
		s_project.getDE().processAddItem(cylinder, s_group.getGroupStructureNode());
		for (Point3d click : clicks) {
			assertFalse(cylinder.isFullyCreated());
			cylinder.updateStructure(true, null, null, -1, -1, click, true, false);
		}
		assertTrue(cylinder.isFullyCreated());
		return cylinder;
	}

	@Test
	void cylinderToolsMakeTheirCylinderByClicksOnTheCloud() {
		// by hand: its two centres, then a point of its surface
		RvGenericCylinderItem manual = clickCylinder("createMode:manual", new Point3d(-6, 1, 0.5), new Point3d(-6, 1, 2.5), new Point3d(-6.3, 1, 1.5));
		assertEquals(0.3, manual.getRadius(false), 1e-5);
		assertEquals(2, manual.getHeight(false), 1e-5);
		// fitted at one point of the cloud's cylinder, along the whole of it
		RvGenericCylinderItem onePivot = clickCylinder("createMode:autofit1pivot", new Point3d(-6.3, 1, 1.5));
		assertEquals(0.3, onePivot.getRadius(false), 0.005);
		assertEquals(-6, onePivot.getCenter_double(false).x, 0.01);
		assertTrue(onePivot.getHeight(false) > 2.5, "height " + onePivot.getHeight(false));
		// fitted between two points
		RvGenericCylinderItem twoPivots = clickCylinder("createMode:autofit2pivots", new Point3d(-6.3, 1, 0.8), new Point3d(-6.3, 1, 2.2));
		assertEquals(0.3, twoPivots.getRadius(false), 0.005);
		assertEquals(1.4, twoPivots.getHeight(false), 0.01);
		assertEquals(0, twoPivots.getCenter_double(false).distance(new Point3d(-6, 1, 1.5)), 0.01);
	}

	@Test
	void sphereIsDetectedWithItsCentreAndRadius() throws Exception {
		RvSphereItem sphere = detectOne(RvDetectionFactory.RvDetectionJob.TYPE_SPHERE, null, new Point3d(-10, 1.3, 1), new Vector3d(0, 1, 0),
				RvSphereItem.class);
		assertEquals(0.3, sphere.getRadius(false), 0.005);
		Point3d C = new Point3d(sphere.getCenter());
		assertEquals(0, C.distance(new Point3d(-10, 1, 1)), 0.005);
	}

	@Test
	void failedDetectionLeavesTheNextOnesFree() throws Exception {
		// without the direction towards the eye, the fit of the plane fails
		assertEquals(List.of(), detect(RvDetectionFactory.RvDetectionJob.TYPE_PLANE, "verbose", new Point3d(-2, 2, 2), null, RvDEItem.class));
	}
}

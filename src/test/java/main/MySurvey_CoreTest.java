/*
 * Tests two private static loaders of MySurvey_Core that run when a project opens: one reads back
 * the registered clash elements and the other reads the trajectories from the data folder. Each
 * test builds a headless project, prepares its inputs on disk, and calls the loader through
 * reflection with the project.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import app.project.HeadlessProject;
import app.project.MySurveyProject;

import clash.RvClashManager;

import io.project.IRvProject;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;

import trajectories.TrajectoryBrowser;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;
import util.pointcloud.RvUtilPointCloud;

class MySurvey_CoreTest {

	@Test
	void clashElementsRegisteredAreReadBackWhenTheProjectOpens(@TempDir Path dir) throws Exception {
		MySurveyProject project = HeadlessProject.get();
		// a cloud for the clashes, and the folder of the items as the program has it
		Path cloud = Files.writeString(dir.resolve("cloud.pts"), "3\n0 0 0 100 200 200 200\n1 1 1 100 200 200 200\n2 0 1 100 200 200 200\n");
		// Builds an octree from the three-point cloud into the project's spatial index folder, and
		// the reload makes it the project's cloud.
		assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, project.getSpatialIndexRootFolder(), null, 100));
		assertTrue(project.reloadSIOC(new RvTask()));
		Files.createDirectories(Path.of(project.getDE().DEDirectory()));
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(0, 0, 0), new Point3d(1, 1, 1)), project);
		assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
		RvClashManager manager = RvClashManager.getInstance();
		// The in-memory list is cleared after registering the box, so only the loader can bring
		// the box back into it.
		manager.addClashElement(box, false);
		manager.getClashDEElements().clear();

		// The loader is private, so it is made accessible; invoke takes null as the target because
		// it is static.
		Method load = MySurvey_Core.class.getDeclaredMethod("loadClashableObjects", IRvProject.class);
		load.setAccessible(true);
		load.invoke(null, project);
		assertTrue(manager.isElementInList(box));
	}

	@Test
	void trajectoriesOfTheDataFolderAreReadWhenTheProjectOpens() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		Path folder = Files.createDirectories(Path.of(project.getDE().DEDirectory()));
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(3, 0, 0), new Point3d(4, 1, 1)), project);
		assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
		// The JSON refers to the box by its id and class id and gives two milestones, so the
		// loader must find the box in the project and read both milestones.
		Files.writeString(folder.resolve("TrajectoryObjects.json"), "{\"trajectories\":[{\"animatedObject\":{\"id\":" + box.id() + ",\"classId\":"
				+ box.classId() + "},\"milestones\":[{\"rotationCenter\":[3,0,0]},{\"rotationCenter\":[4,0,0]}]}]}");

		Method load = MySurvey_Core.class.getDeclaredMethod("loadTrajectoryObjects", IRvProject.class);
		load.setAccessible(true);
		load.invoke(null, project);
		assertEquals(2, TrajectoryBrowser.getCurrent().getTrajectoryData(box).nbMilestones());
	}
}

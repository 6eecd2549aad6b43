package tag.object;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager.ClippingState;

import io.files.CloudFileFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointCloudBaseSupportFields;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;

/**
 * The segmentation item made from a box ("Pointcloud displace"): read back as a reopened project
 * reads it, and the points of its box extracted.
 */
class RvSegmentationItemTest {

	@Test
	void itsBoxComesBackWithItsName() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(-3.35, 0.85, 0.65), new Point3d(-2.65, 1.55, 1.35)), project);
		box.name("BS", false);
		assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
		RvSegmentationItem item = RvClippingItem.createFromAndAddToDE(box, RvSegmentationItem.class);
		assertEquals("BS Reference2", item.getItemReference().getName());

		RvSegmentationItem reopened = new RvSegmentationItem();
		reopened.setProject(RvAppState.getCurrent(), project);
		reopened.instantiateInnerFieldsWithThisDescription(item.getMyInnerDescription(), null);
		assertEquals("BS Reference2", reopened.getItemReference().getName());
		assertEquals(item.getItemReference().getBoundingBox(), reopened.getItemReference().getBoundingBox());
	}

	@Test
	void itsExtractedPointsAreWrittenInTheUsersFrame(@TempDir Path dir) throws Exception {
		MySurveyProject project = HeadlessProject.get();
		// a small cloud around the real point (3, 1, 1.2), which is (-3, 1.2, 1) in the project's data system
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				points.append(String.format(Locale.ROOT, "%.2f %.2f 1.2 0 10 20 30%n", 2.9 + 0.05 * i, 0.9 + 0.05 * j));
		Path cloud = Files.writeString(dir.resolve("cloud.pts"), "25\n" + points);
		assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, project.getSpatialIndexRootFolder(), null, 100));
		assertTrue(project.reloadSIOC(new RvTask()));
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(-3.35, 0.85, 0.65), new Point3d(-2.65, 1.55, 1.35)), project);

		// as the item's "Pointcloud extract" writes the points of its box
		Path out = dir.resolve("extract.xyz");
		RvConfigurationManager written = ((RvOctreeSpatialIndexingHelper) project.getMainAcquisitionCampaign().spatialIndexingHelper())
				.createPointCloudFile(List.of(new ClippingContainer(box, ClippingState.ISOLATE)), false, 0, out, null, project, null, CloudFileFormat.XYZ);
		assertEquals(25, written.getInt("NB POINTS HR", 0));
		// the readers of the clouds read them back in place
		RvBoundingBox back = new RvBoundingBox();
		for (String line : Files.readAllLines(out))
			back.add(RvPointCloudBaseSupportFields.lineToRecord(line, true));
		assertTrue(back.min().epsilonEquals(new Point3d(-3.1, 1.2, 0.9), 2e-3), "min " + back.min());
		assertTrue(back.max().epsilonEquals(new Point3d(-2.9, 1.2, 1.1), 2e-3), "max " + back.max());
	}
}

/*
 * Exercises segmentation items that RvClippingItem.createFromAndAddToDE makes from a box, on the
 * shared headless project. One test writes an item's inner description and rebuilds a fresh item
 * from it. Another builds an octree from a small PTS cloud and extracts the points inside a box to
 * an XYZ file. The third checks that a cloud imported into the item is shown in full while the
 * main cloud's default context has an exclusion box. Each cloud is written as text with its point
 * count on the first line, and the project is reloaded from the new octree before any box is
 * applied.
 */
package tag.object;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager.ClippingState;

import io.files.CloudFileFormat;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import notifications.ConsoleNotification;
import notifications.INotificationFactory;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import subscriptions.SubscribeNotifs;
import subscriptions.SubscriptionObject;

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
		// The box spans 0.7 m on each axis around (-3, 1.2, 1) in the project's data system, the
		// same box the extraction test uses.
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(-3.35, 0.85, 0.65), new Point3d(-2.65, 1.55, 1.35)), project);
		box.name("BS", false);
		assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
		// The box is already in the DE's active group here; the item's reference takes the box's
		// name "BS" followed by " Reference2".
		RvSegmentationItem item = RvClippingItem.createFromAndAddToDE(box, RvSegmentationItem.class);
		assertEquals("BS Reference2", item.getItemReference().getName());

		RvSegmentationItem reopened = new RvSegmentationItem();
		// The project is set on the bare item before its fields are filled from the description.
		reopened.setProject(RvAppState.getCurrent(), project);
		reopened.instantiateInnerFieldsWithThisDescription(item.getMyInnerDescription(), null);
		assertEquals("BS Reference2", reopened.getItemReference().getName());
		// Besides the name, the reference box's bounds come through the round trip equal.
		assertEquals(item.getItemReference().getBoundingBox(), reopened.getItemReference().getBoundingBox());
	}

	@Test
	void itsExtractedPointsAreWrittenInTheUsersFrame(@TempDir Path dir) throws Exception {
		MySurveyProject project = HeadlessProject.get();
		// a small cloud around the real point (3, 1, 1.2), which is (-3, 1.2, 1) in the project's data system
		StringBuilder points = new StringBuilder();
		// A 5 by 5 grid, 5 cm apart, at real x 2.9 to 3.1, real y 0.9 to 1.1 and height 1.2;
		// Locale.ROOT keeps the decimal separator a dot.
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				points.append(String.format(Locale.ROOT, "%.2f %.2f 1.2 0 10 20 30%n", 2.9 + 0.05 * i, 0.9 + 0.05 * j));
		// The first line, 25, is the number of point lines that follow it.
		Path cloud = Files.writeString(dir.resolve("cloud.pts"), "25\n" + points);
		assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, project.getSpatialIndexRootFolder(), null, 100));
		assertTrue(project.reloadSIOC(new RvTask()));
		// In data coordinates the grid lies at x -3.1 to -2.9, y 1.2 and z 0.9 to 1.1, all inside
		// this box, so every point is expected in the extract.
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(-3.35, 0.85, 0.65), new Point3d(-2.65, 1.55, 1.35)), project);

		// as the item's "Pointcloud extract" writes the points of its box
		Path out = dir.resolve("extract.xyz");
		RvConfigurationManager written = ((RvOctreeSpatialIndexingHelper) project.getMainAcquisitionCampaign().spatialIndexingHelper())
				.createPointCloudFile(List.of(new ClippingContainer(box, ClippingState.ISOLATE)), false, 0, out, null, project, null, CloudFileFormat.XYZ);
		// The returned configuration reports 25 under "NB POINTS HR", the whole grid.
		assertEquals(25, written.getInt("NB POINTS HR", 0));
		// the readers of the clouds read them back in place
		RvBoundingBox back = new RvBoundingBox();
		for (String line : Files.readAllLines(out))
			back.add(RvPointCloudBaseSupportFields.lineToRecord(line, true));
		// The bounds read back are the grid's in the data system: real x 2.9..3.1 becomes
		// -3.1..-2.9, real y 0.9..1.1 becomes z 0.9..1.1, and height 1.2 becomes y 1.2.
		assertTrue(back.min().epsilonEquals(new Point3d(-3.1, 1.2, 0.9), 2e-3), "min " + back.min());
		assertTrue(back.max().epsilonEquals(new Point3d(-2.9, 1.2, 1.1), 2e-3), "max " + back.max());
	}

	/** a cloud of n x 5 points, 5 cm apart, from the real point (x, y, 1.2) */
	private static String cloud(double x, double y, int n) {
		// The header is the point count 5n, so cloud(x, y, 5) starts with 25 and cloud(x, y, 4)
		// with 20.
		StringBuilder points = new StringBuilder(5 * n + "\n");
		for (int i = 0; i < n; i++)
			for (int j = 0; j < 5; j++)
				points.append(String.format(Locale.ROOT, "%.2f %.2f 1.2 0 10 20 30%n", x + 0.05 * i, y + 0.05 * j));
		return points.toString();
	}

	@Test
	void theCloudImportedInItIsShownWholeThoughTheMainCloudHasExclusions(@TempDir Path dir) throws Exception {
		MySurveyProject project = HeadlessProject.get();
		// The main cloud has five columns of five points, at real x 5.9, 5.95, 6.0, 6.05 and 6.1.
		Path main = Files.writeString(dir.resolve("main.pts"), cloud(5.9, 0.9, 5));
		assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), main, project.getSpatialIndexRootFolder(), null, 100));
		assertTrue(project.reloadSIOC(new RvTask()));
		// The test waits for the main campaign to be ready before it changes the clipping of its
		// default context.
		project.getMainAcquisitionCampaign().whenReady(campaign -> campaign).get();
		// the main cloud hides its points from real x = 6.05 on
		RvGenericBoxItem exclusion = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(-6.4, 0.8, 0.6), new Point3d(-6.025, 1.6, 1.4)), project);
		RvOctreeContext mainContext = project.getMainCampaignOctree().defaultContext();
		// The exclusion spans data x -6.4 to -6.025, real x 6.025 to 6.4, so it hides the columns
		// at 6.05 and 6.1, 10 of the 25 points.
		assertTrue(mainContext.addVolumeClipping(exclusion, ClippingState.EXCLUDE));
		// the import notifies as the application's notifications do, here to the log
		Field notifications = RvAppState.class.getDeclaredField("m_notificationManager");
		notifications.setAccessible(true);
		notifications.set(RvAppState.getCurrent(), new RvNotificationsManager() {
			@Override public IRvNotification addNotification(INotificationFactory type, Object... rest) { return new ConsoleNotification(); }
			@Override public IRvNotification addNotification(IRvNotification notif) { return notif; }
			@Override public void deleteNotification(IRvNotification notification, boolean bValidated) {}
			@Override public void deleteNotification(IRvNotification notification) {}
			@Override public void makeNotificationHover(IRvNotification notification) {}
			@Override public IRvNotification createNotification(Object... rest) { return new ConsoleNotification(); }
			@Override public IRvNotification createNotif(SubscribeNotifs type, SubscriptionObject subscription) { return new ConsoleNotification(); }
			@Override public IRvNotification createNotif(String text, String title, String buttonText, ActionListener action) { return new ConsoleNotification(); }
			@Override public IRvNotification createAndAddNotification(Object... rest) { return new ConsoleNotification(); }
			@Override public IRvNotification updateNotification(IRvNotification notification, Object... rest) { return notification; }
			@Override public IRvNotification replaceNotification(IRvNotification oldNotification, IRvNotification newNotification) { return newNotification; }
			@Override public Dimension getNotifWindowSize() { return new Dimension(); }
			@Override public ActionListener getExitAction(IRvNotification notification) { return null; }
			@Override public void updateGUI() {}
		});
		try {
			// This box spans real x 5.65 to 6.35 and covers the whole main cloud, yet the item's
			// context shows 15 points: the 25 less the 10 the exclusion hides.
			RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(-6.35, 0.85, 0.65), new Point3d(-5.65, 1.55, 1.35)), project);
			assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
			RvSegmentationItem item = RvClippingItem.createFromAndAddToDE(box, RvSegmentationItem.class);
			RvOctreeContext shown = item.getOctreeContext();
			assertEquals(15, RvUtilPointCloud.getPoints(shown, project, 1, null, 0, null, null).size());

			// as its "Import" in the properties does, with a cloud of its own
			assertTrue(item.importPointCloud(Files.writeString(dir.resolve("imported.pts"), cloud(5.9, 0.9, 4)), new RvTask(), true));
			assertEquals(20, item.getNumPoints());
			// All 20 imported points are shown, the five at 6.05 included, so the main cloud's
			// exclusion is not applied to the imported cloud.
			assertEquals(20, RvUtilPointCloud.getPoints(shown, project, 1, null, 0, null, null).size());
		} finally {
			// Both changes are undone in finally, even when an assertion fails: the notification
			// field is set to null and the exclusion leaves the main default context, which stays
			// with the project after this test.
			notifications.set(RvAppState.getCurrent(), null);
			mainContext.removeVolumeClipping(exclusion);
		}
	}
}

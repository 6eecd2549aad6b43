package tag.object;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;

/** The segmentation item made from a box ("Pointcloud displace"), read back as a reopened project reads it. */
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
}

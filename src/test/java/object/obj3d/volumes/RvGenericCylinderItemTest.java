package object.obj3d.volumes;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.project.HeadlessProject;

import main.MySurveyAppState;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

class RvGenericCylinderItemTest {

	/**
	 * As the "Create a cylinder" tool used by hand: its two centres are clicked, its radius follows
	 * the mouse, and the creation is ended there, as Navigate or Escape end it; the database then
	 * holds the cylinder as it is drawn and read, radius included.
	 */
	@Test
	void aCylinderEndedAfterItsTwoCentresIsStoredAsItIsDrawn() throws Exception {
		RvDE de = HeadlessProject.get().getDE();
		MySurveyAppState as = (MySurveyAppState) RvAppState.getCurrent();
		de.connectToCurrentAppState();

		assertTrue(as.tryStartItemManualCreation(RvGenericCylinderItem.classId, "createMode:manual"));
		RvGenericCylinderItem cylinder = (RvGenericCylinderItem) as.itemCreateModeClass();
		de.processAddItem(cylinder, de.getActiveGroup(true).getGroupStructureNode());
		as.setItemCreateMode(cylinder);
		cylinder.updateStructure(true, null, null, -1, -1, new Point3d(1, 0, 1), true, false);
		cylinder.updateStructure(true, null, null, -1, -1, new Point3d(1, 2, 1), true, false);
		cylinder.updateStructure(false, null, null, -1, -1, new Point3d(1.3, 1, 1), true, true);
		assertEquals(0.3, cylinder.getRadius(false), 1e-6);
		assertEquals(2, cylinder.getHeight(false), 1e-6);
		assertFalse(cylinder.isFullyCreated());

		as.terminateCreateMode(null);
		assertFalse(as.createMode());
		assertEquals(cylinder.getMyDescription(), de.getItemSpecificData((int) cylinder.id()));
	}
}

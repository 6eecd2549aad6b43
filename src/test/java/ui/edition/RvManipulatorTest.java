package ui.edition;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvSelectionManager;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import javax.swing.SwingUtilities;

import main.MySurveyAppState;

import object.obj3d.volumes.RvGenericBoxItem;

import org.jogamp.java3d.BranchGroup;
import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

import ui.edition.RvEditMode.ActionType;

import util.gen.RvBoundingBox;

class RvManipulatorTest {

	/**
	 * The canvas takes a press on a shape as a press on the element of the shape's user data: each
	 * axis (key Q) and each circle (key W) of the manipulator is the selected box's, so a press on
	 * the part of an axis past the box moves the box instead of turning the camera.
	 */
	@Test
	void aPressOnAPartOfTheManipulatorIsAPressOnItsBox() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		MySurveyAppState as = new MySurveyAppState();
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(0, 0, 0), new Point3d(2, 2, 2)), project);
		assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
		RvSelectionManager.getCurrent().selectElement(box);
		SwingUtilities.invokeAndWait(() -> {});

		for (ActionType actionType : new ActionType[] { ActionType.TRANSLATE, ActionType.ROTATE }) {
			as.setCurrentActionType(actionType);
			BranchGroup parts = as.getCurrentManipulator().getManipulatorBranchGroup(box, null, actionType, null);
			assertEquals(3, parts.numChildren());
			for (int i = 0; i < 3; i++)
				assertSame(box, parts.getChild(i).getUserData());
		}
		as.setCurrentActionType(ActionType.DEFAULT);
	}
}

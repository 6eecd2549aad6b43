package components.spinner;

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
import tuples.Points.Point3f;

import ui.edition.RvEditMode.ActionType;

import util.gen.RvBoundingBox;

class IncrementSpinnerTest {

	/**
	 * The translation and rotation modes (keys Q and W, or the manipulator toolbar) make a manipulator
	 * current: the scene graph draws its three axes or circles on the selected box, each picked as the
	 * box, and the spinner's arrow moves the box by its step (1 m) along X. Without a mode there is no
	 * manipulator.
	 */
	@Test
	void theTranslationModeGivesTheManipulatorThatTheArrowMovesTheBoxWith() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		MySurveyAppState as = new MySurveyAppState();
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new RvBoundingBox(new Point3d(0, 0, 0), new Point3d(2, 2, 2)), project);
		assertTrue(box.introduceToDE(project.getDE().getActiveGroup(true), null));
		RvSelectionManager.getCurrent().selectElement(box);
		SwingUtilities.invokeAndWait(() -> {});

		// each axis (key Q) and circle (key W) is the box's: a press on it is a press on the box
		for (ActionType actionType : new ActionType[] { ActionType.ROTATE, ActionType.TRANSLATE }) {
			as.setCurrentActionType(actionType);
			BranchGroup parts = as.getCurrentManipulator().getManipulatorBranchGroup(box, null, actionType, null);
			assertEquals(3, parts.numChildren());
			for (int i = 0; i < 3; i++)
				assertSame(box, parts.getChild(i).getUserData());
		}
		new IncrementSpinner(as, "", 0, 0, ActionType.TRANSLATE).applyTransform(1);
		// the spinner's X is the manipulator's axis X reversed
		Point3f center = box.getCenterBB();
		assertEquals(0, center.x, 1e-5);
		assertEquals(1, center.y, 1e-5);
		assertEquals(1, center.z, 1e-5);

		as.setCurrentActionType(ActionType.DEFAULT);
		assertNull(as.getCurrentManipulator());
	}
}

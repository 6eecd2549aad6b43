package object.misc;

import static org.junit.jupiter.api.Assertions.*;

import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;

import main.MySurveyAppState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvSnapshotItemTest {

	@TempDir
	Path m_dir;

	/**
	 * The snapshot of the "Create a snapshot" tool is selected at its first click, before its eye
	 * is placed: its panel reads its bounding box, empty yet.
	 */
	@Test
	void aSnapshotWithoutItsEyeHasABoundingBoxForItsPanel() throws Exception {
		MySurveyAppState as = new MySurveyAppState();
		RvProject project = new RvProject("snapshots", Files.createDirectories(m_dir.resolve("project")), false);
		RvProjectManager.initMainProject(project, null, null);
		assertTrue(project.initialize(null, null, null, as, null));

		assertTrue(as.tryStartItemManualCreation(RvSnapshotItem.classId, ""));
		RvDEItem snapshot = as.itemCreateModeClass();
		assertNotNull(snapshot.getBoundingBox());
		assertDoesNotThrow(() -> snapshot.getValue(ElementProperty.POS_MAX));
		assertDoesNotThrow(() -> snapshot.getValue(ElementProperty.POS_MIN));
	}
}

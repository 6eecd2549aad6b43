package app.group;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItemGroup.SharedStatus;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import io.rv3d.RvIoBinaryRV3D;

import java.io.File;
import java.nio.file.Files;

import object.obj3d.points.RvPointItem;

import org.junit.jupiter.api.Test;

import subscriptions.ExportResult;
import system.MySurveyConfiguration;

class RvGroupStructureTest {

	/** A group made with "New group", an item in it, is shared as a group made by an import is. */
	@Test
	void aNewGroupIsShared() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvGroupStructureNode node = project.getDE().getGroupStructure().createGroupStructureNode("New", 0, 0, null);
		project.getDE().processAddItem(new RvPointItem(null, project), node);
		File file = Files.createTempDirectory("share").resolve("New.msz").toFile();

		ExportResult result = RvIoBinaryRV3D.ShareRV3D_Binary(file, "New", Files.createTempDirectory("temp").toFile(), node, "", node.getItemGroup().dateLastModified().getTime(),
				MySurveyConfiguration.getcurrent(), "1", "1", "", "", (percent, message) -> { }, null);

		assertEquals(SharedStatus.FILEOK, result.getState(), result.getNotif().toString());
		assertTrue(file.length() > 0);
	}
}

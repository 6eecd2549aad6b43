/*
 * Exports a group holding an annotation and a point to an MSZ file, imports the file with the
 * single-file import task, and compares both centres with where they were placed.
 */
package object.obj3d.points;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import io.files.RvExportOperation;
import io.files.RvImportOperation;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import system.MySurveyConfiguration;

import tasks.RvTaskImportUniqueFile;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.RvSystemDef;
import util.orga.Feature;

class RvAnnotation3DItemTest {

	/**
	 * An annotation placed by a click on a model, with no station, exported as MSZ from the export
	 * dialog and imported back: it comes back where it was, and so does the item after it.
	 */
	@Test
	void anAnnotationPlacedWithoutAStationIsExportedAndImportedBack() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvGroupStructureNode node = project.getDE().getGroupStructure().createGroupStructureNode("Notes", 0, 0, null);
		RvAnnotation3DItem note = new RvAnnotation3DItem(RvAppState.getCurrent(), project);
		note.setPosition_raw(new Point3d(1, 2, 3), null, false);
		project.getDE().processAddItem(note, node);
		RvPointItem point = new RvPointItem(RvAppState.getCurrent(), project);
		point.setPosition_raw(new Point3d(4, 5, 6), null, false);
		project.getDE().processAddItem(point, node);
		File file = Files.createTempDirectory("export").resolve("Notes.msz").toFile();

		// The group's items are written with the MSB tag and the system's MSB file version.
		RvExportOperation export = new RvExportOperation(node.getItemGroup(), MySurveyConfiguration.getcurrent(), file, Files.createTempDirectory("temp").toFile(),
				project, null, false, "MSB", RvSystemDef.get_Version_File_MSB(), null, "", new Date(), "", false, null);
		assertTrue(export.export());

		Feature.Import.setAllowedExt(true);
		RvImportOperation operation = new RvImportOperation(RvAppState.getCurrent(), file);
		// Imported items are placed under the project's active group.
		operation.setFatherGroupNode(project.getDE().getActiveGroup(true).getGroupStructureNode());
		RvTaskImportUniqueFile task = new RvTaskImportUniqueFile(operation);
		// doInBackground runs directly on the test thread, so the import is complete before the
		// read below.
		task.doInBackground();
		// Walks the imported top-level group recursively; the expected order is annotation then
		// point, as they were added.
		List<RvDEItem> read = task.getHighestLevelGroup().itemStreamRecursive().map(RvDEItem.class::cast).toList();
		assertEquals(List.of(new Point3f(1, 2, 3), new Point3f(4, 5, 6)), read.stream().map(RvDEItem::getCenter).toList());
	}
}

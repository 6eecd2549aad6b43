/*
 * Runs group operations of the shared headless project end to end. One test shares a new group
 * holding a point to an .msz file and imports it back through RvTaskImportUniqueFile, comparing
 * the temporary folder's unzipped folders before and after. One trashes an item and a nested
 * group, rereads the project from its database and restores both into their former groups. One
 * toggles a group's transparency property and records the TRANSPARENCY_MODIFIED events a listener
 * on the app state hears.
 */
package app.group;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup.GroupProperty;
import app.deitem.RvDEItemGroup.SharedStatus;
import app.deitem.RvDEItemListener;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import io.files.RvImportOperation;
import io.rv3d.RvIoBinaryRV3D;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

import subscriptions.ExportResult;
import system.MySurveyConfiguration;

import tasks.RvTaskImportUniqueFile;

import util.gen.RvBoundingBox;
import util.orga.Feature;

class RvGroupStructureTest {

	/** A group made with "New group", an item in it, is shared as a group made by an import is, and imported back
	 * with no unzipped folder left behind. */
	@Test
	void aNewGroupIsSharedAndImportedBack() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		// The third argument is the father group's id; 0 is given here, while the Inner group
		// below passes Outer's id there.
		RvGroupStructureNode node = project.getDE().getGroupStructure().createGroupStructureNode("New", 0, 0, null);
		project.getDE().processAddItem(new RvPointItem(null, project), node);
		File file = Files.createTempDirectory("share").resolve("New.msz").toFile();

		// The export is given the group's last-modified time and a progress callback that does
		// nothing; if its state is not FILEOK, the notification's text becomes the failure
		// message.
		ExportResult result = RvIoBinaryRV3D.ShareRV3D_Binary(file, "New", Files.createTempDirectory("temp").toFile(), node, "", node.getItemGroup().dateLastModified().getTime(),
				MySurveyConfiguration.getcurrent(), "1", "1", "", "", (percent, message) -> { }, null);

		assertEquals(SharedStatus.FILEOK, result.getState(), result.getNotif().toString());
		assertTrue(file.length() > 0);

		// The Import feature is allowed first, as for the other features the headless project
		// grants.
		Feature.Import.setAllowedExt(true);
		RvImportOperation operation = new RvImportOperation(RvAppState.getCurrent(), file);
		operation.setFatherGroupNode(project.getDE().getActiveGroup(true).getGroupStructureNode());
		RvTaskImportUniqueFile task = new RvTaskImportUniqueFile(operation);
		Set<Path> before = unzippedFolders();
		// doInBackground is called directly on the test thread, so the import has finished when it
		// returns.
		task.doInBackground();
		// Exactly one item, the point, must be found under the highest-level imported group,
		// counted recursively.
		assertEquals(1, task.getHighestLevelGroup().itemStreamRecursive().count());
		assertEquals(before, unzippedFolders());
	}

	/** An item and a group sent to the recycle bin, restored after the project is read again from its database,
	 * go back into the groups they came from. */
	@Test
	void anItemAndAGroupInTheBinAreRestoredIntoTheirGroupsAfterReopening() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		project.getDE().connectToCurrentAppState();
		RvGroupStructure structure = project.getDE().getGroupStructure();
		RvGroupStructureNode outer = structure.createGroupStructureNode("Outer", 0, 0, null);
		RvGroupStructureNode inner = structure.createGroupStructureNode("Inner", 0, outer.getItemGroup().id(), null);
		RvDEItem item = project.getDE().processAddItem(new RvPointItem(null, project), outer);
		RvAppState.getCurrent().moveItemToTrash(item);
		RvAppState.getCurrent().moveGroupToTrash(inner.getItemGroup());

		// Everything below is looked up again by id after hydrate rereads the project, the item's
		// id narrowed to int for getItem.
		project.hydrate(false, false, true, null, 100);
		RvDE de = project.getDE();
		RvDEItem itemRead = de.getItem((int) item.id());
		RvGroupStructureNode innerRead = de.getGroupStructure().getGroupNodeById(inner.getItemGroup().id());
		// A recycleBinDepth above 0 shows the item was read back while still in the bin.
		assertTrue(itemRead.recycleBinDepth() > 0);
		RvAppState.getCurrent().restoreItemAndUpdatePM(itemRead);
		RvAppState.getCurrent().restoreGroupAndUpdatePM(innerRead.getItemGroup());

		RvGroupStructureNode outerRead = de.getGroupStructure().getGroupNodeById(outer.getItemGroup().id());
		assertSame(outerRead.getItemGroup(), itemRead.getGroup());
		assertSame(outerRead, innerRead.parent());
	}

	/** the folders "New" that imports unzipped into the temporary folder */
	private static Set<Path> unzippedFolders() throws Exception {
		// try-with-resources closes the stream Files.list opens; only entries of java.io.tmpdir
		// whose name starts with MySurveyTEMP count, each through its New subfolder if that
		// exists.
		try (Stream<Path> temp = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			return temp.filter(folder -> folder.getFileName().toString().startsWith("MySurveyTEMP")).map(folder -> folder.resolve("New")).filter(Files::exists).collect(Collectors.toSet());
		}
	}

	/** The "Transparent" box of a group's properties makes its items hovered only, and back, and tells the views
	 * of each item that it changes, as an item's own transparency does. */
	@Test
	void theTransparentBoxOfAGroupTellsTheViewsOfEachItemItChanges() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvGroupStructureNode node = project.getDE().getGroupStructure().createGroupStructureNode("See-through", 0, 0, null);
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(0, 0, 0);
		bb.add(2, 2, 2);
		RvDEItem solid = project.getDE().processAddItem(new RvGenericBoxItem(RvAppState.getCurrent(), project, bb), node);
		RvDEItem hoveredOnly = project.getDE().processAddItem(new RvGenericBoxItem(RvAppState.getCurrent(), project, bb), node);
		// The second box is already hovered only, so turning the group transparent changes the
		// first box alone.
		hoveredOnly.setDisplayTransp_DUM(true);
		List<RvDEItem> told = new ArrayList<>();
		RvDEItemListener view = e -> {
			if (e.type() == RvDEItemEvent.Type.TRANSPARENCY_MODIFIED)
				told.add(e.item());
		};
		RvAppState.getCurrent().addDEItemListener(view);
		try {
			// Turning it on sets solid to BEHAVIOR_HOVERED_ONLY and tells only solid; turning it
			// off clears both items, so both are told, in the order they were added.
			node.getItemGroup().setValueDirect(GroupProperty.TRANPARENCY, true, true);
			assertEquals("BEHAVIOR_HOVERED_ONLY", solid.getGlobalBehaviorType());
			assertEquals(List.of(solid), told);

			told.clear();
			node.getItemGroup().setValueDirect(GroupProperty.TRANPARENCY, false, true);
			assertEquals("", hoveredOnly.getGlobalBehaviorType());
			assertEquals(List.of(solid, hoveredOnly), told);
		} finally {
			// The listener is removed so that later tests on the shared app state do not feed it.
			RvAppState.getCurrent().getDEItemListeners().remove(view);
		}
	}
}

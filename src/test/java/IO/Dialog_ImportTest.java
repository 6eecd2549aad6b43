/*
 * Imports two OBJ files through Dialog_Import.importFiles and waits for the task's finish message:
 * one file is empty, the other has one unreadable vertex line. The test then checks the error for
 * the empty file, the warning and unread-line entry for the broken one, and the notification text.
 * It also checks that only the broken file gets a group under the active group.
 */
package IO;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.HeadlessProject;

import io.obj.RvIoOBJ;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTaskImportFiles;

import util.RvTranslation;
import util.orga.Feature;
import util.orga.RvMessageManager;

class Dialog_ImportTest {

	@TempDir
	Path m_dir;

	@Test
	void filesThatCantBeReadAreToldAndMakeNoGroup() throws Exception {
		RvDEItemGroup active = HeadlessProject.get().getDE().getActiveGroup(true);
		// OBJ import is enabled before the files are handed to the import.
		Feature.ImportFormat_OBJ.setAllowedExt(true);
		File empty = Files.writeString(m_dir.resolve("empty.obj"), "").toFile();
		File broken = Files.writeString(m_dir.resolve("broken.obj"), "v 0 0 0\nv 1.0 abc 2.0\nv 1 1 0\nv 0 1 0\nf 1 3 4\n").toFile();

		RvTaskImportFiles task = Dialog_Import.importFiles(null, RvAppState.getCurrent(), List.of(empty, broken), active);
		task.execute();
		String finished = RvTranslation.getString("Dialog_Import.ttc.finishedImportFiles", 2);
		RvMessageManager messages = task.getMessages();
		// Polls every 100 ms until the INFO messages hold the finished text for the 2 files, and
		// fails once 60 seconds have passed.
		for (long end = System.currentTimeMillis() + 60_000; !messages.getMessages("INFO").contains(finished); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "the import ends");

		assertTrue(messages.getMessages("ERROR").contains("No mesh could be read from empty.obj"), messages.getAllMessagesAsString());
		assertEquals(List.of("1 line(s) of broken.obj could not be read and were left out"), messages.getMessages("WARN"));
		assertEquals(List.of("broken.obj line 2: v 1.0 abc 2.0"), messages.getMessages(RvIoOBJ.KEY_UNREAD));
		// what the notification shows, its messages behind its details
		assertTrue(task.getNotif().toString().contains("No mesh could be read from empty.obj"), task.getNotif().toString());
		List<String> groups = active.getGroupStructureNode().children().stream().map(RvGroupStructureNode::name).collect(Collectors.toList());
		// The groups under the active group must include broken and must not include empty.
		assertTrue(groups.contains("broken") && !groups.contains("empty"), groups.toString());
	}
}

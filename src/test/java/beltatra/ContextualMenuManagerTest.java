package beltatra;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import java.awt.Point;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import main.EditorAppState;

import object.obj3d.lines.RvLineItem;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3f;

import util.components.popup.IRvMenuItem;

class ContextualMenuManagerTest {

	@Test
	void deleteVertexDeletesTheSelectedVertexAlone() throws Exception {
		EditorAppState appState = new EditorAppState();
		RvProject project = new RvProject("menu", Paths.get("target", "menu"), false);
		RvProjectManager.initMainProject(project, null, null);
		RvLineItem line = new RvLineItem(appState, project);
		line.setGeometry_DUM(List.of(new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(1, 1, 0)));
		line.doneCreating_DUM();
		line.setSelectedVertexIndex(1);

		// the delete entry of the item's contextual menu, for the trash as for a deletion
		Method entry = ContextualMenuManager.class.getDeclaredMethod("createDeleteSingleItemSelectionMenuEntry", RvDEItem.class, List.class, boolean.class);
		entry.setAccessible(true);
		for (boolean bDeletion : new boolean[] { false, true }) {
			List<IRvMenuItem> items = new ArrayList<>();
			entry.invoke(null, line, items, bDeletion);
			IRvMenuItem delete = items.stream().filter(item -> "Delete vertex".equals(item.getTitleTranslated())).findFirst().orElseThrow();
			delete.getActionWhenClicked().run();
			line.setSelectedVertexIndex(0);
		}
		assertEquals(List.of(new Point3f(1, 1, 0)), line.getCopyCalculatedVertices(false));
		assertFalse(line.isInRecycleBin());
	}

	@Test
	void theGroupsRootMenuAddsAGroupWhoseDeletionTheTrashRestores() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		EditorAppState appState = new EditorAppState();
		appState.setContextualMenuManager(new ContextualMenuManager(appState));
		RvGroupStructureNode root = project.getGroupStructure().root();
		int nbGroups = root.children().size();

		// the root's row of the groups tree: its node has no parent node
		click(root, "New group");
		assertEquals(nbGroups + 1, root.children().size());
		RvGroupStructureNode added = root.children().get(nbGroups);
		click(added, "Delete group");
		RvGroupStructureNode bin = added.parent();
		assertNotSame(root, bin);
		click(bin, "Restore all elements");
		assertSame(root, added.parent());
	}

	private static void click(RvGroupStructureNode node, String entry) {
		List<IRvMenuItem> items = node.getContextualMenuItems(new RvContextMenuEvent(node, new Point()));
		items.stream().filter(item -> item != null && entry.equals(item.getTitleTranslated())).findFirst().orElseThrow().getActionWhenClicked().run();
	}
}

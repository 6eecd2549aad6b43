package beltatra;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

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
}

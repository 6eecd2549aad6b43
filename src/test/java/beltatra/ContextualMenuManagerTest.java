/*
 * Runs ContextualMenuManager's menu entries without a window: each test builds an entry list,
 * finds an entry by its translated title, runs its click action and checks the effect on the
 * items. Private entry builders are reached by reflection, and submenu contents are read from the
 * private m_items field of RvPopupMenu.RvMenuItemGroup. The last two tests use the project from
 * HeadlessProject.get() and the current RvAppState, and turn on the proof-of-concept features
 * before asking for those entries.
 */
package beltatra;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureNode;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import java.awt.Point;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import main.EditorAppState;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3f;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvBoundingBox;
import util.graphics.RvColorHelper;
import util.orga.Feature;

class ContextualMenuManagerTest {

	@Test
	void deleteVertexDeletesTheSelectedVertexAlone() throws Exception {
		EditorAppState appState = new EditorAppState();
		RvProject project = new RvProject("menu", Paths.get("target", "menu"), false);
		RvProjectManager.initMainProject(project, null, null);
		RvLineItem line = new RvLineItem(appState, project);
		line.setGeometry_DUM(List.of(new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(1, 1, 0)));
		line.doneCreating_DUM();
		// The line has three vertices, and index 1 is the middle one, (1,0,0).
		line.setSelectedVertexIndex(1);

		// the delete entry of the item's contextual menu, for the trash as for a deletion
		Method entry = ContextualMenuManager.class.getDeclaredMethod("createDeleteSingleItemSelectionMenuEntry", RvDEItem.class, List.class, boolean.class);
		entry.setAccessible(true);
		// The entry is built and clicked once with bDeletion false and once with true. The first
		// click takes (1,0,0) out of (0,0,0),(1,0,0),(1,1,0); selecting index 0 then makes the
		// second click remove (0,0,0), which leaves only (1,1,0).
		for (boolean bDeletion : new boolean[] { false, true }) {
			List<IRvMenuItem> items = new ArrayList<>();
			entry.invoke(null, line, items, bDeletion);
			IRvMenuItem delete = items.stream().filter(item -> "Delete vertex".equals(item.getTitleTranslated())).findFirst().orElseThrow();
			delete.getActionWhenClicked().run();
			line.setSelectedVertexIndex(0);
		}
		assertEquals(List.of(new Point3f(1, 1, 0)), line.getCopyCalculatedVertices(false));
		// Neither click, for either flag value, may send the whole line to the recycle bin.
		assertFalse(line.isInRecycleBin());
	}

	@Test
	void theGroupsRootMenuAddsAGroupWhoseDeletionTheTrashRestores() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		EditorAppState appState = new EditorAppState();
		appState.setContextualMenuManager(new ContextualMenuManager(appState));
		RvGroupStructureNode root = project.getGroupStructure().root();
		// Counted first, so the new group is found at index nbGroups, as the last child.
		int nbGroups = root.children().size();

		// the root's row of the groups tree: its node has no parent node
		click(root, "New group");
		assertEquals(nbGroups + 1, root.children().size());
		RvGroupStructureNode added = root.children().get(nbGroups);
		click(added, "Delete group");
		// Deleting moves the group under a node other than the root, and that node's own menu then
		// offers the restore entry.
		RvGroupStructureNode bin = added.parent();
		assertNotSame(root, bin);
		click(bin, "Restore all elements");
		// Restoring puts the group back under the root it was made in.
		assertSame(root, added.parent());
	}

	/** Each behaviour entry of a group's proof-of-concept menu gives its items that behaviour and has the views
	 * redraw each of them, whatever the views' update of the items displayed makes of the group hidden and shown
	 * again around the change. */
	@Test
	void theBehaviourEntriesOfAGroupHaveTheViewsRedrawEachItem() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		ContextualMenuManager menus = new ContextualMenuManager(new EditorAppState());
		// Turns on the proof-of-concept features so that the POC entries are built.
		Feature.POCFeatures.setAllowedExt(true);
		RvGroupStructureNode node = project.getGroupStructure().createGroupStructureNode("Behaviours", 0, 0, null);
		RvDEItem box = project.getDE().processAddItem(new RvGenericBoxItem(RvAppState.getCurrent(), project, box()), node);
		List<RvDEItem> redrawn = new ArrayList<>();
		// Stands in for a view: it records each item whose appearance-modified event reaches the
		// app state's listeners.
		RvDEItemListener view = e -> {
			if (e.type() == RvDEItemEvent.Type.APPEARANCE_MODIFIED)
				redrawn.add(e.item());
		};
		RvAppState.getCurrent().addDEItemListener(view);
		try {
			Method pocEntries = ContextualMenuManager.class.getDeclaredMethod("createPOCMenuEntries", RvGroupStructureNode.class);
			pocEntries.setAccessible(true);
			// Each row pairs an entry title with the behaviour type expected after its click; the
			// standard entry sets the type to the empty string.
			for (String[] entryAndBehaviour : new String[][] { { "Behavior: hovered only", "BEHAVIOR_HOVERED_ONLY" },
					{ "Behavior: not hoverable", "BEHAVIOR_NOT_HOVERABLE" }, { "Behavior: standard", "" } }) {
				// Emptied for each entry, so each click on its own must redraw the box exactly
				// once.
				redrawn.clear();
				// The POC menu is rebuilt before each click, as a new right-click would rebuild
				// it.
				entry((IRvMenuItem) pocEntries.invoke(menus, node), entryAndBehaviour[0]).getActionWhenClicked().run();
				assertEquals(entryAndBehaviour[1], box.getGlobalBehaviorType());
				assertTrue(box.isDrawnOn3DView());
				assertEquals(List.of(box), redrawn);
			}
		} finally {
			// Takes the listener off the shared app state, so later tests do not run it.
			RvAppState.getCurrent().getDEItemListeners().remove(view);
		}
	}

	/** "Make semi-transparent" in an opaque box's proof-of-concept menu makes it see-through; the entry then reads
	 * "Make solid" and makes it opaque again. */
	@Test
	void makeSemiTransparentAndMakeSolidToggleAnOpaqueBox() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		ContextualMenuManager menus = new ContextualMenuManager(new EditorAppState());
		Feature.POCFeatures.setAllowedExt(true);
		RvDEItem box = project.getDE().processAddItem(new RvGenericBoxItem(RvAppState.getCurrent(), project, box()),
				project.getGroupStructure().createGroupStructureNode("Boxes", 0, 0, null));
		// This overload takes an item rather than a group node.
		Method pocEntries = ContextualMenuManager.class.getDeclaredMethod("createPOCMenuEntries", RvDEItem.class);
		pocEntries.setAccessible(true);

		entry((IRvMenuItem) pocEntries.invoke(menus, box), "Make semi-transparent").getActionWhenClicked().run();
		// The tolerance is one 8-bit step, 1/255.
		assertEquals(0.3f, box.overridenTransparency(), 1 / 255.f);
		// Rebuilt after the first click, the menu must now offer "Make solid".
		entry((IRvMenuItem) pocEntries.invoke(menus, box), "Make solid").getActionWhenClicked().run();
		assertTrue(RvColorHelper.isOpaqueConsistency(box.overridenTransparency()));
		// Once the box is solid again, the rebuilt menu must offer "Make semi-transparent"; entry
		// throws if no item has that title.
		entry((IRvMenuItem) pocEntries.invoke(menus, box), "Make semi-transparent");
	}

	/**
	 * A 2 m cube from (0,0,0) to (2,2,2).
	 */
	private static RvBoundingBox box() {
		RvBoundingBox bb = new RvBoundingBox();
		bb.add(0, 0, 0);
		bb.add(2, 2, 2);
		return bb;
	}

	/** The entry of a submenu, as the submenu shows it. */
	@SuppressWarnings("unchecked")
	private static IRvMenuItem entry(IRvMenuItem submenu, String title) throws ReflectiveOperationException {
		// Reads the group's private item list directly; null entries are skipped, and orElseThrow
		// fails the test when the title is absent.
		Field entries = RvPopupMenu.RvMenuItemGroup.class.getDeclaredField("m_items");
		entries.setAccessible(true);
		return ((List<IRvMenuItem>) entries.get(submenu)).stream().filter(item -> item != null && title.equals(item.getTitleTranslated())).findFirst().orElseThrow();
	}

	private static void click(RvGroupStructureNode node, String entry) {
		// Builds the node's contextual menu for an event at point (0,0), then runs the first entry
		// with the given title, failing if there is none.
		List<IRvMenuItem> items = node.getContextualMenuItems(new RvContextMenuEvent(node, new Point()));
		items.stream().filter(item -> item != null && entry.equals(item.getTitleTranslated())).findFirst().orElseThrow().getActionWhenClicked().run();
	}
}

/*
 * Drives the group tree against the shared headless project. The first test listens for ITEM_ADDED
 * on the project manager, then looks up the new point and its group in a tree model built from the
 * group structure. The second hands the project's row to the selection manager and waits for the
 * property panel to be built on the Swing thread. The third builds a real RvGroupBrowser on the
 * event thread, selects the root group and creates a new group. It then checks that every
 * tree-model event came on the event thread, nothing was thrown, the new row exists and the
 * selection held.
 */
package app.group;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import object.obj3d.points.RvPointItem;

import org.junit.jupiter.api.Test;

import properties.IRvPropertyProvider;

import util.components.properties.RvPropertyComponent;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.orga.RvConfigurationManager;

/** The group tree hears of the items and groups added, and finds their rows; its project row selects the project. */
class RvGroupBrowserTest {

	@Test
	void addedItemReachesTheGroupTree() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		List<RvDEItem> heard = new ArrayList<>();
		RvProjectManager.getCurrent().addGroupStructureListener(e -> {
			// Only ITEM_ADDED events are collected, so the list should end up holding just the
			// point.
			if (e.type() == RvDEItemEvent.Type.ITEM_ADDED)
				heard.add(e.item());
		});
		RvPointItem point = new RvPointItem(null, project);
		// No group node is passed, so the point lands in a group the DE picks; the lookups below
		// therefore ask the point for its group.
		project.getDE().processAddItem(point, null, null, false, -1, null);
		assertEquals(List.of(point), heard, "the browser rebuilds on the item of the event");

		RvTreeTableModel model = new RvTreeTableModel(RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE),
				RvGroupBrowser.defaultGroupBrowserTableStructure);
		// The model is built after the add, and both the item and its group must have rows.
		assertNotNull(model.getTreeTableComponentNode(point, null));
		assertNotNull(model.getTreeTableComponentNode(point.getGroup().getGroupStructureNode(), null));
	}

	@Test
	void theProjectRowShowsTheProjectsPanel() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvTreeTableModel model = new RvTreeTableModel(RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE),
				RvGroupBrowser.defaultGroupBrowserTableStructure);
		// Row 0 under the hidden root is the project itself, whose first column holds the
		// project's name.
		RvTreeTableNode projectRow = (RvTreeTableNode) model.getRoot().getChildAt(0);
		assertEquals(project.name(), projectRow.getValueAt(0));
		// A one-element array lets the anonymous panel record what m_provider held when
		// updateFields ran.
		IRvPropertyProvider[] shown = { null };
		RvSelectionManager.getCurrent().setPropertyComponent(new RvPropertyComponent(RvAppState.getCurrent()) {
			@Override public void updateFields() { shown[0] = m_provider; }
			@Override public void actionPerformed(ActionEvent e) { }
		});

		// the row selected in the tree, as RvGroupBrowser.valueChanged hands it on
		RvSelectionManager.getCurrent().onSingleComponentSelected(projectRow.getTreeTableUserObject().getTreeTableComponent());
		// An empty invokeAndWait returns only after tasks already queued on the event thread have
		// run, so the panel has been built by then.
		javax.swing.SwingUtilities.invokeAndWait(() -> { }); // the panel is built on the Swing thread
		assertSame(project, shown[0]);
	}

	/**
	 * New group, with a group selected in the tree, as its menu makes it: the tree is rebuilt on the
	 * event thread (off it, the tree's selection and row cache still held the replaced rows and threw
	 * there), shows the new group and keeps the selected one.
	 */
	@Test
	void aNewGroupRebuildsTheTreeOnTheEventThread() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvSelectionManager.getCurrent().setPropertyComponent(new RvPropertyComponent(RvAppState.getCurrent()) {
			@Override public void updateFields() { }
			@Override public void actionPerformed(ActionEvent e) { }
		});
		List<Throwable> thrown = new ArrayList<>();
		// Uncaught exceptions from other threads are gathered instead of printed, so the test can
		// fail on them; the previous handler is put back in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		List<String> offEventThread = new ArrayList<>();
		RvGroupBrowser[] browser = new RvGroupBrowser[1];
		// Browser and model are built on the event thread, and the array carries the browser out
		// of the lambda.
		SwingUtilities.invokeAndWait(() -> {
			// built as RvAppState.groupBrowser builds it
			String[] structure = RvGroupBrowser.defaultGroupBrowserTableStructure;
			RvTreeTableModel model = new RvTreeTableModel(RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE), structure);
			browser[0] = new RvGroupBrowser(RvAppState.getCurrent(), model, new RvConfigurationManager(), true, 20,
					RvTreeTableHelper.getColumnRendererLinkManager(structure), RvTreeTableHelper.getColumnWidthManager(structure),
					RvTreeTableHelper.getTableTitleRenderer(RvGroupBrowser.defaultGroupTableTitleRendererDescription), null);
			model.addTreeModelListener(new TreeModelListener() {
				// check records the name of the thread for any model event fired off the event
				// thread.
				void check(TreeModelEvent e) { if (!SwingUtilities.isEventDispatchThread()) offEventThread.add(Thread.currentThread().getName()); }
				@Override public void treeNodesChanged(TreeModelEvent e) { check(e); }
				@Override public void treeNodesInserted(TreeModelEvent e) { check(e); }
				@Override public void treeNodesRemoved(TreeModelEvent e) { check(e); }
				@Override public void treeStructureChanged(TreeModelEvent e) { check(e); }
			});
		});
		RvGroupBrowser tree = browser[0];
		// Registering the browser as group structure listener is what makes it rebuild on the new
		// group; it is removed again in finally.
		RvProjectManager.getCurrent().addGroupStructureListener(tree);
		try {
			RvGroupStructureNode root = project.getDE().getGroupStructure().root();
			// Selecting the root's row must make the root's group the selection manager's selected
			// group.
			SwingUtilities.invokeAndWait(() -> tree.selectNode(tree.getRvTreeTableModel().getTreeTableComponentNode(root, null)));
			assertSame(root.getItemGroup(), RvSelectionManager.getSelectedGroup());

			RvGroupStructureNode[] made = new RvGroupStructureNode[1];
			SwingUtilities.invokeAndWait(() -> made[0] = root.structure().createGroupStructureNode("New one", 0, root.id(), null));
			// The rebuild may be posted later, so this polls up to 100 times, 50 ms apart (about
			// five seconds), until the new group has a row.
			for (int i = 0; i < 100 && tree.getRvTreeTableModel().getTreeTableComponentNode(made[0], null) == null; i++)
				Thread.sleep(50);
			// Three empty round trips let tasks queued by the rebuild itself finish before the
			// checks.
			for (int i = 0; i < 3; i++)
				SwingUtilities.invokeAndWait(() -> { });

			assertEquals(List.of(), offEventThread, "the tree's model changes on the event thread only");
			assertEquals(List.of(), thrown);
			assertNotNull(tree.getRvTreeTableModel().getTreeTableComponentNode(made[0], null));
			// getSingleSelectionTreeTableComponent gives the node behind the selected row, which
			// must still be the root after the rows were replaced.
			assertSame(root, tree.getSingleSelectionTreeTableComponent(), "the selected group stays selected");
		} finally {
			RvProjectManager.getCurrent().getGroupStructureListeners().remove(tree);
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}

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

import object.obj3d.points.RvPointItem;

import org.junit.jupiter.api.Test;

import properties.IRvPropertyProvider;

import util.components.properties.RvPropertyComponent;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;

/** The group tree hears of the items added to the groups, and finds their rows; its project row selects the project. */
class RvGroupBrowserTest {

	@Test
	void addedItemReachesTheGroupTree() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		List<RvDEItem> heard = new ArrayList<>();
		RvProjectManager.getCurrent().addGroupStructureListener(e -> {
			if (e.type() == RvDEItemEvent.Type.ITEM_ADDED)
				heard.add(e.item());
		});
		RvPointItem point = new RvPointItem(null, project);
		project.getDE().processAddItem(point, null, null, false, -1, null);
		assertEquals(List.of(point), heard, "the browser rebuilds on the item of the event");

		RvTreeTableModel model = new RvTreeTableModel(RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE),
				RvGroupBrowser.defaultGroupBrowserTableStructure);
		assertNotNull(model.getTreeTableComponentNode(point, null));
		assertNotNull(model.getTreeTableComponentNode(point.getGroup().getGroupStructureNode(), null));
	}

	@Test
	void theProjectRowShowsTheProjectsPanel() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvTreeTableModel model = new RvTreeTableModel(RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE),
				RvGroupBrowser.defaultGroupBrowserTableStructure);
		RvTreeTableNode projectRow = (RvTreeTableNode) model.getRoot().getChildAt(0);
		assertEquals(project.name(), projectRow.getValueAt(0));
		IRvPropertyProvider[] shown = { null };
		RvSelectionManager.getCurrent().setPropertyComponent(new RvPropertyComponent(RvAppState.getCurrent()) {
			@Override public void updateFields() { shown[0] = m_provider; }
			@Override public void actionPerformed(ActionEvent e) { }
		});

		// the row selected in the tree, as RvGroupBrowser.valueChanged hands it on
		RvSelectionManager.getCurrent().onSingleComponentSelected(projectRow.getTreeTableUserObject().getTreeTableComponent());
		javax.swing.SwingUtilities.invokeAndWait(() -> { }); // the panel is built on the Swing thread
		assertSame(project, shown[0]);
	}
}

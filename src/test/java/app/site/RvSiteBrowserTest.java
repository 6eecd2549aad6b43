package app.site;

import static org.junit.jupiter.api.Assertions.*;

import app.group.RvGroupBrowser;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;

/** The site tree shows the levels added to the site structure, and every row of the trees its node's name. */
class RvSiteBrowserTest {

	@Test
	void newLevelShowsInTheSiteTree() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		assertTrue(project.getSiteStructure().load());
		// the site tree as the application state builds it
		String[] structure = { "header: Nom, field: name, width: 150" };
		RvTreeTableModel model = new RvTreeTableModel(RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE), structure);
		RvSiteBrowser browser = new RvSiteBrowser(model, null, true, 20, RvTreeTableHelper.getColumnRendererLinkManager(structure),
				RvTreeTableHelper.getColumnWidthManager(structure), new ArrayList<>(), null);

		// the site tree's entry "new level"
		RvSiteStructureNode level = project.getSiteStructure().operationalRoot().addNewNodeLevel(true);
		long end = System.currentTimeMillis() + 10000;
		while (browser.getRvTreeTableModel().getTreeTableComponentNode(level, null) == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertNotNull(browser.getRvTreeTableModel().getTreeTableComponentNode(level, null));
	}

	@Test
	void everyRowOfTheSiteAndGroupsTreesShowsItsNodesName() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		assertTrue(project.getSiteStructure().load());
		project.getSiteStructure().operationalRoot().addNewNodeLevel(true);
		RvProjectManager manager = RvProjectManager.getCurrent();
		RvTreeTableModel site = new RvTreeTableModel(manager.getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE),
				new String[] { "header: Nom, field: name, width: 150" });
		RvTreeTableModel groups = new RvTreeTableModel(manager.getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE),
				RvGroupBrowser.defaultGroupBrowserTableStructure);
		// under the hidden roots: the project's site with its level and its transient data; the project with its groups
		assertTrue(site.getRoot().getChildAt(0).getChildCount() > 1);
		assertEquals(0, rowsWithoutName((RvTreeTableNode) site.getRoot()));
		assertEquals(0, rowsWithoutName((RvTreeTableNode) groups.getRoot()));
	}

	private static int rowsWithoutName(RvTreeTableNode node) {
		int n = 0;
		for (int i = 0; i < node.getChildCount(); i++) {
			RvTreeTableNode child = (RvTreeTableNode) node.getChildAt(i);
			n += (child.getValueAt(0) == null ? 1 : 0) + rowsWithoutName(child);
		}
		return n;
	}
}

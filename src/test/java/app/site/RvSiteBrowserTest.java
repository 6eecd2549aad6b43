package app.site;

import static org.junit.jupiter.api.Assertions.*;

import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;

/** The site tree shows the levels added to the site structure. */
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
}

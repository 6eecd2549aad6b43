package tag.view;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProjectManager;

import java.util.List;

import org.junit.jupiter.api.Test;

import tag.object.RvRFItem;
import tag.orga.RvTag;

import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.orga.RvConfigurationManager;

/** The tag frame's browser lists a tag as soon as it is added to the DE, and no longer once it or its group is removed. */
class RvRFBrowserTest {

	@Test
	void anAddedTagIsListedAtOnceAndARemovedOneIsNoLonger() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvConfigurationManager config = new RvConfigurationManager();
		config.readXML(getClass().getResource("/PROGRAMDATA/CONFIG_TAG.xml"));
		RvTag.set(config);
		// the browser as the tag frame builds and registers it
		RvRFStructure struct = project.getDE().getRFStructure();
		String[] structure = RvTag.browserTableStructure();
		RvTreeTableModel model = new RvTreeTableModel(struct.toTreeTableUserObjectStructure(), structure);
		RvRFBrowser browser = new RvRFBrowser(struct, model, RvTag.paramManager, true, 18,
				RvTreeTableHelper.getColumnRendererLinkManager(structure), RvTreeTableHelper.getColumnWidthManager(structure),
				RvTag.browserTableTitleRenderer(), RvTag.browserTableRendererManager());
		RvProjectManager.getCurrent().addRFStructureListener(browser);
		try {
			RvRFItem tag = new RvRFItem(RvAppState.getCurrent(), project);
			project.getDE().processAddItem(tag, null, null, false, -1, null);
			// the table is rebuilt off the Swing thread, then set on it
			for (int i = 0; i < 100 && browser.getRvTreeTableModel().getTreeTableComponentNode(tag, null) == null; i++)
				Thread.sleep(50);
			assertNotNull(browser.getRvTreeTableModel().getTreeTableComponentNode(tag, null));
			assertSame(struct.getGroupNodeById(tag.getItemGroupId()).getItemGroup(), tag.getGroup());

			project.getDE().processRemoveItems(List.of(tag));
			for (int i = 0; i < 100 && browser.getRvTreeTableModel().getTreeTableComponentNode(tag, null) != null; i++)
				Thread.sleep(50);
			assertNull(browser.getRvTreeTableModel().getTreeTableComponentNode(tag, null));

			// a tag whose group is deleted is no longer listed either
			RvRFItem other = new RvRFItem(RvAppState.getCurrent(), project);
			project.getDE().processAddItem(other, null, null, false, -1, null);
			for (int i = 0; i < 100 && browser.getRvTreeTableModel().getTreeTableComponentNode(other, null) == null; i++)
				Thread.sleep(50);
			project.getDE().processRemoveGroup(other.getGroup(), true);
			for (int i = 0; i < 100 && browser.getRvTreeTableModel().getTreeTableComponentNode(other, null) != null; i++)
				Thread.sleep(50);
			assertNull(browser.getRvTreeTableModel().getTreeTableComponentNode(other, null));
		} finally {
			RvProjectManager.getCurrent().getRFStructureListeners().remove(browser);
		}
	}
}

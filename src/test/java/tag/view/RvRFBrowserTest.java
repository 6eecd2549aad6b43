package tag.view;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProjectManager;

import java.util.List;

import org.junit.jupiter.api.Test;

import tag.object.RvRFItem;
import tag.orga.RvTag;

import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.orga.RvConfigurationManager;

/** The tag frame's browser lists a tag as soon as it is added to the DE, and no longer once it or its group is removed;
 * a tag moved to another group, or within a group moved under another, is listed under its new group. */
class RvRFBrowserTest {

	@Test
	void anAddedTagIsListedAtOnceAndARemovedOneIsNoLonger() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvRFStructure struct = project.getDE().getRFStructure();
		RvRFBrowser browser = registeredBrowser(struct);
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

	@Test
	void aTagMovedToTheRecycleBinAndRestoredIsListedUnderItsNewGroup() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvRFBrowser browser = registeredBrowser(project.getDE().getRFStructure());
		try {
			RvRFItem tag = new RvRFItem(RvAppState.getCurrent(), project);
			RvDEItemGroup group = project.getDE().processAddItem(tag, null, null, false, -1, null).getGroup();
			assertSame(group, listedGroup(browser, tag, 1, group));
			RvAppState.getCurrent().moveItemToTrash(tag);
			assertTrue(tag.isInRecycleBin());
			assertSame(tag.getGroup(), listedGroup(browser, tag, 1, tag.getGroup()));
			RvAppState.getCurrent().restoreItemAndUpdatePM(tag);
			assertSame(group, tag.getGroup());
			assertSame(group, listedGroup(browser, tag, 1, group));
		} finally {
			RvProjectManager.getCurrent().getRFStructureListeners().remove(browser);
		}
	}

	@Test
	void aGroupOfTagsMovedToTheRecycleBinAndRestoredIsListedUnderItsNewParent() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvRFBrowser browser = registeredBrowser(project.getDE().getRFStructure());
		try {
			RvDEItemGroup parent = project.getDE().getDefaultGroup();
			RvDEItemGroup group = project.getDE().processAddGroup(new RvDEItemGroup(RvAppState.getCurrent()), parent.getGroupStructureNode(), true).getItemGroup();
			RvRFItem tag = new RvRFItem(RvAppState.getCurrent(), project);
			project.getDE().processAddItem(tag, group.getGroupStructureNode(), null, false, -1, null);
			assertSame(parent, listedGroup(browser, tag, 2, parent));
			RvAppState.getCurrent().moveGroupToTrash(group);
			assertTrue(group.isInRecycleBin());
			assertSame(group.getParent(), listedGroup(browser, tag, 2, group.getParent()));
			RvAppState.getCurrent().restoreGroupAndUpdatePM(group);
			assertSame(parent, group.getParent());
			assertSame(parent, listedGroup(browser, tag, 2, parent));
		} finally {
			RvProjectManager.getCurrent().getRFStructureListeners().remove(browser);
		}
	}

	/** @return the browser as the tag frame builds and registers it */
	private RvRFBrowser registeredBrowser(RvRFStructure struct) throws Exception {
		RvConfigurationManager config = new RvConfigurationManager();
		config.readXML(getClass().getResource("/PROGRAMDATA/CONFIG_TAG.xml"));
		RvTag.set(config);
		String[] structure = RvTag.browserTableStructure();
		RvTreeTableModel model = new RvTreeTableModel(struct.toTreeTableUserObjectStructure(), structure);
		RvRFBrowser browser = new RvRFBrowser(struct, model, RvTag.paramManager, true, 18,
				RvTreeTableHelper.getColumnRendererLinkManager(structure), RvTreeTableHelper.getColumnWidthManager(structure),
				RvTag.browserTableTitleRenderer(), RvTag.browserTableRendererManager());
		RvProjectManager.getCurrent().addRFStructureListener(browser);
		return browser;
	}

	/** @return the group of the node that many levels above the tag in the browser, once it is the expected one or after 5 s */
	private static RvDEItemGroup listedGroup(RvRFBrowser browser, RvRFItem tag, int levels, RvDEItemGroup expected) throws InterruptedException {
		RvDEItemGroup listed = null;
		for (int i = 0; i < 100 && listed != expected; i++) {
			// the table is rebuilt off the Swing thread, then set on it
			RvTreeTableNode node = browser.getRvTreeTableModel().getTreeTableComponentNode(tag, null);
			for (int level = 1; level < levels && node != null; level++)
				node = (RvTreeTableNode) node.getParent();
			listed = node != null && node.getParent() instanceof RvTreeTableNode parent
					&& parent.getTreeTableUserObject().getTreeTableComponent() instanceof RvRFStructureNode groupNode ? groupNode.getItemGroup() : null;
			if (listed != expected)
				Thread.sleep(50);
		}
		return listed;
	}
}

package app.group;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.points.RvPointItem;

import org.junit.jupiter.api.Test;

import util.components.treeTable.RvTreeTableModel;

/** The group tree hears of the items added to the groups, and finds their rows. */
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
}

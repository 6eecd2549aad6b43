/*
 * Checks that deleting a group which holds a read-only item leaves the group in place. A group is
 * added under the default group of the shared headless project, and an RvRFItem is added to it and
 * made read-only. The immediate delete, given the group's node under the key GROUP NODE, must then
 * return false with the item still in that group.
 */
package app.deitem;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import notifications.NullNotification;

import org.junit.jupiter.api.Test;

import tag.object.RvRFItem;

import util.orga.RvConfigurationManager;

class RvDEItemGroupTest {

	@Test
	void aGroupWithoutChildGroupsHoldingAProtectedItemIsNotDeleted() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvDEItemGroup group = project.getDE().processAddGroup(new RvDEItemGroup(RvAppState.getCurrent()),
				project.getDE().getDefaultGroup().getGroupStructureNode(), true).getItemGroup();
		RvRFItem tag = new RvRFItem(RvAppState.getCurrent(), project);
		project.getDE().processAddItem(tag, group.getGroupStructureNode(), null, false, -1, null);
		tag.setCapabilityReadOnly();
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("GROUP NODE", group.getGroupStructureNode());
		assertFalse(RvAppState.getCurrent().deleteGroupImmediate(params, NullNotification.NULL));
		assertSame(group, tag.getGroup());
	}
}

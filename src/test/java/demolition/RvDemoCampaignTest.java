/*
 * Runs demolition campaigns on a headless project that is loaded once for the class. Boxes are
 * added to the project's data and given a status in the active campaign. The tests then export and
 * import campaigns, toggle a region through its context menu, write and read campaigns in binary
 * around a deleted item, and read the campaign state column of the browser tree. The project and
 * the manager singleton are shared, so campaigns and regions made by one test remain for the
 * others; each test uses its own box names and x positions and looks up its regions by name or
 * identity.
 */
package demolition;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import demolition.RvDemoManager.DEMO_STATUS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lorranix.RegionContainer;
import lorranix.RvRegionStructureNode;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.RvTreeTableNode;
import util.gen.RvBoundingBox;

class RvDemoCampaignTest {

	private static MySurveyProject s_project;
	private static RvDemoManager s_manager;

	@TempDir
	Path m_dir;

	@BeforeAll
	static void loadProject() throws Exception {
		// Static fields, so every test uses the same project and manager.
		s_project = HeadlessProject.get();
		s_manager = RvDemoManager.getInstance();
	}

	/** a box of the project, added to its data as the program adds the items it creates */
	private static RvDEItem box(String name, double x) {
		// The box spans x to x + 0.5 along x and 0 to 1 along y and z, so boxes placed one unit
		// apart do not touch.
		RvDEItem box = new RvGenericBoxItem(RvAppState.getCurrent(), s_project, new RvBoundingBox(x, 0, 0, x + 0.5, 1, 1));
		box.name(name, false);
		// The item returned by processAddItem is used from here on, not the one that was
		// constructed.
		return s_project.getDE().processAddItem(box, null);
	}

	/** the item menu's entry: the region takes part in the active campaign */
	private static RvDemoCampaign demolish(RvDEItem... regions) {
		RvDemoCampaign camp = s_manager.getActiveCampaign();
		for (RvDEItem region : regions)
			camp.setGlobalStatus(region, region.getRelatedProject(), camp.getStatus(), true);
		return camp;
	}

	private static void clickFirst(RvDEItem region, RvDemoCampaign camp) {
		// Asks the manager for region's menu entries in camp and runs the first entry's click
		// action directly, without showing a menu.
		List<IRvMenuItem> menu = s_manager.addToContextMenu(new ArrayList<>(), region, camp);
		((RvPopupMenu.RvMenuItem) menu.get(0)).getActionWhenClicked().run();
	}

	@Test
	void exportedCampaignsAreImportedWithTheirRegions() throws Exception {
		RvDEItem a = box("export A", 10), b = box("export B", 11);
		RvDemoCampaign camp = demolish(a, b);
		java.io.File file = m_dir.resolve("campaigns.msd").toFile();
		assertTrue(s_manager.exportCampaigns(file));
		// other names, so that the import adds the campaigns instead of asking to merge them
		for (RvDemoCampaign kept : s_manager.getCampaigns())
			kept.setName(kept.getName() + " kept");

		assertTrue(s_manager.importCampaigns(file));
		// The imported campaign is found by its original name; the campaigns already there now end
		// in " kept", so only the imported one matches.
		RvDemoCampaign imported = s_manager.getCampaigns().stream().filter(c -> c.getName().equals(camp.getName().replace(" kept", ""))).findFirst().orElseThrow();
		List<String> names = new ArrayList<>();
		for (RegionContainer cont : imported.getContainers()) {
			names.add(cont.getItem().getName());
			// Containers are matched back to their source boxes by name; containers for regions
			// from other tests map to null and are skipped.
			RvDEItem source = cont.getItem().getName().equals("export A") ? a : cont.getItem().getName().equals("export B") ? b : null;
			if (source != null) {
				// The imported item is a new object with the same bounding box, and its container
				// has the campaign's status.
				assertNotSame(source, cont.getItem());
				assertEquals(source.getBoundingBox().toString(), cont.getItem().getBoundingBox().toString());
				assertEquals(camp.getStatus(), ((DemoContainer) cont).getStatus());
			}
		}
		assertTrue(names.containsAll(List.of("export A", "export B")), names.toString());
	}

	@Test
	void regionTakesPartInASecondCampaignThroughItsMenu() {
		RvDEItem region = box("two campaigns", 20);
		RvDemoCampaign first = demolish(region);
		RvDemoCampaign second = s_manager.addCampaign(-1, "second");

		// The first click gives the region the second campaign's status there while the first
		// campaign keeps its own status; the second click sets it back to NONE, so the entry
		// toggles.
		clickFirst(region, second);
		assertEquals(second.getStatus(), second.findContainer(region).getStatus());
		assertNotEquals(DEMO_STATUS.NONE, first.findContainer(region).getStatus());

		clickFirst(region, second);
		assertEquals(DEMO_STATUS.NONE, second.findContainer(region).getStatus());
	}

	@Test
	void campaignFileNamingADeletedItemLoadsTheRecordsAfterIt() throws Exception {
		RvDEItem a = box("kept A", 30), deleted = box("deleted", 31), c = box("kept C", 32);
		// These two campaigns are made outside the manager and written one after the other into a
		// single stream.
		RvDemoCampaign camp = new RvDemoCampaign("with deleted");
		RvDemoCampaign after = new RvDemoCampaign("after");
		for (RvDEItem region : List.of(a, deleted, c))
			camp.setStatus(region, s_project, DEMO_STATUS.PLANNED);
		after.setStatus(c, s_project, DEMO_STATUS.SIMULATED);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		assertTrue(camp.writeBinary(out, null));
		assertTrue(after.writeBinary(out, null));
		// The middle item is deleted only after writing, so the stream names an item the project
		// no longer holds.
		RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, new ArrayList<>(List.of(deleted)));
		assertNull(s_project.getDE().getItem((int) deleted.id()));

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Reading leaves out the deleted record and keeps a and c in order, with c still PLANNED.
		// It stops at the end of the first campaign, so the second campaign is read from the same
		// stream.
		RvDemoCampaign read = new RvDemoCampaign(in, null);
		assertEquals(List.of(a, c), read.getContainers().stream().map(RegionContainer::getItem).toList());
		assertEquals(DEMO_STATUS.PLANNED, read.findContainer(c).getStatus());
		RvDemoCampaign readAfter = new RvDemoCampaign(in, null);
		assertEquals("after", readAfter.getName());
		assertEquals(DEMO_STATUS.SIMULATED, readAfter.findContainer(c).getStatus());
		// -1 shows that the two reads consumed exactly the bytes that were written.
		assertEquals(-1, in.read());
	}

	@Test
	void browserRowsOfTheRegionsHoldTheirUserObjects() {
		RvDEItem region = box("browser row", 40);
		RvDemoCampaign camp = demolish(region);
		int iCamp = s_manager.getActiveCampaignIndex();
		// The column key "getState#" followed by the active campaign's index selects that
		// campaign's state column.
		RvTreeTableNode root = s_manager.createStructure().toTreeTableUserObjectStructure(false).toTreeTableNode(new String[] { "getState#" + iCamp });
		// the hidden root row too: the tree table lays it out as it refreshes
		assertNotNull(root.getTreeTableUserObject());
		Object state = null;
		for (int i = 0; i < root.getChildCount(); i++) {
			RvTreeTableNode row = (RvTreeTableNode) root.getChildAt(i);
			// The row is found by region identity, because rows for other tests' regions are also
			// in the tree.
			if (((RvRegionStructureNode) row.getTreeTableUserObject().getTreeTableComponent()).getRegion() == region)
				state = row.getValueAt(0);
		}
		// The cell holds the status name, not the enum value.
		assertEquals(camp.getStatus().getName(), state);
	}
}

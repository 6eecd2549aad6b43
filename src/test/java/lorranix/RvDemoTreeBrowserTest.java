/*
 * Checks that the demolition tree browser, listening to a region structure, keeps each campaign's
 * name on its column after an item joins the active campaign and the tree is rebuilt. The test
 * triggers the rebuild through the campaign status call, waits for rows, then drains the Swing
 * event queue before reading the headers.
 */
package lorranix;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import java.util.List;

import javax.swing.SwingUtilities;

import object.obj3d.volumes.RvGenericBoxItem;

import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;
import util.orga.RvConfigurationManager;

class RvDemoTreeBrowserTest {

	@Test
	void campaignColumnsKeepTheirNamesWhenARegionRebuildsTheTree() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvDemoManager manager = RvDemoManager.getInstance();
		RvDemoRegionStructure structure = manager.createStructure();
		RvDemoTreeBrowser browser = new RvDemoTreeBrowser(structure, new RvConfigurationManager());
		structure.addListener(browser);
		browser.needsRepaint(null);

		// the item menu's entry: the box takes part in the active campaign, which rebuilds the tree
		RvDEItem box = project.getDE().processAddItem(new RvGenericBoxItem(RvAppState.getCurrent(), project, new RvBoundingBox(20, 0, 0, 21, 1, 1)), null);
		RvDemoCampaign camp = manager.getActiveCampaign();
		assertTrue(camp.setGlobalStatus(box, project, camp.getStatus(), true));
		// Polls up to 100 times at 100 ms, so about 10 s at most, and stops as soon as any row
		// exists.
		for (int i = 0; i < 100 && browser.getRowCount() == 0; i++)
			Thread.sleep(100);
		// Each empty invokeAndWait returns only after the work already queued on the event thread
		// has run, so header updates posted with the rebuild are applied.
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});

		List<RvDemoCampaign> camps = manager.getCampaigns();
		// Column 0 is not a campaign, so campaign i is expected at column i + 1.
		assertEquals(1 + camps.size(), browser.getColumnCount());
		for (int i = 0; i < camps.size(); i++)
			assertTrue(browser.getColumnModel().getColumn(i + 1).getHeaderValue().toString().startsWith(camps.get(i).getName()));
	}
}

/*
 * Creates a project in a temporary folder whose path contains a space, then adds one level to its
 * site structure XML and reads the project again. It then activates a link to that level on the
 * level HTML page. The check is that the page asks the site node container to show exactly that
 * level. A record implementing RvSiteNodeContainer keeps the nodes it is asked to go to; its other
 * methods return nothing useful.
 */
package view.sitelevel;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.site.RvSiteStructureNode;

import tuples.Points.Point3d;

import view.html.RvPanelSiteLevelHTML;
import view.ortho.RvPanelOrtho;

class RvSiteLevelContainerTest {

	@TempDir
	Path m_dir;

	/**
	 * The page of a level links its sub-levels by their address: clicked, a link shows that level
	 * (a level without a page file of its own, in a folder whose path has a space).
	 */
	@Test
	void aLevelLinkOfThePageShowsThatLevel() throws Exception {
		Path folder = m_dir.resolve("My plant");
		MySurveyProject project = RvProject.createNewProject(folder, MySurveyProject.class, MySurveyProject.MS_TEMPLATE_PATH);
		Path ss = folder.resolve("DATA/Site_Structure.xml");
		// Inserts a SiteNode before the closing SiteStructure tag, giving one level named "Level
		// 1" with a space in its path. No page file is written for this level.
		Files.writeString(ss, Files.readString(ss).replace("</SiteStructure>",
				"<SiteNode><name>Level 1</name><path>Level 1</path></SiteNode></SiteStructure>"));
		// Reads the project again from its folder so that the edited XML is what gets parsed.
		project = MySurveyProject.readProjectAt(folder, true);
		assertTrue(project.assignSiteStructure("SITE", null));
		RvSelectionManager.getCurrent().setActiveProject(project);
		// The added level is the first child of the operational root.
		RvSiteStructureNode level = project.getSiteStructure().operationalRoot().children().get(0);

		List<RvSiteStructureNode> shown = new ArrayList<>();
		RvPanelSiteLevelHTML page = new RvPanelSiteLevelHTML(new Shown(shown));
		URL link = RvSiteLevelContainer.urlOf(level, level.siteLevelFileName());
		// The link is expected to have an empty host, so it is not a network address.
		assertEquals("", link.getHost());
		page.hyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, link));

		// Exactly one level reached the container, and it is the added one.
		assertEquals(List.of(level), shown);
	}

	/** a site level view that keeps the levels it is asked to show */
	private record Shown(List<RvSiteStructureNode> levels) implements RvSiteNodeContainer {
		/**
		 * Returns the result of List.add, which for the ArrayList used here is always true.
		 */
		@Override public boolean goToSiteLevel(RvSiteStructureNode node, Point3d center, RvProject project, boolean bReset) { return levels.add(node); }
		@Override public RvAppState appState() { return null; }
		@Override public RvSiteStructureNode siteStructureNode() { return null; }
		@Override public JComponent getMainComponent() { return null; }
		@Override public RvPanelOrtho panelOrtho() { return null; }
		@Override public boolean isHTML() { return true; }
		@Override public boolean isOrtho() { return false; }
		@Override public URL currentUrl() { return null; }
		@Override public String getCurrentText() { return ""; }
		@Override public void refreshPage() { }
		@Override public boolean isShown() { return true; }
		@Override public void setShown(boolean val) { }
		@Override public void readXML(Element el) { }
		@Override public void writeXML(Document doc, Element parent) { }
	}
}

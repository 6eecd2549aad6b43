/*
 * Drives the project panel headlessly by rendering PM_RvProject's body fields and clicking the
 * button bound to a given property. One test checks the HTML page written next to the
 * STRUCTURE/_Images folder: its title, its scenic image and its logo. The other test checks that
 * Save writes a launch file from which the site owner reads back. A stub site view is installed
 * before each test, because generating the page refreshes it.
 */
package properties;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import app.project.RvProject.ProjectProperty;

import main.EditorAppState;
import main.launch.MySurvey_ProjectLaunchFile;

import view.sitelevel.RvSiteNodeContainer;

class PM_RvProjectTest {

	@TempDir
	Path m_dir;

	@BeforeEach
	void startEditor() {
		// a site level view that shows nothing: the page is refreshed in it once written
		new EditorAppState() {
			{
				// The proxy answers every interface call with null, so the refresh draws nothing.
				m_siteNodeContainer = (RvSiteNodeContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { RvSiteNodeContainer.class }, (proxy, method, args) -> null);
			}
		};
	}

	@Test
	void generateButtonWritesThePageWithTheSiteAndItsImages() throws Exception {
		MySurveyProject project = new MySurveyProject("Demo", m_dir);
		// The page is expected beside _Images, inside the project's data folder.
		Path structure = Files.createDirectories(project.getFullPathToDataFolder().resolve("STRUCTURE/_Images"));
		Path scenic = m_dir.resolve("scenic.png");
		// The source image is 2400 × 600; the page must show it at 1200 × 300, half of each side,
		// keeping the 4:1 shape.
		ImageIO.write(new BufferedImage(2400, 600, BufferedImage.TYPE_INT_RGB), "png", scenic.toFile());
		project.setValue(ProjectProperty.OWNER_SITE, "ACME", false);
		project.setValue(ProjectProperty.NAME_SITE, "Plant 4", false);
		project.setValue(ProjectProperty.SCENIC_IMAGE, scenic, false);

		click(project, ProjectProperty.GENERATE_HTML);
		String page = Files.readString(structure.resolveSibling("index.html"));
		// The heading joins the owner and the site name with " - ".
		assertTrue(page.contains("<h1>ACME - Plant 4</h1>"), page);
		assertTrue(page.contains("src=\"_Images/scenic.png\" width=\"1200\" height=\"300\""), page);
		assertTrue(page.contains("src=\"_Images/Producer_logo.jpg\""), page);
		// Generating the page also copies the scenic image into _Images, under its own file name.
		assertTrue(Files.exists(structure.resolve("scenic.png")));
	}

	@Test
	void saveButtonWritesTheLaunchFile() {
		MySurveyProject project = new MySurveyProject("Demo", m_dir);
		project.setValue(ProjectProperty.OWNER_SITE, "ACME", false);
		click(project, ProjectProperty.SAVE);
		// The launch file is read back from the same temporary folder the project was given.
		MySurvey_ProjectLaunchFile file = new MySurvey_ProjectLaunchFile(m_dir.toFile(), true, false);
		assertEquals("ACME", file.get_XML_PROJECT_SITEOWNER());
	}

	/**
	 * Each field bound to the property is rendered and clicked; its component is assumed to be an
	 * AbstractButton.
	 */
	private static void click(MySurveyProject project, ProjectProperty prop) {
		for (IFieldDescriptor field : new PM_RvProject().getBodyFields(project))
			if (field.getProperty() == prop)
				((AbstractButton) field.render()).doClick();
	}
}

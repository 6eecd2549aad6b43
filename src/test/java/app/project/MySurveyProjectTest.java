package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.site.RvSiteStructure;
import demolition.RvDemoManager;

class MySurveyProjectTest {

	@TempDir
	Path m_dir;

	@Test
	void aProjectCreatedByTheProgramOpens() {
		// as "-editor -new -p FOLDER" creates it, then as the start reads it back
		Path folder = m_dir.resolve("Plant");
		MySurveyProject created = RvProject.createNewProject(folder, MySurveyProject.class, MySurveyProject.MS_TEMPLATE_PATH);
		assertNotNull(created);

		MySurveyProject opened = MySurveyProject.readProjectAt(folder, true);
		assertTrue(opened.hasValidLaunchFile());
		assertEquals("Plant", opened.getName());
		assertTrue(opened.hasID());
		assertFalse(opened.isCrypted());
		assertTrue(opened.getAccessConfig().isUserAllowed("any user"));
		// the project page is written into DATA/STRUCTURE, and the demolition module is switched on
		assertTrue(Files.isDirectory(folder.resolve("DATA/STRUCTURE")));
		assertTrue(RvDemoManager.isEnabled());

		assertNotNull(RvSiteStructure.getExistingSiteStructureFile(opened, false));
		assertTrue(opened.assignSiteStructure("SITE", null));
		assertEquals("SITE", opened.getSiteStructure().operationalRootName());
	}
}

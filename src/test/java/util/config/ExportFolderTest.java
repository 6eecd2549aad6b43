package util.config;

import static org.junit.jupiter.api.Assertions.*;

import app.project.HeadlessProject;
import app.project.MySurveyProject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The export folder that the save choosers start in lies in the user's folder. */
class ExportFolderTest {

	@Test
	void exportFolderLiesInTheUserFolder() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvConfiguration config = RvConfiguration.getcurrent();
		Path exports = config.get_EXPORTFOLDER_PATH(project);
		assertEquals(config.get_COMPUTED_USER_PATH(project, false).resolve("EXPORTS"), exports);
	}
}

/*
 * Writes a project's launch file and reads it back, checking that the secured launch file update
 * date comes back unchanged.
 */
package main.launch;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;

import main.launch.ProjectLaunchControl.ProjectUpdateReasonEnum;

class MySurvey_ProjectLaunchFileTest {

	@TempDir
	Path m_dir;

	@Test
	void updateDatesOfTheWrittenLaunchFileAreReadBack() {
		MySurveyProject project = new MySurveyProject("Demo", m_dir);
		ProjectUpdateReasonEnum secured = ProjectUpdateReasonEnum.SECUREDLAUNCHFILE;
		assertTrue(project.writeLaunchFile(MySurvey_ProjectLaunchFile.OutputFormat.MYP, m_dir));
		String date = secured.getDateString();
		assertNotNull(date);
		// The date is cleared before reading, so the equality below holds only if the read sets it
		// again.
		secured.setDateString(null);

		new MySurvey_ProjectLaunchFile(m_dir.toFile(), true, false);
		assertEquals(date, secured.getDateString());
	}
}

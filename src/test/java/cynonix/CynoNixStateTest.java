package cynonix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CynoNixStateTest {

	@TempDir
	Path m_dir;

	/** a task file whose first image is gone keeps all its jobs, so saving it again loses none */
	@Test
	void taskFileWithAMissingImageKeepsEveryJob() throws Exception {
		Path tasks = m_dir.resolve("images.txt");
		Files.writeString(tasks, "IMAGE A CALIBRER:: " + m_dir.resolve("gone.jpg") + "\n"
				+ "CALIBRATION STATUT:: 1\n\n"
				+ "IMAGE A CALIBRER:: " + m_dir.resolve("next.jpg") + "\n");
		CynoNixState state = new CynoNixState();
		state.loadJobList(tasks.toString(), false);
		assertEquals(2, state.jobList.size());
		assertTrue(state.jobList.get(0).done);
		assertEquals("next", state.jobList.get(1).name);
	}
}

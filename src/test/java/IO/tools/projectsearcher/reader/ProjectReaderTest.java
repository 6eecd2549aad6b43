/*
 * Checks that ProjectReader, after ProjectSearcher has found a MySurvey.xml below the search root,
 * maps each tag of that file to its text, including an empty tag.
 */
package IO.tools.projectsearcher.reader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IO.tools.projectsearcher.searcher.ProjectSearcher;

class ProjectReaderTest {

	@TempDir
	Path m_dir;

	@Test
	void anEmptyTagLeavesItsColumnEmptyAndTheRestIsRead() throws Exception {
		Path project = Files.createDirectories(m_dir.resolve("site"));
		File xml = Files.writeString(project.resolve("MySurvey.xml"), "<project>\n<name></name>\n<id>7</id>\n</project>\n").toFile();
		// findProjects must run before workFiles, which reads the projects it found.
		ProjectSearcher.findProjects(m_dir.toString());
		ProjectReader.workFiles();
		// The results are keyed by the XML File found in the search.
		HashMap<String, String> info = ProjectReader.getProjectsInfos().get(xml);
		// An empty tag gives an empty string, not null, and the following tag is still read.
		assertEquals("", info.get("name"));
		assertEquals("7", info.get("id"));
	}
}

/*
 * Checks that LogReader.readLogFiles, given a folder of .log files and an output path, writes one
 * header and one CSV row per log. Each field is taken from the startup lines of that log.
 */
package IO.tools.logReader;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogReaderTest {

	@TempDir
	Path m_dir;

	@Test
	void eachLogOfTheFolderGivesOneCsvRow() throws Exception {
		Path logs = Files.createDirectories(m_dir.resolve("logs"));
		for (String user : new String[] { "anna", "bob" }) {
			// Each MS_<user>.log holds the startup lines. The text after " - " supplies version,
			// OS, user, computer, project path and station count.
			Files.write(logs.resolve("MS_" + user + ".log"), List.of(
					"20261214_17:48:57 INFO   (CreateLogFiles.java:91) [main] - Starting MySurvey : 2026-12-14 17h48m57",
					"20261214_17:48:57 INFO   (CreateLogFiles.java:92) [main] - MySurvey version  : 1.4.4",
					"20261214_17:48:57 INFO   (CreateLogFiles.java:119) [main] - os.name: Linux",
					"20261214_17:48:57 INFO   (CreateLogFiles.java:124) [main] - user.name: " + user,
					"20261214_17:48:57 INFO   (CreateLogFiles.java:138) [main] - COMPUTER : VM",
					"20261214_17:48:57 INFO   (CreateLogFiles.java:199) [main] - Project path: /data/site",
					"20261214_17:48:57 INFO   (CreateLogFiles.java:209) [main] - Project stations : 3"));
		}
		// The .err file is skipped, so the CSV holds the header plus two rows, 3 lines in all.
		Files.writeString(logs.resolve("MS_anna.err"), "not a log");
		Path csv = m_dir.resolve("out.csv");
		// The first argument is the folder to scan and the second is the CSV to write.
		LogReader.readLogFiles(new String[] { logs.toString(), csv.toString() });
		List<String> lines = Files.readAllLines(csv);
		assertEquals("FILENAME;COMPUTER;DATE;MSVERSION;NBSTATIONS;OS;PROJECT;USER;LAUNCHER_TYPE;", lines.get(0));
		assertEquals(3, lines.size());
		// DATE is the text after "Starting MySurvey :", not the 20261214_17:48:57 prefix.
		// LAUNCHER_TYPE is empty because no line supplies it.
		assertTrue(lines.contains("MS_bob.log;VM;2026-12-14 17h48m57;1.4.4;3;Linux;/data/site;bob;;"));
	}
}

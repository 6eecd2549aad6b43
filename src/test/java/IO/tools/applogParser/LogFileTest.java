/*
 * Checks LogFile, which reads user, computer and project from a .log file name and turns each
 * well-formed line into a delimited row. It also checks which files the constructor rejects.
 */
package IO.tools.applogParser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileTest {

	@TempDir
	Path m_dir;

	@Test
	void startLinesBecomeCsvRowsAndBadLinesAreDropped() throws Exception {
		// The name bob_PC1_SITE_A.log splits into user bob, computer PC1 and project SITE_A. The
		// first line mixes spaces and CRLF and carries an end date and duration after "->". The
		// line "garbage" is malformed, and the third line has no end part.
		Path log = Files.writeString(m_dir.resolve("bob_PC1_SITE_A.log"),
				"2024-01-02 10:00; x ; PRO -> 2024-01-02 11:00; 3600\r\n"
						+ "garbage\n"
						+ "2024-01-03 09:00;x;BASIC\n");
		String[] rows = new LogFile(log.toFile(), ';').toString().split("\n");
		String path = log.toFile().getAbsolutePath();
		assertEquals(2, rows.length);
		// Row layout: user, computer, type, start, end, duration, project, absolute path, each
		// followed by the delimiter, with the spaces around fields trimmed.
		assertEquals("bob;PC1;PRO;2024-01-02 10:00;2024-01-02 11:00;3600;SITE_A;" + path + ";", rows[0]);
		// A line without the "->" part yields null for both end and duration.
		assertEquals("bob;PC1;BASIC;2024-01-03 09:00;null;null;SITE_A;" + path + ";", rows[1]);
	}

	@Test
	void onlyExistingLogFilesAreAccepted() throws Exception {
		File txt = Files.writeString(m_dir.resolve("bob_PC1.txt"), "").toFile();
		// Both a non-.log extension and a file that does not exist raise IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new LogFile(txt, ';'));
		assertThrows(IllegalArgumentException.class, () -> new LogFile(m_dir.resolve("none.log").toFile(), ';'));
		Path noProject = Files.writeString(m_dir.resolve("bob_PC1_undefined.log"), "d;x;L\n");
		// The project part "undefined" is written as null.
		assertTrue(new LogFile(noProject.toFile(), ';').toString().contains(";L;d;null;null;null;"));
	}

	@Test
	void aNameWithoutUnderscoreIsReadWithoutComputer() throws Exception {
		Path log = Files.writeString(m_dir.resolve("bob.log"), "d;x;L\n");
		// Without an underscore, the whole file name is used as the user and the computer is null.
		assertTrue(new LogFile(log.toFile(), ';').toString().startsWith("bob.log;null;L;d;"));
	}
}

/*
 * Checks that Rvlog's file output survives another logger being created through Log4j's
 * LogManager, and that initializing again with a new prefix sends later lines to a new file while
 * the first file keeps its own lines.
 */
package util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvlogTest {

	@TempDir
	Path m_dir;

	@Test
	void theLogFileKeepsItsLinesAfterALibraryAsksForALogger() throws Exception {
		Rvlog.initialize(m_dir, "TEST_");
		Rvlog.logger.info("before the library");
		// as POI does when a spreadsheet is written
		LogManager.getLogger("org.apache.poi.SomeClass").debug("library");
		Rvlog.logger.info("after the library");
		Rvlog.initialize(m_dir, "TEST2_");
		Rvlog.logger.info("in the next log");

		// Each log file is found by its prefix in the temp directory. The first must not hold the
		// line logged after the second initialization.
		String first = Files.readString(Files.list(m_dir).filter(p -> p.toString().matches(".*TEST_.*\\.log")).findFirst().get());
		assertTrue(first.contains("before the library") && first.contains("after the library"), first);
		assertFalse(first.contains("in the next log"));
		String second = Files.readString(Files.list(m_dir).filter(p -> p.toString().matches(".*TEST2_.*\\.log")).findFirst().get());
		assertTrue(second.contains("in the next log"), second);
	}
}

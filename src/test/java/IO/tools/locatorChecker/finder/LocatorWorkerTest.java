/*
 * Checks that LocatorWorker, given a locator folder with an empty .loc file and an empty IMG
 * folder, reports the empty-file and missing-images errors, each in its own slot.
 */
package IO.tools.locatorChecker.finder;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocatorWorkerTest {

	@TempDir
	Path m_dir;

	@Test
	void anEmptyLocFileAndAnEmptyImgFolderAreReportedInTheirOwnColumns() throws Exception {
		Path locator = Files.createDirectories(m_dir.resolve("ST01"));
		Files.createFile(locator.resolve("ST01.loc"));
		Files.createDirectory(locator.resolve("IMG"));
		// findErrors returns an array indexed by each Error's getErrNumber, holding null where
		// that error was not found.
		Error[] errors = new LocatorWorker(locator.toFile()).findErrors();
		// The .loc file exists but is empty, so LocFileNotFound stays null while LocFileEmpty is
		// set.
		assertNull(errors[Error.LocFileNotFound.getErrNumber()]);
		assertEquals(Error.LocFileEmpty, errors[Error.LocFileEmpty.getErrNumber()]);
		assertEquals(Error.MissingImages, errors[Error.MissingImages.getErrNumber()]);
	}
}

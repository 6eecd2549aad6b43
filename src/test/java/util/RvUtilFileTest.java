/*
 * Checks two RvUtilFile helpers in a temporary folder. Checking a file for writing must leave its
 * content as it was. Copying must create the missing destination folder and write the copy under
 * the destination's own name.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvUtilFileTest {

	@TempDir
	Path m_dir;

	@Test
	void checkingAFileForWritingKeepsItsContent() throws Exception {
		Path file = Files.writeString(m_dir.resolve("export.xlsx"), "data");
		assertTrue(RvUtilFile.isAvailableForWriting(file.toString()));
		assertEquals("data", Files.readString(file));
	}

	@Test
	void aCopyTakesTheNameOfItsDestination() throws Exception {
		File source = Files.writeString(m_dir.resolve("plan.png"), "image").toFile();
		// The folder "published" does not exist yet, and the new name differs from the source's
		// name.
		File dest = m_dir.resolve("published").resolve("plan_1.png").toFile();
		assertTrue(RvUtilFile.copyFileAndCreateDestination(source, dest));
		assertEquals("image", Files.readString(dest.toPath()));
	}
}

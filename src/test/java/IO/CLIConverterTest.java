/*
 * Checks that converting an MSZ file through CLIConverter with no destination given, using parse
 * and then convert, leaves the file's four bytes as they were.
 */
package IO;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.orga.Feature;

class CLIConverterTest {

	@TempDir
	Path m_dir;

	@Test
	void anMszConvertedWithoutDestinationKeepsItsData() throws Exception {
		// "-s pipe.msz" alone: the derived destination is the source itself
		Path msz = Files.write(m_dir.resolve("pipe.msz"), new byte[] { 1, 2, 3, 4 });
		Feature.Import.setAllowedExt(true);
		CLIConverter cli = new CLIConverter(false);
		// parse is expected to return the derived destination, which here must be the source path
		// itself.
		assertEquals(msz, cli.parse("-s", msz.toString(), "-l", m_dir.toString()));
		cli.convert();
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(msz));
	}
}

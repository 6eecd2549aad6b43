/*
 * Writes Windows shortcut files with ShellLink and reads them back. The checks cover target,
 * working folder, arguments, a target under a Cyrillic folder name, and files that are not valid
 * shortcuts, which must yield null rather than an exception.
 */
package IO;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellLinkTest {

	@TempDir
	Path m_dir;

	@Test
	void shortcutIsWrittenAndReadBackAsTheStartMakesIt() throws Exception {
		Path app = Files.createFile(m_dir.resolve("MySurvey.exe"));
		Path lnk = m_dir.resolve("Project.lnk");
		// Before anything is saved the file does not exist, and readLinkIfPossible returns null
		// for it.
		assertNull(ShellLink.readLinkIfPossible(lnk));

		ShellLink sl = ShellLink.createLink(app.toFile());
		sl.setWorkingDir(app.getParent());
		// The two arguments come back joined by a space, with the one holding spaces and an
		// accented letter wrapped in quotes.
		sl.setArguments("-p", "C:/My Projects/site é.prj");
		sl.setIconPath(app);
		assertTrue(sl.saveToBin(lnk));

		ShellLink back = ShellLink.readLinkIfPossible(lnk);
		assertNotNull(back);
		// The target is read back as the canonical path of the application.
		assertEquals(app.toFile().getCanonicalPath(), back.getApplicationToLinkTo());
		assertEquals(app.getParent().toString(), back.getWorkingDir());
		assertEquals("-p \"C:/My Projects/site é.prj\"", back.getArguments());
	}

	@Test
	void aTargetInANonLatinFolderIsReadBackWhole() throws Exception {
		// The non-Latin folder name checks that the stored target is decoded in full, not cut at
		// the first non-ASCII character.
		Path app = Files.createFile(Files.createDirectories(m_dir.resolve("Пользователь")).resolve("MySurvey.exe"));
		Path lnk = m_dir.resolve("Project.lnk");
		assertTrue(ShellLink.createLink(app.toFile()).saveToBin(lnk));
		assertEquals(app.toFile().getCanonicalPath(), ShellLink.readLinkIfPossible(lnk).getApplicationToLinkTo());
	}

	@Test
	void aFileThatIsNoShortcutGivesNull() throws Exception {
		// Seven bytes whose first is 0x4C are too short to be a shortcut, and plain text is
		// rejected as well.
		Path bad = Files.write(m_dir.resolve("bad.lnk"), new byte[] { 0x4C, 0, 0, 0, 1, 2, 3 });
		assertNull(ShellLink.readLinkIfPossible(bad));
		Path text = Files.writeString(m_dir.resolve("text.lnk"), "not a link at all, just some text here");
		assertNull(ShellLink.readLinkIfPossible(text));
	}
}

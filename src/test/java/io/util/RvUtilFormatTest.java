/*
 * Exports the headless project's active group with RvUtilFormat.exportGroup_XML, and checks that
 * it answers true and that the written file contains the <MySurveyExport> element.
 */
package io.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.deitem.RvDEItemGroup;
import app.project.HeadlessProject;

class RvUtilFormatTest {

	@TempDir
	Path m_dir;

	@Test
	void theXmlExportOfAGroupWritesItsFile() throws Exception {
		RvDEItemGroup group = HeadlessProject.get().getDE().getActiveGroup(true);
		File file = m_dir.resolve("group.xml").toFile();
		assertTrue(RvUtilFormat.exportGroup_XML(file, group, null));
		assertTrue(Files.readString(file.toPath()).contains("<MySurveyExport>"));
	}
}

/*
 * Checks that STEPExport.export answers false for an empty group when its writer produces no file,
 * so a caller sees the export as failed.
 */
package io.meltavex;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItemGroup;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.orga.RvMessageManager;

class CadExExporterTest {

	@TempDir
	Path m_dir;

	@Test
	void exportThatTheWriterRefusesIsReportedAsFailed() {
		// the CAD exchange SDK of stubs/ writes no file
		assertFalse(new STEPExport().export(new RvDEItemGroup(null), m_dir.resolve("group.stp").toFile(), null, new RvMessageManager()));
	}
}

/*
 * Checks when the CSV locator importer may validate. The first test sets its CSV_PATH property to
 * a file, then to null, then to a folder, and expects canValidate to be true only for the file.
 * The second builds an importer with no project and an empty file read without a header, which
 * passes canValidate yet fails validate.
 */
package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import properties.IProperty;

class ImporterCSVTest {

	@TempDir
	Path m_dir;

	@Test
	void anEmptyOrFolderPathCannotValidateTheImportOfUHDImages() throws Exception {
		// SITE > "Import UHD images from a CSV file": the dialog's field sends null when cleared
		LocatorImporterCSV importer = (LocatorImporterCSV) new RvProject("csv", m_dir, false).getOrCreateCSVImporter();
		// The path is set through the importer's CSV_PATH property, the same route the dialog's
		// field takes.
		IProperty path = importer.getAllPropertiesStream().filter(p -> p.name().equals("CSV_PATH")).findFirst().orElseThrow();
		// A header line alone is enough for the file case.
		Path csv = Files.writeString(m_dir.resolve("stations.csv"), "NAME;X;Y;Z\n");
		assertTrue(importer.setValue(path, csv, true));
		assertTrue(importer.canValidate());
		assertTrue(importer.setValue(path, null, true));
		assertFalse(importer.canValidate());
		// An existing folder still must not count as a CSV path.
		assertTrue(importer.setValue(path, m_dir, true));
		assertFalse(importer.canValidate());
	}

	@Test
	void anImporterWithoutProjectRefusesToValidate() throws Exception {
		LocatorImporterCSV importer = new LocatorImporterCSV();
		importer.setHasHeader(false);
		importer.setPathToCSV(Files.writeString(m_dir.resolve("stations.csv"), ""));
		assertTrue(importer.canValidate());
		// canValidate accepts the path, but validate also needs the project that this importer
		// lacks.
		assertFalse(importer.validate());
	}
}

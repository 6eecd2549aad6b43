/*
 * Exercises the two Excel exports of anchor-plate analyses through Apache POI: a new workbook
 * built from the shipped table structure, and results filled into an existing template. The first
 * test loads the shipped configuration into RvDUS before exporting, because the column structure
 * is read from it. Each test then reopens the written file with XSSFWorkbook and inspects its
 * cells directly.
 */
package orys.view.platines;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import orys.object.RvElementGCItem;
import orys.object.RvPlatineAncrageItem;
import orys.orga.RvDUS;
import util.orga.RvConfigurationManager;

class RvElementGCExporterTest {

	@TempDir
	Path m_dir;

	@Test
	void analysisIsExportedWithTheShippedColumns() throws Exception {
		RvConfigurationManager config = new RvConfigurationManager();
		config.readXML(getClass().getResource("/PROGRAMDATA/CONFIG_DAC.xml"));
		RvDUS.set(config);
		RvElementGCItem plate = new RvPlatineAncrageItem();
		plate.addMetadata("equipment", "P-12", false);
		Path file = m_dir.resolve("site - PLATINES RAILS.xlsx");
		// The export writes one header row from RvDUS.exportTableStructure and one row per item
		// into the sheet named RESULTS, and returns true on success.
		assertTrue(RvElementGCExporter.exportResults(List.of(plate), RvDUS.exportTableStructure, file.toString(), "RESULTS"));
		// The sleeve export structure comes from the same configuration file and must also be
		// loaded.
		assertNotNull(RvDUS.sleeveExportTableStructure);

		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
			Row header = wb.getSheet("RESULTS").getRow(0);
			// getLastCellNum is one past the last cell index, so for a header starting at cell 0
			// it equals the number of columns in the structure.
			assertEquals(RvDUS.exportTableStructure.length, header.getLastCellNum());
			assertEquals("Equipment", header.getCell(5).getStringCellValue());
			// The metadata value stored under "equipment" lands in the column whose header is
			// Equipment, in row 1, the first row after the header.
			assertEquals("P-12", wb.getSheet("RESULTS").getRow(1).getCell(5).getStringCellValue());
		}
	}

	@Test
	void theTemplatesCellsShareOneCenteredStyle() throws Exception {
		Path template = m_dir.resolve("template.xlsx");
		// The template has a reference column and a status column, with rows 1 and 2 naming P-1
		// and P-2; the test expects the status cells of both rows to be written.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(template.toFile())) {
			Sheet sheet = wb.createSheet("Document Loader");
			sheet.createRow(0).createCell(0).setCellValue("Unique Reference (ECS)");
			sheet.getRow(0).createCell(1).setCellValue("MySurvey Status");
			sheet.createRow(1).createCell(0).setCellValue("P-1");
			sheet.createRow(2).createCell(0).setCellValue("P-2");
			wb.write(out);
		}
		RvElementGCItem p1 = new RvPlatineAncrageItem(), p2 = new RvPlatineAncrageItem();
		p1.addMetadata("famille", "PLATINE ANCRAGE", false);
		p1.addMetadata("ref", "P-1", false);
		p2.addMetadata("famille", "PLATINE ANCRAGE", false);
		p2.addMetadata("ref", "P-2", false);
		Path file = m_dir.resolve("results.xlsx");
		// A null return means the export into the template succeeded.
		assertNull(RvElementGCExporter.exportIntoTemplate(List.of(p1, p2), template.toString(), file.toString()));

		// one style for all the cells of a template style, not one a cell, which no workbook holds past 64000 cells
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
			Sheet sheet = wb.getSheet("Document Loader");
			assertEquals(HorizontalAlignment.CENTER, sheet.getRow(1).getCell(1).getCellStyle().getAlignment());
			// Equal style indices in two cells show that one style object is shared rather than
			// created per cell.
			assertEquals(sheet.getRow(1).getCell(1).getCellStyle().getIndex(), sheet.getRow(2).getCell(1).getCellStyle().getIndex());
		}
	}
}

package orys.view.platines;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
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
		assertTrue(RvElementGCExporter.exportResults(List.of(plate), RvDUS.exportTableStructure, file.toString(), "RESULTS"));
		assertNotNull(RvDUS.sleeveExportTableStructure);

		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
			Row header = wb.getSheet("RESULTS").getRow(0);
			assertEquals(RvDUS.exportTableStructure.length, header.getLastCellNum());
			assertEquals("Equipment", header.getCell(5).getStringCellValue());
			assertEquals("P-12", wb.getSheet("RESULTS").getRow(1).getCell(5).getStringCellValue());
		}
	}
}

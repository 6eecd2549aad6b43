/*
 * Checks that two CSVWriter instances on the same path share one header line and append their
 * rows. It then checks that TableCSV reads such a file back, including a row wider than its header
 * and a missing file.
 */
package IO.tools.logReader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IO.tools.logReader.csv.CSVWriter;
import io.util.TableCSV;

class CSVWriterTest {

	@TempDir
	Path m_dir;

	@Test
	void rowsAreAppendedUnderOneHeaderAndReadBack() throws Exception {
		Path csv = m_dir.resolve("LogReader_" + DateFormater.getFormatedDate("yyyy-MM-dd_HH-mm") + ".csv");
		List<Parameter> params = List.of(Parameter.FILENAME, Parameter.USER);
		// The writer itself writes the header built from params, "FILENAME;USER;", before the
		// lines printed here.
		PrintWriter first = new CSVWriter(csv.toString(), params).getCSVWriter();
		first.println("FILENAME;USER");
		first.println("a.log ; bob");
		first.close();
		// Opening a second writer on the existing file appends without repeating the header, hence
		// 4 lines: the writer's header plus the three printed lines.
		PrintWriter second = new CSVWriter(csv.toString(), params).getCSVWriter();
		second.println("b.log;alice;extra");
		second.close();
		List<String> lines = Files.readAllLines(csv);
		assertEquals(4, lines.size());
		assertEquals("FILENAME;USER;", lines.get(0));

		// Dropping the writer's header leaves the printed line "FILENAME;USER" first, and
		// readItemsCSV takes that line as the captions.
		Files.write(csv, lines.subList(1, 4));
		TableCSV table = TableCSV.readItemsCSV(csv);
		assertEquals(List.of("FILENAME", "USER"), table.getHeaderCaptions());
		assertEquals(2, table.numRows());
		// The value " bob" is read back trimmed.
		assertEquals("bob", table.getValue(0, 1));
		// The extra third field of the second row is kept at column 2, beyond the two captions.
		assertEquals("extra", table.getValue(1, 2));
		assertFalse(table.hasRow(2));
		// A missing file gives an empty table rather than an error.
		assertEquals(0, TableCSV.readItemsCSV(m_dir.resolve("missing.csv")).numRows());
	}
}

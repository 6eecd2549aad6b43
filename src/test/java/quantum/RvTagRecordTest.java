/*
 * Tests that the tag CSV parser skips its header and reads fields separated by semicolons or
 * commas, with spaces trimmed. A line that does not parse gives a null record in place, and a
 * missing file gives an empty list.
 */
package quantum;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvTagRecordTest {

	@TempDir
	Path m_dir;

	@Test
	void headerIsSkippedAndABadLineGivesANullRecord() throws Exception {
		// The header line and the blank line yield no record, which is why four data lines give
		// three records.
		Path csv = Files.writeString(m_dir.resolve("tags.csv"), String.join("\n",
				"tag;locator;xmin;ymin;zmin;xmax;ymax;zmax",
				"T-12; LOC_3 ;1;2;3;4.5;5;6",
				"",
				"T-13,LOC_4,1,2,x,4,5,6",
				"T-14,LOC_5,0,0,0,1,1,1"));
		List<RvTagRecord> records = RvTagRecord.parseResultCSV(csv);
		assertEquals(3, records.size());
		assertEquals("T-12", records.get(0).getTagNumber());
		// " LOC_3 " comes back trimmed.
		assertEquals("LOC_3", records.get(0).getBestVisibleLocator());
		assertNotNull(records.get(0).getTagBoundingBox());
		// The "x" in zmin makes this line's record null, and it keeps its slot.
		assertNull(records.get(1));
		assertEquals("LOC_5", records.get(2).getBestVisibleLocator());
		assertTrue(RvTagRecord.parseResultCSV(m_dir.resolve("missing.csv")).isEmpty());
	}
}

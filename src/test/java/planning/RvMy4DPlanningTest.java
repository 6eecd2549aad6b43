/*
 * Checks how RvMy4DPlanning imports a semicolon-separated planning file: tasks indexed by Id,
 * business nodes built from the WBS column, and the overall start date. It also checks that a
 * missing, empty or header-only file imports nothing.
 */
package planning;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import planning.my4DElement.tasks.RvMy4DBusinessNode;

class RvMy4DPlanningTest {

	@TempDir
	Path m_dir;

	@Test
	void planningFileIsReadIntoBusinessNodesAndActivities() throws Exception {
		Path file = m_dir.resolve("chantier.csv");
		// Row 10 (WBS 1) becomes a business node with 11 and 12 as children, and the blank line is
		// skipped. Row 30 (WBS 7.1) has no parent row, yet it still ends up in a second business
		// node of its own. Four tasks are therefore expected.
		Files.write(file, List.of(
				"Id;Nom;WBS;Début;Fin;Successeurs",
				"10;Gros oeuvre;1;03/02/2021 08:00;20/02/2021 17:00;",
				"11;Fondations;1.1;01/02/2021 08:00;05/02/2021 17:00;12",
				"12;Murs;1.2;06/02/2021 08:00;;",
				"",
				"30;Orphan;7.1;10/02/2021 08:00;11/02/2021 08:00;"));
		RvMy4DPlanning planning = new RvMy4DPlanning(null);
		assertTrue(planning.importPlanning2(file.toString()));

		assertEquals(4, planning.getTaskHashMap().size());
		// Column indices follow the header's order, so Id is column 0.
		assertEquals(0, planning.getColumnNames().get("Id"));
		List<RvMy4DBusinessNode> business = planning.getBusinessList();
		assertEquals(2, business.size());
		assertEquals("10", business.get(0).getId());
		assertEquals(2, business.get(0).getChildren().size());
		assertEquals("12", business.get(0).getChildren().get(1).getId());
		assertEquals(1, business.get(1).getChildren().size());
		// Row 12 has no end date, and its end is expected to equal its start.
		assertEquals(planning.getTaskHashMap().get("12").getStartDate().getTimeInMillis(),
				planning.getTaskHashMap().get("12").getEndDate().getTimeInMillis());
		// The planning starts on 1 February, the start of Fondations, even though its parent Gros
		// oeuvre starts on 3 February: the earliest task start wins.
		Calendar start = planning.getDateStart();
		assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.FEBRUARY, start.get(Calendar.MONTH));
	}

	@Test
	void emptyOrMissingFileImportsNothing() throws Exception {
		RvMy4DPlanning planning = new RvMy4DPlanning(null);
		assertFalse(planning.importPlanning2(m_dir.resolve("none.csv").toString()));
		assertFalse(planning.importPlanning2(Files.writeString(m_dir.resolve("empty.csv"), "").toString()));
		// A header with no task row also fails the import.
		assertFalse(planning.importPlanning2(Files.writeString(m_dir.resolve("header.csv"), "Id;Nom\n").toString()));
	}
}

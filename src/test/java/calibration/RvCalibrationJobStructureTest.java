/*
 * Checks that a jobs structure, turned into the tree-table model the calibration state builds,
 * shows one row for each job. Each column reads a job attribute through "getAttribute#" accessor
 * strings.
 */
package calibration;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;

class RvCalibrationJobStructureTest {

	@Test
	void jobsBrowserListsEveryJob() {
		ArrayList<RvCalibrationJob> jobs = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			RvCalibrationJob job = new RvCalibrationJob();
			job.id = "Job " + i;
			// The short name in the table is the last path segment, so "stations/S03" reads "S03"
			// in row 2.
			job.name = "stations/S0" + i;
			jobs.add(job);
		}
		// Built with a null argument, and the table is then made from the structure's tree-table
		// user objects.
		RvCalibrationJobStructure structure = new RvCalibrationJobStructure(null);
		structure.set(jobs);
		// the table that CalibrationState builds
		RvTreeTable table = new RvTreeTable(new RvTreeTableModel(structure.toTreeTableUserObjectStructure(), List.of("Id", "Nom", "Statut"),
				List.of("getAttribute#id", "getAttribute#shortName", "getAttribute#status")), null, 20);
		assertEquals(3, table.getRowCount());
		assertEquals("Job 3", table.getValueAt(2, 0));
		assertEquals("S03", table.getValueAt(2, 1));
		// The status column must show the same value that the job's status() returns.
		assertEquals(jobs.get(2).status(), table.getValueAt(2, 2));
	}
}

/*
 * Loads the shipped planning configuration into RvMy4D and checks every browser's table structure.
 * It then builds the task browser's tree table from an imported file and reads its cells. The
 * configuration must be set first, because the structures are read from it. The tree rows come
 * from the planning's task structure converted for the model.
 */
package planning;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.orga.RvConfigurationManager;

class RvMy4DTest {

	@TempDir
	Path m_dir;

	@Test
	void shippedConfigurationGivesEachPlanningBrowserItsColumns() throws Exception {
		RvConfigurationManager config = new RvConfigurationManager();
		config.readXML(getClass().getResource("/PROGRAMDATA/config_planning.xml"));
		RvMy4D.set(config);
		// Each browser needs more than one column; on failure, the message lists the columns
		// joined by semicolons.
		for (String[] structure : List.of(RvMy4D.taskBrowserTableStructure(), RvMy4D.coactivityBrowserTableStructure(),
				RvMy4D.moveConflictBrowserTableStructure(), RvMy4D.inconsistencyBrowserTableStructure(),
				RvMy4D.volumeBrowserTableStructure(), RvMy4D.scenarioBrowserTableStructure(),
				RvMy4D.kinematicBrowserTableStructure(), RvMy4D.animatedObjectBrowserTableStructure(),
				RvMy4D.remoteControlObjectBrowserTableStructure()))
			assertTrue(structure.length > 1, String.join(";", structure));

		// the task browser's table, as the module builds it, shows the values of the imported tasks
		Path file = m_dir.resolve("chantier.csv");
		Files.write(file, List.of("Id;Nom;WBS;Début;Fin;Successeurs",
				"10;Gros oeuvre;1;03/02/2021 08:00;20/02/2021 17:00;",
				"11;Fondations;1.1;01/02/2021 08:00;05/02/2021 17:00;"));
		RvMy4DPlanning planning = new RvMy4DPlanning(null);
		assertTrue(planning.importPlanning2(file.toString()));
		// The model's root holds the business nodes, and each business node holds its activities,
		// so two getChild calls reach Fondations.
		RvTreeTableModel model = new RvTreeTableModel(planning.getTaskStructure().toTreeTableUserObjectStructure(),
				RvMy4D.taskBrowserTableStructure());
		RvTreeTableNode business = (RvTreeTableNode) model.getChild(model.getRoot(), 0);
		RvTreeTableNode activity = (RvTreeTableNode) model.getChild(business, 0);
		assertEquals("Gros oeuvre", model.getValueAt(business, 0));
		assertEquals("Fondations", model.getValueAt(activity, 0));
		assertEquals("11", model.getValueAt(activity, 1));
		// Column 4 holds the end date: the file's 05/02/2021 17:00 is shown as 05.02.2021 17:00.
		assertEquals("05.02.2021 17:00", model.getValueAt(activity, 4));
	}
}

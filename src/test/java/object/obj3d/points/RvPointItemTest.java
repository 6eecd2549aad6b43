package object.obj3d.points;

import static org.junit.jupiter.api.Assertions.*;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;
import app.project.HeadlessProject;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.util.RvUtilFormat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import main.MySurveyAppState;

import object.misc.RvTrihedronItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.picking.RvPickingItemElements;

class RvPointItemTest {

	@TempDir
	Path m_dir;

	/**
	 * As a click of the "Create a point" tool on the cloud: the point item, added to the active group
	 * from the template, is placed at the clicked point, which ends its creation; the database then
	 * holds it there, not where the template stood, and reads it back as a point. A trihedron's click places its origin the same way.
	 */
	@Test
	void aClickInCreationPlacesThePointWhereItWasMadeAndStoresItThere() throws Exception {
		MySurveyAppState as = new MySurveyAppState();
		RvProject project = new RvProject("points", Files.createDirectories(m_dir.resolve("project")), false);
		RvProjectManager.initMainProject(project, null, null);
		assertTrue(project.initialize(null, null, null, as, null));
		RvDE de = project.getDE();
		de.setDatabaseManager("MSDB", m_dir.resolve("db").toString());
		assertTrue(de.establishDBConnection());
		de.connectToCurrentAppState();

		assertTrue(as.tryStartItemManualCreation(RvPointItem.classId, ""));
		RvDEItem point = as.itemCreateModeClass();
		de.processAddItem(point, de.getActiveGroup(true).getGroupStructureNode());
		as.setItemCreateMode(point);
		point.updateStructure(true, null, null, -1, -1, new Point3d(2, 3, 4), true, false);
		assertEquals(new Point3f(2, 3, 4), point.getCenter());
		assertTrue(point.isFullyCreated());

		as.terminateCreateMode(null);
		assertFalse(as.createMode());
		assertEquals(point.getMyDescription(), de.getItemSpecificData((int) point.id()));
		RvDEItem read = (RvDEItem) de.databaseManager().getItem((int) point.id());
		assertEquals(new Point3f(2, 3, 4), read.getCenter());
		assertTrue(read.isPointLike(), "read with its project, the point is still picked as a point");

		RvDEItem trihedron = RvDEItemLegacyManager.createItem(RvTrihedronItem.classId, "", as, project);
		as.setItemCreateMode(trihedron);
		trihedron.updateStructure(true, null, null, -1, -1, new Point3d(-1, 0, 5), true, false);
		assertEquals(new Point3f(-1, 0, 5), trihedron.getCenter());
		assertTrue(trihedron.isFullyCreated());
	}

	/**
	 * As a drag in the 3D view from the vertex of a point picked by a click: the point, its vertex
	 * selected as the picking gives it, moves to where the mouse is.
	 */
	@Test
	void aDragFromThePointsVertexMovesIt() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		RvPointItem point = new RvPointItem(project.getAppState(), project);
		point.setPosition_raw(new Point3d(2, 3, 4), null, false);

		RvPickingItemElements picked = new RvPickingItemElements();
		picked.setVertexIndex(0);
		point.setSelectedElements(picked);
		point.updateStructure(false, null, null, -1, -1, new Point3d(5, 6, 7), true, false);
		assertEquals(new Point3f(5, 6, 7), point.getCenter());
	}

	/**
	 * As File › Export in OBJ: a point and a text area, drawn as spheres, are each written as their
	 * one point, one v and one p line.
	 */
	@Test
	void theObjExportWritesAPointOrATextAreaAsItsOnePoint() throws Exception {
		MySurveyProject project = HeadlessProject.get();
		for (RvPointBaseItem item : List.of(new RvPointItem(project.getAppState(), project), new RvTextAreaItem(project.getAppState(), project))) {
			item.setPosition_raw(new Point3d(2, 3, 4), null, false);
			File file = m_dir.resolve(item.type() + ".obj").toFile();
			assertTrue(RvUtilFormat.exportOBJ(file, item, null));
			assertEquals(List.of("v 2.000000 3.000000 4.000000", "p 1"),
					Files.readAllLines(file.toPath()).stream().filter(line -> !line.startsWith("#") && !line.startsWith("g ")).toList());
		}
	}
}

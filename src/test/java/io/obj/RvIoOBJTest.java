package io.obj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;
import io.files.RvImportOperation;
import tasks.RvTaskImportUniqueFile;
import util.orga.RvMessageManager;

import tuples.Points.Point3d;
import util.model.RvIndexedFace;
import util.model.primitives.RvPrimIndexedMesh;

class RvIoOBJTest {

	@TempDir
	Path m_dir;

	@Test
	void eachObjectBecomesAMeshOfItsOwnVertices() throws Exception {
		File file = m_dir.resolve("plant.obj").toFile();
		Files.writeString(file.toPath(), """
				# two objects sharing the file's vertices
				v 0 0 0
				v 1 0 0
				v 1 1 0
				v 0 1 0
				vn 0 0 1
				o slab
				g top
				usemtl concrete
				f 1//1 2//1 3//1 4//1
				o beam
				v 5 5 5
				f -3 -4 -1
				g side
				f 2/7/1 3/8/1 5/9/1
				""");
		List<RvPrimIndexedMesh> meshes = RvIoOBJ.read(file, null);
		assertEquals(2, meshes.size());

		RvPrimIndexedMesh slab = meshes.get(0);
		assertEquals("slab", slab.name);
		assertEquals(4, slab.verticesLocal.size());
		RvIndexedFace quad = slab.indexedGroups.get(0).faces.get(0);
		assertEquals("top", slab.indexedGroups.get(0).name);
		assertEquals("concrete", quad.material);
		assertEquals(List.of(0, 1, 2, 3), quad.vertexIndices);
		assertEquals(List.of(0, 0, 0, 0), quad.normalIndices);

		RvPrimIndexedMesh beam = meshes.get(1);
		assertEquals("beam", beam.name);
		// only the vertices the object uses, in the order it first uses them
		assertEquals(List.of(new Point3d(1, 1, 0), new Point3d(1, 0, 0), new Point3d(5, 5, 5)), beam.verticesLocal);
		assertEquals(2, beam.nbGroups());
		assertEquals(List.of(1, 0, 2), beam.indexedGroups.get(1).faces.get(0).vertexIndices);
	}

	@Test
	void malformedFileIsRefused() throws Exception {
		File file = m_dir.resolve("bad.obj").toFile();
		Files.writeString(file.toPath(), "v 0 0 0\nf 1 2 3\n");
		assertThrows(IndexOutOfBoundsException.class, () -> RvIoOBJ.read(file, null));
	}

	@Test
	void fileWithoutAFatherGroupComesNowhere() throws Exception {
		RvProject project = new RvProject("import", Files.createDirectories(m_dir.resolve("project")), false);
		RvProjectManager.initMainProject(project, null, null);
		project.initialize(null, null, null, null, null);
		RvDEItemGroup active = project.getDE().getActiveGroup(true);
		File file = m_dir.resolve("slab.obj").toFile();
		Files.writeString(file.toPath(), "v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 3\n");

		RvImportOperation orphan = new RvImportOperation(null, file);
		orphan.setStoreInDB(false);
		assertNull(new RvIoOBJ(null, new RvMessageManager()).load(orphan));
		assertTrue(active.items().isEmpty(), "nothing is put loose into the active group");
		// the task that runs an import reports the failure of a file that has no group
		RvTaskImportUniqueFile task = new RvTaskImportUniqueFile(new RvImportOperation(null, m_dir.resolve("missing.obj").toFile()));
		task.doInBackground();
		assertNull(task.getHighestLevelGroup());
	}
}

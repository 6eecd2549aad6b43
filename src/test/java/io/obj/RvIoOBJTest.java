/*
 * Reads OBJ text through RvIoOBJ.read, which returns one indexed mesh per object and adds each
 * line it can't use to a list as "name line N: text". It then drives whole imports through
 * RvImportOperation and RvTaskImportUniqueFile. A load needs an initialized project and a father
 * group node set on the operation; without that node nothing is imported and null comes back.
 * Imports may run on several threads at once into the active group, and what they store must match
 * what the database gives back. The matrix set with setMatUserToProjMotor turns normals as well as
 * vertices.
 */
package io.obj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.HeadlessProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvTransformations;
import io.files.RvImportOperation;
import tasks.RvTaskImportUniqueFile;
import util.orga.Feature;
import util.orga.RvMessageManager;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;
import util.model.RvIndexedFace;
import util.model.primitives.RvPrimIndexedMesh;

class RvIoOBJTest {

	@TempDir
	Path m_dir;

	@Test
	void eachObjectBecomesAMeshOfItsOwnVertices() throws Exception {
		File file = m_dir.resolve("plant.obj").toFile();
		// Vertex numbers are 1-based and count over the whole file; "o beam" starts a second
		// object, and the face before "g side" lands in beam's first group and the face after it
		// in the second.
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
		List<String> unread = new ArrayList<>();
		List<RvPrimIndexedMesh> meshes = RvIoOBJ.read(file, null, unread);
		assertEquals(2, meshes.size());
		assertEquals(List.of(), unread);

		RvPrimIndexedMesh slab = meshes.get(0);
		assertEquals("slab", slab.name);
		assertEquals(4, slab.verticesLocal.size());
		// The slab's quad keeps its four corners in one face; it is not split into triangles.
		RvIndexedFace quad = slab.indexedGroups.get(0).faces.get(0);
		assertEquals("top", slab.indexedGroups.get(0).name);
		assertEquals("concrete", quad.material);
		assertEquals(List.of(0, 1, 2, 3), quad.vertexIndices);
		// Each "1//1" names the file's first normal, which becomes local index 0.
		assertEquals(List.of(0, 0, 0, 0), quad.normalIndices);

		RvPrimIndexedMesh beam = meshes.get(1);
		assertEquals("beam", beam.name);
		// only the vertices the object uses, in the order it first uses them
		assertEquals(List.of(new Point3d(1, 1, 0), new Point3d(1, 0, 0), new Point3d(5, 5, 5)), beam.verticesLocal);
		assertEquals(2, beam.nbGroups());
		// Worked: at "f -3 -4 -1" five vertices have been read, so -3, -4 and -1 mean file
		// vertices 3, 2 and 5, which take local indices 0, 1 and 2; the face "2 3 5" then maps to
		// 1, 0, 2.
		assertEquals(List.of(1, 0, 2), beam.indexedGroups.get(1).faces.get(0).vertexIndices);
	}

	@Test
	void linesThatCantBeReadAreLeftOutAndTold() throws Exception {
		File file = m_dir.resolve("bad.obj").toFile();
		// a vertex that can't be read, a face that uses it and a face that uses a vertex the file lacks
		Files.writeString(file.toPath(), "v 0 0 0\nv 1.0 abc 2.0\nv 1 1 0\nv 0 1 0\nf 1 3 4\nf 1 2 3\nf 1 3 9\n");
		List<String> unread = new ArrayList<>();
		List<RvPrimIndexedMesh> meshes = RvIoOBJ.read(file, null, unread);
		// Each report is the file name, the 1-based line number and the line as written; "f 1 3 4"
		// is kept because every vertex it names was read.
		assertEquals(List.of("bad.obj line 2: v 1.0 abc 2.0", "bad.obj line 6: f 1 2 3", "bad.obj line 7: f 1 3 9"), unread);
		// the vertices after the one left out keep their indices
		assertEquals(List.of(new Point3d(0, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0)), meshes.get(0).verticesLocal);
		// Only "f 1 3 4" remains, its file vertex 3 still meaning (1, 1, 0).
		assertEquals(1, meshes.get(0).indexedGroups.get(0).faces.size());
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
		// The operation has no father group node, so load returns null.
		assertNull(new RvIoOBJ(null, new RvMessageManager()).load(orphan));
		assertTrue(active.items().isEmpty(), "nothing is put loose into the active group");
		// the task that runs an import reports the failure of a file that has no group
		RvTaskImportUniqueFile task = new RvTaskImportUniqueFile(new RvImportOperation(null, m_dir.resolve("missing.obj").toFile()));
		task.doInBackground();
		// With a missing file and no father group node, the task ends with no highest-level group.
		assertNull(task.getHighestLevelGroup());
	}

	@Test
	void everyObjectOfTwoFilesImportedAtOnceIsStoredAsItsItem() throws Exception {
		RvProject project = HeadlessProject.get();
		// OBJ import is allowed before the tasks run.
		Feature.ImportFormat_OBJ.setAllowedExt(true);
		RvDE de = project.getDE();
		// two File > Import at once: each file is loaded by its own task, into the active group
		List<RvTaskImportUniqueFile> tasks = List.of(boxes("a", 600), boxes("b", 600)).stream().map(file -> {
			RvImportOperation operation = new RvImportOperation(RvAppState.getCurrent(), file);
			operation.setFatherGroupNode(de.getActiveGroup(true).getGroupStructureNode());
			return new RvTaskImportUniqueFile(operation);
		}).collect(Collectors.toList());
		// Each task runs on its own plain thread so the two loads overlap, and join waits for both
		// before any check.
		List<Thread> threads = tasks.stream().map(task -> new Thread(task::doInBackground)).collect(Collectors.toList());
		threads.forEach(Thread::start);
		for (Thread thread : threads)
			thread.join();

		for (RvTaskImportUniqueFile task : tasks)
			assertEquals(600, task.getHighestLevelGroup().items().size());
		// what the next opening of the project reads back
		List<RvDEItem> stored = de.databaseManager().getAllItems(de.id(), null, 0);
		// Stored items are matched to a file by the id of its task's top group, so each group must
		// hold exactly its own 600.
		for (RvTaskImportUniqueFile task : tasks)
			assertEquals(600, stored.stream().filter(item -> item.getItemGroupId_DUM() == task.getHighestLevelGroup().id()).count());
	}

	@Test
	void normalsTurnWithTheVertices() throws Exception {
		RvProject project = HeadlessProject.get();
		File file = m_dir.resolve("roof.obj").toFile();
		Files.writeString(file.toPath(), "v 0 0 0\nv 1 0 0\nv 0 1 0\nvn 0 0 1\nf 1//1 2//1 3//1\n");
		RvImportOperation operation = new RvImportOperation(RvAppState.getCurrent(), file);
		operation.setFatherGroupNode(project.getDE().getActiveGroup(true).getGroupStructureNode());
		// as File > Import does: the file's z up becomes the 3D view's y up
		operation.setMatUserToProjMotor(RvTransformations.MATRIX_REAL2MOTOR);
		RvPrimIndexedMesh mesh = new RvIoOBJ(RvAppState.getCurrent(), new RvMessageManager()).load(operation).items().get(0).getMesh();
		// compile fills tabVerticesLocal and tabNormalsLocal, which are read below.
		mesh.compile();
		// Worked: file vertex (1, 0, 0) is index 1 and comes out as (-1, 0, 0), and the normal (0,
		// 0, 1) comes out as (0, 1, 0), so x changes sign and y and z swap.
		assertEquals(new Point3d(-1, 0, 0), mesh.tabVerticesLocal[1]);
		assertEquals(new Vector3f(0, 1, 0), mesh.tabNormalsLocal[0]);
	}

	/** an OBJ file of n boxes of 1 m, one object each */
	private File boxes(String name, int n) throws Exception {
		StringBuilder obj = new StringBuilder();
		// Box i spans x from 2i to 2i + 1, leaving a 1 m gap before the next box.
		for (int i = 0; i < n; i++) {
			obj.append("o box_").append(i).append('\n');
			// v / 4 gives the x offset, v / 2 % 2 gives y and v % 2 gives z; v = 5 gives (2i + 1,
			// 0, 1).
			for (int v = 0; v < 8; v++)
				obj.append("v ").append(2 * i + v / 4).append(' ').append(v / 2 % 2).append(' ').append(v % 2).append('\n');
			// The six quads use the box's own 1-based vertex numbers.
			for (String face : new String[] { "1 2 4 3", "5 7 8 6", "1 5 6 2", "3 4 8 7", "1 3 7 5", "2 6 8 4" }) {
				obj.append('f');
				// OBJ indices count over the whole file, so box i adds 8i; for box 2, "1" becomes
				// 17.
				for (String k : face.split(" "))
					obj.append(' ').append(8 * i + Integer.parseInt(k));
				obj.append('\n');
			}
		}
		File file = m_dir.resolve(name + ".obj").toFile();
		Files.writeString(file.toPath(), obj);
		return file;
	}
}

package io.obj;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.files.RvImportOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;

import tuples.Matrices;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;

import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMessageManager;

/**
 * Reads a Wavefront OBJ file: its vertices, normals and polygonal faces ("v", "vn", "f"), one
 * mesh item per object ("o") of the file, its groups ("g") and materials ("usemtl") kept in the mesh.
 */
public class RvIoOBJ {

	private final RvAppState m_appState;
	private final RvMessageManager m_msgMgr;

	public RvIoOBJ(RvAppState appState, RvMessageManager msgMgr) {
		m_appState = appState;
		m_msgMgr = msgMgr;
	}

	/**
	 * Loads the file of the operation in a new group named after it, under the operation's father group.
	 * @return the new group, null when the file could not be read
	 */
	public RvDEItemGroup load(RvImportOperation ioOp) {
		File file = ioOp.getFile();
		List<RvPrimIndexedMesh> meshes;
		try {
			meshes = read(file, m_msgMgr);
		} catch (IOException | RuntimeException e) {
			Rvlog.logger.error("Can't read the OBJ file " + file + ": " + e.getMessage());
			ioOp.getNotif().addError("Can't read the OBJ file " + file + ": " + e.getMessage());
			return null;
		}
		RvProject project = ioOp.getProject();
		if (project == null) {
			ioOp.getNotif().addError("No project to load " + file.getName() + " in");
			return null;
		}
		String name = file.getName().contains(".") ? file.getName().substring(0, file.getName().lastIndexOf('.')) : file.getName();
		RvGroupStructureNode groupNode = RvGroupStructureNode.createGroup(m_appState, name, ioOp.getFatherGroupNode(), ioOp.getAddToDE(),
				ioOp.getStoreInDB(), new Date());
		if (groupNode == null) {
			ioOp.getNotif().addError("No group to load " + file.getName() + " in");
			return null;
		}
		Matrices.Mat4d mtx = ioOp.getUserMatrixMotor();
		for (RvPrimIndexedMesh mesh : meshes) {
			if (mtx != null)
				for (Point3d p : mesh.verticesLocal)
					mtx.transform(p);
			RvDEItem item = mesh.createDEItem(true, m_appState, project, true, ioOp.tryToOptimize());
			if (item == null)
				continue;
			project.getDE().processAddItem(item, groupNode, ioOp.getElementStatusFlagClone(), ioOp.getStoreInDB(), -1, null);
		}
		RvDEItemGroup group = groupNode.getItemGroup();
		if (ioOp.getColor() != null && group != null)
			group.setColor(ioOp.getColor());
		ioOp.getNotif().addInfo(meshes.size() + " mesh(es) read from " + file.getName());
		return group;
	}

	/** the meshes of the file, one per object */
	public static List<RvPrimIndexedMesh> read(File file, RvMessageManager msgMgr) throws IOException {
		List<RvPrimIndexedMesh> meshes = new ArrayList<>();
		List<Point3d> vertices = new ArrayList<>();
		List<Vector3f> normals = new ArrayList<>();
		RvPrimIndexedMesh mesh = null;
		// indices of the file's vertices and normals in the current mesh, -1 when not used yet
		List<Integer> vertexInMesh = new ArrayList<>();
		List<Integer> normalInMesh = new ArrayList<>();
		String groupName = "";
		String material = null;
		String objectName = file.getName();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] t = line.trim().split("\\s+");
				switch (t[0]) {
				case "v":
					vertices.add(new Point3d(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])));
					vertexInMesh.add(-1);
					break;
				case "vn":
					normals.add(new Vector3f(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])));
					normalInMesh.add(-1);
					break;
				case "o":
					objectName = line.trim().substring(1).trim();
					mesh = null;
					break;
				case "g":
					groupName = t.length > 1 ? line.trim().substring(1).trim() : "";
					if (mesh != null)
						mesh.indexedGroups.add(new RvIndexedGroup(groupName));
					break;
				case "usemtl":
					material = t.length > 1 ? t[1] : null;
					break;
				case "f": {
					if (mesh == null) {
						mesh = new RvPrimIndexedMesh(msgMgr);
						mesh.name = objectName;
						mesh.indexedGroups.add(new RvIndexedGroup(groupName));
						meshes.add(mesh);
						vertexInMesh.replaceAll(i -> -1);
						normalInMesh.replaceAll(i -> -1);
					}
					RvIndexedFace face = new RvIndexedFace();
					face.material = material;
					for (int k = 1; k < t.length; k++) {
						String[] parts = t[k].split("/");
						int v = index(parts[0], vertices.size());
						face.addVertexIndex(indexInMesh(v, vertexInMesh, vertices, mesh.verticesLocal, p -> new Point3d(p.x, p.y, p.z)));
						if (parts.length > 2 && !parts[2].isEmpty()) {
							int n = index(parts[2], normals.size());
							face.addNormalIndex(indexInMesh(n, normalInMesh, normals, mesh.normalsLocal, nv -> new Vector3f(nv.x, nv.y, nv.z)));
						}
					}
					mesh.indexedGroups.get(mesh.nbGroups() - 1).addFace(face);
					break;
				}
				default:
					break;
				}
			}
		}
		return meshes;
	}

	/** the 0-based index of an OBJ index, 1-based or negative (relative to the end) */
	private static int index(String token, int count) {
		int i = Integer.parseInt(token);
		return i < 0 ? count + i : i - 1;
	}

	/** the index in the mesh of a value of the file, a copy added to the mesh when first used */
	private static <T> int indexInMesh(int iFile, List<Integer> inMesh, List<T> fileValues, List<T> meshValues, UnaryOperator<T> copy) {
		int i = inMesh.get(iFile);
		if (i < 0) {
			i = meshValues.size();
			meshValues.add(copy.apply(fileValues.get(iFile)));
			inMesh.set(iFile, i);
		}
		return i;
	}
}

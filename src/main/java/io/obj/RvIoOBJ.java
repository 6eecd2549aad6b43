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
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvUtilGeom;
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

	/** the key of the lines that could not be read, in the notification's messages */
	public static final String KEY_UNREAD = "OBJ LINES NOT READ";

	private final RvAppState m_appState;
	private final RvMessageManager m_msgMgr;

	public RvIoOBJ(RvAppState appState, RvMessageManager msgMgr) {
		m_appState = appState;
		m_msgMgr = msgMgr;
	}

	/**
	 * Loads the file of the operation in a new group named after it, under the operation's father group. The lines
	 * that can't be read are left out and told in the operation's notification.
	 * @return the new group, null when the file could not be read or holds no mesh
	 */
	public RvDEItemGroup load(RvImportOperation ioOp) {
		File file = ioOp.getFile();
		List<RvPrimIndexedMesh> meshes;
		List<String> unread = new ArrayList<>();
		try {
			meshes = read(file, m_msgMgr, unread);
		} catch (IOException | RuntimeException e) {
			Rvlog.logger.error("Can't read the OBJ file " + file + ": " + e.getMessage());
			ioOp.getNotif().addError("Can't read the OBJ file " + file + ": " + e.getMessage());
			return null;
		}
		for (String line : unread)
			ioOp.getNotif().addMessage(KEY_UNREAD, line);
		if (!unread.isEmpty())
			ioOp.getNotif().addWarning(unread.size() + " line(s) of " + file.getName() + " could not be read and were left out");
		if (meshes.isEmpty()) {
			ioOp.getNotif().addError("No mesh could be read from " + file.getName());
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
			if (mtx != null)
				transformNormals(mtx, mesh.normalsLocal);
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

	/**
	 * the meshes of the file, one per object. A line that can't be read is left out and added to unread, with its
	 * number; so is a face that uses a vertex or normal left out.
	 */
	public static List<RvPrimIndexedMesh> read(File file, RvMessageManager msgMgr, List<String> unread) throws IOException {
		List<RvPrimIndexedMesh> meshes = new ArrayList<>();
		// a vertex or normal that can't be read keeps its place, null, so that the indices of the next ones hold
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
			for (int iLine = 1; (line = reader.readLine()) != null; iLine++) {
				String[] t = line.trim().split("\\s+");
				try {
					switch (t[0]) {
					case "v":
						vertices.add(null);
						vertexInMesh.add(-1);
						vertices.set(vertices.size() - 1, new Point3d(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])));
						break;
					case "vn":
						normals.add(null);
						normalInMesh.add(-1);
						normals.set(normals.size() - 1, new Vector3f(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])));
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
						// the face's vertices and normals in the file, all checked before the face is made
						int[] v = new int[t.length - 1];
						int[] n = new int[t.length - 1];
						for (int k = 1; k < t.length; k++) {
							String[] parts = t[k].split("/");
							v[k - 1] = index(parts[0], vertices.size());
							n[k - 1] = parts.length > 2 && !parts[2].isEmpty() ? index(parts[2], normals.size()) : -1;
							if (vertices.get(v[k - 1]) == null || n[k - 1] >= 0 && normals.get(n[k - 1]) == null)
								throw new IllegalArgumentException("a vertex or normal that was left out");
						}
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
						for (int k = 0; k < v.length; k++) {
							face.addVertexIndex(indexInMesh(v[k], vertexInMesh, vertices, mesh.verticesLocal, p -> new Point3d(p.x, p.y, p.z)));
							if (n[k] >= 0)
								face.addNormalIndex(indexInMesh(n[k], normalInMesh, normals, mesh.normalsLocal, nv -> new Vector3f(nv.x, nv.y, nv.z)));
						}
						mesh.indexedGroups.get(mesh.nbGroups() - 1).addFace(face);
						break;
					}
					default:
						break;
					}
				} catch (RuntimeException e) {
					unread.add(file.getName() + " line " + iLine + ": " + line.trim());
				}
			}
		}
		return meshes;
	}

	/** turns the normals by the linear part of the matrix (its inverse transpose), kept of unit length */
	private static void transformNormals(Matrices.Mat4d mtx, List<Vector3f> normals) {
		Point3d o = new Point3d(0, 0, 0), a = new Point3d(1, 0, 0), b = new Point3d(0, 1, 0), c = new Point3d(0, 0, 1);
		mtx.transform(o);
		mtx.transform(a);
		mtx.transform(b);
		mtx.transform(c);
		Vector3d a0 = new Vector3d(a.x - o.x, a.y - o.y, a.z - o.z);
		Vector3d a1 = new Vector3d(b.x - o.x, b.y - o.y, b.z - o.z);
		Vector3d a2 = new Vector3d(c.x - o.x, c.y - o.y, c.z - o.z);
		Vector3d c0 = RvUtilGeom.produitVectoriel(a1, a2), c1 = RvUtilGeom.produitVectoriel(a2, a0), c2 = RvUtilGeom.produitVectoriel(a0, a1);
		double sign = Math.signum(RvUtilGeom.produitScalaire(a0, c0));
		for (Vector3f n : normals) {
			double x = n.x * c0.x + n.y * c1.x + n.z * c2.x;
			double y = n.x * c0.y + n.y * c1.y + n.z * c2.y;
			double z = n.x * c0.z + n.y * c1.z + n.z * c2.z;
			double len = Math.sqrt(x * x + y * y + z * z) * sign;
			if (len != 0) {
				n.x = (float) (x / len);
				n.y = (float) (y / len);
				n.z = (float) (z / len);
			}
		}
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

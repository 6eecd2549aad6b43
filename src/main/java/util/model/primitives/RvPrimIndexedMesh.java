package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvMeshItem;

import org.jogamp.vecmath.TexCoord2f;

import rv3D.Nullable;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;

import util.graphics.RvAppearanceDescriptor;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvMessageManager;

/**
 * A mesh of indexed polygonal faces, in groups. While it is read, the vertices and normals are
 * gathered in the lists verticesLocal and normalsLocal; compile() turns them into the tables
 * tabVerticesLocal and tabNormalsLocal that the faces index. Coordinates are in the primitive's
 * own system (transformMatrix leads to the data system).
 */
public class RvPrimIndexedMesh extends RvPrimitive {

	private static final String LINE_VERTEX = "V";
	private static final String LINE_NORMAL = "N";
	private static final String LINE_GROUP = "G";
	private static final String LINE_FACE = "F";
	private static final int BINARY_VERSION = 1;

	public List<Point3d> verticesLocal = new ArrayList<>();
	public List<Vector3f> normalsLocal = new ArrayList<>();
	public Point3d[] tabVerticesLocal = null;
	public Vector3f[] tabNormalsLocal = null;
	public TexCoord2f[] tabTextureCoordinates = null;
	public List<RvIndexedGroup> indexedGroups = new ArrayList<>();
	/** The appearances of the faces' materials, by material name. */
	public Map<String, RvAppearanceDescriptor> appearanceInfo = null;
	/** The reading state while the mesh comes from a plant model file. */
	public RvPrimIndexedMeshRvmIoManager ioManager = null;

	public RvPrimIndexedMesh(@Nullable RvMessageManager msgMgr) {
		super("MESH", msgMgr);
	}

	public int nbGroups() {
		return indexedGroups.size();
	}

	public boolean hasVertices() {
		return (tabVerticesLocal != null && tabVerticesLocal.length > 0) || !verticesLocal.isEmpty();
	}

	@Override
	public boolean isValid() {
		return super.isValid() && hasVertices() && !indexedGroups.isEmpty();
	}

	/** Fills the tables from the lists read (the lists are emptied). */
	public void compile() {
		if (!verticesLocal.isEmpty()) {
			List<Point3d> all = new ArrayList<>();
			if (tabVerticesLocal != null) all.addAll(List.of(tabVerticesLocal));
			all.addAll(verticesLocal);
			tabVerticesLocal = all.toArray(new Point3d[0]);
			verticesLocal.clear();
		}
		if (!normalsLocal.isEmpty()) {
			List<Vector3f> all = new ArrayList<>();
			if (tabNormalsLocal != null) all.addAll(List.of(tabNormalsLocal));
			all.addAll(normalsLocal);
			tabNormalsLocal = all.toArray(new Vector3f[0]);
			normalsLocal.clear();
		}
	}

	/** Splits a face of more than three vertices into a fan of triangles; returns the triangles. */
	public List<RvIndexedFace> triangulateFace(RvIndexedFace face) {
		List<RvIndexedFace> triangles = new ArrayList<>();
		int n = face.vertexIndices.size();
		if (n <= 3) {
			triangles.add(face);
			return triangles;
		}
		for (int i = 1; i < n - 1; i++) {
			RvIndexedFace tri = new RvIndexedFace();
			tri.material = face.material;
			for (int k : new int[] {0, i, i + 1}) {
				tri.addVertexIndex(face.vertexIndices.get(k));
				if (face.normalIndices != null && face.normalIndices.size() == n) tri.addNormalIndex(face.normalIndices.get(k));
			}
			triangles.add(tri);
		}
		return triangles;
	}

	public void triangulateAllFaces() {
		for (RvIndexedGroup group : indexedGroups) {
			List<RvIndexedFace> faces = new ArrayList<>();
			for (RvIndexedFace face : group.faces) faces.addAll(triangulateFace(face));
			group.faces = faces;
		}
	}

	/**
	 * Adds the faces of another mesh, its vertices brought into this mesh's system; with
	 * bOneSingleGroup its faces join this mesh's first group.
	 */
	public void append(RvPrimIndexedMesh other, boolean bOneSingleGroup) {
		if (other == null) return;
		compile();
		other.compile();
		if (other.tabVerticesLocal == null) return;
		int offsetV = tabVerticesLocal != null ? tabVerticesLocal.length : 0;
		int offsetN = tabNormalsLocal != null ? tabNormalsLocal.length : 0;
		tuples.Matrices.Mat4d toThis = new tuples.Matrices.Mat4d(transformMatrix);
		toThis.invert();
		toThis.mul(other.transformMatrix);
		for (Point3d p : other.tabVerticesLocal) {
			Point3d q = new Point3d(p);
			toThis.transform(q);
			verticesLocal.add(q);
		}
		if (other.tabNormalsLocal != null) {
			for (Vector3f n : other.tabNormalsLocal) {
				Vector3f m = new Vector3f(n);
				toThis.transform(m);
				m.normalize();
				normalsLocal.add(m);
			}
		}
		compile();
		for (RvIndexedGroup g : other.indexedGroups) {
			RvIndexedGroup target;
			if (bOneSingleGroup && !indexedGroups.isEmpty()) {
				target = indexedGroups.get(0);
			} else {
				target = new RvIndexedGroup(g.name);
				indexedGroups.add(target);
			}
			for (RvIndexedFace f : g.faces) {
				RvIndexedFace nf = new RvIndexedFace();
				nf.material = f.material;
				for (int i : f.vertexIndices) nf.addVertexIndex(i + offsetV);
				if (f.normalIndices != null) for (int i : f.normalIndices) nf.addNormalIndex(i + offsetN);
				target.addFace(nf);
			}
		}
		if (other.appearanceInfo != null) {
			if (appearanceInfo == null) appearanceInfo = new java.util.HashMap<>();
			appearanceInfo.putAll(other.appearanceInfo);
		}
	}

	/** Merges all the meshes of the list into the first one; the other primitives stay. */
	public static List<RvPrimitive> fusionMeshes(@Nullable List<RvPrimitive> primitives) {
		if (primitives == null) return null;
		List<RvPrimitive> result = new ArrayList<>();
		RvPrimIndexedMesh fusion = null;
		for (RvPrimitive p : primitives) {
			if (p instanceof RvPrimIndexedMesh mesh) {
				if (fusion == null) {
					fusion = mesh;
					fusion.compile();
					result.add(fusion);
				} else {
					fusion.append(mesh, false);
				}
			} else {
				result.add(p);
			}
		}
		return result;
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		compile();
		if (bTryToOptimize) {
			RvDEItem primItem = tryCreatePrimitiveItem(project, bCompleteCreation);
			if (primItem != null) return primItem;
		}
		RvMeshItem item = new RvMeshItem(appState, project);
		item.name(name, false);
		item.addMetadata(metadataset, false);
		item.compileWithThisPrimitive(this, bCompleteCreation, bKeepPrimitivePersistant);
		return item;
	}

	/**
	 * The simpler item that the mesh stands for, when it is one: a mesh of 8 vertices and 6
	 * quadrangular faces is turned into a box. Null otherwise.
	 */
	@Nullable
	public RvDEItem tryCreatePrimitiveItem(RvProject project, boolean bCompleteCreation) {
		compile();
		if (tabVerticesLocal == null || tabVerticesLocal.length != 8) return null;
		int nbFaces = 0;
		for (RvIndexedGroup g : indexedGroups) {
			for (RvIndexedFace f : g.faces) {
				if (f.vertexIndices.size() != 4) return null;
				nbFaces++;
			}
		}
		if (nbFaces != 6) return null;
		// The box frame: the first vertex and its three neighbours along the faces' edges.
		Point3d o = tabVerticesLocal[0];
		List<Point3d> neighbours = new ArrayList<>();
		for (RvIndexedGroup g : indexedGroups) {
			for (RvIndexedFace f : g.faces) {
				int pos = f.vertexIndices.indexOf(0);
				if (pos < 0) continue;
				for (int d : new int[] {1, 3}) {
					Point3d p = tabVerticesLocal[f.vertexIndices.get((pos + d) % 4)];
					if (neighbours.stream().noneMatch(q -> q.distance(p) < 1e-9)) neighbours.add(p);
				}
			}
		}
		if (neighbours.size() != 3) return null;
		tuples.Vectors.Vector3d[] axes = new tuples.Vectors.Vector3d[3];
		for (int i = 0; i < 3; i++) {
			axes[i] = new tuples.Vectors.Vector3d(neighbours.get(i).x - o.x, neighbours.get(i).y - o.y, neighbours.get(i).z - o.z);
		}
		for (int i = 0; i < 3; i++) {
			for (int j = i + 1; j < 3; j++) {
				if (Math.abs(axes[i].dot(axes[j])) > 1e-6 * axes[i].length() * axes[j].length()) return null;
			}
		}
		RvPrimBox box = new RvPrimBox(messageMgr);
		box.name = name;
		box.metadataset = metadataset;
		box.lengthX = axes[0].length();
		box.lengthY = axes[1].length();
		box.lengthZ = axes[2].length();
		tuples.Matrices.Mat4d frame = new tuples.Matrices.Mat4d();
		frame.setIdentity();
		for (int i = 0; i < 3; i++) {
			axes[i].normalize();
			frame.setElement(0, i, axes[i].x);
			frame.setElement(1, i, axes[i].y);
			frame.setElement(2, i, axes[i].z);
		}
		frame.setTranslation(new tuples.Vectors.Vector3d((o.x + neighbours.get(0).x + neighbours.get(1).x + neighbours.get(2).x) / 2 - o.x,
				(o.y + neighbours.get(0).y + neighbours.get(1).y + neighbours.get(2).y) / 2 - o.y,
				(o.z + neighbours.get(0).z + neighbours.get(1).z + neighbours.get(2).z) / 2 - o.z));
		tuples.Matrices.Mat4d m = new tuples.Matrices.Mat4d(transformMatrix);
		m.mul(frame);
		box.setTransformationMatrix(m);
		return box.createDEItem(false, null, project, bCompleteCreation, false);
	}

	// ---------------------------------------------------------------- text description

	/**
	 * Appends the text description of the mesh to the lines ("V x y z", "N x y z", "G name", "F
	 * material i j k..." with "/n" normal indices). Returns the character count, or -1 when
	 * bCheckCapacity is set and the count goes past maxCapacity.
	 */
	public int appendPrimitive(List<String> lines, int nbCharacters, int lineSeparatorLength, boolean bCheckCapacity, int maxCapacity) {
		compile();
		List<String> mine = new ArrayList<>();
		if (tabVerticesLocal != null) for (Point3d p : tabVerticesLocal) mine.add(LINE_VERTEX + " " + p.x + " " + p.y + " " + p.z);
		if (tabNormalsLocal != null) for (Vector3f n : tabNormalsLocal) mine.add(LINE_NORMAL + " " + n.x + " " + n.y + " " + n.z);
		for (RvIndexedGroup g : indexedGroups) {
			mine.add(LINE_GROUP + " " + (g.name != null ? g.name : ""));
			for (RvIndexedFace f : g.faces) {
				StringBuilder sb = new StringBuilder(LINE_FACE).append(' ').append(f.material != null ? f.material : "-");
				for (int i = 0; i < f.vertexIndices.size(); i++) {
					sb.append(' ').append(f.vertexIndices.get(i));
					if (f.normalIndices != null && i < f.normalIndices.size()) sb.append('/').append(f.normalIndices.get(i));
				}
				mine.add(sb.toString());
			}
		}
		for (String s : mine) {
			nbCharacters += s.length() + lineSeparatorLength;
			if (bCheckCapacity && nbCharacters > maxCapacity) return -1;
		}
		lines.addAll(mine);
		return nbCharacters;
	}

	/** Reads the mesh written by appendPrimitive; lines of another kind are skipped. */
	@Nullable
	public static RvPrimIndexedMesh createPrimitiveFromString(List<String> lines, boolean bCompile, @Nullable RvMessageManager msgMgr, @Nullable RvProject project) {
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(msgMgr);
		try {
			for (String line : lines) {
				String[] t = line.trim().split("\\s+");
				if (t.length == 0) continue;
				switch (t[0]) {
					case LINE_VERTEX:
						if (t.length == 4) mesh.verticesLocal.add(new Point3d(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])));
						break;
					case LINE_NORMAL:
						if (t.length == 4) mesh.normalsLocal.add(new Vector3f(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])));
						break;
					case LINE_GROUP:
						mesh.indexedGroups.add(new RvIndexedGroup(t.length > 1 ? line.trim().substring(2) : ""));
						break;
					case LINE_FACE:
						if (mesh.indexedGroups.isEmpty()) mesh.indexedGroups.add(new RvIndexedGroup(""));
						RvIndexedFace face = new RvIndexedFace();
						face.material = "-".equals(t[1]) ? null : t[1];
						for (int i = 2; i < t.length; i++) {
							String[] vn = t[i].split("/");
							face.addVertexIndex(Integer.parseInt(vn[0]));
							if (vn.length > 1) face.addNormalIndex(Integer.parseInt(vn[1]));
						}
						mesh.indexedGroups.get(mesh.nbGroups() - 1).addFace(face);
						break;
					default:
						break;
				}
			}
		} catch (NumberFormatException e) {
			Rvlog.logger.error("Mesh description not readable : " + e.getMessage());
			return null;
		}
		if (!mesh.hasVertices()) return null;
		if (bCompile) mesh.compile();
		return mesh;
	}

	// ---------------------------------------------------------------- binary

	/** Writes the geometry: version, vertices, normals, groups and faces. */
	public void writeGeometryToFileBinary(DataOutputStream dos, boolean bWithTexture, boolean bDoublePrecision, String name) throws IOException {
		compile();
		dos.writeInt(BINARY_VERSION);
		dos.writeBoolean(bDoublePrecision);
		int nbV = tabVerticesLocal != null ? tabVerticesLocal.length : 0;
		dos.writeInt(nbV);
		for (int i = 0; i < nbV; i++) {
			Point3d p = tabVerticesLocal[i];
			if (bDoublePrecision) {
				dos.writeDouble(p.x); dos.writeDouble(p.y); dos.writeDouble(p.z);
			} else {
				dos.writeFloat((float) p.x); dos.writeFloat((float) p.y); dos.writeFloat((float) p.z);
			}
		}
		int nbN = tabNormalsLocal != null ? tabNormalsLocal.length : 0;
		dos.writeInt(nbN);
		for (int i = 0; i < nbN; i++) {
			dos.writeFloat(tabNormalsLocal[i].x); dos.writeFloat(tabNormalsLocal[i].y); dos.writeFloat(tabNormalsLocal[i].z);
		}
		dos.writeInt(indexedGroups.size());
		for (RvIndexedGroup g : indexedGroups) {
			dos.writeUTF(g.name != null ? g.name : "");
			dos.writeInt(g.faces.size());
			for (RvIndexedFace f : g.faces) {
				dos.writeUTF(f.material != null ? f.material : "");
				dos.writeInt(f.vertexIndices.size());
				for (int i : f.vertexIndices) dos.writeInt(i);
				int nbNi = f.normalIndices != null ? f.normalIndices.size() : 0;
				dos.writeInt(nbNi);
				for (int i = 0; i < nbNi; i++) dos.writeInt(f.normalIndices.get(i));
			}
		}
	}

	/** Reads the geometry written by writeGeometryToFileBinary; null when it can't be read. */
	@Nullable
	public static RvPrimIndexedMesh createPrimitiveFromFileBinary(DataInputStream dis, boolean bCompile, boolean bWithTexture, @Nullable Path textureRoot, String name) {
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.name = name;
		try {
			if (dis.readInt() != BINARY_VERSION) return null;
			boolean bDouble = dis.readBoolean();
			int nbV = dis.readInt();
			for (int i = 0; i < nbV; i++) {
				mesh.verticesLocal.add(bDouble ? new Point3d(dis.readDouble(), dis.readDouble(), dis.readDouble())
						: new Point3d(dis.readFloat(), dis.readFloat(), dis.readFloat()));
			}
			int nbN = dis.readInt();
			for (int i = 0; i < nbN; i++) mesh.normalsLocal.add(new Vector3f(dis.readFloat(), dis.readFloat(), dis.readFloat()));
			int nbG = dis.readInt();
			for (int g = 0; g < nbG; g++) {
				RvIndexedGroup group = new RvIndexedGroup(dis.readUTF());
				int nbF = dis.readInt();
				for (int f = 0; f < nbF; f++) {
					RvIndexedFace face = new RvIndexedFace();
					String material = dis.readUTF();
					face.material = material.isEmpty() ? null : material;
					int nbVi = dis.readInt();
					for (int i = 0; i < nbVi; i++) face.addVertexIndex(dis.readInt());
					int nbNi = dis.readInt();
					for (int i = 0; i < nbNi; i++) face.addNormalIndex(dis.readInt());
					group.addFace(face);
				}
				mesh.indexedGroups.add(group);
			}
		} catch (IOException e) {
			Rvlog.logger.error(name + " : mesh not readable : " + e.getMessage());
			return null;
		}
		if (bCompile) mesh.compile();
		return mesh;
	}

	@Nullable
	public static RvPrimIndexedMesh createPrimitiveFromFileBinary(File file, boolean bCompile, boolean bWithTexture, @Nullable Path textureRoot, String name) {
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return createPrimitiveFromFileBinary(dis, bCompile, bWithTexture, textureRoot, name);
		} catch (IOException e) {
			Rvlog.logger.error(file + " : " + e.getMessage());
			return null;
		}
	}
}

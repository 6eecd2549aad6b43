package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import deviation.RvDeviationMap;
import deviation.RvDeviationMapContainer;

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

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;

import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryInstance;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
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
	private static final int BINARY_VERSION = 2;
	/** The separator of the lines of an appearance's description in the binary file. */
	private static final String APPEARANCE_LINES = "\n";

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

	/** @return the mesh of local vertices placed by the item's matrix (local to data system), or null without a mesh */
	@Nullable
	public static RvPrimIndexedMesh placed(@Nullable RvPrimIndexedMesh localMesh, Mat4f matLocalToData) {
		if (localMesh != null) {
			localMesh.setTransformationMatrix(new Mat4d(matLocalToData));
		}
		return localMesh;
	}

	public int nbGroups() {
		return indexedGroups.size();
	}

	public boolean hasVertices() {
		return (tabVerticesLocal != null && tabVerticesLocal.length > 0) || !verticesLocal.isEmpty()
				|| (ioManager != null && ioManager.io_vertexManager != null && ioManager.io_vertexManager.nbConfigurationItems() > 0);
	}

	@Override
	public boolean isValid() {
		return super.isValid() && hasVertices() && !indexedGroups.isEmpty();
	}

	/**
	 * Fills the tables from the lists read (the lists are emptied). A mesh read with merged vertices
	 * and normals has them in its io manager, each "x#y#z" key holding the index that the faces use.
	 */
	public void compile() {
		if (ioManager != null && ioManager.io_vertexManager != null) {
			Point3d[] v = new Point3d[ioManager.io_vertexManager.nbConfigurationItems()];
			for (Map.Entry<Object, Object> e : ioManager.io_vertexManager.getiterableSet())
				v[(Integer) e.getValue()] = new Point3d(coordinates(e.getKey()));
			Vector3f[] n = new Vector3f[ioManager.io_normalManager.nbConfigurationItems()];
			for (Map.Entry<Object, Object> e : ioManager.io_normalManager.getiterableSet()) {
				n[(Integer) e.getValue()] = new Vector3f(new Point3d(coordinates(e.getKey())));
				n[(Integer) e.getValue()].normalize();
			}
			verticesLocal.addAll(List.of(v));
			normalsLocal.addAll(List.of(n));
			ioManager.io_vertexManager = ioManager.io_normalManager = null;
		}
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

	private static double[] coordinates(Object key) {
		return java.util.Arrays.stream(((String) key).split("#")).mapToDouble(Double::parseDouble).toArray();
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
				if (face.textureCoordinateIndices != null && face.textureCoordinateIndices.size() == n) tri.addTextureCoordinateIndex(face.textureCoordinateIndices.get(k));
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
		int offsetT = tabTextureCoordinates != null ? tabTextureCoordinates.length : 0;
		if (other.tabTextureCoordinates != null) {
			TexCoord2f[] all = new TexCoord2f[offsetT + other.tabTextureCoordinates.length];
			if (tabTextureCoordinates != null) System.arraycopy(tabTextureCoordinates, 0, all, 0, offsetT);
			System.arraycopy(other.tabTextureCoordinates, 0, all, offsetT, other.tabTextureCoordinates.length);
			tabTextureCoordinates = all;
		}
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
				if (f.textureCoordinateIndices != null) for (int i : f.textureCoordinateIndices) nf.addTextureCoordinateIndex(i + offsetT);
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
		initItem(item);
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
		double tol = 1e-6 * (axes[0].length() + axes[1].length() + axes[2].length());
		for (int c = 0; c < 8; c++) {
			Point3d corner = new Point3d(o);
			for (int i = 0; i < 3; i++) {
				if ((c & (1 << i)) != 0) {
					corner.x += axes[i].x;
					corner.y += axes[i].y;
					corner.z += axes[i].z;
				}
			}
			if (java.util.Arrays.stream(tabVerticesLocal).noneMatch(q -> q.distance(corner) <= tol)) return null;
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

	/** Adds a vertex (primitive's system) and returns its index. */
	public int addVertex(double x, double y, double z) {
		compile();
		verticesLocal.add(new Point3d(x, y, z));
		return (tabVerticesLocal != null ? tabVerticesLocal.length : 0) + verticesLocal.size() - 1;
	}

	/** Adds a face of the given vertex indices to the last group (created when there is none). */
	public void addFace(int... vertexIndices) {
		if (indexedGroups.isEmpty()) {
			indexedGroups.add(new RvIndexedGroup(name));
		}
		RvIndexedFace face = new RvIndexedFace();
		for (int i : vertexIndices) {
			face.addVertexIndex(i);
		}
		indexedGroups.get(indexedGroups.size() - 1).addFace(face);
	}

	/**
	 * The Java 3D geometry of the mesh (primitive's system): one triangle array by material, with
	 * the material's appearance when bWithAppearances is set and the mesh has one, and flat normals
	 * where the faces have none; the edges of the faces as lines in wireframe. A list of
	 * RvGeometryInstance when some material has an appearance, else a list of Geometry; null for
	 * an empty mesh.
	 */
	@Nullable
	public List<?> createGeometry(String geometryName, boolean bWithAppearances, boolean bWireframe) {
		compile();
		if (tabVerticesLocal == null || tabVerticesLocal.length == 0) return null;
		Map<String, List<RvIndexedFace>> byMaterial = new java.util.LinkedHashMap<>();
		for (RvIndexedGroup g : indexedGroups) {
			for (RvIndexedFace f : g.faces) {
				if (f.vertexIndices.size() < (bWireframe ? 2 : 3)) continue;
				byMaterial.computeIfAbsent(f.material != null ? f.material : "", k -> new ArrayList<>()).add(f);
			}
		}
		List<RvGeometryInstance> result = new ArrayList<>();
		for (Map.Entry<String, List<RvIndexedFace>> e : byMaterial.entrySet()) {
			List<org.jogamp.vecmath.Point3f> coords = new ArrayList<>();
			List<org.jogamp.vecmath.Vector3f> normals = new ArrayList<>();
			List<TexCoord2f> texCoords = new ArrayList<>();
			boolean bTextured = !bWireframe && tabTextureCoordinates != null
					&& e.getValue().stream().allMatch(f -> f.textureCoordinateIndices != null && f.textureCoordinateIndices.size() == f.vertexIndices.size());
			for (RvIndexedFace face : e.getValue()) {
				if (bWireframe) {
					int n = face.vertexIndices.size();
					for (int i = 0; i < n; i++) {
						coords.add(new org.jogamp.vecmath.Point3f(tabVerticesLocal[face.vertexIndices.get(i)]));
						coords.add(new org.jogamp.vecmath.Point3f(tabVerticesLocal[face.vertexIndices.get((i + 1) % n)]));
					}
					continue;
				}
				for (RvIndexedFace tri : triangulateFace(face)) {
					Point3d a = tabVerticesLocal[tri.vertexIndices.get(0)], b = tabVerticesLocal[tri.vertexIndices.get(1)], c = tabVerticesLocal[tri.vertexIndices.get(2)];
					org.jogamp.vecmath.Vector3f flat = new org.jogamp.vecmath.Vector3f(
							(float) ((b.y - a.y) * (c.z - a.z) - (b.z - a.z) * (c.y - a.y)),
							(float) ((b.z - a.z) * (c.x - a.x) - (b.x - a.x) * (c.z - a.z)),
							(float) ((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)));
					if (flat.length() > 0) flat.normalize();
					for (int k = 0; k < 3; k++) {
						coords.add(new org.jogamp.vecmath.Point3f(tabVerticesLocal[tri.vertexIndices.get(k)]));
						boolean bHasNormal = tri.normalIndices != null && tri.normalIndices.size() == 3 && tabNormalsLocal != null
								&& tri.normalIndices.get(k) < tabNormalsLocal.length;
						normals.add(bHasNormal ? new org.jogamp.vecmath.Vector3f(tabNormalsLocal[tri.normalIndices.get(k)]) : flat);
						if (bTextured) texCoords.add(tabTextureCoordinates[tri.textureCoordinateIndices.get(k)]);
					}
				}
			}
			if (coords.isEmpty()) continue;
			org.jogamp.java3d.GeometryArray geom;
			if (bWireframe) {
				geom = new org.jogamp.java3d.LineArray(coords.size(), org.jogamp.java3d.GeometryArray.COORDINATES);
			} else {
				geom = new org.jogamp.java3d.TriangleArray(coords.size(), org.jogamp.java3d.GeometryArray.COORDINATES | org.jogamp.java3d.GeometryArray.NORMALS
						| (bTextured ? org.jogamp.java3d.GeometryArray.TEXTURE_COORDINATE_2 : 0));
				geom.setNormals(0, normals.toArray(new org.jogamp.vecmath.Vector3f[0]));
				if (bTextured) geom.setTextureCoordinates(0, 0, texCoords.toArray(new TexCoord2f[0]));
			}
			geom.setCoordinates(0, coords.toArray(new org.jogamp.vecmath.Point3f[0]));
			geom.setName(geometryName);
			RvAppearanceDescriptor app = (bWithAppearances && appearanceInfo != null) ? appearanceInfo.get(e.getKey()) : null;
			result.add(new RvGeometryInstance(geom, app));
		}
		if (result.isEmpty()) return null;
		if (result.stream().allMatch(g -> g.getAppearanceDescriptor() == null)) {
			return result.stream().map(RvGeometryInstance::getGeometry).toList();
		}
		return result;
	}

	/**
	 * Textures a planar face with the colors of the point clouds: the points within
	 * searchHalfThickness of the face are projected on its plane, one pixel every precision metres
	 * (the image no wider than maxTextureSize), empty pixels taking the color of a filled
	 * neighbour; the image is written as materialName.png in textureDirectory, the face takes that
	 * material and its vertices texture coordinates from index texCoordIndex on. Returns the next
	 * free texture coordinate index (texCoordIndex when nothing was done).
	 */
	public int createAndApplyTextureToFace(RvIndexedFace face, RvProject project, @Nullable String textureDirectory, String materialName, int texCoordIndex,
			@Nullable List<RvSpatialIndexingHelper> spatialIndexingHelpers, boolean bUsingPanoForTextures, double precision, double searchHalfThickness,
			int maxTextureSize, boolean bWithTransparency, @Nullable RvMessageManager msgMgr) {
		compile();
		int n = face.vertexIndices.size();
		if (n < 3 || textureDirectory == null || spatialIndexingHelpers == null || precision <= 0 || tabTextureCoordinates == null
				|| texCoordIndex + n > tabTextureCoordinates.length) {
			return texCoordIndex;
		}
		// the face in the data system, and its frame: origin vertex 0, U along its first edge
		List<tuples.Points.Point3f> polygon = new ArrayList<>();
		for (int i : face.vertexIndices) {
			Point3d P = new Point3d(tabVerticesLocal[i]);
			transformMatrix.transform(P);
			polygon.add(new tuples.Points.Point3f(P));
		}
		tuples.Vectors.Vector3f N = new tuples.Vectors.Vector3f(), U = new tuples.Vectors.Vector3f(), V = new tuples.Vectors.Vector3f();
		for (int i = 0; i < n; i++) {
			tuples.Points.Point3f a = polygon.get(i), b = polygon.get((i + 1) % n);
			N.x += (a.y - b.y) * (a.z + b.z);
			N.y += (a.z - b.z) * (a.x + b.x);
			N.z += (a.x - b.x) * (a.y + b.y);
		}
		U.sub(polygon.get(1), polygon.get(0));
		if (N.length() == 0 || U.length() == 0) return texCoordIndex;
		N.normalize();
		U.normalize();
		V.cross(N, U);
		tuples.Points.Point3f O = polygon.get(0);
		double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE, vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
		double[][] uv = new double[n][2];
		for (int i = 0; i < n; i++) {
			tuples.Vectors.Vector3f d = new tuples.Vectors.Vector3f();
			d.sub(polygon.get(i), O);
			uv[i][0] = d.dot(U);
			uv[i][1] = d.dot(V);
			umin = Math.min(umin, uv[i][0]); umax = Math.max(umax, uv[i][0]);
			vmin = Math.min(vmin, uv[i][1]); vmax = Math.max(vmax, uv[i][1]);
		}
		double pixel = Math.max(precision, Math.max(umax - umin, vmax - vmin) / Math.max(1, maxTextureSize));
		int w = Math.max(1, (int) Math.ceil((umax - umin) / pixel)), h = Math.max(1, (int) Math.ceil((vmax - vmin) / pixel));

		// the points of the slab around the face
		object.obj3d.volumes.RvGenericExtrudedPolygonItem slab = new object.obj3d.volumes.RvGenericExtrudedPolygonItem(null, project);
		List<tuples.Points.Point3f> base = new ArrayList<>();
		for (tuples.Points.Point3f P : polygon) {
			tuples.Points.Point3f Q = new tuples.Points.Point3f(P);
			Q.scaleAdd((float) -searchHalfThickness, N, Q);
			base.add(Q);
		}
		slab.setGeometry_DUM(base, null, N, 2 * searchHalfThickness, true);
		slab.doneCreating_DUM();
		List<IRvSpatialIndexingRecord> records = new ArrayList<>();
		List<lorranix.RegionContainer> inside = new ArrayList<>();
		inside.add(new demolition.ClippingContainer(slab));
		for (RvSpatialIndexingHelper sih : spatialIndexingHelpers) {
			sih.getSpatialIndexingRecords(inside, null, records, false, 0, IRvSpatialIndexingRecord.ColoredCoord3D::new, 1);
		}
		if (records.isEmpty()) {
			if (msgMgr != null) msgMgr.logMessage("TEXTURE", materialName + " : no point near the face", true);
			return texCoordIndex;
		}
		// each pixel keeps the color of the point nearest to the plane
		int[] rgb = new int[w * h];
		double[] best = new double[w * h];
		java.util.Arrays.fill(best, Double.MAX_VALUE);
		for (IRvSpatialIndexingRecord rec : records) {
			double dx = rec.getXD() - O.x, dy = rec.getYD() - O.y, dz = rec.getZD() - O.z;
			int px = (int) ((dx * U.x + dy * U.y + dz * U.z - umin) / pixel), py = (int) ((dx * V.x + dy * V.y + dz * V.z - vmin) / pixel);
			double dist = Math.abs(dx * N.x + dy * N.y + dz * N.z);
			if (px < 0 || py < 0 || px >= w || py >= h) continue;
			int k = (h - 1 - py) * w + px;
			if (dist < best[k]) {
				best[k] = dist;
				rgb[k] = rec.getColor() | 0xFF000000;
			}
		}
		// empty pixels take a filled neighbour's color, a few passes
		for (int pass = 0; pass < 8; pass++) {
			int[] next = rgb.clone();
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (rgb[y * w + x] != 0) continue;
					for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
						int xx = x + d[0], yy = y + d[1];
						if (xx >= 0 && yy >= 0 && xx < w && yy < h && rgb[yy * w + xx] != 0) {
							next[y * w + x] = rgb[yy * w + xx];
							break;
						}
					}
				}
			}
			rgb = next;
		}
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, rgb, 0, w);
		Path texturePath = Path.of(textureDirectory, materialName + ".png");
		try {
			java.nio.file.Files.createDirectories(texturePath.getParent());
			javax.imageio.ImageIO.write(image, "png", texturePath.toFile());
		} catch (IOException e) {
			Rvlog.logger.error(texturePath + " : " + e.getMessage());
			return texCoordIndex;
		}
		face.material = materialName;
		face.textureCoordinateIndices = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			tabTextureCoordinates[texCoordIndex + i] = new TexCoord2f((float) ((uv[i][0] - umin) / (w * pixel)), (float) ((uv[i][1] - vmin) / (h * pixel)));
			face.addTextureCoordinateIndex(texCoordIndex + i);
		}
		if (appearanceInfo == null) appearanceInfo = new java.util.HashMap<>();
		appearanceInfo.put(materialName, RvAppearanceDescriptor.createTexturedAppearanceDescriptor(materialName, bWithTransparency, texturePath.toString()));
		return texCoordIndex + n;
	}

	/**
	 * Textures each face with its deviation map (keyed by the face's rank in the mesh, the map
	 * without information for the others): the maps are packed in containers whose images are
	 * written in textureFolder, colored from the tolerance and the limit; each face's rectangle in
	 * its own plane (origin its first vertex, first axis its first edge) covers its map.
	 */
	public void attachDeviationMaps(Map<Integer, RvDeviationMap> deviationMaps, double deviationTolerance, double deviationLimit, Path textureFolder) {
		compile();
		if (tabVerticesLocal == null) return;
		RvDeviationMapContainer container = new RvDeviationMapContainer(deviationMaps.values(), textureFolder);
		container.createTexturesInFolder(deviationTolerance, deviationLimit);
		if (appearanceInfo == null) appearanceInfo = new java.util.HashMap<>();
		// the item of the mesh draws it with these appearances (RvMeshItem.compileWithThisPrimitive)
		metadataset.addMetadata("APP IS CUSTOM", "1");
		List<TexCoord2f> texCoords = new ArrayList<>();
		int faceRank = 0;
		for (RvIndexedGroup g : indexedGroups) {
			for (RvIndexedFace face : g.faces) {
				RvDeviationMap map = deviationMaps.getOrDefault(faceRank++, container.getDeviationMapNoInfo());
				RvAppearanceDescriptor app = container.getAppearanceDescriptor(map);
				tuples.Points.Point2i dim = container.getContainerDimension(map);
				double[][] uv = faceRectangleCoordinates(face);
				if (app == null || dim == null || uv == null || dim.x <= 0 || dim.y <= 0) continue;
				tuples.Points.Point2i start = map.getStartPositionInContainer();
				int x0 = (start != null) ? start.x : 0, y0 = (start != null) ? start.y : 0;
				face.material = app.getName();
				appearanceInfo.put(app.getName(), app);
				face.textureCoordinateIndices = new ArrayList<>();
				for (double[] c : uv) {
					// image rows go downwards, texture v upwards
					face.addTextureCoordinateIndex(texCoords.size());
					texCoords.add(new TexCoord2f((float) ((x0 + c[0] * map.getWidth()) / dim.x), (float) (1 - (y0 + (1 - c[1]) * map.getHeight()) / dim.y)));
				}
			}
		}
		tabTextureCoordinates = texCoords.toArray(new TexCoord2f[0]);
	}

	/**
	 * The vertices of the face in its rectangle, from 0 to 1 on both axes: first axis along its first
	 * edge, second one in its plane; null for a degenerate face.
	 */
	@Nullable
	private double[][] faceRectangleCoordinates(RvIndexedFace face) {
		int n = face.vertexIndices.size();
		if (n < 3) return null;
		Point3d O = tabVerticesLocal[face.vertexIndices.get(0)];
		tuples.Vectors.Vector3d U = new tuples.Vectors.Vector3d(), N = new tuples.Vectors.Vector3d(), V = new tuples.Vectors.Vector3d();
		U.sub(tabVerticesLocal[face.vertexIndices.get(1)], O);
		for (int i = 0; i < n; i++) {
			Point3d a = tabVerticesLocal[face.vertexIndices.get(i)], b = tabVerticesLocal[face.vertexIndices.get((i + 1) % n)];
			N.x += (a.y - b.y) * (a.z + b.z);
			N.y += (a.z - b.z) * (a.x + b.x);
			N.z += (a.x - b.x) * (a.y + b.y);
		}
		if (U.length() == 0 || N.length() == 0) return null;
		U.normalize();
		N.normalize();
		V.cross(N, U);
		double[][] uv = new double[n][2];
		double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE, vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			tuples.Vectors.Vector3d d = new tuples.Vectors.Vector3d();
			d.sub(tabVerticesLocal[face.vertexIndices.get(i)], O);
			uv[i][0] = d.dot(U);
			uv[i][1] = d.dot(V);
			umin = Math.min(umin, uv[i][0]); umax = Math.max(umax, uv[i][0]);
			vmin = Math.min(vmin, uv[i][1]); vmax = Math.max(vmax, uv[i][1]);
		}
		if (umax - umin <= 0 || vmax - vmin <= 0) return null;
		for (double[] c : uv) {
			c[0] = (c[0] - umin) / (umax - umin);
			c[1] = (c[1] - vmin) / (vmax - vmin);
		}
		return uv;
	}

	/** Becomes a copy of the other mesh (its tables, groups and faces copied). */
	public void clone(RvPrimIndexedMesh other) {
		other.compile();
		name = other.name;
		uid = other.uid;
		metadataset = other.metadataset;
		setTransformationMatrix(other.transformMatrix);
		tabVerticesLocal = (other.tabVerticesLocal != null) ? other.tabVerticesLocal.clone() : null;
		tabNormalsLocal = (other.tabNormalsLocal != null) ? other.tabNormalsLocal.clone() : null;
		tabTextureCoordinates = (other.tabTextureCoordinates != null) ? other.tabTextureCoordinates.clone() : null;
		verticesLocal = new ArrayList<>();
		normalsLocal = new ArrayList<>();
		appearanceInfo = (other.appearanceInfo != null) ? new java.util.HashMap<>(other.appearanceInfo) : null;
		indexedGroups = new ArrayList<>();
		for (RvIndexedGroup g : other.indexedGroups) {
			RvIndexedGroup copy = new RvIndexedGroup(g.name);
			for (RvIndexedFace f : g.faces) {
				RvIndexedFace fc = new RvIndexedFace();
				fc.material = f.material;
				fc.vertexIndices = new ArrayList<>(f.vertexIndices);
				fc.normalIndices = (f.normalIndices != null) ? new ArrayList<>(f.normalIndices) : null;
				fc.textureCoordinateIndices = (f.textureCoordinateIndices != null) ? new ArrayList<>(f.textureCoordinateIndices) : null;
				copy.addFace(fc);
			}
			indexedGroups.add(copy);
		}
	}

	// ---------------------------------------------------------------- text description

	/**
	 * Appends the text description of the mesh to the lines ("V x y z", "N x y z", "G name", "F
	 * material i j k..." with "/n" normal indices, the material's "%" and spaces as "%25" and
	 * "%20"). Returns the character count, or -1 when bCheckCapacity is set and the count goes past
	 * maxCapacity.
	 */
	public int appendPrimitive(List<String> lines, int nbCharacters, int lineSeparatorLength, boolean bCheckCapacity, int maxCapacity) {
		compile();
		List<String> mine = new ArrayList<>();
		if (tabVerticesLocal != null) for (Point3d p : tabVerticesLocal) mine.add(LINE_VERTEX + " " + p.x + " " + p.y + " " + p.z);
		if (tabNormalsLocal != null) for (Vector3f n : tabNormalsLocal) mine.add(LINE_NORMAL + " " + n.x + " " + n.y + " " + n.z);
		for (RvIndexedGroup g : indexedGroups) {
			mine.add(LINE_GROUP + " " + (g.name != null ? g.name : ""));
			for (RvIndexedFace f : g.faces) {
				StringBuilder sb = new StringBuilder(LINE_FACE).append(' ').append(f.material != null ? f.material.replace("%", "%25").replace(" ", "%20") : "-");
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

	/**
	 * Reads the mesh written by appendPrimitive (compiled); lines of another kind are skipped. The
	 * text carries no texture, whatever bWithTexture.
	 */
	@Nullable
	public static RvPrimIndexedMesh createPrimitiveFromString(List<String> lines, boolean bWithTexture, @Nullable RvMessageManager msgMgr, @Nullable RvProject project) {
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
						face.material = "-".equals(t[1]) ? null : t[1].replace("%20", " ").replace("%25", "%");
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
		mesh.compile();
		return mesh;
	}

	// ---------------------------------------------------------------- binary

	/**
	 * Writes the geometry: version, vertices, normals, texture coordinates, groups and faces, then
	 * the appearances of the materials (their textures by path); a write error is logged.
	 */
	public void writeGeometryToFileBinary(DataOutputStream dos, boolean bWithTexture, boolean bDoublePrecision, String name) {
		try {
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
			int nbT = tabTextureCoordinates != null ? tabTextureCoordinates.length : 0;
			dos.writeInt(nbT);
			for (int i = 0; i < nbT; i++) {
				dos.writeFloat(tabTextureCoordinates[i].x); dos.writeFloat(tabTextureCoordinates[i].y);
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
					int nbTi = f.textureCoordinateIndices != null ? f.textureCoordinateIndices.size() : 0;
					dos.writeInt(nbTi);
					for (int i = 0; i < nbTi; i++) dos.writeInt(f.textureCoordinateIndices.get(i));
				}
			}
			dos.writeInt(appearanceInfo != null ? appearanceInfo.size() : 0);
			if (appearanceInfo != null) {
				for (Map.Entry<String, RvAppearanceDescriptor> e : appearanceInfo.entrySet()) {
					dos.writeUTF(e.getKey());
					dos.writeUTF(e.getValue().getMyDescription(APPEARANCE_LINES));
				}
			}
		} catch (IOException e) {
			Rvlog.logger.error(name + " : " + e.getMessage());
		}
	}

	/**
	 * Reads the geometry written by writeGeometryToFileBinary; null when it can't be read. The
	 * textures of the appearances are kept when bWithTexture, found under textureRoot when given.
	 */
	@Nullable
	public static RvPrimIndexedMesh createPrimitiveFromFileBinary(DataInputStream dis, boolean bWithTexture, boolean bDoublePrecision, @Nullable Path textureRoot, String name) {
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
			int nbT = dis.readInt();
			if (nbT > 0) {
				mesh.tabTextureCoordinates = new TexCoord2f[nbT];
				for (int i = 0; i < nbT; i++) mesh.tabTextureCoordinates[i] = new TexCoord2f(dis.readFloat(), dis.readFloat());
			}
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
					int nbTi = dis.readInt();
					for (int i = 0; i < nbTi; i++) face.addTextureCoordinateIndex(dis.readInt());
					group.addFace(face);
				}
				mesh.indexedGroups.add(group);
			}
			int nbA = dis.readInt();
			if (nbA > 0) mesh.appearanceInfo = new java.util.HashMap<>();
			for (int i = 0; i < nbA; i++) {
				String material = dis.readUTF();
				mesh.appearanceInfo.put(material, new RvAppearanceDescriptor(dis.readUTF(), bWithTexture, textureRoot, APPEARANCE_LINES));
			}
		} catch (IOException e) {
			Rvlog.logger.error(name + " : mesh not readable : " + e.getMessage());
			return null;
		}
		mesh.compile();
		return mesh;
	}

	@Nullable
	public static RvPrimIndexedMesh createPrimitiveFromFileBinary(File file, boolean bWithTexture, boolean bDoublePrecision, @Nullable Path textureRoot, String name) {
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return createPrimitiveFromFileBinary(dis, bWithTexture, bDoublePrecision, textureRoot, name);
		} catch (IOException e) {
			Rvlog.logger.error(file + " : " + e.getMessage());
			return null;
		}
	}
}

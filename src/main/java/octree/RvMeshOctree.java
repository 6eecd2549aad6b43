package octree;

import app.project.RvProject;

import deviation.RvDeviationMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.HashSet;
import java.util.function.Consumer;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;
import util.picking.RvPickPointInfo;
import util.pointcloud.RvUtilPointCloud;

/**
 * An octree of the triangles of a mesh, in the local system of the mesh: each triangle is stored
 * in the leaves its box touches, a leaf splitting when it holds too many of them, down to the
 * tiny size.
 */
public class RvMeshOctree implements IRvOctree {

	/** a leaf holding more triangles splits (while its children are not smaller than the tiny size) */
	public static int s_nbFacesMaxPerLeaf = 16;

	/** A triangle of the mesh, as a component of the octree. */
	public static class FaceOctreeComponent implements IRvOctreeComponent {
		private final int m_index;
		/** the rank of the polygon of the mesh the triangle comes from */
		private final int m_faceRank;
		private final Points.Point3d m_a, m_b, m_c;
		private final Vectors.Vector3d m_normal;
		private final RvBoundingBox m_bb;
		private final double m_area;
		/** the leaves that hold the triangle */
		private final Set<RvOctreeNode> m_nodes = new HashSet<>();

		FaceOctreeComponent(int index, int faceRank, Points.Point3d a, Points.Point3d b, Points.Point3d c) {
			m_index = index;
			m_faceRank = faceRank;
			m_a = a;
			m_b = b;
			m_c = c;
			Vectors.Vector3d ab = new Vectors.Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
			Vectors.Vector3d ac = new Vectors.Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
			m_normal = new Vectors.Vector3d();
			m_normal.cross(ab, ac);
			m_area = 0.5 * m_normal.length();
			if (m_area > 0) m_normal.normalize();
			m_bb = new RvBoundingBox();
			m_bb.add(a);
			m_bb.add(b);
			m_bb.add(c);
		}

		/** false for a degenerate triangle */
		public boolean isValid() { return m_area > 0; }

		public int getFaceRank() { return m_faceRank; }

		public double getArea() { return m_area; }

		public Vectors.Vector3d getNormal() { return m_normal; }

		@Override
		public RvBoundingBox getBoundingInfluence() { return m_bb; }

		@Override
		public String getName() { return "face " + m_index; }

		@Override
		public Set<RvOctreeNode> getModelOctreeNodes() { return m_nodes; }

		@Override
		public long id() { return m_index; }

		@Override
		public RvPickPointInfo.UserDataType getUserDataType() { return RvPickPointInfo.UserDataType.MESH_FACE; }

		/** the point of the triangle that the ray hits (Moller-Trumbore), with the normal of the triangle */
		@Override
		public @Nullable IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dir, double distanceMaxThreshold) {
			if (!isValid()) return null;
			double e1x = m_b.x - m_a.x, e1y = m_b.y - m_a.y, e1z = m_b.z - m_a.z;
			double e2x = m_c.x - m_a.x, e2y = m_c.y - m_a.y, e2z = m_c.z - m_a.z;
			double px = dir.y * e2z - dir.z * e2y, py = dir.z * e2x - dir.x * e2z, pz = dir.x * e2y - dir.y * e2x;
			double det = e1x * px + e1y * py + e1z * pz;
			if (Math.abs(det) < 1e-12) return null;
			double inv = 1 / det;
			double tx = eye.x - m_a.x, ty = eye.y - m_a.y, tz = eye.z - m_a.z;
			double u = (tx * px + ty * py + tz * pz) * inv;
			if (u < 0 || u > 1) return null;
			double qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
			double v = (dir.x * qx + dir.y * qy + dir.z * qz) * inv;
			if (v < 0 || u + v > 1) return null;
			double t = (e2x * qx + e2y * qy + e2z * qz) * inv;
			if (t < 0 || t * dir.length() > distanceMaxThreshold) return null;
			IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
			rec.set((float) (eye.x + t * dir.x), (float) (eye.y + t * dir.y), (float) (eye.z + t * dir.z), 0);
			rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked((float) m_normal.x, (float) m_normal.y, (float) m_normal.z, 10));
			return rec;
		}

		/** the point of the triangle closest to p */
		public Points.Point3d closestPoint(double x, double y, double z) {
			// Ericson, real-time collision detection: regions of the triangle
			double abx = m_b.x - m_a.x, aby = m_b.y - m_a.y, abz = m_b.z - m_a.z;
			double acx = m_c.x - m_a.x, acy = m_c.y - m_a.y, acz = m_c.z - m_a.z;
			double apx = x - m_a.x, apy = y - m_a.y, apz = z - m_a.z;
			double d1 = abx * apx + aby * apy + abz * apz, d2 = acx * apx + acy * apy + acz * apz;
			if (d1 <= 0 && d2 <= 0) return new Points.Point3d(m_a);
			double bpx = x - m_b.x, bpy = y - m_b.y, bpz = z - m_b.z;
			double d3 = abx * bpx + aby * bpy + abz * bpz, d4 = acx * bpx + acy * bpy + acz * bpz;
			if (d3 >= 0 && d4 <= d3) return new Points.Point3d(m_b);
			double vc = d1 * d4 - d3 * d2;
			if (vc <= 0 && d1 >= 0 && d3 <= 0) return lerp(m_a, abx, aby, abz, d1 / (d1 - d3));
			double cpx = x - m_c.x, cpy = y - m_c.y, cpz = z - m_c.z;
			double d5 = abx * cpx + aby * cpy + abz * cpz, d6 = acx * cpx + acy * cpy + acz * cpz;
			if (d6 >= 0 && d5 <= d6) return new Points.Point3d(m_c);
			double vb = d5 * d2 - d1 * d6;
			if (vb <= 0 && d2 >= 0 && d6 <= 0) return lerp(m_a, acx, acy, acz, d2 / (d2 - d6));
			double va = d3 * d6 - d5 * d4;
			if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
				double w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
				return lerp(m_b, m_c.x - m_b.x, m_c.y - m_b.y, m_c.z - m_b.z, w);
			}
			double denom = 1 / (va + vb + vc), v = vb * denom, w = vc * denom;
			return new Points.Point3d(m_a.x + abx * v + acx * w, m_a.y + aby * v + acy * w, m_a.z + abz * v + acz * w);
		}

		private static Points.Point3d lerp(Points.Point3d o, double dx, double dy, double dz, double t) {
			return new Points.Point3d(o.x + t * dx, o.y + t * dy, o.z + t * dz);
		}

		/**
		 * Registers random points of the triangle, one per voxel of surface, moved along the
		 * normal by the precision of the simulator.
		 */
		public void simulateToPointCloud(@NotNull RvPointCloudSimulator simulator, @Nullable Matrices.Mat4d matToData, int rgb) {
			double voxelSize = simulator.getVoxelSize();
			int nbPoints = voxelSize > 0 ? (int) (m_area / (voxelSize * voxelSize)) : 0;
			Random rand = simulator.getRandomGenerator();
			Vectors.Vector3d n = new Vectors.Vector3d(m_normal);
			if (matToData != null) {
				matToData.transform(n);
				n.normalize();
			}
			int normalPacked = RvNormalTool.normal2defaultNormalPacked((float) n.x, (float) n.y, (float) n.z, 10);
			for (int i = 0; i < nbPoints; i++) {
				double r1 = Math.sqrt(rand.nextDouble()), r2 = rand.nextDouble();
				double wa = 1 - r1, wb = r1 * (1 - r2), wc = r1 * r2;
				Points.Point3d p = new Points.Point3d(wa * m_a.x + wb * m_b.x + wc * m_c.x, wa * m_a.y + wb * m_b.y + wc * m_c.y,
						wa * m_a.z + wb * m_b.z + wc * m_c.z);
				if (matToData != null) matToData.transform(p);
				double jitter = (rand.nextDouble() - 0.5) * simulator.getCoordPrecision();
				IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
				rec.set((float) (p.x + jitter * n.x), (float) (p.y + jitter * n.y), (float) (p.z + jitter * n.z), rgb);
				rec.setNormalPacked(normalPacked);
				simulator.register(rec);
			}
		}
	}

	private final List<FaceOctreeComponent> m_faces = new ArrayList<>();
	/** the polygons of the mesh, in the order of its groups and faces */
	private final List<List<Points.Point3d>> m_polygons = new ArrayList<>();
	private final double m_tinySize;
	private RvOctreeNode m_root = null;
	private RvProject m_project = null;

	/** @param tinySize the smallest side of a node */
	public RvMeshOctree(@NotNull RvPrimIndexedMesh prim, float tinySize) {
		m_tinySize = tinySize;
		List<Points.Point3d> vertices = prim.tabVerticesLocal != null ? List.of(prim.tabVerticesLocal) : prim.verticesLocal;
		if (vertices == null || vertices.isEmpty() || prim.indexedGroups == null) return;
		for (RvIndexedGroup group : prim.indexedGroups) {
			if (group == null || group.faces == null) continue;
			for (RvIndexedFace face : group.faces) {
				List<Integer> idx = face.vertexIndices;
				List<Points.Point3d> polygon = new ArrayList<>(idx.size());
				idx.forEach(i -> polygon.add(vertices.get(i)));
				// polygons are fanned into triangles
				for (int i = 1; i + 1 < idx.size(); i++) {
					FaceOctreeComponent foc = new FaceOctreeComponent(m_faces.size(), m_polygons.size(), polygon.get(0), polygon.get(i), polygon.get(i + 1));
					if (foc.isValid()) m_faces.add(foc);
				}
				m_polygons.add(polygon);
			}
		}
		RvBoundingBox bb = new RvBoundingBox();
		m_faces.forEach(f -> bb.add(f.getBoundingInfluence()));
		if (!RvBoundingBox.isValid(bb)) return;
		setRoot(createNode(IRvOctree.getNormalizedBoundingBox(bb, m_tinySize)));
		m_faces.forEach(f -> insert(m_root, f, s_nbFacesMaxPerLeaf));
	}

	/** stores the face in the leaves under node that its box touches, splitting full leaves */
	private void insert(RvOctreeNode node, FaceOctreeComponent face, int nbFacesMax) {
		if (!node.getBoundingBox().intersects_raw(face.getBoundingInfluence())) return;
		if (node.isLeaf()) {
			node.addModel(face);
			face.m_nodes.add(node);
			if (node.nbModels() > nbFacesMax && node.getBoundingBox().lengthMax() / 2 >= m_tinySize) split(node, nbFacesMax);
			return;
		}
		for (byte i = 0; i < RvOctreeNode.NB_CHILDREN; i++)
			if (node.getChild(i) == null && node.getBoundingBoxOctreeOfChild(i).intersects_raw(face.getBoundingInfluence()))
				node.setChild(i, createNode(node.getBoundingBoxOctreeOfChild(i)));
		node.forAllChildren(child -> insert(child, face, nbFacesMax));
	}

	private void split(RvOctreeNode node, int nbFacesMax) {
		List<IRvOctreeComponent> faces = new ArrayList<>();
		node.forAllModels(faces::add);
		node.componentSet.clear();
		for (IRvOctreeComponent face : faces) ((FaceOctreeComponent) face).m_nodes.remove(node);
		for (byte i = 0; i < RvOctreeNode.NB_CHILDREN; i++) node.setChild(i, createNode(node.getBoundingBoxOctreeOfChild(i)));
		for (IRvOctreeComponent face : faces) node.forAllChildren(child -> insert(child, (FaceOctreeComponent) face, nbFacesMax));
		// children that got no face are dropped
		for (byte i = 0; i < RvOctreeNode.NB_CHILDREN; i++)
			if (!node.getChild(i).hasModels() && node.getChild(i).isLeaf()) node.setChild(i, null);
	}

	@Override
	public RvOctreeNode getRoot() { return m_root; }

	@Override
	public RvOctreeNode setRoot(RvOctreeNode root) {
		m_root = root;
		if (root != null) {
			root.setParent(null);
			root.setNodeLocalId((byte) 0);
			root.computeNodeID();
			root.propagateTheRootToAllNodes(this);
		}
		return root;
	}

	@Override
	public RvProject getProject() { return m_project; }

	@Override
	public void setProject(RvProject project) { m_project = project; }

	@Override
	public double getTinySize() { return m_tinySize; }

	@Override
	public RvOctreeNode createNode(RvBoundingBox boundingBox) {
		RvOctreeNode node = new RvOctreeNode(boundingBox);
		node.propagateTheRootToAllNodes(this);
		return node;
	}

	public int nbFaces() { return m_faces.size(); }

	public void forAllFaces(Consumer<FaceOctreeComponent> whatToDo) { m_faces.forEach(whatToDo); }

	/** the distance from the point of the local system to the mesh, negative behind the faces (inside) */
	public double distanceToSigned(float x, float y, float z) {
		if (m_root == null) return Double.POSITIVE_INFINITY;
		double[] best = { Double.POSITIVE_INFINITY, 1 };
		m_root.walkDescendants(node -> {
			if (boxDistance(node.getBoundingBox(), x, y, z) > best[0]) return false;
			node.forAllModels(comp -> {
				FaceOctreeComponent face = (FaceOctreeComponent) comp;
				Points.Point3d q = face.closestPoint(x, y, z);
				double dx = x - q.x, dy = y - q.y, dz = z - q.z;
				double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (d < best[0]) {
					best[0] = d;
					Vectors.Vector3d n = face.getNormal();
					best[1] = (dx * n.x + dy * n.y + dz * n.z) < 0 ? -1 : 1;
				}
			});
			return true;
		});
		return best[0] * best[1];
	}

	private static double boxDistance(RvBoundingBox bb, double x, double y, double z) {
		Points.Point3d min = bb.min(), max = bb.max();
		double dx = Math.max(0, Math.max(min.x - x, x - max.x));
		double dy = Math.max(0, Math.max(min.y - y, y - max.y));
		double dz = Math.max(0, Math.max(min.z - z, z - max.z));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Compares each polygon of the mesh with the point cloud: its rectangle (origin its first
	 * vertex, first axis its first edge) is cut in cells of voxelDim, and each cell inside the
	 * polygon takes the signed distance, along the normal, of the nearest point projecting in it.
	 * 
	 * @param mtxMeshToData from the local system of the mesh to the data system of project
	 * @return the counts of the cells under the tolerance ("nbVoxelsUnderTolerance"), beyond the
	 *         limit ("nbVoxelsOuterLimit": no point within it) and in between ("nbVoxelsDeviants"),
	 *         and the map of each polygon by rank ("deviationMaps"); null when the task is cancelled
	 */
	public @Nullable RvConfigurationManager doDeviationAnalysis(@Nullable Matrices.Mat4d mtxMeshToData, RvProject project, RvSpatialIndexingHelper helper,
			double voxelDim, double deviationTolerance, double deviationLimit, @Nullable RvTask task, double progressRange) {
		int nbUnder = 0, nbOuter = 0, nbDeviants = 0;
		Map<Integer, RvDeviationMap> maps = new HashMap<>();
		float progressAtStart = task != null ? task.getPercent() : 0f;
		for (int rank = 0; rank < m_polygons.size() && voxelDim > 0; rank++) {
			if (task != null && task.isCancelled()) return null;
			List<Points.Point3d> polygon = new ArrayList<>();
			for (Points.Point3d p : m_polygons.get(rank)) {
				Points.Point3d q = new Points.Point3d(p);
				if (mtxMeshToData != null) mtxMeshToData.transform(q);
				polygon.add(q);
			}
			if (polygon.size() < 3) continue;
			Points.Point3d o = polygon.get(0);
			Vectors.Vector3d u = new Vectors.Vector3d(), v = new Vectors.Vector3d(), n = new Vectors.Vector3d();
			u.sub(polygon.get(1), o);
			for (int i = 0; i < polygon.size(); i++) {
				Points.Point3d a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
				n.x += (a.y - b.y) * (a.z + b.z);
				n.y += (a.z - b.z) * (a.x + b.x);
				n.z += (a.x - b.x) * (a.y + b.y);
			}
			if (u.length() == 0 || n.length() == 0) continue;
			u.normalize();
			n.normalize();
			v.cross(n, u);
			double[][] uv = new double[polygon.size()][2];
			double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE, vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
			RvBoundingBox bb = new RvBoundingBox();
			for (int i = 0; i < polygon.size(); i++) {
				Vectors.Vector3d d = new Vectors.Vector3d();
				d.sub(polygon.get(i), o);
				uv[i][0] = d.dot(u);
				uv[i][1] = d.dot(v);
				umin = Math.min(umin, uv[i][0]);
				umax = Math.max(umax, uv[i][0]);
				vmin = Math.min(vmin, uv[i][1]);
				vmax = Math.max(vmax, uv[i][1]);
				bb.add(polygon.get(i));
			}
			int width = Math.max(1, (int) Math.ceil((umax - umin) / voxelDim)), height = Math.max(1, (int) Math.ceil((vmax - vmin) / voxelDim));
			float[][] deviations = new float[width][height];
			for (float[] col : deviations) java.util.Arrays.fill(col, Float.NaN);
			List<IRvSpatialIndexingRecord> points = RvUtilPointCloud.getNeighborPoints_Adaptive(bb.center(), project,
					bb.getBoundingRadius() + deviationLimit, null, List.of(helper), null, false, 0, IRvSpatialIndexingRecord.Coord3D::new, null, voxelDim, 1);
			for (IRvSpatialIndexingRecord rec : points) {
				double dx = rec.getXD() - o.x, dy = rec.getYD() - o.y, dz = rec.getZD() - o.z;
				double dn = dx * n.x + dy * n.y + dz * n.z;
				if (Math.abs(dn) > deviationLimit) continue;
				int ix = (int) Math.floor((dx * u.x + dy * u.y + dz * u.z - umin) / voxelDim), iy = (int) Math.floor((dx * v.x + dy * v.y + dz * v.z - vmin) / voxelDim);
				if (ix < 0 || iy < 0 || ix >= width || iy >= height) continue;
				if (Float.isNaN(deviations[ix][iy]) || Math.abs(dn) < Math.abs(deviations[ix][iy])) deviations[ix][iy] = (float) dn;
			}
			RvDeviationMap map = new RvDeviationMap(width, height);
			for (int ix = 0; ix < width; ix++)
				for (int iy = 0; iy < height; iy++) {
					if (!insidePolygon(uv, umin + (ix + 0.5) * voxelDim, vmin + (iy + 0.5) * voxelDim)) continue;
					float d = deviations[ix][iy];
					map.setDeviation(ix, iy, d);
					if (Float.isNaN(d)) nbOuter++;
					else if (Math.abs(d) <= deviationTolerance) nbUnder++;
					else nbDeviants++;
				}
			maps.put(rank, map);
			if (task != null) task.setPercent((float) (progressAtStart + progressRange * (rank + 1) / m_polygons.size()));
		}
		RvConfigurationManager result = new RvConfigurationManager();
		result.setConfigurationItem("nbVoxelsUnderTolerance", nbUnder);
		result.setConfigurationItem("nbVoxelsOuterLimit", nbOuter);
		result.setConfigurationItem("nbVoxelsDeviants", nbDeviants);
		result.setConfigurationItem("deviationMaps", maps);
		return result;
	}

	/** even-odd rule */
	private static boolean insidePolygon(double[][] uv, double x, double y) {
		boolean inside = false;
		for (int i = 0, j = uv.length - 1; i < uv.length; j = i++)
			if ((uv[i][1] > y) != (uv[j][1] > y) && x < (uv[j][0] - uv[i][0]) * (y - uv[i][1]) / (uv[j][1] - uv[i][1]) + uv[i][0]) inside = !inside;
		return inside;
	}

	/**
	 * Splits the leaves down to the tiny size: each leaf then is a voxel of the surface.
	 * 
	 * @return the number of voxels holding faces
	 */
	public int voxelize() {
		if (m_root == null) return 0;
		List<RvOctreeNode> leaves = new ArrayList<>();
		m_root.forAllNodesRecursiveIncludingMe(n -> {
			if (n.isLeaf()) leaves.add(n);
		});
		for (RvOctreeNode leaf : leaves)
			if (leaf.hasModels() && leaf.getBoundingBox().lengthMax() / 2 >= m_tinySize) split(leaf, 0);
		int[] count = { 0 };
		m_root.forAllNodesRecursiveIncludingMe(n -> {
			if (n.isLeaf() && n.hasModels()) count[0]++;
		});
		return count[0];
	}
}

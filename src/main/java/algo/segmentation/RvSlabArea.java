package algo.segmentation;

import app.project.RvProject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rv3D.Nullable;

import tuples.Points;
import tuples.Points.Point2i;
import tuples.Points.Point3d;

import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.model.primitives.RvPrimIndexedMesh;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * A square area of (2h + 1) x (2h + 1) slabs of a plane's local system, the areas tiling the
 * plane: area (ax, ay) holds the slabs of indices ax * (2h + 1) - h to ax * (2h + 1) + h on X,
 * and likewise on Y. Processing it reads the points of the cloud near the plane in the area,
 * marks the slabs that hold some, and keeps those joined (by their sides) to its pivot slabs:
 * the slab of the seed, or those where the form of a neighbouring area reached its border.
 */
public class RvSlabArea
{
	private final short m_areaIx;
	private final short m_areaIy;
	private final short m_halfNbSlabs;
	private final float m_slabSize;
	private final float m_halfThickness;
	/** Growth of the tolerance to the plane with the distance to its origin */
	private final float m_scaleZ;
	private final RvCartesianSystem m_cartesian;

	private Point3d m_pivot = null;
	private final List<Point2i> m_pivotSlabIndices = new ArrayList<>();
	private final Map<Long, RvSlab2D_Boolean> m_slabs = new HashMap<>();
	private List<RvSlab2D_Boolean> m_retainedSlabForm = null;
	private boolean m_bProcessed = false;

	public RvSlabArea(short areaIx, short areaIy, short halfNbSlabsPerAxis, float slabSize, float halfThickness, float scaleZ, RvCartesianSystem cartesian)
	{
		m_areaIx = areaIx;
		m_areaIy = areaIy;
		m_halfNbSlabs = halfNbSlabsPerAxis;
		m_slabSize = slabSize;
		m_halfThickness = halfThickness;
		m_scaleZ = scaleZ;
		m_cartesian = cartesian;
	}

	private int nbSlabsPerAxis() { return 2 * m_halfNbSlabs + 1; }

	private int minSlabX() { return m_areaIx * nbSlabsPerAxis() - m_halfNbSlabs; }

	private int minSlabY() { return m_areaIy * nbSlabsPerAxis() - m_halfNbSlabs; }

	private boolean holdsSlab(int ix, int iy)
	{
		return ix >= minSlabX() && ix < minSlabX() + nbSlabsPerAxis() && iy >= minSlabY() && iy < minSlabY() + nbSlabsPerAxis();
	}

	private static long slabKey(int ix, int iy)
	{
		return ((long) ix << 32) ^ (iy & 0xffffffffL);
	}

	/** The area of the slab, as indices */
	private static int areaIndex(int slabIndex, int nbSlabsPerAxis, int halfNbSlabs)
	{
		return Math.floorDiv(slabIndex + halfNbSlabs, nbSlabsPerAxis);
	}

	public void setPivot(Point3d pivot) { m_pivot = pivot != null ? new Point3d(pivot) : null; }

	public Point3d getPivot() { return m_pivot; }

	/** The slabs (global indices) from which the form of the area grows */
	public List<Point2i> getPivotSlabIndices() { return m_pivotSlabIndices; }

	public boolean isProcessed() { return m_bProcessed; }

	/** The slab of these global indices, null if it is not in the area or holds no point */
	@Nullable
	public RvSlab2D_Boolean getSlab(short ix, short iy)
	{
		return m_slabs.get(slabKey(ix, iy));
	}

	/**
	 * Reads the points of the area within the tolerance of the plane (the half thickness, plus
	 * scaleZ per meter from the plane's origin), marks their slabs, then keeps the slabs joined to
	 * the pivot slabs (the pivot's own slab for the seed area).
	 *
	 * @return whether the area could be read
	 */
	public boolean processMe(List<RvSpatialIndexingHelper> spatialIndexingHelpers, RvProject refProject, int searchPointsNbAncestorsFromLeaf,
			List<RegionContainer> excludedVolumes, boolean bFilteredWithMask, int mask)
	{
		m_bProcessed = true;
		if (m_pivotSlabIndices.isEmpty() && m_pivot != null)
		{
			short[] ind = RvSlab2D_Boolean.getSlabIndex(m_pivot.x, m_pivot.y, m_pivot.z, m_cartesian, m_slabSize);
			m_pivotSlabIndices.add(new Point2i(ind[0], ind[1]));
		}
		if (m_pivotSlabIndices.isEmpty() || spatialIndexingHelpers == null)
			return false;

		double side = nbSlabsPerAxis() * (double) m_slabSize;
		double cu = minSlabX() * (double) m_slabSize + side / 2, cv = minSlabY() * (double) m_slabSize + side / 2;
		Point3d center = m_cartesian.localToGlobal(cu, cv, 0);
		double radius = side * Math.sqrt(0.5) + m_halfThickness;
		List<IRvSpatialIndexingRecord> records = RvUtilPointCloud.getNeighborPoints_Adaptive(center, refProject, radius, null, spatialIndexingHelpers,
				excludedVolumes, bFilteredWithMask, mask, IRvSpatialIndexingRecord.Coord3D::new, null, m_slabSize / RvSlab2D_Boolean.MOSAIQ,
				searchPointsNbAncestorsFromLeaf + 1);
		if (records == null)
			return false;

		m_slabs.clear();
		for (IRvSpatialIndexingRecord rec : records)
		{
			double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			double u = m_cartesian.getLocalX(x, y, z), v = m_cartesian.getLocalY(x, y, z), w = m_cartesian.getLocalZ(x, y, z);
			if (Math.abs(w) > m_halfThickness + m_scaleZ * Math.hypot(u, v))
				continue;
			int ix = (int) Math.floor(u / m_slabSize), iy = (int) Math.floor(v / m_slabSize);
			if (!holdsSlab(ix, iy))
				continue;
			m_slabs.computeIfAbsent(slabKey(ix, iy), k -> new RvSlab2D_Boolean((short) ix, (short) iy)).addPoint(u, v, m_slabSize);
		}

		// The slabs joined by their sides to the pivot slabs
		m_retainedSlabForm = new ArrayList<>();
		Map<Long, Boolean> visited = new HashMap<>();
		ArrayDeque<RvSlab2D_Boolean> queue = new ArrayDeque<>();
		for (Point2i p : m_pivotSlabIndices)
		{
			RvSlab2D_Boolean slab = m_slabs.get(slabKey(p.x, p.y));
			if (slab != null && visited.put(slabKey(p.x, p.y), true) == null)
				queue.add(slab);
		}
		int[][] sides = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		while (!queue.isEmpty())
		{
			RvSlab2D_Boolean slab = queue.poll();
			m_retainedSlabForm.add(slab);
			for (int[] d : sides)
			{
				long k = slabKey(slab.ix + d[0], slab.iy + d[1]);
				RvSlab2D_Boolean next = m_slabs.get(k);
				if (next != null && visited.put(k, true) == null)
					queue.add(next);
			}
		}
		return true;
	}

	/** The slabs kept by the processing, null before it */
	public List<RvSlab2D_Boolean> getRetainedSlabForm() { return m_retainedSlabForm; }

	/** The box of the kept slabs in slab indices, each slab from (ix, iy) to (ix + 1, iy + 1) */
	public RvBoundingBox2D getRetainedSlabFormBB()
	{
		RvBoundingBox2D bb = new RvBoundingBox2D();
		if (m_retainedSlabForm != null)
		{
			for (RvSlab2D_Boolean slab : m_retainedSlabForm)
			{
				bb.add(slab.ix, slab.iy);
				bb.add(slab.ix + 1, slab.iy + 1);
			}
		}
		return bb;
	}

	/**
	 * For each kept slab on the border of the area, the slab across the border becomes a pivot
	 * slab of the neighbouring area, which is added to the areas (key "ix#iy") when missing. Areas
	 * already processed are left as they are.
	 */
	public void inflateSearchAreas(Map<String, RvSlabArea> searchAreaManager)
	{
		if (m_retainedSlabForm == null)
			return;
		int[][] sides = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		for (RvSlab2D_Boolean slab : m_retainedSlabForm)
		{
			for (int[] d : sides)
			{
				int nx = slab.ix + d[0], ny = slab.iy + d[1];
				if (holdsSlab(nx, ny))
					continue;
				short ax = (short) areaIndex(nx, nbSlabsPerAxis(), m_halfNbSlabs), ay = (short) areaIndex(ny, nbSlabsPerAxis(), m_halfNbSlabs);
				String key = ax + "#" + ay;
				RvSlabArea area = searchAreaManager.get(key);
				if (area == null)
				{
					area = new RvSlabArea(ax, ay, m_halfNbSlabs, m_slabSize, m_halfThickness, m_scaleZ, m_cartesian);
					searchAreaManager.put(key, area);
				}
				if (!area.m_bProcessed)
					area.m_pivotSlabIndices.add(new Point2i(nx, ny));
			}
		}
	}

	/** The kept slabs as squares of the plane, in the global system */
	public RvPrimIndexedMesh getPrimitive()
	{
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		if (m_retainedSlabForm == null)
			return prim;
		for (RvSlab2D_Boolean slab : m_retainedSlabForm)
		{
			int[] face = new int[4];
			int[][] corners = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
			for (int i = 0; i < 4; i++)
			{
				Points.Point3d P = m_cartesian.localToGlobal((slab.ix + corners[i][0]) * (double) m_slabSize, (slab.iy + corners[i][1]) * (double) m_slabSize, 0);
				face[i] = prim.addVertex(P.x, P.y, P.z);
			}
			prim.addFace(face);
		}
		return prim;
	}
}

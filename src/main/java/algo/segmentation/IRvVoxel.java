package algo.segmentation;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;

import util.indexation.IRvSpatialIndexingRecord;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

import lorranix.RegionContainer;

/**
 * A cubic cell of a voxel grid: the space is cut in cells of a given size aligned on the origin,
 * cell (i, j, k) spanning [i * size, (i + 1) * size) on X and likewise on Y and Z. A cell is known
 * by its key "i_j_k" and holds the points that fall in it.
 */
public interface IRvVoxel
{
	/**
	 * The outward normals of the six faces of a cell, in the order of the siblings' keys: +X, -X,
	 * +Y, -Y, +Z, -Z.
	 */
	public static final Vector3f[] canonicalAxisSystem = {
			new Vector3f(1, 0, 0), new Vector3f(-1, 0, 0),
			new Vector3f(0, 1, 0), new Vector3f(0, -1, 0),
			new Vector3f(0, 0, 1), new Vector3f(0, 0, -1) };

	/** The key of the cell of these indices */
	public static String getCellKey(int ix, int iy, int iz)
	{
		return ix + "_" + iy + "_" + iz;
	}

	/** The indices of the cell holding the point */
	public static int[] getCellPivotIndicesContainingPoint(double x, double y, double z, double size)
	{
		return new int[] { (int) Math.floor(x / size), (int) Math.floor(y / size), (int) Math.floor(z / size) };
	}

	/** The key of the cell holding the point */
	public static String getCellKeyContainingPoint(double x, double y, double z, double size)
	{
		int[] ind = getCellPivotIndicesContainingPoint(x, y, z, size);
		return getCellKey(ind[0], ind[1], ind[2]);
	}

	/** The lowest corner of the cell holding the point */
	public static double[] getCellPivotContainingPoint(double x, double y, double z, double size)
	{
		int[] ind = getCellPivotIndicesContainingPoint(x, y, z, size);
		return new double[] { ind[0] * size, ind[1] * size, ind[2] * size };
	}

	/**
	 * A new empty cell of this lowest corner and size. The grids' classes (100 for point cells,
	 * 120 for deviation cells) share one kind of cell; they differ by the user data they set.
	 */
	public static IRvVoxel createInstance(int voxelClassId, double[] pivot, double size)
	{
		return new RvVoxel(pivot, size);
	}

	/**
	 * An item showing the cells that hold points: a mesh of their faces that no sibling hides, in
	 * the grid's project.
	 */
	public static RvDEItem getRepresentation(RvVoxelGrid grid, Map<String, IRvVoxel> cells)
	{
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.indexedGroups = new ArrayList<>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);
		prim.tabNormalsLocal = canonicalAxisSystem;
		List<Point3d> vertices = new ArrayList<>();
		for (IRvVoxel cell : cells.values())
		{
			if (cell != null && cell.hasPoints())
				cell.addMyGeometryToPrimIndexedMesh(group, vertices, null, true, null, grid);
		}
		if (vertices.isEmpty())
			return null;
		prim.tabVerticesLocal = vertices.toArray(new Point3d[0]);
		return prim.createDEItem(true, RvAppState.getCurrent(), grid.getProject(), true, false);
	}

	/** The key of the cell */
	public String getId();

	public int[] getPivotIndices();

	public Point3d getCenter();

	public double getCenterX();

	public double getCenterY();

	public double getCenterZ();

	public void addPoint(IRvSpatialIndexingRecord record);

	/** The points of the cell, null if none */
	public List<IRvSpatialIndexingRecord> getPoints();

	public boolean hasPoints();

	public int nbPointsInside();

	/**
	 * The points of the cell inside one of the inside volumes and none of the outside ones, one
	 * every granularity points.
	 */
	public List<IRvSpatialIndexingRecord> getPointsInsideVolume(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes,
			int granularity, IRvProject project);

	/** The connected form the cell belongs to, 0 if none */
	public int getFormId();

	public void setFormId(int formId);

	public Object getUserData();

	public void setUserData(Object userData);

	/** The face neighbours holding points, by key 0 to 5: +X, -X, +Y, -Y, +Z, -Z */
	public void setCompiledSiblings(Map<Integer, IRvVoxel> siblings);

	/**
	 * Adds the faces of the cell (those without sibling when bOnlyOuterFaces) to the group: their
	 * corners are appended to the vertices, moved by the matrix if any, and each face takes the
	 * normal of canonicalAxisSystem and the material if any.
	 */
	public void addMyGeometryToPrimIndexedMesh(RvIndexedGroup group, List<Point3d> vertices, String materialName, boolean bOnlyOuterFaces,
			Mat4d matFromDataToInner, RvVoxelGrid grid);
}

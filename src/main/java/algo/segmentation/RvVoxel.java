/*
 * Models one cell of a voxel grid, given by its lowest corner and edge length; the constructor
 * turns these into integer grid indices and a string key built from them. Points are collected
 * into a list that is created on first use, then filtered against lists of inside and outside
 * volumes. A form id, user data and a map of neighbours keyed by face are set from outside. Mesh
 * output appends one quad per face, skipping faces that have a neighbour when only outer faces are
 * asked for.
 */
package algo.segmentation;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import util.indexation.IRvSpatialIndexingRecord;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;

import lorranix.RegionContainer;

/**
 * The cell of a voxel grid: its lowest corner and size, its points and its labels.
 */
public class RvVoxel implements IRvVoxel
{
	/** The corners of each face, as offsets (0 or 1) along X, Y, Z, counterclockwise seen from outside */
	private static final int[][][] FACE_CORNERS = {
			{ { 1, 0, 0 }, { 1, 1, 0 }, { 1, 1, 1 }, { 1, 0, 1 } },
			{ { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 1 }, { 0, 1, 0 } },
			{ { 0, 1, 0 }, { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 } },
			{ { 0, 0, 0 }, { 1, 0, 0 }, { 1, 0, 1 }, { 0, 0, 1 } },
			{ { 0, 0, 1 }, { 1, 0, 1 }, { 1, 1, 1 }, { 0, 1, 1 } },
			{ { 0, 0, 0 }, { 0, 1, 0 }, { 1, 1, 0 }, { 1, 0, 0 } } };

	private final double[] m_pivot;
	private final double m_size;
	private final int[] m_pivotIndices;
	private final String m_id;
	/**
	 * Stays null until the first addPoint, so getPoints returns null for a cell that never
	 * received a point.
	 */
	private List<IRvSpatialIndexingRecord> m_points = null;
	private int m_formId = 0;
	private Object m_userData = null;
	/**
	 * Keyed by face number 0 to 5, in the order of FACE_CORNERS; null until setCompiledSiblings.
	 */
	private Map<Integer, IRvVoxel> m_siblings = null;

	public RvVoxel(double[] pivot, double size)
	{
		// The array is cloned so that later changes to the caller's array cannot move the cell.
		m_pivot = pivot.clone();
		m_size = size;
		// The pivot is a corner: its centre gives the indices without rounding trouble
		m_pivotIndices = IRvVoxel.getCellPivotIndicesContainingPoint(pivot[0] + size / 2, pivot[1] + size / 2, pivot[2] + size / 2, size);
		// Cells with the same pivot indices get equal ids.
		m_id = IRvVoxel.getCellKey(m_pivotIndices[0], m_pivotIndices[1], m_pivotIndices[2]);
	}

	@Override public String getId() { return m_id; }

	/**
	 * A copy is returned so callers cannot change the cell's indices.
	 */
	@Override public int[] getPivotIndices() { return m_pivotIndices.clone(); }

	@Override public Point3d getCenter() { return new Point3d(getCenterX(), getCenterY(), getCenterZ()); }

	@Override public double getCenterX() { return m_pivot[0] + 0.5 * m_size; }

	@Override public double getCenterY() { return m_pivot[1] + 0.5 * m_size; }

	@Override public double getCenterZ() { return m_pivot[2] + 0.5 * m_size; }

	@Override
	public void addPoint(IRvSpatialIndexingRecord record)
	{
		if (m_points == null)
			m_points = new ArrayList<>();
		m_points.add(record);
	}

	@Override public List<IRvSpatialIndexingRecord> getPoints() { return m_points; }

	@Override public boolean hasPoints() { return m_points != null && !m_points.isEmpty(); }

	@Override public int nbPointsInside() { return m_points == null ? 0 : m_points.size(); }

	@Override
	public List<IRvSpatialIndexingRecord> getPointsInsideVolume(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes,
			int granularity, IRvProject project)
	{
		List<IRvSpatialIndexingRecord> result = new ArrayList<>();
		if (m_points == null)
			return result;
		// A granularity of zero or less is treated as 1; with 3, only points 0, 3, 6 and so on are
		// tested.
		int step = Math.max(1, granularity);
		for (int i = 0; i < m_points.size(); i += step)
		{
			IRvSpatialIndexingRecord rec = m_points.get(i);
			// A point is kept when it lies in at least one inside volume and, if an outside list
			// is given, in none of its volumes; a null inside list yields an empty result.
			if (isIn(rec, insideTheseVolumes, project) && (outsideTheseVolumes == null || !isIn(rec, outsideTheseVolumes, project)))
				result.add(rec);
		}
		return result;
	}

	private static boolean isIn(IRvSpatialIndexingRecord rec, List<RegionContainer> volumes, IRvProject project)
	{
		if (volumes == null)
			return false;
		for (RegionContainer cont : volumes)
		{
			if (cont.contains(rec.getXD(), rec.getYD(), rec.getZD(), project))
				return true;
		}
		return false;
	}

	@Override public int getFormId() { return m_formId; }

	@Override public void setFormId(int formId) { m_formId = formId; }

	@Override public Object getUserData() { return m_userData; }

	@Override public void setUserData(Object userData) { m_userData = userData; }

	@Override public void setCompiledSiblings(Map<Integer, IRvVoxel> siblings) { m_siblings = siblings; }

	@Override
	public void addMyGeometryToPrimIndexedMesh(RvIndexedGroup group, List<Point3d> vertices, String materialName, boolean bOnlyOuterFaces,
			Mat4d matFromDataToInner, RvVoxelGrid grid)
	{
		for (int f = 0; f < 6; f++)
		{
			// A face is skipped only when outer faces are requested and a neighbour is recorded
			// for that face number.
			if (bOnlyOuterFaces && m_siblings != null && m_siblings.get(f) != null)
				continue;
			RvIndexedFace face = new RvIndexedFace();
			for (int[] c : FACE_CORNERS[f])
			{
				// Corner is pivot plus offset times size: a pivot of (2, 4, 6), size 0.5 and
				// offset {1, 0, 1} give (2.5, 4, 6.5).
				Point3d P = new Point3d(m_pivot[0] + c[0] * m_size, m_pivot[1] + c[1] * m_size, m_pivot[2] + c[2] * m_size);
				if (matFromDataToInner != null)
					matFromDataToInner.transform(P);
				// Each face appends four new vertices, so corners are not shared between faces; an
				// index is the list size before the add, and the normal index is the face number.
				face.addVertexIndex(vertices.size());
				face.addNormalIndex(f);
				vertices.add(P);
			}
			face.material = materialName;
			group.addFace(face);
		}
	}
}

package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Tuple3f;

import settings.RvAlgoSettings;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;

/**
 * A planar polygon (its vertices in order) with its plane: distances, containment and box tests.
 * The polygon is the surface it bounds, or only its contour when bContourOnly is set.
 */
public class RvAlgoPolygonParameters implements IRvPolygonCalculator
{
	protected final List<Point3d> m_vertices = new ArrayList<>();
	protected final boolean m_bContourOnly;
	/** Unit normal, null if the polygon is degenerate */
	protected final Vector3d m_normal;
	/** Unit axes of the plane */
	protected Vector3d m_axisU, m_axisV;
	/** The vertices in the plane's axes, from the first vertex */
	protected final List<Point2d> m_vertices2D = new ArrayList<>();

	public RvAlgoPolygonParameters(List<? extends Tuple3f> vertices, boolean bContourOnly)
	{
		m_bContourOnly = bContourOnly;
		if (vertices != null)
			for (Tuple3f P : vertices)
				m_vertices.add(new Point3d(P.x, P.y, P.z));
		m_normal = RvAlgoPolygon.normaleAuPolygone(m_vertices);
		if (m_normal == null)
			return;
		m_axisU = new Vector3d();
		// First axis along the first edge that is not too short
		for (int i = 1; i < m_vertices.size() && m_axisU.length() < RvAlgoSettings.EPSILON; i++)
			m_axisU.sub(m_vertices.get(i), m_vertices.get(0));
		m_axisU.normalize();
		m_axisV = new Vector3d();
		m_axisV.cross(m_normal, m_axisU);
		for (Point3d P : m_vertices)
			m_vertices2D.add(toPlane(P.x, P.y, P.z));
	}

	@Override
	public boolean isValid()
	{
		return m_normal != null && m_vertices.size() >= 3;
	}

	private Point2d toPlane(double x, double y, double z)
	{
		Point3d O = m_vertices.get(0);
		double dx = x - O.x, dy = y - O.y, dz = z - O.z;
		return new Point2d(dx * m_axisU.x + dy * m_axisU.y + dz * m_axisU.z, dx * m_axisV.x + dy * m_axisV.y + dz * m_axisV.z);
	}

	/** Signed distance from the point to the plane, along the normal */
	private double height(double x, double y, double z)
	{
		Point3d O = m_vertices.get(0);
		return (x - O.x) * m_normal.x + (y - O.y) * m_normal.y + (z - O.z) * m_normal.z;
	}

	/** Whether the projection of the point on the plane falls in the polygon (even-odd rule) */
	private boolean projectionInside(double x, double y, double z)
	{
		Point2d p = toPlane(x, y, z);
		boolean inside = false;
		for (int i = 0, j = m_vertices2D.size() - 1; i < m_vertices2D.size(); j = i++)
		{
			Point2d a = m_vertices2D.get(i), b = m_vertices2D.get(j);
			if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
				inside = !inside;
		}
		return inside;
	}

	private double distanceToContour(double x, double y, double z)
	{
		double dmin = Double.POSITIVE_INFINITY;
		int n = m_vertices.size();
		for (int i = 0; i < n; i++)
		{
			Point3d a = m_vertices.get(i), b = m_vertices.get((i + 1) % n);
			double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
			double apx = x - a.x, apy = y - a.y, apz = z - a.z;
			double len2 = abx * abx + aby * aby + abz * abz;
			double t = len2 > 0 ? Math.max(0, Math.min(1, (apx * abx + apy * aby + apz * abz) / len2)) : 0;
			double dx = apx - t * abx, dy = apy - t * aby, dz = apz - t * abz;
			dmin = Math.min(dmin, Math.sqrt(dx * dx + dy * dy + dz * dz));
		}
		return dmin;
	}

	/** Distance to the surface of the polygon (its contour if so built); infinite if not valid */
	@Override
	public double distanceTo(double x, double y, double z)
	{
		if (!isValid())
			return Double.POSITIVE_INFINITY;
		if (!m_bContourOnly && projectionInside(x, y, z))
			return Math.abs(height(x, y, z));
		return distanceToContour(x, y, z);
	}

	/** Whether the point lies within the tolerance of the polygon */
	public boolean contains(double x, double y, double z, double tolerance)
	{
		return distanceTo(x, y, z) <= tolerance;
	}

	/**
	 * Whether the polygon meets the box: its contour crosses the box, or an edge of the box crosses
	 * its surface.
	 */
	@Override
	public boolean intersectsBoundingBox(RvBoundingBox BB)
	{
		if (!isValid() || !RvBoundingBox.isValid(BB))
			return false;
		if (BB.intersects_raw(m_vertices, true))
			return true;
		if (m_bContourOnly)
			return false;
		Point3f[] corners = BB.getCorners(false);
		// Corners are indexed 4 * dimX + 2 * dimY + dimZ: an edge joins two indices one bit apart
		for (int i = 0; i < 8; i++)
		{
			for (int bit = 1; bit < 8; bit <<= 1)
			{
				int j = i | bit;
				if (j == i)
					continue;
				double hi = height(corners[i].x, corners[i].y, corners[i].z);
				double hj = height(corners[j].x, corners[j].y, corners[j].z);
				if ((hi > 0) == (hj > 0) || hi == hj)
					continue;
				double t = hi / (hi - hj);
				double x = corners[i].x + t * (corners[j].x - corners[i].x);
				double y = corners[i].y + t * (corners[j].y - corners[i].y);
				double z = corners[i].z + t * (corners[j].z - corners[i].z);
				if (projectionInside(x, y, z))
					return true;
			}
		}
		return false;
	}
}

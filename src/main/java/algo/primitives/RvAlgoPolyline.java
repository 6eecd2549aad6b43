package algo.primitives;

import java.util.List;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.geom.RvCartesianSystem;

/**
 * Computations on polylines given as lists of vertices.
 */
public class RvAlgoPolyline
{
	/** The axis-aligned box of the vertices, invalid for none */
	public static RvBoundingBox getBoundingBox(List<?> polyline)
	{
		return polyline == null ? new RvBoundingBox() : new RvBoundingBox(polyline);
	}

	/** The box of the vertices oriented along the cartesian system */
	public static RvBoundingBox getCartesianBoundingBox(List<?> polyline, RvCartesianSystem cartesian)
	{
		RvBoundingBox bb = new RvBoundingBox(cartesian);
		if (polyline != null)
			bb.add(polyline);
		return bb;
	}

	/**
	 * The point of the polyline that the ray from the eye along dir meets within the tolerance: its
	 * single vertex, or the nearest point of a segment; the first such point along the ray, null if
	 * the ray passes farther than the tolerance.
	 */
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(List<Point3d> polyline, Point3d eye, Vector3d dir, double tolerance)
	{
		if (polyline == null || polyline.isEmpty())
			return null;
		Vector3d u = new Vector3d(dir);
		if (u.length() == 0)
			return null;
		u.normalize();
		double[] best = null;
		int n = Math.max(1, polyline.size() - 1);
		for (int i = 0; i < n; i++)
		{
			Point3d A = polyline.get(i);
			Point3d B = polyline.get(Math.min(i + 1, polyline.size() - 1));
			double[] hit = closestRaySegment(eye, u, A, B);
			if (hit[4] <= tolerance && (best == null || hit[3] < best[3]))
				best = hit;
		}
		if (best == null)
			return null;
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
		rec.setCoord(best[0], best[1], best[2]);
		return rec;
	}

	/**
	 * The ray (eye + s u, s >= 0) against the segment AB: the nearest point of the segment (x, y, z),
	 * its ray parameter s and the distance between the two.
	 */
	private static double[] closestRaySegment(Point3d eye, Vector3d u, Point3d A, Point3d B)
	{
		double vx = B.x - A.x, vy = B.y - A.y, vz = B.z - A.z;
		double wx = eye.x - A.x, wy = eye.y - A.y, wz = eye.z - A.z;
		double b = u.x * vx + u.y * vy + u.z * vz;
		double c = vx * vx + vy * vy + vz * vz;
		double d = u.x * wx + u.y * wy + u.z * wz;
		double e = vx * wx + vy * wy + vz * wz;
		double denom = c - b * b;
		// Closest parameters of the two lines, then clamped to the ray and the segment
		double s = denom > 1e-12 ? (b * e - c * d) / denom : 0;
		s = Math.max(0, s);
		double t = c > 0 ? Math.max(0, Math.min(1, (e + b * s) / c)) : 0;
		s = Math.max(0, b * t - d);
		double dx = wx + s * u.x - t * vx, dy = wy + s * u.y - t * vy, dz = wz + s * u.z - t * vz;
		return new double[] { A.x + t * vx, A.y + t * vy, A.z + t * vz, s, Math.sqrt(dx * dx + dy * dy + dz * dz) };
	}
}

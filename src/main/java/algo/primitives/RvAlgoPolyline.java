package algo.primitives;

import java.util.List;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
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
	 * Whether the ray from the eye along dir passes within the tolerance of the polyline: of its
	 * single vertex, or of one of its segments.
	 */
	public static boolean getRayCastedSurfaceElement_raw(List<Point3d> polyline, Point3d eye, Vector3d dir, double tolerance)
	{
		if (polyline == null || polyline.isEmpty())
			return false;
		Vector3d u = new Vector3d(dir);
		if (u.length() == 0)
			return false;
		u.normalize();
		if (polyline.size() == 1)
			return distanceRayPoint(eye, u, polyline.get(0)) <= tolerance;
		for (int i = 0; i + 1 < polyline.size(); i++)
		{
			if (distanceRaySegment(eye, u, polyline.get(i), polyline.get(i + 1)) <= tolerance)
				return true;
		}
		return false;
	}

	private static double distanceRayPoint(Point3d eye, Vector3d u, Point3d P)
	{
		double t = Math.max(0, (P.x - eye.x) * u.x + (P.y - eye.y) * u.y + (P.z - eye.z) * u.z);
		double dx = P.x - eye.x - t * u.x, dy = P.y - eye.y - t * u.y, dz = P.z - eye.z - t * u.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Distance between the ray (eye + t u, t >= 0) and the segment AB */
	private static double distanceRaySegment(Point3d eye, Vector3d u, Point3d A, Point3d B)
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
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}

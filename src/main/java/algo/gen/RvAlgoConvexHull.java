package algo.gen;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * Convex hulls of planar point sets, and the outline of a 3D point set seen from an eye.
 */
public class RvAlgoConvexHull {

	/** Cross product of (b - a) and (c - a): positive when a, b, c turn counter-clockwise. */
	private static double cross(Point2d a, Point2d b, Point2d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	/**
	 * The convex hull by the Jarvis march (gift wrapping), counter-clockwise from the lowest-leftmost
	 * point; collinear points on the hull are skipped.
	 * @return the indices of the hull's vertices in the list, null with no point
	 */
	public static List<Integer> getConvexHullJarvis_Point2d(List<Point2d> points) {
		if (points == null || points.isEmpty())
			return null;
		final int n = points.size();
		int start = 0;
		for (int i = 1; i < n; i++) {
			final Point2d p = points.get(i), s = points.get(start);
			if (p.x < s.x || (p.x == s.x && p.y < s.y))
				start = i;
		}
		final List<Integer> hull = new ArrayList<>();
		int current = start;
		do {
			hull.add(current);
			int next = (current + 1) % n;
			for (int i = 0; i < n; i++) {
				final Point2d a = points.get(current), b = points.get(next), c = points.get(i);
				final double turn = cross(a, b, c);
				// take the point most to the right, and the farthest of collinear ones
				if (turn < 0 || (turn == 0 && a.distanceSquared(c) > a.distanceSquared(b)))
					next = i;
			}
			current = next;
		} while (!points.get(current).equals(points.get(start)) && hull.size() <= n);
		return hull;
	}

	/**
	 * The convex hull with the fewest points: no vertex lies on the segment of its neighbours.
	 * @return the indices of the hull's vertices in the list, counter-clockwise, null with no point
	 */
	public static List<Integer> getMinimumPointsConvexHull(List<Point2d> points) {
		final List<Integer> hull = getConvexHullJarvis_Point2d(points);
		if (hull == null || hull.size() < 3)
			return hull;
		final List<Integer> result = new ArrayList<>();
		final int n = hull.size();
		for (int i = 0; i < n; i++) {
			final Point2d prev = points.get(hull.get((i + n - 1) % n));
			final Point2d curr = points.get(hull.get(i));
			final Point2d next = points.get(hull.get((i + 1) % n));
			if (cross(prev, curr, next) != 0)
				result.add(hull.get(i));
		}
		return result;
	}

	/** @return the vertices of the convex hull, counter-clockwise; empty with no point */
	public static List<Point2d> getConvexHull(List<Point2d> points) {
		final List<Point2d> result = new ArrayList<>();
		final List<Integer> hull = getMinimumPointsConvexHull(points);
		if (hull != null)
			for (int index : hull)
				result.add(points.get(index));
		return result;
	}

	/**
	 * The outline of the points as the eye sees them: the points are projected on the plane through
	 * their barycenter that faces the eye, and the 3D points of the hull of the projections are kept.
	 * @return the outline's points, null with no point or an eye on the barycenter
	 */
	public static List<Point3d> getDirectionalConvexHull(List<Point3d> points, Point3d eye) {
		if (points == null || points.isEmpty() || eye == null)
			return null;
		final Point3d center = new Point3d();
		for (Point3d p : points)
			center.add(p);
		center.scale(1. / points.size());
		final Vector3d w = new Vector3d(center.x - eye.x, center.y - eye.y, center.z - eye.z);
		if (w.length() == 0)
			return null;
		w.normalize();
		// two axes of the plane facing the eye
		final Vector3d ref = Math.abs(w.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0);
		final Vector3d u = new Vector3d();
		u.cross(ref, w);
		u.normalize();
		final Vector3d v = new Vector3d();
		v.cross(w, u);
		final List<Point2d> projected = new ArrayList<>();
		for (Point3d p : points) {
			final Vector3d d = new Vector3d(p.x - center.x, p.y - center.y, p.z - center.z);
			projected.add(new Point2d(d.dot(u), d.dot(v)));
		}
		final List<Point3d> result = new ArrayList<>();
		for (int index : getMinimumPointsConvexHull(projected))
			result.add(points.get(index));
		return result;
	}
}

package algo.detection;

import algo.gen.RvAlgo;

import java.util.List;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;

/**
 * The line that best fits 3D points (least squares).
 */
public class RvAlgoLine3d {

	/**
	 * @return the frame whose origin is the barycenter of the points and whose Z axis runs along
	 *         their best-fit line, null with fewer than two distinct points
	 */
	public static RvCartesianSystem getInnerSystem(List<Point3d> points) {
		if (points == null || points.size() < 2)
			return null;
		final Point3d center = new Point3d();
		for (Point3d p : points)
			center.add(p);
		center.scale(1. / points.size());
		// the direction of most spread: the largest eigenvector of the covariance
		double[][] cov = new double[3][3];
		for (Point3d p : points) {
			final double[] d = { p.x - center.x, p.y - center.y, p.z - center.z };
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					cov[r][c] += d[r] * d[c];
		}
		final Vector3d axis = RvAlgo.getMainDirection(cov);
		if (axis == null)
			return null;
		// the axis runs from the first point towards the last one
		final Point3d first = points.get(0), last = points.get(points.size() - 1);
		if ((last.x - first.x) * axis.x + (last.y - first.y) * axis.y + (last.z - first.z) * axis.z < 0)
			axis.negate();
		final RvCartesianSystem cart = new RvCartesianSystem();
		cart.setOrigin(center);
		cart.setVerticalAxis(axis, false);
		return cart;
	}
}

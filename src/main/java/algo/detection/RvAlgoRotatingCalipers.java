package algo.detection;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point2d;

/**
 * The rotating calipers over a convex polygon: the minimum-area rectangle that bounds it has one
 * side along a side of the polygon.
 */
public class RvAlgoRotatingCalipers {

	/**
	 * @param convexHull the vertices of a convex polygon, in order
	 * @return the four corners of the minimum-area bounding rectangle, in order; empty if there is no point
	 */
	public static Point2D.Double[] getMinimumBoundingRectangle(List<Point2d> convexHull) {
		final List<Point2d> pts = new ArrayList<>(convexHull);
		final int n = pts.size();
		if (n == 0)
			return new Point2D.Double[0];
		double bestArea = Double.POSITIVE_INFINITY;
		Point2D.Double[] best = null;
		for (int i = 0; i < n; i++) {
			final Point2d a = pts.get(i);
			final Point2d b = pts.get((i + 1) % n);
			double ux = b.x - a.x, uy = b.y - a.y;
			final double len = Math.hypot(ux, uy);
			if (len == 0) {
				if (n > 1) continue;
				ux = 1; uy = 0;
			} else {
				ux /= len; uy /= len;
			}
			// extents of the polygon along the side (u) and its normal (v)
			double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY;
			double minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
			for (Point2d p : pts) {
				final double pu = p.x * ux + p.y * uy;
				final double pv = -p.x * uy + p.y * ux;
				minU = Math.min(minU, pu); maxU = Math.max(maxU, pu);
				minV = Math.min(minV, pv); maxV = Math.max(maxV, pv);
			}
			final double area = (maxU - minU) * (maxV - minV);
			if (area < bestArea) {
				bestArea = area;
				best = new Point2D.Double[] {
					corner(minU, minV, ux, uy), corner(maxU, minV, ux, uy),
					corner(maxU, maxV, ux, uy), corner(minU, maxV, ux, uy) };
			}
		}
		if (best == null) {
			// all the points coincide
			final Point2d p = pts.get(0);
			final Point2D.Double c = new Point2D.Double(p.x, p.y);
			best = new Point2D.Double[] { c, (Point2D.Double) c.clone(), (Point2D.Double) c.clone(), (Point2D.Double) c.clone() };
		}
		return best;
	}

	private static Point2D.Double corner(double u, double v, double ux, double uy) {
		return new Point2D.Double(u * ux - v * uy, u * uy + v * ux);
	}
}

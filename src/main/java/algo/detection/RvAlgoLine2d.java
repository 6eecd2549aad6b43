package algo.detection;

import java.util.List;

import tuples.Points.Point2d;
import tuples.Vectors.Vector2d;

/**
 * The principal axes of planar points through their barycenter: the min direction is that of their
 * best-fit line (least squared distances, most spread), the max direction the perpendicular one
 * (most squared distances); each with the segment that spans the points along it.
 */
public class RvAlgoLine2d {

	private final Vector2d m_minDirection;
	private final Vector2d m_maxDirection;
	private final Point2d m_minP1, m_minP2, m_maxP1, m_maxP2;

	public RvAlgoLine2d(List<Point2d> points) {
		double cx = 0, cy = 0;
		for (Point2d p : points) {
			cx += p.x;
			cy += p.y;
		}
		cx /= points.size();
		cy /= points.size();
		double sxx = 0, syy = 0, sxy = 0;
		for (Point2d p : points) {
			sxx += (p.x - cx) * (p.x - cx);
			syy += (p.y - cy) * (p.y - cy);
			sxy += (p.x - cx) * (p.y - cy);
		}
		// the angle of the principal axis of most spread
		final double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
		m_minDirection = new Vector2d(Math.cos(angle), Math.sin(angle));
		m_maxDirection = new Vector2d(-Math.sin(angle), Math.cos(angle));
		final Point2d center = new Point2d(cx, cy);
		final Point2d[] maxSeg = span(points, center, m_maxDirection);
		final Point2d[] minSeg = span(points, center, m_minDirection);
		m_maxP1 = maxSeg[0];
		m_maxP2 = maxSeg[1];
		m_minP1 = minSeg[0];
		m_minP2 = minSeg[1];
	}

	/** The segment through the center along dir that spans the projections of the points. */
	private static Point2d[] span(List<Point2d> points, Point2d center, Vector2d dir) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Point2d p : points) {
			final double t = (p.x - center.x) * dir.x + (p.y - center.y) * dir.y;
			min = Math.min(min, t);
			max = Math.max(max, t);
		}
		return new Point2d[] {
			new Point2d(center.x + min * dir.x, center.y + min * dir.y),
			new Point2d(center.x + max * dir.x, center.y + max * dir.y) };
	}

	/** The unit direction of the best-fit line. */
	public Vector2d getMinDirection() { return m_minDirection; }

	public Point2d getMinP1() { return m_minP1; }
	public Point2d getMinP2() { return m_minP2; }
	public Point2d getMaxP1() { return m_maxP1; }
	public Point2d getMaxP2() { return m_maxP2; }
}

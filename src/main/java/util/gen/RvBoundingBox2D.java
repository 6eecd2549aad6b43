package util.gen;

import java.util.List;

import org.jogamp.vecmath.Tuple2d;

import tuples.Points.Point2d;

/**
 * An axis aligned 2D box; invalid (empty) until a first point is added.
 */
public class RvBoundingBox2D {

	private final Point2d m_min = new Point2d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	private final Point2d m_max = new Point2d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

	public void add(double x, double y) {
		m_min.x = Math.min(m_min.x, x);
		m_min.y = Math.min(m_min.y, y);
		m_max.x = Math.max(m_max.x, x);
		m_max.y = Math.max(m_max.y, y);
	}

	public void add(Tuple2d p) {
		add(p.x, p.y);
	}

	/** Adds the point's x and y (its z left out) */
	public void add(org.jogamp.vecmath.Tuple3f p) {
		add(p.x, p.y);
	}

	public boolean isValid() {
		return m_min.x <= m_max.x && m_min.y <= m_max.y;
	}

	/** @return true for a box that is not null and valid */
	public static boolean isValid(RvBoundingBox2D bb) {
		return bb != null && bb.isValid();
	}

	/** @return a copy of the lower corner, null for an invalid box */
	public Point2d min() {
		return isValid() ? new Point2d(m_min) : null;
	}

	/** @return a copy of the upper corner, null for an invalid box */
	public Point2d max() {
		return isValid() ? new Point2d(m_max) : null;
	}

	public double lengthX() {
		return isValid() ? m_max.x - m_min.x : 0;
	}

	public double lengthY() {
		return isValid() ? m_max.y - m_min.y : 0;
	}

	/** Grows a valid box by margin on every side */
	public void inflate(double margin) {
		if (!isValid()) return;
		m_min.x -= margin;
		m_min.y -= margin;
		m_max.x += margin;
		m_max.y += margin;
	}

	public boolean contains(double x, double y) {
		return x >= m_min.x && x <= m_max.x && y >= m_min.y && y <= m_max.y;
	}

	/**
	 * @return true when the polyline (closed: its last point joined to the first) has a point inside
	 * the box or a segment crossing it
	 */
	public boolean intersectsLine_raw(List<? extends Tuple2d> polyline, boolean bClosed) {
		if (!isValid() || polyline == null || polyline.isEmpty()) return false;
		int n = polyline.size();
		for (Tuple2d p : polyline) {
			if (contains(p.x, p.y)) return true;
		}
		int nbSegments = bClosed ? n : n - 1;
		for (int i = 0; i < nbSegments; i++) {
			if (segmentIntersects(polyline.get(i), polyline.get((i + 1) % n))) return true;
		}
		return false;
	}

	/** clips the segment AB to the box (Liang-Barsky) */
	private boolean segmentIntersects(Tuple2d A, Tuple2d B) {
		double t0 = 0, t1 = 1;
		double dx = B.x - A.x, dy = B.y - A.y;
		double[] p = { -dx, dx, -dy, dy };
		double[] q = { A.x - m_min.x, m_max.x - A.x, A.y - m_min.y, m_max.y - A.y };
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0) return false;
			} else {
				double t = q[i] / p[i];
				if (p[i] < 0) t0 = Math.max(t0, t);
				else t1 = Math.min(t1, t);
				if (t0 > t1) return false;
			}
		}
		return true;
	}
}

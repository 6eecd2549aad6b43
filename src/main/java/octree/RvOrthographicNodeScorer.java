package octree;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;

/**
 * The culling of an orthographic (parallel) view: a box of lengthU by lengthV looking along the
 * -Z axis of its look-at system, between the front and back clip distances.
 */
public final class RvOrthographicNodeScorer {

	private RvOrthographicNodeScorer() {
	}

	/**
	 * @return false when the bounding sphere of bb is surely outside the view box
	 */
	public static boolean possiblyIntersectsFrustum(RvBoundingBox bb, RvCartesianSystem cartLookAt, double lengthU, double lengthV,
			double frontClipDistance, double backClipDistance) {
		if (!RvBoundingBox.isValid(bb) || cartLookAt == null) return false;
		double r = bb.getBoundingRadius();
		tuples.Points.Point3d c = bb.center();
		double u = cartLookAt.getLocalX(c), v = cartLookAt.getLocalY(c), depth = -cartLookAt.getLocalZ(c);
		return Math.abs(u) <= 0.5 * lengthU + r && Math.abs(v) <= 0.5 * lengthV + r
				&& depth >= frontClipDistance - r && depth <= backClipDistance + r;
	}
}

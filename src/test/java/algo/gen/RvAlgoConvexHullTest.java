/*
 * Checks the convex hull helpers on 2D and 3D points: inner, collinear and duplicate points are
 * left out of the hull, an empty input gives null, and a box seen from above yields its
 * four-corner footprint.
 */
package algo.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2d;
import tuples.Points.Point3d;

class RvAlgoConvexHullTest {

	@Test
	void hullSkipsInnerAndAlignedPoints() {
		// Index 0 (1, 1) is inside the rectangle, while indices 2 and 6 lie on its bottom and top
		// edges between corners.
		List<Point2d> pts = List.of(new Point2d(1, 1), new Point2d(0, 0), new Point2d(2, 0), new Point2d(4, 0), new Point2d(4, 3),
				new Point2d(0, 3), new Point2d(2, 3));
		// Only the four corner indices remain, starting at (0, 0) and running counterclockwise.
		assertEquals(List.of(1, 3, 4, 5), RvAlgoConvexHull.getMinimumPointsConvexHull(pts));
		assertEquals(List.of(new Point2d(0, 0), new Point2d(4, 0), new Point2d(4, 3), new Point2d(0, 3)), RvAlgoConvexHull.getConvexHull(pts));
		// An empty list gives null rather than an empty hull.
		assertNull(RvAlgoConvexHull.getConvexHullJarvis_Point2d(List.of()));
	}

	@Test
	void boxCornersSeenFromAboveGiveTheirFootprint() {
		// the eight corners of a box project on four points, each twice (as a box's corners do in IRvVolume)
		List<Point2d> twice = List.of(new Point2d(0, 0), new Point2d(2, 0), new Point2d(2, 1), new Point2d(0, 1), new Point2d(0, 0),
				new Point2d(2, 0), new Point2d(2, 1), new Point2d(0, 1));
		List<Integer> hull = RvAlgoConvexHull.getConvexHullJarvis_Point2d(twice);
		// Each repeated corner appears in the hull only once, so 4 indices remain.
		assertEquals(4, hull.size());

		List<Point3d> corners = List.of(new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(2, 1, 0), new Point3d(0, 1, 0),
				new Point3d(0, 0, 5), new Point3d(2, 0, 5), new Point3d(2, 1, 5), new Point3d(0, 1, 5));
		// Seen from (1, 0.5, 100), high above the box, the top and bottom corners coincide in
		// projection and leave 4 hull points.
		assertEquals(4, RvAlgoConvexHull.getDirectionalConvexHull(corners, new Point3d(1, 0.5, 100)).size());
	}
}

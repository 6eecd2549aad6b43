package algo.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2d;

class RvAlgoConvexHullTest {

	@Test
	void hullSkipsInnerAndAlignedPoints() {
		List<Point2d> pts = List.of(new Point2d(1, 1), new Point2d(0, 0), new Point2d(2, 0), new Point2d(4, 0), new Point2d(4, 3),
				new Point2d(0, 3), new Point2d(2, 3));
		assertEquals(List.of(1, 3, 4, 5), RvAlgoConvexHull.getMinimumPointsConvexHull(pts));
		assertEquals(List.of(new Point2d(0, 0), new Point2d(4, 0), new Point2d(4, 3), new Point2d(0, 3)), RvAlgoConvexHull.getConvexHull(pts));
		assertNull(RvAlgoConvexHull.getConvexHullJarvis_Point2d(List.of()));
	}
}

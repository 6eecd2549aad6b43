/*
 * Checks RvAlgoPolygon's area, normal and convexity on polygons drawn in a tilted plane, and the
 * simplification of contours that drops aligned points.
 */
package algo.primitives;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import util.gen.RvArrayPoint3f;

class RvAlgoPolygonTest {

	/** an L shape of area 3 in a tilted plane, x along (1, 0, 0) and y along (0, 0.6, 0.8) */
	private static final List<Point3d> L_SHAPE = List.of(p(0, 0), p(2, 0), p(2, 1), p(1, 1), p(1, 2), p(0, 2));

	/**
	 * Maps plane coordinates (x, y) to 3D through two perpendicular unit vectors, so lengths and
	 * areas stay as in the plane.
	 */
	private static Point3d p(double x, double y) {
		return new Point3d(x, 0.6 * y, 0.8 * y);
	}

	@Test
	void areaNormalAndConvexityOfPlanarPolygons() {
		// The L shape is a 2 × 2 square minus a 1 × 1 corner, giving an area of 3.
		assertEquals(3, RvAlgoPolygon.getArea(L_SHAPE), 1e-12);
		assertFalse(RvAlgoPolygon.isConvex(L_SHAPE));
		// Counterclockwise in (x, y), the normal is (1, 0, 0) × (0, 0.6, 0.8) = (0, -0.8, 0.6).
		// The square below runs clockwise and gets the opposite normal, whose y is 0.8.
		assertEquals(-0.8, RvAlgoPolygon.normaleAuPolygone(L_SHAPE).y, 1e-12);
		List<Point3d> square = List.of(p(0, 0), p(0, 1), p(1, 1), p(1, 0));
		assertTrue(RvAlgoPolygon.isConvex(square));
		assertEquals(0.8, RvAlgoPolygon.normaleAuPolygone(square).y, 1e-12);
		// Two points enclose no area.
		assertEquals(0, RvAlgoPolygon.getArea(square.subList(0, 2)));
		// Three collinear points define no normal, so the result is null.
		assertNull(RvAlgoPolygon.normaleAuPolygone(List.of(p(0, 0), p(1, 0), p(2, 0))));
	}

	@Test
	void simplifiedContourKeepsItsCorners() {
		RvArrayPoint3f contour = new RvArrayPoint3f();
		// (1, 0) lies between (0, 0) and (2, 0), and (0, 1) lies between (0, 2) and the closing
		// point (0, 0).
		for (double[] c : new double[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 2, 2 }, { 0, 2 }, { 0, 1 } })
			contour.add(new Point3f((float) c[0], (float) c[1], 0));
		RvArrayPoint3f simplified = RvAlgoPolygon.getSimplifiedPolygon(contour, false);
		// As a closed contour both aligned points are dropped, so (2, 0) becomes the second point.
		assertEquals(4, simplified.size());
		assertEquals(new Point3f(2, 0, 0), simplified.get(1));
		// an open polyline keeps its ends even when aligned
		assertEquals(5, RvAlgoPolygon.getSimplifiedPolygon(contour, true).size());
	}
}

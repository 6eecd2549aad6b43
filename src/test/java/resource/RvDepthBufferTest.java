/*
 * Tests the panoramic depth buffer end to end. It checks the per-pixel depth encoding, where the
 * closest point wins, and the column wrap past the right edge. It also checks the depth cap of
 * FORMAT_V1 against a legacy buffer, and the point lookup under quality filters. Finally it covers
 * halving the buffer and selecting points inside a surface that crosses the seam. Every test uses
 * a 64 × 32 ARGB buffer from the helper.
 */
package resource;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

class RvDepthBufferTest {

	private static RvDepthBufferPano.Writable buffer(DepthBufferVersion version) {
		return new RvDepthBufferPano.Writable(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), version);
	}

	@Test
	void pixelKeepsTheClosestPointWithItsQuality() {
		RvDepthBufferPano.Writable db = buffer(DepthBufferVersion.FORMAT_V1);
		// The point (10.3, 5.8) falls in pixel (10, 5); the later point at 20 m in the same pixel
		// is farther away and is dropped.
		db.writeMotorLocalCoordinatesFast(12.345, 10.3, 5.8, DepthBufferPointQuality.SKIM);
		db.writeMotorLocalCoordinatesFast(20, 10.5, 5.5, DepthBufferPointQuality.STANDARD);
		assertEquals(12.345, db.getDepth(10, 5), 1e-9);
		assertEquals(DepthBufferPointQuality.SKIM, db.getQuality(10, 5));
		// In FORMAT_V1 the quality sits in the alpha byte; SKIM reads as 128.
		assertEquals(128 << 24, db.getData().getRGB(10, 5) & 0xFF000000);
		// 74.9 − 64 = 10.9, which is column 10, and the 2 m point there is the closer one.
		db.writeMotorLocalCoordinatesFast(2, 74.9, 5.1, DepthBufferPointQuality.STANDARD); // wraps to column 10
		assertEquals(2, db.getDepth(10, 5), 1e-9);
		db.writeMotorLocalCoordinatesFast(5000, 3, 3, DepthBufferPointQuality.STANDARD);
		// FORMAT_V1 saturates a 5000 m depth at 0xFFFFF / 1000 = 1048.575 m.
		assertEquals(0xFFFFF / 1000.0, db.getDepth(3, 3), 1e-9);
		assertFalse(db.getQuality(4, 4).isPoint());

		RvDepthBufferPano.Writable legacy = buffer(DepthBufferVersion.UNDEFINED);
		legacy.writeMotorLocalCoordinatesFast(5000, 3, 3, DepthBufferPointQuality.STANDARD);
		// The UNDEFINED format keeps 5000 exactly and writes an alpha of 255.
		assertEquals(5000, legacy.getDepth(3, 3), 1e-9);
		assertEquals(255 << 24, legacy.getData().getRGB(3, 3) & 0xFF000000);
	}

	@Test
	void pointOfAPixelIsFoundAgainFromItsDirection() {
		RvDepthBufferPano.Writable db = buffer(DepthBufferVersion.FORMAT_V1);
		db.writeMotorLocalCoordinatesFast(7.5, 20.6, 9.4, DepthBufferPointQuality.STANDARD);
		db.writeMotorLocalCoordinatesFast(3, 40.5, 20.5, DepthBufferPointQuality.CLEANED);
		Point3d P = new Point3d();
		// The pixel of the point written at (20.6, 9.4) returns a point 7.5 m from the origin.
		assertTrue(db.getCoordinates(null, 20, 9, null, P));
		assertEquals(7.5, P.distance(new Point3d()), 1e-9);
		List<Point3d> around = db.getNeighborPoints(null, null, P, DepthBufferPointQuality.pickableFilterPointQuality);
		assertEquals(1, around.size());
		assertTrue(around.get(0).epsilonEquals(P, 1e-9));

		// A CLEANED point fails the octree filter but passes the any filter; the empty pixel (0,
		// 0) returns false.
		assertFalse(db.getCoordinates(null, 40, 20, DepthBufferPointQuality.octreeFilterPointQuality, new Point3d()));
		assertTrue(db.getCoordinates(null, 40, 20, DepthBufferPointQuality.anyFilterPointQuality, new Point3d()));
		assertFalse(db.getCoordinates(null, 0, 0, null, new Point3d()));

		// halved, the pixel of both points keeps the closest one
		db.writeMotorLocalCoordinatesFast(9, 21.2, 8.7, DepthBufferPointQuality.STANDARD);
		// Halving to width 32 gives height 16. Pixels (20, 9) and (21, 8) both land on (10, 4),
		// which keeps the 7.5 m point; the CLEANED point at (40, 20) moves to (20, 10).
		RvDepthBufferPano half = db.getResizedDepthBuffer(32, false);
		assertEquals(16, half.getHeight());
		assertEquals(7.5, half.getDepth(10, 4), 1e-9);
		assertEquals(DepthBufferPointQuality.CLEANED, half.getQuality(20, 10));
	}

	@Test
	void theEmptyPolygonLeavesOutItsPointsAcrossTheSeam() {
		RvDepthBufferPano.Writable db = buffer(DepthBufferVersion.FORMAT_V1);
		db.writeMotorLocalCoordinatesFast(5, 61.5, 15.5, DepthBufferPointQuality.STANDARD);
		db.writeMotorLocalCoordinatesFast(5, 1.5, 15.5, DepthBufferPointQuality.STANDARD);
		// the surface starts left of the seam and spans columns 58 to 2; the empty polygon covers columns 60 to 63
		Mat4d identity = new Mat4d();
		identity.setIdentity();
		// The surface crosses the seam from column 58 to column 2. The empty polygon over columns
		// 60 to 63 removes the point at 61.5, leaving only the one at 1.5.
		assertEquals(1, db.getPointsInsideUtilSurfaceSameProject(null, 0, corners(db, 60, 63), identity, corners(db, 2, 58), 1, false, "", null).size());
	}

	/**
	 * Builds four direction corners of a rectangle over rows 10 to 20 between the two columns,
	 * using the buffer's own pixel-to-direction mapping.
	 */
	private static List<Point3d> corners(RvDepthBufferPano db, double colFirst, double colLast) {
		List<Point3d> corners = new ArrayList<>();
		for (double[] px : new double[][] { { colFirst, 10 }, { colFirst, 20 }, { colLast, 20 }, { colLast, 10 } }) {
			Point3d dir = new Point3d();
			db.directionOf(px[0], px[1], dir);
			corners.add(dir);
		}
		return corners;
	}
}

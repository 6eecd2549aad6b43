package view.gen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import algo.primitives.RvFrustum;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

class RvCanvas3DSupportFieldsTest {

	/**
	 * A 90 degree wide view of 100 pixels has pixels 0.02 wide at 1 m: a pick of 10 pixels at the
	 * centre takes what lies within 0.1 of the axis at 1 m, and leaves what lies beyond.
	 */
	@Test
	void pickConeSpansThePickToleranceInPixels() {
		RvFrustum view = new RvFrustum(new Point3d(0, 0, 0), new Vector3d(0, 0, -1), new Vector3d(0, 1, 0),
				Math.atan(1.0), Math.atan(0.75), 0.1, 100.0);
		RvCanvas3DSupportFields fields = new RvCanvas3DSupportFields(null, 0.1, 100.0, 100, view);

		RvCanvas3DSupportFields pick = fields.getPickCanvas3DSupportFields(50, 37, null, 10.0);

		assertNotNull(pick.get3DTo2DPoint(0.09, 0.0, -1.0));
		assertNull(pick.get3DTo2DPoint(0.15, 0.0, -1.0));
	}
}

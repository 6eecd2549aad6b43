package algo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;

class IRvRegionTest {

	/** A box minus an exclusion: a point near the box's face but deep in the exclusion lies outside. */
	@Test
	void aBoxMinusAnExclusionKeepsThePointsOfTheExclusionOut() {
		IRvRegion region = IRvRegion.concatenate(IRvRegion.IntersectMode.INTERSECTION, new RvBoundingBox(0, 0, 0, 10, 10, 10),
				IRvRegion.negate(new RvBoundingBox(-5, 0, 0, 5, 10, 10)));
		assertEquals(4, region.distanceTo_raw(1, 5, 5), 1e-9);
		assertEquals(-1, region.distanceToSigned_raw(9, 5, 5), 1e-9);
	}
}

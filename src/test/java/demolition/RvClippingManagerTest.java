/*
 * Builds the point predicate for the UNION of two isolation boxes, spanning x 10 to 11 and x 20 to
 * 21, over the unit area box. Neither box meets the area, so the centre of the area must not be
 * kept.
 */
package demolition;

import static org.junit.jupiter.api.Assertions.*;

import algo.IRvRegion;

import java.util.List;
import java.util.function.Predicate;

import lorranix.RegionContainer;

import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;

class RvClippingManagerTest {

	@Test
	void unionOfIsolationsAllOutsideTheAreaKeepsNoPoint() {
		List<RegionContainer> isolations = List.of(
				new ClippingContainer(new RvBoundingBox(10, 0, 0, 11, 1, 1), null),
				new ClippingContainer(new RvBoundingBox(20, 0, 0, 21, 1, 1), null));
		Predicate<IRvSpatialIndexingRecord> pred = RvClippingManager.getPointPredicate(isolations,
				IRvRegion.IntersectMode.UNION, null, new RvBoundingBox(0, 0, 0, 1, 1, 1));
		// A predicate is still returned when no isolation meets the area; it rejects (0.5, 0.5,
		// 0.5) because no isolation box holds it.
		assertNotNull(pred);
		assertFalse(pred.test(new IRvSpatialIndexingRecord.SimpleCoord3D(0.5, 0.5, 0.5)));
	}
}

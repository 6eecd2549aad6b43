package algo.segmentation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;

class RvVoxelRegionGrowthResultTest {

	/** A region grown to its end grows again from its pivot when asked a second time. */
	@Test
	void aRegionGrownToItsEndRegrowsFromItsPivot() {
		RvVoxelGrid grid = new RvVoxelGrid(0, 0.1, List.of(new SimpleCoord3D(0.05, 0, 0), new SimpleCoord3D(0.15, 0, 0)), null);
		RvVoxelRegionGrowthResult region = new RvVoxelRegionGrowthResult(grid, grid.getCell(0.05, 0, 0));
		assertEquals(2, region.startGrowing(1, 10).size());
		assertTrue(region.cannotGrowAnymore());
		assertEquals(2, region.startGrowing(1, 10).size());
	}
}

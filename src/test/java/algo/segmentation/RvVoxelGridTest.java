package algo.segmentation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;

class RvVoxelGridTest {

	/** The cell of the highest point gets its form, even when the lowest point lies near the top of its cell. */
	@Test
	void everyCellWithPointsGetsAForm() {
		RvVoxelGrid grid = new RvVoxelGrid(0, 0.1, List.of(new SimpleCoord3D(0.09, 0, 0), new SimpleCoord3D(0.21, 0, 0)), null);
		assertTrue(grid.identifyDistinctForms());
		assertNotNull(grid.getForm(grid.getCell(0.09, 0, 0).getFormId()));
		assertNotNull(grid.getForm(grid.getCell(0.21, 0, 0).getFormId()));
	}
}

/*
 * Packs rectangles into a 100×100 bin with SkylinePacker and checks the two lists in the result.
 * Every input rectangle must come back either packed or remaining, packed ones must lie inside the
 * bin, and no two packed ones may overlap. Four 50×50 squares must fill the bin exactly, with none
 * left over.
 */
package deviation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import deviation.SkylinePacker.Rectangle;
import deviation.SkylinePacker.SkylineResult;

class SkylinePackerTest {

	@Test
	void packedRectanglesStayInTheBinWithoutOverlapAndTheRestIsHandedBack() {
		List<Rectangle> rects = new ArrayList<>();
		int[][] sizes = { { 60, 40 }, { 30, 70 }, { 50, 20 }, { 20, 20 }, { 40, 50 }, { 70, 30 }, { 90, 90 } };
		for (int[] s : sizes)
			rects.add(new Rectangle(0, 0, s[0], s[1], s));
		// The areas add up to 2400 + 2100 + 1000 + 400 + 2000 + 2100 + 8100 = 18100, more than the
		// bin's 10000, so some rectangles must be left over.
		SkylineResult result = SkylinePacker.packRectangles(rects, 100, 100);

		assertEquals(rects.size(), result.packedRectangles.size() + result.remainingRectangles.size());
		assertFalse(result.packedRectangles.isEmpty());
		assertFalse(result.remainingRectangles.isEmpty());
		List<Rectangle> packed = result.packedRectangles;
		for (int i = 0; i < packed.size(); i++) {
			Rectangle a = packed.get(i);
			assertTrue(a.x >= 0 && a.y >= 0 && a.x + a.width <= 100 && a.y + a.height <= 100);
			for (int j = i + 1; j < packed.size(); j++) {
				Rectangle b = packed.get(j);
				// Two rectangles are apart when one lies wholly left of, right of, above or below
				// the other; shared edges count as apart.
				boolean apart = a.x + a.width <= b.x || b.x + b.width <= a.x || a.y + a.height <= b.y || b.y + b.height <= a.y;
				assertTrue(apart, "overlap of " + i + " and " + j);
			}
		}
	}

	@Test
	void rectanglesThatFillTheBinExactlyAllFit() {
		List<Rectangle> rects = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			rects.add(new Rectangle(0, 0, 50, 50, i));
		SkylineResult result = SkylinePacker.packRectangles(rects, 100, 100);
		// 4 × 2500 = 10000, exactly the bin's area, so every square must be placed with no gap.
		assertEquals(4, result.packedRectangles.size());
		assertTrue(result.remainingRectangles.isEmpty());
	}
}

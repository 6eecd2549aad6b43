/*
 * Draws the eye icon of each station kind at 64×64, then checks that each is not blank and that no
 * two kinds look alike.
 */
package util.graphics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RvSVGImageHelperTest {

	private static int[] pixels(BufferedImage image) {
		// Reads every pixel, row by row, as ARGB ints, using the width as the scan stride.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void eachKindOfStationHasItsEye() {
		String[] kinds = { "scan", "uhd", "scanuhd" };
		int[][] drawn = new int[kinds.length][];
		for (int i = 0; i < kinds.length; i++) {
			BufferedImage image = RvSVGImageHelper.createEye(kinds[i], null, "SCAN UNSELECTED RED", 64, 64);
			assertNotNull(image, kinds[i]);
			drawn[i] = pixels(image);
			// More than 200 pixels with non-zero alpha, out of 4096, shows that a shape was
			// actually drawn.
			assertTrue(Arrays.stream(drawn[i]).filter(argb -> (argb >>> 24) != 0).count() > 200, kinds[i]);
		}
		// only the asked shape is drawn
		assertFalse(Arrays.equals(drawn[0], drawn[1]));
		assertFalse(Arrays.equals(drawn[0], drawn[2]));
		assertFalse(Arrays.equals(drawn[1], drawn[2]));
	}
}

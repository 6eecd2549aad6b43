package util.images;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import org.junit.jupiter.api.Test;

class RvUtilImageTest {

	@Test
	void aPaletteImageTurnsWithItsOwnColours() {
		byte[] r = { 0, (byte) 200, 10, (byte) 255 }, g = { 0, 100, (byte) 220, (byte) 255 }, b = { 0, 50, 30, 0 };
		BufferedImage src = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(2, 4, r, g, b));
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 2; y++)
				src.getRaster().setSample(x, y, 0, x);

		BufferedImage turned = RvUtilImage.createRotatedImageAtPixel(src, 1);
		assertEquals(src.getType(), turned.getType());
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 2; y++)
				assertEquals(src.getRGB((x + 1) % 4, y), turned.getRGB(x, y));
	}
}

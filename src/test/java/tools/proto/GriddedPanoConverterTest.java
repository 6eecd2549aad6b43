/*
 * Builds a station folder holding colour, grey and two mask images, each at a full size of 1100 x
 * 550 and a dezoomed size of 600 x 300. Beside them it writes a .loc file that names the folder,
 * the prefix and the suffixes. It then converts the station in place into a PROTO folder. The
 * checks cover tile names, tile sizes and the file count.
 */
package tools.proto;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pov.LocImageType;
import pov.panoramic.PanoLocParams;

class GriddedPanoConverterTest {

	@TempDir
	Path m_dir;

	@Test
	void eachImageOfEachModeKeepsTilesOfItsOwn() throws Exception {
		Path folder = Files.createDirectories(m_dir.resolve("ST01/IMG"));
		for (String name : new String[] { "_C", "_G", "_C_MSK", "_G_MSK" }) {
			// Each file name is the prefix plus a suffix; the " Z" copy is the one that SUFFIX
			// DEZOOM names.
			ImageIO.write(new BufferedImage(1100, 550, BufferedImage.TYPE_INT_RGB), "jpg", folder.resolve("ST01" + name + ".jpg").toFile());
			ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "jpg", folder.resolve("ST01" + name + " Z.jpg").toFile());
		}
		// WIDTH and HEIGHT repeat the size of the full images written above.
		Files.writeString(m_dir.resolve("ST01/ST01.loc"), String.join("\n", "ID:: 1", "LOCATOR TYPE:: SCAN", "NAME:: ST01", "IMAGE DIRECTORY:: IMG",
				"IMAGE PREFIX:: ST01", "SUFFIX GREY:: _G", "SUFFIX COLOR:: _C", "SUFFIX MASK:: _MSK", "SUFFIX DEZOOM::  Z", "WIDTH:: 1100", "HEIGHT:: 550", ""));

		GriddedPanoConverter converter = new GriddedPanoConverter();
		converter.parseParams(m_dir.toString());
		assertTrue(converter.convertInPlace("PROTO"));

		// the Z image of 600 x 300 gives two tiles of 512 pixels, the full one of 1100 x 550 three columns of two rows
		Path proto = m_dir.resolve("ST01/PROTO");
		assertEquals("_G_MSK Z_c1_r0", PanoLocParams.generateImageBaseName(LocImageType.Z_RES_BW_MASK.mipMap(1, 0), "_G", "_C", "_MSK", ""));
		// Tiles are 512 pixels wide, so the second column of the 600-wide Z image keeps 600 - 512
		// = 88 pixels.
		assertEquals(88, ImageIO.read(proto.resolve("_G_MSK Z_c1_r0.png").toFile()).getWidth());
		// At 300 pixels the Z image fits in one row, so its tile keeps the full height.
		assertEquals(300, ImageIO.read(proto.resolve("_C Z_c0_r0.png").toFile()).getHeight());
		// The third column of the 1100-wide image keeps 1100 - 2 × 512 = 76 pixels.
		assertEquals(76, ImageIO.read(proto.resolve("_C_c2_r1.png").toFile()).getWidth());
		assertEquals(512, ImageIO.read(proto.resolve("_C_c0_r0.png").toFile()).getHeight());
		try (var files = Files.list(proto)) {
			assertEquals(4 * (2 + 6) + 1, files.count()); // four kinds of images at two sizes, and the thumbnail
		}
	}
}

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
	void eachTileIsWrittenUnderTheNameOfItsCell() throws Exception {
		Path folder = Files.createDirectories(m_dir.resolve("ST01/IMG"));
		BufferedImage img = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
		for (String name : new String[] { "_C", "_G", "_C_MSK", "_G_MSK" }) {
			ImageIO.write(img, "jpg", folder.resolve("ST01" + name + ".jpg").toFile());
			ImageIO.write(img, "jpg", folder.resolve("ST01" + name + " Z.jpg").toFile());
		}
		Files.writeString(m_dir.resolve("ST01/ST01.loc"), String.join("\n", "ID:: 1", "LOCATOR TYPE:: SCAN", "NAME:: ST01", "IMAGE DIRECTORY:: IMG",
				"IMAGE PREFIX:: ST01", "SUFFIX GREY:: _G", "SUFFIX COLOR:: _C", "SUFFIX MASK:: _MSK", "SUFFIX DEZOOM::  Z", "WIDTH:: 600", "HEIGHT:: 300", ""));

		GriddedPanoConverter converter = new GriddedPanoConverter();
		converter.parseParams(m_dir.toString());
		assertTrue(converter.convertInPlace("PROTO"));

		// 600 x 300 gives two columns of one row of 512 pixel tiles
		Path proto = m_dir.resolve("ST01/PROTO");
		for (int col = 0; col < 2; col++) {
			String name = PanoLocParams.generateImageBaseName(LocImageType.HIGH_RES_BW_MASK.mipMap(col, 0), "_G", "_C", "_MSK", "");
			assertEquals("_G_MSK MIPMAP_c" + col + "_r0", name);
			assertTrue(Files.exists(proto.resolve(name + ".png")), name);
		}
		try (var files = Files.list(proto)) {
			assertEquals(4 * 2 + 1, files.count()); // four kinds of images and the thumbnail
		}
	}
}

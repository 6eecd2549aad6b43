/*
 * Checks how station image file names are built from a prefix, the grey, colour and mask suffixes
 * and an image type. It also checks that a locator read from a .loc file finds the images in the
 * folder that file names. The first test calls the static name builder directly. The second writes
 * real JPEG and PNG files in a temporary folder, reads the locator, and then asks its pack for a
 * path.
 */
package pov;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pov.panoramic.PanoLocParams;
import util.images.ImageFileExt;

class StationImagesTest {

	@TempDir
	Path m_dir;

	@Test
	void imageNamesCarryEachSuffixOnce() {
		assertEquals("ST01_G", PanoLocParams.generateImageBaseName(LocImageType.HIGH_RES_BW, "_G", "_C", "_MSK", "ST01"));
		assertEquals("ST01_C Z", PanoLocParams.generateImageBaseName(LocImageType.Z_RES_COLOR, "_G", "_C", "_MSK", "ST01"));
		assertEquals("ST01_C_MSK", PanoLocParams.generateImageBaseName(LocImageType.HIGH_RES_COLOR_MASK, "_G", "_C", "_MSK", "ST01"));
		// A depth image takes neither the grey nor the colour suffix; its type alone adds " DEPTH"
		// and then " Z2".
		assertEquals("ST01 DEPTH Z2", PanoLocParams.generateImageBaseName(LocImageType.Z2_RES_DEPTH, "_G", "_C", "_MSK", "ST01"));
		// an ultra high definition station has no colour suffix, and a mipmap tile names its cell
		assertEquals("ST01 UHD", PanoLocParams.generateImageBaseName(LocImageType.UHD, "", "", "", "ST01"));
		// mipMap(2, 1) appends the column and then the row, as _c2_r1, after the colour suffix of
		// the high resolution type.
		assertEquals("ST01_C_c2_r1", PanoLocParams.generateImageBaseName(LocImageType.HIGH_RES_COLOR.mipMap(2, 1), "_G", "_C", "_MSK", "ST01"));
	}

	@Test
	void aStationFindsTheImagesOfItsImageFolder() throws Exception {
		Path folder = Files.createDirectories(m_dir.resolve("ST01/IMG"));
		BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "jpg", folder.resolve("ST01_C.jpg").toFile());
		ImageIO.write(img, "png", folder.resolve("ST01 DEPTH.png").toFile());
		Path locFile = m_dir.resolve("ST01/ST01.loc");
		// IMAGE DIRECTORY is relative to the folder of the .loc file, so it resolves to ST01/IMG;
		// WIDTH and HEIGHT match the 8 by 4 images written above.
		Files.writeString(locFile, String.join("\n", "ID:: 1", "LOCATOR TYPE:: SCAN", "NAME:: ST01", "IMAGE DIRECTORY:: IMG", "IMAGE PREFIX:: ST01",
				"SUFFIX GREY:: _G", "SUFFIX COLOR:: _C", "SUFFIX MASK:: _MSK", "SUFFIX DEZOOM::  Z", "WIDTH:: 8", "HEIGHT:: 4", ""));

		RvLocator loc = new RvLocator(locFile, null);
		// Only the colour JPEG and the DEPTH PNG are on disk, and they are enough for both checks.
		assertTrue(loc.hasImage());
		assertTrue(loc.hasDepthBuffer());
		// The Z colour image was never written, so this path comes from the naming rules alone,
		// placed in the locator's image folder.
		assertEquals(folder.resolve("ST01_C Z.jpg"), loc.getPack().generateImagePath(LocImageType.Z_RES_COLOR, ImageFileExt.JPG));
	}
}

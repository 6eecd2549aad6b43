/*
 * Checks RvUtilImage: copying between a plain image extension and its crypted counterpart changes
 * the leading byte, copying back restores the exact bytes, and load reads either form. It also
 * checks that rotating at a column keeps the type and colours of truecolour, grey and palette
 * images.
 */
package util.images;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvUtilImageTest {

	@TempDir
	Path m_dir;

	@Test
	void cryptedImagesHideTheirSignatureAndComeBackEqual() throws Exception {
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) img.setRGB(x, x % 20, 0xFF8040 + x);
		for (ImageFileExt ext : new ImageFileExt[] { ImageFileExt.JPG, ImageFileExt.PNG }) {
			File plain = m_dir.resolve("a" + ext.getDotExt()).toFile();
			File crypted = m_dir.resolve("a" + ext.crypted().getDotExt()).toFile();
			File back = m_dir.resolve("b" + ext.getDotExt()).toFile();
			assertTrue(RvUtilImage.saveImage(img, plain));
			RvUtilImage.copyImageFile(plain, crypted);
			// The crypted copy no longer starts with the image's first byte.
			assertNotEquals(Files.readAllBytes(plain.toPath())[0], Files.readAllBytes(crypted.toPath())[0]);
			RvUtilImage.copyImageFile(crypted, back);
			// Copying the crypted file to a plain extension restores the original bytes exactly.
			assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
			// load decodes the crypted file directly, giving the same pixel as the plain one.
			assertEquals(RvUtilImage.load(plain).getRGB(7, 7), RvUtilImage.load(crypted).getRGB(7, 7));
		}
		File saved = m_dir.resolve("c.myg").toFile();
		assertTrue(RvUtilImage.saveImage(img, saved));
		// saveImage also accepts the .myg extension, and the pixel reads back unchanged.
		assertEquals(img.getRGB(5, 5), RvUtilImage.load(saved).getRGB(5, 5));
		// a png named .jpg has no jpg signature to put back: it is refused
		File misnamed = m_dir.resolve("d.jpg").toFile();
		Files.copy(m_dir.resolve("a.png"), misnamed.toPath());
		assertThrows(java.io.IOException.class, () -> RvUtilImage.copyImageFile(misnamed, m_dir.resolve("d.myj").toFile()));
	}

	@Test
	void everyImageTypeTurnsAlikeWithItsOwnColours() {
		// A 2-bit palette of four colours, where column x of the image takes entry x.
		byte[] r = { 0, (byte) 200, 10, (byte) 255 }, g = { 0, 100, (byte) 220, (byte) 255 }, b = { 0, 50, 30, 0 };
		BufferedImage palette = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(2, 4, r, g, b));
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 2; y++)
				palette.getRaster().setSample(x, y, 0, x);
		// JPEG and truecolour PNG images are 3-byte BGR, PNG with alpha 4-byte ABGR
		for (int type : new int[] { BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_BYTE_GRAY }) {
			BufferedImage src = new BufferedImage(4, 2, type);
			// Drawing the palette image converts it into the target type, so each source carries
			// that type's own pixel encoding.
			src.createGraphics().drawImage(palette, 0, 0, null);
			turnsAtColumnOne(src);
		}
		turnsAtColumnOne(palette);
	}

	private static void turnsAtColumnOne(BufferedImage src) {
		BufferedImage turned = RvUtilImage.createRotatedImageAtPixel(src, 1);
		assertEquals(src.getType(), turned.getType());
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 2; y++)
				assertEquals(src.getRGB((x + 1) % 4, y), turned.getRGB(x, y), "type " + src.getType() + " column " + x);
	}
}

/*
 * Checks how MysManager packs a station's PNG images into a single .mys file and unpacks them
 * again. findInterestingFolder locates the IMG folder inside a project tree. folderTOmys replaces
 * the colour, grey and mask PNGs with S01.mys, and mysToFolder writes the PNGs back. A second case
 * shows that an image set lacking its mask stays as PNGs. Each case builds its tree in a JUnit
 * temporary folder.
 */
package IO;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MysManagerTest {

	@TempDir
	Path m_dir;

	@Test
	void projectImagesGoToMysAndBack() throws Exception {
		// The IMG folder sits five levels below the root, so findInterestingFolder has to descend
		// from m_dir to reach it.
		Path img = Files.createDirectories(m_dir.resolve("DATA/STRUCTURE/N0/Stations/S01/IMG"));
		BufferedImage color = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		BufferedImage gray = new BufferedImage(32, 16, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage mask = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		color.setRGB(3, 4, 0x408020);
		ImageIO.write(color, "png", img.resolve("S01_C.png").toFile());
		ImageIO.write(gray, "png", img.resolve("S01_G.png").toFile());
		ImageIO.write(mask, "png", img.resolve("S01_C_MSK.png").toFile());

		MysManager manager = new MysManager();
		List<File> folders = manager.findInterestingFolder(m_dir.toFile());
		// Exactly one folder is found, and it is the IMG folder itself, not one of its parents.
		assertEquals(List.of(img.toFile()), folders);
		manager.folderTOmys(folders.get(0));
		assertTrue(Files.exists(img.resolve("S01.mys")));
		// The conversion removes the source PNG once S01.mys exists.
		assertFalse(Files.exists(img.resolve("S01_C.png")));

		manager.mysToFolder(folders.get(0));
		// The mask clears the lowest bit of each channel, so the check tolerates a change in that
		// bit only. 0x408020 already has those bits clear, so an exact round trip also passes.
		assertEquals(0x408020, ImageIO.read(img.resolve("S01_C.png").toFile()).getRGB(3, 4) & 0xFEFEFE);
		assertTrue(Files.exists(img.resolve("S01_G.png")));
	}

	@Test
	void imagesOfAnIncompleteZSetAreKept() throws Exception {
		Path img = Files.createDirectories(m_dir.resolve("IMG"));
		// Writes the complete base set plus _C_Z and _G_Z images, all 8x4 RGB.
		for (String name : List.of("S01_C", "S01_G", "S01_C_MSK", "S01_C_Z", "S01_G_Z"))
			ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", img.resolve(name + ".png").toFile());

		// the _Z set lacks its mask: it is not converted, and no image is deleted
		new MysManager().folderTOmys(img.toFile());
		assertTrue(Files.exists(img.resolve("S01_C_Z.png")));
		assertTrue(Files.exists(img.resolve("S01_G_Z.png")));
	}
}

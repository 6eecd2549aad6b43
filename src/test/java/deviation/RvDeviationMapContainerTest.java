/*
 * Packs two deviation maps, 4×3 and 2×5 cells, into one shared texture and checks the PNG written
 * to the temporary folder. The container gives one appearance descriptor to both maps and to its
 * no-information map. Its size must hold both maps and four more cells. Each cell is coloured by
 * its deviation against the two thresholds passed to createTexturesInFolder.
 */
package deviation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Points;

class RvDeviationMapContainerTest {

	@TempDir
	Path m_dir;

	@Test
	void mapsArePackedIntoOneTextureWithTheirDeviationColours() throws Exception {
		RvDeviationMap a = new RvDeviationMap(4, 3);
		RvDeviationMap b = new RvDeviationMap(2, 5);
		a.setDeviation(0, 0, 0.001f);
		a.setDeviation(1, 0, 0.5f);
		b.setDeviation(0, 0, -0.5f);
		RvDeviationMapContainer container = new RvDeviationMapContainer(List.of(a, b), m_dir);
		assertSame(container.getAppearanceDescriptor(a), container.getAppearanceDescriptor(b));
		assertSame(container.getAppearanceDescriptor(a), container.getAppearanceDescriptor(container.getDeviationMapNoInfo()));
		Points.Point2i dim = container.getContainerDimension(a);
		// 12 + 10 + 4: the 4×3 cells of a, the 2×5 cells of b and four further cells; the width
		// and height must also fit a's width and b's height.
		assertTrue(dim.x >= 4 && dim.y >= 5 && dim.x * dim.y >= 12 + 10 + 4);

		// With thresholds 0.01 and 0.1, 0.001 is expected green, 0.5 red, -0.5 blue, and a cell
		// with no value gray.
		container.createTexturesInFolder(0.01, 0.1);
		Path png = container.getAppearanceDescriptor(a).getTextureRootPath();
		BufferedImage img = ImageIO.read(png.toFile());
		assertEquals(dim.x, img.getWidth());
		assertEquals(dim.y, img.getHeight());
		Points.Point2i pa = a.getStartPositionInContainer(), pb = b.getStartPositionInContainer();
		// Row 0 of a map sits on the last image row of its area: a is 3 high, so its row 0 is at
		// pa.y + 2; b is 5 high, so at pb.y + 4. Column 3 at pa.y is a's row 2, which has no
		// value.
		assertEquals(Color.GREEN.getRGB(), img.getRGB(pa.x, pa.y + 2));
		assertEquals(Color.RED.getRGB(), img.getRGB(pa.x + 1, pa.y + 2));
		assertEquals(Color.GRAY.getRGB(), img.getRGB(pa.x + 3, pa.y));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(pb.x, pb.y + 4));
	}
}

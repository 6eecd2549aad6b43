/*
 * Writes a PTX scan of a full sphere, 2 m around the scanner, and converts it into a station
 * through the import pipeline. It then reads the station's depth image and checks that each column
 * reaches 2 m and that the last row holds points.
 */
package converter.ptx;

import static org.junit.jupiter.api.Assertions.*;

import converter.ImportFileObject;
import converter.ImportOptions;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import util.RvMutable;

class PTXConverterNadirTest {

	@TempDir
	Path m_dir;

	/** a scan of the whole sphere, 2 m away, from the nadir to the zenith; the tripod hides every other shot below -80 degrees */
	@Test
	void scanDownToTheNadirConvertsIntoAStation() throws Exception {
		// 301 rows give 0.6° between rows, from -90° up to +90°.
		int cols = 600, rows = 301;
		Path ptx = m_dir.resolve("NADIR.ptx");
		try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(ptx))) {
			// The header gives the size, the position 0 0 1.5, three axis rows, then a 4x4
			// transform whose last row is the translation (0,0,1.5).
			w.printf("%d\n%d\n0 0 1.5\n1 0 0\n0 1 0\n0 0 1\n1 0 0 0\n0 1 0 0\n0 0 1 0\n0 0 1.5 1\n", cols, rows);
			for (int c = 0; c < cols; c++)
				for (int r = 0; r < rows; r++) {
					// Elevation rises with the row here, from -90° at row 0.
					double az = 2 * Math.PI * (c + 0.5) / cols, el = Math.PI * r / (rows - 1) - Math.PI / 2;
					// Below -80°, one shot in two, on a checkerboard of c+r, is an empty 0 0 0
					// point.
					if (el < Math.toRadians(-80) && (c + r) % 2 == 0)
						w.print("0 0 0 0.5 0 0 0\n");
					else
						w.printf(Locale.ROOT, "%.4f %.4f %.4f 0.5 90 120 150\n", 2 * Math.cos(el) * Math.cos(az), 2 * Math.cos(el) * Math.sin(az), 2 * Math.sin(el));
				}
		}
		ImportOptions options = new ImportOptions();
		List<ImportFileObject> files = ImportFileObject.importFile(ptx.toFile(), new RvMutable.Int(1), options, null, false, false, true, false, false, false);
		ImportFileObject station = files.get(0);
		station.doAnalyzeImportFile(options);
		station.doConversion(m_dir, "", options, false, null);

		// State 1 means converted; otherwise the station's comment is shown as the failure
		// message.
		assertEquals(1, station.getConversionState(), station.getComment());
		RvDepthBufferPano depth = RvDepthBufferPano.create(ImageIO.read(m_dir.resolve("NADIR/IMG/NADIR DEPTH.png").toFile()), RvDepthBuffer.defaultDepthBufferFormat);
		// every column of the scan read, at 2 m, and points in the nadir's row
		int height = depth.getHeight(), nadirPoints = 0;
		for (int c = 0; c < depth.getWidth(); c++) {
			double lowerHalf = 0;
			// Takes the largest depth over the lower half of each column.
			for (int r = height / 2; r < height; r++)
				lowerHalf = Math.max(lowerHalf, depth.getDepth(c, r));
			assertEquals(2, lowerHalf, 0.01, "column " + c);
			// Counts the columns whose last row, the nadir's, holds a depth.
			nadirPoints += depth.getDepth(c, height - 1) > 0 ? 1 : 0;
		}
		assertTrue(nadirPoints > 0);
	}
}

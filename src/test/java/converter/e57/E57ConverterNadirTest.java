/*
 * Builds a small gridded E57 scan in memory and checks that E57Converter's raw read reaches the
 * image's last row when the scan's bottom row is the nadir. Each channel is a little-endian buffer
 * filled column by column. The channels and an XML prototype go to E57ReaderTest.e57, and the file
 * is then imported, analysed and read as the program does.
 */
package converter.e57;

import static org.junit.jupiter.api.Assertions.*;

import converter.ImportFileObject;
import converter.ImportFileObjectE57;
import converter.ImportOptions;
import converter.RawDataManager;

import io.files.E57ReaderTest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.RvMutable;

class E57ConverterNadirTest {

	@TempDir
	Path m_dir;

	/** a gridded scan of the whole sphere, 2 m away, whose lowest row is the nadir itself */
	@Test
	void scanWithAPointAtTheNadirIsReadDownToTheImagesLastRow() throws Exception {
		// 48 columns by 25 rows, 1200 points.
		int cols = 48, rows = 25, n = cols * rows;
		ByteBuffer x = buffer(8 * n), y = buffer(8 * n), z = buffer(8 * n), row = buffer(n), col = buffer(n), grey = buffer(n);
		for (int c = 0; c < cols; c++)
			for (int r = 0; r < rows; r++) {
				// Azimuth is taken at column centres; elevation falls from +90° at row 0 to -90°
				// at row 24, in steps of 7.5°.
				double az = 2 * Math.PI * (c + 0.5) / cols, el = Math.PI / 2 - Math.PI * r / (rows - 1);
				// On the last row x and y are set exactly to 0, since cos(-π/2) in double is only
				// close to 0.
				boolean nadir = r == rows - 1;
				x.putDouble(nadir ? 0 : 2 * Math.cos(el) * Math.cos(az));
				y.putDouble(nadir ? 0 : 2 * Math.cos(el) * Math.sin(az));
				z.putDouble(nadir ? -2 : 2 * Math.sin(el));
				row.put((byte) r);
				col.put((byte) c);
				grey.put((byte) 120);
			}
		// Every index and colour field is an 8-bit integer, one byte per value, as the buffers
		// are.
		String integer = " type=\"Integer\" minimum=\"0\" maximum=\"255\"/>";
		String proto = "<cartesianX type=\"Float\" precision=\"double\"/><cartesianY type=\"Float\" precision=\"double\"/><cartesianZ type=\"Float\" precision=\"double\"/>"
				+ "<rowIndex" + integer + "<columnIndex" + integer + "<colorRed" + integer + "<colorGreen" + integer + "<colorBlue" + integer;
		// One grey buffer serves as red, green and blue.
		Path e57 = writeE57(proto, n, cols, rows, x, y, z, row, col, grey, grey, grey);

		ImportOptions options = new ImportOptions();
		List<ImportFileObject> files = ImportFileObject.importFile(e57.toFile(), new RvMutable.Int(1), options, null, false, false, true, false, false, false);
		ImportFileObjectE57 station = (ImportFileObjectE57) files.get(0);
		station.doAnalyzeImportFile(options);
		// the points read down to the nadir, which falls in the image's last row
		RawDataManager raw = new E57Converter(station, null, options).readRawData(true, false, false, true, false, 0, progress -> {});
		// realUtilHeight must equal heightDestination - 1, so the rows read reach the last one.
		assertEquals(raw.heightDestination - 1, raw.realUtilHeight);
	}

	/**
	 * E57 binary sections are little-endian.
	 */
	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** a one-scan E57 file of the channels, the scan's index bounds those of the grid */
	private Path writeE57(String proto, int n, int cols, int rows, ByteBuffer... channels) throws Exception {
		byte[][] bytes = new byte[channels.length][];
		for (int i = 0; i < channels.length; i++)
			bytes[i] = channels[i].array();
		Path file = m_dir.resolve("NADIR.e57");
		// The index bounds are 0..24 for rows and 0..47 for columns, the grid's own.
		Files.write(file, E57ReaderTest.e57("<name type=\"String\">NADIR</name><indexBounds type=\"Structure\"><rowMinimum type=\"Integer\">0</rowMinimum><rowMaximum type=\"Integer\">"
				+ (rows - 1) + "</rowMaximum><columnMinimum type=\"Integer\">0</columnMinimum><columnMaximum type=\"Integer\">" + (cols - 1)
				+ "</columnMaximum></indexBounds>", proto, n, "", bytes));
		return file;
	}
}

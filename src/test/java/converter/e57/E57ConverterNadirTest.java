package converter.e57;

import static org.junit.jupiter.api.Assertions.*;

import converter.ImportFileObject;
import converter.ImportFileObjectE57;
import converter.ImportOptions;
import converter.RawDataManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.CRC32C;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.RvMutable;

class E57ConverterNadirTest {

	private static final int PAGE = 1024;

	@TempDir
	Path m_dir;

	/** a gridded scan of the whole sphere, 2 m away, whose lowest row is the nadir itself */
	@Test
	void scanWithAPointAtTheNadirIsReadDownToTheImagesLastRow() throws Exception {
		int cols = 48, rows = 25, n = cols * rows;
		ByteBuffer x = buffer(8 * n), y = buffer(8 * n), z = buffer(8 * n), row = buffer(n), col = buffer(n), grey = buffer(n);
		for (int c = 0; c < cols; c++)
			for (int r = 0; r < rows; r++) {
				double az = 2 * Math.PI * (c + 0.5) / cols, el = Math.PI / 2 - Math.PI * r / (rows - 1);
				boolean nadir = r == rows - 1;
				x.putDouble(nadir ? 0 : 2 * Math.cos(el) * Math.cos(az));
				y.putDouble(nadir ? 0 : 2 * Math.cos(el) * Math.sin(az));
				z.putDouble(nadir ? -2 : 2 * Math.sin(el));
				row.put((byte) r);
				col.put((byte) c);
				grey.put((byte) 120);
			}
		String integer = " type=\"Integer\" minimum=\"0\" maximum=\"255\"/>";
		String proto = "<cartesianX type=\"Float\" precision=\"double\"/><cartesianY type=\"Float\" precision=\"double\"/><cartesianZ type=\"Float\" precision=\"double\"/>"
				+ "<rowIndex" + integer + "<columnIndex" + integer + "<colorRed" + integer + "<colorGreen" + integer + "<colorBlue" + integer;
		Path e57 = writeE57(proto, n, cols, rows, x, y, z, row, col, grey, grey, grey);

		ImportOptions options = new ImportOptions();
		List<ImportFileObject> files = ImportFileObject.importFile(e57.toFile(), new RvMutable.Int(1), options, null, false, false, true, false, false, false);
		ImportFileObjectE57 station = (ImportFileObjectE57) files.get(0);
		station.doAnalyzeImportFile(options);
		// the points read down to the nadir, which falls in the image's last row
		RawDataManager raw = new E57Converter(station, null, options).readRawData(true, false, false, true, false, 0, progress -> {});
		assertEquals(raw.heightDestination - 1, raw.realUtilHeight);
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** a one-scan E57 file: the 48-byte header, a compressed vector of one packet, then the XML (at its physical offset), in CRC-ended pages */
	private Path writeE57(String proto, int n, int cols, int rows, ByteBuffer... channels) throws Exception {
		int payload = 0;
		for (ByteBuffer c : channels)
			payload += c.capacity();
		ByteBuffer packet = buffer(6 + 2 * channels.length + payload);
		packet.put((byte) 1).put((byte) 0).putShort((short) (packet.capacity() - 1)).putShort((short) channels.length);
		for (ByteBuffer c : channels)
			packet.putShort((short) c.capacity());
		for (ByteBuffer c : channels)
			packet.put(c.array());
		ByteBuffer section = buffer(32);
		section.put((byte) 1).put(new byte[7]).putLong(32 + packet.capacity()).putLong(48 + 32).putLong(0);
		int xmlStart = 48 + 32 + packet.capacity();
		byte[] xml = ("<?xml version=\"1.0\"?><e57Root type=\"Structure\"><data3D type=\"Vector\"><vectorChild type=\"Structure\">"
				+ "<guid type=\"String\">0042</guid><name type=\"String\">NADIR</name>"
				+ "<indexBounds type=\"Structure\"><rowMinimum type=\"Integer\">0</rowMinimum><rowMaximum type=\"Integer\">" + (rows - 1)
				+ "</rowMaximum><columnMinimum type=\"Integer\">0</columnMinimum><columnMaximum type=\"Integer\">" + (cols - 1) + "</columnMaximum></indexBounds>"
				+ "<points type=\"CompressedVector\" fileOffset=\"48\" recordCount=\"" + n + "\"><prototype type=\"Structure\">" + proto
				+ "</prototype></points></vectorChild></data3D></e57Root>").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream logical = new ByteArrayOutputStream();
		logical.write(new byte[48]);
		logical.write(section.array());
		logical.write(packet.array());
		logical.write(xml);
		byte[] data = logical.toByteArray();
		int perPage = PAGE - 4, nbPages = (data.length + perPage - 1) / perPage;
		ByteBuffer.wrap(data, 0, 48).order(ByteOrder.LITTLE_ENDIAN).put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0)
				.putLong((long) nbPages * PAGE).putLong(xmlStart + 4 * (xmlStart / perPage)).putLong(xml.length).putLong(PAGE);
		ByteArrayOutputStream physical = new ByteArrayOutputStream();
		for (int p = 0; p < nbPages; p++) {
			byte[] page = new byte[perPage];
			System.arraycopy(data, p * perPage, page, 0, Math.min(perPage, data.length - p * perPage));
			CRC32C crc = new CRC32C();
			crc.update(page);
			physical.write(page);
			physical.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
		}
		Path file = m_dir.resolve("NADIR.e57");
		Files.write(file, physical.toByteArray());
		return file;
	}
}

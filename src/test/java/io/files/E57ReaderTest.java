/*
 * Builds small E57 files byte by byte in a temporary folder and reads them back with E57Reader.
 * The same three points are stored as Cartesian doubles, as spherical coordinates with colours and
 * scaled intensities, as bit-packed scaled integers, and alongside row and column indices. Other
 * tests rewrite a scan's pose with E57Appender and check that a file which is not E57 is refused.
 * channel makes one little-endian byte array per field. e57 lays out the file header, one
 * compressed-vector section holding a single data packet, and the XML, then cuts the whole into
 * pages that each end in a CRC. Tests compare each point from the point iterator with POINTS.
 */
package io.files;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.ToDoubleFunction;
import java.util.zip.CRC32C;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Matrices;

public class E57ReaderTest {

	/**
	 * Page size on disk: each page carries PAGE - 4 = 1020 logical bytes followed by a 4-byte
	 * checksum.
	 */
	private static final int PAGE = 1024;
	private static final double[][] POINTS = { { 1.5, -2.25, 3 }, { 100.125, 0, -7.5 }, { -0.001, 42, 1e-3 } };
	private static final int[][] COLORS = { { 10, 200, 255 }, { 0, 1, 2 }, { 128, 64, 32 } };
	/**
	 * The ends of the scaled intensity range: -32.768 and 32.767 are -32768 and 32767 times the
	 * scale 0.001 used below.
	 */
	private static final double[] INTENSITIES = { 0.5, -32.768, 32.767 };

	@TempDir
	Path m_dir;

	/** a channel of the scan: its prototype element and its little-endian bytes */
	private record Channel(String proto, byte[] bytes) {}

	/** a channel of size bytes a point, point i written by put */
	private static Channel channel(String proto, int size, BiConsumer<ByteBuffer, Integer> put) {
		// size bytes per point for all three points; put must write exactly size bytes each time,
		// or the channel's length will not match its prototype.
		ByteBuffer b = ByteBuffer.allocate(size * POINTS.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < POINTS.length; i++)
			put.accept(b, i);
		return new Channel(proto, b.array());
	}

	private static Channel doubles(String name, ToDoubleFunction<double[]> value) {
		return channel("<" + name + " type=\"Float\" precision=\"double\"/>", 8, (b, i) -> b.putDouble(value.applyAsDouble(POINTS[i])));
	}

	private static double range(double[] p) {
		return Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
	}

	/** a one-scan E57 file of the points in POINTS, of the given channels */
	private File writeE57(String name, Channel... channels) throws Exception {
		// The prototype elements are joined in channel order, the same order as the byte streams
		// in the packet.
		String proto = "";
		byte[][] bytes = new byte[channels.length][];
		for (int i = 0; i < channels.length; i++) {
			proto += channels[i].proto();
			bytes[i] = channels[i].bytes();
		}
		File file = m_dir.resolve(name).toFile();
		// The scan is named "scan A", and one image follows data3D; the pose test later reads that
		// image back.
		Files.write(file.toPath(), e57("<name type=\"String\">scan A</name>", proto, POINTS.length,
				"<images2D type=\"Vector\"><vectorChild type=\"Structure\"><name type=\"String\">image A</name></vectorChild></images2D>", bytes));
		return file;
	}

	/**
	 * The bytes of a one-scan E57 file: the 48-byte header, the section of a compressed vector of
	 * one packet holding the channels (little-endian), then the XML at its physical offset, in
	 * CRC-ended pages.
	 * @param scanXml the scan's elements before its points (name, index bounds...)
	 * @param afterData3D the root's elements after data3D
	 */
	public static byte[] e57(String scanXml, String proto, int n, String afterData3D, byte[]... channels) throws IOException {
		int payload = 0;
		for (byte[] c : channels)
			payload += c.length;
		// Data packet: type 1, a reserved zero byte, the packet length minus one, and the stream
		// count, then one 2-byte length per channel, then the channel bytes. For example, three
		// double channels of 24 bytes give 6 + 6 + 72 = 84 bytes, stored as 83.
		ByteBuffer packet = ByteBuffer.allocate(6 + 2 * channels.length + payload).order(ByteOrder.LITTLE_ENDIAN);
		packet.put((byte) 1).put((byte) 0).putShort((short) (packet.capacity() - 1)).putShort((short) channels.length);
		for (byte[] c : channels)
			packet.putShort((short) c.length);
		for (byte[] c : channels)
			packet.put(c);
		ByteBuffer section = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		// Compressed-vector section header of 32 bytes: section id 1, seven reserved bytes, the
		// section length (header plus packet), the data offset 48 + 32 right after this header,
		// and an index offset of 0. 80 lies inside the first page, so that logical offset equals
		// the physical one.
		section.put((byte) 1).put(new byte[7]).putLong(32 + packet.capacity()).putLong(48 + 32).putLong(0);
		int xmlStart = 48 + 32 + packet.capacity();
		byte[] xml = ("<?xml version=\"1.0\"?><e57Root type=\"Structure\"><data3D type=\"Vector\"><vectorChild type=\"Structure\">"
				+ "<guid type=\"String\">0042</guid>" + scanXml
				+ "<points type=\"CompressedVector\" fileOffset=\"48\" recordCount=\"" + n + "\"><prototype type=\"Structure\">" + proto
				+ "</prototype></points></vectorChild></data3D>" + afterData3D + "</e57Root>").getBytes(StandardCharsets.UTF_8);

		ByteArrayOutputStream logical = new ByteArrayOutputStream();
		// 48 zero bytes hold the header's place; the header is written into them further down,
		// through a wrapping buffer.
		logical.write(new byte[48]);
		logical.write(section.array());
		logical.write(packet.array());
		logical.write(xml);
		byte[] data = logical.toByteArray();
		int perPage = PAGE - 4;
		int nbPages = (data.length + perPage - 1) / perPage;
		// The buffer wraps the first 48 bytes of data, so the header fields land in the logical
		// array before it is cut into pages.
		ByteBuffer header = ByteBuffer.wrap(data, 0, 48).order(ByteOrder.LITTLE_ENDIAN);
		// The fields are the signature, version 1.0, the physical file length in whole pages, the
		// physical XML offset, the XML length and the page size. The XML offset adds 4 bytes for
		// each page end before it: a logical offset of 1100 lies in page 1, so it becomes 1104.
		header.put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).putLong((long) nbPages * PAGE)
				.putLong(xmlStart + 4 * (xmlStart / perPage)).putLong(xml.length).putLong(PAGE);
		ByteArrayOutputStream physical = new ByteArrayOutputStream();
		for (int p = 0; p < nbPages; p++) {
			byte[] page = new byte[perPage];
			// The last page is padded with zeros, since the page array starts zeroed.
			System.arraycopy(data, p * perPage, page, 0, Math.min(perPage, data.length - p * perPage));
			CRC32C crc = new CRC32C();
			crc.update(page);
			physical.write(page);
			// CRC32C of the page's 1020 bytes, written big-endian because a freshly allocated
			// ByteBuffer uses that order.
			physical.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
		}
		return physical.toByteArray();
	}

	private File writeE57(String name) throws Exception {
		return writeE57(name, doubles("cartesianX", p -> p[0]), doubles("cartesianY", p -> p[1]), doubles("cartesianZ", p -> p[2]));
	}

	private static void assertPoints(E57Reader.PointsPrototype proto) {
		assertPoints(proto, 1e-12);
	}

	private static void assertPoints(E57Reader.PointsPrototype proto, double tolerance) {
		E57Reader.PointsPrototype.PointIterator it = proto.getPointIterator(null);
		for (double[] p : POINTS) {
			assertTrue(it.hasNext());
			E57Reader.PointInfo pt = it.next();
			assertArrayEquals(p, new double[] { pt.getGlobalX(), pt.getGlobalY(), pt.getGlobalZ() }, tolerance);
		}
		// Exactly as many points as POINTS: none missing and none extra.
		assertFalse(it.hasNext());
	}

	@Test
	void scanPointsAreReadBack() throws Exception {
		E57Reader reader = E57Reader.initReader(writeE57("one.e57"), false);
		assertNotNull(reader);
		assertEquals(POINTS.length, reader.getTotalNumberOfPoints());
		E57Reader.PointsPrototype proto = reader.getDefaultPointsProto();
		assertEquals("scan A", proto.getScanName());
		assertFalse(proto.isGridded());
		assertPoints(proto);
		// The file has no pose, so there is no matrix to data.
		assertNull(reader.getMatToData());
	}

	@Test
	void sphericalScanWithColoursAndScaledIntensities() throws Exception {
		E57Reader reader = E57Reader.initReader(writeE57("sphere.e57", doubles("sphericalRange", E57ReaderTest::range),
				doubles("sphericalAzimuth", p -> Math.atan2(p[1], p[0])), doubles("sphericalElevation", p -> Math.asin(p[2] / range(p))),
				channel("<colorRed type=\"Integer\" minimum=\"0\" maximum=\"255\"/>", 1, (b, i) -> b.put((byte) COLORS[i][0])),
				channel("<colorGreen type=\"Integer\" minimum=\"0\" maximum=\"255\"/>", 1, (b, i) -> b.put((byte) COLORS[i][1])),
				channel("<colorBlue type=\"Integer\" minimum=\"0\" maximum=\"255\"/>", 1, (b, i) -> b.put((byte) COLORS[i][2])),
				channel("<intensity type=\"ScaledInteger\" minimum=\"-32768\" maximum=\"32767\" scale=\"0.001\"/>", 2,
						(b, i) -> b.putShort((short) Math.round(INTENSITIES[i] / 0.001 + 32768)))), false);
		E57Reader.PointsPrototype proto = reader.getDefaultPointsProto();
		assertTrue(proto.bHasSpherical && proto.bHasColor && proto.bHasIntensity);
		assertPoints(proto, 1e-9);
		E57Reader.PointsPrototype.PointIterator it = proto.getPointIterator(null);
		for (int i = 0; i < POINTS.length; i++) {
			E57Reader.PointInfo pt = it.next();
			assertEquals(new java.awt.Color(COLORS[i][0], COLORS[i][1], COLORS[i][2]), pt.getColor());
			assertEquals(INTENSITIES[i], pt.getIntensity(), 1e-9);
		}
	}

	@Test
	void bitPackedScaledIntegerChannelIsUnpackedFromItsMinimum() throws Exception {
		// z on 18 bits: minimum -100000, maximum 100000, scale 0.0001; raw = z/0.0001 + 100000, packed LSB first in 32-bit words
		long bits = 0;
		int n = 0;
		for (double[] p : POINTS)
			bits |= (Math.round(p[2] / 0.0001) + 100000L) << (18 * n++);
		E57Reader reader = E57Reader.initReader(writeE57("packed.e57", doubles("cartesianX", p -> p[0]), doubles("cartesianY", p -> p[1]),
				new Channel("<cartesianZ type=\"ScaledInteger\" minimum=\"-100000\" maximum=\"100000\" scale=\"0.0001\"/>",
						ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(bits).array())), false);
		assertPoints(reader.getDefaultPointsProto(), 1e-9);

		// x on 40 bits, wider than an int: minimum -5e11, maximum 5e11, scale 1e-9, packed LSB first in 64-bit words
		BigInteger wide = BigInteger.ZERO;
		n = 0;
		for (double[] p : POINTS)
			wide = wide.or(BigInteger.valueOf(Math.round(p[0] / 1e-9) + 500000000000L).shiftLeft(40 * n++));
		reader = E57Reader.initReader(writeE57("wide.e57",
				new Channel("<cartesianX type=\"ScaledInteger\" minimum=\"-500000000000\" maximum=\"500000000000\" scale=\"1e-9\"/>",
						ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(wide.longValue()).putLong(wide.shiftRight(64).longValue()).array()),
				doubles("cartesianY", p -> p[1]), doubles("cartesianZ", p -> p[2])), false);
		assertPoints(reader.getDefaultPointsProto(), 1e-9);
	}

	@Test
	void oneRowScanWithAColumnIndexWithoutBoundsIsRead() throws Exception {
		// rowIndex minimum = maximum = 0 takes no bits; columnIndex without bounds is stored on 64 bits as value - Long.MIN_VALUE
		E57Reader reader = E57Reader.initReader(writeE57("onerow.e57", doubles("cartesianX", p -> p[0]), doubles("cartesianY", p -> p[1]),
				doubles("cartesianZ", p -> p[2]), new Channel("<rowIndex type=\"Integer\" minimum=\"0\" maximum=\"0\"/>", new byte[0]),
				channel("<columnIndex type=\"Integer\"/>", 8, (b, i) -> b.putLong(i - Long.MIN_VALUE))), false);
		E57Reader.PointsPrototype proto = reader.getDefaultPointsProto();
		assertPoints(proto);
		// A single pack holds all three records.
		E57Reader.Prototype.InstancePack pack = proto.iterator().next();
		assertEquals(POINTS.length, pack.fullness);
		for (int i = 0; i < POINTS.length; i++) {
			assertEquals(0, pack.getValueAt(i, proto.indexRow).intValue());
			assertEquals(i, pack.getValueAt(i, proto.indexColumn).intValue());
		}
	}

	@Test
	void matrixUpdateRewritesThePoseAndKeepsThePoints() throws Exception {
		File file = writeE57("moved.e57");
		Matrices.Mat4d mtx = new Matrices.Mat4d();
		// A quarter turn about z gives m01 = -1, m10 = 1 and m00 = 0, with the translation (10,
		// 20, 30), as checked below.
		mtx.rotZ(Math.PI / 2);
		mtx.setTranslation(new org.jogamp.vecmath.Vector3d(10, 20, 30));
		new E57Appender(file.toPath()).updatePoseElement(mtx);

		E57Reader reader = E57Reader.initReader(file, false);
		E57Reader.PointsPrototype proto = reader.getDefaultPointsProto();
		assertEquals(10, proto.getTranslation().x, 1e-9);
		assertEquals(20, proto.getTranslation().y, 1e-9);
		assertEquals(30, proto.getTranslation().z, 1e-9);
		assertEquals(-1, proto.getRotation().m01, 1e-6);
		assertEquals(1, proto.getRotation().m10, 1e-6);
		assertEquals(0, proto.getRotation().m00, 1e-6);
		assertPoints(proto);
		// the converters take the scan's origin from the file's pose
		org.jogamp.vecmath.Point3d origin = new org.jogamp.vecmath.Point3d();
		// The origin, mapped through the matrix to data, lands on the pose's translation.
		reader.getMatToData().transform(origin);
		assertEquals(new org.jogamp.vecmath.Point3d(10, 20, 30), origin);
		// and the image of the scan moved with it
		org.w3c.dom.Element image = (org.w3c.dom.Element) E57IO.readXML(E57IO.extractXMLBytes(file, E57IO.readHeader(file)))
				.getElementsByTagName("images2D").item(0);
		org.w3c.dom.Element translation = (org.w3c.dom.Element) image.getElementsByTagName("translation").item(0);
		assertEquals(20, Double.parseDouble(translation.getElementsByTagName("y").item(0).getTextContent()), 1e-9);
	}

	@Test
	void aFileThatIsNoE57IsRefused() throws Exception {
		File notE57 = m_dir.resolve("text.e57").toFile();
		Files.writeString(notE57.toPath(), "x".repeat(100));
		// 100 'x' bytes are no E57 file, and initReader returns null for them; a missing file
		// instead throws IllegalArgumentException.
		assertNull(E57Reader.initReader(notE57, false));
		assertThrows(IllegalArgumentException.class, () -> E57Reader.initReader(m_dir.resolve("missing.e57").toFile(), false));
	}
}

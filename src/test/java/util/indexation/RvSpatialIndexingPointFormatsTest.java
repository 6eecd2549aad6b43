/*
 * Checks point record layouts. A ranged meta lists its attributes with the depths they apply to, a
 * flat meta built at one depth keeps only those valid there, and OCTREE_V1 writes records into a
 * buffer and iterates them back decoded. Attributes of one kind are refused when their depths
 * overlap, and flags when their last argument repeats.
 */
package util.indexation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import util.gen.IntRange;

class RvSpatialIndexingPointFormatsTest {

	/** the ranged meta as an octree file stores it, read back */
	private static RvPointRecordMeta writeAndRead(RvPointRecordMeta meta) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int written = meta.write(new DataOutputStream(bytes));
		// write returns the number of bytes it wrote, which must equal the stream's size.
		assertEquals(bytes.size(), written);
		return new RvPointRecordMeta(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	void pointRecordsAreDecodedAsEncoded() throws Exception {
		// The ranged meta is written and read back first, so the flat meta at depth 3 is built
		// from what the read path produced.
		RvPointRecordMeta ranged = writeAndRead(RvSpatialIndexingPointFormats.createFastRangedMeta(true, 300, true, true, 4));
		RvPointRecordMeta flat = new RvPointRecordMeta(3, ranged);
		// double XYZ, intensity, RGB, normal, station ID on 2 bytes, flags
		assertEquals(24 + 1 + 3 + 4 + 2 + 4, flat.getRecordByteSize());
		RvSpatialIndexingPointFormats.OCTREE_V1 format = new RvSpatialIndexingPointFormats.OCTREE_V1(null, flat);
		assertEquals(flat.getRecordByteSize(), format.recordByteSize());

		IRvMutableSpatialIndexingRecord.Default a = new IRvMutableSpatialIndexingRecord.Default();
		a.setCoord(1234567.125, -0.5, 1e-3);
		a.setColor(0x12AB34);
		a.setIntensity(0.6f);
		a.setNormalPacked(0x7FFF0102);
		a.setId(299);
		a.setFlag(5, 0);
		IRvMutableSpatialIndexingRecord.Default b = new IRvMutableSpatialIndexingRecord.Default();
		b.setCoord(-1, 2, -3);
		// Room for exactly two records, each written at the buffer's position. flip then sets the
		// limit to the written end and rewinds for reading.
		ByteBuffer buffer = ByteBuffer.allocate(2 * format.recordByteSize());
		format.writeRecord(buffer, a);
		format.writeRecord(buffer, b);
		buffer.flip();

		Iterator<IRvSpatialIndexingRecord> it = format.createIterator(1, buffer);
		IRvSpatialIndexingRecord r = it.next();
		assertEquals(1234567.125, r.getXD());
		assertEquals(-0.5, r.getYD());
		assertEquals(1e-3, r.getZD());
		assertEquals(0x12AB34, r.getColor());
		// Intensity is compared within 1/255, since it is stored in one byte.
		assertEquals(0.6f, r.getIntensity(), 1 / 255f);
		assertEquals(0x7FFF0102, r.getNormalPacked());
		assertEquals(299, r.getId());
		assertEquals(5, r.getFlags());
		// b set only its coordinates; its z reads -3, and the iterator ends after two records.
		assertEquals(-3, it.next().getZD());
		assertFalse(it.hasNext());
	}

	@Test
	void legacyRecordsHoldFloatCoordinatesAndPackedColour() throws Exception {
		RvPointRecordMeta flat = new RvPointRecordMeta(0, RvSpatialIndexingPointFormats.createLegacyRangedMeta());
		RvSpatialIndexingPointFormats.OCTREE_V1 format = new RvSpatialIndexingPointFormats.OCTREE_V1(null, flat);
		// 16 bytes fit three 4-byte float coordinates plus a 4-byte colour, which keeps the alpha
		// byte of 0xFF102030.
		assertEquals(16, format.recordByteSize());
		IRvMutableSpatialIndexingRecord.Default a = new IRvMutableSpatialIndexingRecord.Default();
		a.setCoord(1.5, 2.25, -3.125);
		a.setColor(0xFF102030);
		ByteBuffer buffer = ByteBuffer.allocate(16);
		format.writeRecord(buffer, a);
		buffer.flip();
		IRvSpatialIndexingRecord r = format.createIterator(1, buffer).next();
		assertEquals(-3.125, r.getZD());
		assertEquals(0xFF102030, r.getColor());
	}

	@Test
	void attributeOfOneTypeIsRefusedWhereItsDepthsOverlap() {
		RvPointRecordMeta ranged = new RvPointRecordMeta(-1);
		// RGB covers depths 0 to 4. An RGBA over 4 to 9 shares depth 4 and is refused, while 5 to
		// 9 is accepted.
		assertTrue(ranged.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COLOR, 3, AttributeStyle.UNSIGNED, new IntRange(0, 4), "RGB")));
		assertFalse(ranged.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COLOR, 4, AttributeStyle.UNSIGNED, new IntRange(4, 9), "RGBA")));
		assertTrue(ranged.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COLOR, 4, AttributeStyle.UNSIGNED, new IntRange(5, 9), "RGBA")));
		// Depth 2 holds only the 3-byte RGB, depth 7 only the 4-byte RGBA, and depth 10 neither,
		// which gives size 0.
		assertEquals(3, new RvPointRecordMeta(2, ranged).getRecordByteSize());
		assertEquals(4, new RvPointRecordMeta(7, ranged).getRecordByteSize());
		assertEquals(0, new RvPointRecordMeta(10, ranged).getRecordByteSize());

		RvPointRecordMeta flat = new RvPointRecordMeta(0);
		assertTrue(flat.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.FLAG, 1, AttributeStyle.UNSIGNED, IntRange.FULL, "a", 0)));
		assertTrue(flat.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.FLAG, 1, AttributeStyle.UNSIGNED, IntRange.FULL, "b", 1)));
		// A third flag with the same last argument as b, 1, is refused, leaving two flags.
		assertFalse(flat.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.FLAG, 1, AttributeStyle.UNSIGNED, IntRange.FULL, "c", 1)));
		assertEquals(2, flat.findNumFlags());
	}
}

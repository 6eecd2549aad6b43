/*
 * Builds the record metas the indexer writes with, and encodes and decodes point records laid out
 * by such a meta. A meta is an ordered list of attributes, and OCTREE_V1 walks that list in the
 * same order when reading and when writing, so the order of the addAttribute calls is the byte
 * order of each record. A record's size is the sum of its attribute sizes, and every value is
 * big-endian. Packed node-relative coordinates are expressed over the node's bounding cube, so
 * only formats holding such coordinates need a node.
 */
package util.indexation;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import octree.RvPointCloudOctreeNode;

import util.gen.IntRange;
import util.gen.RvBoundingBox;

/**
 * The point record formats of the spatial index, and the record metas the indexing starts from.
 */
public class RvSpatialIndexingPointFormats {

	/** the format class of new spatial indexes */
	public static final Class<OCTREE_V1> defaultClass = OCTREE_V1.class;

	/** the flag slot of the segmentation flags of the points */
	public static final int FLAG_ID_SEGMENTATION = 0;

	private RvSpatialIndexingPointFormats() {}

	public static RvPointRecordMeta createFastRangedMeta(boolean bQuality, int iMaxStationID, boolean bNormals, int iNumColors) {
		// Same meta with no segmentation flag attribute.
		return createFastRangedMeta(bQuality, iMaxStationID, bNormals, false, iNumColors);
	}

	/**
	 * The meta that the indexing writes with: floating point coordinates (made compact per depth
	 * once the octree is known), then the fields asked for, on every depth.
	 * @param bQuality coordinates in double precision, else in single precision
	 * @param bHasFlags the segmentation flags of the points
	 * @param iNumColors 1 for intensity, 3 for RGB, 4 for intensity and RGB
	 */
	public static RvPointRecordMeta createFastRangedMeta(boolean bQuality, int iMaxStationID, boolean bNormals, boolean bHasFlags, int iNumColors) {
		RvPointRecordMeta meta = new RvPointRecordMeta(-1);
		// 24 bytes means three doubles and 12 means three floats; readRecord picks doubles
		// whenever the size is 24 or more.
		meta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COORDS, bQuality ? 24 : 12, AttributeStyle.FLOATING, IntRange.FULL, "XYZ"));
		// iNumColors 4 adds intensity and then RGB, 3 adds RGB alone, 1 adds intensity alone, and
		// 2 adds neither.
		if (iNumColors == 1 || iNumColors == 4)
			meta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.INTENSITY, 1, AttributeStyle.UNSIGNED, IntRange.FULL, "Intensity"));
		if (iNumColors >= 3)
			meta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COLOR, 3, AttributeStyle.UNSIGNED, IntRange.FULL, "RGB"));
		if (bNormals)
			meta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.NORMAL, 4, AttributeStyle.UNSIGNED, IntRange.FULL, "Normal"));
		RvPointCloudSerializer.setOptimizedRangeStationID(meta, iMaxStationID);
		// Flag slot 0, so readRecord and writeRecord shift this field by 8 * 0 = 0 bits.
		if (bHasFlags)
			meta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.FLAG, 4, AttributeStyle.UNSIGNED, IntRange.FULL, "Segmentation",
					FLAG_ID_SEGMENTATION));
		return meta;
	}

	/** the 16-byte records of the text-headed octrees: float coordinates and a packed colour */
	public static RvPointRecordMeta createLegacyRangedMeta() {
		RvPointRecordMeta meta = new RvPointRecordMeta(-1);
		// 12 bytes of floats plus 4 colour bytes give the 16-byte record; the colour is read as
		// one unsigned 32-bit value.
		meta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COORDS, 12, AttributeStyle.FLOATING, IntRange.FULL, "XYZ"));
		meta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COLOR, 4, AttributeStyle.UNSIGNED, IntRange.FULL, "RGBA"));
		return meta;
	}

	/**
	 * The records of an octree node: the attributes of its flat meta one after the other, big-endian.
	 * Coordinates of style {@link AttributeStyle#XYZ_CENTERED_MOTOR_FLEX} are packed integers over the
	 * node's cube, so they need the node.
	 */
	public static class OCTREE_V1 implements IRvSpatialIndexingFormat {

		protected final RvPointCloudOctreeNode m_node;
		protected final RvPointRecordMeta m_meta;
		protected final RvRangedPointRecordAttribute[] m_attributes;
		protected final int m_iRecordByteSize;

		public OCTREE_V1(RvPointCloudOctreeNode node, RvPointRecordMeta meta) {
			m_node = node;
			m_meta = meta;
			List<RvRangedPointRecordAttribute> atts = meta.getAttributes();
			m_attributes = atts.toArray(new RvRangedPointRecordAttribute[0]);
			// Cached, because the iterator step and the hasNext bound both depend on it.
			int size = 0;
			for (RvRangedPointRecordAttribute att : m_attributes)
				size += att.getByteSize();
			m_iRecordByteSize = size;
		}

		@Override public RvPointRecordMeta getMeta() { return m_meta; }

		@Override public int recordByteSize() { return m_iRecordByteSize; }

		/** the cube the packed coordinates are relative to */
		protected RvBoundingBox getCube() {
			// Reached only for XYZ_CENTERED_MOTOR_FLEX coordinates, so a format without them can
			// be built with a null node.
			if (m_node == null)
				throw new IllegalStateException("Node-relative coordinates need the node of the format");
			return m_node.getBoundingBox(false);
		}

		@Override
		public Iterator<IRvSpatialIndexingRecord> createIterator(int granularity, ByteBuffer bytes) {
			// A granularity of 0 or less counts as 1. With granularity 3 and 16-byte records the
			// step is 48 bytes, so records 0, 3, 6 and so on are read.
			final int step = Math.max(granularity, 1) * m_iRecordByteSize;
			final int start = bytes.position();
			final int end = bytes.limit();
			return new Iterator<IRvSpatialIndexingRecord>() {
				int m_pos = start;

				// Reads use absolute offsets, so the buffer's position is never moved. A zero
				// record size yields nothing, since the step would also be zero and m_pos would
				// never advance.
				@Override public boolean hasNext() { return m_iRecordByteSize > 0 && m_pos + m_iRecordByteSize <= end; }

				@Override public IRvSpatialIndexingRecord next() {
					if (!hasNext())
						throw new NoSuchElementException();
					// A new record on each call, so earlier returned records are not overwritten.
					IRvMutableSpatialIndexingRecord.Default rec = new IRvMutableSpatialIndexingRecord.Default();
					readRecord(bytes, m_pos, rec);
					m_pos += step;
					return rec;
				}
			};
		}

		/** decodes the record at the byte offset into rec */
		public void readRecord(ByteBuffer bytes, int offset, IRvMutableSpatialIndexingRecord rec) {
			int pos = offset;
			for (RvRangedPointRecordAttribute att : m_attributes) {
				int size = att.getByteSize();
				switch (att.getType()) {
				case COORDS:
					if (att.getStyle() == AttributeStyle.XYZ_CENTERED_MOTOR_FLEX) {
						// Each axis gets a third of the bits. With 8 bytes that is 21 bits and a
						// mask of 2^21 - 1, with x in the highest bits. The X length is used as
						// the side for all three axes.
						int bits = size * 8 / 3;
						long packed = readUnsigned(bytes, pos, size);
						long mask = (1L << bits) - 1;
						RvBoundingBox cube = getCube();
						double side = cube.lengthX();
						tuples.Points.Point3d c = cube.center();
						rec.setCoord(unpack((packed >>> (2 * bits)) & mask, mask, c.x, side),
								unpack((packed >>> bits) & mask, mask, c.y, side), unpack(packed & mask, mask, c.z, side));
					} else if (size >= 24)
						rec.setCoord(bytes.getDouble(pos), bytes.getDouble(pos + 8), bytes.getDouble(pos + 16));
					else
						rec.setCoord(bytes.getFloat(pos), bytes.getFloat(pos + 4), bytes.getFloat(pos + 8));
					break;
				case COLOR:
					// The bytes are read as one unsigned big-endian value, so three bytes give
					// 0xRRGGBB in the low 24 bits.
					rec.setColor((int) readUnsigned(bytes, pos, size));
					break;
				case INTENSITY:
					if (att.getStyle() == AttributeStyle.FLOATING)
						rec.setIntensity(bytes.getFloat(pos));
					else
						rec.setIntensity(readUnsigned(bytes, pos, size) / (float) ((1L << (8 * size)) - 1));
					break;
				case NORMAL:
					rec.setNormalPacked((int) readUnsigned(bytes, pos, size));
					break;
				case SOURCE_ID:
					rec.setId((int) readUnsigned(bytes, pos, size));
					break;
				case FLAG:
					// A negative flag ID counts as slot 0.
					rec.setFlag((int) readUnsigned(bytes, pos, size), 8 * Math.max(att.getFlagID(), 0));
					break;
				default:
					break;
				}
				// Advancing past every attribute, unknown types included, keeps the later
				// attributes aligned.
				pos += size;
			}
		}

		@Override
		public void writeRecord(DataOutput out, IRvSpatialIndexingRecord rec) throws IOException {
			for (RvRangedPointRecordAttribute att : m_attributes) {
				int size = att.getByteSize();
				switch (att.getType()) {
				case COORDS:
					if (att.getStyle() == AttributeStyle.XYZ_CENTERED_MOTOR_FLEX) {
						int bits = size * 8 / 3;
						long mask = (1L << bits) - 1;
						RvBoundingBox cube = getCube();
						double side = cube.lengthX();
						tuples.Points.Point3d c = cube.center();
						// Same bit order as readRecord: x high, y middle, z low.
						long packed = (pack(rec.getXD(), mask, c.x, side) << (2 * bits)) | (pack(rec.getYD(), mask, c.y, side) << bits)
								| pack(rec.getZD(), mask, c.z, side);
						writeUnsigned(out, packed, size);
					} else if (size >= 24) {
						out.writeDouble(rec.getXD());
						out.writeDouble(rec.getYD());
						out.writeDouble(rec.getZD());
					} else {
						out.writeFloat(rec.getX());
						out.writeFloat(rec.getY());
						out.writeFloat(rec.getZ());
					}
					break;
				case COLOR:
					writeUnsigned(out, rec.getColor(), size);
					break;
				case INTENSITY:
					if (att.getStyle() == AttributeStyle.FLOATING)
						out.writeFloat(rec.getIntensity());
					else
						writeUnsigned(out, Math.round(Math.max(0f, Math.min(1f, rec.getIntensity())) * ((1L << (8 * size)) - 1)), size);
					break;
				case NORMAL:
					writeUnsigned(out, rec.getNormalPacked(), size);
					break;
				case SOURCE_ID:
					writeUnsigned(out, rec.getId(), size);
					break;
				case FLAG:
					// Moves this slot's bits down to the bottom; writeUnsigned keeps only the low
					// size bytes.
					writeUnsigned(out, rec.getFlags() >>> (8 * Math.max(att.getFlagID(), 0)), size);
					break;
				default:
					// Zeros for unknown types, so every written record is exactly recordByteSize
					// long.
					out.write(new byte[size]);
					break;
				}
			}
		}

		/** same as {@link #writeRecord(DataOutput, IRvSpatialIndexingRecord)}, into a buffer */
		public void writeRecord(ByteBuffer out, IRvSpatialIndexingRecord rec) throws IOException {
			// Goes through a byte stream so the DataOutput encoding is shared. ByteBuffer.put
			// throws if out has fewer than recordByteSize bytes remaining.
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(m_iRecordByteSize);
			writeRecord(new java.io.DataOutputStream(bos), rec);
			out.put(bos.toByteArray());
		}

		private static double unpack(long q, long mask, double center, double side) {
			// q = 0 gives center - side / 2 and q = mask gives center + side / 2.
			return center + (q / (double) mask - 0.5) * side;
		}

		private static long pack(double v, long mask, double center, double side) {
			// A value outside the cube saturates at its face. At the centre with a 21-bit mask,
			// round(1048575.5) gives 1048576.
			long q = Math.round(((v - center) / side + 0.5) * mask);
			return Math.max(0L, Math.min(mask, q));
		}

		private static long readUnsigned(ByteBuffer bytes, int pos, int size) {
			long value = 0;
			for (int i = 0; i < size; i++)
				value = (value << 8) | (bytes.get(pos + i) & 0xFF);
			return value;
		}

		private static void writeUnsigned(DataOutput out, long value, int size) throws IOException {
			// Most significant byte first; bits above size bytes are dropped.
			for (int i = size - 1; i >= 0; i--)
				out.writeByte((int) (value >>> (8 * i)));
		}

		@Override
		public String toString() { return "OCTREE_V1 " + m_iRecordByteSize + "B " + m_meta.getAttributes(); }
	}
}

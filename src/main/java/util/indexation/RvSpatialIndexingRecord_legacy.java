package util.indexation;

import java.nio.ByteBuffer;

import tuples.Points;

/**
 * The 16-byte point records of the first octrees: x, y, z as floats, then the packed colour.
 */
public class RvSpatialIndexingRecord_legacy {

	public static final int BYTE_SIZE = 16;

	private RvSpatialIndexingRecord_legacy() {}

	/** the coordinates of the record at the byte offset, and its colour bits as w */
	public static Points.Point4f fromBytesRawPoint4f(byte[] bytes, int offset) {
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		return new Points.Point4f(buff.getFloat(offset), buff.getFloat(offset + 4), buff.getFloat(offset + 8),
				offset + BYTE_SIZE <= bytes.length ? Float.intBitsToFloat(buff.getInt(offset + 12)) : 0f);
	}
}

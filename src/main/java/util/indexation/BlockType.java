package util.indexation;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The blocks of a spatial index (.mso) or locator pack (.msl) file. Each block is written as its
 * 2-byte ID, a 4-byte data length, then its data.
 */
public enum BlockType {
	UNDEFINED(-1),
	IGNORE(0),
	CHECKSUM_BEGIN(1),
	CHECKSUM_END(2),
	FILE_IND_COUNT(3),
	NUM_POINTS_GLOBAL(4),
	NUM_NODES_GLOBAL(5),
	NAME(6),
	DATE_CREATED(7),
	ELAPSED_CREATED(8),
	DATE_SURVEY(9),
	TRANSFORMATION(10),
	SOURCE_TYPE(11),
	BB_32F_XYZ(12),
	GRID_SIZE(13),
	MAX_GRANULARITY(14),
	COORD_PRECISION(15),
	RANGED_META(16),
	MAX_STATIONS(17),
	MAX_DISTANCE(18),
	ALLNODE_INDEX(19),
	ALLNODE_INDEX_CHECKSUM(20),
	SMALLNODE_INDEX(21),
	ALLNODE_HEAVY_DATA(22),
	SMALLNODE_DATA(23),
	ROOT(24),
	TOC(25),
	LOCATOR(26),
	POINTER(27),
	/** an image of a locator pack */
	IMAGE_RESOURCE(28);

	/** 2 bytes of ID, 4 bytes of data length */
	public static final int HEADER_SIZE = 2 + 4;

	/** the header blocks of a concatenated octree file, in writing order; the node index comes after the header checksum */
	public static final BlockType[] W_CONCAT_OCTREE_BLOCKS = {
			CHECKSUM_BEGIN, FILE_IND_COUNT, NUM_POINTS_GLOBAL, NUM_NODES_GLOBAL, NAME, DATE_CREATED, ELAPSED_CREATED, SOURCE_TYPE,
			BB_32F_XYZ, GRID_SIZE, MAX_GRANULARITY, COORD_PRECISION, MAX_STATIONS, MAX_DISTANCE, RANGED_META, CHECKSUM_END,
			ALLNODE_INDEX_CHECKSUM };

	/** the blocks read from the main file of a concatenated octree */
	public static final BlockType[] R_CONCAT_OCTREE_BLOCKS = {
			CHECKSUM_BEGIN, FILE_IND_COUNT, NUM_POINTS_GLOBAL, NUM_NODES_GLOBAL, NAME, DATE_CREATED, ELAPSED_CREATED, SOURCE_TYPE,
			BB_32F_XYZ, GRID_SIZE, MAX_GRANULARITY, COORD_PRECISION, MAX_STATIONS, MAX_DISTANCE, RANGED_META, CHECKSUM_END,
			ALLNODE_INDEX, ALLNODE_INDEX_CHECKSUM };

	/** the header blocks of a flat octree file, written before its small node data */
	public static final BlockType[] FLAT_OCTREE_BLOCKS = {
			NUM_POINTS_GLOBAL, NUM_NODES_GLOBAL, NAME, DATE_CREATED, ELAPSED_CREATED, SOURCE_TYPE, BB_32F_XYZ, GRID_SIZE,
			MAX_GRANULARITY, COORD_PRECISION, MAX_STATIONS, MAX_DISTANCE, RANGED_META, SMALLNODE_INDEX };

	private final short m_id;

	BlockType(int id) {
		m_id = (short) id;
	}

	public short getID() {
		return m_id;
	}

	/** size of the block header, before its data */
	public int byteSizeHeaderSize() {
		return HEADER_SIZE;
	}

	/** @return the block of that ID, UNDEFINED if none */
	public static BlockType find(short id) {
		for (BlockType type : values())
			if (type.m_id == id)
				return type;
		return UNDEFINED;
	}

	public static int readSize32(CountingDataInputStream in) throws IOException {
		return in.readInt();
	}

	/** writes a block data length, which must fit in 32 bits */
	public static int writeSize32(DataOutputStream out, long size) throws IOException {
		if (size > Integer.MAX_VALUE || size < 0)
			throw new IOException("Block size does not fit in 32 bits: " + size);
		out.writeInt((int) size);
		return 4;
	}

	public static long readIntType(CountingDataInputStream in, int byteSize) throws IOException {
		return RvAttribute.readIntType(in, byteSize);
	}

	public static int writeIntType(DataOutputStream out, long value, int byteSize) throws IOException {
		return RvAttribute.writeIntType(out, value, byteSize);
	}

	public static double readFloatType(CountingDataInputStream in, int byteSize) throws IOException {
		return RvAttribute.readFloatType(in, byteSize);
	}

	public static int writeFloatType(DataOutputStream out, double value, int byteSize) throws IOException {
		return RvAttribute.writeFloatType(out, value, byteSize);
	}

	/** reads the modified UTF-8 string of a block; its 32-bit size was read as the block size */
	public static String readStringType(CountingDataInputStream in) throws IOException {
		return RvAttribute.readString(in);
	}

	public static int writeStringType(DataOutputStream out, String str, boolean bSizeToo) throws IOException {
		return RvAttribute.writeString(out, str, bSizeToo);
	}

	@SuppressWarnings("deprecation")
	public static String readStringType16(CountingDataInputStream in) throws IOException {
		return RvAttribute.readStringUTF16(in);
	}

	@SuppressWarnings("deprecation")
	public static int writeStringType16(DataOutputStream out, String str) throws IOException {
		return RvAttribute.writeStringUTF16(out, str);
	}
}

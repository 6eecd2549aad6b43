package util.datastructures;

import java.io.Serializable;

/**
 * A set of bits over a fixed range whose words are only allocated, by blocks, where a bit is set: a mostly empty
 * grid costs little memory.
 */
public class SparseBitSet implements Serializable {

	private static final long serialVersionUID = 1L;

	/** bits of a block: 64 words of 64 bits */
	private static final int BLOCK_BITS = 4096;

	private final int m_nbBits;
	private final long[][] m_blocks;

	public SparseBitSet(int nbBits) {
		m_nbBits = nbBits;
		m_blocks = new long[(nbBits + BLOCK_BITS - 1) / BLOCK_BITS][];
	}

	public int size() {
		return m_nbBits;
	}

	public boolean get(int i) {
		long[] block = m_blocks[i / BLOCK_BITS];
		return block != null && (block[(i % BLOCK_BITS) >> 6] & (1L << i)) != 0;
	}

	public void set(int i, boolean value) {
		long[] block = m_blocks[i / BLOCK_BITS];
		if (block == null) {
			if (!value) return;
			block = m_blocks[i / BLOCK_BITS] = new long[BLOCK_BITS / 64];
		}
		if (value) {
			block[(i % BLOCK_BITS) >> 6] |= 1L << i;
		} else {
			block[(i % BLOCK_BITS) >> 6] &= ~(1L << i);
		}
	}

	/** @return an estimate of the bytes that the set takes in memory */
	public int estimateMemSize() {
		int size = 16 + 16 + 8 * m_blocks.length;
		for (long[] block : m_blocks) {
			if (block != null) size += 16 + 8 * block.length;
		}
		return size;
	}
}

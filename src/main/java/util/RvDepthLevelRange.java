package util;

import util.gen.IntRange;

/**
 * A range of depth levels of an octree, from its coarsest to its finest level.
 */
public class RvDepthLevelRange {

	private final IntRange m_iRange;

	public RvDepthLevelRange(int minDepth, int maxDepth) {
		m_iRange = new IntRange(minDepth, maxDepth);
	}

	/** @return a copy of the range of depths */
	public IntRange getIRange() {
		return new IntRange(m_iRange);
	}

	@Override
	public String toString() {
		return m_iRange.toString();
	}
}

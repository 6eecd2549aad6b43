package util.picking;

import resource.RvDepthBuffer;

/**
 * One pixel of a depth buffer, read by the depth buffer itself: the depth, the quality of the
 * point and the sub-pixel offsets of the point in column (CA) and row (RA), in the format version
 * of its depth buffer. One instance is reused for a whole scan of a buffer.
 */
public class RvDepthPixel {
	private final RvDepthBuffer.DepthBufferVersion m_version;
	private double m_depth;
	private int m_pointQuality = 0;
	private double m_ca = 0;
	private double m_ra = 0;

	public RvDepthPixel(RvDepthBuffer.DepthBufferVersion version, double depth) {
		m_version = version;
		m_depth = depth;
	}

	/** Sets the values read from the buffer. */
	public void set(double depth, int pointQuality, double ca, double ra) {
		m_depth = depth;
		m_pointQuality = pointQuality;
		m_ca = ca;
		m_ra = ra;
	}

	public RvDepthBuffer.DepthBufferVersion getVersion() {
		return m_version;
	}

	public double getDepth() {
		return m_depth;
	}

	public int getPointQuality() {
		return m_pointQuality;
	}

	/** The sub-pixel offset of the point in column, in [0, 1). */
	public double getCA() {
		return m_ca;
	}

	/** The sub-pixel offset of the point in row, in [0, 1). */
	public double getRA() {
		return m_ra;
	}
}

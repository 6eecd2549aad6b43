package algo.segmentation;

import util.geom.RvCartesianSystem;

/**
 * A square slab of a plane's local system, of global slab indices (ix, iy): it covers
 * [ix * slabSize, (ix + 1) * slabSize) on the local X axis and likewise on Y, and marks which of
 * its MOSAIQ x MOSAIQ mosaic cells hold points of the plane.
 */
public class RvSlab2D_Boolean
{
	/** Number of mosaic cells along a side */
	public static final int MOSAIQ = 16;

	public final short ix;
	public final short iy;
	private final boolean[] m_mosaiq = new boolean[MOSAIQ * MOSAIQ];
	private int m_nbPoints = 0;

	public RvSlab2D_Boolean(short ix, short iy)
	{
		this.ix = ix;
		this.iy = iy;
	}

	/** The slab indices of the point (global coordinates) in the plane's local system */
	public static short[] getSlabIndex(double x, double y, double z, RvCartesianSystem cartesian, double slabSize)
	{
		double u = cartesian.getLocalX(x, y, z), v = cartesian.getLocalY(x, y, z);
		return new short[] { (short) Math.floor(u / slabSize), (short) Math.floor(v / slabSize) };
	}

	/** Marks the mosaic cell of the point of local coordinates (u, v), which lies in the slab */
	public void addPoint(double u, double v, double slabSize)
	{
		int a = (int) Math.floor((u / slabSize - ix) * MOSAIQ), b = (int) Math.floor((v / slabSize - iy) * MOSAIQ);
		a = Math.max(0, Math.min(MOSAIQ - 1, a));
		b = Math.max(0, Math.min(MOSAIQ - 1, b));
		m_mosaiq[b * MOSAIQ + a] = true;
		m_nbPoints++;
	}

	/** Whether the mosaic cell (a, b) holds points, a along X and b along Y */
	public boolean isSet(int a, int b)
	{
		return m_mosaiq[b * MOSAIQ + a];
	}

	public int nbPoints()
	{
		return m_nbPoints;
	}
}

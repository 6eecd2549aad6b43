package algo.segmentation;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell of a 2D grid: its indices, the indices of the source points that fall in it, whether it
 * is filled (in the topology mask) and the form it belongs to (-1 if none).
 */
public class RvCell2D
{
	private final int m_ix;
	private final int m_iy;
	private List<Integer> m_points = null;
	boolean m_bFilled = false;
	int m_formIndex = -1;

	RvCell2D(int ix, int iy)
	{
		m_ix = ix;
		m_iy = iy;
	}

	public int ix() { return m_ix; }

	public int iy() { return m_iy; }

	/** The indices of the source points in the cell, null if none */
	public List<Integer> getPoints() { return m_points; }

	void addPoint(int index)
	{
		if (m_points == null)
			m_points = new ArrayList<>();
		m_points.add(index);
	}

	int nbPoints() { return m_points == null ? 0 : m_points.size(); }

	public int getFormIndex() { return m_formIndex; }
}

package converter;

import tuples.Points;

/**
 * Where the blank pixels of a panorama come from in the original scan. A grid of 2V x V nodes over
 * the useful rows of the panorama keeps, at each node, the original column and row of the pixel,
 * found from the nearest pixels of the column that hold a point; the pixels between the nodes are
 * interpolated from them.
 */
public class RvPanoMappingGrid {

	private final int m_sizeV;
	private final int m_sizeH;
	private final int m_width;
	private final int m_utilHeight;
	/** [column][row] of the grid: x original column, y original row; null when unknown */
	private final Points.Point3i[][] m_grid;

	/**
	 * @param maskTolerance columns on each side searched when the pixel's column holds no point
	 * @param maxToleranceInclinaison largest column drift allowed, as a ratio of the rows between two points
	 */
	public RvPanoMappingGrid(int sizeV, int width, int height, int utilHeight, int imWidthOriginal, int imHeightOriginal, int[] originalRowIds,
			int[] originalColIds, int maskTolerance, double maxToleranceInclinaison) {
		m_sizeV = sizeV;
		m_sizeH = 2 * sizeV;
		m_width = width;
		m_utilHeight = utilHeight;
		m_grid = new Points.Point3i[m_sizeH][m_sizeV];
		for (int iH = 0; iH < m_sizeH; iH++)
			for (int iV = 0; iV < m_sizeV; iV++) {
				int col = Math.min(width - 1, iH * width / m_sizeH);
				int row = Math.min(utilHeight - 1, iV * utilHeight / m_sizeV);
				m_grid[iH][iV] = getOriginalCoords(row, col, imWidthOriginal, imHeightOriginal, width, height, utilHeight, originalRowIds,
						originalColIds, maskTolerance, maxToleranceInclinaison);
			}
	}

	public Points.Point3i[][] getMappingGrid() { return m_grid; }

	/** the grid column of a panorama column, with its fraction */
	public float destinationColumnToGridColumn(int col) {
		return Math.min(m_sizeH - 1e-3f, (float) col * m_sizeH / m_width);
	}

	/**
	 * Makes the original columns of each grid row continuous over the seam of the scan (a jump of
	 * more than half its width is one turn), so the interpolation does not cross the whole scan.
	 */
	public void adjustMappingGrid(int imWidthOriginal) {
		for (int iV = 0; iV < m_sizeV; iV++) {
			Points.Point3i previous = null;
			for (int iH = 0; iH < m_sizeH; iH++) {
				Points.Point3i p = m_grid[iH][iV];
				if (p == null)
					continue;
				if (previous != null) {
					while (p.x - previous.x > imWidthOriginal / 2)
						p.x -= imWidthOriginal;
					while (previous.x - p.x > imWidthOriginal / 2)
						p.x += imWidthOriginal;
				}
				previous = p;
			}
		}
	}

	/** the original coordinates of a panorama pixel, interpolated between the grid nodes around it; null when none is known */
	public Points.Point3i getExtrapolatedCoords(int iRow, int iCol) {
		float gCol = destinationColumnToGridColumn(iCol);
		float gRow = Math.min(m_sizeV - 1e-3f, (float) iRow * m_sizeV / m_utilHeight);
		int c0 = (int) gCol, r0 = (int) gRow;
		int c1 = (c0 + 1) % m_sizeH, r1 = Math.min(r0 + 1, m_sizeV - 1);
		float fc = gCol - c0, fr = gRow - r0;
		double x = 0, y = 0, w = 0;
		Points.Point3i[] corners = { m_grid[c0][r0], m_grid[c1][r0], m_grid[c0][r1], m_grid[c1][r1] };
		double[] weights = { (1 - fc) * (1 - fr), fc * (1 - fr), (1 - fc) * fr, fc * fr };
		for (int k = 0; k < 4; k++)
			if (corners[k] != null && weights[k] > 0) {
				x += corners[k].x * weights[k];
				y += corners[k].y * weights[k];
				w += weights[k];
			}
		if (w == 0)
			return null;
		return new Points.Point3i((int) Math.round(x / w), (int) Math.round(y / w), 0);
	}

	/**
	 * The original column (x) and row (y) of a panorama pixel: those of its own point, else
	 * interpolated between the nearest points above and below it in its column (or in the columns
	 * up to maskTolerance away), else extrapolated from the one found. z holds the rows between
	 * the points used. Null when no point is near, or when the column drifts more than
	 * maxToleranceInclinaison between the two points.
	 */
	public static Points.Point3i getOriginalCoords(int iRow, int iCol, int imWidthOriginal, int imHeightOriginal, int width, int height,
			int utilHeight, int[] originalRowIds, int[] originalColIds, int maskTolerance, double maxToleranceInclinaison) {
		int index = iRow * width + iCol;
		if (originalRowIds[index] != -1)
			return new Points.Point3i(originalColIds[index], originalRowIds[index], 0);
		int range = Math.max(maskTolerance, height / 50);
		for (int dc = 0; dc <= maskTolerance; dc++)
			for (int sign : dc == 0 ? new int[] { 1 } : new int[] { -1, 1 }) {
				int col = Math.floorMod(iCol + sign * dc, width);
				int above = -1, below = -1;
				for (int d = 1; d <= range && (above < 0 || below < 0); d++) {
					if (above < 0 && iRow - d >= 0 && originalRowIds[(iRow - d) * width + col] != -1)
						above = iRow - d;
					if (below < 0 && iRow + d < height && originalRowIds[(iRow + d) * width + col] != -1)
						below = iRow + d;
				}
				if (above >= 0 && below >= 0) {
					int ia = above * width + col, ib = below * width + col;
					int rowA = originalRowIds[ia], rowB = originalRowIds[ib];
					int colA = originalColIds[ia], colB = originalColIds[ib];
					int dCol = Math.floorMod(colB - colA + imWidthOriginal / 2, imWidthOriginal) - imWidthOriginal / 2;
					if (Math.abs(dCol) > maxToleranceInclinaison * Math.max(1, Math.abs(rowB - rowA)))
						return null;
					double f = (double) (iRow - above) / (below - above);
					return new Points.Point3i(Math.floorMod((int) Math.round(colA + f * dCol), imWidthOriginal), (int) Math.round(rowA + f * (rowB - rowA)), below - above);
				}
				int found = above >= 0 ? above : below;
				if (found >= 0) {
					int i = found * width + col;
					int row = originalRowIds[i] + (int) Math.round((double) (iRow - found) * imHeightOriginal / Math.max(1, utilHeight));
					return new Points.Point3i(originalColIds[i], row, Math.abs(iRow - found));
				}
			}
		return null;
	}
}

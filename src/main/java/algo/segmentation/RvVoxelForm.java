/*
 * Holds an ordered list of cells of one grid; cells are appended without a duplicate check, and
 * getCells returns the live list itself.
 */
package algo.segmentation;

import java.util.ArrayList;
import java.util.List;

/**
 * A connected set of cells of a voxel grid.
 */
public class RvVoxelForm
{
	private final RvVoxelGrid m_grid;
	private final List<IRvVoxel> m_cells = new ArrayList<>();

	public RvVoxelForm(RvVoxelGrid grid)
	{
		m_grid = grid;
	}

	public void addCell(IRvVoxel cell) { m_cells.add(cell); }

	public void addCells(List<IRvVoxel> cells) { m_cells.addAll(cells); }

	public List<IRvVoxel> getCells() { return m_cells; }
}

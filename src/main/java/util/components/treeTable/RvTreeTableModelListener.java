/*
 * Writes every tree-model event to the debug log as one line. Each of the four callbacks passes
 * its own phrase to trace, which adds the event's tree path and, when present, its child indices.
 */
package util.components.treeTable;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import util.logging.Rvlog;

/**
 * Follows the changes of a {@link RvTreeTableModel} and traces them in the log.
 */
public class RvTreeTableModelListener implements TreeModelListener
{
	@Override
	public void treeNodesChanged(TreeModelEvent e)
	{
		trace("nodes changed", e);
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e)
	{
		trace("nodes inserted", e);
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e)
	{
		trace("nodes removed", e);
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e)
	{
		trace("structure changed", e);
	}

	private static void trace(String what, TreeModelEvent e)
	{
		// Events built without children carry null indices, so the " at [...]" part is then left
		// out.
		int[] indices = e.getChildIndices();
		Rvlog.logger.debug("RvTreeTableModel " + what + " under " + e.getTreePath()
				+ (indices != null ? " at " + java.util.Arrays.toString(indices) : ""));
	}
}

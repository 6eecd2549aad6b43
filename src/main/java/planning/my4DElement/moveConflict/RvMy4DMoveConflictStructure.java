/*
 * Turns the move conflict list held here into tree-table rows: fillTree adds one node per conflict
 * under the root, in list order. None of the planning event methods is overridden here, so the
 * rows follow only this list, as set or as changed through the getter.
 */
package planning.my4DElement.moveConflict;

import java.util.ArrayList;
import java.util.List;

import planning.RvMy4DPlanning;
import planning.my4DElement.RvMy4DStructure;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The move conflicts found in the scenarios: one object moved by two scenario elements at the
 * same time.
 */
public class RvMy4DMoveConflictStructure extends RvMy4DStructure
{
	private List<RvMy4DMoveConflictElement> m_moveConflictList = new ArrayList<>();

	public RvMy4DMoveConflictStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	public List<RvMy4DMoveConflictElement> getMoveConflictList() { return m_moveConflictList; }
	/**
	 * The given list is kept as it is, not copied. It must not be null when fillTree runs, because
	 * the loop reads it directly.
	 */
	public void setMoveConflictList(List<RvMy4DMoveConflictElement> moveConflictList) { m_moveConflictList = moveConflictList; }

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		for (RvMy4DMoveConflictElement moveConflict : m_moveConflictList)
			root.addSubTree(node(moveConflict));
	}
}

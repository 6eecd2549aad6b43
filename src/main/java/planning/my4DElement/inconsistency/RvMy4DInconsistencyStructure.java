/*
 * Turns the inconsistency list held here into tree-table rows: fillTree adds one node per element
 * under the root, in list order. None of the planning event methods is overridden here, so the
 * rows follow only this list, as set or as changed through the getter.
 */
package planning.my4DElement.inconsistency;

import java.util.ArrayList;

import planning.RvMy4DPlanning;
import planning.my4DElement.RvMy4DStructure;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The inconsistencies found in the planning and its scenarios.
 */
public class RvMy4DInconsistencyStructure extends RvMy4DStructure
{
	private ArrayList<RvMy4DInconsistencyElement> m_inconsistencyList = new ArrayList<>();

	public RvMy4DInconsistencyStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	public ArrayList<RvMy4DInconsistencyElement> getInconsistencyList() { return m_inconsistencyList; }
	/**
	 * The given list is kept as it is, not copied. It must not be null when fillTree runs, because
	 * the loop reads it directly.
	 */
	public void setInconsistencyList(ArrayList<RvMy4DInconsistencyElement> inconsistencyList) { m_inconsistencyList = inconsistencyList; }

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		for (RvMy4DInconsistencyElement inconsistency : m_inconsistencyList)
			root.addSubTree(node(inconsistency));
	}
}

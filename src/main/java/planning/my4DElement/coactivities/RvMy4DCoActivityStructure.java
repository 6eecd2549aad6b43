/*
 * Lists the co-activities given to it as top-level rows of the tree.
 */
package planning.my4DElement.coactivities;

import java.util.ArrayList;
import java.util.List;

import planning.RvMy4DPlanning;
import planning.my4DElement.RvMy4DStructure;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The co-activities found in the planning: activities sharing space at the same time.
 */
public class RvMy4DCoActivityStructure extends RvMy4DStructure
{
	private List<RvMy4DCoActivityElement> m_coActivityList = new ArrayList<>();

	public RvMy4DCoActivityStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	public List<RvMy4DCoActivityElement> getCoActivityList() { return m_coActivityList; }
	/**
	 * Replaces the list without telling the listeners, so the browser shows it only after its next
	 * rebuild.
	 */
	public void setCoActivityList(List<RvMy4DCoActivityElement> coActivityList) { m_coActivityList = coActivityList; }

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		// Reads the current list at rebuild time; an empty list gives a root with no rows.
		for (RvMy4DCoActivityElement coActivity : m_coActivityList)
			root.addSubTree(node(coActivity));
	}
}

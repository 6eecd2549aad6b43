/*
 * Builds the animated object tree from the planning's transformable items, and asks for a full
 * rebuild whenever an animated object is created, changed or deleted.
 */
package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.my4DElement.RvMy4DStructure;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The animated objects of the planning (3D items, groups, cameras).
 */
public class RvMy4DAnimatedObjectStructure extends RvMy4DStructure
{
	public RvMy4DAnimatedObjectStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		// Each element becomes one top-level row, in the order the planning lists them.
		for (IRvElement4D animatedObject : m_my4DPlanning.getTransformableItemList())
			root.addSubTree(node(animatedObject));
	}

	/**
	 * Each of the three events rebuilds the whole tree rather than the one row.
	 */
	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) { fireStructureModified(e); }
}

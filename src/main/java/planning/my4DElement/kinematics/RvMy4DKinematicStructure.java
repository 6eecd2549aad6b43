/*
 * Shows the planning's kinematics as tree-table rows, one node each. The kinematics are read from
 * the planning each time fillTree runs rather than kept here. Creation, change and deletion events
 * for kinematics are each passed straight to fireStructureModified.
 */
package planning.my4DElement.kinematics;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.my4DElement.RvMy4DStructure;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The kinematics of the planning.
 */
public class RvMy4DKinematicStructure extends RvMy4DStructure
{
	public RvMy4DKinematicStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		// Rows appear in the order that getKinematics returns.
		for (My4DynKinematic kinematic : m_my4DPlanning.getKinematics())
			root.addSubTree(node(kinematic));
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) { fireStructureModified(e); }
}

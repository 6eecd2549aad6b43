/*
 * Shows the planning's remote-controlled objects as tree-table rows. The objects are read from the
 * planning each time fillTree runs, and nothing is kept here. Creation, change and deletion events
 * for remote control objects are each passed straight to fireStructureModified.
 */
package planning.my4DElement.remoteControlObject;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.my4DElement.RvMy4DStructure;
import planning.my4DElement.scenario.My4DynScenarioElement;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The objects driven by a remote control, each as the scenario element that moves it.
 */
public class RvMy4DRemoteControlObjectStructure extends RvMy4DStructure
{
	public RvMy4DRemoteControlObjectStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		// Each node holds the My4DynScenarioElement returned by getRemotedObjects, not the moved
		// object itself. Rows follow that list's order.
		for (My4DynScenarioElement remotedObject : m_my4DPlanning.getRemotedObjects())
			root.addSubTree(node(remotedObject));
	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) { fireStructureModified(e); }
}

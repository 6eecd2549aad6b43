/*
 * Builds the tree shown by the scenario browser: one node per scenario of the planning, with one
 * child node per scenario element. The structure is rebuilt each time the planning reports that a
 * scenario was created, modified or deleted, or that the scenarios changed as a whole.
 */
package planning.my4DElement.scenario;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.my4DElement.RvMy4DStructure;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The scenarios of the planning, each with its scenario elements.
 */
public class RvMy4DynScenarioStructure extends RvMy4DStructure
{
	public RvMy4DynScenarioStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		for (My4DynScenario scenario : m_my4DPlanning.getScenarios())
		{
			RvTreeTableUserObjectStructure scenarioNode = node(scenario);
			for (My4DynElement element : scenario.getChildren())
				scenarioNode.addSubTree(node(element));
			// The scenario node is attached to the root only after its element nodes are added, so
			// the root receives it complete.
			root.addSubTree(scenarioNode);
		}
	}

	/**
	 * All four planning events take the same path, which declares the whole structure modified.
	 */
	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }
}

package planning.my4DElement.scenario;

import java.util.EventListener;

/**
 * Listener of the scenario structure and of the scenario edition window.
 */
public interface RvMy4DynScenarioStructureListener extends EventListener
{
	public void scenarioCreated(RvMy4DynScenarioStructureEvent e);
	public void scenarioModified(RvMy4DynScenarioStructureEvent e);
	public void scenarioDeleted(RvMy4DynScenarioStructureEvent e);
	/** The scenario being edited changed, before it is applied */
	public void scenarioModifiedTemporary(RvMy4DynScenarioStructureEvent e);
	public void structureModified(RvMy4DynScenarioStructureEvent e);
	public void structureModifiedLight(RvMy4DynScenarioStructureEvent e);
}

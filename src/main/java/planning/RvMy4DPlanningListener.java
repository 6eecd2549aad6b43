package planning;

import java.util.EventListener;

/**
 * Listener of the 4D planning: told of the imports and of the changes of its activities, volumes,
 * scenarios, kinematics, animated and remote control objects. Each method does nothing by default,
 * so a listener overrides only the events that concern it.
 */
public interface RvMy4DPlanningListener extends EventListener
{
	public default void planningImported(RvMy4DPlanningEvent e) {}
	public default void my4DDataImported(RvMy4DPlanningEvent e) {}
	public default void structureModified(RvMy4DPlanningEvent e) {}
	public default void structureModifiedLight(RvMy4DPlanningEvent e) {}
	public default void itemModified(RvMy4DPlanningEvent e) {}

	public default void activityModified(RvMy4DPlanningEvent e) {}
	public default void activitiesModified(RvMy4DPlanningEvent e) {}

	public default void volumeCreated(RvMy4DPlanningEvent e) {}
	public default void volumeModified(RvMy4DPlanningEvent e) {}
	public default void volumeDeleted(RvMy4DPlanningEvent e) {}

	public default void scenarioCreated(RvMy4DPlanningEvent e) {}
	public default void scenarioModified(RvMy4DPlanningEvent e) {}
	public default void scenarioDeleted(RvMy4DPlanningEvent e) {}
	public default void scenariosModified(RvMy4DPlanningEvent e) {}

	public default void kinematicCreated(RvMy4DPlanningEvent e) {}
	public default void kinematicModified(RvMy4DPlanningEvent e) {}
	public default void kinematicDeleted(RvMy4DPlanningEvent e) {}

	public default void animatedObjectCreated(RvMy4DPlanningEvent e) {}
	public default void animatedObjectModified(RvMy4DPlanningEvent e) {}
	public default void animatedObjectDeleted(RvMy4DPlanningEvent e) {}

	public default void remoteControlObjectCreated(RvMy4DPlanningEvent e) {}
	public default void remoteControlObjectModified(RvMy4DPlanningEvent e) {}
	public default void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {}
}

/*
 * Registers a 4D element as a remote-controlled object in a module's planning. It tags the element
 * with an id metadata entry, wraps it in a new scenario element under the planning's
 * remote-control root, and then notifies the planning. A missing module or planning stops the call
 * silently, and an element already carrying the metadata key is skipped, so repeated calls
 * register it once.
 */
package planning.my4DElement.remoteControlObject;

import algo.IRvElement4D;

import java.util.List;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

public class RvMy4DRemoteControlObjectHelper 
{
	public static void addRemoteControlObject(final RvMy4DModule module, final IRvElement4D remoteControlObject) 
	{
		if (module==null)
			return;
		
		final RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		if (my4dPlanning == null)
			return;
		
		module.getAppState();

		
		final List<My4DynScenarioElement> remotedObjects = my4dPlanning.getRemotedObjects();
		final My4DynScenario remotedControlObjectRoot = my4dPlanning.getRemotedControlObjectRoot();
		
		// an object already carrying the metadata is already registered
		String remotedObjectIds = "";
		remotedObjectIds  = (String)remoteControlObject.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
		if (remotedObjectIds!=null )
			return;
		remotedObjectIds = "";

		remotedObjectIds += (remotedObjectIds.equals("")) ? "" : "#";
		// The id is the registered-object count plus one, so with 3 objects already registered the
		// metadata value becomes "4".
		remotedObjectIds += remotedObjects.size()+1;
		remoteControlObject.addMetadata("KEY_REMOTE_CONTROL_OBJECT", remotedObjectIds, false);
		
		// Each call wraps the element in a new scenario element attached to a fresh My4DynScenario
		// built from the planning settings, and then reparents it to the remote-control root.
		final My4DynScenarioElement scenarioElt = new My4DynScenarioElement(new My4DynScenario(my4dPlanning.getPlanningSetting()));
		scenarioElt.setTransformableItem(remoteControlObject);

		scenarioElt.setName(remoteControlObject.name());
		scenarioElt.setParent(remotedControlObjectRoot );
		
		if (remoteControlObject==null)
			return;
		
		if(!remotedObjects.contains(scenarioElt)) 
		{
			remotedObjects.add(scenarioElt);
			remotedControlObjectRoot.addScenarioElement(scenarioElt);
		}

		// The planning is notified even when the list already contained an equal element.
		my4dPlanning.acknowledgeRemoteControlObjectCreated(scenarioElt);
	}
	
	
}

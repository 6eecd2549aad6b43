package deviation;

import java.util.EventListener;

/**
 * Listener of the structure of the elements with a deviation analysis.
 */
public interface RvElementDeviationStructureListener extends EventListener
{
	public void structureModified(RvElementDeviationStructureEvent e);

	public void structureModifiedLight(RvElementDeviationStructureEvent e);

	public void elementDeviationModified(RvElementDeviationStructureEvent e);

	public void elementDeviationAdded(RvElementDeviationStructureEvent e);

	public void elementDeviationRemoved(RvElementDeviationStructureEvent e);
}

package tag.view;

import java.util.EventListener;

/** Listener of the changes of an RF structure and of its RF items */
public interface RvRFStructureListener extends EventListener
{
	public void structureModified(RvRFStructureEvent e);

	/** a change that needs a repaint only */
	public void structureModifiedLight(RvRFStructureEvent e);

	public void RFItemAdded(RvRFStructureEvent e);

	public void RFItemRemoved(RvRFStructureEvent e);

	public void RFItemModified(RvRFStructureEvent e);

	public void RFItemGroupIdModified(RvRFStructureEvent e);
}

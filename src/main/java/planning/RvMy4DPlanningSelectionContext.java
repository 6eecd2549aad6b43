package planning;

import java.util.ArrayList;

import planning.helper.IRvSelectionContext;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;

/**
 * What the task planning panel hovers and selects. The mouse fields describe the action of the
 * pass: an activity clicked with the first button becomes the selected task.
 */
public class RvMy4DPlanningSelectionContext implements IRvSelectionContext
{
	public My4DTask m_selectedTask = null;
	public RvMy4DActivityNode m_hoveredActivityNode = null;
	public RvMy4DBusinessNode m_hoveredBusinessNode = null;
	public ArrayList<RvMy4DCoActivityElement> m_hoveredCoactivities = null;

	public int m_mouseActionType = -1;
	public int m_mouseButton = -1;
	public int m_nbClick = 0;

	/** Forgets what is hovered and the mouse action; the selected task stays. */
	@Override
	public void clear()
	{
		m_hoveredActivityNode = null;
		m_hoveredBusinessNode = null;
		m_hoveredCoactivities = null;
		m_mouseActionType = -1;
		m_mouseButton = -1;
		m_nbClick = 0;
	}
}

package planning;

import java.util.ArrayList;

import planning.helper.IRvSelectionContext;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenarioElement;

/**
 * What the scenario planning panel hovers and selects. A scenario or scenario element clicked
 * with the first button becomes the selected element.
 */
public class RvMy4DynScenarioPlanningSelectionContext implements IRvSelectionContext
{
	public My4DynElement m_selectedMy4DynElt = null;
	public My4DynElement m_hoveredScenarioNode = null;
	public My4DynScenarioElement m_hoveredScenarioElementNode = null;
	public ArrayList<RvMy4DMoveConflictElement> m_hoveredMoveConflict = null;

	public int m_mouseActionType = -1;
	public int m_mouseButton = -1;
	public int m_nbClick = 0;

	/** Forgets what is hovered and the mouse action; the selected element stays. */
	@Override
	public void clear()
	{
		m_hoveredScenarioNode = null;
		m_hoveredScenarioElementNode = null;
		m_hoveredMoveConflict = null;
		m_mouseActionType = -1;
		m_mouseButton = -1;
		m_nbClick = 0;
	}
}

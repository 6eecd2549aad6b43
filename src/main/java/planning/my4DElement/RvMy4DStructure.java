package planning.my4DElement;

import javax.swing.event.EventListenerList;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * Data of one tab of the 4D module, as the tree shown by its browser. The structure follows the
 * planning and tells its listeners (the browser) when the tree must be built again. It is itself
 * the root of the tree.
 */
public abstract class RvMy4DStructure implements IRvTreeTableComponent, RvMy4DPlanningListener
{
	protected final RvMy4DPlanning m_my4DPlanning;
	private final EventListenerList m_listeners = new EventListenerList();

	protected RvMy4DStructure(RvMy4DPlanning my4DPlanning)
	{
		m_my4DPlanning = my4DPlanning;
	}

	public void addListener(RvMy4DPlanningListener listener)
	{
		for (RvMy4DPlanningListener l : m_listeners.getListeners(RvMy4DPlanningListener.class))
			if (l == listener)
				return;
		m_listeners.add(RvMy4DPlanningListener.class, listener);
	}

	/** Adds the rows of the structure under the root. */
	protected abstract void fillTree(RvTreeTableUserObjectStructure root);

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		RvTreeTableUserObjectStructure root = toTreeTableUserObjectStructure(false);
		fillTree(root);
		root.calculateSize();
		return root;
	}

	/** The subtree of one row. */
	protected static RvTreeTableUserObjectStructure node(IRvTreeTableComponent component)
	{
		return component.toTreeTableUserObjectStructure(false);
	}

	/** Tells the listeners that the tree must be built again. */
	protected void fireStructureModified(RvMy4DPlanningEvent e)
	{
		for (RvMy4DPlanningListener l : m_listeners.getListeners(RvMy4DPlanningListener.class))
			l.structureModified(e);
	}

	@Override
	public void planningImported(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void structureModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }
}

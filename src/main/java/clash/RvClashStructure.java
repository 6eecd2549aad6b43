package clash;

import app.de.RvDEElement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import rv3D.Nullable;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The clash elements of the clash manager as a flat structure for the clash browser: one node a
 * registered element, kept in step with the manager's events.
 */
public class RvClashStructure implements IRvClashListener
{
	private final EventListenerList m_listeners = new EventListenerList();
	/** The root of the tree table, without element */
	private final RvClashStructureNode m_root = new RvClashStructureNode(this, null);
	private final List<RvClashStructureNode> m_nodes = new ArrayList<>();

	public RvClashStructure()
	{
		RvClashManager manager = RvClashManager.getInstance();
		for (ClashDEElement elem : manager.getClashDEElements())
			m_nodes.add(new RvClashStructureNode(this, elem));
		manager.addClashListener(this);
	}

	public void addClashStructureListener(IRvClashStructureListener listener)
	{
		for (IRvClashStructureListener l : m_listeners.getListeners(IRvClashStructureListener.class))
		{
			if (l == listener)
				return;
		}
		m_listeners.add(IRvClashStructureListener.class, listener);
	}

	/** The node of the element (item or group), null if it is not registered */
	public @Nullable RvClashStructureNode getRelatedNode(RvDEElement element)
	{
		for (RvClashStructureNode node : m_nodes)
		{
			if (node.elem().getElement() == element)
				return node;
		}
		return null;
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		RvTreeTableUserObjectStructure tree = m_root.toTreeTableUserObjectStructure(false);
		for (RvClashStructureNode node : m_nodes)
			tree.addSubTree(node.toTreeTableUserObjectStructure(false));
		tree.calculateSize();
		return tree;
	}

	@Override
	public void clashElementAdded(RvClashEvent e)
	{
		for (ClashDEElement elem : e.getConcernedClashElements())
			m_nodes.add(new RvClashStructureNode(this, elem));
		fireStructureModified(e);
	}

	@Override
	public void clashElementRemoved(RvClashEvent e)
	{
		m_nodes.removeIf(node -> e.getConcernedClashElements().contains(node.elem()));
		fireStructureModified(e);
	}

	@Override
	public void clashElementStatusChanged(RvClashEvent e)
	{
		fireStructureModified(e);
	}

	private void fireStructureModified(RvClashEvent source)
	{
		RvClashStructureEvent event = new RvClashStructureEvent(this, source);
		for (IRvClashStructureListener l : m_listeners.getListeners(IRvClashStructureListener.class))
			l.structureModified(event);
	}
}

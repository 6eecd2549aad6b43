package deviation;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The items of a DE that hold a deviation analysis, as a flat list for the deviation browser. It
 * follows the item and group events to stay in step with the DE.
 */
public class RvElementDeviationStructure implements RvDEItemListener, RvGroupStructureListener
{
	private final RvAppState m_appState;
	private final RvElementDeviationFrame m_frame;
	private final EventListenerList m_listeners = new EventListenerList();
	/** The root of the tree table, without item */
	private final RvElementDeviationStructureNode m_root = new RvElementDeviationStructureNode(this, null);
	private final List<RvElementDeviationStructureNode> m_nodes = new ArrayList<>();
	private RvDE m_de = null;

	public RvElementDeviationStructure(RvAppState appState, RvElementDeviationFrame frame)
	{
		m_appState = appState;
		m_frame = frame;
	}

	public void addListener(RvElementDeviationStructureListener listener)
	{
		for (RvElementDeviationStructureListener l : m_listeners.getListeners(RvElementDeviationStructureListener.class))
		{
			if (l == listener)
				return;
		}
		m_listeners.add(RvElementDeviationStructureListener.class, listener);
	}

	/** Lists the items of the DE that hold a deviation analysis */
	public void load(RvDE de)
	{
		m_de = de;
		m_nodes.clear();
		if (de != null)
		{
			de.getGroupStructure().forAllItems(item -> {
				if (item.hasDeviationAnalysis())
					m_nodes.add(new RvElementDeviationStructureNode(this, item));
			});
		}
		fire(null, Change.STRUCTURE);
	}

	public List<RvDEItem> getItemsFlatList()
	{
		List<RvDEItem> items = new ArrayList<>();
		for (RvElementDeviationStructureNode node : m_nodes)
			items.add(node.item());
		return items;
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		RvTreeTableUserObjectStructure tree = m_root.toTreeTableUserObjectStructure(false);
		for (RvElementDeviationStructureNode node : m_nodes)
			tree.addSubTree(node.toTreeTableUserObjectStructure(false));
		tree.calculateSize();
		return tree;
	}

	private RvElementDeviationStructureNode getNode(RvDEItem item)
	{
		for (RvElementDeviationStructureNode node : m_nodes)
		{
			if (node.item() == item)
				return node;
		}
		return null;
	}

	/**
	 * A deleted item leaves the list; an item that gains or loses its analysis joins or leaves it;
	 * any other change of a listed item is a modification.
	 */
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		RvDEItem item = e.item();
		if (item == null)
			return;
		RvElementDeviationStructureNode node = getNode(item);
		boolean deleted = e.type() == RvDEItemEvent.Type.ITEM_DELETED || e.type() == RvDEItemEvent.Type.ITEM_REMOVED;
		if (node != null && (deleted || !item.hasDeviationAnalysis()))
		{
			m_nodes.remove(node);
			fire(node, Change.REMOVED);
		}
		else if (node == null && !deleted && item.hasDeviationAnalysis())
		{
			node = new RvElementDeviationStructureNode(this, item);
			m_nodes.add(node);
			fire(node, Change.ADDED);
		}
		else if (node != null)
		{
			fire(node, e.isLightOperation() ? Change.LIGHT : Change.MODIFIED);
		}
	}

	/** A change of the groups may bring or take items: the list is read again */
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
		if (m_de != null)
			load(m_de);
	}

	private enum Change { STRUCTURE, LIGHT, MODIFIED, ADDED, REMOVED }

	private void fire(RvElementDeviationStructureNode node, Change change)
	{
		RvElementDeviationStructureEvent event = new RvElementDeviationStructureEvent(this, node);
		for (RvElementDeviationStructureListener l : m_listeners.getListeners(RvElementDeviationStructureListener.class))
		{
			switch (change)
			{
			case STRUCTURE -> l.structureModified(event);
			case LIGHT -> l.structureModifiedLight(event);
			case MODIFIED -> l.elementDeviationModified(event);
			case ADDED -> l.elementDeviationAdded(event);
			case REMOVED -> l.elementDeviationRemoved(event);
			}
		}
	}
}

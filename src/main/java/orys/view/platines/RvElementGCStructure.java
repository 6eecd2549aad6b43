package orys.view.platines;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import orys.object.RvElementGCItem;
import orys.orga.RvDUS;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The elements (anchor plates, rails, holes, sleeves...) of a DE that a predicate keeps, as a flat
 * list for one browser of the element frame. It follows the item and group events to stay in step
 * with the DE.
 */
public class RvElementGCStructure implements RvDEItemListener, RvGroupStructureListener
{
	private final RvAppState m_appState;
	private final RvElementGCFrame m_frame;
	private final Predicate<RvElementGCItem> m_predicate;
	private final List<RvElementGCBrowser> m_browsers = new CopyOnWriteArrayList<>();
	/** The root of the tree table, without item */
	private final RvElementGCStructureNode m_root = new RvElementGCStructureNode(this, null);
	private final List<RvElementGCStructureNode> m_nodes = new CopyOnWriteArrayList<>();
	private RvDE m_de = null;

	public RvElementGCStructure(RvAppState appState, RvElementGCFrame frame, Predicate<RvElementGCItem> predicate)
	{
		m_appState = appState;
		m_frame = frame;
		m_predicate = predicate;
	}

	public RvAppState appState()	{ return m_appState; }

	public RvElementGCFrame masterFrame()	{ return m_frame; }

	public void addListener(RvElementGCBrowser browser)
	{
		if (!m_browsers.contains(browser))
			m_browsers.add(browser);
	}

	private boolean keeps(RvDEItem item)
	{
		return item instanceof RvElementGCItem elem && (m_predicate == null || m_predicate.test(elem));
	}

	/** Lists the elements of the DE that the predicate keeps */
	public void load(RvDE de)
	{
		m_de = de;
		List<RvElementGCStructureNode> nodes = new ArrayList<>();
		if (de != null && de.getGroupStructure() != null)
			de.getGroupStructure().forAllItems(item -> {
				if (keeps(item))
					nodes.add(new RvElementGCStructureNode(this, (RvElementGCItem) item));
			});
		m_nodes.clear();
		m_nodes.addAll(nodes);
		RvDUS.setMapCouplesElemsIsDirty();
		for (RvElementGCBrowser browser : m_browsers)
			browser.synchronizeHard();
	}

	public void forAllItems(Consumer<RvElementGCItem> action)
	{
		for (RvElementGCStructureNode node : m_nodes)
			action.accept(node.item());
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		RvTreeTableUserObjectStructure tree = m_root.toTreeTableUserObjectStructure(false);
		for (RvElementGCStructureNode node : m_nodes)
			tree.addSubTree(node.toTreeTableUserObjectStructure(false));
		tree.calculateSize();
		return tree;
	}

	private RvElementGCStructureNode getNode(RvDEItem item)
	{
		for (RvElementGCStructureNode node : m_nodes)
			if (node.item() == item)
				return node;
		return null;
	}

	/** The element's data changed (a task on it progressed or ended): its row is repainted */
	public void acknowledgeElementGCModified(RvElementGCItem item)
	{
		if (getNode(item) == null)
			return;
		for (RvElementGCBrowser browser : m_browsers)
			browser.elementModified(item);
	}

	/**
	 * A deleted element leaves the list and a new one that the predicate keeps joins it; any other
	 * change of a listed element is a modification.
	 */
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		RvDEItem item = e.item();
		if (item == null)
			return;
		RvElementGCStructureNode node = getNode(item);
		boolean deleted = e.type() == RvDEItemEvent.Type.ITEM_DELETED || e.type() == RvDEItemEvent.Type.ITEM_REMOVED;
		if (node != null && deleted)
		{
			m_nodes.remove(node);
			RvDUS.setMapCouplesElemsIsDirty();
			for (RvElementGCBrowser browser : m_browsers)
				browser.synchronizeHard();
		}
		else if (node == null && !deleted && e.type() == RvDEItemEvent.Type.ITEM_ADDED && keeps(item))
		{
			m_nodes.add(new RvElementGCStructureNode(this, (RvElementGCItem) item));
			RvDUS.setMapCouplesElemsIsDirty();
			for (RvElementGCBrowser browser : m_browsers)
				browser.synchronizeHard();
		}
		else if (node != null)
		{
			if (e.type() == RvDEItemEvent.Type.METADATA_SET_MODIFIED)
				RvDUS.setMapCouplesElemsIsDirty();
			acknowledgeElementGCModified((RvElementGCItem) item);
		}
	}

	/** A change of the groups may bring or take elements: the list is read again */
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
		if (m_de != null)
			load(m_de);
	}
}

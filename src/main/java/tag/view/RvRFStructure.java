package tag.view;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import java.util.List;
import java.util.function.BiConsumer;

import tag.object.RvRFItem;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * The groups of a DE that hold RF items, as a tree shown by the RF browser. Its listeners are the RF
 * structure listeners of the project manager.
 */
public class RvRFStructure
{
	/** class ids of the items that the structure shows */
	public static final List<Integer> filteredClassIds = List.of(RvRFItem.classId);

	private final RvDE m_de;
	private RvRFStructureNode m_root = null;

	public RvRFStructure(RvDE de)
	{
		m_de = de;
	}

	public RvDE getDE()	{ return m_de; }

	public RvRFStructureNode root()	{ return m_root; }

	/**
	 * Builds the tree from the group structure of the DE: the root group and every group that
	 * holds RF items, itself or below it.
	 * @param bForce rebuild even if the tree is built already
	 */
	public void load(boolean bForce)
	{
		if (m_root != null && !bForce)
			return;
		RvGroupStructureNode gsRoot = m_de != null && m_de.getGroupStructure() != null ? m_de.getGroupStructure().root() : null;
		m_root = new RvRFStructureNode(this, gsRoot != null ? gsRoot.getItemGroup() : null);
		if (gsRoot != null)
			addChildren(m_root, gsRoot);
	}

	private void addChildren(RvRFStructureNode node, RvGroupStructureNode gsNode)
	{
		for (RvGroupStructureNode gsChild : gsNode.children())
		{
			RvDEItemGroup group = gsChild.getItemGroup();
			if (group == null || !holdsRFItems(group))
				continue;
			RvRFStructureNode child = new RvRFStructureNode(this, group);
			node.addChild(child);
			addChildren(child, gsChild);
		}
	}

	private static boolean holdsRFItems(RvDEItemGroup group)
	{
		if (!group.getItemsCopyList(filteredClassIds).isEmpty())
			return true;
		for (int i = 0; i < group.nbChildren(); i++)
			if (holdsRFItems(group.getChild(i)))
				return true;
		return false;
	}

	/** @return the node of the group of the given id, the root included, or null */
	public RvRFStructureNode getGroupNodeById(long id)
	{
		if (m_root == null)
			return null;
		if (m_root.id() == id)
			return m_root;
		return m_root.getChildById(id);
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		load(false);
		return m_root.toTreeTableUserObjectStructure(true);
	}

	private static List<RvRFStructureListener> listeners()
	{
		return RvProjectManager.getCurrent().getRFStructureListeners();
	}

	/** Rebuilds the tree and tells the listeners */
	public void fireEventStructureModified(RvConfigurationManager data)
	{
		load(true);
		RvRFStructureEvent e = new RvRFStructureEvent(this, data);
		for (RvRFStructureListener listener : listeners())
			listener.structureModified(e);
	}

	/** Rebuilds the tree, which may now hold the item's group, and tells the listeners of the item */
	public void fireEventRFItemAdded(RvRFItem item)
	{
		fireEventRFItemInGroup(item, RvRFStructureListener::RFItemAdded);
	}

	/** Rebuilds the tree after the item moved to another group, and tells the listeners of the item */
	public void fireEventRFItemGroupIdModified(RvRFItem item)
	{
		fireEventRFItemInGroup(item, RvRFStructureListener::RFItemGroupIdModified);
	}

	private void fireEventRFItemInGroup(RvRFItem item, BiConsumer<RvRFStructureListener, RvRFStructureEvent> call)
	{
		load(true);
		RvConfigurationManager data = new RvConfigurationManager();
		data.setConfigurationItem("NODE", getGroupNodeById(item.getItemGroupId()));
		data.setConfigurationItem("ITEM", item);
		RvRFStructureEvent e = new RvRFStructureEvent(this, data);
		for (RvRFStructureListener listener : listeners())
			call.accept(listener, e);
	}

	public void fireEventRFItemRemoved(RvRFStructureNode node, RvRFItem item)
	{
		RvConfigurationManager data = new RvConfigurationManager();
		data.setConfigurationItem("NODE", node);
		data.setConfigurationItem("ITEM", item);
		RvRFStructureEvent e = new RvRFStructureEvent(this, data);
		for (RvRFStructureListener listener : listeners())
			listener.RFItemRemoved(e);
	}
}

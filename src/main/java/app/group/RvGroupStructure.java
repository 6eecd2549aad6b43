package app.group;

import algo.octree.RvModel3DOctree;

import app.IPayload;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.awt.Color;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import java.util.stream.Stream;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvRFItem;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.RvSystemDef.SystemGroup;
import util.logging.Rvlog;

/** The groups of a project as a tree of nodes, the index of its groups by id, the octree of its
 * 3D models, and the hub of the group events. */
public class RvGroupStructure implements IPayload, IRvTreeTableComponent
{
	/** half size of the box of the root of the model octree, in meters (graphical setting) */
	public static int octreeRootHalfSize = 10000;
	/** size below which the model octree doesn't split, in meters (graphical setting) */
	public static float model3DOctreeTinySize = 1.f;
	@Deprecated
	public static int distanceThresholdTinySize_DEPRECATED = 0;

	private final @Nullable RvDE m_de;
	private @Nullable RvGroupStructureNode m_root;
	private final Map<Long, RvGroupStructureNode> m_nodesById = new ConcurrentHashMap<>();
	private final boolean m_bWithModelOctree;
	private @Nullable RvModel3DOctree m_model3DOctree;

	/** @param bWithModelOctree if true the structure keeps an octree of its models for display
	 * @param de the DE the structure belongs to; null for a structure of passage (an import) */
	public RvGroupStructure (boolean bWithModelOctree, @Nullable RvDE de)
	{
		m_bWithModelOctree = bWithModelOctree;
		m_de = de;
		setRoot(new RvDEItemGroup(de != null ? de.appState() : null));
	}

	public @Nullable RvDE getDE () { return m_de; }

	public @Nullable RvProject getRelatedProject () { return m_de != null ? m_de.getProject() : null; }

	public @Nullable RvGroupStructureNode root () { return m_root; }

	/** Makes group the root of the structure; the index is rebuilt from it. */
	public RvGroupStructureNode setRoot (@NotNull RvDEItemGroup group)
	{
		m_root = new RvGroupStructureNode(this, group);
		m_nodesById.clear();
		register(m_root);
		return m_root;
	}

	/** Enters node and the nodes below it in the index of the structure. */
	void register (@NotNull RvGroupStructureNode node)
	{
		node.setStructure(this);
		m_nodesById.put(node.id(), node);
		for (RvGroupStructureNode child : node.children())
			register(child);
	}

	/** Takes node and the nodes below it out of the index. */
	public void unregister (@NotNull RvGroupStructureNode node)
	{
		m_nodesById.remove(node.id(), node);
		for (RvGroupStructureNode child : node.children())
			unregister(child);
	}

	public @Nullable RvGroupStructureNode getGroupNodeById (long id)
	{
		RvGroupStructureNode node = m_nodesById.get(id);
		if (node != null && node.id() == id) return node;
		// ids may change after registration (database ids): rebuild the index once
		m_nodesById.clear();
		if (m_root != null) register(m_root);
		return m_nodesById.get(id);
	}

	public @Nullable RvDEItemGroup getItemGroupById (long id)
	{
		RvGroupStructureNode node = getGroupNodeById(id);
		return node != null ? node.getItemGroup() : null;
	}

	/** @return the item of that id in any group, or null */
	public @Nullable RvDEItem getItem (long id)
	{
		if (m_root == null || m_root.getItemGroup() == null) return null;
		RvDEItem[] found = new RvDEItem[1];
		m_root.getItemGroup().forAllItemsRecursive(item -> { if (found[0] == null && item.id() == id) found[0] = item; });
		return found[0];
	}

	/** Every group, parents before their children. */
	public void forAllGroups (@NotNull Consumer<RvDEItemGroup> action)
	{
		RvDEItemGroup groupRoot = m_root != null ? m_root.getItemGroup() : null;
		if (groupRoot == null) return;
		action.accept(groupRoot);
		groupRoot.forAllChildrenRecursive(action);
	}

	/** @return the node of the first group of that system group, level by level from the root; null if none */
	public @Nullable RvGroupStructureNode getFirstGroupNodeBySystemId (@NotNull SystemGroup systemGroup)
	{
		java.util.Deque<RvGroupStructureNode> pending = new java.util.ArrayDeque<>();
		if (m_root != null) pending.add(m_root);
		while (!pending.isEmpty())
		{
			RvGroupStructureNode node = pending.removeFirst();
			if (systemGroup.is(node.getItemGroup())) return node;
			pending.addAll(node.children());
		}
		return null;
	}

	public void forAllItems (@NotNull Consumer<RvDEItem> action)
	{
		if (m_root != null) m_root.forAllItemsRecursive(action);
	}

	/** @return the octree of the models of the structure, created on first use; null for a structure without one */
	public synchronized @Nullable RvModel3DOctree getModel3DOctree ()
	{
		if (m_model3DOctree == null && m_bWithModelOctree)
		{
			final double h = octreeRootHalfSize;
			RvBoundingBox bbRoot = new RvBoundingBox(-h, -h, -h, h, h, h);
			m_model3DOctree = new RvModel3DOctree(bbRoot, model3DOctreeTinySize, getRelatedProject());
		}
		return m_model3DOctree;
	}

	/** Creates a group of the DE under the group of id idParent (the root for 0).
	 * @param iSystemGroupId the system group it is, 0 for a user group
	 * @param color its color, null to keep the default one
	 * @return its node, or null if the parent is not found */
	public @Nullable RvGroupStructureNode createGroupStructureNode (String name, int iSystemGroupId, long idParent, @Nullable Color color)
	{
		RvGroupStructureNode nodeParent = idParent == 0 ? m_root : getGroupNodeById(idParent);
		if (nodeParent == null)
		{
			Rvlog.logger.error("Group " + idParent + " not found to create " + name);
			return null;
		}
		RvDEItemGroup group = new RvDEItemGroup(m_de != null ? m_de.appState() : null);
		group.setName(name, false);
		group.setDateCreation(new Date());
		group.setSystemGroupId_DUM(iSystemGroupId);
		if (color != null) group.setColor_DUM(color);
		if (m_de != null)
			return m_de.processAddGroup(group, nodeParent, true);
		RvGroupStructureNode node = new RvGroupStructureNode(this, group);
		nodeParent.addChild(node);
		register(node);
		fireEvent(RvDEItemEvent.Type.GROUP_ADDED, node, false);
		return node;
	}

	/** Moves the group of node under the group of nodeDest.
	 * @return false if it would go under itself, or one of them is missing */
	public boolean moveGroupNode (@Nullable RvGroupStructureNode node, @Nullable RvGroupStructureNode nodeDest, boolean bLightOperation)
	{
		if (node == null || nodeDest == null || node == nodeDest) return false;
		for (RvGroupStructureNode n = nodeDest; n != null; n = n.parent())
			if (n == node) return false;
		if (!nodeDest.addChild(node)) return false;
		register(node);
		if (m_de != null && m_de.databaseManager() != null)
			m_de.databaseManager().updatePartialGroup(node.getItemGroup(), "IDFATHER", true);
		fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, node, bLightOperation);
		if (m_de != null && node.getItemGroup() != null && node.getItemGroup().itemStreamRecursive().anyMatch(RvRFItem.class::isInstance))
			m_de.getRFStructure().fireEventStructureModified(null);
		return true;
	}

	/** Moves the items and the groups under the group of nodeDest; @return true if every one of them moved */
	public boolean moveToGroup (@NotNull List<RvDEItem> items, @NotNull List<RvDEItemGroup> groups, @NotNull RvGroupStructureNode nodeDest, boolean bLightOperation)
	{
		boolean bAllMoved = true;
		for (RvDEItem item : items)
			bAllMoved &= RvDE.moveItem(item, nodeDest);
		for (RvDEItemGroup group : groups)
			bAllMoved &= moveGroupNode(group.getGroupStructureNode(), nodeDest, true);
		fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, nodeDest, bLightOperation);
		return bAllMoved;
	}

	/** @return the tree of the groups, one a line, indented by depth */
	public String parseStructure ()
	{
		StringBuilder sb = new StringBuilder();
		if (m_root != null) parseStructure(m_root, 0, sb);
		return sb.toString();
	}

	private static void parseStructure (@NotNull RvGroupStructureNode node, int depth, StringBuilder sb)
	{
		if (node.getItemGroup() != null)
			sb.append(node.getItemGroup().getMyDescriptionInShort(depth)).append('\n');
		for (RvGroupStructureNode child : node.children())
			parseStructure(child, depth + 1, sb);
	}

	/** Sets the color of group, stores it and tells the world if asked. */
	public static void setGroupColor (@NotNull RvDEItemGroup group, @NotNull Color color, boolean bFireEvent)
	{
		group.setColor_DUM(color);
		RvGroupStructure structure = group.getRelatedGroupStructure();
		if (bFireEvent && structure != null)
		{
			// the database follows this event
			structure.fireEvent(new RvGroupStructureEvent(RvDEItemEvent.Type.GROUP_COLOR_MODIFIED, false)
					.setNode(group.getGroupStructureNode()).setConcernedGroups(new java.util.ArrayList<>(List.of(group))));
			return;
		}
		RvDE de = group.getDE();
		if (de != null && de.databaseManager() != null && !RvDE.isTransient(group))
			de.databaseManager().updatePartialGroup(group, "COLOR", true);
	}

	/** Shows the items of group transparent or not, and those of its child groups if bPropagateToChildren; the views redraw each item changed. */
	public static void setGroupTransparency (@NotNull RvDEItemGroup group, boolean bTransparent, boolean bPropagateToChildren)
	{
		Consumer<RvDEItem> setItemTransparency = item -> {
			if (item.setDisplayTransp_DUM(bTransparent))
				item.fireEvent(RvDEItemEvent.Type.TRANSPARENCY_MODIFIED, false);
		};
		if (bPropagateToChildren)
			group.forAllItemsRecursive(setItemTransparency);
		else
			group.forAllItems(setItemTransparency);
	}

	public void fireEvent (RvDEItemEvent.Type type, @Nullable RvGroupStructureNode node, boolean bLightOperation)
	{
		fireEvent(type, node, bLightOperation, null);
	}

	/** @param userData what the event concerns besides the node: an item goes in the event as its item */
	public void fireEvent (RvDEItemEvent.Type type, @Nullable RvGroupStructureNode node, boolean bLightOperation, @Nullable Object userData)
	{
		RvGroupStructureEvent e = new RvGroupStructureEvent(userData instanceof RvDEItem item ? item : null, type, bLightOperation).setNode(node);
		if (userData instanceof RvDEItem item)
			e.setConcernedItems(new java.util.ArrayList<>(List.of(item)));
		if (userData != null)
			e.setUserData(userData);
		fireEvent(e);
	}

	/** Hands the event to the listeners of group events of the project manager. */
	public void fireEvent (@NotNull RvGroupStructureEvent e)
	{
		RvProjectManager manager = RvProjectManager.getCurrent();
		if (manager == null) return;
		for (RvGroupStructureListener listener : manager.getGroupStructureListeners())
		{
			try { listener.onEventGroup(e); }
			catch (Exception ex) { Rvlog.logger.error(Rvlog.toString(ex)); }
		}
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure (boolean bCalculateSize)
	{
		return m_root != null ? m_root.toTreeTableUserObjectStructure(bCalculateSize) : new RvTreeTableUserObjectStructure();
	}

	/** @return the name of its project, which its row in the groups tree shows */
	public String name ()
	{
		RvProject project = getRelatedProject();
		return project != null ? project.name() : contextDependentType();
	}

	@Override
	public String contextDependentType () { return "Group structure"; }

	@Override
	public Stream<IProperty> getAllPropertiesStream () { return Stream.empty(); }
}

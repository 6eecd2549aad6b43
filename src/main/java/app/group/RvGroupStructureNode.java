package app.group;

import app.IPayload;
import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import event.RvContextMenuEvent;

import java.awt.Color;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import java.util.stream.Stream;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import util.HyperPath;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.orga.RvStringMap;

/** The node of the group structure that stands for one group: the hierarchy is the one of the
 * groups themselves, the node gives the group its place in its project's structure. */
public class RvGroupStructureNode implements IRvTreeTableComponent, IPayload
{
	private @Nullable RvGroupStructure m_structure;
	private @Nullable RvDEItemGroup m_group;

	public RvGroupStructureNode (@Nullable RvGroupStructure structure, @Nullable RvDEItemGroup group)
	{
		m_structure = structure;
		setGroup(group);
	}

	/** A node of structure whose group is set later by setGroup. */
	public RvGroupStructureNode (@Nullable RvGroupStructure structure)
	{
		this(structure, null);
	}

	/** Makes this node the one of group. */
	public void setGroup (@Nullable RvDEItemGroup group)
	{
		m_group = group;
		if (group != null)
			group.setGroupStructureNode(this);
	}

	public @Nullable RvDEItemGroup getItemGroup () { return m_group; }

	public @Nullable RvGroupStructure structure () { return m_structure; }

	void setStructure (@Nullable RvGroupStructure structure) { m_structure = structure; }

	public long id () { return m_group != null ? m_group.id() : 0L; }

	public String name () { return m_group != null ? m_group.name() : ""; }

	public @Nullable RvDE relatedDE () { return m_structure != null ? m_structure.getDE() : null; }

	public @Nullable RvDE getRelatedDE () { return relatedDE(); }

	public @Nullable RvProject getRelatedProject () { return m_structure != null ? m_structure.getRelatedProject() : null; }

	public boolean isActive () { return m_group != null && m_group.isActive(); }

	/** @return true for the root node of its project's structure */
	public boolean isProjectRootNode () { return m_structure != null && m_structure.root() == this; }

	/** @return the node of the parent group, null for the root */
	public @Nullable RvGroupStructureNode parent ()
	{
		RvDEItemGroup groupParent = m_group != null ? m_group.getParent() : null;
		return groupParent != null ? groupParent.getGroupStructureNode() : null;
	}

	/** @return the nodes of the child groups */
	public @NotNull List<RvGroupStructureNode> children ()
	{
		List<RvGroupStructureNode> vChildren = new ArrayList<>();
		if (m_group != null)
			m_group.forAllChildren(child -> { if (child.getGroupStructureNode() != null) vChildren.add(child.getGroupStructureNode()); });
		return vChildren;
	}

	/** Puts the group of child under the group of this node, in this node's structure. */
	public boolean addChild (@NotNull RvGroupStructureNode child)
	{
		if (m_group == null || child.m_group == null) return false;
		child.m_structure = m_structure;
		if (child.m_group.getParent() != null && child.m_group.getParent() != m_group)
			child.m_group.getParent().removeChild(child.m_group);
		return m_group.addChild(child.m_group);
	}

	public void lock () { if (m_group != null) m_group.setLocked(true, true); }

	public void unlock () { if (m_group != null) m_group.setLocked(false, true); }

	public @Nullable Object getMetadata (String key) { return m_group != null ? m_group.getMetadata(key) : null; }

	/** @return the names of the groups from the root down to this one, joined by "/" */
	public String path ()
	{
		RvGroupStructureNode nodeParent = parent();
		return nodeParent == null ? name() : nodeParent.path() + "/" + name();
	}

	/** @return the path below nodeRoot, such as "a/b" for the node b in the child a of nodeRoot;
	 * the full path if this node is not below nodeRoot, "" for nodeRoot itself */
	public String pathRelativeTo (@Nullable RvGroupStructureNode nodeRoot)
	{
		if (nodeRoot == null) return path();
		List<String> vNames = new ArrayList<>();
		for (RvGroupStructureNode node = this; node != null; node = node.parent())
		{
			if (node == nodeRoot) return String.join("/", vNames.reversed());
			vNames.add(node.name());
		}
		return path();
	}

	/** @return the path below the default group of the DE, where the user's own groups start */
	public String pathRelativeToOperationalRoot ()
	{
		RvDE de = relatedDE();
		RvDEItemGroup groupDefault = de != null ? de.getDefaultGroup() : null;
		return pathRelativeTo(groupDefault != null ? groupDefault.getGroupStructureNode() : null);
	}

	/** @param nameFilter if not null, only a child group of that name whose node passes is taken; a null filter takes any
	 * @return the first direct child group of that name */
	public @Nullable RvGroupStructureNode getFirstChildByName (String name, @Nullable java.util.function.Predicate<RvGroupStructureNode> nameFilter)
	{
		for (RvGroupStructureNode child : children())
			if (child.name().equals(name) && (nameFilter == null || nameFilter.test(child)))
				return child;
		return null;
	}

	/** @return the nearest group of that name below this one, level by level */
	public @Nullable RvGroupStructureNode getFirstChildByName_BreadthFirst (String name, @Nullable java.util.function.Predicate<RvGroupStructureNode> nameFilter)
	{
		Deque<RvGroupStructureNode> pending = new ArrayDeque<>(children());
		while (!pending.isEmpty())
		{
			RvGroupStructureNode node = pending.removeFirst();
			if (node.name().equals(name) && (nameFilter == null || nameFilter.test(node)))
				return node;
			pending.addAll(node.children());
		}
		return null;
	}

	/** Follows the names of path down from this node.
	 * @param bCreateIfMissing creates the groups that don't exist
	 * @param bAddToDE the created groups join the DE
	 * @param bStoreInDB the created groups are stored in the database
	 * @param bSkipEmptyNames names that are empty are passed over
	 * @return the node at the end of the path, or null if it doesn't exist and isn't created */
	public @Nullable RvGroupStructureNode getChildByPath (String[] path, boolean bCreateIfMissing, boolean bAddToDE, boolean bStoreInDB, boolean bSkipEmptyNames)
	{
		RvGroupStructureNode node = this;
		for (String name : path)
		{
			if (bSkipEmptyNames && (name == null || name.isEmpty())) continue;
			RvGroupStructureNode child = node.getFirstChildByName(name, null);
			if (child == null)
			{
				if (!bCreateIfMissing) return null;
				child = createGroup(RvAppState.getCurrent(), name, node, bAddToDE, bStoreInDB, new Date());
				if (child == null) return null;
			}
			node = child;
		}
		return node;
	}

	/** This group, its items, then the same for each child group. */
	public void forAllElementsRecursiveIncludingMe (@NotNull Consumer<RvDEElement> action)
	{
		if (m_group == null) return;
		action.accept(m_group);
		m_group.forAllItems(action::accept);
		for (RvGroupStructureNode child : children())
			child.forAllElementsRecursiveIncludingMe(action);
	}

	public void forAllItemsRecursive (@NotNull Consumer<RvDEItem> action)
	{
		if (m_group != null) m_group.forAllItemsRecursive(action);
	}

	/** Shows or hides this group, its items and all below on the view of eProp. */
	public void setDrawnOnView (@NotNull ElementProperty eProp, boolean bShow, boolean bFireEvent)
	{
		forAllElementsRecursiveIncludingMe(elem -> elem.setDrawnOnView(eProp, bShow, bFireEvent));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<IRvMenuItem> getContextualMenuItems (RvContextMenuEvent e)
	{
		RvAppState appState = RvAppState.getCurrent();
		RvContextualMenuManager contextualMenuManager = appState != null ? appState.contextualMenuManager() : null;
		if (contextualMenuManager == null) return null;
		RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvGroupStructureNode", contextualMenuManager);
		if (mh.getMethod(contextualMenuManager, e) == null) return null;
		return (List<IRvMenuItem>) mh.invokeMethodWithParameter(e);
	}

	/** This node, then the child groups, then the items of the group. */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure (boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure tree = new RvTreeTableUserObjectStructure();
		tree.setMe(new RvTreeTableUserObject(this));
		for (RvGroupStructureNode child : children())
			tree.addSubTree(child.toTreeTableUserObjectStructure(false));
		if (m_group != null)
			m_group.forAllItems(item -> tree.addObject(new RvTreeTableUserObject(item)));
		if (bCalculateSize)
			tree.calculateSize();
		return tree;
	}

	@Override
	public boolean allowsMove () { return m_group != null && !m_group.isDefaultGroup() && !m_group.isSystemGroup(); }

	@Override
	public boolean allowsAsChild (IRvTreeTableComponent comp) { return comp instanceof RvGroupStructureNode || comp instanceof RvDEItem; }

	@Override
	public boolean structureAllowsAsChild (IRvTreeTableComponent comp) { return allowsAsChild(comp); }

	@Override
	public boolean allowsDelete () { return allowsMove(); }

	/** Creates a group named name under nodeParent.
	 * @param bAddToDE if true the group joins the DE (and gets its id there), else it only joins the structure
	 * @param bStoreInDB if true the group is stored in the database
	 * @return the node of the new group, or null if nodeParent is null */
	public static @Nullable RvGroupStructureNode createGroup (RvAppState appState, String name, @Nullable RvGroupStructureNode nodeParent,
			boolean bAddToDE, boolean bStoreInDB, @Nullable Date date)
	{
		RvDEItemGroup group = new RvDEItemGroup(appState);
		group.setName(name, false);
		if (date != null)
		{
			group.setDateCreation(date);
			group.setDateModified(date, false);
		}
		return attach(group, nodeParent, bAddToDE, bStoreInDB);
	}

	/** Creates a group from the fields of groupInfo (or takes existingGroup), then gives it the imposed name, the metadata
	 * and the color when given, and puts it under nodeParent.
	 * @return the node of the group, or null if nodeParent is null */
	public static @Nullable RvGroupStructureNode createOrUpdateGroup (@Nullable RvDEItemGroup existingGroup, @Nullable RvConfigurationManager groupInfo,
			RvAppState appState, @Nullable String imposedName, @Nullable RvStringMap dataSet, @Nullable Color col, @Nullable RvGroupStructureNode nodeParent,
			boolean bAddToDE, boolean bStoreInDB)
	{
		RvDEItemGroup group = existingGroup;
		if (group == null)
			group = groupInfo != null ? fromBinaryInfo(groupInfo, appState) : new RvDEItemGroup(appState);
		if (imposedName != null)
			group.setName(imposedName, false);
		if (dataSet != null)
			group.putAll(dataSet);
		if (col != null)
			group.setColor_DUM(col);
		if (existingGroup != null && existingGroup.getGroupStructureNode() != null)
			return existingGroup.getGroupStructureNode();
		return attach(group, nodeParent, bAddToDE, bStoreInDB);
	}

	/** A group holding the fields of a group read from a file (RvDEItemGroup.readBinaryDum: the light format has no
	 * comments, hyperlink, creator nor metadata); its id is given when it is added. */
	private static RvDEItemGroup fromBinaryInfo (@NotNull RvConfigurationManager info, RvAppState appState)
	{
		RvDEItemGroup group = new RvDEItemGroup(appState);
		group.setName((String) info.getConfigurationItem("NAME"), false);
		group.setColor_DUM((Color) info.getConfigurationItem("COLOR"));
		if (info.containsConfigurationItem("METADATA"))
		{
			group.setComments((String) info.getConfigurationItem("COMMENTS"), false);
			group.setHyperlink(new HyperPath((String) info.getConfigurationItem("HYPERLINK"), URI.class), false);
			group.setCreatorId((int) info.getConfigurationItem("CREATORID"));
			group.getMetadataSet().fromString((String) info.getConfigurationItem("METADATA"));
		}
		group.setDateCreation((Date) info.getConfigurationItem("DATECREATIONTS"));
		group.setDateLastModified_DUM((Date) info.getConfigurationItem("DATELASTMODIFIEDTS"));
		return group;
	}

	private static @Nullable RvGroupStructureNode attach (@NotNull RvDEItemGroup group, @Nullable RvGroupStructureNode nodeParent, boolean bAddToDE, boolean bStoreInDB)
	{
		if (nodeParent == null)
		{
			Rvlog.logger.error("No parent group for the new group " + group.name());
			return null;
		}
		RvDE de = nodeParent.relatedDE();
		if (bAddToDE && de != null)
			return de.processAddGroup(group, nodeParent, bStoreInDB);
		RvGroupStructureNode node = new RvGroupStructureNode(nodeParent.structure(), group);
		nodeParent.addChild(node);
		if (nodeParent.structure() != null)
			nodeParent.structure().register(node);
		return node;
	}

	@Override
	public String toString () { return name(); }

	@Override
	public String contextDependentType () { return "Group"; }

	@Override
	public Stream<IProperty> getAllPropertiesStream () { return Stream.empty(); }
}

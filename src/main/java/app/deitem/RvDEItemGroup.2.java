package app.deitem;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import util.HyperPath;
import util.RvTranslation;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import view.gen.RvPanel;

public class RvDEItemGroup extends RvDEElement implements IRvElement
{
	/**
	 * Modification detail
	 */
	public enum GroupModificationDetail
	{
		/**
		 * Name modified
		 */
		name,
		
		/**
		 * Comment modified
		 */
		comment,

		/**
		 * Hyperlink modified
		 */
		hyperlink,

		/**
		 * Modification date modified
		 */
		datelastmodified,

		/**
		 * Metadataset modified
		 */
		metadataset,
		
		/**
		 * The complete group structure was modified
		 */
		globally,
		
		/**
		 * References to capabilities were added
		 */
		capabilities
	}	

	//----------------------------------------------------------------------------
	
	/**
	 * List of items.
	 * Those are not deep copies, but rather RvDEItem references.
	 * A copy-on-write list prevents simultaneously iterating and writing to m_items.
	 */
	@NotNull
	private final List<RvDEItem> m_items = new CopyOnWriteArrayList<>();
	
	/**
	 * A flat list of the items of this group and of all its children recursively (cached for assemblies).
	 */
	@Deprecated
	private List<RvDEItem> m_itemsFlatList;
	
	/**
	 * List of child nodes.
	 */
	@NotNull
	private final List<RvDEItemGroup> m_children = new ArrayList<>();
	
	/**
	 * The parent.
	 */
	private RvDEItemGroup m_parent = null;
	
	/**
	 * Related transient data (not null if this group is the root node of a transient tree structure).
	 */
	@Nullable
	private RvTransientData m_relatedTransientData = null;
		
	/**
	 * The metadata set
	 */
	@NotNull
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	/**
	 * Creator id
	 */
	private int m_creatorId = 0;
	
	/**
	 * The hyperlink
	 */
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();

	/**
	 * The comment
	 */
	private String m_comment = "";
	
	/**
	 * Group structure node (for various purposes)
	 */
	private RvGroupStructureNode m_gsNode = null;
	
	//----------------------------------------------------------------------------
	
	/**
	 * Checks if the given raw DE item is remarkable.
	 * We evaluate the REMARKABLE rule action on this node.
	 * @param item a given RvDENode (can be either an RvDEItem or an RvDEItemGroup)
	 * @return true if remarkable (this is if a rule tells us so).
	 */
	public static boolean isRemarkable(RvDENode item)
	{
		// A holder is needed because the lambda can only capture effectively final locals. Once
		// set, it never goes back to false, so one REMARKABLE action anywhere in the walk is
		// enough.
		final AtomicBoolean bRemarkable = new AtomicBoolean(false);
		
		Consumer<RuleNode> whatToApply = nodeRuleAction ->
		{
			RuleAction a = (RuleAction) nodeRuleAction;			
			// Rule actions of any other type are ignored; only REMARKABLE marks the node.
			if (a.getType() != RuleAction.RuleActionType.REMARKABLE)
				return;
			
			bRemarkable.set(true);
			Rvlog.logger.debug("Action: isRemarkable " + item.name());
		};
		
		RvRuleManager man = RvRuleManager.getCurrent();
		if (man.verbosity() > 2)
			Rvlog.logger.debug("Applying custom remarkable rules for " + item.name());
        man.walkNodes(whatToApply, item);

		// The flag is read only after walkNodes returns.
		return bRemarkable.get();

	}

	/**
	 * Does this node automatically contain at least one remarkable node? Note that remarkability checks can be defined in the rule manager.
	 * @return true if this group, one of its descendant groups or one of their items is remarkable.
	 */
	public boolean containsRemarkableNode()
	{
		// A one-element array serves as a mutable result inside the lambda. The traversal itself
		// cannot be stopped, so after the first hit every remaining group returns at once without
		// evaluating rules.
		final boolean[] res = new boolean[1];
		res[0] = false;
		
		forAllGroupsRecursiveIncludingMe(group ->
		{
			if (res[0])
				return;
			
			if (isRemarkable(group))
			{
				res[0] = true;
				return;
			}
			
			if (group.m_items != null)
			{
	            for (RvDENode item : group.m_items)
	            {
	    			if (isRemarkable(item))
	    			{
	    				res[0] = true;
	    				return;
	    			}
	
	    		}
			}
		});
		
		return res[0];
	}

	/**
	 * Assembles this group.
	 * All child groups are assembled recursively first, then this group is marked as an assembly.
	 * @param vRemarkableItems not used
	 * @param vRemarkableGroups not used
	 * @param bFireEvent whether modification events are fired
	 */
	@SuppressWarnings("unchecked")
	private void assemble(@Nullable List<RvDENode> vRemarkableItems, @Nullable List<RvDENode> vRemarkableGroups,
			boolean bFireEvent)
	{	
		// Clears the cached flat item list so the next forAllItemsRecursive rebuilds it from the
		// changed tree.
		m_itemsFlatList = null;
		
		// child groups that already were assemblies
		@SuppressWarnings("rawtypes")
		List assemblyChildren = new ArrayList();
		
		// Descendants that were already assemblies are collected before the recursive assemble
		// below. Afterwards every descendant is an assembly and they could no longer be told
		// apart.
		forAllChildrenRecursive(group ->
		{
			if (group.isAssembly())
				assemblyChildren.add(group);
		});

		forAllChildrenRecursive(group ->
		{
			group.assemble(bFireEvent);
		});
	
		
		// isAssembly accepts only the exact value "1". Events are not fired per call here but at
		// most once below.
		addMetadata("IS_ASSEMBLY", "1", false);
		setDirtyBoundingBox(true, false);
		setDirtyShare();
		if (bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);

			for (RvDEItemGroup child : (List<RvDEItemGroup>) assemblyChildren)
			{
				child.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
				fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
			}
		}
	}

	/**
	 * Stores the IDs of the given nodes, separated by spaces, as metadata under the given key.
	 */
	private void addMetaListOfIDs(List<RvDENode> vRemarkableNodes, String sKey)
	{
		// The key is removed first, so a null or empty list leaves no stale entry behind. For
		// example, nodes with ids 4, 17 and 9 are stored as "4 17 9".
		removeMetadata(sKey, false);
		if (RvUtil.isNullOrEmpty(vRemarkableNodes))
			return;
		
		List<String> vRemarkableIDs = new ArrayList<>();
		for (RvDENode item : vRemarkableNodes)
			vRemarkableIDs.add(String.valueOf(item.id())); 
		
		addMetadata(sKey, String.join(" ", vRemarkableIDs), false);		
	}
	
	//----------------------------------------------------------------------------
	/**
	 * Unpacks an assembly group: the assembly flag is removed from this group
	 * (and, optionally, from all its children recursively).
	 * Nothing happens if this group lies inside an ancestor assembly and unpacking subassemblies is not allowed.
	 * @param bFireEvent
	 * @param bRecursive
	 * @return false if the group could not be unpacked
	 */
	public boolean disassemble(boolean bFireEvent, boolean bRecursive)
	{
		// A group nested inside an assembly can only be unpacked when the configuration allows it.
		// Otherwise the call returns false and changes nothing.
		boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
		
		if (hasAncestorAssembly() && !bAllowUnpackSubassemblies)
			return false;
		
		m_itemsFlatList = null;
		
		removeMetadata("IS_ASSEMBLY", false);

		if (bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
		}
		
		// The return values of descendant calls are discarded. The result reflects only this
		// group.
		if (bRecursive) forAllChildrenRecursive(group -> group.disassemble(bFireEvent, true));
		return true;
	}

	@Override
	public boolean isAssembly()
	{
		// A missing, empty or any other value than "1" means this group is not an assembly.
		String sval = getStringMetadata("IS_ASSEMBLY");
		if (RvUtil.isNullOrEmpty(sval))
			return false;
		return "1".equals(sval);
	}
	
	/**
	 * Is one of the ancestors of this group an assembly?
	 * @return
	 */
	public boolean hasAncestorAssembly()
	{
		///////////////////////////
		// do we have an assembly parent?
		RvDEItemGroup parent = getParent();
		if (parent == null)
			return false;
		
		// Recurses up to the root, so the cost grows with the depth of the tree.
		if (!parent.isAssembly() && !parent.hasAncestorAssembly())
			return false;
		
		return true;
	}
	
	/**
	 * Checks if a given frame is supposed to display this item 
	 * @param panel
	 */
	@Override
	public boolean checkIfShouldBeDisplayed(@Nullable RvPanel panel)
	{
		if (panel == null)
			return false;

		/////////////////////////
		switch (panel.frameType())
		{
			case POV:
				return isDrawnOnPovView();
				
			case TOP:
				return isDrawnOnTopView();
			
			case ISO:
				return isDrawnOn3DView();
		
			default:
				return false;
		}
	}
	
	/**
	 * Returns the parent group of this group.
	 * @return
	 */
	@Override
	public RvDEItemGroup getParent()
	{
		return m_parent;
	}

	/**
	 * Returns the assembly root of this element: the highest ancestor reached through an unbroken chain of assemblies starting at this group.
	 * @return null if this group is not an assembly
	 */
	@Override
	public RvDEItemGroup getAssemblyRoot()
	{
		// Example: with R (not an assembly) > A (assembly) > B (assembly) > this (assembly), the
		// result is A. If this group is not an assembly, the result is null regardless of its
		// ancestors.
		RvDEItemGroup thisLevel = this;
		
		while (thisLevel != null)
		{
			boolean isThisLevelAnAssembly  = thisLevel.isAssembly();
			if (!isThisLevelAnAssembly)
				return null;
			RvDEItemGroup thisLevelParent = thisLevel.getParent();
			
			if ((thisLevelParent == null) || (!thisLevelParent.isAssembly()))
				return thisLevel;
			
			thisLevel = thisLevelParent;			
		}
		
		return null;
	}
	
	@NotNull
	public List<RvDEItem> getAssemblyRemarkableItems()
	{
		List<RvDEItem> remarkableItems = new ArrayList<>();
		
		if (!isAssembly())
			return remarkableItems;
		
		RvDE myDE = getRelatedDE();
		// Without a related DE the list is empty even for an assembly.
		if (myDE == null)
			return remarkableItems;
		
		// Only direct items are checked, not those of descendant groups.
		for (RvDEItem child : m_items)
			if (isRemarkable(child))
				remarkableItems.add(child);
				
		return remarkableItems;
	}
	
	@NotNull
	public List<RvDEItemGroup> getAssemblyRemarkableChildren()
	{
		List<RvDEItemGroup> remarkableGroups = new ArrayList<>();
		
		if (!isAssembly())
			return remarkableGroups;
		
		RvDE myDE = getRelatedDE();
		if (myDE == null)
			return remarkableGroups;
		
		for (RvDEItemGroup child : m_children)
			if (isRemarkable(child))
				remarkableGroups.add(child);
				
		return remarkableGroups;
	}
	
	public RvTransientData relatedTransientData()
	{
		// Transient data is inherited from the nearest ancestor that holds it. The result is null
		// if no group up to the root has any.
		if (m_relatedTransientData != null)
			return m_relatedTransientData;
		
		if (m_parent == null)
			return null;
		
		return m_parent.relatedTransientData();
	}
	
	public Path getTransientPath()
	{
		RvTransientData data = relatedTransientData();
		return (data != null) ? data.getPathFull() : null;
	}
	
	public void setRelatedTransientData(@Nullable RvTransientData data)
	{
		m_relatedTransientData = data;
	}
	
	/**
	 * The path, i.e. where this group is located.
	 */
	public String path()
	{
		String relativePath = name();
		
		// Example: root "Site" > "Floor1" > this "RoomA" gives "Site/Floor1/RoomA".
		if (m_parent == null)
			return relativePath;
			
		return m_parent.path() + "/" + relativePath;
	}
	
	//-------------- Links

	/**
	 * Returns the project the DE belonging to this group belongs to, null if unknown.
	 * @return
	 */
	@Override
	public RvProject getRelatedProject()
	{
		return RvProjectManager.getRelatedProject(this, RvProject.class);
	}

	@Override
	public RvSiteStructure getRelatedSiteStructure()
	{
		RvProject relatedProject = getRelatedProject();
		return (relatedProject != null) ? relatedProject.getSiteStructure() : null;
	}
	
	@Override
	public RvGroupStructure getRelatedGroupStructure()
	{
		RvDE relatedDE = getDE();
		return (relatedDE != null) ? relatedDE.getGroupStructure() : null;
	}

	
	/**
	 * Returns the related DE containing this group, null if unknown.
	 */
	@Override
	public RvDE getRelatedDE()
	{
		RvProject relatedProject = getRelatedProject();
		return (relatedProject != null) ? relatedProject.getDE() : null;
	}

	@Override
	@NotNull
	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	/**
	 * Calls a method on this object by name.
	 * @param methodNameWithPossibleStringArgument
	 * @return
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}
	
	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent)
	{
		m_metadataSet.addMetadata(key, val);
		
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
	}
	
	@Override	
	public void removeMetadata(String key, boolean bFireEvent)
	{
		m_metadataSet.removeMetadata(key);
		
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
	}
	
	public List<RvDEItemGroup> setDateLastModified_DUM(Date aDate, List<RvDEItemGroup> groupsWhoseDateWasModified)
	{
		// This list accumulates the groups touched: this group first, then each ancestor up to the
		// root. Example: this in A in R gives [this, A, R]. A null argument starts a new list.
		List<RvDEItemGroup> groupsWhoseDateWasModifiedUpdated = groupsWhoseDateWasModified;
		
		if (groupsWhoseDateWasModifiedUpdated == null)
			groupsWhoseDateWasModifiedUpdated = new ArrayList<RvDEItemGroup>();
		
		m_dateLastModified = aDate;
		groupsWhoseDateWasModifiedUpdated.add(this);
	
		if (m_parent != null)
			groupsWhoseDateWasModifiedUpdated = m_parent.setDateLastModified_DUM(aDate, groupsWhoseDateWasModifiedUpdated);
		
		return groupsWhoseDateWasModifiedUpdated;
	}
	
	public void fireEvent(@NotNull RvGroupStructureEvent e)
	{
		// Without a group structure node or structure, the event is dropped silently.
		if (m_gsNode == null)
			return;
		RvGroupStructure structure = m_gsNode.structure();
		if (structure == null)
			return;
		
		// The event's node is always overwritten with this group's node before dispatch.
		e.setNode(m_gsNode);
		structure.fireEvent(e);
	}
	
	@Override
	public void fireEvent(@NotNull RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData)
	{
		if (m_gsNode == null)
			return;
		RvGroupStructure structure = m_gsNode.structure();
		if (structure == null)
			return;		
	
		structure.fireEvent(typeEvent, m_gsNode, bLightOperation, userData);
	}
	
	@Override
	public boolean setDateModified(Date aDate, boolean bFireEvent)
	{
		// If the single-argument setter reports false, nothing is fired and ancestors keep their
		// dates.
		if (!setDateLastModified_DUM(aDate))
			return false;
		
		if (bFireEvent)
		{
			setDirtyShare();
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.datelastmodified);
		}
		
		/////////
		if (m_parent != null)
			m_parent.setDateModified(aDate, bFireEvent);
		
		return true;
	}
	
	public int creatorId()
	{
		return m_creatorId;
	}

	public void setCreatorId(int id)
	{
		m_creatorId = id;
	}

	@Reflect
	@Deprecated
	public String hyperlink()
	{
		return m_hyperPath.toString();
	}
	
	@Override
	public HyperPath getHyperlink()
	{
		return m_hyperPath;
	}
	
	public void openlink()
	{
		HyperPath.open(m_hyperPath.getURI());
	}

	@Override
	public void setHyperlink(HyperPath lnk, boolean bFireEvent)
	{
		m_hyperPath = lnk;
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.hyperlink);
	}
	
	@Override
	public String getDateModifiedAsString()
	{
		// A new formatter is created per call because SimpleDateFormat instances are not
		// thread-safe. There are two spaces between date and time. The result is an empty string
		// when there is no creation date.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");
		return dateCreation() == null ? "" : df.format(dateCreation());
	}

	@Override
	public String getCreatorName()
	{
		// The numeric id is returned as text, "0" when it was never set.
		return Integer.toString(m_creatorId);
	}
	
	@Override
	public String printType()
	{
		return RvTranslation.getString("PM_RvDEItem.ttc.LabelGroup");
	}

	@Override
	public String getComments()
	{
		return m_comment;
	}

	@Override
	public boolean setComments(String comment, boolean bFireEvent)
	{
		m_comment = comment;

		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.comment);
		return true;
	}
	
	//--------------------
	
	
	/**
	 * Gets the root ancestor.
	 * @return the root-most ancestor. Know that if the current group has only 1 parent, the parent will be the root. The method getRootAncestor() is intended for groups situated at least 1 layer below the root!
	 */
	public RvDEItemGroup getRootAncestor()
	{
		// Precondition: this group has a parent, since m_parent is dereferenced unchecked.
		// Example: for R > A > this, R has no parent, so A is returned; for R > this, R is
		// returned.
		RvDEItemGroup parent = m_parent.getParent();
		
		if ((parent == null) || (parent.getParent() == null))
			return m_parent;
		
		return m_parent.getRootAncestor();
	}
	
	@Override
	public boolean setParent(RvDENode node)
	{
		if (node instanceof RvDEItemGroup)
			return setParent_DUM((RvDEItemGroup)node);
		return false;
	}
	
	/**
	 * Sets the parent of this group to another group.
	 * Does not change the group structure itself!!! This is considered a low level function.
	 * @param parent
	 */
	public boolean setParent_DUM(RvDEItemGroup parent)
	{
		m_itemsFlatList = null;
		
		if (parent == null)
		{
			// The previous parent is remembered only when detaching, that is, when the new parent
			// is null.
			m_oldParent = m_parent;
		}
		
		// Only the upward link changes; no m_children list is touched. Only the new parent's
		// bounding box is marked dirty.
		m_parent = parent;
		if (m_parent != null)
			m_parent.setDirtyBoundingBox(true, false);
		return true;
	}

	/**
	 * Executes the given method for this group and recursively for all the children (including children of children etc.)
	 * @param whatToDo
	 */
	public void forAllGroupsRecursiveIncludingMe(Consumer<RvDEItemGroup> whatToDo)
	{
		if (whatToDo == null)
			return;
		
		/////
		whatToDo.accept(this);
		
		////
		forAllChildrenRecursive(whatToDo);
	}
	
	/**
	 * Executes the given method recursively for all the children (including children of children etc.)
	 * @param whatToDo
	 */
	public void forAllChildrenRecursive(Consumer<RvDEItemGroup> whatToDo)
	{
		if (whatToDo == null)
			return;
		
		/////
		for (RvDEItemGroup group : m_children)
		{
			// Depth-first pre-order: each group is visited before its own children.
			group.forAllGroupsRecursiveIncludingMe(whatToDo);
		}		
	}
	
	/**
	 * Executes the given method for all the direct children (not including the children of children etc.)
	 * @param whatToDo
	 */
	public void forAllChildren(Consumer<RvDEItemGroup> whatToDo)
	{
		if (whatToDo == null)
			return;
		
		m_children.forEach(whatToDo);
	}

	/**
	 * Executes the given method for all the items in this group (excluding items in children groups!!!)
	 * @param whatToDo
	 */
	public void forAllItems(Consumer<RvDEItem> whatToDo)
	{
		if (whatToDo == null)
			return;
		
		/////
		m_items.forEach(whatToDo);		
	}
	
	/**
	 * Executes the given method recursively for all the items in this group (including items in children groups or in children groups of children etc.)
	 * @param whatToDo
	 */
	public void forAllItemsRecursive(Consumer<RvDEItem> whatToDo)
	{
		// For an assembly, the flat list is built once and reused until assemble, disassemble,
		// setParent_DUM or addChild clears it. Other groups stream their items from the tree on
		// every call.
		addAssemblyToFlatList();
		forEachItemInFlatList(whatToDo);	
	}
	
	/**
	 * Executes the given method for all child groups recursively and for all the items in this group and in all children recursively.
	 * @param whatToDo
	 */
	public void forAllElementsRecursive(Consumer<RvDEElement> whatToDo)
	{
		// All descendant groups are visited first, excluding this group, and only then all items.
		forAllChildrenRecursive
		(
			group -> whatToDo.accept(group)
		);
		
		forAllItemsRecursive
		(
			item -> whatToDo.accept(item)
		);
			
	}

	
	/**
	 * Adds all items recursively attached to this assembly to a flat list.
	 * Does nothing if the item is not an assembly.
	 * Note that this method does not necessarily add children of regular groups!
	 */
	private void addAssemblyToFlatList()
	{
		if (!isAssembly())
			return;
		
		// A non-empty cached list is reused. An empty or null one is rebuilt on every call.
		if (!RvUtil.isNullOrEmpty(m_itemsFlatList))
			return;
		
		///////////
		synchronized (this)
		{
			m_itemsFlatList = new ArrayList<>();  
			m_itemsFlatList.addAll(m_items);
			for (RvDEItemGroup child : m_children)
			{
				if (child == null)
					continue;
				
				/////////
				child.forAllItemsRecursive(item -> m_itemsFlatList.add(item));
			}
		}
	}
	
	/**
	 * Runs the given method on each item of m_itemsFlatList, or of the recursive item stream if there is no flat list.
	 * @param whatToDo
	 */
	private void forEachItemInFlatList(Consumer<RvDEItem> whatToDo)
	{
		// A flat list is present only after addAssemblyToFlatList built one; otherwise items come
		// from the recursive stream.
		if (m_itemsFlatList != null)
		{
			if (whatToDo != null)
				m_itemsFlatList.forEach(whatToDo);
		}
		else
			itemStreamRecursive().forEach(whatToDo);
	}
	
	/**
	 * Returns a stream consisting of the items in this group PLUS the item streams from children groups recursively.
	 * Note that if we have an assembly in mind, please call addAssemblyToFlatList() first, because that method will significantly improve performance.
	 * @return
	 */
	public Stream<RvDEItem> itemStreamRecursive()
	{
		// The stream reads the copy-on-write item lists, so concurrent item writes do not disturb
		// an ongoing traversal.
		Stream<RvDEItem> myItems= itemStreamLocal();
		
		//////////////
		if (RvUtil.isNullOrEmpty(m_children))
			return myItems;
		
		return Stream.concat
		(
			myItems, 
			m_children.stream().flatMap(RvDEItemGroup::itemStreamRecursive)
		);
	}
	
	/**
	 * Returns the items in this group as a stream.
	 * @return
	 */
	private Stream<RvDEItem> itemStreamLocal()
	{
		Stream<RvDEItem> myItems;
		
		if (m_items.isEmpty())
			myItems = Stream.empty();
		else
			myItems = m_items.stream();
		
		return myItems;
	}	
	
	/**
	 * Returns the given item, or all items of the given group recursively, as a flat list.
	 * @param elem
	 * @return null if elem is null
	 */
	public static List<RvDEItem> getItemsFlatList(RvDEElement elem)
	{
		if (elem == null)
			return null;
		
		List<RvDEItem> vItemsFlat = new ArrayList<>();
		if (elem instanceof RvDEItem)
			vItemsFlat.add((RvDEItem)elem);
		else if (elem instanceof RvDEItemGroup)
		{
			RvDEItemGroup group = (RvDEItemGroup) elem;
			group.forAllItemsRecursive(item -> vItemsFlat.add(item));
		}
		
		return vItemsFlat;
	}
	
	/**
	 * Finds the first (most upright) descending group whose path (the subscription path)
	 * @param startingHere
	 * @param comparePath
	 * @return
	 */
	public static RvDEItemGroup getFirstDescendingSubscriptionRootGroup(RvDEItemGroup startingHere, @NotNull Path comparePath)
	{
		if (startingHere == null)
			return null;
		
		/////////////////
		return startingHere.getFirstDescendingSubscriptionRootGroup(comparePath);
	}
	
	/**
	 * Finds the first (most upright) descending group whose path (the subscription path)
	 * @param comparePath
	 * @return
	 */
	private synchronized RvDEItemGroup getFirstDescendingSubscriptionRootGroup(@NotNull Path comparePath)
	{
		Path path = null;
		
		//////////////////
		Object metadata = getMetadata("SUBSCRIPTIONPATH");
		// Non-string metadata is turned into a path through its toString.
		if (metadata != null)
		{
			if (metadata instanceof String)
				path = Paths.get((String)metadata);
			else
				path = Paths.get(metadata.toString());
		}
		
		/////////////////
		if (path != null)
			return comparePath.equals(path) ? this : null;
				
		/////////////
		for (RvDEItemGroup child : m_children)
		{
			if (child == null)
				continue;
			
			///////
			RvDEItemGroup foundGroup = child.getFirstDescendingSubscriptionRootGroup(comparePath);
			if (foundGroup != null)
				return foundGroup;
		}
		
		///////
		return null;
	}


	/**
	 * Adds a child.
	 * The parent is also set.
	 * If the child was already present, returns false.
	 * @param child
	 * @return
	 */
	public boolean addChild(RvDEItemGroup child)
	{
		return addChild(child, true);
	}

	/**
	 * Adds a child and sets its parent.
	 * @param child
	 * @param bInformWorld whether the share is marked dirty
	 * @return false if the child is null or was already present
	 */
	public boolean addChild(RvDEItemGroup child, boolean bInformWorld)
	{
		if (child == null)
			return false;
		
		// The cache is cleared even when the child turns out to be present already and nothing is
		// added.
		m_itemsFlatList = null;
		
		/////////
		if (m_children.contains(child))
			return false;
	
		/////////////
		m_children.add(child);
		// The parent link is set after the child is listed, so both directions are consistent when
		// the method returns.
		child.setParent_DUM(this);
		setDirtyBoundingBox(true, false);
		
		if (bInformWorld)
			setDirtyShare();
	
		return true;
	}
	
	public Path getAttachedDataFolder()
	{
		// Transient groups use the folder of their transient data. Others use the DE directory,
		// and the result is null when neither is known.
		if (RvDE.isTransient(this))
			return getTransientPath();
		
		/////////////
		RvDE myDE = (getRelatedProject() != null) ? getRelatedProject().getDE() : null;
		return (myDE != null) ? Paths.get(myDE.DEDirectory()) : null;
	}
	
}

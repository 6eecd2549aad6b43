/*
 * Represents one node in a tree of item groups: each node holds a group id, resolves its group
 * lazily from the related project, and passes name, metadata, date and status lookups to that
 * group, returning an empty string when none resolves. Nodes link to a parent and an ordered child
 * list, and the path methods climb the parent chain joining group names with "/". invoke maps a
 * fixed set of attribute names to these lookups for table display. toTreeTableUserObjectStructure
 * turns the subtree into display structures, listing the group's items and then the child nodes
 * with system groups last. Removal walks the children recursively under the two force flags.
 */
package tag.view;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rv3D.Reflect;

import tag.object.RvRFItem;

import util.RvDebug;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

public class RvRFStructureNode implements IRvFilterable,IRvTableDisplayable,IRvMenuProvider,IRvTreeTableComponent{

	/**
	 * Stays -1 when the node is built without a group; idPath prints it through an int cast.
	 */
	private long id = -1;
	/**
	 * Cached group; while null, getItemGroup tries again to resolve it from the project.
	 */
	private RvDEItemGroup group = null;
	private final static String NULLMETA = "";

	public void setEmptyGroup_DUM() {
		group = null;
	}

	private RvRFStructure structure;
	private RvRFStructureNode parent;
	/**
	 * Copy-on-write, so loops over children read a snapshot and do not fail if the list changes
	 * during traversal.
	 */
	private final List<RvRFStructureNode> children = new CopyOnWriteArrayList<RvRFStructureNode>();
	
	public RvRFStructure structure(){return structure;}
	
	/**
	 * Reads the cached field directly, so no project lookup happens; gives null rather than an
	 * empty list when no group is cached.
	 */
	public List<RvDEItem> relatedItems() { return group != null ?  group.getItemsCopyList(RvRFStructure.filteredClassIds) : null;}
	
	@Reflect
	public String contextDependentType() {return type();}
	
	@Reflect
	public String getSharedStatus() {
		RvDEItemGroup grp = getItemGroup();
		if (grp == null) {return NULLMETA;}
		return grp.getSharedStatus();
	}
	
	
	public String isLockedStr() {
		RvDEItemGroup grp = getItemGroup();
		if (grp == null) {return NULLMETA;}
		return grp.isLockedStr();
	}
	
	/**
	 * Resolves the group, possibly through the project, and hands the name to RvMethodHandler;
	 * null when no group resolves.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		RvDEItemGroup grp = getItemGroup();
		if (grp == null) {return null;}
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, grp);
	}
	
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		if (obj == null) {return new String(NULLMETA);}
		return obj.toString();
	}
	
	public String userName() {return name(); }
	
	public String type() {return "GROUP";}
	
	
	public String relativePath() {
		RvDEItemGroup relatedGroup = this.getItemGroup();
		String relativePath = NULLMETA;
		if (relatedGroup != null) 
			relativePath = relatedGroup.name();
		return relativePath;
	}
	
	/**
	 * Builds the full path by recursing to the root. Example: groups "A" > "B" > "C" give "A/B/C"
	 * for the deepest node. A node without a group adds an empty segment, giving "A//C".
	 */
	public String path() {
		RvDEItemGroup relatedGroup = this.getItemGroup();
		String relativePath = NULLMETA;
		if (relatedGroup != null) 
			relativePath = relatedGroup.name();
		
		if (parent == null)
			return relativePath;
		return 
			parent.path() + "/" + relativePath;
	}
	
	

	/**
	 * Stops at relativeGp and includes its name. If relativeGp is not an ancestor, the recursion
	 * runs to the root and the result equals path().
	 */
	public String pathRelativeTo(RvRFStructureNode relativeGp) {
		RvDEItemGroup relatedGroup = this.getItemGroup();
		String relativePath = NULLMETA;
		if (relatedGroup != null) 
			relativePath = relatedGroup.name();
		
		if (this == relativeGp)
			return relativePath;
		if (parent == null)
			return relativePath;
		return 
			parent.pathRelativeTo(relativeGp) + "/" + relativePath;
	}

	
	/**
	 * Same walk as pathRelativeTo, but returns the segments as a new list. Example: with
	 * relativeGp "A", node C under A > B gives ["A", "B", "C"].
	 */
	public List<String> pathRelativeTo_asList(RvRFStructureNode relativeGp) {
		List<String> pathList = null;
		RvDEItemGroup relatedGroup = this.getItemGroup();
		String relativePath = NULLMETA;
		if (relatedGroup != null) {relativePath = relatedGroup.name();}
		
		if ((this == relativeGp) || (parent == null)){
			pathList = new ArrayList<String>();
			pathList.add(relativePath);
		}else {
			List<String> parentPathList = parent.pathRelativeTo_asList(relativeGp);
			pathList = new ArrayList<String>();
			pathList.addAll(parentPathList);
			pathList.add(relativePath);
		}
		
		
		return pathList;
	}

	/**
	 * Leaves out the root's own name: the recursion stops once the parent is structure.root().
	 * Example: root R > A > B gives "A/B" for B and "A" for A. Called on the root itself, it
	 * returns the root's name.
	 */
	public String pathRelativeToOperationalRoot() {
		RvDEItemGroup relatedGroup = this.getItemGroup();
		String relativePath = NULLMETA;
		if (relatedGroup != null) 
			relativePath = relatedGroup.name();
		
		if ((parent == structure.root()) || (parent == null))
			return relativePath;
		return 
			parent.pathRelativeToOperationalRoot() + "/" + relativePath;
	}
	
	/**
	 * The long id is narrowed to int before printing, so ids beyond the int range come out
	 * truncated.
	 */
	public String idPath() {
		String relativeIdPath = 
			String.valueOf((int)id);
			
		if (parent == null)
			return relativeIdPath;
		return 
			parent.idPath() + "/" + relativeIdPath;
	}
	
	
	@Override
	public Object invoke(String name,String... params) {
		switch (name) {
		case "userName": {return userName();}
		case "type": { return type(); }
		case "contextDependentType": { return contextDependentType(); }
		case "getSharedStatus": {return getSharedStatus();}
		case "isLockedStr": {return isLockedStr();}
		case "getAttribute": {
			// With at least one parameter the call is dispatched again on params. With none it
			// drops to the unknown-name reply below, and getAttributeString does the same.
			if (params.length > 0) { return invoke(params); }
			break;
		}
		case "getAttributeString": {
			if (params.length > 0) { return invoke(params); }
			break;
		}
		case "id": {return id();}
		// Resolves the group on demand; empty string when none resolves.
		case "nbPoints3DHR": {RvDEItemGroup grp = getItemGroup(); if (grp == null) {return NULLMETA;} return grp.nbPoints3DHR();}
		case "getLocalisationQualityStr": {return NULLMETA;}
		case "getTranslatedName": {return NULLMETA;}
		case "workflowStatus": {return NULLMETA;}
		case "name": {return name();}
		case "comments": {return comments();}
		
		case "dateCreationString": {
			// A missing format argument falls back to day.month.year hour:minute.
			return dateCreationString(params.length>0 ? params[0] : "dd.MM.yyyy HH:mm");
		}
		case "dateLastModifiedString": {
			return dateLastModifiedString(params.length>0 ? params[0] : "dd.MM.yyyy HH:mm");
		}
		case "editionMode":{ return NULLMETA;}
		case "nbTagElements":{ return NULLMETA;}
		
		default: {
			break;
		}
		}
		
		// Unknown names produce a visible error string only in the development environment;
		// elsewhere they quietly give an empty string.
		if (RvDebug.isDevelopmentEnvironment()) {
			Rvlog.logger.warn("RvGroupStructureNode DEFAULTING! [[error] no "+name + " method]");
			return "[[error] no "+name + " method]";
		} else {
			return NULLMETA;
		}
	}
	

	public String dateCreationString(String format) {
		RvDEItemGroup group = getItemGroup();
		if (group == null) {return NULLMETA;}
		return group.dateCreationString(format);
	}
	
	public String dateLastModifiedString(String format) {
		RvDEItemGroup group = getItemGroup();
		if (group == null) {return NULLMETA;}
		return group.dateLastModifiedString(format);
	}
	
	
	public String comments() {
		RvDEItemGroup grp = getItemGroup();
		if (grp != null) {return grp.getComments();}
		return NULLMETA;
	}


	public String name() {
		RvDEItemGroup grp = getItemGroup();
		if (grp != null) {return grp.name();}
		return NULLMETA;
	}
	
	public Object getMetadata(String key) {
		RvDEItemGroup grp = getItemGroup();
		if (grp == null) {return null;}
		return grp.getMetadataSet().getMetadata(key);
	}
	
	public String getStringMetadata(String key) {
		RvDEItemGroup grp = getItemGroup();
		if (grp == null) {return NULLMETA;}
		return grp.getMetadataSet().getStringMetadata(key);
	}
	
	
	/**
	 * children is final and initialised, so in practice a node is a leaf exactly when its list is
	 * empty.
	 */
	public boolean isLeafNode() {
		if (children == null)
			return true;
		if (children.size() > 0)
			return false;
		return true;
	}
	
	public long id() {return id; }
	public RvRFStructureNode parent() { return parent;}
	
	
	public RvDE relatedDE() {
		return structure.getDE();	
	}
	

	public List<RvRFStructureNode> children() {
		return children;
	}
	public void setParent(RvRFStructureNode node) {
		this.parent = node;
	}
	
	
	/**
	 * A failed lookup is not cached, so each call retries the project search until a group is
	 * found. The search needs a related project for this node; otherwise the result is null.
	 */
	public RvDEItemGroup getItemGroup() {
		if (this.group == null) {
			IRvProject relatedProject =  RvProjectManager.getRelatedProject(this);
			this.group = 
				relatedProject != null ?  
				relatedProject.getGroupStructure().getItemGroupById(this.id) : null;
		}
		return this.group;
	}

	/**
	 * A null group gives id -1, and later lookups then search the project for id -1.
	 */
	public RvRFStructureNode(RvRFStructure structure, RvDEItemGroup gp) {
		super();
		this.parent = null;
		this.structure = structure;
		this.group = gp;
		this.id = gp != null ? gp.id() : -1;
	}

	public void detachChild(RvRFStructureNode node) {
		if (node == null) {return;}
		if (this.children == null) {return;}
		this.children.remove(node);
	}
	
	/**
	 * node must not be null: detachChild ignores null, but the following removeAll dereferences
	 * it. Always clears the whole detached subtree, including default and system groups.
	 */
	public void removeChild(RvRFStructureNode node) {
		detachChild(node);
		node.removeAll(true, true);
	}
	
	@Deprecated
	public void removeAll(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion) {
		if (RvUtil.isNullOrEmpty(this.children)) {return;}
		List<RvRFStructureNode> childrenToRemove = 
			new ArrayList<RvRFStructureNode>();
		for (RvRFStructureNode child : this.children) {
			RvDEItemGroup grp = child.getItemGroup();
			if (bForceDeletion) {
				if (bAlsoForceSystemGroupDeletion) {
					childrenToRemove.add(child);
				} else {
					if ((grp != null) && (grp.isDefaultGroup() || grp.isSystemGroup())) {
						// pas d'impact structure
					} else {
						// pas group default ni système, il faut retirer le groupe de la structure
						childrenToRemove.add(child);
					}
				}
				child.removeAll(bForceDeletion,bAlsoForceSystemGroupDeletion);
			} else {
				// Requires each child's group to resolve, since grp is used without a null check
				// in this branch.
				if (grp.allowsOperation(RvDEItemGroup.OPERATION_DELETE_ME)) {
					childrenToRemove.add(child);
					child.removeAll(bForceDeletion,bAlsoForceSystemGroupDeletion);
				}
			}
		}
		
		for (RvRFStructureNode grpToRemove : childrenToRemove) {
			this.children.remove(grpToRemove);
		}
	}
	
	
	/**
	 * Does not detach node from any previous parent, so a node added twice ends up in both child
	 * lists.
	 */
	public void addChild(RvRFStructureNode node) {
		this.children.add(node);
		node.setParent(this);
	}
	

	/**
	 * On the root, it finds the node of the item's group and recurses there. On other nodes it
	 * only fires the removal event when asked. The item's group must be present and differ from
	 * the root for anything to happen, and no child list is changed here.
	 */
	public void removeItemNodeIfExists(RvRFItem item, boolean bFireEvent) {
		if  ( 
				(this == this.structure.root()) && 
				(this.children != null) 
			) {
			

			// le noeuds est le node de root group,
			// on envoie la direction récursive
			// vers le node dont le groupe correspond 
			// à l'item
			RvRFStructureNode directParentGsNode = 
				structure.getGroupNodeById(item.getItemGroupId());
			if ((directParentGsNode != null) && (directParentGsNode != this))  {
				// le groupe a été recherché dans la structure 
				// et il est different du root node
				directParentGsNode.removeItemNodeIfExists(item, bFireEvent) ;
			}
		} else {
			if (bFireEvent)
				structure.fireEventRFItemRemoved(this, item);
		}
	}


	/**
	 * Index rules follow List.add(int, E), so an index outside 0..size throws.
	 */
	public void insertChild(int index, RvRFStructureNode node) {
		this.children.add(index, node);
		node.setParent(this);
	}

	/**
	 * Depth-first, pre-order search over descendants only; this node's own id is never matched.
	 */
	public RvRFStructureNode getChildById(long id) {
		if (RvUtil.isNullOrEmpty(this.children)) {return null;}
		for (RvRFStructureNode child : this.children) {
			if (child.id() == id) {
				return child;
			} else {
				RvRFStructureNode node = child.getChildById(id);
				if (node != null) {
					return node;
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches by reference identity, and resolves each visited child's group, which may trigger
	 * project lookups.
	 */
	public RvRFStructureNode getChild(RvDEItemGroup group) {
		if (group == null) {return null;}
		if (RvUtil.isNullOrEmpty(this.children)) {return null;}
		for (RvRFStructureNode child : this.children) {
			if (child.getItemGroup() == group) {
				return child;
			} else {
				RvRFStructureNode node = child.getChild(group);
				if (node != null) {
					return node;
				}
			}
		}
		return null;
	}
	
	


	/* pas encore d'item de menu disponible pour le groupe de points arbre */
	@Override
	public ArrayList<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		return new ArrayList<IRvMenuItem>();
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);
		
		
		RvDEItemGroup grp = getItemGroup();
		List<RvDEItem> relatedItems = 
			grp != null ? 
			grp.getItemsCopyList(  RvRFStructure.filteredClassIds) 
			: null;
		// Items are listed only for nodes built from a real group; id -1 skips them.
		if ((relatedItems != null) && (id != -1)) {
			for (RvDEItem item : relatedItems) {
				// A failing item is logged and skipped, so its siblings still appear.
				try {
					RvTreeTableUserObjectStructure subTree = item.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);				
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));	
				}
			}
		}
		
		if (children != null) {
			
			List<RvRFStructureNode> childrenNonSysteme = 
				new ArrayList<RvRFStructureNode>();

			List<RvRFStructureNode> childrenSysteme = 
				new ArrayList<RvRFStructureNode>();
			List<RvRFStructureNode> childrenAvecGroupesSystemeALaFin = 
				new ArrayList<RvRFStructureNode>();
			
			// séparation des groupes système et non-système
			// pour placer les groupes système à la fin de l'arbre
			for (RvRFStructureNode child : children) {
				RvDEItemGroup childGroup = child.getItemGroup();
				if ( (childGroup == null) || (childGroup.isSystemGroup() == false)) {
					childrenNonSysteme.add(child);
					continue;
				}
				childrenSysteme.add(child);
			}
		
			childrenAvecGroupesSystemeALaFin.addAll(childrenNonSysteme);
			childrenAvecGroupesSystemeALaFin.addAll(childrenSysteme);
			
			// ajout des enfants
			for (RvRFStructureNode child : childrenAvecGroupesSystemeALaFin) {
				try {
					// Subtrees are built with false so size is calculated once, at the top-level
					// call.
					RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);				
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));	
				}
			}
		}
		
		if (bCalculateSize) {
			treeTableNode.calculateSize();
		}
		
		return treeTableNode;	
	}


	@Override
	public boolean allowsAsChild(IRvTreeTableComponent comp) {
		// Accepts only instances of RvGroupStructureNode or RvRFItem; any other component is
		// refused.
		if ((comp instanceof RvGroupStructureNode) == false) {
			if ((comp instanceof RvRFItem) == false) {
				return false;
			}
		}
		return true;
	}


	@Override
	public boolean structureAllowsAsChild(IRvTreeTableComponent comp) {
		if ((comp instanceof RvGroupStructureNode) == false) {
			if ((comp instanceof RvRFItem) == false) {
				return false;
			}
		}
		return true;
	}
	
}

/*
 * Models a tree node that holds an id, text attributes, optional item and primitive lists and a
 * configuration store, with helpers to link, search, flatten and walk the tree. Parent links stay
 * in step with child lists only when the tree is changed through addChild, removeChild and
 * setParent. Paths are built from ids up to the root. fixatePath pushes a PATH and a reference
 * value matched by RF_REGEX down the subtree into item and primitive metadata.
 */
package util.orga;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.model.primitives.RvPrimitive;

public class RvBaseOBS
{
	/**
	 * Starts empty rather than null because getChildById calls equals on each child's id.
	 */
	private String	m_id			= "";
	/**
	 * Per-node store: fixatePath writes PATH and RF into it and reads the ITEMS list from it.
	 */
	@Deprecated
	private			RvConfigurationManager m_dataManager = new RvConfigurationManager();
	public 			void setId(String id)									{ this.m_id = id; }
	public 			String id()												{ return m_id; }
	private 		String m_originalPath = "";
	@Nullable private String m_sRawName = null;

	public 			void setRawName(String sRawName)						{ m_sRawName = sRawName; }

	public 			String getRawName()										{ return m_sRawName; }

	public			void setDataManager(RvConfigurationManager mgr)			{ m_dataManager = mgr; }
	public			RvConfigurationManager dataManager()					{ return m_dataManager; }
	private			RvStringMap m_mTextAttributes = new RvStringMap();
	/**
	 * Le nom de la ressource s'il existe.
	 * @return nom de ressource
	 */
	public String getName()
	{
		return this.getTextAttribute("NAME");
	}

	public String getOwner()
	{
		return this.getTextAttribute("OWNER");
	}

	public 			RvStringMap getTextAttributes()							{ return m_mTextAttributes; }
	public			void addTextAttribute(String sKey, String sValue)		{ m_mTextAttributes.put(sKey,sValue); }
	public			void addTextAttributes(RvStringMap textAttributes)		{ if(textAttributes==null) return;
																			if(m_mTextAttributes==null) m_mTextAttributes = new RvStringMap();
																			m_mTextAttributes.putAll(textAttributes); }
	/**
	 * Order of direct children, which fixes the order of every search, flattening and walk below.
	 */
	@NotNull		private final List<RvBaseOBS> m_vChildren			= new ArrayList<>();


	public			RvBaseOBS getChild(int i)								{ return (m_vChildren == null) ? null : m_vChildren.get(i); }

	

	/**
	 * Changed only through setParent_DUM, which addChild and removeChild call, so it matches the
	 * parent's list when those methods are used.
	 */
	protected 		RvBaseOBS m_parent						= null;						
	@NotNull
	public 			List<RvBaseOBS> children()								{ return m_vChildren; }
	public 			boolean hasChildren()									{ if(RvUtil.isNullOrEmpty(children())) return false; return true; }
	public 			boolean hasUniqueChild()								{ if((children()!=null)&&(children().size()==1)) return true; return false; }
	public 			RvBaseOBS parent()										{ return m_parent; }
	public 			boolean hasParent()										{ if(m_parent != null) return true; return false; }
	public 			RvBaseOBS root()										{ return (m_parent != null) ? m_parent.root() : this; }
	private 		void setParent_DUM(RvBaseOBS parent)					{ m_parent = parent; }
	/**
	 * Detaches from the current parent first, then attaches through addChild so both sides are
	 * updated; null only detaches.
	 */
	public 			void setParent(@Nullable RvBaseOBS parent)   {if (this.parent() != null) this.parent().removeChild(this); if (parent != null) parent.addChild(this); }
	protected List<RvDEItem> m_vItems;
	public 			List<RvDEItem> getItems()    	{ return m_vItems; }
	public 			void setItems(List<RvDEItem> vItems)	{ m_vItems = vItems; }
	private List<RvPrimitive> m_vPrimitives = null;
	public 			List<RvPrimitive> getPrimitives() 	{ return m_vPrimitives; }
	public 			void setPrimitives(List<RvPrimitive> vPrimitives) {m_vPrimitives=vPrimitives; }
	
	/**
	 * Does not detach obs from an earlier parent; use setParent to move a node so it is not listed
	 * under two parents.
	 */
	public 			void addChild(RvBaseOBS obs)							{ m_vChildren.add(obs); obs.setParent_DUM(this); }
	public 			void removeChild(int i)									{ removeChild(m_vChildren.get(i)); }
	/**
	 * Iterates over a copy because removeChild changes m_vChildren during the loop.
	 */
	public 			void removeAllChildren()								{ for(RvBaseOBS child : new ArrayList<>(m_vChildren)) removeChild(child); }
	public 			void removeChild(RvBaseOBS child)						{ child.setParent_DUM(null); m_vChildren.remove(child); }
	
	/**
	 * Depth-first pre-order: each child is tested before its own subtree, and the first match
	 * wins; with bRecusrively false only direct children are checked.
	 */
	public 			RvBaseOBS getChildById(String id, boolean bRecusrively)
	{
		for(RvBaseOBS child : m_vChildren) 		
		{
			if (child.id().equals(id)) 					return child;
			if (!bRecusrively)							continue; // pas de recherche dans les sous-noeuds
			RvBaseOBS obsFound = child.getChildById(id, true);
			if (obsFound != null) 						return obsFound;
		}
		return null;
	}

	public 			RvBaseOBS getChildByName(String sName, boolean bRecusrively)
	{
		for (RvBaseOBS child : m_vChildren)
		{
			if (child.getName().equals(sName)) return child;
			if (!bRecusrively) continue; // pas de recherche dans les sous-noeuds
			RvBaseOBS obsFound = child.getChildByName(sName,true);
			if (obsFound != null) return obsFound;
		}
		return null;
	}

	/**
	 * Direct children come first, then each child's descendants in turn: for root R with children
	 * A(A1) and B(B1) the result is A, B, A1, B1.
	 */
	public			List<RvBaseOBS> childrenFlat()
	{
		List<RvBaseOBS> ret = new ArrayList<>();
		ret.addAll(m_vChildren);
		for(RvBaseOBS child : m_vChildren) ret.addAll(child.childrenFlat());
		return ret;
	}

	/**
	 * Post-order: subtrees are visited before the node itself, so the starting node reaches walker
	 * last.
	 */
	public			void walk(Consumer<RvBaseOBS> walker)
	{
		m_vChildren.forEach(x -> x.walk(walker));
		walker.accept(this);
	}
	
	public			String getPath(String sDelim)
	{
		if(m_parent == null) 	return id();
		return m_parent.getPath(sDelim)+sDelim+id();	
	}

	public			String getPath()
									{ return getPath("/"); }

	public			String printPath()
									{ return getPath("|"); }

	/**
	 * The loop stops at the node with no parent, so the root's id is left out: for R/A/B called on
	 * B the list is [A, B].
	 */
	public List<String> getPathList()
	{
		final List<String> vPath = new ArrayList<>();
		RvBaseOBS obs = this;
		while(obs.parent() != null)
		{
			vPath.add(obs.id());
			obs = obs.parent();
		}
		Collections.reverse(vPath);
		return vPath;
	}

	public void fixatePath(boolean recurseIntoChildren)
	{
		fixatePath(recurseIntoChildren, null, null);
	}


	/**
	 * Matches a whole string of optional digits, three letters, three or four digits, two letters,
	 * an optional letter and an optional hyphen, such as 12ABC123DE or ABC1234XYZ-.
	 */
	public static Pattern RF_REGEX = Pattern.compile("(?<TRANCHE>[0-9]+)?(?<SE>[A-Za-z]{3})(?<CHRONO>[0-9]{3,4})(?<BIGRAMME>[A-ZA-Za-z]{2})(?<AUTRES>[A-ZA-Za-z]{1})?(-)?$");

	/**
	 * Modifie les métadonnées PATH en se basant SI APPELE SUR LA TETE DES NOEUDS A LA RACINE DE L'ARBRE
	 * ATTENTION C'EST DE LA FONCTION DESTRUCTIVE !!! AUCUNE SAUVEGARDE N'EST REALISEE
	 * @param recurseIntoChildren
	 */
	private void fixatePath(boolean recurseIntoChildren, String parentPath, String currentRF)
	{
		// Recreates the store if it was set to null, so the writes below have a target.
		if (m_dataManager == null) setDataManager(new RvConfigurationManager());
		// Path de la ressource actuelle
		String path;
		// The top call uses the full ancestor path, with any '/' inside ids turned into '|'. For
		// root R, child A and grandchild B/C the stored paths are R, R|A and R|A|B|C.
		if (parentPath == null) path = this.getPath().replaceAll("/", "|"); // on est à la racine du de l'arborescence
		else
		{
			path = parentPath + this.id().replace("/", "|");
		}
		m_dataManager.setConfigurationItem("PATH", path);
		// items du NOEUD
		List<RvPrimitive> primitives = this.getPrimitives();
		// Items come from the store's ITEMS entry, not from m_vItems.
		List<RvDEItem> items = m_dataManager.getAsList("ITEMS", RvDEItem.class);

		//ID = RF
		if(RF_REGEX.matcher(m_id).matches()) currentRF = m_id;

		// A node whose id matches RF_REGEX becomes the reference for itself and its subtree;
		// otherwise the inherited value, possibly null, is stored.
		m_dataManager.setConfigurationItem("RF", currentRF);

		// Pour chaque DEItem
		if (items != null) for (RvDEItem item : items)
		{
			// An item whose own name matches RF_REGEX takes its name as RF; otherwise it gets the
			// inherited reference, and with none RF is left as is.
			item.addMetadata("PATH", path, false);
			// S'il y a quelque chose qui ressemble à une RF à l'intérieur de l'item, alors on fait passer la RF enregistrée dans la structure
			if(RF_REGEX.matcher(item.getName()).matches()) item.addMetadata("RF", item.getName(), false);
			else if(currentRF != null)
			{
				item.addMetadata("RF", currentRF, false);
			}
		}
		if (primitives != null) for (RvPrimitive prim : primitives)
		{
			prim.metadataset.addMetadata("PATH", path);
			// S'il y a quelque chose qui ressemble à une RF à l'intérieur de l'item, alors on fait passer la RF enregistrée dans la structure
			if(RF_REGEX.matcher(prim.getName()).matches()) prim.metadataset.addMetadata("RF", prim.getName());
			else if(currentRF != null)
			{
				prim.metadataset.addMetadata("RF", currentRF);
			}
		}

		if (recurseIntoChildren)
		{
			// The trailing '|' lets each child append only its own id.
			path += "|";
			for (RvBaseOBS child : m_vChildren)
			{
				child.fixatePath(true, path, currentRF);
			}
		}
	}
	
	public			List<RvPrimitive> primFlat()
	{
		final List<RvPrimitive> ret = new ArrayList<>();
		List<RvPrimitive> primitives = this.getPrimitives();
		if(primitives != null) ret.addAll(primitives);
		for (final RvBaseOBS rvBaseOBS : m_vChildren)
		{
			ret.addAll(rvBaseOBS.primFlat());
		}
		return ret;
	}

	/** indique si le noeud courant possède au moins une primitive
	@return boolean
	*/
	public boolean containsAtLeastOnePrimitive()
	{
		if (this.getPrimitives() != null && !this.getPrimitives().isEmpty()) return true;
		else
		{
			return false;
		}
		
	}
	
	/**
		Retourne la liste à plat des noeuds sous le noeud courant
	*/

	public			List<RvBaseOBS> allChildrenFlatList(boolean bIncludingMe)
	{
		// Unlike childrenFlat, each node precedes its own descendants; bIncludingMe affects only
		// this node, since the recursion always passes true.
		List<RvBaseOBS> list = new ArrayList<>();
		if(bIncludingMe) list.add(this);
		for(RvBaseOBS child : m_vChildren) 
		{
			list.addAll(child.allChildrenFlatList(true));
		}
		return list;
	}

	public 			void deleteSubHierarchies()
	{
		// Primitives are gathered before the children are cleared, so the whole subtree's
		// primitives end up on this node.
		setPrimitives(primFlat());
		m_vChildren.clear();		
	}

	public			void print()
	{
		System.out.println("\nNode ["+m_mTextAttributes.getSafe("TYPE")+"] '"+((id()==null) ? "" : id() )+"'"+
													"\n\t"+(children() == null ? 0 : children().size())+" child(ren)"+
													"\n\t"+m_mTextAttributes.getKeys().size()+" attribute(s): "+printHash());
		if (children() == null) return;
		for(RvBaseOBS nodeChild: children()) 
		{
			if(nodeChild!=null) nodeChild.print();
			else Rvlog.logger.error("Null node!");
		}
	}

	public			String printHash()
	{
		StringBuilder s= new StringBuilder();
		for(Map.Entry<String,String> pair : m_mTextAttributes.entrySet())
			s.append("\n\t\t").append(pair.getKey()).append(" = ").append((pair.getValue() == null ? "null" : pair.getValue()));
		return s.toString();
	}

	public 			String toString() 										{ return "Node ID: "+ id() +" children: "+ m_vChildren.size(); }

	@NotNull
	public			String getTextAttribute(String sKey)
	{
        // Gives an empty string when the map is null, so getName and getOwner return non-null in
        // that case.
        if(m_mTextAttributes != null) 
            return m_mTextAttributes.getSafe(sKey);
        else
        	return "";
	}

}

/*
 * Tree node for a calibration job structure shown in a tree table. Each node has an id, a name, a
 * parent link and a lazily created child list. It finds its RvCalibrationJob by asking the owning
 * RvCalibrationJobStructure for the job with its id. Tree table columns reach job values through
 * getAttribute, which forwards a name to RvMethodHandler. Recursive helpers flatten or search the
 * descendants, and toTreeTableUserObjectStructure mirrors the subtree into tree table objects.
 */
package calibration;

import java.util.ArrayList;
import java.util.List;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

//=================================================================
/**
* Node of a calibration job structure, displayable in a tree table.
*/
public class RvCalibrationJobStructureNode implements IRvTreeTableComponent
{
	/**
	 * Per-node store for extra values; the four methods below only delegate to it.
	 */
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	
	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}
	public Object getMetadata( String name )
	{
		return m_metadataSet.getMetadata(name);
	}
	public String getStringMetadata( String name )
	{
		return m_metadataSet.getStringMetadata(name);
	}
	public void addMetadata( String name, Object val )
	{
		m_metadataSet.addMetadata(name, val);
	}
	// =================================================================
	//									PRIVATE
	// =================================================================

	private String 			 id;
	private String           name;
	private String           parentid;
	
	private RvCalibrationJobStructure structure;
	private RvCalibrationJobStructureNode          parent;
	private List<RvCalibrationJobStructureNode>    children = null;

	
	// =================================================================
	//									PUBLIC
	// =================================================================

	public RvCalibrationJobStructure structure()
	{
		return structure;
	}
	
	// Returns the associated calibration job
	public RvCalibrationJob getJob()
	{
		// The lookup by id is repeated on every call, so changing the id with setId changes which
		// job is returned.
		return structure.getJobById( id );
	}
	
	public Object getAttribute( String par )
	{	
        RvCalibrationJob job= getJob();
		
		if ( job==null)
		{
			return null;
		}
		// Only reached with a non-null job; par and the job go to RvMethodHandler.invokeMethod,
		// and its result is returned unchanged.
		return RvMethodHandler.invokeMethod( par, job );
	}
	public String type() 	    { return "CALIBRATIONJOBNODE";	}
	public String id()          { return id; }
	public String name()        { return name; }
	public String parentid()    { return parentid;}
	
	public RvCalibrationJobStructureNode parent()           { return parent; }
	public List<RvCalibrationJobStructureNode> children()   { return children; }

	/**
	 * These setters change only their own field; setParentId does not update the parent link.
	 */
	public void setId( String val )  { id = val;}
	public void setName( String val ){ name = val; }
	public void setParentId( String val ) { parentid = val;}
	
	/**
	 * Keeps parentid in step with the parent link; a null parent sets it to "" rather than null.
	 */
	public void setParent( RvCalibrationJobStructureNode node )
	{
		parent = node;
		if ( parent!=null)
			parentid = parent.id;
		else parentid = "";
	}
	
	/**
	 * A node is a leaf both when its child list was never created and when the list is empty.
	 */
	public boolean isLeafNode() 
	{
		if ( children==null ) return true;
		else if( children.size()>0 ) return false;
		return true;
	}

	/**
	 * children stays null until the first addChild; id and name stay unset until their setters
	 * run.
	 */
	public RvCalibrationJobStructureNode( RvCalibrationJobStructure structure)
	{
		parent = null;
		this.structure = structure;
	}
	
	// children
	public void addChild( RvCalibrationJobStructureNode node) 
	{
		// The list is created on the first child; duplicates are not checked, and the node's
		// parent is simply overwritten without removing it from a previous parent's list.
		if ( children==null) children = new ArrayList<RvCalibrationJobStructureNode>();
		children.add(node);
		node.setParent(this);
	}
	
	// Returns an unstructured array list of all the children of the node, recursively
	public ArrayList<RvCalibrationJobStructureNode> getChildrenFlatList()
	{
	   // Depth-first pre-order that excludes this node: each child comes before its own
	   // descendants. For A with children B (which has child C) and D, A gives [B, C, D]; a leaf
	   // gives an empty list.
	   ArrayList<RvCalibrationJobStructureNode> list = new ArrayList<RvCalibrationJobStructureNode>();
	   if( children!=null )
	   {
		   for( RvCalibrationJobStructureNode child : children )
		   {
			   // add current child
			   list.add( child );
			   ArrayList<RvCalibrationJobStructureNode> childList = child.getChildrenFlatList();
			   if ( childList.size()>0 )
			   {
				   for( RvCalibrationJobStructureNode element : childList )
					   list.add( element );
			   }
		   }
		   return list;
	   }
	   else return list;
	}
	
	// check is same id
	public boolean isSameId( String id)
	{
		// A node with a null id never matches; a null argument matches only a node whose id is "".
		if ( this.id==null) return false;
		if ( id==null ) 
		{
			if ( this.id.equals("")==true ) return true;
			else return false;
		}
		if ( this.id.equals(id)==true ) return true;
		return false;
	}	
	
	// child by id -------------------------------------------------------------
	public RvCalibrationJobStructureNode getChildById( String id) 
	{
		// Searches descendants depth-first in child order and returns the first match; this node's
		// own id is not tested.
		if ( children==null ) return null;
		if ( children.size()==0 ) return null;
		
		RvCalibrationJobStructureNode target = null;
		for ( RvCalibrationJobStructureNode child : children)
		{
			if (child.isSameId(id)==true ) return child;
			target = child.getChildById(id);
			if (target!=null)
			   return target;
		}
		// Always null here, since any match was returned inside the loop.
		return target;
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		// Child subtrees are built with bCalculateSize false, so calculateSize runs once at the
		// top and only when requested; a child that throws is logged and skipped while its
		// siblings are still added.
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject userObject = new RvTreeTableUserObject(this);
		treeTableNode.setMe(userObject);

		if( children!=null )
		{
			for ( IRvTreeTableComponent child : children )
			{
				try
				{
					RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				}
				catch( Exception e )
				{
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}
		if( bCalculateSize )
			treeTableNode.calculateSize();
		
		return treeTableNode;
	}

	
	@Override
	public boolean allowsAsChild(IRvTreeTableComponent child ) 
	{
		// Only nodes of this class are accepted, both here and in structureAllowsAsChild.
		if( child instanceof RvCalibrationJobStructureNode)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean structureAllowsAsChild(IRvTreeTableComponent child ) 
	{
		if( child instanceof RvCalibrationJobStructureNode )
		{
			return true;
		}
		return false;
	}

}

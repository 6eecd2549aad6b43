/*
 * Represents one cell of an octree. Each node owns eight fixed octant slots, a bounding box, and a
 * depth, local index and decimal global id, all recomputed from the parent whenever the node is
 * attached or detached or gains a child. Octant indexes are bit masks (x=1, y=2, z=4), set when a
 * coordinate lies above the box center, and the same bits pick the corner that bounds a child box.
 * Queries descend from a node and prune by bounding box against regions, points or rays, and
 * component payloads supply the models for picking and for building per-influence display sets.
 * Generic walks go through WalkingMethod, where a callback returning false stops descent below
 * that node; the node's IOctree creates children and supplies the root, project and tiny size.
 */
package octree;

import algo.IRvRegion;

import app.ICloneable;
import app.IOctreePayload;
import app.TreeNode;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.poi.ss.formula.eval.NotImplementedException;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3DSupportFields;

import lorranix.RegionContainer;

public class OctreeNode extends TreeNode<IOctreePayload, OctreeNode>{

	/**
	 * Traversal strategies shared by every walkDescendants overload. In all of them the callback
	 * both visits a node and decides whether its children are walked: false prunes that subtree.
	 * With skiproot the start node is never tested and its children are walked directly.
	 */
	public static enum WalkingMethod
	{
		/**
		 * Tests every child of a node first, then recurses into the accepted ones, so siblings are
		 * tested before their own children; this ordering is per node, not a global level order.
		 */
		BREADTH_FIRST  {
			@Override
			void walkTree(OctreeNode node, Predicate<OctreeNode> callback, boolean skiproot)
			{
				if (skiproot || callback.test(node))
					walkChildren(node, callback);
			}
			private void walkChildren(OctreeNode node, Predicate<OctreeNode> callback)
			{
				// Accepted children are gathered before any recursion so that the whole sibling
				// group is tested before any descent.
				List<OctreeNode> toCheck = new ArrayList<>(OctreeNode.NB_CHILDREN);
				node.forAllChildren(child -> { if (callback.test(child)) toCheck.add(child); });
				toCheck.forEach(subnode ->walkChildren(subnode, callback));
			}
		},
		/**
		 * Pre-order: a node is tested and, if accepted, each child subtree is finished before the
		 * next sibling is tested.
		 */
		DEPTH_FIRST {
			@Override
			void walkTree(OctreeNode node, Predicate<OctreeNode> callback, boolean skiproot)
			{
				if (skiproot || callback.test(node))
					node.forAllChildren(n -> walkTree(n, callback, false));
			}
			
		},
		/**
		 * True level order: a FIFO queue makes every node at depth d get tested before any node at
		 * depth d+1 across the whole tree.
		 */
		LEVEL_BY_LEVEL {
			@Override
			void walkTree(OctreeNode root, Predicate<OctreeNode> callback, boolean skiproot)
			{
				Deque<OctreeNode> pending = new LinkedBlockingDeque<>();
				
				if (skiproot) root.forAllChildren(pending::add);
				else pending.add(root);
				
				while(!pending.isEmpty())
				{
					OctreeNode node = pending.removeFirst();
					// Only accepted nodes enqueue their children, so a rejected node's subtree is
					// never reached.
					if(callback.test(node)) node.forAllChildren(pending::addLast);
				}
			}
		},
		/**
		 * Delegates to whatever s_default holds at call time, so changing the default affects
		 * every later walk that uses DEFAULT.
		 */
		DEFAULT {
			@Override
			void walkTree(OctreeNode node, Predicate<OctreeNode> callback, boolean skiproot)
			{
				s_default.walkTree(node, callback, skiproot);
			}
		};
		/**
		 * Static and shared by all trees and threads; DEFAULT is never allowed here because it
		 * would delegate to itself forever.
		 */
		static WalkingMethod s_default = DEPTH_FIRST;
		
		abstract void walkTree(OctreeNode node, Predicate<OctreeNode> callback, boolean skiproot);
		
		/** default is initialized as DEPTH_FIRST */
		static void setDefault(@NotNull WalkingMethod method)
		{
			if (method == DEFAULT) throw new IllegalArgumentException("DON'T set default to DEFAULT! it will stack overflow!");
			s_default = method;
		}
		
		/**
		 * The source root is cloned through the callback and installed as the destination root
		 * before the children are copied beneath it. The callback decides the node type and what
		 * data is carried over.
		 */
		public static void cloneTree(IOctree octDest, IOctree octSource, UnaryOperator<OctreeNode> cbCloner)
		{
			OctreeNode nodeSrcRoot  = octSource.getRoot();
			OctreeNode nodeDestRoot = cbCloner.apply(nodeSrcRoot);
			octDest.setRoot(nodeDestRoot);
			cloneTree(nodeDestRoot, nodeSrcRoot,  cbCloner);
		}
		/**
		 * Copies the child structure recursively, keeping each clone at the same octant index as
		 * its source. If the cloner returns null for a child, the loop returns, so the remaining
		 * higher-indexed siblings at that node are not cloned, while the ancestors' loops carry on
		 * with their own siblings.
		 */
		public static void cloneTree(OctreeNode nodeDst, OctreeNode nodeSrc, UnaryOperator<OctreeNode> cbCloner)
		{
			for  (byte i = 0; i < NB_CHILDREN; ++i)
			{
				OctreeNode nodeSrcChild = nodeSrc.getChild(i);
				if  (nodeSrcChild != null)
				{
					OctreeNode nodeDstChild  = cbCloner.apply(nodeSrcChild);
					if  (nodeDstChild  == null) return;
					nodeDst.addChild(nodeDstChild, i);
					cloneTree(nodeDstChild, nodeSrcChild, cbCloner);
				}
			}
		}
	}
	/** minimal number of pixels on screen an element must cover to be considered visible */
	public static int nbPixelsMinForAnElement = 20;
	
	public static final int NB_CHILDREN = 8;
	
	/**
	 * Mirrors m_children as bit flags and is updated together with it in setChildOctree, so the
	 * two stay in step only when slots change through that method.
	 */
	private byte m_activeNodes = 0;//bitwise binary val
	/**
	 * Always length NB_CHILDREN, indexed by octant; null marks an empty octant. m_vChildren in the
	 * base class holds the same nodes compacted.
	 */
	@NotNull protected final OctreeNode[] m_children;
	/**
	 * Decimal path id built by computeNodeID; -1 until it is first computed.
	 */
	protected long m_nodeIntegerGlobalId = -1L;
	@NotNull protected RvBoundingBox m_boundingBox;
	protected IOctree m_octreeStructure;
	protected int m_depth = 0;
	
	protected byte m_nodeLocalId = -1;

	public byte getActiveNodes ()
	{
		return m_activeNodes;
	}
	public OctreeNode [] getChildren() {return m_children;}
	@Override
	public OctreeNode getChild (int i) { return m_children != null ? m_children[i] : null;}
	/**
	 * Returns the existing child or, when asked, creates one whose center is computed by the
	 * octree and whose size is half this node's size. With bLimitToTinysize, creation is cancelled
	 * and null returned if the half size would fall below a positive, finite tiny size. Example:
	 * node size 1.0 and tiny size 0.6 give a child size of 0.5, so no child is created.
	 */
	protected OctreeNode getChild (byte childInd, boolean bCreateIfNotExists, boolean bLimitToTinysize)
	{
		if  (getChild(childInd) != null) return getChild(childInd);
		if  (!bCreateIfNotExists) return null;

		Points.Point3d myCenter = getBoundingBoxCenter3d();
		double childCenter [] = new double[3];
		IOctree.getChildCenter(childInd, myCenter.x, myCenter.y, myCenter.z, getNodeSize(), childCenter);
		double childSize = 0.5 * getNodeSize();
		IOctree octree = getStructure();
		if (bLimitToTinysize)
		{
			double tinySize  = octree.getTinySize();
			if  (tinySize >  0 && tinySize != Double.POSITIVE_INFINITY && childSize < tinySize)
			{//cancel
			return null;
			}
		}
		RvBoundingBox childBB = new RvBoundingBox(new Points.Point3d(childCenter), childSize);
		// The octree's factory builds the node, so the node subclass stays under the octree's
		// control; addChild then sets its local id, depth and id.
		OctreeNode child = octree.createNode(childBB);

		addChild(child, childInd);
		return child;
	}
	@Deprecated
	public IOctree getStructure() { return m_octreeStructure; }
	@Override
	public OctreeNode getRoot() { return m_octreeStructure.getRoot(); }
	public RvProject getProject() { return m_octreeStructure != null ? m_octreeStructure.getProject() : null; }
	public int getDepth ()
	{
		return m_depth;
	}
	protected int calcDepth ()
	{
		// Depth comes from the parent's stored depth, so the parent must already be correct; the
		// root is 0.
		m_depth = isRoot() ? 0 : getParent().getDepth () + 1;
		return getDepth();
	}
	protected void setDepth ( int id)
	{
		m_depth = id;
	}
	protected void setNodeLocalId ( byte id )
	{
		m_nodeLocalId = id;
	}

	/** -1 if not set */
	public byte getNodeLocalId ()
	{
		return m_nodeLocalId;
	}

	/** the local ids from the root down, one digit each */
	public String getNodeStringGlobalId ()
	{
		return getNodeStringGlobalId(false);
	}
	public long getNodeIntegerGlobalId ()
	{
		return m_nodeIntegerGlobalId;
	}

	@Override
	public RvUtil.Result detachFromParent ()
	{
		// Any result other than SUCCESS leaves the local id and relations untouched.
		RvUtil.Result res = super.detachFromParent();
		
		if ( res == RvUtil.Result.SUCCESS)//is Success if actually changed
		{
			// With no parent, the node is reset to local id 0 and recomputed as a root (depth 0,
			// id 1).
			setNodeLocalId( (byte) 0);
			
			recalcOctreeRelations();
		}
		
		return res;
	}
	/** the local ids from the root down, one digit each, optionally shifted by one */
	public String getNodeStringGlobalId(boolean oneBased)
	{
		// One digit per level is expected, hence depth + 1 as the initial capacity.
		StringBuilder sb = new StringBuilder(m_depth + 1);
		getNodeStringGlobalId(sb, oneBased);
		return sb.toString();
	}
	/**
	 * Recurses up to the root first, so digits are appended root first. Example: local ids 0, 3, 1
	 * along the path give "031", and with oneBased "142".
	 */
	protected void getNodeStringGlobalId(StringBuilder sb, boolean oneBased)
	{
		if  (!this.isRoot()) this.getParent().getNodeStringGlobalId(sb, oneBased);
		
		sb.append(getNodeLocalId() + (oneBased ? 1 : 0));
	}
	/**
	 * Reverses the +1 that computeNodeID adds to each digit by lowering every character by one.
	 * Example: 141 gives "030". A negative input would also shift the minus sign.
	 */
	public static String getNodeGlobalIdFromLong (long iGlobalID)
	{
		String strID        = Long.toString(iGlobalID);
		StringBuilder strOut = new StringBuilder ( strID.length() );

		for (int i = 0; i < strID.length(); i++)
		{
			char c  = strID.charAt (i);

			c-= 1;

			strOut.append (c);
		}
		return strOut.toString();
	}
	/**
	 * Plain prefix test on the string ids, so a node also counts as its own ancestor.
	 */
	boolean isAncestor (String id)
	{
		return id.startsWith (getNodeStringGlobalId());
	}
	/**
	 * Parent means ancestor whose id is exactly one digit shorter. Example: "03" is the parent of
	 * "031" but not of "0312".
	 */
	boolean isParent (String id)
	{
		if  (!isAncestor (id)) return false;

		if ( getNodeStringGlobalId().length() == id.length() - 1)
		{
			return true;
		}

		return false;
	}
	@NotNull
	public RvBoundingBox getBoundingBox () { return m_boundingBox; }
	
	/**
	 * With bCrop, the payload's box is preferred when it is valid; otherwise, or when there is no
	 * payload, the node's own cell box is returned.
	 */
	public RvBoundingBox getBoundingBox(boolean bCrop)
	{
		IOctreePayload p = getPayload();
		if  (bCrop && p != null && RvBoundingBox.isValid(p.getBoundingBox())) return p.getBoundingBox();
		else return getBoundingBox();
	}
	public double getNodeGranularity ()
	{
		return  getNodeSize();
	}
	/** largest length of the node's bounding box, 0 if the box is invalid */
	public double getNodeSize ()
	{
		return RvBoundingBox.isValid(m_boundingBox) ? m_boundingBox.lengthMax() : 0;
	}
	public double getNodeBoundingRadius ()
	{
		return getNodeBoundingRadius(false);
	}
	/**
	 * Uncropped, this is the half diagonal of a cube whose edge is the node size: size 2 gives
	 * sqrt(3), about 1.732. Cropped, the radius comes from the payload box when one is valid.
	 */
	public double getNodeBoundingRadius (boolean bCrop)
	{
		if  (!bCrop) return RvUtilGeom.SQRT3 * 0.5 * getNodeSize();
		
		RvBoundingBox bb = getBoundingBox(bCrop);
		return bb.getBoundingRadius();
	}

	@Override
	@NotNull
	public RvUtil.Result addChild (@Nullable OctreeNode nodeChild, int indexOct)
	{
		// The base class enforces canAddChild and parent bookkeeping; only on success is the
		// octant slot filled.
		RvUtil.Result res = super.addChild(nodeChild, indexOct);
		if ( res != RvUtil.Result.SUCCESS) return res;
		
		// Stores the child in its octant and sets its local id before the child recomputes,
		// because computeNodeID uses the local id.
		setChildOctree(nodeChild, indexOct);
		if (nodeChild != null) nodeChild.recalcOctreeRelations();
		
		return RvUtil.Result.SUCCESS;
	}
	/** only the 8 octant indexes are accepted */
	@Override
	protected RvUtil.Result canAddChild(OctreeNode nodeChild, int index)
	{
		if  (index < 0 || index > 7) return RvUtil.Result.FAIL;
		return super.canAddChild(nodeChild, index);
	}
	/** rebuilds the child list from the octant array */
	protected void recreateList()
	{
		// Keeps the generic child list in octant order with empty slots skipped, so list positions
		// differ from octant indexes. Example: children in octants 1 and 5 give a list [child1,
		// child5].
		m_vChildren.clear();
		for  (int i = 0; i < NB_CHILDREN; ++i)
		{
			if  (m_children[i] != null) m_vChildren.add(m_children[i]);
		}
		
	}
	@Override
	@NotNull
	protected RvUtil.Result setParent (OctreeNode nodeParent, boolean bInformOld)
	{
		RvUtil.Result res = super.setParent(nodeParent, bInformOld);
		
		if  ( res != RvUtil.Result.SUCCESS) return res;
		
		// recalculate depth, id and child list for the new parent
		recalcOctreeRelations();
		
		
		return RvUtil.Result.SUCCESS;
	}
	/**
	 * Sets the octree reference on this node and, recursively, its whole subtree; nodes need it
	 * for getRoot, getProject, getPath and child creation.
	 */
	public void propagateTheRootToAllNodes  (IOctree octreeStructure)
	{
		m_octreeStructure = octreeStructure;
		forAllChildren(n -> n.propagateTheRootToAllNodes(octreeStructure));
	}
	public OctreeNode(RvBoundingBox bb)
	{
		super();
		m_boundingBox = bb;
		// Eight slots are kept even when empty so that the array index always equals the octant
		// index.
		m_children = new OctreeNode[NB_CHILDREN];//we have to have a fixed no of arrays because we don't know where the "empty nodes" will be. Beware of IndexOutOfBounds
	}

	/** copies the fields of nodeSource, not its children */
	public OctreeNode(@NotNull OctreeNode nodeSource)
	{
		this(nodeSource.m_boundingBox); //everything else is done below

		this.m_nodeIntegerGlobalId   	= nodeSource.m_nodeIntegerGlobalId;
		this.setNodeLocalId(  	nodeSource.getNodeLocalId());
		this.setDepth(        	nodeSource.getDepth());
		// When the parent is set successfully, the setParent override recomputes the depth and id
		// from the parent, replacing the values copied just above.
		this.setParent(     nodeSource.getParent()); 	// will recalculate things on its own
		this.m_octreeStructure 	= nodeSource.getStructure();
	}

	/**
	 * The root gets 1, and each child gets the parent's id times ten plus its local id plus one,
	 * so every digit lies in 1..8. Example: root 1, octant 3 gives 14, then octant 0 gives 141.
	 * One decimal digit per level means the 19 digits of a long bound the depth this id can
	 * encode.
	 */
	public void computeNodeID ()
	{
		if  (!isRoot())
		{
			m_nodeIntegerGlobalId = getParent().getNodeIntegerGlobalId() * 10 + getNodeLocalId() + 1;//+1 so we don't have to deal with 00 => 0 (we want to be different)
		} else
		{
			m_nodeIntegerGlobalId = 1L;
		}

	}

	/**last is bb (first, 0, is the root)*/
	public static RvBoundingBox getBoundingBoxOctree (final int depth, List<Byte> childTree, RvBoundingBox bounds)
	{
		for  (int i = 1; i <= depth; ++i)
		{
			bounds = getBoundingBoxOctree(childTree.get(i), bounds);
		}

		return bounds;
	}
	public final RvBoundingBox getBoundingBoxOctreeOfChild (final int childIndex)
	{
		return OctreeNode.getBoundingBoxOctree(childIndex, getBoundingBox());
	}
	public final int childIndexForPoint_raw (double x, double y, double z)
	{
		// Returns -1 for points outside this node's box; otherwise the octant index as computed
		// below.
		if  (getBoundingBox().contains_raw(x, y, z, false)) return childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z);
		else return -1;
	}
	public final int childIndexForPoint_raw_NOBOUNDSCHECK (double x, double y, double z)
	{
		Points.Point3d c = getBoundingBoxCenter3d();
		return childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z, c.x, c.y, c.z);
	}
	/**
	 * Each axis sets its bit only when the coordinate is strictly above the center, so points on a
	 * center plane fall into the low side. Example: x and z above the center and y below give 1 |
	 * 4 = 5, TOP_RIGHT_FRONT.
	 */
	public static int childIndexForPoint_raw_NOBOUNDSCHECK (double x, double y, double z, double nodeCenterX, double nodeCenterY, double nodeCenterZ)
	{
		int index = 0;

		if ( x > nodeCenterX) index |= OctreeNode.BIGX_BIT;
		if ( y > nodeCenterY) index |= OctreeNode.BIGY_BIT;
		if ( z > nodeCenterZ) index |= OctreeNode.BIGZ_BIT;

		return index;
	}
	private static final int X_BIT_POSITION = 0;
	private static final int Y_BIT_POSITION = 1;
	private static final int Z_BIT_POSITION = 2;

	/**
	 * Bit masks per axis: a set bit means the high half of that axis, which is why every SMALL bit
	 * is 0 and the eight names below are combinations of the three bits.
	 */
	public static final int BIGX_BIT  = (0x01 << OctreeNode.X_BIT_POSITION);
	public static final int BIGY_BIT  = (0x01 << OctreeNode.Y_BIT_POSITION);
	public static final int BIGZ_BIT  = (0x01 << OctreeNode.Z_BIT_POSITION);
	public static final int SMALLX_BIT = 0;
	public static final int SMALLY_BIT = 0;
	public static final int SMALLZ_BIT = 0;

	public static final int BOTTOM_LEFT_FRONT  = (OctreeNode.SMALLX_BIT | OctreeNode.SMALLY_BIT | OctreeNode.SMALLZ_BIT);
	public static final int TOP_LEFT_FRONT     =  OctreeNode.BIGZ_BIT;
	public static final int BOTTOM_RIGHT_FRONT =  OctreeNode.BIGX_BIT;
	public static final int TOP_RIGHT_FRONT    =  OctreeNode.BIGX_BIT | OctreeNode.BIGZ_BIT;
	public static final int BOTTOM_LEFT_REAR   =  OctreeNode.BIGY_BIT;
	public static final int TOP_LEFT_REAR      =  OctreeNode.BIGY_BIT | OctreeNode.BIGZ_BIT;
	public static final int BOTTOM_RIGHT_REAR  =  OctreeNode.BIGX_BIT | OctreeNode.BIGY_BIT;
	public static final int TOP_RIGHT_REAR     =  OctreeNode.BIGX_BIT | OctreeNode.BIGY_BIT | OctreeNode.BIGZ_BIT;
	

	public Points.Point3d getBoundingBoxCenter3d () { return getBoundingBox().center(); }
	

	/**
	 * The child box spans from the parent center to the parent corner selected by the index bits.
	 * Example: parent [0,10] on each axis with index 5 gives x in [5,10], y in [0,5], z in [5,10].
	 */
	public static final RvBoundingBox getBoundingBoxOctree (final int childIndex, RvBoundingBox BB)
	{
		RvBoundingBox bounds = null;

		Points.Point3d minBB = BB.min();
		Points.Point3d maxBB = BB.max();
		bounds = new RvBoundingBox();
		bounds.add(BB.center());
		bounds.add(getChildDiagonalValueX(childIndex, minBB.x, maxBB.x), getChildDiagonalValueY(childIndex, minBB.y, maxBB.y) , getChildDiagonalValueZ(childIndex, minBB.z, maxBB.z));

		return bounds;
	}


	/**
	 * A clear bit selects the box minimum on that axis and a set bit the maximum; these corners
	 * bound the child together with the center.
	 */
	private static double getChildDiagonalValueX ( int childIndex, double min, double max) {return (childIndex & OctreeNode.BIGX_BIT) != OctreeNode.BIGX_BIT ? min : max;}
	private static double getChildDiagonalValueY ( int childIndex, double min, double max) {return (childIndex & OctreeNode.BIGY_BIT) != OctreeNode.BIGY_BIT ? min : max;}
	private static double getChildDiagonalValueZ ( int childIndex, double min, double max) {return (childIndex & OctreeNode.BIGZ_BIT) != OctreeNode.BIGZ_BIT ? min : max;}

	/**get dumb ETree index path only (no nodes creation)
	 * @param x               coordinate X  in the root RvBoundingBox's coordinate system
	 * @param y               coordinate Y  in the root RvBoundingBox's coordinate system
	 * @param z               coordinate Z  in the root RvBoundingBox's coordinate system
	 * @param rootBB          the bounding box operated upon; in the root RvBoundingBox's coordinate system
	 * @param depthMaxIncluded the maximum depth this path must cover, included(aka: the most detailed level of stage)*/
	public static List<Integer> getPath (double x, double y, double z, RvBoundingBox rootBB, int depthMaxIncluded)
	{
		// Returns null for an invalid box or a point outside it. Otherwise the list starts with 0
		// for the root and then holds one octant index per level, depthMaxIncluded + 1 entries in
		// all. Example: depthMaxIncluded 2 gives [0, a, b].
		if  (!RvBoundingBox.isValid(rootBB)) return null;
		if  (!rootBB.contains_raw(x, y, z)) return null;
		
		double xmin = rootBB.min().x;
		double ymin = rootBB.min().y;
		double zmin = rootBB.min().z;
		double xmax = rootBB.max().x;
		double ymax = rootBB.max().y;
		double zmax = rootBB.max().z;
		double cx = 0.5 * (xmin + xmax);
		double cy = 0.5 * (ymin + ymax);
		double cz = 0.5 * (zmin + zmax);
		int depthThisLevel = 0;//starts at zero 
		

		List<Integer> pathAsList = new ArrayList<>();
		pathAsList.add(depthThisLevel);
		boolean bDone = false;
		while (!bDone)
		{
			if(depthThisLevel >= depthMaxIncluded) return pathAsList;
			
			int childIndex = OctreeNode.childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z, cx, cy, cz);
			pathAsList.add (childIndex);
	
			// shrink the box to the chosen octant: between the center and the matching corner
			double diagX = getChildDiagonalValueX(childIndex, xmin, xmax);
			double diagY = getChildDiagonalValueY(childIndex, ymin, ymax);
			double diagZ = getChildDiagonalValueZ(childIndex, zmin, zmax);
			
			// Min and max are taken because the chosen corner can lie on either side of the
			// center; this keeps min <= max for the next level's center.
			xmin = Math.min(cx, diagX); xmax = Math.max(cx, diagX);
			ymin = Math.min(cy, diagY); ymax = Math.max(cy, diagY);
			zmin = Math.min(cz, diagZ); zmax = Math.max(cz, diagZ);
			
			cx = 0.5 * (xmin + xmax);
			cy = 0.5 * (ymin + ymax);
			cz = 0.5 * (zmin + zmax);
			++depthThisLevel;
		}		
		return null;
	}
	/** returns a new list of the local ids from the root down to this node */
	@NotNull
	public List<Byte> getPath ()
	{
		// A node without an octree or root gets an empty path. Otherwise the local ids are
		// collected from this node up to the top node, each inserted at the front so the list
		// reads from the top down, the top node's own local id included.
		OctreeNode root = (getStructure() != null) ? getStructure().getRoot() : null;
		List<Byte> path = new ArrayList<>();
		if (root == null) return path;//was unable to calculate a path
		
		OctreeNode currNode = this;
		
		while(currNode != null)
		{
			path.add(0, currNode.getNodeLocalId());
			currNode = currNode.getParent();
		}
		return path;
	}

	public void getConcernedNodes (RegionContainer volume, Set<OctreeNode> nodeList)
	{
		getConcernedNodes(volume, 0, -1, nodeList);
	}
	public void getConcernedNodes (List<RegionContainer> insideTheseVolumes, Set<OctreeNode> nodeList)
	{
		getConcernedNodes(insideTheseVolumes, 0, -1, nodeList);
	}
	/** @param toThisDepthIncluded -1 for all nodes down to max, else, includes only nodes with depth <= toThisDepthIncluded */
	public void getConcernedNodes (RegionContainer volume, int fromThisDepth, int toThisDepthIncluded, Set<OctreeNode> nodeList)
	{
		// Depth limits are absolute depths from the root, not relative to this node. A node
		// outside the volume prunes its whole subtree, since its children lie within it.
		if  (toThisDepthIncluded != -1 && getDepth() > toThisDepthIncluded) return;//selectively excluded
		if  (!volume.intersectsPossibly(getBoundingBox(true), getProject())) return;//entirely excluded by volume

		// Nodes above fromThisDepth are still descended through, only not collected. The Set keeps
		// each node once when several calls fill it.
		if  (getDepth() >= fromThisDepth) nodeList.add(getThis());

		for  (int i = 0; i < NB_CHILDREN; ++i)
		{
			if  (getChild(i) != null)
			{
				getChild(i).getConcernedNodes(volume, fromThisDepth, toThisDepthIncluded, nodeList);
			}
		}
	}
	
	/**@return list of all nodes (depth-search) which include the point */
	public List<OctreeNode> getConcernedNodes(double x, double y, double z)
	{
		List<OctreeNode> nodesIncludingThisPoint = new ArrayList<>();
		// Uses the uncropped cell box. A child that does not contain the point returns an empty
		// list, so the result runs down every containing branch in pre-order, starting with this
		// node.
		if  (!m_boundingBox.contains_raw(x, y, z)) return nodesIncludingThisPoint;
		
		nodesIncludingThisPoint.add (getThis());

		for  (int i = 0; i < NB_CHILDREN; ++i)
		{
			if  (getChild(i) != null)
			{
				List<OctreeNode> nodesIncludingThisPointForChild = getChild(i).getConcernedNodes(x, y, z);
				if  (!RvUtil.isNullOrEmpty(nodesIncludingThisPointForChild))
				{
					nodesIncludingThisPoint.addAll( nodesIncludingThisPointForChild );
				}
			}
		}
		return nodesIncludingThisPoint;
		
	}
	/** @param toThisDepthIncluded -1 for all nodes down to max, else, includes only nodes with depth <= toThisDepthIncluded */
	public void getConcernedNodes (List<RegionContainer> insideTheseVolumes, int fromThisDepth, int toThisDepthIncluded, Set<OctreeNode> nodeList)
	{
		if  (toThisDepthIncluded != -1 && m_depth > toThisDepthIncluded) return;//selectively excluded
		// A null or empty list of volumes yields nothing, so no node is collected.
		if  (RvUtil.isNullOrEmpty(insideTheseVolumes)) return;

		boolean bPossiblyIntersectsAtLeastOneRequiredVolume = false;
		// A node is kept when any one volume may intersect it; the first hit ends the scan.
		for  (RegionContainer volume : insideTheseVolumes)
		{
			if ( volume.intersectsPossibly(getBoundingBox(true), getProject() ) )
			{
				bPossiblyIntersectsAtLeastOneRequiredVolume = true;
				break;
			}
		}
		if  (!bPossiblyIntersectsAtLeastOneRequiredVolume) return;//entirely excluded by volume

		if  ( getDepth() >= fromThisDepth ) nodeList.add(getThis());

		for  (int i = 0; i < NB_CHILDREN; ++i)
		{
			if  (getChild(i) != null)
			{
				getChild(i).getConcernedNodes(insideTheseVolumes, fromThisDepth, toThisDepthIncluded, nodeList);
			}
		}
	}
	/** false only when both states are equal and neither is PARTIALLY */
	public static boolean statesIncompatible (IRvRegion.IntersectState oldState, IRvRegion.IntersectState newState)
	{
		// Any change of state, or a PARTIALLY state, means the subtree has to be examined again.
		// Example: INCLUDED followed by INCLUDED is the only kind of pair that returns false.
		if  (oldState != newState) return true;
		if  (oldState == IRvRegion.IntersectState.PARTIALLY || newState == IRvRegion.IntersectState.PARTIALLY) return true;//must recurse
		else return false;//not partially so nothing left to do
	}
	/** ALWAYS downhill, but based on order choosen*/
	public void walkDescendants (Predicate<OctreeNode> callback)
	{
		WalkingMethod.DEFAULT.walkTree(getThis(), callback, false);
	}
	/** ALWAYS downhill, but based on order choosen*/
	public void walkDescendants (Predicate<OctreeNode> callback, boolean skipSelf)
	{
		WalkingMethod.DEFAULT.walkTree(getThis(), callback, skipSelf);
	}
	/** ALWAYS downhill, but based on order choosen*/
	public void walkDescendants (WalkingMethod priority, Predicate<OctreeNode> callback)
	{
		priority.walkTree(getThis(), callback, false);
	}
	/** ALWAYS downhill, but based on order choosen*/
	public void walkDescendants (WalkingMethod priority, Predicate<OctreeNode> callback, boolean skipSelf)
	{
		priority.walkTree(getThis(), callback, skipSelf);
	}
	/** ALWAYS downhill (children walking range), but based on order choosen*/
	public void walkDescendants(Predicate <OctreeNode> cbPartake, IntRange range)
	{
		walkDescendants(WalkingMethod.DEFAULT, cbPartake, range, false);
	}
	/** ALWAYS downhill (children walking range), but based on order choosen*/
	public void walkDescendants (Predicate<OctreeNode> callback, IntRange range, boolean skipSelf)
	{
		walkDescendants(WalkingMethod.DEFAULT, callback, range, skipSelf);
	}
	/** ALWAYS downhill (children walking range), but based on order choosen*/
	public void walkDescendants(WalkingMethod priority, Predicate<OctreeNode> callback, IntRange range)
	{
		walkDescendants(priority, callback, range, false);
	}
	/** ALWAYS downhill (children walking range), but based on order choosen*/
	public void walkDescendants (WalkingMethod priority, Predicate<OctreeNode> cbPartake, IntRange range, boolean skipSelf)
	{
		// Wraps the callback with depth bounds using absolute depths. Example: range 2..3 lets
		// depths 0 and 1 pass without testing, tests depths 2 and 3, and prunes at depth 4.
		Predicate<OctreeNode> cbDepthPartake =  (OctreeNode node) ->
		{
			int depth = node.getDepth();
			
			if (depth > range.max()) return false;
			if (depth < range.min()) return true;//above the range: keep descending without testing
			return cbPartake.test(node);
		};
		
		// A null strategy falls back to DEFAULT.
		priority = priority != null ? priority : WalkingMethod.DEFAULT;

		priority.walkTree(getThis(), cbDepthPartake, skipSelf);
	}
	/** a helper = convert "032145" to {0, 3, 2, 1, 4, 5} */ 
	private byte [] stringToByteID(String fullId)
	{
		byte [] localIds = new byte[fullId.length()];
		for (int i = 0; i < localIds.length; i++)
		{
			localIds[i] = Byte.parseByte(fullId.substring(i, i+1));
		}
		return localIds;
	}
	/** helper to do path traversal as string. last char is deepest. */
	public OctreeNode getDescendant(String fullId)
	{
		return getDescendant(stringToByteID(fullId));
	}
	/** helper to do path traversal. first element is a child of this node, last element is deepest */
	public OctreeNode getDescendant(byte[] pathIDs)
	{
		// An empty path stands for this node itself. A missing intermediate child throws
		// NullPointerException in the recursion, which is turned into null; a missing last child
		// yields null from getChild directly.
		if (pathIDs == null || pathIDs.length == 0) return getThis();
		try {
			return getDescendant(pathIDs, 0);
		} catch (NullPointerException e) {
			return null; //children doesn't exist
		}
	}
	protected OctreeNode getDescendant(byte[] pathIDs, int i)
	{
		// Indexes outside 0..7 are not checked here and raise ArrayIndexOutOfBoundsException,
		// which is not caught.
		if (i < pathIDs.length - 1) return getChild(pathIDs[i]).getDescendant(pathIDs, i+1);
		return getChild(pathIDs[i]);
	}
	
	@Override
	public boolean isLeaf ()
	{
		// Checks the octant array rather than the generic list, so the answer follows the slots
		// directly.
		for (OctreeNode c : this.getChildren())
		{
			if (c != null) return false;
		}
		return true;
	}
	public void getConcernedLeafNodes (RegionContainer volume, Set<OctreeNode> nodeList)
	{
		// The volume test uses the cropped box. Leaves are collected, while inner nodes are only
		// descended through.
		if  (volume == null) return;//exclude nobody, including nobody 
		if  (!volume.intersectsPossibly(getBoundingBox(true), getProject() )) return;//entirely excluded by volume
		if ( this.isLeaf() )nodeList.add (getThis());

		for  (int i = 0; i < NB_CHILDREN; ++i)
		{
			if  (getChild(i) != null)
			{
				getChild(i).getConcernedLeafNodes(volume, nodeList);
			}
		}
	}
	/**walking the hierarchy, the node which includes bb. may be startNode itself, or a leaf...
	 * can return startNode if no includes was found
	 */
	public static OctreeNode getSmallestEmbeddingNode(RvBoundingBox bb, OctreeNode startNode)
	{
		if  (!RvBoundingBox.isValid(bb)) return startNode;
		OctreeNode[] smallestEmbeddingNode = new OctreeNode[1];
		
		// The callback returns true only for nodes whose box includes bb, so descent stops at the
		// first non-including level. The node kept is the last including node visited, which
		// depends on the default walking order; when bb spans several children, none includes it
		// and the enclosing node is kept.
		startNode.walkDescendants (node -> {
			IRvRegion.IntersectState state = node.getBoundingBox().contains3_raw(bb);
			if  (state == IRvRegion.IntersectState.INCLUDED)
			{
				smallestEmbeddingNode[0] = node;
				return true;//keep going
			}
			else return false;//not this node, and nothing deeper will do either
		});
		return smallestEmbeddingNode[0] != null ? smallestEmbeddingNode[0] : startNode;
	}
	/**
	 * Returns the depth of the first node met whose size is below voxelSize, or this node's depth
	 * if none is. Example: sizes 16, 8, 4, 2 at depths 0 to 3 with voxelSize 3 give 3. Once a
	 * depth is found, every further callback returns false, so the walk winds down.
	 */
	public int getDepth (final double voxelSize)
	{
		final int NULLVALUE = Integer.MIN_VALUE;
		int targetDepth[] = new int[1];
	
		targetDepth[0] = NULLVALUE;

		walkDescendants (n ->
		{
			if  (targetDepth[0] != NULLVALUE) return false;

			if  ( n.getNodeGranularity () < voxelSize)
			{
				targetDepth[0] = n.getDepth();//will stop everything
				return false;
			}
			return true;
		});

		int voxelDepth = targetDepth[0];
		if  (voxelDepth == NULLVALUE) voxelDepth = getDepth();
		return voxelDepth;
	}
	public double distanceTo_raw (double x, double y, double z)
	{
		RvBoundingBox bb = getBoundingBox(true);
		// Invalid cropped boxes report infinity, so such nodes never count as the nearest.
		return RvBoundingBox.isValid(bb) ? bb.distanceTo_raw(x, y, z) : Double.POSITIVE_INFINITY;
	}
	@NotNull
	public Set<IRvOctreeComponent> getPossibleRayCastItems (Points.Point3d eyeInDataSys, Vectors.Vector3d dirInDataSys) {
		// Gathers the nodes whose box the ray crosses, then the distinct non-null model keys of
		// their component payloads; other payload types contribute nothing.
		Set<OctreeNode> rayCastedNodes = new HashSet<>();
		getRayCastNodes(eyeInDataSys, dirInDataSys, rayCastedNodes);
		
		Set<IRvOctreeComponent> possibleRayCastItems = new HashSet<>();
		for  (OctreeNode node : rayCastedNodes)
		{
			ICloneable payload = node.getPayload();
			if  ( payload instanceof RvComponentPayload p )
			{
				for (IRvOctreeComponent item : p.modelMap.keySet())
				{
					if ( item != null && !possibleRayCastItems.contains( item ) ) 
					{
						possibleRayCastItems.add( item );
					}
				}
			}
		}
		
		return possibleRayCastItems;
		
	}
	/**collects the nodes whose bounding box the ray hits*/
	public void getRayCastNodes ( Points.Point3d eye, Vectors.Vector3d direction, Set<OctreeNode> nodeList )
	{
		RvBoundingBox myBBToConsider = getBoundingBox(true);
		if  (!RvBoundingBox.isValid(myBBToConsider)) return;

		// The reciprocal direction is precomputed for the box test; a zero component gives an
		// infinite double rather than an exception.
		Vectors.Vector3d directionInv = new Vectors.Vector3d(1./direction.x, 1./direction.y, 1./direction.z);
		// A node the ray misses prunes its subtree; children lie inside the parent cell.
		if ( !myBBToConsider.intersects( eye, direction, directionInv) ) return;//entirely excluded by bb

		nodeList.add (getThis() );

		// The Set keeps each hit node once, whatever order the children are visited in.
		forAllChildrenRecursive(n -> n.getRayCastNodes(eye, direction, nodeList));
	}


	public List<RvPickPointInfo> getPickResults (RvCanvas3DSupportFields supportFields, @Nullable Predicate<IRvOctreeComponent> pickablePredicate,
	                                                                     int forcedDisplayDepth, Matrices.Mat4d matrixToApply, boolean bClosestOnly )
	{
		Set<OctreeNode> rayCastedNodes = new HashSet<>();

		Points.Point3d eyeInDataSys = supportFields.getEye();
		Vectors.Vector3d dirInDataSys = supportFields.getDirection();
		Set<IRvOctreeComponent> alreadyCheckedComponents = new HashSet<>();
		List<RvPickPointInfo> infos = new ArrayList<>();

		RvMutable.Double closestD = new RvMutable.Double( Double.POSITIVE_INFINITY );

		getRayCastNodes( eyeInDataSys, dirInDataSys, rayCastedNodes);

		// Returns null when no box is hit, but an empty list when boxes are hit and nothing is
		// picked.
		if ( RvUtil.isNullOrEmpty( rayCastedNodes ) ) return null;

		// Nodes come from a HashSet, so components are tested in no particular order; in
		// closest-only mode the distance bound makes the final answer independent of that order.
		for  ( OctreeNode node : rayCastedNodes )
		{
			ICloneable payload = node.getPayload();

			if  ( !( payload instanceof RvComponentPayload p ) ) continue;

			if( !p.hasModels() ) continue;

			// Node visibility uses the cropped box but the radius of the full cell.
			boolean bIsVisibleFromHere = supportFields.isVisibleFromHere(node.getBoundingBox(true), node.getNodeBoundingRadius(), nbPixelsMinForAnElement);
			if( !bIsVisibleFromHere ) continue;

			boolean bForceDisplay = (node.getDepth() <= forcedDisplayDepth);

			p.forAllModels(comp -> {

				if ( comp == null) return;

				// A component listed in several nodes is tested only once per call.
				if ( alreadyCheckedComponents.add( comp ) == false ) return;//already done

				RvBoundingBox itemBB = comp.getBoundingInfluence();
				if  ( !RvBoundingBox.isValid( itemBB ) ) return;//cannot display the item

				if ( ( pickablePredicate != null ) && ( !pickablePredicate.test( comp ) ) ) return;//model is not pickable

				// Components in nodes no deeper than forcedDisplayDepth skip their own on-screen
				// size test.
				boolean bConsider = bForceDisplay;
				if (!bConsider)
				{
					bConsider = supportFields.isVisibleFromHere(itemBB, -1, nbPixelsMinForAnElement);
				}

				if ( bConsider == false ) return;

				// In closest-only mode the current best distance bounds the ray search, so farther
				// surfaces can be rejected early.
				IRvMutableSpatialIndexingRecord surfel = comp.getRayCastedSurfaceElement_raw(eyeInDataSys, dirInDataSys, bClosestOnly ? closestD.get() : Double.POSITIVE_INFINITY);

				if ( surfel == null ) return;

				RvPickPointInfo pointInfo = new RvPickPointInfo( surfel, RvPickPointInfo.PickTypes.MOUSE_ANY);

				pointInfo.setUserData( comp, comp.getUserDataType() );

				// The distance is measured in the data system before the transform below is
				// applied to the surface element.
				double d1 = RvUtilGeom.distance( eyeInDataSys, pointInfo.getPoint() );

				boolean bIsClosest = ( d1 < closestD.get() );

				if ( bIsClosest ) closestD.set( d1 );

				// In closest-only mode the list holds at most one entry, replaced whenever a
				// nearer hit is found; otherwise every hit is kept.
				if ( bClosestOnly )
				{
					if ( bIsClosest )
					{
						if ( infos.isEmpty() ) {
							infos.add( pointInfo );
						} else {
							infos.set( 0, pointInfo );
						}
					}
				} else {
					infos.add( pointInfo );
				}

				surfel.applyTransform( matrixToApply );

			});
		}
		return infos;
	}


	@Override
	public String toString()
	{
		Points.Point3d c = getBoundingBoxCenter3d();
		// A null center is reported as invalid instead of formatted.
		if  (c == null) return "<Invalid>";
		
		String cxStr = RvUtil.getStringDistanceNumberOnly(c.x);
		String cyStr = RvUtil.getStringDistanceNumberOnly(c.y);
		String czStr = RvUtil.getStringDistanceNumberOnly(c.z);
		String sStr = RvUtil.getStringDistanceNumberOnly(getNodeSize());
		// Format: "C: x, y, z - s: size" with distance-formatted numbers.
		return (new StringBuilder("C: ")).append(cxStr).append(", ").append(cyStr).append(", ").append(czStr).append(" - s: ").append(sStr).toString();
	}

	/** indented debug description: path and number of models */
	public String getMyDescription ()
	{
		String desc = "";
		List<Byte> path = this.getPath();
		if (path == null) { Rvlog.logger.error("error in getMyDescription : path is null"); return desc;}
		try{
			String prefix = "";
			// Two spaces of indentation per path entry, so deeper nodes print further right.
			for (int i = 0; i < path.size(); i++) {
				prefix += "  ";
			}
			desc  =  prefix + "OCTREE NODE : ";
			desc += "path = " + getNodePathString() + ";";
			ICloneable payload = this.getPayload();
			if  ( payload instanceof RvComponentPayload p )
			{
				desc += " nb models = ";
				desc += p.modelMap.size();
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return desc;
	}

	/** the path as "id/id/.../" from the root down */
	public String getNodePathString ()
	{
		// Example: path [0, 3, 1] gives "0/3/1/", with a trailing slash.
		List<Byte> path =  this.getPath();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < path.size(); i++) {
			sb.append( path.get(i) + "/" );
		}
		return sb.toString();
	}
	/** returns the nb triangles to display */
	public int addConcernedModelsInInfluenceSet (RvCanvas3DSupportFields canvasContext, Predicate<IRvOctreeComponent> modelPredicate,
	                                             Set<RvDEItem> [] modelsToDisplayPerInfluence, Set<RvDEItem> modelsToDisplayFlatSet,
	                                             int forcedDisplayDepth, int nbTrianglesToDisplay )
	{
		// Returns the triangle count unchanged when the node is neither visible nor forced, which
		// also skips its whole subtree. Forced means depth no greater than forcedDisplayDepth.
		boolean bIsVisibleFromHere = canvasContext.isVisibleFromHere(getBoundingBox(true), getNodeBoundingRadius(), nbPixelsMinForAnElement);
		boolean bForceDisplay = getDepth() <= forcedDisplayDepth ;

		if ( !bIsVisibleFromHere && !bForceDisplay )  return nbTrianglesToDisplay;//node not visible

		RvMutable.Int nbTrianglesToDisplayReturned = new RvMutable.Int(nbTrianglesToDisplay);

		ICloneable payload = getPayload();
		if  ( payload instanceof RvComponentPayload p )
		{
			if  (p.getCount() > 1000) Rvlog.logger.debug(canvasContext.name() + " : trying to display a high density node ("+p.getCount()+" items may possibly have to be displayed)");
			p.forAllModels( comp -> {

				if ( (modelPredicate == null || modelPredicate.test( comp ) ) )//filter out hidden, etc (no child overriding here)
				{
					if ( comp instanceof RvDEItem item)
					{
						// Parents are processed before their children, so an item already added
						// from an ancestor node is skipped, and its triangles are counted only
						// once.
						if ( !modelsToDisplayFlatSet.contains( item ) )
						{//display only models which are NOT yet present in a superior octree node in the rendered scene
							nbTrianglesToDisplayReturned.set( addItemInInfluenceSet( item, bForceDisplay, canvasContext,
							                                                                        modelsToDisplayPerInfluence, modelsToDisplayFlatSet,
							                                                                        nbTrianglesToDisplayReturned.get() ) );
						}
					}
				}
			});
		}
		// Descent is limited to children whose payload is an Rv3dComponentPayload; other children
		// and their subtrees are not visited.
		forAllChildren(child -> {
			if ( child != null)
			{
				ICloneable payload2 = child.getPayload();
				if  ( payload2 instanceof Rv3dComponentPayload payload3 )
				{
					nbTrianglesToDisplayReturned.set(child.addConcernedModelsInInfluenceSet(canvasContext, modelPredicate, modelsToDisplayPerInfluence, modelsToDisplayFlatSet,
							forcedDisplayDepth, nbTrianglesToDisplayReturned.get()));
				}
			}
		});
		return nbTrianglesToDisplayReturned.get();
	}
	/**return the nb triangles to display, including the ones of the item if it was added*/
	public static int addItemInInfluenceSet(RvDEItem item, boolean bForceDisplay, @NotNull RvCanvas3DSupportFields canvasContext,
	                                         Set<RvDEItem> [] modelsToDisplayPerInfluence, Set<RvDEItem> modelsToDisplayFlatSet, int nbTrianglesToDisplay)
	{
		int nbTrianglesToDisplayReturned = nbTrianglesToDisplay;
		if  (item == null) return nbTrianglesToDisplayReturned;

		RvBoundingBox itemBB = item.getBoundingInfluence();
		int nbBoundingPixels = 0;
		// Forced, point-like and selected items get the maximum pixel count, so they pass the
		// threshold whatever their size. Other items with an invalid box keep 0 pixels.
		if (bForceDisplay || item.isPointLike() || item.isSelected())
		{
			nbBoundingPixels = Integer.MAX_VALUE;
		} else if ( RvBoundingBox.isValid(itemBB) )
		{
			nbBoundingPixels = canvasContext.nbBoundingPixelsOnScreen(itemBB, -1);
		}
		if  ( nbBoundingPixels > nbPixelsMinForAnElement )
		{
			// The influence level index selects a bucket of modelsToDisplayPerInfluence; buckets
			// are created on first use. The item also goes into the flat set, which stops later
			// nodes from adding it again.
			int influenceIndex = Rv3dComponentPayload.getInfluenceLevelIndex(itemBB, nbBoundingPixels, canvasContext);

			Set<RvDEItem> modelsThisInfluenceLevel = modelsToDisplayPerInfluence[influenceIndex];

			if  (modelsThisInfluenceLevel == null)
			{
				modelsThisInfluenceLevel = new HashSet<>();
				modelsToDisplayPerInfluence[influenceIndex] = modelsThisInfluenceLevel;
			}
			modelsThisInfluenceLevel.add(item);
			modelsToDisplayFlatSet  .add(item);
			nbTrianglesToDisplayReturned += item.nbTriangles3DInShape();
		}
		return nbTrianglesToDisplayReturned;
	}

	public RvUtil.Result removeChild (int i)
	{
		// Returns FAIL for indexes outside 0..7, SKIP for an empty slot and SUCCESS after removal.
		if ( i < 0 || i > 7 ) { return RvUtil.Result.FAIL;}
		OctreeNode nodeChild = m_children [i];
		if  (nodeChild == null) return RvUtil.Result.SKIP;
		
		// The child is detached before the slot is cleared, so its recomputation sees it without a
		// parent; clearing the slot then rebuilds this node's list and flag bits.
		nodeChild.detachFromParent();
		nodeChild.recalcOctreeRelations();
		
		setChildOctree(null, i);
		
		return RvUtil.Result.SUCCESS;
	}
	/**handy reroute. octree child nodes should always be added on by using this.  */
	private void setChildOctree (@Nullable OctreeNode nodeChild, int index)
	{
		// Array, flag bit, the child's local id and this node's relations are all updated here,
		// keeping them consistent for every add and remove that goes through it.
		m_children[index] = nodeChild;
		m_activeNodes = RvUtil.setBit8(m_activeNodes, index, nodeChild != null);//bit of the local index in the container
		if (nodeChild != null) nodeChild.setNodeLocalId( (byte) index );
		
		recalcOctreeRelations();
	}
	/** this one looks at parent, so cannot work on detached */
	private void recalcOctreeRelations()
	{
		calcDepth();
		computeNodeID ();
		recreateList();
	}
	@Override
	public boolean removeChild(@Nullable  OctreeNode nodeChild)
	{
		
		if  (nodeChild == null) return false;
		
		// The index is the octant slot found by identity search in the array; -1 means the node is
		// not a child here.
		int i = this.getChildIndex(nodeChild);

		if ( i == -1 ) return false;
		if  (removeChild(i) == RvUtil.Result.SUCCESS) return true;
		
		else return false;
	}
	@Override
	@Nullable public OctreeNode addChildThenGet(IOctreePayload payload)
	{
		// Octree children must go into a specific octant, so adding without an index is refused.
		throw new NotImplementedException("Octree Nodes require an index.");
	}
	@Override
	public void removeChildren()
	{
		// Walks the fixed array, so empty slots pass null, which removeChild rejects without
		// effect.
		for (OctreeNode child : this.m_children)
		{
			removeChild(child);
		}
	}
	@Override protected int getChildIndex(@Nullable OctreeNode nodeChild)
	{
		return RvUtil.indexOf(m_children, nodeChild);
	}
	@Override
	public void moveToFront()
	{
		// Octant positions come from geometry, so children cannot be reordered; every move and
		// swap throws.
		throw new NotImplementedException("Cannot move octree child nodes");
	}
	@Override
	public int moveToEnd()
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}
	@Override
	public int moveToIndex(int iSibling)
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}
	@Override
	public boolean moveToIndex(int iChildSrc, int iChildDest)
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}
	@Override
	public boolean swapChildren(int iChild1, int iChild2)
	{
		throw new NotImplementedException("Cannot move octree child nodes");
	}
	/** provided as Fn to override if needed. default creates a plain OctreeNode from a bounding box. */
	public static Function<RvBoundingBox, OctreeNode> getFactory()
	{
		// The constructor reference builds a plain node from a bounding box.
		return OctreeNode::new;
	}
	@Override
	public OctreeNode cloneBlank()
	{
		// A blank clone has an empty bounding box and no children, parent or octree reference.
		return new OctreeNode(new RvBoundingBox());
	}
}

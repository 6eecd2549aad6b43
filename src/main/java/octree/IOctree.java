package octree;

import algo.IRvRegion;

import app.ICloneable;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

import lorranix.RegionContainer;

/**
 * Child indices 0..7 encode the octant by the sign of x, y and z relative to the parent center
 * (see getChildCenter). A node path is a byte array whose first entry is 0 for the root.
 */
public interface IOctree {

	int index_WSB = 0;
	int index_ESB = 1;
	int index_ENB = 2;
	int index_WNB = 3;
	int index_WST = 4;
	int index_EST = 5;
	int index_ENT = 6;
	int index_WNT = 7;

	OctreeNode getRoot();

	OctreeNode setRoot(@NotNull OctreeNode node);

	RvProject getProject();

	void setProject(RvProject RvProject);

	/**
	 * The tiny size is the node size at the deepest depth present in the tree.
	 */
	default double getTinySize() {
		int depthMax = calcDepthMax();
		return getNodeSize(depthMax);
	}

	OctreeNode createNode(RvBoundingBox BB);

	/**
	 * @return the octree root bounding box,
	 *         NB:(the root node bounding box is built using octree tinysize)
	 */
	default RvBoundingBox getOctreeBoundingBox(boolean bPreferEigenWhenAvailable) {
		return (getRoot() != null) ? getRoot().getBoundingBox(bPreferEigenWhenAvailable) : null;
	}

	/** return a node thanks to its id. */
	default OctreeNode getNodeById(String fullId) {

		if (getRoot() == null)
			return null;

		// Ids start with "0" for the root, and the rest is resolved by the root. Any other id,
		// including null, is logged and yields null.
		if ((fullId != null) && (fullId.startsWith("0")))
			return (getRoot().getDescendant(fullId.substring(1)));
		else {
			Rvlog.logger.warn("[OCTREE] attention, les id doivent commencer par 0. l'id fournie est " + fullId);
			return null;
		}
	}
	
	
	default boolean getConcernedNodes(List<RegionContainer> insideTheseVolumes, Set<OctreeNode> nodeList)  {
	
		if (getRoot() == null)
			return false;
		// Returns true only when the search ran. Matches are added to the caller's set.
		if ((nodeList == null) || (RvUtil.isNullOrEmpty(insideTheseVolumes)))
			return false;

		getRoot().getConcernedNodes(insideTheseVolumes, nodeList);
		return true;
	}	

    /**
     * getConcernedNodes - get concerned nodes for a given point (x;y;z).
     *
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @param z z coordinate of the point
     * @return a {@link java.util.List} object.
     */
	default List<OctreeNode> getConcernedNodes(double x, double y, double z) {

		return (getRoot() != null) ? getRoot().getConcernedNodes(x, y, z) : null;
	}


	/**
	 * @return the number of nodes of the current octree.
	 */
	default long calcNumNodes() {

		// The +1 counts the root itself.
		return ((getRoot() != null) ? getRoot().getNumChildrenRecursive() + 1L : 0L);
	}

    /**
     * return the depth for a given node size
     *
     * @param voxelSize node size
     * @return the depth computed by the root node, or Integer.MIN_VALUE when there is no root
     */
	default int getDepth(double voxelSize) {
		return (getRoot() != null) ? getRoot().getDepth(voxelSize) : Integer.MIN_VALUE;
	}
	
	
	/**
	 * Computes nodes involved in the reconstruction of the each volume of the list 'volumes'
	 * Note that, if  nbParentsFromLeafNode == 2 for example, the method will also include the parent and the grand-parent of each leaf node
	 *
	 * @param volumes               list of 3D volumes to consider
	 * @param nbParentsFromLeafNode number of parents from leaf node to consider. 
	 *                              if nbParentsFromLeafNode <0, we cumulate all parents.
	 * @return the list of nodes involved in the reconstruction of volumes
	 */

	default Set<OctreeNode> getNodesIntersectingVolumes(List<RegionContainer> volumes, int nbParentsFromLeafNode) {
		if (getRoot() == null)
			return null;
		if (RvUtil.isNullOrEmpty(volumes))
			return null;

		Set<OctreeNode> nodeList = new HashSet<OctreeNode>();

		for (RegionContainer volume : volumes) {
			getRoot().getConcernedLeafNodes(volume, nodeList);  // concerned leaves nodes that intersects the volume
		}
		// A negative count means every ancestor up to the root. The loop also stops at the first
		// null parent.
		int nbParentsFromLeafNodeToConsider = (nbParentsFromLeafNode < 0) ? Integer.MAX_VALUE : nbParentsFromLeafNode;
	
		
	
		
		// we store the ancestors of each leaf node in ancestorsNodes
		Set<OctreeNode> ancestorsNodes = new HashSet<OctreeNode>();
		// Ancestors go into a separate set because adding to nodeList while iterating over it
		// would throw ConcurrentModificationException.
		for (OctreeNode node : nodeList) {
			OctreeNode currNode = node;
			if (currNode == null)
				continue;
			else {
				for (int i = 0; i < nbParentsFromLeafNodeToConsider; i++) {
					currNode = (currNode != null) ? currNode.getParent() : null;
					if (currNode == null)
						break;
					ancestorsNodes.add(currNode);
				}
			}
		}
		// nodeList: leaves nodes + ascendants nodes
		nodeList.addAll(ancestorsNodes);
		return nodeList;
	}	
	
	

	default RvBoundingBox getBoundingBox(byte[] nodePath) {
		if (nodePath==null)
			return null;

		// A single-entry path is the root itself.
		if (nodePath.length == 1) { 
			return getRoot().getBoundingBox();
		}

		// Each step moves to the child center and halves the size. Example: root of size 8
		// centered at 0 with path [0,6] gives center (2,2,2), size 4, box (0,0,0)-(4,4,4).
		RvBoundingBox octreeBB = getOctreeBoundingBox(false);   // on ne change pas la bb de la racine.
		Points.Point3d center = octreeBB.center();
		double xc = center.x;
		double yc = center.y;
		double zc = center.z;
		double s =  octreeBB.lengthMax();
		
		double[] childCenter = new double[3];  
		
		// begin idepth at 1 since index[0] always indicates the root
		for (int idepth = 1; idepth<nodePath.length; idepth++) {
			byte childInd = nodePath[idepth];
			getChildCenter(childInd, xc, yc, zc, s, childCenter);
			xc = childCenter[0];
			yc = childCenter[1];
			zc = childCenter[2];
			s *= 0.5;
		}

		double hs = 0.5*s;
		RvBoundingBox BB = new RvBoundingBox();
		BB.add(xc-hs, yc-hs, zc-hs);
		BB.add(xc+hs, yc+hs, zc+hs);
		return BB;
	}

	

	/**
	 * get list of paths corresponding to nodes that should have embedded the bounding box objBB. the path of each node is given by a list of byte [n0,n1,...ni], ni in {0,1,2,3,4,5,6,7}
	 * where each index 'ni' describes the position of the node relative to its parent node center (see getChildCenter).
	 * 
	 * @param objBB input object bounding box
	 * @return the node paths, or null if none can be computed
	 */
	
	default List<byte []>getNodePaths(RvBoundingBox objBB){
		if (getRoot() == null)
			return null;		
		if (!RvBoundingBox.isValid(objBB)) {
			Rvlog.logger.error("RvModel3DOctree : bounding box is invalid ");
			return null;
		}
		
		// first step: compute the octree depth whose node size is large enough to cover the object
		double nodeSizeDepthZero = getNodeSize(0);
		// The depth is counted from the size at depth 0 and then made relative to the root depth
		// below.
		int embeddingDepth = getDepth(objBB,nodeSizeDepthZero);   
		// MAX_VALUE means the longest side is below EPSILON.
		if(embeddingDepth == Integer.MAX_VALUE)
			return null;  // object size is zero
		

		// objBB is not contained into the only node of Octree of depth 0. 
		// in this case, the root node path is used
		 
		List <byte []> retainedPaths = null;
		
		int depthRelatedToRoot = embeddingDepth - getRoot().getDepth();
		// A negative relative depth means the object needs a node larger than the root, so only
		// the root path [0] is returned.
		if (depthRelatedToRoot<0) {
			retainedPaths = new ArrayList<byte[]>();
			byte [] path = new byte[1];
			path[0]=0;
			retainedPaths.add(path);
			return retainedPaths;
		}
			
			
		/* Node N that contains objBB.center: N[n0,n1,n2]  */
		Points.Point3d C = objBB.center();
		// Path of the node at the embedding depth that holds the object center.
		byte [] pathN0 = getNodePathContainingPoint(C.x,C.y,C.z, depthRelatedToRoot);
		RvBoundingBox BBN0 = getBoundingBox(pathN0);
		
		if (!RvBoundingBox.isValid(BBN0))
				 return null;
			
		retainedPaths = new ArrayList<byte[]>();
			
		// add first node path. 
		retainedPaths.add(pathN0 );

		// case 0.  if objBB is entirely included into N0.BB, we just  reuse it
		if (BBN0.contains3_raw(objBB)==IRvRegion.IntersectState.INCLUDED) {
			return retainedPaths;
		}
		

		/* case 1  
		 * objBB overlaps the siblings of N0 at the same depth
		 */
		Points.Point3d N0C = BBN0.center();
		// The 26 neighbors lie one node size away along each axis. Centers outside the octree give
		// null paths and are skipped. A neighbor is kept unless its box excludes the object.
		double seeblingSize = BBN0.lengthMax();  

		// Computes node ids that could seeb the object. seeblings relate to the last node  
		// we don't explore seeblings of seeblings, that is to say if [N_0 + N_1 ] for example, its ends at this level
		// for two reason: (1) we trust precision of octree depth that normally contains the object bb
		//                (2) if we test embedding of the object on siblings of siblings, there is a risk to consider nodes that
		//                belongs to the region allocated to the child, this situation is problematic because it indicates that the
		//                object bb belongs to the descendant of its sibling and not the node themself.
		
		for (int ix = -1; ix<=1; ix++) {
			for (int iy = -1; iy<=1; iy++)
				for (int iz = -1; iz<=1; iz++) {
					if ((ix == 0 ) && (iy == 0 ) && (iz == 0 ))
						continue; // don't add N_0
					byte [] pathSeebling = getNodePathContainingPoint(N0C.x+ix*seeblingSize,N0C.y+iy*seeblingSize,N0C.z+iz*seeblingSize,depthRelatedToRoot);
					if (pathSeebling != null) {
						RvBoundingBox BBseebling = getBoundingBox(pathSeebling);
						
						// we test the model bounding box 
						if (RvBoundingBox.isValid(BBseebling)) {
							if (BBseebling.contains3_raw(objBB)!= IRvRegion.IntersectState.EXCLUDED){
								retainedPaths.add(pathSeebling);
							}
						}
					}
				}
		}
		return retainedPaths;
	}
		
	

    /**
     * For a given bounding, return the depth allowed to embed this 3D volume.
     *
     * @param objBB bounding box
     * @param lengthDepth0 rootNodedim
     * @return int value giving the depth that contains "entirely" the bounding box objBB, or -1 if objBB is invalid
     */
	private static int getDepth(RvBoundingBox objBB, double lengthDepth0) {
		if (!RvBoundingBox.isValid(objBB))
			return -1;
		
		return getDepth(objBB.lengthMax(),lengthDepth0);
	}

    /**
     * For a given spatial dimension, return the depth allowed to embed a 3D volume having this 'length'.
     *
     * @param length object considered
     * @param lengthDepth0 rootNodedim
     * @return int value giving the depth that contains "entirely" a volume of this length,
     *         or Integer.MAX_VALUE if length is negligible
     */
	
	private static int getDepth(double length, double lengthDepth0) {
		// A length equal to the depth-0 size maps to 0 directly, so rounding in the log cannot
		// push the floor to -1.
		if (Math.abs(length - lengthDepth0) < RvAlgoSettings.EPSILON_FLOAT) {
			return 0;
		}else if (length < RvAlgoSettings.EPSILON)
			return Integer.MAX_VALUE;
		else {
			// the depth is the largest k verifying: lengthDepth0*(2^(-k)) >= length
			//       => k = floor(log(lengthDepth0/length)/log(2))
            double scaleFactor = lengthDepth0/length;
			// Example: lengthDepth0 16, length 3 gives a ratio of 5.33 and log2 of about 2.41, so
			// depth 2, whose node size 4 is at least 3. A length above lengthDepth0 gives a
			// negative depth.
			int smallestEmbeddingDepth = (int) Math.floor(Math.log(scaleFactor)/RvUtilGeom.LN2);
			return smallestEmbeddingDepth;
		}
	}

    /**
     *  for a given dimension length, return the spatial value corresponding to tinysize*2^k.
     *  where k is deduced from 'length' value
     *
     * @param length dimension
     * @param tinysize smallest depth value
     * @return spatial dimension of the bounding box of the smallest node that contains fully the bounding box of size 'length'
     */
	private static double getNormalizedEmbeddingLength(double length, double tinysize) {
		double scaleFactor = (length/tinysize);
		// Rounds up to a power of two of tinysize. Example: length 5, tinysize 1 gives log2 of
		// about 2.32, ceil 3, result 8.
		int smallestEmbeddingPowerOfTwo = (int) Math.ceil(Math.log(scaleFactor)/RvUtilGeom.LN2);
		return tinysize * Math.pow(2,smallestEmbeddingPowerOfTwo);
	}
	
	
	
	/**
	 * computes the center of a child node from its parent center and size.
	 * 
	 * <pre>
	 * index        x    y    z
	 * 0 index_WSB  -    -    -
	 * 1 index_ESB  +    -    -
	 * 2 index_ENB  +    +    -
	 * 3 index_WNB  -    +    -
	 * 4 index_WST  -    -    +
	 * 5 index_EST  +    -    +
	 * 6 index_ENT  +    +    +
	 * 7 index_WNT  -    +    +
	 * </pre>
	 * 
	 * @param childIndex  index of the child
	 * @param xc          parent center x
	 * @param yc          parent center y
	 * @param zc          parent center z
	 * @param size        parent size
	 * @param childCenter receives the child center
	 */
	static void getChildCenter(byte childIndex, double xc, double yc, double zc, double size, @NotNull double [] childCenter) {
		// A child is half the parent size, so its center sits a quarter of the parent size from
		// the parent center on each axis.
		double childHSize = 0.25*size;

		switch (childIndex) {

		case index_WSB:
			childCenter[0] = xc-childHSize;
			childCenter[1] = yc-childHSize;
			childCenter[2] = zc-childHSize;
		break;

		case index_ESB:
			childCenter[0] = xc+childHSize;
			childCenter[1] = yc-childHSize;
			childCenter[2] = zc-childHSize;
		break;

		case index_ENB:
			childCenter[0] = xc+childHSize;
			childCenter[1] = yc+childHSize;
			childCenter[2] = zc-childHSize;
		break;

		case index_WNB:
			childCenter[0] = xc-childHSize;
			childCenter[1] = yc+childHSize;
			childCenter[2] = zc-childHSize;
		break;

		case index_WST:
			childCenter[0] = xc-childHSize;
			childCenter[1] = yc-childHSize;
			childCenter[2] = zc+childHSize;
		break;

		case index_EST:
			childCenter[0] = xc+childHSize;
			childCenter[1] = yc-childHSize;
			childCenter[2] = zc+childHSize;
		break;

		case index_ENT:
			childCenter[0] = xc+childHSize;
			childCenter[1] = yc+childHSize;
			childCenter[2] = zc+childHSize;
		break;

		case index_WNT:
			childCenter[0] = xc-childHSize;
			childCenter[1] = yc+childHSize;
			childCenter[2] = zc+childHSize;
		break;
		
	    // An index outside 0..7 leaves childCenter unchanged.
	    default:
	    	break;
		}
	}
	
    /**
     * Return the path of the node of depth 'embeddingDepth' (relative to the root) containing the point (x;y;z).
     *
     * @param x         absolute coordinate of the 3D point
     * @param y         absolute coordinate of the 3D point
     * @param z         absolute coordinate of the 3D point
     * @param embeddingDepth depth relative to the root node
     * @return the node path, or null if the point is outside the octree
     */
	private byte [] getNodePathContainingPoint(double x, double y, double z, int embeddingDepth){
		
	    RvBoundingBox octreeBB = getOctreeBoundingBox(false);   // on ne change pas la bb de la racine.
		
		
		// Points outside the root box, or an invalid root box, give null.
		if ((!RvBoundingBox.isValid(octreeBB)) || (!octreeBB.contains_raw(x,y, z)))
			return null;
		byte [] path = null;
		try {
			// One entry per depth plus entry 0 for the root.
			path = new byte[embeddingDepth+1];			
		}
		catch(Exception e) {
			Rvlog.logger.error("error in getNodePathContainingPoint");
			Rvlog.logger.error(Rvlog.toString(e));			
		}
		path[0]=0;
		
		if (embeddingDepth==0)
			return path;

		Points.Point3d center = octreeBB.center();
		double xc = center.x;
		double yc = center.y;
		double zc = center.z;
		double size =  octreeBB.lengthMax();
		
		double[] childCenter = new double[3];  
		for (int idepth = 1; idepth<=embeddingDepth; idepth++) {
			double dx = x-xc;
			double dy = y-yc;
			double dz = z-zc;
			byte childInd;
			// A coordinate exactly on the center goes to the positive side, matching the signs
			// used in getChildCenter.
			if (dz<0){
				if (dy<0) {
					if (dx<0)
						childInd = 0;
					else
						childInd = 1;
				}
				else {
					if (dx<0)
						childInd = 3;
					else
						childInd = 2;
				}
			}
			else {				
				if (dy<0) {
					if (dx<0)
						childInd = 4;
					else
						childInd = 5;
				}
				else {
					if (dx<0)
						childInd = 7;
					else
						childInd = 6;
				}	
			}
			path[idepth] = childInd;
			// Descend into the chosen child for the next depth.
			getChildCenter(childInd, xc, yc, zc, size, childCenter);
			xc = childCenter[0];
			yc = childCenter[1];
			zc = childCenter[2];
			size *=0.5;
		}
		
		return (path);
	}
	
	
	
	/**
	 * deduct nodes in the way of the ray cast starting from eye and oriented in the direction dir
	 * in dataset-space
	 * @param eyeInDataSys position of ray origin in dataset-space
	 * @param dirInDataSys direction of the ray cast in dataset-space
	 * @return set of concerned nodes
	 */
	default Set<OctreeNode> getRayCastNodes(Points.Point3d eyeInDataSys, Vectors.Vector3d dirInDataSys) {

		if (getRoot() == null)
			return null;

		Set<OctreeNode> rayCastedNodes = new HashSet<OctreeNode>();
		getRoot().getRayCastNodes(eyeInDataSys, dirInDataSys, rayCastedNodes);
		return rayCastedNodes;
	}

	
	
	
			/**
			 *
			 * @param octreeNodeDepth Octree node depth
			 * @return the node size at this depth
			 */
			default double getNodeSize(int octreeNodeDepth) {

				final OctreeNode root = getRoot();
				if (root == null)
					return Double.POSITIVE_INFINITY;

				return getNodeRelatedDimension(octreeNodeDepth,  root.getDepth(), root.getNodeSize());
			}

			/**
			 *
			 * @param octreeNodeDepth Octree node depth
			 * @return the node granularity at this depth
		 	 */
			default double getNodeGranularity(int octreeNodeDepth) {

				final OctreeNode root = getRoot();
				if (root == null)
					return Double.POSITIVE_INFINITY;

				return getNodeRelatedDimension(octreeNodeDepth,  root.getDepth(), root.getNodeGranularity());
			}

			static double getNodeRelatedDimension(int octreeNodeDepth, int referenceNodeDepth, double referenceExtent) {

				// The extent halves per depth below the reference. Example: extent 8 at depth 1
				// gives 2 at depth 3 and 16 at depth 0.
				return (referenceExtent / Math.pow(2.0, octreeNodeDepth - referenceNodeDepth));
			}

			/**
			 *
			 * @return the maximal node depth of the descendants of the root node.
	    	 */
			default int calcDepthMax() {

				// Used as a mutable holder that the lambda can update. It starts at 0, so the
				// result is never negative.
				AtomicInteger counter = new AtomicInteger();

				if (getRoot() == null)
					return counter.get();

				getRoot().walkDescendants(node -> {
					counter.getAndUpdate(currentMax -> Math.max(currentMax, node.getDepth()));
					return true;
				});

				return counter.get();
			}

	    /**
    	 * getNodes.
    	 * Return nodes covering itemBB
    	 *
    	 * @return a {@link Set} of {@link OctreeNode}.
    	 *
    	 * @param itemBB a {@link RvBoundingBox} object.
    	 * @param bCreateIfNotExists should be true if def tree preparation (creation of nodes is needed)
    	 * @param bLimitToTinysize
    	 */
		default Set<OctreeNode> getNodes(RvBoundingBox itemBB, boolean bCreateIfNotExists, boolean bLimitToTinysize) { 

			if (!RvBoundingBox.isValid(itemBB))
				return null;

			List<byte []> retainedPaths = getNodePaths(itemBB);
			if (RvUtil.isNullOrEmpty(retainedPaths))
				return null;

			Set<OctreeNode> nodes = new HashSet<OctreeNode>();

			for (byte[] path: retainedPaths) {
				// Several paths can resolve to the same node when descent stops early. The set
				// keeps one copy.
				OctreeNode node = getAllowedNodeByPath(path, bCreateIfNotExists, bLimitToTinysize); 
				if (node!=null)
					nodes.add(node);
			}
			return nodes;
		}
		
		/**
		 * return list of nodes corresponding to bounding of the component
		 * @param comp
		 * @param bCreateIfNotExists
		 * @return
		 */
		@Nullable
		default Set<OctreeNode> getNodes(@Nullable IRvOctreeComponent comp, boolean bCreateIfNotExists, boolean bLimitToTinysize) {
			if (comp==null)
				return null;

			if (!RvBoundingBox.isValid(comp.getBoundingInfluence())) {
				Rvlog.logger.error("RvModel3DOctree : bounding influence is invalid for item "
						+ (comp.getUserDataType() != null ? comp.getUserDataType() : "")
						+ (comp.getName() != null ? comp.getName() : ""));
				return null;
			}

			Set<OctreeNode> nodes = getNodes(comp.getBoundingInfluence(), bCreateIfNotExists, bLimitToTinysize);

			if (RvUtil.isNullOrEmpty(nodes)) {
				if (RvDebug.isDevelopmentEnvironment()) {
					Rvlog.logger.error("RvModel3DOctree : no node found to store item {} '{}' (ID={}) of bounding influence {} (size max {})", comp.getUserDataType(), comp.getName(), comp.id(),
							comp.getBoundingInfluence(), comp.getBoundingInfluence().lengthMax());
				}
				return null;
			}
			return nodes;
		}		

	    /**
	     * getAllowedNodeByPath: return a node thanks to path indications.
	     *
	     * @param path the node path.
	     * @return a {@link OctreeNode} object.
	     * @param bCreateIfNotExists should be true if def tree preparation (creation of nodes is needed)
	     * @param bLimitToTinysize
	     */
		 default OctreeNode getAllowedNodeByPath(byte [] path, boolean bCreateIfNotExists, boolean bLimitToTinysize) {

				if (path==null)
					return null;
				if (path.length == 1) { 
					return getRoot();
				}
				
				OctreeNode currnode = getRoot();
				OctreeNode smallestValidNode = getRoot();

				
				try {
					for (int idepth = 1; idepth<path.length; idepth++) {
					
							byte childInd = path[idepth];
							currnode = currnode.getChild(childInd, bCreateIfNotExists, bLimitToTinysize);
							// When a child cannot be reached, the deepest node reached so far is
							// returned instead of null.
							if (currnode==null) return smallestValidNode;
							smallestValidNode = currnode;
						}	
					
					return currnode;
				}catch(Exception e) {
					Rvlog.logger.error("error in getNodeByPath");
					Rvlog.logger.error(Rvlog.toString(e));
					
				}
				return currnode;
			}
		 
		 

		 
			/**
			 * places obj in all concerned nodes
			 * @param obj
			 * @param bLimitToTinysize
			 */
			default boolean addModel(IRvOctreeComponent obj,  boolean bLimitToTinysize) {

		 		// The item is stored whole in every node its influence box touches.
		 		Set<OctreeNode> concernedNodes = getNodes(obj.getBoundingInfluence(), true, bLimitToTinysize); // model IS NOT cropping data when crossing nodes!!!
		 		
		 		if (RvUtil.isNullOrEmpty(concernedNodes))
		 			return false;
				
				for (OctreeNode node:concernedNodes) {
					ICloneable payload  = node.getPayload();
					// Only nodes whose payload is an RvComponentPayload receive the item. The
					// method still returns true when none do.
					if (payload instanceof RvComponentPayload p) {
						
						RvComponentPayload payload1 = (RvComponentPayload)payload;
						p.addModel(obj);
					}
				}
				return true;
			}		 

			default void initRoot(RvBoundingBox boundingBox) {
		 		setRoot(createNode(boundingBox));
		 	}
		 
			default void initialize(List<IRvOctreeComponent> allItems, boolean bLimitToTinysize) {

				if (RvUtil.isNullOrEmpty(allItems))
					return;

				// Items with an invalid influence box are left out of the root sizing but are
				// still passed to addModel.
				RvBoundingBox highestLevelBB = new RvBoundingBox();  // Global BB, all boxes are merged.

				for (IRvOctreeComponent item : allItems) {
					RvBoundingBox itemBB = item.getBoundingInfluence();
					if (RvBoundingBox.isValid(itemBB))
							highestLevelBB.add(itemBB);
				}	

				// we adjust previous bounding box so that its size be a multiple of tinysize

				if (!highestLevelBB.isValid())
					return;

				// The root side is rounded up to tinysize times a power of two, so repeated
				// halving reaches tinysize exactly.
				RvBoundingBox adjustedBB = getNormalizedBoundingBox(highestLevelBB, getTinySize());
				
				initRoot(adjustedBB);
				for (IRvOctreeComponent item : allItems) {
					addModel(item, bLimitToTinysize);
				}
		 	}
		 	
			/**
			 * computes normalized bounding box used for octree root
			 * @param boundingBox
			 * @return
			 */
		 	public static RvBoundingBox getNormalizedBoundingBox(RvBoundingBox boundingBox, double tinySize) {
				
				if (!RvBoundingBox.isValid(boundingBox))
					return null;

				Points.Point3d C = boundingBox.center();
				double size = boundingBox.lengthMax();
		 		
		 		// With a non-positive or infinite tiny size the longest side is kept unrounded.
		 		if ((tinySize > 0) && (tinySize != Double.POSITIVE_INFINITY))
		 			size = getNormalizedEmbeddingLength(boundingBox.lengthMax(), tinySize);

				return new RvBoundingBox(C,size);
		 		
		 	}

		 	
		 	default List<String>getMyDescriptionAsList(boolean bOnlyNodesWithModels) {
		 		List<String>lines = new ArrayList<String>();
		 		if (getRoot() == null) {
		 			lines.add("NO ROOT NODE");
		 			return lines; 
		 		}
		 		getRoot().forAllNodesRecursiveIncludingMe(node->{	

		 			if (bOnlyNodesWithModels) {
			 			ICloneable payload  = node.getPayload();
			 			// When filtering, nodes without an RvComponentPayload or without models
			 			// are skipped.
			 			if (!(payload instanceof RvComponentPayload p))
			 				return;
			 			RvComponentPayload payload1 = (RvComponentPayload)payload;
		 				if (!p.hasModels())
		 					return;
		 			}
		 			lines.add(node.getMyDescription());

		 		});

		 		return lines;
		 	}
		 	
		 	default String getMyDescription(boolean bOnlyNodesWithModels) {
		 		List<String>lines = getMyDescriptionAsList(bOnlyNodesWithModels);	
		 		return String.join("\n", lines);
		 	}	
		
			@NotNull
			default Set<IRvOctreeComponent> getPossibleRayCastItems(Points.Point3d eyeInDataSys, Vectors.Vector3d dirInDataSys) {
				if (getRoot() == null)
					return new HashSet<IRvOctreeComponent>();
				
				return getRoot().getPossibleRayCastItems(eyeInDataSys, dirInDataSys);
			}

		 	default void doSanityCheck(@NotNull RvMessageManager msgMgr) {
		 		final String rootKey        = "ROOT";
		 		final String structureKey   = "STRUCTURE";
		 		
		 		OctreeNode root = getRoot();
		 		if (root == null) {
		 			msgMgr.logMessage(rootKey, "Root is null");
		 			return;
		 		}

		 		RvBoundingBox rootBB = root.getBoundingBox();
		 		if (!RvBoundingBox.isValid(rootBB)) {
		 			msgMgr.logMessage(rootKey, "Root bounding box is invalid");
		 			return;
		 		}
		 		double rootSize = rootBB.lengthMax();
		 		int rootDepth   = root.getDepth();
		 		
		 		
		 		List<Byte> path0 = root.getPath();
		 		// The root path must be exactly [0], the convention used by getNodeById and the
		 		// node paths.
		 		if (path0 ==null || path0.size()!= 1 || path0.get(0) != 0) {
		 			msgMgr.logMessage(rootKey, "Root path is invalid");
		 			return;
		 		}
		 		
		 		// Each node must have a path of length 1 plus its depth below the root, a valid
		 		// box, and a longest side of root size / 2^(relative depth). The first failure for
		 		// a node is logged and ends its checks, while other nodes are still visited.
		 		root.forAllChildrenRecursive(node->{
		 			
		 		   List<Byte> path = node.getPath();
		 		   int depth       = node.getDepth();
		 		   
		 		   int depthRelatedToRoot = depth-rootDepth; 
		 		   if (path.size()!= 1 +depthRelatedToRoot) {
			 			msgMgr.logMessage(structureKey, "Path is invalid for node " + node.getMyDescription());
			 			return;		 		   	
		 		   }
		 		   RvBoundingBox bb = node.getBoundingBox();
		 		   if (!RvBoundingBox.isValid(bb)) {
			 			msgMgr.logMessage(structureKey, "Bounding box is invalid for node " + node.getMyDescription());
			 			return;		 		   	
		 		   }
		 		   double nodeSize= bb.lengthMax();
		 		   // Example: root size 8 at relative depth 2 gives 2.
		 		   double expectedNodeSize = rootSize/Math.pow(2.d, depthRelatedToRoot);
		 		   if (Math.abs(expectedNodeSize-nodeSize)>RvAlgoSettings.EPSILON_FLOAT) {
			 			msgMgr.logMessage(structureKey, "nodeSize (=" + nodeSize + ") is invalid (expected=" + expectedNodeSize+") for node " + node.getMyDescription());
			 			return;		 		   			 		   		
		 		   }
		 		});
		 	}

}

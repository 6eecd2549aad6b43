package octree;

import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import algo.IRvRegion;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3DSupportFields;

import lorranix.RegionContainer;

/**
 * Base node of the octrees (point clouds, models, voxels): a cubic box, eight optional children
 * (octant index = x bit 1 + y bit 2 + z bit 4), a depth, a global id and the components (models)
 * registered in it.
 */
public class RvOctreeNode {

	/** minimal number of pixels on screen an element must cover to be considered visible */
	public static int nbPixelsMinForAnElement = 20;

	public static final int NB_CHILDREN = 8;

	/** For every method, a callback returning false stops descent below that node only. */
	public static enum WalkingMethod {
		BREADTH_FIRST {
			@Override
			void walkTree(RvOctreeNode node, Predicate<RvOctreeNode> callback, boolean skiproot) {
				if (skiproot || callback.test(node))
					walkChildren(node, callback);
			}
			private void walkChildren(RvOctreeNode node, Predicate<RvOctreeNode> callback) {
				List<RvOctreeNode> toCheck = new ArrayList<>(NB_CHILDREN);
				node.forAllChildren(child -> { if (callback.test(child)) toCheck.add(child); });
				toCheck.forEach(subnode -> walkChildren(subnode, callback));
			}
		},
		DEPTH_FIRST {
			@Override
			void walkTree(RvOctreeNode node, Predicate<RvOctreeNode> callback, boolean skiproot) {
				if (skiproot || callback.test(node))
					node.forAllChildren(n -> walkTree(n, callback, false));
			}
		},
		LEVEL_BY_LEVEL {
			@Override
			void walkTree(RvOctreeNode root, Predicate<RvOctreeNode> callback, boolean skiproot) {
				Deque<RvOctreeNode> pending = new ArrayDeque<>();
				if (skiproot) root.forAllChildren(pending::add);
				else pending.add(root);
				while (!pending.isEmpty()) {
					RvOctreeNode node = pending.removeFirst();
					if (callback.test(node)) node.forAllChildren(pending::addLast);
				}
			}
		};

		abstract void walkTree(RvOctreeNode node, Predicate<RvOctreeNode> callback, boolean skiproot);
	}

	@NotNull protected RvBoundingBox m_boundingBox;
	@NotNull protected final RvOctreeNode[] m_children = new RvOctreeNode[NB_CHILDREN];
	protected RvOctreeNode m_parent;
	protected IRvOctree m_octreeStructure;
	protected int m_depth = 0;
	protected byte m_nodeLocalId = -1;
	protected long m_nodeIntegerGlobalId = -1L;

	/** the components (models) registered in this node */
	protected final Set<IRvOctreeComponent> componentSet = ConcurrentHashMap.newKeySet();

	public RvOctreeNode(RvBoundingBox bb) {
		m_boundingBox = bb;
	}

	/** copies the fields of nodeSource, not its children */
	public RvOctreeNode(@NotNull RvOctreeNode nodeSource) {
		this(nodeSource.m_boundingBox);
		m_nodeIntegerGlobalId = nodeSource.m_nodeIntegerGlobalId;
		m_nodeLocalId = nodeSource.m_nodeLocalId;
		m_depth = nodeSource.m_depth;
		m_parent = nodeSource.m_parent;
		m_octreeStructure = nodeSource.m_octreeStructure;
	}

	// =========================================================================
	// structure
	// =========================================================================

	public IRvOctree getStructure() { return m_octreeStructure; }

	public IRvOctree getOctreeStructure() { return m_octreeStructure; }

	/** sets the owner octree of this node and all its descendants */
	public void propagateTheRootToAllNodes(IRvOctree octreeStructure) {
		m_octreeStructure = octreeStructure;
		forAllChildren(n -> n.propagateTheRootToAllNodes(octreeStructure));
	}

	public RvProject getProject() { return m_octreeStructure != null ? m_octreeStructure.getProject() : null; }

	public RvOctreeNode getParent() { return m_parent; }

	public void setParent(@Nullable RvOctreeNode parent) {
		m_parent = parent;
		m_depth = (parent == null) ? 0 : parent.getDepth() + 1;
	}

	public boolean isRoot() { return m_parent == null; }

	public RvOctreeNode getChild(int i) { return m_children[i]; }

	public RvOctreeNode[] getChildren() { return m_children; }

	/** sets the child at octant i and makes this node its parent */
	public void setChild(byte i, @Nullable RvOctreeNode child) {
		m_children[i] = child;
		if (child != null) {
			child.setParent(this);
			child.setNodeLocalId(i);
			child.computeNodeID();
		}
	}

	public boolean isLeaf() {
		for (RvOctreeNode child : m_children)
			if (child != null) return false;
		return true;
	}

	/** one bit per octant, bit i set when child i exists */
	public byte getActiveNodes() {
		int mask = 0;
		for (int i = 0; i < NB_CHILDREN; i++)
			if (m_children[i] != null) mask |= 1 << i;
		return (byte) mask;
	}

	/** 1 for a leaf, 0 for an inner node */
	public int getNodeType() { return isLeaf() ? 1 : 0; }

	public void forAllChildren(Consumer<RvOctreeNode> whatToDo) {
		for (RvOctreeNode child : m_children)
			if (child != null) whatToDo.accept(child);
	}

	public void forAllChildrenRecursive(Consumer<RvOctreeNode> whatToDo) {
		forAllChildren(child -> child.forAllNodesRecursiveIncludingMe(whatToDo));
	}

	public void forAllNodesRecursiveIncludingMe(Consumer<RvOctreeNode> whatToDo) {
		whatToDo.accept(this);
		forAllChildrenRecursive(whatToDo);
	}

	/** the number of nodes below this one */
	public long countDescendants() {
		long[] count = { 0 };
		forAllChildrenRecursive(n -> count[0]++);
		return count[0];
	}

	/** Nodes deeper than range.max() are cut off; nodes above range.min() are passed through untested. */
	public void walkDescendants(WalkingMethod priority, Predicate<RvOctreeNode> cbPartake, IntRange range, boolean skipSelf) {
		Predicate<RvOctreeNode> cbDepthPartake = node -> {
			int depth = node.getDepth();
			if (depth > range.max()) return false;
			if (depth < range.min()) return true;
			return cbPartake.test(node);
		};
		(priority != null ? priority : WalkingMethod.DEPTH_FIRST).walkTree(this, cbDepthPartake, skipSelf);
	}

	public void walkDescendants(Predicate<RvOctreeNode> cbPartake, IntRange range) {
		walkDescendants(WalkingMethod.DEPTH_FIRST, cbPartake, range, false);
	}

	public void walkDescendants(Predicate<RvOctreeNode> cbPartake) {
		walkDescendants(WalkingMethod.DEPTH_FIRST, cbPartake, IntRange.FULL, false);
	}

	public void walkDescendants(WalkingMethod priority, Predicate<RvOctreeNode> cbPartake) {
		walkDescendants(priority, cbPartake, IntRange.FULL, false);
	}

	// =========================================================================
	// ids and depth
	// =========================================================================

	public int getDepth() { return m_depth; }

	/** depth of the first existing node whose granularity is under the voxel size, else this depth */
	public int getDepth(final double voxelSize) {
		int[] targetDepth = { Integer.MIN_VALUE };
		walkDescendants(n -> {
			if (targetDepth[0] != Integer.MIN_VALUE) return false;
			if (n.getNodeGranularity() < voxelSize) {
				targetDepth[0] = n.getDepth();
				return false;
			}
			return true;
		});
		return targetDepth[0] == Integer.MIN_VALUE ? getDepth() : targetDepth[0];
	}

	public void setNodeLocalId(byte id) { m_nodeLocalId = id; }

	public byte getNodeLocalId() { return m_nodeLocalId; }

	/** digits are the octant plus one under a leading 1 for the root: root 1, octant 3 gives 14 */
	public void computeNodeID() {
		if (isRoot()) {
			m_depth = 0;
			m_nodeIntegerGlobalId = 1L;
		} else {
			m_depth = m_parent.getDepth() + 1;
			m_nodeIntegerGlobalId = m_parent.getNodeIntegerGlobalId() * 10 + m_nodeLocalId + 1;
		}
	}

	public long getNodeIntegerGlobalId() { return m_nodeIntegerGlobalId; }

	/** the local ids from the root down, one digit each: "0137" */
	public String getNodeStringGlobalId() {
		StringBuilder sb = new StringBuilder(m_depth + 1);
		for (RvOctreeNode n = this; n != null; n = n.m_parent)
			sb.insert(0, n.isRoot() ? 0 : n.m_nodeLocalId);
		return sb.toString();
	}

	public String getNodePathString() { return getNodeStringGlobalId(); }

	public String name() { return "node " + getNodeStringGlobalId(); }

	// =========================================================================
	// geometry
	// =========================================================================

	public RvBoundingBox getBoundingBox() { return m_boundingBox; }

	public RvBoundingBox getBoundingBox(boolean bCrop) { return getBoundingBox(); }

	public Points.Point3d getBoundingBoxCenter3d() { return m_boundingBox.center(); }

	public double getNodeGranularity() {
		return RvBoundingBox.isValid(m_boundingBox) ? m_boundingBox.lengthMax() : 0;
	}

	/** half the diagonal of the node cube */
	public double getNodeBoundingRadius() {
		return RvBoundingBox.isValid(m_boundingBox) ? RvUtilGeom.SQRT3 * 0.5 * m_boundingBox.lengthMax() : 0;
	}

	/** box of octant i of this node */
	public RvBoundingBox getBoundingBoxOctreeOfChild(int i) {
		Points.Point3d min = m_boundingBox.min(), max = m_boundingBox.max(), c = m_boundingBox.center();
		double x0 = (i & 1) != 0 ? c.x : min.x, x1 = (i & 1) != 0 ? max.x : c.x;
		double y0 = (i & 2) != 0 ? c.y : min.y, y1 = (i & 2) != 0 ? max.y : c.y;
		double z0 = (i & 4) != 0 ? c.z : min.z, z1 = (i & 4) != 0 ? max.z : c.z;
		return new RvBoundingBox(x0, y0, z0, x1, y1, z1);
	}

	/** octant of bb holding the point */
	static int getOctant(double x, double y, double z, RvBoundingBox bb) {
		Points.Point3d c = bb.center();
		return (x >= c.x ? 1 : 0) + (y >= c.y ? 2 : 0) + (z >= c.z ? 4 : 0);
	}

	/** octants from the root (first entry 0) down to depth, null when the point is outside rootBB */
	public static @Nullable List<Integer> getPath(double x, double y, double z, RvBoundingBox rootBB, int depth) {
		if (!RvBoundingBox.isValid(rootBB) || !rootBB.contains_raw(x, y, z)) return null;
		List<Integer> path = new ArrayList<>(depth + 1);
		path.add(0);
		RvBoundingBox bb = rootBB;
		for (int d = 1; d <= depth; d++) {
			int octant = getOctant(x, y, z, bb);
			path.add(octant);
			Points.Point3d min = bb.min(), c = bb.center(), max = bb.max();
			bb = new RvBoundingBox((octant & 1) != 0 ? c.x : min.x, (octant & 2) != 0 ? c.y : min.y, (octant & 4) != 0 ? c.z : min.z,
					(octant & 1) != 0 ? max.x : c.x, (octant & 2) != 0 ? max.y : c.y, (octant & 4) != 0 ? max.z : c.z);
		}
		return path;
	}

	/** the deepest node under startNode whose box includes bb, startNode if none */
	public static RvOctreeNode getSmallestEmbeddingNode(RvBoundingBox bb, RvOctreeNode startNode) {
		if (!RvBoundingBox.isValid(bb) || startNode == null) return startNode;
		RvOctreeNode[] smallest = new RvOctreeNode[1];
		startNode.walkDescendants(node -> {
			if (node.getBoundingBox().contains3_raw(bb) == IRvRegion.IntersectState.INCLUDED) {
				smallest[0] = node;
				return true;
			}
			return false;
		});
		return smallest[0] != null ? smallest[0] : startNode;
	}

	/** @param toThisDepthIncluded -1 for all nodes down to max */
	public void getConcernedNodes(RegionContainer aVolume, int fromThisDepth, int toThisDepthIncluded, Set<RvOctreeNode> nodeList) {
		if (toThisDepthIncluded != -1 && getDepth() > toThisDepthIncluded) return;
		if (!aVolume.intersectsPossibly(getBoundingBox(true), getProject())) return;
		if (getDepth() >= fromThisDepth) nodeList.add(this);
		forAllChildren(child -> child.getConcernedNodes(aVolume, fromThisDepth, toThisDepthIncluded, nodeList));
	}

	/** @param toThisDepthIncluded -1 for all nodes down to max */
	public void getConcernedNodes(List<RegionContainer> insideTheseVolumes, int fromThisDepth, int toThisDepthIncluded, Set<RvOctreeNode> nodeList) {
		if (toThisDepthIncluded != -1 && getDepth() > toThisDepthIncluded) return;
		if (insideTheseVolumes == null || insideTheseVolumes.stream().noneMatch(v -> v.intersectsPossibly(getBoundingBox(true), getProject())))
			return;
		if (getDepth() >= fromThisDepth) nodeList.add(this);
		forAllChildren(child -> child.getConcernedNodes(insideTheseVolumes, fromThisDepth, toThisDepthIncluded, nodeList));
	}

	/** the leaves whose box may intersect the volume */
	public void getConcernedLeafNodes(RegionContainer aVolume, Set<RvOctreeNode> nodeList) {
		if (!aVolume.intersectsPossibly(getBoundingBox(true), getProject())) return;
		if (isLeaf()) nodeList.add(this);
		else forAllChildren(child -> child.getConcernedLeafNodes(aVolume, nodeList));
	}

	// =========================================================================
	// models
	// =========================================================================

	public void addModel(IRvOctreeComponent comp) { componentSet.add(comp); }

	public void removeModel(IRvOctreeComponent comp) { componentSet.remove(comp); }

	public boolean hasModels() { return !componentSet.isEmpty(); }

	public int nbModels() { return componentSet.size(); }

	public void forAllModels(Consumer<IRvOctreeComponent> whatToDo) { componentSet.forEach(whatToDo); }

	/** removes the models of this node and of its descendants, keeping the nodes */
	public void clear() {
		forAllNodesRecursiveIncludingMe(n -> n.componentSet.clear());
	}

	/** adds the nodes (this one and its descendants) whose box the ray crosses and that the predicate (null: all) accepts */
	public void getRayCastNodes(Points.Point3d eye, Vectors.Vector3d direction, @Nullable Predicate<RvOctreeNode> predicate, Set<RvOctreeNode> nodeList) {
		Vectors.Vector3d directionInv = new Vectors.Vector3d(1. / direction.x, 1. / direction.y, 1. / direction.z);
		walkDescendants(node -> {
			RvBoundingBox bb = node.getBoundingBox(true);
			if (!RvBoundingBox.isValid(bb) || !bb.intersects(eye, direction, directionInv)) return false;
			if (predicate == null || predicate.test(node)) nodeList.add(node);
			return true;
		});
	}

	/**
	 * The surface elements of the models that the ray of the view hits, in the nodes the ray
	 * crosses.
	 * 
	 * @param nodePredicate the nodes whose models are picked, null for all
	 * @param pickablePredicate the pickable models, null for all
	 * @param forcedDisplayDepth nodes at or above this depth skip the on-screen size test of their models
	 * @param matrixToApply applied to the picked elements
	 * @param bClosestOnly keeps only the element closest to the eye
	 * @param nbPixelsMin the size on screen under which a model is not picked
	 * @return null when the ray crosses no node
	 */
	public @Nullable List<RvPickPointInfo> getPickResults(RvCanvas3DSupportFields supportFields, @Nullable Predicate<RvOctreeNode> nodePredicate,
			@Nullable Predicate<IRvOctreeComponent> pickablePredicate, int forcedDisplayDepth, Matrices.Mat4d matrixToApply, boolean bClosestOnly,
			int nbPixelsMin) {
		Points.Point3d eye = supportFields.getEye();
		Vectors.Vector3d dir = supportFields.getDirection();
		Set<RvOctreeNode> rayCastedNodes = new HashSet<>();
		getRayCastNodes(eye, dir, nodePredicate, rayCastedNodes);
		if (rayCastedNodes.isEmpty()) return null;
		Set<IRvOctreeComponent> alreadyChecked = new HashSet<>();
		List<RvPickPointInfo> infos = new ArrayList<>();
		double[] closestD = { Double.POSITIVE_INFINITY };
		for (RvOctreeNode node : rayCastedNodes) {
			if (!node.hasModels()) continue;
			boolean bForceDisplay = node.getDepth() <= forcedDisplayDepth;
			node.forAllModels(comp -> {
				if (comp == null || !alreadyChecked.add(comp)) return;
				RvBoundingBox itemBB = comp.getBoundingInfluence();
				if (!RvBoundingBox.isValid(itemBB)) return;
				if (pickablePredicate != null && !pickablePredicate.test(comp)) return;
				// As in the display, a point-like item is picked whatever its size on screen.
				boolean bPointLike = comp instanceof RvDEItem item && item.isPointLike();
				if (!bForceDisplay && !bPointLike && !supportFields.isVisibleFromHere(itemBB, -1, nbPixelsMin)) return;
				IRvMutableSpatialIndexingRecord surfel = comp.getRayCastedSurfaceElement_raw(eye, dir, bClosestOnly ? closestD[0] : Double.POSITIVE_INFINITY);
				if (surfel == null) return;
				RvPickPointInfo pointInfo = new RvPickPointInfo(surfel, RvPickPointInfo.PickTypes.MOUSE_ANY);
				pointInfo.setUserData(comp, comp.getUserDataType());
				double d = RvUtilGeom.distance(eye, pointInfo.getPoint());
				boolean bIsClosest = d < closestD[0];
				if (bIsClosest) closestD[0] = d;
				if (!bClosestOnly) infos.add(pointInfo);
				else if (bIsClosest) {
					if (infos.isEmpty()) infos.add(pointInfo);
					else infos.set(0, pointInfo);
				}
				if (matrixToApply != null) surfel.applyTransform(matrixToApply);
			});
		}
		return infos;
	}

	@Override
	public String toString() { return name() + " " + m_boundingBox; }
}

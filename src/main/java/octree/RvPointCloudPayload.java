package octree;

import app.IOctreePayload;

import java.util.function.Consumer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvBoundingBox;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;

/**
 * Payload of a point cloud node of an {@link IOctree}: the point counts of the node and how the
 * point files of an octree are concatenated.
 */
public class RvPointCloudPayload implements IOctreePayload {

	/** grid size used when the payload is given none: the cells of a node side */
	public static final int DEFAULT_GRID_SIZE = 128;

	/** how the node files of an octree are gathered into bigger files */
	public enum ConcatenationMethodType {
		UNDEFINED,
		/** one file per node (small nodes together) */
		FLAT,
		/** one file per branch of concatenationStep levels */
		VERTICALLY,
		/** one file per group of concatenationStep siblings */
		HORIZONTALLY,
		/** binary block files of a maximal size, with a node index */
		SIZE_LIMIT;

		/**
		 * Builds the nodes of the serializer's octree: the root from the serializer's box, then the
		 * node index (binary for SIZE_LIMIT, the index lines of the legacy layouts otherwise).
		 * 
		 * @return the octree, null when it could not be built
		 */
		public <T extends RvPointCloudOctree> T loadOctree(RvOctreeSerializer<T> serializer) {
			T octree = serializer.getOctree();
			if (octree == null) return null;
			try {
				if (!octree.loadFrom(serializer, this)) return null;
			} catch (Exception e) {
				Rvlog.logger.error("loadOctree " + this + " failed: " + e.getMessage());
				Rvlog.logger.error(Rvlog.toString(e));
				return null;
			}
			return octree;
		}
	}

	/** how the nodes of a point cloud octree are ordered */
	public enum ComparableMethodType {
		/** by global id, deepest first */
		SPATIALLY,
		/** by display score only */
		SCORE;
	}

	/** the name of the file holding a node's points, see {@link RvPointCloudOctreeNode#findConcatenateFileName} */
	public static String findConcatenateFileName(int depth, String nodeStringGlobalId, ConcatenationMethodType concatenationMethodType, int endDepthOfTopConcat,
			int concatanationStep, boolean isSmallNode) {
		return RvPointCloudOctreeNode.findConcatenateFileName(depth, nodeStringGlobalId, concatenationMethodType, endDepthOfTopConcat, concatanationStep,
				isSmallNode);
	}

	@Nullable
	protected RvBoundingBox m_boundingBox;
	@NotNull
	protected final OctreeNode m_node;
	protected int m_gridSize = DEFAULT_GRID_SIZE;

	/** points stored in this node alone */
	protected long m_nbEigenPoints = 0;
	/** points stored in this node and all its descendants */
	protected long m_nbEigenAndDescendantPoints = 0;

	protected RvPointCloudPayload(@Nullable RvBoundingBox bb, @NotNull OctreeNode node) {
		m_boundingBox = bb;
		m_node = node;
	}

	public OctreeNode getNode() { return m_node; }

	public IOctree getStructure() { return m_node.getStructure(); }

	public int getDepth() { return m_node.getDepth(); }

	public String getNodeStringGlobalId() { return m_node.getNodeStringGlobalId(); }

	public int getGridSize() { return m_gridSize; }

	public void setGridSize(int gridSize) { m_gridSize = gridSize; }

	/** the box of the points of the node when known, else the node box */
	public RvBoundingBox getBoundingBox() {
		return RvBoundingBox.isValid(m_boundingBox) ? m_boundingBox : m_node.getBoundingBox();
	}

	public long getNbEigenPoints() { return m_nbEigenPoints; }

	public long getNbEigenAndDescendantPoints() { return m_nbEigenAndDescendantPoints; }

	/** calls whatToDo on the point cloud payload of each existing child */
	public void forAllChildren(Consumer<RvPointCloudPayload> whatToDo) {
		for (int i = 0; i < OctreeNode.NB_CHILDREN; i++) {
			OctreeNode child = m_node.getChild(i);
			if (child != null && child.getPayload() instanceof RvPointCloudPayload p) whatToDo.accept(p);
		}
	}
}

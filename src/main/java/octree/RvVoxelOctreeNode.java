/*
 * Keeps the voxels of one octree node in a map keyed by cell, created on the first addVoxel, so
 * getVoxelMap returns null until then; a voxel whose centre falls in an already filled cell
 * replaces the earlier one.
 */
package octree;

import algo.segmentation.IRvVoxel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import tuples.Points;

import util.gen.RvBoundingBox;

/**
 * Octree node of a voxel grid: holds the voxels whose centre lies in it, keyed by cell.
 */
public class RvVoxelOctreeNode extends RvOctreeNode {

	private volatile Map<String, IRvVoxel> m_voxelMap = null;

	public RvVoxelOctreeNode(RvBoundingBox bb) {
		super(bb);
	}

	public Map<String, IRvVoxel> getVoxelMap() { return m_voxelMap; }

	public void addVoxel(IRvVoxel voxel) {
		// Double-checked on the volatile field so that concurrent adders create a single map.
		if (m_voxelMap == null) {
			synchronized (this) {
				if (m_voxelMap == null) m_voxelMap = new ConcurrentHashMap<>();
			}
		}
		Points.Point3d c = voxel.getCenter();
		m_voxelMap.put(IRvVoxel.getCellKeyContainingPoint(c.x, c.y, c.z, getStructure().getTinySize()), voxel);
	}

	public static Function<RvBoundingBox, RvVoxelOctreeNode> getFactory() {
		return RvVoxelOctreeNode::new;
	}
}

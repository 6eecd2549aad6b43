package octree;

import app.project.RvProject;

import util.gen.RvBoundingBox;

/**
 * An octree made of {@link RvOctreeNode}s (point clouds, models, voxels).
 */
public interface IRvOctree {

	RvOctreeNode getRoot();

	RvOctreeNode setRoot(RvOctreeNode root);

	RvProject getProject();

	void setProject(RvProject project);

	/** size of the smallest node */
	double getTinySize();

	/** creates a node of this octree's type, owned by this octree */
	RvOctreeNode createNode(RvBoundingBox boundingBox);

	/** cubic box centred on the given one, its side rounded up to tinySize times a power of two */
	static RvBoundingBox getNormalizedBoundingBox(RvBoundingBox boundingBox, double tinySize) {
		return IOctree.getNormalizedBoundingBox(boundingBox, tinySize);
	}
}

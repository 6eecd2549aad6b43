package octree;

public class RvPointCloudOctree extends RvPointCloud implements IRvOctree {
}

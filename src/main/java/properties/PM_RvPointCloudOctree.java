package properties;

/**
 * The property panel of the octree of a point cloud.
 */
public class PM_RvPointCloudOctree extends PM_Base.NotElement {
}

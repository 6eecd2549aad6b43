package octree;

public class RvPointCloudOctreeCPUManager {
}

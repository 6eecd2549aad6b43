package octree;

public class RvPointCloudPayload {
}

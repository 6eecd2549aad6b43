package octree;

public class PickPointCloudParameters {
}

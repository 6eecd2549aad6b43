package octree;

public abstract class RvPointCloud extends util.indexation.RvSpatialIndexingHelper {
}

package octree;

public class RvOctreeHistogram {
}

package octree;

public class OctreeTask {
}

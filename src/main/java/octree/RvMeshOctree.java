package octree;

public class RvMeshOctree {
}

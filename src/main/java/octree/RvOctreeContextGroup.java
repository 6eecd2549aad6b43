package octree;

public class RvOctreeContextGroup extends org.jogamp.java3d.BranchGroup {
}

package algo.octree;

public class RvBaseOctreeNode_Boolean {}

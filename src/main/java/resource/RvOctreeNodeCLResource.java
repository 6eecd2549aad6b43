package resource;

public class RvOctreeNodeCLResource extends Resource<RvOctreeNodeCLBuffers> { }

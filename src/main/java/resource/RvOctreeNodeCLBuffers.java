package resource;

public class RvOctreeNodeCLBuffers { }

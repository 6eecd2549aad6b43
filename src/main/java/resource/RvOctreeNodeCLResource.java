package resource;

public class RvOctreeNodeCLResource { }

package algo.segmentation;

public class RvVoxelForm {}

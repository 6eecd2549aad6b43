package algo.segmentation;

public class RvSlabArea {}

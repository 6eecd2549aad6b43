package algo.segmentation;

public class RvPanoramicSegmentationHelper {}

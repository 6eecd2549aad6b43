package algo.segmentation;

public class RvSlabDetectionResult {}

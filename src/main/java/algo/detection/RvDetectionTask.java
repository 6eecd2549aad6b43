package algo.detection;

public class RvDetectionTask {}

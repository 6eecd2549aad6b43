package algo.detection;

public class RvDetectionProgressInfo {}

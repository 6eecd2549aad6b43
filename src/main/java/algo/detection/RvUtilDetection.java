package algo.detection;

public class RvUtilDetection {}

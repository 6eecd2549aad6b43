package algo.detection;

public class RvDetectionEvent {}

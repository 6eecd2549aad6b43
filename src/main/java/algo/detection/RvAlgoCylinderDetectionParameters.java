package algo.detection;

public class RvAlgoCylinderDetectionParameters {}

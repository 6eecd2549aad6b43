package algo.detection;

public class RvAlgoCylinderLevenbergMarquardt {}

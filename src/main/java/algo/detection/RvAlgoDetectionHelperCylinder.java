package algo.detection;

public class RvAlgoDetectionHelperCylinder {}

package algo.detection;

public class RvAlgoDetectionHelperPlanarSurface {}

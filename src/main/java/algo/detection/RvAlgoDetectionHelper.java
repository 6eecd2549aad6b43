package algo.detection;

public abstract class RvAlgoDetectionHelper {}

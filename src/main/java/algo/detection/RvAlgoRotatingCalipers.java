package algo.detection;

public class RvAlgoRotatingCalipers {}

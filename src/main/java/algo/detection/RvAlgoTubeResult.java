package algo.detection;

public class RvAlgoTubeResult {}

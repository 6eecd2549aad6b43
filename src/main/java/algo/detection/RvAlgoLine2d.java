package algo.detection;

public class RvAlgoLine2d {}

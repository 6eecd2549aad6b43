package algo.detection;

public class RvAlgoLine3d {}

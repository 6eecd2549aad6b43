package algo.detection;

public class RvAlgoCircleLevenbergMarquardt {}

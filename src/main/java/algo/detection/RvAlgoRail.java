package algo.detection;

public class RvAlgoRail {}

package algo.detection;

public class RvAlgoCircle {}

package algo.detection;

public class RvAlgoCircleSearchParameters {}

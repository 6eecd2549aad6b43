package algo.detection;

public class RvCircleSearchResult {}

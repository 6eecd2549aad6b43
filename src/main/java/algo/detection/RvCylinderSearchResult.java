package algo.detection;

public class RvCylinderSearchResult {}

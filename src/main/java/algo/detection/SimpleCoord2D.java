package algo.detection;

public class SimpleCoord2D {}

package algo.primitives;

public class RvRectangleCalculator {}

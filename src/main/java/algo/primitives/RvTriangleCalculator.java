package algo.primitives;

public class RvTriangleCalculator {}

package algo.primitives;

public class RvAlgoPolygon {}

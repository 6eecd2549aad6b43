package algo.primitives;

public class RvAlgoPolygonParameters {}

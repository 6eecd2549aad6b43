package algo.primitives;

public class RvAlgoCurve {}

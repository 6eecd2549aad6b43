package algo.primitives;

public class RvAlgoRectangularTorus {}

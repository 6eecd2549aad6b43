package algo.primitives;

public class RvAlgoRectangularTorusParameters {}

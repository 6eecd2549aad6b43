package algo.primitives;

public class RvAlgoCircularTorus {}

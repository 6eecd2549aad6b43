package algo.primitives;

public class RvAlgoCircularTorusParameters {}

package algo.primitives;

public class RvAlgoSegment {}

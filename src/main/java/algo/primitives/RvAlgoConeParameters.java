package algo.primitives;

public class RvAlgoConeParameters {}

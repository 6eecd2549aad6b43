package algo.gen;

public class RvAlgoCombination {}

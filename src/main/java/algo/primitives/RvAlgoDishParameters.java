package algo.primitives;

public class RvAlgoDishParameters {}

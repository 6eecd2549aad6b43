package algo.segmentation;

public class RvSlab2D_Boolean {}

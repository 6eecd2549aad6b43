package resource;

public class RvUtilDepthBufferPano { }

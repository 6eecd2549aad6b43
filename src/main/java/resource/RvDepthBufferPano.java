package resource;

public class RvDepthBufferPano extends RvDepthBuffer { }

package resource;

public class RvDepthBuffer { }

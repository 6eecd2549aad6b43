package resource;

public class RvDepthBufferPano extends RvDepthBuffer {
	public static class Writable extends RvDepthBufferPano { }
}

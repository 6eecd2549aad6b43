package util.picking;

public class RvDepthPixel {
}

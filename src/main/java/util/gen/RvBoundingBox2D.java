package util.gen;

public class RvBoundingBox2D {
}

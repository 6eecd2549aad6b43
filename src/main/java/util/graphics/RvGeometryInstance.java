package util.graphics;

public class RvGeometryInstance {
}

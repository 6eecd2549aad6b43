package util.graphics;

public class RvParamDraw2D {
}

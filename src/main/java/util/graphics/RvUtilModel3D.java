package util.graphics;

public class RvUtilModel3D {
}

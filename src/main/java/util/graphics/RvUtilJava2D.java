package util.graphics;

public class RvUtilJava2D {
}

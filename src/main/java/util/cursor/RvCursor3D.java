package util.cursor;

public class RvCursor3D {
}

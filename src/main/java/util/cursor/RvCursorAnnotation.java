package util.cursor;

public class RvCursorAnnotation {
}

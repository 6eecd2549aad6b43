package util.cursor;

public class RvCursor {
}

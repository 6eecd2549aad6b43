package view.gen;

public class RvCursorManager {
}

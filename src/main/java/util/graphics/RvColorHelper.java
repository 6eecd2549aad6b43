package util.graphics;

public class RvColorHelper {
}

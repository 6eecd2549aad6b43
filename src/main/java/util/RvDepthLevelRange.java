package util;

public class RvDepthLevelRange {
}

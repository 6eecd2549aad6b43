package util.debug;

public class RvOctreeAnalyzer {
}

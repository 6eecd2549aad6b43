package util.gen;

public class RvUtilStatistics {
}

package util.gen;

public class RvUtilFrom {
}

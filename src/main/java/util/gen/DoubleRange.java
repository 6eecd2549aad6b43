package util.gen;

public class DoubleRange {
}

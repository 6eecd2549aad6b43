package util.gen;

public class FloatRange {
}

package util.gen;

public class StreamUtil {
}

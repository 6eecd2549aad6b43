package util;

public class MarkDownUtil {
}

package util;

public class RvWrapLayout {
}

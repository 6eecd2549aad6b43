package util;

public class RvMutable {
}

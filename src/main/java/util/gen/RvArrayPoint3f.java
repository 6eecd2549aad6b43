package util.gen;

public class RvArrayPoint3f {
}

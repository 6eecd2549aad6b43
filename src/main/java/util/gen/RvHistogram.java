package util.gen;

public class RvHistogram {
}

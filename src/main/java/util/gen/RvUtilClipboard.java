package util.gen;

public class RvUtilClipboard {
}

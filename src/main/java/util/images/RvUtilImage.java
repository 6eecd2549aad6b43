package util.images;

public class RvUtilImage {
}

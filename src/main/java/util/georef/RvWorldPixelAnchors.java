package util.georef;

public class RvWorldPixelAnchors {
}

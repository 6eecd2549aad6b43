package util.graphics;

public class SVGIcon {
}

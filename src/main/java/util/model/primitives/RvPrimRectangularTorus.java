package util.model.primitives;

public class RvPrimRectangularTorus extends RvPrimCircularTorus {
}

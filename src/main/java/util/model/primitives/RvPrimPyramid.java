package util.model.primitives;

public class RvPrimPyramid extends RvPrimitive {
}

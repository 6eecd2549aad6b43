package util.model.primitives;

public class RvPrimBox extends RvPrimitive {
}

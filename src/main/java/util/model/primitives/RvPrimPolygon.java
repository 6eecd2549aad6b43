package util.model.primitives;

public class RvPrimPolygon extends RvPrimitive {
}

package util.model.primitives;

public class RvPrimGenericCone extends RvPrimitive {
}

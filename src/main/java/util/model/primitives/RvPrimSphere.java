package util.model.primitives;

public class RvPrimSphere extends RvPrimitive {
}

package util.model.primitives;

public class RvPrimPortionSphere extends RvPrimitive {
}

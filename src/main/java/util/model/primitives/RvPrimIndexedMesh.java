package util.model.primitives;

public class RvPrimIndexedMesh extends RvPrimitive {
}

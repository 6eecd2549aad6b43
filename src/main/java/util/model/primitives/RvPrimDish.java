package util.model.primitives;

public class RvPrimDish extends RvPrimitive {
}

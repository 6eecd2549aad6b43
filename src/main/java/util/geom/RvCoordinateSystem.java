package util.geom;

public class RvCoordinateSystem {
}

package util.geom;

public interface IRvCoordinateSystem {
}

package util.geom;

public class RvUtilGeom {
}

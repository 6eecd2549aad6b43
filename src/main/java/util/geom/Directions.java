package util.geom;

public class Directions {
}

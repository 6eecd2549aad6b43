package tuples;

/**
 * A 3D point, float or double.
 */
public interface Point3 extends Tuple3 {
}

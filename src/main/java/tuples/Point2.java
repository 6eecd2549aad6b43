package tuples;

/**
 * A 2D point, int, float or double.
 */
public interface Point2 {

	/** x as a double */
	double xd();

	/** y as a double */
	double yd();
}

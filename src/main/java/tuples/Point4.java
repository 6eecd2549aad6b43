package tuples;

/**
 * A 4D (homogeneous) point, int, float or double.
 */
public interface Point4 {

	/** x as a double */
	double xd();

	/** y as a double */
	double yd();

	/** z as a double */
	double zd();

	/** w as a double */
	double wd();
}

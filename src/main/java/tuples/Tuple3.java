package tuples;

/**
 * A tuple of three coordinates, whatever its precision (points and vectors, float or double).
 */
public interface Tuple3 {

	/** x as a double */
	double xd();

	/** y as a double */
	double yd();

	/** z as a double */
	double zd();

	/** x as a float */
	default float xf() {
		return (float) xd();
	}

	/** y as a float */
	default float yf() {
		return (float) yd();
	}

	/** z as a float */
	default float zf() {
		return (float) zd();
	}

	/** @return a new double point with the same coordinates */
	default Points.Point3d toPoint3d() {
		return new Points.Point3d(xd(), yd(), zd());
	}

	/** @return a new float point with the same coordinates */
	default Points.Point3f toPoint3f() {
		return new Points.Point3f((float) xd(), (float) yd(), (float) zd());
	}

	/** @return a new double vector with the same coordinates */
	default Vectors.Vector3d toVector3d() {
		return new Vectors.Vector3d(xd(), yd(), zd());
	}

	/** @return a new float vector with the same coordinates */
	default Vectors.Vector3f toVector3f() {
		return new Vectors.Vector3f((float) xd(), (float) yd(), (float) zd());
	}
}

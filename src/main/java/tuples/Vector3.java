package tuples;

/**
 * A 3D vector, float or double.
 */
public interface Vector3 extends Tuple3 {

	/** Normalizes this vector in place */
	void normalize();

	/** Negates this vector in place */
	void negateD();

	/**
	 * Parses "x y z" (blanks, commas or semicolons between the values, brackets allowed).
	 * @return the vector, null when the text is null or empty
	 * @throws NumberFormatException when it does not hold three numbers
	 */
	static Vectors.Vector3d parse(String dataStr) {
		if (dataStr == null || dataStr.isBlank()) {
			return null;
		}
		String[] split = dataStr.replaceAll("[\\[\\]()]", " ").trim().split("[\\s,;]+");
		if (split.length != 3) {
			throw new NumberFormatException("Three values expected, got : " + dataStr);
		}
		return new Vectors.Vector3d(Double.parseDouble(split[0]), Double.parseDouble(split[1]), Double.parseDouble(split[2]));
	}
}

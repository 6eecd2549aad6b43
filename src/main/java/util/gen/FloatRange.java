package util.gen;

/**
 * A range [min, max] of floats.
 */
public record FloatRange(float min, float max) {

	/** @return max - min */
	public float size() {
		return max - min;
	}

	public boolean contains(float value) {
		return value >= min && value <= max;
	}
}

/*
 * Immutable closed interval of doubles with value equality. contains delegates to the static
 * contained, so callers can test bounds without building a range.
 */
package util.gen;

import java.util.Objects;

/**
 * A range [min, max] of doubles.
 */
public class DoubleRange {

	private final double m_min;
	private final double m_max;

	/**
	 * No check that min <= max is made, so a reversed range contains no value.
	 */
	public DoubleRange(double min, double max) {
		m_min = min;
		m_max = max;
	}

	public DoubleRange(DoubleRange other) {
		this(other.m_min, other.m_max);
	}

	public double min() { return m_min; }

	public double max() { return m_max; }

	public double middle() { return (m_min + m_max) / 2; }

	public boolean contains(double value) {
		return contained(value, m_min, m_max);
	}

	/** @return true when value lies in [min, max] */
	public static boolean contained(double value, double min, double max) {
		// Both ends are inclusive; a NaN value or bound makes the test false.
		return value >= min && value <= max;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DoubleRange r && r.m_min == m_min && r.m_max == m_max;
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_min, m_max);
	}

	@Override
	public String toString() {
		return "[" + m_min + ", " + m_max + "]";
	}
}

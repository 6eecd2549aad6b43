package util.gen;

import java.util.Objects;

/**
 * Closed long interval [min, max]. Every mutator goes through set, which keeps min <= max. A new
 * instance spans all long values.
 */
public class LongRange {
	// =========================================================================
	// attributes
	// =========================================================================

	private long m_iMin = Long.MIN_VALUE, // inf  value
			m_iMax = Long.MAX_VALUE; // sup value

	// =========================================================================
	// constructors
	// =========================================================================

	/**  full range by default
	 */
	public LongRange () {}

	public LongRange (long x, long y) {
		// Arguments may come in either order: new LongRange(7, 2) holds [2,7].
		set (x, y);
	}

	public LongRange (LongRange range) {
		// The source bounds are already ordered, so they are copied without reordering.
		m_iMin = range.m_iMin;
		m_iMax = range.m_iMax;
	}

	// =========================================================================
	// methods
	// =========================================================================

	public void set (long x, long y) {
		if (x > y) {
			m_iMin = y;
			m_iMax = x;
		}
		else {
			m_iMin = x;
			m_iMax = y;
		}
	}

	public void set (LongRange src) {
		m_iMin = src.min ();
		m_iMax = src.max ();
	}

	public String toString () {
		// Only the default bounds print as full range. Other ranges print their bounds and size,
		// e.g. [2,7|5].
		if (m_iMin == Long.MIN_VALUE && m_iMax == Long.MAX_VALUE) {
			return "[Full Range]";
		}
		return new StringBuilder ().append ("[").append (m_iMin).append (",").append (m_iMax).append ("|").append (size ()).append (
				"]").toString ();
	}

	/**
	 * @param value
	 * @return true if value is contained in this range
	 */
	public boolean contains (long value) {
		return contained (value, m_iMin, m_iMax);
	}

	/**
	 * @param other
	 * @return true if other is nested (or equal to) in this range
	 */
	public boolean contains (LongRange other) {
		// Inclusive: equal bounds on either end still count as contained.
		if (m_iMin <= other.m_iMin && m_iMax >= other.m_iMax) {
			return true;
		}
		return false;
	}

	/**
	 * @param value
	 * @param min
	 * @param max
	 * @return true value is contained in range [min, max]
	 */
	public static boolean contained (long value, long min, long max) {
		if (value >= min && value <= max) {
			return true;
		}
		return false;
	}

	public long min () {
		return m_iMin;
	}

	public long max () {
		return m_iMax;
	}

	/**
	 * @param other
	 * @return true if this overlaps with other. Note that if this range == other the overlap is true. If this is nested in other the
	 *         overlap is also true.
	 */
	public boolean overlaps (LongRange other) {
		// Bounds are closed, so ranges that only touch still overlap: [0,5] and [5,9] give true.
		if (m_iMin <= other.m_iMax && other.m_iMin <= m_iMax) {
			return true;
		}
		return false;
	}

	// =========================================================================
	// STATIC
	// =========================================================================

	public static final LongRange FULL = new LongRange ();

	// =========================================================================
	// GETTERS / SETTERS
	// =========================================================================

	public void min (long newMin) {
		// Raising min past max drags max along: [0,5] with min(8) becomes [8,8].
		set (newMin, Math.max (newMin, m_iMax));
	}

	public void max (long newMax) {
		// Lowering max below min drags min along: [3,9] with max(1) becomes [1,1].
		set (Math.min (m_iMin, newMax), newMax);
	}

	/**
	 * @return the size of the range, i.e. supMax - infMin
	 *///ANCHOR size ()
	public long size () {
		// This is the difference of the bounds, not a count of values: [4,4] has size 0.
		return max () - min ();
	}

	/**Evaluate the overlapping of {@code this} with another range. in that purpose, if ranges overlap, this method returns 0.
	 * Else, if {@code this} if before the other range (< min), it returns -1. It returns 1 if this if after.
	 * @param other
	 * @return
	 */// ANCHOR compare(LongRange)
	public int compare (LongRange other) {
		if (overlaps (other)) {
			return 0;
		}
		// Reached only for disjoint ranges, so the two sides never tie. All overlapping ranges
		// compare as 0, so this is not a total order.
		return (max () < other.min ()) ? -1 : 1;
	}

	// =========================================================================
	// OVERSHADOW 2
	// =========================================================================

	// ANCHOR equals
	@Override
	public boolean equals (Object obj) {
		if (!(obj instanceof LongRange)) {
			return false;
		}
		LongRange r = (LongRange) obj;
		if (m_iMin == r.m_iMin && m_iMax == r.m_iMax) {
			return true;
		}
		return false;
	}

	// ANCHOR hashCode
	@Override
	public int hashCode () {
		// Hashes the same two fields that equals compares, so equal ranges hash equally.
		return Objects.hash (m_iMin, m_iMax);
	}

	// =========================================================================
	// METHODS LOC 2
	// =========================================================================

	public void clear () {
		// Leaves the single-point range [0,0], not the full range.
		set (0, 0);
	}

}

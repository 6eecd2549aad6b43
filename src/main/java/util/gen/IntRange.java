package util.gen;

import java.util.Objects;

/**
 * Closed integer interval [min, max]. Every mutator goes through set, which keeps min <= max. A
 * new instance spans all int values.
 */
public class IntRange {
	// =========================================================================
	// attributes
	// =========================================================================

	int m_iMin = Integer.MIN_VALUE, // inf  value
		m_iMax = Integer.MAX_VALUE; // sup value

	// =========================================================================
	// constructors
	// =========================================================================

	/**  full range by default
	 */
	public IntRange () {}

	public IntRange (int x, int y) {
		// Arguments may come in either order, and set swaps them: new IntRange(7, 2) holds [2,7].
		set (x, y);
	}

	public IntRange (IntRange range) {
		// The source bounds are already ordered, so they are copied without going through set.
		m_iMin = range.m_iMin;
		m_iMax = range.m_iMax;
	}
	public IntRange (LongRange l) {
		// set reorders the bounds after the casts, so the result always has min <= max.
		this ((int) l.min(), (int) l.max());
	}

	// =========================================================================
	// methods
	// =========================================================================

	public void set (int x, int y) {
		if (x > y) {
			m_iMin = y;
			m_iMax = x;
		}
		else {
			m_iMin = x;
			m_iMax = y;
		}
	}

	public void set (IntRange src) {
		m_iMin = src.min ();
		m_iMax = src.max ();
	}

	public String toString () {
		if (m_iMin == Integer.MIN_VALUE && m_iMax == Integer.MAX_VALUE) {
			return "[Full Range]";
		}
		return new StringBuilder ().append ("[").append (m_iMin).append (",").append (m_iMax).append ("] (").append ((long) m_iMax - m_iMin)
				.append (")").toString ();
	}

	/**
	 * @param value
	 * @param min
	 * @param max
	 * @return true value is contained in range [min, max]
	 */
	public static boolean contained (int value, int min, int max) {
		if (value >= min && value <= max) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param value
	 * @return true value is contained in this range
	 */
	public boolean contains (int value) {
		return contained(value, m_iMin, m_iMax);
	}

	public boolean contains (IntRange other) {
		// Inclusive on both ends: a range contains itself and any range that shares its bounds.
		if (m_iMin <= other.m_iMin && m_iMax >= other.m_iMax) {
			return true;
		}
		return false;
	}

	public int min () {
		return m_iMin;
	}

	public int max () {
		return m_iMax;
	}

	public boolean overlaps (IntRange other) {
		// Bounds are closed, so ranges that only touch still overlap: [0,5] and [5,9] give true.
		if (m_iMin <= other.m_iMax && other.m_iMin <= m_iMax) {
			return true;
		}
		return false;
	}

	// =========================================================================
	// STATIC
	// =========================================================================

	public static final IntRange FULL = new IntRange ();

	// =========================================================================
	// GETTERS / SETTERS
	// =========================================================================

	public void min (int newMin) {
		// Raising min past max drags max along: [0,5] with min(8) becomes [8,8].
		set (newMin, Math.max (newMin, m_iMax));
	}

	public void max (int newMax) {
		// Lowering max below min drags min along: [3,9] with max(1) becomes [1,1].
		set (Math.min (m_iMin, newMax), newMax);
	}

	/**
	 * @return the size of the range, i.e. supMax - infMin
	 *///ANCHOR size ()
	public int size () {
		// This is the difference of the bounds, not a count of values: [4,4] has size 0 and [2,7]
		// has size 5.
		return (int) Math.min ((long) max () - min (), Integer.MAX_VALUE);
	}

	/**Evaluate the overlapping of {@code this} with another range. in that purpose, if ranges overlap, this method returns 0.
	 * Else, if {@code this} if before the other range (< min), it returns -1. It returns 1 if this if after.
	 * @param other
	 * @return
	 */// ANCHOR compare(IntRange)
	public int compare (IntRange other) {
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
		if (!(obj instanceof IntRange)) {
			return false;
		}
		IntRange r = (IntRange) obj;
		if (m_iMin == r.m_iMin && m_iMax == r.m_iMax) {
			return true;
		}
		return false;
	}

	// ANCHOR hashCode
	@Override
	public int hashCode () {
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

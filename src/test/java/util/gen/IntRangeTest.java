/*
 * Checks IntRange as a closed pair of bounds: the constructor orders its two arguments, and
 * setting one bound past the other moves both.
 */
package util.gen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IntRangeTest {

	@Test
	void boundsAreOrderedAndClosed() {
		IntRange r = new IntRange(7, 2);
		assertEquals(2, r.min());
		assertEquals(7, r.max());
		// Size is max minus min, so (7, 2) gives 7 - 2 = 5, even though the closed range holds six
		// integers.
		assertEquals(5, r.size());
		assertTrue(r.contains(2) && r.contains(7));
		assertFalse(r.contains(8));
		assertTrue(r.overlaps(new IntRange(7, 9)));
		assertEquals(-1, r.compare(new IntRange(8, 9)));
		assertEquals(1, new IntRange(8, 9).compare(r));
	}

	@Test
	void movingOneBoundPastTheOtherDragsItAlong() {
		IntRange r = new IntRange(0, 5);
		r.min(8);
		assertEquals(new IntRange(8, 8), r);
		r.max(1);
		assertEquals(new IntRange(1, 1), r);
	}
}

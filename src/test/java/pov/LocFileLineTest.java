/*
 * Checks how LocFileLine parses locator file lines: the factory splits each line at its first "::"
 * and trims both parts. It numbers the lines through a shared counter, and sorting orders them by
 * that number.
 */
package pov;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LocFileLineTest {

	@Test
	void linesAreSplitAtTheSeparatorAndKeepFileOrder() {
		AtomicInteger counter = new AtomicInteger(0);
		LocFileLine[] lines = Stream.of("NAME:: Station 1 ", "COMMENT", "POS:: 1::2", "EMPTY::")
				.map(LocFileLine.Factory(counter)).sorted().toArray(LocFileLine[]::new);
		// The shared counter advances once per line, so four lines leave it at 4.
		assertEquals(4, counter.get());
		assertEquals("NAME", lines[0].tag);
		assertEquals("Station 1", lines[0].value);
		assertTrue(lines[0].hasValue);
		assertEquals("COMMENT", lines[1].tag);
		assertNull(lines[1].value);
		assertFalse(lines[1].hasValue);
		// Only the first "::" splits the line, so the rest of the value keeps its own separator.
		assertEquals("1::2", lines[2].value);
		// The third line gets number 2, so numbering starts at 0.
		assertEquals(2, lines[2].num);
		// A tag followed by the separator and nothing else has no value.
		assertFalse(lines[3].hasValue);
		assertEquals("POS:: 1::2", lines[2].toString());
	}
}

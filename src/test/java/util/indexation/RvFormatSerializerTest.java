/*
 * Checks that skipBytes, asked to skip 10 bytes of a 3-byte stream, throws EOFException; the
 * preemptive 10-second timeout fails the test if the call blocks.
 */
package util.indexation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class RvFormatSerializerTest {

	@Test
	void skippingPastTheEndOfATruncatedFileStops() {
		DataInputStream truncated = new DataInputStream(new ByteArrayInputStream(new byte[3]));
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(EOFException.class, () -> RvFormatSerializer.skipBytes(truncated, 10)));
	}
}

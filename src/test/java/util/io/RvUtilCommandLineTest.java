/*
 * Checks that askForConfirm takes "oui" with no trailing newline before the end of input and
 * returns true; the 10-second preemptive timeout fails the test if the read blocks.
 */
package util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class RvUtilCommandLineTest {

	@Test
	void answerPipedWithoutNewlineIsTaken() {
		ByteArrayInputStream in = new ByteArrayInputStream("oui".getBytes(StandardCharsets.UTF_8));
		PrintStream out = new PrintStream(new ByteArrayOutputStream());
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> RvUtilCommandLine.askForConfirm("continue?", null, out, in)));
	}
}

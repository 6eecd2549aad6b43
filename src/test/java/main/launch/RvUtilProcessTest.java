/*
 * Checks that the running program's own process id, given as text, is reported alive.
 */
package main.launch;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RvUtilProcessTest {

	@Test
	void theRunningProgramIsStillAlive() {
		assertTrue(RvUtilProcess.isStillAllive(Long.toString(RvUtilProcess.getPID())));
	}
}

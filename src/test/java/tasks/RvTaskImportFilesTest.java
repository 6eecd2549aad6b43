/*
 * Checks that an RvTaskImportFiles whose list holds only a null operation still finishes and runs
 * its end callback.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import io.files.RvImportOperation;

class RvTaskImportFilesTest {

	@Test
	void aListWithNoFileToStartEndsAtOnce() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		RvTaskImportFiles task = new RvTaskImportFiles(Arrays.asList((RvImportOperation) null), null, null, () -> done.set(true));
		task.execute();
		// get() waits for the task to end, so the flag is read only once the task has finished.
		task.get();
		assertTrue(done.get());
	}
}

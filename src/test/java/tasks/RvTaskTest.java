/*
 * Checks that an RvTask gives back the percent set on it. It also checks that cancelMe on an
 * RvTaskSleep marked not cancellable returns, and leaves the task not cancelled.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RvTaskTest {

	@Test
	void progressSetOnTheTaskIsReadBack() {
		RvTask task = new RvTask(null);
		task.setPercent(40f);
		assertEquals(40f, task.getPercent());
	}

	@Test
	void cancellingATaskThatCannotBeCancelledReturnsWhenItEnds() {
		RvTaskSleep task = new RvTaskSleep(null, 10, 5, null, 0);
		task.setCancellable(false);
		task.execute();
		// If cancelMe blocks for more than ten seconds, the test fails instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(10), task::cancelMe);
		assertFalse(task.isCancelled());
	}
}

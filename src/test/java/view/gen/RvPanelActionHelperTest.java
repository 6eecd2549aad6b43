package view.gen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RvPanelActionHelperTest {

	/** A delayed call that throws is dropped, and the calls due after it still run. */
	@Test
	void aThrowingDelayedCallIsDroppedAndTheNextOnesRun() throws InterruptedException {
		Runnable failing = () -> {
			throw new IllegalStateException("failing call");
		};
		CountDownLatch ran = new CountDownLatch(1);
		RvPanelActionHelper.callLater(failing, 0, 0);
		RvPanelActionHelper.callLater(ran::countDown, 0, 0);

		assertTrue(ran.await(2, TimeUnit.SECONDS));
		assertNull(RvPanelActionHelper.hasDelayed(failing));
	}
}

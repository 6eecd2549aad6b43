/*
 * Checks that a SyncSource whose load throws an IOException still serves the next key. The timeout
 * fails the second call if it waits on the failed load instead of loading.
 */
package cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class DataSourceTest {

	/** a load that fails leaves the source free, so the next key still loads */
	@Test
	void loadAfterAFailedLoadStillLoads() {
		DataSource<String, String> source = new SyncSource<>(new CacheManager("test"), String.class, String.class) {
			@Override
			public boolean exists(String key) { return true; }
			@Override
			protected String loadDataNow_Impl(String key) throws IOException {
				if (key.equals("broken"))
					throw new IOException("unreadable " + key);
				return "data of " + key;
			}
			@Override
			protected String toString(String key) { return key; }
		};
		assertThrows(IOException.class, () -> source.getOrLoadDataNow("broken"));
		// Ten seconds bound the call, and a hang counts as a failure rather than blocking the run.
		assertEquals("data of next", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> source.getOrLoadDataNow("next")));
	}
}

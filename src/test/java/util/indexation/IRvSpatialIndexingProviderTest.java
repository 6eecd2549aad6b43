/*
 * Checks that the provider's default stream method yields every record its iterator gives, even
 * when size() underestimates the count.
 */
package util.indexation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class IRvSpatialIndexingProviderTest {

	@Test
	void streamsYieldEveryRecordWhateverTheSizeEstimate() {
		// five records, of which the source estimates four
		IRvSpatialIndexingProvider source = new IRvSpatialIndexingProvider() {
			@Override public long size() { return 4; }
			@Override public CompletableFuture<Boolean> loadData() { return CompletableFuture.completedFuture(true); }
			@Override public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) {
				// Granularity g keeps the indices divisible by g: 1 keeps all five, and 2 keeps 0,
				// 2 and 4.
				return IntStream.range(0, 5).filter(i -> i % granularity == 0)
						.mapToObj(i -> (IRvSpatialIndexingRecord) new IRvSpatialIndexingRecord.Default()).iterator();
			}
		};
		assertEquals(5, source.stream(1, false).count());
		assertEquals(3, source.stream(2, false).toArray().length);
	}
}

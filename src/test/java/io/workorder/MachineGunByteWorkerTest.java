/*
 * Drives MachineGunByteWorker over point sources with four reading threads and checks what reaches
 * the filter of SpatialIndexingParams. read sets up the record format and a pool of write jobs,
 * starts the worker, waits up to 30 seconds for it to answer true and compares its count of real
 * points with the points the filter saw. The sources are an E57 point that must be turned into the
 * motor system, a PTS file whose header gives the count, and a station iterator that yields nulls
 * and one reused record.
 */
package io.workorder;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.files.CloudFileFormat;
import octree.RvPointCloudOctree;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointCloudBaseSupportFields;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.SpatialIndexingParams;

class MachineGunByteWorkerTest {

	private static final int NB_POINTS = 5000;

	@TempDir
	Path m_dir;

	/** reads the source with four threads; the filter keeps no point, so no octree is needed, and sees each point read */
	private static List<IRvSpatialIndexingRecord> read(IRvSpatialIndexingProvider source, SourceType.SourceTypeImport type) throws Exception {
		SpatialIndexingParams params = new SpatialIndexingParams();
		params.m_sourceType = type;
		params.m_rangedMeta = RvSpatialIndexingPointFormats.createFastRangedMeta(false, 0, false, 4);
		params.m_rootRecordFormat = RvPointCloudOctree.flattenRecordMeta(params.m_rangedMeta, 0, RvSpatialIndexingPointFormats.defaultClass)[0];
		List<IRvSpatialIndexingRecord> seen = Collections.synchronizedList(new ArrayList<>());
		// Adding to a list returns true, so the filter answers false for each point, keeps none
		// and only records it.
		params.filter = p -> !seen.add(p);
		List<WriteJob> pool = new ArrayList<>();
		// Thirty jobs, each with room for 1000 records of the root format.
		for (int i = 0; i < 30; i++)
			pool.add(new WriteJob("", ByteBuffer.allocate(1000 * params.m_rootRecordFormat.recordByteSize()), 1000));
		MachineGunByteWorker worker = new MachineGunByteWorker(Executors.newSingleThreadExecutor(), 1000, new ConcurrentLinkedDeque<>(), pool, params, null);
		// The worker gets a queue of one source, the count of points to expect, the number of jobs
		// and four threads.
		assertTrue(worker.start(new ArrayDeque<>(List.of(source)), source.size(), pool.size(), 4).get(30, TimeUnit.SECONDS));
		assertEquals(seen.size(), worker.getTotalPointsReal());
		return seen;
	}

	@Test
	void anE57ScanGoesFromTheRealToTheMotorSystemAsItsBoxDoes() throws Exception {
		IRvSpatialIndexingProvider scan = new IRvSpatialIndexingProvider() {
			@Override public long size() { return 1; }
			@Override public CompletableFuture<Boolean> loadData() { return CompletableFuture.completedFuture(true); }
			@Override public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) {
				return List.<IRvSpatialIndexingRecord>of(new IRvSpatialIndexingRecord.SimpleCoord3D(1, 2, 3)).iterator();
			}
		};
		IRvSpatialIndexingRecord seen = read(scan, SourceType.SourceTypeImport.E57).get(0);
		// Worked: (1, 2, 3) becomes (-1, 3, 2), x changing sign and y and z swapping.
		assertArrayEquals(new double[] { -1, 3, 2 }, new double[] { seen.getXD(), seen.getYD(), seen.getZD() }, 1e-12);
	}

	/**
	 * Distinct x values count distinct points, since each source here gives each point its own x.
	 */
	private static Set<Float> xs(List<IRvSpatialIndexingRecord> records) {
		return records.stream().map(IRvSpatialIndexingRecord::getX).collect(Collectors.toSet());
	}

	@Test
	void everyPointOfAPtsFileIsReadToItsEnd() throws Exception {
		StringBuilder text = new StringBuilder().append(NB_POINTS).append('\n');
		// Point i has x = i, so the 5000 points have 5000 different x.
		for (int i = 0; i < NB_POINTS; i++)
			text.append(i).append(" 2 3 0.5 10 20 30\n");
		Path file = Files.writeString(m_dir.resolve("plane.pts"), text);
		IRvSpatialIndexingProvider pts = RvPointCloudBaseSupportFields.providerFrom(file.toFile(), CloudFileFormat.PTS);
		// the count the indexing announces is the count of its header
		assertEquals(NB_POINTS, pts.size());
		assertEquals(NB_POINTS, xs(read(pts, SourceType.SourceTypeImport.PTS)).size());
	}

	@Test
	void cellsWithoutAPointAndAReusedRecordGiveEachPointOnce() throws Exception {
		// like a station's iterator: null for a cell without a point, one record reused for all,
		// and no answer once it has said it has no more
		IRvSpatialIndexingProvider station = new IRvSpatialIndexingProvider() {
			@Override public long size() { return 2 * NB_POINTS; }
			@Override public CompletableFuture<Boolean> loadData() { return CompletableFuture.completedFuture(true); }
			@Override public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) {
				IRvMutableSpatialIndexingRecord.Default record = new IRvMutableSpatialIndexingRecord.Default();
				return new Iterator<>() {
					int m_cell = 0;
					boolean m_ended = false;
					@Override public boolean hasNext() {
						assertFalse(m_ended, "asked again after its end");
						// After the last cell m_ended stays true, and any later call fails the
						// test.
						return !(m_ended = m_cell >= 2 * NB_POINTS);
					}
					@Override public IRvSpatialIndexingRecord next() {
						// Worked: even cells give null; at cell 1 m_cell is already 2 when the
						// coordinate is set, so the x values run 2, 4, ..., 10000.
						if (m_cell++ % 2 == 0)
							return null;
						record.setCoord(m_cell, 0, 0);
						return record;
					}
				};
			}
		};
		List<IRvSpatialIndexingRecord> seen = read(station, SourceType.SourceTypeImport.LOCATORS);
		assertEquals(NB_POINTS, seen.size());
		// Had the worker passed on the reused record itself, every entry would show the last x and
		// the set would hold one value; 5000 shows each point kept its own coordinates.
		assertEquals(NB_POINTS, xs(seen).size());
	}
}

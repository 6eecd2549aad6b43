package io.workorder;

import io.octree.RvBiProgressReporter;
import io.octree.RvIndexingOctreeNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import octree.RvOctreeNode;

import tuples.Points;

import util.datastructures.SparseBitSet;
import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;

/**
 * Reads the points of the sources, several threads at once, and sends each to its node of the
 * flat octree: the first node, from the root down, whose grid cell holding the point is still
 * free. Below the limit granularity the point is dropped (decimation) or kept in the deepest node.
 * The records go in write jobs taken from the pool and queued for the writing thread. The grids of
 * the nodes not used for a while are compressed to save memory.
 */
public class MachineGunByteWorker {

	/** grids of nodes unused this long (ms) are compressed, unless a duration is forced */
	private static final long DEFAULT_ZIP_DURATION = 60_000L;
	private static final long ZIP_CHECK_PERIOD = 5_000L;

	/** set when memory runs out: every grid is compressed at once */
	public volatile boolean m_bEmptyOutMemoryUrgency = false;

	private final ExecutorService m_readerThread;
	private final int m_pointsPerBuffer;
	private final Queue<WriteJob> m_writeQueue;
	private final List<WriteJob> m_pool;
	private final SpatialIndexingParams m_params;
	private final RvIndexingOctreeNode m_root;
	private final Queue<WriteJob> m_readQueue = new ConcurrentLinkedDeque<>();

	private RvBiProgressReporter m_progressReporter = new RvBiProgressReporter();
	private Consumer<String> m_stepReport = s -> {};
	private volatile boolean m_bStarted = false;
	private volatile boolean m_bStopped = false;
	private volatile Exception m_lastException = null;
	private volatile long m_totalPointsEstimated = 0;
	private final AtomicLong m_pointsRead = new AtomicLong();
	private final AtomicLong m_pointsSkipped = new AtomicLong();
	private volatile long m_zipDuration = DEFAULT_ZIP_DURATION;

	public MachineGunByteWorker(ExecutorService readerThread, int pointsPerBuffer, Queue<WriteJob> writeQueue, List<WriteJob> pool,
			SpatialIndexingParams params, RvIndexingOctreeNode root) {
		m_readerThread = readerThread;
		m_pointsPerBuffer = pointsPerBuffer;
		m_writeQueue = writeQueue;
		m_pool = pool;
		m_params = params;
		m_root = root;
	}

	public void setReporters(RvBiProgressReporter progressReporter, Consumer<String> stepReport) {
		if (progressReporter != null)
			m_progressReporter = progressReporter;
		if (stepReport != null)
			m_stepReport = stepReport;
	}

	public boolean isStarted() { return m_bStarted; }

	public boolean isStopped() { return m_bStopped; }

	public Exception getLastException() { return m_lastException; }

	/** the jobs being filled */
	public Queue<WriteJob> getReadQueue() { return m_readQueue; }

	/** points read over the points announced, from 0 to 1 */
	public float getReadProgress() {
		long total = getTotalPointsReal();
		return total > 0 ? (float) m_pointsRead.get() / total : 0f;
	}

	/** the points announced, or read once the reading is done or went past them */
	public long getTotalPointsReal() {
		return m_bStopped ? m_pointsRead.get() : Math.max(m_totalPointsEstimated, m_pointsRead.get());
	}

	/** points read and left out: filtered, outside the box or decimated */
	public long calcNumSkippedPoints() { return m_pointsSkipped.get(); }

	/** ms after which the grid of an unused node is compressed */
	public long getZipDuration() { return m_zipDuration; }

	/** @param bForced true to use durationMs, false to go back to the default duration */
	public void setZipDurationForced(boolean bForced, float durationMs) {
		m_zipDuration = bForced ? (long) durationMs : DEFAULT_ZIP_DURATION;
	}

	/**
	 * Reads the sources one after the other, each by parallelism threads.
	 * @return completes with true when every source was read, exceptionally on a failure
	 */
	public CompletableFuture<Boolean> start(ArrayDeque<IRvSpatialIndexingProvider> sources, long totalPoints, int poolSize, int parallelism) {
		m_totalPointsEstimated = totalPoints;
		m_bStarted = true;
		ScheduledExecutorService zipper = Executors.newSingleThreadScheduledExecutor();
		zipper.scheduleWithFixedDelay(this::compressUnusedGrids, ZIP_CHECK_PERIOD, ZIP_CHECK_PERIOD, TimeUnit.MILLISECONDS);
		return CompletableFuture.supplyAsync(() -> {
			ExecutorService threads = Executors.newFixedThreadPool(Math.max(1, parallelism));
			try {
				while (!sources.isEmpty())
					readSource(sources.poll(), threads, Math.max(1, parallelism));
				return true;
			} catch (Exception e) {
				m_lastException = e;
				throw new IllegalStateException(e);
			} finally {
				threads.shutdown();
				zipper.shutdown();
				m_bStopped = true;
			}
		}, m_readerThread);
	}

	private void readSource(IRvSpatialIndexingProvider source, ExecutorService threads, int parallelism) throws Exception {
		String name = source.name();
		m_progressReporter.setReader(name);
		m_stepReport.accept("Start reading source : " + name);
		if (!source.isLoaded() && !Boolean.TRUE.equals(source.loadData().get())) {
			m_stepReport.accept("[WARNING] Could not load source " + name);
			return;
		}
		queueMarker(name, true);
		Iterator<IRvSpatialIndexingRecord> records = source.iterator(1);
		AtomicBoolean ended = new AtomicBoolean(false);
		List<Future<?>> tasks = new ArrayList<>();
		for (int t = 0; t < parallelism; t++)
			tasks.add(threads.submit(() -> {
				readRecords(records, ended, name);
				return null;
			}));
		for (Future<?> task : tasks)
			task.get();
		queueMarker(name, false);
		m_stepReport.accept("Done reading source : " + name);
	}

	/** an empty job that tells the writing thread a source starts or ends */
	private void queueMarker(String name, boolean bFirst) throws InterruptedException {
		WriteJob marker = takeJob(name);
		marker.isFirst = bFirst;
		marker.isLast = !bFirst;
		m_readQueue.remove(marker);
		m_writeQueue.add(marker);
	}

	/** takes a job from the pool, waiting for the writing thread to give one back */
	private WriteJob takeJob(String name) throws InterruptedException {
		WriteJob job;
		while ((job = RvOctreeCreationWorkOrder.getJobFromPool(m_pool)) == null)
			Thread.sleep(5);
		job.reset();
		job.sourceName = name;
		m_readQueue.add(job);
		return job;
	}

	/** @param ended shared by the threads reading the iterator: set once it has no next record */
	private void readRecords(Iterator<IRvSpatialIndexingRecord> records, AtomicBoolean ended, String name) throws InterruptedException, IOException {
		IRvSpatialIndexingFormat format = m_params.m_rootRecordFormat;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(format.recordByteSize());
		DataOutputStream out = new DataOutputStream(bos);
		WriteJob job = takeJob(name);
		List<IRvSpatialIndexingRecord> batch = new ArrayList<>(1024);
		IRvSpatialIndexingRecord rec;
		// the records go in the system their box was computed in (an E57 scan's real coordinates to the motor ones)
		UnaryOperator<IRvSpatialIndexingRecord> transformer = m_params.m_sourceType.transformer();
		while (true) {
			batch.clear();
			synchronized (records) {
				// The iterator is asked no more once it has answered false (it may have closed its
				// file), its null records are cells without a point, and a record it reuses is copied.
				while (batch.size() < 1024 && !ended.get()) {
					if (!records.hasNext())
						ended.set(true);
					else if ((rec = records.next()) != null)
						batch.add(transformer != null ? transformer.apply(rec) : new IRvMutableSpatialIndexingRecord.Default(rec));
				}
			}
			if (batch.isEmpty())
				break;
			for (IRvSpatialIndexingRecord point : batch) {
				m_pointsRead.incrementAndGet();
				RvIndexingOctreeNode node = m_params.filter == null || m_params.filter.test(point) ? findNode(point) : null;
				if (node == null)
					m_pointsSkipped.incrementAndGet();
				bos.reset();
				format.writeRecord(out, point);
				job.add(node, bos.toByteArray());
				if (job.isFull() || job.totalLength() + format.recordByteSize() > m_pointsPerBuffer * format.recordByteSize()) {
					m_readQueue.remove(job);
					m_writeQueue.add(job);
					job = takeJob(name);
				}
			}
			m_progressReporter.accept(getReadProgress(), null);
		}
		m_readQueue.remove(job);
		if (job.isEmpty())
			RvOctreeCreationWorkOrder.returnJobToPoll(m_pool, Integer.MAX_VALUE, job);
		else
			m_writeQueue.add(job);
	}

	/** the node the point goes to, null when it is left out */
	private RvIndexingOctreeNode findNode(IRvSpatialIndexingRecord rec) throws InterruptedException, IOException {
		double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
		if (!m_root.getBoundingBox(false).contains_raw(x, y, z))
			return null;
		List<RvIndexingOctreeNode> path = new ArrayList<>();
		RvIndexingOctreeNode node = m_root;
		while (node != null) {
			path.add(node);
			RvBoundingBox bb = node.getBoundingBox(false);
			int g = node.getGridSize();
			double side = bb.lengthX();
			Points.Point3d min = bb.min();
			int cell = (cellIndex(x - min.x, side, g) * g + cellIndex(y - min.y, side, g)) * g + cellIndex(z - min.z, side, g);
			boolean bFree;
			try (RvIndexingOctreeNode.DeferredUnlocker lock = node.awaitLock()) {
				SparseBitSet grid = node.getOrCreateBitGrid();
				bFree = !grid.get(cell);
				if (bFree)
					grid.set(cell, true);
				node.updateGrid(grid);
			}
			boolean bFinest = side / g <= m_params.limitGranularity * (1 + 1e-9);
			if (bFree || (bFinest && !m_params.bDecimation)) {
				for (RvIndexingOctreeNode n : path)
					n.addSelfDescPoints(n == node ? 1 : 0, 1);
				return node;
			}
			if (bFinest)
				return null;
			Points.Point3d c = bb.center();
			node = node.getOrCreateChild((byte) ((x >= c.x ? 1 : 0) + (y >= c.y ? 2 : 0) + (z >= c.z ? 4 : 0)));
		}
		return null;
	}

	private static int cellIndex(double offset, double side, int g) {
		return Math.max(0, Math.min(g - 1, (int) (offset / side * g)));
	}

	/** compresses the grids of the nodes unused for the zip duration, all of them in urgency */
	private void compressUnusedGrids() {
		long now = System.currentTimeMillis();
		long duration = m_bEmptyOutMemoryUrgency ? 0 : m_zipDuration;
		m_root.forAllNodesRecursiveIncludingMe((RvOctreeNode n) -> {
			if (!(n instanceof RvIndexingOctreeNode node) || now - node.getNotUseDuration() < duration)
				return;
			try (RvIndexingOctreeNode.DeferredUnlocker lock = node.obtainLock()) {
				node.compressGrid();
			} catch (RvIndexingOctreeNode.CouldntLockException e) {
				// in use: it will be compressed another time
			} catch (IOException e) {
				Rvlog.logger.error("Can't compress the grid of " + node + ": " + e.getMessage());
			}
		});
	}
}

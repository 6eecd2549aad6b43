/*
 * Builds a flat point-cloud octree index from a set of point sources and writes it to the
 * indexation folder. doSync analyses the sources once, picks executors per disk root, preallocates
 * a pool of direct-buffer WriteJobs and sizes a cubic bounding box so that its depth levels land
 * on the limit granularity. It then writes the header, builds the octree and starts a
 * MachineGunByteWorker that fills pooled jobs and pushes them onto the write queue.
 * writeUntilExtinguished drains that queue into per-node byte buffers, returns each job to the
 * pool and flushes buffers once they exceed a byte threshold. A two-count latch ends the run: one
 * count comes when reading finishes and one from the writer's finally block. The writer then
 * stores what is still buffered, either in each node's own file or packed into a single small-node
 * file indexed by id, offset and size.
 */
package io.workorder;

import io.octree.RvBiProgressReporter;
import io.octree.RvIndexingOctreeNode;
import io.octree.RvPointCloudIndexingOctree;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import octree.Point2l;
import octree.RvPointCloudOctree;
import octree.RvOctreeNode;
import octree.RvPointCloudOctreeNode;
import octree.RvPointCloudPayload;

import org.jogamp.vecmath.Point2f;

import pov.RvLocator;

import resource.ResourceManager;
import resource.RvDepthBuffer;

import rv3D.NotNull;

import tuples.Points;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointCloudSerializer;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

@SuppressWarnings("restriction")
public class RvOctreeCreationWorkOrder
{
	/**
	 * Distance ranges as (start, end) pairs filled by the static initializer.
	 */
	private static final List<Point2f> circumcentricAreas;
	private static final int BUFFER_MAP_SIZE = 10 * 1024 * 1024; // buffered bytes above which the largest node buffers are flushed
	private static final int WRITING_TIME_CHUNK = 10_000; // ms between buffer map flushes while the queue is not empty
	public static final long TIME_LIMIT = 3_000;
	/**
	 * number of points per write buffer
	 */
	final static int POINTS_PER_BUFFER = 100_000;
	/**
	 * Number of WriteJobs allocated up front in doSync. Each job holds a direct buffer of
	 * POINTS_PER_BUFFER records, so with 20-byte records one buffer is 2,000,000 bytes and the
	 * whole pool about 1 GB.
	 */
	public final static int POOL_SIZE = 500;
	private static final float WRITE_JOB_MEMORY_RATIO = 0.6f;

	/**
	 * The node writer, point reader and concat writer executors come from DiskThreadFactory and
	 * are keyed by drive root, so orders working on the same drive share one two-thread pool.
	 */
	private ExecutorService m_nodeWriterThread;
	private ExecutorService m_pointReaderThread;
	private ExecutorService m_concatWriterThread;
	/**
	 * Idle jobs waiting to be filled by the reader. The static pool helpers guard it by
	 * synchronizing on the list itself.
	 */
	private ArrayList<WriteJob> m_writeJobPool = new ArrayList<WriteJob>();;
	/**
	 * Filled jobs handed from the reader to the writer thread. It is a concurrent deque because
	 * the two sides run on different threads.
	 */
	private Queue<WriteJob> m_writeQueue = new ConcurrentLinkedDeque<WriteJob>();

	private final RvOctreeSpatialIndexingHelper m_helper;
	private boolean m_finishedReading;
	/**
	 * Cached by initThreads so that the sources are listed and sized only once per order.
	 */
	private AnalysisResult m_lastAnalysis;
	private MachineGunByteWorker m_worker;
	/**
	 * Number of computing threads chosen by initThreads from the processor count and
	 * params.parallelThreads.
	 */
	private int m_parallelism;
	/**
	 * These totals are static, so every order in the JVM shares them. The writer thread adds to
	 * them and the logger thread reads them to compute write progress. They are zeroed only when
	 * the class is loaded.
	 */
	private static long m_totalBytesWritten;
	private static long m_totalBytesSkipped;
	private static long m_totalBytes;
	private ExecutorService m_writeBufferThread;
	static {
		// Adds three fixed ranges, then contiguous ranges two wide starting at 5. The loop runs
		// for currD = 5, 7, …, 49 and stops at 51, giving 23 more ranges, the last one (49, 51),
		// for 26 in all.
		circumcentricAreas = new ArrayList<Point2f>();
		circumcentricAreas.add(new Point2f(1f, 3f));
		circumcentricAreas.add(new Point2f(0f, 1f));
		circumcentricAreas.add(new Point2f(3f, 5f));
		float deltaD = 2f;
		float maxD = 50f;
		for (float currD = 5f; currD < maxD; currD += deltaD) {
			circumcentricAreas.add(new Point2f(currD, currD + deltaD));
		}
		m_totalBytesWritten = 0l;
		m_totalBytesSkipped = 0l;
		m_totalBytes = 0l;
	}
	
	public ArrayList<WriteJob> getPool(){
		return m_writeJobPool;
	}
	
	public Queue<WriteJob> getWriteQueue(){
		return m_writeQueue;
	}
	
	public Queue<WriteJob> getReadQueue(){
		// Returns null until doSync has created the worker.
		return (m_worker!=null)?m_worker.getReadQueue():null;
	}
	
	private SourceType.SourceTypeImport getType(){
		return getParams().m_sourceType;
	}
	
	public  MachineGunByteWorker getMachineGunByteWorker(){
		return m_worker;
	}

	private RvPointCloudIndexingOctree m_octree;
	
	public long getStartTime() {
		return m_startTime;
	}
	private long m_startTime; // System.currentMillis of start time
	private String m_logMessages = "";
	private long m_totalPointsEstimated;
	private long m_totalPointsReal;
	private float m_readProgress;
	private float m_writeProgress;
	private boolean m_bisRunning;
	/**
	 * Target number of idle jobs. returnJobToPoll drops any returned job once the pool already
	 * holds this many, so lowering it shrinks the pool as jobs come back.
	 */
	private int m_poolSize;
	public RvPointCloudIndexingOctree getOctree() {
		return m_octree;
	}
	
	/**
	 * Progress is stored as a fraction and scaled here, so 0.42 is reported as 42.0.
	 */
	public float getReadProgress() {
		return 100f*m_readProgress;
	}
	
	public float getWriteProgress() {
		return 100f*m_writeProgress;
	}
	
	{
		// Runs before either constructor body, so every order starts with no octree, zero
		// progress, not running, and the default pool size.
		m_octree = null;
		m_totalPointsReal = 0l;
		m_startTime = 0l;
		m_readProgress = 0f;
		m_writeProgress = 0f;
		m_bisRunning = false;
		m_poolSize = POOL_SIZE;
	}

	/**
	 * Carries the params, the computed bounding box and the header-writing state. getParams reads
	 * through it, so params are unavailable when it is null.
	 */
	protected RvOctreeSerializer<RvPointCloudIndexingOctree> m_writeFlatOctree;

	public RvOctreeSerializer<RvPointCloudIndexingOctree> getFlatSerializer() {
		return this.m_writeFlatOctree;
	}

	public SpatialIndexingParams getParams() {
		return m_writeFlatOctree==null?null:m_writeFlatOctree.m_params;
	}
	
	public int getPoolSize() {
		return m_poolSize;
	}
	
	public boolean isRunning() {
		return m_bisRunning;
	}
	
	/**
	 * Action 0 removes `value` idle jobs from the front of the pool. Any other action allocates
	 * `value` new direct buffers, which needs params with a root record format. m_poolSize moves
	 * by `value` either way. For example, modifyPool(100, 0) on a pool of 500 leaves 400 idle jobs
	 * and a target of 400.
	 */
	public void modifyPool(int value, int action) {
		
		for (int i = 0; i < value; i++) {
			if(action == 0) {
				deleteJobFromPool(m_writeJobPool);
			}
			else {
				createJobFromPool(m_writeJobPool,getParams().m_rootRecordFormat);
			}
			
		}
		if(action == 0) {
			m_poolSize-=value;
		}
		else {
			m_poolSize+=value;
		}
	}

	int layerNameToId(final String layerName) {
		// Registers the name with the helper before looking it up, so the lookup runs on a name
		// the helper has already been given.
		m_helper.addLayerName(layerName);
		return m_helper.getIndexForLayerName(layerName);
	}

	public RvOctreeCreationWorkOrder(RvOctreeSerializer<RvPointCloudIndexingOctree> ser) {
		// The helper is built from the serializer's own params, so both share one configuration.
		m_writeFlatOctree = ser;
		m_helper = new RvOctreeSpatialIndexingHelper(this.m_writeFlatOctree.m_params,false);
	}
	
	public RvOctreeCreationWorkOrder(@NotNull SpatialIndexingParams params) {
		// Builds a serializer for RvPointCloudIndexingOctree around the given params. The helper
		// is built from the same params.
		m_writeFlatOctree = new RvOctreeSerializer<RvPointCloudIndexingOctree>(RvPointCloudIndexingOctree.class,null,params);
		m_helper = new RvOctreeSpatialIndexingHelper(params,false);
	}

	/**
	 * Resets a finished job and appends it to the back of the pool. If the pool already holds
	 * poolSystemSize jobs, the job is not kept, and its buffer is left to garbage collection.
	 */
	public static void returnJobToPoll(final List<WriteJob> writeJobPool, int poolSystemSize, WriteJob job) {
		synchronized (writeJobPool) {
			if (writeJobPool == null)
				return;
			if (writeJobPool.size() >= poolSystemSize)
				return;
			job.reset();
			writeJobPool.add(job);
		}
		return;
	}
	
	/**
	 * Takes the oldest idle job from the front. Returned jobs go to the back, so buffers are
	 * reused in FIFO order. Callers must handle null when the pool is empty.
	 */
	public static WriteJob getJobFromPool(final List<WriteJob> writeJobPool) {
		synchronized (writeJobPool) {
			if (writeJobPool == null || writeJobPool.isEmpty())
				return null;
			return writeJobPool.remove(0);
		}
	}

	/** prévoir verif nul sur ce qu'on nous passe*/
	public static void createJobFromPool(final List<WriteJob> writeJobPool, IRvSpatialIndexingFormat m_rootRecordFormat) {
		// Appends one new job whose direct buffer fits POINTS_PER_BUFFER records of the given
		// format, so the format must not be null.
		synchronized (writeJobPool) {
			if (writeJobPool == null)
				return;
			writeJobPool.add(new WriteJob(
					"",
					ByteBuffer.allocateDirect(POINTS_PER_BUFFER * m_rootRecordFormat.recordByteSize()),
					POINTS_PER_BUFFER));
			return;
		}
	}
	
	/**
	 * Drops the oldest idle job. Its direct buffer is released only when the job object is
	 * collected.
	 */
	public static void deleteJobFromPool(final List<WriteJob> writeJobPool) {
		synchronized (writeJobPool) {
			if (writeJobPool == null || writeJobPool.isEmpty())
				return;
			WriteJob remove = writeJobPool.remove(0);
			remove = null;
			return;
		}
	}

	/**
	 * Wraps both reporters in completed futures and combines them asynchronously, so doSync runs
	 * on the common fork-join pool. The future completes with whatever Exception doSync returns.
	 */
	public CompletableFuture<Exception> doAsync(RvBiProgressReporter progressReport, Consumer<String>  stepReport){
		CompletableFuture<RvBiProgressReporter> pr = CompletableFuture.completedFuture(progressReport);
		CompletableFuture<Consumer<String> > sr = CompletableFuture.completedFuture(stepReport);
		return pr.thenCombineAsync(sr, this::doSync);
	}

	public Exception doSync(RvBiProgressReporter progressReport, Consumer<String> stepReport){
		// A null reporter is replaced by a default through recursion, so the rest of the body
		// always works with two non-null reporters.
		if(progressReport==null) return doSync(new RvBiProgressReporter(),stepReport);

		if(stepReport==null) {return doSync(progressReport,System.out::println);}
		// Sends params-side logging to the same step reporter as this method.
		getParams().whereToLog = stepReport;
		m_writeFlatOctree.setStartTime(getParams().m_dateCreated.getTime());
		long start = System.currentTimeMillis();
		
		stepReport.accept("Starting indexing");

		//scan sources
		stepReport.accept("Counting sources");
		m_startTime = System.currentTimeMillis();
		
		final List<IRvSpatialIndexingProvider> sources;
		// Lists and sizes the sources once and creates the executors. A null result (no drive
		// root) or an empty one ends the run before any allocation.
		sources = initThreads();
		if (RvUtil.isNullOrEmpty(sources))
		{
			return new IllegalArgumentException("could not list point sources");
		}

		// The estimate is the sum of provider sizes. m_totalPointsReal starts equal to it and is
		// replaced later by the worker's own count.
		m_totalPointsEstimated = m_lastAnalysis.totalPoints;
		m_totalPointsReal=m_totalPointsEstimated;

		stepReport.accept("Source type : "+this.getType().name());
		stepReport.accept("Total points : "+this.m_totalPointsReal);
		stepReport.accept("Total sources : "+sources.size());

		// Set by the reading pipeline when it ends. The writer loop exits only once this is true
		// and the queue is empty.
		AtomicBoolean finishedReading = new AtomicBoolean(false);

		m_writeFlatOctree.setStartTime();

		// Captured once and used by the watchdog as the ceiling for its free-memory thresholds.
		long maxMemory = Runtime.getRuntime().maxMemory();
		
		// The whole pool is allocated before m_bisRunning is set. A failure while allocating the
		// buffers returns the exception with the order marked as not running.
		m_poolSize = POOL_SIZE;
		try {
			for (int i = 0; i < m_poolSize; i++) {
				m_writeJobPool.add(new WriteJob("", ByteBuffer.allocateDirect(POINTS_PER_BUFFER * this.getParams().m_rootRecordFormat.recordByteSize()),POINTS_PER_BUFFER));
			}
		}
		catch (Exception e) {
			m_bisRunning = false;
			Rvlog.logger.debug(Rvlog.toString(e));
			stepReport.accept("[ERROR]"+e.getMessage());
			return e;
		}
		m_bisRunning = true;

		stepReport.accept("Starting calculation of bounding box");
		// An imposed bounding box wins when it is valid; otherwise the box is computed from the
		// sources. Both branches produce a centred cube, so lengthX below is its edge.
		RvBoundingBox bb = RvBoundingBox.isValid(this.m_writeFlatOctree.m_params.imposedBoundingBox)
				? RvBoundingBox.makeCenteredCubicBB(this.m_writeFlatOctree.m_params.imposedBoundingBox)
				: RvBoundingBox
						.makeCenteredCubicBB(this.getType().computeBoundingBox(sources,getParams()));

		// Enlarges the edge to limitGranularity * gridSize * 2^depth, so that repeated halving
		// reaches the granularity exactly.
		RvBoundingBox decimationCompliantBb = computeDecimationCompliantBB(
				bb.center(), bb.lengthX(), getParams().gridSize, getParams().limitGranularity);

		stepReport.accept("Calculated bounding box: " + decimationCompliantBb);
		m_writeFlatOctree.m_BB = decimationCompliantBb;

		RvUtilFile.ensureFolderExists(getParams().indexationDir); // the destination may not exist yet
		// The header and layer map are written on the node writer executor while the octree is
		// being built. An IOException there clears m_bisRunning, which ends the logger and
		// watchdog loops.
		m_nodeWriterThread.submit(() -> {
			try
			{
				RvMetadataSet meta = new RvMetadataSet();
				meta.addMetadata("source project",getParams().locatorSourcePath.getFileName());
				RvPointCloudSerializer.writeBoundingBoxAndParams(decimationCompliantBb, 
						new FileOutputStream(m_writeFlatOctree.getMainFile()), 
						getParams().gridSize, 
						RvPointCloudPayload.ConcatenationMethodType.FLAT,
						getParams(),meta);
				m_helper.writeLayerMapInFolder(getParams().indexationDir);
				stepReport.accept("Writing layerMap and index files. There are "+ m_helper.layerNum()+" layers." );
			} 
			catch (IOException e1)
			{
				m_bisRunning = false;
				Rvlog.logger.error("There was an IOException while writing layer or index file :");
				Rvlog.logger.error(Rvlog.toString(e1));
				stepReport.accept("[ERROR] couldn't write index or layerFile");
			}
		});
		
		stepReport.accept("");

		stepReport.accept("Starting indexing.");
		
		try
		{
			// Any Throwable from construction, Errors included, is turned into a returned
			// Exception rather than thrown.
			m_octree = new RvPointCloudIndexingOctree(decimationCompliantBb, getParams());
		} catch (Throwable t)
		{
			Rvlog.logger.debug(Rvlog.toString(t));
			stepReport.accept("[ERROR]"+t.getMessage());
			m_bisRunning = false;
			return new Exception(t);
		}
	
		//check status
		CountDownLatch latch = new CountDownLatch(2);
		RvIndexingOctreeNode root = (RvIndexingOctreeNode) m_octree.getRoot();
		
		try{
			if (!(root instanceof RvIndexingOctreeNode))
			{
				String msg="There was an error configuring the octree : it is not capable of indexing.";
				Rvlog.logger.error(msg);
				stepReport.accept("[ERROR]"+msg);
				m_bisRunning = false;
				return new IllegalArgumentException(msg);
			}
			// The worker is given the reader executor, the buffer size, the write queue, the job
			// pool and the octree root, so it takes its jobs from the pool that the writer
			// refills.
			m_worker = new MachineGunByteWorker(m_pointReaderThread,POINTS_PER_BUFFER,m_writeQueue,m_writeJobPool,getParams(),root);
			m_worker.setReporters(progressReport, stepReport);
		
			// Polls the worker about once a second until it fails or the order stops running, and
			// reports the worker's exception if one was recorded.
			Thread loggerThread = new Thread(() -> {
				Exception e = null;
				while(e == null && isRunning()) {
					if(!m_worker.isStarted()) continue;
					System.out.printf("\t--------------------------------\n");
					m_readProgress = m_worker.getReadProgress();
					m_totalPointsReal = m_worker.getTotalPointsReal();
					
					// Fraction of the expected bytes already written or skipped. For example,
					// 1,000,000 points of 20-byte records is 20,000,000 bytes; with 5,000,000
					// written or skipped the value is 0.25.
					m_writeProgress = (float)(m_totalBytesWritten+ m_totalBytesSkipped)/(m_totalPointsReal* this.getParams().m_rootRecordFormat.recordByteSize());
					
					progressReport.accept(m_readProgress,m_writeProgress);
					// Shows the idle pool size, the worker's read queue, the write queue and the
					// elapsed time. The trailing \r returns the cursor for the next status line.
					stepReport.accept("-PoolSize: " + m_writeJobPool.size() + "\t- SQS: " +  m_worker.getReadQueue().size()  + " - WQS: " + m_writeQueue.size() + "\t-\t" + RvUtilDate.getTimeElapsedShortString(m_startTime) + "\r");
					
					System.out.printf(String.format("Current progress : read %.2f percent, written %.2f percent",100f*m_readProgress,100f*m_writeProgress) + "\n\n");;
					try {
						// Once the worker has stopped, its last exception, if any, ends the loop.
						// Otherwise polling continues until the order stops running.
						if(m_worker.isStopped()) {
							e = m_worker.getLastException() ;
						}
						if (e == null) {
							Thread.sleep(1000);
						}
					}
					catch (InterruptedException ex){
						e = ex;
					}
				}
				if(e != null) {
					stepReport.accept("[ERROR]"+ e.getMessage());
				}
			});
			loggerThread.start();

			// Watches heap headroom and raises or clears the worker's memory-urgency flag.
			Thread memoryWatchDogThread = new Thread(() -> {
				long freeMemory = 0l;
				boolean bRun = true;
				while (bRun) {
					// The condition is taken at the top of each pass, so one last check still runs
					// after the order stops.
					bRun = isRunning() && !m_worker.isStopped();
					Runtime run = Runtime.getRuntime();
					// Headroom is the free part of the current heap plus the heap that can still
					// be claimed. With a maximum of 8 GB, 6 GB allocated and 1 GB free, it is 3
					// GB.
					freeMemory = run.freeMemory() + maxMemory - run.totalMemory();
					String timeElapsed = RvUtilDate.getTimeElapsedString(getStartTime());
					// The flag is raised under 5% of the maximum and cleared only above 30%, so it
					// keeps its state in between. With a 10 GB maximum it is set below 0.5 GB and
					// cleared above 3 GB, and the flag check stops the warning repeating.
					if (freeMemory < 0.05*maxMemory && !m_worker.m_bEmptyOutMemoryUrgency) {
						String str = String.format("LackOfMemory, memory Start: %d\n", freeMemory);	
						Rvlog.logger.debug(str + timeElapsed);
						RvOctreeCreationWorkOrder.writeLog(getParams().indexationDir.toString(), "log",str + timeElapsed+"\n");
						stepReport.accept("[WARNING]"+str);
						m_worker.m_bEmptyOutMemoryUrgency = true;
					}
					if (m_worker.m_bEmptyOutMemoryUrgency && freeMemory > 0.3*maxMemory) {
						String str = String.format("LackOfMemory, memory Done: %d - ", freeMemory);
						RvOctreeCreationWorkOrder.writeLog(getParams().indexationDir.toString(), "log",str + timeElapsed+"\n");	
						Rvlog.logger.debug(str + timeElapsed+"\n");
						stepReport.accept("[WARNING]"+str);
						m_worker.m_bEmptyOutMemoryUrgency = false;
					}
				}
			});
			memoryWatchDogThread.start();

			// read all points.
			Future<Boolean> reading = m_worker.start(new ArrayDeque<>(sources),m_totalPointsReal,m_poolSize,m_parallelism)
					.thenApply((val) -> {
						Rvlog.logger.info("Reading seems done.");
						return true;
						}).exceptionally(t -> {
							Rvlog.logger.error("Reading encountered a problem : .");
							Rvlog.logger.error(Rvlog.toString(t));
							Rvlog.logger.error("Shutting down read thread.");
							stepReport.accept("[ERROR]"+Rvlog.toString(t));
							return false;
						}).thenApply( result -> {
							// Runs on success and on failure, because exceptionally has already
							// turned a failure into false. It sets the flag the writer polls, then
							// gives the reading count to the latch.
							finishedReading.set(true);
							latch.countDown();
							return result;
							});
			Consumer<Long>byteReport = v -> {
				float f = (float)v/(m_totalPointsReal*this.getParams().m_rootRecordFormat.recordByteSize());
			};
			// The writer runs on the node writer executor. That pool has two threads, so it can
			// run alongside the header task submitted above.
			Future<Boolean> writing =  m_nodeWriterThread.submit(() -> writeUntilExtinguished(latch,m_writeQueue, m_writeJobPool, this, finishedReading, getParams(), m_writeFlatOctree,progressReport,stepReport));
			
			// Waits for both counts: one from the reading pipeline and one from the writer's
			// finally block. Both futures are done, or nearly done, by the time get is called.
			latch.await();
			boolean readResult = reading.get();
			boolean writeResult = writing.get();
			
            // A false result is only reported; the closing steps below still run.
            if(!readResult) {
            	String msg = "Reading did not finish properly, please check logs for more info";
            	Rvlog.logger.error(msg);
            	stepReport.accept("[ERROR]"+msg);
            }
            if(!writeResult) {
            	String msg = "Writing did not finish properly, please check logs for more info";
            	Rvlog.logger.error(msg);
            	stepReport.accept("[ERROR]"+msg);
            }

		} 
		catch (InterruptedException e1)
		{
			// Restores the interrupt flag so that callers up the stack can still see it.
			m_bisRunning = false;
			Rvlog.logger.error("indexing interrupted.");
			Thread.currentThread().interrupt();
			return e1;
		} 
		catch (ExecutionException e)	{
			m_bisRunning = false;
			Rvlog.logger.error("There was an error :");	
			Rvlog.logger.error(Rvlog.toString(e));
			return e;
		}
		catch(Throwable t) {
			m_bisRunning = false;
			Rvlog.logger.error("Unexpected error:");
			Rvlog.logger.error(Rvlog.toString(t));
			return new Exception(t);
		}
		// main part of the job is done

		
		m_readProgress = m_worker.getReadProgress();
		// Taken again after both threads have ended, so the final figures include the last reads
		// and writes.
		m_totalPointsReal = m_worker.getTotalPointsReal();
		
		m_writeProgress = (float)(m_totalBytesWritten+ m_totalBytesSkipped)/(m_totalPointsReal* this.getParams().m_rootRecordFormat.recordByteSize());

		System.out.println(
				"\n====================================================================================\n\n\n");
		Rvlog.logger.debug(String.format("finished doing all nodes in %.1f seconds.",
				(System.currentTimeMillis() - start) / 1000d));
		stepReport.accept(String.format("finished doing all nodes in %.1f seconds.",
				(System.currentTimeMillis() - start) / 1000d));
		Rvlog.logger.debug(String.format("we were supposed to get %d points. Did we?.",
				m_totalPointsReal));
		stepReport.accept(String.format("we were supposed to get %d points. Did we?.",
				m_totalPointsReal));
		
		writeNodeSizes(m_octree, m_writeFlatOctree.getMainFile());

		// Finishes the serializer's timing and writes its readable summary once all node data is
		// on disk.
		m_writeFlatOctree.calcEndFlatTime();
		m_writeFlatOctree.writeHumanReadable();
		
		// Clearing the flag lets the logger and watchdog threads leave their loops.
		m_bisRunning = false;
		String flatOctreeTimeSpanstr = RvUtilDate.getTimeElapsedString(m_startTime);
		Rvlog.logger.info("Duration : " + flatOctreeTimeSpanstr);
		System.out.println("Flat Octree Generation Done!");
		System.out.println(
				"\n\n\n====================================================================================");

		// Returns the worker's last exception, or null if it recorded none. Write failures reach
		// the caller only through stepReport.
		return m_worker.getLastException();
	}

	private RvBoundingBox computeDecimationCompliantBB(Points.Point3d center,
			double bbSize, int gridSize, double limitGranularity) {
		// use the known maximum number of nodes and the limit granularity to
		// compute the bounding box
		// such that the limit granularity of the last generated node is
		// compliant to the limit granularity
		int nbDepth = calcMaxDepthLevel(bbSize, gridSize, limitGranularity);
		// For example, a 10 m box with gridSize 200 and granularity 0.003 gives depth 5 and an
		// edge of 0.003 * 200 * 32 = 19.2 m. Halving it five times gives 0.6 m, which is 200 cells
		// of 0.003.
		double newBbSize = limitGranularity * gridSize
				* Math.pow(2, nbDepth);
		RvBoundingBox newBB = new RvBoundingBox();
		newBB.add(center);
		// Starts from the centre point and passes half the new edge to enhance, keeping the box
		// centred.
		newBB.enhance(newBbSize / 2d);
		return newBB;
	}

	private static int calcMaxDepthLevel(double bbSize, int gridSize,
			double limitGranularity) {
		// Smallest depth d with limitGranularity * gridSize * 2^d >= bbSize. For 10 m:
		// 10/200/0.003 = 16.67, log2 is about 4.06, and the ceiling is 5. A box already smaller
		// than one grid cell gives a negative depth, and the box shrinks to fit.
		double d = Math.log((bbSize / (double) gridSize) / limitGranularity) / Math.log(2d);
		return (int) (Math.ceil(d));
	}

	private void writeNodeSizes(RvPointCloudIndexingOctree octree,File file )
	{
		// The main file is opened in append mode. Any failure, Errors included, is logged and
		// swallowed, so the run continues to its end.
		try (PrintWriter w = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file, true)));)
		{

			RvPointCloudOctreeNode root = octree.getRoot();
			root.walkDescendants(RvOctreeNode.WalkingMethod.BREADTH_FIRST, node -> {
				RvPointCloudOctreeNode fiNode = (RvPointCloudOctreeNode) node;
				fiNode.getNodeStringGlobalId();
				long pts = fiNode.getNbEigenPoints();
				return true;
			});

		}
		catch (IOException e)
		{
			Rvlog.logger.error("error writing index.");
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (Throwable t)
		{
			Rvlog.logger.error("error writing index.");
			Rvlog.logger.error(Rvlog.toString(t));
		}

	}

	/**
	 * Synchronized, so the analysis and the executor setup happen once even if called from several
	 * threads.
	 */
	private synchronized List<IRvSpatialIndexingProvider> initThreads() {
		if (m_lastAnalysis == null) {
			m_lastAnalysis = analyzeSync();
		}
		AnalysisResult info = m_lastAnalysis;
		List<IRvSpatialIndexingProvider> sources = info.sources;
		if (RvUtil.isNullOrEmpty(sources)) {
			return sources;
		}
		// Executors are created only on the first call; later calls reuse them and m_parallelism.
		if (m_pointReaderThread == null) {
			Path readingRoot = info.readingRoot;
			Path indexingRoot = this.getParams().indexationDir.toAbsolutePath().getRoot();
			// A null drive root for either side returns null, which doSync treats as having no
			// sources.
			if (readingRoot == null || indexingRoot == null) {
				return null;
			}
			// Reading and concatenation use the executor for the source drive and writing the one
			// for the destination drive. When both are on the same drive they share one executor.
			m_pointReaderThread = DiskThreadFactory.execForRoot(readingRoot);
			m_nodeWriterThread = DiskThreadFactory.execForRoot(indexingRoot);
			
			m_concatWriterThread = DiskThreadFactory.execForRoot(readingRoot);
			
			m_writeBufferThread = Executors.newSingleThreadExecutor();
			
			// Counts one core per drive that has an executor, plus one. The map is static, so
			// drives used by earlier orders count too. For example, with 8 processors and 2
			// drives, 5 cores remain; with parallelThreads at 4, 4 are used.
			int coresTakenForIO = DiskThreadFactory.count() + 1;
			int availableCores = Runtime.getRuntime()
					.availableProcessors() - coresTakenForIO;
			if (availableCores < 1)
			{
				Rvlog.logger.warn(
						"we seem to be short on cores on this machine. This may take a while.");
				availableCores = 1;
			}
			if (availableCores > this.getParams().parallelThreads)
			{
				Rvlog.logger.warn(String.format(
						"limiting threads : we could use %d for calculation and %d for I/O." +
						"limiting to %d and %d.",
						availableCores, coresTakenForIO,
						this.getParams().parallelThreads, coresTakenForIO));
				availableCores = this.getParams().parallelThreads;
			}
			m_parallelism = availableCores;
		}

		return sources;
	}
	
	/**
	 * Appends to "<type>Log.txt" in the folder filePath. Write errors are only logged at debug.
	 */
	public static void writeLog(String filePath, String type , String text) {
		try {	
			// A new writer is opened in append mode on every call. For example, type "Writing"
			// appends to WritingLog.txt.
			BufferedWriter writer = new BufferedWriter(new FileWriter(Paths.get(filePath, type +"Log.txt").toFile(),true));
			writer.append(text);
			writer.close();
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}	
	}
	
	/**
	 * Writer loop: moves each job's bytes into per-node buffers, returns the job to the pool and
	 * flushes buffers once too many bytes are held. When the queue is drained after reading ends,
	 * the rest goes out through indexSmallFiles. It returns false if any IOException occurred and
	 * always counts down the latch.
	 */
	private static boolean writeUntilExtinguished(
			CountDownLatch latch,
			Queue<WriteJob> queue,
			ArrayList<WriteJob> m_writeJobPool, 
			RvOctreeCreationWorkOrder workOrder,
			AtomicBoolean sourceExtinguished,
			SpatialIndexingParams params,
			RvOctreeSerializer<RvPointCloudIndexingOctree> writeInfo,
			RvBiProgressReporter progressReport,
			Consumer<String>  stepReport
	)
	{
		try {
			
			// Per-node pending bytes. Only this thread uses the map.
			Map<RvIndexingOctreeNode,BytesForNodes> bufferMap = new HashMap<>();
		
			String indexationDir = params.indexationDir.toString();
			long timeStart = System.currentTimeMillis();
			long bytesWritten = 0L;
			int bufferssWritten = 0;
			long polltimes = 0;
			long writetimes= 0;
			
			//writing core
			int recordSize = params.m_rootRecordFormat.recordByteSize();

			// Scratch array reused by every job's write, sized for one full job of
			// POINTS_PER_BUFFER records.
			byte[] bufferBytes = new byte[POINTS_PER_BUFFER*recordSize];
			
			boolean writeFailed = false;
			// The loop keeps going while reading is active, or while jobs remain after reading has
			// ended. An empty poll goes straight back to the condition.
			while (!sourceExtinguished.get() || !queue.isEmpty()) {
				WriteJob writeJob = null;
				try {
					long st = System.nanoTime();
					writeJob = queue.poll();
					
					// Skipping here also skips the flush check, so flushing happens only after a
					// job has been handled.
					if(writeJob==null) continue;
					
					if (writeJob.isFirst) {
						String tmp = "Start writing source : " + writeJob.sourceName;
						RvOctreeCreationWorkOrder.writeLog(indexationDir, "Writing", tmp+"\n");
						Rvlog.logger.debug(tmp+"\n");
						stepReport.accept(tmp);
						progressReport.setWriter(writeJob.sourceName);
					}
					
					polltimes += (System.nanoTime()-st);
					if (writeJob!= null) {
						st = System.nanoTime();
						// Returns the bytes buffered for nodes. Skipped bytes are counted
						// separately by the job, and written plus skipped normally equals the
						// job's total length.
						int write = writeJob.write(bufferMap,bufferBytes);
						if(write+writeJob.totalSkipped() != writeJob.totalLength()) System.out.println();
						writetimes += (System.nanoTime()-st);
						bytesWritten += write;
						bufferssWritten++;
						
						// Updates the static totals that the logger thread uses for write
						// progress.
						m_totalBytesSkipped+= writeJob.totalSkipped();
						m_totalBytes+= writeJob.totalLength();

						if (writeJob.isLast) {
							RvOctreeCreationWorkOrder.writeLog(indexationDir, "Writing", "Done writing source : " + writeJob.sourceName+"\n");
							Rvlog.logger.debug("Done writing source : " + writeJob.sourceName+"\n");
							stepReport.accept("Done writing source : " + writeJob.sourceName);
						}
						// The job goes back to the pool only after its bytes have been copied out,
						// so the reader can refill its buffer. If the pool is full, the job is not
						// kept.
						returnJobToPoll(m_writeJobPool, workOrder.getPoolSize(), writeJob);;
						writeJob = null;
					}
					
					long timeNow = System.currentTimeMillis();
					// Flushing is checked whenever the queue is momentarily empty, or every 10,000
					// ms under load. The per-window counters restart each time.
					if (queue.isEmpty() || timeNow > timeStart + WRITING_TIME_CHUNK) {
						double time = (timeNow - timeStart) / 1000.0;
						int mb = (int) (bytesWritten / 1048576L);
						bufferssWritten = 0;
						bytesWritten = 0L;
						timeStart = timeNow;
						List<BytesForNodes> values = bufferMap.values().stream().collect(Collectors.toList());
						Collections.sort(values);
						Deque<BytesForNodes> valueQueue = new ArrayDeque<BytesForNodes>(values);
						// Bytes pending across all nodes. Each flushed buffer is subtracted, so
						// the deque cannot run empty while total is still above the limit.
						long total = values.stream().mapToLong(BytesForNodes::count).sum();
						int numFlushed = 0;
						long bytesFlushed = 0L;
						// Buffers are written in BytesForNodes sort order until at most 10,485,760
						// bytes remain. For example, 12 MiB pending with a first buffer of 3 MiB
						// needs one flush and leaves 9 MiB.
						while (total > BUFFER_MAP_SIZE ) {
							BytesForNodes bytes = valueQueue.remove();
							int cnt = bytes.count();
							bytesWritten += cnt;
							m_totalBytesWritten+=cnt;
							total -= cnt;

							// Writes the node's pending bytes to its own file.
							WriteJob.unitWrite(bytes.node(),null,bytes);
							// Removes the entry only if it still maps to this buffer.
							bufferMap.remove(bytes.node(),bytes);
							numFlushed ++;
							bytesFlushed += cnt;
						}
					}
				} catch (IOException e) {
					// An IOException marks the run as failed, but the loop continues so the queue
					// is still drained. Other exceptions are logged without marking failure.
					writeFailed = true;
					if (writeJob != null)
						returnJobToPoll(m_writeJobPool, workOrder.getPoolSize(), writeJob);
					Rvlog.logger.error("There was an IOException while writing :");
					Rvlog.logger.error(Rvlog.toString(e));
				} catch (Exception e) {
					Rvlog.logger.error("There was an (unknown) Exception while writing :");
					Rvlog.logger.error(Rvlog.toString(e));
				}

			}

			// Whatever is still buffered when the loop ends goes into the final header and
			// small-node file.
			indexSmallFiles(queue, params, writeInfo, stepReport, bufferMap) ;
			
			return !writeFailed;
		}catch (Throwable t) {
			Rvlog.logger.error("PANIC! write thread threw an unexpected error : ");
			Rvlog.logger.error(Rvlog.toString(t));
			return false;
		}finally {
			// Counting down in finally lets doSync's latch complete even if the writer dies with
			// an Error.
			latch.countDown();
		}	
		

	}

	private static void indexSmallFiles(Queue<WriteJob> queue, SpatialIndexingParams params,
			RvOctreeSerializer<RvPointCloudIndexingOctree> writeInfo, Consumer<String> stepReport,
			Map<RvIndexingOctreeNode, BytesForNodes> bufferMap) throws IOException, FileNotFoundException {
		long timeStart;//finished writing, flush the pending smalls
		//put the last bytes to smallNodes too.
		timeStart = System.currentTimeMillis();
		// Snapshot of the remaining buffers. Its order is the order used for both the small-node
		// index and the data.
		List<BytesForNodes> values = bufferMap.values().stream().collect(Collectors.toList());
		long total = values.stream().mapToLong(BytesForNodes::count).sum();			
		Rvlog.logger.debug(String.format("flushing the buffer map with %d bytes in %d nodes to smallNodes.oc",total,values.size()));

		writeSmallFlatNodeFilesV1(params, writeInfo, values);
		
		Duration time=Duration.ofMillis(System.currentTimeMillis()-timeStart);
		Rvlog.logger.debug(String.format("flushing done in %s ms",time.toString()));
		stepReport.accept(String.format("flushing done in %s ms",time.toString()));

		Rvlog.logger.debug(String.format("end of writing thread after a total of %d bytes written",m_totalBytesWritten));
		stepReport.accept(String.format("end of writing thread after a total of %d bytes written",m_totalBytesWritten));
		// Points are derived from bytes: 2,000,000 bytes of 20-byte records is 100,000 points.
		Rvlog.logger.debug(String.format("that's %d points",m_totalBytesWritten / params.m_rootRecordFormat.recordByteSize()));
		stepReport.accept(String.format("that's %d points",m_totalBytesWritten / params.m_rootRecordFormat.recordByteSize()));
		Rvlog.logger.debug(String.format("%d jobs remaining ",queue.size()));
		stepReport.accept(String.format("%d jobs remaining ",queue.size()));
	}

	/**
	 * Writes the leftover buffers as smallNodes.oc plus a text index smallNodes.txt. A node that
	 * has its own file, or more than writeMin points, is written to that file instead.
	 */
	private static void writeNodeFiles_legacy(SpatialIndexingParams params, List<BytesForNodes> values)
			throws IOException, FileNotFoundException {
		File smallNodeIndexFile = params.indexationDir.resolve("smallNodes.txt").toFile();
		File smallNodeFile = params.indexationDir.resolve("smallNodes.oc").toFile();
		RvUtilFile.createEmptyFile(smallNodeFile);
		RvUtilFile.createEmptyFile(smallNodeIndexFile);
		try (PrintWriter smallNodesIndex = new PrintWriter(
				new BufferedOutputStream(new FileOutputStream(smallNodeIndexFile)));
				BufferedOutputStream smallNodesBytes = new BufferedOutputStream(
						new FileOutputStream(smallNodeFile));

		)
		{
			long counter = 0;

			for (BytesForNodes bytes : values)
			{
				int cnt = bytes.count();
				m_totalBytesWritten += cnt;
				RvIndexingOctreeNode node = bytes.node();

				long nbEigenPoints = node.getNbEigenPoints();
				if (node.getSelfWriteFile().exists() || nbEigenPoints > params.writeMin)
				{// TODO: make a cleaner test on all writeMin stuff.
					WriteJob.unitWrite(node, null, bytes);
				} else
				{
					/*
					 * not enough therefore append directly in the
					 * smallNodes.oc and index accordingly
					 */
					smallNodesIndex.printf("%s %d %d%n",node.getNodeStringGlobalId(), counter, cnt);
					bytes.writeTo(smallNodesBytes);
					counter += cnt;
				}
			}

			smallNodesBytes.flush();
		}
	}

	private static void writeSmallFlatNodeFilesV1(SpatialIndexingParams params,
			RvOctreeSerializer<RvPointCloudIndexingOctree> writeInfo, List<BytesForNodes> values)
			throws IOException, FileNotFoundException
	{

		// The output file name comes from the root record format's group format.
		String name = params.m_rootRecordFormat.getGroupFormat().getMainHeaderFileName();
		
		File file = params.indexationDir.resolve(name).toFile();
		// The file is recreated empty first, so a previous run's content does not remain.
		RvUtilFile.createEmptyFile(file);

		Rvlog.logger.info("Created " + file);

		long iFileLength = -1;
		long bytesWritten;

		try (DataOutputStream dataStreamOut = new DataOutputStream(
				new FileOutputStream(file));
			) {
			
			// The small-node index is built in memory because the serializer writes it inside the
			// header, ahead of the data.
			ByteArrayOutputStream tempByteStreamOut = new ByteArrayOutputStream();
			
			writeInfo.m_flatNodeExt = (RvOctreeSerializer.EXT_MSR);
			
			//writing header
			Point2l temp = writeLargeFlatNodesOrSmallHeader(values, params.writeMin, tempByteStreamOut);
			long smallBytesTotal = temp.x;
			writeInfo.m_numSmallNodes = (int)temp.y;
			writeInfo.m_outSmallIndexList = tempByteStreamOut;
			
			writeInfo.m_iAllNodesHeavySize = smallBytesTotal;
			
			// Writes small-node data in the same list order and with the same test as the header
			// pass. Each node must be classified the same way in both passes, or the recorded
			// offsets no longer match the data. An IOException stops it early, returning the count
			// written so far.
			LongSupplier writeSmallData = () ->
			{
				long bytesTotal = 0L;
				try
				{
					for (BytesForNodes bytes : values)
					{
						int cnt = bytes.count();
						RvIndexingOctreeNode node = bytes.node();
						long nbEigenPoints = node.getNbEigenPoints();
						if (node.getSelfWriteFile().exists()
								|| nbEigenPoints > params.writeMin)
						{
							
						} else
						{
							bytes.writeTo(dataStreamOut);
							bytesTotal += cnt;
						}
					}
				} catch (IOException e)
				{
					Rvlog.logger.debug(Rvlog.toString(e));
				}
				return bytesTotal;
			};
			
			// Handed to the serializer along with the index stream, the small-node count and the
			// total small size.
			writeInfo.m_cbSmallData = writeSmallData;
		
			writeInfo.computeElapsedTime();
			
			// writeFile returns the byte count it wrote. It is compared with the file length only
			// after the stream has closed, so all bytes are flushed by then.
			bytesWritten = writeInfo.writeFile(dataStreamOut, f -> {});
			Rvlog.logger.info("Wrote " + bytesWritten + " Bytes.");
			
		}
		iFileLength = file.length();
		if (bytesWritten != iFileLength)
		{
			// A file above the configured maximum is logged as exceeding the int limit, with the
			// excess measured from Integer.MAX_VALUE. Any other difference is logged as a plain
			// size mismatch.
			if (iFileLength > writeInfo.m_params.m_iMaxFileSize)
			{
				Rvlog.logger.error("Small Node file: Bytes written exceeded 32-bit singed integer limit by ("
						+ (bytesWritten - Integer.MAX_VALUE) + ") ! " + ", actually wrote " + iFileLength
						+ " bytes");
			}else
				Rvlog.logger.error("Small Node file: Size mismatch detected! Expected to write " + bytesWritten
						+ ", but actually wrote " + iFileLength + " bytes");
		}
	}

	/**
	 * 
	 * @param values
	 * @param writeMin
	 * @param tempByteStreamOut
	 * @return Point2l :x = bytes total; y = num of smallNodes
	 * @throws IOException
	 */
	private static Point2l writeLargeFlatNodesOrSmallHeader(List<BytesForNodes> values, long writeMin,
			ByteArrayOutputStream tempByteStreamOut) throws IOException {
		// Each index entry is 16 bytes: a long node id, an int offset and an int size.
		DataOutputStream outSmallIndexList = new DataOutputStream(tempByteStreamOut);
		
		int numSmallNodes = 0;
		long smallBytesTotal = 0;
		
		for (BytesForNodes bytes : values)
		{
			int byteSize = bytes.count();
			// Every node's bytes are added to the static written total, whether the node goes to
			// its own file or to the small file.
			m_totalBytesWritten += byteSize;

			RvIndexingOctreeNode node = bytes.node();
			long nbEigenPoints = node.getNbEigenPoints();
			if (node.getSelfWriteFile().exists()
					|| nbEigenPoints > writeMin)
			{
				/*
				 * enough therefore write to the node's own file and do not index
				 */
				WriteJob.unitWrite(node, null, bytes);
			} else
			{
				/*
				 * not enough therefore add an entry to the small node index
				 */
				outSmallIndexList.writeLong(node.getNodeIntegerGlobalId()/*nodeID*/);
				outSmallIndexList.writeInt((int) smallBytesTotal/*dataOffset*/);
				outSmallIndexList.writeInt(byteSize/*dataSize*/);

				// Offsets accumulate in list order. Small buffers of 300 and 500 bytes give
				// entries at 0 and 300, and the method returns (800, 2).
				smallBytesTotal += byteSize;

				numSmallNodes++;
			}
		}
		return new Point2l(smallBytesTotal, numSmallNodes);
	}

	public CompletableFuture<AnalysisResult> analyzeAsync(){
		// Runs on the common pool. The result is not stored in m_lastAnalysis.
		return CompletableFuture.supplyAsync(this::analyzeSync);
	}

	private AnalysisResult analyzeSync(){
		SourceType.SourceTypeImport type = this.getType();
		List<IRvSpatialIndexingProvider> list = type.createSources(this,getParams());
		if(list.isEmpty()){
			// With no sources, the constructor's sum over a null list fails and is caught, so
			// totalPoints is 0 and doSync stops on the null list.
			return new AnalysisResult(null,null);
		}
		
        Path readingSourceRoot;
		
		// The drive root that reads come from depends on the source type: the locator path for PTS
		// and LOCATORS, and the first E57 file for E57. Other types give null, and initThreads
		// then returns null.
		switch (type)
		{
			case PTS:
			case LOCATORS:
				Path sourcePath = getParams().locatorSourcePath;
				readingSourceRoot = sourcePath.toAbsolutePath().getRoot();
				break;
			case E57:
				readingSourceRoot = getParams().readerListE57.get(0).getInputFile().toPath().toAbsolutePath().getRoot();
				break;
			default:
				readingSourceRoot = null;
				break;
				
		}
        
		return new AnalysisResult(list,readingSourceRoot);
	}

	public static class AnalysisResult{
		public final long totalPoints;
		public final List<IRvSpatialIndexingProvider> sources;
		private final Path readingRoot;

		public AnalysisResult(List<IRvSpatialIndexingProvider> theSources,Path readingSourceRoot){
			this.sources = theSources;
			this.readingRoot = readingSourceRoot;
			Rvlog.logger.info("estimating the number of points");
			AtomicLong tpl = new AtomicLong(0);
			long tp = 0;
			try{
				// Sums each provider's size. Any exception is logged and leaves the total at 0.
				tp = theSources.stream().mapToLong(IRvSpatialIndexingProvider::size).sum();
			}catch(Exception e){
				Rvlog.logger.error("error in AnalysisResult");
				Rvlog.logger.error(Rvlog.toString(e));
			}
			totalPoints = tp;
			Rvlog.logger.info("Total point number is : " + totalPoints);
		}
	}

	public static void main(String[] args) {
		double startTime = System.currentTimeMillis();
		
		// Turns off the default resource manager before indexing.
		ResourceManager.DEFAULT.deactivate();

		InputStreamReader inputStreamReader = new InputStreamReader(System.in);
		BufferedReader in = new BufferedReader(inputStreamReader);
		Path parentFolder = null;
		// Asks for a source folder until one exists, then for a destination that is missing or
		// empty. It then runs a single order and exits.
		while(true) {
			if (parentFolder != null) {
				Path destFolder = null;
				while (true) {
					if (destFolder != null) {
						SpatialIndexingParams params = new SpatialIndexingParams();
						params.readerListE57 = null;
						params.indexationDir = destFolder;
						params.acquisitionKey = "";
						params.locatorSourcePath = parentFolder;
						params.origin = new Points.Point2d(0,0);
						params.setDefaultMaxDistance(50);
						params.pointSpacingInMeter = 0f;
						params.m_qualityVersion = RvDepthBuffer.defaultDepthBufferFormat;
						params.filterPointQuality = RvDepthBuffer.DepthBufferPointQuality.octreeFilterPointQuality;
						
						params.limitGranularity = .003f;
						params.fPosPrecision =.001f;
						params.endDepthOfTopConcat = 4;
						params.concatenateStep = 2;
						params.concatenationMethodTypeInt=1;
						params.bDecimation = true;
						params.writeMin = 200;
						params.gridSize = 200;
						params.useSimplifiedLocatorBB = true;
						// Leaves two processors for other work; initThreads may lower this
						// further.
						params.parallelThreads = Runtime.getRuntime()
								.availableProcessors() - 2;
						// Keeps only points whose id is not -1.
						params.filter = p -> {
							return p.getId() != -1;		
						};
						SourceType.SourceTypeImport sourceType = SourceType.SourceTypeImport.LOCATORS;
						params.m_sourceType = sourceType;
						params.m_dateCreated = new Date();
						// The records keep their station's id, over the range of the locators' ids.
						params.m_iMaxStationID = (short) maxLocatorId(parentFolder);
						params.m_rangedMeta = RvSpatialIndexingPointFormats.createFastRangedMeta(true, params.m_iMaxStationID, false, 4);
						// The first record format produced from the ranged meta becomes the root
						// record format, which sizes every write buffer.
						params.m_rootRecordFormat = RvPointCloudOctree.flattenRecordMeta(params.m_rangedMeta, 0, RvSpatialIndexingPointFormats.defaultClass)[0];

						// Command-line flags override the defaults set above.
						changeParams(params,args);
						RvOctreeCreationWorkOrder workOrder = new RvOctreeCreationWorkOrder(params);
						RvBiProgressReporter progressReporter = new RvBiProgressReporter();
						Runnable r = () -> {};
						ScheduledFuture<?> reportLoop = Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(r,10_000L,100,TimeUnit.MILLISECONDS);
						CountDownLatch isDone = new CountDownLatch(1);
						// e is the Exception doSync returned and t is a failure of the future
						// itself; either one is logged.
						workOrder.doAsync(progressReporter,System.out::println).whenComplete((e, t) -> {
							if (e != null || t != null)
								Rvlog.logger.error("Octree generation failed: " + Rvlog.toString(e != null ? e : t));
							isDone.countDown();
						});
						try {
							isDone.await();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						String timeSpanstr = RvUtilDate.getTimeElapsedString((long) startTime);
				    	reportLoop.cancel(false);
						System.out.println("Flat Octree Generation Done!");
						Rvlog.logger.info("Duration : " + timeSpanstr);
						System.out.printf("Press any key to finish...");
						try {
							in.read();
						} catch (IOException e) {
							Rvlog.logger.error(Rvlog.toString(e));
						}
						
						// Ends the JVM, even if executor threads created for the run are still
						// alive.
						System.exit(0);
						return;
					}
					System.out.println("what is the destination folder?");
					String userInputFolder = "";
					try {
						userInputFolder = in.readLine();
						destFolder = Paths.get(userInputFolder);
						// An existing folder with any entries is rejected, and the question is
						// asked again.
						if(destFolder.toFile().exists() && destFolder.toFile().listFiles().length>0) {
							System.out.println("Folder isn't empty. chose another or empty it");
							destFolder = null;
						}
					}catch (InvalidPathException e) {
						System.out.println("Invalid path. sorry. hint : " + "don't include \"s" );
						destFolder = null;
					} catch (IOException e) {
						Rvlog.logger.debug(Rvlog.toString(e));
					}
				}
			}
			System.out.println("Welcome to the locators -> octree tool. what folder do you want to index?");
			
			String userInputFolder = "";
			try {
				userInputFolder = in.readLine();
				parentFolder = Paths.get(userInputFolder);
				if (!parentFolder.toFile().exists()) {
					System.out.println("Folder doesn't exist. sorry");
					parentFolder = null;
				}
			} catch (InvalidPathException e) {
				System.out.println("Invalid path. sorry. hint : " + "don't include \"s" );
				parentFolder = null;
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
	}
	
	/** @return the highest id of the locators under the folder, 0 if none */
	private static int maxLocatorId(Path folder) {
		try (Stream<Path> paths = Files.walk(folder)) {
			// Walks the folder recursively, keeps the files the LOCATORS filter accepts, and
			// returns the highest locator id. An empty walk gives 0.
			return paths.filter(SourceType.SourceTypeImport.LOCATORS.fileFilter()).mapToInt(path -> new RvLocator(path, null).id()).max().orElse(0);
		} catch (IOException e) {
			Rvlog.logger.error("Could not list the locators of " + folder);
			return 0;
		}
	}

	private static void changeParams(SpatialIndexingParams params,String[] args) {
		// -g, -c and -l each consume the next argument, as an int, an int and a float. -d and -s
		// flip their booleans, and other arguments are ignored. For example, "-g 100 -d" sets
		// gridSize to 100 and flips decimation.
		for (int i = 0; i < args.length; i++) {
			switch(args[i]) {
			case "-g" :
				try {
					params.gridSize = Integer.parseInt(args[++i]);
				} catch (java.lang.NumberFormatException e) {
					System.out.println("sorry, couldn't set gridSize to " + args[i]);
				}
				break;
			case "-c" :
				try {
					params.setDefaultMaxDistance(Integer.parseInt(args[++i]));
				} catch (java.lang.NumberFormatException e) {
					System.out.println("sorry, couldn't set gridSize to " + args[i]);
				}
				break;
			case "-l" ://limit Granularity
				try {
					params.limitGranularity = Float.parseFloat(args[++i]);
				} catch (java.lang.NumberFormatException e) {
					System.out.println("sorry, couldn't set limit granularity to " + args[i]);
				}
				break;
			case "-d" :
				params.bDecimation = !params.bDecimation;
				break;
			case "-s" :
				params.useSimplifiedLocatorBB = !params.useSimplifiedLocatorBB;
				break;
			default :
				break;
			}
		}
	}
	
	
	/**
	 * One fixed two-thread executor per drive root, kept in a static map shared by all orders,
	 * with its threads named after the root.
	 */
	private final static class DiskThreadFactory implements ThreadFactory{

		final Path m_root;
		public DiskThreadFactory(Path root){
			m_root = root;
		}

		@Override
		public Thread newThread(Runnable r)
		{
			return new Thread(r,"Octree disk thread for " + m_root.toString());
		}

		static Map<Path,ExecutorService> map = new ConcurrentHashMap<>();
		
		static ExecutorService execForRoot(Path root){
			// computeIfAbsent creates at most one executor per root, even when called
			// concurrently.
			return map.computeIfAbsent(root, DiskThreadFactory::createExec);
		}

		static ExecutorService createExec(Path root){
			return Executors.newFixedThreadPool(2,new DiskThreadFactory(root));
		}

		public static int count()
		{
			// Number of distinct drive roots that have an executor so far.
			return map.size();
		}
		
	}
}

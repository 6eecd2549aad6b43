/*
 * Keeps one shared manager that marks which points of each project's main point-cloud octree fall
 * inside registered clash volumes, and it computes the marks on the GPU through OpenCL kernels.
 * Updates arrive from update() at a limited frame rate, from item events, or from itemUpdated;
 * updateItemsNow keeps the dirty containers and hands them to doCollisions, which holds the GPU
 * busy flag while the views refresh. For each project, onUpdateCanvasses and updateCollisions map
 * the octree nodes near participating containers, run one kernel per node on a single clash
 * thread, and merge the returned flags into each node's flag array on a second thread pool. A
 * latch holds the caller until every node is done. The class also keeps a registry of clash
 * elements and their listeners, and rewrites a JSON file in the active project's DE directory on
 * each registry change.
 */
package clash;

import algo.IRvState;
import algo.IRvUpdatable;

import app.appstate.RvFunctionPOC;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvKernel;

import io.project.IRvProject;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPartition;

import octree.IRvOctree;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import pov.panoramic.ErrorCodes;

import resource.IOwner;
import resource.Resource;
import resource.ResourceManager;
import resource.RvOctreeNodeCLBuffers;
import resource.RvOctreeNodeCLResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvDepthLevelRange;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;
import lorranix.RvGPUVolListManager;
import lorranix.RvRegionStructure;
import lorranix.RvVolListManager;

public class RvClashManager extends RvGPUVolListManager implements IRvUpdatable, IOwner<RvOctreeNodeCLBuffers> {
    /**
     * Created eagerly when the class loads; getInstance activates it on first use rather than
     * here.
     */
    private static RvClashManager s_instance = new RvClashManager();
    /**
     * Concatenated cell-index tables of every participating mesh, built by createPartitionBuffers
     * and passed as the kernel's second or third argument; release() frees it.
     */
    private RvBuffer<ByteBuffer> m_rvbCellInd = null;
    /**
     * Concatenated polygon-group tables, with one leading count word per mesh, built alongside
     * m_rvbCellInd and passed to the kernel right after it.
     */
    private RvBuffer<ByteBuffer> m_rvbPolyInd = null;

    /**
     * Passed to the kernel as a plain argument; activate() sets it to 1e-5.
     */
    private float m_fTolerance;
    /**
     * Decides what an update does: only JAVA3D walks the octrees in updateOctreeCollisions and
     * clears flags in clearCollHistory, and OCTREEFILE makes updateItemsNow return false at once.
     */
    private MODE m_iMode = MODE.JAVA3D;
    /**
     * Game-play time in milliseconds of the last update that did work; activate() and init() reset
     * it to -1, so the next update() sees a large dt and runs.
     */
    private long m_lastMilliSec;
    /**
     * A single worker, so collision kernels run one after another and never share the device
     * buffers (vol params, partitions, matrices) at the same time.
     */
    static final ExecutorService s_clashThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Clash thread"));
    /**
     * Worker pool that stores finished flag arrays into their octree nodes, so that step does not
     * hold up the clash thread; its size is set in the static block below.
     */
    static final ExecutorService s_finalizeClahesThreads;
    /**
     * When true, new kernel results are merged into the old flags with blendCollision (the highest
     * value wins); when false, the old flags are overwritten or cleared before each pass.
     */
    private boolean m_bKeepHistory = true;
    /**
     * Set by setAnimationMode, and by stateChanged from the media player state: true on PLAY,
     * false on STOP or PAUSE.
     */
    private boolean m_bWaitForDirtyUpdate = false;
    /**
     * Number of points each kernel work item handles; setWorkerChunkSize keeps it in 1..32, and
     * createPartitionBuffers forces it back to 1 whenever a mesh partition exists.
     */
    private int m_iWorkerChunk = 1;
    /**
     * Kept in nanoseconds: 100,000,000 ns is 0.1 s, and update() divides by 1,000,000 to compare
     * it with its millisecond clock.
     */
    private long m_timeDelay = 100000000L; // 10 FPS

    /**
     * Registry of clash elements, matched by object identity everywhere in this class;
     * writeClashObjectToJsonFile is called after each change.
     */
    private final List<ClashDEElement> m_clashDEELements = new ArrayList<>();
    /**
     * Listeners notified of registry changes; addClashListener does not add the same listener
     * twice.
     */
    private final List<IRvClashListener> m_clashElementListeners = new ArrayList<>();
    /**
     * When false, onUpdateCanvasses skips all collision work; startToggleInListAction and
     * finishToggleInListAction toggle it around batch changes to the container list.
     */
    private boolean m_allowUpdateCollision = true;

    /**
     * Five colours, paired one to one with the five DEFAULT_DISTANCES entries in defaultConfig().
     */
    private static final Color[] DEFAULT_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE};
    public static final float DEFAULT_GRANULARITY = 0.015f;
    public static final float DEFAULT_THRESHOLD = .3f;
    private static final float THRESHOLD_OVER5 = .3f / 5f;
    /**
     * Each of the five entries equals DEFAULT_THRESHOLD / 5 = 0.3 / 5 = 0.06.
     */
    private static final float[] DEFAULT_DISTANCES = {.3f / 5f, .3f / 5f, .3f / 5f, .3f / 5f, .3f / 5f};
    /**
     * Null means the default: getCurrentConfig then builds a new default ClashConfig on every
     * call.
     */
    private ClashConfig m_currentConfig = null;
    /**
     * Clashes visibility status.
     */
    public enum CLASH_STATUS {
        /**
         * Each constant carries a key string, and toString returns that key rather than the
         * constant name.
         */
        NONE("clashNone"), CLASH("clash");
        private String m_sName;

        CLASH_STATUS(String sKey) {
            m_sName = sKey;
        }

        @Override
        public String toString() {
            return m_sName;
        }
    }

    static {
        // Counter that gives each finalizing thread a distinct number in its name.
        AtomicInteger ai = new AtomicInteger();
        // Half the processors, rounded up: 8 cores give 4 threads, 5 give ceil(2.5) = 3, and 1
        // core still gives 1.
        int parallelism = (int) Math.ceil((double) Runtime.getRuntime().availableProcessors() / 2);
        ThreadFactory factory = r -> new Thread(r, "clash accepting thread #" + ai.incrementAndGet());
        s_finalizeClahesThreads = Executors.newFixedThreadPool(parallelism, factory);
    }

    public float getThreshold() {
        return getCurrentConfig().threshold();
    }

    public float getTolerance() {
        return m_fTolerance;
    }

    public void setTolerance(float fTolerance) {
        m_fTolerance = fTolerance;
    }

    public MODE getMode() {
        return m_iMode;
    }

    public void setMode(MODE iMode) {
        m_iMode = iMode;
    }

    public void setWorkerChunkSize(int iWorkerChunk) {
        // Clamped to 1..32: a request of 0 becomes 1, and 50 becomes 32.
        m_iWorkerChunk = Math.min(32, Math.max(iWorkerChunk, 1));
    }

    public void setAnimationMode(boolean bWait) {
        m_bWaitForDirtyUpdate = bWait;
    }

    public void setAllowUpdateCollision(boolean val) {
        m_allowUpdateCollision = val;
    }

    public void setFrameRate(float fps) {
        // The clamp to 0.1..60 FPS keeps the division finite; 10 FPS gives 1e9 / 10 = 100,000,000
        // ns, 60 gives about 16,666,666 ns, and 0.1 gives 1e10 ns.
        fps = RvUtil.clamp(fps, .1f, 60f);
        m_timeDelay = (long) ((1f / fps) * 1000000000);
    }

    @Override
    public synchronized boolean activate() {
        // Resets the throttle clock, default granularity, tolerance and frame rate, then clears
        // old flags and creates the device buffers; the result only reports whether the GPU
        // manager is ready.
        super.activate();
        m_lastMilliSec = -1;
        setGranularity(0.02f, Float.MAX_VALUE, false);
        setTolerance(1e-5f);
        setFrameRate(10f);
        clearCollHistory(false);
        createDeviceBuffers();
        return m_hGPUManager.isReady();
    }

    /**
     * Drops stored collision flags for every project's main octree, then marks all volumes dirty
     * and recomputes, so flags never stay in place without fresh results. Without bAllDepths, the
     * walk stops below the granularity range's maximum depth.
     */
    public void clearCollHistory(boolean bAllDepths) {
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        List<RvProject> allProjects = projectManager.getProjects(RvProject.class);
        if (!RvUtil.isNullOrEmpty(allProjects)) {
            for (RvProject project : allProjects) {
                RvPointCloudOctree octree = project.getMainCampaignOctree();
                RvDepthLevelRange depthLevelRange = getGranularity(project);
                // Only JAVA3D has stored node flags to clear; the other modes skip straight to the
                // dirty marking below.
                switch (getMode()) {
                    case JAVA3D:
                        if (octree != null && octree.hasRoot()) {
                            // The node's flags are cleared before the depth test, so a node one
                            // level past the maximum is still cleared; returning false only stops
                            // the walk from going below it.
                            octree.getRoot().walkDescendants(n -> {
                                RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
                                node.setFlagArray(null);
                                if (!bAllDepths && node.getDepth() > depthLevelRange.getIRange().max()) {
                                    return false;
                                }
                                return true;
                            });
                        }
                        break;
                    case OCTREE:
                        break;
                    case OCTREEFILE:
                        break;
                }
            }
        }
        // This runs even when there are no projects, so every container is rechecked.
        flagAllVolsDirty(true);
        updateAllItemsNow();
    }

    @NotNull
    public ClashConfig getCurrentConfig() {
        // Never returns null: without a stored config it falls back to a new default built from
        // the DEFAULT_* constants.
        if (m_currentConfig != null) {
            return m_currentConfig;
        }
        return defaultConfig();
    }


    public void setCurrentConfig(@Nullable ClashConfig newColors, boolean bUpdate) {
        // Returns early when the new config equals the stored one (both null also counts as
        // equal), which stops repeated rebuilds when the same config is set again.
        if (RvUtil.equalityCheck(m_currentConfig, newColors)) {
            return;
        }

        if (newColors == null) {
            m_currentConfig = defaultConfig();
        } else {
            m_currentConfig = newColors;
        }

        // Granularity, volume parameters and dirty flags are all refreshed before the optional
        // update, so the recompute works from the new config.
        setGranularity(m_currentConfig.granularity(), null, false);
        createVolParams();
        flagAllVolsDirty(true);

        if (bUpdate) {
            updateAllItemsNow();
        }
    }

    public static ClashConfig defaultConfig() {
        return new ClashConfig(DEFAULT_DISTANCES, DEFAULT_COLORS, true, DEFAULT_GRANULARITY);
    }

    @Override
    public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec) {
        long dt = currentgamePlayDateMilliSec - m_lastMilliSec;
        // Throttle: with 10 FPS the delay is 100 ms, so a call 60 ms after the last update returns
        // true with no work, and a call 120 ms after it recomputes.
        if (dt < (m_timeDelay / 1000000)) {
            return true;
        }
        // The clock only moves forward when work is actually started, so skipped calls do not
        // postpone the next update.
        m_lastMilliSec = currentgamePlayDateMilliSec;
        return updateAllItemsNow();
    }

    @Override
    public boolean init() {
        // Resetting to -1 makes the next update() call pass the throttle check.
        m_lastMilliSec = -1;
        return false;
    }

    @Override
    public void onMediaPlayerClosed(IRvUpdatable scenario) {

    }

    @Override
    public void stateChanged(IRvState oldState, IRvState newState) {
        // Playback states switch the flag: stopping or pausing clears it, and playing sets it.
        if (newState == IRvState.MediaPlayerAction.STOP || newState == IRvState.MediaPlayerAction.PAUSE) {
            m_bWaitForDirtyUpdate = false;
        } else if (newState == IRvState.MediaPlayerAction.PLAY) {
            m_bWaitForDirtyUpdate = true;
        }
    }

    public static RvClashManager getInstance() {
        // Activation is lazy and repeats on every call while the status is still UNACTIVATED; in
        // site mode the instance is returned without being activated.
        if (s_instance.getStatus() == RvVolListManager.STATUS.UNACTIVATED && !RvProjectManager.isSiteMode()) {
            s_instance.activate();
        }
        return s_instance;
    }

    @Override
    public void release() {
        // The partition buffers are freed before the superclass release; the return value of
        // releaseBuffer is stored back into each field.
        m_rvbCellInd = releaseBuffer(m_rvbCellInd);
        m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);
        super.release();
    }

    @Override
    public void clearList() {
        super.clearList();
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void setGranularity(RvProject forThisProject, Float fGranularityMin, Float fGranularityMax, boolean bUpdate) {
        // The superclass is told not to update, because setCurrentConfig below makes that choice
        // from bUpdate.
        super.setGranularity(forThisProject, fGranularityMin, fGranularityMax, false);
        // A null minimum falls back to DEFAULT_GRANULARITY (0.015), and that value is stored in
        // the current config.
        float floatValue = RvUtil.defaultIfNull(fGranularityMin, DEFAULT_GRANULARITY);
        setCurrentConfig(getCurrentConfig().withGranularity(floatValue), bUpdate);
    }

    @Override
    public boolean itemUpdated(RegionContainer cont, List<RegionContainer> listToUpdate) {
        // Collision detection cannot run without OpenCL, so the user is told and nothing is
        // queued.
        if (!m_hGPUManager.isReady()) {
            failMessage("OpenCL is missing and is required for collision detection.");

            return false;
        }
        // In OCTREE mode clearCollHistory still marks all volumes dirty and updates every item,
        // although it clears no node flags in that mode.
        if (getMode() == MODE.OCTREE) {
            clearCollHistory(false);
        }
        // Marking the container dirty makes sure the dirty filter in updateItemsNow picks it up.
        cont.setDirty(true);
        if (!createVolBuffers()) {
            return false;
        }
        return updateItemsNow(listToUpdate);
    }
    @Override
    public boolean createVolParams() {
        // The partition lookup tables are rebuilt before the superclass rebuilds the volume
        // parameters; createPartitionBuffers does nothing unless the GPU is ready and
        // m_bVolParamDirty is set.
        createPartitionBuffers();
        return super.createVolParams();
    }

    /**
     * Builds the asynchronous job for one node: the flag computation runs on the single clash
     * thread, storing the result into the node runs on the finalizing pool, and any exception is
     * logged and turned into false.
     */
    private CompletableFuture<Boolean> testInTheFutureOptimized(RvPointCloudOctreeNode node,
                                                                List<RegionContainer> possiblyCollidingItems) {
        // updateCollisions only passes lists that hold at least one container, because the map
        // builds each list when it adds the first one.
        final boolean bTest = !possiblyCollidingItems.isEmpty();
        final float[] inFlags = node.getFlagArray();
        final Supplier<float[]> supplier;
        if (bTest) {
            supplier = () -> getCollisionFlagsOptimized(node, possiblyCollidingItems, inFlags);
        } else {
            supplier = () -> inFlags;

            // With no candidate containers and no history kept, the node's current flags are
            // zeroed in place on the calling thread, and the supplier hands back the same array.
            if (!m_bKeepHistory) {
                for (int i = 0; i < inFlags.length; i++) {
                    inFlags[i] = 0f;
                }
            }
        }


        // The chain always completes normally because exceptionally maps errors to false;
        // updateCollisions relies on this to count down its latch for every node.
        return CompletableFuture.supplyAsync(supplier, s_clashThread)
                .thenApplyAsync(fFlagArray -> {
                    node.setFlagArray(fFlagArray, getCurrentConfig());
                    return true;
                }, s_finalizeClahesThreads)
                .exceptionally(ex -> {
                    Rvlog.logger.error("There was an error computing clashes.");
                    Rvlog.logger.error(Rvlog.toString(ex));
                    return false;
                });

    }

    /**
     * Runs the collision kernel over the given points and reads the resulting flags back into
     * the destination buffer.
     */
    private boolean runCollisionKernel(RvBuffer<FloatBuffer> rvbPoints, int iProject,
                                       RvBuffer<FloatBuffer> rvbDestFlags, int nMax) {
        // ready to run
        RvKernel kernel = m_hGPUManager.getKernel("identifyCollisions");
        // If the kernel is missing, the whole GPU manager is released, not just this call.
        if (kernel == null) {
            m_hGPUManager.release();
            return false;
        }
        // Work items are counted in chunks: 1000 points with a chunk of 1 give 1001 items, and
        // with a chunk of 32 give 1000 / 32 + 1 = 32 items, the + 1 covering the leftover points.
        final int nChunks = (nMax / m_iWorkerChunk + 1);
        int globalWorkSize = m_hGPUManager.correctGlobalSize(kernel, nChunks);
        AtomicInteger numPoints = new AtomicInteger(0);
        AtomicInteger numPointsRec = new AtomicInteger(0);
        // The local group size never exceeds the corrected global size, for example when only a
        // few chunks exist.
        int iGroupSize = Math.min(kernel.getPreferredWorkGroupSizeMultiple(), globalWorkSize);
        // populate the source buffers
        numPoints.set(nMax);
        // The points are sent to the device even when nMax is zero, and the empty case returns
        // true just below without running the kernel.
        if (!m_hGPUManager.sendBuffer(rvbPoints, true)) {
            Rvlog.logger.error("runCollisionKernel sendBuffer() failed.");
            return false;
        }
        numPointsRec.set(nMax);
        // An empty node counts as success, and the caller then reads back no flags.
        if (nMax <= 0) {
            return true;
        }
        // Set the arguments of the kernel
        try {
            kernel.rewind();
            // The argument order must match the kernel signature in the OpenCL program: volume
            // parameters, cell and polygon tables, points, destination flags, project index,
            // matrices, chunk size, point count, tolerance, threshold.
            kernel.putArg(m_rvbVolParams) //
                    .putArg(m_rvbCellInd) //
                    .putArg(m_rvbPolyInd) //
                    .putArg(rvbPoints) //
                    .putArg(rvbDestFlags) //
                    .putArg(iProject) //
                    .putArg(m_rvbMatrices) //
                    .putArg(m_iWorkerChunk) //
                    .putArg(nMax) //
                    .putArg(m_fTolerance) //
                    .putArg(getThreshold());
        } catch (Exception ex) {
            Rvlog.logger.error(kernel.getName() + " putArg failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return false;
        }
        try {
            kernel.runKernel(0, globalWorkSize, iGroupSize);
            // populate the destination buffers
            if (!m_hGPUManager.receiveBuffer(rvbDestFlags, true)) {
                throw new Exception("runCollisionKernel receiveBuffer DestFlags failed.");
            }
        } catch (Exception ex) {
            Rvlog.logger.error(kernel.getName() + " failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return false;
        }
        // done
        return true;
    }


    /**
     * Runs the collision kernel over the given points, restricted to the containers that may
     * collide with the node, and reads the resulting flags back into the destination buffer.
     */
    private boolean runCollisionKernelOptimized(RvBuffer<FloatBuffer> rvbPoints,
                                                List<RegionContainer> possiblyCollidingItems, int iProject,
                                                RvBuffer<FloatBuffer> rvbDestFlags, int nMax) {
        // Returns false, so no flags are read back, when the node has no candidate containers or
        // the superclass has no list of source containers.
        if (RvUtil.isNullOrEmpty(possiblyCollidingItems)) {
            return false;
        }

        // m_rvbVolParamsSrcContList and m_rvbVolParamsSrcContRetained are read with the same index
        // i below, so they must describe the same containers in the same order.
        if (RvUtil.isNullOrEmpty(m_rvbVolParamsSrcContList) || m_rvbVolParamsSrcContRetained == null) {
            return false;
        }


        // This fixed switch picks the kernel name and its argument list below; the legacy variant
        // takes no per-container index buffer.
        final boolean SETTING_LEGACY = true;
        String kernelName = SETTING_LEGACY ? "identifyCollisions_LEGACY" : "identifyCollisions";
        RvKernel kernel = m_hGPUManager.getKernel(kernelName);
        if (kernel == null) {
            m_hGPUManager.release();
            return false;
        }
        // Same chunk and group sizing as runCollisionKernel: for example 1000 points with a chunk
        // of 1 give 1001 work items before correction.
        final int nChunks = (nMax / m_iWorkerChunk + 1);
        int globalWorkSize = m_hGPUManager.correctGlobalSize(kernel, nChunks);
        AtomicInteger numPoints = new AtomicInteger(0);
        AtomicInteger numPointsRec = new AtomicInteger(0);
        int iGroupSize = Math.min(kernel.getPreferredWorkGroupSizeMultiple(), globalWorkSize);
        // populate the source buffers
        numPoints.set(nMax);
        if (!m_hGPUManager.sendBuffer(rvbPoints, true)) {
            Rvlog.logger.error("runCollisionKernel sendBuffer() failed.");
            return false;
        }
        numPointsRec.set(nMax);
        if (nMax <= 0) {
            return true;
        }


        boolean bFailed = false;
        // The index buffer holds one int per source container, whether or not that container takes
        // part.
        int numSrcVols = m_rvbVolParamsSrcContList.size();
        RvBuffer<ByteBuffer> containerFlagInd = null;
        try {
            // This allocation is a device buffer of its own, so it is released on every exit path
            // after this point.
            containerFlagInd = m_hGPUManager.createByteBuffer( //
                    numSrcVols, CLType.CL_INT, 1, CLMemory.Mem.READ_ONLY);
        } catch (Exception ex) {
            Rvlog.logger.error("Container index creation allocate failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            releaseBuffer(containerFlagInd);
            return false;
        }
        ByteBuffer buffContainerFlagInd = containerFlagInd.getBuffer();


        // create an indexing buffer telling, for each source container (same order as the
        // source container list), whether it has to be processed (1) or not (0)

        int nbToProcess = 0;
        // Fills one int per source container in list order: for three containers with retained
        // flags [true, false, true] and only the first one among the candidates, the buffer holds
        // 1, 0, 0.
        for (int i = 0; i < numSrcVols; i++) {
            try {
                boolean isToBeProcessed = false;
                // Containers not retained by the superclass always get 0, even when they are
                // candidates for this node.
                if (m_rvbVolParamsSrcContRetained[i]) {
                    final RegionContainer cont = m_rvbVolParamsSrcContList.get(i);
                    // process this element only if it may collide with the node
                    isToBeProcessed = possiblyCollidingItems.contains(cont);
                    if (isToBeProcessed) {
                        ++nbToProcess;
                    }
                }

                // A write past the buffer capacity throws, which is caught below and aborts the
                // launch.
                buffContainerFlagInd.putInt(isToBeProcessed ? 1 : 0);
            } catch (Exception ex) {
                bFailed = true;
                Rvlog.logger.error("writing to buffer overflow. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                break;
            }
        }

        // The index buffer is only sent when every write succeeded.
        if (!bFailed) {
            bFailed = !m_hGPUManager.sendBuffer(containerFlagInd, false);
            if (bFailed) {
                Rvlog.logger.error("Container index sendBuffer failed!");
            }
        }


        // The index buffer is freed here, and the failure result means no flags are read back.
        if (bFailed) {
            releaseBuffer(containerFlagInd);
            return false;
        }
        // Set the arguments of the kernel
        try {
            kernel.rewind();
            // The legacy list matches runCollisionKernel; the other list adds the container index
            // buffer as the second argument, in the order the kernel source expects.
            if (SETTING_LEGACY) {
                kernel.putArg(m_rvbVolParams) //
                        .putArg(m_rvbCellInd) //
                        .putArg(m_rvbPolyInd) //
                        .putArg(rvbPoints) //
                        .putArg(rvbDestFlags) //
                        .putArg(iProject) //
                        .putArg(m_rvbMatrices) //
                        .putArg(m_iWorkerChunk) //
                        .putArg(nMax) //
                        .putArg(m_fTolerance) //
                        .putArg(getThreshold());
            } else {
                kernel.putArg(m_rvbVolParams) // param order in the C file
                        .putArg(containerFlagInd) //
                        .putArg(m_rvbCellInd) //
                        .putArg(m_rvbPolyInd) //
                        .putArg(rvbPoints) //
                        .putArg(rvbDestFlags) //
                        .putArg(iProject) //
                        .putArg(m_rvbMatrices) //
                        .putArg(m_iWorkerChunk) //
                        .putArg(nMax) //
                        .putArg(m_fTolerance) //
                        .putArg(getThreshold());
            }
        } catch (Exception ex) {
            Rvlog.logger.error(kernel.getName() + " putArg failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            releaseBuffer(containerFlagInd);
            return false;
        }
        try {
            kernel.runKernel(0, globalWorkSize, iGroupSize);
            // populate the destination buffers
            if (!m_hGPUManager.receiveBuffer(rvbDestFlags, true)) {
                throw new Exception("runCollisionKernel receiveBuffer DestFlags failed.");
            }
        } catch (Exception ex) {
            Rvlog.logger.error(kernel.getName() + " failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            releaseBuffer(containerFlagInd);
            return false;
        }
        // The temporary index buffer is only needed for this launch, so it is released once the
        // flags are read back.
        releaseBuffer(containerFlagInd);

        // done
        return true;
    }

    /**
     * Computes the point flags of one node against all participating containers. The returned
     * array is the caller's own array when that one is large enough, so results are written in
     * place; each early exit returns it unchanged, or zero-filled when newly allocated.
     */
    private float[] getCollisionFlags(RvPointCloudOctreeNode node, float[] inFlags) {

        // get array of point flags (0: no collision) (1: collision)
        float[] outFlags = null;
        int nMax = node.getNbEigenPoints();
        // The incoming array is reused if it can hold every point; a shorter or null array is
        // replaced by a new zero-filled one of size nMax.
        if (inFlags != null && inFlags.length >= nMax) {
            outFlags = inFlags;
        } else {
            outFlags = new float[nMax];
        }

        // With nothing taking part there is nothing to test, and the previous flags are kept.
        if (getParticipatingItemList().isEmpty()) {
            return outFlags;
        }
        // create the node buffers
        CLProgram program = m_hGPUManager.compileProgram("ClashDemo");
        // The OpenCL program must compile before its kernels can be fetched; if compiling fails,
        // the old flags are returned.
        if (program == null) {
            return outFlags;
        }
        // The node's device buffers come from the shared resource manager and are loaded at once
        // when possible.
        RvOctreeNodeCLResource res = ResourceManager.OPENCL.getOctreeNode(node);
        Integer linked = 1;
        RvOctreeNodeCLBuffers nodeBuffers = res.tryToLoadNow();
        if (nodeBuffers == null) {
            Rvlog.logger.error("Resource manager couldn't get OpenCL buffers for node.");
            return outFlags;
        }
        // A temporary owner, tied to a local object, keeps the node buffers loaded while the
        // kernel uses them.
        IOwner<Object> owner = IOwner.garbageLinked(linked);
        // Registered before the copy and the kernel launch so the buffers cannot be dropped in
        // between.
        res.addOwner(owner);
        nodeBuffers.copyFromNodeIfNeeded(node);
        RvBuffer<FloatBuffer> rvbPoints = nodeBuffers.getRvbPoints();
        RvBuffer<FloatBuffer> rvbDest = nodeBuffers.getRvbFlags();

        RvProjectManager projectManager = RvProjectManager.getCurrent();
        IRvOctree octree = node.getStructure();
        IRvProject project = octree.getProject();
        int iProject = projectManager.getProjectIndex(project);
        // The kernel gets the project index as an argument, so a node from a project the manager
        // does not know cannot be processed.
        if (iProject == -1) {
            Rvlog.logger.error("Node's octree is not recognized by the ProjectManager.");
            return outFlags;
        }

        // prep Launch the kernel and return the result
        if (runCollisionKernel(rvbPoints, iProject, rvbDest, nMax)) {
            // copy back the flags as float32
            final FloatBuffer buff = rvbDest.getBuffer();
            // With history on, each flag is merged using blendCollision, so a point stays at the
            // highest valid value it has had; with history off, the kernel output replaces the old
            // flags in one bulk read.
            if (m_bKeepHistory) {
                for (int i = 0; i < nMax; i++) {
                    float newVal = buff.get();
                    outFlags[i] = blendCollision(outFlags[i], newVal);
                }
            } else {
                // A bulk read of exactly nMax floats; any extra slots in a larger reused array are
                // left as they were.
                buff.get(outFlags, 0, nMax);
            }
            // Rewinding makes the next read of this shared host buffer start at index 0.
            buff.rewind();
        }

        // done, hand the resource over to the node and release the temporary owner
        res.addOwner(node.touchOwner());
        // The node's own owner is added before the temporary owner is freed, so the resource
        // always has an owner during the handover.
        res.freeFrom(owner);

        return outFlags;
    }


    /**
     * Same flow as getCollisionFlags, except that only the containers that may collide with this
     * node are marked in the index buffer for the kernel; with no candidates the flags come back
     * unchanged.
     */
    private float[] getCollisionFlagsOptimized(RvPointCloudOctreeNode node,
                                               List<RegionContainer> possiblyCollidingItems, float[] inFlags) {

        // get array of point flags (0: no collision) (1: collision)
        float[] outFlags = null;
        int nMax = node.getNbEigenPoints();
        if (inFlags != null && inFlags.length >= nMax) {
            outFlags = inFlags;
        } else {
            outFlags = new float[nMax];
        }

        if (RvUtil.isNullOrEmpty(possiblyCollidingItems)) {
            return outFlags;
        }
        // create the node buffers
        CLProgram program = m_hGPUManager.compileProgram("ClashDemo");
        if (program == null) {
            return outFlags;
        }
        RvOctreeNodeCLResource res = ResourceManager.OPENCL.getOctreeNode(node);
        Integer linked = 1;
        RvOctreeNodeCLBuffers nodeBuffers = res.tryToLoadNow();
        if (nodeBuffers == null) {
            Rvlog.logger.error("Resource manager couldn't get OpenCL buffers for node.");
            return outFlags;
        }
        IOwner<Object> owner = IOwner.garbageLinked(linked);
        res.addOwner(owner);
        nodeBuffers.copyFromNodeIfNeeded(node);
        RvBuffer<FloatBuffer> rvbPoints = nodeBuffers.getRvbPoints();
        RvBuffer<FloatBuffer> rvbDest = nodeBuffers.getRvbFlags();

        final RvProjectManager projectManager = RvProjectManager.getCurrent();
        IRvOctree octree = node.getStructure();
        IRvProject project = octree.getProject();
        int iProject = projectManager.getProjectIndex(project);
        if (iProject == -1) {
            Rvlog.logger.error("Node's octree is not recognized by the ProjectManager.");
            return outFlags;
        }

        // prep Launch the kernel and return the result
        if (runCollisionKernelOptimized(rvbPoints, possiblyCollidingItems, iProject, rvbDest, nMax)) {
            // copy back the flags as float32
            final FloatBuffer buff = rvbDest.getBuffer();
            if (m_bKeepHistory) {
                for (int i = 0; i < nMax; i++) {
                    float newVal = buff.get();
                    outFlags[i] = blendCollision(outFlags[i], newVal);
                }
            } else {
                buff.get(outFlags, 0, nMax);
            }
            buff.rewind();
        }

        // done, hand the resource over to the node and release the temporary owner
        res.addOwner(node.touchOwner());
        res.freeFrom(owner);

        return outFlags;
    }


    /**
     * Kernel values in 0..1 are merged by taking the maximum, and anything outside is ignored: old
     * 0.2 and new 0.7 give 0.7, old 0.9 and new 0.3 give 0.9, and new -1 leaves the old value.
     */
    private float blendCollision(float oldVal, float newVal) {
        if (newVal >= 0f && newVal <= 1f) {
            return Math.max(oldVal, newVal);
        }
        return oldVal;
    }

    /**
     * Packs the GPU partition of each participating mesh into two device tables: cells back to
     * back, and polygon groups each preceded by their word count. The order follows
     * getParticipatingItemList.
     */
    private void createPartitionBuffers() { // create and fill the lookup tables

        if (!m_hGPUManager.isReady()) {
            return;
        }
        // Rebuilding only happens when the volume parameters are marked dirty, so a repeated call
        // is cheap.
        if (!m_bVolParamDirty) {
            return;
        }
        // clear the current partition buffers
        m_rvbCellInd = releaseBuffer(m_rvbCellInd);
        m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);
        // ready to go
        RvPartition partitionInfo = null;
        List<RegionContainer> listParticipating = getParticipatingItemList();
        final int numVols = listParticipating.size();
        ByteBuffer[] buffCells = new ByteBuffer[numVols];
        ByteBuffer[] buffPolys = new ByteBuffer[numVols];
        int lenCells = 0;
        int lenPolys = 0;
        int iMostPolyInCell = 0;
        // Only mesh structures add tables, so entries for other containers stay null and are
        // skipped during the copy.
        for (int i = 0; i < listParticipating.size(); i++) {
            RegionContainer cont = listParticipating.get(i);
            RvDEItem structOCL = cont.getStructureOCL();
            RvDEItem item = structOCL;
            // The partition depends on the current threshold, so a config change can change the
            // table sizes.
            if (item instanceof RvMeshItem) {
                RvMeshItem meshItem = (RvMeshItem) item;
                partitionInfo = meshItem.getGPUPartition(getThreshold());
                // One missing partition stops the whole rebuild; no tables are created, not even
                // the dummy ones.
                if (partitionInfo == null) {
                    return;
                }
                buffCells[i] = partitionInfo.getBuffCellInd();
                buffPolys[i] = partitionInfo.getBuffPolyGroups();
                // Sizes are counted in 4-byte words: a 40-byte cell buffer adds 10 words.
                lenCells += buffCells[i].capacity()/4;
                // A 24-byte polygon buffer adds 6 words plus 1 for its count header, 7 in total.
                lenPolys += buffPolys[i].capacity()/4 + 1; // extra cell added for the word that says how many poly groups
                iMostPolyInCell = Math.max(iMostPolyInCell, partitionInfo.getMostPolyInCell());
            }
        }
        // allocate the device buffers
        boolean bFailed = false;
        // partitionInfo is non-null only when at least one mesh was found, since it keeps the last
        // mesh's partition.
        if (partitionInfo != null) {
            // The chunk size goes back to 1 whenever mesh tables exist, which replaces any earlier
            // setWorkerChunkSize value.
            setWorkerChunkSize(1);
            try {
                m_rvbCellInd = m_hGPUManager.createByteBuffer(lenCells, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
                m_rvbPolyInd = m_hGPUManager.createByteBuffer(lenPolys, CLType.CL_INT, 1, CLMemory.Mem.READ_ONLY);
            } catch (Exception ex) {
                Rvlog.logger.error("createPartitionBuffers() allocate failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                releaseBuffer(m_rvbCellInd);    // ensure the buffers were released
                releaseBuffer(m_rvbPolyInd);
                return;
            }
            // point to the simple host buffers
            ByteBuffer buffCellInd = m_rvbCellInd.getBuffer();
            ByteBuffer buffPolyGroups = m_rvbPolyInd.getBuffer();
            // fill those buffers
            for (int i = 0; i < numVols; i++) {
                int nBytes;
                if (buffCells[i] != null) {
                    nBytes = buffCells[i].capacity();
                    buffCellInd.put(buffCells[i].array(), 0, nBytes);
                } else {
                    continue;
                }
                try {

                    nBytes = buffPolys[i].capacity();
                    // Writes the group's word count before its data, so a 24-byte group is stored
                    // as 6 followed by its 6 words.
                    buffPolyGroups.putInt(nBytes/4);
                    buffPolyGroups.put(buffPolys[i].array(), 0, nBytes);
                } catch (Exception ex) {
                    Rvlog.logger.error("writing to buffer overflow. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                    bFailed = true;
                    break;
                }
            }
            // validate
            if (buffCellInd.position() != buffCellInd.capacity()
                    || buffCellInd.position() != lenCells * 4
                    || buffPolyGroups.position() != buffPolyGroups.capacity()
                    || buffPolyGroups.position() != lenPolys * 4) {

                // The check passes only when both tables are filled exactly to capacity, and
                // capacity equals the word totals times 4; any mismatch marks the rebuild as
                // failed.
                Rvlog.logger.error(String.format("Checksum failed: [%d,%d,%d] [%d,%d,%d]", //
                        buffCellInd.position(), buffCellInd.capacity(), lenCells * 4, //
                        buffPolyGroups.position(), buffPolyGroups.capacity(), lenPolys * 4));
                bFailed = true;
            }
        } else {
            // create a dummy partition
            try {
                // With no meshes, one-element tables still give the kernel valid arguments for the
                // cell and polygon slots.
                m_rvbCellInd = m_hGPUManager.createByteBuffer(1, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
                m_rvbPolyInd = m_hGPUManager.createByteBuffer(1, CLType.CL_INT, 1, CLMemory.Mem.READ_ONLY);
            } catch (Exception ex) {
                Rvlog.logger.error("createPartitionBuffers() allocate 1 failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                bFailed = true;
            }
        }
        if (!bFailed) {
            // The upload happens only after the host tables passed validation.
            bFailed = !m_hGPUManager.sendBuffer(m_rvbCellInd, false) || !m_hGPUManager.sendBuffer(m_rvbPolyInd, false);
            if (bFailed) {
                Rvlog.logger.error("createPartitionBuffers sendBuffer failed!");
            }
        }
        // On failure both fields are released again, so the kernel never sees half-built tables.
        if (bFailed) {
            m_rvbCellInd = releaseBuffer(m_rvbCellInd);
            m_rvbPolyInd = releaseBuffer(m_rvbPolyInd);
            return;
        }
    }

    @Override
    public boolean updateItemsNow(List<RegionContainer> contList) {
        // Only dirty containers are processed, except in OCTREE mode without history, where every
        // given container is recomputed.
        return updateItemsNow(getMode() != MODE.OCTREE || m_bKeepHistory, contList);
    }

    /**
     * Returns true only when a collision pass actually completed. A busy GPU, an empty list,
     * OCTREEFILE mode or no dirty container all return false.
     */
    private boolean updateItemsNow(boolean bOnlyDirty, List<RegionContainer> listCont) {
        if (m_hGPUManager.isBusy()) {
            Rvlog.logger.error("GPU Busy.");
            return false;
        }
        // OCTREEFILE mode never runs a collision pass from here.
        if (listCont.isEmpty() || getMode() == MODE.OCTREEFILE) {
            return false;
        }
        List<RegionContainer> listContDirty;
        // Each container's dirty flag is cleared when it is collected, so a container is processed
        // once per marking, even if the pass later fails.
        if (bOnlyDirty) {
            listContDirty = new ArrayList<>();
            for (RegionContainer cont : listCont) {
                if (cont.isDirty()) {
                    listContDirty.add(cont);
                    cont.setDirty(false);
                }
            }
            if (listContDirty.isEmpty()) {
                return false;
            }
        } else {
            listContDirty = listCont;
        }
        if (doCollisions(listContDirty) == ErrorCodes.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Maps a collision pass to an ErrorCodes value: null input and missing or unloaded octrees
     * give UNPREPARED, a busy GPU gives BUSY, and a buffer failure gives CREATE_BUFFERS.
     */
    private ErrorCodes doCollisions(List<RegionContainer> items) {
        if (items == null) {
            Rvlog.logger.error("doCollisions: null volume list provided.");
            return ErrorCodes.UNPREPARED;
        }
        // Asking twice, once for any octree and once for loaded ones, lets the log tell "no
        // octree" apart from "octree not loaded".
        final boolean hasOctrees = RvProjectManager.getCurrent().hasPointCloudOctrees(false);
        final boolean hasLoadedOctrees = RvProjectManager.getCurrent().hasPointCloudOctrees(true);
        if (!hasLoadedOctrees) {
            if (!hasOctrees) {
                Rvlog.logger.error("doCollisions: No octree.");
            } else {
                Rvlog.logger.error("doCollisions: octree not loaded.");
            }
            return ErrorCodes.UNPREPARED;
        }
        // The busy flag is taken here, and every later return path frees it.
        if (!m_hGPUManager.setBusyIfNot()) {
            return ErrorCodes.BUSY;
        }
        // make sure the volume buffers are up to data
        if (!createVolBuffers()) {
            // The GPU is freed before returning, so a failed buffer build does not block later
            // passes.
            m_hGPUManager.freeBusy();
            return ErrorCodes.CREATE_BUFFERS;
        }
        // Without history, old flags are cleared first; clearCollHistory itself marks volumes
        // dirty and updates items.
        if (!m_bKeepHistory) {
            clearCollHistory(false);
        }
        // The per-project octree work is done in onUpdateCanvasses; updateCollisions then tests
        // nodes against every participating container, not only the given items.
        updateAllViews(items);

        // The busy flag is held for the whole views update, including the latch wait inside
        // updateCollisions.
        m_hGPUManager.freeBusy();
        return ErrorCodes.SUCCESS;
    }

    /**
     * Delegates to the octree's own search, limited to the depth range of the octree's project and
     * to the current threshold.
     */
    private RvPointCloudOctree.OctreeLoadNodeLists getGranularNodeListIntersectingVolumes(
            List<RegionContainer> containers, @NotNull RvPointCloudOctree octree) {
        RvDepthLevelRange depthLevelRange = getGranularity(octree.getProject());
        return octree.getNodeListIntersectingVolumes(containers, depthLevelRange.getIRange(), getThreshold());
    }

    /** <b>O(k*n) algorithm</b>
     * With k = {number of participating containers}
     * and n = {total number of pruned nodes after depth limitation}.
     *
     * @return For each node possibly colliding, the containers it may collide with, or null if
     * there is no participating container
     */
    private Map<RvPointCloudOctreeNode, List<RegionContainer>> getGranularNodeListIntersectingVolumes(
            @NotNull RvPointCloudOctree octree) {

        // Returns null with no participating containers; updateCollisions treats null and an empty
        // map the same way.
        List<RegionContainer> listParticipating = this.getParticipatingItemList();
        if (RvUtil.isNullOrEmpty(listParticipating)) {
            return null;
        }

        // Plain HashMap, filled only by the predicate on the walking thread.
        Map<RvPointCloudOctreeNode, List<RegionContainer>> mapPossibleCollisions = new HashMap<>();

        // each node is tested against the fixed list of participating containers; the walk only
        // goes deeper under nodes having at least one possible collision
        Predicate<RvOctreeNode> predicate = node -> {
            // Each node is tested against every participating container, and nodes are only
            // recorded when at least one container's approximate test passes. For example, with
            // three containers where only one intersects the node's bounding box, the node maps to
            // a list of that one container.
            RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
            boolean bAtLeastOnePossibleCollision = false;
            for (RegionContainer cont : listParticipating) {
                RvDEItem structOCL = cont.getStructureOCL();
                Matrices.Mat4d matOffsetInv = cont.getMatOffsetInv();
                // The node's box is tested through the container's inverse offset matrix, so the
                // test takes place in the container's own frame.
                if (structOCL.intersectsApprox(pcnode.getBoundingBox(true), matOffsetInv)) {
                    List<RegionContainer> possibleCollisions = mapPossibleCollisions.get(pcnode);
                    if (possibleCollisions == null) {
                        possibleCollisions = new ArrayList<>();
                        mapPossibleCollisions.put(pcnode, possibleCollisions);
                    }
                    possibleCollisions.add(cont);
                    bAtLeastOnePossibleCollision = true;
                }
            }

            return bAtLeastOnePossibleCollision;
        };

        // The walk is limited to the granularity depth range of the octree's project.
        RvDepthLevelRange depthLevelRange = getGranularity(octree.getProject());

        // Requires the octree to have a root; getRoot() is called without checking.
        octree.getRoot().walkDescendants(predicate, depthLevelRange.getIRange());

        return mapPossibleCollisions;
    }

    /**
     * Values in (0, 1] count as a collision: 0.5 and 1 do, while 0 and 1.5 do not.
     */
    public boolean flagCollided(float flag) {
        if (flag > 0f && flag <= 1f) {
            return true;
        }
        return false;
    }

    /**
     * Starts one asynchronous flag update for each node that may collide and blocks until all have
     * finished. Returns false when no node qualifies or the wait is interrupted.
     */
    private boolean updateCollisions(RvPointCloudOctree octree) {

        Map<RvPointCloudOctreeNode, List<RegionContainer>> mapNodesTouching = //
                getGranularNodeListIntersectingVolumes(octree);
        // Covers both null (nothing participating) and an empty map (no node near any container).
        if (RvUtil.isNullOrEmpty(mapNodesTouching)) {
            return false;
        }

        String nodesTouchingStr = "";

        // One count per node; every future completes normally, so the latch always reaches zero
        // unless the thread is interrupted.
        final CountDownLatch latch = new CountDownLatch(mapNodesTouching.size());
        for (Map.Entry<RvPointCloudOctreeNode, List<RegionContainer>> entry : mapNodesTouching.entrySet()) {
            final RvPointCloudOctreeNode node = entry.getKey();
            final List<RegionContainer> possiblyCollidingItems = entry.getValue();

            nodesTouchingStr += "\n" + node.getNodeIntegerGlobalId();
            // The futures run on the clash thread and the finalizing pool, while this thread waits
            // on the latch below.
            testInTheFutureOptimized(node, possiblyCollidingItems)
                    .thenAccept(result -> latch.countDown());
        }

        // Blocks until every node's flags are stored, so the caller sees the complete result.
        try {
            latch.await();
            return true;
        } catch (InterruptedException ex) {
            Rvlog.logger.error("updateCollisions failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            // The interrupt is restored so callers further up can still see it.
            Thread.currentThread().interrupt(); // set the interrupted flag again
        }

        return false;
    }

    /**
     * As an owner of node buffers this manager never asks for their data to be kept.
     */
    @Override
    public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> resource) {
        return false;
    }

    /**
     * The panel refresh is left to the point-of-view locator's own collision info update.
     */
    @Override
    protected boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight) {
        return pov.locator().updateCollisionInfo();
    }

    /**
     * Processes the main octree of every project and returns true when at least one octree was
     * handled. The canvasses and items parameters are not used to pick the work.
     */
    @Override
    protected boolean onUpdateCanvasses(Iterable<RvCanvas3D> canvasses, List<RegionContainer> items) {
        // Returns false while a batch toggle is running; finishToggleInListAction re-enables this
        // and refreshes the views once.
        if (!m_allowUpdateCollision) {
            return false;
        }

        RvProjectManager projectManager = RvProjectManager.getCurrent();

        boolean nestedIsMyFlag = false;
        List<RvProject> allProjects = projectManager.getProjects(RvProject.class);
        if (!RvUtil.isNullOrEmpty(allProjects)) {

            // Every project is processed; a project with no main octree adds nothing to the
            // result.
            for (RvProject project : allProjects) {
                if (updateOctreeCollisions(canvasses, project.getMainCampaignOctree())) {
                    if (!nestedIsMyFlag) {
                        nestedIsMyFlag = true;
                    }
                }
            }

        }

        return nestedIsMyFlag;
    }


    /**
     * JAVA3D runs the pass and returns true whatever updateCollisions reports; OCTREE and
     * OCTREEFILE leave the switch, log at debug level and return false.
     */
    private boolean updateOctreeCollisions(Iterable<RvCanvas3D> canvasses, RvPointCloudOctree octree) {
        if (octree == null) {
            return false;
        }

        final MODE mode = getMode();
        switch (mode) {
            case JAVA3D: // simple procedural surfaces
                updateCollisions(octree);
                return true;
            case OCTREE:
                break;
            case OCTREEFILE:
                break;
        }
        Rvlog.logger.debug("Unknown collision mode: " + mode);
        return false;
    }

    /**
     * Reacts only to structure or matrix changes of containers already in the list. The matrix
     * refresh and the full update each run at most once per call, however many items changed.
     */
    @Override
    protected void onUpdateItems(@NotNull List<? extends RegionContainer> items, RvDEItemEvent.Type type) {
        boolean bSetMatrixDirtyOCL = false;
        boolean bUpdateAllItemsNow = false;
        for (RegionContainer item : items) {
            // Items not managed here are ignored.
            if (!isInList(item)) {
                continue;
            }
            switch (type) {
                case STRUCTURE_MODIFIED:
                case MATRIX_MODIFIED:
                    item.setDirty(true);
                    bSetMatrixDirtyOCL = true;
                    bUpdateAllItemsNow = true;
                    break;
            }
        }
        // The OpenCL matrices are marked dirty once, after all affected items are flagged.
        if (bSetMatrixDirtyOCL) {
            setMatrixDirtyOCL();
        }
        if (bUpdateAllItemsNow) {
            updateAllItemsNow();
        }
    }

    @Override
    public String getMetaKey() {
        return "KEY_VOLUME_CLASH";
    }

    @Override
    public String getBrowserType() {
        return "CLASH";
    }

    @Override
    public String getBrowserName() {
        return "Collisions";
    }

    @Override
    public String getBrowserTip() {
        return "Volumes that are activiely performing collision detection with the point cloud.";
    }

    /**
     * Adds an item only if it is in the database and not yet listed; it becomes its own source,
     * and the new container is not an orphan.
     */
    @Override
    public boolean addFromDE(RvDEItem item) {
        if (!isInDatabase(item) || isInList(item)) {
            return false;
        }
        ClashContainer cont = createClashContainer(item, item, false);
        return toggleInList(cont, true); // to add it in m_contList
    }

    /**
     * @return If the clash manager currently contains participating clash volume
     */
    public boolean hasClashVolumes() {
        return !RvUtil.isNullOrEmpty(getParticipatingItemList());
    }

    /**
     * Returns a list of RegionContainers that participates in the clash detection.
     */
    public List<RegionContainer> getParticipatingItemList() {
        // Builds a new list on each call, in m_contList order, keeping only containers that have
        // an OpenCL structure and are marked as participating; createPartitionBuffers depends on
        // this order.
        List<RegionContainer> listParticipating = new ArrayList<>();
        for (RegionContainer cont : m_contList) {
            if (cont.getStructureOCL() != null && cont.isParticipating()) {
                listParticipating.add(cont);
            }
        }
        return listParticipating;
    }

    /**
     * No region structure is created by this manager.
     */
    @Override
    public RvRegionStructure createStructure() {
        return null;
    }

    /**
     * Starts a batch: collision updates are suspended until finishToggleInListAction.
     */
    @Override
    public void startToggleInListAction() {
        m_allowUpdateCollision = false;
    }

    /**
     * Ends a batch: collisions are allowed again and all views are refreshed once.
     */
    @Override
    public void finishToggleInListAction() {
        m_allowUpdateCollision = true;
        updateAllViews();
    }

    /**
     * @return Returns the full set of source elements that are attached to clash elements within
     * the DE
     */
    public List<RvDEElement> getAllSourceElements() {
        // Duplicates are removed with a linear contains check, which is fine for short lists but
        // quadratic in their length.
        List<RvDEElement> list = new ArrayList<>();
        getContList(true).forEach(elem -> {
            if (!list.contains(elem.getElementSource())) {
                list.add(elem.getElementSource());
            }
        });
        return list;
    }


    /**
     * @return List of registered items elements - it is the responsibility of the clients to
     * register the new elements
     */
    public List<ClashDEElement> getClashDEElements() {
        // Returns the registry list itself, so changes made by callers change the registry
        // directly, without a JSON write or an event.
        return m_clashDEELements;
    }

    /**
     * Adds the input clash listener to the registered pool of clash listeners
     *
     * @param listener The new listener to register
     */
    public void addClashListener(@NotNull IRvClashListener listener) {
        // Adds each listener at most once, compared with equals.
        if (!m_clashElementListeners.contains(listener)) {
            m_clashElementListeners.add(listener);
        }
    }

    /**
     * Removes the input clash listener from the list of registered listeners
     *
     * @param listener The listener to remove from the registered pool
     */
    public void removeClashListener(@NotNull IRvClashListener listener) {
        m_clashElementListeners.remove(listener);
    }

    /**
     * Register a new element for clash computation, unless it cannot be used in clash detection
     * or is already registered
     *
     * @param element   The element to register as clashable object
     * @param fireEvent Set to {@see true} if clients are ought to be notified, {@see false}
     *                  otherwise
     */
    public void addClashElement(@NotNull RvDEElement element, boolean fireEvent) {
        // Elements that cannot be used in clash detection are silently refused.
        if (!element.canBeUsedInClashDetection()) {
            return;
        }

        // Matching is by identity, so an equal but different element object is registered again.
        for (ClashDEElement clashElem : m_clashDEELements) {
            if (clashElem.getElement() == element) {
                return;
            }
        }

        final ClashDEElement relatedClashElem = new ClashDEElement(element);
        addClashElement(relatedClashElem, fireEvent);
    }

    /**
     * Register a new element for clash computation
     *
     * @param clashElem The element to register as clashable object
     * @param fireEvent Set to {@see true} if clients are ought to be notified, {@see false}
     *                  otherwise
     */
    public void addClashElement(@NotNull ClashDEElement clashElem, boolean fireEvent) {
        // Unlike the element overload, this one does not check for duplicates.
        m_clashDEELements.add(clashElem);

        // Always refresh registry !!
        writeClashObjectToJsonFile();

        // Containers are only created for participating elements, and only once the active
        // project's main campaign is ready.
        if (clashElem.isbIsParticipating()) {
            RvAcquisitionCampaign mainCampaign = RvSelectionManager.getActiveProject().getMainAcquisitionCampaign();
            mainCampaign.whenReady(todo -> addRelatedContainers(clashElem.getElement()));
        }

        // The event lists just the added element.
        if (fireEvent) {
            RvClashEvent e = new RvClashEvent(false).setConcernedClashElements(Arrays.asList(clashElem));
            m_clashElementListeners.forEach(listener -> listener.clashElementAdded(e));
        }
    }

    /**
     * Creates the {@see RegionContainer} related to the input element and adds them to the PU.
     *
     * @param element The element to add
     * @return {@see true} if the elements success to be added to the PU
     */
    public boolean addRelatedContainers(@NotNull RvDEElement element) {
        // Returns false, without touching the container list, when the element yields no
        // container.
        List<RegionContainer> relatedContainers = createContainers(element);

        if (RvUtil.isNullOrEmpty(relatedContainers)) {
            return false;
        }

        // Adding inside a batch keeps collisions from being recomputed once per container.
        startToggleInListAction();
        addSourceElementContainers(element, relatedContainers);
        finishToggleInListAction();
        return true;
    }

    /**
     * Creates the {@see RegionContainer} related to the input {@see RvDEElement}.
     * This operation does not add the {@see RegionContainer} to the processing unit.
     *
     * @param element The element to create the containers from
     * @return The List of {@see RegionContainer} related to the input element
     */
    private List<RegionContainer> createContainers(@NotNull RvDEElement element) {
        // Builds containers without adding them anywhere. An item gives one container if it can be
        // used in clash detection; a group is split as described below.
        List<RegionContainer> relatedContainers = new ArrayList<>();

        boolean bCreateFusionIfNeeded = true;
        Predicate<RvDEItem> conditionOnItem = RvDEElement::canBeUsedInClashDetection;
        Consumer<RvDEItem> action = candidate -> {
            if (conditionOnItem.test(candidate)) {
                ClashContainer cont = createClashContainer(candidate, candidate, false);
                relatedContainers.add(cont);
            }
        };

        // A single item becomes at most one container and is its own source.
        if (element instanceof RvDEItem) {
            RvDEItem item = (RvDEItem) element;
            action.accept(item);
        } else if (element instanceof RvDEItemGroup) {

            // For performances consideration, groups are treated as "mesh fusion"
            // if applicable and only leave "special geometries" do we create individual
            // RegionContainer
            RvDEItemGroup group = (RvDEItemGroup) element;
            // Example: a group of three meshes plus one other clashable item gives one fused-mesh
            // container for the meshes and one separate container for the other item, both with
            // the group as source.
            if (bCreateFusionIfNeeded) {
                Predicate<RvDEItem> conditionOnFusion = candidate -> conditionOnItem.test(candidate)
                        && (candidate.needOptimisationOCL() || candidate instanceof RvMeshItem);
                // The fusion takes every clashable item that is a mesh or needs OpenCL
                // optimisation, and it may be null when none qualifies.
                final RvMeshItem fusion = RvFunctionPOC.createFusionMesh(group, conditionOnFusion, false, true);
                if (fusion != null) {
                    // The fused container is marked as an orphan, with the group as its source.
                    final ClashContainer cont = createClashContainer(fusion, element, true);
                    relatedContainers.add(cont);
                }

                // Then explore the group for "special case" and add individual regionContainer
                // for the items left out of the fusion
                group.forAllItemsRecursive(child -> {
                    // Exactly the clashable items left out of the fusion predicate get their own
                    // containers, so no item is covered twice.
                    if (conditionOnItem.test(child) //
                            && !(child.needOptimisationOCL()) && !(child instanceof RvMeshItem)) {
                        final ClashContainer contSphere = createClashContainer(child, element, false);
                        relatedContainers.add(contSphere);
                    }
                });
            } else {
                group.forAllItemsRecursive(action);
            }
        }
        return relatedContainers;
    }

    /**
     * Single place where "ClashContainer" instances are created; one shall always use this
     * method when one needs a "ClashContainer"
     *
     * @param item          Computed Item
     * @param elementSource A source element, either the item itself or a parent group
     * @param isOrphan      For elements with no source elements
     * @return The new clash container
     */
    public ClashContainer createClashContainer(RvDEItem item, RvDEElement elementSource,
                                               boolean isOrphan) {
        // Every container takes its project from the item, not from the source element.
        ClashContainer cont = new ClashContainer(item, item.getRelatedProject());
        cont.setElementSource(elementSource);
        cont.setOrphan(isOrphan);
        return cont;
    }

    /**
     * Remove elements from the persistence object and forces a refresh on the underwood
     * Position Unit. Broadcast changes in model.
     *
     * @param element   The element to remove
     * @param fireEvent Set to {@see true} if listeners are to be notified
     */
    public void removeClashElement(@NotNull RvDEElement element, boolean fireEvent) {
        // Lookup is by identity, and an element that is not registered is ignored.
        ClashDEElement relatedClashElem = null;
        for (ClashDEElement clashElem : m_clashDEELements) {
            if (clashElem.getElement() == element) {
                relatedClashElem = clashElem;
                break;
            }
        }

        if (relatedClashElem == null) {
            return;
        }

        // The registry entry is removed before its containers, and the JSON file is written only
        // after both.
        m_clashDEELements.remove(relatedClashElem);

        // Removing inside a batch refreshes the views only once.
        startToggleInListAction();
        removeRelatedContainers(element);
        finishToggleInListAction();

        writeClashObjectToJsonFile();
        if (fireEvent) {
            RvClashEvent e = new RvClashEvent(false).setConcernedClashElements(Arrays.asList(relatedClashElem));
            m_clashElementListeners.forEach(listener -> listener.clashElementRemoved(e));
        }
    }

    /**
     * Checks if the provided element is registered as clash element
     *
     * @param element The element to check the status of
     * @return {@see true} if the element is listed as clash element {@see false} otherwise
     */
    public boolean isElementInList(RvDEElement element) {
        // Uses the same identity lookup as getRegisteredClashElement.
        if (getRegisteredClashElement(element) != null) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves the related {@see ClashDEElement} form the inputted {@see RvDEElement}
     *
     * @param element The element to retrieve the with respect to
     * @return Either the corresponding ClashDEElement or {@see null} if not existent
     */
    public ClashDEElement getRegisteredClashElement(@NotNull RvDEElement element) {
        for (ClashDEElement clashElem : m_clashDEELements) {
            if (clashElem.getElement() == element) {
                return clashElem;
            }
        }
        return null;
    }

    /**
     * Checks if the provided element belongs to a parent group that is registered as clash group
     *
     * @param element     The element to check the status of
     * @param includingMe If self should be queried
     * @return {@see true} if the element is listed as clash element {@see false} otherwise
     */
    public boolean belongsToRegisteredClashElement(@NotNull RvDEElement element,
                                                   boolean includingMe) {
        // Checked first so that, with includingMe, a registered element returns at once.
        if (includingMe && isElementInList(element)) {
            return true;
        }

        Predicate<RvDEItemGroup> condition = this::isElementInList;
        // For an item, the search starts at its group, so the item itself only counts through the
        // check above.
        if (element instanceof RvDEItem) {
            RvDEItem item = (RvDEItem) element;
            return item.getGroup().meOrMyAncestorsSatisfyCondition(condition);
        } else if (element instanceof RvDEItemGroup) {
            // For a group, the search starts at the group itself or, without includingMe, at its
            // parent; a parentless group then returns false.
            RvDEItemGroup group = (RvDEItemGroup) element;
            if (!includingMe) {
                group = group.getParent();
            }

            if (group == null) {
                return false;
            }
            return group.meOrMyAncestorsSatisfyCondition(condition);
        }
        return false;
    }

    /**
     * Scans the whole selection subtree under 'group' in the search of registered {@see
     * RvDEElement}
     *
     * @param group The group to get the registered children from
     * @return The List of registered clash elements under the concerned group
     */
    public List<ClashDEElement> getRegisteredChildren(@NotNull RvDEItemGroup group) {
        // Collects the registered items directly in the group, then every group reached by
        // forAllChildrenRecursive along with its items.
        List<ClashDEElement> registeredChildren = new ArrayList<>();

        Consumer<RvDEElement> whatToDoOnAnElement = elem -> {
            ClashDEElement registeredElem = getRegisteredClashElement(elem);
            if (registeredElem != null) {
                registeredChildren.add(registeredElem);
            }
        };

        Consumer<RvDEItem> whatToDoOnAnItem = whatToDoOnAnElement::accept;
        // The group's own items are visited here, since whatToDoOnAGroup only covers the groups
        // that forAllChildrenRecursive visits.
        group.forAllItems(whatToDoOnAnItem);

        Consumer<RvDEItemGroup> whatToDoOnAGroup = grp -> {
            whatToDoOnAnElement.accept(grp);
            grp.forAllItems(whatToDoOnAnItem);
        };

        group.forAllChildrenRecursive(whatToDoOnAGroup);

        return registeredChildren;
    }

    /**
     * Fires appropriate event to listeners regarding clash event
     *
     * @param clashDEElement The clash element whose status start to change
     */
    public void fireEventStatusChanged(ClashDEElement clashDEElement) {
        // Notifies listeners that this single element changed status; the registry itself is not
        // changed.
        RvClashEvent e = new RvClashEvent(false)
                .setConcernedClashElements(Arrays.asList(clashDEElement));
        m_clashElementListeners.forEach(listener -> listener.clashElementStatusChanged(e));
    }

    /***************************************************************************/
    /** OVERRIDEN METHODS                                                     **/
    /***************************************************************************/
    @Override
    public void onEventItem(RvDEItemEvent event) {
        super.onEventItem(event);
        // Deleted items lose their registration, and listeners are notified.
        switch (event.type()) {
            case ITEM_DELETED:
                removeClashElement(event.item(), true);
                break;
        }
    }

    @Override
    public void onEventGroup(RvGroupStructureEvent event) {
        super.onEventGroup(event);

        try {
            // Any exception while handling group removals is logged here and not rethrown to the
            // event source.
            switch (event.type()) {
                case GROUP_REMOVED:
                    // A removed group without a structure node or item group is skipped.
                    RvGroupStructureNode gsnode = event.getGroupStructureNode();
                    if (gsnode == null) {
                        break;
                    }

                    RvDEItemGroup group = gsnode.getItemGroup();
                    if (group == null) {
                        break;
                    }


                    removeClashElement(group, true);
                    break;
                case GROUPS_REMOVED:
                    List<RvDEItemGroup> groups = event.getConcernedGroups();
                    List<RvDEItem> items = event.getConcernedItems();

                    // Theoritically faster lookup
                    Set<RvDEElement> allTheseElems = new HashSet<>();
                    // A hash set makes each registry lookup constant time instead of a scan of
                    // both lists.
                    if (!RvUtil.isNullOrEmpty(groups)) {
                        allTheseElems.addAll(groups);
                    }

                    if (!RvUtil.isNullOrEmpty(items)) {
                        allTheseElems.addAll(items);
                    }

                    // Matches are collected first so the registry is not changed while it is being
                    // iterated.
                    List<ClashDEElement> concernedClashElems = new ArrayList<>();
                    for (ClashDEElement clashElem : m_clashDEELements) {
                        if (allTheseElems.contains(clashElem.getElement())) {
                            concernedClashElems.add(clashElem);
                        }
                    }

                    if (RvUtil.isNullOrEmpty(concernedClashElems)) {
                        break;
                    }

                    // Removed without single events; one combined event follows, although each
                    // removeClashElement call already rewrites the JSON file.
                    for (ClashDEElement clashElem : concernedClashElems) {
                        removeClashElement(clashElem.getElement(), false);
                    }

                    // Listeners receive one event that names every removed element.
                    RvClashEvent e = new RvClashEvent(false)
                            .setConcernedClashElements(concernedClashElems);
                    m_clashElementListeners.forEach(listener -> listener.clashElementRemoved(e));

                    // Always refresh registry !!
                    getInstance().writeClashObjectToJsonFile();

                    break;
            }
        } catch (Exception e) {
            Rvlog.logger.error("error in onEventGroup");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Utility method to facilitate external client code and always keep the json file synchronized
     * with the program state
     */
    public void writeClashObjectToJsonFile() {
        // The file lives in the active project's DE directory under a fixed name, so switching the
        // active project changes which file is written.
        final File clashableObjects = Paths.get(RvSelectionManager.getActiveProject().getDE().DEDirectory(), "ClashableElements.json").toFile();

        // The single property turns on pretty printing in the javax.json generator used for the
        // write.
        Map<String, Object> properties = new HashMap<>(1);
        properties.put("javax.json.stream.JsonGenerator.prettyPrinting", true);

        RvUtilParsing.writeJsonToFile(properties, clashableObjects);
    }

    /***************************************************************************/
    /** INNER CLASSES                                                         **/
    /***************************************************************************/

    public enum MODE {
        /**
         * JAVA3D is the only mode that computes node flags in updateOctreeCollisions; OCTREE
         * changes dirty filtering and history clearing, and OCTREEFILE stops updateItemsNow.
         */
        JAVA3D, OCTREEFILE, OCTREE
    }

}

/*
 * Keeps the 3D canvas in step with each project's model octree by running update jobs on a single
 * named worker thread. updateItemsDisplayed bumps a shared job counter and submits either a job
 * that clears the canvas (when the canvas is inactive) or runJob, which builds a node scorer and
 * calls updateDisplayedItems. That method compares, per project, the items the octree says to show
 * against those already in the scenegraph and removes the stale ones. It then adds the new ones in
 * influence order, checking the job counter before each add so a newer request cancels it. Static
 * fields hold global quality settings, and the render listener reports whether an update is under
 * way.
 */
package algo.octree;

import app.deitem.RvDEItem;
import app.group.RvGroupStructure;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.util.Pair;

import octree.IRvNodeScorer;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvScenegraphLight;
import view.gen.RvScenegraphManagerLight;
import view.threed.RvCanvas3DRenderListener;

/**
 * Task to display item model in the canvas 3D from a octree
 */
public class RvModel3DOctreeTask implements RvCanvas3DRenderListener
{
    /**
     * Outcomes of isInterrupted: the thread was interrupted, a newer job id superseded this one,
     * or the job may continue.
     */
    public enum JobStatus{JOB_INTERRUPTED, JOB_CANCELLED, JOB_ALIVE};


    /** pixel dimension inflation at 1 m, given to the node scorer */
    private static double inflatePixelDimensionAt1m = 1.0;

    /** Multiplying factor for tangent evaluation, clamped between 0 and 1 */
    protected static double s_tanQualityFactor = 0.5;
    /** Is the degraded mode enabled */
    protected static boolean s_degradedMode = true;

    public static boolean getDegradeMode() {
        return s_degradedMode;
    }

    public static void setDegradeMode(boolean val) {
        s_degradedMode = val;
    }


    /** max number of items to add per project in one job; beyond it the update is restarted */
    public static int nbItemsToProcessMaxAtTheSameTime = 200;

    public static int nbItemsPerAquireRelease = 50;

    // =======================================================================================================
    // Model
    // =======================================================================================================

    @NotNull
    final private RvCanvas3D m_canvas;

    /**
     * Registers this task as a render listener on the canvas as soon as it is built, so the canvas
     * can query onRenderPhase.
     */
    public RvModel3DOctreeTask(@NotNull RvCanvas3D canvas3d, RvModel3DOctree.RvModel3DOctreeTriangleInfo pointInfo)
    {
        m_canvas = canvas3d;
        m_pointInfo = pointInfo;
        m_canvas.addRenderListener(this);
    }

    // =======================================================================================================
    // logging
    // =======================================================================================================

    /** unique identifier factory */
    private static final AtomicInteger s_iDProvider = new AtomicInteger(0);

    private static final boolean LOG_PERF = false;

    /** this instance unique id */
    private int m_id = s_iDProvider.incrementAndGet();

    // =======================================================================================================
    // protected members
    // =======================================================================================================

    /** the single thread running the display update jobs */
    final ExecutorService m_updater = Executors.newFixedThreadPool(1, r -> new Thread(r, new StringBuilder().append("ModelOctree#").append(m_id).append(" updater thread").toString()));

    private RvModel3DOctree.RvModel3DOctreeTriangleInfo m_pointInfo;

    public RvModel3DOctree.RvModel3DOctreeTriangleInfo getPointInfo() {
        return m_pointInfo;
    }

    // =======================================================================================================
    // updater
    // =======================================================================================================

    /** relaunch the update of displayed items */
    public synchronized void updateItemsDisplayed() {
        // An inactive canvas gets a job that only undisplays everything, so a hidden canvas holds
        // no items.
        boolean isShown = m_canvas.isActive();
        // Incrementing the id before submitting means the running job sees a different id at its
        // next checkForInterruptions and stops with CancellationException.
        long nextJobId = m_currentJobID.incrementAndGet();
        Future previousJob = m_currentJob;
        Runnable job;
        if(!isShown) {
            final long fNextJobId = nextJobId;
            job = () -> empty(fNextJobId);
        }
        else {
            job = () -> runJob(nextJobId, m_pointInfo);
        }
        // With a single worker thread, jobs run one after another; the new job starts only once
        // the previous one returns.
        m_currentJob = m_updater.submit(job);
        if (previousJob != null) {
            // cancel(false) does not interrupt a running job; it only keeps a still-queued one
            // from starting, while a running one is stopped by the id check instead.
            previousJob.cancel(false);
        }
    }

    public static double getTanQualityFactor() {
        return s_tanQualityFactor;
    }

    /**
     * Best quality unless degraded mode is on and apply-quality is off.
     */
    static boolean isBestQuality() {
        if (!s_degradedMode || isApplyQuality()) {
            return true;
        }
        return false;
    }

    public static double setTanQualityFactor(double value) {
        // Clamped to [0,1]; for example, 1.7 is stored and returned as 1.0.
        s_tanQualityFactor = RvUtil.clamp(value, 0, 1);
        return s_tanQualityFactor;
    }

    private static boolean s_doApplyQuality = true;

    public static boolean isApplyQuality(){
        return s_doApplyQuality;
    }

    public static void setApplyQuality(boolean doApplyQuality){
        s_doApplyQuality = doApplyQuality;
    }

    /** job run when the canvas is not active: undisplays all items */
    private int empty(long jobID) {
        m_canvas.undisplayAllItems();
        return 0;
    }

    /** the update job, run in updater thread. */

    private void runJob(long myJobId, RvModel3DOctree.RvModel3DOctreeTriangleInfo octreePointInfo) {
        long startTime = System.nanoTime();

        try {
            // A fresh scorer is built for each job from the canvas, using the default scoring
            // method and the 1 m inflation.
            IRvNodeScorer baseScorer = IRvNodeScorer.fromCanvas(null, m_canvas, null, inflatePixelDimensionAt1m, IRvNodeScorer.ScoringMethod.DEFAULT);
            updateDisplayedItems(myJobId, octreePointInfo, startTime, baseScorer);
        }
        catch (CancellationException | InterruptedException ee) {
            if(ee instanceof  InterruptedException)
                Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            // Any other failure is logged and ends only this job; the worker thread goes on to
            // later jobs.
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    public void checkForInterruptions(Long jobID) throws InterruptedException {
        JobStatus status = isInterrupted(jobID);
        if (status == JobStatus.JOB_INTERRUPTED)
            throw new InterruptedException();
        else if(status == JobStatus.JOB_CANCELLED)
            throw new CancellationException();
    }

    public JobStatus isInterrupted(Long jobID) {
        // Thread.interrupted clears the flag as it reads it, so a second call returns false unless
        // the thread is interrupted again.
        if(Thread.interrupted()) {
            return JobStatus.JOB_INTERRUPTED;
        }
        else if(m_currentJobID.get() != jobID) {
            return JobStatus.JOB_CANCELLED;
        }
        return JobStatus.JOB_ALIVE;
    }

    /** single update job is allowed */
    Future m_currentJob = null;

    /** temporary updating octree job Id */
    AtomicLong m_currentJobID = new AtomicLong(0);

    /**
     * Raised for the span of updateDisplayedItems and read by onRenderPhase.
     */
    private boolean m_hasWorkToDo = false;

    /**
     * Update displayed items with certain nb of items to process.
     * Warning : will be checked on interruption
     *
     * @param jobID the id to check for interruptions
     * @param octreePointInfo receives the number of displayed triangles, may be null
     * @param startTime start time of the job, in nanoseconds
     * @param baseScorer node scorer built from the canvas
     * @return the number of displayed triangles
     * @throws InterruptedException if the updater thread is interrupted
     */
    public int updateDisplayedItems(long jobID, RvModel3DOctree.RvModel3DOctreeTriangleInfo octreePointInfo, long startTime, IRvNodeScorer baseScorer) throws InterruptedException {

        m_hasWorkToDo = true;

        boolean bRestart = false;
        int nbDisplayedTriangles = 0;

        RvProjectManager projectManager = RvProjectManager.getCurrent();
        RvScenegraphManagerLight sceneGraphManager = m_canvas.getSceneGraphManager();

        // evaluate dynamic bbs once for all
        sceneGraphManager.updateSelectionBBs();

        // for all projects, find removed items and added items
        // reset current nb of triangles to be displayed
        if(octreePointInfo != null)
            octreePointInfo.setNbDisplayTriangles(0);

        // Projects lacking a scenegraph, group structure or octree are skipped, and triangle
        // counts accumulate across all remaining projects.
        for(IRvProject project : projectManager.getProjects()){
            RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
            if(scenegraph == null)
                continue;
            RvGroupStructure groupStructure = project.getGroupStructure();
            if(groupStructure == null)
                continue;
            RvModel3DOctree modelOctree = groupStructure.getModel3DOctree();
            if(modelOctree == null)
                continue;

            scenegraph.rootBranchGroupSanityCheck();

            Pair<Set<RvDEItem>, Set<RvDEItem>[]> displayInfo = null;
            try {
                // If the octree query throws, displayInfo stays null and every item this project
                // currently shows is treated as stale below.
                displayInfo = modelOctree.getModelsToDisplayAsInfluenceSet(m_canvas.panel());
            } catch (Exception e) {
                Rvlog.logger.error("error in updateDisplayedItems");
                Rvlog.logger.error(Rvlog.toString(e));
            }

            Set<RvDEItem> modelsToDisplayThisProject = displayInfo != null ? displayInfo.getKey() : null;
            Set<RvDEItem>[] modelsToDisplayPerInfluence = displayInfo != null ? displayInfo.getValue() : null;

            Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> currentlyDisplayedBranchGroupsThisProject =  scenegraph.getCurrentlyDisplayedItemStaticBranchGroups();
            int nbCurrentlyDisplayed = currentlyDisplayedBranchGroupsThisProject != null ? currentlyDisplayedBranchGroupsThisProject.size() :0;
            List<Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> elemsToRemoveThisProject = new ArrayList<>(nbCurrentlyDisplayed);
            Set<RvDEItem> modelsToAddThisProject = new HashSet<>();

            // find removed items from this project
            if(!RvUtil.isNullOrEmpty(currentlyDisplayedBranchGroupsThisProject)) {
                for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : currentlyDisplayedBranchGroupsThisProject.entrySet()) {
                    RvDEItem.RvDEItemBranchGroup bgItem = entry.getValue();
                    RvDEItem item = (RvDEItem) bgItem.getUserData();
                    if (modelsToDisplayThisProject == null || !modelsToDisplayThisProject.contains(item))
                        elemsToRemoveThisProject.add(new Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>(item, bgItem));
                    // The count first includes every currently shown item, including those about
                    // to be removed; their triangles are subtracted after removal.
                    nbDisplayedTriangles += item.nbTriangles3DInShape();
                    if(octreePointInfo != null)
                        octreePointInfo.setNbDisplayTriangles(nbDisplayedTriangles);
                }
            }

            // find added items from this project
            if (modelsToDisplayThisProject != null) {
                for (RvDEItem item : modelsToDisplayThisProject) {
                    if (currentlyDisplayedBranchGroupsThisProject == null || currentlyDisplayedBranchGroupsThisProject.get(item) == null)
                        modelsToAddThisProject.add(item);
                    // Once more than nbItemsToProcessMaxAtTheSameTime new items are collected (201
                    // with the default of 200), the scan stops and a restart is flagged. The
                    // remaining items are picked up by the follow-up job.
                    if (modelsToAddThisProject.size() > nbItemsToProcessMaxAtTheSameTime) {
                        bRestart = true;
                        break;
                    }
                }
            }

            // Stale items are removed before any new ones are added, and the call reports the
            // triangles it took away.
            int nbTrianglesRemoved = scenegraph.removeDisplayedItemsImmediateLight(elemsToRemoveThisProject, /*bForceDetach*/ false);
            nbDisplayedTriangles -= nbTrianglesRemoved;
            if(octreePointInfo != null)
                octreePointInfo.setNbDisplayTriangles(nbDisplayedTriangles);

            System.currentTimeMillis();
            // for all items in nodes
            if(modelsToDisplayPerInfluence != null) {
                // Slot 0 holds the items largest on screen, so walking the array in order adds the
                // most visible items first; null or empty slots are skipped.
                for (Set<RvDEItem> itemsToDisplay : modelsToDisplayPerInfluence) {
                    if (RvUtil.isNullOrEmpty(itemsToDisplay))
                        continue;

                    for (RvDEItem item : itemsToDisplay) {
                        // Only items found to be new in the scan above are added, which also keeps
                        // to the cap on additions.
                        if (!modelsToAddThisProject.contains(item))
                            continue;


                        // Checked before each add, so a superseded job stops between items and
                        // leaves those already added in place.
                        checkForInterruptions(jobID);
                        // addItemImmediateLight takes and returns the running triangle count.
                        nbDisplayedTriangles = scenegraph.addItemImmediateLight(item, nbDisplayedTriangles, false);
                        if (octreePointInfo != null)
                            octreePointInfo.setNbDisplayTriangles(nbDisplayedTriangles);
                    }
                }
            }

            scenegraph.identifyAndDetachRepDuplicates();
        }

        // The restart submits a new job, which bumps the id. This job is past its last check, so
        // it finishes normally and the new job runs after it.
        if(bRestart)
            updateItemsDisplayed();

        m_hasWorkToDo = false;

        return nbDisplayedTriangles;
    }

    /** Returns whether update work is pending, except in the pre-render phase */
    @Override
    public boolean onRenderPhase(Phases phase) {
        // Reports pending work for every phase except PRE_RENDER, which always gets false.
        if(phase != Phases.PRE_RENDER)
            return m_hasWorkToDo;
        else
            return false;
    }

}

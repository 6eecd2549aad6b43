package octree;

import algo.IRvRegion.IntersectState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.IntRange;
import util.logging.Rvlog;
import util.pointcloud.RvPointCloudBranchGroup;

import view.gen.RvCanvas3D;
import view.threed.RvCanvas3DRenderListener;

/**
 * Task displaying the point cloud octrees of some contexts in a canvas: on each update, the nodes
 * of every context are scored from the view, the best ones are displayed within the point budget
 * of the canvas, and the others are undisplayed. The updates run one after another in a thread of
 * their own; a new update cancels the pending one.
 */
public class OctreeTask implements RvCanvas3DRenderListener {

	/** A node with its score, the clipping state it was scored with and its context. */
	public static class ScoredNode implements Comparable<ScoredNode> {
		public final RvOctreeNode node;
		public double score;
		private IntersectState m_stateClipping = IntersectState.INCLUDED;
		private RvOctreeContext m_context;

		public ScoredNode(RvOctreeNode node, double score) {
			this.node = node;
			this.score = score;
		}

		public IntersectState getStateClipping() { return m_stateClipping; }

		public void setStateClipping(IntersectState stateClipping) { m_stateClipping = stateClipping; }

		public RvOctreeContext getContext() { return m_context; }

		public void setContext(RvOctreeContext context) { m_context = context; }

		/** the best score first */
		@Override
		public int compareTo(ScoredNode other) { return Double.compare(other.score, score); }

		@Override
		public String toString() { return node + " : " + score; }
	}

	/**
	 * Inserts scn at its place in the list sorted best first, and drops the worst beyond max.
	 */
	public static void addSorted(@Nullable List<ScoredNode> list, ScoredNode scn, int max) {
		if (list == null || scn == null) return;
		synchronized (list) {
			int i = Collections.binarySearch(list, scn);
			list.add(i < 0 ? -i - 1 : i, scn);
			while (max > 0 && list.size() > max) list.remove(list.size() - 1);
		}
	}

	/** most nodes scored per context and update */
	public static int nbNodesMaxPerUpdate = 20_000;

	/** whether the quality asked by the preferences is applied (otherwise degraded while moving) */
	private static boolean s_doApplyQuality = true;

	private static final AtomicInteger s_iDProvider = new AtomicInteger(0);

	@NotNull
	private final RvCanvas3D m_canvas;
	private final RvPointCloudOctree.OctreePointInfo m_pointInfo;
	private final List<RvOctreeContext> m_contexts = new CopyOnWriteArrayList<>();
	/** the nodes displayed by this task, per context */
	private final Map<RvOctreeContext, Set<RvPointCloudOctreeNode>> m_displayed = new ConcurrentHashMap<>();
	private final int m_id = s_iDProvider.incrementAndGet();
	private final ExecutorService m_updater = Executors.newFixedThreadPool(1,
			r -> new Thread(r, "Octree#" + m_id + " updater thread"));
	private final AtomicLong m_currentJobID = new AtomicLong(0);
	private Future<?> m_currentJob = null;
	private volatile boolean m_hasWorkToDo = false;
	private volatile int m_limitDepth = Integer.MAX_VALUE;
	private volatile boolean m_showNormals = false;
	private volatile float m_clashAmplitude = 0f;

	public OctreeTask(@Nullable List<RvOctreeContext> contexts, @NotNull RvCanvas3D canvas, RvPointCloudOctree.OctreePointInfo pointInfo) {
		m_canvas = canvas;
		m_pointInfo = pointInfo;
		if (contexts != null) contexts.stream().filter(c -> c != null).forEach(m_contexts::add);
		m_canvas.addRenderListener(this);
		updateOctreeNodesDisplayed();
	}

	public static boolean isApplyQuality() { return s_doApplyQuality; }

	public void setApplyQuality(boolean doApplyQuality) { s_doApplyQuality = doApplyQuality; }

	public void setLimitDepth(int limit) {
		m_limitDepth = limit < 0 ? Integer.MAX_VALUE : limit;
		updateOctreeNodesDisplayed();
	}

	public void toggleShowNormals() {
		m_showNormals = !m_showNormals;
		forAllDisplayedBranchGroups(bg -> bg.setHasNormals(m_showNormals));
	}

	public void updatePointSizeRatio(double pointSizeRatio) {
		if (m_pointInfo != null) m_pointInfo.setPointSizeRatio(pointSizeRatio);
		forAllDisplayedBranchGroups(bg -> bg.setPointSizeRatio(pointSizeRatio));
	}

	/** @return true when some displayed node has clashes that now blink with the amplitude */
	public boolean makeClashesBlink(float clashAmplitude) {
		m_clashAmplitude = clashAmplitude;
		boolean[] bSome = { false };
		forAllDisplayedNodes((context, node) -> {
			if (!node.hasClashes()) return;
			RvPointCloudBranchGroup bg = node.getCurrentBranchGroupInCanvas(context, m_canvas);
			if (bg != null) {
				bg.setClashAmplitude(clashAmplitude);
				bSome[0] = true;
			}
		});
		return bSome[0];
	}

	public void addOctreeContexts(List<RvOctreeContext> contexts, boolean bUpdate) {
		if (contexts != null) contexts.stream().filter(c -> c != null && !m_contexts.contains(c)).forEach(m_contexts::add);
		if (bUpdate) updateOctreeNodesDisplayed();
	}

	public void removeOctreeContexts(List<RvOctreeContext> contexts, boolean bUpdate) {
		if (contexts == null || m_updater.isShutdown()) return;
		m_contexts.removeAll(contexts);
		m_updater.submit(() -> contexts.forEach(this::undisplayContext));
		if (bUpdate) updateOctreeNodesDisplayed();
	}

	/** stops the updates and undisplays every node of the task */
	public void kill() {
		m_currentJobID.incrementAndGet();
		List<RvOctreeContext> contexts = new ArrayList<>(m_displayed.keySet());
		m_updater.submit(() -> contexts.forEach(this::undisplayContext));
		m_updater.shutdown();
		m_contexts.clear();
	}

	public void updateOctreeNodesDisplayed() {
		updateOctreeNodesDisplayed(m_canvas.isActive());
	}

	/** relaunches the update of the displayed nodes; on a hidden canvas every node is undisplayed */
	public synchronized void updateOctreeNodesDisplayed(boolean isShown) {
		if (m_updater.isShutdown()) return;
		final long jobID = m_currentJobID.incrementAndGet();
		Future<?> previousJob = m_currentJob;
		m_currentJob = m_updater.submit(() -> runJob(jobID, isShown));
		if (previousJob != null) previousJob.cancel(false);
	}

	private void runJob(long jobID, boolean isShown) {
		m_hasWorkToDo = true;
		try {
			if (!isShown) {
				new ArrayList<>(m_displayed.keySet()).forEach(this::undisplayContext);
				if (m_pointInfo != null) m_pointInfo.setNbDisplayPoints(0);
			} else
				updateDisplayedNodes(jobID);
		} catch (CancellationException | InterruptedException e) {
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		} finally {
			m_hasWorkToDo = false;
		}
	}

	private void checkForInterruptions(long jobID) throws InterruptedException {
		if (Thread.interrupted()) throw new InterruptedException();
		if (m_currentJobID.get() != jobID) throw new CancellationException();
	}

	/**
	 * Scores the nodes of all contexts, keeps the best within the point budget, undisplays the
	 * others, then displays the kept ones best first.
	 */
	private void updateDisplayedNodes(long jobID) throws InterruptedException {
		IRvNodeScorer scorer = IRvNodeScorer.fromCanvas(null, m_canvas, null, 1.0, IRvNodeScorer.ScoringMethod.DEFAULT);
		scorer.setDegraded(!s_doApplyQuality);
		IntRange depthRange = new IntRange(0, m_limitDepth);
		List<ScoredNode> sorted = new ArrayList<>();
		for (RvOctreeContext context : m_contexts) {
			if (context.isValid()) context.doNodeScoring(m_canvas, scorer, RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, depthRange, sorted, nbNodesMaxPerUpdate, -1L);
			checkForInterruptions(jobID);
		}
		Collections.sort(sorted);

		long maxPoints = m_pointInfo != null ? m_pointInfo.getMaxDisplayPoints() : Long.MAX_VALUE;
		long budget = 0;
		Map<RvOctreeContext, Set<RvPointCloudOctreeNode>> wanted = new HashMap<>();
		List<ScoredNode> kept = new ArrayList<>();
		for (ScoredNode scn : sorted) {
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) scn.node;
			if (budget + node.getNbEigenPoints() > maxPoints) continue;
			budget += node.getNbEigenPoints();
			wanted.computeIfAbsent(scn.getContext(), c -> new HashSet<>()).add(node);
			kept.add(scn);
		}

		// undisplay what is no longer wanted, contexts removed included
		for (Map.Entry<RvOctreeContext, Set<RvPointCloudOctreeNode>> entry : new ArrayList<>(m_displayed.entrySet())) {
			Set<RvPointCloudOctreeNode> keep = wanted.getOrDefault(entry.getKey(), Collections.emptySet());
			for (RvPointCloudOctreeNode node : new ArrayList<>(entry.getValue())) {
				if (keep.contains(node)) continue;
				node.undisplayPointCloud(entry.getKey(), m_canvas);
				entry.getValue().remove(node);
			}
		}

		long nbDisplayed = 0;
		for (ScoredNode scn : kept) {
			checkForInterruptions(jobID);
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) scn.node;
			RvOctreeContext context = scn.getContext();
			if (node.updateBranchGroup(context, m_canvas, m_pointInfo, context.getStateIncrement(), scn.getStateClipping(), m_showNormals, 0)) {
				m_displayed.computeIfAbsent(context, c -> ConcurrentHashMap.newKeySet()).add(node);
				// the points drawn: those of its geometry, which an isolation cuts down
				RvPointCloudBranchGroup bg = node.getCurrentBranchGroupInCanvas(context, m_canvas);
				nbDisplayed += bg != null ? bg.nbPointsInShape() : 0;
			} else {
				Set<RvPointCloudOctreeNode> set = m_displayed.get(context);
				if (set != null) set.remove(node);
			}
			if (m_pointInfo != null) m_pointInfo.setNbDisplayPoints(nbDisplayed);
		}
		if (m_clashAmplitude != 0f) makeClashesBlink(m_clashAmplitude);
	}

	private void undisplayContext(RvOctreeContext context) {
		Set<RvPointCloudOctreeNode> nodes = m_displayed.remove(context);
		if (nodes != null) nodes.forEach(node -> node.undisplayPointCloud(context, m_canvas));
	}

	private void forAllDisplayedNodes(java.util.function.BiConsumer<RvOctreeContext, RvPointCloudOctreeNode> whatToDo) {
		for (Map.Entry<RvOctreeContext, Set<RvPointCloudOctreeNode>> entry : new ArrayList<>(m_displayed.entrySet()))
			for (RvPointCloudOctreeNode node : new ArrayList<>(entry.getValue())) whatToDo.accept(entry.getKey(), node);
	}

	private void forAllDisplayedBranchGroups(java.util.function.Consumer<RvPointCloudBranchGroup> whatToDo) {
		forAllDisplayedNodes((context, node) -> {
			RvPointCloudBranchGroup bg = node.getCurrentBranchGroupInCanvas(context, m_canvas);
			if (bg != null) whatToDo.accept(bg);
		});
	}

	/** pending work is reported in every phase except the pre-render one */
	@Override
	public boolean onRenderPhase(Phases phase) {
		return phase != Phases.PRE_RENDER && m_hasWorkToDo;
	}
}

/*
 * Decides which octree nodes a frustum view keeps and how much each is worth, ranking them by
 * apparent size from the frustum's eye. Forced nodes, those shallower than the minimum depth or
 * accepted by the callback, always pass the test and are scored straight from their pixel count
 * rather than through the superclass score. relativeTo makes a copy that shares the frustum, depth
 * and callback but takes a new project and node-to-scorer matrix.
 */
package octree;

import algo.primitives.RvFrustum;

import app.project.RvProject;

import java.util.function.Predicate;

import octree.OctreeTask.ScoredNode;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

/**
 * Scores the nodes inside a frustum by their apparent size from its eye. Nodes above minDepth and
 * the nodes cbForceAccept accepts are always kept.
 */
public class RvFrustumBasedNodeScorer extends RvTanBasedNodeScorer {

	private final RvFrustum m_frustum;
	private final int m_minDepth;
	private final Predicate<RvOctreeNode> m_cbForced;

	public RvFrustumBasedNodeScorer(RvFrustum frustum, @Nullable RvProject project, double pixelDimensionAt1meterDistance, int minDepth,
			Predicate<RvOctreeNode> cbForceAccept, ScoringMethod method) {
		super(frustum.getEye(), project, pixelDimensionAt1meterDistance, method);
		m_frustum = frustum;
		m_minDepth = minDepth;
		m_cbForced = cbForceAccept;
	}

	protected RvFrustumBasedNodeScorer(RvFrustumBasedNodeScorer source, RvProject project, @Nullable Mat4d mtxNodeToScorer) {
		super(source, project, mtxNodeToScorer);
		// The same frustum and callback objects are shared by reference, not duplicated.
		m_frustum = source.m_frustum;
		m_minDepth = source.m_minDepth;
		m_cbForced = source.m_cbForced;
	}

	@Override
	public IRvNodeScorer relativeTo(RvProject project, @Nullable Mat4d mtxNodeToScorer) {
		return new RvFrustumBasedNodeScorer(this, project, mtxNodeToScorer);
	}

	private boolean isForced(RvOctreeNode node) {
		// With minDepth 2, nodes at depth 0 and 1 are forced; a null callback leaves depth as the
		// only rule.
		return node.getDepth() < m_minDepth || (m_cbForced != null && m_cbForced.test(node));
	}

	@Override
	public boolean test(RvOctreeNode node) {
		if (isForced(node)) return true;
		// The center is moved into the scorer's system first, so the bounding sphere and the
		// frustum are compared in the same system.
		Point3d c = centerInScorerSystem(node);
		return m_frustum.intersectsFrustum(c.x, c.y, c.z, node.getNodeBoundingRadius());
	}

	@Override
	public @Nullable ScoredNode score(RvOctreeNode node) {
		if (isForced(node)) return new ScoredNode(node, nbPixels(node));
		return super.score(node);
	}
}

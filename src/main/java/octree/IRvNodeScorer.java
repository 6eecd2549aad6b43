package octree;

import app.project.RvProject;

import java.util.function.Predicate;

import octree.OctreeTask.ScoredNode;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;

/**
 * Scores the nodes of an octree for a point of view: a node that scores null is not worth
 * displaying or projecting, the others are sorted by their score (the bigger, the sooner).
 */
public interface IRvNodeScorer extends Predicate<RvOctreeNode> {

	enum ScoringMethod {
		/** the method of the preferences */
		DEFAULT,
		/** quadratic quality scale of the first versions */
		LEGACY,
		/** the apparent size of the node seen from the eye, in all directions */
		EYE_BASED,
		/** the apparent size of the node in the view frustum */
		FRUSTUM_BASED,
		/** the apparent size of the nodes of a frustum fitted to a box */
		PROJECT_BB_BERNARD;
	}

	/** the scoring of the preferences (never DEFAULT) */
	static ScoringMethod getDefaultScoring() {
		return Holder.s_defaultScoring;
	}

	static void setDefaultScoring(ScoringMethod method) {
		Holder.s_defaultScoring = (method == null || method == ScoringMethod.DEFAULT) ? ScoringMethod.FRUSTUM_BASED : method;
	}

	/**
	 * A scorer of the view of a canvas.
	 * 
	 * @param project the project whose data system the nodes are in, null for the current one
	 * @param cbForceAccept nodes that are kept whatever their score, may be null
	 * @param inflatePixelDimensionAt1m factor on the size of a pixel (bigger: coarser)
	 */
	static IRvNodeScorer fromCanvas(@Nullable RvProject project, RvCanvas3D canvas, @Nullable Predicate<RvOctreeNode> cbForceAccept,
			double inflatePixelDimensionAt1m, ScoringMethod method) {
		RvCanvas3DSupportFields view = new RvCanvas3DSupportFields(canvas, project);
		return new RvTanBasedNodeScorer(view, project, inflatePixelDimensionAt1m, cbForceAccept,
				method == ScoringMethod.DEFAULT ? getDefaultScoring() : method);
	}

	ScoringMethod getScoringMethod();

	/** @return the node and its score, null when the node is not worth it */
	@Nullable ScoredNode score(RvOctreeNode node);

	/** @return true when the node may be seen at all */
	@Override
	boolean test(RvOctreeNode node);

	/**
	 * @param mtxNodeToScorer the matrix from the system of the nodes to the data system of project
	 * @return a copy of this scorer for the nodes of the project
	 */
	IRvNodeScorer relativeTo(RvProject project, @Nullable Mat4d mtxNodeToScorer);

	/** a degraded scorer asks for coarser nodes (while moving) */
	boolean isDegraded();

	void setDegraded(boolean bDegraded);

	/** the default scoring, set from the preferences */
	final class Holder {
		private static ScoringMethod s_defaultScoring = ScoringMethod.FRUSTUM_BASED;

		private Holder() {
		}
	}
}

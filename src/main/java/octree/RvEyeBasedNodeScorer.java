package octree;

import app.project.RvProject;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

/**
 * Scores the nodes seen from an eye in all directions (a panoramic station): only the apparent
 * size of the node counts.
 */
public class RvEyeBasedNodeScorer extends RvTanBasedNodeScorer {

	public RvEyeBasedNodeScorer(Point3d eye, @Nullable RvProject project, double pixelDimensionAt1meterDistance) {
		super(eye, project, pixelDimensionAt1meterDistance, ScoringMethod.EYE_BASED);
	}

	protected RvEyeBasedNodeScorer(RvEyeBasedNodeScorer source, RvProject project, @Nullable Mat4d mtxNodeToScorer) {
		super(source, project, mtxNodeToScorer);
	}

	@Override
	public IRvNodeScorer relativeTo(RvProject project, @Nullable Mat4d mtxNodeToScorer) {
		return new RvEyeBasedNodeScorer(this, project, mtxNodeToScorer);
	}

	/** every node may be seen from an eye that looks everywhere */
	@Override
	public boolean test(RvOctreeNode node) { return true; }
}

package octree;

import algo.IRvRegion.IntersectState;

import org.jogamp.java3d.BranchGroup;

import rv3D.Nullable;

import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvPointCloudGeometry;

import view.gen.RvCanvas3D;

/**
 * What a point cloud node shows in one canvas for one octree context: its points, its box, and
 * the clipping state (and its stamp) they were built for.
 */
public class NodeRepresentation {

	public final RvPointCloudOctreeNode node;
	public final RvCanvas3D canvas;
	public final RvOctreeContext octreeContext;
	@Nullable
	public RvPointCloudGeometry geometry;
	@Nullable
	public final RvPointCloudBranchGroup pointsRep;
	@Nullable
	public final BranchGroup boxRep;
	/** the stamp of the clipping volumes the state was computed with */
	public short m_stateIncrementClipping;
	private IntersectState m_stateClipping;

	public NodeRepresentation(RvPointCloudOctreeNode node, RvCanvas3D canvas, RvOctreeContext octreeContext, @Nullable RvPointCloudGeometry geometry,
			@Nullable RvPointCloudBranchGroup pointsRep, @Nullable BranchGroup boxRep, IntersectState stateClipping, short stateIncrementClipping) {
		this.node = node;
		this.canvas = canvas;
		this.octreeContext = octreeContext;
		this.geometry = geometry;
		this.pointsRep = pointsRep;
		this.boxRep = boxRep;
		m_stateClipping = stateClipping;
		m_stateIncrementClipping = stateIncrementClipping;
	}

	public IntersectState getStateClipping() { return m_stateClipping; }

	public void setStateClipping(IntersectState state) { m_stateClipping = state; }

	public short getIncrementClipping() { return m_stateIncrementClipping; }

	/** true when the representation was built for another clipping state or stamp */
	public boolean isOutOfDate(IntersectState stateNew, short stateIncrementClipping) {
		return stateNew != m_stateClipping || stateIncrementClipping != m_stateIncrementClipping;
	}

	/** attaches the points and the box to the group of the context */
	public void display(RvOctreeContextGroup group) {
		if (group != null) group.displayNode(pointsRep, boxRep);
	}

	/** detaches the points and the box from the group of the context, and frees the points */
	public void detach(RvOctreeContextGroup group) {
		if (group != null) group.detachNode(pointsRep, boxRep);
		else {
			if (pointsRep != null) pointsRep.detach();
			if (boxRep != null) boxRep.detach();
		}
		if (pointsRep != null) pointsRep.release();
	}
}

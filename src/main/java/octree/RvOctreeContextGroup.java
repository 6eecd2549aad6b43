package octree;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;

import util.geom.RvMatrixTransformation;
import util.pointcloud.RvPointCloudBranchGroup;

/**
 * The branch group of an octree context in a canvas: the displayed nodes (points and boxes) under
 * a transform from the data system of the octree to the system of the canvas.
 */
public class RvOctreeContextGroup extends BranchGroup {

	private final TransformGroup m_transformGroup = new TransformGroup();

	public RvOctreeContextGroup() {
		setCapability(ALLOW_DETACH);
		setCapability(ALLOW_CHILDREN_EXTEND);
		setCapability(ALLOW_CHILDREN_WRITE);
		m_transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_transformGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_transformGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_transformGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		addChild(m_transformGroup);
	}

	/**
	 * @param mtxDestToData the matrix from the system of the canvas to the data system of the
	 *            octree, null for identity: the group applies its inverse to the nodes
	 */
	public void setTransformationMatrix(@Nullable Mat4d mtxDestToData) {
		Transform3D t = new Transform3D();
		if (mtxDestToData != null) t.set(RvMatrixTransformation.invert(mtxDestToData));
		m_transformGroup.setTransform(t);
	}

	public void displayNode(@Nullable RvPointCloudBranchGroup pointsRep, @Nullable BranchGroup boxRep) {
		attach(pointsRep);
		attach(boxRep);
	}

	public void detachNode(@Nullable RvPointCloudBranchGroup pointsRep, @Nullable BranchGroup boxRep) {
		if (pointsRep != null) pointsRep.detach();
		if (boxRep != null) boxRep.detach();
	}

	private void attach(@Nullable BranchGroup bg) {
		if (bg == null) return;
		bg.detach();
		m_transformGroup.addChild(bg);
	}
}

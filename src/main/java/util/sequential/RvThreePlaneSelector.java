/*
 * Finds the point where three picked planes meet. Every stage takes a planar line item.
 * compileResult writes each plane as n·x = n·p0, using the unit normal and first vertex from
 * RvSpherePlaneSelector's helpers, both in the first plane's project. It solves the three
 * equations through the inverse matrix and creates a point item there. A near-zero determinant is
 * logged and produces an empty array instead.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;

import org.jogamp.vecmath.Matrix3d;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Three-stage selector: three planes. The result is the point where they meet.
 */
public class RvThreePlaneSelector extends RvSequentialSelector
{
	/** Below this determinant two of the planes are taken as parallel: they meet in no single point. */
	private static final double EPSILON = 1e-9;

	public RvThreePlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	/**
	 * Offers the selector as a toolbar button rather than a menu entry; both routes start the
	 * sequence through startFromSelection.
	 */
	public RvThreePlaneSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"),
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane2"), "cursorSelect"),
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane3"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createPointFromThreePlanes"); }

	@Override
	public String getMenuIcon() { return "icons/toolbar/sequential/Fr-point-three-planes.png"; }

	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		// Unlike the sphere-plane selector, which checks only its second stage, this check applies
		// at every stage, because all three items must be planes.
		if (!((RvLineItem)item).isSurface())
		{
			Rvlog.logger.error("Cannot select lineitem because it is not planar!");
			return false;
		}
		return true;
	}

	@Override
	public Object compileResult()
	{
		RvLineItem itemFirst = (RvLineItem)m_vSelectedItems.get(0);
		RvProject projDest = itemFirst.getRelatedProject();

		// each plane n.x = n.p0: three equations for the point x
		Matrix3d m = new Matrix3d();
		double[] b = new double[3];
		StringBuilder name = new StringBuilder("Intersection");
		for (int i = 0; i < 3; i++)
		{
			RvLineItem itemPlane = (RvLineItem)m_vSelectedItems.get(i);
			Point3d p = RvSpherePlaneSelector.planePoint(itemPlane, projDest);
			Vector3d n = RvSpherePlaneSelector.planeNormal(itemPlane, projDest);
			m.setRow(i, n.x, n.y, n.z);
			b[i] = n.x * p.x + n.y * p.y + n.z * p.z;
			// Produces names such as "Intersection A + B + C": a space before the first name, then
			// " + " before each following one.
			name.append(i == 0 ? " " : " + ").append(itemPlane.getName());
		}
		// Because the rows are unit normals, the determinant is their triple product. It is zero
		// when the normals lie in one plane, as with two parallel planes or three planes sharing
		// one line.
		if (Math.abs(m.determinant()) < EPSILON)
		{
			Rvlog.logger.error("The three planes do not meet in a single point.");
			return new RvPointItem[0];
		}
		m.invert();

		RvPointItem itemPoint = new RvPointItem(RvAppState.getCurrent(), projDest);
		// The solution is the inverse times b. Example: the planes x=1, y=2 and z=3 have normals
		// along the axes, so m is the identity and the point is (1,2,3).
		itemPoint.setCenter_raw(
			(float) (m.m00 * b[0] + m.m01 * b[1] + m.m02 * b[2]),
			(float) (m.m10 * b[0] + m.m11 * b[1] + m.m12 * b[2]),
			(float) (m.m20 * b[0] + m.m21 * b[1] + m.m22 * b[2]), false);
		itemPoint.name(name.toString(), false);
		itemPoint.doneCreating_DUM();
		itemPoint.introduceToDE(itemFirst.getGroup(), itemFirst.siteStructureNodePath());
		return itemPoint;
	}
}

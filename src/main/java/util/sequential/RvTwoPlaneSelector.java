/*
 * Lets the user pick two planar line items one after the other and creates a line where their
 * planes meet. Both stages accept line items, canAddItem keeps only surfaces, and compileResult
 * passes the pair to intersectionPlanePlane. That method brings the second plane's normal, anchor
 * point and bounding box into the first plane's project and computes the unbounded intersection
 * line. It then uses extendWithinBB to clip that line to the combined box, so the result is a
 * two-vertex line added beside the first plane.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;

import properties.PM_Helper;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvTwoPlaneSelector extends RvSequentialSelector {

	public RvTwoPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}
	public RvTwoPlaneSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}

	public RvTwoPlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}

	@Override
	public List<RvSelectionStage> createStages() {
		return RvUtil.listOf(
				new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"),
				new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane2"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createLineFromPlanes"); }

	@Override
	public String getMenuIcon() {
		return "icons/toolbar/sequential/Fr-line-two-planes.png";
	}

	@Override
	public boolean canAddItem(Object item) {
		if (!super.canAddItem(item)) {
			return false;
		}
		//same check as in intersectionPlanePlane(..): both items must be planar
		if (!((RvLineItem) item).isSurface()) {
			return false;
		}
		return true;
	}

	@Override
	public Object compileResult() {
		RvLineItem itemPlane1 = (RvLineItem) m_vSelectedItems.get(0);
		RvLineItem itemPlane2 = (RvLineItem) m_vSelectedItems.get(1);
		RvLineItem itemLine = intersectionPlanePlane(itemPlane1, itemPlane2);
		if (itemLine == null) {
			return new RvLineItem[0];
		}
		// The new line goes into the first plane's group and structure path.
		itemLine.introduceToDE(itemPlane1.getGroup(), itemPlane1.siteStructureNodePath());
		return itemLine;
	}

	/**
	 * @param itemPlane1 - first plane to intersect
	 * @param itemPlane2 - second plane to intersect
	 * @return item of type line if the intersection can be computed, or null otherwise
	 */
	public static RvLineItem intersectionPlanePlane(RvLineItem itemPlane1, RvLineItem itemPlane2) {
		if (itemPlane1.isSurface() && itemPlane2.isSurface()) {
			RvProject projDest = itemPlane1.getRelatedProject();

			Vectors.Vector3d n1 = itemPlane1.getNormal();
			Vectors.Vector3d n2 = itemPlane2.getNormal();
			// The normal and vertex 0 of the second plane are converted from its own project into
			// the first plane's project, so all four plane inputs share one frame.
			n2	= RvProjectManager.getVector(n2, itemPlane2.getRelatedProject(), projDest);

			Points.Point3d p1	= new Points.Point3d(itemPlane1.getCopyCalculatedVertex(0, false));
			Points.Point3d p2	= new Points.Point3d(itemPlane2.getCopyCalculatedVertex(0, false));
			p2 = RvProjectManager.getPoint(p2, itemPlane2.getRelatedProject(), projDest);
			Vectors.Vector3d vL = new Vectors.Vector3d();
			// vL is handed to the plane-plane call and afterwards used as the line's direction,
			// together with the returned point on the line.
			Points.Point3d ptOnLine = RvUtilGeom.intersectionPlanePlane(p1, n1, p2, n2, vL);

			// Each box is in its own item's raw frame. Only the second box is transformed into
			// projDest before both are merged into one box that bounds the clipped line.
			RvBoundingBox bb1 = itemPlane1.getBoundingBox(); // raw
			RvBoundingBox bb2 = itemPlane2.getBoundingBox(); // raw
			bb2	= bb2.getTransformedBoundingBox(RvProjectManager.getTransitionMatrix(itemPlane2.getRelatedProject(), projDest));
			RvBoundingBox bbBoth = new RvBoundingBox(bb1);
			bbBoth.add(bb2);

			PM_Helper.PropertyList<Points.Point3f> list = extendWithinBB(vL, ptOnLine, bbBoth);
			// A null from extendWithinBB, returned when the extent could not be found, ends here
			// and no line is created.
			if (RvUtil.isNullOrEmpty(list)) {
				return null;
			}
			RvLineItem itemLine = new RvLineItem(RvAppState.getCurrent(), projDest);
			itemLine.setValue(RvLineItem.LineProperty.VERTEX_TABLE, list, true);
			itemLine.name("Intersection " + itemPlane1.getName() + " + " + itemPlane2.getName(), false);
			itemLine.doneCreating_DUM();

			return itemLine;
		} else {
			Rvlog.logger.error("Both lines items must be planar!");
			return null;
		}
	}
	private static PM_Helper.PropertyList<Points.Point3f> extendWithinBB(Vectors.Vector3d vL, Points.Point3d ptOnLine, RvBoundingBox bb) {
		// make cartesian system
		RvCartesianSystem cartesian	= new RvCartesianSystem();
		// The local frame's origin is the point on the line and its vertical axis is the line
		// direction, so a point's local z is its position along the line.
		cartesian.setOrigin(ptOnLine);
		cartesian.setVerticalAxis(vL, false);

		double zmin = Double.POSITIVE_INFINITY;
		double zmax = Double.NEGATIVE_INFINITY;

		// project the 8 corners of the box onto the line axis
		for (int i = 0; i < 8; i++) {
			Points.Point3d cornerInCartesian = cartesian.globalToLocal(bb.corner(i, false));
			if (cornerInCartesian.z < zmin) {
				zmin = cornerInCartesian.z;
			}
			if (cornerInCartesian.z > zmax) {
				zmax = cornerInCartesian.z;
			}
		}
		// A bound still at its starting value means no corner gave a usable z, as when every
		// projected z is NaN.
		if (zmin == Double.POSITIVE_INFINITY || zmax == Double.NEGATIVE_INFINITY) {
			Rvlog.logger.error("Unable to determine extent of BB.");
			return null;
		}
		// The endpoints are the extreme corner projections placed back on the line. Local z values
		// of -3 and 5 give points (0, 0, -3) and (0, 0, 5) in the local frame, which are then
		// converted to global float coordinates.
		Points.Point3f pt1	= cartesian.localToGlobal(0.0F, 0.0F, (float) zmin);
		Points.Point3f pt2	= cartesian.localToGlobal(0.0F, 0.0F, (float) zmax);
		PM_Helper.PropertyList<Points.Point3f> list = new PM_Helper.PropertyList<>();
		list.add(pt1);
		list.add(pt2);
		return list;
	}
}

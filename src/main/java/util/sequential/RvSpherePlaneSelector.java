package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvSphereItem;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

/**
 * Two-stage selector: a sphere, then a plane. The result is the circle where the plane cuts the
 * sphere, as an ellipse item with equal radii.
 */
public class RvSpherePlaneSelector extends RvSequentialSelector
{
	public RvSpherePlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvSpherePlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvSphereItem.class, new RvTranslation("Sequential.ttc.selectSphere"), "cursorSelect"),
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createEllipseFromSpherePlane"); }

	@Override
	public String getMenuIcon() { return "icons/toolbar/sequential/Fr-ellipse-plane-sphere.png"; }

	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		// stage 1 is the plane stage: only planar line items
		if (m_iStage == 1 && !((RvLineItem)item).isSurface())
		{
			Rvlog.logger.error("Cannot select lineitem because it is not planar!");
			return false;
		}
		return true;
	}

	@Override
	public Object compileResult()
	{
		RvSphereItem itemSphere = (RvSphereItem)m_vSelectedItems.get(0);
		RvLineItem itemPlane = (RvLineItem)m_vSelectedItems.get(1);

		RvEllipseItem itemCircle = intersectionSpherePlane(itemSphere, itemPlane);
		if (itemCircle == null)
			return new RvEllipseItem[0];
		itemCircle.introduceToDE(itemSphere.getGroup(), itemSphere.siteStructureNodePath());
		return itemCircle;
	}

	/** @return the circle where the plane cuts the sphere, or null when it misses the sphere */
	public static RvEllipseItem intersectionSpherePlane(RvSphereItem itemSphere, RvLineItem itemPlane)
	{
		RvProject projDest = itemSphere.getRelatedProject();
		Point3d ptPlane = planePoint(itemPlane, projDest);
		Vector3d n = planeNormal(itemPlane, projDest);

		Point3d center = new Point3d(itemSphere.getCenter());
		Point3d ptProjected = RvUtilGeom.projectionSurPlan(center, ptPlane, n, true);
		double d = center.distance(ptProjected);
		double R = itemSphere.getRadius(false);
		if (d > R)
			return null;

		// the cut circle has radius sqrt(R² - d²): a plane through the center gives a great circle
		double r = Math.sqrt(R * R - d * d);
		return createCircle(ptProjected, n, r, "Intersection " + itemSphere.getName() + " + " + itemPlane.getName(), projDest);
	}

	/** A circle as an ellipse item with equal radii, centered on center, in the plane of normal n. */
	static RvEllipseItem createCircle(Point3d center, Vector3d n, double r, String name, RvProject projDest)
	{
		RvEllipseItem itemEllipse = new RvEllipseItem(RvAppState.getCurrent(), projDest);
		itemEllipse.setCenter_raw((float) center.x, (float) center.y, (float) center.z, false);
		itemEllipse.setRadius(r, false);
		itemEllipse.setRadiusV(r, false);
		// any axis of the plane: n crossed with the world axis least parallel to n
		Vector3d ref = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		Vector3d u = RvUtilGeom.produitVectoriel(n, ref);
		u.normalize();
		itemEllipse.setUNAxis_DUM(u.x, u.y, u.z, n.x, n.y, n.z);
		itemEllipse.name(name, false);
		itemEllipse.doneCreating_DUM();
		return itemEllipse;
	}

	/** A point of the plane (its first vertex), in the system of projDest. */
	static Point3d planePoint(RvLineItem itemPlane, RvProject projDest)
	{
		Point3d ptPlane = new Point3d(itemPlane.getCopyCalculatedVertex(0, false));
		return RvProjectManager.getPoint(ptPlane, itemPlane.getRelatedProject(), projDest);
	}

	/** The unit normal of the plane, in the system of projDest. */
	static Vector3d planeNormal(RvLineItem itemPlane, RvProject projDest)
	{
		Vector3d n = RvProjectManager.getVector(new Vector3d(itemPlane.getNormal()), itemPlane.getRelatedProject(), projDest);
		n.normalize();
		return n;
	}
}

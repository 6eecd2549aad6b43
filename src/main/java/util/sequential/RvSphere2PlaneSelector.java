/*
 * Projects a sphere onto a plane and produces a circle. It reuses the stages and the planarity
 * check inherited from RvSpherePlaneSelector, as well as its plane-point, normal and circle
 * helpers. The circle's centre is the sphere's centre projected onto the plane, and its radius is
 * the sphere's full radius.
 */
package util.sequential;

import app.project.RvProject;

import java.util.List;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvSphereItem;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.geom.RvUtilGeom;

/**
 * Two-stage selector: a sphere, then a plane (the stages of {@link RvSpherePlaneSelector}). The result is the sphere projected onto the plane:
 * the circle of the sphere's radius around the projection of its center, as an ellipse item.
 */
public class RvSphere2PlaneSelector extends RvSpherePlaneSelector
{
	public RvSphere2PlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvSphere2PlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}

	@Override
	public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createEllipseFromSphereProjection"); }

	@Override
	public String getMenuIcon() { return "icons/toolbar/sequential/Fr-ellipse-sphere-projection.png"; }

	@Override
	public Object compileResult()
	{
		RvSphereItem itemSphere = (RvSphereItem)m_vSelectedItems.get(0);
		RvLineItem itemPlane = (RvLineItem)m_vSelectedItems.get(1);

		// No null check is needed here, unlike in the intersection case: the projection exists for
		// any plane, so a circle is always built.
		RvEllipseItem itemCircle = projectionSpherePlane(itemSphere, itemPlane);
		itemCircle.introduceToDE(itemSphere.getGroup(), itemSphere.siteStructureNodePath());
		return itemCircle;
	}

	public static RvEllipseItem projectionSpherePlane(RvSphereItem itemSphere, RvLineItem itemPlane)
	{
		RvProject projDest = itemSphere.getRelatedProject();
		Point3d ptPlane = RvSpherePlaneSelector.planePoint(itemPlane, projDest);
		Vector3d n = RvSpherePlaneSelector.planeNormal(itemPlane, projDest);

		// The plane is defined by its first vertex and its unit normal, both taken into the
		// sphere's project. The radius passed on stays R even when the plane lies far from the
		// sphere.
		Point3d ptProjected = RvUtilGeom.projectionSurPlan(new Point3d(itemSphere.getCenter()), ptPlane, n, true);
		return RvSpherePlaneSelector.createCircle(ptProjected, n, itemSphere.getRadius(false),
				"Projection " + itemSphere.getName() + " + " + itemPlane.getName(), projDest);
	}
}

/*
 * Runs a two-stage selection of a cylinder and then a planar line item, and builds the ellipse
 * where that plane cuts the cylinder. The stage order set in createStages lets compileResult read
 * item 0 as the cylinder and item 1 as the plane. The static intersection brings the plane's
 * center and normal into the cylinder's project, meets the cylinder axis with the plane, and sizes
 * and orients the ellipse at that point. compileResult then adds the ellipse to the cylinder's
 * group, or returns an empty array when there is no cut.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvCylinderPlaneSelector extends RvSequentialSelector
{
	
	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			// première étape : un cylindre
			new RvSelectionStage(
				RvGenericCylinderItem.class,
				new RvTranslation("Sequential.ttc.selectCylinder"),
				"cursorSelect"
			),
			// 2eme étape : un plan
			new RvSelectionStage(
				RvLineItem.class,
				new RvTranslation("Sequential.ttc.selectPlane"),
				"cursorSelect"
			)
		);
	}

    
	public RvCylinderPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvCylinderPlaneSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}

	public RvCylinderPlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}


	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createEllipseFromCylinderPlane");
	}
	
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-ellipse-plane-cylinder.png";
	}
	
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		
		// At stage 1 the base check has already matched the stage class, so the cast to line item
		// holds; a non-planar line is refused with a log message.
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
		RvGenericCylinderItem itemCyl = (RvGenericCylinderItem)m_vSelectedItems.get(0);
		RvLineItem itemPlane = (RvLineItem)m_vSelectedItems.get(1);
		
		RvEllipseItem itemEllipse = intersectionCylinderPlane(itemCyl, itemPlane);
		
		// An empty array, not null, is the result when no ellipse was made.
		if (itemEllipse == null)
			return  new RvEllipseItem[0];
		
		itemEllipse.introduceToDE(itemCyl.getGroup(), itemCyl.siteStructureNodePath());
		
		return itemEllipse;
	}
	
	public static RvEllipseItem intersectionCylinderPlane(RvGenericCylinderItem itemCyl, RvLineItem itemPlane)
	{
		if (!itemPlane.isSurface())
		{
			Rvlog.logger.error("Line item must be planar!");
			return null;
		}
		
		RvProject projDest = itemCyl.getRelatedProject();
		
		// False asks the cylinder for its axis, center and height in the non-local system, to
		// match the plane data converted into the destination project.
		final boolean bInLocalSystem = false;
		Point3d ptPlane = new Point3d(itemPlane.getCenter());
		ptPlane = RvProjectManager.getPoint(ptPlane, itemPlane.getRelatedProject(), projDest);
		
		Vector3d n = itemPlane.getNormal();
		n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);
		
		Vector3d L = itemCyl.getAxis_double(bInLocalSystem);
		Point3d L0 = itemCyl.getCenter_double(0, bInLocalSystem);
		double h = itemCyl.getHeight(bInLocalSystem);
		
		Point3d p = new Point3d();
		double d = RvUtilGeom.intersectionDroitePlan(ptPlane.x, ptPlane.y, ptPlane.z, n.x, n.y, n.z, L0.x, L0.y, L0.z, L.x, L.y, L.z, p);

		// The returned d is compared with the cylinder height h; below 0 or above h the plane
		// meets the axis outside the cylinder, so no ellipse is made.
		if (d < 0 || d > h)
			return null;
		
		// When n and L are unit length, |n·L| is the cosine of the tilt between plane and axis.
		// For example, a 60° tilt gives r2 = r / cos 60° = 2r, while a plane square to the axis
		// gives r2 = r, which is a circle.
		double theta = Math.acos(Math.abs(RvUtilGeom.produitScalaire(n, L)));
		double r = itemCyl.getDiameter(bInLocalSystem)/2.0f;
		double r2 = r/Math.cos(theta);
		
		RvEllipseItem itemEllipse = new RvEllipseItem(RvAppState.getCurrent(), itemCyl.getRelatedProject());
		itemEllipse.setCenter(p, projDest, false);
		itemEllipse.setRadius(r2, false);
		itemEllipse.setRadiusV(r, false);
		
		// zAxis is perpendicular to both the normal and the axis. When they are parallel the cross
		// product is zero, so any vector perpendicular to n is used instead and normalize never
		// divides by zero.
		Vector3d zAxis = RvUtilGeom.produitVectoriel(n, L);
		if (RvUtilGeom.produitScalaire(zAxis, zAxis) == 0.0)
			zAxis = new Vector3d(RvGenericCylinderItem.anyPerpendicular(new Vector3f(n)));
		zAxis.normalize();
		
		// xAxis lies in the plane and is perpendicular to zAxis; together with n it sets the
		// ellipse's orientation.
		Vector3d xAxis = RvUtilGeom.produitVectoriel(n, zAxis);
		xAxis.normalize();
		
		itemEllipse.setUNAxis_DUM(xAxis.x, xAxis.y, xAxis.z, n.x, n.y, n.z);
		itemEllipse.name("Intersection " + itemCyl.getName() + " + " + itemPlane.getName(), false);
		itemEllipse.doneCreating_DUM();
		
		return itemEllipse;
	}
}

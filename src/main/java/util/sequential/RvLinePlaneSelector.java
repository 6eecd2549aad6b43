/*
 * Runs a two-stage selection of a segment and then a plane, and creates a new segment that is the
 * first one projected onto the plane. projectionLinePlane brings the plane's normal and first
 * vertex into the segment's project, then projects both segment endpoints onto that plane. A
 * two-vertex line item is built from the projected endpoints. compileResult adds it to the
 * segment's group, or returns null when the inputs are not a segment and a plane.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.lines.RvLineItem.LineProperty;

import properties.PM_Helper.PropertyList;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvLinePlaneSelector extends RvSequentialSelector
{
	
	public RvLinePlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvLinePlaneSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}

	public RvLinePlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}
	
	
	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			// première étape : un segment
			new RvSelectionStage(
				RvLineItem.class,
				new RvTranslation("Sequential.ttc.selectLine"),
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

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createLineFromLinePlaneProj");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-line-line-plane.png";
	}

	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		
		// Stage 0 accepts only segments and stage 1 only planar surfaces; anything else is
		// refused.
		if ( (m_iStage == 0 && ((RvLineItem)item).isSegment()) ||
			 (m_iStage == 1 && ((RvLineItem)item).isSurface())
		) return true;

		return false;
	}
	
	
	@Override
	public Object compileResult()
	{
		//Récupération des items
		RvLineItem itemSegment = (RvLineItem)m_vSelectedItems.get(0);
		RvLineItem itemPlane = (RvLineItem)m_vSelectedItems.get(1);
		
		RvLineItem itemProjSegment = projectionLinePlane(itemSegment, itemPlane);

		// Null comes back when the projection refuses its inputs, and nothing is added to the
		// group.
		if (itemProjSegment == null)
			return null;
		
		itemProjSegment.introduceToDE(itemSegment.getGroup(), itemSegment.siteStructureNodePath());
		
		return itemProjSegment;
	}
	

	/**
	 * Projette un segment sur un plan
	 */
	public static RvLineItem projectionLinePlane(RvLineItem itemSegment, RvLineItem itemPlane)
	{
		//Intialisations
		RvLineItem itemLine = null;
		boolean bInLocalSystem = false;
		
		//S'assurer qu'il s'agisse d'un segment et d'un plan
		
		if (!itemSegment.isSegment() || !itemPlane.isSurface()) {
			Rvlog.logger.error("Requires a segment and a plane!");
			return null;
		}
		
		//plan vec normal
		final RvProject projDest = itemSegment.getRelatedProject();
		
		Vector3f n = new Vector3f(itemPlane.getNormal());
		n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);
		Point3f c = itemPlane.getCopyCalculatedVertex(0, bInLocalSystem);
		c = RvProjectManager.getPoint(c, itemPlane.getRelatedProject(), projDest);
		
		//segment
		final Point3f pt1Init = itemSegment.getCopyCalculatedVertex(0, bInLocalSystem);
		final Point3f pt2Init = itemSegment.getCopyCalculatedVertex(1, bInLocalSystem);
		
		//Calculs de projections
		Point3f pt1 = RvUtilGeom.projectionSurPlan(pt1Init, c, n, false);
		Point3f pt2 = RvUtilGeom.projectionSurPlan(pt2Init, c, n, false);
		
		PropertyList<Point3f> list = new PropertyList<>();
		list.add(pt1);
		list.add(pt2);
		
		itemLine = new RvLineItem(RvAppState.getCurrent(), projDest);
		// The vertex table holds only the two projected endpoints, which makes the result a
		// segment in the segment's project.
		itemLine.setValue(LineProperty.VERTEX_TABLE, list, true);
		
		itemLine.name("Projection " + itemSegment.getName() + " + " + itemPlane.getName(), false);
		itemLine.doneCreating_DUM();
		
		return itemLine;
	}
	
}

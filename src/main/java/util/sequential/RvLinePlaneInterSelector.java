/*
 * Runs a two-stage selection of a segment and then a plane, and creates a point where the
 * segment's line crosses the plane. canAddItem enforces the kind of item for each stage, and
 * compileResult reads item 0 as the segment and item 1 as the plane. The plane is described by its
 * first vertex and its normal, both converted into the segment's project. The new point is added
 * to the segment's group, or an empty array is returned if no point was made.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

public class RvLinePlaneInterSelector extends RvSequentialSelector
{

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

	
	
	public RvLinePlaneInterSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvLinePlaneInterSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}

	public RvLinePlaneInterSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}
	
	
	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createLineFromLinePlane");
	}
	
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-point-line-plane.png";
	}
	
	
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		
		// Stage 0 accepts only segments and stage 1 only planar surfaces; every other combination
		// is refused.
		if ( (m_iStage == 0 && ((RvLineItem)item).isSegment()) ||
			 (m_iStage == 1 && ((RvLineItem)item).isSurface())
		) return true;

		return false;
	}
	
	@Override
	public Object compileResult()
	{
		RvLineItem itemSegment = (RvLineItem)m_vSelectedItems.get(0);
		RvLineItem itemPlane = (RvLineItem)m_vSelectedItems.get(1);
		
		RvPointItem itemPointNew = intersectionLinePlane(itemSegment, itemPlane);
		
		if (itemPointNew == null)
			return  new RvPointItem[0];
		
		itemPointNew.introduceToDE(itemSegment.getGroup(), itemSegment.siteStructureNodePath());
		
		return itemPointNew;
	}
	
	
	public static RvPointItem intersectionLinePlane(RvLineItem itemSegment, RvLineItem itemPlane)
	{
		RvProject projDest = itemSegment.getRelatedProject();
		
		// plan défini par un de ses sommets et sa normale
		Point3d ptPlane = new Point3d(itemPlane.getCopyCalculatedVertex(0, false));
		ptPlane = RvProjectManager.getPoint(ptPlane, itemPlane.getRelatedProject(), projDest);
		
		Vector3d n = itemPlane.getNormal();
		n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);
		
		// The segment vertices are used unconverted because projDest is the segment's own project.
		Point3d ptLine = new Point3d(itemSegment.getCopyCalculatedVertex(0, false));
		Point3d ptLine2 = new Point3d(itemSegment.getCopyCalculatedVertex(1, false));
		
		// The direction is a unit vector pointing from vertex 0 to vertex 1.
		Vector3d line = RvUtilGeom.vecteurUnitaire(ptLine, ptLine2);
		
		Point3d ptInter = RvUtilGeom.intersectionDroitePlan(ptPlane, n, ptLine, line);
		// Si intersection = 0
		if ((ptInter.x==0) && (ptInter.y==0) && (ptInter.z==0))
		{
			//Impossible de créer un point d'intersection
			return null;
		}
		
		//Créer le point résultat
		RvPointItem itemPointNew = new RvPointItem(RvAppState.getCurrent(), itemSegment.getRelatedProject());
		itemPointNew.setCenter_raw(ptInter, false);
		itemPointNew.name("Intersection " + itemSegment.getName() + " + " + itemPlane.getName(), false);
		itemPointNew.doneCreating_DUM();
		return itemPointNew;
	}
	
}

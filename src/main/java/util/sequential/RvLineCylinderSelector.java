/*
 * Runs a two-stage selection of a segment and then a cylinder, and creates a point for each place
 * the line meets the cylinder. The intersection takes one line vertex and the line direction into
 * the cylinder's own frame with the inverse transform, and solves there against half the height
 * and half the diameter. Each point found is mapped back with the forward transform. compileResult
 * keeps only the points actually created, adds each one to the segment's group, and returns them
 * as an array that may be empty.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

public class RvLineCylinderSelector extends RvSequentialSelector
{
   
	public RvLineCylinderSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvLineCylinderSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}

	public RvLineCylinderSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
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
			// 2eme étape : un cylindre
			new RvSelectionStage(
				RvGenericCylinderItem.class,
				new RvTranslation("Sequential.ttc.selectCylinder"),
				"cursorSelect"
			)
		);
	}
	

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointsFromLineCylinder");
	}
	
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-point-cylinder.png";
	}


	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		
		// At stage 0 only segments pass. At stage 1 the short circuit skips the cast, so any item
		// that matches the cylinder stage class is accepted.
		if (m_iStage != 1 && !((RvLineItem)item).isSegment()) // permet de selectionner n'importe quoi sauf le premier element si il n'est pas un seg
			return false;

		return true;
	}

	
	@Override
	public Object compileResult()
	{
		RvLineItem itemSegment = (RvLineItem)m_vSelectedItems.get(0);
		RvGenericCylinderItem itemRound = (RvGenericCylinderItem)m_vSelectedItems.get(1);
		RvPointItem vItemPoints[] = intersectionLineSphere(itemSegment, itemRound);
		
		// ne garder que les points réellement créés
		List<RvPointItem> list = new ArrayList<>();
		// Null slots mark intersections that do not exist and are skipped.
		for (int i = 0 ; i < vItemPoints.length ; i++)
		{
			RvPointItem itemPoint = vItemPoints[i];
			
			if (itemPoint != null)
			{
				list.add(itemPoint);
				itemPoint.introduceToDE(itemSegment.getGroup(), itemSegment.siteStructureNodePath());
			}
		}
		
		return list.toArray(new RvPointItem[0]);
	}
	 
	protected RvPointItem[] intersectionLineSphere(RvLineItem itemLine, RvGenericCylinderItem itemCyl)
	{ 
		RvProject projDest = itemCyl.getRelatedProject();
		
		final boolean bInLocalSystem = false; // même repère
		// Vertex 1 is the line's reference point; it is converted into the cylinder's project
		// before being moved into the cylinder frame.
		Point3f ptLine = itemLine.getCopyCalculatedVertex(1, bInLocalSystem);
		ptLine = RvProjectManager.getPoint(ptLine, itemLine.getRelatedProject(), projDest);
		
		Vector3f vLine = new Vector3f(itemLine.getDirectionVector(projDest));
		
		// passage dans le repère propre du cylindre
		Mat4f mtxProjToInner = itemCyl.getTransformationMatrixInverse();
		mtxProjToInner.transform(ptLine);
		mtxProjToInner.transform(vLine);
		
		Point3f points[] = RvUtilGeom.intersectionLineCylinder(ptLine, vLine, itemCyl.getHeight(bInLocalSystem)/2.0f, itemCyl.getDiameter(bInLocalSystem)/2.0f);
		
		RvPointItem vItemPoints[] = new RvPointItem[points.length];
		// The forward matrix returns each found point from the cylinder frame to project
		// coordinates before the point item is built.
		Mat4f mtxInnerToProj = itemCyl.getTransformationMatrix();
		
		for (int i = 0 ;  i < points.length ; i++) // on ne crée que ceux qui existent
		{
			if (points[i] != null)
			{
				mtxInnerToProj.transform(points[i]);
				vItemPoints[i] = new RvPointItem(RvAppState.getCurrent(), projDest);
				vItemPoints[i].setCenter_raw(points[i], false);
				// Names end with the slot index plus 1, so the second slot is numbered 2 even when
				// the first slot is null.
				vItemPoints[i].name("Intersection " + itemLine.getName() + " + " + itemCyl.getName() + " " + (i+1), false);
				vItemPoints[i].doneCreating_DUM();
			}
		}
		
		return vItemPoints;
	}
	
}

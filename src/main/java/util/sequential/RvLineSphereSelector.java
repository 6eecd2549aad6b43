/*
 * Builds new points where a line segment meets a sphere, as a two-stage selection: stage 0 takes a
 * line item that must be a segment, and stage 1 takes a sphere. Once both are held in
 * m_vSelectedItems, compileResult passes them to intersectionLineSphere. That method works in the
 * line's project and asks RvUtilGeom for the intersections. compileResult then registers each
 * resulting point in the segment's group and site structure path.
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
import object.obj3d.volumes.RvSphereItem;

import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

/**
 * Creates points from the intersection of a line segment with a sphere.
 */
public class RvLineSphereSelector extends RvSequentialSelector
{
    public RvLineSphereSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
    {
        super(contextualMenuItems, iIconSize);
    }

    public RvLineSphereSelector(JToolBar toolbar, int iIconSize)
    {
        super(toolbar, iIconSize);
    }

    public RvLineSphereSelector(int currentIconSize, List<ButtonFeatures> vEntries)
    {
        super(currentIconSize, vEntries);
    }

    /**
     * The stage order fixes the indices that compileResult reads: index 0 is the line and index 1
     * is the sphere.
     */
    @Override
    public List<RvSelectionStage> createStages()
    {
        return RvUtil.listOf(
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"),
                new RvSelectionStage(RvSphereItem.class, new RvTranslation("Sequential.ttc.selectSphere"), "cursorSelect"));
    }

    @Override
    public RvTranslation getMenuCaption()
    {
        return new RvTranslation("ContextualMenuManager.createPointsFromLineSphere");
    }

    @Override
    public String getMenuIcon()
    {
        return "icons/toolbar/sequential/Fr-point-sphere.png";
    }

    @Override
    public boolean canAddItem(Object item)
    {
        if (!super.canAddItem(item))
        {
            return false;
        }

        // At stage 1 the short-circuit skips the cast, so the sphere is never cast to RvLineItem;
        // at any other stage a line that is not a segment is refused.
        if (m_iStage != 1 && !((RvLineItem) item).isSegment())
        {
            return false;
        }
        return true;
    }

    @Override
    public Object compileResult()
    {
        RvLineItem itemSegment = (RvLineItem) m_vSelectedItems.get(0);
        RvSphereItem itemRound = (RvSphereItem) m_vSelectedItems.get(1);
        RvPointItem[] vItemPoints = intersectionLineSphere(itemSegment, itemRound);
        List<RvPointItem> list = new ArrayList<>();
        // Null entries are skipped, so the returned array holds only the points actually created
        // and may be empty.
        for (int i = 0; i < vItemPoints.length; i++)
        {
            RvPointItem itemPoint = vItemPoints[i];
            if (itemPoint != null)
            {
                itemPoint.introduceToDE(itemSegment.getGroup(), itemSegment.siteStructureNodePath());
                list.add(itemPoint);
            }
        }
        return list.toArray(new RvPointItem[0]);
    }

    /**
     * Intersection line + sphere
     */
    protected RvPointItem[] intersectionLineSphere(RvLineItem itemLine, RvSphereItem itemSphere)
    {
        RvProject projDest = itemLine.getRelatedProject();
        Points.Point3f ptCenter = itemSphere.getCenter();
        // The sphere center is converted from the sphere's project into projDest, the line's
        // project, where the new points are created.
        ptCenter = RvProjectManager.getPoint(ptCenter, itemSphere.getRelatedProject(), projDest);
        Points.Point3d[] points = RvUtilGeom.intersectionLineSphere(
                itemLine.getBoundingBox().getCenter(),
                itemLine.getDirectionVector(),
                ptCenter, itemSphere.getRadius(false));
        // One point item is made per intersection returned by RvUtilGeom, and names are numbered
        // from 1, so two hits give the suffixes 1 and 2.
        RvPointItem[] vItemPoints = new RvPointItem[points.length];
        for (int i = 0; i < points.length; i++)
        {
            vItemPoints[i] = new RvPointItem(RvAppState.getCurrent(), projDest);
            vItemPoints[i].setCenter_raw(points[i], false);
            vItemPoints[i].name("Intersection " + itemLine.getName() + " + " + itemSphere.getName() + " " + (i + 1), false);
            vItemPoints[i].doneCreating_DUM();
        }
        return vItemPoints;
    }
}

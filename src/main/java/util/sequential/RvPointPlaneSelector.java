/*
 * Projects a picked point onto a picked plane and creates a point item at the projected position.
 * Stage 0 takes the point and stage 1 takes a line item that must be a surface. compileResult
 * reads them at indices 0 and 1, calls projectionPointOntoPlane, and registers the new point in
 * the original point's group and site structure path rather than the plane's. The plane's data is
 * converted into the point's project before projecting.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

/**
 * For a selected point and a selected plane, creates a point defined as the projection of the point on the plane.
 */
public class RvPointPlaneSelector extends RvSequentialSelector
{
    /**
     * This no-argument constructor sits alongside the menu, toolbar and button-list constructors,
     * and each of them defers to the base class.
     */
    public RvPointPlaneSelector()
    {
        super();
    }

    public RvPointPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
    {
        super(contextualMenuItems, iIconSize);
    }

    public RvPointPlaneSelector(JToolBar toolbar, int iIconSize)
    {
        super(toolbar, iIconSize);
    }

    public RvPointPlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries)
    {
        super(currentIconSize, vEntries);
    }

    @Override
    public List<RvSelectionStage> createStages()
    {
        return RvUtil.listOf(
                new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"
                ),
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"
                ));
    }

    @Override
    public RvTranslation getMenuCaption()
    {
        return new RvTranslation("ContextualMenuManager.createPointFromPlane");
    }

    @Override
    public String getMenuIcon()
    {
        return "icons/toolbar/sequential/Fr-point-plane.png";
    }

    @Override
    public boolean canAddItem(Object item)
    {
        if (!super.canAddItem(item))
        {
            return false;
        }
        // -> : plan ou 1ère sélection
        if (m_iStage == 0 || ((RvLineItem) item).isSurface())
        {
            // This is reached at stage 0 without the cast, or at a later stage when the item is a
            // surface.
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public Object compileResult()
    {
        RvPointItem itemPoint = (RvPointItem) m_vSelectedItems.get(0);
        RvLineItem itemPlane = (RvLineItem) m_vSelectedItems.get(1);
        RvPointItem itemPointNew = projectionPointOntoPlane(itemPoint, itemPlane);
        if (itemPointNew == null)
        {
            return null;
        }
        itemPointNew.introduceToDE(itemPoint.getGroup(), itemPoint.siteStructureNodePath());
        return itemPointNew;
    }

    /**
     * Projection point + plan -> point.
     */
    @NotNull
    public static RvPointItem projectionPointOntoPlane(RvPointItem itemPoint, RvLineItem itemPlane)
    {
        // There is no surface check here, so the caller must pass a plane, as canAddItem ensures
        // on the selector path; the result is never null.
        RvProject projDest = itemPoint.getRelatedProject();

        Points.Point3f pt = itemPoint.getCenter();

        // The plane is given by its first vertex and its normal, both moved from the plane's
        // project into projDest.
        Points.Point3d ptPlane = new Points.Point3d(itemPlane.getCopyCalculatedVertex(0, false));
        ptPlane = RvProjectManager.getPoint(ptPlane, itemPlane.getRelatedProject(), projDest);

        Vectors.Vector3d n = itemPlane.getNormal();
        n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);

        // The point's center is used as is, since it is already in projDest.
        Points.Point3d ptProjected = RvUtilGeom.projectionSurPlan(pt, ptPlane, n, false);

        RvPointItem itemPointNew = new RvPointItem(RvAppState.getCurrent(), projDest);
        itemPointNew.setCenter_raw(ptProjected, false);
        itemPointNew.name(itemPoint.getName() + " Intersection", false);
        itemPointNew.doneCreating_DUM();
        return itemPointNew;
    }

}

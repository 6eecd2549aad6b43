/*
 * Projects a picked point onto the line through a picked segment, producing a new point item.
 * Stage 0 takes the point and stage 1 takes a line item that must be a segment. compileResult
 * reads them back at indices 0 and 1, calls projectionPointLine, and registers the result in the
 * segment's group and site structure path. All geometry is computed in the point's project, so the
 * segment's data is converted into it first.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

/**
 * For a selected point and a selected line segment, creates a point defined as the projection of the point on the segment's line.
 */
public class RvPointLineSelector extends RvSequentialSelector
{
    public RvPointLineSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
    {
        super(contextualMenuItems, iIconSize);
    }

    public RvPointLineSelector(JToolBar toolbar, int iIconSize)
    {
        super(toolbar, iIconSize);
    }

    public RvPointLineSelector(int currentIconSize, List<ButtonFeatures> vEntries)
    {
        super(currentIconSize, vEntries);
    }

    @Override
    public List<RvSelectionStage> createStages()
    {
        return RvUtil.listOf(
                new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"));
    }

    @Override
    public RvTranslation getMenuCaption()
    {
        return new RvTranslation("ContextualMenuManager.createPointFromPointLine");
    }

    @Override
    public String getMenuIcon()
    {
        return "icons/toolbar/sequential/Fr-point-point-plane.png";
    }

    @Override
    public boolean canAddItem(Object item)
    {
        if (!super.canAddItem(item))
        {
            return false;
        }
        // Stage 0 accepts whatever the base check allows, and the cast only runs at stage 1, where
        // a non-segment line is refused. Any refusal, including one at a later stage, logs the
        // segment error.
        if (m_iStage == 0 || (m_iStage == 1 && ((RvLineItem) item).isSegment()))
        {
            return true;
        } else
        {
            Rvlog.logger.error("Cannot select lineitem because it is not segment!");
            return false;
        }
    }

    @Override
    public Object compileResult()
    {
        RvPointItem itemPoint = (RvPointItem) m_vSelectedItems.get(0);
        RvLineItem itemSegment = (RvLineItem) m_vSelectedItems.get(1);
        RvPointItem itemPointNew = projectionPointLine(itemPoint, itemSegment);
        // A null result means the segment check in projectionPointLine failed, and nothing is
        // registered then.
        if (itemPointNew == null)
        {
            return null;
        }
        itemPointNew.introduceToDE(itemSegment.getGroup(), itemSegment.siteStructureNodePath());
        return itemPointNew;
    }

    /**
     * Projection point + line -> point
     */
    private RvPointItem projectionPointLine(RvPointItem itemPoint, RvLineItem itemSegment)
    {
        if (!itemSegment.isSegment())
        {
            Rvlog.logger.error("Line must be a segment!");
            return null;
        }
        RvProject projDest = itemPoint.getRelatedProject();

        Points.Point3d pt = new Points.Point3d(itemPoint.getCenter());

        // The line is defined by the segment's first vertex and its direction vector, both
        // converted from the segment's project into projDest.
        Points.Point3d ptLine = new Points.Point3d(itemSegment.getCopyCalculatedVertex(0, false));
        ptLine = RvProjectManager.getPoint(ptLine, itemSegment.getRelatedProject(), projDest);

        Vectors.Vector3d line = itemSegment.getDirectionVector();
        line = RvProjectManager.getVector(line, itemSegment.getRelatedProject(), projDest);

        Points.Point3d ptRes = new Points.Point3d();
        // RvUtilGeom.projectionSurDroite writes the projected point into ptRes rather than
        // returning it.
        RvUtilGeom.projectionSurDroite(pt, ptLine, line, ptRes);

        // The new point is created in the point's project, so its coordinates match the converted
        // inputs.
        RvPointItem itemPointNew = new RvPointItem(RvAppState.getCurrent(), projDest);
        itemPointNew.setCenter_raw(ptRes, false);
        itemPointNew.name("Projection " + itemPoint.getName() + " + " + itemSegment.getName(), false);
        itemPointNew.doneCreating_DUM();
        return itemPointNew;
    }
}

/*
 * Builds a vector item along a plane's normal in one selection stage, where the user picks a line
 * item that is accepted only when it is a surface. compileResult hands it to createFromPlane and
 * registers the new vector in the plane's group and site structure path, or returns null when no
 * vector was built.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvVectorItem;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Creates a vector from the plane's normal vector.
 */
public class RvPlaneSelector extends RvSequentialSelector
{
    public RvPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
    {
        super(contextualMenuItems, iIconSize);
    }

    public RvPlaneSelector(JToolBar toolbar, int iIconSize)
    {
        super(toolbar, iIconSize);
    }

    public RvPlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries)
    {
        super(currentIconSize, vEntries);
    }

    @Override
    public List<RvSelectionStage> createStages()
    {
        return RvUtil.listOf(
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect")
        );
    }

    @Override
    public RvTranslation getMenuCaption()
    {
        return new RvTranslation("ContextualMenuManager.createVectorFromPlane");
    }

    @Override
    public String getMenuIcon()
    {
        return "icons/toolbar/sequential/Fr-line-normal-plane.png";
    }

    @Override
    public boolean canAddItem(Object item)
    {
        if (!super.canAddItem(item))
        {
            return false;
        }
        // Only a surface is accepted and only at stage 0; any later stage refuses every item, so
        // the selection never holds more than one entry.
        if (m_iStage == 0 && ((RvLineItem) item).isSurface())
        {
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public Object compileResult()
    {
        RvLineItem itemPlane = (RvLineItem) m_vSelectedItems.get(0);
        RvVectorItem itemPointNew = createFromPlane(itemPlane);
        if (itemPointNew == null) // plane invalid
        {
            return null;
        }
        itemPointNew.introduceToDE(itemPlane.getGroup(), itemPlane.siteStructureNodePath());
        return itemPointNew;
    }

    /**
     * Creates a vector along the normal of a plane, placed at the plane's bounding box center.
     * Returns null if the line item is not a surface.
     */
    public static RvVectorItem createFromPlane(RvLineItem itemPlane)
    {
        // The check is repeated here because the method is public and static and can be called
        // without going through the stage filter in canAddItem.
        if (!itemPlane.isSurface())
        {
            Rvlog.logger.error("Line item must be rectangle!");
            return null;
        }
        // The vector lives in the plane's own project, so no coordinate conversion is done; it
        // starts at the plane's bounding box center and its direction is a float copy of the plane
        // normal.
        RvVectorItem itemVector = new RvVectorItem(RvAppState.getCurrent(), itemPlane.getRelatedProject());
        itemVector.name("Normal of " + itemPlane.getName(), false);
        Points.Point3f ptCenter = itemPlane.getBoundingBox().getCenter();
        itemVector.setValue(RvDEItem.ItemProperty.CENTER, ptCenter, false);
        itemVector.setDirection(new Vectors.Vector3f(itemPlane.getNormal()));
        itemVector.doneCreating_DUM();
        return itemVector;
    }
}

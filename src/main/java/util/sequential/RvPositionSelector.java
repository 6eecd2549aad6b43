/*
 * Produces a single position for a caller as a one-stage selection fed by point cloud picks or
 * site structure POVs. Picks arrive through onClickedPointCloud while listenToPicking returns
 * true. A POV is turned by convertItem into a pick at its center in common coordinates.
 * compileResult returns the first selected entry when it is a pick, and null otherwise.
 */
package util.sequential;

import app.appstate.ISelectable;
import app.site.RvSiteStructurePov;

import java.util.List;

import rv3D.Nullable;

import tuples.Points;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

/**
 * Gets a position from a picked point or a POV in the scan.
 */
public class RvPositionSelector extends RvSequentialSelector
{

    @Override
    public List<RvSelectionStage> createStages()
    {
        return RvUtil.listOf(
                new RvSelectionStage(RvPickPointInfo.class, getMenuCaption(), null)
        );
    }

    @Override
    public RvTranslation getMenuCaption()
    {
        return new RvTranslation("Sequential.ttc.selectPoint");
    }

    @Override
    public String getMenuIcon()
    {
        return "";
    }

    @Override
    public boolean canAddItem(Object obj)
    {
        // The base canAddItem is not consulted; a POV is always accepted, and a pick only when it
        // has a record.
        if (obj instanceof RvSiteStructurePov)
        {
            return true;
        } else if (obj instanceof RvPickPointInfo)
        {
            if (((RvPickPointInfo) obj).getRecord() != null)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean listenToPicking()
    {
        return true;
    }

    /**
     * A point is picked: add it to the selection.
     */
    @Override
    protected boolean onClickedPointCloud(RvPickPointInfo data)
    {
        // Failures while adding are logged rather than thrown, and the click is always reported as
        // handled.
        try
        {
            addSelectedItem(data);
        } catch (Exception e1)
        {
            Rvlog.logger.error(Rvlog.toString(e1));
        }
        return true;
    }

    /**
     * Returns null when nothing is selected or when the first entry is not a pick.
     */
    public @Nullable RvPickPointInfo getPointMotorCommon()
    {
        RvPickPointInfo pMotor = null;
        if (!m_vSelectedItems.isEmpty())
        {
            ISelectable sel = m_vSelectedItems.get(0);
            if (sel instanceof RvPickPointInfo)
            {
                pMotor = (RvPickPointInfo) sel;
            }
        }
        return pMotor;
    }

    @Override
    public Object compileResult()
    {
        RvPickPointInfo pMotor = getPointMotorCommon();
        if (pMotor != null)
        {
            Rvlog.logger.debug("Point selected: " + pMotor);
        }
        return pMotor;
    }

    @Override
    public ISelectable convertItem(Object item)
    {
        if (item instanceof RvSiteStructurePov)
        {
            RvSiteStructurePov pov = (RvSiteStructurePov) item;
            Points.Point3d ptMotorData = pov.getCenter().toPoint3d();
            // The POV center is in its project's data coordinates, and getCopyDataToCommon moves
            // it into common coordinates before it is wrapped as a mouse-click pick.
            Points.Point3d ptMotorCommon = pov.getRelatedProject().getCopyDataToCommon(ptMotorData, false);
            return new RvPickPointInfo(ptMotorCommon, RvPickPointInfo.PickTypes.MOUSE_CLICK);

        }
        return super.convertItem(item);
    }
}

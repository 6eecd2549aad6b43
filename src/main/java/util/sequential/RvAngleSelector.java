/*
 * Accepts only point-cloud picks that carry a pick ray, and reads back the record coordinates of a
 * chosen selected item.
 */
package util.sequential;

import app.appstate.ISelectable;

import tuples.Points.Point3d;

import util.RvTranslation;
import util.picking.RvPickPointInfo;

public class RvAngleSelector extends RvPositionSelector
{
	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.selectPanoAngle");
	}
	
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/angleNorth.png";
	}
	
	/**
	 * Returns null when item i is not a point-cloud pick; an index outside the selected list makes
	 * get throw.
	 */
	public Point3d getPoint(int i)
	{
		ISelectable pt = m_vSelectedItems.get(i);
		
		if (pt instanceof RvPickPointInfo)
			return ((RvPickPointInfo)pt).getRecord().getCoordsD();
		
		return null;
	}

	@Override
	public boolean canAddItem(Object obj)
	{
		if(obj instanceof RvPickPointInfo)
		{
			RvPickPointInfo pickInfo = (RvPickPointInfo)obj;
			
			return pickInfo.getPickRay() != null;
		}
		
		return false;
	}
}

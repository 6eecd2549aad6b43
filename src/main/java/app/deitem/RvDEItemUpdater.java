package app.deitem;

import app.de.RvDEElement;

import rv3D.Nullable;

import tuples.Points.Point3d;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/** What a panel hands on to update an element under the mouse: the element, the mouse event,
 * the point picked and how the update is to be done. */
public class RvDEItemUpdater
{
	public RvDEElement item;
	public RvPanelMouseEvent me;
	public boolean isGhostMode;
	public boolean indicateNoMatchIfNecessary;
	public boolean manageCursor;
	public boolean updateCursor3D;
	public boolean clicked;
	public boolean constraintModeIsOn;
	/** where the mouse was when the drag began, {x, y} */
	public int[] mousePositionPivot;
	public boolean pickedPointIsReliable;
	public Object contributor;
	public boolean isMagnetized;
	public String magnetType;

	/** the picked point, in the common system; null when nothing was found */
	private @Nullable Point3d m_pickedPoint;

	public void setPickedPoint (@Nullable Point3d pickedPoint) { m_pickedPoint = pickedPoint; }

	public @Nullable Point3d pickedPoint () { return m_pickedPoint; }

	/** @return true when a point was picked */
	public boolean foundPoint () { return m_pickedPoint != null; }
}

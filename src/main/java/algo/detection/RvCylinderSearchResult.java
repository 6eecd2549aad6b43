package algo.detection;

import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points.Point3d;

/**
 * The best cylinder found so far by a search: its axis ends, its fit and the item it proposes.
 */
public class RvCylinderSearchResult {

	/** The ends of the axis. */
	public Point3d C1;
	public Point3d C2;

	/** The best fit so far, if any. */
	public RvMeanSquareFitParameters bestResultSoFar;

	/** The cylinder proposed, if any. */
	public RvGenericCylinderItem itemProposition;
}

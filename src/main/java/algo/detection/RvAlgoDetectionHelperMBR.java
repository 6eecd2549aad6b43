package algo.detection;

import java.util.List;

import tuples.Points.Point2d;
import tuples.Vectors.Vector2d;

/**
 * The result of a minimum bounding rectangle search in a plane: the convex hull of the points, the
 * rectangle found and its size, and the rectangle retained (the theoretical one when the dimensions
 * are fixed and the found one complies with them).
 */
public class RvAlgoDetectionHelperMBR {

	/** The convex hull of the points, in the local system. */
	public List<Point2d> convexHullPts;

	/** The four corners of the minimum bounding rectangle, in the local system. */
	public List<Point2d> MBR;
	public double widthMBR;
	public double heightMBR;

	/** Whether the rectangle found complies with the theoretical one. */
	public boolean structureIsCompliant;

	/** The retained rectangle. */
	public Point2d resultRectangleCenter;
	public Vector2d resultRectangleAxisU;
	public Vector2d resultRectangleAxisV;
	public double resultRectangleWidth;
	public double resultRectangleHeight;
}

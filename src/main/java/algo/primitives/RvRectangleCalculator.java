package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Tuple3f;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

/**
 * A rectangle given by three consecutive corners (the fourth is deduced), and the computations on
 * rectangles of the plane or of space.
 */
public class RvRectangleCalculator extends RvAlgoPolygonParameters
{
	/** The rectangle P0 P1 P2 P3, where P3 = P0 + P2 - P1 */
	public RvRectangleCalculator(Point3f P0, Point3f P1, Point3f P2)
	{
		super(List.of(P0, P1, P2, new Point3f(P0.x + P2.x - P1.x, P0.y + P2.y - P1.y, P0.z + P2.z - P1.z)), false);
	}

	/**
	 * The four corners of the rectangle of centre C and sides lX along axisX and lY along axisY,
	 * counterclockwise around axisX x axisY.
	 */
	public static List<Point3f> createRectangle_Point3f(Point3f C, float lX, float lY, Vector3f axisX, Vector3f axisY)
	{
		float hx = 0.5f * lX, hy = 0.5f * lY;
		float[][] signs = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
		List<Point3f> rectangle = new ArrayList<>(4);
		for (float[] s : signs)
		{
			rectangle.add(new Point3f(
					C.x + s[0] * hx * axisX.x + s[1] * hy * axisY.x,
					C.y + s[0] * hx * axisX.y + s[1] * hy * axisY.y,
					C.z + s[0] * hx * axisX.z + s[1] * hy * axisY.z));
		}
		return rectangle;
	}

	/**
	 * Squared distance from the point (u, v) to the axis-aligned rectangle of centre (cu, cv) and
	 * sides lu and lv, 0 inside.
	 */
	public static double distanceSquaredToUV(double u, double v, double cu, double cv, double lu, double lv)
	{
		double du = Math.max(Math.abs(u - cu) - 0.5 * lu, 0);
		double dv = Math.max(Math.abs(v - cv) - 0.5 * lv, 0);
		return du * du + dv * dv;
	}

	/** Whether the point (u, v) lies in the axis-aligned rectangle of centre (cu, cv) and sides lu and lv */
	public static boolean containsUV(double u, double v, double cu, double cv, double lu, double lv)
	{
		return Math.abs(u - cu) <= 0.5 * lu && Math.abs(v - cv) <= 0.5 * lv;
	}

	/**
	 * Whether the four points form a rectangle: opposite sides equal and parallel and a right
	 * angle, within the relative tolerance.
	 */
	public static boolean isRectangle(List<? extends Tuple3f> polygon, float tolerance)
	{
		if (polygon == null || polygon.size() != 4)
			return false;
		Tuple3f a = polygon.get(0), b = polygon.get(1), c = polygon.get(2), d = polygon.get(3);
		double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
		double bcx = c.x - b.x, bcy = c.y - b.y, bcz = c.z - b.z;
		double lab = Math.sqrt(abx * abx + aby * aby + abz * abz), lbc = Math.sqrt(bcx * bcx + bcy * bcy + bcz * bcz);
		if (lab <= tolerance || lbc <= tolerance)
			return false;
		double scale = Math.max(lab, lbc);
		// D must be A + C - B and AB orthogonal to BC
		double ex = a.x + c.x - b.x - d.x, ey = a.y + c.y - b.y - d.y, ez = a.z + c.z - b.z - d.z;
		if (Math.sqrt(ex * ex + ey * ey + ez * ez) > tolerance * scale)
			return false;
		return Math.abs(abx * bcx + aby * bcy + abz * bcz) / (lab * lbc) <= tolerance;
	}
}

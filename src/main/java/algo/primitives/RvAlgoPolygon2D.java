package algo.primitives;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rv3D.Nullable;

import tuples.Points.Point2d;

/**
 * Computations on polygons of the plane.
 */
public class RvAlgoPolygon2D
{
	/**
	 * Whether the two polygons share a point: two of their edges cross, or one holds a vertex of the
	 * other.
	 */
	public static boolean intersectsPolygons(@Nullable List<Point2d> polygon1, @Nullable List<Point2d> polygon2)
	{
		if (polygon1 == null || polygon2 == null || polygon1.isEmpty() || polygon2.isEmpty())
			return false;
		int n1 = polygon1.size(), n2 = polygon2.size();
		for (int i = 0; i < n1; i++)
		{
			Point2d a = polygon1.get(i), b = polygon1.get((i + 1) % n1);
			for (int j = 0; j < n2; j++)
			{
				if (segmentsIntersect(a, b, polygon2.get(j), polygon2.get((j + 1) % n2)))
					return true;
			}
		}
		return contains(polygon1, polygon2.get(0)) || contains(polygon2, polygon1.get(0));
	}

	private static double orient(Point2d a, Point2d b, Point2d c)
	{
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static boolean onSegment(Point2d a, Point2d b, Point2d p)
	{
		return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) && Math.min(a.y, b.y) <= p.y && p.y <= Math.max(a.y, b.y);
	}

	private static boolean segmentsIntersect(Point2d a, Point2d b, Point2d c, Point2d d)
	{
		double o1 = orient(a, b, c), o2 = orient(a, b, d), o3 = orient(c, d, a), o4 = orient(c, d, b);
		if (((o1 > 0 && o2 < 0) || (o1 < 0 && o2 > 0)) && ((o3 > 0 && o4 < 0) || (o3 < 0 && o4 > 0)))
			return true;
		return (o1 == 0 && onSegment(a, b, c)) || (o2 == 0 && onSegment(a, b, d))
				|| (o3 == 0 && onSegment(c, d, a)) || (o4 == 0 && onSegment(c, d, b));
	}

	/** Even-odd rule */
	private static boolean contains(List<Point2d> polygon, Point2d p)
	{
		boolean inside = false;
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++)
		{
			Point2d pi = polygon.get(i), pj = polygon.get(j);
			if ((pi.y > p.y) != (pj.y > p.y) && p.x < (pj.x - pi.x) * (p.y - pi.y) / (pj.y - pi.y) + pi.x)
				inside = !inside;
		}
		return inside;
	}

	/**
	 * Samples the convex polygon on a grid of the pixel size over its bounding box: "sizeX" and
	 * "sizeY" (Integer) the number of samples, "x0" and "y0" (Double) the first sample, "flags"
	 * (boolean[], row by row, x fastest) whether each sample (x0 + ix * pixelSize, y0 + iy *
	 * pixelSize) lies in the polygon. Null for fewer than three vertices or no positive size.
	 */
	@Nullable
	public static Map<String, Object> rasterizeConvexPolygon(@Nullable List<Point2d> polygon, double pixelSize)
	{
		if (polygon == null || polygon.size() < 3 || !(pixelSize > 0))
			return null;
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (Point2d p : polygon)
		{
			xmin = Math.min(xmin, p.x);
			ymin = Math.min(ymin, p.y);
			xmax = Math.max(xmax, p.x);
			ymax = Math.max(ymax, p.y);
		}
		int sizeX = (int) Math.floor((xmax - xmin) / pixelSize) + 1;
		int sizeY = (int) Math.floor((ymax - ymin) / pixelSize) + 1;
		// Orientation of the polygon, so that inside means on the same side of every edge
		double area2 = 0;
		int n = polygon.size();
		for (int i = 0; i < n; i++)
		{
			Point2d a = polygon.get(i), b = polygon.get((i + 1) % n);
			area2 += a.x * b.y - b.x * a.y;
		}
		double sign = area2 >= 0 ? 1 : -1;
		boolean[] flags = new boolean[sizeX * sizeY];
		for (int iy = 0; iy < sizeY; iy++)
		{
			double y = ymin + iy * pixelSize;
			for (int ix = 0; ix < sizeX; ix++)
			{
				double x = xmin + ix * pixelSize;
				boolean inside = true;
				for (int i = 0; i < n && inside; i++)
				{
					Point2d a = polygon.get(i), b = polygon.get((i + 1) % n);
					inside = sign * ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x)) >= -1e-12;
				}
				flags[iy * sizeX + ix] = inside;
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("sizeX", sizeX);
		result.put("sizeY", sizeY);
		result.put("x0", xmin);
		result.put("y0", ymin);
		result.put("flags", flags);
		return result;
	}
}

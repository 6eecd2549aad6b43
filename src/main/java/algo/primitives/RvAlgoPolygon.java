package algo.primitives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import rv3D.Nullable;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import settings.RvAlgoSettings;

import util.gen.RvArrayPoint3f;
import util.gen.RvUtil;

/**
 * Computations on 3D polygons given as lists of vertices (any point type that RvUtil can parse):
 * normal, centre, area, convexity, simplification and moves of their vertices.
 */
public class RvAlgoPolygon
{
	/** The vertices as double[3], null if one cannot be read */
	@Nullable
	private static List<double[]> coordinates(@Nullable List<?> polygon)
	{
		if (polygon == null)
			return null;
		BiPredicate<Object, double[]> parser = RvUtil.getPointParser(polygon);
		List<double[]> coords = new ArrayList<>(polygon.size());
		for (Object o : polygon)
		{
			double[] P = new double[3];
			if (!parser.test(o, P))
				return null;
			coords.add(P);
		}
		return coords;
	}

	/** Newell's vector: normal of the polygon, of length twice its area */
	private static double[] newell(List<double[]> coords)
	{
		double[] n = new double[3];
		int size = coords.size();
		for (int i = 0; i < size; i++)
		{
			double[] a = coords.get(i), b = coords.get((i + 1) % size);
			n[0] += (a[1] - b[1]) * (a[2] + b[2]);
			n[1] += (a[2] - b[2]) * (a[0] + b[0]);
			n[2] += (a[0] - b[0]) * (a[1] + b[1]);
		}
		return n;
	}

	/**
	 * The unit normal of the polygon, oriented by its winding (counterclockwise seen from the tip of
	 * the normal); null for fewer than three vertices or a degenerate polygon.
	 */
	@Nullable
	public static Vector3d normaleAuPolygone(@Nullable List<?> polygon)
	{
		List<double[]> coords = coordinates(polygon);
		if (coords == null || coords.size() < 3)
			return null;
		double[] n = newell(coords);
		double norm = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		if (norm < RvAlgoSettings.EPSILON)
			return null;
		return new Vector3d(n[0] / norm, n[1] / norm, n[2] / norm);
	}

	/** The mean of the vertices, null for an empty polygon */
	@Nullable
	public static Point3d centreDuPolygone(@Nullable List<?> polygon)
	{
		List<double[]> coords = coordinates(polygon);
		if (RvUtil.isNullOrEmpty(coords))
			return null;
		double x = 0, y = 0, z = 0;
		for (double[] P : coords)
		{
			x += P[0];
			y += P[1];
			z += P[2];
		}
		int n = coords.size();
		return new Point3d(x / n, y / n, z / n);
	}

	/** The area of the planar polygon, 0 for fewer than three vertices */
	public static double getArea(@Nullable List<?> polygon)
	{
		List<double[]> coords = coordinates(polygon);
		if (coords == null || coords.size() < 3)
			return 0.0;
		double[] n = newell(coords);
		return 0.5 * Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
	}

	/**
	 * Whether the planar polygon is convex: every turn between two consecutive edges goes the same
	 * way around its normal (aligned vertices aside).
	 */
	public static boolean isConvex(@Nullable List<?> polygon)
	{
		List<double[]> coords = coordinates(polygon);
		if (coords == null || coords.size() < 3)
			return false;
		double[] n = newell(coords);
		int size = coords.size();
		for (int i = 0; i < size; i++)
		{
			double[] a = coords.get(i), b = coords.get((i + 1) % size), c = coords.get((i + 2) % size);
			double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
			double vx = c[0] - b[0], vy = c[1] - b[1], vz = c[2] - b[2];
			double turn = (uy * vz - uz * vy) * n[0] + (uz * vx - ux * vz) * n[1] + (ux * vy - uy * vx) * n[2];
			if (turn < -RvAlgoSettings.EPSILON)
				return false;
		}
		return true;
	}

	/**
	 * The polygon without its vertices that lie on the segment of their two neighbours (within
	 * the geometry tolerance). A closed polygon also tests its first and last vertices.
	 */
	public static RvArrayPoint3f getSimplifiedPolygon(RvArrayPoint3f polygon, boolean bOpenPolyline)
	{
		RvArrayPoint3f result = new RvArrayPoint3f();
		int size = polygon.size();
		if (size < 3)
		{
			result.addAll(polygon);
			return result;
		}
		for (int i = 0; i < size; i++)
		{
			boolean bEnd = (i == 0 || i == size - 1);
			if (bOpenPolyline && bEnd)
			{
				result.add(polygon.get(i));
				continue;
			}
			Point3f prev = polygon.get((i - 1 + size) % size), cur = polygon.get(i), next = polygon.get((i + 1) % size);
			if (distanceToSegment(cur, prev, next) > RvAlgoSettings.geometryTolerance)
				result.add(cur);
		}
		return result;
	}

	private static double distanceToSegment(Tuple3f p, Tuple3f a, Tuple3f b)
	{
		double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
		double apx = p.x - a.x, apy = p.y - a.y, apz = p.z - a.z;
		double len2 = abx * abx + aby * aby + abz * abz;
		double t = len2 > 0 ? Math.max(0, Math.min(1, (apx * abx + apy * aby + apz * abz) / len2)) : 0;
		double dx = apx - t * abx, dy = apy - t * aby, dz = apz - t * abz;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Reverses the winding of the polygon in place, the vertex at startIndex staying where it is.
	 *
	 * @return the same list
	 */
	public static List<Point3f> invertPolygon_Point3f(List<Point3f> polygon, int startIndex)
	{
		if (polygon == null || polygon.size() < 3)
			return polygon;
		Collections.rotate(polygon, -startIndex);
		Collections.reverse(polygon.subList(1, polygon.size()));
		Collections.rotate(polygon, startIndex);
		return polygon;
	}

	/** A copy of the vertices moved by the translation */
	public static List<Point3f> translate_Point3f(List<Point3f> polygon, Tuple3d translation)
	{
		List<Point3f> result = new ArrayList<>(polygon.size());
		for (Point3f P : polygon)
			result.add(new Point3f((float) (P.x + translation.x), (float) (P.y + translation.y), (float) (P.z + translation.z)));
		return result;
	}

	public static List<Point3f> translate_Point3f(List<Point3f> polygon, Tuple3f translation)
	{
		List<Point3f> result = new ArrayList<>(polygon.size());
		for (Point3f P : polygon)
			result.add(new Point3f(P.x + translation.x, P.y + translation.y, P.z + translation.z));
		return result;
	}

	/**
	 * A copy of the vertices turned about the invariant vertex so that the selected vertex turns
	 * towards its position moved by the translation: the shape, its side lengths and angles are
	 * kept. Null if either direction is degenerate.
	 */
	@Nullable
	public static List<Point3f> applyRotation_Point3f(List<Point3f> polygon, int selectedIndex, int invariantIndex, Tuple3d translation)
	{
		if (polygon == null || selectedIndex < 0 || invariantIndex < 0 || selectedIndex >= polygon.size() || invariantIndex >= polygon.size())
			return null;
		Point3f pivot = polygon.get(invariantIndex), sel = polygon.get(selectedIndex);
		Vector3d from = new Vector3d(sel.x - pivot.x, sel.y - pivot.y, sel.z - pivot.z);
		Vector3d to = new Vector3d(from.x + translation.x, from.y + translation.y, from.z + translation.z);
		if (from.length() < RvAlgoSettings.EPSILON || to.length() < RvAlgoSettings.EPSILON)
			return null;
		from.normalize();
		to.normalize();
		Vector3d axis = new Vector3d();
		axis.cross(from, to);
		double sin = axis.length(), cos = from.dot(to);
		if (sin < RvAlgoSettings.EPSILON)
			return cos > 0 ? new ArrayList<>(polygon) : null;
		axis.scale(1.0 / sin);
		List<Point3f> result = new ArrayList<>(polygon.size());
		for (Point3f P : polygon)
		{
			// Rodrigues' rotation of the vector from the pivot
			Vector3d v = new Vector3d(P.x - pivot.x, P.y - pivot.y, P.z - pivot.z);
			Vector3d kxv = new Vector3d();
			kxv.cross(axis, v);
			double kv = axis.dot(v);
			result.add(new Point3f(
					(float) (pivot.x + v.x * cos + kxv.x * sin + axis.x * kv * (1 - cos)),
					(float) (pivot.y + v.y * cos + kxv.y * sin + axis.y * kv * (1 - cos)),
					(float) (pivot.z + v.z * cos + kxv.z * sin + axis.z * kv * (1 - cos))));
		}
		return result;
	}
}

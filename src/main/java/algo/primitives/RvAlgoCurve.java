package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import algo.detection.RvCircleSearchElement;

import rv3D.Nullable;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;

/**
 * Analyses of 3D curves given as polylines.
 */
public class RvAlgoCurve
{
	/**
	 * Finds the circular portions of a polyline: the circle through each three consecutive
	 * vertices, then the runs of consecutive circles that agree (centre and radius within the
	 * tolerance) fused into one circle through the first, middle and last vertex of the run.
	 */
	public static class RvCurveAnalyzer
	{
		/** The circle of each three consecutive vertices that are not aligned; null for fewer than three vertices */
		public List<RvCircleSearchElement> circleInfos = null;
		/** The circular portions, over four vertices at least; null when there are no circles */
		public List<RvCircleSearchElement> circleInfoFusions = null;

		public RvCurveAnalyzer(List<Point3d> curve, double tolerance)
		{
			if (curve == null || curve.size() < 3)
				return;
			circleInfos = new ArrayList<>();
			for (int i = 0; i + 2 < curve.size(); i++)
			{
				RvCircleSearchElement circle = circleThrough(curve, i, i + 1, i + 2);
				if (circle != null)
					circleInfos.add(circle);
			}
			if (circleInfos.isEmpty())
				return;
			circleInfoFusions = new ArrayList<>();
			int runStart = 0;
			for (int k = 1; k <= circleInfos.size(); k++)
			{
				boolean bContinues = k < circleInfos.size() && agree(circleInfos.get(k - 1), circleInfos.get(k), tolerance);
				if (bContinues)
					continue;
				if (k - runStart >= 2)
				{
					int first = circleInfos.get(runStart).pointsIndices.get(0);
					int last = circleInfos.get(k - 1).pointsIndices.get(2);
					RvCircleSearchElement fused = circleThrough(curve, first, (first + last) / 2, last);
					if (fused != null)
					{
						fused.pointsIndices.clear();
						for (int ind = first; ind <= last; ind++)
							fused.pointsIndices.add(ind);
						circleInfoFusions.add(fused);
					}
				}
				runStart = k;
			}
		}

		/** Whether two circles of consecutive vertices are the same within the tolerance */
		private static boolean agree(RvCircleSearchElement a, RvCircleSearchElement b, double tolerance)
		{
			int lastA = a.pointsIndices.get(a.pointsIndices.size() - 1);
			return b.pointsIndices.get(0) == lastA - 1
					&& Math.abs(a.r - b.r) <= tolerance
					&& a.getCenter().distance(b.getCenter()) <= tolerance;
		}
	}

	/** The circle through three vertices, in the system of its plane centred on it; null if they are aligned */
	@Nullable
	private static RvCircleSearchElement circleThrough(List<Point3d> curve, int ia, int ib, int ic)
	{
		Point3d A = curve.get(ia), B = curve.get(ib), C = curve.get(ic);
		Vector3d ab = new Vector3d(), ac = new Vector3d(), n = new Vector3d();
		ab.sub(B, A);
		ac.sub(C, A);
		n.cross(ab, ac);
		double n2 = n.lengthSquared();
		if (n2 < 1e-18)
			return null;
		// Circumcentre: A + (|ac|^2 (n x ab) + |ab|^2 (ac x n)) / (2 |n|^2)
		Vector3d t1 = new Vector3d(), t2 = new Vector3d();
		t1.cross(n, ab);
		t1.scale(ac.lengthSquared());
		t2.cross(ac, n);
		t2.scale(ab.lengthSquared());
		t1.add(t2);
		t1.scale(1.0 / (2 * n2));
		Point3d center = new Point3d(A.x + t1.x, A.y + t1.y, A.z + t1.z);
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setOrigin(center);
		cart.setVerticalAxis(n, false);
		List<Integer> indices = new ArrayList<>(List.of(ia, ib, ic));
		return new RvCircleSearchElement(cart, 0, 0, t1.length(), indices, null);
	}
}

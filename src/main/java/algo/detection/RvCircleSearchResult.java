package algo.detection;

import app.project.RvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * The circles found in a plane (a slice of points projected on it), each one in the plane's
 * cartesian system.
 */
public class RvCircleSearchResult {

	/** The random samples tried for each circle. */
	private static final int NB_SAMPLES = 300;

	/** The most circles searched in one plane. */
	private static final int NB_CIRCLES_MAX = 16;

	private final RvCartesianSystem m_cartesian;

	private final List<RvCircleSearchElement> m_circlesFound = new ArrayList<>();

	public RvCircleSearchResult(RvCartesianSystem cartesian) {
		m_cartesian = cartesian;
	}

	public RvCartesianSystem getCartesian() { return m_cartesian; }

	public List<RvCircleSearchElement> getCirclesFound() { return m_circlesFound; }

	public void addCircle(RvCircleSearchElement circle) {
		m_circlesFound.add(circle);
	}

	/** @return the circle whose centre is closest to (u, v) in the plane, null if there is none */
	public RvCircleSearchElement getClosestToUV(double u, double v) {
		RvCircleSearchElement closest = null;
		double best = Double.POSITIVE_INFINITY;
		for (RvCircleSearchElement c : m_circlesFound) {
			final double d = Math.hypot(c.cu - u, c.cv - v);
			if (d < best) {
				best = d;
				closest = c;
			}
		}
		return closest;
	}

	/**
	 * Finds the circles among 3D points: those in the slice of the given thickness about the plane of
	 * the cartesian system and in its width x height window are projected on it.
	 *
	 * @param radiusProposition the expected radius, 0 or less for none
	 * @param pivot when not null, the circles are sorted by the distance of their centre to it
	 */
	public static RvCircleSearchResult findCirclesInClippingPolygon(RvCartesianSystem cartesian, double width, double height, RvProject refProject,
			List<IRvSpatialIndexingRecord> records, double circleScoreThreshold, double radiusProposition, Path algoResultPath, String algoResultName,
			boolean bSaveImageOnlyIfFoundCircle, Point3d pivot, double cellSize, double thickness, double radiusMin, double radiusMax, int nbPointsMin) {
		final List<IRvSpatialIndexingRecord> projected = new ArrayList<>();
		final List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			final IRvSpatialIndexingRecord rec = records.get(i);
			final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			final double u = cartesian.getLocalX(x, y, z), v = cartesian.getLocalY(x, y, z);
			if (thickness > 0 && Math.abs(cartesian.getLocalZ(x, y, z)) > thickness / 2)
				continue;
			if (Math.abs(u) > width / 2 || Math.abs(v) > height / 2)
				continue;
			projected.add(new IRvSpatialIndexingRecord.SimpleCoord2D(u, v));
			indices.add(i);
		}
		return findCirclesInClippingPolygon(cartesian, width, height, projected, indices, circleScoreThreshold,
				radiusProposition, algoResultPath, algoResultName, bSaveImageOnlyIfFoundCircle, pivot, cellSize, radiusMin, radiusMax, nbPointsMin);
	}

	/**
	 * Finds the circles among points already projected on the plane of the cartesian system (their
	 * x and y): a circle through three random points that gathers the most points within a cell
	 * size of it is refined by least squares on them, kept if its score and radius are good, and its
	 * points are left out of the next search.
	 *
	 * @param pointsIndices the index of each point in its source list, handed to the circles found
	 * @param radiusProposition the expected radius, 0 or less for none: circles farther than a
	 *        quarter of it from it are not kept
	 * @param pivot when not null (in the parent system of the cartesian), the circles are sorted by
	 *        the distance of their centre to it
	 */
	public static RvCircleSearchResult findCirclesInClippingPolygon(RvCartesianSystem cartesian, double width, double height,
			List<IRvSpatialIndexingRecord> pointsInPlane, List<Integer> pointsIndices, double circleScoreThreshold, double radiusProposition,
			Path algoResultPath, String algoResultName, boolean bSaveImageOnlyIfFoundCircle, Point3d pivot, double cellSize, double radiusMin,
			double radiusMax, int nbPointsMin) {
		final RvCircleSearchResult result = new RvCircleSearchResult(cartesian);
		final List<Integer> remaining = new ArrayList<>();
		for (int i = 0; i < pointsInPlane.size(); i++)
			remaining.add(i);
		final int nbMin = Math.max(nbPointsMin, 4);
		final double tolerance = Math.max(cellSize, 1e-6);
		final Random random = new Random(0);
		while (remaining.size() >= nbMin && result.m_circlesFound.size() < NB_CIRCLES_MAX) {
			double[] best = null;
			int bestCount = 0;
			for (int s = 0; s < NB_SAMPLES; s++) {
				final IRvSpatialIndexingRecord a = pointsInPlane.get(remaining.get(random.nextInt(remaining.size())));
				final IRvSpatialIndexingRecord b = pointsInPlane.get(remaining.get(random.nextInt(remaining.size())));
				final IRvSpatialIndexingRecord c = pointsInPlane.get(remaining.get(random.nextInt(remaining.size())));
				final Point3d center = RvAlgoCircle.circumcenter(new Point3f(a.getX(), a.getY(), 0), new Point3f(b.getX(), b.getY(), 0),
						new Point3f(c.getX(), c.getY(), 0));
				if (center == null)
					continue;
				final double r = Math.hypot(a.getXD() - center.x, a.getYD() - center.y);
				if (r < radiusMin || r > radiusMax)
					continue;
				int count = 0;
				for (int i : remaining) {
					final IRvSpatialIndexingRecord p = pointsInPlane.get(i);
					if (Math.abs(Math.hypot(p.getXD() - center.x, p.getYD() - center.y) - r) < tolerance)
						count++;
				}
				if (count > bestCount) {
					bestCount = count;
					best = new double[] { center.x, center.y, r };
				}
			}
			if (best == null || bestCount < nbMin)
				break;
			// the points of the circle, refined by least squares
			final List<Integer> members = new ArrayList<>();
			final List<IRvSpatialIndexingRecord> memberPoints = new ArrayList<>();
			for (int i : remaining) {
				final IRvSpatialIndexingRecord p = pointsInPlane.get(i);
				if (Math.abs(Math.hypot(p.getXD() - best[0], p.getYD() - best[1]) - best[2]) < tolerance) {
					members.add(i);
					memberPoints.add(p);
				}
			}
			remaining.removeAll(members);
			final RvAlgoCircleLevenbergMarquardt fit = new RvAlgoCircleLevenbergMarquardt();
			fit.setParameters(best);
			fit.methodeLevenbergMarquardt(memberPoints, null, null);
			final double[] p = fit.getParameters();
			final double r = p[RvAlgoCircleLevenbergMarquardt.index_r];
			if (!(fit.getScore() < circleScoreThreshold) || r < radiusMin || r > radiusMax
					|| (radiusProposition > 0 && Math.abs(r - radiusProposition) > 0.25 * radiusProposition))
				continue;
			final List<Integer> sourceIndices = new ArrayList<>();
			for (int i : members)
				sourceIndices.add(pointsIndices != null ? pointsIndices.get(i) : i);
			result.addCircle(new RvCircleSearchElement(cartesian, p[RvAlgoCircleLevenbergMarquardt.index_cu],
					p[RvAlgoCircleLevenbergMarquardt.index_cv], r, sourceIndices, fit));
		}
		if (pivot != null) {
			final Point3d pivotLocal = cartesian.globalToLocal(pivot);
			result.m_circlesFound.sort((c1, c2) -> Double.compare(Math.hypot(c1.cu - pivotLocal.x, c1.cv - pivotLocal.y),
					Math.hypot(c2.cu - pivotLocal.x, c2.cv - pivotLocal.y)));
		}
		return result;
	}
}

package algo.detection;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import javax.imageio.ImageIO;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points.Point3d;

import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/**
 * The search of a tube along the Z axis of a cartesian system: the points are cut in slices across
 * the axis, circles are searched in each slice, and the circles of successive slices are chained
 * into lines; the longest straight line of circles of the same radius is the tube.
 */
public class RvAlgoTubeResult {

	/** The angle allowed between the successive steps of a line of circles. */
	private static final double OBLIQUE_ANGLE_DEG = 20.;

	/** The pixel size of the debug images. */
	private static final int DEBUG_IMAGE_SIZE_MAX = 2048;

	private final RvCartesianSystem m_cartesian;
	private final String m_faceName;
	private final double m_width;
	private final double m_height;
	private final double m_cellSize;
	private final double m_thickness;
	private final List<IRvSpatialIndexingRecord> m_records;

	/** Whether the slices are centred on the pivot. */
	private boolean m_bPivotCentric = false;

	/** The circles found, slice by slice. */
	private final List<List<RvCircleSearchElement>> m_circlesPerStep = new ArrayList<>();

	private List<RvCircleSearchElement> m_longestLine = new ArrayList<>();

	public RvAlgoTubeResult(RvCartesianSystem startCartesian, String faceName, double width, double height, double cellSize, double thickness,
			List<IRvSpatialIndexingRecord> records) {
		m_cartesian = startCartesian;
		m_faceName = faceName;
		m_width = width;
		m_height = height;
		m_cellSize = cellSize;
		m_thickness = thickness;
		m_records = records;
	}

	public void setPivotCentric(boolean b) { m_bPivotCentric = b; }

	/** The longest line of circles found, empty if none. */
	public List<RvCircleSearchElement> getLongestLine() { return m_longestLine; }

	/** The tube of the longest line: its ends and radius, null if there is none. */
	public Pair<Point3d[], Double> getBestTubeSegment() {
		return getBestSuitedTube(m_longestLine);
	}

	/**
	 * Searches the circles in each slice of the points along the Z axis.
	 * @param radiusPropositionIfAny the expected radius, -1 for none
	 * @param pivot when the slices are pivot-centric, one slice is centred on it
	 */
	public void tryFindAllCircles(double radiusPropositionIfAny, double radiusMinAllowed, double radiusMaxAllowed, Path algoResultPath,
			double circleScoreThreshold, Point3 pivot) {
		m_circlesPerStep.clear();
		if (m_records == null || m_records.isEmpty() || !(m_thickness > 0))
			return;
		double zMin = Double.POSITIVE_INFINITY, zMax = Double.NEGATIVE_INFINITY;
		final double[] zs = new double[m_records.size()];
		for (int i = 0; i < zs.length; i++) {
			final IRvSpatialIndexingRecord rec = m_records.get(i);
			zs[i] = m_cartesian.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD());
			zMin = Math.min(zMin, zs[i]);
			zMax = Math.max(zMax, zs[i]);
		}
		if (m_bPivotCentric && pivot != null) {
			// a slice boundary half a thickness below the pivot
			final double zPivot = m_cartesian.getLocalZ(pivot.xd(), pivot.yd(), pivot.zd());
			zMin = zPivot - m_thickness / 2 - Math.ceil((zPivot - m_thickness / 2 - zMin) / m_thickness) * m_thickness;
		}
		final int nbSlices = (int) Math.ceil((zMax - zMin) / m_thickness);
		for (int s = 0; s < nbSlices; s++) {
			final double z0 = zMin + s * m_thickness;
			final List<IRvSpatialIndexingRecord> projected = new ArrayList<>();
			for (int i = 0; i < zs.length; i++) {
				if (zs[i] < z0 || zs[i] >= z0 + m_thickness)
					continue;
				final IRvSpatialIndexingRecord rec = m_records.get(i);
				projected.add(new IRvSpatialIndexingRecord.SimpleCoord2D(m_cartesian.getLocalX(rec.getXD(), rec.getYD(), rec.getZD()),
						m_cartesian.getLocalY(rec.getXD(), rec.getYD(), rec.getZD())));
			}
			// the slice's plane, at its middle
			final RvCartesianSystem sliceCartesian = new RvCartesianSystem(m_cartesian);
			final Point3d origin = m_cartesian.localToGlobal(0, 0, z0 + m_thickness / 2);
			sliceCartesian.setOrigin(origin);
			final RvCircleSearchResult found = RvCircleSearchResult.findCirclesInClippingPolygon(sliceCartesian, m_width, m_height, projected, null,
					circleScoreThreshold, radiusPropositionIfAny, algoResultPath, m_faceName + "_slice" + s, true, null, m_cellSize,
					radiusMinAllowed, radiusMaxAllowed, RvAlgoSettings.circleSearchNbPointsMin);
			m_circlesPerStep.add(found.getCirclesFound());
		}
	}

	/** Keeps the longest straight line of circles of the same radius (through the pivot when given). */
	public void calculateSameRadiusLongestStraightLine(Point3 passingThruPivot) {
		final Point3d pivot = (passingThruPivot != null) ? new Point3d(passingThruPivot.xd(), passingThruPivot.yd(), passingThruPivot.zd()) : null;
		m_longestLine = getLongestTube(m_circlesPerStep, Math.cos(Math.toRadians(OBLIQUE_ANGLE_DEG)), false, true, true, pivot,
				(float) m_cellSize, null);
	}

	/**
	 * Chains the circles of successive steps into lines: a circle continues a line when the step to
	 * it keeps within the angle of the line's direction and, if asked, its radius is the same. A step
	 * without a continuation ends the line at a rupture, or is skipped once.
	 *
	 * @return the lines of at least two circles, longest first
	 */
	public static List<List<RvCircleSearchElement>> computeAndGetCandidateTubes(List<List<RvCircleSearchElement>> circlesPerStep,
			double obliqueAngularThresholdCos, boolean shouldStopAtRupture, boolean bWithSameRadius, boolean bSearchForStraitLines) {
		final List<List<RvCircleSearchElement>> lines = new ArrayList<>();
		if (circlesPerStep == null)
			return lines;
		final Set<RvCircleSearchElement> used = new HashSet<>();
		for (int s = 0; s < circlesPerStep.size(); s++) {
			if (circlesPerStep.get(s) == null)
				continue;
			for (RvCircleSearchElement start : circlesPerStep.get(s)) {
				if (used.contains(start))
					continue;
				final List<RvCircleSearchElement> line = new ArrayList<>();
				line.add(start);
				int gaps = 0;
				for (int next = s + 1; next < circlesPerStep.size(); next++) {
					final RvCircleSearchElement found = getContinuation(line, circlesPerStep.get(next), used, obliqueAngularThresholdCos,
							bWithSameRadius, bSearchForStraitLines);
					if (found != null) {
						line.add(found);
						gaps = 0;
					} else if (shouldStopAtRupture || ++gaps > 1) {
						break;
					}
				}
				if (line.size() >= 2) {
					used.addAll(line);
					lines.add(line);
				}
			}
		}
		lines.sort((l1, l2) -> Integer.compare(l2.size(), l1.size()));
		return lines;
	}

	/** The circle of the step that best continues the line, null if none does. */
	private static RvCircleSearchElement getContinuation(List<RvCircleSearchElement> line, List<RvCircleSearchElement> step,
			Set<RvCircleSearchElement> used, double cosThreshold, boolean bWithSameRadius, boolean bStraight) {
		if (step == null)
			return null;
		final RvCircleSearchElement last = line.get(line.size() - 1);
		final Point3d lastCenter = last.getCenter();
		// the direction of the line: from its first to its last circle, or the slices' axis
		final double[] dir = new double[3];
		if (line.size() >= 2) {
			final Point3d first = (bStraight ? line.get(0) : line.get(line.size() - 2)).getCenter();
			dir[0] = lastCenter.x - first.x; dir[1] = lastCenter.y - first.y; dir[2] = lastCenter.z - first.z;
		} else if (last.getCartesian() != null) {
			final tuples.Vectors.Vector3d axis = last.getCartesian().axisZ_double();
			dir[0] = axis.x; dir[1] = axis.y; dir[2] = axis.z;
		}
		final double dirLen = Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
		RvCircleSearchElement best = null;
		double bestCos = cosThreshold;
		for (RvCircleSearchElement c : step) {
			if (used.contains(c))
				continue;
			if (bWithSameRadius && Math.abs(c.r - last.r) > RvAlgoSettings.ratioToleranceDeltaRadius * last.r)
				continue;
			final Point3d center = c.getCenter();
			final double dx = center.x - lastCenter.x, dy = center.y - lastCenter.y, dz = center.z - lastCenter.z;
			final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (len == 0 || dirLen == 0)
				continue;
			final double cos = (dx * dir[0] + dy * dir[1] + dz * dir[2]) / (len * dirLen);
			// the same axis may run either way
			if (Math.abs(cos) >= bestCos) {
				bestCos = Math.abs(cos);
				best = c;
			}
		}
		return best;
	}

	/**
	 * The longest line of circles (see computeAndGetCandidateTubes), among those whose axis passes by
	 * the pivot when one is given: the pivot lies on the tube, at its radius from the axis within
	 * the tolerance.
	 *
	 * @param possibilityMgr when not null, filled with the candidate lines by rank
	 * @return the longest line, empty if there is none
	 */
	public static List<RvCircleSearchElement> getLongestTube(List<List<RvCircleSearchElement>> circlesPerStep, double obliqueAngularThresholdCos,
			boolean shouldStopAtRupture, boolean bWithSameRadius, boolean bSearchForStraitLines, Point3d passingThruPivot, float tolerance,
			Map<Integer, List<RvCircleSearchElement>> possibilityMgr) {
		final List<List<RvCircleSearchElement>> candidates = computeAndGetCandidateTubes(circlesPerStep, obliqueAngularThresholdCos,
				shouldStopAtRupture, bWithSameRadius, bSearchForStraitLines);
		for (int i = 0; i < candidates.size(); i++) {
			final List<RvCircleSearchElement> line = candidates.get(i);
			if (possibilityMgr != null)
				possibilityMgr.put(i, line);
			if (passingThruPivot == null || passesBy(line, passingThruPivot, tolerance))
				return line;
		}
		return new ArrayList<>();
	}

	private static boolean passesBy(List<RvCircleSearchElement> line, Point3d pivot, double tolerance) {
		final Pair<Point3d[], Double> tube = getBestSuitedTube(line);
		if (tube == null)
			return false;
		final Point3d A = tube.getKey()[0], B = tube.getKey()[1];
		final double abx = B.x - A.x, aby = B.y - A.y, abz = B.z - A.z;
		final double apx = pivot.x - A.x, apy = pivot.y - A.y, apz = pivot.z - A.z;
		final double ab2 = abx * abx + aby * aby + abz * abz;
		final double t = ab2 > 0 ? (apx * abx + apy * aby + apz * abz) / ab2 : 0;
		final double dx = apx - t * abx, dy = apy - t * aby, dz = apz - t * abz;
		final double radius = tube.getValue();
		return Math.abs(Math.sqrt(dx * dx + dy * dy + dz * dz) - radius) <= Math.max(tolerance, RvAlgoSettings.ratioToleranceDeltaRadius * radius);
	}

	/**
	 * The tube of a line of circles: the ends are the first and last centres projected on the line
	 * that best fits the centres, the radius is the mean radius.
	 * @return null with fewer than two circles
	 */
	public static Pair<Point3d[], Double> getBestSuitedTube(List<RvCircleSearchElement> line) {
		if (line == null || line.size() < 2)
			return null;
		final List<Point3d> centers = new ArrayList<>();
		double rMean = 0;
		for (RvCircleSearchElement c : line) {
			centers.add(c.getCenter());
			rMean += c.r;
		}
		rMean /= line.size();
		final RvCartesianSystem axis = RvAlgoLine3d.getInnerSystem(centers);
		if (axis == null)
			return null;
		final Point3d C1 = axis.localToGlobal(0, 0, axis.getLocalZ(centers.get(0)));
		final Point3d C2 = axis.localToGlobal(0, 0, axis.getLocalZ(centers.get(centers.size() - 1)));
		return new Pair<>(new Point3d[] { C1, C2 }, rMean);
	}

	/** Saves the points projected on the plane of the axis and the local X (0) or Y (1) axis. */
	public void debug_saveCurvAbsProjection(String filename, int iAxis) {
		saveProjection(filename, iAxis, false);
	}

	/** Saves the projection of debug_saveCurvAbsProjection with the centres of the longest line. */
	public void debug_saveLinePossibilities(String filename, int iAxis) {
		saveProjection(filename, iAxis, true);
	}

	private void saveProjection(String filename, int iAxis, boolean bWithLine) {
		if (m_records == null || m_records.isEmpty() || !(m_cellSize > 0))
			return;
		double zMin = Double.POSITIVE_INFINITY, zMax = Double.NEGATIVE_INFINITY;
		for (IRvSpatialIndexingRecord rec : m_records) {
			final double z = m_cartesian.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD());
			zMin = Math.min(zMin, z);
			zMax = Math.max(zMax, z);
		}
		final double side = (iAxis == 0) ? m_width : m_height;
		final double pixel = Math.max(m_cellSize, Math.max(zMax - zMin, side) / DEBUG_IMAGE_SIZE_MAX);
		final int W = Math.max(1, (int) Math.ceil((zMax - zMin) / pixel) + 1);
		final int H = Math.max(1, (int) Math.ceil(side / pixel) + 1);
		final BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (IRvSpatialIndexingRecord rec : m_records)
			plot(image, rec.getXD(), rec.getYD(), rec.getZD(), iAxis, zMin, side, pixel, Color.WHITE.getRGB());
		if (bWithLine)
			for (RvCircleSearchElement c : m_longestLine)
				plot(image, c.cx(), c.cy(), c.cz(), iAxis, zMin, side, pixel, Color.RED.getRGB());
		try {
			ImageIO.write(image, "jpg", Paths.get(filename).toFile());
		} catch (IOException e) {
			Rvlog.logger.error("Could not save " + filename + ": " + e.getMessage());
		}
	}

	private void plot(BufferedImage image, double x, double y, double z, int iAxis, double zMin, double side, double pixel, int rgb) {
		final int i = (int) ((m_cartesian.getLocalZ(x, y, z) - zMin) / pixel);
		final double across = (iAxis == 0) ? m_cartesian.getLocalX(x, y, z) : m_cartesian.getLocalY(x, y, z);
		final int j = image.getHeight() - 1 - (int) ((across + side / 2) / pixel);
		if (i >= 0 && i < image.getWidth() && j >= 0 && j < image.getHeight())
			image.setRGB(i, j, rgb);
	}
}

package algo.detection;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import lorranix.RegionContainer;

import pov.RvLocator;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.pointcloud.RvPointCloudNormalCalculator;
import util.pointcloud.RvUtilPointCloud;

/**
 * The points of the helpers inside a search volume, and what the rectangle detection reads from
 * them: the histogram of their heights across a plane, the slab of the retained height, the plane
 * fitted to it, the stations that saw it and their mean intensities, and the texture they give.
 */
public class RvPointSetResults {

	/** The points, by helper. */
	private final Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> m_records;

	/** The histogram of the heights of all the points, and that of the points of the central window. */
	private RvHistogram m_globalHistogram;
	private RvHistogram m_globalPicHistogram;
	private RvCartesianSystem m_histogramCartesian;

	public RvPointSetResults(List<RvSpatialIndexingHelper> sihs, List<RegionContainer> insideTheseVolumes,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper) {
		final Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> records = RvUtilPointCloud.getPoints(insideTheseVolumes, sihs, null, 0,
				false, 0, null, 0, mapper, null);
		m_records = (records != null) ? records : new HashMap<>();
	}

	public RvHistogram getGlobalHistogram() { return m_globalHistogram; }

	public RvHistogram getGlobalPicHistogram() { return m_globalPicHistogram; }

	/**
	 * The histograms of the heights of the points over the plane of the cartesian system, in
	 * 2 sideHistoSize + 1 bins of histoStep centred on the plane shifted by deltaIndex bins; the pic
	 * histogram keeps the points within the half-sizes of the origin.
	 */
	public void calculateHistogramData(RvCartesianSystem cartesian, double histoStep, int sideHistoSize, int deltaIndex, double halfW, double halfH) {
		final int size = 2 * sideHistoSize + 1;
		final double xMin = -(sideHistoSize + 0.5) * histoStep + deltaIndex * histoStep;
		final int[] all = new int[size], pic = new int[size];
		long nbAll = 0, nbPic = 0;
		for (List<IRvSpatialIndexingRecord> list : m_records.values()) {
			for (IRvSpatialIndexingRecord rec : list) {
				final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
				final int i = (int) Math.floor((cartesian.getLocalZ(x, y, z) - xMin) / histoStep);
				if (i < 0 || i >= size)
					continue;
				all[i]++;
				nbAll++;
				if (Math.abs(cartesian.getLocalX(x, y, z)) <= halfW && Math.abs(cartesian.getLocalY(x, y, z)) <= halfH) {
					pic[i]++;
					nbPic++;
				}
			}
		}
		m_histogramCartesian = cartesian;
		m_globalHistogram = new RvHistogram(all, xMin, xMin + size * histoStep, histoStep, nbAll, max(all));
		m_globalPicHistogram = new RvHistogram(pic, xMin, xMin + size * histoStep, histoStep, nbPic, max(pic));
	}

	private static int max(int[] values) {
		int m = 0;
		for (int v : values)
			m = Math.max(m, v);
		return m;
	}

	/** Keeps only the points of the slab of the thickness centred on the bin of the histograms. */
	public void cropWithHistogram(int histoIndex, double thickness) {
		if (m_globalHistogram == null)
			return;
		final double zCenter = m_globalHistogram.getHistoXMin() + (histoIndex + 0.5) * m_globalHistogram.getHistoStep();
		for (List<IRvSpatialIndexingRecord> list : m_records.values())
			list.removeIf(rec -> Math.abs(m_histogramCartesian.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD()) - zCenter) > thickness / 2);
	}

	/**
	 * The plane of the points of the central window: its normal from the points (or the theoretical
	 * one when it is trusted or too few points), through the height given (or the points' barycenter
	 * when the altimetry is refined), its axes those of the theoretical system turned onto it.
	 *
	 * @return the system, null when the normal could not be calculated
	 */
	public RvCartesianSystem calculateAsBuiltCartesianSystem(RvCartesianSystem theoricCartesian, double lengthU, double lengthV, RvProject refProject,
			Point3d searchPivot, int nbPointsMin, double offsetZ, boolean bRefineAltimetry, boolean bTrustTheoricOrientation, boolean bUseLegacyCode) {
		final List<IRvSpatialIndexingRecord> window = new ArrayList<>();
		for (List<IRvSpatialIndexingRecord> list : m_records.values())
			for (IRvSpatialIndexingRecord rec : list)
				if (Math.abs(theoricCartesian.getLocalX(rec.getXD(), rec.getYD(), rec.getZD())) <= lengthU / 2
						&& Math.abs(theoricCartesian.getLocalY(rec.getXD(), rec.getYD(), rec.getZD())) <= lengthV / 2)
					window.add(rec);
		Vector3d normal = theoricCartesian.axisZ_double();
		Point3d barycenter = null;
		if (!bTrustTheoricOrientation) {
			final RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(window, nbPointsMin, true);
			if (normalInfo.normal == null)
				return null;
			normal = new Vector3d(normalInfo.normal);
			if (normal.dot(theoricCartesian.axisZ_double()) < 0)
				normal.negate();
			barycenter = normalInfo.barycenter;
		}
		final RvCartesianSystem result = new RvCartesianSystem(theoricCartesian);
		final double z = (bRefineAltimetry && barycenter != null) ? theoricCartesian.getLocalZ(barycenter) : offsetZ;
		result.setOrigin(theoricCartesian.localToGlobal(0, 0, z));
		result.setVerticalAxis(normal, false);
		return result;
	}

	/**
	 * The stations that saw the points: the locator, its number of points and their mean distance to
	 * the histogram plane's origin, the most points first.
	 */
	public List<RvTriplet<RvLocator, Integer, Double>> getGlobalSortedList() {
		final List<RvTriplet<RvLocator, Integer, Double>> result = new ArrayList<>();
		for (Map.Entry<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> e : m_records.entrySet()) {
			final RvProject project = e.getKey().getProject();
			final Map<Integer, double[]> byStation = new HashMap<>();
			for (IRvSpatialIndexingRecord rec : e.getValue()) {
				final double[] acc = byStation.computeIfAbsent(rec.getId(), k -> new double[2]);
				acc[0]++;
				if (m_histogramCartesian != null)
					acc[1] += m_histogramCartesian.getOrigin().distance(rec.getCoordsD());
			}
			for (Map.Entry<Integer, double[]> s : byStation.entrySet()) {
				final RvLocator loc = (project != null && project.getSiteStructure() != null) ? project.getSiteStructure().getLocatorById(s.getKey()) : null;
				if (loc != null)
					result.add(new RvTriplet<>(loc, (int) s.getValue()[0], s.getValue()[1] / s.getValue()[0]));
			}
		}
		result.sort((a, b) -> Integer.compare(b.second, a.second));
		return result;
	}

	/** The mean intensity (0..255) of the points of each station, by helper. */
	public Map<RvSpatialIndexingHelper, Map<Integer, Integer>> getCentricMeanIntensityMap() {
		final Map<RvSpatialIndexingHelper, Map<Integer, Integer>> result = new HashMap<>();
		for (Map.Entry<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> e : m_records.entrySet()) {
			final Map<Integer, long[]> sums = new HashMap<>();
			for (IRvSpatialIndexingRecord rec : e.getValue()) {
				final long[] acc = sums.computeIfAbsent(rec.getId(), k -> new long[2]);
				acc[0] += rec.getIntensityByte();
				acc[1]++;
			}
			final Map<Integer, Integer> means = new HashMap<>();
			sums.forEach((id, acc) -> means.put(id, (int) (acc[0] / acc[1])));
			result.put(e.getKey(), means);
		}
		return result;
	}

	/**
	 * Fills the texture with the points, each pixel taking the colour (or intensity) of its point
	 * nearest the plane.
	 * @param recordFilter when not null, only the points it keeps are used
	 * @return true if a pixel was filled
	 */
	public boolean fillTexture(RvAlgoTexture texture, double scalThresholdLocatorRasant, boolean bUseIntensity, boolean bSmudge,
			Predicate<IRvSpatialIndexingRecord> recordFilter) {
		final List<IRvSpatialIndexingRecord> all = new ArrayList<>();
		for (List<IRvSpatialIndexingRecord> list : m_records.values())
			for (IRvSpatialIndexingRecord rec : list)
				if (recordFilter == null || recordFilter.test(rec))
					all.add(rec);
		return texture.fillWithPoints(all, bUseIntensity, bSmudge) > 0;
	}

	/** @return the points that the filter keeps, the matrix handed to it taking them to the project */
	public List<IRvSpatialIndexingRecord> getFilteredRecords(BiFunction<IRvSpatialIndexingRecord, Mat4d, Boolean> filter, RvProject project) {
		final List<IRvSpatialIndexingRecord> result = new ArrayList<>();
		for (Map.Entry<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> e : m_records.entrySet()) {
			final RvProject srcProject = e.getKey().getProject();
			final Mat4d mat = (srcProject == null || project == null || srcProject == project) ? null
					: RvMatrixTransformation.prod(project.getMatCommonToData(false), srcProject.getMatDataToCommon(false));
			for (IRvSpatialIndexingRecord rec : e.getValue())
				if (Boolean.TRUE.equals(filter.apply(rec, mat)))
					result.add(rec);
		}
		return result;
	}
}

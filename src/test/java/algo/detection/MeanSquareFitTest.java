/*
 * Fits a plane, a cylinder, a sphere and a circle with Levenberg-Marquardt to points generated
 * with small Gaussian noise, then checks the fitted parameters. It also covers the failure cases
 * (no plane normal, too few circle points) and a sphere's string form read back through
 * RvAlgoSettings. The parameters are read from each fit's array through the index constants and
 * helper methods of the fit classes.
 */
package algo.detection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import settings.RvAlgoSettings;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;

class MeanSquareFitTest {

	/**
	 * A fixed seed makes the point sets, and so the fits, the same on every run.
	 */
	private final Random m_random = new Random(7);

	/**
	 * Adds a point with independent noise of standard deviation 0.001 on each coordinate.
	 */
	private void add(List<IRvSpatialIndexingRecord> pts, double x, double y, double z) {
		double noise = 0.001;
		IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
		rec.setCoord(x + noise * m_random.nextGaussian(), y + noise * m_random.nextGaussian(), z + noise * m_random.nextGaussian());
		pts.add(rec);
	}

	@Test
	void planeIsFittedFromARoughNormal() {
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 200; i++)
			add(pts, 4 * m_random.nextDouble(), 4 * m_random.nextDouble(), 2);
		// The fit starts from a point 0.1 above the plane z = 2 and a normal tilted away from (0,
		// 0, 1), which it must straighten.
		RvMeanSquareFitParameters fit = RvAlgoPlaneDetection.doLevenbergMarquardt(new Point3d(1, 1, 2.1), new Vector3d(0.2, -0.1, 1), pts, null);
		double[] p = fit.getParameters();
		// The plane's normal is read through the cylinder class's getAxis helper.
		Vector3d normal = RvAlgoCylinderLevenbergMarquardt.getAxis(p);
		assertEquals(1, Math.abs(normal.z), 1e-3);
		// The plane offset's sign follows the orientation of the fitted normal, so multiplying by
		// signum(normal.z) gives 2 for either orientation.
		assertEquals(2, p[RvAlgoPlaneDetection.index_p] * Math.signum(normal.z), 1e-3);
		// The points lie off the plane only by their z noise, so the RMS should be close to the
		// noise level of 0.001.
		assertEquals(0.001, fit.getRMS(), 3e-4);
		// With no starting normal the plane fit returns null.
		assertNull(RvAlgoPlaneDetection.doLevenbergMarquardt(new Point3d(), null, pts, null));
	}

	@Test
	void cylinderAxisAndRadiusAreFitted() {
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 300; i++) {
			double a = 2 * Math.PI * m_random.nextDouble();
			// The points lie on a cylinder of radius 0.3 whose axis runs parallel to y through x =
			// 5, z = 1, with y between 6 and 9.
			add(pts, 5 + 0.3 * Math.cos(a), 6 + 3 * m_random.nextDouble(), 1 + 0.3 * Math.sin(a));
		}
		// The fit starts from an axis segment slightly off the true one and from radius 0.25.
		RvMeanSquareFitParameters fit = RvAlgoCylinderLevenbergMarquardt.doLevenbergMarquardt(new Point3d(5.05, 6, 1.02),
				new Point3d(5, 9, 0.95), 0.25, pts, false);
		double[] p = fit.getParameters();
		assertEquals(0.3, p[RvAlgoCylinderLevenbergMarquardt.index_r], 1e-3);
		// Whatever its sign, the fitted axis is along y to within 1e-4.
		assertEquals(1, Math.abs(RvAlgoCylinderLevenbergMarquardt.getAxis(p).y), 1e-4);
		// The axis point is checked only in x and z, since it may lie anywhere along y.
		Point3d onAxis = RvAlgoCylinderLevenbergMarquardt.getAxisPoint(p);
		assertEquals(5, onAxis.x, 1e-3);
		assertEquals(1, onAxis.z, 1e-3);
	}

	@Test
	void sphereFitIsStoredAndReadBack() {
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 300; i++) {
			Vector3d u = new Vector3d(m_random.nextGaussian(), m_random.nextGaussian(), m_random.nextGaussian());
			u.normalize();
			add(pts, -2 + 0.5 * u.x, 3 + 0.5 * u.y, 4 + 0.5 * u.z);
		}
		add(pts, 10, 10, 10); // an outlier
		RvAlgoSphere fit = new RvAlgoSphere();
		// The start is centre (-1.8, 3.1, 4.2) with radius 0.8, against a true centre (-2, 3, 4)
		// and radius 0.5.
		fit.setParameters(RvAlgoSphere.toStandardParameters(-1.8f, 3.1f, 4.2f, 0.8));
		short[] actifs = new short[pts.size()];
		java.util.Arrays.fill(actifs, (short) 1);
		// A 0 in actifs excludes the outlier at (10, 10, 10) from the fit.
		actifs[pts.size() - 1] = 0;
		assertTrue(fit.methodeLevenbergMarquardt(pts, actifs, null));
		assertArrayEquals(new double[] { -2, 3, 4, 0.5 }, fit.getParameters(), 1e-3);
		// Only the 300 active points are counted.
		assertEquals(300, fit.getNbPoints());

		// Writing the fit with toString and reading it back gives an RvAlgoSphere with the same
		// parameters, score and distance histogram.
		RvMeanSquareFitParameters read = RvAlgoSettings.createMeanSquareFitParameters(fit.toString());
		assertInstanceOf(RvAlgoSphere.class, read);
		assertArrayEquals(fit.getParameters(), read.getParameters());
		assertEquals(fit.getScore(), read.getScore());
		assertEquals(fit.getDistanceHistogram().getDescriptionAsList(), read.getDistanceHistogram().getDescriptionAsList());
	}

	@Test
	void circleFitNeedsEnoughPoints() {
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			// 40 evenly spaced points on the circle of centre (1, -1) and radius 2 in the plane z
			// = 0.
			double a = 2 * Math.PI * i / 40;
			add(pts, 1 + 2 * Math.cos(a), -1 + 2 * Math.sin(a), 0);
		}
		RvAlgoCircleLevenbergMarquardt fit = new RvAlgoCircleLevenbergMarquardt();
		// The parameters are centre x, centre y and radius, started at (0.5, -0.5) and 1.5.
		fit.setParameters(new double[] { 0.5, -0.5, 1.5 });
		assertTrue(fit.methodeLevenbergMarquardt(pts, null, null));
		assertArrayEquals(new double[] { 1, -1, 2 }, fit.getParameters(), 1e-3);

		RvAlgoCircleLevenbergMarquardt tooFew = new RvAlgoCircleLevenbergMarquardt();
		tooFew.setParameters(new double[] { 0.5, -0.5, 1.5 });
		// With only 3 points the fit fails and leaves the score at positive infinity.
		assertFalse(tooFew.methodeLevenbergMarquardt(pts.subList(0, 3), null, null));
		assertEquals(Double.POSITIVE_INFINITY, tooFew.getScore());
	}
}

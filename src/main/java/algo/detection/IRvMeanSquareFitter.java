package algo.detection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.util.Pair;

import util.gen.RvHistogram;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/**
 * A least-squares fit of a shape to points: the shape gives the signed distance of a point to it
 * and the partial derivatives of that distance by its parameters; the fit (Levenberg-Marquardt)
 * and its statistics (score = mean squared distance, residual deviation, uncertainties, outliers)
 * are common.
 */
public interface IRvMeanSquareFitter {

	/** Distances beyond this many residual deviations count as outliers. */
	public static final double OUTLIER_DEVIATIONS = 3.;

	/** The maximum number of iterations of the fit. */
	public static final int MAX_ITERATIONS = 200;

	// ----- the shape

	/** Parameters derived from the fitted ones that speed up the distance (axes, sines...). */
	public double[] calculateSupportParameters(double[] p);

	/** An intermediate distance of the point, handed to distanceSigneeFast and deriveePartielleFast. */
	public double distanceToCenter(double x, double y, double z, double[] p, double[] pc);

	/** The signed distance of the point to the shape. */
	public double distanceSigneeFast(double x, double y, double z, double[] p, double[] pc, double distance);

	/** The derivative of the signed distance by the parameter i. */
	public double deriveePartielleFast(int i, double x, double y, double z, double[] p, double[] pc, double distance);

	/** The fewest points a fit needs. */
	public int nbPointsMinRequired();

	// ----- the results

	public void setParameters(double[] val);
	public double[] getParameters();
	public void setSumMeanSquare(double val);
	public double getSumMeanSquare();
	public void setResidualStandardDeviation(double val);
	public void setUncertainties(double[] val);
	public void setNbPoints(int val);
	public int getNbPoints();
	public void setNbOutliers(int val);
	public int getNbOutliers();
	public void setDistanceHistogram(RvHistogram histo);
	public RvHistogram getDistanceHistogram();
	public void setHessian(double[][] val);
	public void setScore(double val);
	/** The mean squared distance of the points to the fitted shape. */
	public double getScore();

	/** @return the root mean square distance of the points to the shape */
	public default double getRMS() {
		final double score = getScore();
		return Double.isInfinite(score) ? score : Math.sqrt(score);
	}

	/** @return the share of the points that are outliers, 0 without points */
	public default double getOutlierRatio() {
		return getNbPoints() > 0 ? (double) getNbOutliers() / getNbPoints() : 0.;
	}

	// ----- the fit

	/**
	 * Adds a point to the results at the parameters p: its signed distance to the scores and its
	 * gradient's product to the normal matrix (J^T J).
	 */
	public default void addToFitResults(IRvSpatialIndexingRecord rec, double[] p, double[] pc, List<Double> pointsScores, double[][] hessienne) {
		final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
		final double dist = distanceToCenter(x, y, z, p, pc);
		pointsScores.add(distanceSigneeFast(x, y, z, p, pc, dist));
		final int n = p.length;
		final double[] grad = new double[n];
		for (int i = 0; i < n; i++)
			grad[i] = deriveePartielleFast(i, x, y, z, p, pc, dist);
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				hessienne[i][j] += grad[i] * grad[j];
	}

	/**
	 * Sets the statistics of the fit from the signed distances of the points (those flagged 1 in
	 * pointsActifs, all when it is null) and the normal matrix at the fitted parameters.
	 */
	public default void calculateMeanSquareFitResults(List<Double> pointsScores, short[] pointsActifs, double[][] hessienne) {
		final int dim = hessienne.length;
		double sumSq = 0;
		int n = 0;
		final double[] active = new double[pointsScores.size()];
		for (int i = 0; i < pointsScores.size(); i++) {
			if (pointsActifs != null && pointsActifs[i] != 1)
				continue;
			final double d = pointsScores.get(i);
			sumSq += d * d;
			active[n++] = Math.abs(d);
		}
		setNbPoints(n);
		setSumMeanSquare(sumSq);
		if (n == 0) {
			setScore(Double.POSITIVE_INFINITY);
			setNbOutliers(0);
			return;
		}
		setScore(sumSq / n);
		final double sigma = Math.sqrt(sumSq / Math.max(n - dim, 1));
		setResidualStandardDeviation(sigma);
		int nbOutliers = 0;
		for (int i = 0; i < n; i++)
			if (active[i] > OUTLIER_DEVIATIONS * sigma)
				nbOutliers++;
		setNbOutliers(nbOutliers);
		final double[] distances = new double[n];
		System.arraycopy(active, 0, distances, 0, n);
		setDistanceHistogram(new RvHistogram(distances, null, 100));
		setHessian(hessienne);
		// uncertainties: the deviation times the square roots of the diagonal of the inverse normal matrix
		final RealMatrix inverse = new SingularValueDecomposition(new Array2DRowRealMatrix(hessienne)).getSolver().getInverse();
		final double[] uncertainties = new double[dim];
		for (int i = 0; i < dim; i++)
			uncertainties[i] = sigma * Math.sqrt(Math.abs(inverse.getEntry(i, i)));
		setUncertainties(uncertainties);
	}

	/**
	 * Fits the parameters (starting from the current ones) to the active points by
	 * Levenberg-Marquardt, then sets the statistics of the fit.
	 *
	 * @param pointsActifs flags, 1 for a point used in the fit, null for all the points
	 * @param pointsScores filled with each point's distance to the fitted shape, when not null
	 * @return true if the fit converged with enough points
	 */
	public default boolean methodeLevenbergMarquardt(List<IRvSpatialIndexingRecord> pts, short[] pointsActifs, double[] pointsScores) {
		final double[] start = getParameters();
		final List<IRvSpatialIndexingRecord> used = new ArrayList<>();
		for (int i = 0; i < pts.size(); i++)
			if (pointsActifs == null || pointsActifs[i] == 1)
				used.add(pts.get(i));
		if (start == null || used.size() < Math.max(nbPointsMinRequired(), start.length)) {
			setNbPoints(used.size());
			setScore(Double.POSITIVE_INFINITY);
			return false;
		}
		final int n = used.size(), dim = start.length;
		boolean bConverged = true;
		double[] fitted = start;
		try {
			final LeastSquaresOptimizer.Optimum optimum = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
					.start(start)
					.target(new double[n])
					.maxEvaluations(MAX_ITERATIONS * 10)
					.maxIterations(MAX_ITERATIONS)
					.model(point -> {
						final double[] p = point.toArray();
						final double[] pc = calculateSupportParameters(p);
						final RealVector values = new ArrayRealVector(n);
						final RealMatrix jacobian = new Array2DRowRealMatrix(n, dim);
						for (int k = 0; k < n; k++) {
							final IRvSpatialIndexingRecord rec = used.get(k);
							final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
							final double dist = distanceToCenter(x, y, z, p, pc);
							values.setEntry(k, distanceSigneeFast(x, y, z, p, pc, dist));
							for (int i = 0; i < dim; i++)
								jacobian.setEntry(k, i, deriveePartielleFast(i, x, y, z, p, pc, dist));
						}
						return new Pair<>(values, jacobian);
					})
					.build());
			fitted = optimum.getPoint().toArray();
		} catch (RuntimeException e) {
			// too many iterations or a degenerate set: the results are those of the start
			Rvlog.logger.debug("Levenberg-Marquardt did not converge: " + e.getMessage());
			bConverged = false;
		}
		setParameters(fitted);

		final double[] pc = calculateSupportParameters(fitted);
		final List<Double> scores = new ArrayList<>();
		final double[][] hessienne = new double[dim][dim];
		for (int i = 0; i < pts.size(); i++) {
			addToFitResults(pts.get(i), fitted, pc, scores, hessienne);
			if (pointsScores != null)
				pointsScores[i] = Math.abs(scores.get(i));
		}
		// the normal matrix of the active points only
		final double[][] hessienneActifs = new double[dim][dim];
		final List<Double> ignored = new ArrayList<>();
		for (IRvSpatialIndexingRecord rec : used)
			addToFitResults(rec, fitted, pc, ignored, hessienneActifs);
		calculateMeanSquareFitResults(scores, pointsActifs, hessienneActifs);
		return bConverged;
	}
}

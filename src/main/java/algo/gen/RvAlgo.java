package algo.gen;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealVector;

import org.jogamp.vecmath.Tuple3d;

import tuples.Vectors.Vector3d;

import util.gen.RvUtil;

/**
 * General fits over point sets.
 */
public class RvAlgo {

	/**
	 * Fits a plane through the active points (least squares): its normal is the direction of least
	 * spread of the points about their barycenter.
	 *
	 * @param points the points (tuples or point records)
	 * @param actifs flags, 1 for a point used in the fit, null for all the points
	 * @param scores filled with each point's squared distance to the fitted plane (all the points)
	 * @param normal filled with the unit normal
	 * @param barycenter filled with the barycenter of the active points, and at index 3 (when there
	 *        is room) the offset d of the plane n.p + d = 0
	 * @return the mean squared distance of the active points to the plane, NaN with fewer than 3
	 */
	public static double getNormalBestFit(List<?> points, short[] actifs, double[] scores, double[] normal, double[] barycenter) {
		final int n = points.size();
		final Tuple3d[] pts = new Tuple3d[n];
		double mx = 0, my = 0, mz = 0;
		int nbActifs = 0;
		for (int i = 0; i < n; i++) {
			pts[i] = RvUtil.getTuple3d(points.get(i));
			if (pts[i] == null || (actifs != null && actifs[i] != 1))
				continue;
			mx += pts[i].x; my += pts[i].y; mz += pts[i].z;
			nbActifs++;
		}
		if (nbActifs < 3)
			return Double.NaN;
		mx /= nbActifs; my /= nbActifs; mz /= nbActifs;

		// covariance of the active points
		final double[][] cov = new double[3][3];
		for (int i = 0; i < n; i++) {
			if (pts[i] == null || (actifs != null && actifs[i] != 1))
				continue;
			final double[] d = { pts[i].x - mx, pts[i].y - my, pts[i].z - mz };
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++)
					cov[r][c] += d[r] * d[c];
		}
		final EigenDecomposition eigen = new EigenDecomposition(new Array2DRowRealMatrix(cov, false));
		final double[] values = eigen.getRealEigenvalues();
		int iMin = 0;
		for (int k = 1; k < values.length; k++)
			if (values[k] < values[iMin])
				iMin = k;
		final RealVector v = eigen.getEigenvector(iMin).unitVector();
		normal[0] = v.getEntry(0);
		normal[1] = v.getEntry(1);
		normal[2] = v.getEntry(2);

		barycenter[0] = mx;
		barycenter[1] = my;
		barycenter[2] = mz;
		final double offset = -(normal[0] * mx + normal[1] * my + normal[2] * mz);
		if (barycenter.length > 3)
			barycenter[3] = offset;

		double sum = 0;
		for (int i = 0; i < n; i++) {
			if (pts[i] == null)
				continue;
			final double dist = normal[0] * pts[i].x + normal[1] * pts[i].y + normal[2] * pts[i].z + offset;
			if (scores != null)
				scores[i] = dist * dist;
			if (actifs == null || actifs[i] == 1)
				sum += dist * dist;
		}
		return sum / nbActifs;
	}

	/**
	 * @param cov a symmetric 3x3 matrix (the covariance of points)
	 * @return the unit eigenvector of its largest eigenvalue: the direction of most spread; null if
	 *         the matrix is null
	 */
	public static Vector3d getMainDirection(double[][] cov) {
		final EigenDecomposition eigen = new EigenDecomposition(new Array2DRowRealMatrix(cov, false));
		final double[] values = eigen.getRealEigenvalues();
		int iMax = 0;
		for (int k = 1; k < values.length; k++)
			if (values[k] > values[iMax])
				iMax = k;
		if (!(values[iMax] > 0))
			return null;
		final RealVector v = eigen.getEigenvector(iMax).unitVector();
		return new Vector3d(v.getEntry(0), v.getEntry(1), v.getEntry(2));
	}
}

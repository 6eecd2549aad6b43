package util.picking;

import java.awt.image.BufferedImage;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealVector;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.logging.Rvlog;

/**
 * The normals of the points: packing of a unit normal and its score (0 to SCORE_MAX, the
 * higher the better) in one int, and the normal buffers of the panoramic stations (one packed
 * normal a pixel, 0 where no normal could be computed).
 * <p>
 * Packed layout: bits 0-8, 9-17 and 18-26 hold x, y and z quantized from [-1, 1] to [1, 511],
 * bits 27-30 the score; a packed normal is never 0.
 */
public class RvNormalTool {

	/** How much a normal buffer holds: FULL keeps each normal's score, INT the normal alone (score read as SCORE_MAX). */
	public enum NormalStorageMode {
		FULL,
		INT
	}

	public static final int SCORE_MAX = 10;
	private static final int COMPONENT_MAX = 511;

	private static int quantize(double v) {
		double c = Math.max(-1., Math.min(1., v));
		return 1 + (int) Math.round((c + 1.) / 2. * (COMPONENT_MAX - 1));
	}

	private static float unquantize(int q) {
		return (float) ((q - 1) * 2. / (COMPONENT_MAX - 1) - 1.);
	}

	/** Packs a normal (normalized here) and its score (clamped to 0..SCORE_MAX). */
	public static int normal2defaultNormalPacked(double nx, double ny, double nz, int score) {
		double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (len > 0) {
			nx /= len;
			ny /= len;
			nz /= len;
		}
		int s = Math.max(0, Math.min(SCORE_MAX, score));
		return quantize(nx) | (quantize(ny) << 9) | (quantize(nz) << 18) | (s << 27);
	}

	public static int normal2defaultNormalPacked(float nx, float ny, float nz, int score) {
		return normal2defaultNormalPacked((double) nx, (double) ny, (double) nz, score);
	}

	/** The unit normal of a packed normal. */
	public static Vector3f defaultNormalPacked2normal(int packed) {
		Vector3f n = new Vector3f(unquantize(packed & 0x1FF), unquantize((packed >> 9) & 0x1FF), unquantize((packed >> 18) & 0x1FF));
		if (n.lengthSquared() > 0) n.normalize();
		return n;
	}

	/** The score of a packed normal. */
	public static int defaultNormalPacked2score(int packed) {
		return (packed >>> 27) & 0xF;
	}

	/**
	 * Reads the normal of a pixel of a normal buffer into normal, moved by the matrix when given.
	 *
	 * @return the score of the normal, -1 when the pixel has none (or lies outside the image)
	 */
	public static int getNormalInfo(BufferedImage normalImg, Mat4d transformation, int col, int row, Vector3d normal, NormalStorageMode mode) {
		if (normalImg == null || col < 0 || row < 0 || col >= normalImg.getWidth() || row >= normalImg.getHeight())
			return -1;
		int packed = normalImg.getRGB(col, row);
		if (packed == 0)
			return -1;
		Vector3f n = defaultNormalPacked2normal(packed);
		normal.set(n.x, n.y, n.z);
		if (transformation != null) {
			transformation.transform(normal);
			normal.normalize();
		}
		return mode == NormalStorageMode.FULL ? defaultNormalPacked2score(packed) : SCORE_MAX;
	}

	/** The pixel value stored for a normal in a buffer of this mode. */
	private static int storedPixel(Vector3d n, int score, NormalStorageMode mode) {
		return normal2defaultNormalPacked(n.x, n.y, n.z, mode == NormalStorageMode.FULL ? score : SCORE_MAX);
	}

	/**
	 * Computes the normal buffer of a depth buffer: for each pixel of a destW x destW/2 image,
	 * the normal of the plane fitted on the points of the depth buffer around it (a window of
	 * searchHalfSizeCanonic pixels about it, at the size of a destination pixel), turned
	 * toward the station. A pixel gets no normal when fewer than the ratio of the window hold a
	 * point or when the flatness score (smallest eigenvalue over the sum) passes scoreMaxAllowed.
	 *
	 * @param bVerbose log the number of normals found
	 */
	public static BufferedImage generateNormalBuffer(RvDepthBufferPano db, int destW, double scoreMaxAllowed, double nbPointsMinRequiredForNormalCalculation_ratio,
			int searchHalfSizeCanonic, boolean bVerbose, NormalStorageMode mode) {
		if (db == null || destW <= 0)
			return null;
		int destH = Math.max(1, destW / 2);
		BufferedImage res = new BufferedImage(destW, destH, BufferedImage.TYPE_INT_ARGB);
		Point3d[][] points = depthPoints(db, destW, destH);
		int side = 2 * searchHalfSizeCanonic + 1;
		int nbMin = (int) Math.ceil(side * side * nbPointsMinRequiredForNormalCalculation_ratio);
		Vector3d n = new Vector3d();
		int nbFound = 0;
		for (int row = 0; row < destH; row++) {
			for (int col = 0; col < destW; col++) {
				Point3d center = points[row][col];
				if (center == null)
					continue;
				double score = fitNormal(points, col, row, searchHalfSizeCanonic, nbMin, n);
				if (score < 0 || score > scoreMaxAllowed)
					continue;
				if (n.x * center.x + n.y * center.y + n.z * center.z > 0)
					n.negate();
				int scoreInt = (int) Math.round(SCORE_MAX * (1. - (scoreMaxAllowed > 0 ? score / scoreMaxAllowed : 0)));
				res.setRGB(col, row, storedPixel(n, scoreInt, mode));
				nbFound++;
			}
		}
		if (bVerbose) Rvlog.logger.info("normal buffer " + destW + "x" + destH + ": " + nbFound + " normals");
		return res;
	}

	/** The points of the depth buffer sampled at the destination size (null where none). */
	private static Point3d[][] depthPoints(RvDepthBufferPano db, int destW, int destH) {
		Point3d[][] points = new Point3d[destH][destW];
		int w = db.getWidth();
		int h = db.getHeight();
		for (int row = 0; row < destH; row++) {
			for (int col = 0; col < destW; col++) {
				Point3d p = new Point3d();
				int c = Math.min(w - 1, (int) ((col + .5) * w / destW));
				int r = Math.min(h - 1, (int) ((row + .5) * h / destH));
				if (db.getCoordinates(null, c, r, RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality, p))
					points[row][col] = p;
			}
		}
		return points;
	}

	/** Fits a plane on the window's points: its normal in n, and its score; -1 with too few points. */
	private static double fitNormal(Point3d[][] points, int col, int row, int halfSize, int nbMin, Vector3d n) {
		int h = points.length;
		int w = points[0].length;
		double sx = 0, sy = 0, sz = 0;
		int nb = 0;
		for (int r = Math.max(0, row - halfSize); r <= Math.min(h - 1, row + halfSize); r++) {
			for (int dc = -halfSize; dc <= halfSize; dc++) {
				Point3d p = points[r][Math.floorMod(col + dc, w)];
				if (p == null)
					continue;
				sx += p.x;
				sy += p.y;
				sz += p.z;
				nb++;
			}
		}
		if (nb < Math.max(3, nbMin))
			return -1;
		double mx = sx / nb, my = sy / nb, mz = sz / nb;
		double[][] cov = new double[3][3];
		for (int r = Math.max(0, row - halfSize); r <= Math.min(h - 1, row + halfSize); r++) {
			for (int dc = -halfSize; dc <= halfSize; dc++) {
				Point3d p = points[r][Math.floorMod(col + dc, w)];
				if (p == null)
					continue;
				double[] d = { p.x - mx, p.y - my, p.z - mz };
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < 3; j++)
						cov[i][j] += d[i] * d[j];
			}
		}
		EigenDecomposition eig = new EigenDecomposition(new Array2DRowRealMatrix(cov));
		double[] values = eig.getRealEigenvalues();
		int iMin = 0;
		double sum = 0;
		for (int i = 0; i < 3; i++) {
			sum += Math.abs(values[i]);
			if (values[i] < values[iMin])
				iMin = i;
		}
		RealVector v = eig.getEigenvector(iMin);
		n.set(v.getEntry(0), v.getEntry(1), v.getEntry(2));
		n.normalize();
		return sum > 0 ? Math.abs(values[iMin]) / sum : 0;
	}

	/**
	 * Computes the dual normal buffer: for each pixel of the normal buffer, the mean of the
	 * normals around it (within dualNormalSearchHalfSize) that turn from its own normal by more
	 * than minimumAngularDeviationInDualNormalSearch, that is the normal of the other face of an
	 * edge, kept when their spread (1 - length of their mean) stays within scoreMaxAllowed. A
	 * dual normal within acceptableAngularDeviationForCanonicAxisPrecision of an axis of the
	 * station is snapped to it. With bCheckQuality, a dual normal is kept only when enough
	 * normals about it (ratio of the quality window) agree with it within
	 * acceptableAngularDeviationInDualNormalQualityCheck.
	 *
	 * @param bVerbose log the number of dual normals found
	 */
	public static BufferedImage generateDualNormalBuffer(RvDepthBufferPano db, BufferedImage imgNormal, boolean bVerbose, NormalStorageMode mode,
			int dualNormalSearchHalfSize, double minimumAngularDeviationInDualNormalSearch, double acceptableAngularDeviationForCanonicAxisPrecision,
			double scoreMaxAllowed, double nbNormalsMinRequiredForDualCalculation_ratio, boolean bCheckQuality, int qualityCheckHalfSize,
			double nbNeighborsMinRequiredForQualityCheck_ratio, double acceptableAngularDeviationInDualNormalQualityCheck) {
		if (imgNormal == null)
			return null;
		int w = imgNormal.getWidth();
		int h = imgNormal.getHeight();
		BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Vector3d[][] normals = new Vector3d[h][w];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				Vector3d n = new Vector3d();
				if (getNormalInfo(imgNormal, null, col, row, n, NormalStorageMode.INT) >= 0)
					normals[row][col] = n;
			}
		}
		double cosMinDev = Math.cos(minimumAngularDeviationInDualNormalSearch);
		double cosCanonic = Math.cos(acceptableAngularDeviationForCanonicAxisPrecision);
		double cosQuality = Math.cos(acceptableAngularDeviationInDualNormalQualityCheck);
		int side = 2 * dualNormalSearchHalfSize + 1;
		int nbMin = Math.max(1, (int) Math.ceil(side * side * nbNormalsMinRequiredForDualCalculation_ratio));
		int sideQ = 2 * qualityCheckHalfSize + 1;
		int nbMinQ = Math.max(1, (int) Math.ceil(sideQ * sideQ * nbNeighborsMinRequiredForQualityCheck_ratio));
		int nbFound = 0;
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				Vector3d n = normals[row][col];
				if (n == null)
					continue;
				Vector3d dual = new Vector3d();
				int nb = 0;
				for (int r = Math.max(0, row - dualNormalSearchHalfSize); r <= Math.min(h - 1, row + dualNormalSearchHalfSize); r++) {
					for (int dc = -dualNormalSearchHalfSize; dc <= dualNormalSearchHalfSize; dc++) {
						Vector3d o = normals[r][Math.floorMod(col + dc, w)];
						if (o != null && n.dot(o) < cosMinDev) {
							dual.add(o);
							nb++;
						}
					}
				}
				if (nb < nbMin || dual.lengthSquared() == 0)
					continue;
				// the spread of the normals found: 0 when they all agree
				double score = 1. - dual.length() / nb;
				if (score > scoreMaxAllowed)
					continue;
				dual.normalize();
				snapToAxis(dual, cosCanonic);
				if (bCheckQuality && countAgreeing(normals, col, row, qualityCheckHalfSize, dual, cosQuality) < nbMinQ)
					continue;
				int scoreInt = (int) Math.round(SCORE_MAX * (1. - (scoreMaxAllowed > 0 ? score / scoreMaxAllowed : 0)));
				res.setRGB(col, row, storedPixel(dual, scoreInt, mode));
				nbFound++;
			}
		}
		if (bVerbose) Rvlog.logger.info("dual normal buffer " + w + "x" + h + ": " + nbFound + " dual normals");
		return res;
	}

	private static void snapToAxis(Vector3d n, double cosCanonic) {
		double[] c = { n.x, n.y, n.z };
		for (int i = 0; i < 3; i++) {
			if (Math.abs(c[i]) >= cosCanonic) {
				double s = Math.signum(c[i]);
				n.set(i == 0 ? s : 0, i == 1 ? s : 0, i == 2 ? s : 0);
				return;
			}
		}
	}

	private static int countAgreeing(Vector3d[][] normals, int col, int row, int halfSize, Vector3d ref, double cosMax) {
		int h = normals.length;
		int w = normals[0].length;
		int nb = 0;
		for (int r = Math.max(0, row - halfSize); r <= Math.min(h - 1, row + halfSize); r++) {
			for (int dc = -halfSize; dc <= halfSize; dc++) {
				Vector3d o = normals[r][Math.floorMod(col + dc, w)];
				if (o != null && ref.dot(o) >= cosMax)
					nb++;
			}
		}
		return nb;
	}
}

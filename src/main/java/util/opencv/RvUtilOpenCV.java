package util.opencv;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.features2d.AKAZE;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Feature2D;
import org.opencv.features2d.ORB;
import org.opencv.features2d.SIFT;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import tuples.Matrices;
import tuples.Points;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * Registration of images on scans with OpenCV: features are matched between an image and the
 * colour image of a scan, the matched scan pixels give 3D points through the scan's depth, and the
 * pose of the image is solved from them (RANSAC on the perspective-n-point problem).
 */
public class RvUtilOpenCV {

	/** The ratio of Lowe's test between the best and second-best matches. */
	private static final float MATCH_RATIO = 0.75f;
	/** The reprojection error (normalised image units) under which a match agrees with a pose. */
	private static final float RANSAC_REPROJECTION_ERROR = 0.004f;
	private static final int RANSAC_ITERATIONS = 2000;
	/** The half-angle of the virtual camera that a spherical image is seen through. */
	private static final double VIRTUAL_CAMERA_HALF_ANGLE = Math.toRadians(75);

	public enum FeatureDescriptor { SIFT, ORB, AKAZE }

	public enum CameraLensDescriptor { PINHOLE, FISHEYE }

	/** The intrinsics of a camera: its matrix, its distortion and the model of its lens. */
	public static class IntrinsicInfo {
		public final Mat cameraMatrix;
		public final MatOfFloat distCoeffs;
		public final CameraLensDescriptor lens;

		public IntrinsicInfo(Mat cameraMatrix, MatOfFloat distCoeffs, CameraLensDescriptor lens) {
			this.cameraMatrix = cameraMatrix;
			this.distCoeffs = distCoeffs;
			this.lens = lens;
		}
	}

	/** The matrices closest to each other, by their station ids, and the largest difference among them. */
	public static class MaxDifferenceInfo {
		public double _maxResidual = Double.POSITIVE_INFINITY;
		public Set<Integer> _medianMtrxIDs = new HashSet<>();
	}

	public static Feature2D initiateDetector(FeatureDescriptor descriptor) {
		switch (descriptor) {
		case ORB: return ORB.create(10000);
		case AKAZE: return AKAZE.create();
		default: return SIFT.create();
		}
	}

	public static DescriptorMatcher initiateMatcher(FeatureDescriptor descriptor) {
		return DescriptorMatcher.create(descriptor == FeatureDescriptor.SIFT ? DescriptorMatcher.FLANNBASED : DescriptorMatcher.BRUTEFORCE_HAMMING);
	}

	/** @return the image, empty if it can't be read */
	public static Mat readImageFromDisk(Path dir, String fileName, int imageId) {
		final Mat img = Imgcodecs.imread(dir.resolve(fileName).toString(), Imgcodecs.IMREAD_COLOR);
		if (img.empty())
			Rvlog.logger.error("Cannot read image " + imageId + ": " + dir.resolve(fileName));
		return img;
	}

	/**
	 * Reads an image cut in tiles named begin + column + separator + row + extension and puts them
	 * back together.
	 * @return the image, empty if a tile can't be read
	 */
	public static Mat readConcatenateImage(Path root, String begin, int nbColumns, String separator, int nbRows, String extension) {
		final List<Mat> rows = new ArrayList<>();
		for (int row = 0; row < nbRows; row++) {
			final List<Mat> tiles = new ArrayList<>();
			for (int col = 0; col < nbColumns; col++) {
				final Mat tile = Imgcodecs.imread(root.resolve(begin + col + separator + row + extension).toString(), Imgcodecs.IMREAD_COLOR);
				if (tile.empty())
					return new Mat();
				tiles.add(tile);
			}
			final Mat rowImage = new Mat();
			Core.hconcat(tiles, rowImage);
			rows.add(rowImage);
		}
		final Mat image = new Mat();
		Core.vconcat(rows, image);
		return image;
	}

	/** The matches of the two descriptor sets that pass the ratio test. */
	private static List<DMatch> match(DescriptorMatcher matcher, Mat descriptors1, Mat descriptors2) {
		final List<DMatch> good = new ArrayList<>();
		if (descriptors1.empty() || descriptors2.empty())
			return good;
		final List<MatOfDMatch> knn = new ArrayList<>();
		matcher.knnMatch(descriptors1, descriptors2, knn, 2);
		for (MatOfDMatch m : knn) {
			final DMatch[] pair = m.toArray();
			if (pair.length == 2 && pair[0].distance < MATCH_RATIO * pair[1].distance)
				good.add(pair[0]);
		}
		return good;
	}

	/**
	 * Solves the pose from 3D points and their normalised image coordinates.
	 * @return the matrix from the points' frame to the camera's, with its inliers
	 */
	private static TransformationMatrixImg1ToImg2 solvePose(List<Point3> objectPoints, List<Point> imagePoints) {
		if (objectPoints.size() < 6)
			return new TransformationMatrixImg1ToImg2(null, 0, objectPoints.size());
		final Mat rvec = new Mat(), tvec = new Mat(), inliers = new Mat();
		final boolean ok = Calib3d.solvePnPRansac(new MatOfPoint3f(objectPoints.toArray(new Point3[0])), new MatOfPoint2f(imagePoints.toArray(new Point[0])),
				Mat.eye(3, 3, CvType.CV_64F), new MatOfDouble(), rvec, tvec, false, RANSAC_ITERATIONS, RANSAC_REPROJECTION_ERROR, 0.99, inliers);
		if (!ok)
			return new TransformationMatrixImg1ToImg2(null, 0, objectPoints.size());
		final Mat R = new Mat();
		Calib3d.Rodrigues(rvec, R);
		final Matrices.Mat4d mat = RvMatrixTransformation.getIdentity4d();
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++)
				mat.setElement(r, c, R.get(r, c)[0]);
			mat.setElement(r, 3, tvec.get(r, 0)[0]);
		}
		return new TransformationMatrixImg1ToImg2(mat, inliers.rows(), objectPoints.size());
	}

	/**
	 * The pose of a camera image from the scans: each scan's colour image is matched with the image
	 * (reduced by each divisor), and the pose that the most matches agree with is kept.
	 *
	 * @param imgStr the path of a scan's colour image under root, %1$d standing for its station; its
	 *        depth image is beside it, " DEPTH.png" in place of "_C.jpg"
	 * @return the matrix from the best scan's depth frame to the camera, its station id set
	 */
	public static TransformationMatrixImg1ToImg2 pickTransferMatrixAmongScans(Path root, String imgStr, int[] scanStations, Feature2D detector,
			DescriptorMatcher matcher, Mat img2dFull, IntrinsicInfo intrinsicInfo, float[] divisors) {
		TransformationMatrixImg1ToImg2 best = new TransformationMatrixImg1ToImg2(null);
		for (int station : scanStations) {
			final Path colorPath = root.resolve(String.format(imgStr, station));
			final Mat scanImage = Imgcodecs.imread(colorPath.toString(), Imgcodecs.IMREAD_COLOR);
			final RvDepthBufferPano depth = readDepth(Path.of(colorPath.toString().replace("_C.jpg", " DEPTH.png")));
			if (scanImage.empty() || depth == null)
				continue;
			final MatOfKeyPoint kpScan = new MatOfKeyPoint();
			final Mat descScan = new Mat();
			detector.detectAndCompute(scanImage, new Mat(), kpScan, descScan);
			for (float divisor : divisors) {
				final Mat img2d = new Mat();
				Imgproc.resize(img2dFull, img2d, new Size(img2dFull.cols() / divisor, img2dFull.rows() / divisor));
				final MatOfKeyPoint kp2d = new MatOfKeyPoint();
				final Mat desc2d = new Mat();
				detector.detectAndCompute(img2d, new Mat(), kp2d, desc2d);
				final KeyPoint[] scanKeys = kpScan.toArray(), keys2d = kp2d.toArray();
				final List<Point3> objectPoints = new ArrayList<>();
				final List<Point> pixels = new ArrayList<>();
				for (DMatch m : match(matcher, desc2d, descScan)) {
					final Point3 P = depthPoint(depth, scanImage, scanKeys[m.trainIdx].pt);
					if (P == null)
						continue;
					objectPoints.add(P);
					pixels.add(new Point(keys2d[m.queryIdx].pt.x * divisor, keys2d[m.queryIdx].pt.y * divisor));
				}
				final TransformationMatrixImg1ToImg2 result = solvePose(objectPoints, normalise(pixels, intrinsicInfo));
				result.setStationID(station);
				if (result.getInlierCnt() > best.getInlierCnt())
					best = result;
			}
		}
		return best;
	}

	private static RvDepthBufferPano readDepth(Path path) {
		try {
			if (!Files.exists(path))
				return null;
			final BufferedImage img = ImageIO.read(path.toFile());
			return (img != null) ? RvDepthBufferPano.create(img, RvDepthBuffer.DepthBufferVersion.FORMAT_V1) : null;
		} catch (IOException e) {
			Rvlog.logger.error("Cannot read depth image " + path + ": " + e.getMessage());
			return null;
		}
	}

	/** The 3D point (depth frame) of the pixel of the scan's colour image, null without depth. */
	private static Point3 depthPoint(RvDepthBufferPano depth, Mat scanImage, Point pixel) {
		final int col = (int) (pixel.x * depth.getWidth() / scanImage.cols());
		final int row = (int) (pixel.y * depth.getHeight() / scanImage.rows());
		final Points.Point3d P = new Points.Point3d();
		if (col < 0 || row < 0 || col >= depth.getWidth() || row >= depth.getHeight() || depth.getDepth(col, row) == 0
				|| !depth.getCoordinates(null, col, row, null, P))
			return null;
		return new Point3(P.x, P.y, P.z);
	}

	/** The pixels of the camera image, undistorted to normalised coordinates. */
	private static List<Point> normalise(List<Point> pixels, IntrinsicInfo intr) {
		if (pixels.isEmpty())
			return pixels;
		final MatOfPoint2f src = new MatOfPoint2f(pixels.toArray(new Point[0]));
		final MatOfPoint2f dst = new MatOfPoint2f();
		if (intr.lens == CameraLensDescriptor.FISHEYE)
			Calib3d.fisheye_undistortPoints(src, dst, intr.cameraMatrix, intr.distCoeffs);
		else
			Calib3d.undistortPoints(src, dst, intr.cameraMatrix, intr.distCoeffs);
		final List<Point> result = new ArrayList<>();
		for (Point p : dst.toArray())
			result.add(p);
		return result;
	}

	/** The unit direction of a pixel of an equirectangular image. */
	private static double[] sphericalDirection(double x, double y, int width, int height) {
		final double azimuth = 2 * Math.PI * x / width;
		final double elevation = Math.PI / 2 - Math.PI * y / height;
		return new double[] { Math.cos(elevation) * Math.cos(azimuth), Math.cos(elevation) * Math.sin(azimuth), Math.sin(elevation) };
	}

	/**
	 * The transformation from a scan (its spherical colour image and depth) to a spherical image:
	 * the matched directions of the spherical image are seen through a virtual camera looking at
	 * their mean, and the pose is solved in it.
	 * @return the matrix from the scan's depth frame to the spherical image's frame
	 */
	public static TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2d(Mat img3Dsphr, Mat img2Dsphr, RvDepthBufferPano depth3D) {
		final Feature2D detector = initiateDetector(FeatureDescriptor.SIFT);
		final MatOfKeyPoint kp3 = new MatOfKeyPoint(), kp2 = new MatOfKeyPoint();
		final Mat desc3 = new Mat(), desc2 = new Mat();
		detector.detectAndCompute(img3Dsphr, new Mat(), kp3, desc3);
		detector.detectAndCompute(img2Dsphr, new Mat(), kp2, desc2);
		final KeyPoint[] keys3 = kp3.toArray(), keys2 = kp2.toArray();
		final List<Point3> objectPoints = new ArrayList<>();
		final List<double[]> bearings = new ArrayList<>();
		final double[] mean = new double[3];
		for (DMatch m : match(initiateMatcher(FeatureDescriptor.SIFT), desc2, desc3)) {
			final Point3 P = depthPoint(depth3D, img3Dsphr, keys3[m.trainIdx].pt);
			if (P == null)
				continue;
			final double[] d = sphericalDirection(keys2[m.queryIdx].pt.x, keys2[m.queryIdx].pt.y, img2Dsphr.cols(), img2Dsphr.rows());
			objectPoints.add(P);
			bearings.add(d);
			for (int k = 0; k < 3; k++)
				mean[k] += d[k];
		}
		final double len = Math.sqrt(mean[0] * mean[0] + mean[1] * mean[1] + mean[2] * mean[2]);
		if (len == 0)
			return new TransformationMatrixImg1ToImg2(null, 0, objectPoints.size());
		// the virtual camera: its Z axis on the mean direction
		final double[] z = { mean[0] / len, mean[1] / len, mean[2] / len };
		final double[] ref = Math.abs(z[2]) < 0.9 ? new double[] { 0, 0, 1 } : new double[] { 1, 0, 0 };
		final double[] x = normalize(cross(ref, z));
		final double[] y = cross(z, x);
		final List<Point3> usedPoints = new ArrayList<>();
		final List<Point> normalised = new ArrayList<>();
		for (int i = 0; i < bearings.size(); i++) {
			final double[] d = bearings.get(i);
			final double dz = dot(d, z);
			if (dz < Math.cos(VIRTUAL_CAMERA_HALF_ANGLE))
				continue;
			usedPoints.add(objectPoints.get(i));
			normalised.add(new Point(dot(d, x) / dz, dot(d, y) / dz));
		}
		final TransformationMatrixImg1ToImg2 inCamera = solvePose(usedPoints, normalised);
		if (inCamera.getTuplesMat4d() == null)
			return inCamera;
		// back from the virtual camera to the spherical image's frame
		final Matrices.Mat4d cameraToSphere = RvMatrixTransformation.getIdentity4d();
		for (int r = 0; r < 3; r++) {
			cameraToSphere.setElement(r, 0, x[r]);
			cameraToSphere.setElement(r, 1, y[r]);
			cameraToSphere.setElement(r, 2, z[r]);
		}
		return new TransformationMatrixImg1ToImg2(RvMatrixTransformation.prod(cameraToSphere, inCamera.getTuplesMat4d()), inCamera.getInlierCnt(),
				objectPoints.size());
	}

	private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double[] normalize(double[] a) {
		final double n = Math.sqrt(dot(a, a));
		return new double[] { a[0] / n, a[1] / n, a[2] / n };
	}

	/** @return the distance between the translations of the matrices */
	public static double getTransltnDifference(Matrices.Mat4d m1, Matrices.Mat4d m2) {
		final double dx = m1.m03 - m2.m03, dy = m1.m13 - m2.m13, dz = m1.m23 - m2.m23;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * @param axis 0, 1 or 2 for the difference along that axis, any other for the distance
	 */
	public static double getTransltnDifference(TransformationMatrixImg1ToImg2 t1, TransformationMatrixImg1ToImg2 t2, int axis) {
		final Matrices.Mat4d m1 = t1.getTuplesMat4d(), m2 = t2.getTuplesMat4d();
		if (axis >= 0 && axis < 3)
			return Math.abs(m1.getElement(axis, 3) - m2.getElement(axis, 3));
		return getTransltnDifference(m1, m2);
	}

	/** @return the angle in degrees of the rotation from one matrix's rotation to the other's */
	public static double getRotationDifference(Matrices.Mat4d m1, Matrices.Mat4d m2) {
		final Matrices.Mat3d r1 = new Matrices.Mat3d(), r2 = new Matrices.Mat3d();
		m1.getRotationScale(r1);
		m2.getRotationScale(r2);
		r1.normalize();
		r2.normalize();
		r1.transpose();
		r1.mul(r2);
		final double cos = Math.max(-1, Math.min(1, (r1.m00 + r1.m11 + r1.m22 - 1) / 2));
		return Math.toDegrees(Math.acos(cos));
	}

	/**
	 * The nbMatrices matrices whose rotations are the closest to each other: for each matrix, its
	 * nbMatrices - 1 closest ones; the group whose largest difference is the smallest is kept.
	 */
	public static MaxDifferenceInfo getMedianTrasformationMatricesByAngle(List<TransformationMatrixImg1ToImg2> matrices, int nbMatrices) {
		final MaxDifferenceInfo result = new MaxDifferenceInfo();
		for (TransformationMatrixImg1ToImg2 center : matrices) {
			final List<double[]> differences = new ArrayList<>();
			for (int j = 0; j < matrices.size(); j++)
				if (matrices.get(j) != center)
					differences.add(new double[] { getRotationDifference(center.getTuplesMat4d(), matrices.get(j).getTuplesMat4d()), j });
			if (differences.size() < nbMatrices - 1)
				continue;
			differences.sort((a, b) -> Double.compare(a[0], b[0]));
			final double maxResidual = differences.get(nbMatrices - 2)[0];
			if (maxResidual < result._maxResidual) {
				result._maxResidual = maxResidual;
				result._medianMtrxIDs = new HashSet<>();
				result._medianMtrxIDs.add(center.getStationID());
				for (int k = 0; k < nbMatrices - 1; k++)
					result._medianMtrxIDs.add(matrices.get((int) differences.get(k)[1]).getStationID());
			}
		}
		return result;
	}

	/** @return the indices of the two matrices whose translations are the farthest apart */
	public static int[] getPairMaxDeviationDstnc(List<TransformationMatrixImg1ToImg2> matrices) {
		final int[] pair = { 0, 0 };
		double max = -1;
		for (int i = 0; i < matrices.size(); i++)
			for (int j = i + 1; j < matrices.size(); j++) {
				final double d = getTransltnDifference(matrices.get(i), matrices.get(j), -1);
				if (d > max) {
					max = d;
					pair[0] = i;
					pair[1] = j;
				}
			}
		return pair;
	}
}

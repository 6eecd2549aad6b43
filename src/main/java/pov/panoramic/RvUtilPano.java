package pov.panoramic;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvMatrixTransformation;

/**
 * Conversions between directions, spherical coordinates (azimuth theta in [0, 2pi), elevation
 * phi in [-pi/2, pi/2]) and the pixels of the equirectangular images of the stations. The images
 * are mirrored: column W-1 is the azimuth 0, row 0 the zenith. Directions are given in the motor
 * system of the scanner (x, y, z motor = -x, z, y real).
 */
public class RvUtilPano {

	private RvUtilPano() {
	}

	/** the part of a full turn, in percent */
	public static Double radiansToPercent(double radians) {
		return radians * 100.0 / (2 * Math.PI);
	}

	/** the pixel (sub-pixel accurate, column possibly just below 0) of spherical coordinates in a W by H image */
	public static Points.Point2d sphericalCoordinatesToPixelCoordinatesDouble(Points.Point2d sphericalCoords, int width, int height) {
		double x = width - 1 - sphericalCoords.x * width / (2 * Math.PI);
		double y = height * (0.5 - sphericalCoords.y / Math.PI);
		return new Points.Point2d(x, y);
	}

	/** the pixel of a unit direction of the motor system in a W by H image */
	public static Points.Point2d getPixelCoordinatesDouble(double xMotor, double yMotor, double zMotor, int width, int height) {
		Points.Point3d real = new Points.Point3d(-xMotor, zMotor, yMotor);
		return sphericalCoordinatesToPixelCoordinatesDouble(RvMatrixTransformation.getSphericalCoordinates(real), width, height);
	}

	/**
	 * The pixel of a direction of the image system in an image of the given full width, whose
	 * margin is imageMargin pixels on each side.
	 */
	public static Points.Point2d getPanoramicImageCoordinates_local(Vectors.Vector3d direction, int imageMargin, int imageWidthIncludingMargin) {
		int width = imageWidthIncludingMargin - 2 * imageMargin;
		Points.Point2d p = getPixelCoordinatesDouble(direction.x, direction.y, direction.z, width, width / 2);
		p.x += imageMargin;
		return p;
	}

	/**
	 * The pixel of the destination image showing the centre of a pixel of the source image, the
	 * two images having the same aspect and their own margins.
	 */
	public static Points.Point2d srcColRow2destColRowDouble_Panoramic(int iCol, int iRow, int srcMargin, int srcWidthIncludingMargin, int destMargin,
			int destWidthIncludingMargin) {
		double ratio = (double) (destWidthIncludingMargin - 2 * destMargin) / (srcWidthIncludingMargin - 2 * srcMargin);
		return new Points.Point2d((iCol - srcMargin + 0.5) * ratio - 0.5 + destMargin, (iRow + 0.5) * ratio - 0.5);
	}

	/** the pixel of the destination image holding the centre of a pixel of the source image */
	public static Points.Point2i srcColRow2destColRow_Panoramic(int iCol, int iRow, int srcMargin, int srcWidthIncludingMargin, int destMargin,
			int destWidthIncludingMargin) {
		int destWidth = destWidthIncludingMargin - 2 * destMargin;
		double ratio = (double) destWidth / (srcWidthIncludingMargin - 2 * srcMargin);
		int col = (int) Math.floor((iCol - srcMargin + 0.5) * ratio);
		int row = (int) Math.floor((iRow + 0.5) * ratio);
		col = Math.max(0, Math.min(destWidth - 1, col)) + destMargin;
		row = Math.max(0, Math.min(destWidth / 2 - 1, row));
		return new Points.Point2i(col, row);
	}
}

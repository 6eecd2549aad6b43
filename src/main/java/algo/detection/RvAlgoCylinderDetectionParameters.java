package algo.detection;

import settings.RvAlgoSettings;

/**
 * The sizes of the cylinder detection that adapt to the radius searched: the point spacing, the
 * slices and windows of the circle searches, the extensions tried. A radius of 0 or less means that
 * none is proposed, and the largest radius allowed is then assumed.
 */
public class RvAlgoCylinderDetectionParameters {

	/** The points read per circumference of a circle. */
	private static final double POINTS_PER_CIRCUMFERENCE = 64;
	private static final double VOXEL_SIZE_MIN = 0.002;
	private static final double VOXEL_SIZE_MAX = 0.05;

	/** The radius the sizes are computed from. */
	private static double radiusOrDefault(double radius) {
		return radius > 0 ? radius : RvAlgoSettings.cylRadiusAllowedMax;
	}

	/** The spacing of the points read for a circle of this radius. */
	public static double getAdaptiveVoxelSize(double radius) {
		final double size = 2 * Math.PI * radiusOrDefault(radius) / POINTS_PER_CIRCUMFERENCE;
		return Math.max(VOXEL_SIZE_MIN, Math.min(VOXEL_SIZE_MAX, size));
	}

	/** The spacings the axis is searched with, from the coarsest. */
	public static double[] getAdaptiveAxisSearchVoxelSizes(double radius) {
		final double size = getAdaptiveVoxelSize(radius);
		return new double[] { 2 * size, size };
	}

	/** The smallest radius accepted when about this radius is searched. */
	public static double getAdaptiveRadiusMinAllowed(double radius) {
		return radius > 0 ? (1 - RvAlgoSettings.ratioToleranceDeltaRadius) * radius : RvAlgoSettings.cylRadiusAllowedMin;
	}

	/** The largest radius accepted when about this radius is searched. */
	public static double getAdaptiveRadiusMaxAllowed(double radius) {
		return radius > 0 ? (1 + RvAlgoSettings.ratioToleranceDeltaRadius) * radius : RvAlgoSettings.cylRadiusAllowedMax;
	}

	/** The thickness of a slice searched for a circle. */
	public static double getAdaptiveCircleSearchSliceThickness(double radius) {
		return Math.min(RvAlgoSettings.circleSearchThickness, Math.max(4 * getAdaptiveVoxelSize(radius), 0.5 * radiusOrDefault(radius)));
	}

	/** The slice thicknesses tried when no radius is proposed, from the thinnest. */
	public static double[] getDefaultCircleSearchSliceThicknessRange() {
		final double max = RvAlgoSettings.circleSearchThickness;
		return new double[] { max / 4, max / 2, max };
	}

	/** The side of the window (a cube about the axis) searched for the continuation of the cylinder. */
	public static double getAdaptiveExtensionSearchCubeSize(double radius) {
		return 2 * RvAlgoSettings.radiusInflateRatio * radiusOrDefault(radius) + 4 * getAdaptiveVoxelSize(radius);
	}

	/** The length of each extension tried beyond an end. */
	public static double getAdaptiveExtensionProposition(double radius) {
		return Math.min(RvAlgoSettings.extensionLength, Math.max(RvAlgoSettings.cylinderLengthAllowedMin, 4 * radiusOrDefault(radius)));
	}

	/** The length below which a change of the axis is taken as noise. */
	public static double getAdaptivePerturbanceLength(double radius) {
		return Math.max(2 * getAdaptiveCircleSearchSliceThickness(radius), radiusOrDefault(radius));
	}

	/** The depth searched about the pivot along the tried axes: through it, or from it on one side. */
	public static double getAdaptiveSearchDepth(double radius, boolean bPassingThruPivot) {
		final double depth = RvAlgoSettings.nbSectionsMax * getAdaptiveCircleSearchSliceThickness(radius);
		return bPassingThruPivot ? depth : depth / 2;
	}

	/** The radius about the seed searched for the preferred axes. */
	public static double getAdaptiveSeedPreferredAxisSearchRange(double radius) {
		return Math.max(RvAlgoSettings.seedNormalSearchRadius, radiusOrDefault(radius));
	}

	/** The points a slice of this length needs close to the surface to count as cylinder. */
	public static double getAdaptiveSliceNbInliers(double radius, double sliceLength) {
		return RvAlgoSettings.nbPtsCloseToCylRadius1mLength10cmVoxel1cm * scale(radius, sliceLength);
	}

	/** The points inside a slice of this length beyond which the cylinder is broken. */
	public static double getAdaptiveSliceNbOutliers(double radius, double sliceLength) {
		return RvAlgoSettings.nbPtsInsideCylRadius1mLength10cmVoxel1cm * scale(radius, sliceLength);
	}

	/** The point count of a slice relative to that of radius 1 m, length 10 cm and spacing 1 cm. */
	private static double scale(double radius, double sliceLength) {
		final double voxel = getAdaptiveVoxelSize(radius);
		return radiusOrDefault(radius) * (sliceLength / 0.1) * (0.01 / voxel) * (0.01 / voxel);
	}
}

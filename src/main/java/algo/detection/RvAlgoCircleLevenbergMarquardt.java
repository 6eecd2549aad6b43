package algo.detection;

/**
 * Fit parameters of a CIRCLE in the plane of its cartesian system (cu, cv, r): the points are given
 * in that system, only their two first coordinates count.
 */
public class RvAlgoCircleLevenbergMarquardt extends RvMeanSquareFitParameters {

	public static final int classId = 100001;

	public static final int searchDim = 3;
	public static final int index_cu = 0;
	public static final int index_cv = 1;
	public static final int index_r = 2;

	public RvAlgoCircleLevenbergMarquardt() {
		super();
		initialize(searchDim);
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPointsMinRequired() {
		return 4;
	}

	@Override
	public double[] calculateSupportParameters(double[] p) {
		return new double[0];
	}

	/** The distance of the point to the centre, in the plane. */
	@Override
	public double distanceToCenter(double x, double y, double z, double[] p, double[] pc) {
		return Math.hypot(x - p[index_cu], y - p[index_cv]);
	}

	@Override
	public double distanceSigneeFast(double x, double y, double z, double[] p, double[] pc, double distance) {
		return distance - p[index_r];
	}

	@Override
	public double deriveePartielleFast(int i, double x, double y, double z, double[] p, double[] pc, double distance) {
		switch (i) {
		case index_cu: return distance == 0 ? 0 : -(x - p[index_cu]) / distance;
		case index_cv: return distance == 0 ? 0 : -(y - p[index_cv]) / distance;
		case index_r: return -1;
		default: return 0;
		}
	}
}

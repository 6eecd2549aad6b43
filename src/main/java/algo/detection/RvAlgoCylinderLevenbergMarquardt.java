package algo.detection;

import java.util.List;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.indexation.IRvSpatialIndexingRecord;

/**
 * Fit parameters of a CYLINDER (theta, phi, a, b, r): the axis has the direction u(theta, phi) and
 * passes through a.v + b.w, where (u, v, w) is the frame of the support parameters; r is the radius.
 * <p>Support parameters of a direction (theta, phi): u at 0..2, v = du/dtheta at 3..5, w at 6..8
 * (du/dphi = sin(theta).w), cos and sin of theta at 12, 13, of phi at 14, 15, theta and phi at 16, 17.</p>
 */
public class RvAlgoCylinderLevenbergMarquardt extends RvMeanSquareFitParameters {

	public static final int classId = 100002;

	public static final int searchDim = 5;
	public static final int index_theta = 0;
	public static final int index_phi = 1;
	public static final int index_a = 2;
	public static final int index_b = 3;
	public static final int index_r = 4;

	/** The angle step of the numerical derivatives by theta and phi. */
	private static final double ANGLE_STEP = 1e-6;

	public RvAlgoCylinderLevenbergMarquardt() {
		super();
		initialize(searchDim);
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPointsMinRequired() {
		return 6;
	}

	/** The support parameters of the direction (theta, phi). */
	public static double[] getCartesianSystemSupportParameters(double theta, double phi) {
		final double ct = Math.cos(theta), st = Math.sin(theta);
		final double cp = Math.cos(phi), sp = Math.sin(phi);
		return new double[] {
			st * cp, st * sp, ct,		// u
			ct * cp, ct * sp, -st,		// v
			-sp, cp, 0,					// w
			0, 0, 0,
			ct, st, cp, sp,
			theta, phi };
	}

	/** The support parameters of the direction (x, y, z), which need not be unit. */
	public static double[] getCartesianSystemSupportParameters(double x, double y, double z) {
		final double len = Math.sqrt(x * x + y * y + z * z);
		final double theta = Math.acos(Math.max(-1., Math.min(1., z / len)));
		final double phi = Math.atan2(y, x);
		return getCartesianSystemSupportParameters(theta, phi);
	}

	/** @return the unit axis of the cylinder parameters */
	public static Vector3d getAxis(double[] params) {
		final double[] pc = getCartesianSystemSupportParameters(params[index_theta], params[index_phi]);
		return new Vector3d(pc[0], pc[1], pc[2]);
	}

	/** @return the point of the axis closest to the origin */
	public static Point3d getAxisPoint(double[] params) {
		final double[] pc = getCartesianSystemSupportParameters(params[index_theta], params[index_phi]);
		final double a = params[index_a], b = params[index_b];
		return new Point3d(a * pc[3] + b * pc[6], a * pc[4] + b * pc[7], a * pc[5] + b * pc[8]);
	}

	/** The parameters of the cylinder of axis C1 C2 and radius r. */
	private static double[] toStandardParameters(Point3d C1, Point3d C2, double r) {
		final double[] pc = getCartesianSystemSupportParameters(C2.x - C1.x, C2.y - C1.y, C2.z - C1.z);
		// the axis point is C1 less its component along the axis: its coordinates on v and w
		final double a = C1.x * pc[3] + C1.y * pc[4] + C1.z * pc[5];
		final double b = C1.x * pc[6] + C1.y * pc[7] + C1.z * pc[8];
		return new double[] { pc[16], pc[17], a, b, r };
	}

	/**
	 * Fits a cylinder to the points from the cylinder of axis C1 C2 and radius r.
	 * @return the fit, null without enough points
	 */
	public static RvMeanSquareFitParameters doLevenbergMarquardt(Point3d C1, Point3d C2, double r, List<IRvSpatialIndexingRecord> pts, boolean withCallbacks) {
		if (C1 == null || C2 == null || pts == null || C1.distance(C2) == 0)
			return null;
		final RvAlgoCylinderLevenbergMarquardt fitter = new RvAlgoCylinderLevenbergMarquardt();
		fitter.setParameters(toStandardParameters(C1, C2, r));
		if (pts.size() < fitter.nbPointsMinRequired())
			return null;
		fitter.methodeLevenbergMarquardt(pts, null, null);
		return fitter;
	}

	@Override
	public double[] calculateSupportParameters(double[] p) {
		return getCartesianSystemSupportParameters(p[index_theta], p[index_phi]);
	}

	/** The distance of the point to the axis. */
	@Override
	public double distanceToCenter(double x, double y, double z, double[] p, double[] pc) {
		final double a = p[index_a], b = p[index_b];
		final double qx = x - a * pc[3] - b * pc[6];
		final double qy = y - a * pc[4] - b * pc[7];
		final double qz = z - a * pc[5] - b * pc[8];
		final double along = qx * pc[0] + qy * pc[1] + qz * pc[2];
		final double px = qx - along * pc[0], py = qy - along * pc[1], pz = qz - along * pc[2];
		return Math.sqrt(px * px + py * py + pz * pz);
	}

	@Override
	public double distanceSigneeFast(double x, double y, double z, double[] p, double[] pc, double distance) {
		return distance - p[index_r];
	}

	@Override
	public double deriveePartielleFast(int i, double x, double y, double z, double[] p, double[] pc, double distance) {
		switch (i) {
		case index_theta:
		case index_phi: {
			// numerical: the frame turns with the direction
			final double[] q = p.clone();
			q[i] += ANGLE_STEP;
			final double plus = distanceToCenter(x, y, z, q, calculateSupportParameters(q));
			q[i] -= 2 * ANGLE_STEP;
			final double minus = distanceToCenter(x, y, z, q, calculateSupportParameters(q));
			return (plus - minus) / (2 * ANGLE_STEP);
		}
		case index_a:
		case index_b: {
			if (distance == 0)
				return 0;
			// minus the unit radial vector, on the axis point's direction v or w
			final int k = (i == index_a) ? 3 : 6;
			final double a = p[index_a], b = p[index_b];
			final double qx = x - a * pc[3] - b * pc[6];
			final double qy = y - a * pc[4] - b * pc[7];
			final double qz = z - a * pc[5] - b * pc[8];
			return -(qx * pc[k] + qy * pc[k + 1] + qz * pc[k + 2]) / distance;
		}
		case index_r:
			return -1;
		default:
			return 0;
		}
	}
}

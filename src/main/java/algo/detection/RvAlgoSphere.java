package algo.detection;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemEvent;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.nio.file.Path;
import java.util.List;

import object.obj3d.volumes.RvSphereItem;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.pointcloud.RvUtilPointCloud;

/**
 * Fit parameters of a SPHERE (cx, cy, cz, r), and the detection of a sphere from a picked point.
 */
public class RvAlgoSphere extends RvMeanSquareFitParameters {

	public static final int classId = 100003;

	public static final int searchDim = 4;
	public static final int index_r = 3;

	/** The rounds of the detection: each one takes the points around the last sphere found. */
	private static final int NB_DETECTION_ROUNDS = 5;

	public RvAlgoSphere() {
		super();
		initialize(searchDim);
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPointsMinRequired() {
		return 5;
	}

	public static double[] toStandardParameters(float cx, float cy, float cz, double radius) {
		return new double[] { cx, cy, cz, radius };
	}

	/** The spacing the points of a sphere of this radius are read at. */
	public static double getAdaptiveVoxelSize(double radius) {
		return RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radius);
	}

	/** @return true if the sphere meets the box (in its absolute orientation) */
	public static boolean intersects_raw(RvBoundingBox bb, double cx, double cy, double cz, float radius) {
		if (!RvBoundingBox.isValid(bb))
			return false;
		final double[] mm = bb.getAbsoluteMinMax();
		final double dx = Math.max(Math.max(mm[0] - cx, 0), cx - mm[3]);
		final double dy = Math.max(Math.max(mm[1] - cy, 0), cy - mm[4]);
		final double dz = Math.max(Math.max(mm[2] - cz, 0), cz - mm[5]);
		return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
	}

	/**
	 * @param dir the direction of the ray from the eye
	 * @return the first point where the ray meets the sphere, null if it misses it
	 */
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, Point3d center, float radius) {
		final Vector3d d = new Vector3d(dir);
		if (d.length() == 0)
			return null;
		d.normalize();
		final double ox = eye.x - center.x, oy = eye.y - center.y, oz = eye.z - center.z;
		final double b = ox * d.x + oy * d.y + oz * d.z;
		final double c = ox * ox + oy * oy + oz * oz - (double) radius * radius;
		final double disc = b * b - c;
		if (disc < 0)
			return null;
		final double sq = Math.sqrt(disc);
		double t = -b - sq;
		if (t < 0)
			t = -b + sq; // the eye is inside the sphere
		if (t < 0)
			return null;
		final IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
		rec.setCoord(eye.x + t * d.x, eye.y + t * d.y, eye.z + t * d.z);
		return rec;
	}

	@Override
	public double[] calculateSupportParameters(double[] p) {
		return new double[0];
	}

	/** The distance of the point to the centre. */
	@Override
	public double distanceToCenter(double x, double y, double z, double[] p, double[] pc) {
		final double dx = x - p[0], dy = y - p[1], dz = z - p[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	@Override
	public double distanceSigneeFast(double x, double y, double z, double[] p, double[] pc, double distance) {
		return distance - p[index_r];
	}

	@Override
	public double deriveePartielleFast(int i, double x, double y, double z, double[] p, double[] pc, double distance) {
		if (i == index_r)
			return -1;
		if (i < 0 || i > 2 || distance == 0)
			return 0;
		final double coord = (i == 0) ? x : (i == 1) ? y : z;
		return -(coord - p[i]) / distance;
	}

	/**
	 * The algebraic sphere through the points (x² + y² + z² + D x + E y + F z + G = 0 by least squares).
	 * @return the centre and radius, null if the points are degenerate
	 */
	private static double[] algebraicFit(List<IRvSpatialIndexingRecord> pts) {
		final double[][] ata = new double[4][4];
		final double[] atb = new double[4];
		for (IRvSpatialIndexingRecord rec : pts) {
			final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			final double[] row = { x, y, z, 1 };
			final double rhs = -(x * x + y * y + z * z);
			for (int i = 0; i < 4; i++) {
				atb[i] += row[i] * rhs;
				for (int j = 0; j < 4; j++)
					ata[i][j] += row[i] * row[j];
			}
		}
		try {
			final double[] s = new LUDecomposition(new Array2DRowRealMatrix(ata))
					.getSolver().solve(new ArrayRealVector(atb)).toArray();
			final double cx = -s[0] / 2, cy = -s[1] / 2, cz = -s[2] / 2;
			final double r2 = cx * cx + cy * cy + cz * cz - s[3];
			return r2 > 0 ? new double[] { cx, cy, cz, Math.sqrt(r2) } : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Detects the sphere under the pivot: the sphere through the points around the pivot is fitted,
	 * then fitted again to the points around it until it settles; a sphere whose radius is allowed and
	 * whose fit is acceptable is added to the parent group.
	 *
	 * @return null when a sphere was added, else a message
	 */
	public static String detectSphere(RvDetectionFactory.RvDetectionJob job, List<RvSpatialIndexingHelper> SIHs, Point3d pivot, Vector3d pivotTowards,
			RvProject pivotRefProject, int searchPointsNbAncestorsFromLeaf, boolean bFilteredWithMask, int mask, Path algoResultPath,
			Object specificData, RvGroupStructureNode parentGsNode, int ctr) {
		final RvProject destProject = (parentGsNode != null) ? parentGsNode.getRelatedProject() : pivotRefProject;
		final Point3d pivotInDest = IRvProject.common2Data(IRvProject.data2Common(new Point3d(pivot), pivotRefProject), destProject);

		// first sphere: the points around the pivot
		double searchRadius = Math.max(2 * RvAlgoSettings.sphereRadiusAllowedMin, RvAlgoSettings.seedNormalSearchRadius);
		Point3d searchCenter = pivotInDest;
		RvAlgoSphere fit = null;
		for (int round = 0; round < NB_DETECTION_ROUNDS; round++) {
			if (job != null && job.isTerminated())
				return null;
			final List<IRvSpatialIndexingRecord> pts = RvUtilPointCloud.getNeighborPoints(searchCenter, destProject, searchRadius, null, SIHs,
					null, bFilteredWithMask, mask, IRvSpatialIndexingRecord.ColoredCoord3D::new, searchPointsNbAncestorsFromLeaf, null);
			if (pts == null || pts.size() < 5)
				break;
			final double[] start = (fit == null) ? algebraicFit(pts) : fit.getParameters().clone();
			if (start == null)
				break;
			final RvAlgoSphere next = new RvAlgoSphere();
			next.setParameters(start);
			next.methodeLevenbergMarquardt(pts, null, null);
			final double[] p = next.getParameters();
			if (!(p[index_r] > 0) || !(next.getScore() < RvAlgoSettings.acceptableFitScore))
				break;
			fit = next;
			final Point3d center = new Point3d(p[0], p[1], p[2]);
			final double newSearchRadius = center.distance(pivotInDest) + p[index_r] * RvAlgoSettings.radiusInflateRatio;
			if (Math.abs(newSearchRadius - searchRadius) < 0.01 * searchRadius)
				break;
			searchCenter = center;
			searchRadius = p[index_r] * RvAlgoSettings.radiusInflateRatio;
		}

		final double radius = (fit != null) ? fit.getParameters()[index_r] : 0;
		final boolean bValidRadius = !RvAlgoSettings.useSphereRadiusConstraint
				|| (radius >= RvAlgoSettings.sphereRadiusAllowedMin && radius <= RvAlgoSettings.sphereRadiusAllowedMax);
		if (fit == null || !bValidRadius || parentGsNode == null) {
			RvDetectionProgressInfoSphere.sendMessageFail(job);
			Rvlog.logger.error("AUCUNE SPHERE DETECTEE");
			return "Aucune sphère détectée";
		}

		final double[] p = fit.getParameters();
		final RvSphereItem item = new RvSphereItem(RvAppState.getCurrent(), destProject);
		item.setCenter(new Point3d(p[0], p[1], p[2]));
		item.setRadius(radius, false);
		item.name("Sphere_" + ctr, false);
		item.addMetadata("meanSquareFitParameters", fit.toString(), false);

		IRvProject activeProject = RvProjectManager.getRelatedProject(parentGsNode);
		if (activeProject == null)
			activeProject = RvSelectionManager.getActiveProject();
		final RvDE activeDE = activeProject.getDE();
		activeDE.processAddItem(item, parentGsNode, new RvElementStatusFlag(true, true, false), true, -1, null);
		activeProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, item);

		RvDetectionProgressInfoSphere.sendMessageSuccess(job, 2 * radius);
		return null;
	}
}

package algo.detection;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;

/**
 * Detection of a snake (a bent bar or tube of constant radius) by following it: at each step, the
 * circle of its radius is searched in a slice across the current direction, a step ahead of the
 * last centre; the centres found make the tube.
 */
public class RvAlgoSnakeDetection {

	/** The step between two slices, in radii (and never below 1 cm). */
	private static final double STEP_IN_RADII = 3;
	/** The most steps followed. */
	private static final int NB_STEPS_MAX = 500;
	/** The radius searched about the pivot for the first axis and radius. */
	private static final double PIVOT_SEARCH_RADIUS = 0.05;

	/**
	 * Follows the snake from its centre along the direction.
	 *
	 * @param nbSuccessiveStepsWithNoInfoAllowed the slices without a circle allowed in a row before it stops
	 * @param bUpdateOnTheFly whether the tube is added to the group and updated at each step
	 * @return the tube (two centres or more), null if none was followed
	 */
	public static RvGenericTubeItem detectSnake(Point3d center, Vector3d direction, double radius, RvOctreeContext octreeContext,
			int nbSuccessiveStepsWithNoInfoAllowed, Path algoResultPath, String seedName,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateOnTheFly, RvDEItemGroup group) {
		final RvProject project = (octreeContext != null) ? octreeContext.getProject() : (group != null ? group.getRelatedProject() : null);
		if (center == null || direction == null || !(radius > 0))
			return null;
		final List<RvSpatialIndexingHelper> sihs = RvProjectManager.getAllLoadedSpatialIndexingHelpers();
		final double step = Math.max(STEP_IN_RADII * radius, 0.01);
		final double thickness = Math.max(radius, 0.005);
		final List<Point3d> centers = new ArrayList<>();
		centers.add(new Point3d(center));
		Point3d current = new Point3d(center);
		final Vector3d dir = new Vector3d(direction);
		dir.normalize();
		RvGenericTubeItem tube = null;
		int misses = 0;
		for (int i = 0; i < NB_STEPS_MAX && misses <= nbSuccessiveStepsWithNoInfoAllowed; i++) {
			final double distance = step * (misses + 1);
			final Point3d predicted = new Point3d(current.x + distance * dir.x, current.y + distance * dir.y, current.z + distance * dir.z);
			final RvCircleSearchElement circle = findCircle(predicted, dir, radius, thickness, project, sihs, temporarilyLoadedOctreeNodes,
					algoResultPath, seedName + "_" + i);
			if (circle == null) {
				misses++;
				continue;
			}
			misses = 0;
			final Point3d next = circle.getCenter();
			final Vector3d newDir = new Vector3d(next.x - current.x, next.y - current.y, next.z - current.z);
			if (newDir.length() == 0 || newDir.dot(dir) <= 0)
				break;
			newDir.normalize();
			dir.set(newDir);
			centers.add(next);
			current = next;
			if (bUpdateOnTheFly && group != null)
				tube = showTube(tube, centers, radius, project, group, seedName);
		}
		if (centers.size() < 2)
			return null;
		if (bUpdateOnTheFly && group != null)
			return showTube(tube, centers, radius, project, group, seedName);
		final RvGenericTubeItem result = new RvGenericTubeItem(RvAppState.getCurrent(), project);
		result.setGeometry_DUM(centers, radius);
		result.name(seedName, false);
		return result;
	}

	/** Adds the tube to the group the first time, and updates its centres afterwards. */
	private static RvGenericTubeItem showTube(RvGenericTubeItem tube, List<Point3d> centers, double radius, RvProject project, RvDEItemGroup group,
			String name) {
		if (centers.size() < 2)
			return tube;
		if (tube == null) {
			tube = new RvGenericTubeItem(RvAppState.getCurrent(), project);
			tube.setGeometry_DUM(new ArrayList<>(centers), radius);
			tube.name(name, false);
			tube.doneCreating_DUM();
			tube.introduceToDE(group, "", true, true, false, true);
		} else {
			tube.setGeometry_DUM(new ArrayList<>(centers), radius);
			tube.makeShapeObsolete();
		}
		return tube;
	}

	/** The circle of about the radius closest to the predicted centre, in the slice across the direction. */
	private static RvCircleSearchElement findCircle(Point3d predicted, Vector3d direction, double radius, double thickness, RvProject project,
			List<RvSpatialIndexingHelper> sihs, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, Path algoResultPath,
			String name) {
		final double windowSize = 4 * radius * RvAlgoSettings.radiusInflateRatio;
		final List<IRvSpatialIndexingRecord> pts = RvUtilPointCloud.getNeighborPoints(predicted, project, windowSize, null, sihs, null, false, 0,
				IRvSpatialIndexingRecord.ColoredCoord3D::new, 0, temporarilyLoadedOctreeNodes);
		if (pts == null || pts.isEmpty())
			return null;
		final RvCartesianSystem slice = new RvCartesianSystem();
		slice.setOrigin(predicted);
		slice.setVerticalAxis(direction, false);
		final RvCircleSearchResult result = RvCircleSearchResult.findCirclesInClippingPolygon(slice, windowSize, windowSize, project, pts,
				RvAlgoSettings.circleScoreThreshold, radius, algoResultPath, name, true, predicted,
				RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radius), thickness,
				RvAlgoCylinderDetectionParameters.getAdaptiveRadiusMinAllowed(radius), RvAlgoCylinderDetectionParameters.getAdaptiveRadiusMaxAllowed(radius),
				Math.min(RvAlgoSettings.circleSearchNbPointsMin, 8));
		return result.getClosestToUV(0, 0);
	}

	/**
	 * Detects the snake through the picked point: the cylinder that fits the points about it gives
	 * the first centre, direction and radius, then the snake is followed both ways and added to the
	 * project's active group.
	 *
	 * @return "bFoundSnake" (Boolean) and "msg" (String)
	 */
	public static RvConfigurationManager detectSnake(Point3d pivot, RvProject project) {
		final RvConfigurationManager result = new RvConfigurationManager();
		result.setConfigurationItem("bFoundSnake", false);
		final List<RvSpatialIndexingHelper> sihs = RvProjectManager.getAllLoadedSpatialIndexingHelpers();
		final List<IRvSpatialIndexingRecord> pts = RvUtilPointCloud.getNeighborPoints(pivot, project, PIVOT_SEARCH_RADIUS, null, sihs, null, false, 0,
				IRvSpatialIndexingRecord.ColoredCoord3D::new, 0, null);
		final List<Point3d> coords = new ArrayList<>();
		if (pts != null)
			for (IRvSpatialIndexingRecord rec : pts)
				coords.add(rec.getCoordsD());
		final RvCartesianSystem line = RvAlgoLine3d.getInnerSystem(coords);
		if (line == null) {
			result.setConfigurationItem("msg", "No point about the pivot");
			return result;
		}
		// the first cylinder: along the points' spread, its radius their distance to that line
		final Vector3d axis = line.axisZ_double();
		final Point3d origin = line.getOrigin();
		final Point3d C1 = new Point3d(origin.x - PIVOT_SEARCH_RADIUS * axis.x, origin.y - PIVOT_SEARCH_RADIUS * axis.y, origin.z - PIVOT_SEARCH_RADIUS * axis.z);
		final Point3d C2 = new Point3d(origin.x + PIVOT_SEARCH_RADIUS * axis.x, origin.y + PIVOT_SEARCH_RADIUS * axis.y, origin.z + PIVOT_SEARCH_RADIUS * axis.z);
		final RvMeanSquareFitParameters fit = RvAlgoCylinderLevenbergMarquardt.doLevenbergMarquardt(C1, C2, Math.max(origin.distance(pivot), 0.005), pts,
				false);
		if (fit == null || !(fit.getScore() < RvAlgoSettings.acceptableFitScore)) {
			result.setConfigurationItem("msg", "No snake found about the pivot");
			return result;
		}
		final double[] p = fit.getParameters();
		final double radius = p[RvAlgoCylinderLevenbergMarquardt.index_r];
		final Vector3d dir = RvAlgoCylinderLevenbergMarquardt.getAxis(p);
		// the centre: the pivot brought onto the fitted axis
		final Point3d axisPoint = RvAlgoCylinderLevenbergMarquardt.getAxisPoint(p);
		final double t = (pivot.x - axisPoint.x) * dir.x + (pivot.y - axisPoint.y) * dir.y + (pivot.z - axisPoint.z) * dir.z;
		final Point3d center = new Point3d(axisPoint.x + t * dir.x, axisPoint.y + t * dir.y, axisPoint.z + t * dir.z);

		final RvDEItemGroup group = project.getDE().getActiveGroup(true);
		final RvGenericTubeItem forward = detectSnake(center, dir, radius, null, 1, null, "SNAKE_1", null, false, group);
		final Vector3d back = new Vector3d(dir);
		back.negate();
		final RvGenericTubeItem backward = detectSnake(center, back, radius, null, 1, null, "SNAKE_2", null, false, group);
		final List<Point3d> centers = new ArrayList<>();
		if (backward != null)
			for (int i = 0; i < backward.nbCalculatedVertices(); i++)
				centers.add(new Point3d(backward.getCopyCalculatedVertex(i, false)));
		Collections.reverse(centers);
		if (forward != null)
			for (int i = (backward != null ? 1 : 0); i < forward.nbCalculatedVertices(); i++)
				centers.add(new Point3d(forward.getCopyCalculatedVertex(i, false)));
		if (centers.size() < 2) {
			result.setConfigurationItem("msg", "The snake could not be followed");
			return result;
		}
		final RvGenericTubeItem snake = showTube(null, centers, radius, project, group, "SNAKE");
		Rvlog.logger.debug("Snake of " + centers.size() + " centres, radius " + radius);
		result.setConfigurationItem("bFoundSnake", snake != null);
		result.setConfigurationItem("msg", "");
		return result;
	}
}

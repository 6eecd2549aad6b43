package algo.detection;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import properties.PM_Helper;

import tasks.RvTask;

import tuples.Points;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.pointcloud.RvUtilPointCloud;

/**
 * Detection of a rail from a point of its head: the head is the strip of the highest points about
 * the seed; the line through it is followed step by step in both directions while points are found.
 */
public class RvAlgoRail {

	/** The radius of the points read about each step. */
	private static final double SEARCH_RADIUS = 0.3;
	/** The length of a step along the rail. */
	private static final double STEP_LENGTH = 0.25;
	/** The height below the highest point of a step where the rail head's points lie. */
	private static final double HEAD_THICKNESS = 0.02;
	/** The fewest points of the head at a step. */
	private static final int NB_POINTS_MIN = 10;
	/** The most steps on each side. */
	private static final int NB_STEPS_MAX = 400;

	/**
	 * Detects the rail through the seed (in the group's project data system) in the background and
	 * adds it to the group as a line.
	 */
	public static void POC_DETECT_RAIL(Point3d seed, RvDEItemGroup group, RvProgressBar progressBar) {
		if (seed == null || group == null)
			return;
		final RvProject project = group.getRelatedProject();
		final List<RvSpatialIndexingHelper> sihs = RvProjectManager.getAllLoadedSpatialIndexingHelpers();
		final RvTask task = new RvTask(progressBar) {
			@Override
			public Integer doInBackground() {
				RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("POC_DETECT_RAIL"), 0d);
				if (progressBar != null)
					progressBar.setIndeterminate(true);
				final List<Point3d> rail = detectRail(seed, project, sihs);
				RvProgressBar.undisplay(progressBar);
				if (rail.size() < 2) {
					Rvlog.logger.info("No rail found from " + seed);
					return 0;
				}
				final PM_Helper.PropertyList<Points.Point3f> vertices = new PM_Helper.PropertyList<>();
				for (Point3d p : rail)
					vertices.add(new Points.Point3f(p));
				final RvLineItem item = new RvLineItem(RvAppState.getCurrent(), project);
				item.setValue(RvLineItem.LineProperty.VERTEX_TABLE, vertices, true);
				item.name("Rail", false);
				item.doneCreating_DUM();
				item.introduceToDE(group, null);
				return rail.size();
			}
		};
		task.execute();
	}

	/** @return the vertices of the rail's head, one a step, from one end to the other */
	static List<Point3d> detectRail(Point3d seed, RvProject project, List<RvSpatialIndexingHelper> sihs) {
		final List<Point3d> forward = new ArrayList<>();
		final Vector3d direction = follow(seed, null, project, sihs, forward);
		final List<Point3d> rail = new ArrayList<>();
		if (direction == null)
			return rail;
		final List<Point3d> backward = new ArrayList<>();
		direction.negate();
		follow(seed, direction, project, sihs, backward);
		Collections.reverse(backward);
		rail.addAll(backward);
		// the seed's vertex starts both sides: keep it once
		if (!forward.isEmpty() && !rail.isEmpty())
			forward.remove(0);
		rail.addAll(forward);
		return rail;
	}

	/**
	 * Follows the head from the point: at each step the head's points about the point give its
	 * centre and direction (kept on the side of the previous one).
	 * @return the first direction found, null if the head could not be found at the point
	 */
	private static Vector3d follow(Point3d start, Vector3d startDirection, RvProject project, List<RvSpatialIndexingHelper> sihs,
			List<Point3d> vertices) {
		Point3d current = start;
		Vector3d direction = startDirection;
		Vector3d firstDirection = null;
		for (int step = 0; step < NB_STEPS_MAX; step++) {
			final List<Point3d> head = getHeadPoints(current, project, sihs);
			if (head.size() < NB_POINTS_MIN)
				break;
			final RvCartesianSystem line = RvAlgoLine3d.getInnerSystem(head);
			if (line == null)
				break;
			final Vector3d axis = line.axisZ_double();
			if (direction != null && axis.dot(direction) < 0)
				axis.negate();
			// the vertex is the head's centre line at the current point
			final Point3d origin = line.getOrigin();
			final double t = (current.x - origin.x) * axis.x + (current.y - origin.y) * axis.y + (current.z - origin.z) * axis.z;
			final Point3d vertex = new Point3d(origin.x + t * axis.x, origin.y + t * axis.y, origin.z + t * axis.z);
			vertices.add(vertex);
			if (firstDirection == null)
				firstDirection = new Vector3d(axis);
			direction = axis;
			current = new Point3d(vertex.x + STEP_LENGTH * axis.x, vertex.y + STEP_LENGTH * axis.y, vertex.z + STEP_LENGTH * axis.z);
		}
		return firstDirection;
	}

	/** The points about the point that lie within the head's thickness below the highest one. */
	private static List<Point3d> getHeadPoints(Point3d center, RvProject project, List<RvSpatialIndexingHelper> sihs) {
		final List<IRvSpatialIndexingRecord> pts = RvUtilPointCloud.getNeighborPoints(center, project, SEARCH_RADIUS, null, sihs, null, false, 0,
				IRvSpatialIndexingRecord.ColoredCoord3D::new, 0, null);
		final List<Point3d> head = new ArrayList<>();
		if (pts == null || pts.isEmpty())
			return head;
		double zMax = Double.NEGATIVE_INFINITY;
		for (IRvSpatialIndexingRecord rec : pts)
			zMax = Math.max(zMax, rec.getZD());
		for (IRvSpatialIndexingRecord rec : pts)
			if (rec.getZD() >= zMax - HEAD_THICKNESS)
				head.add(rec.getCoordsD());
		return head;
	}
}

package pov;

import app.de.RvDEElement;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import notifications.IRvNotifProgress;

import pov.panoramic.RvUtilPano;

import resource.RvDepthBuffer;

import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

/**
 * Finds the stations from which elements are best seen: the nearest station whose depth buffer
 * shows the element (not hidden behind another surface), one among the standard stations and one
 * among the UHD ones.
 */
public class BestVisibleLocatorHelper {

	/** whether the results of the search are written in the algorithm results folder */
	public static boolean SETTING_SAVE_ALGO_RESULTS = false;

	/** the metadata keys of the best standard and UHD locators of an element */
	public static final String[] bestVisibleLocatorKeys = { "BEST VISIBLE LOCATOR", "BEST VISIBLE LOCATOR UHD" };

	/** a point is hidden when the surface seen in its direction is closer by more than this, in metres */
	public static double s_visibilityTolerance = 0.05;

	private BestVisibleLocatorHelper() {
	}

	/**
	 * @param p a point of the data system of project
	 * @return the distance from the station to the point when the station sees it, else +infinity
	 */
	public static double getDistanceWhenVisible(Point3d p, @Nullable RvProject project, RvLocator locator) {
		if (p == null || locator == null) return Double.POSITIVE_INFINITY;
		Point3d pLoc = RvProjectManager.getPoint(new Point3d(p), project, locator.getProject());
		Point3d center = locator.getCenter();
		double distance = RvUtilGeom.distance(center, pLoc);
		if (distance == 0) return 0;
		RvDepthBuffer db = locator.getPatchedPickDB(CanvasDimensions.Z, true);
		if (db == null || db.getWidth() <= 0 || db.getHeight() <= 0) return Double.POSITIVE_INFINITY;
		Vector3d dir = new Vector3d(pLoc.x - center.x, pLoc.y - center.y, pLoc.z - center.z);
		Matrices.Mat4d mtxDataToDepth = locator.matDataToDepth();
		if (mtxDataToDepth != null) mtxDataToDepth.transform(dir);
		dir.normalize();
		Point2d pixel = RvUtilPano.getPixelCoordinatesDouble(dir.x, dir.y, dir.z, db.getWidth(), db.getHeight());
		int col = Math.floorMod((int) Math.floor(pixel.x), db.getWidth());
		int row = Math.max(0, Math.min(db.getHeight() - 1, (int) Math.floor(pixel.y)));
		double depth = db.getDepth(col, row);
		// no measure in that direction: nothing hides the point
		if (depth <= 0 || depth + s_visibilityTolerance >= distance) return distance;
		return Double.POSITIVE_INFINITY;
	}

	/** the nearest standard and UHD stations seeing the point, null where none does */
	private static RvLocator[] bestFor(List<RvLocator> locators, Point3d p, @Nullable RvProject project) {
		RvLocator[] best = new RvLocator[2];
		double[] bestD = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
		for (RvLocator loc : locators) {
			if (loc == null) continue;
			int slot = loc.isUHD() ? 1 : 0;
			double d = getDistanceWhenVisible(p, project, loc);
			if (d < bestD[slot]) {
				bestD[slot] = d;
				best[slot] = loc;
			}
		}
		return best;
	}

	/**
	 * @param pointsInLocSystem points of the data system of the stations
	 * @param stepLocs the progress to add per point
	 * @return for each point, its best standard and UHD stations; null when the task is cancelled
	 */
	public static List<RvLocator[]> calculateBestVisibleLocator(List<RvLocator> locators, List<Point3d> pointsInLocSystem, @Nullable RvTask task,
			float stepLocs) {
		if (locators == null || pointsInLocSystem == null) return null;
		List<RvLocator[]> result = new ArrayList<>(pointsInLocSystem.size());
		for (Point3d p : pointsInLocSystem) {
			if (task != null && task.isCancelled()) return null;
			RvProject project = locators.isEmpty() || locators.get(0) == null ? null : locators.get(0).getProject();
			result.add(bestFor(locators, p, project));
			if (task != null) task.addPercent(stepLocs);
		}
		return result;
	}

	/**
	 * The best standard and UHD stations for a box of an element: those seeing the most of its
	 * centre and corners, the nearest on a tie.
	 * 
	 * @param innerBB the box in the inner system of the element
	 * @param mtxInnerToData from the inner system to the data system of project
	 */
	public static RvLocator[] calculateBestVisibleLocator(List<RvLocator> locators, RvBoundingBox innerBB, Matrices.Mat4f mtxInnerToData,
			@Nullable RvProject project, @Nullable Path algoResultDirectory, String name, @Nullable IRvNotifProgress notif) {
		RvLocator[] best = new RvLocator[2];
		if (locators == null || !RvBoundingBox.isValid(innerBB)) return best;
		List<Point3d> samples = new ArrayList<>();
		samples.add(new Point3d(innerBB.center()));
		for (Point3f corner : innerBB.getCorners(false)) samples.add(new Point3d(corner));
		if (mtxInnerToData != null) samples.forEach(new Matrices.Mat4d(mtxInnerToData)::transform);

		int[] bestSeen = { 0, 0 };
		double[] bestD = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
		StringBuilder report = new StringBuilder(name).append('\n');
		for (int i = 0; i < locators.size(); i++) {
			RvLocator loc = locators.get(i);
			if (loc == null) continue;
			int seen = 0;
			double dMin = Double.POSITIVE_INFINITY;
			for (Point3d s : samples) {
				double d = getDistanceWhenVisible(s, project, loc);
				if (d == Double.POSITIVE_INFINITY) continue;
				seen++;
				dMin = Math.min(dMin, d);
			}
			int slot = loc.isUHD() ? 1 : 0;
			report.append(loc.name()).append(" : ").append(seen).append('/').append(samples.size()).append('\n');
			if (seen > bestSeen[slot] || (seen == bestSeen[slot] && seen > 0 && dMin < bestD[slot])) {
				bestSeen[slot] = seen;
				bestD[slot] = dMin;
				best[slot] = loc;
			}
			if (notif != null) notif.setPercent(100f * (i + 1) / locators.size());
		}
		if (algoResultDirectory != null) {
			try {
				Files.createDirectories(algoResultDirectory);
				Files.writeString(algoResultDirectory.resolve(name + ".txt"), report.toString());
			} catch (IOException e) {
				Rvlog.logger.error("Could not write the best visible locator results: " + e.getMessage());
			}
		}
		return best;
	}

	/** the task (re)calculating the best stations of the element */
	public static RvTask createBestVisibleLocatorTask(RvDEElement element, boolean bForceCalculation, boolean bCalculateLegacy) {
		if (element == null) return null;
		return new RvTask() {
			@Override
			public Integer doInBackground() {
				element.calculateBestVisibleLocators(bForceCalculation, bCalculateLegacy, this);
				return 0;
			}
		};
	}

	/** the task clearing the best stations of the element */
	public static RvTask createClearBestVisibleLocatorTask(RvDEElement element, @Nullable RvProgressBar progressBar) {
		if (element == null) return null;
		return new RvTask(progressBar) {
			@Override
			public Integer doInBackground() {
				element.clearBestVisibleLocators(true, progressBar, 1.0);
				return 0;
			}
		};
	}

	/** adds the entry that centres the layout (key plan) on the element */
	public static boolean addLocateOnLayout(RvDEElement element, boolean bDefault, List<IRvMenuItem> entries) {
		if (element == null) return false;
		return addLocateOnLayout(bDefault, entries, element::locateOnKeyPlan);
	}

	/** adds the entry that runs the locate action */
	public static boolean addLocateOnLayout(boolean bDefault, List<IRvMenuItem> entries, Runnable locateAction) {
		if (entries == null || locateAction == null) return false;
		entries.add(new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.locateOnLayout"), bDefault,
				"icons/contextmenu/keyplan_on.png", locateAction));
		return true;
	}
}

package util.picking;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import object.misc.RvPovItem;

import tuples.Points.Point2d;
import tuples.Points.Point3d;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

/**
 * The result of a pick under the mouse in a canvas: the picked point (in the common system),
 * the item that gave it (the contributor), the first item hovered that doesn't take part in the
 * picking (non contributor), the hovered station, the elements picked on the reference item, the
 * records of the point cloud and of the contributor, and the magnetism applied to the point.
 * <p>
 * An item magnetizes a point through magnetizeOnLine / magnetizeOnSegment, from the target,
 * the eye and the distance threshold (in pixels) set before it is asked.
 */
public class RvPickingManager {
	/** The canvas of the pick. */
	public RvCanvas3D rvCanvas;

	private Point3d m_pickedPointInCommonSystem = null;
	public boolean pickedPointIsReliable = false;

	/** The item whose point was retained; null for a point of the cloud. */
	public Object contributor = null;
	/** The first hovered item that doesn't take part in the picking. */
	public Object nonContributor = null;
	public Point3d pickedNonContributorPointInCommonSystem = null;
	/** The hovered station. */
	public RvPovItem station = null;
	public Point3d pickedStationPointInCommonSystem = null;
	public Object pickedDetailStation = null;

	/** The object picked (for one contributor) and the detail of it that was picked. */
	public Object pickedObject = null;
	public Object pickedDetail = null;
	public boolean isPickingContributor = false;

	/** The elements picked on the reference item. */
	public RvPickingItemElements pickedElementsConcernedItem = new RvPickingItemElements();

	/** Magnetism: the point to magnetize, the eye, the threshold in pixels, and the result. */
	public Point3d targetInCommonSystem = null;
	public Point3d eyeInCommonSystem = null;
	public double distanceThresholdPixels = 0;
	public Point3d magnetizedPointInCommonSystem = null;
	public boolean isMagnetized = false;
	/** "VERTEX" or "EDGE" once magnetized. */
	public String magnetType = null;

	/** The picked points of the cloud are taken even when items are in front of them. */
	public boolean ignoreEPC = false;

	private final List<RvPickPointInfo> m_pickInfos = new ArrayList<>();
	private RvPickPointInfo m_cloudInfo = null;
	private RvPickPointInfo m_contributorInfo = null;

	public RvPickingManager(RvCanvas3D canvas) {
		rvCanvas = canvas;
	}

	public Point3d pickedPointInCommonSystem() {
		return m_pickedPointInCommonSystem;
	}

	public void setPickedPoint(Point3d p) {
		m_pickedPointInCommonSystem = p;
	}

	public boolean foundPoint() {
		return m_pickedPointInCommonSystem != null;
	}

	/** True when the point was given by an item taking part in the picking. */
	public boolean isContributingPoint() {
		return contributor != null && foundPoint();
	}

	public boolean pickedSomething() {
		return foundPoint() || contributor != null || nonContributor != null || station != null || pickedElementsConcernedItem.isSomeElementPicked();
	}

	/** The pick infos of the items, to be filled and sorted by the picking. */
	public List<RvPickPointInfo> getPickInfos() {
		return m_pickInfos;
	}

	public void setPickedPointFromCloudInfo(RvPickPointInfo info) {
		m_cloudInfo = info;
	}

	public void setPickedPointFromContributor(RvPickPointInfo info) {
		m_contributorInfo = info;
	}

	/** The record of the retained point: the contributor's, else the cloud's (null for none). */
	public RvPickPointInfo getPickedPointInfo() {
		return m_contributorInfo != null ? m_contributorInfo : m_cloudInfo;
	}

	/**
	 * The items under the mouse: the contributor and the non contributor, the one whose point is
	 * nearer the eye first (the contributor when the eye is unknown), then the station.
	 */
	public List<RvDEItem> getHoveredItems() {
		List<RvDEItem> items = new ArrayList<>();
		if (contributor instanceof RvDEItem item) items.add(item);
		if (nonContributor instanceof RvDEItem item && !items.contains(item)) {
			boolean bNearer = eyeInCommonSystem != null && foundPoint() && pickedNonContributorPointInCommonSystem != null
					&& eyeInCommonSystem.distance(pickedNonContributorPointInCommonSystem) < eyeInCommonSystem.distance(m_pickedPointInCommonSystem);
			items.add(bNearer ? 0 : items.size(), item);
		}
		if (station != null && !items.contains(station)) items.add(station);
		return items;
	}

	/** The point of view panel whose pie (shown on its station) is under the mouse, if any. */
	public RvPanelPointOfView getPanelPOV() {
		return pickedDetailStation instanceof RvPanelPointOfView panel ? panel : null;
	}

	public void reset() {
		set(new RvPickingManager(rvCanvas));
	}

	/** Copies the other result into this one. */
	public void set(RvPickingManager other) {
		if (other == null) {
			reset();
			return;
		}
		rvCanvas = other.rvCanvas;
		m_pickedPointInCommonSystem = other.m_pickedPointInCommonSystem;
		pickedPointIsReliable = other.pickedPointIsReliable;
		contributor = other.contributor;
		nonContributor = other.nonContributor;
		pickedNonContributorPointInCommonSystem = other.pickedNonContributorPointInCommonSystem;
		station = other.station;
		pickedStationPointInCommonSystem = other.pickedStationPointInCommonSystem;
		pickedDetailStation = other.pickedDetailStation;
		pickedObject = other.pickedObject;
		pickedDetail = other.pickedDetail;
		isPickingContributor = other.isPickingContributor;
		pickedElementsConcernedItem = new RvPickingItemElements();
		pickedElementsConcernedItem.clone(other.pickedElementsConcernedItem);
		targetInCommonSystem = other.targetInCommonSystem;
		eyeInCommonSystem = other.eyeInCommonSystem;
		distanceThresholdPixels = other.distanceThresholdPixels;
		magnetizedPointInCommonSystem = other.magnetizedPointInCommonSystem;
		isMagnetized = other.isMagnetized;
		magnetType = other.magnetType;
		ignoreEPC = other.ignoreEPC;
		m_pickInfos.clear();
		m_pickInfos.addAll(other.m_pickInfos);
		m_cloudInfo = other.m_cloudInfo;
		m_contributorInfo = other.m_contributorInfo;
	}

	/**
	 * Magnetizes the target on the polyline (closed: its last vertex joins the first): on its
	 * nearest vertex when it is within the threshold on screen, else on the nearest point of its
	 * segments within the threshold.
	 *
	 * @return true when the target was magnetized
	 */
	public boolean magnetizeOnLine(List<Point3d> vertices, boolean bClosed) {
		if (targetInCommonSystem == null || vertices == null || vertices.isEmpty()) return false;
		Point3d best = null;
		double bestDist = distanceThresholdPixels;
		for (Point3d v : vertices) {
			double d = screenDistance(v, targetInCommonSystem);
			if (d <= bestDist) {
				bestDist = d;
				best = v;
			}
		}
		if (best != null) return magnetize(best, "VERTEX");
		int n = vertices.size();
		int nbSegments = bClosed ? n : n - 1;
		bestDist = distanceThresholdPixels;
		for (int i = 0; i < nbSegments; i++) {
			Point3d p = closestOnSegment(vertices.get(i), vertices.get((i + 1) % n), targetInCommonSystem);
			double d = screenDistance(p, targetInCommonSystem);
			if (d <= bestDist) {
				bestDist = d;
				best = p;
			}
		}
		return best != null && magnetize(best, "EDGE");
	}

	/** Magnetizes the target on the segment (its ends first), as magnetizeOnLine. */
	public boolean magnetizeOnSegment(Point3d a, Point3d b) {
		List<Point3d> segment = new ArrayList<>();
		segment.add(a);
		segment.add(b);
		return magnetizeOnLine(segment, false);
	}

	private boolean magnetize(Point3d p, String type) {
		magnetizedPointInCommonSystem = new Point3d(p);
		isMagnetized = true;
		magnetType = type;
		return true;
	}

	/** The distance between two points of the common system, in pixels of the canvas (in meters without a canvas). */
	private double screenDistance(Point3d a, Point3d b) {
		if (rvCanvas == null) return a.distance(b);
		Point2d pa = rvCanvas.get3DTo2DPoint(a);
		Point2d pb = rvCanvas.get3DTo2DPoint(b);
		return pa.distance(pb);
	}

	private static Point3d closestOnSegment(Point3d a, Point3d b, Point3d p) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2;
		t = Math.max(0, Math.min(1, t));
		return new Point3d(a.x + t * dx, a.y + t * dy, a.z + t * dz);
	}

	@Override
	public String toString() {
		return "pick: point " + m_pickedPointInCommonSystem + (pickedPointIsReliable ? " (reliable)" : "") + ", contributor " + contributor
				+ ", non contributor " + nonContributor + ", station " + station + (isMagnetized ? ", magnetized " + magnetType : "")
				+ ", elements " + pickedElementsConcernedItem;
	}
}

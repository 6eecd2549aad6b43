package util.indexation;

import algo.IRvRegion;

import app.IPayload;
import app.project.RvProject;

import event.RvContextMenuEvent;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import lorranix.RegionContainer;

import octree.RvPointCloudOctree;

import pov.RvLocator;

import tuples.Points;
import tuples.Vectors;

import util.components.popup.IRvMenuItem;

import view.pov.IRvMenuProvider;

/**
 * The spatial index of the points of an acquisition campaign (an octree, a voxel grid): finds the
 * points inside volumes and the point picked along a ray. It is the payload of its node in the
 * campaign's tree.
 */
public abstract class RvSpatialIndexingHelper implements IPayload, IRvMenuProvider {

	/** the project the points belong to */
	public abstract RvProject getProject();

	/** the project whose data system the points are in */
	public RvProject getRelatedProject() { return getProject(); }

	/** the key of the acquisition campaign */
	public abstract String acquisitionKey();

	/** drops the points read from the files */
	public abstract void cleanBufferedData();

	/** true when the points can be visited (walked through) */
	public abstract boolean isVisitingModeAvailable();

	/** the octree of the points, null when they are not held in one */
	public abstract RvPointCloudOctree getOctree();

	/**
	 * Appends to recordsInside the points inside the inside volumes and out of the outside ones.
	 * @param mapper makes the appended record of each point found
	 * @param granularity one point kept every granularity points
	 */
	public abstract void getSpatialIndexingRecords(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes,
			List<IRvSpatialIndexingRecord> recordsInside, boolean bFilteredWithMask, int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, int granularity);

	/** the point nearest to the eye along the ray, null if none */
	public abstract IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye, Vectors.Vector3d direction, double distanceToPivotMin,
			double distanceToPivotMax, float neighborhoodRadiusAt1meterRange, boolean bFilteredWithMask, int mask, int pickShape,
			RvLocator locator, boolean bOnlyDisplayedNodes, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate);

	@Override
	public abstract Object invoke(String name, String... params);

	@Override
	public abstract Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e);

	/**
	 * Reads the index from its files, the long part of opening a campaign. An index held in memory
	 * has nothing to read.
	 * @param progressHandler told the progress, from 0 to 1
	 */
	public void loadHeavy(Consumer<Float> progressHandler) {
		if (progressHandler != null)
			progressHandler.accept(1f);
	}
}

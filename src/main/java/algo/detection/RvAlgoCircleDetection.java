/*
 * Searches point-cloud neighbourhoods for circles. The public entry point gathers the points
 * around a pivot and hands them to a region-growth step. That step builds an axis list, with the
 * estimated cylinder axes first and the nine fixed axes of remarkableAxisList after them. For each
 * axis it runs a planar circle search in a frame whose vertical axis is that axis, and returns the
 * first valid circle found. remarkableAxisList is filled once in the static initializer and read
 * by each search. withinTolerance compares two radii with a relative tolerance.
 */
package algo.detection;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.sqrt;

import app.project.RvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

public class RvAlgoCircleDetection
{

	/**
	 * Holds nine axes in a fixed order: X, Y and Z, then two diagonals in each of the XY, XZ and
	 * YZ planes. They are tried after any estimated axes.
	 */
	public static final List<Vector3d> remarkableAxisList = new ArrayList<>();

	static
	{
		remarkableAxisList.add(RvUtilGeom.axisX()); // 0
		remarkableAxisList.add(RvUtilGeom.axisY());
		remarkableAxisList.add(RvUtilGeom.axisZ());

		Vector3d axisProposition;
		//straight 45 degrees
		axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, RvUtilGeom.HALF_SQRT2, 0);
		// normalize makes each diagonal unit length, whatever the exact component values are.
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);

		axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, -RvUtilGeom.HALF_SQRT2, 0);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);

		axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, 0, RvUtilGeom.HALF_SQRT2);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);

		axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, 0, -RvUtilGeom.HALF_SQRT2);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);

		axisProposition = new Vector3d(0, RvUtilGeom.HALF_SQRT2, RvUtilGeom.HALF_SQRT2);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);

		axisProposition = new Vector3d(0, RvUtilGeom.HALF_SQRT2, -RvUtilGeom.HALF_SQRT2);
		axisProposition.normalize();
		remarkableAxisList.add(axisProposition);

	}

	public static boolean withinTolerance(final double radius1, final double radius2)
	{
		// Uses the global ratio from RvAlgoSettings.
		return withinTolerance(radius1, radius2, RvAlgoSettings.ratioToleranceDeltaRadius);
	}

	public static boolean withinTolerance(final double radius1, final double radius2, final double ratioToleranceDeltaRadius)
	{
		// This is a relative test against the larger radius. For example, with ratio 0.05, radii
		// 10 and 10.4 pass because 0.4 < 0.52, while 10 and 11 fail because 1 >= 0.55. The
		// comparison is strict, so two zero radii fail.
		return abs(radius1 - radius2) < ratioToleranceDeltaRadius * max(radius2, radius1);
	}

	@Deprecated
	private static RvCircleSearchElement tryFindCircleUsingRegionGrowth_ONLY_USED_IN_DETECT_SNAKE(final @NotNull Point3d pivotInDestProject, final RvProject destProject,
	        final List<IRvSpatialIndexingRecord> ptsInitialSearchArea, final RvAlgoCircleSearchParameters circleSearchParam, final double circleSearchCellSize,
	        final double circleSearchThickness, final double circleScoreThreshold, final Path algoResultPath, final String searchPrefixName,
	        final boolean bSaveImageOnlyIfFoundCircle, final double radiusMinAllowed, final double radiusMaxAllowed,
			final int circleSearchNbPointsMin)
	{
		Vector3d[] searchAxesInDestProject = null;

		// The estimate may be null, and in that case only the remarkable axes are searched.
		final List<Vector3d> preferredAxisList = RvAlgoCylinderDetection.estimateHypotheticCylinderAxisUsingRegionGrowth(-1, pivotInDestProject, destProject, ptsInitialSearchArea, RvAlgoSettings.colinearityAngularThreshold, algoResultPath);
		// preferred axes first, then the remarkable axes
		searchAxesInDestProject = new Vector3d[remarkableAxisList.size() + (preferredAxisList != null ? preferredAxisList.size() : 0)];

		int ind = 0;
		if (preferredAxisList != null)
		{
			for (final Vector3d axis : preferredAxisList)
			{
				searchAxesInDestProject[ind++] = axis;
			}
		}

		for (int i = 0; i < remarkableAxisList.size(); i++)
		{
			searchAxesInDestProject[ind++] = remarkableAxisList.get(i);
		}

		final double searchRadiusSize = RvAlgoSettings.searchRadiusSize;
		// The first axis that yields a circle wins, and later axes are not searched.
		for (int i = 0; i < searchAxesInDestProject.length; i++)
		{
			// A fresh frame is built for each axis, with its origin at the pivot and the candidate
			// as its vertical axis. The search window is 2 * searchRadiusSize on each side.
			final RvCartesianSystem cartPlaneThisAxis = new RvCartesianSystem();
			cartPlaneThisAxis.setOrigin(pivotInDestProject);
			cartPlaneThisAxis.setVerticalAxis(searchAxesInDestProject[i], false);

			// The axis index is appended to the prefix so that each axis gets its own output name.
			// A null prefix stays null.
			final RvCircleSearchElement circleFoundInfoInDestProject = tryFindCircleInApproxPlane_ONLY_USED_IN_DETECT_SNAKE(cartPlaneThisAxis, 2.0 * searchRadiusSize, 2.0 * searchRadiusSize, cartPlaneThisAxis.getOrigin(), destProject,
					ptsInitialSearchArea, circleSearchParam, algoResultPath, (searchPrefixName != null ? searchPrefixName + "_" + i : null), bSaveImageOnlyIfFoundCircle, circleSearchCellSize, circleSearchThickness, circleScoreThreshold, radiusMinAllowed, radiusMaxAllowed,circleSearchNbPointsMin);
			if (circleFoundInfoInDestProject != null)
			{
				return circleFoundInfoInDestProject;
			}
		}

		Rvlog.logger.debug("Axis investigation didn't lead to any satisfying result");
		return null;
	}

	@Deprecated
	private static RvCircleSearchElement tryFindCircleInApproxPlane_ONLY_USED_IN_DETECT_SNAKE(final RvCartesianSystem cartPlaneInRefProject, final double width, final double height, final Point3d pivotInRefProject, final RvProject refProject,
	        final List<IRvSpatialIndexingRecord> recordsInRefProject, final RvAlgoCircleSearchParameters circleSearchParams, final Path algoResultPath, final String seedCirclePrefix, final boolean bSaveImageOnlyIfFoundCircle,
	        final double circleSearchCellSize, final double circleSearchThickness, final double circleScoreThreshold, final double radiusMinAllowed, final double radiusMaxAllowed, final int circleSearchNbPointsMin)
	{
		final RvCircleSearchResult thisFaceResultMgr = RvCircleSearchResult.findCirclesInClippingPolygon(cartPlaneInRefProject, width, height, refProject, recordsInRefProject, circleScoreThreshold,
				0,
				algoResultPath, seedCirclePrefix, bSaveImageOnlyIfFoundCircle, pivotInRefProject, circleSearchCellSize, circleSearchThickness, radiusMinAllowed, radiusMaxAllowed, circleSearchNbPointsMin);

		List<RvCircleSearchElement> circlesFound = thisFaceResultMgr != null ? thisFaceResultMgr.getCirclesFound() : null;
		final RvCartesianSystem cartesianThisFace = thisFaceResultMgr != null ? thisFaceResultMgr.getCartesian() : null;
		// A missing result, no circles or no frame all give null.
		if (RvUtil.isNullOrEmpty(circlesFound) || cartesianThisFace == null) { return null; }

		// retain the best (or most central) circle for now...
		RvCircleSearchElement circleFoundInfoInRefProject = null;
		// With a pivot, the first circle whose radius passes isValidCircle is returned, so list
		// order decides. Without one, the valid circle whose centre (cu, cv) lies nearest the
		// frame origin wins. For example, (1, 1) at about 1.414 beats (3, 4) at 5.
		if (pivotInRefProject != null)
		{
			for (final RvCircleSearchElement circleInfo : circlesFound)
			{
				// Null entries count as invalid and are skipped.
				final boolean bIsValidCircle = circleInfo != null ? circleSearchParams.isValidCircle(circleInfo.r) : false;
				if (bIsValidCircle)
				{
					circleFoundInfoInRefProject = circleInfo;
					break;
				}
			}

			return circleFoundInfoInRefProject;
		}
		else
		{
			double dmin = Double.POSITIVE_INFINITY;
			for (final RvCircleSearchElement circleInfo : circlesFound)
			{
				final boolean bIsValidCircle = circleInfo != null ? circleSearchParams.isValidCircle(circleInfo.r) : false;
				if (bIsValidCircle)
				{
					final double d = sqrt(circleInfo.cu * circleInfo.cu + circleInfo.cv * circleInfo.cv);

					if (d < dmin)
					{
						dmin = d;

						circleFoundInfoInRefProject = circleInfo;
					}
				}
			}

			return circleFoundInfoInRefProject;
		}
	}

	@Deprecated
	public static RvCircleSearchElement tryFindCircleAttachedToThisPoint_ONLY_USED_IN_DETECT_SNAKE(final Point3d searchPivotInDestProject, final double searchRadius, final double circleSearchCellSize, final double circleSearchThickness,
	        final RvAlgoCircleSearchParameters circleSearchParam, final RvProject destProject, final List<RvSpatialIndexingHelper> spatialIndexingHelpers, final List<RegionContainer> outsideTheseVolumes,
			final boolean bFilteredWithMask, final int mask, final Path algoResultPath, final String searchPrefixName, final boolean bSaveImageOnlyIfFoundCircle,
	        final Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, final int searchPointsNbAncestorsFromLeaf)
	{
		// Collects records within searchRadius of the pivot, applying the indexing helpers, the
		// excluded volumes and the optional mask. Coord3D::new builds each record, and loaded
		// octree nodes are tracked in the given map.
		final List<IRvSpatialIndexingRecord> ptsInitialSearchArea = RvUtilPointCloud.getNeighborPoints(searchPivotInDestProject, destProject, searchRadius, null, spatialIndexingHelpers, outsideTheseVolumes, bFilteredWithMask, mask,
				IRvSpatialIndexingRecord.Coord3D::new, searchPointsNbAncestorsFromLeaf, temporarilyLoadedOctreeNodes);
		if (RvUtil.isNullOrEmpty(ptsInitialSearchArea)) { return null; }

		// Passes 0 and positive infinity as the allowed radius range. The score threshold and the
		// minimum point count come from RvAlgoSettings.
		return tryFindCircleUsingRegionGrowth_ONLY_USED_IN_DETECT_SNAKE(searchPivotInDestProject, destProject, ptsInitialSearchArea, circleSearchParam, circleSearchCellSize, circleSearchThickness, RvAlgoSettings.circleScoreThreshold,
				algoResultPath, searchPrefixName, bSaveImageOnlyIfFoundCircle, 0, Double.POSITIVE_INFINITY, RvAlgoSettings.circleSearchNbPointsMin);
	}

}

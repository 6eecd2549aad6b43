/*
 * Provides default geometric queries for a volume, built on the world-space box from
 * getBoundingBox, the local box from getLocalBoundingBox and getTransformationMatrix. Containment
 * tests sample the eight corners of a query box through contains_raw. Intersection and distance
 * tests compare bounding boxes. Planar methods project onto the (x, z) plane, so Y is the vertical
 * axis. Area and volume default to -1, and isVolume reads that value as having no volume.
 */
package algo;

import algo.gen.RvAlgoConvexHull;
import algo.primitives.RvAlgoPolygon2D;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

public interface IRvVolume extends IRvRegion
{

	/**
	 * Returns true only when every corner of bb passes contains_raw, and false for an invalid bb.
	 * A true result therefore rests on the eight corner samples alone.
	 */
	@Override
	public default boolean containsPossibly_raw(final RvBoundingBox bb)
	{
		if (!RvBoundingBox.isValid(bb)) { return false; }

		// containsPossibly = all corners are contained
		for (final Point3f pt : bb.getCorners(false))
		{
			if (!contains_raw(pt)) { return false; }
		}

		return true;
	}

	public RvBoundingBox getBoundingBox();

	/**
	 * Defaults to the same box as getBoundingBox. Implementers can override it to return a wider
	 * box.
	 */
	public default RvBoundingBox getBoundingInfluence()
	{
		return getBoundingBox();
	}

	/**
	 * Returns null when the world box is invalid, so callers must check the result.
	 */
	@Nullable
	public default Point3f getCenterBB()
	{
		final RvBoundingBox bb = getBoundingBox();
		return RvBoundingBox.isValid(bb) ? bb.getCenter() : null;
	}

	/**
	 * A null cartesian falls back to the world box, and an invalid local box gives null. Otherwise
	 * each of the eight local corners is moved by the volume's matrix and added to a box built in
	 * the given system. Under rotation this box encloses the turned corners, so it can be larger
	 * than the volume itself.
	 */
	public default RvBoundingBox getCartesianBoundingBox(final RvCartesianSystem cartesian)
	{
		if (cartesian == null) { return getBoundingBox(); }

		final RvBoundingBox innerBB = getLocalBoundingBox();
		if (!RvBoundingBox.isValid(innerBB)) { return null; }

		final RvBoundingBox BB = new RvBoundingBox(cartesian);

		// transform the 8 local corners and accumulate them in the given cartesian system
		final Point3f P = new Point3f();
		// The matrix is fetched once and reused for all eight corners.
		final Mat4f myMtx = getTransformationMatrix();
		for (int i = 0; i < 8; i++)
		{
			P.set(innerBB.corner(i, false));
			myMtx.transform(P);
			BB.add(P);
		}

		return BB;
	}

	/**
	 * Only a null box gives 0. A non-null box is asked for its radius without checking isValid.
	 */
	public default double getBoundingRadius()
	{
		final RvBoundingBox bb = getBoundingBox();
		return (bb == null) ? 0d : bb.getBoundingRadius();
	}

	public RvBoundingBox getLocalBoundingBox();

	public default RvBoundingBox getScaledLocalBoundingBox()
	{
		Rvlog.logger.debug("TODO!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// getBoundingBox returns an absolute boundingbox. If the object has a transform with a scale, this will return a scaled bounding box.
		return getLocalBoundingBox();
	}

	/**
	 * Compares bounding boxes only. If either box is invalid, the result is false.
	 */
	@Override
	public default boolean intersects_raw(final RvBoundingBox BB)
	{
		if (!RvBoundingBox.isValid(BB)) { return false; }

		RvBoundingBox myBB;
		myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB)) { return false; }

		if (!myBB.intersects_raw(BB)) { return false; }

		return true;
	}

	/**
	 * The 2D x maps to world x and the 2D y maps to world z. For example, min (1, 2) and max (3,
	 * 4) become a box with x from 1 to 3, z from 2 to 4 and Y unbounded.
	 */
	public default boolean intersects_raw(final RvBoundingBox2D BB)
	{
		// approximation only: the 2D box (x, z) is extruded infinitely along Y
		final RvBoundingBox BBInfini = new RvBoundingBox();
		BBInfini.add(new Point3d(BB.min().x, Double.NEGATIVE_INFINITY, BB.min().y));
		BBInfini.add(new Point3d(BB.min().x, Double.POSITIVE_INFINITY, BB.min().y));
		BBInfini.add(new Point3d(BB.min().x, Double.NEGATIVE_INFINITY, BB.max().y));
		BBInfini.add(new Point3d(BB.min().x, Double.POSITIVE_INFINITY, BB.max().y));
		BBInfini.add(new Point3d(BB.max().x, Double.NEGATIVE_INFINITY, BB.max().y));
		BBInfini.add(new Point3d(BB.max().x, Double.POSITIVE_INFINITY, BB.max().y));
		BBInfini.add(new Point3d(BB.max().x, Double.NEGATIVE_INFINITY, BB.min().y));
		BBInfini.add(new Point3d(BB.max().x, Double.POSITIVE_INFINITY, BB.min().y));

		return intersects_raw(BBInfini);
	}

	public abstract List<Point3d> getUtilSurface(Point3d refPoint);

	/**
	 * A null point is treated as infinitely far away.
	 */
	public default double planarDistanceToItem_raw(final Point3d p)
	{
		if (p == null) { return Double.POSITIVE_INFINITY; }
		return planarDistanceToItemCoord_raw(p.x, p.y, p.z);
	}

	/**
	 * An invalid box gives Double.MAX_VALUE here. A null point in the overloads gives positive
	 * infinity instead.
	 */
	public default double planarDistanceToItemCoord_raw(final double x, final double y, final double z) // in absolute space
	{
		final RvBoundingBox BB = getBoundingBox();
		if (!RvBoundingBox.isValid(BB)) { return Double.MAX_VALUE; }
		return BB.planarDistanceTo_raw(x, y, z, false, 1);
	}

	public default double planarDistanceToItem(final Point3d p, final Mat4d matrixToDataSystem)
	{
		if (p == null) { return Double.POSITIVE_INFINITY; }
		return planarDistanceToItemCoord(p.x, p.y, p.z, matrixToDataSystem);
	}

	/**
	 * The point is mapped with w = 1, so the matrix translation applies. A null matrix means the
	 * coordinates are already absolute.
	 */
	public default double planarDistanceToItemCoord(final double x, final double y, final double z, final Mat4d matrixToDataSystem)
	{
		if (matrixToDataSystem == null) { return planarDistanceToItemCoord_raw(x, y, z); }

		return planarDistanceToItemCoord_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1, matrixToDataSystem), RvMatrixTransformation.getTransformedY(x, y, z, 1, matrixToDataSystem),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}

	/**
	 * return local convex hull in the global coordinate system (with the cartesian of the regionV)
	 */
	@Deprecated
	public default List<Point2d> getThePlanarConvexHull()
	{
		// An invalid local box gives null. Otherwise the eight local corners are moved to absolute
		// space and projected to (x, z).
		final RvBoundingBox innerBB = getLocalBoundingBox();
		if (!RvBoundingBox.isValid(innerBB)) { return null; }

		final List<Point2d> allVerticesPlanar = new ArrayList<>();

		final Mat4f myMtx = getTransformationMatrix();
		for (int i = 0; i < 8; i++)
		{
			final Point3d corner = innerBB.corner(i, false);
			final Point3f Pabs = new Point3f(corner);
			myMtx.transform(Pabs);
			allVerticesPlanar.add(new Point2d(Pabs.x, Pabs.z));
		}

		// The hull comes back as indices into allVerticesPlanar and is mapped back to points
		// below. A null index list leaves the result empty.
		final List<Integer> convexHull = RvAlgoConvexHull.getConvexHullJarvis_Point2d(allVerticesPlanar);

		final List<Point2d> convexHullPlanarAbsolute = new ArrayList<>();
		if (convexHull != null)
		{
			for (final Integer index : convexHull)
			{
				convexHullPlanarAbsolute.add(allVerticesPlanar.get(index));
			}

			return convexHullPlanarAbsolute;
		}

		return convexHullPlanarAbsolute;
	}

	/**
	 * This method doesn't perform an exact intersection: bounding boxes then planar convex hulls are compared.
	 */
	public default boolean intersectsRoughAABB(final IRvVolume volume)
	{
		// The cheap box-overlap test runs first. Only boxes that overlap go on to the planar hull
		// test, which needs a non-null volume.
		RvBoundingBox myBB;
		myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB)) { return false; }

		final RvBoundingBox otherBB = volume.getBoundingBox();
		if (!myBB.intersects_raw(otherBB)) { return false; }

		final List<Point2d> thePlanarConvexHull = getThePlanarConvexHull();
		final List<Point2d> thePlanarConvexHull2 = volume.getThePlanarConvexHull();
		final boolean intersectsPolygons = RvAlgoPolygon2D.intersectsPolygons(thePlanarConvexHull, thePlanarConvexHull2);

		if (!intersectsPolygons) { return false; }

		return intersectsPolygons;
	}

	/**
	 * First classifies bb against this volume's box. Any result other than INCLUDED is returned as
	 * is, and only a bb lying inside the box gets its corners tested against contains_raw.
	 */
	@Override
	public default IntersectState contains3_raw(final RvBoundingBox bb)
	{
		final RvBoundingBox myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB)) { return IntersectState.EXCLUDED; }

		IntersectState withBBs;
		withBBs = myBB.contains3_raw(bb);
		if (withBBs != IntersectState.INCLUDED) { return withBBs; }

		boolean anyContained = false;
		boolean anyExcluded = false;
		// The loop returns PARTIALLY as soon as one corner is inside and another is outside. After
		// the loop, then, the two flags are never both true.
		for (final Point3f corner : bb.getCorners(false))
		{
			if (contains_raw(corner))
			{
				anyContained = true;
				if (anyExcluded) { return IntersectState.PARTIALLY; } // we know this is partially contained
			}
			else // if is excluded
			{
				anyExcluded = true;
				if (anyContained) { return IntersectState.PARTIALLY; } // we know this is partially contained
			}
		}

		// The final else branch is reached only when neither flag was set, which happens if no
		// corner was visited.
		if (anyContained && !anyExcluded) { return IntersectState.INCLUDED; }
		else if (anyExcluded && !anyContained) { return IntersectState.EXCLUDED; }
		else { throw new IllegalStateException("it's forbidden to have both included and excluded corners at this state !"); }
	}

	@Override
	public default double distanceToApprox_raw(final double x, final double y, final double z) // in absolute space
	{
		// An invalid box, or any exception raised while measuring, gives positive infinity. The
		// exception is logged.
		final RvBoundingBox myBB = getBoundingBox();
		try
		{
			if (!RvBoundingBox.isValid(myBB)) { return Double.POSITIVE_INFINITY; }
			return myBB.distanceTo_raw(x, y, z);
		}
		catch (final Exception e)
		{
			Rvlog.logger.error("error in distanceToApprox_raw : bounding box is probably not valid");
			Rvlog.logger.error(Rvlog.toString(e));
			return Double.POSITIVE_INFINITY;
		}
	}

	@Override
	public default double distanceToApprox_raw(final RvBoundingBox bb) // in absolute space
	{
		// Measures between the two boxes directly, with no validity check.
		return getBoundingBox().distanceTo_raw(bb);
	}
	
	public default boolean isVolume()
	{
		// Relies on -1 meaning no volume. Because volume_raw defaults to -1, only implementers
		// that override it report true.
		if (volume_raw() != -1) { return true; }

		return false;
	}

	public default double areaUV_raw()
	{
		// -1 means the value is not available. The same convention holds for area_raw and
		// volume_raw.
		return -1;
	}

	public default double area_raw()
	{
		return -1;
	}

	public default double volume_raw()
	{
		return -1;
	}

}

/*
 * Models a 3D region that can be queried by point and by axis-aligned bounding box, and that also
 * serves as a Predicate over spatial indexing records. Most point queries derive from the two
 * abstract methods, distanceToSigned_raw and distanceToApprox_raw: distanceTo_raw clamps the
 * signed distance at zero, withinDistance compares that to a threshold, and contains_raw is
 * withinDistance with the geometry epsilon. Every box query reaches contains3_raw or the box
 * distance, and these throw unless an implementer overrides them. Variants without the _raw suffix
 * first move points by the matrix with w = 1, or move boxes through getTransformedBB, and then
 * delegate to the _raw form. AND, OR and NOT combine regions by querying members at the same raw
 * coordinates, and they support no transformation or pivots of their own.
 */
package algo;

import static util.geom.RvMatrixTransformation.getTransformedX;
import static util.geom.RvMatrixTransformation.getTransformedY;
import static util.geom.RvMatrixTransformation.getTransformedZ;

import app.deitem.RvPivot;

import java.nio.ByteBuffer;
import java.util.function.Predicate;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Being a Predicate lets a region filter records directly; test treats record coordinates as
 * already raw and applies no matrix.
 */
public interface IRvRegion extends Predicate<IRvSpatialIndexingRecord>, IRvTransformable
{
	// **************************************************************************
	// ***	Methods suffixed _raw work in the region's inner reference system,
	// ***			called the "raw" system.
	// ***	Their overloads taking a Mat4d matrixToDataSystem first transform
	// ***		the given coordinates into that system (no transformation if null).
	// **************************************************************************

	//=========================================================================
	// @member tous les checks euclidiens tournent autour de la notion de "distance to".
	//			Plusieurs cas sont à distinguer
	//				- la distance "exacte", renvoyée par distanceTo_raw
	//				- la distance signée, renvoyée par distanceToSigned_raw,
	//						négative ou nulle à l'intérieur de la région
	//				- une estimation approximative de la distance par la fonction distanceToApprox_raw
	//
	//		every implementing class should implement distanceToSigned_raw
	//		distanceToSignedApprox_raw: default implementation throws UnsupportedOperationException
	//=========================================================================




	//=========================================================================
	// @member
	//=========================================================================
	public double distanceToSigned_raw(double x, double y, double z);

	// @overload
	public default double distanceToSigned(double x, double y, double z, Mat4d matrixToDataSystem)
	{
		// A null matrix means the coordinates are already in the raw system, so they pass through
		// untouched.
		if(matrixToDataSystem == null)
			return distanceToSigned_raw(x, y, z);
		// Each transformed coordinate is computed from the same original x, y, z with w = 1, so
		// the translation part of the matrix is included.
		return distanceToSigned_raw(getTransformedX(x, y, z, 1., matrixToDataSystem), getTransformedY(x, y, z, 1., matrixToDataSystem), getTransformedZ(x, y, z, 1., matrixToDataSystem));
	}

	// @overload
	public default double distanceToSigned_raw(Point3d point)
	{
		// A null point is treated as infinitely far, so any test built on it with a finite
		// threshold or tolerance comes out false.
		return point==null ? Double.POSITIVE_INFINITY : distanceToSigned_raw(point.x, point.y, point.z);
	}

	// @overload
	public default double distanceToSigned(Point3d point, Mat4d matrixToDataSystem)
	{
		// Delegates to the coordinate overload, which handles a null matrix itself.
		return point==null ? Double.POSITIVE_INFINITY : distanceToSigned(point.x, point.y, point.z, matrixToDataSystem);
	}

	/**
	 * No box approximation exists by default, and callers get an exception unless the implementer
	 * overrides this.
	 */
	public default double distanceToSignedApprox_raw(RvBoundingBox bb) { throw new UnsupportedOperationException(); }


	
	//=========================================================================
	// @member
	// @overload
	//=========================================================================
	public default double distanceTo_raw(double x, double y, double z)
	{
		// Points inside the region have a signed distance of zero or less, and they clamp to 0.
		// For example, signed -1.5 gives 0 and signed 2.0 gives 2.0. A NaN signed distance stays
		// NaN, because Math.max propagates it.
		return Math.max(distanceToSigned_raw(x, y, z), 0.);
	}

	// @overload
	public default double distanceTo(double x, double y, double z, Mat4d matrixToDataSystem)
	{
		// Same pattern as the signed variant: no matrix means the point is already raw.
		if(matrixToDataSystem == null)
			return distanceTo_raw(x, y, z);
		// The transformed point goes through distanceTo_raw, so an override of that method in an
		// implementer is used here too.
		return distanceTo_raw(getTransformedX(x, y, z, 1., matrixToDataSystem), getTransformedY(x, y, z, 1., matrixToDataSystem), getTransformedZ(x, y, z, 1., matrixToDataSystem));
	}


	
	//=========================================================================
	// @member
	// @overload
	//=========================================================================
	public default double distanceTo_raw(Point3d point)
	{
		// A null point yields positive infinity rather than an exception.
		return point==null ? Double.POSITIVE_INFINITY : distanceTo_raw(point.x, point.y, point.z);
	}

	// @overload
	public default double distanceTo(Point3d point, Mat4d matrixToDataSystem)
	{
		return point==null ? Double.POSITIVE_INFINITY : distanceTo(point.x, point.y, point.z, matrixToDataSystem);
	}


	
	//=========================================================================
	// @member
	// @overload
	//=========================================================================
	public default double distanceTo_raw(Point3f point)
	{
		// Float coordinates widen to double before the distance is computed.
		return point==null ? Double.POSITIVE_INFINITY : distanceTo_raw(point.x, point.y, point.z);
	}

	// @overload
	public default double distanceTo(Point3f point, Mat4d matrixToDataSystem)
	{
		return point==null ? Double.POSITIVE_INFINITY : distanceTo(point.x, point.y, point.z, matrixToDataSystem);
	}

	/**
	 * Box distance throws by default, and distanceToApprox_raw on a box inherits that unless
	 * either one is overridden.
	 */
	public default double distanceTo_raw(RvBoundingBox bb) { throw new UnsupportedOperationException(); }


	/**
	 * Deprecated alias that forwards to distanceTo_raw unchanged.
	 */
	@Deprecated
	public default double distanceToItem_raw(Point3d point) { return distanceTo_raw(point); }

	/**
	 * Forwards to the transforming distanceTo, including its null handling for the point and the
	 * matrix.
	 */
	public default double distanceToItem(Point3d point, Mat4d matrixToDataSystem) { return distanceTo(point, matrixToDataSystem); }

	/**
	 * Deprecated alias that forwards to the coordinate distanceTo_raw.
	 */
	@Deprecated
	public default double distanceToItemCoord_raw(double x, double y, double z) { return distanceTo_raw(x, y, z); }

	/**
	 * Forwards to the transforming coordinate distanceTo.
	 */
	public default double distanceToItemCoord(double x, double y, double z, Mat4d matrixToDataSystem) { return distanceTo(x, y, z, matrixToDataSystem); }



	//=========================================================================
	// @member
	// @overload
	//=========================================================================
	public double distanceToApprox_raw(double x, double y, double z);

	// @overload
	public default double distanceToApprox(double x, double y, double z, Mat4d matrixToDataSystem)
	{
		// A null matrix means the coordinates are taken as raw.
		if(matrixToDataSystem == null)
			return distanceToApprox_raw(x, y, z);
		// Transforms with w = 1, then uses the implementer's approximate distance.
		return distanceToApprox_raw(getTransformedX(x, y, z, 1., matrixToDataSystem), getTransformedY(x, y, z, 1., matrixToDataSystem), getTransformedZ(x, y, z, 1., matrixToDataSystem));
	}


	
	//=========================================================================
	// @member
	// @overload
	//=========================================================================
	public default double distanceToApprox_raw(Point3d point)
	{
		// A null point gives positive infinity, as in the exact variants.
		return point==null ? Double.POSITIVE_INFINITY : distanceToApprox_raw(point.x, point.y, point.z);
	}

	// @overload
	public default double distanceToApprox(Point3d point, Mat4d matrixToDataSystem)
	{
		// Delegates to the coordinate overload, which deals with the matrix.
		return point==null ? Double.POSITIVE_INFINITY : distanceToApprox(point.x, point.y, point.z, matrixToDataSystem);
	}

	/**
	 * By default the approximate box distance is the exact box distance, so it throws unless
	 * distanceTo_raw on a box is overridden.
	 */
	public default double distanceToApprox_raw(RvBoundingBox bb) { return distanceTo_raw(bb); }




	//=========================================================================
	// @member paragraphe de méthodes simples pour tester la localisation,
	//			 mais aussi pour vérifier que le contenu peut intersecter la région considérée.
	//			 les méthodes sans suffixe convertissent d'abord dans le repère de la région,
	//			 puis s'appuient sur les méthodes _raw.
	//
	//			Important: note that contains_raw by default uses epsilon.
	//=========================================================================
	public default boolean contains_raw(double x, double y, double z) { return withinDistance_raw(x, y, z, RvAlgoSettings.geometryEpsilon); }
	/**
	 * A null point is never contained.
	 */
	public default boolean contains_raw(Point3d point) { return point!=null  &&  contains_raw(point.x, point.y, point.z); }

	/**
	 * After the transform, containment follows contains_raw, so it includes the epsilon margin.
	 */
	public default boolean contains(double x, double y, double z, Mat4d matrixToDataSystem) { return matrixToDataSystem==null ? contains_raw(x, y, z) : contains_raw(getTransformedX(x, y, z, 1., matrixToDataSystem), getTransformedY(x, y, z, 1., matrixToDataSystem), getTransformedZ(x, y, z, 1., matrixToDataSystem)); }
	/**
	 * Null points are rejected before any transformation.
	 */
	public default boolean contains(Point3d point, Mat4d matrixToDataSystem) { return point!=null  &&  contains(point.x, point.y, point.z, matrixToDataSystem); }


	// @overload
	public default boolean contains_raw(Point3f point) { return point!=null  &&  contains_raw(point.x, point.y, point.z); }
	/**
	 * Float points widen to double and follow the same path as the Point3d version.
	 */
	public default boolean contains(Point3f point, Mat4d matrixToDataSystem) { return point!=null  &&  contains(point.x, point.y, point.z, matrixToDataSystem); }
	/**
	 * UNKNOWN and PARTIALLY both count as possibly containing; only EXCLUDED gives false.
	 */
	public default boolean containsPossibly_raw(RvBoundingBox bb) { return contains3_raw(bb) != IntersectState.EXCLUDED; }
	/**
	 * The box is brought into the raw system first. With a null matrix it is used as is.
	 */
	public default boolean containsPossibly(RvBoundingBox bb, Mat4d matrixToDataSystem) { return containsPossibly_raw(getTransformedBB(bb, matrixToDataSystem)); }

	/**
	 * The fast check falls back on the exact contains_raw unless an implementer provides something
	 * cheaper.
	 */
	public default boolean containsFast_raw(double x, double y, double z) { return contains_raw(x, y, z); }
	/**
	 * Same transform as contains, but it ends in the overridable fast check.
	 */
	public default boolean containsFast(double x, double y, double z, Mat4d matrixToDataSystem) { return matrixToDataSystem==null ? containsFast_raw(x, y, z) : containsFast_raw(getTransformedX(x, y, z, 1., matrixToDataSystem), getTransformedY(x, y, z, 1., matrixToDataSystem), getTransformedZ(x, y, z, 1., matrixToDataSystem)); }
	/**
	 * Fast box containment has no default and throws.
	 */
	public default boolean containsFast_raw(RvBoundingBox bb) { throw new UnsupportedOperationException(); }

	/**
	 * The record must be non-null, and its coordinates go straight to contains_raw with no matrix.
	 */
	@Override public default boolean test(IRvSpatialIndexingRecord rec) { return contains_raw(rec.getX(), rec.getY(), rec.getZ()); }
	/**
	 * Same as test, but the record coordinates are transformed first.
	 */
	public default boolean test(IRvSpatialIndexingRecord rec, Mat4d matrixToDataSystem) { return contains(rec.getX(), rec.getY(), rec.getZ(), matrixToDataSystem); }


	/**
	 * Three-state box classification has no default. containsPossibly, contains3, contains3Fast
	 * and intersects all reach it and throw unless it is overridden.
	 */
	public default IntersectState contains3_raw(RvBoundingBox bb) { throw new UnsupportedOperationException(); }
	/**
	 * The box is moved into the raw system before it is classified.
	 */
	public default IntersectState contains3(RvBoundingBox bb, Mat4d matrixToDataSystem) { return contains3_raw(getTransformedBB(bb, matrixToDataSystem)); }
	/**
	 * The fast classification defaults to the exact one.
	 */
	public default IntersectState contains3Fast_raw(RvBoundingBox bb) { return contains3_raw(bb); }
	/**
	 * Transforms the box, then uses the fast classification.
	 */
	public default IntersectState contains3Fast(RvBoundingBox bb, Mat4d matrixToDataSystem) { return contains3Fast_raw(getTransformedBB(bb, matrixToDataSystem)); }

	/**
	 * Same rule as containsPossibly_raw: any state except EXCLUDED counts as an intersection.
	 */
	public default boolean intersects_raw(RvBoundingBox bb) { return contains3_raw(bb) != IntersectState.EXCLUDED; }
	/**
	 * The box is transformed, then tested with intersects_raw.
	 */
	public default boolean intersects(RvBoundingBox bb, Mat4d matrixToDataSystem) { return intersects_raw(getTransformedBB(bb, matrixToDataSystem)); }
	/**
	 * The approximate intersection defaults to the exact test.
	 */
	public default boolean intersectsApprox_raw(RvBoundingBox bb) { return intersects_raw(bb); }
	/**
	 * Transforms the box, then uses the approximate intersection test.
	 */
	public default boolean intersectsApprox(RvBoundingBox bb, Mat4d matrixToDataSystem) { return intersectsApprox_raw(getTransformedBB(bb, matrixToDataSystem)); }



	//=========================================================================
	// @member brings the bounding box into the region's system: unchanged if no matrix,
	//			fully transformed if the matrix rotates, only translated otherwise.
	//=========================================================================
	public static RvBoundingBox getTransformedBB(RvBoundingBox bb, Mat4d matrixToDataSystem)
	{
		// Holds the box to return, which may be the caller's own instance.
		RvBoundingBox bbToConsider;
		// With no matrix the same box object is returned, not a copy. With a matrix, bb must be
		// non-null.
		if(matrixToDataSystem == null)
			bbToConsider = bb;
		else if(RvMatrixTransformation.unscaledMatrixHasRotation(matrixToDataSystem))
			bbToConsider = bb.getTransformedBoundingBox(matrixToDataSystem);
		else
			bbToConsider = bb.getTranslatedBoundingBox(matrixToDataSystem.m03, matrixToDataSystem.m13, matrixToDataSystem.m23);
		// The result is in the region's raw system and ready for the _raw box methods.
		return bbToConsider;
	}



	//=========================================================================
	// @member
	//=========================================================================
	public default boolean liesOnSurface_raw(Point3d point, double tolerance)
	{
		// The test uses the absolute signed distance, so points just inside and just outside both
		// count. With tolerance 0.01, signed -0.004 gives true and signed 0.02 gives false. A null
		// point gives infinity and so false.
		if(Math.abs(distanceToSigned_raw(point)) < tolerance)
			return true;
		else
			return false;
	}



	//=========================================================================
	// @member
	//=========================================================================
	public default boolean withinDistance_raw(double x, double y, double z, double fThreshold)
	{
		// The comparison is strict. The coordinate overloads use <, and the Point3d overloads use
		// <=, so a distance exactly equal to the threshold counts only for Point3d.
		if(distanceTo_raw(x, y, z) < fThreshold)
			return true;
		else
			return false;
	}



	//=========================================================================
	// @member
	// @overload
	//=========================================================================
	public default boolean withinDistance(double x, double y, double z, Mat4d matrixToDataSystem, double fThreshold)
	{
		// Transforms through distanceTo, then compares strictly as in the raw coordinate version.
		if(distanceTo(x, y, z, matrixToDataSystem) < fThreshold)
			return true;
		else
			return false;
	}



	//=========================================================================
	// @member
	// @overload
	//=========================================================================
	public default boolean withinDistance_raw(Point3d point, double fThreshold)
	{
		// Inclusive comparison. A null point gives infinity, which passes only an infinite
		// threshold.
		if(distanceTo_raw(point) <= fThreshold)
			return true;
		else
			return false;
	}
	//	@overload
	public default boolean withinDistance(Point3d point, Mat4d matrixToDataSystem, double fThreshold)
	{
		// Inclusive comparison after the transform; a null point behaves as in the raw version.
		if(distanceTo(point, matrixToDataSystem) <= fThreshold)
			return true;
		else
			return false;
	}	



	/**
	 * INTERSECTION builds an AND; any other mode, null included, builds an OR. The varargs array
	 * is stored as is, not copied.
	 */
	public static IRvRegion concatenate(IntersectMode mode, IRvRegion... vRegions) { return mode==IntersectMode.INTERSECTION ? new AND(vRegions) : new OR(vRegions); }
	/**
	 * Wraps the region so that containment and signed distance are inverted.
	 */
	public static IRvRegion negate(IRvRegion region) { return new NOT(region); }

	/**
	 * Result of classifying a box against a region: fully inside, partly inside, fully outside, or
	 * undetermined.
	 */
	public enum IntersectState {UNKNOWN, INCLUDED, PARTIALLY, EXCLUDED};




	/**
	 * A point lies in the AND only if it lies in every member. Each member is queried at the same
	 * raw coordinates, because the AND applies no transform of its own.
	 */
	public class AND implements IRvRegion
	{
		/**
		 * This is the caller's array, shared through getRegions, so changes to it change the
		 * region.
		 */
		private IRvRegion[] m_vRegions;
		public IRvRegion[] getRegions() { return m_vRegions;}

		public AND(IRvRegion... vRegions)
		{
			// The array is not copied or checked, so a null member fails only when it is queried.
			m_vRegions = vRegions;
		}

		//======================================================================
		// @member Note that contains* idempotent utilisent epsilon. Donc cette méthode ne l'utilise pas...
		//======================================================================
		@Override public boolean contains_raw(double x, double y, double z)
		{
			// Each member applies its own contains_raw, with its own epsilon, and the loop stops
			// at the first miss. An empty AND contains every point.
			for(IRvRegion region : m_vRegions)
				if(!region.contains_raw(x, y, z))
					return false;	
			return true;
		}


		public static Point3d pointPourTest = new Point3d(-518.7475, -0.5936, 82.9675);


		//=========================================================================
		//	@member
		//=========================================================================
		@Override public IntersectState contains3_raw(RvBoundingBox bb)
		{
			// The state starts at INCLUDED and drops to PARTIALLY if any member is partial. Any
			// EXCLUDED member ends the loop. An UNKNOWN member makes the state UNKNOWN, and an
			// empty AND yields INCLUDED.
			IntersectState commonState = IntersectState.INCLUDED;
			for(IRvRegion region : m_vRegions)
			{
				IntersectState state = region.contains3_raw(bb);
				if(state == IntersectState.EXCLUDED)
					return IntersectState.EXCLUDED;
				else if(state != IntersectState.INCLUDED && commonState != IntersectState.UNKNOWN)
					commonState = state;
			}
			// For example, members INCLUDED, PARTIALLY, INCLUDED give PARTIALLY. PARTIALLY then
			// UNKNOWN gives UNKNOWN, and UNKNOWN then PARTIALLY stays UNKNOWN.
			return commonState;
		}




		//=========================================================================
		// @member
		//=========================================================================
		@Override public double distanceToSigned_raw(double x, double y, double z)
		{
			// The result is the largest member signed distance. For example, members returning
			// -2 and 3 give 3.
			double dMaxDist = Double.NEGATIVE_INFINITY;
			// Every member is evaluated, with no early exit, because any later member may be
			// farther away.
			for(IRvRegion region : m_vRegions)
			{
				double dDist = region.distanceToSigned_raw(x, y, z);
				if(dDist > dMaxDist)
					dMaxDist = dDist;
			}

			// For an empty AND, the maximum stays negative infinity, as every point is inside.
			return dMaxDist;
		}


		//=========================================================================
		// @member
		// @overload
		//=========================================================================
		@Override public double distanceToApprox_raw(double x, double y, double z)
		{
			// The approximation takes the smallest member value, unlike the exact signed distance,
			// which takes the largest. Members at 2 and 5 give 2 here but 5 for the signed
			// distance. An empty AND gives positive infinity here but negative infinity for the
			// signed distance.
			double dMinDist = Double.POSITIVE_INFINITY;
			for(IRvRegion region : m_vRegions)
			{
				double dDist = region.distanceToApprox_raw(x, y, z);
				if(dDist < dMinDist)
					dMinDist = dDist;
			}

			return dMinDist;
		}



		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f getTransformationMatrix() { throw new UnsupportedOperationException(); }       // no transformation along AND


		//=========================================================================
		// @member
		//=========================================================================
		@Override public void setTransformationMatrix_DUM(Mat4f mtx) { throw new UnsupportedOperationException(); }       // no transformation along AND


		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) { throw new UnsupportedOperationException(); }


		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean bFireEvent, boolean bLightOperation) { throw new UnsupportedOperationException(); }


		//=========================================================================
		// @member no transformation along AND
		//=========================================================================
		@Override public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) { throw new UnsupportedOperationException(); }
		/**
		 * An AND has no center of its own; asking for it throws.
		 */
		@Override public Point3f getCenter() { throw new UnsupportedOperationException(); }


		// no pivots along AND
		@Override public RvPivot getStructurePivot(int i) { return null; }
		/**
		 * The pivot queries report no pivots and never throw.
		 */
		@Override public RvPivot getUserDefinedPivot(int i) { return null; }
		/**
		 * Reports zero structure pivots, consistent with getStructurePivot returning null.
		 */
		@Override public int nbStructurePivots() { return 0; }
		/**
		 * Reports zero user-defined pivots.
		 */
		@Override public int nbUserDefinedPivots() { return 0; }
		/**
		 * Reports no pivots.
		 */
		@Override public boolean hasPivots() { return false; }
		/**
		 * Selecting a pivot always fails, so the selected index stays 0.
		 */
		@Override public boolean setSelectedPivotIndex(int s) { return false; }
		/**
		 * Always 0, whatever was requested before.
		 */
		@Override public int selectedPivotIndex() { return 0; }
		/**
		 * Updating a pivot has no effect.
		 */
		@Override public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {}
	} // end class AND




	/**
	 * A point lies in the OR if any member contains it, with members queried at the same raw
	 * coordinates.
	 */
	public class OR implements IRvRegion
	{
		/**
		 * Stored as given, so it is shared with the caller and with getRegions.
		 */
		private IRvRegion[] m_vRegions;
		public IRvRegion[] getRegions() { return m_vRegions;}

		public OR(IRvRegion... vRegions)
		{
			// The array is stored without a copy or null checks.
			m_vRegions = vRegions;
		}



		//=========================================================================
		// @member
		//=========================================================================
		@Override public boolean contains_raw(double x, double y, double z)
		{
			// The loop stops at the first member that contains the point. An empty OR contains
			// nothing.
			for(IRvRegion region : m_vRegions)
				if(region.contains_raw(x, y, z))
					return true;
			return false;
		}


		//=========================================================================
		// @member
		//=========================================================================
		@Override public double distanceToSigned_raw(double x, double y, double z)
		{
			// With no signed distance, the default distanceTo_raw, withinDistance and
			// liesOnSurface also throw for an OR, but contains_raw works because it is overridden.
			throw new UnsupportedOperationException();
		}


		//=========================================================================
		// @member
		// @overload
		//=========================================================================
		@Override public double distanceToApprox_raw(double x, double y, double z)
		{
			// Takes the nearest member. Members at 2 and 5 give 2, and an empty OR gives positive
			// infinity.
			double dMinDist = Double.POSITIVE_INFINITY;
			for(IRvRegion region : m_vRegions)
			{
				double dDist = region.distanceToApprox_raw(x, y, z);
				if(dDist < dMinDist)
					dMinDist = dDist;
			}

			return dMinDist;
		}

		

		//=========================================================================
		//	@member
		//=========================================================================
		@Override public IntersectState contains3_raw(RvBoundingBox bb)
		{
			// The state starts at EXCLUDED and rises to PARTIALLY if any member is partial. Any
			// INCLUDED member ends the loop. An UNKNOWN member makes the state UNKNOWN, and an
			// empty OR yields EXCLUDED.
			IntersectState commonState = IntersectState.EXCLUDED;
			for(IRvRegion region : m_vRegions)
			{
				IntersectState state = region.contains3_raw(bb);
				if(state == IntersectState.INCLUDED)
					return IntersectState.INCLUDED;
				else if(state != IntersectState.EXCLUDED && commonState != IntersectState.UNKNOWN)
					commonState = state;
			}
			// For example, EXCLUDED then PARTIALLY gives PARTIALLY, and UNKNOWN then PARTIALLY
			// stays UNKNOWN.
			return commonState;
		}

		
		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f getTransformationMatrix() { throw new UnsupportedOperationException(); }       // no transformation along OR


		//=========================================================================
		// @member
		//=========================================================================
		@Override public void setTransformationMatrix_DUM(Mat4f mtx) { throw new UnsupportedOperationException(); }       // no transformation along OR


		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) { throw new UnsupportedOperationException(); }


		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean bFireEvent, boolean bLightOperation) { throw new UnsupportedOperationException(); }


		//=========================================================================
		// @member no transformation along OR
		//=========================================================================
		@Override public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) { throw new UnsupportedOperationException(); }
		/**
		 * An OR has no center; asking for it throws.
		 */
		@Override public Point3f getCenter() { throw new UnsupportedOperationException(); }


		// no pivots along OR
		@Override public RvPivot getStructurePivot(int i) { return null; }
		/**
		 * The pivot queries report no pivots, as in AND.
		 */
		@Override public RvPivot getUserDefinedPivot(int i) { return null; }
		/**
		 * Zero structure pivots.
		 */
		@Override public int nbStructurePivots() { return 0; }
		/**
		 * Zero user-defined pivots.
		 */
		@Override public int nbUserDefinedPivots() { return 0; }
		/**
		 * Reports no pivots.
		 */
		@Override public boolean hasPivots() { return false; }
		/**
		 * Selection always fails.
		 */
		@Override public boolean setSelectedPivotIndex(int s) { return false; }
		/**
		 * Always 0.
		 */
		@Override public int selectedPivotIndex() { return 0; }
		/**
		 * Updating a pivot has no effect.
		 */
		@Override public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {}
	} // end class OR


	/**
	 * The complement of a single region, answered from that region's own queries.
	 */
	public class NOT implements IRvRegion
	{
		/**
		 * The wrapped region, stored by reference; it must be non-null before any query.
		 */
		private IRvRegion m_in;
		public IRvRegion getRegionIn() { return m_in; }

		public NOT(IRvRegion in)
		{
			// No null check is made here; a null region fails at the first query.
			m_in = in;
		}


		//=========================================================================
		// @member
		//=========================================================================
		@Override public boolean contains_raw(double x, double y, double z)
		{
			// Negates the inner contains_raw. Points within the inner epsilon of its surface
			// therefore fall outside the NOT.
			return !m_in.contains_raw(x, y, z);
		}


		//=========================================================================
		// @member
		//=========================================================================
		@Override public double distanceToSigned_raw(double x, double y, double z)
		{
			// The sign flips the inside and outside. Inner -3, which is inside the inner region,
			// gives 3, and inner 2 gives -2.
			return -m_in.distanceToSigned_raw(x, y, z);
		}


		//=========================================================================
		// @member
		//=========================================================================
		@Override public double distanceTo_raw(double x, double y, double z)
		{
			// Computed from the inner signed distance directly rather than from this class's
			// signed method.
			double signedD = m_in.distanceToSigned_raw(x, y, z);
			// Negating and clamping at zero gives 0 for points outside the inner region. Inner 2
			// gives 0, and inner -3 gives 3.
			return RvUtil.clamp(-signedD, 0.0, Double.POSITIVE_INFINITY);
		}


		//=========================================================================
		// @member
		//=========================================================================
		@Override public double distanceToApprox_raw(double x, double y, double z)
		{
			return distanceTo_raw(x, y, z);      // returns exact distance.
		}


		//=========================================================================
		//	@member
		//=========================================================================
		@Override public IntersectState contains3_raw(RvBoundingBox bb)
		{
			// The classification passes through the inner region, so a NOT throws wherever the
			// inner region does.
			IntersectState state = m_in.contains3_raw(bb);
			// INCLUDED and EXCLUDED swap, while PARTIALLY and UNKNOWN both come back as PARTIALLY.
			if(state == IntersectState.INCLUDED)
				return IntersectState.EXCLUDED;
			else if(state == IntersectState.EXCLUDED)
				return IntersectState.INCLUDED;
			else
				return IntersectState.PARTIALLY;
		}


		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f getTransformationMatrix() { throw new UnsupportedOperationException(); }       // no transformation along NOT


		//=========================================================================
		// @member
		//=========================================================================
		@Override public void setTransformationMatrix_DUM(Mat4f mtx) { throw new UnsupportedOperationException(); }       // no transformation along NOT


		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) { throw new UnsupportedOperationException(); }


		//=========================================================================
		// @member
		//=========================================================================
		@Override public Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean bFireEvent, boolean bLightOperation) { throw new UnsupportedOperationException(); }


		//=========================================================================
		// @member no transformation along NOT
		//=========================================================================
		@Override public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) { throw new UnsupportedOperationException(); }
		/**
		 * A NOT has no center; asking for it throws.
		 */
		@Override public Point3f getCenter() { throw new UnsupportedOperationException(); }


		// no pivots along NOT
		@Override public RvPivot getStructurePivot(int i) { return null; }
		/**
		 * The pivot queries report no pivots, as in AND and OR.
		 */
		@Override public RvPivot getUserDefinedPivot(int i) { return null; }
		/**
		 * Zero structure pivots.
		 */
		@Override public int nbStructurePivots() { return 0; }
		/**
		 * Zero user-defined pivots.
		 */
		@Override public int nbUserDefinedPivots() { return 0; }
		/**
		 * Reports no pivots.
		 */
		@Override public boolean hasPivots() { return false; }
		/**
		 * Selection always fails.
		 */
		@Override public boolean setSelectedPivotIndex(int s) { return false; }
		/**
		 * Always 0.
		 */
		@Override public int selectedPivotIndex() { return 0; }
		/**
		 * Updating a pivot has no effect.
		 */
		@Override public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {}
	} // end class NOT



	/**
	 * Chooses between AND and OR in concatenate, where only INTERSECTION is tested explicitly.
	 */
	public enum IntersectMode {INTERSECTION, UNION};



	//=========================================================================
	// @member
	//=========================================================================
	public default boolean isCapableOCL() { return false; }


	/**
	 * The default logs an error and reports a size of 0. Overriding only one of this pair still
	 * leaves the other logging.
	 */
	public default int getSizeInnerOCL() { Rvlog.logger.error("getSizeInnerOCL (and possibly serializeInnerOCL) has not been overriden for region " + this);  return 0; }

	/**
	 * The default logs, writes nothing to the buffer, and reports failure with false.
	 */
	public default boolean serializeInnerOCL(ByteBuffer buffer) { Rvlog.logger.error("getSizeInnerOCL (and possibly serializeInnerOCL) has not been overriden for region " + this);  return false; }
}

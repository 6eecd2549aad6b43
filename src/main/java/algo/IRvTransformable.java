package algo;

import app.deitem.RvPivot;

import tuples.Matrices.Mat3d;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.geom.RvMatrixTransformation;
import util.orga.RvConfigurationManager;

/**
 * What can be placed by a matrix: its inner-to-data matrix and centre can be read and set, it can
 * be moved relatively (from a reference configuration) or absolutely, and about its pivots.
 */
public interface IRvTransformable {

	/** The key of the local-to-world matrix in a reference configuration (see getCurrentProperties). */
	public static final String REFERENCE_MATRIX = "MATRIX";

	/** @return a copy of the inner-to-data matrix */
	public Mat4f getTransformationMatrix();

	public void setTransformationMatrix_DUM(Mat4f mtxInnerToData);

	/** @return the centre in the data system */
	public Point3f getCenter();

	/** Moves the centre to (x, y, z) of the data system. @return true if it moved */
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld);

	// ----- the pivots it can be moved about: those of its structure, then those the user defined

	public boolean hasPivots();
	public int nbStructurePivots();
	public int nbUserDefinedPivots();
	public RvPivot getStructurePivot(int i);
	public RvPivot getUserDefinedPivot(int i);
	public int selectedPivotIndex();
	public boolean setSelectedPivotIndex(int index);
	public void updatePivotWith(int i, RvPivot thisPivot);

	/**
	 * Moves by mtx from the position held in the reference configuration.
	 * @param isInnerSystem true if mtx is expressed in the inner system, else in the outer one
	 * @return the new local-to-world matrix, null if nothing was moved
	 */
	public Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referenceProperties, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation);

	/**
	 * Places at mtx.
	 * @return the new local-to-world matrix, null if nothing was moved
	 */
	public Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referenceProperties, boolean bFireEvent, boolean bLightOperation);

	/**
	 * The local-to-world matrix after a relative move by mtx from the reference's matrix: the move
	 * is read in the inner system (applied first) or in the outer one (applied last).
	 * @return null if mtx or the reference matrix is missing
	 */
	public static Mat4f getRelativeTransformForAnimation(Mat4d mtx, RvConfigurationManager reference, boolean isInnerSystem) {
		final Object refMtx = (reference != null) ? reference.getConfigurationItem(REFERENCE_MATRIX) : null;
		if (mtx == null || !(refMtx instanceof Mat4f))
			return null;
		final Mat4d start = new Mat4d((Mat4f) refMtx);
		final Mat4d result = isInnerSystem ? RvMatrixTransformation.prod(start, mtx) : RvMatrixTransformation.prod(mtx, start);
		return new Mat4f(result);
	}

	/**
	 * The local-to-world matrix after an absolute move: mtx itself.
	 * @return null if mtx is missing
	 */
	public static Mat4f getAbsoluteTransformForAnimation(Mat4d mtx, RvConfigurationManager reference) {
		return (mtx == null) ? null : new Mat4f(mtx);
	}

	/**
	 * The move that takes the pivot to the target point and turns the current orientation into the
	 * target one, scaled about the pivot.
	 */
	public static Mat4d getMatDataToUser(Point3d pivotInDataSys, Mat3d currentOrientation, Point3d target, Mat3d targetOrientation, double scaleToMeters) {
		// rotation from the current orientation to the target one
		final Mat3d rot = RvMatrixTransformation.prod(targetOrientation, RvMatrixTransformation.invert(currentOrientation));
		final Mat4d toOrigin = RvMatrixTransformation.getIdentity4d();
		RvMatrixTransformation.setTranslation(toOrigin, new Point3d(-pivotInDataSys.x, -pivotInDataSys.y, -pivotInDataSys.z));
		final Mat4d rotScale = RvMatrixTransformation.getIdentity4d();
		rotScale.setRotationScale(rot);
		final Mat4d scale = RvMatrixTransformation.getIdentity4d();
		scale.setScale(scaleToMeters);
		final Mat4d toTarget = RvMatrixTransformation.getIdentity4d();
		RvMatrixTransformation.setTranslation(toTarget, target);
		return RvMatrixTransformation.prod(toTarget, rotScale, scale, toOrigin);
	}
}

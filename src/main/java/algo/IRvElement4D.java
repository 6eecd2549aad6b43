package algo;

import app.deitem.RvPivot;

import java.util.Collections;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import util.orga.RvConfigurationManager;

/**
 * An element that a 4D scenario animates: it has an id, a name and metadata, it is placed by a
 * local-to-world matrix, and it is moved from a reference configuration taken before the move.
 */
public interface IRvElement4D extends IRvTransformable {

	public long id();

	public String name();

	public Object getMetadata(String key);

	public void addMetadata(String key, Object val, boolean bFireEvent);

	/** The pivots the element can be moved about; none by default. */
	public default List<RvPivot> getPivots() {
		return Collections.emptyList();
	}

	/** @return the local-to-world matrix; by default the inner-to-data matrix */
	public default Mat4f getLocalToWorldTransformationMatrix() {
		return getTransformationMatrix();
	}

	public default void setLocalToWorldTransformMatrix_DUM(Mat4f mtx) {
		setTransformationMatrix_DUM(mtx);
	}

	/** The reference configuration of the current position, from which the next moves start. */
	public default RvConfigurationManager getCurrentProperties() {
		final RvConfigurationManager reference = new RvConfigurationManager();
		final Mat4f mtx = getLocalToWorldTransformationMatrix();
		reference.setConfigurationItem(REFERENCE_MATRIX, (mtx != null) ? new Mat4f(mtx) : null);
		return reference;
	}

	/** Moves relatively from the reference and returns the new local-to-world matrix. */
	public default Mat4f applyRelativeTransformForAnimation_DUM(Mat4d mtx, RvConfigurationManager reference, boolean isInnerSystem) {
		final Mat4f newMtx = IRvTransformable.getRelativeTransformForAnimation(mtx, reference, isInnerSystem);
		if (newMtx != null)
			setLocalToWorldTransformMatrix_DUM(newMtx);
		return getLocalToWorldTransformationMatrix();
	}

	/** Places absolutely and returns the new local-to-world matrix. */
	public default Mat4f applyAbsoluteTransformForAnimation_DUM(Mat4d mtx, RvConfigurationManager reference) {
		final Mat4f newMtx = IRvTransformable.getAbsoluteTransformForAnimation(mtx, reference);
		if (newMtx != null)
			setLocalToWorldTransformMatrix_DUM(newMtx);
		return getLocalToWorldTransformationMatrix();
	}
}

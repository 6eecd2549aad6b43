package algo;

import app.appstate.RvAppState;
import app.deitem.RvPivot;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

import properties.IRvPropertyProvider;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import util.components.treeTable.IRvTreeTableComponent;
import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

/**
 * An element that a 4D scenario animates (an item, a group, a view): a volume with an id, a name,
 * a type, properties, metadata and a contextual menu, placed by a local-to-world matrix and moved from a reference
 * configuration taken before the move. It is a row of the planning's browser of animated objects.
 */
public interface IRvElement4D extends IRvVolume, IRvPropertyProvider, IRvMenuProvider, IRvTreeTableComponent {

	public long id();

	public String name();

	public String type();

	/** The frame type of the view the element is, null for an element that is no view. */
	public default RvAppState.FrameType frameType() {
		return null;
	}

	/** The colour the user gave the element, null if none. */
	public default Color customColor() {
		return null;
	}

	/** Recomputes the fields derived from the geometry. */
	public void calculateInnerFields();

	public Object getMetadata(String key);

	public void addMetadata(String key, Object val, boolean bFireEvent);

	public void removeMetadata(String key, boolean bFireEvent);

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

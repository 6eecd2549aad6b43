package app.deitem;

import app.de.RvDEElement;

import decision.IRvFilterable;

import javafx.util.Pair;

import octree.IRvOctreeComponent;
import org.jogamp.java3d.BranchGroup;

import properties.IProperty;
import properties.TypeField;

import tuples.Matrices.Mat4f;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.orga.RvConfigurationManager;
import view.pov.IRvMenuProvider;



public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {



	/**
	 * Builds a fresh configuration on every call.
	 */
	@Override
	public RvConfigurationManager getCurrentProperties() {

		RvConfigurationManager myReference = new RvConfigurationManager();
		Mat4f localToWorldTransformationMatrix = getLocalToWorldTransformationMatrix();
		Mat4f worldToLocalTransformationMatrix = localToWorldTransformationMatrix != null ? new Mat4f(localToWorldTransformationMatrix) : null;
		if (worldToLocalTransformationMatrix != null) {
			worldToLocalTransformationMatrix.invert();
		}
		// Stores a copy of the local-to-world matrix, so callers that change the stored value
		// leave the item's own matrix untouched; null when the item has no such matrix.
		myReference.setConfigurationItem("MATRIX", localToWorldTransformationMatrix != null ? new Mat4f(localToWorldTransformationMatrix) : null);
		myReference.setConfigurationItem("MYMTX", getTransformationMatrix());
		myReference.setConfigurationItem("MYMTX INVERSE", getTransformationMatrixInverse());
		
		
		myReference.setConfigurationItem("PIVOT", getSelectedPivot());
		// Pairs this item with its pivot so a consumer gets both from one entry.
		myReference.setConfigurationItem("ITEM_PIVOT", new Pair<Object, Object>(this, getSelectedPivot()));
		// The manager returned by withBoundingBox replaces the local one, so a new instance from
		// it is what gets returned.
		myReference = withBoundingBox(myReference);
		return myReference;
	}
	
	/**
	 * Scene-graph group tagged with the owning item's id; the id is fixed at construction, while
	 * the attached data can be replaced or left null.
	 */
	public static class RvDEItemBranchGroup extends BranchGroup {
		
		private final long m_itemId;
		private Object m_additionalData;
		public long getItemId() {
			return m_itemId;
		}
		public void setAdditionalData(Object data) {
			m_additionalData = data;
		}
		public Object getAdditionalData() {
			return m_additionalData;
		}
		public RvDEItemBranchGroup(long itemId) {

			m_itemId = itemId;
		}
	}
	public enum PivotType { CENTER, BOTTOM, TOP, HEAD, QUEUE }

	/**
	 * Each property carries the TypeField that decides how its value is typed and edited.
	 */
	public static enum ItemProperty implements IProperty {
		EXPORT(TypeField.BUTTON),
		PIVOTS_DRAWN(TypeField.BOOLEAN),
		ANIMATED (TypeField.BOOLEAN),
		GROUP(TypeField.ENUMERATION),
		
		
		CENTER (TypeField.POSITION3),
		CENTER_X (TypeField.LENGTH),
		CENTER_Y (TypeField.LENGTH),
		CENTER_Z (TypeField.LENGTH),
		EULER_ANGLES (TypeField.ANGLE3),
		AXISX (TypeField.DIRECTION3),
		AXISY (TypeField.DIRECTION3),
		AXISZ (TypeField.DIRECTION3),
		AXISX_PRECEDENCE (TypeField.ENUMERATION),
		AXISY_PRECEDENCE (TypeField.ENUMERATION),
		AXISZ_PRECEDENCE (TypeField.ENUMERATION),
		QUATERNION (TypeField.QUATERNION),
		ROTATION (TypeField.MATRIX3),
		MATRIX (TypeField.MATRIX4),
		/**
		 * Sixteen single-value entries alongside the whole MATRIX entry.
		 */
		MATRIX00 (TypeField.SCALE),
		MATRIX01 (TypeField.SCALE),
		MATRIX02 (TypeField.SCALE),
		MATRIX03 (TypeField.SCALE),
		MATRIX10 (TypeField.SCALE),
		MATRIX11 (TypeField.SCALE),
		MATRIX12 (TypeField.SCALE),
		MATRIX13 (TypeField.SCALE),
		MATRIX20 (TypeField.SCALE),
		MATRIX21 (TypeField.SCALE),
		MATRIX22 (TypeField.SCALE),
		MATRIX23 (TypeField.SCALE),
		MATRIX30 (TypeField.SCALE),
		MATRIX31 (TypeField.SCALE),
		MATRIX32 (TypeField.SCALE),
		MATRIX33 (TypeField.SCALE),

		
		DEVIATION_UNDER_TOLERANCE (TypeField.PERCENTAGE),
		DEVIATION_DEVIANTS (TypeField.PERCENTAGE),
		DEVIATION_OUTER_LIMIT (TypeField.PERCENTAGE),
		AUTOFIT_RMS (TypeField.LENGTH_SMALL),
		AUTOFIT_RATIO (TypeField.PERCENTAGE),
		FIT_NUM_PTS (TypeField.INTEGER),
		FIT_NUM_PTS_OUT (TypeField.INTEGER),

		NAME_STATION(TypeField.STRING),
		GROUP_PATH(TypeField.STRING),
		;
		private TypeField m_typeField;

		private ItemProperty(TypeField typeField) {
			this.m_typeField = typeField;
		}
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}


}

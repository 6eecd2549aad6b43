package view.gen;

import app.deitem.RvDEItem;
import app.deitem.RvDEItem.RvDEItemBranchGroup;

/**
 * What a canvas holds of one displayed item: the item, its branch group in the scene graph, the
 * versions of its shape and overlay shape that the branch group shows, and the data that the item
 * keeps there for its own updates (additional data).
 */
public class RvDEItemShapeManager {
	public RvDEItem item = null;
	public RvDEItemBranchGroup itemBranchGroup = null;
	public long shapeVersionId = 0;
	public long overlayShapeVersionId = 0;
	public RvCanvas3D canvas = null;
	private Object m_additionalData = null;

	public Object getAdditionalData() {
		return m_additionalData;
	}

	public void setAdditionalData(Object data) {
		m_additionalData = data;
	}
}

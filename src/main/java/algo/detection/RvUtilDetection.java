package algo.detection;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import object.obj3d.volumes.RvMeshItem;

import util.model.primitives.RvPrimIndexedMesh;

/**
 * Helpers of the detections that show their progress.
 */
public class RvUtilDetection {

	/**
	 * Adds the faces of a primitive to the mesh accumulated so far and shows it: the mesh item is
	 * created in the parent group the first time, and updated afterwards.
	 *
	 * @param groupName the name of the accumulated mesh's group
	 * @return the mesh item to keep for the next calls
	 */
	public static RvMeshItem addPrimitiveToMeshItem(RvPrimIndexedMesh primToAdd, RvPrimIndexedMesh accumulatedPrim, RvMeshItem meshItem,
			RvGroupStructureNode parentGsNode, String itemName, String groupName) {
		if (primToAdd == null || accumulatedPrim == null || parentGsNode == null)
			return meshItem;
		accumulatedPrim.append(primToAdd, true);
		if (!accumulatedPrim.indexedGroups.isEmpty())
			accumulatedPrim.indexedGroups.get(0).name = groupName;
		if (meshItem != null) {
			meshItem.compileWithThisPrimitive(accumulatedPrim, true);
			meshItem.makeShapeObsolete();
			return meshItem;
		}
		final RvProject project = parentGsNode.getRelatedProject();
		final RvDEItem item = accumulatedPrim.createDEItem(true, RvAppState.getCurrent(), project, true, false);
		if (!(item instanceof RvMeshItem) || project == null)
			return null;
		item.name(itemName, false);
		project.getDE().processAddItem(item, parentGsNode, new RvElementStatusFlag(true, true, false), false, -1, null);
		project.getGroupStructure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, item);
		return (RvMeshItem) item;
	}
}

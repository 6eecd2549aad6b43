package app.appstate;

import algo.segmentation.RvVoxelGrid;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.Date;
import java.util.function.Predicate;

import notifications.IRvNotifProgress;

import object.obj3d.volumes.RvMeshItem;

import octree.RvMeshOctree;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMessageManager;

public class RvFunctionPOC {

    /**
     * Just a function produced for a POC. There may be some bugs in it
     * 
     * @param item
     */
    public static void createTexturedMesh(RvDEItem item) {
        RvPrimIndexedMesh prim = item.getMesh(true, true, .003, 1024*4, .080, true, true);

        // Without a mesh, no item is created and no event is fired.
        if (prim==null) return ;

        // we need to create a mesh item with this geometry
        RvDE de = item.getRelatedDE();
        RvGroupStructureNode parentGsNode = de.getActiveGroup(true).getGroupStructureNode();
        RvMeshItem meshItem = new RvMeshItem(RvAppState.getCurrent(), parentGsNode.getRelatedProject());
        meshItem.setTransformationMatrix_DUM(prim.getTransformMatrix());
        // The new primitive shares the geometry arrays of prim rather than copying them, and it
        // has no message manager.
        RvPrimIndexedMesh primToSaveTemporarily = new RvPrimIndexedMesh(null);
        primToSaveTemporarily.tabVerticesLocal = prim.tabVerticesLocal;
        primToSaveTemporarily.tabNormalsLocal = prim.tabNormalsLocal;
        primToSaveTemporarily.tabTextureCoordinates = prim.tabTextureCoordinates;
        primToSaveTemporarily.indexedGroups = prim.indexedGroups;
        primToSaveTemporarily.appearanceInfo = prim.appearanceInfo;
        primToSaveTemporarily.metadataset = prim.metadataset;
        meshItem.compileWithThisPrimitive(primToSaveTemporarily, true);
        meshItem.setDeportDescriptionInAttachedFile_DUM(true);
        meshItem.name(item.name() + "-textured mesh", false);
        Date dateCreation = new Date();
        meshItem.setDateCreation(dateCreation);
        boolean bStoreInDB = true;
 
        IRvProject activeProject = RvProjectManager.getRelatedProject(parentGsNode);
        // If the group node has no related project, the project active in the selection is used.
        if (activeProject == null) activeProject = RvSelectionManager.getActiveProject();

        RvDE activeDE = activeProject.getDE();
        RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
        // The item must be in the DE before ITEM_ADDED is fired below.
        activeDE.processAddItem(meshItem, parentGsNode, new RvElementStatusFlag(true, false, false), bStoreInDB, -1, null);

        Rvlog.logger.debug("Done creating item " + meshItem.getName());

        activeGroupStructure.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, meshItem);

    }

    /**
     * Merges the meshes of the items of a group into one big mesh.
     * 
     * @param aGroup the group whose items are merged
     * @param conditionOnItem if not null, only the items that pass it are merged
     * @param bAddToDE if true, the resulting item is added to the DE
     * @param bTriangulate if true, the faces of each mesh are triangulated first
     * @return the merged mesh item, or null if there was nothing to merge
     */
    public static RvMeshItem createFusionMesh(RvDEItemGroup aGroup, Predicate<RvDEItem> conditionOnItem ,boolean bAddToDE, boolean bTriangulate) {
        if (aGroup == null) return null;

        RvMessageManager msgMgr = new RvMessageManager();
        RvPrimIndexedMesh theFusion = new RvPrimIndexedMesh(msgMgr);

        // Collect all the geometries into theFusion.
        aGroup.forAllItemsRecursive((item) -> {
            // A null predicate accepts every item.
            if (conditionOnItem !=null && !conditionOnItem.test(item)) return;

            RvPrimIndexedMesh mesh = item.getMesh(false, false, 0, 0, 0, false, false); 
            if (mesh != null) {
                if (bTriangulate) {
                    mesh.triangulateAllFaces();
                }
                // A mesh that fails to append is logged and skipped, and the fusion goes on with
                // the other items.
                try {
                    theFusion.append(mesh , true);
                } catch (Exception e) {
                    Rvlog.logger.error("createFusionMesh error : " + Rvlog.toString(e));
                }
            }
        });

        theFusion.compile();

        // Au cas où il n'y a aucune face
        if ((theFusion.tabVerticesLocal == null) || (theFusion.tabVerticesLocal.length < 3)) return null;
        if (RvUtil.isNullOrEmpty(theFusion.indexedGroups)) return null;

        RvDE de = aGroup.getDE();
        RvGroupStructureNode gsNode = de.getActiveGroup(true).getGroupStructureNode();
        RvMeshItem theFusionItem = new RvMeshItem(RvAppState.getCurrent(),aGroup.getRelatedProject());

        theFusionItem.setTransformationMatrix_DUM(theFusion.getTransformMatrix());

        theFusionItem.name(aGroup.name() + "-fusion", false);
        theFusionItem.setDateCreation(new Date());
        // A new item starts with its modification date equal to its creation date.
        theFusionItem.setDateModified(theFusionItem.dateCreation(), false);
        theFusionItem.setCreatorName(RvAppState.getCurrent().userName());
        theFusionItem.compileWithThisPrimitive(theFusion, true);

        if (bAddToDE) {
            de.processAddItem(theFusionItem, gsNode, new RvElementStatusFlag(false, false, false), true, -1, null);
            // to clear memory, we have already registered the item in the DE so
            theFusionItem.freeUnecessaryGeometry();
            RvGroupStructure structure = aGroup.getRelatedGroupStructure();
            structure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsNode, false, null);

        }
        return theFusionItem;

    }

    public static RvMeshItem getEnvelope(@Nullable RvPrimIndexedMesh prim, @NotNull IRvNotifProgress notif) {
        if (prim!=null && prim.isValid()) {
            RvMeshOctree faceOctree = new RvMeshOctree(prim, .01f);
            faceOctree.voxelize();

            int resolution = 120;
            double voxelSize = .01f;
            RvVoxelGrid voxelGrid = new  RvVoxelGrid(resolution,voxelSize, null);
            voxelGrid.addMesh(prim, 0);
            prim.compile();
            return null;
        }
        // A null or invalid primitive is reported through notif.
        notif.addError("Primitive was invalid");

        return null;
    }

}

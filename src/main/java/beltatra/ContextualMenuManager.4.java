package beltatra;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoFerraillage;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.appstate.RvFunctionPOC;
import app.de.RvDEElement;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import demolition.RvClippingManager;

import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import rv3D.NotNull;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;

import tasks.RvTask;
import tuples.Points;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import view.gen.RvPanel;
import view.threed.RvPanel3D;

/**
 * Contextual menus management for most objects displayed in the application
 * can create new entries in the menu depending on the provided selection
 */
public class ContextualMenuManager extends RvContextualMenuManager {

    // **************************************
    // LEVEL : single item or group creation section
    // **************************************

    private static void createDeleteSingleGroupSelectionMenuEntry(@NotNull RvDEItemGroup group, boolean bAlsoAllowDeleteContentOnly, List<IRvMenuItem> contextualMenuItems, boolean isDeletion) {
        if (group.isDefaultGroup() && !group.hasChildren() && group.items().size() < 0) {
            return;
        }
        List<RvDEItemGroup> groupsToDelete = new ArrayList<>();
        // The child list is filled when the menu is built, so the trash actions act on the
        // children present at that moment, not at click time.
        group.forAllChildren(child -> groupsToDelete.add(child));

        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.deleteGroup");
        Runnable r;
        // For a default group with content, when content-only deletion is allowed, the main entry
        // trashes its items and child groups and leaves the default group in place.
        if (group.isDefaultGroup() && bAlsoAllowDeleteContentOnly && (group.hasChildren() || group.items().size() > 0)) {
            r = () -> RvAppState.getCurrent().moveElementsToTrash(group.items(), groupsToDelete);
        } else if (group.isSystemGroup()) {
            r = () -> RvAppState.getCurrent().callItemGroupDeletion(group, false, true);
        } else {
            // isDeletion picks between callItemGroupDeletion and moving the whole group to the
            // trash.
            r = isDeletion ?
                    () -> RvAppState.getCurrent().callItemGroupDeletion(group, false, true) :
                    () -> RvAppState.getCurrent().moveGroupToTrash(group);
        }
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/pouby.png", r);
        contextualMenuItems.add(menuItem);

        // A content-only entry is considered only when the group has child groups or items.
        if (bAlsoAllowDeleteContentOnly && (group.hasChildren() || group.items().size() > 0)) {
            itemText = new RvTranslation("ContextualMenuManager.ttc.deleteGroupContent");
            if (group.getSystemGroupId() == RvSystemDef.SystemGroup.ImportedFiles.id()) {
                r = () -> RvAppState.getCurrent().moveElementsToTrash(group.items(), groupsToDelete);
            } else if (!isDeletion) {
                // Groups with related transient data clear their content through
                // callItemGroupDeletion with its third flag false; the others send their items and
                // child groups to the trash.
                r = group.relatedTransientData() != null ?
                        () -> RvAppState.getCurrent().callItemGroupDeletion(group, false, false) :
                        () -> RvAppState.getCurrent().moveElementsToTrash(group.items(), groupsToDelete);
                menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/pouby.png", r);
                contextualMenuItems.add(menuItem);
            }
        }
    }

    private static void createDeleteSingleItemSelectionMenuEntry(@NotNull RvDEItem item, List<IRvMenuItem> contextualMenuItems, boolean isDeletion) {
        String itemText;
        String iconPath = "icons/contextmenu/pouby.png";
        // A selected vertex index of -1 means no vertex is selected. Only the label changes here;
        // the action is deleteItemSelection or moveItemToTrash in both cases.
        if (item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion()) {
            itemText = "ContextualMenuManager.ttc.deleteVertex";
        } else {
            itemText = "ContextualMenuManager.ttc.delete";
        }
        Runnable r = isDeletion ?
                () -> RvAppState.getCurrent().deleteItemSelection(item) :
                () -> RvAppState.getCurrent().moveItemToTrash(item);
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
        RvPopupMenu.addSection(contextualMenuItems, menuItem);
    }

    /**
     * Returns null when RvSegmentationItem does not accept the item, so callers must skip a null
     * entry.
     */
    private IRvMenuItem createDisplaceMenuEntry(RvDEItem item) {
        if (!RvSegmentationItem.accepts(item)) {
            return null;
        }

        RvTranslation rvText = new RvTranslation("PM_RvDEItem.ttc.pointcloudDisplace");
        Runnable r = () -> {
            RvNotificationsManager notifManager = getAppState().getNotificationManager();
            // The notification starts at 0 percent and is set to 100 once creation is done. On
            // failure the name argument is an empty string.
            IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(
                    RvTranslation.getString("RvAppState.ttc.inProgress"),
                    0);
            notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
            RvSegmentationItem itemNew = RvClippingItem.createFromAndAddToDE(item, RvSegmentationItem.class);
            notif.setText(RvTranslation.getString(itemNew == null ? "RvSegmentationItem.ttc.failed" : "RvSegmentationItem.ttc.success", itemNew == null ? "" : itemNew.name()));
            notif.setPercent(100f);
        };

        return new RvPopupMenu.RvMenuItem(rvText, "icons/contextmenu/cloud.png", r).advanced();
    }

    // **************************************
    // LEVEL : root menu contextual and sub-menu creation section
    // **************************************

    private void createManagerMenuEntries(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        createPublishSS3dEntry(item, contextualMenuItems);
    }

    private void createManagerMenuEntries(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems) {
        RvDEItemGroup group = gsnode.getItemGroup();
        // Group nodes get this entry only in editor mode, and never for a missing, default or
        // system group.
        if (group == null || !getAppState().getEditorMode() || group.isDefaultGroup() || group.isSystemGroup()) {
            return;
        }
        createPublishSS3dEntry(group, contextualMenuItems);
    }

    private void createPublishSS3dEntry(RvDEElement el, List<IRvMenuItem> contextualMenuItems) {
        if (el == null || !getAppState().getEditorMode()) {
            return;
        }
        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.pubAutoload");
        Runnable r = () -> {
            // The project is read at click time. If there is none, nothing happens and no
            // notification is created.
            RvProject proj = el.getRelatedProject();
            if(proj == null) return;
            RvTransientDataManager man = proj.getTransientDataManager();
            IRvNotifProgress notif = (IRvNotifProgress) getAppState().getNotificationManager().createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
            notif.setTitle(tr.toString());
            boolean bSuccess = man.publishTo3dSiteStructure(el, notif);
            // The notification is finished and the site structure event fired even when publishing
            // fails. Deleting the source element is offered only after a successful publish.
            notif.finish();
            proj.getRelatedSiteStructure().fireEventStructureModified();
            if(bSuccess) {
                getAppState().askToDeleteElement(el);
            }
        };
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, r);
        contextualMenuItems.add(menuItem);
        // A separator always follows the publish entry.
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }


    /**
     * Returns null unless the POC or debug feature is available.
     */
    private IRvMenuItem createPOCMenuEntries(RvDEItem item) {
        if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
            return null;
        }

        List<IRvMenuItem> subMenuItems = new ArrayList<>();

        // The isolate-clipping entry, with distance 0.5, is offered only when the project has a
        // main campaign octree.
        RvPointCloudOctree octree = item.getRelatedProject() != null ? item.getRelatedProject().getMainCampaignOctree() : null;

        if (octree != null) {
            RvTranslation tr = new RvTranslation("ContextualMenuManager.surveyDistance05");
            Runnable r = () -> RvOctreeContext.getDefaultClippingMan().add(item, item.getRelatedProject(), RvClippingManager.ClippingState.ISOLATE, 0.5f);
            IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, r);
            subMenuItems.add(menuItem);
        }

        // Locate in second 3d view
        if (getAppState().canDisplay3DPanel()) {
            String view3D_key_main = "MAIN_3D_VIEW";
            String view3D_key_second = "SECONDARY_3D_VIEW";
            RvPanel panelSecond = getAppState().getPanelByCustomKey(view3D_key_second);
            if (panelSecond != null) {
                String itemText = "Localiser dans la vue 3D secondaire";
                String iconPath = "icons/contextmenu/locate_3D.png";
                Runnable r = () -> getAppState().locateItemOn3DView(item, (RvPanel3D) panelSecond, null);
                RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
                subMenuItems.add(menuItem);
            }
            // Add separator
            subMenuItems.add(new RvPopupMenu.Separator());
        }


        String itemText;
        Runnable r;
        // An overridden transparency of -1 means no override. The entry toggles it: -1 becomes
        // 0.3, and any other value goes back to -1. The label reflects the state when the menu is
        // built.
        float overridenTransparency = item.overridenTransparency();
        itemText = overridenTransparency == -1 ? RvTranslation.getString("ContextualMenuManager.renduSemiTransparent") : RvTranslation.getString("ContextualMenuManager.renduPlein");
        final float newOverridenTransparency = overridenTransparency == -1 ? 0.3f : -1;
        r = () -> item.setTransparency(newOverridenTransparency, true);
        RvPopupMenu.RvMenuItem menuitem = createPopuMenuItem(itemText, "noicon.png", true, false, r);
        subMenuItems.add(menuitem);


        RvTranslation tr;
        tr = !item.isDistanceAutoCheck() ?
                new RvTranslation("ContextualMenuManager.activerControleDeDistances") :
                new RvTranslation("ContextualMenuManager.desactiverControleDeDistances");

        // The toggle reads the flag at click time, while the label above was chosen at build time.
        r = () -> item.setDistanceAutoCheck_DUM(!item.isDistanceAutoCheck());
        menuitem = createPopuMenuItem(tr, "noicon.png", true, false, r);
        subMenuItems.add(menuitem);

        if (!item.isLocked()) {
            itemText = "ContextualMenuManager.ttc.transform";
            r = () -> launchTransformEditor(item, item.getRelatedProject());
            menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/translation.png", r);
            subMenuItems.add(menuitem);
        }

        if (!item.isPointLike()) {
            tr = new RvTranslation("ContextualMenuManager.ttc.createTexturedMesh");
            r = () -> RvFunctionPOC.createTexturedMesh(item);
            menuitem = new RvPopupMenu.RvMenuItem(tr, "icons/toolbar/POC.png", r);
            subMenuItems.add(menuitem);
        }

        if (!item.isPointLike()) {
            tr = new RvTranslation("ContextualMenuManager.ttc.voxellizeMe");
            r = () -> {
                // Fixed voxel size. When no grid comes back, nothing is added.
                double voxelSize = 0.05;
                RvVoxelGrid voxelGrid = item.getVoxelGrid(voxelSize);
                if (voxelGrid != null) {
                    RvDEItem voxelGridRep = voxelGrid.getRepresentation(null);

                    // introduce to DE
                    voxelGridRep.name(item.name() + "_Voxels", false);
                    // The new item goes to the active group and copies the source item's 3D, POV
                    // and top view visibility.
                    voxelGridRep.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
                }
            };
            menuitem = new RvPopupMenu.RvMenuItem(tr, "icons/toolbar/POC.png", r);
            subMenuItems.add(menuitem);
        }

        if (!item.isPointLike() && !item.isDeviationAnalysisResult()) {
            tr = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");
            r = () -> {
                RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(item, true, RvDeviationAnalysisConfig.precision, RvDeviationAnalysisConfig.deviationTolerance, RvDeviationAnalysisConfig.deviationLimit);
                if (task != null) {
                    task.execute();
                }
            };
            menuitem = new RvPopupMenu.RvMenuItem(tr, "icons/toolbar/POC.png", r);
            subMenuItems.add(menuitem);
        }


        tr = new RvTranslation("ContextualMenuManager.ttc.createBox");
        r = () -> {
            RvGenericBoxItem box = item.getBox();
            box.name("box_" + item.name(), false);
            box.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
        };
        menuitem = new RvPopupMenu.RvMenuItem(tr, "icons/toolbar/POC.png", r);
        subMenuItems.add(menuitem);


        if (item instanceof RvGenericTubeItem tube) {
            // Curve analysis is offered only for tubes without elbows, with a fixed tolerance of
            // 0.03.
            if (!tube.getWithElbows()) {
                double toleranceEcartDistance = 0.03;
                tr = new RvTranslation("ContextualMenuManager.ttc.analyzeCurveOnTube");
                r = () -> RvAlgoFerraillage.POC_EIFFAGE_ANALYZE_CURVE((RvGenericTubeItem) item, toleranceEcartDistance);
                menuitem = new RvPopupMenu.RvMenuItem(tr, "icons/toolbar/POC.png", r);
                subMenuItems.add(menuitem);
            }

            // Simplifying, like the transform and pipe conversion entries, is offered only for
            // unlocked items.
            if (!item.isLocked()) {
                tr = new RvTranslation("ContextualMenuManager.ttc.simplifyTube");
                r = () -> {
                    double distanceToleranceRatioWrtRadius = 0.2;
                    tube.simplify(distanceToleranceRatioWrtRadius, true);
                };
                menuitem = new RvPopupMenu.RvMenuItem(tr, "icons/toolbar/POC.png", r);
                subMenuItems.add(menuitem);
            }
        }

        if (item instanceof RvGenericCylinderItem cyl) {
            if (!item.isLocked()) {
                tr = new RvTranslation("ContextualMenuManager.ttc.transform_to_pipe");
                r = () -> {
                    // Builds a two-vertex pipe from the cylinder's two end centers with the same
                    // radius, then puts it in place of the cylinder.
                    RvGenericTubeItem pipe = new RvGenericTubeItem(null, item.getRelatedProject());
                    List<Points.Point3f> vertices = new ArrayList<>();
                    vertices.add(cyl.getCenter(0, false));
                    vertices.add(cyl.getCenter(1, false));
                    pipe.setGeometry_DUM(vertices, cyl.getRadius(false));
                    pipe.doneCreating_DUM();
                    RvLineItem.replaceWith(cyl, pipe, true, true);
                };
                menuitem = new RvPopupMenu.RvMenuItem(tr, "noicon.png", r);
                subMenuItems.add(menuitem);
            }
        }


        addEntryTriangulate(item, subMenuItems);


        if (item.isPointLike()) {
            String iconPath = "icons/contextmenu/piping_detect.png";
            RvProject project = item.getRelatedProject();
            String itemTextkey = "ContextualMenuManager.pipingDetect";
            // Cylinder detection is seeded at the item's center, with propagation, on-the-fly DE
            // updates and verbose output.
            RvPopupMenu.RvMenuItem menuItem = detectionMenuItem(1, new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToPropagate(true).updateDEOnTheFly(true).verbose(true), itemTextkey, iconPath, new Points.Point3d(item.getCenter()), null, null, null, project);
            if (menuItem != null) {
                subMenuItems.add(menuItem);
            }
        }

        if (item instanceof RvMeshItem) {
            String itemText2 = "ContextualMenuManager.ttc.tryCreatePrimitive";
            Runnable r2 = () -> {
                RvPrimIndexedMesh prim = item.getMesh();
                // A missing mesh and a failed primitive both end in the same message dialog.
                RvDEItem primItem = prim != null ? prim.tryCreatePrimitiveItem(item.getRelatedProject(), true) : null;
                if (primItem != null) {
                    primItem.name("Primitive_" + item.name(), false);
                    primItem.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
                } else {
                    JOptionPane.showMessageDialog(getCore().getFrame(), "Unable to create a primitive", "Primitive Checking", JOptionPane.INFORMATION_MESSAGE);
                }
            };
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/translation.png", r2);
            subMenuItems.add(menuItem);
        }

        RvPopupMenu.RvMenuItemGroup mgPOC = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");

        add4DModuleEntry(getAppStateMS(), item, subMenuItems);



        // Sub-items are added only after add4DModuleEntry so the 4D entries are part of this
        // group.
        mgPOC.add(subMenuItems);
        return mgPOC.advanced();
    }

    private void addEntryTriangulate(RvDEItem item, List<IRvMenuItem> subMenuItems) {
        // triangulate
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.triangulate");
        Runnable r = () -> {
            RvPrimIndexedMesh prim = item.getMesh();
            // Items without a mesh do nothing, with no message.
            if(prim == null) return;

            // compute triangulation and create a mesh
            prim.triangulateAllFaces();
            RvMeshItem mesh = new RvMeshItem(null, item.getRelatedProject());
            // The transform is set from the primitive before compiling, so the mesh keeps the
            // source placement.
            mesh.setTransformationMatrix_DUM(prim.getTransformMatrix());
            mesh.compileWithThisPrimitive(prim, true);
            mesh.name("triangulized_" + item.name(), false);

            // introduce to DE
            mesh.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
        };
        RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
        subMenuItems.add(menuitem);
    }

}

package beltatra;

import algo.IRvElement4D;
import algo.IRvRegion;
import algo.detection.RvAlgoFerraillage;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;
import io.project.IRvProject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import javafx.util.Pair;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.points.RvPointItem;
import object.obj3d.regions.RvHalfSpace;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import tools.Dialog_Transformation;
import tuples.Points;
import tuples.Vectors;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.config.RvConfiguration;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

import lorranix.RegionContainer;

// Class for managing contextual menus
//
public class ContextualMenuManager extends RvContextualMenuManager
{

//------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------
//                              MENU CREATION - GLOBAL MANAGEMENT
//------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

    private void createPOCMenuEntries_EIFFAGE(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems)
    {
        // The POC submenu appears only when POC features or debug mode is available. A null node
        // or a null group leaves the menu unchanged.
        if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) return;
        if (gsnode == null) return;
        RvDEItemGroup group = gsnode.getItemGroup();
        if (group == null) return;
        RvProject project = group.getRelatedProject();

        RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
        RvAppState appState = getAppState();
        List<IRvMenuItem> subMenuItems = new ArrayList<>();

        // The three group-level POC entries are offered only for a user group: not a system group,
        // not the default "my objects" group and not transient. This first entry also requires
        // that the group holds no locked elements, while the next two require that the group
        // itself is not locked.
        if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group)
                && !group.containsLockedElements())
        {
            String itemText = "POC EIFFAGE";
            Runnable r = () -> RvAlgoFerraillage.POC_EIFFAGE(group);
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
            subMenuItems.add(menuitem);
        }


        if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group)
                && !group.isLocked())
        {
            String itemText = "POC_EIFFAGE_IDENTIFY_ELBOWS";
            Runnable r = () -> RvAlgoFerraillage.POC_EIFFAGE_IDENTIFY_ELBOWS(group,
                                                                             appState.mainProgressBar());
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
            subMenuItems.add(menuitem);
        }

        if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group)
                && !group.isLocked())
        {
            String itemText = "POC_EIFFAGE_FUSION_SNAKES";
            // The fusion runs in a fixed order: collect the tubes, delete the replaced cylinders,
            // then fuse the collected list. Cylinders are turned into new tubes with
            // createTube(false), and existing tubes that have elbows are snakified in place before
            // they are collected.
            Runnable r = () -> {
				List<RvGenericTubeItem> theSnakes = new ArrayList<>();
				List<Pair<RvDEItem, RvDEItem>> theItemsToReplace = new ArrayList<>(); // key is the item to replace, value is the new tube
				// Replacements are only recorded during the traversal and applied afterwards, so
				// the group is not changed while forAllItemsRecursive walks it.
				group.forAllItemsRecursive(item1 -> {
					if (item1 instanceof RvGenericCylinderItem) {
						RvGenericTubeItem tube = ((RvGenericCylinderItem) item1).createTube(false);
						theItemsToReplace.add(new Pair<>(item1, tube));
						theSnakes.add(tube);
					}
					else if (item1 instanceof RvGenericTubeItem) {
						RvGenericTubeItem tube = (RvGenericTubeItem) item1;
						if (tube.getWithElbows())
							tube.snakify(true);
						theSnakes.add(tube);
					}
				});
				List<RvDEItem> theItemsToRemove = new ArrayList<>();
				for (Pair<RvDEItem, RvDEItem> pair : theItemsToReplace) {
					RvDEItem item = pair.getKey();
					theItemsToRemove.add(item);
					pair.getKey().introduceToDE(item.getGroup(), item.siteStructureNodePath());
				}
				// The deletion is forced and immediate, so the cylinders are gone before the
				// fusion call below runs on the collected tubes.
				RvConfigurationManager param = new RvConfigurationManager();
				param.setConfigurationItem("ITEMS", theItemsToRemove);
				param.setConfigurationItem("FORCE DELETION", true);
				appState.deleteItemsImmediate(param);
				RvAlgoFerraillage.POC_EIFFAGE_FUSION_SNAKES(theSnakes);
			};

            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
            subMenuItems.add(menuitem);
        }

        String itemText = "POC - REMOVE CYLINDRE POINTS";
        // Every cylinder and tube in the group, enlarged by 0.035 through createEnhanced, becomes
        // an EXCLUDE volume. The full list is passed to the default context of the main campaign
        // octree in one call.
        Runnable r = () -> {
        	double offset = 0.035;
            RvNotificationsManager notifManager = getAppState().getNotificationManager();
            IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(
                    		RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
            notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));

            List<RegionContainer> refExclusionVolumes = new ArrayList<>();
            group.forAllItemsRecursive(item -> {
				if (item instanceof RvGenericCylinderItem) {
					RvGenericCylinderItem cyl = (RvGenericCylinderItem) item;
					refExclusionVolumes.add(new ClippingContainer(cyl.createEnhanced(offset), project, RvClippingManager.ClippingState.EXCLUDE));
				} else if (item instanceof RvGenericTubeItem) {
					RvGenericTubeItem tube = (RvGenericTubeItem) item;
					refExclusionVolumes.add(new ClippingContainer(tube.createEnhanced(offset), project, RvClippingManager.ClippingState.EXCLUDE));
				}
			});

            RvPointCloudOctree octree = project.getMainCampaignOctree();
            // With no octree or no default context, the volumes that were built are dropped
            // without any message.
            if (octree != null && octree.defaultContext() != null) {
                RvOctreeContext oc = octree.defaultContext();
                oc.setVolumesClipping(refExclusionVolumes);
            }
        };

        RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
        subMenuItems.add(menuitem);

        String itemText1 = "POC - ISOLATE CYLINDRE POINTS";
        Runnable r1 = () -> {
			// Only cylinders are used here. Each one is rebuilt from its two axis centres with a
			// radius of half the diameter plus the offset. For example, a diameter of 0.2 gives a
			// radius of 0.1 + 0.025 = 0.125.
			double offset = 0.025;
			RvNotificationsManager notifManager = getAppState().getNotificationManager();
			IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(
					RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
			notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));

			List<RegionContainer> refExclusionVolumes = new ArrayList<>();
			group.forAllItemsRecursive(item -> {
				if (item instanceof RvGenericCylinderItem) {
						RvGenericCylinderItem cyl = (RvGenericCylinderItem) item;
						RvGenericCylinderItem enhancedCyl = new RvGenericCylinderItem(null, project);
						enhancedCyl.set_DUM(cyl.getCenter_double(0, false), cyl.getCenter_double(1, false), 0.5 * cyl.getDiameter(false) + offset);
						enhancedCyl.doneCreating_DUM();
						refExclusionVolumes.add(new ClippingContainer(enhancedCyl, project));
				}
			});
			{
				RvPointCloudOctree octree = project.getMainCampaignOctree();
				if (octree != null && octree.defaultContext() != null) {
					RvOctreeContext oc = octree.defaultContext();
					oc.setVolumesClipping(refExclusionVolumes);
				}
			}
		};
        RvPopupMenu.RvMenuItem menuitem1 = new RvPopupMenu.RvMenuItem(itemText1, null, r1);
        subMenuItems.add(menuitem1);

        String itemText2 = "POC - RESET EXCLUSION VOLUMES";
        // Passing an empty list to setVolumesClipping resets the volumes that the two POC entries
        // above set.
        Runnable r2 = () -> {
			RvNotificationsManager notifManager = getAppState().getNotificationManager();
			IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(
					RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
			notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
			{
				List<RegionContainer> refExclusionVolumes = new ArrayList<>();
				RvPointCloudOctree octree = project.getMainCampaignOctree();
				if (octree != null && octree.defaultContext() != null) {
					RvOctreeContext oc = octree.defaultContext();
					oc.setVolumesClipping(refExclusionVolumes);
				}
			}
		};
        RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
        subMenuItems.add(menuitem2);

        RvPopupMenu.RvMenuItemGroup mgPOC = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"),
                                                        "icons/toolbar/POC.png");
        mgPOC.add(subMenuItems);
        contextualMenuItems.add(mgPOC);
    }

    private void addEntryAssemble(RvDEItemGroup group,
                                  RvDEItemGroup current_root_group_MY_OBJECTS,
                                  List<IRvMenuItem> items)
    {
        if (!Feature.attribute_rules_assemblies.isAvailable()) return;

        if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS)
        {
            boolean bAssembly = group.isAssembly();
            boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
            // A plain group gets "pack". An assembly with no ancestor assembly gets "unpack". A
            // nested assembly gets "unpack" only when the configuration allows subassemblies to be
            // unpacked.
            if ((!bAssembly) || (!group.hasAncestorAssembly()) || bAllowUnpackSubassemblies) {
                RvTranslation itemText = bAssembly
                                         ? new RvTranslation(
                        "ContextualMenuManager.ttc.unpackgroup")
                                         : new RvTranslation(
                                                 "ContextualMenuManager.ttc.packgroup");
                // The recursive variant exists only for unpacking. It differs from the plain entry
                // only in the second argument passed to disassemble.
                RvTranslation itemTextRec =
                        bAssembly ? new RvTranslation("ContextualMenuManager.ttc.unpackgrouprec")
                                  : null;
                String strIcon =
                        bAssembly ? "icons/contextmenu/groupunpack.png" : "icons/contextmenu/grouppack.png";

                Runnable r = () -> {
                    if (bAssembly) {
                        group.disassemble(true, false);
                    }
                    else {
                        group.assemble(true, true);
                    }
                };
                RvPopupMenu.RvMenuItem menuitem = this.createPopuMenuItem(itemText, strIcon, true, false, r);
                items.add(menuitem.advanced());

                //  recursive variant
                if (itemTextRec != null) {
                    Runnable rRec = () -> {
                        if (bAssembly) {
                            group.disassemble(true, true);
                        }
                        else {
                            group.assemble(true, true);
                        }
                    };
                    menuitem = this.createPopuMenuItem(itemTextRec, strIcon, true, false, rRec);
                    items.add(menuitem.advanced());
                }
            }
        }
    }

    public void launchTransformEditor(IRvElement4D aTransformable, RvProject projSource)
    {
        Dialog_Transformation dialog =
                new Dialog_Transformation(getAppState().getApplicationFrame(), aTransformable,
                                          projSource, Dialog_Transformation.OpenModes.FREE);
        dialog.setVisible(true);
    }

    /**
     * Accepts any event source. Because the pattern variable is typed Component, the call below
     * goes to the Component overload rather than back into this method. A non-component is logged
     * and gives null.
     */
    @Nullable
            static RvPanel getSourcePanel(Object fromThisObject)
            {
                if (fromThisObject instanceof Component comp) {
                    return getSourcePanel(comp);
                }
                else {
                    Rvlog.logger.error("Not a component!");
                    return null;
                }
            }

    @Nullable
    public static RvPanel getSourcePanel(Component fromThisComponent)
    {
        // A panel is returned as is, and a canvas resolves to the panel that owns it. Any other
        // component, or null, gives null.
        if (fromThisComponent instanceof RvPanel) {
            RvPanel panel = (RvPanel) fromThisComponent;
            return panel;
        }
        else if (fromThisComponent instanceof RvCanvas3D) {
            RvCanvas3D d = (RvCanvas3D) fromThisComponent;
            return d.panel();
        }
        else {
            return null;
        }
    }

    /**
     * A group browser is matched first, and a canvas is resolved through its owning panel. The
     * result is never null; anything else, including null, gives UNKNOWN.
     */
    @NotNull
    public static RvAppState.FrameType getSourcePanelType(@Nullable Component fromThisComponent)
    {
        if (fromThisComponent instanceof RvGroupBrowser) {

            return RvAppState.FrameType.GROUP_BROWSER;
        }
        else if (fromThisComponent instanceof RvCanvas3D) {
            RvCanvas3D d = (RvCanvas3D) fromThisComponent;
            return getSourcePanelType(d.panel());
        }
        else {

            return RvAppState.FrameType.UNKNOWN;
        }
    }

    @NotNull
    public static RvAppState.FrameType getSourcePanelType(@Nullable RvPanel panel)
    {
        // A null panel fails every instanceof test and so gives UNKNOWN.
        if (panel instanceof RvPanelPointOfView) {
            return RvAppState.FrameType.POV;
        }
        else if (panel instanceof RvPanelOrtho) {
            return RvAppState.FrameType.TOP_VIEW;
        }
        else if (panel instanceof RvPanel3D) {
            return RvAppState.FrameType.VIEW3D;
        }
        else {
            return RvAppState.FrameType.UNKNOWN;
        }
    }

    /**
     * Only point items that belong to a project get detection entries. The locator and the canvas
     * are set only when the menu comes from a point-of-view panel; otherwise both are passed as
     * null.
     */
    private void createDetectMenuFromItem(RvDEItem item, List<IRvMenuItem> items,
                                          Component fromThisComponent, boolean bWithPOC)
    {
        if (!(item instanceof RvPointItem)) {
            return;
        }
        RvProject refProject = item.getRelatedProject();
        if (refProject == null) {
            return;
        }
        RvLocator locator = null;
        RvCanvas3D canvas = null;

        RvPanelPointOfView panelPointOfView = null;
        RvPanel srcPanel = getSourcePanel(fromThisComponent);

        {
            if (srcPanel instanceof RvPanelPointOfView) {
                panelPointOfView = (RvPanelPointOfView) srcPanel;
                canvas = srcPanel.canvas();

            }
        }
        if (panelPointOfView != null) {
            locator = panelPointOfView.locator();
        }

        RvPopupMenu.RvMenuItemGroup detectMenuGroup =
                RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"),
                            "icons/contextmenu/poc.png");

        Points.Point3d p3f = new Points.Point3d(((RvPointItem) item).getCenter());
        detectMenuGroup.add(getDetectionMenuItems(refProject, p3f, null,
                                                  locator, bWithPOC, canvas));
        // The section is added only when at least one detection entry was produced.
        if (!detectMenuGroup.isEmpty()) {
            RvPopupMenu.addSection(items, detectMenuGroup.advanced());
        }
    }

//------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------
//                                      MENU CREATION - CLIPPING MANAGEMENT
//------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

    /**
     Creates popup menu items for clipping and adds them to menu, if any clipping operation is available
     for the corresponding item

     @param item item to clip
     @param contextualMenuItems list of menu items
     @return boolean true if anything has been added
     */

    private boolean clippingMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems)
    {
        // Returns false without adding anything when the item cannot be clipped, cloud
        // segmentation is unavailable, or no point-cloud octree exists.
        if (!item.canClip()
                || !Feature.CloudSegmentation.isAvailable()
                || !RvProjectManager.getCurrent().hasPointCloudOctrees(true)) {
            return false;
        }

        RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
        RegionContainer cont = manClipping.getFirstContainer(item);
        boolean isClipping = (cont instanceof ClippingContainer);
	    boolean ENABLE_LEGACY_CLIPPING = false;
        boolean bAllowClipping = false;

        // contClip is null both when the item has no container and when its first container is not
        // a clipping container.
        ClippingContainer contClip = isClipping ? (ClippingContainer) cont : null;

        // clipping entries are currently disabled
        if (!bAllowClipping)
            return false;

        List<IRvMenuItem> advancedEntries = new ArrayList<>();
        // Isolate comes first and exclude second. The union/intersection switch is added only when
        // the item is already clipped.
        addEntryIsolatePointCloud(item, advancedEntries, manClipping, contClip);
        addEntryExcludePointCloud(item, advancedEntries, manClipping, contClip);
        if (isClipping) {
            addEntryClippingIntersect(advancedEntries, manClipping);
        }
        if (advancedEntries.isEmpty()) {
            return false;
        }
        for (IRvMenuItem it : advancedEntries) {
            it.setAdvanced(true);
        }
        RvPopupMenu.addSection(contextualMenuItems, advancedEntries);
        return true;
    }

    private void addEntryIsolatePointCloud(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvClippingManager manClipping, ClippingContainer contClip)
    {
    	// A missing container counts as NONE. When the item is already isolated, the label reads
    	// "stop isolate". The old state and the container are passed to clip together with
    	// ISOLATE.
    	RvClippingManager.ClippingState eStateOld = contClip == null ? RvClippingManager.ClippingState.NONE : contClip.getClipping();
        Translation.getString("DF_TreeGroupView.ttc.0");
        RvTranslation strIsolate = new RvTranslation((eStateOld != RvClippingManager.ClippingState.ISOLATE) ?
                "ContextualMenuManager.ttc.clippingIsolate" :
                "ContextualMenuManager.ttc.clippingStopIsolate");

        String strIcon = (eStateOld != RvClippingManager.ClippingState.ISOLATE) ?
                         		"icons/contextmenu/cloudIsolate.png" :
                         		"icons/contextmenu/cloudIsolate.png";
        Runnable runIsolate = () -> manClipping.clip(item,  RvClippingManager.ClippingState.ISOLATE, eStateOld, contClip);
        IRvMenuItem menuItemIsolate = new RvPopupMenu.RvMenuItem(strIsolate, strIcon, runIsolate);
        contextualMenuItems.add(menuItemIsolate);
    }

    private void addEntryExcludePointCloud(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvClippingManager manClipping, ClippingContainer contClip)
    {
    	// This mirrors the isolate entry: when the item is already excluded, the label reads "stop
    	// exclude".
    	RvClippingManager.ClippingState eStateOld = contClip == null ? RvClippingManager.ClippingState.NONE : contClip.getClipping();
        RvTranslation strExclude = new RvTranslation((eStateOld != RvClippingManager.ClippingState.EXCLUDE) ?
                "ContextualMenuManager.ttc.clippingExclude" :
                "ContextualMenuManager.ttc.clippingStopExclude");

        String strIcon =
                (eStateOld != RvClippingManager.ClippingState.EXCLUDE) ? "icons/contextmenu/cloudExclude.png"
                                                      : "icons/contextmenu/cloudExclude.png";
        Runnable runExclude = () -> manClipping.clip(item, RvClippingManager.ClippingState.EXCLUDE, eStateOld, contClip);
        IRvMenuItem menuItemExclude = new RvPopupMenu.RvMenuItem(strExclude, strIcon, runExclude);
        contextualMenuItems.add(menuItemExclude);
    }

    /**
     Changes clipping intersection mode for current clipping area (union or intersection)

     @param contextualMenuItems list of menu items
     @param manClipping clipping manager whose mode is switched
     */

    private void addEntryClippingIntersect(List<IRvMenuItem> contextualMenuItems,
                                           RvClippingManager manClipping)
    {
         IRvRegion.IntersectMode mode = manClipping.getIntersectionMode();
        // The entry switches between the two modes. Any mode other than INTERSECTION switches to
        // INTERSECTION.
        IRvRegion.IntersectMode newMode = (mode == IRvRegion.IntersectMode.INTERSECTION) ?
                IRvRegion.IntersectMode.UNION :
                IRvRegion.IntersectMode.INTERSECTION;

        // The label is built from the two mode names around the translated text, for example
        // UNION, the "switch to" text, then INTERSECTION.
        String strSwitch = mode + Translation.getString("ContextualMenuManager.switchTo") + newMode;
        Runnable runSwitch = () ->  manClipping.setIntersectionMode(newMode);
        RvPopupMenu.RvMenuItem menuItemSwitch = new RvPopupMenu.RvMenuItem(new RvTranslation(strSwitch), "", runSwitch);
        contextualMenuItems.add(menuItemSwitch);
    }

    /**
     * Returns null when cloud segmentation is unavailable, so callers must check before adding the
     * result.
     */
    private RvPopupMenu.RvMenuItem halfSpaceMenuEntry(RvPanel3D currentPanel, IRvProject project)
    {
        if (!Feature.CloudSegmentation.isAvailable()) {
            return null;
        }
        RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
        Runnable rHalfSpace = () ->
        {
            try {
                Vectors.Vector3d direction = new Vectors.Vector3d();
                Points.Point3d eye = new Points.Point3d();
                Vectors.Vector3d up = null;
                RvCanvas3D canvas = currentPanel.canvas();
                canvas.getLookAtParameters(direction, eye, up, project);

                // The origin is computed from the eye, the forward view direction and a distance
                // of 10. The direction is negated only afterwards, so the origin uses the forward
                // direction and the half-space uses the reversed one.
                Points.Point3d origin = RvUtilGeom.additionne(eye, direction, 10);
                direction.negate();
                RvHalfSpace hs = new RvHalfSpace(origin, direction);
                manClipping.add(new ClippingContainer(hs, project));
            }
            catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
                Rvlog.logger.error("error in activate");
                return;
            }
        };
        return new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.createHalfSpace") ,
                                                           "icons/toolbar/POC.png", rHalfSpace);
    }

}

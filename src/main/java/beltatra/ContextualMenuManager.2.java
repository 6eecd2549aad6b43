package beltatra;
import algo.detection.RvDetectionFactory;
import algo.segmentation.RvPanoramicSegmentationHelper;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import event.RvContextMenuEvent;
import io.project.IRvProject;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import license.LicenseManager;

import main.MySurveyAppState;

import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericTubeItem;

import planning.ContextualMenu4D;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import system.MySurveyConfiguration;

import tasks.RvTask;
import tuples.Points;
import tuples.Vectors;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvTriplet;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

public class ContextualMenuManager extends RvContextualMenuManager 
{
    /**
     * Offered only for groups whose parent is the "imported files" system group itself, not for
     * deeper descendants. The node is moved under the MY_OBJECTS root, and the entry is marked
     * advanced.
     */
    private void addEntryCopyToDB(RvGroupStructureNode gsnode, RvGroupStructure groupStructure, List<IRvMenuItem> items, RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS) 
    {
        RvGroupStructureNode gsnodeImport = groupStructure.getFirstGroupNodeBySystemId(RvSystemDef.SystemGroup.ImportedFiles);
        if (gsnodeImport != null && group.getParent() == gsnodeImport.getItemGroup()) { // only for the direct subgroups of 'imported files'
            RvGroupStructureNode destgsnode = current_root_group_MY_OBJECTS.getGroupStructureNode();
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
            Runnable r = () -> groupStructure.moveGroupNode(gsnode, destgsnode, true);
            IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, 
                    "icons/contextmenu/import.png", r);
            items.add(menuItem.advanced()); // Advanced
        }
    }
    
    /**
     * Returns null for locked elements, and also when calculation is not forced and the element
     * already has best-locator info. A plain item with no info is offered the entry only when
     * forced, under the "Calculate" label. Other elements get "Recalculate" when forced and
     * "CalculateMissing" otherwise.
     */
    private static RvPopupMenu.RvMenuItem menuCalculateBestLocator(@NotNull RvDEElement element, boolean bForceCalculation,
            boolean isdefault) 
    {
        if (element.isLocked()) return null;
        if (!bForceCalculation && element.hasBestVisibleLocatorInfo())
            return null;
        
        String str = bForceCalculation ? "ContextualMenuManager.ttc.bestLocator_Recalculate" : "ContextualMenuManager.ttc.bestLocator_CalculateMissing";    
        if (element instanceof RvDEItem && !element.hasBestVisibleLocatorInfo()) {
            if (!bForceCalculation) return null;
            str = "ContextualMenuManager.ttc.bestLocator_Calculate";
        }
        
        RvTranslation itemText = new RvTranslation(str);
        Runnable r = () -> 
        {
            RvTask task = BestVisibleLocatorHelper.createBestVisibleLocatorTask(element, bForceCalculation, false);
            // The helper may return no task, in which case the click does nothing.
            if (task != null) {
                task.createNotif("", "");
                task.execute();
            }
        };
        
        return new RvPopupMenu.RvMenuItem(itemText, isdefault, "noicon.png", r);
    }
    
    /**
     * Locked elements never get this entry. A plain item needs existing info to clear, but other
     * elements such as groups always get the entry.
     */
    private static RvPopupMenu.RvMenuItem menuClearBestLocator(@NotNull RvDEElement element)
    {    
        if (element.isLocked()) return null;
        if (element instanceof RvDEItem && !element.hasBestVisibleLocatorInfo())
            return null;
        
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.bestLocator_Clear");
        Runnable r = () -> 
        {
            RvTask task = BestVisibleLocatorHelper.createClearBestVisibleLocatorTask(element, RvAppState.getCurrent().mainProgressBar());
            if (task != null) task.execute();
        };
        
        return new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
    }
    
    /**
     * Offered only when the menu comes from a point-of-view panel that has a current locator. The
     * locator pair is computed once, here, so the click assigns the locator that was current when
     * the menu opened.
     */
    private static RvPopupMenu.RvMenuItem menuAssignBestLocator(@NotNull RvDEElement element, Object fromThisComponent) 
    {
        if (element.isLocked()) return null;
        RvPanel srcPanel = getSourcePanel(fromThisComponent);
        if (!(srcPanel instanceof RvPanelPointOfView)) return null;
        RvLocator srcLoc = ((RvPanelPointOfView)srcPanel).getCurrentLocator();
        RvLocator[] assignmentLocatorInfo = srcLoc != null ? getAssignmentLocatorInfo(srcLoc, element) : null;
        if (assignmentLocatorInfo == null)
            return null;
        
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localizeWithLocator");
        RvLocator[] locators = assignmentLocatorInfo;
        Runnable r = () -> element.assignBestVisibleLocators(locators, true);
        return new RvPopupMenu.RvMenuItem(itemText, true, "noicon.png", r);
    }
    
    /**
     * A UHD locator gives the pair {standard version, UHD locator}, but only if the element can be
     * shown in UHD; otherwise it gives null and no entry. A standard locator gives {locator,
     * null}.
     */
    private static RvLocator[] getAssignmentLocatorInfo(@NotNull RvLocator srcLoc, @NotNull RvDEElement elem) {
        RvLocator[] assignmentLocatorInfo = null;
        if (srcLoc.isUHD()) {
            if (elem.isDisplayableInUHD()) assignmentLocatorInfo = new RvLocator[]{srcLoc.getStandardVersion(), srcLoc};
        } else {
            assignmentLocatorInfo = new RvLocator[]{srcLoc, null};
        }
        return assignmentLocatorInfo;
    }
    
    private void addEntriesGroupBatch(@NotNull List<IRvMenuItem> contextualMenuItems, @NotNull RvDEItemGroup group) {    
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.batchPOI");
        Runnable r = group::batchConvertPOI;
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, 
                "icons/toolbar/poi_O.png", r);
        
        contextualMenuItems.add(menuItem);

        // A separator is always appended after the batch entry.
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }
    
    /**
     * Unlocking is offered only when the parent node has an item group and that group is unlocked,
     * so a child cannot be unlocked under a locked or group-less parent. The parent node must be
     * non-null whenever the group is locked.
     */
    private void addLockGroupEntry(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group, RvGroupStructureNode parentNode) {
        
        if (!group.canLock()) return;
        
        RvTranslation itemText = null;
        Runnable r;
        String iconPath;
        if (group.isLocked()) {
            if (parentNode.getItemGroup() == null || parentNode.getItemGroup().isLocked()) return;
            itemText = new RvTranslation("ContextualMenuManager.ttc.unlock");
            r = gsnode::unlock;
            iconPath = "icons/contextmenu/padlock-open-white.png";
        }
        else {
            itemText = new RvTranslation("ContextualMenuManager.ttc.lock");
            r = gsnode::lock;
            iconPath = "icons/contextmenu/padlock-black.png";
        }
        
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, iconPath, r);
        
        contextualMenuItems.add(menuItem);
    }
    
    @Override
    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItemsRvDEItem(@NotNull RvContextMenuEvent e)
    {
        MySurveyAppState appState = getAppStateMS(); // link to the application state manager
        
        RvDEItem item = (RvDEItem) e.prov();
        Component fromThisComponent = e.component();
        // A missing item yields an empty list rather than null.
        if (item == null) return Collections.emptyList();
        // These stay null when the menu does not come from a canvas. The pipe entries then skip
        // themselves.
        RvCanvas3D canvas = (fromThisComponent instanceof RvCanvas3D) ? (RvCanvas3D) fromThisComponent : null;
        RvPanel panel = (canvas != null) ? canvas.panel() : null;
        Point mousePos = (panel != null) ? panel.getMousePosition() : null;

        List<IRvMenuItem> contextualMenuItems = createRecycleBinMenus(item);
        
        // A null result means no menu at all. A non-empty result means the recycle-bin menu
        // replaces the normal menu entirely.
        if (contextualMenuItems == null) return null; // item is nested deeper in the recycle bin
        if (contextualMenuItems.size() > 0) return contextualMenuItems;
        
        // This list is the empty one from createRecycleBinMenus, so the title is always the first
        // entry.
        RvPopupMenu.RvMenuTitleItem title = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(RvTranslation.getString("MySurvey_Core.ttc.Item")), ContextualMenuHelper.getItemIcon(item));
        contextualMenuItems.add(title);
        
        RvGroupStructureNode groupnode = (item.getGroup() != null) ? item.getGroup().getGroupStructureNode() : null;
        
        ContextualMenuHelper.addTitleEntry(item, contextualMenuItems);
        
        addEntryCollapseNode(appState, fromThisComponent, contextualMenuItems, groupnode);
        
        contextualMenuItems.add(new RvPopupMenu.Separator());

        //Snapshot and related
        addEntriesSnapshot(appState, item, contextualMenuItems);
        
        List<RvDEElement> elements = new ArrayList<>();
        elements.add(item);
        RvElemViewEvent.addEntriesViews(contextualMenuItems, elements, e, getCore());
 
        addMenuEntryLaunchPivotManager(appState, item, contextualMenuItems);

        addEntryInsertVertex(item, contextualMenuItems);

        addEntryPanicKey(appState, fromThisComponent, contextualMenuItems);

        addMenuEntryExtrude(appState, item, fromThisComponent, contextualMenuItems);
        
        addEntryDividePipe(item, fromThisComponent, mousePos, contextualMenuItems);
        
        // Create the menu entries to do the sequential selection
        createSeqSelMenuEntries(item,fromThisComponent,contextualMenuItems);
        
        demoMenuEntry(item, contextualMenuItems, fromThisComponent);

        clippingMenuEntry(item, contextualMenuItems);

        clashMenuEntry(item, contextualMenuItems);
        
        // DISPLACE -----------------------------------------------
        RvPopupMenu.addSection(contextualMenuItems, createDisplaceMenuEntry(item));
        
        // DETECT OBJECTS-----------------------------------------------
        boolean isPocAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        createDetectMenuFromItem(item, contextualMenuItems, fromThisComponent, isPocAvailable);

        // False gives the normal delete entry; recycle-bin items use true instead.
        createDeleteMenuEntry(item, contextualMenuItems, false);
        createManagerMenuEntries(item, contextualMenuItems);
        RvPopupMenu.addSection(contextualMenuItems, createPOCMenuEntries(item));

        // Panel-specific entries are always appended last, after the item entries.
        addMenuPanelEntry(e,contextualMenuItems);
        return contextualMenuItems;
    }
            
    /**
     * Returns one of three results. For an item directly inside the recycle bin (depth 1), it
     * returns only the delete and restore entries. For an item nested deeper, it returns null. For
     * an item outside the bin, it returns an empty list that the caller fills with the normal
     * menu.
     */
    private List<IRvMenuItem> createRecycleBinMenus(RvDEItem item) {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        
        if (item.recycleBinDepth() == 1) {
            createDeleteMenuEntry(item, contextualMenuItems, true);
            contextualMenuItems.add(new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.restorElement"), false, "icons/contextmenu/restore.png",
                                            () -> RvAppState.getCurrent().restoreItemAndUpdatePM(item)));
        }
        else if (item.recycleBinDepth() > 1) return null;
        return contextualMenuItems;
    }
    
    
    /**
     * Only canvas-sourced menus get panel entries. A point-of-view panel also gets its own title
     * before its entries.
     */
    protected void addMenuPanelEntry(RvContextMenuEvent e,List<IRvMenuItem> contextualMenuItems)
    {
        
        if (e.component() instanceof RvCanvas3D) { 
            RvCanvas3D canvas = (RvCanvas3D) e.component();
            RvPanel panel = canvas.panel();
             
            if (panel instanceof RvPanelPointOfView) {

                String name = RvTranslation.getString("MySurvey_Core.ttc.view360");
                RvPopupMenu.RvMenuTitleItem title = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(name), "icons/contextmenu/view_on.png");
                contextualMenuItems.add(title);
                getContextualMenuItems_RvPanelPointOfView(e,contextualMenuItems);
            }
            else if (panel instanceof RvPanel3D) {
                getContextualMenuItems_RvPanel3D(e,contextualMenuItems);
            }
            else if (panel instanceof RvPanelOrtho) {
                getContextualMenuItemsOrthoView(e,contextualMenuItems);
            }     
        }
    }

    /**
     * All of these must hold: the Piping feature is available, the menu came from an RvCanvas3D
     * that has a panel, the item has a project, a click position exists, the item is a tube, and
     * it allows operation 2. Callers rely on this check before casting.
     */
    private boolean isPipeFeatureAllowedOnTubeItem(RvDEItem item, Component fromThisComponent, Point mousePositionOnClick) {
        boolean bAllowToUsePipeDetection = Feature.Piping.isAvailable()
                                        && (fromThisComponent instanceof RvCanvas3D cnv) && (cnv).panel() != null; 
        if (!bAllowToUsePipeDetection) return false;
        RvProject refProject = item.getRelatedProject();
        if (refProject == null || mousePositionOnClick == null) return false;
        if (!(item instanceof RvGenericTubeItem) || !(item.allowsOperation((byte) 2))) return false;
        return true;
    }
    
    protected void addEntryPipeExtendOnGivenPoint(RvDEItem item, Component fromThisComponent, Point mousePositionOnClick,List<IRvMenuItem> contextualMenuItems) {
        // Passing the check guarantees the casts below succeed and that the click position is
        // non-null.
        if (!isPipeFeatureAllowedOnTubeItem(item, fromThisComponent, mousePositionOnClick)) return;

        RvGenericTubeItem tubeItem = (RvGenericTubeItem) item;
        RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
        
        String iconPath          = "icons/contextmenu/piping_propag.png";
        RvPanel panel            = (canvas != null) ? canvas.panel() : null;
        RvPickPointInfo pivotRec = null;
        if (mousePositionOnClick != null && panel != null)  {
            pivotRec = panel.getHoveredPointOfTheCloud(
                    mousePositionOnClick.x,
                    mousePositionOnClick.y,
                    RvDepthBuffer.DepthBufferPointQuality.STANDARD,
                    true,
                    RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION,
                    RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder,true);
        }

        Points.Point3d pivot = (pivotRec != null) ? pivotRec.getPoint() : null;

        if(pivot != null){
            // The pivot is converted to the data system now, so the task later propagates from the
            // point hovered when the menu opened.
            Points.Point3d pivotInDataSys = IRvProject.common2Data(pivot,tubeItem.getRelatedProject());

            Runnable r = () -> {
                // The detection-job check runs at click time, because a job may start after the
                // menu is built.
                if (RvDetectionFactory.isJobWaitingOrRunning()) {
                    RvAppState.getCurrent().showCannotLaunchDetectionDialog();
                }else{
                    tubeItem.launchPropagationTask(pivotInDataSys);
                }
            };   
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.pipingPropagate"),iconPath, r);
            contextualMenuItems.add(menuItem);
        }
    }
    
    protected void addEntryDividePipe(RvDEItem item, Component fromThisComponent, Point mousePositionOnClick,List<IRvMenuItem> contextualMenuItems) {
        if (!isPipeFeatureAllowedOnTubeItem(item, fromThisComponent, mousePositionOnClick)) return;

        RvGenericTubeItem tubeItem = (RvGenericTubeItem) item;
        RvProject refProject = tubeItem.getRelatedProject();
        RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
        
        //Pick ray under the click position
        RvPickRayParam rv = new RvPickRayParam(canvas, new Points.Point2d(mousePositionOnClick.x, mousePositionOnClick.y), new Points.Point2d(mousePositionOnClick.x, mousePositionOnClick.y), refProject);
        Points.Point3d eyeInDataSystem = rv.eye;
        Vectors.Vector3d clickedDirectionInDataSystem = rv.clickedDirection;
        // Without a ray direction there is nothing to pick, so no entry is added.
        if (clickedDirectionInDataSystem == null) return;

        RvTriplet<Integer, RvGenericTubeItem.Part, Points.Point3d>  pickInfo = tubeItem.getPickInfoApprox_raw(eyeInDataSystem, clickedDirectionInDataSystem);
        // A null point means the ray did not hit the tube, so there is no split position.
        if (pickInfo.getThird() == null) return;
        
        String iconPath = "icons/contextmenu/piping_cut.png";
        // The split uses the index, part and point picked when the menu was built, not the state
        // at click time.
        Runnable r = () -> tubeItem.split(pickInfo.getFirst(), pickInfo.getSecond(), pickInfo.getThird());   
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.pipingDivide"),iconPath, r);
        contextualMenuItems.add(menuItem);
    }
    
    protected void addEntryPanicKey(MySurveyAppState appState, Component fromThisComponent ,List<IRvMenuItem> contextualMenuItems)
    {
        // The entry that ends the current creation is shown only while create mode is active.
        if (appState.createMode()) {
            String iconPath = "icons/contextmenu/nosign.png";
                            
            Runnable r = () -> {
                appState.processPanicKey(fromThisComponent);
            };  
            
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.end"), iconPath, r);
            contextualMenuItems.add(menuItem);
        }
    }
    
    protected void addEntryInsertVertex(RvDEItem item,List<IRvMenuItem> contextualMenuItems)
    {
        // An index of -1 means no vertex is selected, so insertion has no anchor.
        if (item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion()) {
            String iconPath = "icons/contextmenu/pick_o.png";
                            
            Runnable r = RvAppState.getCurrent()::activateInsertVertexMode;        
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.insert"),iconPath, r);
            contextualMenuItems.add(menuItem);
        }
    }
    
    
    protected void add4DModuleEntry(MySurveyAppState appState,RvDEItem item,List<IRvMenuItem> contextualMenuItems)
    {
        LicenseManager licenseManager = MySurveyConfiguration.getcurrent().getLicenseManager();
        // 4D entries exist only under a DISTRIB licence; a missing licence manager also hides
        // them.
        if  (licenseManager == null || licenseManager.getLicenseVersion() != LicenceVersion.DISTRIB) return ;

        boolean bAllowedToHandle4DEntry = Feature.PLANNING.isAvailable() && appState.getMy4DModule() != null && !(item instanceof RvSnapshotItem);
        if (!bAllowedToHandle4DEntry) {
            return;
        }
                
        IRvProject activeProject =  RvSelectionManager.getActiveProject();
        // Items from a project other than the active one get no 4D entries.
        if (item.getRelatedProject() != activeProject) return;
        
        RvMy4DModule my4dModule = appState.getMy4DModule();
        RvMy4DPlanning my4dPlanning = (my4dModule != null) ? my4dModule.getMy4DPlanning() : null;
        if (my4dPlanning == null) return;
                                
        // The animated-object entries are offered only when the item has no 4D volume yet.
        if (my4dPlanning.getVolume(item) == null) {
            addEntryAddOrRemoveAnimatedObject(item,contextualMenuItems,my4dModule);
                                
            if (appState.isContributor4D(item)) {
                addEntryLocateInAnimatedObjectBrowser(item, contextualMenuItems, my4dModule);

                if (Feature.MY4D_EXTENDED.isAvailable()) {
                    addEntryAddPilotedObject(item, contextualMenuItems, my4dModule);
                }
            }   
        }    
        
        // When LINKED_ACTIVITIES metadata is present, the item gets the locate and manage-activity
        // entries. When it is absent, it gets only the add-volume entry.
        if (RvFunctionManager.isSetMy4DStatic()) {
            if (item.getMetadata("LINKED_ACTIVITIES") != null){
                addEntryLocateInVolumeBrowser(item, contextualMenuItems, my4dModule);
            }   
                        
            if (item.getMetadata("LINKED_ACTIVITIES") == null)
                addEntryAddVolume4D(item, contextualMenuItems, my4dModule);
                            
            if (item.getMetadata("LINKED_ACTIVITIES") != null)
                addEntryManageActivity(item, contextualMenuItems, my4dModule, my4dPlanning);
        }
                        
        // The separator is added whenever this point is reached, even if no 4D entry was added
        // above.
        addSeparatortoContextualMenu(contextualMenuItems);
                   
    }
       
    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynKinematic(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynKinematic(e,getAppStateMS());
    }    
    
    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynElement(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynElement(e,getAppStateMS());
    } 
}

/*
 * Builds the right-click menus for tree nodes, data items, demolition campaigns, regions, site
 * nodes and stations, and the 3D, 360-degree and ortho panels. Each public entry method reads the
 * provider and source component from an RvContextMenuEvent and fills a list of IRvMenuItem entries
 * (items, separators, titles, sub-menu groups, toggles) through many small add/create helpers.
 * Each helper returns early when a feature flag, license, lock, mode or project state rules its
 * entry out. The entries hold Runnables that do the real work only when clicked, often by opening
 * dialogs, starting tasks or queuing detection jobs. The only state kept between menus is the
 * batch file last chosen for virtual stations.
 */
package beltatra;

import IO.Export_import_Objects;
import IO.ImportImagePano;
import algo.IRvElement4D;
import algo.IRvRegion;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoFerraillage;
import algo.detection.RvAlgoRail;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionTask;
import algo.octree.RvModel3DOctree;
import algo.segmentation.RvPanoramicSegmentationHelper;
import algo.segmentation.RvVoxelGrid;
import app.appstate.RvAppState;
import app.appstate.RvFunctionPOC;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDEElement.ElementProperty;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvEditableSiteStructureNode;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import clash.ClashDEElement;
import clash.RvClashManager;
import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;
import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import event.RvContextMenuEvent;
import io.LocSourceType;
import io.files.CloudFileFormat;
import io.files.FileFormatStyle;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;
import io.project.IRvProject;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javafx.stage.FileChooser;
import javafx.util.Pair;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import license.LicenseManager;
import lorranix.RegionContainer;
import lorranix.RvDemoCampaignStructureNode;
import lorranix.RvDemoRegionStructureNode;
import lorranix.RvRegionStructureNode;
import lorranix.RvStructureNode;
import main.MySurveyAppState;
import main.MySurvey_Core;
import notifications.IRvNotifProgress;
import notifications.NullNotification;
import notifications.RvNotificationsManager;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.regions.RvHalfSpace;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;
import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import org.jogamp.vecmath.AxisAngle4d;
import planning.ContextualMenu4D;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectHelper;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectHelper;
import pov.BestVisibleLocatorHelper;
import pov.RvLocator;
import pov.RvPov;
import pov.panoramic.ErrorCodes;
import preferences.DemoCampaignDialog;
import preferences.DemoPatternDialog;
import preferences.Translation;
import resource.RvDepthBuffer;
import resource.RvUtilDepthBufferPano;
import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvAlgoSettings;
import system.MySurveyConfiguration;
import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;
import tasks.RvTask;
import tools.Dialog_Transformation;
import trajectories.TrajectoryBrowser;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import ui.edition.RvManipulator;
import util.IFileChooser;
import util.RvDebug;
import util.RvMutable;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.browser.RvTreeBrowser;
import util.components.RvProgressBar;
import util.components.dialogs.RvConeCreationDialog;
import util.components.dialogs.RvFloatFieldDialog;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItemGroup;
import util.components.popup.RvPopupMenu.Separator;
import util.components.popup.Toggle;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvPointCloudSimulator;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.opencv.RvPathline;
import util.opencv.RvUtilOCR;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.orga.RvMessageManager;
import util.picking.RvPickPointInfo;
import util.picking.RvUtilPicking;
import util.pointcloud.RvPointCloudNormalCalculator;
import util.pointcloud.RvUtilPointCloud;
import util.sequential.RvCylinderPlaneSelector;
import util.sequential.RvLineCylinderSelector;
import util.sequential.RvLinePlaneInterSelector;
import util.sequential.RvLinePlaneSelector;
import util.sequential.RvLineSphereSelector;
import util.sequential.RvPlaneSelector;
import util.sequential.RvPointLineSelector;
import util.sequential.RvPointPlaneSelector;
import util.sequential.RvRailRailSelector;
import util.sequential.RvSphere2PlaneSelector;
import util.sequential.RvSphere4PointsSelector;
import util.sequential.RvSpherePlaneSelector;
import util.sequential.RvThreePlaneSelector;
import util.sequential.RvTwoLineSelector;
import util.sequential.RvTwoPlaneSelector;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * Construit tous les menus contextuels qui sont propres à MySurvey. 
 */
public class ContextualMenuManager extends RvContextualMenuManager {
	/**
	 * Icon paths for the lock, unlock, POC, point-of-view and 3D entries. addLockGroupEntry,
	 * addMenuPanelEntry and addView3DMenu write the same paths as literals, so editing a constant
	 * here does not change those entries.
	 */
	public static final String ICON_LOCK_PNG = "icons/contextmenu/padlock-black.png";
	public static final String ICON_UNLOCK_PNG = "icons/contextmenu/padlock-open-white.png";
	public static final String ICON_MS_PNG = "icons/contextmenu/poc.png"; 
	public static final String ICON_POC_PNG = "icons/toolbar/POC.png";
	public static final String ICON_POV = "icons/contextmenu/view_on.png";
	public static final String ICON_3D = "icons/contextmenu/vue3D_on.png";
	
	/**
	 * The constructor accepts only this subtype and passes it to the base class, so the cast holds
	 * for the state given at construction.
	 */
	@NotNull public MySurveyAppState getAppStateMS() {return (MySurveyAppState) getAppState();}
	public MySurvey_Core getCore() {return getAppStateMS().getCore();}
	/**
	 * Registers two methods of this instance as callbacks on the demolition campaign and
	 * demolition region node classes, so the menus of those tree nodes are built here. The setters
	 * are called on the classes themselves, not on a node, so the registration applies to every
	 * such node.
	 */
	public ContextualMenuManager(@NotNull MySurveyAppState appState) {
		super(appState);
		RvDemoCampaignStructureNode.setCallBack(this::getContextualMenuEntries_RvDemoCampaignStructureNode);
		RvDemoRegionStructureNode.setCallBack(this::getContextualMenuItems_RegionStructureNode);
	}
	
	
	/**
	 * Builds the menu for a campaign row of the demolition tree: the selected row index is used
	 * directly as the campaign index, so row 0 maps to campaign 0.
	 */
	public List<IRvMenuItem> getContextualMenuEntries_RvDemoCampaignStructureNode(RvContextMenuEvent e)
	{
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		RvTreeBrowser browser = (RvTreeBrowser) e.component();
		int iRow = browser.getSelectedRow();
		int iCamp = iRow;
		// The window found here becomes the parent of the campaign properties dialog that the menu
		// can open later.
		Window window = SwingUtilities.getWindowAncestor(browser);
		getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);
		return contextualMenuItems;
	}
	
	/**
	 * Ajoute les entrées du popup concernant une campagne. Paramètres.
	 */
	private void getDemoCampaignMenuEntries(List<IRvMenuItem> contextualMenuItems, int iCamp, Window window) 
	{
		// Entries come in a fixed order: add, duplicate, separator, then delete and its separator
		// when allowed, set-active when allowed, properties, and a closing separator.
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		// The campaign must exist for this index, because its name is read for several labels
		// below.
		RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);
		IRvMenuItem menuItem;
		
		RvTranslation trAdd = new RvTranslation("ContextualMenuManager.addNew", new RvTranslation("ContextualMenuManager.campaign"));
		// Adding a campaign does not depend on the clicked row; the row only matters for
		// duplicate, delete, activate and properties.
		menuItem = new RvMenuItem(trAdd, "DAC/contextmenu/attach_front.png", () -> hDemoMan.addCampaign(-1, null));
		contextualMenuItems.add(menuItem);
		
		RvTranslation trMain = new RvTranslation("ContextualMenuManager.duplicate", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
		menuItem = new RvMenuItem(trMain, "DAC/contextmenu/attach_front.png", () -> hDemoMan.duplicateCampaign(iCamp));
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
		
		// Delete is offered only when at least two campaigns exist and this one is not active.
		// This means neither the last campaign nor the active campaign can be removed from here.
		// Example: with A active and B inactive, B's menu offers delete and A's menu does not.
		if (hDemoMan.getCampaigns().size() > 1 && camp != hDemoMan.getActiveCampaign()) {
			RvTranslation trDelete = new RvTranslation("ContextualMenuManager.delete", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
			menuItem = new RvMenuItem(trDelete, "DAC/contextmenu/attach_front.png", () -> hDemoMan.removeCampaign(iCamp));
			contextualMenuItems.add(menuItem);
			contextualMenuItems.add(new Separator());
		}
		
		// Set-active is hidden on the campaign that is already active, so clicking it can never
		// re-activate the current one.
		if (hDemoMan.getActiveCampaignIndex() != iCamp) {
			RvTranslation trActive = new RvTranslation("ContextualMenuManager.setActive", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
			menuItem = new RvMenuItem(trActive, "DAC/contextmenu/attach_front.png", () -> hDemoMan.setActiveCampaign(iCamp, true, true));
			contextualMenuItems.add(menuItem);
		}
		
		RvTranslation trProp = new RvTranslation("ContextualMenuManager.properties", camp.getName());
		// The campaign object is captured when the menu is built, so the dialog edits that
		// instance even if the list changes before the click.
		menuItem = new RvMenuItem(trProp, "DAC/contextmenu/attach_front.png", () -> showCampProp(window, camp));
		contextualMenuItems.add(menuItem);
		
		contextualMenuItems.add(new Separator());
	}
	/**
	 * Affiche les propriétés de la campagne de démolition en cours d'édition
	 */
	private void showCampProp(Window winParent, RvDemoCampaign camp)
	{
		// doModal returns true only when the dialog is accepted. Only then are listeners told that
		// this single campaign changed, so cancelling fires no event.
		DemoCampaignDialog dlgDemo = new DemoCampaignDialog(winParent, camp);
		if (dlgDemo.doModal()) {
			RvDemoManager.getInstance().fireEventCampaignsModified(Arrays.asList(camp), true);
		}
	}
	
	/**
	 * Entrées contextuelles liées à la région, candidates à être ajoutées à un élément du DAC.
	 * Le browser est le browser du DAC. La région est sélectionnée donc on dispose d'un menu.
	 */
	public List<IRvMenuItem> getContextualMenuItems_RegionStructureNode(RvContextMenuEvent e)
	{		
		// Builds the menu for a region row in the demolition table. Column 0 gives the region's
		// usual menu, and campaign columns give campaign-specific entries followed by the general
		// campaign entries.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		// The provider is cast first to RvStructureNode and then to the region node type, so any
		// other provider fails with a ClassCastException.
		RvStructureNode node = (RvStructureNode) e.prov();
		RvTreeBrowser browserTree = (RvTreeBrowser) e.component();
		IRvRegion region = ((RvRegionStructureNode)node).getRegion();
		
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		
		// The selected view column is converted to a model index, so a user who drags columns into
		// another order still reaches the campaign behind the clicked column.
		int iColumn =  browserTree.getSelectedColumn();
		iColumn = browserTree.convertColumnIndexToModel(iColumn);
		
		// A column of 0 is the project column. A value of -1, when no column is selected, also
		// lands here. Regions that are items return their own item menu; other regions get an
		// empty list.
		if (iColumn <= 0) 
		{
			// C'était la colonne "Projet", on renvoie le menu habituel de l'item. 
			
			if (region instanceof RvDEItem) {
				RvDEItem item = (RvDEItem) region;
				// The event is re-targeted at the item so the item's menu sees it as the provider.
				return item.getContextualMenuItems(e.with(item));
			}
			else {
				return contextualMenuItems;
			}
		}
		
		// Only demolition region nodes get campaign entries; any other region node in a campaign
		// column falls through to the empty list.
		if (node instanceof RvDemoRegionStructureNode) 
		{
			//------------------------------------------------------------------
			// Région sur une des colonnes du DAC. identifier quelle colonne du 
			// tableau a été concernée.
			// Ajouter le menu "contextuel" à la campagne correspondante.
			//------------------------------------------------------------------
			int iCamp = iColumn - 1;
			RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);
			// When no campaign has this index, an error is logged and the empty list is returned
			// after the block.
			if (camp == null) 
				Rvlog.logger.error(Translation.getString("ContextualMenuManager.cannotFindCamapignIndex") + iCamp);
			else {
				// Entries specific to this region and campaign come first, then the campaign-level
				// entries shared with the campaign rows.
				hDemoMan.addToContextMenu(contextualMenuItems, region, camp);
				Window window = SwingUtilities.getWindowAncestor(browserTree);
				getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);
				return contextualMenuItems;
			}
		}
		
		return contextualMenuItems;
	}
	
	
	//////////////////////////////////////////////////////////
	/**
	 * Menu contextuel d'un group structure node. 
	 */
	//////////////////////////////////////////////////////////
	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvGroupStructureNode(RvContextMenuEvent e)
	{
		// The provider can be the group node itself or an item group that knows its node. Any
		// other provider, or a group without a node, gives null, which means no menu.
		RvGroupStructureNode gsnode = null;
		IRvMenuProvider provider = e.prov();
		if (provider instanceof RvGroupStructureNode) 
			 gsnode = (RvGroupStructureNode) provider;
		else if (e.prov() instanceof RvDEItemGroup) {
			RvDEItemGroup g = (RvDEItemGroup)provider;
			gsnode = g.getGroupStructureNode();
		}
		if (gsnode == null) 
			return null;	
		
		MySurveyAppState appState = getAppStateMS();
		
		// The node must belong to a project, because the project's group structure is read at
		// once.
		RvProject project = gsnode.getRelatedProject();
		RvGroupStructure groupStructure = project.getGroupStructure();		
		RvDEItemGroup group = gsnode.getItemGroup();
		// A node without an item group is the root. In site mode it shows the project menu;
		// otherwise it gets no menu.
		if (group == null) 
		{
			// => On est sur la racine. 
			if (RvProjectManager.getCurrent().isModeSite())
				return project.getProjectContextualMenu(true, null);
			else
				return null;
		}

		//------------------------------------------------------------
		// Menu particulier pour les poubelles.
		//------------------------------------------------------------
		List<IRvMenuItem> contextualMenuItems = createRecycleBinMenus(group);
		// createRecycleBinMenus has three outcomes. Null means the group is nested deeper than one
		// level in the bin and gets no menu. A non-empty list is the complete recycle-bin menu. An
		// empty list means the group is outside the bin and the normal menu is built.
		if (contextualMenuItems == null || contextualMenuItems.size() > 0)
			return contextualMenuItems;
		
		// The active group may be null; the activate test below treats that case as "not active".
		RvDEItemGroup currentActiveGroup = RvSelectionManager.getActiveGroup(true);
		RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
		IRvMenuItem menuItem;
		RvTranslation itemText = null;
		
		//------------------------------------------------------------
		// Title entry
		//------------------------------------------------------------
		ContextualMenuHelper.addTitleEntry(group, contextualMenuItems);
		
		// An invalid project is checked before a restricted one. Each case adds a single disabled
		// line under the title and ends the menu.
		boolean validAccess = project.isValid();
		boolean restrictedAccess = project.isRestrictedAccess();
		if ( !validAccess) {
			menuItem = new RvMenuItem("ContextualMenuManager.accessImpossible", null);
			menuItem.disable();
			contextualMenuItems.add(menuItem);
			return contextualMenuItems;
		}
		if (restrictedAccess) {
			menuItem = new RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
			menuItem.disable();
			contextualMenuItems.add(menuItem);
			return contextualMenuItems;
		}

		//------------------------------------------------------------
		// MySurvey builds the menu beginning with a "-"
		//------------------------------------------------------------		
		contextualMenuItems.add( new Separator() );
		
		//------------------------------------------------------------
		// Activate (except the active group)
		//------------------------------------------------------------
		final RvGroupStructureNode gsnodeFinal = gsnode;
		// Activate is shown only for groups that allow it and are not already the active group.
		if (group.canBeSetAsActiveGroup() && 
				(currentActiveGroup == null || group != currentActiveGroup))
		{
			itemText = new RvTranslation("ContextualMenuManager.ttc.setActive");
			RvProjectManager projectManager = RvProjectManager.getCurrent();
			menuItem = new RvMenuItem(itemText, true, "icons/contextmenu/check.png", () -> projectManager.setActiveProjectAndGroup(gsnodeFinal, null, 0, true));
			contextualMenuItems.add(menuItem);
		}
		//------------------------------------------------------------
		// New group
		//------------------------------------------------------------
		if ( group.allowsOperation(RvDEItemGroup.OPERATION_INSERT_CHILD) ) 
		{
			itemText = new RvTranslation("ContextualMenuManager.ttc.newGroup");
			
			Runnable r = (() -> {
				String groupPrefix = Translation.getString("DF_TreeGroupView.ttc.0");
				RvDE concernedDE = project != null ? project.getDE() : null;
				if (concernedDE == null)
					return;
				
				String groupName = groupPrefix + (concernedDE.getDBGroupLastId_forUserPurpose()+1);
				group.getRelatedGroupStructure().createGroupStructureNode(groupName, 0, group.id(), null);
			} );
			
			menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/group_add.png", r);
			contextualMenuItems.add(menuItem);
		}
		
		//------------------------------------------------------------
		// Fold parent
		//------------------------------------------------------------
		RvGroupBrowser browser = appState.groupBrowser();

		// The root's node has no parent. In that case both paths below are empty strings, so they
		// are equal and no fold entry is made.
		RvGroupStructureNode parentNode = gsnode.parent();
		// The root's node has no parent node, and nothing to fold.
		String pathFromRoot = parentNode != null ? parentNode.pathRelativeToOperationalRoot() : "";
		String pathFromParent = parentNode != null ? parentNode.pathRelativeTo(parentNode.parent()) : "";
		// Folding is offered only when the parent's path from the operational root differs from
		// its path relative to its own parent, and when a group browser exists to collapse it in.
		if ( !pathFromRoot.equals(pathFromParent) && browser != null && parentNode != null) {
			itemText = new RvTranslation("ContextualMenuManager.ttc.foldparent");
			Runnable r = (() -> browser.collapse(parentNode));
			menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/fullfold.png", r);
			contextualMenuItems.add(menuItem);
			contextualMenuItems.add(new Separator());			
		}		
			
		//------------------------------------------------------------  			  
		// Views (3D / POV)
		//------------------------------------------------------------
		java.util.List<RvDEElement> elements = new ArrayList<RvDEElement>();
		elements.add(group);
		RvElemViewEvent.addEntriesViews(contextualMenuItems, elements, e, getCore());		
		
		// The batch POI conversion entry appears only in editor mode.
		if (getAppState().getEditorMode()) 
			addEntriesGroupBatch(contextualMenuItems, group);
		
		//------------------------------------------------------------
		// Group clash detection.
		//------------------------------------------------------------
		clashMenuEntry(group, contextualMenuItems);		

		//------------------------------------------------------------
		// PIVOT 
		//------------------------------------------------------------
		addMenuEntryLaunchPivotManager(appState, group, contextualMenuItems) ;
		
		//------------------------------------------------------------
		// Listeners... (Plugin)
		//------------------------------------------------------------		
		appState.getPluginManager().appendContextualMenu(gsnode, contextualMenuItems);

		//------------------------------------------------------------
		// Reload All transient  
		//------------------------------------------------------------		
		addEntryReloadTransients(project, contextualMenuItems, group);
		
		//------------------------------------------------------------  			
		//  copy to DB
		//------------------------------------------------------------
		if ( !group.isSystemGroup() && group != current_root_group_MY_OBJECTS)
		{
			if (RvDE.isTransient(group))
				addEntryCopyTransientToDB(appState, groupStructure, contextualMenuItems, group);
			else
				addEntryCopyToDB(gsnode, groupStructure, contextualMenuItems, group, current_root_group_MY_OBJECTS);
		}						
		
		//------------------------------------------------------------  			
		//  copy context
		//------------------------------------------------------------  
		addCopyEntries(gsnode, appState, contextualMenuItems, group, current_root_group_MY_OBJECTS, parentNode);
		
		//------------------------------------------------------------  			
		// Reload
		//------------------------------------------------------------
		addEntryReloadTransient(project, contextualMenuItems, group);

		//------------------------------------------------------------  			
		// Verrouiller, déverrouille le groupe
		// Lock / Unlock
		//------------------------------------------------------------  			
		addLockGroupEntry(gsnode, contextualMenuItems, group, parentNode);

		//------------------------------------------------------------
		// Transform Group contextual menu entry
		//------------------------------------------------------------
		final boolean enabled = group.canLock() && !group.containsLockedElements();
		itemText = new RvTranslation("ContextualMenuManager.ttc.transform");
		
		Runnable r;
		if (enabled) {
			r = (() ->  launchTransformEditor(group, group.getRelatedProject()) );
		}
		else
		{
			r = RvDebug::doNothing;
		}
		menuItem = new RvMenuItem(itemText, "icons/toolbar/translation.png", r).setEnabled(enabled).advanced();
		
		contextualMenuItems.add(menuItem);	
		
		//------------------------------------------------------------  
		// Assemble			
		//------------------------------------------------------------			
		addEntryAssemble(group, current_root_group_MY_OBJECTS, contextualMenuItems);				
		
		//------------------------------------------------------------  			
		// Destruction ( créera une poubelle si besoin )
		//------------------------------------------------------------
		createDeleteMenuEntry(group, contextualMenuItems, group.relatedTransientData() != null);

		//------------------------------------------------------------  			
		//  Manager (reports, ...)
		//------------------------------------------------------------
		createManagerMenuEntries(gsnode, contextualMenuItems) ;
			
		//------------------------------------------------------------  			
		// POC
		//------------------------------------------------------------
		menuItem = createPOCMenuEntries(gsnode);
		contextualMenuItems.add(menuItem);		
		
		//------------------------------------------------------------  			
		// POC EIFFAGE
		//------------------------------------------------------------
		final boolean bWithPOC_EIFFAGE = false;
		if (bWithPOC_EIFFAGE)
			createPOCMenuEntries_EIFFAGE(gsnode, contextualMenuItems);		
		
		return contextualMenuItems;
	}

	/**
	 * Alors que la "recycleBin" est une entrée arbre qui sert initialement en tant que "poubelle",
	 * dès qu'on rentre dedans, qu'on ouvre cette "recycleBin" pour voir son contenu, on n'a plus que
	 * des options soit de restaurer, soit de détruire DEFINITIVEMENT dans la DB.
	 * On ne peux remettre dans la "recycleBin" quelque chose qui est rentré dedans, qui y est déjà.
	 */
	private List<IRvMenuItem> createRecycleBinMenus(RvDEItemGroup group)
	{
		// Returns an empty list when there is no recycle bin or the group is outside it, null when
		// the group sits deeper than one level inside it, and the bin-specific entries otherwise.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		// The bin is looked up in the active project's data environment, not in the group's own
		// project.
		RvDEItemGroup recycleBin = RvSelectionManager.getActiveProject().getDE().getExistingItemGroup(RvSystemDef.SystemGroup.RecycleBin);
		if (recycleBin != null)
		{
			if (group == recycleBin)
			{
				// A non-empty bin offers "empty the trash" and "restore all". An empty bin offers
				// only group deletion, which calls callItemGroupDeletion with a different last
				// argument.
				if (recycleBin.hasChildren() || recycleBin.items().size() > 0)
				{
					contextualMenuItems.add
					(new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.emptyTheTrash" ), false, "icons/contextmenu/pouby.png",
							() -> RvAppState.getCurrent().callItemGroupDeletion(group, false, false) 
					));
					
									
					contextualMenuItems.add
					(new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.restorAllElements" ), false, "icons/contextmenu/restore.png", 
							()->{ RvAppState.getCurrent().restoreAllElements(recycleBin); }
					));				
				}
				else
				{
					contextualMenuItems.add
					(new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.deleteGroup" ), false, "icons/contextmenu/pouby.png",
							() -> RvAppState.getCurrent().callItemGroupDeletion(group, false, true) 
					));					
				}
			}
			else if (group.recycleBinDepth() == 1)
			{
				// A group whose recycle-bin depth is 1 gets a delete entry with isDeletion set,
				// which removes it for good, plus an entry that restores it.
				createDeleteMenuEntry(group, contextualMenuItems, true);
				
				contextualMenuItems.add
				(new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.restorElement" ), false, "icons/contextmenu/restore.png", 
						()-> RvAppState.getCurrent().restoreGroupAndUpdatePM(group) 
				));
			}
			else if (group.recycleBinDepth() > 1)
				return null;
		}
		return contextualMenuItems;
	}
		
	/**
	 * Creates a child group named from the prefix and the next group id.
	 * @param groupPrefix 
	 * @param group
	 */
	public static void createChildGroup(String groupPrefix, @NotNull RvDEItemGroup group)
	{
		RvProject project = group.getRelatedProject();
		RvDE concernedDE = project != null ? project.getDE() : null;
		if (concernedDE == null)
			return;
		
		int currMaxId = concernedDE.getDBGroupLastId_forUserPurpose();
		String groupName =groupPrefix + (currMaxId+1);			
		group.getRelatedGroupStructure().createGroupStructureNode(groupName, 0, group.id(), null);
	}
	
	/**
	 * La fonctionnalité ne vaut que quand c'est sur les groupes AutoLoadSubscriptions ou Subscriptions
	 * @param project
	 * @param contextualMenuItems
	 * @param group
	 */
	private void addEntryReloadTransient(@NotNull RvProject project, @NotNull List<IRvMenuItem> contextualMenuItems, @NotNull final RvDEItemGroup group)
	{
		// Unlike addEntryReloadTransients, this test uses contains, so it accepts groups held by
		// the autoload or subscription system groups. The entry itself comes from the group's
		// transient data, and none is added when that data is missing.
		if ( !RvSystemDef.SystemGroup.AutoloadFiles.contains(group, true) && !RvSystemDef.SystemGroup.Subscriptions.contains(group, true))
			return;
		
		RvTransientData data = group.relatedTransientData();		
		if (data != null)
			data.addEntryReloadTransient(contextualMenuItems, project);
	}
	
	/**
	 * La fonctionnalité ne vaut que quand c'est sur les groupes AutoLoadSubscriptions ou Subscriptions
	 * et qu'ils ont des enfants.
	 * @param project
	 * @param contextualMenuItems
	 * @param group
	 */
	private void addEntryReloadTransients(RvProject project, List<IRvMenuItem> contextualMenuItems, final RvDEItemGroup group) 
	{		
		// This test uses is, so only the system groups themselves pass, and only when they have
		// children.
		if ( ( !RvSystemDef.SystemGroup.AutoloadFiles.is(group) && !RvSystemDef.SystemGroup.Subscriptions.is(group) ) || !group.hasChildren())
			return;		
		
		IRvMenuItem menuItem;
		
		RvTranslation translation = new RvTranslation("ContextualMenuManager.ttc.reloadTransients");
		// The children's transient data is collected when the entry is clicked, not when the menu
		// is built, so children added in between are included. All of them are reloaded under one
		// progress notification that starts at 0.
		Runnable methodToCall = ( () -> 
		{
			List<RvTransientData> transientDataList = new ArrayList<RvTransientData>();
			group.forAllChildren( (child) -> {transientDataList.add(child.relatedTransientData());} );
			IRvNotifProgress notif = (IRvNotifProgress) RvAppState.getCurrent().getNotificationManager().createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);												
			RvTransientDataManager man = project.getTransientDataManager();
			man.reloadAll(transientDataList, notif);
			
		});
		
		menuItem = new RvMenuItem(translation, false, "icons/contextmenu/refresh.png", methodToCall);		
		contextualMenuItems.add(menuItem);
	}
	
	//////////////////////////////////////////////////////////
	// Copy entries
	//////////////////////////////////////////////////////////
	private void addCopyEntries(RvGroupStructureNode gsnode, MySurveyAppState appState, List<IRvMenuItem> items,
			RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS, RvGroupStructureNode parentNode) 
	{
		// Copies go into the parent group. The entries therefore need a parent whose group allows
		// child insertion, and they are refused for system, default and transient groups.
		if (group.isSystemGroup() || group == current_root_group_MY_OBJECTS || RvDE.isTransient(group) ||
				parentNode == null || parentNode.getItemGroup() == null || !parentNode.getItemGroup().allowsOperation(RvDEItemGroup.OPERATION_INSERT_CHILD) )
			return;
			 		
	
		IRvMenuItem menuItem;
		final RvGroupStructureNode destgsnode = parentNode;
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copygroup");
		
		// The first entry copies the group recursively under the name "<name> (copy)". The second
		// passes recursive false and true for the structure flag, under "<name> (struct)".
		// Example: a group "Walls" gives "Walls (copy)" and "Walls (struct)".
		Runnable r = (() -> {
			boolean recursive = true;
			appState.copyGroup(gsnode, destgsnode, recursive, group.name() + " (copy)", false, null);
		});

		menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r).advanced();
		items.add(menuItem);  			
		
		itemText = new RvTranslation("ContextualMenuManager.ttc.replicatestructure");
		r = (() -> {
			boolean recursive = false;
			appState.copyGroup(gsnode, destgsnode, recursive, group.name() + " (struct)", true, null);			
		});
		
		menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r).advanced();
		items.add(menuItem);			
	}
	
	/**
	 * Called when the entry clicked concerns a transient file.
	 */
	private void addEntryCopyTransientToDB(MySurveyAppState appState, RvGroupStructure groupStructure, List<IRvMenuItem> items,
			RvDEItemGroup group) 
	{
		// The file copy is offered only when transient data exists, is not read-only, has this
		// group as its root group, and its file may be stored in the user database. A subgroup of
		// a loaded file therefore shows no entry.
		if (group.relatedTransientData() == null)
			return;
		
		RvTransientData data = group.relatedTransientData();

		if (data.bReadOnly)
			return;
		if (data.rootGroupId != (int)group.id())
			return;

		
		//----------------------------------------------------------
		// Vérifier que le stockage dans la base utilisateur est permis
		//----------------------------------------------------------
		if (RvImportOperation.allowStorageInUserDB(data.getPathFull().toFile()) == false)
			return;	
		
		// The root node is looked up when the menu is built. At click time the transient group
		// goes into the default group of the same project's data environment.
		RvGroupStructureNode transientRootGroup = groupStructure.getGroupNodeById(data.rootGroupId);
		IRvMenuItem menuItem;
		
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
		Runnable r = (() -> {
			appState.putTransientGroupInUserDatabase(transientRootGroup, transientRootGroup.getRelatedProject().getDE().getDefaultGroup()); 
		});
		
		menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r).advanced();			
		items.add(menuItem); 					
	}

    private void addEntryCopyToDB(RvGroupStructureNode gsnode, RvGroupStructure groupStructure, List<IRvMenuItem> items, RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS) 
    {
        // Only direct subgroups of the imported-files system group qualify. For those, "copy into
        // database" moves the node under the default group rather than copying it.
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
     * Returns the calculate entry, or null. Locked elements get nothing. Without forcing, elements
     * that already have locator info get nothing. Items without info get nothing unless forced,
     * and then the plain "Calculate" label. Other elements use "CalculateMissing" when not forced
     * and "Recalculate" when forced.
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
            // The task is created only when the entry is clicked. A null task, when there is
            // nothing to compute, skips execution silently.
            RvTask task = BestVisibleLocatorHelper.createBestVisibleLocatorTask(element, bForceCalculation, false);
            if (task != null) {
                task.createNotif("", "");
                task.execute();
            }
        };
        
        return new RvPopupMenu.RvMenuItem(itemText, isdefault, "noicon.png", r);
    }
    
    private static RvPopupMenu.RvMenuItem menuClearBestLocator(@NotNull RvDEElement element)
    {    
        // Clearing is refused on locked elements and on items with no locator info; groups are
        // always offered it.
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
     * Assigning needs a 360-degree panel as the source and a current locator there. The entry
     * becomes the default one when it is offered.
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
     * Always yields a two-slot array or null. A UHD locator gives its standard version plus
     * itself, but only when the element can be displayed in UHD; otherwise null. A non-UHD locator
     * gives itself plus null.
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
    
    /**
     * The batch conversion is a method reference on the group and is always followed by a
     * separator.
     */
    private void addEntriesGroupBatch(@NotNull List<IRvMenuItem> contextualMenuItems, @NotNull RvDEItemGroup group) {    
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.batchPOI");
        Runnable r = group::batchConvertPOI;
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, 
                "icons/toolbar/poi_O.png", r);
        
        contextualMenuItems.add(menuItem);

        contextualMenuItems.add(new RvPopupMenu.Separator());
    }
    
    private void addLockGroupEntry(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group, RvGroupStructureNode parentNode) {
        
        // Groups that cannot be locked get no lock entry at all.
        if (!group.canLock()) return;
        
        RvTranslation itemText = null;
        Runnable r;
        String iconPath;
        if (group.isLocked()) {
            // A locked group offers unlock only when its parent group exists and is itself
            // unlocked, so a group under a locked parent cannot be unlocked alone.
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
        // Builds the item menu. Early cases come first: recycle-bin items and the title. Then
        // collapse, snapshot, view, pivot, vertex, panic, extrude, pipe, creation, demolition,
        // clipping, clash, displace, detection, delete, manager and POC entries follow, and the
        // panel entries come last.
        MySurveyAppState appState = getAppStateMS(); // link to the application state manager
        
        RvDEItem item = (RvDEItem) e.prov();
        Component fromThisComponent = e.component();
        // A missing item gives an empty menu, while a deeply binned item gives null below.
        if (item == null) return Collections.emptyList();
        // The canvas, panel and mouse position stay null when the menu does not come from a 3D
        // canvas. The mouse position is used only for the pipe-split entry.
        RvCanvas3D canvas = (fromThisComponent instanceof RvCanvas3D) ? (RvCanvas3D) fromThisComponent : null;
        RvPanel panel = (canvas != null) ? canvas.panel() : null;
        Point mousePos = (panel != null) ? panel.getMousePosition() : null;

        List<IRvMenuItem> contextualMenuItems = createRecycleBinMenus(item);
        
        if (contextualMenuItems == null) return null; // item is nested deeper in the recycle bin
        if (contextualMenuItems.size() > 0) return contextualMenuItems;
        
        // A generic "Item" title with the item's icon comes first; addTitleEntry then adds the
        // item-specific title.
        RvPopupMenu.RvMenuTitleItem title = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(RvTranslation.getString("MySurvey_Core.ttc.Item")), ContextualMenuHelper.getItemIcon(item));
        contextualMenuItems.add(title);
        
        // The node stays null for items without a group, which disables the collapse entry.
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
        // Detection entries count as POC when either the POC features or debug mode are available.
        createDetectMenuFromItem(item, contextualMenuItems, fromThisComponent, isPocAvailable);

        // isDeletion is false here, so deleting a normal item moves it to the trash.
        createDeleteMenuEntry(item, contextualMenuItems, false);
        createManagerMenuEntries(item, contextualMenuItems);
        RvPopupMenu.addSection(contextualMenuItems, createPOCMenuEntries(item));

        addMenuPanelEntry(e,contextualMenuItems);
        return contextualMenuItems;
    }
            
    /**
     * Same three outcomes as the group version, but without looking up the bin. Depth 1 gives a
     * delete that removes the item for good and a restore entry; deeper gives null; anything else
     * gives an empty list.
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
     * Adds entries that belong to the panel under the click. 360-degree panels get a title first,
     * the 3D panel supplies its own title, and the ortho variant adds nothing to the list.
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
     * The pipe entries need the piping feature, a 3D canvas with a panel, a project, a mouse
     * position, and a tube item that may be modified.
     */
    private boolean isPipeFeatureAllowedOnTubeItem(RvDEItem item, Component fromThisComponent, Point mousePositionOnClick) {
        boolean bAllowToUsePipeDetection = Feature.Piping.isAvailable()
                                        && (fromThisComponent instanceof RvCanvas3D cnv) && (cnv).panel() != null; 
        if (!bAllowToUsePipeDetection) return false;
        RvProject refProject = item.getRelatedProject();
        if (refProject == null || mousePositionOnClick == null) return false;
        if (!(item instanceof RvGenericTubeItem) || !(item.allowsOperation(RvDEItem.OPERATION_MODIFY_ME))) return false;
        return true;
    }
    
    /**
     * Offers to extend a tube from the cloud point under the cursor. The point is picked when the
     * menu is built, with a filter on possible cylinders. No entry is added when nothing is found.
     */
    protected void addEntryPipeExtendOnGivenPoint(RvDEItem item, Component fromThisComponent, Point mousePositionOnClick,List<IRvMenuItem> contextualMenuItems) {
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
            // The pivot is turned from common into data coordinates once, at build time, because
            // the propagation task works in the item's data system.
            Points.Point3d pivotInDataSys = IRvProject.common2Data(pivot,tubeItem.getRelatedProject());

            Runnable r = () -> {
                // Only one detection job may wait or run at a time; a second click shows a refusal
                // dialog instead of queueing.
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
    
    /**
     * Offers to split a tube at the clicked point: a pick ray is cast through the click, using the
     * same pixel for both corners.
     */
    protected void addEntryDividePipe(RvDEItem item, Component fromThisComponent, Point mousePositionOnClick,List<IRvMenuItem> contextualMenuItems) {
        if (!isPipeFeatureAllowedOnTubeItem(item, fromThisComponent, mousePositionOnClick)) return;

        RvGenericTubeItem tubeItem = (RvGenericTubeItem) item;
        RvProject refProject = tubeItem.getRelatedProject();
        RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
        
        //Pick ray under the click position
        RvPickRayParam rv = new RvPickRayParam(canvas, new Points.Point2d(mousePositionOnClick.x, mousePositionOnClick.y), new Points.Point2d(mousePositionOnClick.x, mousePositionOnClick.y), refProject);
        Points.Point3d eyeInDataSystem = rv.eye;
        Vectors.Vector3d clickedDirectionInDataSystem = rv.clickedDirection;
        if (clickedDirectionInDataSystem == null) return;

        // The triplet holds the segment index, the tube part and the hit point, computed at build
        // time. A null hit point means the ray missed the tube, so no entry is added.
        RvTriplet<Integer, RvGenericTubeItem.Part, Points.Point3d>  pickInfo = tubeItem.getPickInfoApprox_raw(eyeInDataSystem, clickedDirectionInDataSystem);
        if (pickInfo.getThird() == null) return;
        
        String iconPath = "icons/contextmenu/piping_cut.png";
        Runnable r = () -> tubeItem.split(pickInfo.getFirst(), pickInfo.getSecond(), pickInfo.getThird());   
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.pipingDivide"),iconPath, r);
        contextualMenuItems.add(menuItem);
    }
    
    protected void addEntryPanicKey(MySurveyAppState appState, Component fromThisComponent ,List<IRvMenuItem> contextualMenuItems)
    {
        // The panic-key entry appears only in create mode, where it hands the source component to
        // processPanicKey.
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
        // A selected vertex index of -1 means no vertex is selected. Insertion is offered only
        // when one is selected and the item allows vertex edits.
        if (item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion()) {
            String iconPath = "icons/contextmenu/pick_o.png";
                            
            Runnable r = RvAppState.getCurrent()::activateInsertVertexMode;        
            RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.insert"),iconPath, r);
            contextualMenuItems.add(menuItem);
        }
    }
    
    
    /**
     * Adds planning entries for an item. They require the distribution license version, the
     * planning feature, a loaded planning module, a non-snapshot item from the active project, and
     * an existing planning. Once those pass, a trailing separator is always added.
     */
    protected void add4DModuleEntry(MySurveyAppState appState,RvDEItem item,List<IRvMenuItem> contextualMenuItems)
    {
        LicenseManager licenseManager = MySurveyConfiguration.getcurrent().getLicenseManager();
        if  (licenseManager == null || licenseManager.getLicenseVersion() != LicenceVersion.DISTRIB) return ;

        boolean bAllowedToHandle4DEntry = Feature.PLANNING.isAvailable() && appState.getMy4DModule() != null && !(item instanceof RvSnapshotItem);
        if (!bAllowedToHandle4DEntry) {
            return;
        }
                
        IRvProject activeProject =  RvSelectionManager.getActiveProject();
        if (item.getRelatedProject() != activeProject) return;
        
        RvMy4DModule my4dModule = appState.getMy4DModule();
        RvMy4DPlanning my4dPlanning = (my4dModule != null) ? my4dModule.getMy4DPlanning() : null;
        if (my4dPlanning == null) return;
                                
        // Items not yet used as planning volumes can be animated objects. Contributors can also be
        // located in the animated-object tab and, with the extended feature, be piloted.
        if (my4dPlanning.getVolume(item) == null) {
            addEntryAddOrRemoveAnimatedObject(item,contextualMenuItems,my4dModule);
                                
            if (appState.isContributor4D(item)) {
                addEntryLocateInAnimatedObjectBrowser(item, contextualMenuItems, my4dModule);

                if (Feature.MY4D_EXTENDED.isAvailable()) {
                    addEntryAddPilotedObject(item, contextualMenuItems, my4dModule);
                }
            }   
        }    
        
        // In static planning mode the metadata key LINKED_ACTIVITIES picks exactly one branch.
        // Present means locate the volume and manage its activity; absent means add the item as a
        // volume.
        if (RvFunctionManager.isSetMy4DStatic()) {
            if (item.getMetadata("LINKED_ACTIVITIES") != null){
                addEntryLocateInVolumeBrowser(item, contextualMenuItems, my4dModule);
            }   
                        
            if (item.getMetadata("LINKED_ACTIVITIES") == null)
                addEntryAddVolume4D(item, contextualMenuItems, my4dModule);
                            
            if (item.getMetadata("LINKED_ACTIVITIES") != null)
                addEntryManageActivity(item, contextualMenuItems, my4dModule, my4dPlanning);
        }
                        
        addSeparatortoContextualMenu(contextualMenuItems);
                   
    }
       
    /**
     * These planning menus are delegated to ContextualMenu4D, which receives the event and the
     * application state.
     */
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

    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynScenarioElement(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynScenarioElement(e, getAppStateMS());
    }

    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynScenario(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynScenario(e, getAppStateMS());
    }

    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DTask(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DTask(e, getAppStateMS());
    }

    protected void addEntryAddOrRemoveAnimatedObject(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        addOrRemoveAnimatedObjectMenu(item, contextualMenuItems, my4dModule);
    }
    protected void addEntryLocateInAnimatedObjectBrowser(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");
        Runnable r = () -> my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, item);
        RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuitem);
    }
    protected void addEntryAddPilotedObject(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        // The metadata is cast to String. The pilot entry appears only while the item has no
        // remote-control ids yet.
        String remoteControlObjectIds = (String)item.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
        if (remoteControlObjectIds == null) {
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
            Runnable r = () -> RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, item);
            RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
            contextualMenuItems.add(menuitem);
        }
    }

    protected void addEntryManageActivity(RvDEItem item, List<IRvMenuItem> contextualMenuItems,RvMy4DModule my4dModule, RvMy4DPlanning my4dPlanning) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.gestionActivite");
        Runnable r = () -> my4dModule.getVolumeBrowser().linkVolumnToActivity(my4dPlanning, item);
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, "", r);
        contextualMenuItems.add(menuItem);
    }


    protected void addEntryAddVolume4D(RvDEItem item, List<IRvMenuItem> contextualMenuItems,RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeVolumes4D");
        Runnable r = () -> my4dModule.getMy4DPlanning().addVolume4D(item);
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, "", r);
        contextualMenuItems.add(menuItem);
    }

    protected void addEntryLocateInVolumeBrowser(RvDEItem item, List<IRvMenuItem> contextualMenuItems,RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletVolume");
        Runnable r = () -> my4dModule.getVolumeBrowser().locateVolumeInVolumeTab(my4dModule,item);
        RvPopupMenu.RvMenuItem menuItem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuItem);
    }

    private void addEntryCollapseNode(MySurveyAppState appState,  Object fromThisComponent , List<IRvMenuItem> contextualMenuItems, RvGroupStructureNode groupnode){


        // Collapsing is offered only when the menu comes from the group browser and the item
        // belongs to a group node; that node is what gets collapsed.
        if(groupnode == null)
            return;
        if(fromThisComponent!= appState.groupBrowser())
            return;
        Runnable r=() -> appState.groupBrowser().collapse(groupnode);

        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.foldparent");

        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr,"icons/contextmenu/fullfold.png" , r);
        contextualMenuItems.add(menuItem);
    }

    /**
     * Adds snapshot entries. An "open at locator" entry is added when the snapshot is available in
     * 360 view, and an "open in 3D" entry when 3D is allowed. Whichever comes first of these is
     * the default entry. A create-station sub-menu is added only for snapshots missing from the
     * 360 view.
     */
    private void addEntriesSnapshot(MySurveyAppState appState, RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        RvDEItem itemCopy=item;
        if (itemCopy instanceof RvSnapshotItem snapshotItem) {
            // ouvrir le panoramique à la localisation
            // créer une station à la localisation
            boolean view3DAllowed = Feature.view3D.isAvailable();
            List<IRvMenuItem> entries = new ArrayList<>();

            // l'entrée par défaut dépend de la disponibilité du snapshot en POV
            boolean isPov = snapshotItem.isAvailableInPOV();
            if (isPov) {
                RvTranslation itemText = new RvTranslation("PM_RvSnapshotItem.ttc.openLoc", snapshotItem.sourceLocatorName());
                Runnable r = () -> appState.setPanoramicSettingInPOV(snapshotItem.getHookedLocator(), new Points.Point3d(snapshotItem.getPointInSight(false)), snapshotItem.getRelatedProject(), snapshotItem.fieldOfView());
                RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, isPov, "icons/contextmenu/localize.png", r);
                menuItem.setEnabled(true);
                entries.add(menuItem);
            }
            if (view3DAllowed) {
                RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.openSnapshot_3D");
                Runnable r = () -> appState.setPanoramicSettingIn3D(new Points.Point3d(snapshotItem.getCenter()), new Points.Point3d(snapshotItem.getPointInSight(false)), null, snapshotItem.getRelatedProject());
                RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, !isPov, "icons/contextmenu/localize.png", r);
                menuItem.setEnabled(true);
                entries.add(menuItem);
            }
            // ajouter le menu "créer une station à cet endroit", uniquement si le snapshot n'est pas disponible en POV
            if (view3DAllowed && !snapshotItem.isAvailableInPOV()) {
                RvPopupMenu.RvMenuItemGroup mgCreateStation = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.createStationHere"), "icons/toolbar/poicercle_B.png");
                List<IRvMenuItem> subMenuEntries = new ArrayList<>();

                // The data-to-common matrix times the item's own transform gives the snapshot
                // frame in common coordinates, which the station dialogs expect.
                Matrices.Mat4d matDataToCommon = snapshotItem.getRelatedProject().getMatDataToCommon(false);
                Matrices.Mat4d matInCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon, snapshotItem.getTransformMatrix_4d()});

                createVirtualHere(matInCommon, subMenuEntries, snapshotItem);
                if (RvProjectManager.getCurrent().isVisitingModeAvailable())
                    createVirtualHere(matInCommon, subMenuEntries, snapshotItem.name(), LocSourceType.VIRTUAL);

                mgCreateStation.add(subMenuEntries);
                // The sub-menu always holds at least the POI entry, so its first entry can safely
                // become the default.
                IRvMenuItem entryFirst = subMenuEntries.get(0);
                entryFirst.setDefault(true);

                // mettre un séparateur avant les entrées s'il y a une entrée précédente
                if (!entries.isEmpty())
                    entries.add(new RvPopupMenu.Separator());

                entries.add(mgCreateStation);
            }
            // The trailing separator and the entries are added only when something was built, so
            // non-snapshot items and empty cases leave the list untouched.
            if (!entries.isEmpty()) {
                entries.add(new RvPopupMenu.Separator());
                contextualMenuItems.addAll(entries);
            }
            return;
        }
    }

    private void addMenuEntryExtrude(RvAppState appState, RvDEItem item, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        // Extrusion is not offered in create mode or for items that refuse it. Surface lines and
        // circles are extruded by a height, and open lines by a diameter.
        if (appState.createMode())
            return;
        RvTranslation itemText;
        String iconPath="";
        if(!item.canBeExtruded())
            return;
        if( item instanceof RvLineItem ){
            if(((RvLineItem)item).isSurface()) {
                iconPath = "icons/contextmenu/extrude.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
            }else{
                iconPath = "icons/contextmenu/cylindre.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeLine");
            }
        }
        else if(item instanceof RvCircleItem ){
            iconPath = "icons/contextmenu/cylindre.png";
            itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
        } else
            return;

        Runnable r = () -> extrudeItem(item,fromThisComponent);

        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath , r);
        contextualMenuItems.add(menuItem);
    }

    /**
     * Not shown in create mode. At click time items open the item pivot manager and groups the
     * group pivot manager; other element types do nothing.
     */
    private void addMenuEntryLaunchPivotManager(RvAppState appState, RvDEElement elem, List<IRvMenuItem> contextualMenuItems) {
        if (appState.createMode())
            return;
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showPivotManager");
        String iconPath = "icons/treetable/pastille.png";
        Runnable r = () -> {
            RvDEElement  elementCopy = elem;
            if(   elementCopy instanceof RvDEItem ){
                    MySurveyAppState.getCurrent().launchPivotManager((RvDEItem) elem, MySurveyAppState.getCurrent().getApplicationFrame());
            }
            else if(elementCopy instanceof RvDEItemGroup){
                MySurveyAppState.getCurrent().launchGroupPivotManager((RvDEItemGroup) elem, MySurveyAppState.getCurrent().getApplicationFrame());
            }
        };

        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath , r);
        contextualMenuItems.add(menuItem);
    }

    /**
     * Asks for the extrusion value in a dialog that starts at 1.0, then extrudes. The label says
     * height for circles and surface lines and diameter for open lines. Cancel gives null, an
     * inadmissible value shows a message, and exactly zero shows another. Negative values are
     * passed on to extrude.
     */
    private RvDEItem extrudeItem(@NotNull  RvDEItem item , Component parentComponent ){
        String labelType="";
        if( item instanceof RvCircleItem )
            labelType="RvLineItem.ttc.extrudeDialogHeight";
        else {
            // test de la polyligne
            RvDEItem itemCopy=item;
            if (itemCopy instanceof RvLineItem line) {
                if (line.isSurface())
                    labelType= "RvLineItem.ttc.extrudeDialogHeight";
                else
                    labelType="RvLineItem.ttc.extrudeDialogDiameter";
            }
        }
        RvTranslation label = new RvTranslation(labelType);
        RvTranslation title = new RvTranslation("RvLineItem.ttc.extrudeDialog.title");
        Component parent=parentComponent;
        RvFloatFieldDialog dialog = new RvFloatFieldDialog(getAppState().getApplicationFrame(), title,label, 1.0f);
        dialog.create(parent);
        dialog.setVisible(true);


        if( !dialog.statusIsOk() )
            return null;
        if( !dialog.isValueAdmissible() ){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvLineItem.ttc.extrudeDialog.invalid")  );
            return null;
        }

        float dialogvalue = dialog.getValue();
        if(dialogvalue==0 ){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvLineItem.ttc.extrudeDialog.zero")  );
            return null;
        }

        return item.extrude( dialogvalue );
    }


    /**
     * Builds a cone whose small base is a circle taken from a circle, cylinder or cone, after a
     * dialog asks for the half angle and the height. Both must be positive, and the half angle
     * must stay below pi/2 minus an epsilon. Example: 1.6 rad is refused because pi/2 is about
     * 1.5708. Cancel or bad input gives null.
     */
    private RvDEItem extrudeToConeItem(@NotNull  RvDEItem itemWithCircle , Component parent ){

        RvTranslation title = new RvTranslation("RvGenericConeItem.ttc.extrudeDialog.title");
        RvConeCreationDialog dialog = new RvConeCreationDialog(getAppState().getApplicationFrame(), title);
        dialog.create(parent);
        dialog.setVisible(true);
        if( !dialog.statusIsOk() )
            return null;
        if( !dialog.isValueAdmissible() ){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.invalid")  );
            return null;
        }

        float dialogHalfAngleValue = dialog.getValueHalfAngle();
        float dialogHeightValue = dialog.getValueHeight();
        if(dialogHalfAngleValue<=0 || dialogHeightValue<=0 ){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.zero")  );
            return null;
        }
        if(dialogHalfAngleValue >= Math.PI/2.0f -RvAlgoSettings.angleRadianEpsilon){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.zero")  );
            return null;
        }

        boolean canCreateCone = false;
        Points.Point3d circlePivot  = null; Vectors.Vector3f circleNormal=null; float circleRadius=0.0f;

        RvDEItem candidate = itemWithCircle;
        if( candidate instanceof RvCircleItem ){
            RvCircleItem circle = (RvCircleItem)candidate;
                circlePivot = new Points.Point3d( circle.getCenter_double() );
                circleRadius = circle.getRadius( false);
                circleNormal = new Vectors.Vector3f( circle.getNormal() );
                canCreateCone = true;
            }
        else {
            RvDEItem candidateCylinder = itemWithCircle;
            if (candidateCylinder instanceof RvGenericCylinderItem) {
                RvGenericCylinderItem cylinder = (RvGenericCylinderItem) candidateCylinder;
                circleNormal = new Vectors.Vector3f(cylinder.getAxis( false ));
                // For a cylinder, pivot index 2 picks end 1 with the axis as it is. Any other
                // index picks end 0 with the axis reversed, so the cone grows from whichever end
                // is selected.
                if(cylinder.selectedPivotIndex() ==2 ) {
                    circlePivot = new Points.Point3d(cylinder.getCenter(1, false));
                }else{
                    circlePivot = new Points.Point3d(cylinder.getCenter(0, false));
                    circleNormal.scale(-1);
                }
                circleRadius = cylinder.getRadius( false );
                canCreateCone = true;
            } else {
                RvDEItem candidateCone = itemWithCircle;
                if (candidateCone instanceof RvGenericConeItem) {
                    RvGenericConeItem cone = (RvGenericConeItem) candidateCone;
                    circleNormal = new Vectors.Vector3f(cone.getAxis( false ));
                    // For a cone the same rule applies, and the radius is half the top or the
                    // bottom diameter of the chosen end.
                    if (cone.selectedPivotIndex() == 2) {
                        circlePivot = new Points.Point3d(cone.getCenter(1, false));
                        circleRadius = cone.getDiameterTop( false ) / 2.0f;
                    } else {
                        circlePivot = new Points.Point3d(cone.getCenter(0, false));
                        circleNormal.scale(-1);
                        circleRadius = cone.getDiameterBottom( false ) / 2.0f;
                    }
                    canCreateCone = true;
                }
            }
        }

        RvGenericConeItem newItemCone = null;
        if( canCreateCone ) {
            // Only these three types set canCreateCone; any other item returns null. The new cone
            // is named after the source item plus a translated type name.
            newItemCone = RvGenericConeItem.createFromSmallBaseCircle(circlePivot, circleNormal, circleRadius, dialogHalfAngleValue, dialogHeightValue, itemWithCircle.getName() + " " + RvGenericConeItem.getTranslatedNameForID(3413));
        }

        return newItemCone;
    }


    /**
     * Builds the locator sub-menu for the first element of the list only. It gives null in site
     * mode. The order is: calculate missing, recalculate, clear, assign. "Calculate missing" is
     * the default unless the click came from a 360 panel, where assign is the default. The group
     * is returned even when it stays empty.
     */
    public static RvPopupMenu.RvMenuItemGroup createEntriesCalcBestVisLoc(List<RvDEElement> element, Object fromThisComponent ){
        if( RvProjectManager.getCurrent().isModeSite() )
            return null;

        String iconPath= "icons/contextmenu/localize_optimize.png";
        RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(  new RvTranslation("ContextualMenuManager.ttc.bestLocator_Optimize") , iconPath );

        List<IRvMenuItem> subMenuItems=new ArrayList<>();
        boolean isdefaultMenu = !(getSourcePanel(fromThisComponent) instanceof  RvPanelPointOfView);
        boolean bforced = false;
        IRvMenuItem mi = menuCalculateBestLocator(element.get(0), bforced , isdefaultMenu );
        if(mi!=null)
            subMenuItems.add(mi);
        bforced = true ;
        mi = menuCalculateBestLocator(element.get(0), bforced , false );
        if(mi!=null)
            subMenuItems.add(mi);
        mi = menuClearBestLocator(element.get(0) );
        if(mi!=null)
            subMenuItems.add(mi);

        mi = menuAssignBestLocator(element.get(0) , fromThisComponent);
        if(mi!=null)
            subMenuItems.add(mi);

        mgLocalize.add(subMenuItems);
        return  mgLocalize;
    }



    /**
     * The deletion rights pick the element actually concerned, which may differ from the one
     * clicked. Null means nothing may be deleted. Groups and items then go to different builders.
     */
    private void createDeleteMenuEntry(@NotNull RvDEElement element, List<IRvMenuItem> contextualMenuItems, boolean isDeletion) {
        // pas d'action multiple
        RvAppState.ElementDeletionRights myRights= new RvAppState.ElementDeletionRights(element);
        RvDEElement concernedElemForDeletion = myRights.getConcernedElementForDeletion();
        if( concernedElemForDeletion == null )
            return;
        RvDEElement concernedCopy=concernedElemForDeletion;
        if( concernedCopy instanceof RvDEItemGroup ){
            createDeleteSingleGroupSelectionMenuEntry((RvDEItemGroup) concernedElemForDeletion, myRights.allowDeleteContent(), contextualMenuItems, isDeletion);
        }
        else{
            RvDEElement concernedAsItem=concernedElemForDeletion;
            if( concernedAsItem instanceof RvDEItem) {
                createDeleteSingleItemSelectionMenuEntry((RvDEItem) concernedElemForDeletion, contextualMenuItems,isDeletion);
            }
        }
    }

    // **************************************
    // LEVEL : single item or group creation section
    // **************************************

    private static void createDeleteSingleGroupSelectionMenuEntry(@NotNull RvDEItemGroup group, boolean bAlsoAllowDeleteContentOnly, List<IRvMenuItem> contextualMenuItems, boolean isDeletion) {
        if (group.isDefaultGroup() && !group.hasChildren() && group.items().size() < 0) {
            return;
        }
        // Child groups are collected when the menu is built, so the trash action moves the
        // children that existed at that moment.
        List<RvDEItemGroup> groupsToDelete = new ArrayList<>();
        group.forAllChildren(child -> groupsToDelete.add(child));

        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.deleteGroup");
        Runnable r;
        // The default group with content, when content deletion is allowed, sends its items and
        // subgroups to the trash while the group itself stays. System groups are deleted outright.
        // Other groups are deleted outright when isDeletion is set, and otherwise moved to the
        // trash.
        if (group.isDefaultGroup() && bAlsoAllowDeleteContentOnly && (group.hasChildren() || group.items().size() > 0)) {
            r = () -> RvAppState.getCurrent().moveElementsToTrash(group.items(), groupsToDelete);
        } else if (group.isSystemGroup()) {
            r = () -> RvAppState.getCurrent().callItemGroupDeletion(group, false, true);
        } else {
            r = isDeletion ?
                    () -> RvAppState.getCurrent().callItemGroupDeletion(group, false, true) :
                    () -> RvAppState.getCurrent().moveGroupToTrash(group);
        }
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/pouby.png", r);
        contextualMenuItems.add(menuItem);

        if (bAlsoAllowDeleteContentOnly && (group.hasChildren() || group.items().size() > 0)) {
            itemText = new RvTranslation("ContextualMenuManager.ttc.deleteGroupContent");
            if (group.getSystemGroupId() == RvSystemDef.SystemGroup.ImportedFiles.id()) {
                r = () -> RvAppState.getCurrent().moveElementsToTrash(group.items(), groupsToDelete);
            } else if (!isDeletion) {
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
        // A selected vertex index of -1 means no vertex is selected. A selected vertex is deleted
        // alone; otherwise the action is deleteItemSelection or moveItemToTrash.
        Runnable r;
        if (item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion()) {
            itemText = "ContextualMenuManager.ttc.deleteVertex";
            r = () -> {
                RvAppState appState = RvAppState.getCurrent();
                // The vertex is removed only if the BEFORE_DELETE_VERTEX step answers TRUE; a
                // false or null answer cancels the deletion.
                if (Boolean.TRUE.equals(appState.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_VERTEX, item)))
                    appState.processChangeInApplication(RvAppState.OperationType.DELETE_VERTEX, item);
            };
        } else {
            itemText = "ContextualMenuManager.ttc.delete";
            r = isDeletion ?
                () -> RvAppState.getCurrent().deleteItemSelection(item) :
                () -> RvAppState.getCurrent().moveItemToTrash(item);
        }
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
        RvPopupMenu.addSection(contextualMenuItems, menuItem);
    }

    /**
     * Offered only for items the segmentation item type accepts. At click time it creates a
     * segmentation item from this item and reports success with its name, or failure, on a
     * notification that is then set to 100 percent.
     */
    private IRvMenuItem createDisplaceMenuEntry(RvDEItem item) {
        if (!RvSegmentationItem.accepts(item)) {
            return null;
        }

        RvTranslation rvText = new RvTranslation("PM_RvDEItem.ttc.pointcloudDisplace");
        Runnable r = () -> {
            RvNotificationsManager notifManager = getAppState().getNotificationManager();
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
        // The group version needs an item group, editor mode, and a group that is neither default
        // nor system.
        if (group == null || !getAppState().getEditorMode() || group.isDefaultGroup() || group.isSystemGroup()) {
            return;
        }
        createPublishSS3dEntry(group, contextualMenuItems);
    }

    /**
     * Publishes the element to the 3D site structure when clicked. It always finishes the
     * notification and fires a site-structure change; only on success does it ask whether to
     * delete the element. The entry is followed by a separator.
     */
    private void createPublishSS3dEntry(RvDEElement el, List<IRvMenuItem> contextualMenuItems) {
        if (el == null || !getAppState().getEditorMode()) {
            return;
        }
        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.pubAutoload");
        Runnable r = () -> {
            RvProject proj = el.getRelatedProject();
            if(proj == null) return;
            RvTransientDataManager man = proj.getTransientDataManager();
            IRvNotifProgress notif = (IRvNotifProgress) getAppState().getNotificationManager().createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
            notif.setTitle(tr.toString());
            boolean bSuccess = man.publishTo3dSiteStructure(el, notif);
            notif.finish();
            proj.getRelatedSiteStructure().fireEventStructureModified();
            if(bSuccess) {
                getAppState().askToDeleteElement(el);
            }
        };
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, r);
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }


    /**
     * Builds the POC sub-menu for an item, or null when neither POC features nor debug mode are
     * on. Most entries depend on the item's kind and lock state. The group is returned marked
     * advanced.
     */
    private IRvMenuItem createPOCMenuEntries(RvDEItem item) {
        if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
            return null;
        }

        List<IRvMenuItem> subMenuItems = new ArrayList<>();

        RvPointCloudOctree octree = item.getRelatedProject() != null ? item.getRelatedProject().getMainCampaignOctree() : null;

        if (octree != null) {
            RvTranslation tr = new RvTranslation("ContextualMenuManager.surveyDistance05");
            // Isolates the main campaign cloud around the item with a margin of 0.5, and only when
            // the project has such an octree.
            Runnable r = () -> RvOctreeContext.getDefaultClippingMan().add(item, item.getRelatedProject(), RvClippingManager.ClippingState.ISOLATE, 0.5f);
            IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, r);
            subMenuItems.add(menuItem);
        }

        // Locate in second 3d view
        if (getAppState().canDisplay3DPanel()) {
            // The "locate in second view" entry needs a panel registered under the secondary key,
            // which is cast to a 3D panel when clicked.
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
        // An overridden transparency of -1 means no override; an opaque one counts as none, as in
        // the 3D view's appearance. The entry toggles it: -1 becomes 0.3, and any other value goes
        // back to -1. The label reflects the state when the menu is built.
        float overridenTransparency = RvColorHelper.isOpaqueConsistency(item.overridenTransparency()) ? -1 : item.overridenTransparency();
        itemText = overridenTransparency == -1 ? RvTranslation.getString("ContextualMenuManager.renduSemiTransparent") : RvTranslation.getString("ContextualMenuManager.renduPlein");
        final float newOverridenTransparency = overridenTransparency == -1 ? 0.3f : -1;
        r = () -> item.setTransparency(newOverridenTransparency, true);
        RvPopupMenu.RvMenuItem menuitem = createPopuMenuItem(itemText, "noicon.png", true, false, r);
        subMenuItems.add(menuitem);


        RvTranslation tr;
        // The label is chosen from the item's auto-check state at build time, and the click flips
        // whatever the state is at that moment.
        tr = !item.isDistanceAutoCheck() ?
                new RvTranslation("ContextualMenuManager.activerControleDeDistances") :
                new RvTranslation("ContextualMenuManager.desactiverControleDeDistances");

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
                // The voxel size is fixed at 0.05. When the item gives no grid, nothing is
                // created.
                double voxelSize = 0.05;
                RvVoxelGrid voxelGrid = item.getVoxelGrid(voxelSize);
                if (voxelGrid != null) {
                    RvDEItem voxelGridRep = voxelGrid.getRepresentation(null);

                    // introduce to DE
                    voxelGridRep.name(item.name() + "_Voxels", false);
                    // New items from these POC actions go into the active group of the item's data
                    // environment, with the same display flags as the source item.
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
            if (!tube.getWithElbows()) {
                // The curve analysis, with a tolerance of 0.03, is offered only for tubes without
                // elbows.
                double toleranceEcartDistance = 0.03;
                tr = new RvTranslation("ContextualMenuManager.ttc.analyzeCurveOnTube");
                r = () -> RvAlgoFerraillage.POC_EIFFAGE_ANALYZE_CURVE((RvGenericTubeItem) item, toleranceEcartDistance);
                menuitem = new RvPopupMenu.RvMenuItem(tr, "icons/toolbar/POC.png", r);
                subMenuItems.add(menuitem);
            }

            if (!item.isLocked()) {
                tr = new RvTranslation("ContextualMenuManager.ttc.simplifyTube");
                r = () -> {
                    // Simplifying uses a tolerance of 0.2 times the tube radius; locked tubes are
                    // not offered it.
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
                    // Turns a cylinder into a two-vertex pipe running from end centre 0 to end
                    // centre 1, with the cylinder's radius, and then puts the pipe in the
                    // cylinder's place.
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
            // Point-like items can seed a pipe detection at their own centre, with propagation on.
            RvPopupMenu.RvMenuItem menuItem = detectionMenuItem(1, new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToPropagate(true).updateDEOnTheFly(true).verbose(true), itemTextkey, iconPath, new Points.Point3d(item.getCenter()), null, null, null, project);
            if (menuItem != null) {
                subMenuItems.add(menuItem);
            }
        }

        if (item instanceof RvMeshItem) {
            String itemText2 = "ContextualMenuManager.ttc.tryCreatePrimitive";
            Runnable r2 = () -> {
                RvPrimIndexedMesh prim = item.getMesh();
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

        // The planning entries for the item are placed inside this POC sub-menu rather than in the
        // main menu.
        add4DModuleEntry(getAppStateMS(), item, subMenuItems);



        mgPOC.add(subMenuItems);
        return mgPOC.advanced();
    }

    /**
     * At click time, triangulates every face of the item's mesh primitive in place and wraps the
     * result in a new mesh item. The item keeps the primitive's transform and is named
     * "triangulized_<name>". Items without a mesh do nothing.
     */
    private void addEntryTriangulate(RvDEItem item, List<IRvMenuItem> subMenuItems) {
        // triangulate
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.triangulate");
        Runnable r = () -> {
            RvPrimIndexedMesh prim = item.getMesh();
            if(prim == null) return;

            // compute triangulation and create a mesh
            prim.triangulateAllFaces();
            RvMeshItem mesh = new RvMeshItem(null, item.getRelatedProject());
            mesh.setTransformationMatrix_DUM(prim.getTransformMatrix());
            mesh.compileWithThisPrimitive(prim, true);
            mesh.name("triangulized_" + item.name(), false);

            // introduce to DE
            mesh.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
        };
        RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
        subMenuItems.add(menuitem);
    }

	@Nullable
	private IRvMenuItem createPOCMenuEntries(RvGroupStructureNode gsnode) {
		if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
			return null;
		}
		if (gsnode == null) {
			return null;
		}
		RvDEItemGroup group = gsnode.getItemGroup();
		if (group == null) {
			return null;
		}
		RvProject project = group.getRelatedProject();
		RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
		RvAppState appState = getAppState();
		List<IRvMenuItem> subMenuItems = new ArrayList<>();
		// ------------------------------------------------
		// FUSION MESH CREATION
		// ------------------------------------------------
		if (!group.isSystemGroup()
				&& group != current_root_group_MY_OBJECTS
				&& !RvDE.isTransient(group)
				&& !group.containsLockedElements()
		) {
			final String itemText = "ContextualMenuManager.ttc.merge";
			final boolean bOneSingleGroup = true;
			// A fusion mesh is built for this one group. It is also refused when any element
			// inside is locked.
			Runnable r = () -> RvFunctionPOC.createFusionMesh(group, null, bOneSingleGroup, false);
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(new RvTranslation(itemText), "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		if (group != current_root_group_MY_OBJECTS) {
			final String itemText = "PreparationVR";
			Runnable r = () -> group.preparationVR(appState);
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(new RvTranslation(itemText), "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		// ------------------------------------------------
		// Convert to primitives when possible
		// ------------------------------------------------
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			final String itemText = "Convertir en primitives";
			Runnable r = () -> group.convertToPrimitivesWhenPossible();
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		// ------------------------------------------------
		// Deviation analysis
		// ------------------------------------------------
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");
		Runnable r = () -> {
			RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(group, false,
					RvDeviationAnalysisConfig.precision,
					RvDeviationAnalysisConfig.deviationTolerance,
					RvDeviationAnalysisConfig.deviationLimit);
			if (task != null) {
				task.execute();
			}
		};
		RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
		subMenuItems.add(menuitem);

		// ------------------------------------------------
		// Deviation analysis compacted
		// ------------------------------------------------
		RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysisCompacted");
		Runnable r1 = () -> {
			RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(group, true,
					RvDeviationAnalysisConfig.precision,
					RvDeviationAnalysisConfig.deviationTolerance,
					RvDeviationAnalysisConfig.deviationLimit);
			if (task != null) {
				task.execute();
			}
		};
		RvPopupMenu.RvMenuItem menuitem1 = new RvPopupMenu.RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
		subMenuItems.add(menuitem1);
		// ------------------------------------------------
		// Simplify group
		// ------------------------------------------------
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			RvTranslation itemText2 = new RvTranslation("Simplifier le groupe");
			Runnable r2 = () -> {
				// On va supprimer les groupes sans enfant et sans item
				// POUR CHAQUE ITEM
				// ---> on remonte les groupes parents qui ne contiennent que lui
				// ---> on remonte le nom du plus haut niveau de groupe supprimé
				// ---> on supprime lesdits groupes
				// ---> on renomme les items qui n'avaient qu'eux au final dans leurs groupes
				List<RvDEItemGroup> groupsToRemove = new ArrayList<>();
				Map<RvDEItem, RvDEItemGroup> mapNewParents = new HashMap<>();
				Map<RvDEItem, String> mapNewNames = new HashMap<>();
				// Worked example: the target G holds A, A holds only B, and B holds only item x. B
				// is lonely, so the climb reaches A and stops at G. Item x is renamed "A", moved
				// into G, and A (with B) is deleted.
				group.forAllItemsRecursive(item -> {
					// for each item
					RvDEItemGroup groupContainer = item.getGroup();
					// Items sitting directly in the target group are left alone, because the
					// target group itself is never removed.
					if (groupContainer == group) {
						// cannot remove group
						return;
					}
					// A container with subgroups or with more than one item survives, and so does
					// its item.
					if (groupContainer.nbChildren() > 0 || groupContainer.nbRelatedItems() > 1) {
						// this group survives
						return;
					}
					// this group is a lonely one
					// we will find the first upper not lonely group
					// to do it, we will move up in the tree, each time the parent group have 1 single child
					RvDEItemGroup highestLevelDeletableGroup = groupContainer;
					boolean bDone = false;
					while (!bDone) {
						final RvDEItemGroup parentGroup = highestLevelDeletableGroup.getParent();
						// The climb goes up while the parent has exactly one child group and is
						// not the target. It stops below the target, so the removed group is
						// always a descendant of it.
						if (parentGroup.nbChildren() == 1 && parentGroup != group) {
							// we never remove group
							highestLevelDeletableGroup = parentGroup;
						} else {
							bDone = true;
							break;
						}
					}
					mapNewParents.put(item, highestLevelDeletableGroup.getParent());
					mapNewNames.put(item, highestLevelDeletableGroup.name());

					groupsToRemove.add(highestLevelDeletableGroup);
				});
				Rvlog.logger.debug("going to rename " + mapNewNames.size());
				// Renaming and moving come before deletion, so each item is already in its new
				// parent when its old branch is deleted with FORCE DELETION.
				for (Map.Entry<RvDEItem, String> entry : mapNewNames.entrySet()) {
					entry.getKey().name(entry.getValue(), true);
				}
				Rvlog.logger.debug("going to move " + mapNewParents.size() + " items");
				for (Map.Entry<RvDEItem, RvDEItemGroup> entry : mapNewParents.entrySet()) {
					RvDEItemGroup newParent = entry.getValue();
					RvDEItem item = entry.getKey();
					item.setValue(RvDEItem.ItemProperty.GROUP, newParent.id(), true);
				}
				Rvlog.logger.debug("going to remove " + groupsToRemove.size() + " groups");
				for (RvDEItemGroup grp : groupsToRemove) {
					Rvlog.logger.debug("going to remove " + grp.name());
					RvConfigurationManager mgr = new RvConfigurationManager();
					mgr.setConfigurationItem("GROUP NODE", grp.getGroupStructureNode());
					mgr.setConfigurationItem("FORCE DELETION", Boolean.valueOf(true));
					appState.deleteGroupImmediate(mgr, NullNotification.NULL);
				}
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			RvTranslation itemText2 = new RvTranslation("Clean deviation analysis");
			Runnable r2 = () -> {
				group.forAllItemsRecursive(item -> {
					// for each item
					item.removeDeviationAnalysisStatus(true);
				});
				// After clearing each item's deviation status, one STRUCTURE_MODIFIED event on the
				// node refreshes the views.
				project.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsnode, false, null);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Test behaviours
		// ------------------------------------------------
		{
			RvTranslation itemText2 = new RvTranslation("BEHAVIOR HOVERED ONLY");
			Runnable r2 = () -> {
				// The three view flags are saved, the group is hidden in all three views during
				// the per-item change, and the saved flags are restored afterwards. The name and
				// comment overlays are passed through unchanged. The views then redraw each item:
				// their update of the items displayed reads only the restored flags, so the hide
				// and show alone leave the items drawn as they were.
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
				// ---------------- actual part
				group.forAllItemsRecursive(item -> {
					// for each item
					item.setGlobalBehaviorType_DUM("BEHAVIOR_HOVERED_ONLY");
				});
				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
				group.forAllItemsRecursive(item -> item.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false));
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ---
		{
			// Same hide, apply, restore and refresh sequence as above, with the not-hoverable
			// behaviour.
			RvTranslation itemText2 = new RvTranslation("BEHAVIOR NOT HOVERABLE");
			Runnable r2 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
				// ---------------- actual part
				group.forAllItemsRecursive(item -> {
					// for each item
					item.setGlobalBehaviorType_DUM("BEHAVIOR_NOT_HOVERABLE");
				});
				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
				group.forAllItemsRecursive(item -> item.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false));
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ---
		{
			RvTranslation itemText2 = new RvTranslation("BEHAVIOR STANDARD");
			// Same sequence; the empty behaviour string clears the override on each item.
			Runnable r2 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
				// ---------------- actual part
				group.forAllItemsRecursive(item -> {
					// for each item
					item.setGlobalBehaviorType_DUM("");
				});
				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
				group.forAllItemsRecursive(item -> item.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false));
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ---
		{
			RvTranslation itemText2 = new RvTranslation("SWITCH PICKABLE");
			// Flips each item's own pickable flag, so running it twice restores the original
			// state. Unlike the behaviour entries, it fires no appearance event afterwards.
			Runnable r2 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
				// ---------------- actual part
				group.forAllItemsRecursive(item -> {
					// for each item
					item.setPickable_DUM(!item.isPickable());
				});
				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Multi-ring detection
		// ------------------------------------------------
		{
			final RvTranslation itemText2 = new RvTranslation("MULTI RING DETECTION");
			final String resultGroupName = "Ring - results";
			// Ring detection keeps the detection parameters without stretching or propagation. The
			// entry is skipped when the group holds no point-like seed.
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramRing = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.updateDEOnTheFly(true)
					.verbose(true)
					.selectResult(true);
			RvPopupMenu.RvMenuItem menuitem2 = multiPipeDetectionMenuItem(itemText2, "noicon.png", group, resultGroupName, paramRing);
			if (menuitem2 != null) {
				subMenuItems.add(menuitem2);
			}
		}
		// ------------------------------------------------
		// Multi-cylinder detection
		// ------------------------------------------------
		{
			final RvTranslation itemText2 = new RvTranslation("MULTI CYLINDER DETECTION");
			final String resultGroupName = "Cylinder - results";
			// Cylinder detection adds stretching; results go to a child group named "Cylinder -
			// results" under each seed group.
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramCylinder = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.tryToStretch(true)
					.updateDEOnTheFly(true)
					.verbose(true)
					.selectResult(true);
			RvPopupMenu.RvMenuItem menuitem2 = multiPipeDetectionMenuItem(itemText2, "noicon.png", group, resultGroupName, paramCylinder);
			if (menuitem2 != null) {
				subMenuItems.add(menuitem2);
			}
		}
		// ------------------------------------------------
		// Multi-pipe detection
		// ------------------------------------------------
		{
			final RvTranslation itemText2 = new RvTranslation("MULTI PIPE DETECTION");
			final String resultGroupName = "Pipe - results";
			// Pipe detection adds propagation and does not select its result.
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramTube = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.tryToPropagate(true)
					.updateDEOnTheFly(true)
					.verbose(true);
			RvPopupMenu.RvMenuItem menuitem2 = multiPipeDetectionMenuItem(itemText2, "noicon.png", group, resultGroupName, paramTube);
			if (menuitem2 != null) {
				subMenuItems.add(menuitem2);
			}
		}
		// ------------------------------------------------
		// Simulate point cloud
		// ------------------------------------------------
		{
			final String actionName = "SIMULATE POINT CLOUD";
			RvTranslation itemText2 = new RvTranslation(actionName);
			Runnable r2 = () -> {
				// Simulation samples each item with a voxel size of 0.005, no coordinate rounding
				// and colour output. It writes an XYZ file named after the group, or "no_name",
				// into the data environment directory.
				final double voxelSize = 0.005;
				final double coordPrecision = 0.;
				final boolean bGreyscale = false;
				final RvTask task = new RvTask(RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null) {
					@Override
					public Integer doInBackground() {
						super.doInBackground();
						int progress = 0;

						//Initialize progress property.
						publish(progress);
						if (m_progressBar != null) {
							m_progressBar.setMyComponentsVisible(true, true, true, RvTranslation.getString(actionName), 0);
							// The progress bar's cancel button calls cancelMe, which the per-item
							// loop below reads through isRequestingCancellation.
							Action action = new AbstractAction("") {
								@Override
								public void actionPerformed(ActionEvent e) {
									cancelMe();
								}
							};
							m_progressBar.setCancelAction(action);
						}
						try {
							final String destDir = group.getRelatedDE().DEDirectory();
							final Path destFolder = Paths.get(destDir);
							final CloudFileFormat formatExport = CloudFileFormat.XYZ;
							final String pointCloudFileNameNoExtension = !RvUtil.isNullOrEmpty(group.name()) ? group.name() : "no_name";
							final String pointCloudFileName = pointCloudFileNameNoExtension + formatExport.getExtensionMain().getDotExt();
							final Path pathOut = destFolder.resolve(pointCloudFileName);
							// recursive count
							final int nbItems = group.nbItemsRecursive();
							if (nbItems == 0) {
								JOptionPane.showMessageDialog(ContextualMenuManager.this.getCore().getFrame(), "Le groupe s\u00e9lectionn\u00e9 ne contient aucun item !", itemText2.toString(), JOptionPane.INFORMATION_MESSAGE);
							} else {
								// Each item gets an equal share of the bar. Example: 4 items give
								// 25 percent each.
								final double progressRangePerItem = 100.0 / nbItems;
								final RvPointCloudSimulator simulator = new RvPointCloudSimulator(pathOut, formatExport, voxelSize, coordPrecision, bGreyscale, new Random());
								final RvMutable.Boolean bAbort = new RvMutable.Boolean(false);
								group.forAllItemsRecursive(item -> {
									// Once cancellation is requested, the traversal keeps visiting
									// items but each one returns at once, and the abort flag
									// records the interruption.
									if (this.isRequestingCancellation()) {
										setCancellable(true);
										bAbort.set(true);
										return;
									}
									item.simulateToPointCloud(simulator, m_progressBar, progressRangePerItem);
								});
								// The simulator is finished even after an abort; only then is the
								// partial file deleted.
								simulator.finish();

								if (bAbort.get()) {
									JOptionPane.showMessageDialog(ContextualMenuManager.this.getCore().getFrame(), "Action interrompue", itemText2.toString(), JOptionPane.INFORMATION_MESSAGE);
									RvUtilFile.deleteFile(pathOut);
								} else {
									String strMsg = "Simulation termin\u00e9e. Fichier g\u00e9n\u00e9r\u00e9 : " + pathOut.toString();

									// Create SIOC octree
									strMsg += "\nSouhaitez-vous g\u00e9n\u00e9rer \u00e9galement un SIOC ?";
									if (JOptionPane.showConfirmDialog(ContextualMenuManager.this.getCore().getFrame(), strMsg, itemText2.toString(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
										this.setPercent(Math.min(progress, 0));
										// The optional SIOC octree goes into "SIOC/<name>" beside
										// the file, with "SIOC_tmp" as its workspace, and this
										// task reports its progress.
										final Path rootFolderSIOC = destFolder.resolve("SIOC").resolve(pointCloudFileNameNoExtension);
										final Path workspaceFolder = destFolder.resolve("SIOC_tmp");
										boolean bCreateSIOC = RvUtilPointCloud.createOctreeFromFile(workspaceFolder,
												pathOut, rootFolderSIOC, this, 100);
										if (bCreateSIOC) {
											JOptionPane.showMessageDialog(ContextualMenuManager.this.getCore().getFrame(), "SIOC g\u00e9n\u00e9r\u00e9 : " + rootFolderSIOC.toString(), itemText2.toString(), JOptionPane.INFORMATION_MESSAGE);
										} else {
											JOptionPane.showMessageDialog(ContextualMenuManager.this.getCore().getFrame(), "La g\u00e9n\u00e9ration du SIOC a \u00e9chou\u00e9", itemText2.toString(), JOptionPane.INFORMATION_MESSAGE);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						progress = 100;
						this.setPercent(Math.min(progress, 100));
						publish(Math.min(progress, 100));
						if (m_progressBar != null) {
							m_progressBar.setMyComponentsVisible(false);
						}
						return null;
					}

					@Override
					public void then() {

					}
				};
				task.execute();
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "noicon.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Inspect group ?
		// ------------------------------------------------
		{
			final String actionName = "INSPECT GROUP";
			RvTranslation itemText2 = new RvTranslation(actionName);
			Runnable r2 = () -> {
				// inspection
				RvMessageManager messageMgr = new RvMessageManager();
				RvMutable.Int nbItemsPointLike = new RvMutable.Int();
				RvMutable.Int nbItemsHugeMesh = new RvMutable.Int();
				RvMutable.Int nbItemsInvalid = new RvMutable.Int();
				RvMutable.Int nbItemsInvalidBoundingBox = new RvMutable.Int();
				RvMutable.Int nbItemsInvalidInfluence = new RvMutable.Int();
				RvMutable.Int nbItemsTinyInfluence = new RvMutable.Int();
				RvMutable.Int nbItems = new RvMutable.Int();
				// Each item is counted once in nbItems and then tested separately. One item can
				// add to several counters, such as an invalid influence that is also tiny.
				final Consumer<RvDEItem> whatToDoForEachItem = item -> {
					final String prefixStr = "id = " + item.id() + ", path =" + item.getPath(true);

					// parse all items and get many stats
					// ---
					// count point like
					nbItems.increment();
					if (item.isPointLike()) {
						nbItemsPointLike.increment();
					}
					// count huge meshes
					if (item instanceof RvMeshItem) {
						RvMeshItem mesh = (RvMeshItem) item;
						if (mesh.nbPoints3DHR() > RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD) {
							nbItemsHugeMesh.increment();
							messageMgr.logMessage("HUGE MESHES", prefixStr + ", nb vertices = " + mesh.nbPoints3DHR());
						}
					}
					// count invalid items
					if (!item.isValid()) {
						nbItemsInvalid.increment();
						messageMgr.logMessage("INVALID ITEMS", prefixStr);
					}
					// count invalid bounding box
					RvBoundingBox bb = item.getBoundingBox();
					if (!RvBoundingBox.isValid(bb)) {
						nbItemsInvalidBoundingBox.increment();
						messageMgr.logMessage("INVALID ITEM BOUNDING BOXES", prefixStr);
					}
					// count invalid items due to invalid influence
					RvBoundingBox influence = item.getBoundingInfluence();
					// An influence counts as invalid when its box is invalid or its largest side
					// is below EPSILON_INFLUENCE.
					if (!RvBoundingBox.isValid(influence) || influence.lengthMax() < RvAlgoSettings.EPSILON_INFLUENCE) {
						nbItemsInvalidInfluence.increment();
						messageMgr.logMessage("INVALID ITEM INFLUENCES", prefixStr);
					}
					// count tiny influences
					if (RvBoundingBox.isValid(influence)) {
						if (influence.lengthMax() < RvAlgoSettings.geometryEpsilon) {
							nbItemsTinyInfluence.increment();
							messageMgr.logMessage("TINY ITEM INFLUENCES", prefixStr + ", influence = " + influence.lengthMax());
						}
					}
				};
				// The whole tree is scanned before anything is written, so the log holds every
				// category at once, in "<group>.log" in the export folder.
				group.forAllItemsRecursive(whatToDoForEachItem);
				// actual generation of the file, inside the export folder
				final RvProject mainProject = (RvProject) RvProjectManager.getCurrent().getMainProject();
				final RvConfiguration config = MySurveyConfiguration.getcurrent();
				final File defaultFolderfile = config.get_EXPORTFOLDER_PATH(mainProject).toFile();
				final Path exportFolder = defaultFolderfile.toPath();
				RvUtilFile.ensureFolderExists(exportFolder);
				final String groupName = group.name() != null ? group.name() : "noname";
				final Path exportPath = exportFolder.resolve(groupName + ".log");
				messageMgr.writeAllKeys(exportPath.toString());
				// summary display
				String msg = "Inspection done for group " + groupName;
				msg += "\nnbItems\t\t\t \t\t\t= " + nbItems.get();
				msg += "\nnbItemsPointLike \t\t\t= " + nbItemsPointLike.get();
				msg += "\nnbItemsHugeMesh \t\t\t\t= " + nbItemsHugeMesh.get();
				msg += "\nnbItemsInvalid \t\t\t\t= " + nbItemsInvalid.get();
				msg += "\nnbItemsInvalidBoundingBox \t= " + nbItemsInvalidBoundingBox.get();
				msg += "\nnbItemsInvalidInfluence \t\t= " + nbItemsInvalidInfluence.get();
				msg += "\nnbItemsTinyInfluence \t\t= " + nbItemsTinyInfluence.get();
				msg += "\n\nFor details, see file " + exportPath.toString();
				JOptionPane.showMessageDialog(getCore().getFrame(), msg, "INSPECT GROUP", JOptionPane.INFORMATION_MESSAGE);
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Store current property of all children as reference
		// ------------------------------------------------
		{
			final String actionName = "STORE CURRENT PROPS AS REF";
			RvTranslation itemText2 = new RvTranslation(actionName);
			Runnable r2 = () -> group.storeCurrentPropertiesAsReference();
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		// ------------------------------------------------
		// Move group
		// ------------------------------------------------
		if (RvBoundingBox.isValid(group.getBoundingBox())) {
			final String actionName = "TEST MOVE";
			RvTranslation itemText2 = new RvTranslation(actionName);
			Runnable r2 = () -> {
				// ---
				List<Matrices.Mat4d> displacementsLst = new ArrayList<>();
				{
					Matrices.Mat4d displacement = RvMatrixTransformation.createIdentityMatrix();
					final Vectors.Vector3d translation = new Vectors.Vector3d(10.0, 0.0, 0.0);
					displacement.setTranslation(translation);
					displacementsLst.add(displacement);
				}
				{
					AxisAngle4d axisAngle = new AxisAngle4d();
					axisAngle.set(new Vectors.Vector3d(0., 1., 0.), RvUtilGeom.deg2rad(90f));
					Matrices.Mat4d displacement = RvMatrixTransformation.createIdentityMatrix();
					displacement.setRotation(axisAngle);
					displacementsLst.add(displacement);
				}
				for (Matrices.Mat4d matOffset : displacementsLst) {
					// create a move params
					group.startMoveLive();
					// the offset matrix registered in params should be the same that will be applied
					group.getMoveParamsDirect().setMatrix(matOffset);
					RvManipulator.applyMatrix(group, matOffset, false);
					group.acknowledgeStructureModificationDone();
				}
				// ---
			};
			RvPopupMenu.RvMenuItem menuitem2 = new RvPopupMenu.RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}
		RvPopupMenu.RvMenuItemGroup mgPOC = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
		// ------------------------------------------------------------------------------------------
		// PLANNING
		// ------------------------------------------------------------------------------------------
		if (Feature.PLANNING.isAvailable() && getAppStateMS().getMy4DModule() != null
				&& (group.getRelatedProject() == RvSelectionManager.getActiveProject()) &&
				(
						!group.isOrBelongsToAssembly() ||
								(
										group.getAssemblyRoot() ==
												group
								)
				)
		) {
			final RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
			// ------------------------------------------------
			// Animated object menu
			// ------------------------------------------------
			addOrRemoveAnimatedObjectMenu(group, subMenuItems, my4dModule);
			addSeparatortoContextualMenu(subMenuItems);

			// ------------------------------------------------
			// Localiser dans l'onglet objets animés
			// ------------------------------------------------
			if (appState.isContributor4D(group)) {
				itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");
				r = () -> my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, group);
				RvPopupMenu.RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
				subMenuItems.add(item);

				addSeparatortoContextualMenu(subMenuItems);

				// ------------------------------------------------
				// Add object to "pilotables" list
				// ------------------------------------------------

				if (Feature.MY4D_EXTENDED.isAvailable()) {

					String remote_control_item_ids = (String) group.getMetadata("KEY_REMOTE_CONTROL_OBJECT");

					if (remote_control_item_ids == null) {

						itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
						// it is no remote control yet
						Runnable rAddRemoteControl = () -> RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, group);
						RvPopupMenu.RvMenuItem item1 = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, rAddRemoteControl);
						subMenuItems.add(item1);

					}
				}

			}

		}
		mgPOC.add(subMenuItems);
		return mgPOC.advanced();
	}

//------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------
//                              MENU CREATION - GLOBAL MANAGEMENT
//------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

    private void createPOCMenuEntries_EIFFAGE(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems)
    {
        if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) return;
        if (gsnode == null) return;
        RvDEItemGroup group = gsnode.getItemGroup();
        if (group == null) return;
        RvProject project = group.getRelatedProject();

        RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
        RvAppState appState = getAppState();
        List<IRvMenuItem> subMenuItems = new ArrayList<>();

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
            Runnable r = () -> {
				List<RvGenericTubeItem> theSnakes = new ArrayList<>();
				List<Pair<RvDEItem, RvDEItem>> theItemsToReplace = new ArrayList<>(); // key is the item to replace, value is the new tube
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
            if (octree != null && octree.defaultContext() != null) {
                RvOctreeContext oc = octree.defaultContext();
                oc.setVolumesClipping(refExclusionVolumes);
            }
        };

        RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/POC.png", r);
        subMenuItems.add(menuitem);

        String itemText1 = "POC - ISOLATE CYLINDRE POINTS";
        Runnable r1 = () -> {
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

    /**
     * Pack and unpack entries, for groups that are neither system nor default and only when the
     * assembly feature is on. An assembly nested in another assembly is offered unpack only when
     * the configuration allows unpacking sub-assemblies. Plain groups are always offered pack.
     */
    private void addEntryAssemble(RvDEItemGroup group,
                                  RvDEItemGroup current_root_group_MY_OBJECTS,
                                  List<IRvMenuItem> items)
    {
        if (!Feature.attribute_rules_assemblies.isAvailable()) return;

        if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS)
        {
            boolean bAssembly = group.isAssembly();
            boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
            if ((!bAssembly) || (!group.hasAncestorAssembly()) || bAllowUnpackSubassemblies) {
                RvTranslation itemText = bAssembly
                                         ? new RvTranslation(
                        "ContextualMenuManager.ttc.unpackgroup")
                                         : new RvTranslation(
                                                 "ContextualMenuManager.ttc.packgroup");
                RvTranslation itemTextRec =
                        bAssembly ? new RvTranslation("ContextualMenuManager.ttc.unpackgrouprec")
                                  : null;
                String strIcon =
                        bAssembly ? "icons/contextmenu/groupunpack.png" : "icons/contextmenu/grouppack.png";

                // Unpack calls disassemble with false as its second argument. The recursive
                // variant passes true, and it exists only for assemblies.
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

    /**
     * Opens the transformation dialog in FREE mode on the application frame for any element that
     * can be transformed.
     */
    public void launchTransformEditor(IRvElement4D aTransformable, RvProject projSource)
    {
        Dialog_Transformation dialog =
                new Dialog_Transformation(getAppState().getApplicationFrame(), aTransformable,
                                          projSource, Dialog_Transformation.OpenModes.FREE);
        dialog.setVisible(true);
    }

    @Nullable
            static RvPanel getSourcePanel(Object fromThisObject)
            {
                // Inside this branch comp has the type Component, so the call picks the Component
                // overload instead of recursing. Non-components are logged and give null.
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
        // A panel returns itself, and a canvas returns its panel. Anything else, including null,
        // gives null.
        if (fromThisComponent instanceof RvPanel) {
            return (RvPanel) fromThisComponent;
        }
        else if (fromThisComponent instanceof RvCanvas3D) {
            RvCanvas3D d = (RvCanvas3D) fromThisComponent;
            return d.panel();
        }
        else {
            return null;
        }
    }

    @NotNull
    public static RvAppState.FrameType getSourcePanelType(@Nullable Component fromThisComponent)
    {
        // Group browsers map to GROUP_BROWSER, canvases to the type of their panel, and everything
        // else to UNKNOWN, so the result is never null.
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
        // 360 panels map to POV, ortho panels to TOP_VIEW and 3D panels to VIEW3D; null or any
        // other panel gives UNKNOWN.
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

    private void createDetectMenuFromItem(RvDEItem item, List<IRvMenuItem> items,
                                          Component fromThisComponent, boolean bWithPOC)
    {
        // Detection from an item works only for point items in a project. The point's centre is
        // the seed.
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
            // A locator and canvas are supplied only when the click came from a 360 panel; from
            // elsewhere both stay null.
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
        // The detection sub-menu is added as an advanced section only when it received entries.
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
        // Clipping needs an item able to clip, the segmentation feature, and at least one loaded
        // point-cloud octree.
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

        ClippingContainer contClip = isClipping ? (ClippingContainer) cont : null;

        // clipping entries are currently disabled
        if (!bAllowClipping)
            return false;

        List<IRvMenuItem> advancedEntries = new ArrayList<>();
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
         // The entry switches to the other of union and intersection, and its label shows the
         // current and the new mode.
         IRvRegion.IntersectMode mode = manClipping.getIntersectionMode();
        IRvRegion.IntersectMode newMode = (mode == IRvRegion.IntersectMode.INTERSECTION) ?
                IRvRegion.IntersectMode.UNION :
                IRvRegion.IntersectMode.INTERSECTION;

        String strSwitch = mode + Translation.getString("ContextualMenuManager.switchTo") + newMode;
        Runnable runSwitch = () ->  manClipping.setIntersectionMode(newMode);
        RvPopupMenu.RvMenuItem menuItemSwitch = new RvPopupMenu.RvMenuItem(new RvTranslation(strSwitch), "", runSwitch);
        contextualMenuItems.add(menuItemSwitch);
    }

    /**
     * Offers a half-space clip built from the current 3D camera, or null without the segmentation
     * feature.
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

                // The plane's origin is 10 units ahead of the eye along the view direction. Its
                // direction is then reversed to face back toward the eye. Any failure is logged
                // and nothing is added.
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

	// ========================================================================
	// Menu entries - method definitions
	// ========================================================================
	// Duplicate item
	// ========================================================================	
	private void createDuplicateMenuEntry(RvAppState appState, RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvGroupStructureNode groupnode)
    {
	    // only if not in create mode and if operation is allowed
	    if (appState.createMode() || !groupnode.getItemGroup().allowsOperation(RvDEItemGroup.OPERATION_INSERT_ITEM))
	    {
	    	return;
	    }
	    // ---
	    RvGroupStructureNode destgsnode = groupnode;
	    String itemText = "ContextualMenuManager.ttc.copyItem";
	    Runnable r = () ->
	    {
	    	appState.copyItem(item, destgsnode, item.name() + " (copy)");
	    };
	    RvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
	    contextualMenuItems.add(menuItem);
    }
	// ========================================================================
	// Sequential Selector related methods
	// ========================================================================
	 /**
     * Creates the sub-menu for the creation of new items: points, cylinders, etc...
     */
    private void createSeqSelMenuEntries(RvDEItem item, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems)
    {
    	if (Feature.TOUCH_SCREEN.isAvailable())
    	{
    		return;
    	}
    	// ---
    	List<IRvMenuItem> subMenuItems = new ArrayList<>();
    	if (item != null && item.getGroup() != null)
    	{
    		createDuplicateMenuEntry(getAppState(), item, subMenuItems, item.getGroup().getGroupStructureNode());
    		subMenuItems.add(new RvPopupMenu.Separator());
    	}
    	if (Feature.ObjectConstruction.isAvailable())
    	{
	    	createSequentialMenuEntries(item, subMenuItems);
	    	createCenterPointMenuEntry(item, subMenuItems);
	    	createCSMenuEntry(item, subMenuItems);
	    	// generic cylinder or cone
	    	if (item instanceof RvGenericCylinderItem || item instanceof RvGenericConeItem)
	    	{
	    		createLineAxisMenuEntry(item, subMenuItems);
	    	}
	    	// circle or generic cylinder
	    	if (item instanceof RvCircleItem || item instanceof RvGenericCylinderItem)
	    	{
	    		createConeFromCircleMenuEntry(item, fromThisComponent, subMenuItems);
	    	}
	    	// circle or generic cylinder or generic cone
	    	if (item instanceof RvCircleItem || item instanceof RvGenericCylinderItem || item instanceof RvGenericConeItem)
	    	{
	    		createConeFromCircleDialogMenuEntry(item, fromThisComponent, subMenuItems);
	    	}
			// Rectangles, and no other lines, can produce a circle or an ellipse.
			if (item instanceof RvLineItem itemLine && itemLine.isRectangle())
			{
				createCircleMenuEntry(itemLine, subMenuItems);
				createEllipseMenuEntry(itemLine, subMenuItems);
			}
    	}
    	if (subMenuItems.isEmpty())
    	{
    		return;
    	}
    	RvMenuItemGroup mgCreation = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.createItems"), "icons/toolbar/trihedron.png");
    	mgCreation.add(subMenuItems);
    	contextualMenuItems.add(mgCreation);
    	contextualMenuItems.add(new RvPopupMenu.Separator());
    }	
    /**
     * Adds the sequential selector entries to the given sub-menu.
     */
    private void createSequentialMenuEntries(RvDEItem itemFirst, List<IRvMenuItem> subMenuItems)
    {
    	if (!Feature.ObjectConstruction.isAvailable())
    	{
    		return;
    	}
    	final int iSize = 16;
    	new RvSpherePlaneSelector(subMenuItems, iSize);
    	new RvSphere2PlaneSelector(subMenuItems, iSize);
    	new RvPointPlaneSelector(subMenuItems, iSize);
    	new RvPlaneSelector(subMenuItems, iSize);
    	new RvCylinderPlaneSelector(subMenuItems, iSize);
    	new RvLineSphereSelector(subMenuItems, iSize);
    	new RvLineCylinderSelector(subMenuItems, iSize);
    	new RvLinePlaneInterSelector(subMenuItems, iSize);
    	new RvLinePlaneSelector(subMenuItems, iSize);
    	new RvPointLineSelector(subMenuItems, iSize);
    	new RvThreePlaneSelector(subMenuItems, iSize);
    	new RvTwoLineSelector(subMenuItems, iSize);
    	new RvTwoPlaneSelector(subMenuItems, iSize);
    	new RvSphere4PointsSelector(subMenuItems, iSize);
    }
	private void loadImageEntry(List<IRvMenuItem> contextualMenuItems)
	{
	    Runnable rLoadImg = () ->
	    {
		    File file = Paths.get("D:\\OCLA\\DATA\\STRUCTURE\\HANGAR\\Stations\\H_1\\IMG\\H_ 1_G.jpg").toFile();
		    BufferedImage img = RvUtilImage.load(file);
		    RvUtilImage.debugImg(img, "LARGE JPG");
	    };
	    RvMenuItem menuItem = new RvMenuItem("HUGE", false, "icons/contextmenu/import.png", rLoadImg);
	    contextualMenuItems.add(menuItem);
    }	
	// ========================================================================
	private void createCircleMenuEntry(RvLineItem itemLine, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCircle");
		String sIcon = "icons/toolbar/sphere.png";
		// A circle is built from the rectangle when clicked. A null result does nothing; otherwise
		// the circle joins the rectangle's group and site path and becomes the selection.
		Runnable rCreateCS = () ->
		{
			RvCircleItem itemCircle = RvCircleItem.createFromRectangle(itemLine);
			if (itemCircle == null)
			{
				return;
			}
			itemCircle.introduceToDE(itemLine.getGroup(), itemLine.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemCircle);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}
	private void createEllipseMenuEntry(RvLineItem itemLine, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createEllipse");
		String sIcon = "icons/toolbar/sphere.png";
		Runnable rCreateCS = () ->
		{
			RvEllipseItem itemEllipse = RvEllipseItem.createFromRectangle(itemLine);
			if (itemEllipse == null)
			{
				return;
			}
			itemEllipse.introduceToDE(itemLine.getGroup(), itemLine.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemEllipse);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}	
	private void createLineAxisMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createLineAxis");
		String sIcon = "icons/toolbar/segment.png";
		// Cylinders and cones each give their axis as a line item. Any other type leaves the line
		// null and nothing happens.
		Runnable rCreateCS = () ->
		{
			RvLineItem itemLine = null;
			if (item instanceof RvGenericCylinderItem cylinder)
			{
				itemLine = RvLineItem.createFromCylinderAxis(cylinder);
			}
			else if (item instanceof RvGenericConeItem cone)
			{
				itemLine = RvLineItem.createFromConeAxis(cone);
			}
			if (itemLine == null)
			{
				return;
			}
			itemLine.introduceToDE(item.getGroup(), item.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemLine);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}
	private void createConeFromCircleMenuEntry(RvDEItem itemWithCircle, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.coneCreation ");
		String sIcon = "icons/treetable/cone.png";
		// Builds a cone straight from the circle or cylinder, without a dialog, and selects it.
		Runnable rCreateCone = () ->
		{
			RvGenericConeItem itemCone = null;
			if (itemWithCircle instanceof RvCircleItem circleItem)
			{
				itemCone = RvGenericConeItem.createFromCircle(circleItem);
			}
			else if (itemWithCircle instanceof RvGenericCylinderItem cylinderItem)
			{
				itemCone = RvGenericConeItem.createFromCylinder(cylinderItem);
			}
			if (itemCone == null)
			{
				return;
			}
			itemCone.introduceToDE(itemWithCircle.getGroup(), itemWithCircle.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemCone);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCone);
		contextualMenuItems.add(menuEntry);
	}
	private void createConeFromCircleDialogMenuEntry(RvDEItem itemWithCircle, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.coneCreationDialog");
		String sIcon = "icons/treetable/cone.png";
		// Same placement rules as the quick cone, but the size comes from the dialog in
		// extrudeToConeItem, whose null result means cancelled or refused.
		Runnable rCreateCone = () ->
		{
			RvDEItem extrusion = extrudeToConeItem(itemWithCircle, fromThisComponent);
			if (extrusion == null)
			{
				return;
			}
			extrusion.introduceToDE(itemWithCircle.getGroup(), itemWithCircle.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(extrusion);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCone);
		contextualMenuItems.add(menuEntry);
	}
	// ========================================================================
	private void createCenterPointMenuEntry(final RvDEItem item, List<IRvMenuItem> contextualMenuItems)
	{
		// A centre point is made from any item. A null result means the item gives none, and
		// nothing is added.
		if (item ==  null)
		{
			return;
		}
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCenterPoint");
		String sIcon = "icons/toolbar/point.png";
		Runnable rCreateCS = () ->
		{
			RvPointItem itemPoint = RvDEItem.createPointFromItem(item);
			if (itemPoint == null)
			{
				return;
			}
			itemPoint.introduceToDE(item.getGroup(), item.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemPoint);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}
	// ========================================================================
	private void createCSMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems)
	{
		if (item ==  null)
		{
			return;
		}
		RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCS");
		String sIcon = "icons/toolbar/trihedron.png";
		// The coordinate system comes from the item's vertex and is named "<name> CS". Its
		// trihedron goes into the active group, not the item's group, and is made visible in
		// general and in 3D.
		Runnable rCreateCS = () ->
		{
			RvCartesianSystem cartSys = item.createCSFromVertex();
			if (cartSys == null)
			{
				return;
			}
			RvGroupStructureNode activeGroupNode = RvSelectionManager.getActiveGroup().getGroupStructureNode();
			RvCoordinateSystem coordSys = new RvCoordinateSystem(cartSys, item.getRelatedProject(), IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED, item.getName() + " CS", null);
			RvTrihedronItem itemTH = RvTrihedronItem.createFromCS(coordSys, activeGroupNode);
			itemTH.setValue(ElementProperty.DRAWN, true, true);
			itemTH.setValue(ElementProperty.DRAWN_IN_3D, true, true);
		};
		RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}
	// ========================================================================
	// DEMOLITION / RECONSTRUCTION
	// ========================================================================
	private void demoMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems, Object fromThisComponent)
	{
		// demolition manager frame must be visible
		if (!getCore().isDemoManFrameVisible() || !Feature.DEMOL_EDIT.isAvailable())
		{
			return;
		}
		if (!item.canDemolish() && !item.canConstruct())
		{
			return;
		}
		if (item.canClip())
		{
			final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
			RegionContainer cont = manClipping.getFirstContainer(item);
			boolean isInClippingList = cont instanceof ClippingContainer;
			if (isInClippingList)
			{
				return;
			}
		}
		// ---
		final RvDemoManager hDemoMan = RvDemoManager.getInstance();
		boolean isDemolished = hDemoMan.isParticipating(item);
		// ===========================================================
		// menu text
		// ===========================================================
		String demoText;
		if (item.canConstruct())
		{
			demoText = isDemolished ? "ContextualMenuManager.ttc.deconstructInStation" : "ContextualMenuManager.ttc.constructInStation";
		}
		else
		{
			demoText = isDemolished ? "ContextualMenuManager.ttc.undemolishInStation" : "ContextualMenuManager.ttc.demolishInStation";
		}
		String demoIcon = isDemolished ? "icons/contextmenu/undemolition_16x16.png" : "icons/contextmenu/demolition_16x16.png";
		// The campaign is the one active when the menu is built, not when it is clicked.
		final RvDemoCampaign camp = hDemoMan.getActiveCampaign();
		// ---
		final boolean bFromCanvas = fromThisComponent instanceof RvCanvas3D;
		Runnable rDemo = () ->
		{
			// Taking part hides the item in the 360 view, and undoing shows it again, so the drawn
			// flag is set to the current participation state.
			item.setDrawnOnPovView(isDemolished, true);
			RvSelectionManager.getCurrent().deselectElement(item);
			final boolean bAuto = hDemoMan.isAutoPreview();
			// user option for automatic refresh view
			if (bFromCanvas && !isDemolished && !bAuto)
			{
				if (JOptionPane.showConfirmDialog(getAppState().getApplicationFrame(), RvTranslation.getString("ContextualMenuManager.ttc.refreshDemoView"), RvTranslation.getString("ContextualMenuManager.ttc.refreshDemoView.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
				{
					hDemoMan.setAutoPreview(true);
				}
			}
			// ---restrict operation to the point of view panel, if it is present
			if (bFromCanvas)
			{
				RvPanel panel = ((RvCanvas3D)fromThisComponent).panel();
				if (panel instanceof RvPanelPointOfView pov)
				{
					hDemoMan.restrictTo(pov);
				}
			}
			// ---
			try
			{
				// Undoing sets status NONE, while adding uses the campaign's own status. A false
				// result means no locator could be updated and is reported as a failed
				// notification.
				if (!camp.setGlobalStatus(item, item.getRelatedProject(), isDemolished ? RvDemoManager.DEMO_STATUS.NONE : camp.getStatus(), true)) 
				{
					String sError = RvTranslation.getString("RvLocatorDemolitionInfo.noLocators");
					Rvlog.logger.warn(sError);
					IRvNotifProgress notif = hDemoMan.createDemoProgressNotif("Error");
					notif.fail(sError);
				}
			}
			catch (Exception e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
				return;
			}
			finally 
			{
				// Whatever happens, the previous auto-preview setting is restored and the panel
				// restriction cleared.
				hDemoMan.setAutoPreview(bAuto);
				hDemoMan.restrictTo(null);
			}
		};
		RvMenuItem menuDemo = new RvMenuItem(demoText, demoIcon, rDemo);
		contextualMenuItems.add(menuDemo);
		contextualMenuItems.add(new RvPopupMenu.Separator());		
	}
	/**
	 * Clash entry for a group or item. It needs the collision feature and an element that is not
	 * locked, is not the default group, and can be used in clash detection.
	 */
	void clashMenuEntry(RvDEElement elem, List<IRvMenuItem> items)
	{
		// ---
		if (Feature.COLLISION.isAvailable() && elem != null)
		{
			// ===========================================================
			// Check pre-conditions for collision detection
			// ===========================================================
			// cannot add a locked or default group
			if (elem instanceof RvDEItemGroup group)
			{
				if (group.isLocked() || group.isDefaultGroup())
				{
					return;
				}
			}
			// cannot add a locked item
			if (elem instanceof RvDEItem item)
			{
				if (item.isLocked())
				{
					return;
				}
			}
			if (!elem.canBeUsedInClashDetection())
			{
				return;
			}
			// ===========================================================
			// check if in clash menu and thus if the rest of the gui should be displayed
			// ===========================================================
			RvConfigurationManager params = new RvConfigurationManager();
			params.setConfigurationItem("ELEM", elem);
			RvClashManager  clashManager = RvClashManager.getInstance();
			// check if element belongs to a registered group/item
			boolean belongsToRegisteredElement = clashManager.belongsToRegisteredClashElement(elem, false);
			if (belongsToRegisteredElement)
			{
				return;
			}
			// offer removal if the element itself is registered, addition otherwise
			boolean bIsDirectlyRegistered = clashManager.isElementInList(elem);
			String itemText = bIsDirectlyRegistered ? "ContextualMenuManager.ttc.removeClashElement" : "ContextualMenuManager.ttc.addClashElement";
			RvTranslation translation = new RvTranslation(itemText); 
			Runnable r = clashDetectionRunnable(elem, params, bIsDirectlyRegistered, translation);
			RvMenuItem menuItem = new RvMenuItem(translation, "icons/contextmenu/cloudClash.png", r);
			RvPopupMenu.addSection(items, menuItem.advanced());
		}
	}
	/**
	 * For a group with registered children, the user is first asked to unregister them. Otherwise
	 * trajectory data is cleaned when needed. Detection then runs only if the chosen path returns
	 * true.
	 */
	private Runnable clashDetectionRunnable(RvDEElement elem, RvConfigurationManager params, boolean bIsDirectlyRegistered, RvTranslation translation)
	{
		return () ->
		{
			RvAppState appState = getAppState();
			// automatically add/remove children of the current group
			boolean bDoClashDetection = false;
			RvClashManager clashManager = RvClashManager.getInstance();
			List<ClashDEElement> registeredChildren = null;
			if (elem instanceof RvDEItemGroup group)
			{
				registeredChildren = clashManager.getRegisteredChildren(group);
			}
			if (!RvUtil.isNullOrEmpty(registeredChildren))
			{
				bDoClashDetection = handleRegisteredChildren(translation, clashManager, registeredChildren, bDoClashDetection);
			}
			else
			{
				bDoClashDetection = handleElemAlreadyInList(elem, bIsDirectlyRegistered);
			}
			if (bDoClashDetection)
			{
				appState.doClashDetection(params);
			}
		};
	}
	private boolean handleElemAlreadyInList(RvDEElement elem, boolean bIsDirectlyRegistered)
	{
		// Removing a registered element also closes its trajectory browser if needed and drops its
		// trajectory data. The method always answers true.
		if (bIsDirectlyRegistered)
		{
			// clean up any related trajectory data
			TrajectoryBrowser trajectoryBrowser = TrajectoryBrowser.getCurrent();
			trajectoryBrowser.closeTrajectoryBrowserIfNeeded(elem);
			trajectoryBrowser.removeTrajectoryDataIfExists(elem);
		}
		boolean bDoClashDetection = true;
		return bDoClashDetection;
	}

	/**
	 * Lists the children's names under a translated header and asks for confirmation. Yes
	 * unregisters each child, drops its trajectory data, clears the contributor flag on items, and
	 * returns true. No returns the flag unchanged, which is false from its caller.
	 */
	private boolean handleRegisteredChildren( RvTranslation translation, RvClashManager clashManager, List<ClashDEElement> registeredChildren, boolean bDoClashDetection  )
	{
		StringBuilder msg = new StringBuilder( RvTranslation.getString( "MySurvey_Core.ttc.moduleClash.alreadyInList" ) );

		for( ClashDEElement clashElem : registeredChildren )
			msg.append( System.lineSeparator() ).append( "- " ).append( clashElem.getName() );

		msg.append( System.lineSeparator() );
		msg.append( RvTranslation.getString( "MySurvey_Core.ttc.moduleClash.confirmDialog" ) );

		int result = JOptionPane.showConfirmDialog( RvAppState.getCurrent().getApplicationFrame(), msg, translation.toString(), JOptionPane.YES_NO_OPTION );

		if( result == JOptionPane.YES_OPTION )
		{
			for( ClashDEElement clashElem : registeredChildren )
			{
				clashManager.removeClashElement( clashElem.getElement(), true );
				TrajectoryBrowser.getCurrent().removeTrajectoryDataIfExists( clashElem.getElement() );

				RvDEElement element = clashElem.getElement();

				if( element instanceof RvDEItem )
				{
					RvDEItem castItem = (RvDEItem) element;
					castItem.setIsClashContributor( false );
				}
			}

			bDoClashDetection = true;
		}
		return bDoClashDetection;
	}

	// Legacy clash detection entry.
	void clashMenuEntry_LEGACY( RvDEItem item,List<IRvMenuItem> contextualMenuItems )
	{
		// Older variant keyed by "ITEM": the label depends on isParticipating, and the click
		// always runs clash detection with those parameters.
		if( !Feature.COLLISION.isAvailable() || (item == null) || !item.canBeUsedInClashDetection() )
			return;

		final RvAppState appState = getAppState();
		final RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem( "ITEM", item );
		final RvClashManager clashManager = RvClashManager.getInstance();

		final String itemText = clashManager.isParticipating( item ) ? 
			"ContextualMenuManager.ttc.removeClashElement" : "ContextualMenuManager.ttc.addClashElement";

		final Runnable r = () -> appState.doClashDetection( params );
		final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( new RvTranslation( itemText ), "icons/contextmenu/cloudClash.png", r );
		contextualMenuItems.add( menuItem );

		contextualMenuItems.add( new RvPopupMenu.Separator() );		
	}

	/**
	 * Reads the item, the menu list and the source component from the configuration under fixed
	 * keys. The list must be an ArrayList for the cast to work. The segment, polygon and rectangle
	 * variants below reuse this same method.
	 */
	public void addContextualMenuItems_RvLineItem( RvConfigurationManager configMgr )
	{
		final RvLineItem item = (RvLineItem) configMgr.getConfigurationItem( "ITEM" );
		ArrayList<IRvMenuItem> contextualMenuItems = (ArrayList<IRvMenuItem>) configMgr.getConfigurationItem( "CONTEXTUAL MENU ITEMS" );
		Component fromThisComponent = (Component)configMgr.getConfigurationItem("COMPONENT");

		final Runnable r = () -> extrudeItem( item, fromThisComponent );
		final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( "ContextualMenuManager.ttc.extrudeLine", "icons/contextmenu/fullfold.png", r );
		contextualMenuItems.add( menuItem );
	}

	public void addContextualMenuItems_RvGenericSegmentItem( RvConfigurationManager configMgr )
	{
		addContextualMenuItems_RvLineItem( configMgr );
	}

	public void addContextualMenuItems_RvGenericPolygonItem( RvConfigurationManager configMgr )
	{
		addContextualMenuItems_RvLineItem( configMgr );
	}

	public void addContextualMenuItems_RvGenericRectangleItem( RvConfigurationManager configMgr )
	{
		addContextualMenuItems_RvLineItem( configMgr );
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructureNode( @NotNull RvContextMenuEvent e )
	{
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		final RvAppState appState = getAppState();
		final RvSiteStructureNode siteNode = (RvSiteStructureNode) e.prov();
		boolean canCollapseParent = true;
		String parentName = siteNode.parentname();

		// A node whose parent is named "[ROOT]" gets no collapse-parent entry.
		if( "[ROOT]".equals( parentName ) )
			canCollapseParent = false;

		addEntriesNode( contextualMenuItems, appState, siteNode, canCollapseParent );
		return contextualMenuItems;
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvAcquisitionCampaign( @NotNull RvContextMenuEvent e )
	{
		// Acquisition campaigns get an empty menu.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();

		return contextualMenuItems;
	}

	protected void addEntriesNode( List<IRvMenuItem> vEntries, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent )
	{
		// Nothing is added without a site browser. Otherwise a title and separator come first, and
		// an invalid or restricted project ends the menu there with one disabled line.
		if( appState.siteBrowser() == null )
			return;

		// Contextual menu entries for a node in the site structure
		// depend on the access state of the related project.

		final IRvProject project = RvProjectManager.getRelatedProject( siteNode );
		String itemText = siteNode.name();
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem( new RvNonTranslation( itemText ), "icons/treetable/pastille.png" );

		vEntries.add( menuItem );
		vEntries.add( new RvPopupMenu.Separator() );

		if( !project.isValid() )
		{
			menuItem = new RvPopupMenu.RvMenuItem( "ContextualMenuManager.accessImpossible", null );
			menuItem.disable();
			vEntries.add( menuItem );
			return;
		}
		else if( project.isRestrictedAccess() )
		{
			menuItem = new RvPopupMenu.RvMenuItem( "ContextualMenuManager.accessIsRestricted", null );
			menuItem.disable();
			vEntries.add( menuItem );
			return;
		}

		RvSiteStructureNode node = siteNode;

		// Only editable nodes get level and project entries; the collapse, point-cloud and OCR
		// entries apply to every node.
		if( node instanceof RvEditableSiteStructureNode )
		{
			RvEditableSiteStructureNode castNode = (RvEditableSiteStructureNode) node;
			addNodeEntries( vEntries, castNode );
		}
		addCollapseEntry( vEntries, appState, siteNode, canCollapseParent );
		addPointCloudEntry( vEntries, siteNode );

		addEntryOCRBatch( vEntries, siteNode );
	}

	protected void addNodeEntries( List<IRvMenuItem> vEntries, RvEditableSiteStructureNode siteNode )
	{
		final boolean isProject = siteNode.isProject();
		final RvProject project = siteNode.getRelatedProject();
		// iNum remembers the list size before each block, so a separator is added only when that
		// block actually added entries.
		int iNum = vEntries.size();

		if( isProject )
		{
			// A project node shows the project's own menu and then skips the level entries.
			List<IRvMenuItem> vProjectEntries = project.getProjectContextualMenu( false, siteNode );
			vEntries.addAll( vProjectEntries );
			iNum = vEntries.size();
		}
		else
		{
			RvProject.addNewLevelEntry( vEntries, siteNode );
			addNodePOVEntry( vEntries, siteNode );
			createConvertLevelEntry( vEntries, siteNode );
			createDeleteNodeEntry( vEntries, siteNode );

			// Ligne de séparation si des entrées de menu ont été ajoutées.

			if( iNum != vEntries.size() )
			{
				vEntries.add( new RvPopupMenu.Separator() );
				iNum = vEntries.size();
			}
		}
		createEntryExportPovCSV( vEntries, siteNode );

		// Ligne de séparation si des entrées de menu ont été ajoutées.

		if( iNum != vEntries.size() )
			vEntries.add( new RvPopupMenu.Separator() );
	}

	private void createDeleteNodeEntry( List<IRvMenuItem> vEntries, RvSiteStructureNode siteNode )
	{
		// Nodes that refuse deletion get nothing; otherwise a separator sets the delete entry
		// apart.
		if( !siteNode.allowsDelete() )
			return;

		vEntries.add( new RvPopupMenu.Separator() );

		final RvTranslation tText = new RvTranslation( "ContextualMenuManager.ttc.handlerDeleteLevel" );
		final String itemIcon = "icons/contextmenu/delete.png";
		final Runnable r = () -> getAppState().callSiteStructureNodeDeletion( siteNode );
		final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tText, itemIcon, r );
		vEntries.add( menuItem );
	}

	protected void addCollapseEntry( List<IRvMenuItem> contextualMenuItems, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent )
	{
		// Collapsing needs permission from the caller and an actual parent node.
		if( canCollapseParent && (siteNode.parent() != null) )
		{
			final RvTranslation tr = new RvTranslation( "ContextualMenuManager.ttc.foldparent" );
			final Runnable r = () -> appState.siteBrowser().collapse( siteNode.parent() );
			final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tr, "icons/contextmenu/fullfold.png", r );
			contextualMenuItems.add( menuItem );
		}
	}

	protected void addPointCloudEntry( List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode )
	{
		// Needs the point-cloud feature together with either POC features or a development
		// environment.
		if( !Feature.POINT_CLOUD.isAvailable() || !(Feature.POCFeatures.isAvailable() || RvDebug.isDevelopmentEnvironment()) )
			return;

		final RvBoundingBox bb = siteNode.getBoundingBox();
		final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		// A container already registered for the node's bounding box means it is isolated.
		// Otherwise a new container is built so the same toggle can add it.
		RegionContainer cont = manClipping.getFirstContainer( bb );
		final boolean bIsIso = (cont != null);

		if( !bIsIso )
			cont = new ClippingContainer( bb, siteNode.getRelatedProject() );

		final RvTranslation trPrefix = new RvTranslation( bIsIso ? "ContextualMenuManager.stopIsolating"
				: "ContextualMenuManager.isolate" );
		RvTranslation trPointCloud = new RvTranslation( "ContextualMenuManager.inPointCloud", trPrefix );
		final ClippingContainer ev = (ClippingContainer) cont;
		final Runnable rIso = () -> manClipping.toggleInList( ev, false );

		final RvPopupMenu.RvMenuItem menuIso = new RvPopupMenu.RvMenuItem( trPointCloud, "icons/treetable/cloudviolet.png", rIso );
		contextualMenuItems.add( menuIso );
		contextualMenuItems.add( new RvPopupMenu.Separator() );
	}

	protected void addEntryOCRBatch( @NotNull List<IRvMenuItem> subMenuItems,@NotNull RvSiteStructureNode siteNode  )
	{
		if( !Feature.OCR.isAvailable( ) )
			return;

		// The worker is created when the menu is built. At click it runs OCR on every locator of
		// the node and its descendants, counts the failures, and finishes the notification with a
		// summary.
		SwingWorker<Boolean, Boolean> worker =(new SwingWorker<Boolean, Boolean>(){
			@Override
			protected Boolean doInBackground()
			{
				final IRvNotifProgress notif = RvDemoManager.getInstance().createDemoProgressNotif( RvTranslation.getString( "ContextualMenuManager.ttc.ocrBatch" ) );
				notif.setText( RvTranslation.getString( "ContextualMenuManager.ttc.ocrWait" ) );
				int num = siteNode.getNumNodesRecursive();
				final AtomicInteger i = new AtomicInteger(0);
				final AtomicInteger numFailed = new AtomicInteger(0);
				siteNode.forAllChildrenRecursive( node -> 
					{
						for( RvLocator loc : node.locators( ) )
						{
							if( !RvUtilOCR.run(loc , notif) )
								numFailed.incrementAndGet();
							notif.setPercent( 100f * i.getAndIncrement( ) / num );
						}
						return true;
					} );
				if( numFailed.get( ) > 0 )
					notif.addInfo( numFailed.get( ) + " station(s) failed." );
				else
					notif.addInfo( "All stations succeeded." );
				notif.finish( );
				return true;
			}
		} );
		RvTranslation  tr = new RvTranslation( "ContextualMenuManager.ttc.ocrBatch" );
		IRvMenuItem entry = new RvPopupMenu.RvMenuItem(tr,
			"DAC/contextmenu/attach_front.png", worker::execute );

		entry.disable( );
		subMenuItems.add( entry );
		if( !RvUtil.isNullOrEmpty( subMenuItems ) )
			subMenuItems.add( new RvPopupMenu.Separator( ) );
	}

	private void createConvertLevelEntry( List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel )
	{
		if( (nodeLevel == null) || !getAppState().getEditorMode() )
			return;

		final RvTranslation tText = new RvTranslation( "ContextualMenuManager.ttc.handlerConvertLevel" );
		final String itemIcon = "icons/toolbar/managerSave.png";

		// At click time the subtree is batch-converted under a task that carries a notification.
		// On success the site-structure file is saved and the selection views refreshed. The
		// notification is finished in every case.
		final Runnable r = () ->
		{
			final RvTask task = new RvTask();
			final IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif( "",
					RvTranslation.getString( "RvLocatorDemolitionInfo.newStation", "Batch" ),  0f  );
			task.setNotif( notif );
			final RvSiteStructure ss = nodeLevel.getRelatedSiteStructure();
			final boolean bSuccess = (ss != null) && ss.batchConvertNodes( nodeLevel, true, task );

			if( bSuccess )
			{
				RvProjectManager.getCurrent().saveSiteStructureFile( nodeLevel.getRelatedProject(), true, notif );
				RvSelectionManager.getCurrent().refreshPM();
			}
			notif.finish();
		};

		// The bound method reference creates its Thread when the menu is built, so each built menu
		// owns one thread, which its click starts.
		final IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tText, itemIcon, ( new Thread( r ) )::start );
		contextualMenuItems.add( menuItem );
	}

	private void addNodePOVEntry( List<IRvMenuItem> contextualMenuItems, @Nullable RvSiteStructureNode nodeLevel )
	{
		// Editor mode only: an empty station, a station from a panoramic image, and an external
		// import. The import label depends on the scanner feature.
		if( !getAppState().getEditorMode() )
			return;

		RvTranslation tr = new RvTranslation( "ContextualMenuManager.ttc.handlerEmptyPOV" );
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tr, false, "icons/contextmenu/loadProject", nodeLevel::addLocatorIncomplete );
		contextualMenuItems.add( menuItem );


		tr = new RvTranslation( "ContextualMenuManager.ttc.handlerAddPOV" );
		MySurvey_Core core = getCore();
		menuItem = new RvPopupMenu.RvMenuItem( tr, false, "icons/contextmenu/loadProject", 
			()-> core.openImportPanoDlg( nodeLevel ) );

		contextualMenuItems.add( menuItem );

		tr = new RvTranslation( Feature.MSCREATOR_SCAN.isAvailable( )
			? "ContextualMenuManager.ttc.handlerImportPOV"
			: "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly" );
		menuItem = new RvPopupMenu.RvMenuItem( tr, false, "icons/contextmenu/loadProject", () ->
		{
			IRvNotifProgress notif = core.importLocatorsExternal( nodeLevel );
			notif.finish();
		} );
		contextualMenuItems.add( menuItem );

	}

	private void createEntryExportPovCSV( List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel )
	{
		// CSV export covers the node's stations recursively and is not offered in touch-screen
		// mode.
		if( (nodeLevel == null) || Feature.TOUCH_SCREEN.isAvailable() )
			return;

		RvTranslation tr = new RvTranslation( "ContextualMenuManager.ttc.handlerExportCSV" );
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem( tr, false, "icons/toolbar/managerExportCSV",
				() -> Export_import_Objects.exportPovsRecursively( GroupFileFormat.CSV, nodeLevel, tr ) );

		contextualMenuItems.add( menuItem );
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructurePov( @NotNull RvContextMenuEvent e )
	{
		// Station nodes build their own entries; true is passed as the second argument of
		// addPOVEntries.
		final RvSiteStructurePov sspov = (RvSiteStructurePov) e.prov();
		final List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		sspov.addPOVEntries( contextualMenuItems, true );

		return contextualMenuItems;
	}

	/**
	 * Entries shared by 360 and 3D panels: pick north, the POC sub-menu marked advanced, and
	 * detection.
	 */
	public void getContextualMenuItems_RvPanel( RvProject refProject, @NotNull RvContextMenuEvent e,
			List<IRvMenuItem> contextualMenuItems )
	{
		final RvPanel panel = ( (RvCanvas3D) e.component() ).panel();
		createPickNorth( e, contextualMenuItems );

		RvPopupMenu.RvMenuItemGroup pocEntries = createPOCMenuEntries( refProject, panel );

		if( pocEntries != null )
			pocEntries.setAdvanced( true );

		RvPopupMenu.addSection( contextualMenuItems, pocEntries );

		createMenuDetect( refProject, panel, e, contextualMenuItems );
	}

	private void createPickNorth( @NotNull RvContextMenuEvent e, List<IRvMenuItem> contextualMenuItems )
	{
		// Requires editor mode (a missing state counts as off), a 360 panel as provider, and a UHD
		// locator.
		if( !RvUtil.defaultIfNull( getAppState(), RvAppState::getEditorMode, false ) )
			return;

		Object prov = e.prov();
		if( !( prov instanceof RvPanelPointOfView panelPOV ) )
			return;

		RvLocator locator = panelPOV.locator();
		if( ( locator == null ) ||  !locator.isUHD( ) )
			return;

		// The angle is read from the mouse when the menu is built, so the click sets the north
		// seen at the right-click spot.
		double imageRotationatGivenPickedPoint = 
			panelPOV.getNorthAngleFromMouse( locator );

		Runnable r = () ->
			locator.setNorthAngle( imageRotationatGivenPickedPoint );

		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
			new RvTranslation( "ContextualMenuManager.ttc.pickNorthDir" ), "", r );

		contextualMenuItems.add( menuItem );		
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView( @NotNull RvContextMenuEvent e )
	{
		return getContextualMenuItems_RvPanelPointOfView( e, new ArrayList<IRvMenuItem>() );
	}

	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView( @NotNull RvContextMenuEvent e, 
		@NotNull List<IRvMenuItem> menuItems )
	{
		// A 360 panel without a locator keeps the list as it was. Otherwise the clicked point on
		// the locator's cloud drives the locate-in-3D entry, followed by demolition, OCR and the
		// shared panel entries.
		final RvPanelPointOfView panelPOV = (RvPanelPointOfView) ( (RvCanvas3D) e.component() ).panel();
		final RvLocator locator = panelPOV.locator();

		if( locator == null )
			return menuItems;

		final RvSiteStructurePov sspov = locator.siteStructurePov();
		final RvProject refProject = locator.getRelatedProject();

		// 3D position of the click target on the panel
		final Points.Point3d pivot = getClickedPosition( refProject, panelPOV, e, locator );
		sspov.createLocate3DEntry( locator, pivot, pivot, menuItems );

		createDemolRefreshEntry( menuItems, panelPOV );
		sspov.addEntryOCR( menuItems, panelPOV.locator() );
		getContextualMenuItems_RvPanel( refProject, e, menuItems );
		return menuItems;
	}

    /**
     * POC sub-menu for a panel, or null when the features are off, in touch-screen mode, or when
     * nothing was added.
     */
    private RvPopupMenu.RvMenuItemGroup createPOCMenuEntries(RvProject refProject, @NotNull RvPanel panel)
    {
        if (!Feature.POCFeatures.isAvailable()
             && !Feature.DebugMode.isAvailable()
           )
        {
            return null;
        }
        if (Feature.TOUCH_SCREEN.isAvailable())
        {
            return null;
        }
        List<IRvMenuItem> subMenuItems;
        subMenuItems = new ArrayList<>();
        RvCanvas3D canvas      = panel.canvas();
        canvas.getPointOfView();

        RvTranslation itemText = null;

        if (Feature.PLANNING.isAvailable()
                && Feature.MY4D_EXTENDED.isAvailable())
        {
            RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
            if (my4dModule != null)
            {
                addOrRemoveAnimatedObjectMenu(panel, subMenuItems, my4dModule);
            }
        }

        Point mousePos = panel.getMousePosition();

        manageHoveredCloudPointMenuItem(panel, subMenuItems, mousePos);

        boolean octreeAvailable  = RvProjectManager.getCurrent().isVisitingModeAvailable();
        // Virtual stations, batch, clone and pathline entries need the visiting mode and a 3D
        // panel.
        if (octreeAvailable && panel instanceof RvPanel3D)
        {
            Matrices.Mat4d matInCommon = panel.canvas().calculateFrustumToCommon(false);
            createVirtualHere(matInCommon, subMenuItems, null, LocSourceType.VIRTUAL);
            batchVirtual(subMenuItems, RvSelectionManager.getActiveSiteStructure());
            subMenuItems.add(new RvPopupMenu.Separator());
            addEntryClone(subMenuItems);
            addEntryPathLine(subMenuItems);
        }

        fileDialogTest(subMenuItems);

        compareDBs(subMenuItems);
        manageImmediateModeBar(panel, subMenuItems);

        managePrintModel3dOctree(subMenuItems);
        manageAnalyseModel3dOctreeDensity(subMenuItems);

        createMenuClipping(RvSelectionManager.getActiveProject(), panel, mousePos, subMenuItems);

        if (panel instanceof RvPanel3D d)
        {
            RvPointCloudOctree octree = RvUtil.defaultIfNull(refProject, IRvProject::getMainCampaignOctree, null);
            List<IRvMenuItem> pickBench = createPickBenchItems(octree, d);
            RvPopupMenu.addSection(subMenuItems, pickBench);
        }

        if (subMenuItems.isEmpty())
        {
            return null;
        }
        else
        {
			RvPopupMenu.RvMenuItemGroup pocMenuGroup = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
            pocMenuGroup.add(subMenuItems);
            return pocMenuGroup;
        }
    }

    /**
     * The picking benchmark samples a grid every 100 pixels. Example: a 1050 by 640 panel gives 10
     * by 6 steps, at x from 0 to 900 and y from 0 to 500, so 60 picks.
     */
    private List<IRvMenuItem> createPickBenchItems(RvPointCloudOctree octree, RvPanel3D panel3D)
    {
        List<IRvMenuItem> list = new ArrayList<>();

        RvTranslation itemText = new RvTranslation("BENCH PERF PICKING ON POINT CLOUD");
        String pico = "";
        Runnable r = () -> {
            String msg;

            int steppix = 100 ;
            int w = panel3D.getWidth();
            int h = panel3D.getHeight();

            int nbStepX = (int)((double)w/(double)steppix);
            int nbStepY = (int)((double)h/(double)steppix);

            long totalTimeFoundPoint = 0l;
            int nbFoundPoint = 0;
            long totalTimeNoMatch = 0;
            int nbNoMatch = 0;

            for (int iStepX=0; iStepX<nbStepX; iStepX++)
            {
                int pixelPosX = iStepX*steppix;
                if (pixelPosX<0 || pixelPosX>=w)
                    continue;

                msg = "processing iStepX = "+iStepX+" / "+nbStepX;
                Rvlog.logger.debug(msg);

                for (int iStepY=0; iStepY<nbStepY; iStepY++)
                {
                    int pixelPosY = iStepY*steppix;
                    if (pixelPosY<0 || pixelPosY>=h)
                        continue;

                    long timemilli = System.currentTimeMillis();
                    RvPickPointInfo pickePoint = panel3D. getHoveredPointOfTheCloud  (pixelPosX, pixelPosY, RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality, true, false, 0, true);
                    if (pickePoint != null)
                    {
                        totalTimeFoundPoint+= System.currentTimeMillis()-timemilli;
                        nbFoundPoint++;
                    }
                    else
                    {
                        totalTimeNoMatch+= System.currentTimeMillis()-timemilli;
                        nbNoMatch++;
                    }
                }
            }

            msg = "BENCH PERF PICKING ON POINT CLOUD DONE FOR PANEL "+panel3D.customName();
            msg+= "\n";
            msg+= "\nNumber of points found : "+nbFoundPoint;
            msg+= "\nNumber of no match : "+nbNoMatch;
            // Total times are divided by 1000 in long arithmetic before rounding, so they are
            // truncated to whole seconds. Example: 2500 ms shows as 2 s.
            msg+= "\nTotal time spent when points were found : "+Math.round(totalTimeFoundPoint/1000)+" s";
            msg+= "\nTotal time spent when didn't find point : "+Math.round(totalTimeNoMatch/1000)+" s";
            if (nbFoundPoint!=0)
            msg+= "\nAverage unit picking time when a point is found : "+(int)((totalTimeFoundPoint)/(nbFoundPoint))+" millisec";
            if (nbNoMatch!=0)
            msg+= "\nAverage unit picking time when no match         : "+(int)((totalTimeNoMatch)/(nbNoMatch))+" millisec";

            Rvlog.logger.debug(msg);

            JOptionPane.showMessageDialog(getCore().getFrame(), msg, "BENCH PERF PICKING ON POINT CLOUD DONE", JOptionPane.INFORMATION_MESSAGE);
        };
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, pico, r);
        list.add(menuItem.advanced());


        if (octree!=null)
        {
            itemText = new RvTranslation("READ POINT CLOUD DISPLAYED NODES");
            pico = "";
            r = () -> {

                Points.Point3d accu = new Points.Point3d();
                Consumer<IRvSpatialIndexingRecord> actionOnPoint = (IRvSpatialIndexingRecord rec) -> {
                };

                RvPointCloudOctreeNode root = octree.getRoot();
                final RvMutable.Long nbDisplayedNodes = new RvMutable.Long();
                // A first pass counts displayed nodes, so the progress log can show how many have
                // been read out of that total.
                root.forAllNodesRecursiveIncludingMe(node -> {
                    RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode)node;
                    if (!pcnode.isDisplayed(panel3D.canvas()))
                        return;
                    nbDisplayedNodes.increment();
                });

                final RvMutable.Long nbPointsRead = new RvMutable.Long();
                final RvMutable.Long totalTimeMilli = new RvMutable.Long();
                final RvMutable.Long nbNodesReadSoFar = new RvMutable.Long();
                Consumer<RvOctreeNode> whatToDo = (RvOctreeNode node) -> {
                    RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode)node;
                    if (!pcnode.isDisplayed(panel3D.canvas()))
                        return;
                    long timemilli = System.currentTimeMillis();
                    for (IRvSpatialIndexingRecord rec : pcnode)
                    {
                        actionOnPoint.accept(rec);
                    }
                    totalTimeMilli.set(totalTimeMilli.get()+ System.currentTimeMillis()-timemilli);
                    nbPointsRead.set(nbPointsRead.get()+pcnode.getNbEigenPoints());
                    nbNodesReadSoFar.increment();

                    String m = "Nodes read so far : "+nbNodesReadSoFar.get()+" / "+nbDisplayedNodes.get();
                    Rvlog.logger.debug(m);
                };

                root.forAllNodesRecursiveIncludingMe(whatToDo);

                String msg = "READ POINT CLOUD DISPLAYED NODES ON PANEL "+panel3D.customName();
                msg+= "\n";
                msg+= "\nNumber of points read : "+nbPointsRead.get();
                msg+= "\nTotal time spent reading points : "+Math.round(totalTimeMilli.get()/1000)+" s";
                if (nbPointsRead.get()!=0)
                msg+= "\nAverage reading time for 1 million points : "+(int)((totalTimeMilli.get()*1000000)/(nbPointsRead.get()))+" millisec";
                msg+= "\naccu : "+ RvUtil.getStringCoordinatesNoUnit(accu, " ");

                Rvlog.logger.debug(msg);

                JOptionPane.showMessageDialog(getCore().getFrame(), msg, "READ POINT CLOUD DISPLAYED NODES DONE", JOptionPane.INFORMATION_MESSAGE);
            };

            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText, pico, r);
            list.add(menuItem1.advanced());
        }

        if (octree!=null)
        {
            itemText = new RvTranslation("PICK AT THE CENTER OF THE VIEW");
            pico = "";
            r = () -> {

                int w = panel3D.getWidth();
                int h = panel3D.getHeight();

                String msg = "PICK AT THE CENTER OF THE VIEW ON PANEL "+panel3D.customName();
                Rvlog.logger.debug(msg);

                // Picks once at the centre pixel, width/2 by height/2; any output comes from the
                // pick call itself.
                panel3D. getHoveredPointOfTheCloud  (w/2, h/2, RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality, true, false, 0, true);
            };

            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText, pico, r);
            list.add(menuItem1.advanced());
        }

        return list;
    }

    protected void manageAnalyseModel3dOctreeDensity(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation itemText = new RvTranslation("ANALYSE MODEL3D OCTREE DENSITY");
        String pico = "icons/toolbar/POC.png";
        Runnable r = createAnalyseModel3DOctreeDensityRunnable();
        subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, pico, r));
        return;
    }

    protected Runnable createAnalyseModel3DOctreeDensityRunnable()
    {
        return () ->
        {
            String msg;
            RvModel3DOctree modelOctree
                    = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree();
            RvOctreeNode root = modelOctree.getRoot();
            // Twenty slots of 100 models each split the nodes around a threshold of 1000 models.
            // Example: 250 models go to slot 2 and count under the threshold; 5000 models would be
            // slot 50, clamped to slot 19, and count over it.
            int halfNbSlots = 10;
            int nbSlots = 2* halfNbSlots;
            double delta = 1000.0 / halfNbSlots;

            int[] densityHisto = new int[nbSlots];
            final RvMutable.Int nbNodesUnderThreshold = new RvMutable.Int();
            final RvMutable.Int nbNodesExceedingThreshold = new RvMutable.Int();
            Consumer<RvOctreeNode> whatToDo
                    = (RvOctreeNode node) ->
            {
                int slotIndexDbl = Math.min( (int) (node.nbModels() / delta), nbSlots-1);
                densityHisto[slotIndexDbl]++;

                if (slotIndexDbl<halfNbSlots)
                {
                    nbNodesUnderThreshold.increment();
                }
                else {
                    nbNodesExceedingThreshold.increment();
                }
            };

            root.forAllNodesRecursiveIncludingMe(whatToDo);
            msg = createAnalyseModel3DOctreeDensityMsg(halfNbSlots, nbSlots, delta, densityHisto, nbNodesUnderThreshold, nbNodesExceedingThreshold);
            JOptionPane.showMessageDialog(getCore().getFrame(), msg, "ANALYSE MODEL3D OCTREE DENSITY", JOptionPane.INFORMATION_MESSAGE);
        };
    }


    /**
     * Prints the under-threshold slots as ranges, then the upper slots. The last slot is printed
     * as "higher than 1900" because it also collects every clamped node.
     */
    protected String createAnalyseModel3DOctreeDensityMsg(int halfNbSlots, int nbSlots, double delta,
                                                          int[] densityHisto, RvMutable.Int nbNodesUnderThreshold, RvMutable.Int nbNodesExceedingThreshold)
    {
        StringBuilder msg = new StringBuilder("Density threshold = 1000 models");
        msg.append(("\n\nNb nodes under thresold = " + nbNodesUnderThreshold.get()));
        if (nbNodesUnderThreshold.get() > 0) {
            for (int i = 0; i < halfNbSlots; i++) {
                msg.append("\n- between " + (int) (i * delta)
                        + " and " + (int) ((i + 1) * delta)
                        + " : " + densityHisto[i] + "\t");
            }
        }
        msg.append(("\n\nNb nodes exceeding thresold = " + nbNodesExceedingThreshold.get()));
        if (nbNodesExceedingThreshold.get() > 0) {
            for (int i = halfNbSlots; i < nbSlots; i++) {
                if (i < nbSlots - 1) {
                    msg.append("\n- between " + (int) (i * delta)
                            + " and " + (int) ((i + 1) * delta)
                            + " : " + densityHisto[i] + "\t");
                }
                else {
                    msg.append("\n- higher than " + (int) ((nbSlots - 1) * delta)
                            + " : " + densityHisto[i] + "\t");
                }
            }
        }
        return msg.toString();
    }

    protected void managePrintModel3dOctree(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation itemText = new RvTranslation("PRINT MODEL3D OCTREE");
        String pico = "icons/toolbar/POC.png";
        Runnable r = createPrintModel3dOctreeRunnable();
        subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, pico, r));
        return;
    }

    protected Runnable createPrintModel3dOctreeRunnable()
    {
        return () ->
        {
            // Writes the octree description to "MODEL3D OCTREE.txt" in the main project's data
            // directory. A write failure is only logged, and the final debug line is logged either
            // way.
            String deDir = RvProjectManager.getCurrent().getMainProject().getDEDirectory();
            Path exportPath = Paths.get(deDir, "MODEL3D OCTREE.txt");

            List<String> lines = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree().getMyDescriptionAsList(true);
            try (PrintWriter out = new PrintWriter(exportPath.toFile()))
            {
                for (String line : lines)
                {
                    out.println(line);
                }
            }
            catch (IOException e)
            {
                Rvlog.logger.error("Couldn't write file: {}", exportPath::toString);
            }

            Rvlog.logger.debug("PRINT MODEL3D OCTREE done, see file {}", exportPath::toString);
        };
    }

    protected void manageImmediateModeBar(RvPanel panel, List<IRvMenuItem> subMenuItems)
    {
        // The immediate-mode toolbar toggle is offered for every frame type except VIEW3D.
        if (panel.frameType()!= RvAppState.FrameType.VIEW3D )
        {
            RvTranslation itemText = new RvTranslation("toggle imToolBar");
            String pico = "icons/toolbar/POC.png";
            Runnable r = panel::toggleIMToolBar;
            subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, pico, r));
        }
    }

    protected void manageHoveredCloudPointMenuItem(RvPanel panel, List<IRvMenuItem> subMenuItems, Point mousePos)
    {
        RvTranslation itemText;
        Runnable r;
        RvPopupMenu.RvMenuItem menuitem;
        itemText = new RvTranslation("ContextualMenuManager.getHoveredCloudPoint");
        r = createHoveredCloudPointMenuRunnable(panel, mousePos);
        menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        subMenuItems.add(menuitem);
        subMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     * The mouse position is captured when the menu is built, while the pick runs at click time.
     */
    protected Runnable createHoveredCloudPointMenuRunnable(RvPanel panel, Point mousePos)
    {
        return () -> {
            RvPickPointInfo pi = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
            String msg = createHoveredCloudPointMenuMessage(pi);
            JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), msg, "Hovered point of the cloud", JOptionPane.YES_OPTION);
        };
    }

    protected String createHoveredCloudPointMenuMessage(RvPickPointInfo pi)
    {
        // Shows a not-found message, or the record's coordinates plus the octree node id when the
        // record's user data is such a node.
        StringBuilder msg = new StringBuilder(pi == null ? "Aucun point trouvé" : "");
        if (pi != null)
        {
            msg.append("Point trouvé :\n");
            msg.append("coordonnées motor: "+ pi.getRecord().getXD()+" "+ pi.getRecord().getYD()+" ");
            msg.append(pi.getRecord().getZD() + "\n");
            if (pi.getRecord().getUserData() != null)
            {
                Object userData = pi.getRecord().getUserData();
                if (userData instanceof RvPointCloudOctreeNode node)
                {
                    msg.append("node id: " + node.getNodeIntegerGlobalId());
                }
            }
        }
        return msg.toString();
    }

    private void addEntryPathLine(List<IRvMenuItem> subMenuItems) {
        RvTranslation tr = new RvTranslation("Create pathline");
        subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png", RvPathline::importFromMeshroom));
    }

    private void createDemolRefreshEntry(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov1) {
        // demol refresh entry
        if (Feature.DEMOL_EDIT.isAvailable()) {
            if (getCore().isDemoManFrameVisible())
            {
                RvLocator loc = pov1.locator();
                if (loc == null) {
                    return;
                }
                addRefreshDemoView(contextualMenuItems, pov1, loc);
                if (loc.prepareDemo() == ErrorCodes.SUCCESS)
                {
                    addExportStationMenu(contextualMenuItems, loc);
                }
                contextualMenuItems.add(new RvPopupMenu.Separator());
            }
        }
    }

    @Reflect
    public List<IRvMenuItem> getContextualMenuItemsOrthoView(@NotNull RvContextMenuEvent e) {
        // Ortho views get no entries of their own: a given list comes back unchanged, and
        // otherwise an empty one is returned.
        return getContextualMenuItemsOrthoView(e, null);
    }

		
	/**
	 * Menu contextuel pour la vue ortho projetée
	 * @param e
	 * @param contMenuItem
	 * @return
	 */
	public List<IRvMenuItem> getContextualMenuItemsOrthoView(@NotNull RvContextMenuEvent e,
			@Nullable List<IRvMenuItem> contMenuItem) {
		return contMenuItem != null ? contMenuItem :new ArrayList<>(); 
	}
 
	protected void addExportStationMenu(List<IRvMenuItem> contextualMenuItems, RvLocator loc) {
		RvTranslation trText = new RvTranslation("RvDemoManager.exportLocator");
		Runnable r = RvDemoManager.getInstance()
				.getRunnableDemoExport(loc, MySurveyAppState.getCurrent().getApplicationFrame());	
		RvPopupMenu.RvMenuItem menuitem	= new RvPopupMenu.RvMenuItem(trText,"Demolition/show_demolition",r);
		
		contextualMenuItems.add(menuitem);
	}

	protected void addRefreshDemoView(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov, RvLocator loc) {
		RvDemoManager hDemoMan=RvDemoManager.getInstance();
		boolean bDirty = loc.isDirtyDemo(); 
		RvTranslation trText = new RvTranslation("RvDemoManager.refreshPOV");
		
		
		// The refresh is enabled only when the locator's demolition data is dirty.
		Runnable r = createRefreshDemoViewRunnable(pov, hDemoMan);
		
		RvPopupMenu.RvMenuItem menuitem	= new RvPopupMenu.RvMenuItem(trText,"Demolition/show_demolition",r);
		menuitem.setEnabled(bDirty);
		contextualMenuItems.add(menuitem);
	}

	protected Runnable createRefreshDemoViewRunnable(RvPanelPointOfView pov, RvDemoManager hDemoMan) {
		// The panel is updated with auto-preview forced on, then the user's previous setting is
		// put back.
		return () -> {
			boolean bBefore = hDemoMan.isAutoPreview();
			hDemoMan.setAutoPreview(true);
			hDemoMan.onUpdatePanel(pov, false);
			hDemoMan.setAutoPreview(bBefore);		
		};
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e) {
		return getContextualMenuItems_RvPanel3D(e,new ArrayList<>()) ;
	}
	
	/**
	 * The 3D menu order is: title, locate on key plan, locate in 360, cloud toggle, shared panel
	 * entries, picked locator, animated objects, scenegraph info.
	 */
	public List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e,
			List<IRvMenuItem> contextualMenuItems) {

		RvProject activeProject = RvSelectionManager.getActiveProject();
		final RvAppState appState = getAppState();
		final RvPanel3D panel3D = (RvPanel3D) ((RvCanvas3D) e.component()).panel(); 
		Point mousePositionOnClick = e.mousePos();

		addView3DMenu(contextualMenuItems);

		addLocateIn2DViewMenu(contextualMenuItems);

		addLocateIn360viewMenu(appState, panel3D, mousePositionOnClick, contextualMenuItems);

		addToogleCloudMenu(panel3D, contextualMenuItems);
		
		getContextualMenuItems_RvPanel(activeProject, e, contextualMenuItems);
		
		addLocatorFromPointCloudMenu(e, panel3D, contextualMenuItems);

		addAnimatedObjectsMenu(activeProject, panel3D, contextualMenuItems);

		addInfoScenegraphMenu(appState, panel3D, contextualMenuItems);

		return contextualMenuItems;
	}

	protected void addInfoScenegraphMenu(RvAppState appState, RvPanel3D panel3D,
			List<IRvMenuItem> contextualMenuItems) {
		if (Feature.DebugMode.isAvailable()) {

			Runnable r = () -> appState.displayScenegraphDetails(panel3D);
			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.infoScenegraph"), r);
			contextualMenuItems.add(menuItem);
		}
	}

	protected void addToogleCloudMenu(RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems) {
		// The toggle reads whether any main-campaign cloud is displayed and switches all of them,
		// and only in visiting mode.
		if (RvProjectManager.getCurrent().isVisitingModeAvailable()) {
			Consumer<Boolean>    whatToDoWhenToggled         = b -> panel3D.doDisplayMainCampaignPointClouds(b.booleanValue())   ;
			java.util.function.Supplier<Boolean> howToGetCurrentStatus       = panel3D::isSomeMainCampaignPointCloudsDisplayed       ;
			
			Toggle toggleDisplayOctree = Toggle.createToggle(new RvTranslation("RvActionPanel.ttc.toggleCloudOff"),
					new RvTranslation("RvActionPanel.ttc.toggleCloudOn"), whatToDoWhenToggled, howToGetCurrentStatus);
			contextualMenuItems.add(toggleDisplayOctree);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
	}

	protected void addLocatorFromPointCloudMenu(RvContextMenuEvent e, RvPanel3D panel3D,
			List<IRvMenuItem> contextualMenuItems) {
		if (Feature.DebugMode.isAvailable() || Feature.POCFeatures.isAvailable()) {
			RvTranslation itemText = new RvTranslation("BASE.PLEASE_WAIT");
			String iconPath = "icons/contextmenu/localize.png";
			// Picking is done off-thread; the item title is updated once the locator is known
			
			String[] ptr = new String[1];
			Runnable whenClicked=()->{RvUtilClipboard.setClipboardContents(RvUtil.defaultIfNull(ptr[0],""));}; 
			RvPopupMenu.RvMenuItem menuItem= new RvPopupMenu.RvMenuItem(itemText, iconPath, whenClicked);
			offThreadPicking(panel3D, ptr, menuItem);
			contextualMenuItems.add(menuItem.advanced());
		}
	}

	protected void offThreadPicking(RvPanel3D panel3D, String[] ptr, RvPopupMenu.RvMenuItem menuItem) {
		// Runs on the common pool while the menu shows. It picks under the mouse at that moment
		// and reads the record id as a locator id when the user data is an octree context. It then
		// retitles the entry with the name or the unmatched id; with no record the id is -1.
		CompletableFuture.runAsync(() -> {
			Point mousePos=panel3D.getMousePosition();
			RvPickPointInfo recordHoveredInCommonSystem=panel3D.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			IRvSpatialIndexingRecord spatialIndexingRecord=RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getRecord,null);
			Object userData     = RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getUserData,null)  ;
			final int locatorId = RvUtil.defaultIfNull(spatialIndexingRecord      , IRvSpatialIndexingRecord::getId,           -1);
			RvLocator locatorById =null;
			if(spatialIndexingRecord!=null) {
				if (userData instanceof RvOctreeContext)
				{
					RvOctreeContext context=(RvOctreeContext)userData;
					RvProject project =context.getProject();
					RvSiteStructure siteStructure = project.getSiteStructure();
					if(siteStructure!=null) {
						locatorById = siteStructure.getLocatorById(locatorId);
					}
				}
			}
			if(locatorById==null) {
				menuItem.setTitle("ContextualMenuManager.pickedLocator.none", locatorId);
				ptr[0]=null;
			}else {
				menuItem.setTitle("ContextualMenuManager.pickedLocator", locatorById.name());
				ptr[0]=locatorById.name();
			}
		});
	}

	/**
	 * Menu de localisation dans la vue 360.
	 * @param appState
	 * @param panel3D
	 * @param mousePositionOnClick
	 * @param contextualMenuItems
	 */
	protected void addLocateIn360viewMenu(RvAppState appState, RvPanel3D panel3D, Point mousePositionOnClick,
			List<IRvMenuItem> contextualMenuItems) {
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localize3DInPOV");
		String iconPath = "icons/contextmenu/localize.png";  

		Runnable r = createLocateIn360ViewRunnable(appState, panel3D, mousePositionOnClick);

		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText,iconPath,r);
		contextualMenuItems.add(menuItem);
	}
	
	protected Runnable createLocateIn360ViewRunnable(RvAppState appState, RvPanel3D panel3D, Point mousePositionOnClick) {
		return () -> {
			// The stored click position is preferred, and the live mouse position is used only
			// when none was stored.
			Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel3D.getMousePosition();
			
			RvPickPointInfo recordHoveredInCommonSystem = panel3D.getHoveredPointOfTheCloud(
					mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false,0, true);

			Points.Point3d pointHoveredInCommonSystem = recordHoveredInCommonSystem != null ? 
					recordHoveredInCommonSystem.getPoint() : null;

			if (pointHoveredInCommonSystem == null) return;
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			if(siteStructure==null) return;
			RvProject project = siteStructure.getProject();
			// The hovered point is moved into the active site structure's project, so that the
			// search box and locator belong to the same system.
			Points.Point3d pointHovered=RvProjectManager.getPoint(pointHoveredInCommonSystem,null,project);
			
			//Essayer de trouver une station  > prend la station  
			RvBoundingBox bb=new RvBoundingBox();
			bb.add(pointHovered);
			// A box around the point, enlarged by 0.15, is used only to find the locator that sees
			// it best. Nothing happens when no locator does.
			bb.enhance(0.15d);
			RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), project, bb);
			box.doneCreating_DUM();
			RvLocator bestVisibleLocator=box.getBestVisibleLocator(true,true,false);
			if(bestVisibleLocator!=null) {
				centerViewInStation(appState, bestVisibleLocator, pointHoveredInCommonSystem, appState.panels());
			}
		};
	}

	/**
	 * Affiche le marker 3D sur le plan 2D.
	 * @param contextualMenuItems
	 */
	protected void addLocateIn2DViewMenu(List<IRvMenuItem> contextualMenuItems) {
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localize3DOnLayout");
		String iconPath = "icons/contextmenu/localize.png"; 
		
		Runnable r = getAppState()::locateCamera3DOnKeyPlan;

		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText,iconPath,r);
		contextualMenuItems.add(menuItem);
	}


	protected void addView3DMenu(List<IRvMenuItem> contextualMenuItems) {
		RvPopupMenu.RvMenuTitleItem menuItem= new RvPopupMenu.RvMenuTitleItem(new RvTranslation("MySurvey_Core.ttc.view3D"),"icons/contextmenu/vue3D_on.png");
		contextualMenuItems.add(menuItem);
	}

	/**
	 * Needs planning, extended planning and a loaded module. The add or remove label follows
	 * whether the panel already contributes, and a new-camera entry always follows.
	 */
	private void addAnimatedObjectsMenu(RvProject activeProject, RvPanel3D panel3D,
			List<IRvMenuItem> contextualMenuItems) {
		if(!Feature.PLANNING.isAvailable() || !Feature.MY4D_EXTENDED.isAvailable() || getAppStateMS().getMy4DModule()==null) return;
		RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
		boolean isContributor4D = getAppState().isContributor4D(panel3D);
		RvTranslation itemText = !isContributor4D ? new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes") :
			new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");
		Runnable r = !isContributor4D ? () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule.getMy4DPlanning(), panel3D)
			: () -> RvMy4DAnimatedObjectHelper.removeAnimatedObject(my4dModule.getMy4DPlanning(), panel3D);
		RvPopupMenu.RvMenuItem menuitem	= RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
		contextualMenuItems.add(menuitem);
		RvTranslation itemText1 =new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
		Runnable r1 = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);	
		RvPopupMenu.RvMenuItem menuitem1 = RvContextualMenuManager.createPopuMenuItem(itemText1,"",true,false,r1);
		contextualMenuItems.add(menuitem1);
	}

	protected void addCreateNewCameraMenu(RvProject activeProject, RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems,
			RvMy4DModule my4dModule) {
		RvTranslation itemText =new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
		Runnable r = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);	
		RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
		contextualMenuItems.add(menuitem);
	}

	/**
	 * Adds an add or remove entry for any planning element, depending on whether it already
	 * contributes. Without a planning nothing is added.
	 */
	protected void addOrRemoveAnimatedObjectMenu(@NotNull IRvElement4D animatedObject,
			List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
		RvMy4DPlanning myPlanning4D = my4dModule!= null?my4dModule.getMy4DPlanning():null;
		if(myPlanning4D==null) return;
		RvTranslation itemText ;
		Runnable r ;
		if (getAppState().isContributor4D(animatedObject))
		{
			itemText = new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");
			r = () -> RvMy4DAnimatedObjectHelper.removeAnimatedObject(myPlanning4D, animatedObject);
		} else {
			itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes");
			r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(myPlanning4D, animatedObject);	
		}
		RvPopupMenu.RvMenuItem menuitem=RvContextualMenuManager.createPopuMenuItem(itemText,"",true,false,r);
		contextualMenuItems.add(menuitem);
	}
	private void toggleModeClipping(List<IRvMenuItem> subMenuItems) {
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		// Toggled true means UNION and false means INTERSECTION, and the current value is read
		// back as "is UNION". The labels name both modes either way.
		Consumer<Boolean> toggleAction =newMode->
			manClipping.setIntersectionMode(Boolean.TRUE.equals(newMode)?
					IRvRegion.IntersectMode.UNION:IRvRegion.IntersectMode.INTERSECTION);
		java.util.function.Supplier<Boolean> currentValue = ()-> manClipping.getIntersectionMode() == IRvRegion.IntersectMode.UNION;
		Toggle toggleIntersectMode = Toggle.createToggle(
				new RvNonTranslation(RvTranslation.getString("ContextualMenuManager.pocMode")+IRvRegion.IntersectMode.UNION+Translation.getString("ContextualMenuManager.passerA")+IRvRegion.IntersectMode.INTERSECTION),
				new RvNonTranslation(RvTranslation.getString("ContextualMenuManager.pocMode")+IRvRegion.IntersectMode.INTERSECTION+Translation.getString("ContextualMenuManager.passerA")+IRvRegion.IntersectMode.UNION),
				toggleAction,
				currentValue
				);
		subMenuItems.add(toggleIntersectMode.setCheckType(Toggle.Types.NONE));
	}

	private	void createVirtualHere(Matrices.Mat4d matFrustumToCommon, List<IRvMenuItem> contextualMenuItems, RvSnapshotItem snapshotItem) {
		RvTranslation tr = new RvTranslation("ContextualMenuManager.createPOIHere");
		Runnable r = createSnapshotRunnable(matFrustumToCommon, snapshotItem);
		contextualMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png",r));
	}

	/**
	 * Only one import dialog lives at a time: if the core's dialog is visible the click does
	 * nothing, otherwise a new one replaces the stored one.
	 */
	protected Runnable createSnapshotRunnable(Matrices.Mat4d matFrustumToCommon, RvSnapshotItem snapshotItem) {
		return () -> {
			if (getAppState() == null) return;
			MySurvey_Core core = getCore();
			if (core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) return;		
			core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, snapshotItem);
		};
	}
	
	private void createVirtualHere(Matrices.Mat4d matFrustumToCommon,List<IRvMenuItem> subMenuItems, String sNamePreferred, LocSourceType type) {
		
		RvTranslation tr = new RvTranslation("ContextualMenuManager.createVirtualStationHere");
		Runnable r = createPOIRunnable(matFrustumToCommon, sNamePreferred, type);
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png",r));
	}

	protected Runnable createPOIRunnable(Matrices.Mat4d matFrustumToCommon, String sNamePreferred, LocSourceType type) {
		return () -> {
			if (getAppState() == null) return;
			MySurvey_Core core = getAppStateMS().getCore();
			if (core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) return;		
			core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, type, sNamePreferred);
		};
	}


	/**
	 * Remembers the last chosen batch file across menus and instances, so the next chooser opens
	 * from it.
	 */
	static public File s_fileVirtualBatch = null;
	private void batchVirtual(List<IRvMenuItem> subMenuItems, @Nullable RvSiteStructure siteStructure) {
		RvTranslation tr = new RvTranslation("RvDemoCampaign.batchVirtual");
		
		Runnable r = createBatchVirtualRunnable(siteStructure);
		
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png",r));
	}

	protected Runnable createBatchVirtualRunnable(RvSiteStructure siteStructure) {
		// Cancelling the file chooser or the pattern dialog stops the batch. The configured user
		// name is passed as the creator of the stations.
		return () -> {
			List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
			FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt");
			filters.add(extensionFilter);
			IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_ONE, s_fileVirtualBatch, filters);
			if (!result.isValid()) return;
			s_fileVirtualBatch = result.getFile();
			String sCreator = getCore().get_MySurvey_Configuration().get_USER_NAME();
			if(!DemoPatternDialog.showModal(getAppState().getApplicationFrame(),
					RvDemoManager.OctreeProjectionType.VIRTUAL, false)) return;
			RvDemoManager.getInstance().batchVirtualStations(s_fileVirtualBatch, sCreator, siteStructure);
		};
	}

	private void createHalfSpace(RvPanel3D panel3D, List<IRvMenuItem> subMenuItems, IRvProject project) {
		
		RvPopupMenu.RvMenuItem halfSpaceMenuItem = halfSpaceMenuEntry(panel3D, project);
		subMenuItems.add(halfSpaceMenuItem);
	}


	private void resetClipping(List<IRvMenuItem> subMenuItems) {
		RvTranslation tr = new RvTranslation("ContextualMenuManager.resetClipping");
		Runnable r = () ->	RvOctreeContext.getDefaultClippingMan().removeAll();
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png",r));
	}

	// Ajout du menu contextuel
	private void addEntryClone(List<IRvMenuItem> subMenuItems) {
		final RvTranslation tr = new RvTranslation("ContextualMenuManager.CloneOctree");
		final Runnable r = createEntryCloneRunnable();
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
	}

	protected Runnable createEntryCloneRunnable() {
		// Attaches a clone to the active project's main campaign octree.
		return () -> {
			final RvProject proj = RvSelectionManager.getActiveProject();
			final RvPointCloudOctree octSrc = proj.getMainCampaignOctree();
			RvOctreeSerializer.createOctreeAttachment(octSrc, null);
		};
	}

	protected void fileDialogTest(List<IRvMenuItem> subMenuItems) {
		final RvTranslation tr = new RvNonTranslation("File Dialog test");
		// The txt filter is appended to the list returned for group import filters, so that list
		// must be modifiable.
		final List<FileChooser.ExtensionFilter> filters = FileFormatStyle.GROUP.getImportFiltersFX(true, true);
		filters.add(new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt"));
		final Runnable r = createFileDialogTestRunnable(filters);
		final IRvMenuItem dialogEntry = new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png", r);
		subMenuItems.add(dialogEntry);
	}

	protected Runnable createFileDialogTestRunnable(List<FileChooser.ExtensionFilter> filters) {
		return () -> {
			final IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_MULTIPLE, new File("C:\\"), filters);
			if (result.isValid()) {
				final Path pathOut = result.getFile().toPath();
				Rvlog.logger.debug("Selected file: {}", pathOut);
			}
		};
	}

	protected void compareDBs(List<IRvMenuItem> subMenuItems) {
		final RvTranslation tr = new RvNonTranslation("Compare two DBs");
		final Runnable r = createCompareDBsRunnable();
		final IRvMenuItem dialogEntry = new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png", r);
		subMenuItems.add(dialogEntry);
	}

	protected Runnable createCompareDBsRunnable() {
		// Compares the best depth buffers of the locators in the first two 360 panels. It does
		// nothing with fewer than two panels and logs any failure.
		return () -> {
			try {
				final List<RvPanel> vPanels = getAppState().getPanelsForType(RvAppState.FrameType.POV);
				if (vPanels.size() < 2) {
					return;
				}
				final RvPanelPointOfView p1 = (RvPanelPointOfView) vPanels.get(0);
				final RvPanelPointOfView p2 = (RvPanelPointOfView) vPanels.get(1);
				final RvLocator loc1 = p1.locator();
				final RvLocator loc2 = p2.locator();
				Rvlog.logger.debug(() -> String.format("Comparing depths of locator %s with %s...", loc1.name(), loc2.name()));
				RvUtilDepthBufferPano.compareDepths(loc1.getPack().getBestDepthBufferNow(false), loc2.getPack().getBestDepthBufferNow(false));
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
		};
	}

	/// <editor-fold desc="Detection Tools">
	private void createMenuDetect(final @Nullable RvProject activeProject, final RvPanel panel, final @NotNull RvContextMenuEvent e,
			final @NotNull List<IRvMenuItem> contextualMenuItems) {

		// Detection needs an active project and is not offered in touch-screen mode.
		final boolean activeProjectExists = activeProject != null;

		if (!activeProjectExists) {
			return;
		}

		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return;
		}

		final boolean bWithPOC = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();

		final RvCanvas3D canvas = panel.canvas();
		final RvPov pov1 = canvas.getPointOfView();
		final RvLocator locator = pov1 != null ? pov1.usedLocator() : null;

		final RvPopupMenu.RvMenuItemGroup groupDetect = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png");
		// In 360 frames the click yields a point on the locator's cloud. Elsewhere it is null, and
		// detection falls back to the mouse position in the event.
		final Points.Point3d pInLocatorSystem = getClickedPosition(activeProject, panel, e, locator);
		final List<IRvMenuItem> detectionMenuItems = getDetectionMenuItems(activeProject, pInLocatorSystem, e, locator, bWithPOC, panel.canvas());
		if (!RvUtil.isNullOrEmpty(detectionMenuItems)) {
			groupDetect.add(detectionMenuItems);
		}
		if (!groupDetect.isEmpty()) {
			contextualMenuItems.add(groupDetect);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}

		final RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
		// When a tube is selected, an extend-to-point entry is added for the click position.
		if (selectedItem instanceof RvGenericTubeItem) {
			final Point mousePositionOnClick = e.mousePos();
			addEntryPipeExtendOnGivenPoint(selectedItem, e.component(), mousePositionOnClick, contextualMenuItems);
		}
	}

	private Points.Point3d getClickedPosition(final @Nullable IRvProject activeProject, final @NotNull RvPanel panel,
			final @NotNull RvContextMenuEvent e, final @Nullable RvLocator locator) {
		// Only 360 frames with a locator give a point. The click direction is projected on the
		// locator's cloud at the quality the application currently requests.
		if (panel.frameType() == RvAppState.FrameType.POV && locator != null) {
			final Point mousePositionOnClick = e.mousePos();
			final Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel.getMousePosition();
			final Vectors.Vector3d clickedDirectionInLocatorSystem = panel.canvas().getClickedDirection(mousePos.x, mousePos.y, activeProject);
			return RvUtilPicking.getLocatorPickedPointCloudCoordinates(locator, clickedDirectionInLocatorSystem, getAppState().getCurrentRequestedPointQuality());
		}
		return null;
	}
	/// </editor-fold>

	/// <editor-fold desc="Clipping">
	private void createMenuClipping(final RvProject activeProject, final RvPanel panel, final Point mousePositionOnClick,
			final List<IRvMenuItem> contextualMenuItems) {
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return;
		}

		// Clipping needs POC features, debug mode, or a debug or development build, plus a project
		// with a data environment and a main octree with a valid bounding box.
		final boolean anyAvailable = Feature.anyAvailable(Feature.POCFeatures, Feature.DebugMode) || RvDebug.isDebugOrDev();
		final boolean activeProjectExists = activeProject != null && anyAvailable;

		if (activeProjectExists) {
			final RvDE relatedDE = activeProject.getDE();
			if (relatedDE == null) {
				return;
			}

			final RvPointCloudOctree octree1 = activeProject.getMainCampaignOctree();
			if (octree1 == null) {
				return;
			}

			final RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);

			if (!RvBoundingBox.isValid(octreeBB)) {
				return;
			}

			final List<IRvMenuItem> subMenuItems = new ArrayList<>();

			toggleModeClipping(subMenuItems);

			// pick point with common coordinates
			final Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel.getMousePosition();
			final RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
					RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			final Points.Point3d pointHoveredInCommonSystem = recordHoveredInCommonSystem != null ? recordHoveredInCommonSystem.getPoint() : null;
			// Horizontal and planar clipping need a cloud point under the cursor, and both use a
			// half thickness of 0.2 around it.
			if (pointHoveredInCommonSystem != null) {
				final Points.Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);

				final double clippingHalfThickness = 0.2;
				Runnable r = () -> runHorizClipping(activeProject, octreeBB, pivotInDataSys, clippingHalfThickness);
				final RvTranslation trText = new RvTranslation("Clipping horizontal");

				subMenuItems.add(new RvPopupMenu.RvMenuItem(trText, "icons/toolbar/POC.png", r));

				r = () -> runPlanarClipping(activeProject, octreeBB, pivotInDataSys, clippingHalfThickness);
				subMenuItems.add(new RvPopupMenu.RvMenuItem(new RvTranslation("Clipping plan"), "icons/toolbar/POC.png", r));
			}

			subMenuItems.add(new RvPopupMenu.Separator());

			final RvPanel panel1 = panel;
			if (panel1 instanceof RvPanel3D panel3D) {
				final RvPanel3D d = (RvPanel3D) panel1;
				createHalfSpace(panel3D, subMenuItems, RvProjectManager.getCurrent().getMainProject());
			}

			createMenuSegmentation(activeProject, panel, mousePositionOnClick, subMenuItems);

			subMenuItems.add(new RvPopupMenu.Separator());

			resetClipping(subMenuItems);
			if (RvUtil.isNullOrEmpty(subMenuItems)) {
				return;
			}
			final RvPopupMenu.RvMenuItemGroup pocMenuGroup = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.segmentation-clipping"), "icons/toolbar/POC.png");
			pocMenuGroup.add(subMenuItems);
			contextualMenuItems.add(pocMenuGroup);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
	}

	private void runPlanarClipping(final RvProject activeProject, final RvBoundingBox octreeBB, final Points.Point3d pivotInDataSys, final double clippingHalfThickness) {
		// The local normal is estimated at the pivot within the seed search radius, on the main
		// acquisition's spatial index.
		final RvPointCloudNormalCalculator calculatorInDataSys = RvPointCloudNormalCalculator.getLocalNormal(pivotInDataSys, RvAlgoSettings.seedNormalSearchRadius,
				activeProject.getSpatialIndexingHelper(activeProject.getMainAcquisitionKey()), true);
		if (calculatorInDataSys != null && calculatorInDataSys.normal != null) {
			final RvCartesianSystem cartesian = new RvCartesianSystem();
			cartesian.setOrigin(pivotInDataSys);
			cartesian.setVerticalAxis(calculatorInDataSys.normal, false);

			// Find its 2D box
			final RvBoundingBox2D bb2d = new RvBoundingBox2D();
			// The 8 corners of the octree box are projected into the plane's local X and Y, so the
			// clipping slab covers the whole cloud within ±0.2 of the plane.
			for (int i = 0; i < 8; i++) {
				final Points.Point3d corner = octreeBB.corner(i, false);
				bb2d.add(cartesian.getLocalX(corner), cartesian.getLocalY(corner));
			}

			final RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject, bb2d.min().x, bb2d.min().y, -clippingHalfThickness, bb2d.max().x, bb2d.max().y, clippingHalfThickness,
					"Clip Plan", 0.5f, true, true, false, false, false);

			final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
			if (manClipping != null) {
				manClipping.add(box, activeProject, RvClippingManager.ClippingState.EXCLUDE, 0.0f);
			}
			return;
		}
		final String msg = "Clipping plan";
		JOptionPane.showMessageDialog(getCore().getFrame(), msg, "Aucun plan trouvé à cet endroit !", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Builds a horizontal slab through the pivot's height that spans the octree's x and z range,
	 * enlarged by 0.1. Example: x from 0 to 10 gives half-width 5.1 centred at 5.
	 */
	private void runHorizClipping(final RvProject activeProject, final RvBoundingBox octreeBB, final Points.Point3d pivotInDataSys, final double clippingHalfThickness) {
		final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();

		final double inflate = 0.1d;
		final Points.Point3f min = octreeBB.minF();
		final Points.Point3f max = octreeBB.maxF();
		final float xmin = (float) (min.x - inflate);
		final float zmin = (float) (min.z - inflate);
		final float xmax = (float) (max.x + inflate);
		final float zmax = (float) (max.z + inflate);
		final float hdU = (xmax - xmin) / 2.0f;
		final float hdV = (zmax - zmin) / 2.0f;
		final float cx = (xmin + xmax) / 2.0f;
		final float cz = (zmin + zmax) / 2.0f;
		final float cy = (float) pivotInDataSys.y;
		final RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(new Points.Point3d(cx, cy, cz));
		cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);

		final RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject, hdU, hdV, clippingHalfThickness, "Clip Horizontal", 0.5f, true, true, false, false, false);

		if (manClipping != null) {
			manClipping.add(box, activeProject, RvClippingManager.ClippingState.EXCLUDE, 0.0f);
		}
	}

	private void createMenuSegmentation(final RvProject activeProject, final RvPanel panel, final Point mousePositionOnClick, final List<IRvMenuItem> contextualMenuItems) {
		if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
			return;
		}

		final boolean activeProjectExists = activeProject != null;

		if (activeProjectExists) {
			final RvDE relatedDE = activeProject.getDE();
			if (relatedDE == null) {
				return;
			}

			final RvPointCloudOctree octree1 = activeProject.getMainCampaignOctree();
			if (octree1 == null) {
				return;
			}

			final RvBoundingBox octreeBB = octree1.getOctreeBoundingBox(true);

			if (!RvBoundingBox.isValid(octreeBB)) {
				return;
			}

			// pick point with common coordinates
			final Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel.getMousePosition();
			final RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
					RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			final Points.Point3d pointHoveredInCommonSystem = recordHoveredInCommonSystem != null ? recordHoveredInCommonSystem.getPoint() : null;
			if (pointHoveredInCommonSystem == null) {
				return;
			}
			final Points.Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);

			final RvTranslation trText = new RvTranslation("Segmenter le nuage");
			Runnable r = () -> runSegmentation(activeProject, relatedDE, pivotInDataSys);

			contextualMenuItems.add(new RvPopupMenu.RvMenuItem(trText, "icons/toolbar/POC.png", r));
		}
	}

	private void runSegmentation(final RvProject activeProject, final RvDE relatedDE, final Points.Point3d pivotInDataSys) {
		// Searches within a sphere of radius 50, half of 100, around the pivot, with voxels of
		// 0.05. A valid resulting box becomes a selected segmentation item named "Segmentation" in
		// the active group.
		final double voxelSize = 0.05;
		final double searchVolumeSize = 100d;

		// create a sphere
		final RvSphereItem insideThat = new RvSphereItem(null, activeProject);
		insideThat.setCenter(pivotInDataSys, activeProject, false);
		insideThat.setRadius(0.5 * searchVolumeSize, false);
		insideThat.doneCreating_DUM();
		final IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		final RvGenericBoxItem box = RvSegmentationItem.getPointCloudFormBoundingBox(voxelSize, insideThat, pivotInDataSys, csDest);
		boolean bOk = false;
		if (box != null && box.isValid()) {
			final RvSegmentationItem newItem = RvClippingItem.createFromAndAddToDE(box, RvSegmentationItem.class, "Segmentation", relatedDE.getActiveGroup(true));
			RvSelectionManager.getCurrent().selectElement(newItem);
			bOk = true;
		}
		if (bOk) {
			final String msg = "Segmentation";
			JOptionPane.showMessageDialog(getCore().getFrame(), msg, "Opération terminée avec succès.", JOptionPane.INFORMATION_MESSAGE);
		} else {
			final String msg = "Segmentation";
			JOptionPane.showMessageDialog(getCore().getFrame(), msg, "Aucune segmentation trouvée à cet endroit !", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	/// </editor-fold>

	/**
	 *
	 * @return A sub-menu with several actions for cylinder, plane or rectangle detection (to be inserted at the main menu)
	 */
	private List<IRvMenuItem> getDetectionMenuItems(RvProject activeProject, Points.Point3d possiblePinLocatorSystem, @Nullable RvContextMenuEvent e, RvLocator possibleLocator, boolean bWithPocs, RvCanvas3D canvas)
	{
		// Gives null when there is neither a pin point nor a mouse position. When a pin is given
		// it wins and the mouse position is dropped.
		Point possibleMousePositionOnClick = (e != null) ? e.mousePos() : null;
		if (possiblePinLocatorSystem == null && possibleMousePositionOnClick == null)
			return null;
		// Simple entries appear with POC or auto-detection. Textured and snake/rail entries appear
		// only with POC and are marked advanced.
		boolean bWithSimple = bWithPocs || Feature.AutoDetection.isAvailable();

		Points.Point3d pPinLocatorSystem = possiblePinLocatorSystem; // if not null, we seek the detection plane/rectangle at given center
		Point mousePositionOnClick = pPinLocatorSystem == null ? possibleMousePositionOnClick : null; // if not null, we must find the cloud point at mouse pos

		List<IRvMenuItem> subMenuItems = new ArrayList<>();
		if (bWithSimple)
		{ // detection bague1P
			subMenuItems.add(detectionMenuItem(1,
					new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().updateDEOnTheFly(true).verbose(true).selectResult(true),
					"ContextualMenuManager.detecterDiam", "icons/toolbar/bague1P.png",
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
			// detection cylindre 1 segment
			subMenuItems.add(detectionMenuItem(1,
					new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToStretch(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
					"ContextualMenuManager.detecterCyl", "icons/toolbar/cylindre1P.png",
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		}
		if (Feature.Piping.isAvailable())
		{
			subMenuItems.add(detectionMenuItem(1,
					new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToPropagate(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
					"ContextualMenuManager.pipingDetect", "icons/contextmenu/piping_detect.png",
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		}

		// separator :
		if (!RvUtil.isNullOrEmpty(subMenuItems))
			subMenuItems.add(new RvPopupMenu.Separator());

		// texture/POC detection menu
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2,
					"withHoles,updateOnTheFly,createTextures,verbose,showin3d,select", "ContextualMenuManager.detectPlaneWithHolesTextured",
					"icons/toolbar/POC.png", pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced());
		// non texture detection menu
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2,
					"withHoles,updateOnTheFly,verbose,showin3d,select", "ContextualMenuManager.detectPlaneWithHoles", null,
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2,
					"updateOnTheFly,verbose,showin3d,createTextures,select", "ContextualMenuManager.detectPlaneTextured",
					"icons/toolbar/POC.png", pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced());
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2,
					"updateOnTheFly,verbose,showin3d,select", "ContextualMenuManager.detectPlane", null,
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2,
					"rectangular,updateOnTheFly,verbose,showin3d,createTextures,select", "ContextualMenuManager.detectRectangleTextured",
					"icons/toolbar/POC.png", pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced());
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2,
					"rectangular,updateOnTheFly,verbose,showin3d,select", "ContextualMenuManager.detectRectangle", null,
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(3, null, "ContextualMenuManager.detectSphere", null,
					pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject));

		if (bWithPocs)
		{
			RvTranslation itemText = new RvTranslation("POC_DETECT_SNAKE");
			Runnable r = () -> {
				if (activeProject == null)
					return;
				RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
				if (octree == null)
					return;
				Points.Point3d eye = canvas != null ? canvas.getCameraCoordinates(activeProject) : null;
				if (eye == null)
					return;
				// A pin point is first moved from the locator's project into the active project.
				// Otherwise the cloud is picked under the stored mouse position and converted to
				// data coordinates. Without a pivot nothing runs.
				Points.Point3d pivot = null;
				if (pPinLocatorSystem != null && possibleLocator != null)
				{ // location at pin
					pivot = RvProjectManager.getPoint(pPinLocatorSystem, possibleLocator.getProject(), activeProject);
				}
				else
				{
					RvPickPointInfo rec = canvas.panel().getHoveredPointOfTheCloud(mousePositionOnClick.x, mousePositionOnClick.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
					pivot = rec != null ? rec.getPoint() : null;
					if (pivot != null)
						pivot = IRvProject.common2Data(pivot, activeProject);
				}
				if (pivot == null)
					return;

				RvAlgoFerraillage.POC_DETECT_SNAKE(pivot, activeProject, RvAppState.getCurrent().mainProgressBar());
			};
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "", r);
			subMenuItems.add(menuitem.advanced());


			itemText = new RvTranslation("POC_DETECT_RAIL");
			r = () -> {
				if (activeProject == null)
					return;
				RvDEItemGroup activeGroup = activeProject.getDE().getActiveGroup(true);
				// The rail seed may stay null when neither a pin nor a pickable point is
				// available; it is passed on as it is.
				Points.Point3d seed = pPinLocatorSystem;
				if (seed == null && mousePositionOnClick != null && canvas != null && canvas.panel() != null)
				{
					RvPickPointInfo rec = canvas.panel().getHoveredPointOfTheCloud(mousePositionOnClick.x, mousePositionOnClick.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
					seed = rec != null ? rec.getPoint() : null;
					if (seed != null)
						seed = IRvProject.common2Data(seed, activeGroup.getRelatedProject());
				}

				RvAlgoRail.POC_DETECT_RAIL(seed, activeGroup,  RvAppState.getCurrent().mainProgressBar());
			};
			menuitem = new RvPopupMenu.RvMenuItem(itemText, "", r);
			subMenuItems.add(menuitem.advanced());

			int iSize = 16;
			new RvRailRailSelector(subMenuItems, iSize);

		}

		if (!RvUtil.isNullOrEmpty(subMenuItems))
			subMenuItems.add(new RvPopupMenu.Separator());
		return subMenuItems;
	}

	/**
	 * Detection menu item for cylinder, plane or rectangle detection
	 */
	private @NotNull RvPopupMenu.RvMenuItem detectionMenuItem(int detectionType, Object detectionParams, String itemTextID, String iconPath, Points.Point3d pInRefProject, Point mousePosition, RvLocator locator, RvCanvas3D canvas, RvProject refProject)
	{
		// default values
		String actionDisplayName = "";
		String resultName = "";
		// custom values if known
		if (detectionType == 2)
		{
			actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetectPlane");
			resultName = "PLANE";
		}
		else if (detectionType == 1)
		{
			actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetect");
			switch (itemTextID)
			{
				case "ContextualMenuManager.pipingDetect":
					resultName = RvDEItem.getTranslatedNameForID(3424);
					break;
				case "ContextualMenuManager.detecterDiam":
					resultName = RvDEItem.getTranslatedNameForID(3430);
					break;
				case "ContextualMenuManager.detecterCyl":
					resultName = RvDEItem.getTranslatedNameForID(3430);
					break;
				default:
					resultName = RvDEItem.getTranslatedNameForID(3424);
					break;
			}
		}
		else if (detectionType == 3)
		{
			actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetect");
			resultName = RvDEItem.getTranslatedNameForID(3408);
		}
		final String actionDisplayNameFinal = actionDisplayName;
		final String resultNameFinal = resultName;
		// The target group is the active group when the menu is built, and results go under its
		// node.
		RvDEItemGroup thisGroup = refProject.getDE().getActiveGroup(true);
		// the action to execute :
		Runnable r = () -> {
			Path rootResultPath = Paths.get(refProject.getDEDirectory(), "detections");

			RvProgressBar progressBar = RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null;

			if (!RvDetectionFactory.isJobWaitingOrRunning())
			{
				RvDetectionTask.launchDetectionAction(
						detectionType,
						resultNameFinal, // the name of the DE item to create
						canvas,
						pInRefProject,
						refProject,
						RvProjectManager.getAllLoadedSpatialIndexingHelpers(),
						detectionParams, // parameter object or comma-separated options
						mousePosition,
						locator,
						thisGroup.getGroupStructureNode(),
						rootResultPath, // the name of the directory to create on hard disk to store the results
						progressBar, // the progress bar to update when the task will be executed
						actionDisplayNameFinal, // the name to display on the progress bar when the task will be executed
						0.0,
						100.0,
						null);
			} else
			{
				RvAppState.getCurrent().showCannotLaunchDetectionDialog();
			}
		};
		// the icon to display :
		if (iconPath == null)
			iconPath = "icons/contextmenu/poc.png";

		// Build the menu item :
		return new RvPopupMenu.RvMenuItem(new RvTranslation(itemTextID), iconPath, r);
	}

	/**
	 * Each group in the tree with valid point-like items becomes a seed group, and with none the
	 * entry is null. At click time each seed group gets a new child result group in its own
	 * colour. Then one job is made per seed, named after it and centred on it, and a single task
	 * runs all the jobs.
	 */
	private RvPopupMenu.RvMenuItem multiPipeDetectionMenuItem(RvTranslation itemText, String iconPath,
												  @NotNull RvDEItemGroup groupWithSeeds,
												  @NotNull String resultGroupName, RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters param)
	{

		RvProject activeProject = groupWithSeeds.getRelatedProject();
		List<RvDEItemGroup> seedGroups = new ArrayList<>();
		RvMutable.Int nbSeeds = new RvMutable.Int();
		groupWithSeeds.forAllGroupsRecursiveIncludingMe((group) -> {
			RvMutable.Int nbSeedsThisGroup = new RvMutable.Int();
			group.forAllItems((item) -> {
				if (item.isPointLike() && item.isValid())
				{
					nbSeedsThisGroup.increment();
				}
			});
			if (nbSeedsThisGroup.get() > 0)
			{
				seedGroups.add(group);
				nbSeeds.add(nbSeedsThisGroup.get());
			}
		});
		if (RvUtil.isNullOrEmpty(seedGroups))
			return null;

		// the action to execute :
		Runnable r = () -> {
			Path rootResultPath = Paths.get(activeProject.getDEDirectory(), "detections");

			final String actionDisplayNameFinal = RvTranslation.getString("RvTasks.ttc.multiPipeDetection");
			RvProgressBar progressBar = RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null;

			List<RvDetectionFactory.RvDetectionJob> jobsToPerform = new ArrayList<>();
			for (RvDEItemGroup group : seedGroups)
			{
				RvGroupStructure groupStructure = group.getRelatedGroupStructure();
				RvGroupStructureNode resultGsNode = groupStructure.createGroupStructureNode(resultGroupName, 0, group.id(), group.color());
				group.forAllItems((item) -> {
					if (item.isPointLike() && item.isValid())
					{
						RvDetectionFactory.RvDetectionJob job = RvDetectionFactory.createJob(
								1,
								item.name(), // the name of the DE item to create
								null,
								new Points.Point3d(item.getCenter()),
								item.getRelatedProject(),
								param,
								null,
								null,
								resultGsNode,
								rootResultPath, // the name of the directory to create on hard disk to store the results
								null,
								actionDisplayNameFinal, // the name to display on the progress bar when the task will be executed
								0.0,
								0.0);
						if (job != null)
							jobsToPerform.add(job);
					}
				});
			}
			RvTask task = new RvDetectionTask(jobsToPerform, actionDisplayNameFinal, progressBar, null);
			task.execute();
		};
		// the icon to display :
		if (iconPath == null)
			iconPath = "icons/contextmenu/poc.png";

		// Build the menu item :
		return new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
	}

	private void centerViewInStation(RvAppState appState, RvLocator srcLoc, Points.Point3d pointToBeSeenInCommonSystem, List<RvPanel> panels)
	{
		if (srcLoc == null)
			return;
		// Panels already showing a locator with the same name just turn their camera, from its
		// current eye, toward the point.
		List<Integer> panelsToProcess = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(panels))
		{
			int ctr = 0;
			for (RvPanel panel : panels)
			{
				RvLocator loc = null;
				RvPov pov = panel.canvas().getPointOfView();
				if (pov != null)
				{
					loc = pov.usedLocator();
					if (loc != null && loc.name().equals(srcLoc.name()))
					{
						panelsToProcess.add(ctr);
					}
				}
				ctr++;
			}
		}
		if (!panelsToProcess.isEmpty())
		{
			for (int ind : panelsToProcess)
			{
				RvPanel panel = panels.get(ind);
				Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
				panel.canvas().setLookAt(eye, null,
						pointToBeSeenInCommonSystem, null, true, false);

				appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
			}

			return;
		}

		// When no panel shows that locator, the application is asked to open it in a 360 panel,
		// aimed at the point. The transition is smooth only when the global smooth-transition
		// setting is on.
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("LOCATOR", srcLoc);
		boolean bSmoothMode = true;
		if (!RvAppState.SETTING_WITH_SMOOTH_TRANSITION)
			bSmoothMode = false;
		mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);

		mgr.setConfigurationItem("POINT AT", pointToBeSeenInCommonSystem);
		mgr.setConfigurationItem("POINT AT REF PROJECT", null);
		appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr);
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems_multiDEElements(@NotNull RvContextMenuEvent e)
	{
		// Menus for several selected elements are built by ContextualMenuMultiDEElements.
		return ContextualMenuMultiDEElements.getContextualMenuItems(e, getAppStateMS());
	}
}

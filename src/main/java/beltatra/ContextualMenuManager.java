package beltatra;
import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import event.RvContextMenuEvent;
import io.files.RvImportOperation;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;
import main.MySurvey_Core;

import notifications.IRvNotifProgress;

import preferences.DemoCampaignDialog;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Reflect;
import util.RvDebug;
import util.RvSystemDef;
import util.RvTranslation;
import util.browser.RvTreeBrowser;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.Separator;
import util.logging.Rvlog;
import view.pov.IRvMenuProvider;
import lorranix.RvDemoCampaignStructureNode;
import lorranix.RvDemoRegionStructureNode;
import lorranix.RvRegionStructureNode;
import lorranix.RvStructureNode;

/**
 * Construit tous les menus contextuels qui sont propres à MySurvey. 
 */
public class ContextualMenuManager extends RvContextualMenuManager 
{
	public static final String ICON_LOCK_PNG = "icons/contextmenu/padlock-black.png";
	public static final String ICON_UNLOCK_PNG = "icons/contextmenu/padlock-open-white.png";
	public static final String ICON_MS_PNG = "icons/contextmenu/poc.png"; 
	public static final String ICON_POC_PNG = "icons/toolbar/POC.png";
	public static final String ICON_POV = "icons/contextmenu/view_on.png";
	public static final String ICON_3D = "icons/contextmenu/vue3D_on.png";
	
	@NotNull public MySurveyAppState getAppStateMS() {return (MySurveyAppState) getAppState();}
	public MySurvey_Core getCore() {return getAppStateMS().getCore();}
	public ContextualMenuManager(@NotNull MySurveyAppState appState) {
		super(appState);
		// These callbacks are static and bound to this instance, so campaign and demo-region nodes
		// in the tree ask this manager for their context menu entries.
		RvDemoCampaignStructureNode.setCallBack(this::getContextualMenuEntries_RvDemoCampaignStructureNode);
		RvDemoRegionStructureNode.setCallBack(this::getContextualMenuItems_RegionStructureNode);
	}
	
	
	public List<IRvMenuItem> getContextualMenuEntries_RvDemoCampaignStructureNode(RvContextMenuEvent e)
	{
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		RvTreeBrowser browser = (RvTreeBrowser) e.component();
		int iRow = browser.getSelectedRow();
		// The selected row index is used directly as the campaign index, so row 0 is campaign 0.
		int iCamp = iRow;
		Window window = SwingUtilities.getWindowAncestor(browser);
		getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);
		return contextualMenuItems;
	}
	
	/**
	 * Ajoute les entrées du popup concernant une campagne. Paramètres.
	 */
	private void getDemoCampaignMenuEntries(List<IRvMenuItem> contextualMenuItems, int iCamp, Window window) 
	{
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);
		IRvMenuItem menuItem;
		
		RvTranslation trAdd = new RvTranslation("ContextualMenuManager.addNew", new RvTranslation("ContextualMenuManager.campaign"));
		menuItem = new RvMenuItem(trAdd, "DAC/contextmenu/attach_front.png", () -> hDemoMan.addCampaign(-1, null));
		contextualMenuItems.add(menuItem);
		
		RvTranslation trMain = new RvTranslation("ContextualMenuManager.duplicate", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
		menuItem = new RvMenuItem(trMain, "DAC/contextmenu/attach_front.png", () -> hDemoMan.duplicateCampaign(iCamp));
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
		
		// Delete is offered only when more than one campaign exists and this one is not the active
		// campaign. This keeps at least one campaign and never removes the active one.
		if (hDemoMan.getCampaigns().size() > 1 && camp != hDemoMan.getActiveCampaign()) {
			RvTranslation trDelete = new RvTranslation("ContextualMenuManager.delete", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
			menuItem = new RvMenuItem(trDelete, "DAC/contextmenu/attach_front.png", () -> hDemoMan.removeCampaign(iCamp));
			contextualMenuItems.add(menuItem);
			contextualMenuItems.add(new Separator());
		}
		
		// Setting a campaign active is hidden when it is already the active campaign.
		if (hDemoMan.getActiveCampaignIndex() != iCamp) {
			RvTranslation trActive = new RvTranslation("ContextualMenuManager.setActive", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
			menuItem = new RvMenuItem(trActive, "DAC/contextmenu/attach_front.png", () -> hDemoMan.setActiveCampaign(iCamp, true, true));
			contextualMenuItems.add(menuItem);
		}
		
		RvTranslation trProp = new RvTranslation("ContextualMenuManager.properties", camp.getName());
		menuItem = new RvMenuItem(trProp, "DAC/contextmenu/attach_front.png", () -> showCampProp(window, camp));
		contextualMenuItems.add(menuItem);
		
		contextualMenuItems.add(new Separator());
	}
	/**
	 * Affiche les propriétés de la campagne de démolition en cours d'édition
	 */
	private void showCampProp(Window winParent, RvDemoCampaign camp)
	{
		DemoCampaignDialog dlgDemo = new DemoCampaignDialog(winParent, camp);
		// The modification event is fired only when the dialog is confirmed. Cancelling leaves
		// listeners untouched.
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
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		RvStructureNode node = (RvStructureNode) e.prov();
		RvTreeBrowser browserTree = (RvTreeBrowser) e.component();
		IRvRegion region = ((RvRegionStructureNode)node).getRegion();
		
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		
		int iColumn =  browserTree.getSelectedColumn();
		iColumn = browserTree.convertColumnIndexToModel(iColumn);
		
		// Model column 0 is the project column. It, and any negative index, falls back to the
		// item's own menu, or to an empty list when the region is not an item.
		if (iColumn <= 0) 
		{
			// C'était la colonne "Projet", on renvoie le menu habituel de l'item. 
			
			if (region instanceof RvDEItem) {
				RvDEItem item = (RvDEItem) region;
				// The event is re-targeted to the item so that the item builds its menu as the
				// provider.
				return item.getContextualMenuItems(e.with(item));
			}
			else {
				return contextualMenuItems;
			}
		}
		
		if (node instanceof RvDemoRegionStructureNode) 
		{
			//------------------------------------------------------------------
			// Région sur une des colonnes du DAC. identifier quelle colonne du 
			// tableau a été concernée.
			// Ajouter le menu "contextuel" à la campagne correspondante.
			//------------------------------------------------------------------
			int iCamp = iColumn - 1;
			RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);
			// An unknown campaign index is logged and an empty list is returned.
			if (camp == null) 
				Rvlog.logger.error(Translation.getString("ContextualMenuManager.cannotFindCamapignIndex") + iCamp);
			else {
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
		RvGroupStructureNode gsnode = null;
		IRvMenuProvider provider = e.prov();
		if (provider instanceof RvGroupStructureNode) 
			 gsnode = (RvGroupStructureNode) provider;
		else if (e.prov() instanceof RvDEItemGroup) {
			RvDEItemGroup g = (RvDEItemGroup)provider;
			gsnode = g.getGroupStructureNode();
		}
		// Providers that are neither a group node nor a group with a node get no menu at all, as
		// null rather than an empty list.
		if (gsnode == null) 
			return null;	
		
		MySurveyAppState appState = getAppStateMS();
		
		RvProject project = gsnode.getRelatedProject();
		RvGroupStructure groupStructure = project.getGroupStructure();		
		RvDEItemGroup group = gsnode.getItemGroup();
		// A null item group marks the root. Only site mode gets the project menu there; otherwise
		// null is returned.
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
		// Null means the group sits deeper than one level inside the recycle bin and gets no menu.
		// A non-empty list is the complete recycle bin menu. An empty list means an ordinary group
		// and is reused to collect every following entry.
		if (contextualMenuItems == null || contextualMenuItems.size() > 0)
			return contextualMenuItems;
		
		RvDEItemGroup currentActiveGroup = RvSelectionManager.getActiveGroup(true);
		RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
		IRvMenuItem menuItem;
		RvTranslation itemText = null;
		
		//------------------------------------------------------------
		// Title entry
		//------------------------------------------------------------
		ContextualMenuHelper.addTitleEntry(group, contextualMenuItems);
		
		boolean validAccess = project.isValid();
		boolean restrictedAccess = project.isRestrictedAccess();
		// Invalid or restricted projects show the title followed by a single disabled entry and
		// nothing else.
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
		// Activation is offered only to groups that allow it and are not already the active group.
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
		if ( group.allowsOperation(4) ) 
		{
			itemText = new RvTranslation("ContextualMenuManager.ttc.newGroup");
			
			Runnable r = (() -> {
				String groupPrefix = Translation.getString("DF_TreeGroupView.ttc.0");
				RvDE concernedDE = project != null ? project.getDE() : null;
				if (concernedDE == null)
					return;
				
				// The name is the prefix followed by the last user group id plus one, so a last id
				// of 12 gives the prefix followed by 13. This matches createChildGroup.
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

		RvGroupStructureNode parentNode = gsnode.parent();
		String path = parentNode.pathRelativeToOperationalRoot();
		String path2 = parentNode.pathRelativeTo(parentNode.parent());
		// Folding the parent is offered only when the parent's path from the operational root
		// differs from its path relative to its own parent.
		if ( !path.equals(path2) && browser != null && parentNode != null) {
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
		
		// Batch entries are added only in editor mode.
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
			// Transient groups are copied from their file data; all other groups go through the
			// regular database copy.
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
		// When locking is impossible or the group holds locked elements, the entry stays visible
		// but disabled, with a no-op action.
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
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		// The recycle bin is looked up in the active project's data, not in the group's project.
		RvDEItemGroup recycleBin = RvSelectionManager.getActiveProject().getDE().getExistingItemGroup(RvSystemDef.SystemGroup.RecycleBin);
		if (recycleBin != null)
		{
			if (group == recycleBin)
			{
				// A bin with children or items offers emptying it and restoring everything. An
				// empty bin offers deleting the bin group itself.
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
		
		// With a last id of 7 and prefix "G", the new child is named "G8" and placed under this
		// group.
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
		// contains with true also accepts groups inside these system groups, so a single transient
		// group under them can be reloaded.
		if ( !RvSystemDef.SystemGroup.AutoloadFiles.contains(group, true) && !RvSystemDef.SystemGroup.Subscriptions.contains(group, true))
			return;
		
		RvTransientData data = group.relatedTransientData();		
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
		// Reload-all applies only to the system groups themselves, and only when they have
		// children.
		if ( ( !RvSystemDef.SystemGroup.AutoloadFiles.is(group) && !RvSystemDef.SystemGroup.Subscriptions.is(group) ) || !group.hasChildren())
			return;		
		
		IRvMenuItem menuItem;
		
		RvTranslation translation = new RvTranslation("ContextualMenuManager.ttc.reloadTransients");
		Runnable methodToCall = ( () -> 
		{
			List<RvTransientData> transientDataList = new ArrayList<RvTransientData>();
			// Collects the transient data of each child visited, then reloads them in one call.
			group.forAllChildren( (child) -> {transientDataList.add(child.relatedTransientData());} );
			// The progress notification is created at click time, not when the menu is built.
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
		// Copies are placed in the parent group, so they require a parent whose item group allows
		// operation 4. System, default, and transient groups are never copied.
		if (group.isSystemGroup() || group == current_root_group_MY_OBJECTS || RvDE.isTransient(group) ||
				parentNode == null || parentNode.getItemGroup() == null || !parentNode.getItemGroup().allowsOperation(4) )
			return;
			 		
	
		IRvMenuItem menuItem;
		final RvGroupStructureNode destgsnode = parentNode;
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copygroup");
		
		Runnable r = (() -> {
			boolean recursive = true;
			// A full recursive copy: a group named "Walls" becomes "Walls (copy)".
			appState.copyGroup(gsnode, destgsnode, recursive, group.name() + " (copy)", false, null);
		});

		menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r).advanced();
		items.add(menuItem);  			
		
		itemText = new RvTranslation("ContextualMenuManager.ttc.replicatestructure");
		r = (() -> {
			boolean recursive = false;
			// Non-recursive, with the extra flag set, under the " (struct)" suffix, so "Walls"
			// becomes "Walls (struct)".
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
		if (group.relatedTransientData() == null)
			return;
		
		RvTransientData data = group.relatedTransientData();

		// Read-only transient data is never offered for copy.
		if (data.bReadOnly)
			return;
		// The entry appears only on the root group of the transient data, not on its subgroups.
		if (data.rootGroupId != (int)group.id())
			return;

		
		//----------------------------------------------------------
		// Vérifier que le stockage dans la base utilisateur est permis
		//----------------------------------------------------------
		if (RvImportOperation.allowStorageInUserDB(data.getPathFull().toFile()) == false)
			return;	
		
		RvGroupStructureNode transientRootGroup = groupStructure.getGroupNodeById(data.rootGroupId);
		IRvMenuItem menuItem;
		
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
		Runnable r = (() -> {
			// The transient root group is copied into the default group of its own project's data.
			appState.putTransientGroupInUserDatabase(transientRootGroup, transientRootGroup.getRelatedProject().getDE().getDefaultGroup()); 
		});
		
		menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r).advanced();			
		items.add(menuItem); 					
	}
	
}

/*
 * Wraps one structure element item together with its owning structure so the pair can sit as a
 * leaf row in a tree table, answer attribute and metadata queries, supply a right-click menu and
 * react to task events. Attribute, metadata and invoke calls are forwarded to the item, with null
 * or an empty string returned when the item or its metadata set is absent. The context menu first
 * tries a manager found by reflection on the structure's app state, and otherwise builds its own
 * entries for the item, its coupled element, the work folder, re-detection and workflow status.
 * The task listener callbacks keep only events whose task carries this exact item as "OBJECT",
 * then tell the structure that the item changed.
 */
package orys.view.platines;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.List;

import orys.object.RvElementGCItem;
import orys.orga.RvDUS;

import pov.BestVisibleLocatorHelper;

import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tasks.RvTask;
import tasks.RvTaskEvent;
import tasks.RvTaskListener;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;
import view.threed.RvPanel3D;

/**
 * This is a simple wrapper encapsulating the actual structure element item with a structure.
 * 
 */
@Reflect
public class RvElementGCStructureNode implements
		RvTaskListener, IRvMenuProvider,
		IRvTableDisplayable, IRvFilterable, IRvTreeTableComponent
{
	/**
	 * Empty marker returned in place of a null attribute result or of missing string metadata.
	 */
	private static final String NULLMETA = "";
	private RvElementGCStructure m_structure;
	private RvElementGCItem m_item;
	
	public RvElementGCStructure structure() { return m_structure; }
	public RvElementGCItem item() { return m_item; }
	
	/**
	 * Nodes never have children, so the tree table always treats them as leaves.
	 */
	public boolean isLeafNode() { return true; }

	// for method invocation
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		// With no item there is nothing to reflect on, so null is returned instead of invoking on
		// null.
		if (m_item == null) return null;
		// The argument names a method, optionally with a string argument, that RvMethodHandler
		// resolves on the item; the method's return value comes back unchanged.
		return RvMethodHandler.invokeMethod(
				methodNameWithPossibleStringArgument, m_item);
	}

	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		// A null result, whether from a missing item or from the method itself, becomes a new
		// empty string, so callers of this variant never get null.
		if (obj == null) return new String(NULLMETA);
		return obj.toString();
	}
	
	public Object getMetadata(String key)
	{
		// Unlike getStringMetadata below, a missing item or metadata set yields null here rather
		// than NULLMETA.
		if (m_item == null) return null;
		if (m_item.getMetadataSet() == null) return null;
		return m_item.getMetadataSet().getMetadata(key);
	}

	public String getStringMetadata(String key) 
	{
		if (m_item == null) return NULLMETA;
		if (m_item.getMetadataSet() == null) return NULLMETA;
		return m_item.getMetadataSet().getStringMetadata(key);
	}
	
	/**
	 * Neither argument is checked; a null item is covered by the guards in the other methods, but
	 * the structure is dereferenced by the context menu and the task listeners.
	 */
	public RvElementGCStructureNode (RvElementGCStructure structure, RvElementGCItem anItem)
	{
		m_structure = structure;
		m_item = anItem;
	}
	
	
// =========================================================================
//	Context Menu
// =========================================================================
	
	@Override
	public List<IRvMenuItem> getContextualMenuItems(final RvContextMenuEvent e)
	{
		Object m;
		{
			Object contextualMenuManager = null;
			// Delegation path: if the app state has a contextualMenuManager method returning
			// non-null, and that manager has getContextualMenuItems_RvElementGCStructureNode
			// accepting the event, its result replaces the whole built-in menu below; if either
			// lookup fails, control falls through.
			RvMethodHandler mh1 = new RvMethodHandler("contextualMenuManager", m_structure.appState());
			if (mh1.getMethod(m_structure.appState()) != null)
			{
				contextualMenuManager = mh1.invokeMethod();
				if (contextualMenuManager != null) {
					RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvElementGCStructureNode", contextualMenuManager);
					if (mh.getMethod(contextualMenuManager, e) != null) {
						// The event is passed on with this node attached, so the manager knows
						// which row was clicked.
						m = mh.invokeMethodWithParameter(e.with(this));
						return (List<IRvMenuItem>) m;
					}
				}
			}
		}

		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		// Every entry below acts on the item, so without one an empty list is returned.
		if (m_item == null) return contextualMenuItems;
		
		// May be null, in which case the whole coupled-element section is skipped.
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(m_item);
		
		final RvAppState appState = m_item.appState();
		// Read once and captured by both 3D entries, so the actions use the panel present when the
		// menu was built.
		final RvPanel3D mainPanel3D = appState.getMainPanel3D();
		
	// localize top item
		{
			String itemText = "ContextualMenuManager.ttc.localize";
			String iconPath = "icons/contextmenu/localize.png";
			RvConfigurationManager params = new RvConfigurationManager();
			params.setConfigurationItem("ITEM", m_item);
			 
			// The action only runs when the entry is chosen, showing the item in the point-of-view
			// display with the precise best locator.
			Runnable r = ()->{appState.showElementInPov(m_item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);};
			RvTranslation translation = new RvTranslation(itemText);
			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r);
			contextualMenuItems.add(menuItem);
			// Adds the helper's layout-locating entries straight into the list, right after the
			// localize entry.
			BestVisibleLocatorHelper.addLocateOnLayout(m_item, false, contextualMenuItems);
		// locate on 3D view
			if (appState.canDisplay3DPanel() && mainPanel3D!=null)
			{
				// This entry and the separator after it appear only when the app state can show a
				// 3D panel and a main panel exists.
				final String itemText1 = "ContextualMenuManager.ttc.localizeIn3D";
				final String iconPath1 = "icons/contextmenu/locate_3D.png";
				 
				Runnable r1 = ()-> { appState.locateItemOn3DView(m_item,mainPanel3D,null); } ;
				RvTranslation translation1 = new RvTranslation(itemText1);
				RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(translation1, iconPath1, r1);
				contextualMenuItems.add(menuItem1);
				contextualMenuItems.add(new RvPopupMenu.Separator());
			}
		}
		
		// select and localize coupled element
		if (coupledElem != null)
		{
		// select coupled item
		{
			String itemText = "ContextualMenuManager.ttc.selectWithParam";
			String iconPath = "";
			// The selection manager is fetched at click time, not when the menu is built.
			Runnable r = ()->{RvSelectionManager.getCurrent().selectElement(coupledElem);};
			// The coupled element's name fills the parameter of the translated label.
			RvTranslation translation = new RvTranslation(itemText, coupledElem.name());
			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r);
			contextualMenuItems.add(menuItem);
		}
		// localize coupled element
		{
			String itemText = "ContextualMenuManager.ttc.localizeWithParam";
			String iconPath = "icons/contextmenu/localize.png"; 
			RvConfigurationManager params = new RvConfigurationManager();
			params.setConfigurationItem("ITEM", coupledElem);
			 
			Runnable r = ()->{appState.showElementInPov(coupledElem, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);};
			RvTranslation translation = new RvTranslation(itemText, coupledElem.name());
			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(translation, iconPath, r);
			contextualMenuItems.add(menuItem);
			BestVisibleLocatorHelper.addLocateOnLayout(coupledElem, false, contextualMenuItems);
			
		// locate on 3D view
			if (appState.canDisplay3DPanel() && mainPanel3D!=null)
			{
				final String itemText2 = "ContextualMenuManager.ttc.localizeIn3DWithParam";
				final String iconPath2 = "icons/contextmenu/locate_3D.png";
				 
				Runnable r1 = ()-> { appState.locateItemOn3DView(coupledElem,mainPanel3D,null); } ;
				RvTranslation translation2 = new RvTranslation(itemText2, coupledElem.name());
				RvPopupMenu.RvMenuItem menuItem2 = new RvPopupMenu.RvMenuItem(translation2, iconPath2, r1);
				contextualMenuItems.add(menuItem2);
			}
			// This separator closes the coupled section whether or not the 3D entry was added.
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
			
		}
		
		// open work folder
		if (m_item.isLocalized())
		{
			// Only localized items offer the work folder entry.
			RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
					new RvTranslation("RvElementGCStructureNode.ttc.workFile"),
					"DAC/contextmenu/folder_explore.png", 
					() -> { m_item.openTechnicalFolder(); } );
			contextualMenuItems.add(menuItem);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
		
		// redetect current element
		if (Feature.PLATINE_DETECTION.isAllowed())
		{
			// The forced auto-detection takes a list, so a one-element list restricts it to this
			// item.
			final List<RvElementGCItem> items = new ArrayList<RvElementGCItem>();
			items.add(m_item);
			
			RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
					new RvTranslation("RvElementGCStructureNode.ttc.redetect"),
					"DAC/contextmenu/refresh.png", 
					() -> { m_structure.masterFrame().
						processAutoDetectionForced(items); });
			// The entry is always shown but is enabled only when the item allows
			// OPERATION_MODIFY_ME.
			menuItem.setEnabled(m_item.allowsOperation(RvDEItem.OPERATION_MODIFY_ME));
			contextualMenuItems.add(menuItem);
			
			//On rajoute une fonction pour les éléments qui auraient réussi à se géolocaliser sur le vu
			//en créant une génération automatique de plaque à partir du vu 
			if (m_item.isLocalized()) {
				// Shown only for localized items; it builds the real structure from the
				// theoretical one for this item.
				menuItem = new RvPopupMenu.RvMenuItem(
						new RvTranslation("RvElementGCStructureNode.ttc.enterManually"),
						"DAC/contextmenu/manual.png", 
						() -> { m_structure.masterFrame().
							initializeRealStructureFromTheoric(m_item);
						});
				menuItem.setEnabled(m_item.allowsOperation(RvDEItem.OPERATION_MODIFY_ME));
				contextualMenuItems.add(menuItem);				
			}
			contextualMenuItems.add(new RvPopupMenu.Separator());
			
			//On rajoute la possibilité de changer le statuts de l'item
			addItemStatusSelector(contextualMenuItems);
			contextualMenuItems.add(new RvPopupMenu.Separator());
			//On change la méthode de géoloc de l'item (3D ou Image)
			final boolean currentDetectionModeIsUsingImage = m_item.isDetectionUsingImage();
			RvTranslation itemTr;
			if (currentDetectionModeIsUsingImage)
				itemTr = new RvTranslation("RvElementGCStructureNode.ttc.detectUsingPointCloud");
			else 
				itemTr = new RvTranslation("RvElementGCStructureNode.ttc.detectUsingImage");

			final Runnable runnable = () -> { m_item.setDetectionIsUsingImage(!currentDetectionModeIsUsingImage, true); };
			menuItem = new RvPopupMenu.RvMenuItem(itemTr, null, runnable);
			contextualMenuItems.add(menuItem);
		}
		else
		{
			// Without the detection feature, only a read-only entry for the current status is
			// shown instead of the selector.
			addItemStatus(contextualMenuItems);
		}
			
		return contextualMenuItems;
	}
	
	private void addItemStatus(List<IRvMenuItem> contextualMenuItems)
	{
		// Nothing is added when there is no item or its status is null or empty.
		if(m_item == null || RvUtil.isNullOrEmpty(m_item.workflowStatus()))
			return;
		// The key is the prefix plus the trimmed status, e.g. status " A " gives
		// "RvElementGCFrame.ttc.statut-A".
		RvTranslation tr = new RvTranslation("RvElementGCFrame.ttc.statut-".concat(m_item.workflowStatus().trim()));
		// Flagged as the default with the selected icon and given no action, so it only displays
		// the current status.
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, true,
				"DAC/contextmenu/pastilleselect.png", null);
		contextualMenuItems.add(menuItem);
	}
	
	private void addItemStatusSelector(List<IRvMenuItem> contextualMenuItems)
	{
		// Without a status table, no selector entries are added.
		if(RvElementGCItem.statusTable == null)
			return;
		for(String s : RvElementGCItem.statusTable)
		{
			// Only exactly empty entries are skipped here; whitespace-only ones pass and trim to
			// "" below.
			if(s.equals(""))
				continue;
			final String status = s.trim();
			final RvTranslation tr = new RvTranslation("RvElementGCFrame.ttc.statut-".concat(status));

			String icontext = "DAC/contextmenu/pastille.png";
			boolean isdefault = false;
			// The translated label, not the raw status, is compared with the stored status,
			// matching the translated text that the action stores; m_item is assumed non-null, as
			// the only caller already returned on a null item.
			if(tr.toString().equals(m_item.workflowStatus()))
			{
				Rvlog.logger.debug("**** {} ****", m_item.workflowStatus());
				// Keeps a whitespace-only entry from being marked as the current status even when
				// the label matches.
				if(!status.equals(""))
				{
					isdefault = true;
					icontext = "DAC/contextmenu/pastilleselect.png";
				}
			}
		
			// Choosing an entry stores the translated label as the workflow status and fires the
			// change event.
			final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, isdefault, icontext, () -> { m_item.setWorkflowStatusAndFireEvent(tr.toString());});
			menuItem.setEnabled(m_item.allowsOperation(RvDEItem.OPERATION_MODIFY_ME));
			contextualMenuItems.add(menuItem);
		}		
		
	}
	
	
	
// =========================================================================
//	Listener 
// =========================================================================

	/* (non-Javadoc)
	 * @see tasks.RvTaskListener#progressModified(tasks.RvTaskEvent)
	 */
	@Override
	public void progressModified(RvTaskEvent e) {
		// Same filter as the two callbacks below: the event's "TASK" item, then that task's
		// "OBJECT" user data, compared by identity with this node's item; events for any other
		// element stop here.
		RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) return;
		
		RvConfigurationManager userDataMgr = task.userDataManager();
		if (userDataMgr == null) return;
		RvElementGCItem elem = (RvElementGCItem) userDataMgr.getConfigurationItem("OBJECT");
		if (elem != m_item) return;

		// Only events for this node's own item reach this point, and they report it to the
		// structure as modified.
		m_structure.acknowledgeElementGCModified(m_item);
	}
	/* (non-Javadoc)
	 * @see tasks.RvTaskListener#statusModified(tasks.RvTaskEvent)
	 */
	@Override
	public void statusModified(RvTaskEvent e) {
		// Status changes use the same task and object filter as progress changes.
		RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) return;
		
		RvConfigurationManager userDataMgr = task.userDataManager();
		if (userDataMgr == null) return;
		RvElementGCItem elem = (RvElementGCItem) userDataMgr.getConfigurationItem("OBJECT");
		if (elem != m_item) return;

		m_structure.acknowledgeElementGCModified(m_item);
	}
	/* (non-Javadoc)
	 * @see tasks.RvTaskListener#innerDataModified(tasks.RvTaskEvent)
	 */
	@Override
	public void innerDataModified(RvTaskEvent e) {
		// Inner data changes use the same filter, then report the item as modified.
		RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if (task == null) return;
		
		RvConfigurationManager userDataMgr = task.userDataManager();
		if (userDataMgr == null) return;
		RvElementGCItem elem = (RvElementGCItem) userDataMgr.getConfigurationItem("OBJECT");
		if (elem != m_item) return;

		m_structure.acknowledgeElementGCModified(m_item);
	}
	
	/* (non-Javadoc)
	 * @see tasks.RvTaskListener#taskCompleted(tasks.RvTaskEvent)
	 */
	@Override
	public void taskCompleted(RvTaskEvent e) {	}
	/* (non-Javadoc)
	 * @see tasks.RvTaskListener#taskCancelled(tasks.RvTaskEvent)
	 */
	@Override
	public void taskCancelled(RvTaskEvent e) { }
	/* (non-Javadoc)
	 * @see tasks.RvTaskListener#taskPaused(tasks.RvTaskEvent)
	 */
	@Override
	public void taskPaused(RvTaskEvent e) { }
	/* (non-Javadoc)
	 * @see tasks.RvTaskListener#taskResumed(tasks.RvTaskEvent)
	 */
	@Override
	public void taskResumed(RvTaskEvent e) { }


// =========================================================================
//	RvTableComponent
// =========================================================================
// for method invocation
	
	/* (non-Javadoc)
	 * @see util.components.treeTable.IRvTableDisplayable#invoke(java.lang.String, java.lang.String[])
	 */
	@Override
	public Object invoke(String name, String... params) 
	{
		// Returns an empty string rather than null when there is no item, unlike getAttribute.
		if (m_item == null) { return ""; }
		return m_item.invoke(name, params);
	}
	
	
	/**
	 * A node equals the exact item instance it wraps; any other RvElementGCItem is unequal, and
	 * any other object falls back to Object identity.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof RvElementGCItem) {
			if (m_item == obj) return true;
			else return false;
		}
		return super.equals(obj);
	}
		
}

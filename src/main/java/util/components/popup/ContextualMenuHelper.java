/*
 * Builds right-click menu entries for document elements and item groups, always appending to a
 * list that the caller owns. Each addEntries method adds show, hide or locate entries for one view
 * (360, 2D or 3D), or behavior-type entries, and ends its block with a separator. addTitleEntry
 * wraps the element's own custom entries in a titled submenu. In that submenu the expanded entries
 * come first, then a "show details" toggle, then the collapsed entries. Several methods return
 * without adding anything when there is no current application state.
 */
package util.components.popup;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.ImageIcon;

import pov.BestVisibleLocatorHelper;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvComponentPopupMenu;
import util.components.RvIconHelper;
import util.components.RvPopupContent;

import view.threed.RvPanel3D;

public class ContextualMenuHelper {
	
	/**
	 * Icon path given to the three behavior-type entries, which have no specific picture.
	 */
	public static final String NOICON_PNG = "noicon.png";

	/**
	 * Ajoute au contextual menu les liens pour afficher,cacher ou recentrer sur
	 * le DEItem, dans la vue 360
	 * @param contextualMenuItems
	 * @param element L'élément actuellement contextuellement menu
	 */
	public static void addEntriesGroupView360(List<IRvMenuItem> contextualMenuItems,RvDEElement element) {
		RvAppState appState = RvAppState.getCurrent();
		// The locate action needs the state, so when it is missing none of the three entries is
		// added, not even show and hide.
		if (appState == null) return;
	
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showinPanos");
		Runnable showAction = () -> element.setValue(RvDEElement.ElementProperty.DRAWN, true, true);
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/view_on.png", showAction);
		contextualMenuItems.add(menuItem);

		itemText = new RvTranslation("ContextualMenuManager.ttc.hideinPanos");
		Runnable hideAction = () -> element.setValue(RvDEElement.ElementProperty.DRAWN, false, true);
		menuItem = new RvPopupMenu.RvMenuItem(itemText,false, "icons/contextmenu/view_off.png", hideAction);
		contextualMenuItems.add(menuItem);
		
		itemText = new RvTranslation("ContextualMenuManager.ttc.localize");
		String iconPath = "icons/contextmenu/localize.png";
		// The action keeps the appState taken when the menu was built, not whatever state is
		// current at click time.
		Runnable localizeAction = () -> appState.showElementInPov(element, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
		// The only entry of this block marked default (true). executeDefaultItem and
		// RvMenuItemGroup run the first enabled default entry, so this is the entry they pick.
		menuItem = new RvPopupMenu.RvMenuItem(itemText,true,iconPath,localizeAction);
		contextualMenuItems.add(menuItem);
		
		contextualMenuItems.add(new RvPopupMenu.Separator());

		
	}

	/**
	 * Ajoute au contextual menu les liens pour afficher,cacher ou recentrer sur
	 * le DEItem, dans la vue 2D
	 * @param contextualMenuItems
	 * @param group L'item de type groupe actuellement contextuellement menu
	 */
	public static void addEntriesGroupView2D(List<IRvMenuItem> contextualMenuItems, RvDEElement group) {

		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showOnLayout");
		Runnable showAction = () -> group.setValue(RvDEElement.ElementProperty.DRAWN_IN_MAP, true, true);
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText,false,"icons/contextmenu/keyplan_on.png",showAction);
		contextualMenuItems.add(menuItem);

		itemText = new RvTranslation("ContextualMenuManager.ttc.hideOnLayout");
		showAction = () -> group.setValue(RvDEElement.ElementProperty.DRAWN_IN_MAP, false,true);
		menuItem = new RvPopupMenu.RvMenuItem(itemText,false, "icons/contextmenu/keyplan_off.png",showAction);
		contextualMenuItems.add(menuItem);
		
		// Adds its locate-on-layout entries after hide and before the closing separator.
		BestVisibleLocatorHelper.addLocateOnLayout(group, false, contextualMenuItems);

		contextualMenuItems.add(new RvPopupMenu.Separator());

	}


	/**
	 * Ajoute au contextual menu les liens pour afficher,cacher ou recentrer sur le DEItem, dans la vue 3D
	 * @param contextualMenuItems
	 * @param group L'item de type groupe actuellement contextuellement menu
	 */
	public static void addEntriesGroupView3D(List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group) {
		RvAppState appState = RvAppState.getCurrent();
		// No entry at all, and no separator, unless the 3D panel can be displayed.
		if (appState == null || !appState.canDisplay3DPanel()) return;
	
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localizeIn3D");
		RvPanel3D panel = appState.getMainPanel3D();
		
		// Without a main 3D panel only the locate entry is dropped; show and hide are still added.
		if (panel != null) {
			Runnable locateAction = () -> appState.locateGroupItemsOn3DView(group, panel);
			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/locate_3D.png", locateAction);
			contextualMenuItems.add(menuItem);
		}
	
		itemText = new RvTranslation("ContextualMenuManager.ttc.showIn3D");
		Runnable showAction = () -> group.setValue(RvDEElement.ElementProperty.DRAWN_IN_3D,true, true);
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText,false,"icons/contextmenu/vue3D_on.png",showAction);
		contextualMenuItems.add(menuItem);
		
		itemText = new RvTranslation("ContextualMenuManager.ttc.hideIn3D");
		showAction = () -> group.setValue(RvDEElement.ElementProperty.DRAWN_IN_3D,false, true);
		menuItem = new RvPopupMenu.RvMenuItem(itemText,false, "icons/contextmenu/vue3D_off.png",showAction);
		contextualMenuItems.add(menuItem);
		
		contextualMenuItems.add(new RvPopupMenu.Separator());
		
	}	
	
	/**
	 * Ajoute au contextual menu les lien pour changer le comportement par défaut d'un groupe
	 * @param contextualMenuItems
	 * @param group
	 */
	public static void addEntriesGroupChangeBehaviorType(List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group) {
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null || group == null) return;
		
		// These flags are read when the menu is built, not when an entry is clicked. Each action
		// writes them back at the end, so any visibility change made between opening the menu and
		// clicking is overwritten.
		final Boolean visible360 = group.isDrawnOnPovView();
		final Boolean visible2D  = group.isDrawnOnTopView();
		final Boolean visible3D  = group.isDrawnOn3DView();
		final Boolean nameOverlay = group.isNameOverlayShown();
		final Boolean commentOverlay = group.isCommentOverlayShown();
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.behavior_HoveredOnly");
		Runnable hoveredAction = () -> {
			// Order of steps: hide the group in all three views, set the behavior type on every
			// nested item, then restore the captured visibility and overlay flags.
			group.setDisplaySettings(false, false, false, nameOverlay, commentOverlay, true);
			group.forAllItemsRecursive(item -> item.setGlobalBehaviorType_DUM("BEHAVIOR_HOVERED_ONLY"));
			group.setDisplaySettings(visible360, visible2D, visible3D, nameOverlay, commentOverlay, true);
		};
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, NOICON_PNG, hoveredAction);
		contextualMenuItems.add(menuItem);
		
		itemText = new RvTranslation("ContextualMenuManager.ttc.behavior_NotHoverable");
		
		Runnable notHoverableAction = () -> { 
			group.setDisplaySettings(false, false, false, nameOverlay, commentOverlay, true);
			group.forAllItemsRecursive(item -> item.setGlobalBehaviorType_DUM("BEHAVIOR_NOT_HOVERABLE"));
			group.setDisplaySettings(visible360, visible2D, visible3D, nameOverlay, commentOverlay, true);
		};
		menuItem = new RvPopupMenu.RvMenuItem(itemText,NOICON_PNG, notHoverableAction);
		contextualMenuItems.add(menuItem);
		
		itemText = new RvTranslation("ContextualMenuManager.ttc.behavior_Standard");
		Runnable standardAction = () -> {
			group.setDisplaySettings(false, false, false, nameOverlay, commentOverlay, true);
			// The standard entry passes an empty type, where the other two entries pass a named
			// behavior type.
			group.forAllItemsRecursive(item -> item.setGlobalBehaviorType_DUM(""));	
			group.setDisplaySettings(visible360, visible2D, visible3D, nameOverlay, commentOverlay, true);
		};
		menuItem = new RvPopupMenu.RvMenuItem(itemText, NOICON_PNG, standardAction);
		contextualMenuItems.add(menuItem);
	
		contextualMenuItems.add(new RvPopupMenu.Separator());	
	}
	
	/**
	 * @param item
	 * @return  le chemin vers l'icône qui correspond à item
	 */
	@NotNull
	private static String getItemIconName(@NotNull RvDEItem item) {

		String itemType = item.contextDependentType();
		// Spherical point clouds use the same configuration key as plain point clouds, so both get
		// the same icon.
		if (itemType.equals("Point cloud sph\u00e9rique") ) {
			itemType = "Point cloud";
		}
		

		RvAppState appState = RvAppState.getCurrent();
		// With no application state the icon path is empty.
		if (appState == null) return "";
		// The configuration value stored under the item type is used as the icon path.
		return (String)appState.configurationManager().getConfigurationItem(itemType);
	}

	/**
	 * @param item
	 * @return l'icône associée à item
	 */
	@Nullable
	public static ImageIcon getItemIcon(@NotNull RvDEItem item) {
		String itemIcon = getItemIconName(item);
		// Loads the icon at 16 pixels, the same size used for the other menu icons in this
		// package.
		return RvIconHelper.setImageIcon("", itemIcon, 16);
	}
	
	/**
	 * @param item
	 * @param contextualMenuItems
	 */
	public static void addTitleEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
		// Title reads as the name followed by the translated name in parentheses, e.g. "Pump 2
		// (Pump)".
		String itemText = String.format("%s (%s)", item.getName(), item.getTranslatedName());
		ImageIcon icon = getItemIcon(item);
		addEntryNameAndType(item, contextualMenuItems, itemText, icon);
	}
	
	/**
	 * @param group
	 * @param contextualMenuItems
	 */
	public static void addTitleEntry(RvDEItemGroup group, List<IRvMenuItem> contextualMenuItems) {
		// A group's title is only its name, and it has no icon.
		addEntryNameAndType(group, contextualMenuItems, group.getName(), null);
	}
	
	
	/**
	 * @param elem
	 * @param contextualMenuItems
	 * @param itemText
	 * @param icon
	 */
	private static void addEntryNameAndType(RvDEElement elem, List<IRvMenuItem> contextualMenuItems, String itemText, ImageIcon icon) {
		// RvNonTranslation shows the already-built title text as it is, without a translation
		// lookup.
		RvPopupMenu.RvMenuItemGroup menuGroup = RvPopupMenu.createGroup(new RvNonTranslation(itemText), icon);
		contextualMenuItems.add(menuGroup);

		RvPopupContent popupSub = new RvPopupContent();
		popupSub.setTooltip(false);
		// The element fills a temporary popup content with its own entries, with tooltip mode off.
		// Only the entries are kept afterwards.
		elem.addCustomEntries(popupSub, elem);
		menuGroup.add(addToSubMenu(popupSub.getEntries()));
	}
	
	/**
	 * Ajoute les entrés contetxtuelles persistantes du menu 
	 * ("Afficher les détails ...") dans le sous-menu
	 * @param entries
	 */
	private static List<IRvMenuItem> addToSubMenu(@NotNull List<IRvMenuItem> entries) {
		List<IRvMenuItem> subEntries = new ArrayList<>();
		List<IRvMenuItem> allEntries = new ArrayList<>();
		for (IRvMenuItem entry : entries) {
			// Collapsed entries are held back so that they follow the details toggle.
			if (entry.isCollapsed()) {
				subEntries.add(entry);
			} else {
				allEntries.add(entry);
			}
		}
		// Séparateur seulement s'il y a des entrées
		if (!entries.isEmpty()) {
			// Example: [A collapsed, B, C collapsed] becomes [B, separator, toggle, A, C]. If
			// every entry is collapsed, the separator still comes first. If there are no entries,
			// the result is just [toggle].
			allEntries.add(new RvPopupMenu.Separator());
		}
		addToggleCollapsed(allEntries);
		allEntries.addAll(subEntries);
		return allEntries;
	}
	
	/**
	 * Ajoute l'entrée contextuelle "Afficher les détails..."
	 * @param vEntries
	 */
	private static void addToggleCollapsed(@NotNull List<IRvMenuItem> vEntries) {
		RvTranslation tText = new RvTranslation("RvComponent.showdetails");
		// The toggled boolean is ignored and the global details flag is flipped. The displayed
		// state is read from RvComponentPopupMenu, so every menu shares it.
		Consumer<Boolean> whatToDoWhenToggled = b -> RvComponentPopupMenu.toggleShowDetails();
		Supplier<Boolean> howToGetCurrentStatus = RvComponentPopupMenu::isDetailShown;
		Toggle menuItem = Toggle.createToggle (tText,tText, whatToDoWhenToggled, howToGetCurrentStatus).setCheckType(Toggle.Types.DEFAULT);
		// Marked default. When the enclosing group is clicked, RvMenuItemGroup runs the first
		// enabled default entry, so an earlier expanded default entry runs instead of this toggle.
		menuItem.setDefault(true);
		vEntries.add(menuItem);
	}

}

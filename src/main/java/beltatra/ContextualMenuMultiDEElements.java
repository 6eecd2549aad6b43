/*
 * Builds the context-menu entries for a selection of several data elements. It acts only when the
 * event's provider is a multi-element selection. View entries are added when no element is in the
 * recycle bin or is the recycle-bin system group. A delete entry is added when every element
 * allows deletion.
 */
package beltatra;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.List;

import main.MySurveyAppState;

import object.misc.RvDEMultiElements;

import properties.PM_Helper;

import rv3D.NotNull;

import util.RvSystemDef;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;

import view.pov.IRvMenuProvider;

public class ContextualMenuMultiDEElements 
{
	/**
	 * Returns a new list on each call. It stays empty when the provider is not a multi-element
	 * selection.
	 */
	public static List<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e, @NotNull MySurveyAppState appState)
	{
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		final IRvMenuProvider prov = e.prov();
		if(prov instanceof RvDEMultiElements)
		{
			final RvDEMultiElements elements = (RvDEMultiElements) prov;
			final List<RvDEElement> prDDELements = elements.getElements();			
		
			// An element blocks the view entries when it is itself in the bin or is the bin's
			// system group. A single such element hides them for the whole selection.
			boolean hasNoRecycleBinElement = prDDELements.stream().allMatch(x -> 
			{
			    if (x.isInRecycleBin())
			        return false;
			    else if (x instanceof RvDEItemGroup && RvSystemDef.SystemGroup.RecycleBin.is((RvDEItemGroup) x))
			        return false;
			    else
			        return true;
			});
			
			if (hasNoRecycleBinElement)
			{
				RvElemViewEvent.addEntriesViews(contextualMenuItems, prDDELements, e, null);
			}
						
			if(canElementsDeleteable(prDDELements))
			{
				IRvMenuItem deleteMenu = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.delete"), false, "icons/contextmenu/pouby.png", () ->
				{
					// Deletes the selection's orphan items and groups rather than the raw element
					// list. It runs only when the user picks the entry.
					PM_Helper.deleteIElements(elements.getOrphanItems(), elements.getOrphanGroups());    
				});
				contextualMenuItems.add(deleteMenu);
			}			
		}
		
		return contextualMenuItems;
	}	

	/**
	 * A null or empty list gives false. Items must allow the delete-me operation and groups must
	 * have delete enabled. An element of neither type is not checked, so it does not block
	 * deletion.
	 */
	private static boolean canElementsDeleteable(List<RvDEElement> elements)
	{
		if(RvUtil.isNullOrEmpty(elements))
			return false;
		
		for(RvDEElement element : elements)
		{
			if(element instanceof RvDEItem)
			{
				final boolean isDeletable = ((RvDEItem) element).allowsOperation(RvDEItem.OPERATION_DELETE_ME);
				if(isDeletable == false)
					return false;
			}
			
			if(element instanceof RvDEItemGroup)
			{
				final boolean isDeletable = ((RvDEItemGroup) element).enableDelete();	
				if(isDeletable == false)
					return false;
			}
		}
		
		return true;
	}
}

package util.components.popup;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.RvIconHelper;

/**
 * RvContextualMenuManager fournit les items de menu contextuel (RvPopupMenu)
 * selon l'origine de l'événement.
 */

public abstract class RvContextualMenuManager {

	@NotNull private RvAppState m_appState;
	
	/**
	 * @return l'état de l'application
	 */
	protected @NotNull RvAppState getAppState() {
		return m_appState;
	}

	public RvContextualMenuManager(@NotNull RvAppState appState) {
		// Fails at construction on null, so getAppState never returns null.
		this.m_appState = Objects.requireNonNull(appState);
	}
	
	/**
	 * @param text
	 * @param iconPath
	 * @param isEnabled
	 * @param isDefault
	 * @param whatTodoWhenClicked
	 * @return l'item de menu contextuel créé
	 * @deprecated A remplacer par l'appel à createPopuMenuItem avec le RvTranslation correspondant
	 */
	@Deprecated
	static public RvPopupMenu.RvMenuItem createPopuMenuItem(String text, String iconPath, boolean isEnabled, boolean isDefault, Runnable whatTodoWhenClicked) {
		ImageIcon icon = null;
		// A null or empty path yields no icon, and RvIconHelper is not called.
		if (null != iconPath && !iconPath.equals("")) {
			// Icons are loaded at 16 px.
			icon = RvIconHelper.setImageIcon("", iconPath, 16);
		}
		return createPopuMenuItem(text, icon, isEnabled, isDefault, whatTodoWhenClicked);
	}

	/**
	 * @param tr
	 * @param iconPath
	 * @param isEnabled
	 * @param isDefault
	 * @param whatTodoWhenClicked
	 * @return l'item de menu contextuel créé
	 */
	static public RvPopupMenu.RvMenuItem createPopuMenuItem(RvTranslation tr, String iconPath, boolean isEnabled, boolean isDefault, Runnable whatTodoWhenClicked) {
		ImageIcon icon = null;
		if (null != iconPath && !iconPath.equals("")) {
			icon = RvIconHelper.setImageIcon("", iconPath, 16);
		}
		return createPopuMenuItem(tr, icon, isEnabled, isDefault, whatTodoWhenClicked);
	}

	/**
	 * @param text
	 * @param imageIcon
	 * @param isEnabled
	 * @param isDefault
	 * @param whatTodoWhenClicked
	 * @return l'item de menu contextuel créé
	 * @deprecated A remplacer par l'appel à createPopuMenuItem avec le RvTranslation correspondant
	 */
	@Deprecated
	static public RvPopupMenu.RvMenuItem createPopuMenuItem(String text, ImageIcon imageIcon, boolean isEnabled, boolean isDefault,
			Runnable whatTodoWhenClicked) {

		// The String text goes through the deprecated constructor, which wraps it as a translation
		// key with no parameters.
		RvPopupMenu.RvMenuItem item = new RvPopupMenu.RvMenuItem(text, isDefault, imageIcon, whatTodoWhenClicked);
		// The enabled state is applied after construction; the constructor takes only the default
		// flag.
		item.setEnabled(isEnabled);
		return item;

	}

	/**
	 * @param tr
	 * @param imageIcon
	 * @param isEnabled
	 * @param isDefault
	 * @param whatTodoWhenClicked
	 * @return l'item de menu contextuel créé à partir des paramètres spécifiés
	 */
	static public RvPopupMenu.RvMenuItem createPopuMenuItem(RvTranslation tr, ImageIcon imageIcon, boolean isEnabled, boolean isDefault,
			Runnable whatTodoWhenClicked) {

		RvPopupMenu.RvMenuItem item = new RvPopupMenu.RvMenuItem(tr, isDefault, imageIcon, whatTodoWhenClicked);
		item.setEnabled(isEnabled);
		return item;

	}

	/**
	 * renvoie la liste de menu popup provenant de RvDEItem.
	 * 
	 * @param e
	 * @return liste du menu popup
	 */
	public abstract List<IRvMenuItem> getContextualMenuItemsRvDEItem(RvContextMenuEvent e);


	/**
	 * renvoie la liste de menu popup provenant de RvPanelPointOfView.
	 * 
	 * @param e
	 * @return liste du menu popup
	 */
	public abstract List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView(RvContextMenuEvent e);

	/**
	 * renvoie la liste de menu popup provenant de RvPanel3D.
	 * 
	 * @param e
	 * @return liste du menu popup
	 */
	public abstract List<IRvMenuItem> getContextualMenuItems_RvPanel3D(RvContextMenuEvent e);

	
	
	/**
	 * Renvoie la liste des menus contextuels pour une sélection de multiples
	 */
	public abstract List<IRvMenuItem> getContextualMenuItems_multiDEElements(RvContextMenuEvent e);
	
	
	
	
	
	/**
	 * Ajoute un séparateur à la liste d'items de menu contextuel
	 * @param contextualMenuItems
	 * @return la liste passée en paramètre
	 */
	static public List<IRvMenuItem> addSeparatortoContextualMenu(List<IRvMenuItem> contextualMenuItems) {
		// Returns the same list so calls can be chained.
		contextualMenuItems.add(new RvPopupMenu.Separator());
		return contextualMenuItems;
	}


	

}

package util.components.popup;

import event.RvContextMenuEvent;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvPopupContent;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Affichage d'un menu contextuel
 */

public class RvPopupMenu {

	/**
	 * Inactive entry that renders as a Swing separator. It has no text, so updateText does
	 * nothing.
	 */
	static public class Separator extends  RvPopupMenuItems.Inactive {

		public Separator() {
			this( null);
		}
		/**
		 * @param prov
		 */
		public Separator(@Nullable IRvPropertyProvider prov) {
			setProvider(prov);
		}
		

		@Override
		public JComponent render() {
			return new JPopupMenu.Separator();
		}

		public void updateText(String translationID, Object... translationParams) {
			// Rien
		}
	}	
	
	
	
	/**
	 * Titre d'un sous-menu
	 */
	static public class RvMenuTitleItem extends RvPopupMenuItems.Inactive {

		public RvMenuTitleItem(@NotNull RvTranslation text) {
			this(text , (Icon)null);
		}
		
		public RvMenuTitleItem(@NotNull RvTranslation text, String iconPath) {
			this(text, RvIconHelper.setImageIcon("", iconPath, 16));
		}
		
		public RvMenuTitleItem(@NotNull RvTranslation textTranslated, Icon icon) {
			super(textTranslated,icon);
		}
		
		
		@Override
		public JMenuItem render() {
			JMenuItem menuItem = RvPopupMenuItems.simpleRender(this);
			menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
			menuItem.setHorizontalAlignment(SwingConstants.CENTER);
			// Keeps the last component rendered for this entry.
			m_latest = menuItem;
			return menuItem;
		}
	}

	/**
	 * Entry rendered as a JMenu sub-menu. A click on its header runs the first child that is both
	 * default and enabled.
	 */
	static public class RvMenuItemGroup extends RvMenuItem{
		

		private final List<IRvMenuItem> m_items = new ArrayList<>();
		
		@Override
		@NotNull
		public Runnable getActionWhenClicked() {
			 // Returns DO_NOTHING, never null, when the group is disabled or has no enabled
			 // default child.
			 if (isEnabled()) {
				 for (IRvMenuItem it : m_items) {
					 if (null != it && it.isDefault() && it.isEnabled()) {
						 return it.getActionWhenClicked();
					 }
				 }
			 }
			 return RvUtil.DO_NOTHING;
		}
		
		public RvMenuItemGroup(RvTranslation tTitle) {
			this(tTitle, (Icon)null);
		}
		

		public RvMenuItemGroup(RvTranslation tText, String iconPath) {
			this(tText, RvIconHelper.setImageIcon("", iconPath, 16));
		}
		
		public RvMenuItemGroup(RvTranslation tText, Icon icon) {
			// The group has no action of its own and is not default itself.
			super(tText, false, icon, null);
		}
		
		
		
		public RvMenuItemGroup add(IRvMenuItem... entries) {
			// A null varargs array throws here. Null elements are kept and skipped at render time.
			return add(Arrays.asList(entries));
		}
		
		public boolean isEmpty() {
			return m_items.isEmpty();
		}
		
		public RvMenuItemGroup add(Collection<IRvMenuItem> subMenuEntries) {
			// Items are kept in insertion order; duplicates are not removed.
			m_items.addAll(subMenuEntries);
			return this;
		}
		
		@Override
		public JMenu render() {
			JMenu menu = new JMenu(getTitleTranslated());
			menu.setIcon(getIcon());
			menu.setEnabled(isEnabled());
			for (IRvMenuItem it : m_items) {
				if (null != it) {
					menu.add(it.render());
				}
			}
			// The header click calls the inherited actionPerformed with a null event.
			menu.addMouseListener(m_mouseAdapter );
			if (isDefault()) {
				menu.setFont(menu.getFont().deriveFont(Font.BOLD));
			}
			return menu;
		}
		
		
		/**
		 * One listener per group instance, added again to each JMenu rendered.
		 */
		private final MouseListener m_mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				actionPerformed(null);
			}
		};
	}
	
	
	public static class RvMenuItem extends RvPopupMenuItems.Active {
		
		/**
		 * Default row height in pixels.
		 */
		private int m_iSize = 20;
		
		
		
		@Override
		public void setRowHeight(int iSize) {
			m_iSize = iSize;
		}
		
		@Override
		public int getRowHeight() {
			return m_iSize;
		}
		/**
		 * @param text Texte (traduisible) du menu
		 * @param b	Est-ce l'action par défaut (souligné en gras) ?
		 * @param image Icône du menu
		 * @param action
		 * @param params Paramètres de traduction
		 * @deprecated Le menu devrait être traduit , RvMenuItem(RvTranslation tr, boolean isDefault, ImageIcon icon, Runnable action) devrait être utilisé à la place
		 */
		@Deprecated
		protected RvMenuItem(String text, boolean b, Icon image, Runnable action, Object...params) {
			super( new RvTranslation(text, params), b, image, action);
		}
		
		/**
		 * @param nameToTranslate Texte (traduisible) du menu
		 * @param isDefault	Est-ce l'action par défaut (souligne en gras) ?
		 * @param imagePpath Chemin pour un fichier icône
		 * @param whatHappenWhenClicked
		 * @deprecated Le menu devrait être traduit , RvMenuItem(RvTranslation tr, boolean isDefault, ImageIcon icon, Runnable action) devrait être utilisé à la place
		 */
		@Deprecated
		public RvMenuItem(String nameToTranslate,boolean isDefault, String imagePpath, Runnable whatHappenWhenClicked) {
			this(nameToTranslate, isDefault, RvIconHelper.setImageIcon("", imagePpath, 16), whatHappenWhenClicked);
		}

		/**
		 * @param text Texte (traduisible) du menu
		 * @param whatHappenWhenClicked action
		 * @deprecated Le menu devrait être traduit , RvMenuItem(RvTranslation tr, Runnable action) devrait être utilisé à la place
		 */
		@Deprecated
		public RvMenuItem(String text, Runnable whatHappenWhenClicked) {
			this(text, false, (Icon)null, whatHappenWhenClicked);
		}
		
		/**
		 * @param tr  Texte (traduisible) du menu
		 * @param action
		 */
		public RvMenuItem(RvTranslation tr, Runnable action) {
			this(tr, false, (Icon)null, action);
		}
		
		/**
		 * @param tr  Texte (traduisible) du menu
		 * @param imagePath  Chemin pour un fichier icône
		 */
		public RvMenuItem(RvTranslation tr, String imagePath) {
			// No action and not default.
			this(tr, false, imagePath, null);
		}
		
		/**
		 * @param tr Texte (traduisible) du menu
		 * @param bDefault	Est-ce l'action par défaut (souligne en gras) ?
		 * @param icon Icône du menu
		 * @param action
		 */
		public RvMenuItem(RvTranslation tr,boolean bDefault, @Nullable Icon icon, @Nullable Runnable action) {
			super(tr, bDefault, icon, action);
		}

		/**
		 * @param nameToTranslate
		 * @param pathIcon
		 * @param whatHappenWhenClicked
		 * @deprecated Le menu devrait être traduit , RvMenuItem(RvTranslation tr, boolean isDefault, String imagePath, Runnable action) devrait être utilisé à la place
		 */
		@Deprecated
		public RvMenuItem(String nameToTranslate, String pathIcon ,@Nullable Runnable whatHappenWhenClicked) {
			this(nameToTranslate, false, pathIcon, whatHappenWhenClicked);
		}
		
		/**
		 * @param tr
		 * @param pathIcon
		 * @param whatHappenWhenClicked
		 */
		public RvMenuItem(RvTranslation tr, @Nullable String pathIcon ,@Nullable Runnable whatHappenWhenClicked) {
			this(tr, false, pathIcon, whatHappenWhenClicked);
		}
		
		/**
		 * @param tr  Texte (traduisible) du menu
		 * @param isDefault	Est-ce l'action par défaut (souligne en gras) ?
		 * @param imagePath Chemin pour un fichier icône
		 * @param whatHappenWhenClicked
		 */
		public RvMenuItem(RvTranslation tr, boolean isDefault, @Nullable String imagePath, @Nullable Runnable whatHappenWhenClicked) {
			this(tr, isDefault, RvIconHelper.setImageIcon("", imagePath, 16), whatHappenWhenClicked);
		}		
		/**
		 * @param tr Texte (traduisible) du menu
		 * @param isDefault	Est-ce l'action par défaut (souligne en gras) ?
		 * @param imagePath Chemin pour un fichier icône
		 * @param whatHappenWhenClicked
		 * @param iSize Height de la boite
		 */
		public RvMenuItem(RvTranslation tr, boolean isDefault, @Nullable String imagePath, @Nullable Runnable whatHappenWhenClicked, int iSize) {
			// The icon is 4 px smaller than the row: iSize 24 gives a 20 px icon. m_iSize is set
			// after delegation because this(...) must come first; the other constructors keep 20.
			this(tr, isDefault, RvIconHelper.setImageIcon("", imagePath, iSize - 4), whatHappenWhenClicked);
			m_iSize = iSize;
		}		
		
		/**
		 * Each render returns the same JMenuItem instance. Swing removes a component from its old
		 * parent when it is added to a new one, so it appears in only one menu at a time.
		 */
		public static IRvMenuItem wrap(final JMenuItem item) {
			return new RvPopupMenuItems.Inactive() {
				@Override
				public JComponent render() {
					return item;
				}
			};
		}
	}
	
	
	/**
	 * interdit l'utilisation du constructeur car classe utilitaire
	 */
	private RvPopupMenu() {
	}
	
	/**
	 * Contruit un contenu de popup
	 * @param e
	 * @return
	 */
	static public RvPopupContent createMenuPopup(@NotNull RvContextMenuEvent e) {
		
		
		RvPopupContent popup = new RvPopupContent();
		popup.setTooltip(false);
		popup.setAdvanced(e.isAdvanced());
		
		
		Collection<IRvMenuItem> contextualMenuItems = e.getItems();
		// Only non-null items are passed to the popup.
		RvUtil.filter(contextualMenuItems, item -> null != item );
		
		
		popup.addContent(contextualMenuItems);
		return popup;
	}
	
	
	/**
	 * Exécute l'item marqué comme "par défaut" s'il existe ou au pire ne fait rien
	 * @param e
	 */
	static public void executeDefaultItem(@NotNull RvContextMenuEvent e) {
		
		
		Collection<IRvMenuItem> contextualMenuItems = e.getItems();
		// With a null or empty list, no action runs and no thread is started.
		if (RvUtil.isNullOrEmpty(contextualMenuItems)) return;
		
	
		IRvMenuItem toRun = null;
		for (IRvMenuItem item : contextualMenuItems) {
			// The first enabled default item wins. Extra defaults are only logged, and only in the
			// development environment.
			if (null != item && item.isDefault() && item.isEnabled()) { 
				if (toRun == null) {
					toRun = item;
				} else if (RvDebug.isDevelopmentEnvironment()) {
					Rvlog.logger.warn(MessageFormat.format("[Context Menus] {0} a plusieurs items par défaut. on garde le premier.", e.prov()));
				}
			}
		}
		
		
		java.lang.Runnable runnable =  
				Optional.ofNullable(toRun)
				.map(IRvMenuItem::getActionWhenClicked)
				.orElse(RvUtil.DO_NOTHING);
		
		// The action runs on a new plain thread, off the Swing event dispatch thread, and this
		// method returns without waiting. A thread is started even for DO_NOTHING.
		Thread t = new Thread(runnable);
		t.start();
		
	}
	
	
	/**
	 * Ajout les items optionnels pour une section automatiquement séparer par un page de séparation
	 * @param list
	 * @param optionalEntries
	 */
	static public void addSection(List<IRvMenuItem> list, IRvMenuItem...optionalEntries) {
		// The separator is added only if at least one non-null entry was added, so an all-null
		// section leaves no stray separator. A null varargs array throws.
		boolean anyItemNonNull = false;
		for (IRvMenuItem item : optionalEntries) {
			if (null != item) {
				list.add(item);
				anyItemNonNull = true;
			}
		}
		
		if (anyItemNonNull) {
			list.add(new Separator());
		}
	}

	/**
	 * Ajout les items optionnels pour une section automatiquement séparer par un page de séparation
	 * @param list
	 * @param optionalEntries
	 */
	static public void addSection(List<IRvMenuItem> list, Iterable<IRvMenuItem> optionalEntries) {
		boolean anyItemNonNull = false;
		// Unlike the varargs version, a null iterable is accepted and adds nothing.
		if (null != optionalEntries) {
			for (IRvMenuItem item : optionalEntries) {
				if (null != item) {
					list.add(item);
					anyItemNonNull = true;
				}
			}
		}
		
		if (anyItemNonNull) {
			list.add(new Separator());
		}
	}
	
	static public RvMenuItemGroup createGroup(RvTranslation tTitle, Icon icon, IRvMenuItem... items) {
		// Items are added in the given order.
		return new RvMenuItemGroup(tTitle, icon).add(items);
	}
	
	static public RvMenuItemGroup createGroup(RvTranslation tTitle, String icon, IRvMenuItem... items) {
		return new RvMenuItemGroup(tTitle, icon).add(items);
	}
	
	static public Separator createSeparator() {
		return new Separator();
	}
	
}

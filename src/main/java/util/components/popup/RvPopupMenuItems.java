/*
 * Builds the two base kinds of menu entries and their Swing rendering. Inactive holds the title,
 * icon, provider and the enabled, default, advanced and collapsed flags, and offers no action.
 * Active adds a click action and a render that registers the entry as the item's listener. Each
 * render of an Active entry stores its component in m_latest, so later setEnabled or setTitle
 * calls also change the item on screen. Clicks arrive through actionPerformed, which runs the
 * action only while the entry is enabled.
 */
package util.components.popup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import properties.IRvPropertyProvider;

import util.RvTranslation;
import util.gen.RvUtil;

/**
 * The two base kinds of menu entries: {@link Inactive} ones (titles, separators, information) and
 * {@link Active} ones, which run an action when clicked.
 */
public class RvPopupMenuItems {

	private RvPopupMenuItems() {
	}

	/** A menu item showing the entry's text and icon, greyed out when the entry is disabled. */
	public static JMenuItem simpleRender(IRvMenuItem entry) {
		// Only Inactive entries, Active ones included, carry an icon; any other IRvMenuItem
		// renders without one.
		Icon icon = entry instanceof Inactive inactive ? inactive.getIcon() : null;
		JMenuItem menuItem = new JMenuItem(entry.getTitleTranslated(), icon);
		menuItem.setEnabled(entry.isEnabled());
		return menuItem;
	}

	/** Entry with no action. */
	public static abstract class Inactive implements IRvMenuItem {
		protected RvTranslation m_title;
		protected Icon m_icon;
		private IRvPropertyProvider m_provider;
		/**
		 * A new entry is enabled, not default, not advanced and not collapsed.
		 */
		private boolean m_bEnabled = true;
		private boolean m_bDefault = false;
		private boolean m_bAdvanced = false;
		protected boolean m_bCollapsed = false;
		/** last component rendered for this entry */
		protected JComponent m_latest;

		protected Inactive() {
			this(RvTranslation.EMPTY, null);
		}

		protected Inactive(RvTranslation title, Icon icon) {
			m_title = title;
			m_icon = icon;
		}

		@Override
		public Runnable getActionWhenClicked() {
			return RvUtil.DO_NOTHING;
		}

		@Override
		public boolean hasAction() {
			return false;
		}

		@Override
		public String getTitleTranslated() {
			// A null title gives an empty string, so rendering and toString never fail on it.
			return m_title == null ? "" : m_title.toString();
		}

		/** Replaces the text by the translation of the key, with its parameters. */
		public void setTitle(String sKey, Object... params) {
			m_title = new RvTranslation(sKey, params);
			// The visible text changes only if the entry was already rendered as a JMenuItem;
			// otherwise the new title shows at the next render.
			if (m_latest instanceof JMenuItem item)
				item.setText(getTitleTranslated());
		}

		public Icon getIcon() {
			return m_icon;
		}

		public void setIcon(Icon icon) {
			m_icon = icon;
		}

		@Override
		public IRvPropertyProvider getProvider() {
			return m_provider;
		}

		@Override
		public IRvMenuItem setProvider(IRvPropertyProvider prov) {
			m_provider = prov;
			return this;
		}

		@Override
		public boolean isEnabled() {
			return m_bEnabled;
		}

		/** @return this, for chaining */
		public Inactive setEnabled(boolean bEnabled) {
			m_bEnabled = bEnabled;
			// Before any render only the flag changes; afterwards the latest component is greyed
			// out or enabled again at once.
			if (m_latest != null)
				m_latest.setEnabled(bEnabled);
			return this;
		}

		@Override
		public void disable() {
			setEnabled(false);
		}

		@Override
		public boolean isDefault() {
			return m_bDefault;
		}

		@Override
		public void setDefault(boolean bDefault) {
			m_bDefault = bDefault;
		}

		@Override
		public boolean isAdvanced() {
			return m_bAdvanced;
		}

		@Override
		public Inactive setAdvanced(boolean bAdvanced) {
			m_bAdvanced = bAdvanced;
			return this;
		}

		/**
		 * Returns Inactive rather than IRvMenuItem, so chained calls can go on to this class's
		 * setters.
		 */
		@Override
		public Inactive advanced() {
			setAdvanced(true);
			return this;
		}

		@Override
		public boolean isCollapsed() {
			return m_bCollapsed;
		}

		@Override
		public String toString() {
			// An entry of a class named Entry titled Open gives "Entry[Open]".
			return MessageFormat.format("{0}[{1}]", getClass().getSimpleName(), getTitleTranslated());
		}
	}

	/** Entry running an action when clicked. */
	public static abstract class Active extends Inactive implements ActionListener {
		@SuppressWarnings("hiding")
		private final Runnable m_action;

		protected Active(RvTranslation title, boolean bDefault, Icon icon, Runnable action) {
			super(title, icon);
			// The default flag makes render draw the entry in bold; the action may be null.
			setDefault(bDefault);
			m_action = action;
		}

		public void setRowHeight(int iSize) {
		}

		public int getRowHeight() {
			return 20;
		}

		@Override
		public Runnable getActionWhenClicked() {
			// A null action is replaced by the shared no-op, so callers can always run the result.
			return m_action == null ? RvUtil.DO_NOTHING : m_action;
		}

		@Override
		public boolean hasAction() {
			// The shared no-op counts as no action, so an entry built with it reports false just
			// like one built with null.
			return m_action != null && m_action != RvUtil.DO_NOTHING;
		}

		/**
		 * Overridden only to return Active, keeping the type through chained calls.
		 */
		@Override
		public Active setEnabled(boolean bEnabled) {
			super.setEnabled(bEnabled);
			return this;
		}

		@Override
		public Active advanced() {
			setAdvanced(true);
			return this;
		}

		/** Runs the action when the entry is enabled. */
		@Override
		public void actionPerformed(ActionEvent e) {
			// A click on a disabled entry runs nothing, even if its component still fires the
			// event.
			if (isEnabled())
				getActionWhenClicked().run();
		}

		@Override
		public JComponent render() {
			JMenuItem menuItem = simpleRender(this);
			if (isDefault())
				menuItem.setFont(menuItem.getFont().deriveFont(java.awt.Font.BOLD));
			// Each render registers this entry on a new item, and m_latest then keeps only that
			// newest item.
			menuItem.addActionListener(this);
			m_latest = menuItem;
			return menuItem;
		}
	}
}

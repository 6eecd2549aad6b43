package util.components;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import properties.IRvPropertyProvider;

import util.RvTranslation;
import util.components.popup.RvPopupMenuItems;

/**
 * One line of an element's bubble (its hover popup): a text about the provider, optionally with an
 * action (such as opening a link) and optionally shown only among the detailed lines.
 */
public class BubbleEntry extends RvPopupMenuItems.Active {

	/**
	 * @param prov the element the line describes
	 * @param text the line
	 * @param action run when the line is clicked, or null
	 * @param bCollapsed true to show the line only with the details
	 */
	public BubbleEntry(IRvPropertyProvider prov, RvTranslation text, Runnable action, boolean bCollapsed) {
		super(text, false, null, action);
		setProvider(prov);
		m_bCollapsed = bCollapsed;
	}

	public void setIcon(ImageIcon icon) {
		super.setIcon(icon);
	}

	/** In the program's popup, a line with an action is drawn as a link. */
	@Override
	public JComponent render(RvComponentPopupMenu popup) {
		JComponent item = popup.new RvComponentPopupMenuItem(getTitleTranslated(), getIcon(),
				hasAction() ? getActionWhenClicked() : null);
		m_latest = item;
		return item;
	}
}

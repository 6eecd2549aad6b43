package util.components.popup;

import javax.swing.JComponent;

import properties.IRvPropertyProvider;

import util.components.RvComponentPopupMenu;

/**
 * An entry of a contextual menu or of a bubble: rendered as a Swing component, optionally tied to
 * the provider (the object) it describes, and optionally running an action when clicked.
 */
public interface IRvMenuItem {

	/** @return a new component showing the entry in a plain menu */
	JComponent render();

	/** @return a new component showing the entry in the program's popup; the plain rendering by default */
	default JComponent render(RvComponentPopupMenu popup) {
		return render();
	}

	/** @return the action run when clicked, never null */
	Runnable getActionWhenClicked();

	boolean hasAction();

	String getTitleTranslated();

	IRvPropertyProvider getProvider();

	/** @return this entry, so that calls chain */
	IRvMenuItem setProvider(IRvPropertyProvider prov);

	boolean isEnabled();

	/** Greys the entry out. */
	void disable();

	/** Bold entry, run by a double click or by the header of its group. */
	boolean isDefault();

	void setDefault(boolean bDefault);

	/** Shown only when the popup's advanced entries are shown. */
	boolean isAdvanced();

	/** @return this, for chaining */
	IRvMenuItem setAdvanced(boolean bAdvanced);

	/** Marks the entry as advanced and returns it, for chaining. */
	default IRvMenuItem advanced() {
		return setAdvanced(true);
	}

	/** Shown only in the detailed part of a bubble. */
	boolean isCollapsed();
}

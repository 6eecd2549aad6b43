package cysabex;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.event.ActionListener;

import util.RvTranslation;
import util.components.RvIconHelper;

/**
 * Helpers shared by the docking frames.
 */
public class DF_Helper {

	private DF_Helper() {
	}

	/**
	 * Adds a title bar button to the given actions.
	 *
	 * @param actions where the button is added
	 * @param icon the icon name, looked up in icons/titlebars/s18/
	 * @param textKey the translation key of the button's text
	 * @param iconSize the icon size
	 * @param listener what the button does
	 * @return the button added
	 */
	public static SimpleButtonAction addActionBtn(DefaultDockActionSource actions, String icon, String textKey,
			int iconSize, ActionListener listener) {
		SimpleButtonAction button = new SimpleButtonAction();
		button.setText(RvTranslation.getString(textKey));
		button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", icon, iconSize));
		button.addActionListener(listener);
		actions.add(button);
		return button;
	}
}

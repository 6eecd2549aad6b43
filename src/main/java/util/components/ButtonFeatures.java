package util.components;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JRadioButton;

import properties.IProperty;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * What a button looks like and does: caption, tooltip, icons by state (normal, selected, hovered,
 * selected and hovered), size, editable state, button class, cursor, action command and action.
 * The static helpers build the program's icon buttons directly.
 */
public class ButtonFeatures {

	protected final RvTranslation m_caption;
	protected final RvTranslation m_tooltip;
	protected final String m_sPathIcons;
	protected final List<String> m_vIconStates;
	protected final int m_iSize;
	protected final IProperty.EditableState m_editable;
	/** whether the button paints its border and background */
	protected final boolean m_bBorder;
	protected final Class<? extends AbstractButton> m_class;
	protected final Cursor m_cursor;
	protected final String m_sActionCommand;
	protected Action m_action;

	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, String sPathIcons, List<String> vIconStates, int iSize,
			IProperty.EditableState editable, Boolean bBorder, Class<? extends AbstractButton> clazz, Cursor cursor,
			String sActionCommand, Action action) {
		m_caption = caption;
		m_tooltip = tooltip;
		m_sPathIcons = sPathIcons == null ? "" : sPathIcons;
		m_vIconStates = vIconStates == null ? new ArrayList<>() : vIconStates;
		m_iSize = iSize;
		m_editable = editable;
		m_bBorder = bBorder != null && bBorder;
		m_class = clazz;
		m_cursor = cursor;
		m_sActionCommand = sActionCommand;
		m_action = action;
	}

	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, String sPathIcons, String sIcon, int iSize,
			IProperty.EditableState editable, boolean bBorder, Class<? extends AbstractButton> clazz, Cursor cursor,
			String sActionCommand, Action action) {
		this(caption, tooltip, sPathIcons, sIcon == null ? null : createIconStates(sIcon), iSize, editable, bBorder, clazz,
				cursor, sActionCommand, action);
	}

	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, String sIcon, int iSize,
			IProperty.EditableState editable, boolean bBorder, Class<? extends AbstractButton> clazz, Cursor cursor,
			String sActionCommand, Action action) {
		this(caption, tooltip, null, sIcon, iSize, editable, bBorder, clazz, cursor, sActionCommand, action);
	}

	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, String sIcon, int iSize,
			IProperty.EditableState editable, boolean bBorder, Class<? extends AbstractButton> clazz) {
		this(caption, tooltip, null, sIcon, iSize, editable, bBorder, clazz, null, null, null);
	}

	public ButtonFeatures(RvTranslation caption, RvTranslation tooltip, List<String> vIconStates, int iSize,
			IProperty.EditableState editable, boolean bBorder, Class<? extends AbstractButton> clazz) {
		this(caption, tooltip, null, vIconStates, iSize, editable, bBorder, clazz, null, null, null);
	}

	/** Sets the action run by the buttons created afterwards. */
	public ButtonFeatures action(Action action) {
		m_action = action;
		return this;
	}

	/** @return a new button of the features' class, with all the features applied */
	public AbstractButton createButton() {
		AbstractButton button;
		try {
			button = m_class == null ? new JButton() : m_class.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			Rvlog.logger.error("can't create a " + m_class.getSimpleName() + " : " + e.getMessage());
			button = new JButton();
		}
		if (m_action != null)
			button.setAction(m_action);
		applyFeatures(button, m_caption, m_vIconStates, m_sPathIcons, m_sActionCommand, m_tooltip, m_iSize);
		button.setBorderPainted(m_bBorder);
		button.setContentAreaFilled(m_bBorder);
		if (m_cursor != null)
			button.setCursor(m_cursor);
		if (m_editable != null) {
			button.setEnabled(m_editable == IProperty.EditableState.ENABLED);
			button.setVisible(m_editable != IProperty.EditableState.HIDDEN);
		}
		return button;
	}

	//
	// Static helpers
	//

	/**
	 * @param vIconFiles the icons of the states in the order normal, selected, hovered, selected and
	 *            hovered; a missing state takes the icon of the state before it
	 * @return the four icons, one a state
	 */
	public static List<String> createIconStates(String... vIconFiles) {
		List<String> vStates = new ArrayList<>(Arrays.asList(vIconFiles));
		// the selected state falls back on the normal one, each hovered state on its unhovered one
		while (!vStates.isEmpty() && vStates.size() < 4)
			vStates.add(vStates.get(vStates.size() % 2 == 0 ? vStates.size() - 2 : 0));
		return vStates;
	}

	/** An action running the given code. */
	public static Action simpleAction(Runnable runnable) {
		return new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				runnable.run();
			}
		};
	}

	private static Icon icon(String sPathIcons, List<String> vIconStates, int iIndex, int iSize) {
		if (vIconStates == null || vIconStates.size() <= iIndex || vIconStates.get(iIndex) == null)
			return null;
		return RvIconHelper.setImageIcon(sPathIcons == null ? "" : sPathIcons, vIconStates.get(iIndex), iSize);
	}

	private static <B extends AbstractButton> B applyFeatures(B button, RvTranslation text, List<String> vIconStates,
			String sPathIcons, String sActionCommand, RvTranslation tooltip, int iSize) {
		if (text != null && !text.isEmpty())
			button.setText(text.toString());
		if (tooltip != null && !tooltip.isEmpty())
			button.setToolTipText(tooltip.toString());
		if (sActionCommand != null)
			button.setActionCommand(sActionCommand);
		if (vIconStates != null && !vIconStates.isEmpty()) {
			button.setIcon(icon(sPathIcons, vIconStates, 0, iSize));
			button.setSelectedIcon(icon(sPathIcons, vIconStates, 1, iSize));
			button.setRolloverIcon(icon(sPathIcons, vIconStates, 2, iSize));
			button.setRolloverSelectedIcon(icon(sPathIcons, vIconStates, 3, iSize));
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setFocusPainted(false);
		}
		return button;
	}

	private static <B extends AbstractButton> B withAction(B button, Action action) {
		if (action != null) {
			String sText = button.getText();
			Icon icon = button.getIcon();
			String sTooltip = button.getToolTipText();
			String sCommand = button.getActionCommand();
			button.setAction(action);
			button.setText(sText);
			button.setIcon(icon);
			button.setToolTipText(sTooltip);
			button.setActionCommand(sCommand);
		}
		return button;
	}

	/**
	 * @param text caption, or null for an icon only
	 * @param vIconStates icons by state (see createIconStates)
	 * @param sPathIcons folder of the icons
	 * @param sActionCommand the button's action command, or null
	 * @param action run when clicked, or null
	 * @param tooltip the tooltip, or null
	 * @param iSize size of the icons in pixels
	 */
	public static JButton createButton(RvTranslation text, List<String> vIconStates, String sPathIcons, String sActionCommand,
			Action action, RvTranslation tooltip, int iSize) {
		return withAction(applyFeatures(new JButton(), text, vIconStates, sPathIcons, sActionCommand, tooltip, iSize), action);
	}

	public static JButton createButton(RvTranslation text, String sIconStd, String sIconSelected, String sIconHovered,
			String sIconSelectedHovered, String sPathIcons, String sActionCommand, Action action, RvTranslation tooltip,
			int iSize) {
		return createButton(text, createIconStates(sIconStd, sIconSelected, sIconHovered, sIconSelectedHovered), sPathIcons,
				sActionCommand, action, tooltip, iSize);
	}

	/** A text button with a tooltip. */
	public static JButton createButton(RvTranslation text, RvTranslation tooltip, Action action) {
		return createButton(text, (List<String>) null, null, null, action, tooltip, 0);
	}

	/** An icon button with no border and no text. */
	public static JButton createButtonIconsOnly(List<String> vIconStates, String sPathIcons, RvTranslation tooltip, int iSize,
			Action action) {
		return createButton(null, vIconStates, sPathIcons, null, action, tooltip, iSize);
	}

	public static JRadioButton createRadioButton(RvTranslation text, List<String> vIconStates, String sPathIcons,
			String sActionCommand, Action action, RvTranslation tooltip, int iSize) {
		return withAction(applyFeatures(new JRadioButton(), text, vIconStates, sPathIcons, sActionCommand, tooltip, iSize),
				action);
	}

	public static JRadioButton createRadioButton(RvTranslation text, String sIconStd, String sIconSelected,
			String sIconHovered, String sIconSelectedHovered, String sPathIcons, String sActionCommand, Action action,
			RvTranslation tooltip, int iSize) {
		return createRadioButton(text, createIconStates(sIconStd, sIconSelected, sIconHovered, sIconSelectedHovered),
				sPathIcons, sActionCommand, action, tooltip, iSize);
	}
}

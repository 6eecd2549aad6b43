package util.components;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import properties.IProperty;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * What a text field of the property panel looks like: caption, tooltip, editable state, component
 * class, width in columns and whether its whole text is selected when it gets the focus.
 */
public class TextFeatures {

	/** Passed where a feature takes an action, to give it none. */
	public static final Action ACTION_NONE = null;

	protected final RvTranslation m_caption;
	protected final RvTranslation m_tooltip;
	protected final IProperty.EditableState m_editable;
	protected final Class<? extends JComponent> m_class;
	/** width in columns, null or 0 for the layout's choice */
	protected final Integer m_iColumns;
	/** select the whole text when the field gets the focus; null for no */
	protected final Boolean m_bSelectAllOnFocus;

	public TextFeatures(RvTranslation caption, RvTranslation tooltip, IProperty.EditableState editable,
			Class<? extends JComponent> clazz) {
		this(caption, tooltip, editable, clazz, null, null);
	}

	public TextFeatures(RvTranslation caption, RvTranslation tooltip, IProperty.EditableState editable,
			Class<? extends JComponent> clazz, Integer iColumns, Boolean bSelectAllOnFocus) {
		m_caption = caption;
		m_tooltip = tooltip;
		m_editable = editable;
		m_class = clazz;
		m_iColumns = iColumns;
		m_bSelectAllOnFocus = bSelectAllOnFocus;
	}

	/** @return a new text component of the features' class (a text field for any other class), with the features applied */
	public JTextComponent createText() {
		JTextComponent text;
		if (m_class != null && JTextComponent.class.isAssignableFrom(m_class)) {
			try {
				text = (JTextComponent) m_class.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				Rvlog.logger.error("can't create a " + m_class.getSimpleName() + " : " + e.getMessage());
				text = new JTextField();
			}
		} else
			text = new JTextField();
		if (text instanceof JTextArea area) {
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
		}
		applyFeaturesTo(text);
		return text;
	}

	/** Gives the component the tooltip, editable state, width and focus behaviour of the features. */
	public void applyFeaturesTo(JTextComponent text) {
		if (m_tooltip != null && !m_tooltip.isEmpty())
			text.setToolTipText(m_tooltip.toString());
		if (m_editable != null) {
			text.setEditable(m_editable == IProperty.EditableState.ENABLED);
			text.setVisible(m_editable != IProperty.EditableState.HIDDEN);
		}
		if (m_iColumns != null && m_iColumns > 0) {
			if (text instanceof JTextField field)
				field.setColumns(m_iColumns);
			else if (text instanceof JTextArea area)
				area.setColumns(m_iColumns);
		}
		if (Boolean.TRUE.equals(m_bSelectAllOnFocus)) {
			text.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					text.selectAll();
				}
			});
		}
	}
}

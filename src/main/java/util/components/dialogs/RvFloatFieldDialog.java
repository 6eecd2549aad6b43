package util.components.dialogs;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.gen.RvUtilParsing;

/**
 * Modal OK/Cancel dialog asking for one decimal value, shown with its label. The value is read
 * in the user's number format, e.g. 1.5 or 1,5.
 */
public class RvFloatFieldDialog extends RvSimpleFieldsDialogBase {

	private static final long serialVersionUID = 1L;

	private final RvTranslation m_label;
	private final float m_fInitialValue;
	private JTextField m_textField;

	public RvFloatFieldDialog(Frame owner, RvTranslation title, RvTranslation label, float fInitialValue) {
		super(owner, title);
		m_label = label;
		m_fInitialValue = fInitialValue;
	}

	@Override
	protected void buildPanel(Component parentComponent, JPanel panel) {
		panel.setLayout(new MigLayout("", "[][150px,grow]", "[]"));
		panel.add(new JLabel(m_label.toString()), "cell 0 0");
		m_textField = new JTextField(String.valueOf(m_fInitialValue), 10);
		m_textField.selectAll();
		panel.add(m_textField, "cell 1 0,growx");
	}

	/** @return true if the field holds a number */
	@Override
	public boolean isValueAdmissible() {
		return parse(m_textField) != null;
	}

	/** @return the value entered, or the initial value when it is no number */
	public float getValue() {
		Number value = parse(m_textField);
		return value != null ? value.floatValue() : m_fInitialValue;
	}

	/** The number of a field, or null when it holds none. */
	static Number parse(JTextField field) {
		if (field == null)
			return null;
		return RvUtilParsing.string2Number(field.getText().trim(), null);
	}
}

/*
 * Edits a boolean property with a check box beside the caption, created on first request. Each
 * click calls informProvider, and each property event reads the provider's value back into the
 * box. A provider value that is null or not true shows as unchecked.
 */
package properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import util.gen.RvUtilFrom;

/**
 * A check box beside the caption, for boolean properties.
 */
public class RvBooleanPropertyEditor extends RvLabelAndPropertyEditor<Boolean> {
	private JCheckBox m_checkBox;

	public RvBooleanPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);
	}

	@Override
	public JComponent getSubComp() {
		if (m_checkBox == null) {
			m_checkBox = new JCheckBox();
			m_checkBox.addActionListener(e -> informProvider());
			listenToMouseEventsFrom(m_checkBox);
		}
		return m_checkBox;
	}

	@Override
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		// The provider's value is read again after the base update, so the box follows changes
		// made elsewhere.
		accept(get());
	}

	@Override
	protected void informGUI(Boolean b) {
		((JCheckBox) getSubComp()).setSelected(Boolean.TRUE.equals(b));
	}

	@Override
	protected Boolean getTypedValueFromProvider() {
		return RvUtilFrom.toBoolean(getValueDirectFromProvider());
	}

	@Override
	public Boolean getValueFromGUI() {
		return ((JCheckBox) getSubComp()).isSelected();
	}
}

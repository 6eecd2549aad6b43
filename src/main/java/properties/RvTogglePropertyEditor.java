/*
 * Edits a boolean property with a toggle button. The button is built from the given features, or
 * is a plain JToggleButton titled with the caption when there are none. Every click sends the
 * selection to the provider, and property events set the selection from the provider. A null or
 * false value shows as unselected.
 */
package properties;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

import util.components.ButtonFeatures;
import util.gen.RvUtilFrom;

/**
 * A toggle button or check box for a boolean property.
 */
public class RvTogglePropertyEditor extends RvPropertyEditor<Boolean> {
	/**
	 * May be null, in which case the plain toggle button is used.
	 */
	private final ButtonFeatures m_ftButton;

	public RvTogglePropertyEditor(AbstractFieldDescriptor desc, ButtonFeatures ftButton) {
		super(desc);
		m_ftButton = ftButton;
	}

	@Override
	protected AbstractButton createComponent() {
		AbstractButton button = (m_ftButton != null) ? m_ftButton.createButton() : new JToggleButton(getTitle().toString());
		button.addActionListener(e -> informProvider());
		listenToMouseEventsFrom(button);
		return button;
	}

	@Override
	public AbstractButton getComponent() {
		return (AbstractButton) super.getComponent();
	}

	@Override
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		// The selection is reloaded from the provider after the base update.
		accept(get());
	}

	@Override
	protected void informGUI(Boolean b) {
		getComponent().setSelected(Boolean.TRUE.equals(b));
	}

	@Override
	protected Boolean getTypedValueFromProvider() {
		return RvUtilFrom.toBoolean(getValueDirectFromProvider());
	}

	@Override
	public Boolean getValueFromGUI() {
		return getComponent().isSelected();
	}
}

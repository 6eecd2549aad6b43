package properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import util.components.ButtonFeatures;

/**
 * A button that runs the action of its features, or else hands its features to the provider as the
 * value of the property, which then does the work.
 */
public class RvActionButtonPropertyEditor extends RvPropertyEditor<Object> {

	public RvActionButtonPropertyEditor(PM_ButtonFieldDescriptor desc) {
		super(desc);
	}

	private ButtonFeatures getFeatures() {
		return ((PM_ButtonFieldDescriptor) getDescriptor()).m_ftButton;
	}

	@Override
	protected AbstractButton createComponent() {
		ButtonFeatures ft = getFeatures();
		AbstractButton button = (ft != null) ? ft.createButton() : new JButton(getTitle().toString());
		// Without an action of its own, a click sets the property on the provider
		if (button.getAction() == null)
			button.addActionListener(e -> getProvider().setValue(getProperty(), getValueFromGUI(), true));
		listenToMouseEventsFrom(button);
		return button;
	}

	@Override
	public AbstractButton getComponent() {
		return (AbstractButton) super.getComponent();
	}

	@Override
	protected void informGUI(Object t) {
	}

	@Override
	protected Object getTypedValueFromProvider() {
		return getValueDirectFromProvider();
	}

	@Override
	public Object getValueFromGUI() {
		return getFeatures();
	}
}

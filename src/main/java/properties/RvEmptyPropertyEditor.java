package properties;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * An editor that shows nothing, for fields that hold a place only.
 */
public class RvEmptyPropertyEditor extends RvPropertyEditor<Object> {

	public RvEmptyPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);
	}

	@Override
	protected JComponent createComponent() {
		return new JLabel();
	}

	@Override
	protected void informGUI(Object t) {
	}

	@Override
	protected Object getTypedValueFromProvider() {
		return null;
	}

	@Override
	public Object getValueFromGUI() {
		return null;
	}
}

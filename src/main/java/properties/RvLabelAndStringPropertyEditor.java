/*
 * Puts a caption beside an RvStringPropertyEditor and passes every GUI and provider call to it, so
 * the inner editor does all the text handling. A descriptor that is not a text descriptor is
 * rebuilt as one, keeping its caption, property, provider, editability and constraints.
 */
package properties;

import javax.swing.JComponent;
import javax.swing.JTextField;

import util.RvTranslation;
import util.components.TextFeatures;

/**
 * The caption beside a text, path or link editor ({@link RvStringPropertyEditor}).
 */
public class RvLabelAndStringPropertyEditor extends RvLabelAndPropertyEditor<String> {
	/**
	 * Shares this editor's property and provider, since the text descriptor is either desc itself
	 * or is copied from it.
	 */
	private final RvStringPropertyEditor m_editorString;

	public RvLabelAndStringPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);
		// A plain descriptor gets the features of a simple text field
		PM_TextFieldDescriptor descText = (desc instanceof PM_TextFieldDescriptor) ? (PM_TextFieldDescriptor) desc
				: new PM_TextFieldDescriptor(desc.getCaption(), desc.getProperty(), desc.getProvider(),
						new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, desc.getEditable(), JTextField.class), desc.getConstraints());
		m_editorString = new RvStringPropertyEditor(descText);
	}

	@Override
	public JComponent getSubComp() {
		// The component shown beside the caption belongs to the inner editor, not to this class.
		return m_editorString.getComponent();
	}

	@Override
	protected void informGUI(String t) {
		m_editorString.informGUI(t);
	}

	@Override
	protected String getTypedValueFromProvider() {
		return m_editorString.getTypedValueFromProvider();
	}

	@Override
	public String getValueFromGUI() {
		return m_editorString.getValueFromGUI();
	}
}

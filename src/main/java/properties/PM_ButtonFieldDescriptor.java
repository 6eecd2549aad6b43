package properties;

import javax.swing.AbstractButton;

import util.RvTranslation;
import util.components.ButtonFeatures;

/**
 * Describes a property rendered as a button. m_ftButton is used only when the property renders as
 * a toggle.
 */
public class PM_ButtonFieldDescriptor extends PM_FieldDescriptor 
{
	public ButtonFeatures m_ftButton;

	/**
	 * Constructor
	 * 
	 * @param headerString
	 * @param prop
	 * @param provider
	 * @param ftButton
	 * @param constraints
	 */
	public PM_ButtonFieldDescriptor(RvTranslation headerString, IProperty prop, IRvPropertyProvider provider, ButtonFeatures ftButton, RvConstraints constraints)
	{
		super(headerString, prop, provider, constraints);
		m_ftButton = ftButton;
	}

	/*-------------------------------------------------------
	 * render
	 *-------------------------------------------------------*/
	@Override
	public AbstractButton render()
	{
		AbstractButton button;
		// Only the BUTTON type gives an action button. Every other type falls through to the
		// toggle editor.
		switch (m_property.getTypeField())
		{
			case BUTTON :
				button = new RvActionButtonPropertyEditor(this).getComponent();
				break;
			default: // every other type is shown as a toggle
				button = new RvTogglePropertyEditor(this, m_ftButton).getComponent();
				break;
		}
		return button;
	}

}

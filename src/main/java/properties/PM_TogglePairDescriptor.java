package properties;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.logging.Rvlog;

/**
 * Abstract Descriptor for Labels paired with a second property-editing Button.
 * The second property is used to toggle the editor of the main property.
 *
 */
public abstract class PM_TogglePairDescriptor extends PM_FieldDescriptor {

    public ButtonFeatures m_ftButton;
    protected final IProperty m_propToggle;

    protected PM_TogglePairDescriptor(RvTranslation caption, IProperty propMain, IProperty propToggle,
            IRvPropertyProvider provider, RvConstraints constraints,
            ButtonFeatures ftButton) {
        super(caption, propMain, provider, constraints);
        // This may be null when the shorter constructor is used.
        m_propToggle = propToggle;
        m_ftButton = ftButton;
    }

    protected PM_TogglePairDescriptor(RvTranslation headerString, IProperty propMain,
            IRvPropertyProvider provider, RvConstraints constraints) {
        this(headerString, propMain, null, provider, constraints, null);
    }

    @Override
    public RvPropertyEditor<?> getEditor() {
        RvPropertyEditor<?> edit = super.getEditor();
        // This only logs the problem. The editor is still returned and used without any toggle
        // support.
        if (!(edit instanceof RvLabelAndPropertyEditor)) {
            Rvlog.logger.error("PM_ToggleTextPairDescriptor: " + getProperty() + " doesn't support a secondary toggle.");
        }
        return edit;
    }

    /**
     * Returns a ButtonFieldDescriptor for the toggle property of this
     * descriptor, with the same provider and constraints.
     *
     * @return an FieldDescriptor that describes the toggle button
     * @see PM_ButtonFieldDescriptor
     */
    public AbstractFieldDescriptor getToggleDescriptor() {
        // Builds a new descriptor on each call. The toggle property and button features are passed
        // as they are, even when null.
        return new PM_ButtonFieldDescriptor(getToggleString(),
                m_propToggle, getProvider(),
                m_ftButton, getConstraints());
    }

    /**
     * The string for the label of a concrete Descriptor's Button is always the
     * base caption with ".action" appended.
     *
     * @return the RvTranslation to use for the button.
     */
    public RvTranslation getToggleString() {
        // The button label key is the caption key with ".action" added, so the caption and the
        // button must both have translations.
        return m_caption.appendKey(".action");
    }
}

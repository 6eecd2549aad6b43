/*
 * Describes a property row whose editor is a label plus a single string editor, with optional
 * toggle-button details kept by the superclass. Its constructors differ in where the text features
 * come from: the full one requires them and rejects null, the short one takes the shared default
 * measure features, and the middle one forwards to the full one with no toggle property and no
 * button features. Rendering ignores the field type and always builds the label-and-string editor
 * from this descriptor.
 */
package properties;

import javax.swing.JComponent;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.TextFeatures;

/**
 * TextFieldDescriptor is an AbstractFieldDescriptor which displays a single
 * text field as its editor.
 *
 */
public class PM_TextFieldDescriptor extends PM_TogglePairDescriptor {

    public @NotNull
    TextFeatures m_ftText;

    public PM_TextFieldDescriptor(RvTranslation caption, IProperty propMain, IProperty propToggle,
            IRvPropertyProvider provider, RvConstraints constraints,
            TextFeatures ftText, ButtonFeatures ftButton) {
        super(caption, propMain, propToggle, provider, constraints, ftButton);
        // Checked after the superclass has stored its state, so a null still fails construction.
        if (ftText == null) {
            throw new IllegalArgumentException("null text features in constructor.");
        }
        m_ftText = ftText;
    }

    public PM_TextFieldDescriptor(RvTranslation caption, IProperty prop, IRvPropertyProvider provider,
            RvConstraints constraints) {
        super(caption, prop, provider, constraints);
        // No text features are passed here, so the default measure features are used instead.
        m_ftText = PM_Helper.getDefaultMeasureFeatures();
    }

    public PM_TextFieldDescriptor(RvTranslation caption, IProperty propMain,
            IRvPropertyProvider provider, TextFeatures ftText,
            RvConstraints constraints) {
        // No toggle property and no button features are given; only the text features are checked
        // for null.
        this(caption, propMain, null, provider, constraints, ftText, null);
    }

    /**
     * Every field type is rendered as a label with a string editor.
     */
    @Override
    public JComponent render() {
        JComponent comp;
        // The switch has only a default branch, so every field type takes the same path.
        switch (m_property.getTypeField()) {
            default:
                comp = new RvLabelAndStringPropertyEditor(this).getComponent();
                break;
        }
        return comp;
    }
}

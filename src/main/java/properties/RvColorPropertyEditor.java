/*
 * Edits a color property through a flat button whose background is the color itself. That
 * background is both what the user sees and what getValueFromGUI returns. A click opens a chooser
 * that starts on the current background. A chosen color is painted first and then sent to the
 * provider. A provider value that is not a Color becomes null.
 */
package properties;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * A swatch of the color beside the caption; a click opens a color chooser.
 */
public class RvColorPropertyEditor extends RvLabelAndPropertyEditor<Color> {
	private JButton m_button;

	public RvColorPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);
	}

	@Override
	public JComponent getSubComp() {
		if (m_button == null) {
			m_button = new JButton();
			m_button.setPreferredSize(new Dimension(40, 16));
			// With the content area left unfilled but the button opaque, the background paints as
			// a plain swatch inside the black border.
			m_button.setContentAreaFilled(false);
			m_button.setOpaque(true);
			m_button.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			m_button.addActionListener(e -> {
				Color color = JColorChooser.showDialog(m_button, getTitle().toString(), getValueFromGUI());
				// a cancelled dialog changes nothing
				if (color != null) {
					informGUI(color);
					informProvider(color);
				}
			});
			listenToMouseEventsFrom(m_button);
		}
		return m_button;
	}

	@Override
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		// The provider's value is read again after the base update, so the swatch follows changes
		// made elsewhere.
		accept(get());
	}

	@Override
	protected void informGUI(Color color) {
		getSubComp().setBackground(color);
	}

	@Override
	protected Color getTypedValueFromProvider() {
		Object value = getValueDirectFromProvider();
		return (value instanceof Color) ? (Color) value : null;
	}

	@Override
	public Color getValueFromGUI() {
		return getSubComp().getBackground();
	}
}

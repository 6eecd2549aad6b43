package util;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label of a status panel, with a default font that it goes back to.
 */
public class RvStatusLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private Font m_defaultFont;

	public RvStatusLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
		m_defaultFont = getFont();
	}

	/** Sets the font, kept as the one that {@link #restoreDefaultFont()} goes back to */
	public void setDefaultFont(Font font) {
		m_defaultFont = font;
		setFont(font);
	}

	public void restoreDefaultFont() {
		setFont(m_defaultFont);
	}
}

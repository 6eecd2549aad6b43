package util.cursor;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Something drawn beside the mouse cursor, its top left corner at the cursor's position.
 */
public abstract class RvCursorAnnotation {

	protected final int m_width;
	protected final int m_height;

	protected RvCursorAnnotation(int width, int height) {
		m_width = width;
		m_height = height;
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	/** Draws the annotation with its top left corner at (x, y) */
	public abstract void paint(Graphics2D g, int x, int y);

	/** A text, drawn in white over its shadow */
	public static class Text extends RvCursorAnnotation {
		private final String m_text;
		private Color m_color = Color.WHITE;
		private Color m_shadowColor = Color.BLACK;

		public Text(String text, int width, int height) {
			super(width, height);
			m_text = text;
		}

		public void setShadowColor(Color shadowColor) {
			m_shadowColor = shadowColor;
		}

		@Override
		public void paint(Graphics2D g, int x, int y) {
			int baseline = y + g.getFontMetrics().getAscent();
			g.setColor(m_shadowColor);
			g.drawString(m_text, x + 1, baseline + 1);
			g.setColor(m_color);
			g.drawString(m_text, x, baseline);
		}
	}
}

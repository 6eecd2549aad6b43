package util;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.function.Function;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

import rv3D.Nullable;

/**
 * A slider look that writes the value of the slider beside its thumb, as given by a value transform (the plain
 * value without one).
 */
public class CustomSliderUI extends BasicSliderUI {

	private Function<Integer, String> m_valueTransform;

	public CustomSliderUI(JSlider slider) {
		super(slider);
	}

	/** @param valueTransform the text of a value, null to write the value itself */
	public void setValueTransform(@Nullable Function<Integer, String> valueTransform) {
		m_valueTransform = valueTransform;
		if (slider != null) {
			slider.repaint();
		}
	}

	@Override
	public void paintThumb(Graphics g) {
		super.paintThumb(g);
		int value = slider.getValue();
		String text = m_valueTransform != null ? m_valueTransform.apply(value) : String.valueOf(value);
		if (text == null || text.isEmpty()) {
			return;
		}
		Rectangle thumb = thumbRect;
		FontMetrics fm = g.getFontMetrics();
		int x = thumb.x + thumb.width / 2 - fm.stringWidth(text) / 2;
		x = Math.max(0, Math.min(x, slider.getWidth() - fm.stringWidth(text)));
		int y = slider.getOrientation() == JSlider.HORIZONTAL ? Math.max(fm.getAscent(), thumb.y - 1) : thumb.y + thumb.height / 2 + fm.getAscent() / 2;
		if (slider.getOrientation() == JSlider.VERTICAL) {
			x = thumb.x + thumb.width + 2;
		}
		g.setColor(slider.getForeground());
		g.drawString(text, x, y);
	}
}

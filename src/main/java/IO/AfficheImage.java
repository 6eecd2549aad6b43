/*
 * Paints one image at the largest size that fits the panel's width and height, centred, with equal
 * margins on the sides that have room.
 */
package IO;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows an image scaled to fit the panel, keeping its proportions, centred.
 */
public class AfficheImage extends JPanel {

	private static final long serialVersionUID = 1L;

	private final BufferedImage m_image;

	public AfficheImage(BufferedImage image) {
		m_image = image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_image == null || m_image.getWidth() <= 0 || m_image.getHeight() <= 0)
			return;
		// The smaller ratio wins: a 400x200 image in a 200x200 panel gets scale 0.5, so it is
		// drawn 200x100 at y 50.
		double scale = Math.min((double) getWidth() / m_image.getWidth(), (double) getHeight() / m_image.getHeight());
		int w = (int) (m_image.getWidth() * scale);
		int h = (int) (m_image.getHeight() * scale);
		g.drawImage(m_image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
	}
}

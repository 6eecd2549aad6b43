package util.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A border whose title is a live component (a label, a check box...): the component is painted
 * over the top line of the border, and the clicks on it are handed to it.
 */
public class TitleBorderComponent implements Border {

	private static final int OFFSET = 5;

	private final JComponent m_title;
	private final Container m_container;
	private final Border m_border;
	private final Rectangle m_rectTitle = new Rectangle();

	/**
	 * @param title the component shown as title
	 * @param container the component that gets this border
	 * @param border the border drawn around the container
	 */
	public TitleBorderComponent(JComponent title, Container container, Border border) {
		m_title = title;
		m_container = container;
		m_border = border;
		container.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dispatch(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dispatch(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				dispatch(e);
			}
		});
	}

	private void dispatch(MouseEvent e) {
		if (!m_rectTitle.contains(e.getX(), e.getY()))
			return;
		Component target = SwingUtilities.getDeepestComponentAt(m_title, e.getX() - m_rectTitle.x, e.getY() - m_rectTitle.y);
		if (target == null)
			target = m_title;
		m_title.setBounds(m_rectTitle);
		target.dispatchEvent(SwingUtilities.convertMouseEvent(m_container, e, target));
		m_container.repaint();
	}

	@Override
	public boolean isBorderOpaque() {
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Insets borderInsets = m_border.getBorderInsets(c);
		Insets insets = getBorderInsets(c);
		int temp = (insets.top - borderInsets.top) / 2;
		m_border.paintBorder(c, g, x, y + temp, width, height - temp);
		Dimension size = m_title.getPreferredSize();
		m_rectTitle.setBounds(OFFSET, 0, size.width, size.height);
		SwingUtilities.paintComponent(g, m_title, (Container) c, m_rectTitle);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		Dimension size = m_title.getPreferredSize();
		Insets insets = m_border.getBorderInsets(c);
		insets.top = Math.max(insets.top, size.height);
		return insets;
	}
}

package ui.immediate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * A bar at the top of a panel that tells where the mouse is and whether it is pressed, with a
 * button that closes the bar.
 */
public class BasicToolbar extends ImmediateModeComponent {
	private static final long serialVersionUID = 1L;

	private static final int WIDTH = 260;
	private static final int HEIGHT = 28;

	protected BasicToolbar(InteractionContext context) {
		super(context);
	}

	/**
	 * @return a bar on the panel of the context, to be shown.
	 */
	public static BasicToolbar create(InteractionContext context) {
		return new BasicToolbar(context);
	}

	@Override
	protected Rectangle layoutIn(int iWidth, int iHeight) {
		return new Rectangle(Math.max(0, (iWidth - WIDTH) / 2), 4, WIDTH, HEIGHT);
	}

	@Override
	protected void paintFrame(Graphics2D g) {
		g.setColor(new Color(30, 30, 30, 160));
		g.fillRoundRect(0, 0, WIDTH, HEIGHT, 10, 10);
		Point2D p = m_context.mousePosition();
		String sMouse = (p == null) ? "-" : (int) p.getX() + ", " + (int) p.getY() + (m_context.isMouseDown() ? " (down)" : "");
		g.setColor(Color.WHITE);
		g.drawString(sMouse, 10, HEIGHT / 2 + g.getFontMetrics().getAscent() / 2 - 1);
		if (button(g, new Rectangle(WIDTH - 30, 4, 24, HEIGHT - 8), "x"))
			setVisible(false);
	}
}

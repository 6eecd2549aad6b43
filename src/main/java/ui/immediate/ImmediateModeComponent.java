package ui.immediate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A component drawn over a panel and redrawn at each frame while it is shown: it asks its
 * {@link InteractionContext} for the mouse at each frame; only the clicks on it are its own, run
 * by a frame drawn at their release.
 */
public abstract class ImmediateModeComponent extends JComponent {
	private static final long serialVersionUID = 1L;

	/** milliseconds between two frames */
	private static final int FRAME_DELAY = 40;

	protected final InteractionContext m_context;
	private final Timer m_timer = new Timer(FRAME_DELAY, e -> nextFrame());
	private boolean m_bMouseDown;
	/** where a press on this component was released, in its coordinates, until a frame runs it */
	private Point m_click;

	protected ImmediateModeComponent(InteractionContext context) {
		m_context = context;
		setOpaque(false);
		super.setVisible(false);
		addToPanel();
		// the component takes the mouse from the panel's canvas under it: the moves go on to the panel, the clicks
		// are its own and don't act in the panel; a release runs its frame at once (or the next frame, while the
		// component is not shown), so no click is lost between two frames
		addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent e) { m_bMouseDown = true; repaint(); }
			@Override public void mouseReleased(MouseEvent e) { m_bMouseDown = false; m_click = e.getPoint(); paintImmediately(0, 0, getWidth(), getHeight()); }
		});
		if (context instanceof Component panel && context instanceof MouseListener listener && context instanceof MouseMotionListener motionListener) {
			MouseAdapter forward = new MouseAdapter() {
				@Override public void mouseEntered(MouseEvent e) { listener.mouseEntered(toPanel(e)); }
				@Override public void mouseExited(MouseEvent e) { listener.mouseExited(toPanel(e)); }
				@Override public void mouseMoved(MouseEvent e) { motionListener.mouseMoved(toPanel(e)); }
				private MouseEvent toPanel(MouseEvent e) { return SwingUtilities.convertMouseEvent(ImmediateModeComponent.this, e, panel); }
			};
			addMouseListener(forward);
			addMouseMotionListener(forward);
		}
	}

	/**
	 * Showing starts the frames; hiding stops them and takes the component off its panel.
	 */
	@Override
	public void setVisible(boolean bVisible) {
		super.setVisible(bVisible);
		if (bVisible) {
			if (getParent() == null)
				addToPanel();
			nextFrame();
			m_timer.start();
		} else {
			m_timer.stop();
			Container parent = getParent();
			if (parent != null) {
				parent.remove(this);
				parent.repaint();
			}
		}
	}

	/**
	 * Drawn above the content of a layered panel, out of the panel's layout (a BorderLayout refuses a layer as
	 * constraint and would give it the canvas's place): it places itself at each frame.
	 */
	private void addToPanel() {
		if (m_context instanceof JLayeredPane layered) {
			LayoutManager layout = layered.getLayout();
			layered.setLayout(null);
			layered.add(this, JLayeredPane.PALETTE_LAYER);
			layered.setLayout(layout);
		} else if (m_context instanceof Container container)
			container.add(this);
	}

	/**
	 * @return the place of the component in its panel, from the size of the panel.
	 */
	protected abstract Rectangle layoutIn(int iWidth, int iHeight);

	/**
	 * Draws the frame and runs what the mouse did on it.
	 */
	protected abstract void paintFrame(Graphics2D g);

	/**
	 * Follows the size of the panel and draws the next frame.
	 */
	private void nextFrame() {
		setBounds(layoutIn(m_context.getWidth(), m_context.getHeight()));
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			paintFrame(g2);
		} finally {
			g2.dispose();
			m_click = null;
		}
	}

	/**
	 * @return the mouse in the coordinates of this component, null when it is outside the panel.
	 */
	protected Point2D mouse() {
		Point2D p = m_context.mousePosition();
		if (p == null)
			return null;
		return new Point2D.Double(p.getX() - getX(), p.getY() - getY());
	}

	/**
	 * Draws a button.
	 *
	 * @return true in the frame that runs a press on the component released over it.
	 */
	protected boolean button(Graphics2D g, Rectangle r, String sLabel) {
		Point2D p = mouse();
		boolean bHover = p != null && r.contains(p);
		g.setColor(bHover ? (m_bMouseDown ? Color.ORANGE.darker() : Color.ORANGE) : new Color(60, 60, 60, 200));
		g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
		g.setColor(Color.WHITE);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(sLabel, r.x + (r.width - fm.stringWidth(sLabel)) / 2, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
		return m_click != null && r.contains(m_click);
	}
}

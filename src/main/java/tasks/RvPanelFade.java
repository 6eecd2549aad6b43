package tasks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Fades a panel out (or in) by drawing over it, in its background colour, a veil whose opacity
 * changes over the given time. The veil stays over the panel after a fade out or a hide, and goes
 * after a fade in.
 */
public class RvPanelFade
{
	public enum FadeMode { FADE_OUT, HIDE, FADE_IN }

	private static final int STEP_MS = 40;
	/** The veil over each faded component */
	private static final Map<Component, Veil> s_veils = new WeakHashMap<>();

	private final Component m_component;
	private final FadeMode m_mode;
	private final int m_durationMs;
	private final List<Runnable> m_then = new ArrayList<>();
	private Timer m_timer;
	private boolean m_bDone = false;

	/** @param bStart if true the fade starts now, else at {@link #start()} */
	public RvPanelFade(Component component, FadeMode mode, int durationMs, boolean bStart)
	{
		m_component = component;
		m_mode = mode;
		m_durationMs = Math.max(durationMs, 0);
		if (bStart) start();
	}

	public void start()
	{
		SwingUtilities.invokeLater(() -> {
			Veil veil = veil();
			if (veil == null) { end(null); return; }
			long t0 = System.currentTimeMillis();
			m_timer = new Timer(STEP_MS, e -> {
				float f = m_durationMs == 0 ? 1.f : Math.min(1.f, (System.currentTimeMillis() - t0) / (float) m_durationMs);
				veil.m_alpha = switch (m_mode) { case FADE_OUT -> f; case HIDE -> 1.f; case FADE_IN -> 1.f - f; };
				veil.repaint();
				if (f >= 1.f) end(veil);
			});
			m_timer.start();
		});
	}

	/** Runs the action once the fade is over (now if it is over already) */
	public synchronized void thenRun(Runnable action)
	{
		if (m_bDone) SwingUtilities.invokeLater(action);
		else m_then.add(action);
	}

	private void end(Veil veil)
	{
		if (m_timer != null) m_timer.stop();
		if (veil != null && m_mode == FadeMode.FADE_IN)
		{
			s_veils.remove(m_component);
			Component parent = veil.getParent();
			if (parent != null) { ((JComponent) parent).remove(veil); parent.repaint(); }
		}
		List<Runnable> then;
		synchronized (this) { m_bDone = true; then = new ArrayList<>(m_then); }
		then.forEach(Runnable::run);
	}

	/** The veil over the component, put in its window's layered pane; null if it shows in no window */
	private Veil veil()
	{
		JRootPane root = SwingUtilities.getRootPane(m_component);
		if (root == null || !m_component.isShowing()) return null;
		Veil veil = s_veils.get(m_component);
		if (veil == null)
		{
			veil = new Veil(m_component.getBackground());
			veil.m_alpha = m_mode == FadeMode.FADE_IN ? 1.f : 0.f;
			root.getLayeredPane().add(veil, JLayeredPane.POPUP_LAYER);
			s_veils.put(m_component, veil);
		}
		Point p = SwingUtilities.convertPoint(m_component.getParent(), m_component.getLocation(), root.getLayeredPane());
		veil.setBounds(p.x, p.y, m_component.getWidth(), m_component.getHeight());
		return veil;
	}

	private static class Veil extends JComponent
	{
		private static final long serialVersionUID = 1L;
		private final Color m_color;
		private volatile float m_alpha;

		Veil(Color color)						{ m_color = color == null ? Color.BLACK : color; }

		@Override protected void paintComponent(Graphics g)
		{
			g.setColor(new Color(m_color.getRed(), m_color.getGreen(), m_color.getBlue(), Math.round(255 * m_alpha)));
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
}

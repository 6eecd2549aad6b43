package view.gen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import util.RvTranslation;

/**
 * The box at the bottom right of a panel that tells, while a station loads in it, what is being
 * loaded (the images, then the depth buffers).
 */
@SuppressWarnings("serial")
public class RvPanelLoadInfo extends JComponent {
	private final RvPanel m_panel;

	public RvPanelLoadInfo(RvPanel panel) {
		m_panel = panel;
		setOpaque(false);
		// the box lies over the panel's heavyweight canvas: it cuts no hole in it, so that the
		// canvas stays whole where the box has nothing to tell
		setMixingCutoutShape(new Rectangle());
	}

	/** The text of the current loading step, null when nothing loads. */
	private String loadText() {
		RvPanel.RvStationLoadManager mgr = m_panel.getStationLoadManager();
		if (mgr == null || !mgr.bIsBusyLoadingStation) return null;
		String name = m_panel.locator() != null ? m_panel.locator().name() : "";
		if (!mgr.povBranchGroupReady) return RvTranslation.getString("RvPanelLoadInfo.ttc.images") + " " + name;
		if (!mgr.destinationDepthBufferProcessed || !mgr.destinationDepthBufferZProcessed) return RvTranslation.getString("RvPanelLoadInfo.ttc.depth") + " " + name;
		return null;
	}

	@Override
	protected void paintComponent(Graphics g) {
		String text = loadText();
		if (text == null) return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(30, 30, 30, 180));
		g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
		g2.setColor(Color.WHITE);
		g2.drawString(text, 10, getHeight() / 2 + g2.getFontMetrics().getAscent() / 2 - 2);
		g2.dispose();
	}
}

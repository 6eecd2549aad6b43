package deviation;

import java.awt.Color;
import java.awt.Graphics2D;

import view.gen.RvCanvas3D;
import view.threed.RvPanel3D;

/**
 * Draws the legend of the deviation colours over the 3D view of the deviation frame: one swatch a
 * class of cell, with the tolerance and the limit of the current configuration.
 */
public class RvElementDeviationOverlayContributor
{
	private static final int SWATCH = 12;
	private static final int MARGIN = 8;

	private final RvPanel3D m_panel3D;

	public RvElementDeviationOverlayContributor(RvPanel3D panel3D)
	{
		m_panel3D = panel3D;
	}

	/** Draws the legend on the canvas of its panel only */
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		if (m_panel3D == null || canvas != m_panel3D.canvas())
			return;

		double tol = RvDeviationAnalysisConfig.deviationTolerance;
		double limit = RvDeviationAnalysisConfig.deviationLimit;
		Object[][] rows = {
				{ RvDeviationMap.deviationColor(0f, tol, limit), String.format("|d| <= %.3f m", tol) },
				{ RvDeviationMap.deviationColor((float) limit, tol, limit), String.format("d >= +%.3f m", limit) },
				{ RvDeviationMap.deviationColor((float) -limit, tol, limit), String.format("d <= -%.3f m", limit) },
				{ RvDeviationMap.COLOR_NO_INFO, String.format("|d| > %.3f m", limit) } };

		int lineHeight = Math.max(SWATCH, draw.getFontMetrics().getHeight()) + 2;
		int y = canvas.getHeight() - MARGIN - rows.length * lineHeight;
		for (Object[] row : rows)
		{
			draw.setColor((Color) row[0]);
			draw.fillRect(MARGIN, y, SWATCH, SWATCH);
			draw.setColor(Color.WHITE);
			draw.drawString((String) row[1], MARGIN + SWATCH + 4, y + SWATCH);
			y += lineHeight;
		}
	}
}

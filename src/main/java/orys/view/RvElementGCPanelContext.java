package orys.view;

import orys.object.RvElementGCItem;
import orys.view.platines.RvElementGCGenericPanel;

import util.geom.RvCartesianSystem;

import view.gen.RvCanvas3D;

/**
 * How the elements are drawn on a canvas: inside the element panel of the element frame, the
 * side shown, the display modes and the view's frame come from that panel.
 */
public class RvElementGCPanelContext
{
	/** 1: one side with its vertices, 2: both sides */
	public int displayMode = 1;
	/** how the view is turned up: 1 along V, 2 along U */
	public int displayModeUp = 2;
	/** side shown: 1 front, 2 back */
	public int displaySide = 1;

	private final RvElementGCGenericPanel m_panel;

	public RvElementGCPanelContext(RvCanvas3D canvas)
	{
		m_panel = (canvas != null && canvas.panel() instanceof RvElementGCGenericPanel p) ? p : null;
		if (m_panel != null)
		{
			displayMode = m_panel.getDisplayMode();
			displayModeUp = m_panel.getDisplayModeUp();
			displaySide = m_panel.getDisplaySide();
		}
	}

	/** @return true when the canvas is the element panel's */
	public boolean isElementGCPanel()
	{
		return m_panel != null;
	}

	/** @return the frame the element panel views the element in: its calculated frame on the side shown, else its theoretical one */
	public RvCartesianSystem getViewCartesianSystem(RvElementGCItem item)
	{
		RvCartesianSystem cart = item.getCalculatedCartesian(displaySide);
		return cart != null ? cart : item.getTheoricCartesian();
	}
}

package calibration;

import util.orga.RvConfigurationManager;

/**
 * Event of an image panel. Its data manager holds "PANEL" (the panel), "PICKED POINT" (the point in
 * image pixels), "MARKER" (the marker picked or dragged, if any) and "DRAGGED" (whether the mouse
 * was dragged).
 */
public class RvImagePanelEvent
{
	private final RvConfigurationManager m_dataManager;

	public RvImagePanelEvent(RvConfigurationManager dataManager)
	{
		m_dataManager = dataManager;
	}

	public RvConfigurationManager dataManager()
	{
		return m_dataManager;
	}
}

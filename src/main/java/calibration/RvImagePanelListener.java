package calibration;

import java.util.EventListener;

/** Listener of the points picked on an image panel */
public interface RvImagePanelListener extends EventListener
{
	public void pickedPoint(RvImagePanelEvent e);
}

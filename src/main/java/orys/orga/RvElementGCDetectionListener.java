package orys.orga;

import java.util.EventListener;

/** Listener of the detections of elements run by RvAlgoDAC */
public interface RvElementGCDetectionListener extends EventListener
{
	public void onEventDetection(RvElementGCDetectionEvent e);
}

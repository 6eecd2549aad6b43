package algo.detection;

import java.util.EventListener;

/**
 * Listens to the detection factory's events (see RvDetectionFactory.addDetectionListener).
 */
public interface RvDetectionListener extends EventListener {

	public void onEventDetection(RvDetectionEvent event);
}

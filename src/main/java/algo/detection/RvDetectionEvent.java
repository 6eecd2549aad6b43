package algo.detection;

import java.util.EventObject;

/**
 * An event of the detection factory: it carries the progress of a detection job.
 */
public class RvDetectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public RvDetectionEvent(RvDetectionProgressInfo progressInfo) {
		super(progressInfo);
	}
}

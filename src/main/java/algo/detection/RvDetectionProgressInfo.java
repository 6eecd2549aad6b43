package algo.detection;

/**
 * The progress of a detection job, as a detection event carries it to the listeners: the action
 * under way, its state, a progress ratio in percent, an optional message and the detected object.
 */
public abstract class RvDetectionProgressInfo {

	/** The step of the detection. */
	public enum DetectionAction { DETECT, PROPAG, TEXTURING }

	/** The state of the step. */
	public enum DetectionState { ONGOING, DONE_SUCCESS, DONE_FAIL }

	/** The job being reported on. */
	protected final RvDetectionFactory.RvDetectionJob m_job;

	protected DetectionAction m_action = DetectionAction.DETECT;

	protected DetectionState m_state = DetectionState.ONGOING;

	/** The progress in percent, 0 when unknown. */
	protected double m_progressRatio;

	/** Extra information shown in verbose messages, if any. */
	protected String m_messageInfo;

	/** The detected object, if any. */
	protected Object m_userData;

	protected RvDetectionProgressInfo(RvDetectionFactory.RvDetectionJob job) {
		m_job = job;
	}

	public void setAction(DetectionAction action) { m_action = action; }

	public void setState(DetectionState state) { m_state = state; }

	public void setUserData(Object userData) { m_userData = userData; }

	/** @return the message that tells the progress, with the extra information if verbose */
	public abstract String getMessage(boolean bVerbose);

	/** @return the detection type, one of RvDetectionJob's TYPE_ constants */
	public abstract int getDetectionType();
}

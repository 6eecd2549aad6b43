/*
 * Builds the status text for a sphere detection job and publishes events for finished detections.
 * getMessage joins a translated sphere label, the translated action and a translated state word.
 * It then adds the diameter and a progress percentage, and the inherited extra info when verbose.
 * The two static helpers each create a fresh instance for a job, set action DETECT and a final
 * state, and hand it to RvDetectionFactory.fireEvent inside an RvDetectionEvent.
 */
package algo.detection;

import util.RvTranslation;

public class RvDetectionProgressInfoSphere extends RvDetectionProgressInfo
{
	/**
	 * Diameter shown in metres; it stays 0 unless setDiameter is called, and a zero value is
	 * hidden from ongoing messages.
	 */
	private double		m_diameter;

	public RvDetectionProgressInfoSphere(RvDetectionFactory.RvDetectionJob job)
	{
		super(job);
	}

	public void setDiameter(double val)
	{
		m_diameter = val;
	}

	@Override
	public String getMessage(boolean bVerbose)
	{
		// Every message starts with this label and a colon; PROPAG and unlisted actions add no
		// action word after it.
		String msgactionstr = new RvTranslation("Detection.ttc.sphere").toString() + ":";

		switch (m_action)
		{
			case DETECT	:	msgactionstr += new RvTranslation("Detection.ttc.actionDetect").toString(); break;
			case TEXTURING	:	msgactionstr += new RvTranslation("Detection.ttc.actionTexturing").toString(); break;
				
			case PROPAG		:	// pas applicable a la sphere
			default			:	break;
		}

		String message = null;
		switch (m_state)
		{
			case ONGOING :
				message = msgactionstr;
				message += new RvTranslation("Detection.ttc.actionOngoing").toString();
				// Zero means no diameter has been set yet, so while running only a non-zero value
				// is printed.
				if ((m_diameter != 0 ))
				{
					message += ": ";
					message += "Diametre " + String.format("%.2f", m_diameter)+ " m.";
				}
				// The ratio is truncated rather than rounded, so 42.7 prints as "( 42%)".
				if (m_progressRatio > 0)
				{
					message += " ( " + ((int) m_progressRatio) + "%)";
				}
				break;
				
			case DONE_SUCCESS :
				message = msgactionstr;
				message += new RvTranslation("Detection.ttc.actionDone").toString();
				message += ": ";
				// Always printed on success, even when zero; String.format uses the default
				// locale, so 1.5 may show as "1.50" or "1,50".
				message += "Diametre " + String.format("%.2f", m_diameter)+ " m.";
				break;
				
			case DONE_FAIL :
				message = msgactionstr;
				message += new RvTranslation("Detection.ttc.actionFailed").toString() + ".";
				break;
		}

		if (bVerbose && (m_messageInfo != null))
		{					
			message += " : " + m_messageInfo;
		}

		return message;
	}

	public static void sendMessageFail(RvDetectionFactory.RvDetectionJob job)
	{
		// The failure event carries no diameter, so its message holds only the label, the action
		// and the failure word.
		RvDetectionProgressInfoSphere progressInfo = new RvDetectionProgressInfoSphere(job);
		progressInfo.setAction(DetectionAction.DETECT);
		progressInfo.setState(DetectionState.DONE_FAIL);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
	}
	
	public static void sendMessageSuccess(RvDetectionFactory.RvDetectionJob job, double diameter)
	{
		RvDetectionProgressInfoSphere progressInfo = new RvDetectionProgressInfoSphere(job);
		progressInfo.setAction(DetectionAction.DETECT);
		progressInfo.setState(DetectionState.DONE_SUCCESS);
		progressInfo.setDiameter(diameter);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
	}
	
	@Override
	public int getDetectionType()
	{
		return 3;
	}

}

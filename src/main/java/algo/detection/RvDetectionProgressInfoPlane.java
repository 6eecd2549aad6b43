/*
 * Builds the status text for a plane detection from the state of the inherited progress info
 * (action, state, progress ratio, extra message) plus a surface area that the detection code
 * supplies through setArea. getMessage joins a translated "plane" label, the action label, the
 * state label and, where it applies, the area and the percentage.
 */
package algo.detection;

import util.RvTranslation;

/**
 * The Class RvDetectionProgressInfoPlane.
 */
public class RvDetectionProgressInfoPlane extends RvDetectionProgressInfo {

	/** The detected objects surface. */
	private double m_area;
	
	/**
	 * Instantiates a new rv detect detection progress info.
	 *
	 * @param job the job
	 */
	public RvDetectionProgressInfoPlane( RvDetectionFactory.RvDetectionJob job ) {
		super(job);
	}

	/**
	 * Sets the area of the detected objects in m².
	 *
	 * @param val the value to set
	 */
	public void setArea(double val) {
		// Kept in m² and shown as is; until the first call it stays 0, which displays as "0.00
		// m²".
		m_area = val;
	}
	
	@Override
	public String getMessage(boolean bVerbose) {
		
		String message;
		
		// Tooltip message 
		String msgactionstr = new RvTranslation("Detection.ttc.plane").toString() + ": ";

		switch (m_action) {
			case DETECT : msgactionstr += new RvTranslation("Detection.ttc.actionDetect").toString() + " "; break;
			case PROPAG : msgactionstr += new RvTranslation("Detection.ttc.actionPropag").toString()+ " "; break;
			case TEXTURING : msgactionstr += new RvTranslation("Detection.ttc.actionTexturing").toString()+ " "; break;
			default : break;
		}

		message = null;

		switch (m_state) {
			case ONGOING :
				message = msgactionstr; 
				message += " " + new RvTranslation("Detection.ttc.actionOngoing").toString();
				// Texturing does not measure surface, so the area is left out for that action.
				if (m_action != RvDetectionProgressInfo.DetectionAction.TEXTURING ) {
					message += ": Approx. surface " + String.format("%.2f", m_area) + " m\u00b2";
				}
				// The percentage is added only when positive and is truncated by the int cast, for
				// example 42.7 gives "( 42%)".
				if( m_progressRatio > 0 )
					message += " ( "+(int)m_progressRatio+"%)";
				break;
			case DONE_SUCCESS :
				message = msgactionstr;
				message += " " + new RvTranslation("Detection.ttc.actionDone").toString() ;
				if (m_action != RvDetectionProgressInfo.DetectionAction.TEXTURING ) {
					message += ": Approx. surface " + String.format("%.2f", m_area) + " m\u00b2";
				}
				break;
			case DONE_FAIL :
				message = msgactionstr;
				message += " " + new RvTranslation("Detection.ttc.actionFailed").toString()  + ".";
				break;
			default :
		}

		if( bVerbose && m_messageInfo != null ) {
			message += " : " + m_messageInfo;
		}
		
		return message;
	}

	@Override
	public int getDetectionType() {
		// Same constant as the plane case that doDetectionJob in RvDetectionFactory dispatches on.
		return RvDetectionFactory.RvDetectionJob.TYPE_PLANE;
	}

} // end of class RvDetectionProgressInfoPlane

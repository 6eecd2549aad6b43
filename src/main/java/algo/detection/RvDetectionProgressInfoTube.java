/*
 * Builds the status text for a piping detection job and publishes events describing a detected
 * tube or cylinder. fireDetectionEvent creates a fresh instance on each call and attaches the
 * detected item as user data. It derives the total length and section count from that item and
 * sends the result through RvDetectionFactory.fireEvent. getMessage turns the action, state,
 * length and section count into one translated line, appending the inherited extra info when
 * verbose.
 */
package algo.detection;

import app.deitem.RvDEItem;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import util.RvTranslation;

public class RvDetectionProgressInfoTube extends RvDetectionProgressInfo
{
	/**
	 * Number of sections found; 0 until setNbPipes is called.
	 */
	private int			m_nbPipeFound;
	
	private double		m_pipingLength;

	public RvDetectionProgressInfoTube(RvDetectionFactory.RvDetectionJob job)
	{
		super(job);
	}

	public void setNbPipes(int val){		m_nbPipeFound = val;	}
	
	public void setLength(double val){	m_pipingLength = val;	}
	
	@Override
	public String getMessage(boolean bVerbose)
	{
		String msgactionstr = new RvTranslation("Detection.ttc.piping").toString() + ":";

		switch (m_action)
		{
			case DETECT		:	msgactionstr += new RvTranslation("Detection.ttc.actionDetect").toString(); break;
			case PROPAG		:	msgactionstr += new RvTranslation("Detection.ttc.actionPropag").toString(); break;
			case TEXTURING	:	msgactionstr += new RvTranslation("Detection.ttc.actionTexturing").toString(); break;
			default			:	break;
		}

		String message = null;
		switch (m_state)
		{
			case ONGOING :
				message = msgactionstr;
				message += new RvTranslation("Detection.ttc.actionOngoing").toString();
				// Both values must be non-zero to be shown while running, so an event built
				// without an item, where both stay 0, shows only the action and state words.
				if ((m_pipingLength != 0 ) && (m_nbPipeFound != 0 ))
				{
					message += ": ";
					message += "Longueur " + String.format("%.2f", m_pipingLength)+ " m.  ( " + m_nbPipeFound + " sections)";
				}
				if (m_progressRatio > 0)
				{
					message += " ( " + ((int) m_progressRatio) + "%)";
				}
				break;
				
			case DONE_SUCCESS :
				message = msgactionstr;
				message += new RvTranslation("Detection.ttc.actionDone").toString();
				message += ": ";
				// Printed unconditionally on success, so a success event without an item reads
				// "Longueur 0.00 m.  ( 0 sections)".
				message += "Longueur " + String.format("%.2f", m_pipingLength)+ " m.  ( " + m_nbPipeFound + " sections)";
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
	
	@Override
	public int getDetectionType()
	{
		return 1;
	}

	public static void fireDetectionEvent(RvDetectionFactory.RvDetectionJob job, DetectionAction action, DetectionState state, RvDEItem detectedItem, String msg)
	{
		RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube(job);
		
		progressInfo.setAction(action);
		progressInfo.setState(state);
		progressInfo.setUserData(detectedItem);
		
		// Without an item, length and section count keep their zero defaults.
		if (detectedItem != null)
		{
			// Any non-null item that is not a RvGenericTubeItem must be a RvGenericCylinderItem,
			// otherwise this cast throws ClassCastException.
			double totalLength = (detectedItem instanceof RvGenericTubeItem ? ((RvGenericTubeItem)detectedItem).getTotalLength() : ((RvGenericCylinderItem)detectedItem).getHeight(false));
			
			// A tube with n calculated vertices has n-1 segments between them, so 5 vertices give
			// 4 sections; a cylinder always counts as one.
			int nbPipes = (detectedItem instanceof RvGenericTubeItem ? ((RvGenericTubeItem)detectedItem).nbCalculatedVertices() - 1 : 1);
			
			progressInfo.setLength(totalLength);
			progressInfo.setNbPipes(nbPipes);
		}
		
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
	}	
}

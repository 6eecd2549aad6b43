/*
 * Carries an element and the detection step it reached to detection listeners; DETECTION_FINISHED
 * is the only step so far.
 */
package orys.orga;

import orys.object.RvElementGCItem;

/** A step of the detection of an element */
public class RvElementGCDetectionEvent
{
	public enum DetectionEventType
	{
		DETECTION_FINISHED
	}

	private final RvElementGCItem m_element;
	private final DetectionEventType m_type;

	public RvElementGCDetectionEvent(RvElementGCItem element, DetectionEventType type)
	{
		m_element = element;
		m_type = type;
	}

	public RvElementGCItem getElement()	{ return m_element; }

	public DetectionEventType type()	{ return m_type; }
}

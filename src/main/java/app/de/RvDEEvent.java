package app.de;

import app.RvEvent;

/**
 * Event on a data element.
 */
public class RvDEEvent extends RvEvent
{
	private final RvDE m_de;

	public RvDEEvent(RvDE de) { m_de = de; }

	public RvDE de() { return m_de; }
}

package clash;

import app.RvEvent;

/**
 * Event on the clash structure: the change of the clash manager that modified it.
 */
public class RvClashStructureEvent extends RvEvent
{
	private final RvClashStructure m_structure;
	private final RvClashEvent m_source;

	public RvClashStructureEvent(RvClashStructure structure, RvClashEvent source)
	{
		m_structure = structure;
		m_source = source;
	}

	public RvClashStructure structure() { return m_structure; }

	public RvClashEvent sourceEvent() { return m_source; }
}

package deviation;

import app.RvEvent;

/**
 * Event on the structure of the elements with a deviation analysis: the node concerned, null when
 * the whole structure changed.
 */
public class RvElementDeviationStructureEvent extends RvEvent
{
	private final RvElementDeviationStructure m_structure;
	private final RvElementDeviationStructureNode m_node;

	public RvElementDeviationStructureEvent(RvElementDeviationStructure structure, RvElementDeviationStructureNode node)
	{
		m_structure = structure;
		m_node = node;
	}

	public RvElementDeviationStructure structure() { return m_structure; }

	public RvElementDeviationStructureNode node() { return m_node; }
}

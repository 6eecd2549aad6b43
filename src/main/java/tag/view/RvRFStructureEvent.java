package tag.view;

import util.orga.RvConfigurationManager;

/**
 * Event of an RF structure. Its data manager holds, where they apply, "NODE" (the structure node)
 * and "ITEM" (the RF item).
 */
public class RvRFStructureEvent
{
	private final RvRFStructure m_structure;
	private final RvConfigurationManager m_dataManager;

	public RvRFStructureEvent(RvRFStructure structure, RvConfigurationManager dataManager)
	{
		m_structure = structure;
		m_dataManager = dataManager != null ? dataManager : new RvConfigurationManager();
	}

	public RvRFStructure structure()	{ return m_structure; }

	public RvConfigurationManager dataManager()	{ return m_dataManager; }
}

package tasks;

import util.orga.RvConfigurationManager;

/**
 * Event sent by a task to its listeners; the task is held by the data manager under "TASK".
 */
public class RvTaskEvent
{
	private final RvConfigurationManager m_dataManager;

	public RvTaskEvent(RvConfigurationManager dataMgr)
	{
		m_dataManager = dataMgr;
	}

	public RvConfigurationManager dataManager()
	{
		return m_dataManager;
	}
}

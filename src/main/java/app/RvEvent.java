package app;

import util.orga.RvConfigurationManager;

/**
 * Base event of the application: carries its data in a configuration manager keyed by name.
 */
public class RvEvent
{
	private final RvConfigurationManager m_dataManager = new RvConfigurationManager();

	public RvConfigurationManager dataManager() { return m_dataManager; }

	/** the data stored under the given key, or null */
	public Object getEventData(String key) { return m_dataManager.getConfigurationItem(key); }

	public void setEventData(String key, Object data) { m_dataManager.setConfigurationItem(key, data); }
}

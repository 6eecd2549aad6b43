package planning.my4DElement.scenario;

import java.util.HashMap;

/**
 * Event of the scenario structure, or of a scenario being edited: its data by key (for instance
 * "SCENARIO", "SCENARIO_INITIAL_POSITION").
 */
public class RvMy4DynScenarioStructureEvent
{
	private final HashMap<String, Object> m_eventData = new HashMap<>();

	public RvMy4DynScenarioStructureEvent setEventData(String key, Object value)
	{
		m_eventData.put(key, value);
		return this;
	}

	public Object getEventData(String key)
	{
		return m_eventData.get(key);
	}
}

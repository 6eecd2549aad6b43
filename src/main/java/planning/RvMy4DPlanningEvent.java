package planning;

import java.util.EventObject;
import java.util.HashMap;

/**
 * Event of the 4D planning: its source is the planning, and it carries its data by key (for
 * instance "PLANNING", "ITEM", "SCENARIO", "KINEMATIC").
 */
public class RvMy4DPlanningEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final HashMap<String, Object> m_eventData = new HashMap<>();

	public RvMy4DPlanningEvent(RvMy4DPlanning planning)
	{
		super(planning);
		m_eventData.put("PLANNING", planning);
	}

	public RvMy4DPlanningEvent setEventData(String key, Object value)
	{
		m_eventData.put(key, value);
		return this;
	}

	public Object getEventData(String key)
	{
		return m_eventData.get(key);
	}
}

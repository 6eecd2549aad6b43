package app;

/**
 * Event whose content is given as a key and a value.
 */
public class RvGenericEvent extends RvEvent
{
	public RvGenericEvent() { }

	public RvGenericEvent(String key, Object data) { setEventData(key, data); }
}

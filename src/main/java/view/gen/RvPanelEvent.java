package view.gen;

/**
 * An event dispatched by a panel to its RvPanelListener.
 */
public class RvPanelEvent {

	public enum EventType implements IRvMaskEnum {
		EVT_TYPE_OPEN,
		EVT_TYPE_CLOSE,
		EVT_TYPE_MOUSE_ENTER,
		EVT_TYPE_MOUSE_LEAVE,
		EVT_TYPE_MOUSE_PRESSED,
		EVT_TYPE_MOUSE_RELEASED,
		EVT_TYPE_MOUSEPOS_CHANGE,
		EVT_TYPE_PICK,
		EVT_TYPE_FOV_CHANGE,
		EVT_TYPE_ORIENT_CHANGE,
		EVT_TYPE_FADED_IN,
		EVT_TYPE_IMAGE_OK,
		EVT_TYPE_HISTORY_CHANGE,
		EVT_TYPE_FINISHED;
	}

	private final RvPanel m_source;
	private final EventType m_type;
	private final Object m_oldValue;
	private final Object m_newValue;

	public RvPanelEvent(RvPanel source, EventType type) {
		this(source, type, null, null);
	}

	public RvPanelEvent(RvPanel source, EventType type, Object oldValue, Object newValue) {
		m_source = source;
		m_type = type;
		m_oldValue = oldValue;
		m_newValue = newValue;
	}

	public RvPanel source() {
		return m_source;
	}

	public EventType getType() {
		return m_type;
	}

	public Object getOldValue() {
		return m_oldValue;
	}

	public Object getNewValue() {
		return m_newValue;
	}

	/** True when the type of this event is one of the bits of the mask. */
	public boolean matchTypeMask(int mask) {
		return m_type != null && m_type.match(mask);
	}
}

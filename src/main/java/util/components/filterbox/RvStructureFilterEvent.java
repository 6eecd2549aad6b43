package util.components.filterbox;

import java.util.EventObject;

import util.orga.RvConfigurationManager;

/**
 * Sent by a {@link RvFilterBox} when its filter changes. Its source is the manager holding the
 * filter's condition tree under "CONDITION TREE", or null when the filter is removed.
 */
public class RvStructureFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final transient RvConfigurationManager m_manager;

	public RvStructureFilterEvent(RvConfigurationManager manager) {
		super(manager == null ? new Object() : manager);
		m_manager = manager;
	}

	/** @return the manager holding the condition tree, null when the filter is removed */
	public RvConfigurationManager getManager() {
		return m_manager;
	}
}

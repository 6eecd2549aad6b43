package util.components.listeners;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * Action listener that knows where it is used: the window it acts for, a name for its group of
 * actions and the component that sends the events.
 */
public abstract class RvActionListener implements ActionListener {

	protected final Component m_parent;
	protected final String m_sName;
	protected final Object m_source;

	protected RvActionListener(Component parent, String sName, Object source) {
		m_parent = parent;
		m_sName = sName;
		m_source = source;
	}
}

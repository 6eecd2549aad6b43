package util.components.listeners;

import java.awt.Component;

import javax.swing.event.ListSelectionListener;

/**
 * List selection listener that knows where it is used: the window it acts for, a name for its
 * group and the component whose selection it follows.
 */
public abstract class RvListSelectionListener implements ListSelectionListener {

	protected final Component m_parent;
	protected final String m_sName;
	protected final Object m_source;

	protected RvListSelectionListener(Component parent, String sName, Object source) {
		m_parent = parent;
		m_sName = sName;
		m_source = source;
	}
}

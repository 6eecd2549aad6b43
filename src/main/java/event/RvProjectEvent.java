package event;

import java.util.EventObject;

import io.project.IRvProject;

/**
 * Tells the listeners of the projects about one project (loaded, unloaded).
 */
public class RvProjectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final transient IRvProject m_project;

	public RvProjectEvent(Object source, IRvProject project) {
		super(source);
		m_project = project;
	}

	public IRvProject getProject() {
		return m_project;
	}
}

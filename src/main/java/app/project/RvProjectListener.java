/*
 * Receives RvProjectManager's notices when a project is added, removed, published, unloaded or
 * activated, and when projects finish loading.
 */
package app.project;

import app.RvEvent;
import app.RvGenericEvent;

import event.RvProjectEvent;

import java.util.EventListener;

public interface RvProjectListener extends EventListener
{
	public void projectAdded(RvEvent e);

	public void projectRemoved(RvEvent e);

	public void projectUpdated(RvGenericEvent e);

	public void projectUnloaded(RvProjectEvent e);

	public void projectIsActiveModified(RvGenericEvent e);

	public void projectsLoaded(RvGenericEvent e);
}

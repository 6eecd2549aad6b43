package tasks;

import java.util.EventListener;

/**
 * Listens to the changes of a task's state.
 */
public interface RvTaskListener extends EventListener
{
	void statusModified(RvTaskEvent e);
	void innerDataModified(RvTaskEvent e);
	void progressModified(RvTaskEvent e);
	void taskCompleted(RvTaskEvent e);
	void taskCancelled(RvTaskEvent e);
	void taskPaused(RvTaskEvent e);
	void taskResumed(RvTaskEvent e);
}

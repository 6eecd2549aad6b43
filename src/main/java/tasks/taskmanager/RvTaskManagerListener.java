package tasks.taskmanager;

import java.util.EventListener;

/**
 * Listens to the events of a task manager.
 */
public interface RvTaskManagerListener extends EventListener
{
	void fireEvent(RvTaskManagerEvent event);
}

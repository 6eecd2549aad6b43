package tasks;

/**
 * Shows the progress of a task (such as the splash screen while the application loads).
 */
public interface IRvTaskProgressListener
{
	/** @param progress from 0 to 1 */
	void setProgres0to1(double progress);
	void setStepText(String text);
	/** The task is over */
	void end();
}

package renvevo;

/**
 * Interface to inform of the progress of a long work.
 * 
 */
@FunctionalInterface
public interface ProgressWatcher
{
	/**
	 * Signals the status.
	 * 
	 * @param i
	 *            the current step.
	 * @param total
	 *            the total number of steps.
	 */
	void accept(int i, int total);
}

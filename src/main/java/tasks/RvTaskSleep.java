/*
 * Simulates a pauseable task that advances one step per sleep of sleepDummy milliseconds until
 * lengthOfTask steps are done or it is cancelled, reporting the percent after each step.
 */
package tasks;

import javax.swing.JTable;

import util.components.RvProgressBar;
import util.logging.Rvlog;

public class RvTaskSleep extends RvTask {
	private int sleepDummy;
	private int lengthOfTask;

	public RvTaskSleep(
			RvProgressBar progressBar, 
			int sleepDummy, 
			int lengthOfTask,
			JTable table,
			int   key) 
	{
		super(progressBar);
		this.sleepDummy = sleepDummy;
		this.lengthOfTask = lengthOfTask;

		// because it is pauseable
		m_isPauseable = true;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();

		int current = 0;
		while((current < lengthOfTask) && (!isCancelled())) {

			if (!isPaused()) {
				current++;
				try {
					Thread.sleep(sleepDummy);
				}
				catch(InterruptedException ie) {
					break;
				}
				// Multiplying before dividing keeps small fractions from truncating to 0: with
				// lengthOfTask 20, step 3 gives 100*3/20 = 15.
				final int progress = 100 * current/lengthOfTask;
				setPercent(progress);
			} else {
				// while paused, check again every second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		}
		return sleepDummy * lengthOfTask;
	}
}

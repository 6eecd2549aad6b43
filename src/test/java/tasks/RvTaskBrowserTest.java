/*
 * Checks that an RvTaskBrowser builds its table model from the tasks of an RvTaskManager. Each
 * column spec has the form "field:<getter>,header:<title>", and the cell is read through the named
 * getter. Each test loads one RvTaskSleep and then reads row 0 of the model.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tasks.taskmanager.RvTaskManager;

class RvTaskBrowserTest {

	@Test
	void tableShowsEachTaskNameMilestonesProgressAndStatus() {
		RvTaskSleep task = new RvTaskSleep(null, 1, 10, null, 0);
		task.setName("TASK 1");
		task.setStartMilestone("STEP 1");
		task.setFinishMilestone("STEP 2");
		// The five specs give five columns, and the asserts read them from index 1 onwards, in the
		// order the specs are listed.
		RvTaskBrowser browser = new RvTaskBrowser(null, new String[] { "field:getName,header:Task", "field:getStartMilestone,header:Start",
				"field:getFinishMilestone,header:Finish", "field:getTaskRemainingProgress,header:Left", "field:getTaskStatus,header:Status" }, null);
		browser.load(new RvTaskManager(List.of(task), List.of("STEP 1", "STEP 2"), 4));
		assertEquals(1, browser.getModel().getRowCount());
		// A task that has not started reads 100 in the remaining-progress column and the status
		// text "Non démarré".
		assertEquals(List.of("TASK 1", "STEP 1", "STEP 2", 100, "Non démarré"),
				List.of(1, 2, 3, 4, 5).stream().map(c -> browser.getModel().getValueAt(0, c)).toList());
	}

	@Test
	void theRemainingProgressFollowsItsTask() {
		RvTaskSleep task = new RvTaskSleep(null, 1, 10, null, 0);
		task.setName("TASK 1");
		task.setStartMilestone("STEP 1");
		RvTaskBrowser browser = new RvTaskBrowser(null, new String[] { "field:getTaskProgress,header:Done", "field:getTaskRemainingProgress,header:Left" }, null);
		browser.load(new RvTaskManager(List.of(task), List.of("STEP 1"), 4));
		// The percent is set after load, so the cells must reflect the task as it is now: 40 done
		// gives 100 - 40 = 60 left.
		task.setPercent(40f);
		assertEquals(60, browser.getModel().getValueAt(0, 2));
		task.setPercent(100f);
		// At 100 percent the Done column reads 100 and the Left column reads 0.
		assertEquals(List.of(100, 0), List.of(browser.getModel().getValueAt(0, 1), browser.getModel().getValueAt(0, 2)));
	}
}

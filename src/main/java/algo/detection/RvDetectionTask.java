package algo.detection;

import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import pov.RvLocator;

import tasks.RvTask;

import tuples.Points;

import util.components.RvProgressBar;
import util.indexation.RvSpatialIndexingHelper;

import view.gen.RvCanvas3D;

/**
 * A background task that follows detection jobs that the detection factory runs one after the
 * other, the progress bar following the jobs done.
 */
public class RvDetectionTask extends RvTask {

	private final List<RvDetectionFactory.RvDetectionJob> m_jobs;

	/**
	 * Queues the jobs at once, so that the factory counts them as waiting from now on.
	 *
	 * @param whenDone run once the jobs are done, if not null
	 */
	public RvDetectionTask(List<RvDetectionFactory.RvDetectionJob> jobs, String actionName, RvProgressBar progressBar, Runnable whenDone) {
		super(progressBar);
		m_jobs = new ArrayList<>(jobs);
		setStatus(actionName);
		setStepToProceedWhenDone(whenDone);
		for (RvDetectionFactory.RvDetectionJob job : m_jobs)
			RvDetectionFactory.pushJob(job);
	}

	@Override
	public Integer doInBackground() {
		int nbDone = 0;
		try {
			for (RvDetectionFactory.RvDetectionJob job : m_jobs) {
				// the factory terminates each job once it has run it
				while (!job.isTerminated())
					Thread.sleep(50);
				nbDone++;
				setProgress(100 * nbDone / m_jobs.size());
			}
		} catch (InterruptedException e) {
			// the task was cancelled: the jobs queued go on in the factory
		}
		return nbDone;
	}

	/**
	 * Creates the detection job of the point and runs it in the background.
	 *
	 * @param detectionType one of RvDetectionJob's TYPE_ constants
	 * @param pInRefProject the picked point, in refProject's data system
	 * @param whenDone run once the detection is done, if not null
	 * @return the task, null if no job could be created
	 */
	public static RvDetectionTask launchDetectionAction(int detectionType, String resultName, RvCanvas3D canvas, Points.Point3d pInRefProject,
			RvProject refProject, List<RvSpatialIndexingHelper> sihs, Object detectionParams, Point mousePosition, RvLocator locator,
			RvGroupStructureNode parentGsNode, Path rootResultPath, RvProgressBar progressBar, String actionName, double progressStart,
			double progressRange, Runnable whenDone) {
		final RvDetectionFactory.RvDetectionJob job = RvDetectionFactory.createJob(detectionType, resultName, canvas, pInRefProject, refProject, sihs,
				detectionParams, mousePosition, locator, parentGsNode, rootResultPath, progressBar, actionName, progressStart, progressRange);
		if (job == null)
			return null;
		final List<RvDetectionFactory.RvDetectionJob> jobs = new ArrayList<>();
		jobs.add(job);
		final RvDetectionTask task = new RvDetectionTask(jobs, actionName, progressBar, whenDone);
		task.execute();
		return task;
	}
}

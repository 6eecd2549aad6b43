package algo.detection;

import app.project.RvProject;

import io.project.IRvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;

import util.indexation.RvSpatialIndexingHelper;
import util.orga.RvMessageManager;

/**
 * What a detection algorithm works with: the job that runs it (null when the algorithm is called
 * directly), the point clouds to search, the search pivot and the project its coordinates refer to,
 * where to save the intermediary results, and the messages of the run.
 */
public abstract class RvAlgoDetectionHelper {

	/** The detection job, null when the algorithm runs outside the detection factory. */
	public final RvDetectionFactory.RvDetectionJob job;

	/** The messages of the run. */
	public RvMessageManager messageManager = new RvMessageManager();

	/** The directory of the intermediary results, if any. */
	public Path algoResultPath;

	/** Whether the intermediary results are saved in algoResultPath. */
	public boolean saveAlgoStepResults = false;

	/** The key of the detected item in the messages. */
	public String itemKey;

	/** The project whose data system the search pivot is given in (null: the common system). */
	public RvProject refProject;

	private Point3d m_searchPivot;

	private final List<RvSpatialIndexingHelper> m_spatialIndexingHelpers = new ArrayList<>();

	protected RvAlgoDetectionHelper(RvDetectionFactory.RvDetectionJob detectionJob) {
		job = detectionJob;
	}

	/** @return true if the job of the helper was asked to stop */
	public boolean isTerminated() {
		return job != null && job.isTerminated();
	}

	public static boolean isTerminated(RvAlgoDetectionHelper helper) {
		return helper != null && helper.isTerminated();
	}

	public void setSearchPivot(Point3d pivot, RvProject pivotRefProject) {
		m_searchPivot = (pivot != null) ? new Point3d(pivot) : null;
		refProject = pivotRefProject;
	}

	/** @return the search pivot in refProject's data system */
	public Point3d getSearchPivot() {
		return m_searchPivot;
	}

	/** @return the search pivot in the data system of destProject, null if there is none */
	public Point3d getSearchPivot(RvProject destProject) {
		return toProject(m_searchPivot, refProject, destProject);
	}

	/** @return a copy of the point moved from the data system of srcProject to that of destProject */
	protected static Point3d toProject(Point3d p, RvProject srcProject, RvProject destProject) {
		if (p == null)
			return null;
		return IRvProject.common2Data(IRvProject.data2Common(new Point3d(p), srcProject), destProject);
	}

	public void addSpatialIndexingHelpers(List<RvSpatialIndexingHelper> sihs) {
		if (sihs == null)
			return;
		for (RvSpatialIndexingHelper sih : sihs)
			if (sih != null && !m_spatialIndexingHelpers.contains(sih))
				m_spatialIndexingHelpers.add(sih);
	}

	public List<RvSpatialIndexingHelper> getSpatialIndexingHelpers() {
		return m_spatialIndexingHelpers;
	}
}

package object.obj3d.points;

import app.appstate.RvAppState;
import app.project.RvProject;

/**
 * A point of the data system, drawn as one point.
 */
public class RvPointItem extends RvPointBaseItem {

	public static final int classId = 3201;

	public RvPointItem() {
		super();
	}

	public RvPointItem(RvAppState appState, RvProject project) {
		super(appState, project);
		setItemGroupId_insideCurrentProject(0L, false);
		setPointLike(true);
	}

	/** A point read with its project stays point-like. */
	@Override
	public void setProject(RvAppState appState, RvProject project) {
		super.setProject(appState, project);
		setPointLike(true);
	}

	@Override
	public String type() {
		return "Point";
	}

	@Override
	public int classId() {
		return classId;
	}
}

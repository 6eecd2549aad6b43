package object.obj3d.points;

import app.appstate.RvAppState;
import app.project.RvProject;

/**
 * A point of the data system, drawn as a small sphere about it.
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

	/** A point is drawn as a sphere of radiusWhenPointLike about it. */
	@Override
	public Object createGeometryInstance() {
		return createPointLikeSphereGeometry();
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

package object.misc;

import app.appstate.RvAppState;
import app.project.RvProject;

import pov.RvLocator;

/**
 * The point of view of a camera (photo station): a point of view item of its own kind.
 */
public class RvCameraItem extends RvPovItem {

	public static final int classId = 1004;

	public RvCameraItem() {
		super();
	}

	public RvCameraItem(RvAppState appState, RvProject project, RvLocator locator) {
		super(appState, project, locator);
	}

	@Override
	public String type() {
		return "Camera";
	}

	@Override
	public int classId() {
		return classId;
	}
}

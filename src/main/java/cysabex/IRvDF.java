package cysabex;

import app.appstate.RvAppState;

/**
 * A docking frame whose panel is handed in after the frame is built (point of view, site level).
 */
public interface IRvDF {

	/**
	 * Called at the end of the frame's construction with the application state. The frames that
	 * need it at that time override this; the panel itself comes later.
	 */
	default void init(RvAppState appState) {
	}
}

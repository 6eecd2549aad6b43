package view.gen;

/**
 * A panel on which actions can be carried out (camera, projection, cursor, mouse events), and
 * which is redrawn after them.
 */
public interface IRvActionnablePanel {

	void forcePanelToRedraw();

	/** Puts the camera back where it shows the panel's content. */
	void resetCameraPosition();

	/** Shows the cursor of the id (see RvCursorManager). */
	void setCursor(String cursorKey);

	void setProjectionMode(RvCanvas3D.ProjectionMode projMode);

	RvCanvas3D.ProjectionMode projectionMode();

	void handleRvMouseEvent(RvPanelActionHelper.RvPanelMouseEvent me);
}

package ui.immediate;

import java.awt.geom.Point2D;

/**
 * What an immediate-mode component reads of the panel it is drawn on, at each frame.
 */
public interface InteractionContext {

	/**
	 * @return the position of the mouse in the panel, null when it is outside.
	 */
	Point2D mousePosition();

	/**
	 * @return true while a mouse button pressed inside the panel is held.
	 */
	boolean isMouseDown();

	int getWidth();

	int getHeight();
}

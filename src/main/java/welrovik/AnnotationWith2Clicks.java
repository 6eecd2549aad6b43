package welrovik;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * An annotation of the screenshot editor drawn by two clicks: the first gives its start, the
 * second its end. Points are in image coordinates; the drawing transform maps them to the screen.
 */
public abstract class AnnotationWith2Clicks {

	/** First click, in image coordinates; null before it. */
	protected Point2D m_i_start = null;
	/** Second click, in image coordinates; null before it. */
	protected Point2D m_i_end = null;

	protected AnnotationWith2Clicks() {
	}

	/**
	 * Records a click: the first sets the start, the second the end.
	 *
	 * @return true when the annotation is finished by this click.
	 */
	public boolean click(Point2D pointInImage) {
		if (m_i_start == null) {
			m_i_start = pointInImage;
			setCurrentMousePosition(pointInImage);
			return false;
		}
		if (m_i_end == null) {
			m_i_end = pointInImage;
			setCurrentMousePosition(pointInImage);
		}
		return isFinished();
	}

	/** Moves the annotation by the given offset, in image coordinates. */
	public void translate(double dx, double dy) {
		if (m_i_start != null)
			m_i_start.setLocation(m_i_start.getX() + dx, m_i_start.getY() + dy);
		if (m_i_end != null)
			m_i_end.setLocation(m_i_end.getX() + dx, m_i_end.getY() + dy);
	}

	/** Scales the points, for an image that became the given times larger. */
	public void scale(double factor) {
		if (m_i_start != null)
			m_i_start.setLocation(m_i_start.getX() * factor, m_i_start.getY() * factor);
		if (m_i_end != null)
			m_i_end.setLocation(m_i_end.getX() * factor, m_i_end.getY() * factor);
	}

	/** The mouse position, in image coordinates, that an unfinished annotation follows. */
	public abstract void setCurrentMousePosition(Point2D currentPosition);

	/** Takes the colours and thickness chosen in the editor. */
	public abstract void updateProperties();

	/** Shows the colours and thickness of this annotation in the editor. */
	public abstract void updateParentWithProperties();

	public abstract void draw(Graphics g, AffineTransform affineTransform, boolean isSelected);

	/**
	 * Draws the selection handles, or with isChekingForSelection only tells whether the mouse
	 * selection area of the editor hits one.
	 */
	public abstract boolean drawSelectionCircles(Graphics2D g, AffineTransform affineTransform, boolean isChekingForSelection);

	public abstract boolean isFinished();

	public abstract ToolProperties getType();

	/** @return true when the mouse selection area of the editor touches this annotation. */
	public abstract boolean amIConcernedByClick();
}

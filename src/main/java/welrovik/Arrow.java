/*
 * Draws an arrow annotation between two clicked points on the screenshot, following the mouse
 * until the second point is set. draw maps the stored points through the view transform and caches
 * the results. drawSelectionCircles and amIConcernedByClick then work on those cached screen
 * positions, so they reflect the last draw. Colors and thickness are copied from and back to the
 * screenshot manager through updateProperties and updateParentWithProperties.
 */
package welrovik;

import IO.ScreenshotManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import tuples.Points;

import util.Rv_DefaultColors;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

public class Arrow extends AnnotationWith2Clicks {
	@Deprecated
  private ScreenshotManager m_parent;

	private Color m_backgroundColor  = Rv_DefaultColors.Orange;
  private Color m_edgeColor = Rv_DefaultColors.Orange;
  /**
   * Flags passed to drawArrowLine alongside the two endpoints; only the second is on by default.
   */
  boolean m_bArrow1 = false;
  boolean m_bArrow2 = true;
  private Point2D m_mousePos = null;
  private int m_thickness;
  private Stroke m_fillStroke;
  private Composite m_fillComposite;
  private Composite m_hedgeComposite;
  /**
   * Transform from the last draw or selection pass; getTransformedPoint uses it.
   */
  private AffineTransform m_transform = new AffineTransform();
  /**
   * Endpoints in transformed coordinates, refreshed by each draw and read by the selection code.
   */
  private Point2D m_transformedStart = new Point2D.Double();
  private Point2D m_transformedEnd = new Point2D.Double();

  public Arrow(ScreenshotManager parent){
  	super();
  	m_parent = parent;
  }

  @Override
  public void setCurrentMousePosition(Point2D currentPosition) {
    m_mousePos = currentPosition;
  }

  @Override
  public void updateProperties() {
  	// Both the fill and the edge color take the manager's chosen color; the chosen background
  	// color is not read.
  	if (m_parent != null) {
	    m_backgroundColor = m_parent.getChosenColor();
	    m_edgeColor = m_parent.getChosenColor();
	    m_thickness = m_parent.getThickness();
  	}
  }

  @Override
  public void updateParentWithProperties() {
    // Writes this arrow's colors and thickness back to the manager, with the background color set
    // from the fill color.
    m_parent.setChosenBackgroundColor(m_backgroundColor);
    m_parent.setChosenColor(m_edgeColor);
    m_parent.setLineThickness(m_thickness);
  }

  @Override
  public void draw(Graphics g, AffineTransform affineTransform, boolean isSelected) {
    if (m_i_start == null) {
      return;
    }

    // Nothing is drawn while the stored mouse position is under 5 units from the start point.
    if (m_mousePos.distance(m_i_start) < 5) {
      return;
    }

    m_transform = affineTransform;

    m_transformedStart = getTransformedPoint(m_i_start);
    // Before the second click, the arrow ends at the current mouse position.
    if (m_i_end != null) {
      m_transformedEnd = getTransformedPoint(m_i_end);
    } else {
      m_transformedEnd = getTransformedPoint(m_mousePos);
    }
    // Stroke width and head sizes scale with the transform. A thickness of 3 at a scale of 2 gives
    // a 6-unit stroke, an arrowSize1 of 24 and an arrowSize2 of 12; arrowSize2 uses the Y scale.
    java.awt.Stroke s = new BasicStroke((float)(m_thickness * affineTransform.getScaleX()));
    double arrowSize1 = m_thickness * 4 * affineTransform.getScaleX();
    double arrowSize2 = m_thickness * 2 * affineTransform.getScaleY();
    RvUtilJava2D.drawArrowLine(
    		(Graphics2D) g,
    		ScreenshotManager.convertFromPoint2DToPoint2d(m_transformedStart),
    		ScreenshotManager.convertFromPoint2DToPoint2d(m_transformedEnd),
        arrowSize2,
        arrowSize1,
        m_bArrow1,
        m_bArrow2,
        m_backgroundColor,
        m_edgeColor,
        m_fillStroke,
        s,
        m_fillComposite,
        m_hedgeComposite);

		if (isSelected) {
		  drawSelectionCircles((Graphics2D) g, affineTransform, false);
		}
  }

  @Override
  public boolean drawSelectionCircles(Graphics2D g, AffineTransform affineTransform, boolean isChekingForSelection) {
    if (g == null) {
      return false;
    }
  	
  	m_transform = affineTransform;

    Composite composite =
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
    util.graphics.RvParamDraw2D param =
        new util.graphics.RvParamDraw2D(
            Color.GREEN,
            Color.BLACK,
            null,
            new BasicStroke(1),
            composite,
            null,
            null);
    float pointSize = 15.f;
    Points.Point2f start = new Points.Point2f((float) m_transformedStart.getX(), (float) m_transformedStart.getY());
    Points.Point2f end = new Points.Point2f((float) m_transformedEnd.getX(), (float) m_transformedEnd.getY());

    // In checking mode, the result of drawSelectPoint on the endpoints is returned; the || stops
    // at the start point when that call already reports true.
    if (isChekingForSelection) {
      if (RvUtilJava2D.drawSelectPoint(true, null, g, start, param, pointSize, affineTransform)
          || RvUtilJava2D.drawSelectPoint(true, null, g, end, param, pointSize, affineTransform)) {
        return true;
      }
      return false;
    }

    // Otherwise both endpoint handles are drawn and false is returned.
    RvUtilJava2D.drawSelectPoint(true, null, g, start, param, pointSize, affineTransform);
    RvUtilJava2D.drawSelectPoint(true, null, g, end, param, pointSize, affineTransform);
    return false;
  }

  /**
   * Maps a point through the cached transform into a new object; null passes through unchanged.
   */
  private Point2D getTransformedPoint(Point2D point) {
    if (point != null) {
      return m_transform.transform(point, null);
    } else {
      return point;
    }
  }

  @Override
  public boolean isFinished() {
    if (m_i_end != null) {
      return true;
    }
    return false;
  }

  @Override
  public ToolProperties getType() {
    return ToolProperties.ARROWS;
  }

  @Override
  public boolean amIConcernedByClick() {
  	// Only a finished arrow can be picked.
  	if (!isFinished()) {
  		return false;
  	}

    Rectangle2D mouseSelectionArea = m_parent.getMouseSelectionArea();

    if (mouseSelectionArea == null) {
      return false;
    }

    // Tests the segment between the cached endpoints against the selection area; with a thickness
    // of zero or less no test runs and false is returned.
    for (double compt = -m_thickness; compt < m_thickness; compt++) {
      Line2D l = new Line2D.Double(m_transformedStart, m_transformedEnd);
      if (l.intersects(mouseSelectionArea)) {
        return true;
      }
    }

    return false;
  }
}

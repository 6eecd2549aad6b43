/*
 * Draws an ellipse annotation inscribed in the rectangle between two clicked points, following the
 * mouse until the second point is set. draw maps both points through the view transform and stores
 * the normalized corners of that rectangle. drawSelectionCircles uses those corners for four
 * handles and amIConcernedByClick uses them for hit testing, so both reflect the last draw. Fill
 * color, edge color and thickness are read from and written back to the screenshot manager.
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
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import tuples.Points;

import util.Rv_DefaultColors;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

public class Circles extends AnnotationWith2Clicks {
  private ScreenshotManager m_parent;
  /**
   * Default fill is black with an alpha of 3 out of 255, nearly transparent.
   */
  private Color m_myFillColor = new Color(0, 0, 0, 3);
  private Color m_myEdgeColor =  Rv_DefaultColors.Orange;
  double m_arrowHeight = 5;
  double m_arrowWidth = 5;
  boolean m_bArrow1 = false;
  boolean m_bArrow2 = true;
  private Point2D m_mousePos = null;
  private int m_thickness;
  /**
   * Top-left ([0]) and bottom-right ([1]) corners of the ellipse's bounding box in transformed
   * coordinates; both stay null until the first draw with a start point.
   */
  private Point2D[] m_calculatedPoints = new Point2D[2];

  public Circles(ScreenshotManager parent){
  	super();
  	m_parent = parent;
  }

  @Override
  public void setCurrentMousePosition(Point2D currentPosition) {
    m_mousePos = currentPosition;
  }

  @Override
  public void updateProperties() {
    if (m_parent != null) {
      // Unlike the arrow, the fill comes from the manager's background color.
      this.m_myFillColor = m_parent.getChosenBackgroundColor();
      this.m_myEdgeColor = m_parent.getChosenColor();
      this.m_thickness = m_parent.getThickness();
    }
  }

  @Override
  public void updateParentWithProperties() {
    if (m_parent != null) {
      m_parent.setChosenColor(m_myEdgeColor);
      m_parent.setChosenBackgroundColor(m_myFillColor);
      m_parent.setLineThickness(m_thickness);
    }
  }

  @Override
  public void draw(Graphics g, AffineTransform affineTransform, boolean isSelected) {
    if (m_i_start == null) {
      return;
    }
    // Used as the end point only while no second click is stored.
    Point2D localEnd = m_mousePos;
    // Edge width scales with the X scale of the transform: a thickness of 2 at a scale of 1.5
    // gives a 3-unit stroke.
    Stroke hedgeStroke  =new BasicStroke((float)(m_thickness  * affineTransform.getScaleX()));
    if (calculateOrInvertPoints(localEnd, affineTransform)) {

      // Width and height are truncated to whole units; corners (10,20) and (50,40) give 40 and 20.
      int width = (int) (m_calculatedPoints[1].getX() - m_calculatedPoints[0].getX());
      int height = (int) (m_calculatedPoints[1].getY() - m_calculatedPoints[0].getY());

      Ellipse2D ellipse = new Ellipse2D.Double(m_calculatedPoints[0].getX(), m_calculatedPoints[0].getY(), width, height);
      RvUtilJava2D.drawEllipse(
      		(Graphics2D) g,
          ellipse, 
          this.m_myEdgeColor,
          hedgeStroke,
          this.m_myFillColor, 
          true, 
          true,
          null);

      // Corner handles appear only on a finished, selected ellipse.
      if (isSelected && this.isFinished()) {
        drawSelectionCircles((Graphics2D) g, affineTransform, false);
      }
    }
  }

  @Override
  public boolean drawSelectionCircles(Graphics2D g, AffineTransform affineTransform, boolean isChekingForSelection) {
    if (g == null) {
      return false;
    }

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
    // The four handles sit on the corners of the bounding box, not on the ellipse itself.
    Points.Point2f topLeft = new Points.Point2f((float) m_calculatedPoints[0].getX(), (float) m_calculatedPoints[0].getY());
    Points.Point2f topRight = new Points.Point2f((float) m_calculatedPoints[1].getX(), (float) m_calculatedPoints[0].getY());
    Points.Point2f bottomRight = new Points.Point2f((float) m_calculatedPoints[1].getX(), (float) m_calculatedPoints[1].getY());
    Points.Point2f bottomLeft = new Points.Point2f((float) m_calculatedPoints[0].getX(), (float) m_calculatedPoints[1].getY());

    // In checking mode, returns true as soon as one handle's drawSelectPoint call reports true,
    // testing clockwise from top-left; later handles are then skipped.
    if (isChekingForSelection) {
      if (RvUtilJava2D.drawSelectPoint(true, null, g, topLeft, param, pointSize, affineTransform)
          || RvUtilJava2D.drawSelectPoint(true, null, g, topRight, param, pointSize, affineTransform)
          || RvUtilJava2D.drawSelectPoint(true, null, g, bottomRight, param, pointSize, affineTransform)
          || RvUtilJava2D.drawSelectPoint(true, null, g, bottomLeft, param, pointSize, affineTransform)) {
        return true;
      }
      return false;
    }

    // Otherwise draws all four handles and returns false.
    RvUtilJava2D.drawSelectPoint(true, null, g, topLeft, param, pointSize, affineTransform);
    RvUtilJava2D.drawSelectPoint(true, null, g, topRight, param, pointSize, affineTransform);
    RvUtilJava2D.drawSelectPoint(true, null, g, bottomRight, param, pointSize, affineTransform);
    RvUtilJava2D.drawSelectPoint(true, null, g, bottomLeft, param, pointSize, affineTransform);

    return false;
  }

  /**
   * Orders the transformed endpoints so corner 0 holds the smaller X and Y and corner 1 the
   * larger, which keeps width and height non-negative whatever the drag direction. For example,
   * start (50,20) and end (10,40) give corners (10,20) and (50,40). Returns false without touching
   * the corners when no start point exists.
   */
  private boolean calculateOrInvertPoints(Point2D localEnd, AffineTransform affineTransform) {
    if (m_i_start != null) {
      Point2D m_transformedStart = affineTransform.transform(m_i_start, null);
      Point2D m_transformedEnd = m_i_end == null ? affineTransform.transform(localEnd, null) : affineTransform.transform(m_i_end, null);
      m_calculatedPoints[0] = new Point2D.Double(Math.min(m_transformedStart.getX(), m_transformedEnd.getX()), Math.min(m_transformedStart.getY(), m_transformedEnd.getY()));
      m_calculatedPoints[1] = new Point2D.Double(Math.max(m_transformedStart.getX(), m_transformedEnd.getX()), Math.max(m_transformedStart.getY(), m_transformedEnd.getY()));
      return true;
    }
    return false;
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
    return ToolProperties.CIRCLES;
  }

  @Override
  public boolean amIConcernedByClick() {
    // No hit is possible before a draw has filled in the corners; unlike the arrow, an unfinished
    // ellipse can still be hit.
    if ((m_calculatedPoints[0] == null) || (m_calculatedPoints[1] == null)) {
      return false;
    }

    Rectangle2D mouseSelectionArea = m_parent.getMouseSelectionArea();

    if (mouseSelectionArea == null) {
      return false;
    }

    // The ellipse is rebuilt from the cached corners with the same truncated size used for
    // drawing.
    double width = (int) (m_calculatedPoints[1].getX() - m_calculatedPoints[0].getX());
    double height = (int) (m_calculatedPoints[1].getY() - m_calculatedPoints[0].getY());
    Ellipse2D e = new Ellipse2D.Double(m_calculatedPoints[0].getX(), m_calculatedPoints[0].getY(), width, height);

    // only a selection area crossing the ellipse border selects it, not one lying fully inside
    if (e.intersects(mouseSelectionArea) && !e.contains(mouseSelectionArea)) {
      return true;
    }

    return false;
  }
}

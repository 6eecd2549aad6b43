/*
 * Draws and hit-tests a 2D text callout for one item on a 3D canvas. The callout is a box holding
 * the item's name and/or comments, joined by an arrow to a point near the item's bounding-box
 * center, and its corners and target can be dragged. Layout is kept per viewpoint in a map from
 * key (a locator name, "3D", "TOP VIEW" or "DEFAULT") to RvTextDisplayParam, so each point of view
 * can place the box differently. Each draw or pick recomputes the geometry: it shifts the anchor
 * by any target offset, builds a screen-aligned (U, V) basis, places the box corner at the anchor
 * plus the UV offset, and projects the result to pixels. Drag handling turns pixels back into UV
 * offsets, widths or target offsets, and the map round-trips through a tagged multi-line text, a
 * '#'-separated line and a binary stream.
 */
package util.graphics;

import app.appstate.RvAppState;
import app.appstate.RvAppState.DrawingStyle;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvAppState.ItemShowMode;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.J3DGraphics2D;

import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvUtilPicking;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.ortho.RvPanelOrtho;

public class RvOverlayCommentHandler {

  /**
   * Map keys: DEFAULT is the fallback entry the constructor creates, 3D is used when a canvas or
   * point of view has no locator, and TOP VIEW is the top-view lookup key. The fourth is a suffix
   * that the binary format appends to a key to flag that a target offset follows.
   */
  private static final String KEY_DEFAULT = "DEFAULT";
  private static final String KEY_3D = "3D";
  private static final String KEY_TOP_VIEW = "TOP VIEW";
  private static final String KEY_WITH_TARGET_OFFSET = "WITH TARGET OFFSET";

  // comments are not displayed if focus point is farther than that :
  private static final double maxDistanceAllowed = 20;
  /**
   * Tolerance by which a point-cloud hit may lie in front of the arrow tip before the overlay is
   * hidden. With the tip 5.0 from the eye, a cloud point at 4.0 gives 5.0 > 4.9 and hides the
   * callout, while one at 4.2 gives 5.0 > 5.1, which is false, so the callout stays.
   */
  private static final double distThreshold = 0.9;


  /**
   * Computes into one holder the same callout geometry that drawSelectOverlay builds inline: the
   * shifted anchor, the arrow direction, the box corner in 3D and in pixels, the arrow tip and the
   * eye, each also converted to the project's common system. Returns null when the anchor lies
   * beyond maxDistanceAllowed outside a top view, falls outside the view cone, or when the arrow
   * tip coincides with the eye.
   */
  private RvOverlaySupportFields getSupportFields(RvCanvas3D canvas){

    RvOverlaySupportFields supportFields = new RvOverlaySupportFields();

    IRvProject project = m_item.getRelatedProject();

    // The anchor starts at the item's bounding-box center in data coordinates; getLookAtParameters
    // fills direction and eye in place.
    Point3d pointAt = m_item.getBoundingBox().center();
    Vector3d direction = new Vector3d();
    Point3d eye = new Point3d();
    canvas.getLookAtParameters(direction, eye, null, project);

    // false: reads the entry for this canvas's locator without creating one, falling back to
    // DEFAULT when it is absent.
    RvTextDisplayParam displayMgr = getTextDisplayParameters(canvas, false);
    double iconPointAtSize = displayMgr.getIconPointAtSize();
    supportFields.textAreaMargin = displayMgr.getTextAreaMargin();
    supportFields.textAreaWidth = displayMgr.getTextAreaWidth();

    double[] textAnchorOffsetUV = displayMgr.getTextAnchorOffsetUV();

    Vector3d targetOffset = displayMgr.getTargetOffset();


    // if the anchor point has a custom location, here we move the bounding box
    // center :
    if (targetOffset != null) {
      pointAt = RvUtilGeom.additionne(pointAt, targetOffset);
    }

    supportFields.pointAt = pointAt;
    supportFields.pointAtInCommonSystem = IRvProject.data2Common(supportFields.pointAt, project);


    // Vector from the eye to the anchor. Its length drives the distance cut-off, and in
    // perspective its direction builds the U, V basis.
    Vector3d EyePos = RvUtilGeom.vecteur(eye, supportFields.pointAt);

    if (canvas.panel() != null && canvas.panel().frameType() != FrameType.TOP_VIEW && EyePos.length() > maxDistanceAllowed) {
      return null;
    }

    // For a field of view of pi/3 this is cos(pi/6), about 0.866.
    double fovCos = Math.cos(0.5 * canvas.fieldOfView());

    if (RvUtilGeom.produitScalaire(EyePos, direction) > fovCos) {
      Vector3d U = null, V = null;

      // In parallel projection, U and V come from the camera's view direction and up vector, so
      // they follow the screen axes. In perspective, they are built from the eye-to-anchor line
      // and the world Y axis, so the box plane faces the eye.
      switch (canvas.getView().getProjectionPolicy()) {
        case org.jogamp.java3d.View.PARALLEL_PROJECTION:
          Vector3d dir = new Vector3d();
          Point3d e = new Point3d();
          Vector3d up = new Vector3d();
          canvas.getLookAtParameters(dir, e, up, project);

          U = RvUtilGeom.produitVectoriel(direction, up);
          U.normalize();

          V = RvUtilGeom.produitVectoriel(U, direction);
          V.normalize();
          break;
        case org.jogamp.java3d.View.PERSPECTIVE_PROJECTION:
        default:
          EyePos.normalize();

          Vector3d laVerticale = RvUtilGeom.axisY();
          up = laVerticale;

          U = RvUtilGeom.produitVectoriel(EyePos, up);
          U.normalize();

          V = RvUtilGeom.produitVectoriel(U, EyePos);
          V.normalize();
          break;
      }

      // arrowDir3d = u*U + v*V. With the default (0.2, 0.2) and unit orthogonal U, V, its length
      // is sqrt(0.08), about 0.283.
      supportFields.arrowDir3d = new Vector3d();
      supportFields.arrowDir3d.x = textAnchorOffsetUV[0] * U.x + textAnchorOffsetUV[1] * V.x;
      supportFields.arrowDir3d.y = textAnchorOffsetUV[0] * U.y + textAnchorOffsetUV[1] * V.y;
      supportFields.arrowDir3d.z = textAnchorOffsetUV[0] * U.z + textAnchorOffsetUV[1] * V.z;

      supportFields.arrowDir3dInCommoSystem = IRvProject.data2Common(supportFields.arrowDir3d, project);

      double length3d = RvUtilGeom.norme(supportFields.arrowDir3d);

      // The vector is normalized only after its length is saved, so the corner below is the anchor
      // plus 0.283 times the unit direction, which is the anchor plus 0.2U + 0.2V.
      supportFields.arrowDir3d.normalize();

      supportFields.topLeftCorner3d = RvUtilGeom.additionne(pointAt, supportFields.arrowDir3d, length3d);

      supportFields.topLeftCorner3dInCommonSystem = IRvProject.data2Common(supportFields.topLeftCorner3d, project);

      Point2d topLeftCorner2D = canvas.get3DTo2DPoint(supportFields.topLeftCorner3dInCommonSystem);

      // The int casts truncate the pixel coordinates toward zero.
      supportFields.topLeft = new Point2i((int) topLeftCorner2D.x, (int) topLeftCorner2D.y);


      // **Offseted target**

      supportFields.target3d = RvUtilGeom.additionne(supportFields.topLeftCorner3d, supportFields.arrowDir3d, -(length3d - iconPointAtSize));
      // target3d, set just above, is the arrow tip. Stepping back from the corner by (length3d -
      // iconPointAtSize) leaves it iconPointAtSize from the anchor along the arrow: with the
      // defaults, 0.10 from the anchor and about 0.183 short of the box corner.
      supportFields.target3dInCommonSystem = IRvProject.data2Common(supportFields.target3d, project);

      supportFields.eye3d = new Point3d(eye);
      supportFields.eye3dInCommonSystem = IRvProject.data2Common(supportFields.eye3d, project);


      supportFields.directionToTarget3d = RvUtilGeom.vecteur(supportFields.eye3d, supportFields.target3d);
      supportFields.distTarget = supportFields.directionToTarget3d.length();

      // A tip at the eye gives no direction that can be normalized, so the callout is dropped.
      if (supportFields.distTarget < 1.0e-6) {
        return null;
      }

      supportFields.directionToTarget3d.normalize();
      supportFields.directionToTarget3dInCommonSystem = IRvProject.data2Common(supportFields.directionToTarget3d, project);


    } else {
      return null;
    }

    return supportFields;

  }

  /**
   * Holds one viewpoint's callout layout. It stores the arrow-tip distance, the UV offset of the
   * box corner from the anchor, the margin and width in pixels, and an optional 3D offset that
   * moves the anchor off the bounding-box center. It also keeps a separate set of integer top-view
   * values, which it only stores and serializes. It writes itself as a tagged block or as
   * '#'-separated fields and can refill itself from the latter.
   */
  private static class RvTextDisplayParam {

    // ********************************** DEFAULT PARAMETERS

    private static final double[] defaultTextAnchorOffsetUV = {0.2, 0.2};
    /**
     * The constructor stores these static arrays by reference, so every new instance shares them
     * until a setter replaces the whole array. The handler's setters and readers always pass
     * freshly built arrays.
     */
    private static final int[] defaultTextAnchorOffsetTopView = {10, 10};

    /**
     * Default distance, in data units, from the anchor to the arrow tip.
     */
    private static final double defaultSize = 0.10;
    private static final int defaultSizeTopView = 10;

    /**
     * Default widths in pixels. A drag can shrink the 3D width, but never below 20.
     */
    private static final int textAreaWidthDefault = 200,
            textAreaWidthDefaultTopView = 100;

    private static final int textAreaMarginDefault = 1,
            textAreaMarginDefaultTopView = 5;

    // ********************************** INSTANCE PARAMETERS
    private double iconPointAtSize;

    // (UV)
    private double[] textAnchorOffsetUV;

    // Margin in pixels
    private int textAreaMargin;

    // Width of the text area, in pixels. Does not count the margin (twice).
    private int textAreaWidth;

    /**
     * Only ever reset to null here; the single-line format writes a placeholder 0 in its slot.
     */
    private Point3d center;

    // POV : Top View
    private int iconPointAtSizeTopView;
    private int[] textAnchorOffsetTopView;
    private int textAreaMarginTopView;
    private int textAreaWidthTopView;

    /**
     * Key under which the entry is stored in the handler's map. The readers build entries with a
     * null key and set it afterwards.
     */
    private String key;

    // Offset to apply to the anchor point (the point at which the arrow points)
    private Vector3d targetOffset;

    // ********************************** GETTERS
    private double getIconPointAtSize() {
      return iconPointAtSize;
    }

    private double[] getTextAnchorOffsetUV() {
      return textAnchorOffsetUV;
    }

    private int getTextAreaMargin() {
      return textAreaMargin;
    }

    private int getTextAreaWidth() {
      return textAreaWidth;
    }

    private Point3d getCenter() {
      return center;
    }

    private int getIconPointAtSizeTopView() {
      return iconPointAtSizeTopView;
    }

    private int[] getTextAnchorOffsetTopView() {
      return textAnchorOffsetTopView;
    }

    private int getTextAreaMarginTopView() {
      return textAreaMarginTopView;
    }

    private int getTextAreaWidthTopView() {
      return textAreaWidthTopView;
    }

    private String getKey() {
      return key;
    }

    private Vector3d getTargetOffset() {
      return targetOffset;
    }

    // ********************************** SETTERS
    public void setIconPointAtSize(double val) {
      iconPointAtSize = val;
    }

    public void setTextAnchorOffsetUV(double[] val) {
      textAnchorOffsetUV = val;
    }

    public void setTextAreaMargin(int val) {
      textAreaMargin = val;
    }

    public void setTextAreaWidth(int val) {
      textAreaWidth = val;
    }

    public void setCenter(Point3d val) {
      center = val;
    }

    public void setIconPointAtSizeTopView(int val) {
      iconPointAtSizeTopView = val;
    }

    public void setTextAnchorOffsetTopView(int[] val) {
      textAnchorOffsetTopView = val;
    }

    public void setTextAreaMarginTopView(int val) {
      textAreaMarginTopView = val;
    }

    public void setTextAreaWidthTopView(int val) {
      textAreaWidthTopView = val;
    }

    public void setKey(String val) {
      key = val;
    }

    public void setTargetOffset(Vector3d val) {
      targetOffset = val;
    }


    // ********************************** CONSTRUCTOR
    public RvTextDisplayParam(String key) {

      // Starts from class defaults with no target offset; the readers then overwrite the fields
      // one by one.
      setIconPointAtSize(defaultSize);

      setIconPointAtSizeTopView(defaultSizeTopView);
      setTextAnchorOffsetUV(defaultTextAnchorOffsetUV);
      setTextAnchorOffsetTopView(defaultTextAnchorOffsetTopView);
      setTextAreaMargin(textAreaMarginDefault);
      setTextAreaMarginTopView(textAreaMarginDefaultTopView);
      setTextAreaWidth(textAreaWidthDefault);
      setTextAreaWidthTopView(textAreaWidthDefaultTopView);

      setCenter(null);
      setTargetOffset(null);

      setKey(key);

    }

    // Generates description lines (joined with "\n" by the caller)
    public void appendMyDescription(List<String> lines) {

      // Block format: one "TAG:: value" line per field, bracketed by DISPLAY_PARAM and
      // DISPLAY_PARAM_END, as parsed by instantiateSpecificFieldsWithThisDescription. A null key
      // writes an empty value.
      lines.add("DISPLAY_PARAM");

      lines.add("KEY:: " + (this.key != null ? key : ""));

      lines.add("ICON POINT AT SIZE:: " + this.iconPointAtSize);

      lines.add("TEXT ANCHOR OFFSET UV:: " + this.textAnchorOffsetUV[0] + " " + this.textAnchorOffsetUV[1]);

      lines.add("TEXT AREA MARGIN:: " + String.valueOf(textAreaMargin));

      lines.add("TEXT AREA WIDTH:: " + String.valueOf(this.textAreaWidth));

      // The offset is written as -x, z, y, so an offset (1, 2, 3) appears as "-1.0 3.0 2.0".
      if (this.targetOffset != null) {
        lines.add("TARGET OFFSET:: " + String.valueOf(-this.targetOffset.x) + " " + String.valueOf(this.targetOffset.z) + " "
                + String.valueOf(this.targetOffset.y));
      }


      lines.add("ICON POINT AT SIZE TOP VIEW:: " + String.valueOf(this.iconPointAtSizeTopView));

      lines.add("TEXT ANCHOR OFFSET TOP VIEW:: " + String.valueOf(this.textAnchorOffsetTopView[0]) + " " + String.valueOf(this.textAnchorOffsetTopView[1]));

      lines.add("TEXT AREA MARGIN TOP VIEW:: " + String.valueOf(this.textAreaMarginTopView));

      lines.add("TEXT AREA WIDTH TOP VIEW:: " + String.valueOf(this.textAreaWidthTopView));

      lines.add("DISPLAY_PARAM_END");

    }

    // fields separated by "#"  
    public void appendMyDescription_singleLine(List<String> lines) {

      String decription;

      // Every field is prefixed with '#', so once the handler prepends the count the whole string
      // splits cleanly. One default entry yields "1#DEFAULT#0.1#0.2#0.2#1#200#0#10#10#10#5#100#0".
      decription = "#";
      decription += (this.key != null ? key : "");
      decription += "#" + String.valueOf(this.iconPointAtSize);
      decription += "#" + String.valueOf(this.textAnchorOffsetUV[0]);
      decription += "#" + String.valueOf(this.textAnchorOffsetUV[1]);
      decription += "#" + String.valueOf(this.textAreaMargin);
      decription += "#" + String.valueOf(this.textAreaWidth);
      decription += "#" + String.valueOf(0); // unused flag (center)
      decription += "#" + String.valueOf(this.iconPointAtSizeTopView);
      decription += "#" + String.valueOf(this.textAnchorOffsetTopView[0]);
      decription += "#" + String.valueOf(this.textAnchorOffsetTopView[1]);
      decription += "#" + String.valueOf(this.textAreaMarginTopView);
      decription += "#" + String.valueOf(this.textAreaWidthTopView);


      // A 1/0 flag tells the reader whether three offset values follow; they use the same -x, z, y
      // order as the block format.
      decription += "#" + String.valueOf(targetOffset != null ? 1 : 0);
      if (this.targetOffset != null) {
        decription += "#" + String.valueOf(-this.targetOffset.x);
        decription += "#" + String.valueOf(this.targetOffset.z);
        decription += "#" + String.valueOf(this.targetOffset.y);
      }

      lines.add(decription);

    }

    /**
     * @return returns a counter incremented by field size
     */
    public int instantiateWithThisDescription_singleLine(String[] fields, int startIndex) {

      // Consumes 13 fields, or 16 when the offset flag is 1, and returns the next index: starting
      // at 1, it returns 14 or 17. Any flag other than 1 means no offset. Parse errors and a
      // too-short array throw to the caller.
      int ctr = startIndex;

      setKey(fields[ctr++]);

      setIconPointAtSize(Double.parseDouble(fields[ctr++]));

      double[] textAnchorOffsetUV = new double[2];
      textAnchorOffsetUV[0] = Double.parseDouble(fields[ctr++]);
      textAnchorOffsetUV[1] = Double.parseDouble(fields[ctr++]);
      setTextAnchorOffsetUV(textAnchorOffsetUV);

      setTextAreaMargin(Integer.parseInt(fields[ctr++]));

      setTextAreaWidth(Integer.parseInt(fields[ctr++]));

      // unused flag (center)
      int useCenter = Integer.parseInt(fields[ctr++]);


      setIconPointAtSizeTopView(Integer.parseInt(fields[ctr++]));

      int[] textAnchorOffsetTopView = new int[2];
      textAnchorOffsetTopView[0] = Integer.parseInt(fields[ctr++]);
      textAnchorOffsetTopView[1] = Integer.parseInt(fields[ctr++]);
      setTextAnchorOffsetTopView(textAnchorOffsetTopView);

      setTextAreaMarginTopView(Integer.parseInt(fields[ctr++]));

      setTextAreaWidthTopView(Integer.parseInt(fields[ctr++]));

      int targetOffsetFlagStatus = Integer.parseInt(fields[ctr++]);

      if (targetOffsetFlagStatus == 1) {
        Vector3d targetOffset = new Vector3d();

        // Undoes the write order: the stored -x is negated back and z and y swap back into place,
        // so (1, 2, 3), written as -1.0, 3.0, 2.0, reads back as (1, 2, 3).
        targetOffset.x = -Double.parseDouble(fields[ctr++]);
        targetOffset.z = Double.parseDouble(fields[ctr++]);
        targetOffset.y = Double.parseDouble(fields[ctr++]);

        setTargetOffset(targetOffset);

      }


      return ctr;

    }

  }

  /**
   * One layout entry per viewpoint key. The constructor always puts DEFAULT, but readBinary clears
   * the map, so DEFAULT can be absent afterwards.
   */
  private Map<String, RvTextDisplayParam> m_textDisplayManager;
  private RvDEItem m_item;

  /**
   * The handle being dragged (0 top-left corner, 1 bottom-right corner, 2 target) and the canvas
   * it was picked on; -1 and null when nothing is selected.
   */
  private int m_selectedVertexOverlayIndex = -1;
  private Canvas3D m_selectedVertexOverlayCanvas = null;

  /**
   * Box and arrow styles derived from the item's unselected style; they are assigned only in
   * updateParamTextArea.
   */
  private RvParamDraw2D m_paramTextArea = null;
  private RvParamDraw2D m_paramArrow = null;


  public boolean isEmpty() {
    if (m_textDisplayManager == null) {
      return true;
    }

    if (m_textDisplayManager.size() == 0) {
      return true;
    }

    return false;

  }

  /**
   * Box and arrow styles come out non-null only when the item and its unselected 2D style exist;
   * otherwise both stay null.
   */
  public RvOverlayCommentHandler(RvDEItem item) {

    m_textDisplayManager = new HashMap<String, RvTextDisplayParam>();
    m_item = item;

    m_textDisplayManager.put(RvOverlayCommentHandler.KEY_DEFAULT,
            new RvTextDisplayParam(RvOverlayCommentHandler.KEY_DEFAULT));

    updateParamTextArea();

  }

  // Rebuilds the text area and arrow draw parameters from the item's unselected style.
  public void updateParamTextArea() {

    // Call this again after the item's style changes, since the cached box and arrow styles are
    // not refreshed anywhere else.
    m_paramTextArea = getInstanceParamTextArea();
    m_paramArrow = getInstanceParamArrow();

  }

  /**
   * Copies the unselected style's edge paint, strokes, composites and text attributes but leaves
   * the fill paint null, which drawSelectOverlay replaces with the item's basis color at draw
   * time.
   */
  private RvParamDraw2D getInstanceParamTextArea() {
    if (m_item == null) {
      return null;
    }

    RvParamDraw2D currParam = m_item.paramDraw2D(RvAppState.ElementStatus.UNSELECTED);

    if (currParam == null) {
      return null;
    }

    // null : the item's basis color is used when drawing
    Paint fillPaint = null;
    Paint hedgePaint = currParam.hedgePaint();

    Stroke fillStroke = currParam.fillStroke();
    Stroke hedgeStroke = currParam.hedgeStroke();
    Composite fillComposite = currParam.fillComposite();
    Composite hedgeComposite = currParam.hedgeComposite();

    Hashtable<TextAttribute, Object> map = currParam.textAttributeMap();

    RvParamDraw2D paramTextArea = new RvParamDraw2D(
            fillPaint,
            hedgePaint,
            fillStroke,
            hedgeStroke,
            fillComposite,
            hedgeComposite,
            map);

    return paramTextArea;
  }

  private RvParamDraw2D getInstanceParamArrow() {
    if (m_item == null) {
      return null;
    }

    RvParamDraw2D currParam = m_item.paramDraw2D(RvAppState.ElementStatus.UNSELECTED);


    if (currParam == null) {
      return null;
    }

    // The edge paint serves as both fill and edge, so the arrow head is filled in the outline
    // color; no composites or text attributes are set.
    Paint hedgePaint = currParam.hedgePaint();

    Stroke fillStroke = currParam.fillStroke();
    Stroke hedgeStroke = currParam.hedgeStroke();
    RvParamDraw2D paramArrow = new RvParamDraw2D(
            hedgePaint,
            hedgePaint,
            fillStroke,
            hedgeStroke,
            null,
            null,
            null);

    return paramArrow;
  }

  /**
   * Keys by the point of view's locator name, or by 3D when there is no point of view or it uses
   * no locator.
   */
  private RvTextDisplayParam getTextDisplayParameters(RvPov pov, boolean bCreateAndAddToManagerIfNotExists) {

    RvLocator locator = pov != null ? pov.usedLocator() : null;

    return getTextDisplayParameters(locator != null ? locator.name() : KEY_3D, bCreateAndAddToManagerIfNotExists);
  }

  /**
   * Same keying, taken from the canvas's own point of view.
   */
  private RvTextDisplayParam getTextDisplayParameters(RvCanvas3D canvas, boolean bCreateAndAddToManagerIfNotExists) {

    RvLocator locator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;

    return getTextDisplayParameters(locator != null ? locator.name() : KEY_3D, bCreateAndAddToManagerIfNotExists);
  }

  private RvTextDisplayParam getTextDisplayParametersTopView(boolean bCreateAndAddToManagerIfNotExists) {

    return getTextDisplayParameters(KEY_TOP_VIEW, bCreateAndAddToManagerIfNotExists);

  }

  /**
   * Without creation, a missing key falls back to DEFAULT. When DEFAULT is absent too, for example
   * after readBinary loaded data that has no DEFAULT, a fresh unstored entry with class defaults is
   * returned.
   */
  private RvTextDisplayParam getTextDisplayParameters(String key, boolean bCreateAndAddToManagerIfNotExists) {

    RvTextDisplayParam mgr = null;

    if (m_textDisplayManager.containsKey(key)) {
      return m_textDisplayManager.get(key);
    } else {
      if (bCreateAndAddToManagerIfNotExists) {
        mgr = new RvTextDisplayParam(key);
        m_textDisplayManager.put(key, mgr);
      } else {
        // The fallback returned here, whether DEFAULT or a fresh instance, is not stored under the
        // requested key, so writes to it never create a per-viewpoint entry.
        mgr = m_textDisplayManager.getOrDefault(RvOverlayCommentHandler.KEY_DEFAULT,
                new RvTextDisplayParam(RvOverlayCommentHandler.KEY_DEFAULT));
      }
    }

    return mgr;

  }

  /**
   * Setters write to the canvas's own entry, creating it from class defaults if needed, so an edit
   * under one viewpoint never changes DEFAULT or other viewpoints. bFireEvent asks the item to
   * recalculate its overlay shape.
   */
  private void setTextAreaWidth(int val, RvCanvas3D canvas, boolean bFireEvent) {

    Rvlog.logger.debug("setTextAreaWidth : " + val);

    RvTextDisplayParam mgr = getTextDisplayParameters(canvas, true);

    mgr.setTextAreaWidth(val);

    if (bFireEvent && m_item != null) {
      m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }

  }

  private void setTextAnchorOffsetUV(double[] val, RvCanvas3D canvas, boolean bFireEvent) {

    RvTextDisplayParam mgr = getTextDisplayParameters(canvas, true);

    // The caller's array is copied, so later changes to it do not reach the stored layout.
    double[] valCopy = new double[2];
    valCopy[0] = val[0];
    valCopy[1] = val[1];

    mgr.setTextAnchorOffsetUV(valCopy);

    if (bFireEvent && m_item != null) {
      m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }

  }

  private void setTextAreaMargin(int val, RvCanvas3D canvas, boolean bFireEvent) {

    RvTextDisplayParam mgr = getTextDisplayParameters(canvas, true);

    mgr.setTextAreaMargin(val);

    if (bFireEvent && m_item != null) {
      m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }

  }

  private void setTextTargetOffset(Vector3d targetOffset, RvCanvas3D canvas, boolean bFireEvent) {

    // A null offset is ignored rather than clearing the stored one; a non-null one is copied
    // before it is stored.
    if (targetOffset == null) {
      return;
    }

    RvTextDisplayParam mgr = getTextDisplayParameters(canvas, true);

    mgr.setTargetOffset(new Vector3d(targetOffset));

    if (bFireEvent && m_item != null) {
      m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
    }

  }

  /**
   * Drawing and picking share one routine; passing bDraw false turns it into a hit test at the
   * given pixel.
   */
  public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {

    drawSelectOverlay(canvas, draw, true, 0, 0);

  }

  public boolean selectOverlay(int pixelPoxX, int pixelPosY, RvCanvas3D canvas) {

    // Picking measures text with the canvas's own graphics, so the box size matches what drawing
    // produced.
    return drawSelectOverlay(canvas, canvas.getGraphics2D(), false, pixelPoxX, pixelPosY);

  }

  /**
   * Returns null when there is no item, when the mouse is dragged and the item is unselected, or
   * when the bounding box is invalid or has no center. Otherwise it returns the name and/or
   * comments according to their show flags, joined by a blank line: "Pump" and "check" give
   * "Pump\n\ncheck". An empty name leaves just the comments, and with neither flag set the result
   * is empty, which callers treat as nothing to draw.
   */
  public String getTextToDisplay() {

    if (m_item == null) {
      return null;
    }

    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

    // while the mouse is dragged, only the selected item's overlay is shown :
    if (editContextManager.mouseIsDragged && !m_item.isSelected()) {
      return null;
    }

    RvBoundingBox BB = m_item.getBoundingBox();

    if (!RvBoundingBox.isValid(BB)) {
      return null;
    }

    Point3d pointAt = BB.center();

    if (pointAt == null) {
      return null;
    }


    // *******************************************************************
    // HERE IS THE TEXT :
    // *******************************************************************
    String textToDisplay = "";
    String itemName = m_item.getName() == null ? "" : m_item.getName();
    String itemComments = m_item.comments() == null ? "" : m_item.comments();

    if (m_item.isNameOverlayShown() || m_item.alwaysOverlayDrawName()) {
      textToDisplay = itemName;

    }

    if (m_item.isCommentOverlayShown() || m_item.alwaysOverlayDrawComments()) {

      if (textToDisplay.equals("")) {
        textToDisplay = itemComments;
      } else {
        textToDisplay += "\n\n" + itemComments;
      }

    }


    return textToDisplay;
  }


  /**
   * 
   * @param i : 0 : top left corner; 1 : bottom right corner; otherwise : target
   * @return 2D pixel position for the given vertex
   */
  private Point2i vertexOverlay(int i, RvPov pov, RvCanvas3D canvas,
          Point3d eyeInCommonSystem,
          Vector3d directionInCommonSystem) {

    // Rebuilds the callout geometry for a given point of view, with the eye and direction passed
    // in the common system, then measures the text to size the box. Unlike drawSelectOverlay, it
    // applies no distance, view-cone or occlusion test, and its target is the anchor itself rather
    // than the arrow tip.
    String textToDisplay = getTextToDisplay();
    if (RvUtil.isNullOrEmpty(textToDisplay)) {
      return null;
    }

    IRvProject project = m_item.getRelatedProject();

    Point3d pointAt = m_item.getBoundingBox().center();


    // get display parameters for the input POV :
    RvTextDisplayParam displayMgr = getTextDisplayParameters(pov, false);

    double[] textAnchorOffsetUV = displayMgr.getTextAnchorOffsetUV();
    int textAreaMargin = displayMgr.getTextAreaMargin();
    int textAreaWidth = displayMgr.getTextAreaWidth();
    Vector3d targetOffset = displayMgr.getTargetOffset();


    // if the anchor point has a custom location, here we move the bounding box
    // center :
    if (targetOffset != null) {
      pointAt = RvUtilGeom.additionne(pointAt, targetOffset);
    }

    Point3d pointAtInCommonSys = IRvProject.data2Common(pointAt, project);
    // The eye and direction arrive in the common system and are converted to data coordinates so
    // they match the anchor.
    Point3d eye = IRvProject.common2Data(eyeInCommonSystem, project);
    Vector3d EyePos = RvUtilGeom.vecteur(eye, pointAt);


    Vector3d direction = IRvProject.common2Data(directionInCommonSystem, project);


    Vector3d U = null, V = null;

    // ********** compute (U, V) in the plane (eye, direction)
    switch (canvas.getView().getProjectionPolicy()) {
      case org.jogamp.java3d.View.PARALLEL_PROJECTION:
        Vector3d dir = new Vector3d();
        Point3d e = new Point3d();
        Vector3d up = new Vector3d();
        // Only up is taken from the canvas here; the direction stays the one passed in.
        canvas.getLookAtParameters(dir, e, up, project);

        U = RvUtilGeom.produitVectoriel(direction, up);
        U.normalize();

        V = RvUtilGeom.produitVectoriel(U, direction);
        V.normalize();
        break;
      case org.jogamp.java3d.View.PERSPECTIVE_PROJECTION:
      default:
        EyePos.normalize();

        // " verticale d'un plan de construction (PDC)"
        Vector3d laVerticale = RvUtilGeom.axisY();
        up = laVerticale;

        U = RvUtilGeom.produitVectoriel(EyePos, up);
        U.normalize();

        V = RvUtilGeom.produitVectoriel(U, EyePos);
        V.normalize();
        break;
    }


    Vector3d arrowDir3d = new Vector3d();
    arrowDir3d.x = textAnchorOffsetUV[0] * U.x + textAnchorOffsetUV[1] * V.x;
    arrowDir3d.y = textAnchorOffsetUV[0] * U.y + textAnchorOffsetUV[1] * V.y;
    arrowDir3d.z = textAnchorOffsetUV[0] * U.z + textAnchorOffsetUV[1] * V.z;

    Vector3d arrowDir3dInCommoSystem = IRvProject.data2Common(arrowDir3d, project);

    double length3d = RvUtilGeom.norme(arrowDir3d);

    arrowDir3d.normalize();

    Point3d topLeftCorner3d = RvUtilGeom.additionne(pointAt, arrowDir3d, length3d);
    Point3d topLeftCorner3dInCommonSystem = IRvProject.data2Common(topLeftCorner3d, project);

    Point2d topLeftCorner2D = canvas.get3DTo2DPoint(topLeftCorner3dInCommonSystem);

    Point2i topLeft = new Point2i((int) topLeftCorner2D.x, (int) topLeftCorner2D.y);

    // **************************** used for text box width *********************************************
    RvParamDraw2D param = m_item.paramDraw2D(RvAppState.ElementStatus.UNSELECTED);
    Hashtable<TextAttribute, Object> textAttributeMap = param.textAttributeMap();

    int fontType = Font.PLAIN;
    float inflation = 1.0f;

    // In a top view, text size, width and margin are scaled by inflation = currentScale /
    // pixelSizeInMeters * canvasWidth / 1000. A scale of 2, a pixel size of 0.01 and a width of
    // 500 give 200 * 0.5 = 100.
    if (canvas instanceof RvCanvas3D cnv) {

      if (cnv.panel() != null && cnv.panel().frameType() == FrameType.TOP_VIEW) {

        // **change POI Font Size Dynamically** 
        RvPanelOrtho panelOrtho = (RvPanelOrtho) cnv.panel();
        RvDisplayManagerTopView2D displayMgrTopView = panelOrtho.getDisplayManager();

        double pixelSizeInMeters = panelOrtho.pixelSizeInMeters();
        double currentScale = panelOrtho.getCurrentScale();
        inflation = (float) (currentScale / pixelSizeInMeters);

        inflation = (inflation * canvas.getWidth()) / 1000.0f;

        // The style map is cloned so the scaled size does not leak into the shared box style.
        textAttributeMap = (Hashtable<TextAttribute, Object>) m_paramTextArea.textAttributeMap().clone();

        float textUnitSize = (float) displayMgrTopView.getItemTextDisplaySize();

        // -1 means no top-view text size is set, so the style's own size becomes the base: 12 with
        // inflation 1.5 gives 18.
        if (textUnitSize == -1.0f) {
          textUnitSize = (float) textAttributeMap.get(TextAttribute.SIZE);
        }

        textAttributeMap.put(TextAttribute.SIZE, new Float(textUnitSize * inflation));

        textAreaWidth = (int) (textAreaWidth * inflation);
        textAreaMargin = (int) (textAreaMargin * inflation);

      } else {

        textAttributeMap = m_paramTextArea.textAttributeMap();

      }
    }

    String fontFamily = (String) textAttributeMap.get(TextAttribute.FAMILY);
    Float fontSize = (Float) textAttributeMap.get(TextAttribute.SIZE);
    Font font = new Font(fontFamily, fontType, fontSize.intValue());
    J3DGraphics2D draw = canvas.getGraphics2D();

    // Height is measured with the configured wrap width, before the corrected width below is
    // known.
    float height = RvUtilJava2D.getHeightTextMultiline(draw, textToDisplay, textAreaWidth, textAttributeMap);

    //il trouve la plus longue ligne si la notions de ligne a été remarquée dans le texte. 
    //Ceci servira ensuite pour connaitre la longueur de la boite avant terme.
    String longestLine = "";
    // The longest line is chosen by character count, not pixel width, and is then measured in
    // pixels as a single line.
    if (textToDisplay != null && textToDisplay.contains("\n")) {
      String[] tmpSplit = textToDisplay.split("\n");

      //Identifie la phrase contenant le + de caractères : 
      int maxlength = Integer.MIN_VALUE;
      for (String str : tmpSplit) {
        if (str.length() > maxlength) {
          maxlength = str.length();
          longestLine = str;
        }
      }
    } else {
      longestLine = textToDisplay;
    }

    // If the longest line fits, the box shrinks to it, but never below 20 * inflation pixels;
    // otherwise the configured width is kept and the text wraps. With width 200, a 120-pixel line
    // gives 120, a 10-pixel line gives 20 and a 260-pixel line gives 200.
    float widthAsIfDisplayedOnASingleLine = RvUtilJava2D.getWidthTextLayout(draw, longestLine, font);
    int textAreaWidth_corr = widthAsIfDisplayedOnASingleLine < textAreaWidth
            ? (int) Math.max(widthAsIfDisplayedOnASingleLine, 20.0f * inflation) : textAreaWidth;

    // Twice the margin is added on both axes, one margin for each side.
    Point2i bottomRight = new Point2i(topLeft.x + textAreaWidth_corr + 2 * textAreaMargin,
        topLeft.y + (int) height + 2 * textAreaMargin);

    // The target handle is the projected anchor (bounding-box center plus any offset), which is
    // the point a drag on index 2 moves.
    Point2d target2D = canvas.get3DTo2DPoint(pointAtInCommonSys);
    Point2i target = new Point2i((int) target2D.x, (int) target2D.y);


    if (i == 0) {
      return topLeft;
    } else if (i == 1) {
      return bottomRight;
    } else {
      return target;
    }

  }


  /**
   * Draws the callout when bDraw is true; otherwise it tests whether the pixel hits the box or,
   * for a selected item, one of its handle circles. Both paths share the same visibility tests and
   * layout, so what can be clicked matches what is drawn, and every rejection returns false.
   */
  public boolean drawSelectOverlay(RvCanvas3D canvas, Graphics2D draw, boolean bDraw, int pixelPosX, int pixelPosY) {

    String textToDisplay = getTextToDisplay();
    if (RvUtil.isNullOrEmpty(textToDisplay)) {
      return false;
    }

    IRvProject project = m_item.getRelatedProject();

    Point3d pointAt = m_item.getBoundingBox().center();
    Vector3d direction = new Vector3d();
    Point3d eye = new Point3d();
    canvas.getLookAtParameters(direction, eye, null, project);

    RvTextDisplayParam displayMgr = getTextDisplayParameters(canvas, false);
    double iconPointAtSize = displayMgr.getIconPointAtSize();
    double[] textAnchorOffsetUV = displayMgr.getTextAnchorOffsetUV();
    int textAreaMargin = displayMgr.getTextAreaMargin();
    int textAreaWidth = displayMgr.getTextAreaWidth();
    Vector3d targetOffset = displayMgr.getTargetOffset();

    // if the anchor point has a custom location, here we move the bounding box
    // center :
    if (targetOffset != null) {
      pointAt = RvUtilGeom.additionne(pointAt, targetOffset);
    }

    Point3d pointAtInCommonSys = IRvProject.data2Common(pointAt, project);

    Vector3d EyePos = RvUtilGeom.vecteur(eye, pointAt);

    // The distance limit applies only when a panel exists and it is not a top view.
    if (canvas.panel() != null && canvas.panel().frameType() != FrameType.TOP_VIEW && EyePos.length() > maxDistanceAllowed) {
      return false;
    }

    double fovCos = Math.cos(0.5 * canvas.fieldOfView());

    // The overlay is computed only when the dot product of the eye-to-anchor vector, a unit one in
    // perspective, with the view direction exceeds cos(fov/2). For a field of view of pi/2 that
    // threshold is about 0.707. A parallel projection shows what lies ahead at any angle.
    Vector3d eyeDir = new Vector3d(EyePos);
    if (canvas.getView().getProjectionPolicy() != org.jogamp.java3d.View.PARALLEL_PROJECTION) eyeDir.normalize();
    if (RvUtilGeom.produitScalaire(eyeDir, direction) > fovCos) {
      Vector3d U = null, V = null;

      switch (canvas.getView().getProjectionPolicy()) {
        case org.jogamp.java3d.View.PARALLEL_PROJECTION:
          Vector3d dir = new Vector3d();
          Point3d e = new Point3d();
          Vector3d up = new Vector3d();
          canvas.getLookAtParameters(dir, e, up, project);

          U = RvUtilGeom.produitVectoriel(direction, up);
          U.normalize();

          V = RvUtilGeom.produitVectoriel(U, direction);
          V.normalize();
          break;
        case org.jogamp.java3d.View.PERSPECTIVE_PROJECTION:
        default:
          EyePos.normalize();

          Vector3d laVerticale = RvUtilGeom.axisY();
          up = laVerticale;

          U = RvUtilGeom.produitVectoriel(EyePos, up);
          U.normalize();

          V = RvUtilGeom.produitVectoriel(U, EyePos);
          V.normalize();
          break;
      }


      //arrowDir3d = (u,v) in the plane defined by (EyePos, up)
      //arrowDir3d = (textAnchorOffsetUV[0], textAnchorOffsetUV[1]) * (U, V)
      Vector3d arrowDir3d = new Vector3d();
      arrowDir3d.x = textAnchorOffsetUV[0] * U.x + textAnchorOffsetUV[1] * V.x;
      arrowDir3d.y = textAnchorOffsetUV[0] * U.y + textAnchorOffsetUV[1] * V.y;
      arrowDir3d.z = textAnchorOffsetUV[0] * U.z + textAnchorOffsetUV[1] * V.z;

      Vector3d arrowDir3dInCommoSystem = IRvProject.data2Common(arrowDir3d, project);

      double length3d = RvUtilGeom.norme(arrowDir3d);

      arrowDir3d.normalize();

      Point3d topLeftCorner3d = RvUtilGeom.additionne(pointAt, arrowDir3d, length3d);
      Point3d topLeftCorner3dInCommonSystem = IRvProject.data2Common(topLeftCorner3d, project);
      Point2d topLeftCorner2D = canvas.get3DTo2DPoint(topLeftCorner3dInCommonSystem);

      Point2i topLeft = new Point2i((int) topLeftCorner2D.x, (int) topLeftCorner2D.y);


      // *********************** Offseted target *************************************
      Point3d target3d = RvUtilGeom.additionne(topLeftCorner3d, arrowDir3d, -(length3d - iconPointAtSize));
      // target3d, computed just above, is the arrow tip: the anchor plus iconPointAtSize along the
      // arrow direction, 0.10 with the defaults, so the arrow stops short of the anchor.
      Point3d target3dInCommonSystem = IRvProject.data2Common(target3d, project);
      Point3d eye3d = new Point3d(eye);
      Point3d eye3dInCommonSystem = IRvProject.data2Common(eye3d, project);

      Vector3d directionToTarget3d = RvUtilGeom.vecteur(eye3d, target3d);
      double distTarget = directionToTarget3d.length();

      // A tip at the eye gives no direction to normalize or to pick along.
      if (distTarget < 1.0e-6) {
        return false;
      }

      directionToTarget3d.normalize();
      Vector3d directionToTarget3dInCommonSystem = IRvProject.data2Common(directionToTarget3d, project);
      // *******************************************************************

      if (canvas.panel() != null && !canvas.panel().getStateManager().pickManager.ignoreEPC) {
        // the overlay is hidden when the point cloud picked along the
        // direction to the target is closer than the target itself
        boolean bMustDisplayAnyway = false;
        // the overlay must also be visible if the canvas's POV
        // is from the source locator and the item is linked to that locator :
        if (m_item.showMode() == ItemShowMode.LOCAL) {
          RvPov pov = canvas.getPointOfView();
          if (pov != null) {

            RvLocator locator = pov.usedLocator();
            if (locator != null) {
              if (locator.name().equals(m_item.sourceLocatorName())) {
                bMustDisplayAnyway = true;
              }

            }
          }
        }

        if (!bMustDisplayAnyway) {

          // Occlusion by the point cloud is tested only in POV frames. The cloud is picked along
          // the eye-to-tip ray in the locator's system, and the eye is converted to that system
          // before the distance is measured.
          if (canvas.panel().frameType() == FrameType.POV) {

            RvLocator locator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;

            Point3d aPointFromTheCloudInLocatorSys = RvUtilPicking.getPickedPointCloudCoordinates(
                    locator, directionToTarget3d, project, RvDepthBuffer.DepthBufferPointQuality.STANDARD);

            if (aPointFromTheCloudInLocatorSys != null) {
              Point3d eye3dInLocatorSys = IRvProject.common2Data(eye3dInCommonSystem,
                      (IRvProject) locator.getRelatedProject());

              // Compared with the tip's distance from the eye; see distThreshold for a worked
              // case.
              double distPC = RvUtilGeom.distance(eye3dInLocatorSys, aPointFromTheCloudInLocatorSys);

              // the picked point is closer than the target, with a little
              // offset allowed :
              if (distTarget > distPC + distThreshold) {
                return false;
              }
            }
          }
        }

      }


      // The basis color is used for the handle circles and the selected-vertex highlight.
      Color basisCol = m_item.getBasisColor();

      Hashtable<TextAttribute, Object> textAttributeMap = null;

      // These locals start from the cached styles; the top-view branch overrides them.
      Composite fillComposite = m_paramTextArea.fillComposite();
      Composite hedgeComposite = m_paramTextArea.hedgeComposite();

      Paint arrowFillPaint = m_paramArrow.fillPaint();
      Paint arrowHedgePaint = m_paramArrow.hedgePaint();

      float inflation = 1.0f;

      // A top view draws in black, with text size, width and margin scaled by the same inflation
      // as vertexOverlay and with the composites cleared.
      if (canvas.panel() != null && canvas.panel().frameType() == FrameType.TOP_VIEW) {

        // **change POI Font Size Dynamically** 
        RvPanelOrtho panelOrtho = (RvPanelOrtho) canvas.panel();
        RvDisplayManagerTopView2D displayMgrTopView = panelOrtho.getDisplayManager();

        double pixelSizeInMeters = panelOrtho.pixelSizeInMeters();
        double currentScale = panelOrtho.getCurrentScale();
        inflation = (float) (currentScale / pixelSizeInMeters);

        // Normalise inflation value with respect to canvas width
        // (reference : a canvas 1000 pixels wide)
        inflation = (inflation * canvas.getWidth()) / 1000.0f;

        textAttributeMap = (Hashtable<TextAttribute, Object>) m_paramTextArea.textAttributeMap().clone();
        float textUnitSize = (float) displayMgrTopView.getItemTextDisplaySize();

        if (textUnitSize == -1.0f) {
          textUnitSize = (float) textAttributeMap.get(TextAttribute.SIZE);

        }

        textAttributeMap.put(TextAttribute.SIZE, new Float(textUnitSize * inflation));

        // FOREGROUND is set only on the cloned map, so the shared style keeps its own text color.
        textAttributeMap.put(TextAttribute.FOREGROUND, Color.BLACK);

        textAreaWidth = (int) (textAreaWidth * inflation);
        textAreaMargin = (int) (textAreaMargin * inflation);

        fillComposite = null;

        hedgeComposite = null;
        arrowFillPaint = Color.BLACK;
        arrowHedgePaint = Color.BLACK;

      } else {

        textAttributeMap = m_paramTextArea.textAttributeMap();

      }


      // ******************************************************************************************************
      int fontType = Font.BOLD;
      String fontFamily = (String) textAttributeMap.get(TextAttribute.FAMILY);
      Float fontSize = (Float) textAttributeMap.get(TextAttribute.SIZE);
      // Measurement uses a bold font rounded to whole points.
      Font font = new Font(fontFamily, fontType, Math.round(fontSize));

      float height = RvUtilJava2D.getHeightTextMultiline(draw, textToDisplay, textAreaWidth, textAttributeMap);

      //il trouve la plus longue ligne si la notions de ligne a été remarquée dans le texte. 
      //Ceci servira ensuite pour connaitre la longueur de la boite avant terme.
      String longestLine = "";
      if (textToDisplay != null && textToDisplay.contains("\n")) {
        String[] tmpSplit = textToDisplay.split("\n");

        //Identifie la phrase contenant le + de caractères : 
        int maxlength = Integer.MIN_VALUE;
        for (String str : tmpSplit) {
          if (str.length() > maxlength) {
            maxlength = str.length();
            longestLine = str;
          }
        }
      } else {
        longestLine = textToDisplay;
      }

      float widthAsIfDisplayedOnASingleLine = RvUtilJava2D.getWidthTextLayout(draw, longestLine, font);
      int textAreaWidth_corr = widthAsIfDisplayedOnASingleLine < textAreaWidth
              ? (int) Math.max(widthAsIfDisplayedOnASingleLine, 20.0f * inflation) : textAreaWidth;

      // target2D is the arrow tip the arrow points at; targetCenter2D is the anchor, used for the
      // target handle.
      Point2d target2D = canvas.get3DTo2DPoint(target3dInCommonSystem);
      Point2d targetCenter2D = canvas.get3DTo2DPoint(pointAtInCommonSys);


      if (bDraw) {
        // Candidate arrow start points are the midpoints of the top, right, bottom and left edges
        // of the box, margins included. For a corner at (100, 50), corrected width 120, margin 1
        // and height 30, they are (161, 50), (222, 66), (161, 82) and (100, 66).
        List<Point2d> pointsAncragePossible = new ArrayList<Point2d>();

        // milieu haut (après Top-left)
        pointsAncragePossible.add(
                new Point2d(
                        topLeftCorner2D.x + (0.5 * textAreaWidth_corr) + textAreaMargin,
                        topLeftCorner2D.y
                ));

        // milieu droit
        pointsAncragePossible.add(
                new Point2d(
                        topLeftCorner2D.x + textAreaWidth_corr + 2 * textAreaMargin,
                        topLeftCorner2D.y + 0.5 * height + textAreaMargin
                ));

        // milieu bas :
        pointsAncragePossible.add(
                new Point2d(
                        topLeftCorner2D.x + (0.5 * textAreaWidth_corr) + textAreaMargin,
                        topLeftCorner2D.y + height + 2 * textAreaMargin
                ));

        // milieu gauche :
        pointsAncragePossible.add(
                new Point2d(
                        topLeftCorner2D.x,
                        topLeftCorner2D.y + 0.5 * height + textAreaMargin
                ));

        // On regarde Où est la target (point visé par la flèche). 
        // On identifie quel point paraît le plus proche de la cible pour que ça soit joli
        //
        double d2min = Double.MAX_VALUE;
        // Squared pixel distances are compared, and a strict < keeps the earlier candidate on
        // ties, in top, right, bottom, left order. With the box above, a tip at (300, 70) picks
        // the right midpoint, with 6100 squared pixels.
        int indexMin = -1;

        int ctr = 0;

        for (Point2d pointAncrage : pointsAncragePossible) {
          double d2 = (pointAncrage.x - target2D.x) * (pointAncrage.x - target2D.x)
                  + (pointAncrage.y - target2D.y) * (pointAncrage.y - target2D.y);

          if (d2 < d2min) {
            indexMin = ctr;
            d2min = d2;
          }

          ctr++;
        }


        // *******************************************************************************
        // Le point d'ancrage de l'arrow :
        // *******************************************************************************
        Point2d pointAncrage = topLeftCorner2D;

        // indexMin stays -1 only when no distance beats Double.MAX_VALUE, for example with NaN
        // coordinates; the corner is then the start point.
        if (indexMin != -1) {
          pointAncrage = pointsAncragePossible.get(indexMin);
        }

        double len = RvUtilGeom.distance(target2D, pointAncrage);

        // The arrow head scales with the arrow's length: a 150-pixel arrow gets a head 5 high and
        // 15 wide.
        double arrowHeight = len / 30.0;
        double arrowWidth = len / 10.0;

        Paint fillPaint = m_paramTextArea.fillPaint();

        // A null fill in the cached box style means the item's basis color.
        if (fillPaint == null) {
          fillPaint = m_item.getBasisColor();
        }

        // The arrow is drawn before the box, so the box and the text paint over its start.
        RvUtilJava2D.drawArrowLine(
                draw,
                pointAncrage,
                target2D, 
                arrowWidth,
                arrowHeight,
                false,
                true,
                arrowFillPaint, 
                arrowHedgePaint,
                m_paramArrow.fillStroke(),
                m_paramArrow.hedgeStroke(),
                m_paramArrow.fillComposite(),
                m_paramArrow.hedgeComposite()
        );

        RvUtilJava2D.drawRectangle(draw,
                topLeftCorner2D,
                textAreaWidth_corr + 2 * textAreaMargin,
                (int) height + 2 * textAreaMargin,
                DrawingStyle.FILLED_AND_HEDGE,
                fillPaint,
                m_paramTextArea.hedgePaint(),
                m_paramTextArea.fillStroke(),
                m_paramTextArea.hedgeStroke(),
                fillComposite,
                hedgeComposite
        );

        // Text starts one margin inside the box and wraps at the corrected width plus one margin.
        Point2d anchor = new Point2d(topLeftCorner2D.x + 1f * textAreaMargin, topLeftCorner2D.y + textAreaMargin);
        RvUtilJava2D.drawTextMultiline(draw,
                textToDisplay,
                anchor,
                textAreaWidth_corr + textAreaMargin,
                textAttributeMap
        );

        // DRAW COMMENT OVERLAY BOUNDING POINTS ********************************
        if (m_item.isSelected()) {
          // Selected items show radius-8 circles at the top-left and bottom-right corners, plus
          // one at the anchor when target editing is allowed; the previous paint is restored
          // afterwards.
          int radius = 8;
          Color col = basisCol;

          Paint previousPaint = draw.getPaint();
          draw.setPaint(col);

          Ellipse2D.Double e = new Ellipse2D.Double(topLeftCorner2D.x - radius, topLeftCorner2D.y - radius, 2 * radius, 2 * radius);
          draw.draw(e);

          e = new Ellipse2D.Double(topLeftCorner2D.x + textAreaWidth_corr + 2 * textAreaMargin - radius,
              topLeftCorner2D.y + height + 2 * textAreaMargin - radius, 2 * radius, 2 * radius);
          draw.draw(e);

          if (m_item.allowCommentHandlerTargetModify()) {
            e = new Ellipse2D.Double(targetCenter2D.x - radius, targetCenter2D.y - radius, 2 * radius, 2 * radius);
          }
          draw.draw(e);

          draw.setPaint(previousPaint);

        }

        // highlight the selected vertex :
        if (selectedVertexOverlayIndex(canvas) != -1) {

          // The highlight position comes from the public vertexOverlay, which returns the anchor
          // projection for index 2.
          int i = selectedVertexOverlayIndex(canvas);
          Point2i P2i = vertexOverlay(i, canvas);

          Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", basisCol, null, canvas);

          RvUtilJava2D.drawCircleVertex(P2i.x, P2i.y, 12, draw, basisCol, colSelected, true, true, RvDisplay3DManager.fillComposite);

        }


      } else {
        try {

          // The hit box has the same outer size as the drawn one: width + 2 * margin by height + 2
          // * margin.
          Rectangle2D rect = new Rectangle2D.Double(
              (int) topLeftCorner2D.x, (int) topLeftCorner2D.y,
              textAreaWidth_corr + 2 * textAreaMargin,
              (int) height + 2 * textAreaMargin);

          if (rect.contains(pixelPosX, pixelPosY)) {
            return true;
          }

          if (!m_item.isSelected()) {
            return false;
          } else {
            // Handle hit circles use radius 12, against the drawn radius of 8.
            int radius = 12;
            Ellipse2D e = new Ellipse2D.Double(topLeftCorner2D.x - radius, topLeftCorner2D.y - radius, 2 * radius, 2 * radius);

            if (e.contains(pixelPosX, pixelPosY)) {
              return true;
            }

            e = new Ellipse2D.Double(topLeftCorner2D.x + textAreaWidth_corr + 2 * textAreaMargin - radius,
                topLeftCorner2D.y + height + 2 * textAreaMargin - radius, 2 * radius, 2 * radius);

            if (e.contains(pixelPosX, pixelPosY)) {
              return true;
            } else {
              if (m_item.allowCommentHandlerTargetModify()) {
                e = new Ellipse2D.Double(targetCenter2D.x - radius, targetCenter2D.y - radius, 2 * radius, 2 * radius);

                if (e.contains(pixelPosX, pixelPosY)) {
                  return true;
                } else {
                  return false;
                }
              } else {
                return false;
              }
            }
          }
        } catch (Exception e) {
          // Any exception in the hit test is logged, and the method falls through to return false.
          Rvlog.logger.error("error in drawSelectOverlay");
          Rvlog.logger.error(Rvlog.toString(e));

        }
      }
    } else {
      return false;
    }

    return false;

  }


  // on item's related canvas drag while an item's related comment overlay
  // vertex is being selected.
  public boolean updateStructureOverlayAndFireEventStructureModified(RvCanvas3D srcCanvas, int pixelPosX, int pixelPosY, boolean bSetGhostMode) {

    // Applies a drag of the selected handle to the pixel on the canvas where it was selected;
    // other canvases, or no selection, return false. Index 0 stores a new UV offset, 1 a new width
    // and 2 a new target offset. Each setter skips its own event, and a single STRUCTURE_MODIFIED
    // event is fired when something changed.
    if (m_item == null) {
      return false;
    }

    if (m_selectedVertexOverlayIndex == -1) {
      return false;
    }
    if (m_selectedVertexOverlayCanvas != srcCanvas) {
      return false;
    }
    IRvProject project = m_item.getRelatedProject();

    // the bounding box center can be null
    RvBoundingBox box = m_item.getBoundingBox();
    Point3d C = m_item.getBoundingBox().center();

    if (C == null) {
      return false;
    }

    Point3d pointAt = new Point3d(C);

    RvPov pov = srcCanvas != null ? srcCanvas.getPointOfView() : null;

    RvTextDisplayParam displayMgr = getTextDisplayParameters(srcCanvas, false);
    double[] textAnchorOffsetUV = displayMgr.getTextAnchorOffsetUV();
    int textAreaMargin = displayMgr.getTextAreaMargin();
    int textAreaWidth = displayMgr.getTextAreaWidth();
    Vector3d targetOffset = displayMgr.getTargetOffset();

    IRvProject.data2Common(targetOffset, project);

    if (targetOffset != null) {
      pointAt = RvUtilGeom.additionne(pointAt, targetOffset);
    }

    IRvProject.data2Common(pointAt, project);

    // The current pixel handles; the one being dragged is overwritten with the mouse position
    // below.
    Point2i topLeft = vertexOverlay(0, srcCanvas);
    Point2i bottomRight = vertexOverlay(1, srcCanvas);
    Point2i target = vertexOverlay(2, srcCanvas);

    Vector3d direction = new Vector3d();
    Point3d eye = new Point3d();
    Vector3d up = new Vector3d();
    srcCanvas.getLookAtParameters(direction, eye, up, project);

    // Distance between eye point and the center of the bounding box
    double distanceToObjectCenter = RvUtilGeom.distance(eye, pointAt);
    Point3d customTarget3d = null;

    if (m_selectedVertexOverlayIndex == 0) {

      topLeft.x = pixelPosX;
      topLeft.y = pixelPosY;

    } else if (m_selectedVertexOverlayIndex == 1) {

      bottomRight.x = pixelPosX;
      bottomRight.y = pixelPosY;

    } else if (m_selectedVertexOverlayIndex == 2 && m_item.allowCommentHandlerTargetModify()) {
      // To compute custom Point :

      target.x = pixelPosX;
      target.y = pixelPosY;
      // get the mouse'trajectory direction for ray starting from nearby the canvas eye
      Vector3d targetDir = srcCanvas.getClickedDirection(target.x, target.y, project);
      targetDir.normalize();

      // The new anchor lies on the mouse ray at the old anchor's distance from the eye: an eye 10
      // away from the anchor puts it 10 along the ray.
      customTarget3d = RvUtilGeom.additionne(eye, targetDir, distanceToObjectCenter);

      pointAt.x = customTarget3d.x;
      pointAt.y = customTarget3d.y;
      pointAt.z = customTarget3d.z;
    }

    // The U, V basis is rebuilt from the possibly moved anchor with the same rules as drawing, so
    // the stored offsets read back consistently.
    Vector3d EyePos = RvUtilGeom.vecteur(eye, pointAt);

    Vector3d U = null, V = null;

    // ********** compute (U, V) in the plane (eye, direction)
    switch (srcCanvas.projectionMode()) {
      case ORTHOGRAPHIC:
        U = RvUtilGeom.produitVectoriel(direction, up);
        U.normalize();

        V = RvUtilGeom.produitVectoriel(U, direction);
        V.normalize();
        break;
      case PERSPECTIVE:
      default:
        EyePos.normalize();

        Vector3d laVerticale = RvUtilGeom.axisY();
        up = laVerticale;

        U = RvUtilGeom.produitVectoriel(EyePos, up);
        U.normalize();

        V = RvUtilGeom.produitVectoriel(U, EyePos);
        V.normalize();
        break;
    }


    // The top-left pixel is unprojected and intersected with a plane through the anchor. In
    // orthographic mode the plane is normal to the view direction and the line follows that
    // direction; in perspective it is normal to the eye-to-anchor line and the line runs from the
    // eye.
    Point3d topLeft3dInCommonSystem = srcCanvas.get2DTo3DPoint(new Point2d(topLeft.x, topLeft.y));
    Point3d topLeft3d = IRvProject.common2Data(topLeft3dInCommonSystem, project);

    Point3d topLeft3dProj = null;
    switch (srcCanvas.projectionMode()) {
      case ORTHOGRAPHIC:
        topLeft3dProj = RvUtilGeom.intersectionDroitePlan(pointAt, direction, topLeft3d, direction);
        break;
      case PERSPECTIVE:
      default:
        Vector3d directionDeLaDroite = RvUtilGeom.vecteurUnitaire(eye, topLeft3d);
        topLeft3dProj = RvUtilGeom.intersectionDroitePlan(pointAt, EyePos, topLeft3d, directionDeLaDroite);
        break;
    }

    // The offset of that point from the anchor is split into U and V components, which become the
    // new textAnchorOffsetUV: a corner 0.3 along U and 0.1 along V stores (0.3, 0.1).
    Vector3d pos_topLeft3dProj = RvUtilGeom.vecteur(pointAt, topLeft3dProj);
    double compU = RvUtilGeom.produitScalaire(pos_topLeft3dProj, U);// on Transpose le vecteur sur les différents axes
    double compV = RvUtilGeom.produitScalaire(pos_topLeft3dProj, V);// on Transpose le vecteur sur les différents axes

    int textAreaWidthMin = 20; // minimum for width (in pixels )

    boolean bSomethingWasDone = false;

    if (m_selectedVertexOverlayIndex == 0) {

      textAnchorOffsetUV = new double[] {compU, compV};

      setTextAnchorOffsetUV(textAnchorOffsetUV, srcCanvas, false);

      bSomethingWasDone = true;

    } else if (m_selectedVertexOverlayIndex == 1) {

      // On screen, a top-view width is the stored width times inflation, so the dragged span is
      // divided by it to get back the unscaled value.
      float inflation = 1.0f;

      if (srcCanvas.panel() != null && srcCanvas.panel().frameType() == FrameType.TOP_VIEW) {

        RvPanelOrtho panelOrtho = (RvPanelOrtho) srcCanvas.panel();
        panelOrtho.getDisplayManager();

        double pixelSizeInMeters = panelOrtho.pixelSizeInMeters();
        double currentScale = panelOrtho.getCurrentScale();
        inflation = (float) (currentScale / pixelSizeInMeters);

        inflation = (inflation * srcCanvas.getWidth()) / 1000.f;
      }

      // Width = on-screen span / inflation - 2 * margin, at least 20. A 250-pixel span with
      // inflation 1 and margin 1 gives 248; a 15-pixel span gives 13, which is raised to 20.
      int deltaXpixOnScreen = bottomRight.x - topLeft.x;
      textAreaWidth = Math.round(deltaXpixOnScreen / inflation);
      textAreaWidth = textAreaWidth - 2 * textAreaMargin;

      if (textAreaWidth < textAreaWidthMin) {
        textAreaWidth = textAreaWidthMin;
      }

      setTextAreaWidth(textAreaWidth, srcCanvas, false);

      bSomethingWasDone = true;

    } else if (m_selectedVertexOverlayIndex == 2) {
      if (m_item.allowCommentHandlerTargetModify()) {
        if (customTarget3d != null) {
          // The offset is stored relative to the bounding-box center C, so it follows the item
          // when the box moves.
          setTextTargetOffset(RvUtilGeom.vecteur(C, pointAt), srcCanvas, false);
          bSomethingWasDone = true;
        }
      }
    }

    if (bSomethingWasDone) {
      m_item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);

    }

    return bSomethingWasDone;

  }

  /**
   * Parses the tagged block format one "TAG:: value" line at a time, adding entries without
   * clearing the map. Lines outside a DISPLAY_PARAM block are ignored, and so are tags not in the
   * switch, such as OVERLAY_COMMENT_HANDLER. An entry enters the map when its KEY line is read, so
   * later lines still update it, a block without KEY is dropped, and an existing key is replaced.
   */
  public void instantiateSpecificFieldsWithThisDescription(String description) {

    String[] lines = description.split("\n");


    String line = null;
    String tag, dataStr;

    String[] tmpSplit;
    boolean bInsideDisplayParamDescription = false;
    RvTextDisplayParam currDisplayParam = null;

    for (int i = 0; i < lines.length; i++) {
      line = lines[i];
      tmpSplit = line.split("::");

      tag = tmpSplit[0];

      // A line with exactly one "::" yields a value; otherwise the value is empty, and the numeric
      // tags then throw on parsing.
      if (tmpSplit.length == 2) {
        dataStr = tmpSplit[1];
      } else {
        dataStr = "";
      }

      switch (tag) {
        case "DISPLAY_PARAM":

          bInsideDisplayParamDescription = true;
          currDisplayParam = new RvTextDisplayParam(null);

          break;

        case  "KEY" :
          if (bInsideDisplayParamDescription) {

            // Values keep the space written after "::", hence the trims.
            currDisplayParam.setKey(dataStr.trim());
            m_textDisplayManager.put(currDisplayParam.getKey(), currDisplayParam);
          }
          break;

        case "DISPLAY_PARAM_END":

          bInsideDisplayParamDescription = false;
          break;

        case  "ICON POINT AT SIZE" :
          if (bInsideDisplayParamDescription) {

            currDisplayParam.setIconPointAtSize(Double.parseDouble(dataStr.trim()));
          }
          break;

        case  "TEXT ANCHOR OFFSET UV" :
        	 
          if (bInsideDisplayParamDescription) {
            String[] strSplit = dataStr.trim().split(" ");
            double[] textAnchorOffsetUV = new double[2];
            textAnchorOffsetUV[0] = Double.parseDouble(strSplit[0].trim());
            textAnchorOffsetUV[1] = Double.parseDouble(strSplit[1].trim());
            currDisplayParam.setTextAnchorOffsetUV(textAnchorOffsetUV);
          }
          break;

        case  "TEXT AREA MARGIN" :
          // ignored when reading
          break;
        case  "TEXT AREA WIDTH" :
          if (bInsideDisplayParamDescription) {
            currDisplayParam.setTextAreaWidth(Integer.parseInt(dataStr.trim()));

          }
          break;
        case  "TEXT TARGET COORDINATES" :
          if (bInsideDisplayParamDescription) {

            // The coordinates are turned into an offset from the current bounding-box center; the
            // line is skipped when there is no item or no center.
            RvBoundingBox BB = m_item != null ? m_item.getBoundingBox() : null;
            Point3d C = BB != null ? BB.center() : null;

            if (C != null) {
              Point3d target = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr);
              Vector3d targetOffset = RvUtilGeom.vecteur(C, target);
              currDisplayParam.setTargetOffset(targetOffset);
            }
          }
          break;

        case  "TARGET OFFSET" :
          if (bInsideDisplayParamDescription) {

            Point3d P = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr);

            Vector3d targetOffset = new Vector3d(P);
            currDisplayParam.setTargetOffset(targetOffset);
          }
          break;

        case  "ICON POINT AT SIZE TOP VIEW" :
          if (bInsideDisplayParamDescription) {
            currDisplayParam.setIconPointAtSizeTopView(Integer.parseInt(dataStr.trim()));
          }
          break;
        case  "TEXT ANCHOR OFFSET TOP VIEW" :
          if (bInsideDisplayParamDescription) {
            String[] strSplit = dataStr.trim().split(" ");
            int[] textAnchorOffsetTopView = new int[2];
            textAnchorOffsetTopView[0] = Integer.parseInt(strSplit[0].trim());
            textAnchorOffsetTopView[1] = Integer.parseInt(strSplit[1].trim());

            currDisplayParam.setTextAnchorOffsetTopView(textAnchorOffsetTopView);
          }
          break;

        case  "TEXT AREA MARGIN TOP VIEW" :
          if (bInsideDisplayParamDescription) {

            currDisplayParam.setTextAreaMarginTopView(Integer.parseInt(dataStr.trim()));
          }
          break;
        case  "TEXT AREA WIDTH TOP VIEW" :
          if (bInsideDisplayParamDescription) {

            currDisplayParam.setTextAreaWidthTopView(Integer.parseInt(dataStr.trim()));
          }
          break;

      }

    }

  }

  public String getMyDescription() {
	  
    List<String> lines = new ArrayList<String>();

    appendMyDescription(lines);

    // Produces the block format that instantiateSpecificFieldsWithThisDescription reads.
    return String.join("\n", lines);
  }

  public void appendMyDescription(List<String> lines) {

    lines.add("OVERLAY_COMMENT_HANDLER");

    // HashMap iteration leaves the order of entries in the output unspecified.
    for (Map.Entry<String, RvTextDisplayParam> entry : m_textDisplayManager.entrySet()) {
      RvTextDisplayParam displayMgr = entry.getValue();
      if (displayMgr != null) {
        displayMgr.appendMyDescription(lines);
      }
    }

    lines.add("OVERLAY_COMMENT_HANDLER_END");
  }

  /**
   * Writes the count followed by each entry's '#'-prefixed fields with no separator, e.g.
   * "1#DEFAULT#...", as read back by instantiateSpecificFieldsWithThisDescription_singleLine.
   */
  public String getMyDescription_singleLine() {

    List<String> lines = new ArrayList<String>();

    lines.add(String.valueOf(m_textDisplayManager.size()));

    for (Map.Entry<String, RvTextDisplayParam> entry : m_textDisplayManager.entrySet()) {
      RvTextDisplayParam displayMgr = entry.getValue();
      if (displayMgr != null) {
        displayMgr.appendMyDescription_singleLine(lines);
      }
    }

    return String.join("", lines);
  }

  /**
   * Reads the '#' format into the map without clearing it, replacing entries with the same key. A
   * bad count logs and returns; a failing entry logs and stops, keeping the entries read before
   * it.
   */
  public void instantiateSpecificFieldsWithThisDescription_singleLine(String description) {

    if (description == null) {
      return;
    }

    String[] fields = description.split("#");

    if (fields == null) {
      return;
    }

    int ctr = 0;
    int nbParams = 0;

    try {
      nbParams = Integer.parseInt(fields[ctr++]);
    } catch (NumberFormatException e) {
      Rvlog.logger.error("Couldn't instantiate with this description : " + description);
      return;
    }

    RvTextDisplayParam currDisplayParam = null;

    for (int i = 0; i < nbParams; i++) {

      try {
        currDisplayParam = new RvTextDisplayParam(null);
        ctr = currDisplayParam.instantiateWithThisDescription_singleLine(fields, ctr);
      } catch (Exception e) {
        Rvlog.logger.error("Couldn't instantiate display parameter nbr " + i);
        return;
      }

      m_textDisplayManager.put(currDisplayParam.getKey(), currDisplayParam);

    }

  }

  /**
   * A record whose count is 0, which readBinary reads as no entries.
   */
  public static void writeBinaryEmptyRecord(DataOutputStream data_out) {

    try {

      data_out.writeInt(0);

    } catch (Exception e) {
      Rvlog.logger.debug(Rvlog.toString(e));
    }

  }

  /**
   * Writes the count, then for each entry: the key (with the suffix when there is an offset), the
   * icon size and two UV values narrowed to float, margin and width, an offset flag, the optional
   * coordinates, and five top-view ints. Errors are logged, and the bytes written so far stay in
   * the stream.
   */
  public void writeBinary(DataOutputStream data_out) {

    try {
      data_out.writeInt(m_textDisplayManager.size());

      // a target offset is flagged by a suffix on the key
      for (Map.Entry<String, RvTextDisplayParam> entry : m_textDisplayManager.entrySet()) {
        RvTextDisplayParam displayMgr = entry.getValue();
        String keyWithPossiblyTargetOffset = displayMgr.getKey();

        if (displayMgr.getTargetOffset() != null) {
          keyWithPossiblyTargetOffset += KEY_WITH_TARGET_OFFSET;
        }

        data_out.writeUTF(keyWithPossiblyTargetOffset);

        data_out.writeFloat((float) displayMgr.getIconPointAtSize());
        data_out.writeFloat((float) displayMgr.getTextAnchorOffsetUV()[0]);
        data_out.writeFloat((float) displayMgr.getTextAnchorOffsetUV()[1]);

        data_out.writeInt(displayMgr.getTextAreaMargin());
        data_out.writeInt(displayMgr.getTextAreaWidth());

        data_out.writeBoolean(displayMgr.getTargetOffset() != null);

        if (displayMgr.getTargetOffset() != null) {
          Vector3d targetOffset = displayMgr.getTargetOffset();
          RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(targetOffset.x, targetOffset.y, targetOffset.z, null, data_out);
        }

        data_out.writeInt(displayMgr.getIconPointAtSizeTopView());
        data_out.writeInt(displayMgr.getTextAnchorOffsetTopView()[0]);
        data_out.writeInt(displayMgr.getTextAnchorOffsetTopView()[1]);
        data_out.writeInt(displayMgr.getTextAreaMarginTopView());
        data_out.writeInt(displayMgr.getTextAreaWidthTopView());
      }

    } catch (Exception e) {
      Rvlog.logger.error("Error while writing RvOverlayCommentHandler " + Rvlog.toString(e));
    }

  }

  /**
   * Clears the map first in both modes, then reads the layout writeBinary produces; with bSkip it
   * consumes the same bytes and stores nothing. Each entry is put in the map before its fields are
   * read, so an exception leaves that entry with class defaults for the unread fields. Exceptions
   * are logged at debug level only.
   */
  public void readBinary(DataInputStream dis, String versionId, boolean bSkip) {

    if (dis == null) {
      return;
    }

    (versionId != null ? versionId : "V1.0").trim().toLowerCase();

    m_textDisplayManager.clear();

    try {

      if (!bSkip) {

        int nbParams = dis.readInt();

        for (int i = 0; i < nbParams; i++) {
          RvTextDisplayParam currDisplayParam = new RvTextDisplayParam(null);

          // a target offset is flagged by a suffix on the key
          String keyWithPossiblyTargetOffset = dis.readUTF();
          String key = keyWithPossiblyTargetOffset;
          boolean bWithTargetOffset = false;

          // The suffix is removed by splitting on it: "DEFAULTWITH TARGET OFFSET" gives the key
          // "DEFAULT".
          if (keyWithPossiblyTargetOffset.endsWith(KEY_WITH_TARGET_OFFSET)) {
            key = keyWithPossiblyTargetOffset.split(KEY_WITH_TARGET_OFFSET)[0];
            bWithTargetOffset = true;
          }

          currDisplayParam.setKey(key);
          m_textDisplayManager.put(currDisplayParam.getKey(), currDisplayParam);

          currDisplayParam.setIconPointAtSize((double) dis.readFloat());

          double[] textAnchorOffsetUV = new double[2];
          textAnchorOffsetUV[0] = (double) dis.readFloat();
          textAnchorOffsetUV[1] = (double) dis.readFloat();

          currDisplayParam.setTextAnchorOffsetUV(textAnchorOffsetUV);

          currDisplayParam.setTextAreaMargin(dis.readInt());
          currDisplayParam.setTextAreaWidth(dis.readInt());

          // Coordinates are read only when both the flag and the key suffix mark an offset;
          // writeBinary always sets the two together.
          if (dis.readBoolean() && bWithTargetOffset) {

            Point3f P = RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId);

            if (P != null) {

              currDisplayParam.setTargetOffset(new Vector3d(P));
            }
          }

          currDisplayParam.setIconPointAtSizeTopView(dis.readInt());

          int[] textAnchorOffsetTopView = new int[2];

          textAnchorOffsetTopView[0] = dis.readInt();
          textAnchorOffsetTopView[1] = dis.readInt();

          currDisplayParam.setTextAnchorOffsetTopView(textAnchorOffsetTopView);

          currDisplayParam.setTextAreaMarginTopView(dis.readInt());
          currDisplayParam.setTextAreaWidthTopView(dis.readInt());

        }

      } else {

        int nbParams = dis.readInt();

        for (int i = 0; i < nbParams; i++) {

          dis.readUTF();

          dis.readFloat();
          dis.readFloat();
          dis.readFloat();

          dis.readInt();
          dis.readInt();

          // Skipping mirrors the read layout, including the optional coordinates, so the stream
          // stays aligned for what follows.
          if (dis.readBoolean()) {

            RvIoBinaryRV3D.skipCoordinatesBinary(dis, versionId);

          }

          dis.readInt();
          dis.readInt();
          dis.readInt();
          dis.readInt();
          dis.readInt();

        }

      }

    } catch (Exception e) {
      Rvlog.logger.debug(Rvlog.toString(e));

    }

  }

  /**
   * Uses the canvas's own eye, direction and point of view. Index 0 returns the top-left corner, 1
   * the bottom-right corner and any other value the anchor; the result is null when there is no
   * item, no canvas or no text.
   */
  public Point2i vertexOverlay(int i, RvCanvas3D canvas) {

    if (m_item == null) {
      return null;
    }

    if (canvas == null) {
      return null;
    }

    Vector3d direction = new Vector3d();
    Point3d eye = new Point3d();
    Vector3d up = new Vector3d();

    canvas.getLookAtParameters(direction, eye, up, null);

    RvPov pov = canvas.getPointOfView();

    return vertexOverlay(i, pov, canvas, eye, direction);

  }

  /**
   * Handle count for picking: index 2, the target, exists only when the item allows target
   * editing.
   */
  public int nbVerticesOverlay() {

    if (m_item == null) {
      return 0;
    }

    if (!m_item.allowCommentHandlerTargetModify()) {
      return 2;
    }

    return 3;

  }

  public int nbVerticesOverlayTopView2D() {
    return 2;
  }

  /**
   * Binds the selection to the canvas it was made on, and -1 clears both. Drag updates and
   * selectedVertexOverlayIndex ignore other canvases.
   */
  public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas) {

    if (m_item == null) {
      return;
    }

    m_selectedVertexOverlayIndex = i;

    if (m_selectedVertexOverlayIndex == -1) {
      m_selectedVertexOverlayCanvas = null;
    } else {
      m_selectedVertexOverlayCanvas = canvas;
    }
  }

  public int selectedVertexOverlayIndex(Canvas3D canvas) {

    if (m_selectedVertexOverlayCanvas != canvas) {
      return -1;
    }

    return m_selectedVertexOverlayIndex;

  }

  // Return the index of the closest hovered overlay vertex
  // in the input canvas; -1 if no vertex has been found
  // within distanceThresholdPix pixels
  public int getHoveredOverlayVertexIndex(
          int mouseX, int mouseY,
          RvPov pov,
          RvCanvas3D canvas,
          Point3d eye,
          Vector3d direction,
          double distanceThresholdPix) {

    Point2i Ppix = new Point2i(mouseX, mouseY);
    double d2pix;
    double dmin2pix = Double.POSITIVE_INFINITY;
    Point2i vert;
    int imin = -1;

    // Handles whose position cannot be computed (null) are skipped.
    for (int i = 0; i < this.nbVerticesOverlay(); i++) {

      vert = vertexOverlay(i, pov, canvas, eye, direction);

      if (vert == null) {
        continue;
      }

      // pointIsHovered's result is compared below with the squared threshold, so it is used as a
      // squared pixel distance. The nearest handle wins, and ties keep the lower index.
      d2pix = RvCanvas3DHelper.pointIsHovered(Ppix, vert, distanceThresholdPix);

      if (d2pix < dmin2pix) {
        dmin2pix = d2pix;
        imin = i;
      }

    }

    // With a 10-pixel threshold, a handle counts only if that value is below 100.
    if ((imin != -1) && (dmin2pix < distanceThresholdPix * distanceThresholdPix)) {
      return imin;
    } else {
      return -1;
    }

  }

  /**
   * Plain holder for the geometry getSupportFields computes, with each point and vector kept both
   * in data coordinates and in the project's common system; the pixel corner is truncated to ints.
   */
  protected static class RvOverlaySupportFields {

    public Point3d pointAt;
    public Point3d pointAtInCommonSystem;
    public Vector3d directionToTarget3d;
    public Vector3d directionToTarget3dInCommonSystem;
    public double distTarget;
    public Point3d target3d;
    public Point3d target3dInCommonSystem;
    public Point3d eye3d;
    public Point3d eye3dInCommonSystem;
    public Point3d topLeftCorner3d;
    public Point3d topLeftCorner3dInCommonSystem;
    public Point2i topLeft;
    public Vector3d arrowDir3d;
    public Vector3d arrowDir3dInCommoSystem;
    public int textAreaMargin;
    public int textAreaWidth;

    public RvOverlaySupportFields() {
    }

  }

}

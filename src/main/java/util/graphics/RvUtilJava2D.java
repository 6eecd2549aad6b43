package util.graphics;

import app.appstate.RvAppState.DrawingStyle;

import app.site.RvTransformations;

import io.project.IRvProject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import rv3D.Nullable;

import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;
import util.geom.RvCoordinateSystem;

import view.gen.RvCanvas3D;

/**
 * The 2D drawings of the overlays (over a canvas, or on a plain Swing panel): vertices, segments,
 * arrows, rectangles, ellipses and texts, each with the paints, strokes and composites of its
 * filling and of its outline (hedge). The 3D points are given in the common system and drawn at
 * their pixel in the canvas; points behind the camera are not drawn.
 */
public class RvUtilJava2D {

	private static final Color DEFAULT_TEXT_BACKGROUND = new Color(40, 40, 40, 200);
	private static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	private RvUtilJava2D() {}

	// ---------------------------------------------------------------- visibility

	/** True when the point lies in front of the eye, along the viewing direction. */
	public static boolean checkIfVisible(Point3d p, Point3d eye, Vector3d direction) {
		if (p == null || eye == null || direction == null) return false;
		return (p.x - eye.x) * direction.x + (p.y - eye.y) * direction.y + (p.z - eye.z) * direction.z > 0;
	}

	private static boolean isInFront(double x, double y, double z, RvCanvas3D canvas) {
		if (canvas.projectionMode() != RvCanvas3D.ProjectionMode.PERSPECTIVE) return true;
		Point3d eye = new Point3d();
		Vector3d dir = new Vector3d();
		canvas.getLookAtParameters(dir, eye, null, null);
		return checkIfVisible(new Point3d(x, y, z), eye, dir);
	}

	/** Draws the shape: filled with the fill paint, then outlined with the hedge paint (a null paint skips that part). */
	private static void drawShape(Graphics2D g, Shape shape, @Nullable Paint fill, @Nullable Paint hedge, @Nullable Stroke fillStroke, @Nullable Stroke hedgeStroke,
			@Nullable Composite fillComposite, @Nullable Composite hedgeComposite) {
		Paint oldPaint = g.getPaint();
		Stroke oldStroke = g.getStroke();
		Composite oldComposite = g.getComposite();
		if (fill != null) {
			g.setPaint(fill);
			if (fillStroke != null) g.setStroke(fillStroke);
			if (fillComposite != null) g.setComposite(fillComposite);
			g.fill(shape);
			g.setComposite(oldComposite);
			g.setStroke(oldStroke);
		}
		if (hedge != null) {
			g.setPaint(hedge);
			if (hedgeStroke != null) g.setStroke(hedgeStroke);
			if (hedgeComposite != null) g.setComposite(hedgeComposite);
			g.draw(shape);
		}
		g.setPaint(oldPaint);
		g.setStroke(oldStroke);
		g.setComposite(oldComposite);
	}

	// ---------------------------------------------------------------- vertices

	/** A circle of the size (diameter in pixels) at the pixel: outlined and/or filled. */
	public static void drawCircleVertex(int x, int y, int size, Graphics2D g, Color contourColor, Color fillColor, boolean bContour, boolean bFill, Composite composite) {
		Ellipse2D circle = new Ellipse2D.Double(x - size / 2., y - size / 2., size, size);
		drawShape(g, circle, bFill ? fillColor : null, bContour ? contourColor : null, null, null, composite, null);
	}

	public static void drawCircleVertex(Tuple3 p, int size, RvCanvas3D canvas, Graphics2D g, Color contourColor, Color fillColor, boolean bContour, boolean bFill,
			Composite composite) {
		drawCircleVertex(p, size, canvas, g, contourColor, fillColor, bContour, bFill, composite, true);
	}

	/** @param bCheckVisibility skip the vertex when it lies behind the camera */
	public static void drawCircleVertex(Tuple3 p, int size, RvCanvas3D canvas, Graphics2D g, Color contourColor, Color fillColor, boolean bContour, boolean bFill,
			Composite composite, boolean bCheckVisibility) {
		Point2d pix = visiblePixel(p, canvas, bCheckVisibility);
		if (pix == null) return;
		drawCircleVertex((int) Math.round(pix.x), (int) Math.round(pix.y), size, g, contourColor, fillColor, bContour, bFill, composite);
	}

	/** A circle whose outline is contourWidth pixels wide. */
	public static void drawCircleVertex(Tuple3 p, int size, RvCanvas3D canvas, Graphics2D g, Color contourColor, Color fillColor, boolean bContour, int contourWidth,
			boolean bFill, Composite composite) {
		Point2d pix = visiblePixel(p, canvas, true);
		if (pix == null) return;
		Ellipse2D circle = new Ellipse2D.Double(pix.x - size / 2., pix.y - size / 2., size, size);
		drawShape(g, circle, bFill ? fillColor : null, bContour ? contourColor : null, null, new BasicStroke(Math.max(1, contourWidth)), composite, null);
	}

	/** The pixel of a point of the common system; null when it lies behind the camera (and that is checked). */
	private static Point2d visiblePixel(Tuple3 p, RvCanvas3D canvas, boolean bCheckVisibility) {
		if (p == null || canvas == null) return null;
		if (bCheckVisibility && !isInFront(p.xd(), p.yd(), p.zd(), canvas)) return null;
		return canvas.get3DTo2DPoint(p.xd(), p.yd(), p.zd());
	}

	/** A square of the size (side in pixels) at the pixel of the point. */
	public static void drawSquareVertex(Tuple3 p, int size, RvCanvas3D canvas, Graphics2D g, Color contourColor, Color fillColor, boolean bContour, boolean bFill,
			Composite composite, boolean bCheckVisibility) {
		Point2d pix = visiblePixel(p, canvas, bCheckVisibility);
		if (pix == null) return;
		Rectangle2D square = new Rectangle2D.Double(pix.x - size / 2., pix.y - size / 2., size, size);
		drawShape(g, square, bFill ? fillColor : null, bContour ? contourColor : null, null, null, composite, null);
	}

	// ---------------------------------------------------------------- lines

	public static void drawLine(Graphics2D g, Point2d p1, Point2d p2, Paint paint, @Nullable Stroke stroke, @Nullable Composite composite) {
		drawShape(g, new Line2D.Double(p1.x, p1.y, p2.x, p2.y), null, paint, null, stroke, null, composite);
	}

	/** The triangle of an arrow head with its tip at tip, pointing from from, of the width and length. */
	private static Shape arrowHead(Point2d from, Point2d tip, double width, double length) {
		double dx = tip.x - from.x, dy = tip.y - from.y;
		double len = Math.hypot(dx, dy);
		if (len == 0) return null;
		double ux = dx / len, uy = dy / len;
		double bx = tip.x - ux * length, by = tip.y - uy * length;
		Path2D.Double head = new Path2D.Double();
		head.moveTo(tip.x, tip.y);
		head.lineTo(bx - uy * width / 2, by + ux * width / 2);
		head.lineTo(bx + uy * width / 2, by - ux * width / 2);
		head.closePath();
		return head;
	}

	/** A line from p1 to p2, with an arrow head (of the width and length) at either end. */
	public static void drawArrowLine(Graphics2D g, Point2d p1, Point2d p2, double arrowWidth, double arrowLength, boolean bArrow1, boolean bArrow2, Paint fillPaint,
			Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite) {
		drawShape(g, new Line2D.Double(p1.x, p1.y, p2.x, p2.y), null, hedgePaint != null ? hedgePaint : fillPaint, null, hedgeStroke, null, hedgeComposite);
		if (bArrow1) {
			Shape head = arrowHead(p2, p1, arrowWidth, arrowLength);
			if (head != null) drawShape(g, head, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
		}
		if (bArrow2) {
			Shape head = arrowHead(p1, p2, arrowWidth, arrowLength);
			if (head != null) drawShape(g, head, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
		}
	}

	/**
	 * The segment between two points of the common system; a segment partly behind the camera is
	 * cut at the camera plane.
	 *
	 * @param bArrow1 bArrow2 arrow heads (of arrowSize pixels) at the ends
	 * @param bFill fill the arrow heads with the fill paint
	 * @param bHedge draw the line (and outline the heads) with the hedge paint
	 */
	public static void drawSegment(double x1, double y1, double z1, double x2, double y2, double z2, boolean bArrow1, boolean bArrow2, double arrowSize, boolean bFill,
			boolean bHedge, Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite,
			RvCanvas3D canvas, Graphics2D g) {
		if (canvas == null || g == null) return;
		Point3d a = new Point3d(x1, y1, z1);
		Point3d b = new Point3d(x2, y2, z2);
		if (canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {
			Point3d eye = new Point3d();
			Vector3d dir = new Vector3d();
			canvas.getLookAtParameters(dir, eye, null, null);
			double near = Math.max(canvas.frontClipDistance(), 1e-6);
			double da = (a.x - eye.x) * dir.x + (a.y - eye.y) * dir.y + (a.z - eye.z) * dir.z - near;
			double db = (b.x - eye.x) * dir.x + (b.y - eye.y) * dir.y + (b.z - eye.z) * dir.z - near;
			if (da <= 0 && db <= 0) return;
			if (da <= 0) a.interpolate(a, b, da / (da - db));
			else if (db <= 0) b.interpolate(b, a, db / (db - da));
		}
		Point2d pa = canvas.get3DTo2DPoint(a);
		Point2d pb = canvas.get3DTo2DPoint(b);
		drawArrowLine(g, pa, pb, arrowSize, arrowSize, bArrow1, bArrow2, bFill ? fillPaint : null, bHedge ? hedgePaint : null, fillStroke, hedgeStroke, fillComposite,
				hedgeComposite);
	}

	// ---------------------------------------------------------------- shapes

	public static void drawRectangle(Graphics2D g, Point2d topLeft, int width, int height, DrawingStyle style, Paint fillPaint, Paint hedgePaint, Stroke fillStroke,
			Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite) {
		Rectangle2D rect = new Rectangle2D.Double(topLeft.x, topLeft.y, width, height);
		drawShape(g, rect, fillPaint, style == DrawingStyle.FILLED_AND_HEDGE ? hedgePaint : null, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
	}

	public static void drawEllipse(Graphics2D g, Ellipse2D ellipse, Color hedgeColor, Stroke hedgeStroke, Color fillColor, boolean bFill, boolean bHedge, Composite composite) {
		drawShape(g, ellipse, bFill ? fillColor : null, bHedge ? hedgeColor : null, null, hedgeStroke, composite, null);
	}

	/**
	 * Draws (when bDraw) the rectangle.
	 *
	 * @return true when the mouse is inside it
	 */
	public static boolean drawSelectRectangle(boolean bDraw, @Nullable Point2f mouse, Graphics2D g, Point2d topLeft, int width, int height, DrawingStyle style,
			Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite) {
		if (bDraw) drawRectangle(g, topLeft, width, height, style, fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite);
		return mouse != null && mouse.x >= topLeft.x && mouse.x <= topLeft.x + width && mouse.y >= topLeft.y && mouse.y <= topLeft.y + height;
	}

	/**
	 * Draws (when bDraw) a selection handle: a circle of the size at the point, with the
	 * paints of the parameters.
	 *
	 * @return true when the mouse is on it
	 */
	public static boolean drawSelectPoint(boolean bDraw, @Nullable Point2f mouse, Graphics g, Point2f center, RvParamDraw2D param, float size,
			@Nullable AffineTransform transform) {
		if (bDraw && g instanceof Graphics2D g2) {
			Ellipse2D circle = new Ellipse2D.Double(center.x - size / 2., center.y - size / 2., size, size);
			drawShape(g2, circle, param != null ? param.fillPaint() : Color.GREEN, param != null ? param.hedgePaint() : Color.BLACK, param != null ? param.fillStroke() : null,
					param != null ? param.hedgeStroke() : null, param != null ? param.fillComposite() : null, param != null ? param.hedgeComposite() : null);
		}
		return mouse != null && mouse.distance(center) <= size / 2.;
	}

	// ---------------------------------------------------------------- texts

	private static FontRenderContext frc(Graphics2D g) {
		return g != null ? g.getFontRenderContext() : new FontRenderContext(null, true, true);
	}

	public static float getWidthTextLayout(Graphics2D g, String text, Font font) {
		if (text == null || text.isEmpty()) return 0.f;
		return (float) new TextLayout(text, font, frc(g)).getBounds().getWidth();
	}

	public static float getHeightTextLayout(Graphics2D g, String text, Font font) {
		if (text == null || text.isEmpty()) return 0.f;
		TextLayout layout = new TextLayout(text, font, frc(g));
		return layout.getAscent() + layout.getDescent();
	}

	/**
	 * Draws the text with its baseline at the position, turned by the angle (radians) about it
	 * and moved by the transform; outlined with the outline colour when asked.
	 */
	public static void drawTextLayout(Graphics2D g, String text, Point2d position, Font font, boolean bOutlined, Color fillColor, Color outlineColor, float outlineSize,
			float rotationAngle, @Nullable AffineTransform transform) {
		if (text == null || text.isEmpty()) return;
		TextLayout layout = new TextLayout(text, font, frc(g));
		AffineTransform at = transform != null ? new AffineTransform(transform) : new AffineTransform();
		at.translate(position.x, position.y);
		at.rotate(rotationAngle);
		Shape outline = layout.getOutline(at);
		drawShape(g, outline, fillColor, bOutlined ? outlineColor : null, null, bOutlined ? new BasicStroke(outlineSize) : null, null, null);
	}

	private static AttributedCharacterIterator attributed(String line, @Nullable Hashtable<TextAttribute, Object> attributes) {
		AttributedString as = new AttributedString(line);
		if (attributes != null && !attributes.isEmpty()) as.addAttributes(attributes, 0, line.length());
		else as.addAttribute(TextAttribute.FONT, DEFAULT_FONT);
		return as.getIterator();
	}

	/** Lays the text out in lines of the width (its own line breaks kept); draws them when g2 draws. */
	private static float layoutMultiline(Graphics2D g, String text, @Nullable Point2d anchor, int width, @Nullable Hashtable<TextAttribute, Object> attributes,
			boolean bDraw) {
		if (text == null || text.isEmpty()) return 0.f;
		float y = anchor != null ? (float) anchor.y : 0.f;
		float height = 0.f;
		FontRenderContext frc = frc(g);
		for (String line : text.split("\n", -1)) {
			if (line.isEmpty()) {
				TextLayout empty = new TextLayout(attributed(" ", attributes), frc);
				float h = empty.getAscent() + empty.getDescent() + empty.getLeading();
				y += h;
				height += h;
				continue;
			}
			LineBreakMeasurer measurer = new LineBreakMeasurer(attributed(line, attributes), frc);
			while (measurer.getPosition() < line.length()) {
				TextLayout layout = measurer.nextLayout(Math.max(1, width));
				y += layout.getAscent();
				if (bDraw) layout.draw(g, anchor != null ? (float) anchor.x : 0.f, y);
				float step = layout.getDescent() + layout.getLeading();
				y += step;
				height += layout.getAscent() + step;
			}
		}
		return height;
	}

	/** Draws the text in lines of the width from the anchor (its top left corner). */
	public static void drawTextMultiline(Graphics2D g, String text, Point2d anchor, int width, Hashtable<TextAttribute, Object> attributes) {
		layoutMultiline(g, text, anchor, width, attributes, true);
	}

	/** The height of the text laid out in lines of the width. */
	public static float getHeightTextMultiline(Graphics2D g, String text, int width, Hashtable<TextAttribute, Object> attributes) {
		return layoutMultiline(g, text, null, width, attributes, false);
	}

	/**
	 * A text (possibly of several lines) in a box at the pixel of a point of the common system,
	 * moved by (dx, dy) pixels, or centred on it.
	 *
	 * @param bFilled draw the box's background (background colour, dark gray when null)
	 * @param bHedge outline the box with the text colour
	 * @param margin the margin inside the box, in pixels
	 * @param param the text attributes (default font when null)
	 */
	public static void drawTextInfo(double x, double y, double z, String text, boolean bFilled, boolean bHedge, @Nullable Color background, @Nullable Color foreground,
			int dx, int dy, int margin, @Nullable RvParamDraw2D param, RvCanvas3D canvas, Graphics2D g, boolean bCentered) {
		if (text == null || text.isEmpty() || canvas == null || g == null) return;
		if (!isInFront(x, y, z, canvas)) return;
		Point2d pix = canvas.get3DTo2DPoint(x, y, z);
		Font font = DEFAULT_FONT;
		if (param != null && param.textAttributeMap() != null && param.textAttributeMap().get(TextAttribute.FONT) instanceof Font f) font = f;
		String[] lines = text.split("\n");
		float lineHeight = getHeightTextLayout(g, "Ay", font);
		float width = 0;
		for (String line : lines) width = Math.max(width, getWidthTextLayout(g, line, font));
		float height = lineHeight * lines.length;
		double left = pix.x + dx - (bCentered ? width / 2. + margin : 0);
		double top = pix.y + dy - (bCentered ? height / 2. + margin : 0);
		Color fg = foreground != null ? foreground : Color.WHITE;
		Rectangle2D box = new Rectangle2D.Double(left, top, width + 2 * margin, height + 2 * margin);
		drawShape(g, box, bFilled ? (background != null ? background : DEFAULT_TEXT_BACKGROUND) : null, bHedge ? fg : null, null, null,
				bFilled && background == null ? AlphaComposite.SrcOver : null, null);
		Font oldFont = g.getFont();
		Paint oldPaint = g.getPaint();
		g.setFont(font);
		g.setPaint(fg);
		float baseline = (float) top + margin;
		for (String line : lines) {
			baseline += lineHeight;
			g.drawString(line, (float) left + margin, baseline - g.getFontMetrics().getDescent());
		}
		g.setFont(oldFont);
		g.setPaint(oldPaint);
	}

	public static void drawTextInfo(Tuple3 p, String text, boolean bFilled, boolean bHedge, @Nullable Color background, @Nullable Color foreground, int dx, int dy,
			int margin, @Nullable RvParamDraw2D param, RvCanvas3D canvas, Graphics2D g, boolean bCentered) {
		if (p == null) return;
		drawTextInfo(p.xd(), p.yd(), p.zd(), text, bFilled, bHedge, background, foreground, dx, dy, margin, param, canvas, g, bCentered);
	}

	/** The length between the points, at the middle of the segment, when it passes minLength. */
	public static void drawDistanceInfo(Point3d p1, Point3d p2, double minLength, Color color, RvCanvas3D canvas, Graphics2D g) {
		if (p1 == null || p2 == null) return;
		double d = p1.distance(p2);
		if (d <= minLength) return;
		drawTextInfo((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2, RvUtil.getStringDistance(d), true, false, null, color, 0, 0, 3, null, canvas, g, true);
	}

	/** The coordinates of the point (in the project's data system) in the coordinate system, next to the point. */
	public static void drawCoordinatesInfo(Point3d p, @Nullable IRvProject project, @Nullable RvCoordinateSystem cs, @Nullable RvParamDraw2D param, RvCanvas3D canvas,
			Graphics2D g) {
		if (p == null) return;
		Point3d common = IRvProject.data2Common(new Point3d(p), project);
		drawTextInfo(common, getStringCoordinatesInfo(p, project, cs), true, false, null, null, 15, -15, 3, param, canvas, g, false);
	}

	/**
	 * The differences between the points along the three axes, each at the middle of its own leg
	 * (P1 to P1 + du U, then + dv V, then + dw W = P2), in its colour.
	 */
	public static void drawSegmentAxisDistanceInfo(Point3d p1, Point3d p2, RvCanvas3D canvas, Graphics2D g, Vector3d u, Vector3d v, Vector3d w, String labelU,
			String labelV, String labelW, Color colorU, Color colorV, Color colorW) {
		if (p1 == null || p2 == null) return;
		Vector3d d = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
		Vector3d[] axes = { u, v, w };
		String[] labels = { labelU, labelV, labelW };
		Color[] colors = { colorU, colorV, colorW };
		Point3d from = new Point3d(p1);
		for (int i = 0; i < 3; i++) {
			if (axes[i] == null) continue;
			Vector3d axis = new Vector3d(axes[i]);
			if (axis.lengthSquared() == 0) continue;
			axis.normalize();
			double length = d.dot(axis);
			Point3d to = new Point3d(from.x + axis.x * length, from.y + axis.y * length, from.z + axis.z * length);
			drawSegment(from.x, from.y, from.z, to.x, to.y, to.z, false, false, 0, false, true, null, colors[i], null, null, null, null, canvas, g);
			drawTextInfo((from.x + to.x) / 2, (from.y + to.y) / 2, (from.z + to.z) / 2, labels[i] + RvUtil.getStringDistance(Math.abs(length)), true, false, null,
					colors[i], 0, 0, 3, null, canvas, g, true);
			from = to;
		}
	}

	/**
	 * "X: x Y: y Z: z" of a point of the project's data system (common when null), in the
	 * coordinate system when given (else the common system), with the vertical as Z.
	 */
	public static String getStringCoordinatesInfo(Tuple3 p, @Nullable IRvProject project, @Nullable RvCoordinateSystem cs) {
		if (p == null) return "";
		Point3d common = IRvProject.data2Common(p.toPoint3d(), project);
		if (cs != null) cs.getCommonToInner().transform(common);
		Point3d real = RvTransformations.motorToReal(common.x, common.y, common.z);
		return "X: " + RvUtil.getStringDistance(real.x) + "  Y: " + RvUtil.getStringDistance(real.y) + "  Z: " + RvUtil.getStringDistance(real.z);
	}

	// ---------------------------------------------------------------- icons

	/** The image of the URL scaled to size x size; an empty icon of that size when it can't be read. */
	public static ImageIcon getIcon(URL url, int size) {
		int s = Math.max(1, size);
		if (url == null) return new ImageIcon(new java.awt.image.BufferedImage(s, s, java.awt.image.BufferedImage.TYPE_INT_ARGB));
		ImageIcon icon = new ImageIcon(url);
		if (icon.getIconWidth() <= 0) return new ImageIcon(new java.awt.image.BufferedImage(s, s, java.awt.image.BufferedImage.TYPE_INT_ARGB));
		return new ImageIcon(icon.getImage().getScaledInstance(s, s, Image.SCALE_SMOOTH));
	}
}

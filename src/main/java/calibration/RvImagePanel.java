package calibration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import tuples.Points;

import util.orga.RvConfigurationManager;

//=================================================================
/**
 * Panel showing an image with its markers. The wheel zooms around the mouse, a right or middle drag
 * pans, a left click picks a point or a marker and a left drag moves the picked marker. Each left
 * release is sent to the listeners as an RvImagePanelEvent.
 */
public class RvImagePanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/** distance in screen pixels under which a click picks a marker */
	private static final double s_pickDistance = 10.0;
	private static final int s_markerSize = 12;

	/** Something drawn under the image transform, behind the markers */
	@FunctionalInterface
	public interface Paintable
	{
		/**
		 * @param g the panel's graphics
		 * @param imageToScreen transform of image pixels to panel pixels
		 */
		void paint(Graphics2D g, AffineTransform imageToScreen);
	}

	private final EventListenerList m_listeners = new EventListenerList();
	private final String m_customName;
	private final String m_type;
	private BufferedImage m_image;
	private final List<RvImageMarker> m_markers = new ArrayList<>();
	private Paintable m_backgroundPainter = null;
	/** image pixels to screen: screen = image * m_scale + m_offset */
	private double m_scale = 1.0;
	private double m_offsetX = 0.0;
	private double m_offsetY = 0.0;
	private boolean m_viewInited = false;

	private RvImageMarker m_draggedMarker = null;
	private boolean m_dragged = false;
	private Point2D m_panStart = null;

	/**
	 * @param image the image shown first, may be null
	 * @param customName name shown as title of the panel
	 * @param type type of the panel ("REFERENCE", "TO FIT"...)
	 */
	public RvImagePanel(BufferedImage image, String customName, String type)
	{
		m_customName = customName;
		m_type = type;
		m_image = image;
		setBackground(Color.DARK_GRAY);
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)	{ onPressed(e); }
			@Override
			public void mouseDragged(MouseEvent e)	{ onDragged(e); }
			@Override
			public void mouseReleased(MouseEvent e)	{ onReleased(e); }
			@Override
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				double factor = Math.pow(1.1, -e.getPreciseWheelRotation());
				zoomAround(e.getX(), e.getY(), factor);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	public String customName()	{ return m_customName; }

	public String type()		{ return m_type; }

	public BufferedImage getBufferedImage()	{ return m_image; }

	// =================================================================
	//									LISTENERS
	// =================================================================

	public void addListener(RvImagePanelListener listener)
	{
		m_listeners.add(RvImagePanelListener.class, listener);
	}

	public void removeListener(RvImagePanelListener listener)
	{
		m_listeners.remove(RvImagePanelListener.class, listener);
	}

	// =================================================================
	//									IMAGE AND VIEW
	// =================================================================

	/** Shows the image, fitted in the panel */
	public void setBufferedImage(BufferedImage image)
	{
		setBufferedImage(image, true);
	}

	/**
	 * @param image the image to show, null for none
	 * @param bResetView true to fit the image in the panel, false to keep the current pan and zoom
	 */
	public void setBufferedImage(BufferedImage image, boolean bResetView)
	{
		m_image = image;
		if (bResetView)
			resetPositionAndScale();
		else
			repaint();
	}

	public void setBackgroundPainter(Paintable painter)
	{
		m_backgroundPainter = painter;
		repaint();
	}

	/** Fits the whole image in the panel, centred */
	public void resetPositionAndScale()
	{
		m_viewInited = false;
		if (m_image != null && getWidth() > 0 && getHeight() > 0)
		{
			m_scale = Math.min((double) getWidth() / m_image.getWidth(), (double) getHeight() / m_image.getHeight());
			m_offsetX = (getWidth() - m_image.getWidth() * m_scale) / 2.0;
			m_offsetY = (getHeight() - m_image.getHeight() * m_scale) / 2.0;
			m_viewInited = true;
		}
		repaint();
	}

	/** Puts the given image point at the centre of the panel, at the given scale (screen pixels per image pixel) */
	public void setCenterPositionAndScale(Points.Point2f imageCenter, double scale)
	{
		m_scale = scale;
		m_offsetX = getWidth() / 2.0 - imageCenter.x * scale;
		m_offsetY = getHeight() / 2.0 - imageCenter.y * scale;
		m_viewInited = true;
		repaint();
	}

	private void zoomAround(double screenX, double screenY, double factor)
	{
		m_offsetX = screenX - (screenX - m_offsetX) * factor;
		m_offsetY = screenY - (screenY - m_offsetY) * factor;
		m_scale *= factor;
		repaint();
	}

	private AffineTransform imageToScreen()
	{
		AffineTransform t = new AffineTransform();
		t.translate(m_offsetX, m_offsetY);
		t.scale(m_scale, m_scale);
		return t;
	}

	private Points.Point2f screenToImage(double x, double y)
	{
		try
		{
			Point2D p = imageToScreen().inverseTransform(new Point2D.Double(x, y), null);
			return new Points.Point2f((float) p.getX(), (float) p.getY());
		}
		catch (NoninvertibleTransformException e)
		{
			return new Points.Point2f((float) x, (float) y);
		}
	}

	// =================================================================
	//									MARKERS
	// =================================================================

	public void addMarker(RvImageMarker marker, boolean bRedraw)
	{
		if (marker != null)
			marker.attachBufferIfNone(m_image);
		m_markers.add(marker);
		if (bRedraw)
			repaint();
	}

	/** Sets the marker at the given index, adding it when the list is shorter */
	public void setMarker(int index, RvImageMarker marker, boolean bRedraw)
	{
		if (marker != null)
			marker.attachBufferIfNone(m_image);
		if (index < m_markers.size())
			m_markers.set(index, marker);
		else
			m_markers.add(marker);
		if (bRedraw)
			repaint();
	}

	public void removeAllMarkers()
	{
		m_markers.clear();
		repaint();
	}

	/** @return the nearest marker closer than the pick distance to the screen point, or null */
	private RvImageMarker markerAt(double screenX, double screenY)
	{
		RvImageMarker nearest = null;
		double best = s_pickDistance;
		AffineTransform t = imageToScreen();
		for (RvImageMarker marker : m_markers)
		{
			if (marker == null || marker.position() == null)
				continue;
			Point2D p = t.transform(new Point2D.Double(marker.position().x, marker.position().y), null);
			double d = p.distance(screenX, screenY);
			if (d <= best)
			{
				best = d;
				nearest = marker;
			}
		}
		return nearest;
	}

	// =================================================================
	//									MOUSE
	// =================================================================

	private void onPressed(MouseEvent e)
	{
		requestFocusInWindow();
		m_dragged = false;
		if (SwingUtilities.isLeftMouseButton(e))
			m_draggedMarker = markerAt(e.getX(), e.getY());
		else
			m_panStart = new Point2D.Double(e.getX(), e.getY());
	}

	private void onDragged(MouseEvent e)
	{
		m_dragged = true;
		if (m_panStart != null)
		{
			m_offsetX += e.getX() - m_panStart.getX();
			m_offsetY += e.getY() - m_panStart.getY();
			m_panStart = new Point2D.Double(e.getX(), e.getY());
			repaint();
		}
		else if (m_draggedMarker != null)
		{
			m_draggedMarker.setPosition(screenToImage(e.getX(), e.getY()));
			repaint();
		}
	}

	private void onReleased(MouseEvent e)
	{
		if (m_panStart != null)
		{
			m_panStart = null;
			return;
		}
		if (!SwingUtilities.isLeftMouseButton(e))
			return;
		RvConfigurationManager data = new RvConfigurationManager();
		data.setConfigurationItem("PANEL", this);
		data.setConfigurationItem("PICKED POINT", screenToImage(e.getX(), e.getY()));
		data.setConfigurationItem("DRAGGED", m_dragged);
		if (m_draggedMarker != null)
			data.setConfigurationItem("MARKER", m_draggedMarker);
		m_draggedMarker = null;
		RvImagePanelEvent event = new RvImagePanelEvent(data);
		for (RvImagePanelListener listener : m_listeners.getListeners(RvImagePanelListener.class))
			listener.pickedPoint(event);
		repaint();
	}

	// =================================================================
	//									PAINT
	// =================================================================

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (!m_viewInited && m_image != null)
			resetPositionAndScale();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		AffineTransform t = imageToScreen();
		if (m_image != null)
			g2.drawImage(m_image, t, null);
		if (m_backgroundPainter != null)
			m_backgroundPainter.paint(g2, t);
		g2.setStroke(new BasicStroke(2f));
		g2.setColor(Color.RED);
		for (RvImageMarker marker : m_markers)
		{
			if (marker == null || marker.position() == null)
				continue;
			Point2D p = t.transform(new Point2D.Double(marker.position().x, marker.position().y), null);
			int x = (int) Math.round(p.getX());
			int y = (int) Math.round(p.getY());
			// the marker is a vertical line over the whole image height crossed at its point
			g2.drawLine(x, (int) m_offsetY, x, (int) (m_offsetY + (m_image != null ? m_image.getHeight() * m_scale : getHeight())));
			g2.drawLine(x - s_markerSize, y, x + s_markerSize, y);
			g2.drawOval(x - s_markerSize / 2, y - s_markerSize / 2, s_markerSize, s_markerSize);
		}
		g2.dispose();
	}
}

package calibration;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import tuples.Points;

/**
 * Marker (anchor point) set on an image, its position in pixels of that image.
 */
public class RvImageMarker
{
	private BufferedImage m_buffer;
	private Points.Point2f m_position = null;

	/** @param buffer the image the marker is set on, may be null */
	public RvImageMarker(BufferedImage buffer)
	{
		m_buffer = buffer;
	}

	public Points.Point2f position()
	{
		return m_position;
	}

	public void setPosition(Points.Point2f position)
	{
		m_position = position;
	}

	/** A marker made without an image takes the image of the panel it is set on */
	void attachBufferIfNone(BufferedImage buffer)
	{
		if (m_buffer == null)
			m_buffer = buffer;
	}

	/** @return the size of the marker's image, null without an image */
	public Dimension bufferDim()
	{
		if (m_buffer == null)
			return null;
		return new Dimension(m_buffer.getWidth(), m_buffer.getHeight());
	}
}

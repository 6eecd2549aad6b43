package deviation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import tuples.Points;

/**
 * The deviations of one face of a mesh to the point cloud: a grid of width x height cells over
 * the face's rectangle, each the signed distance of the cloud along the face's normal, NaN where
 * no point was found. Its image is placed at a start position in a texture container.
 */
public class RvDeviationMap
{
	/** Colour of a cell without point */
	public static final Color COLOR_NO_INFO = Color.GRAY;
	/** Colour of a cell within the tolerance */
	public static final Color COLOR_CONFORM = Color.GREEN;
	/** Colours of a cell beyond the tolerance, at the limit, in front of and behind the face */
	public static final Color COLOR_DEVIANT_FRONT = Color.RED;
	public static final Color COLOR_DEVIANT_BACK = Color.BLUE;
	/** Side of the map without information */
	private static final int NO_INFO_SIZE = 2;

	private final int m_width;
	private final int m_height;
	/** Column after column: cell (ix, iy) at ix * height + iy */
	private final float[] m_deviations;
	private Points.Point2i m_startPositionInContainer = null;

	public RvDeviationMap(int width, int height)
	{
		m_width = width;
		m_height = height;
		m_deviations = new float[width * height];
		Arrays.fill(m_deviations, Float.NaN);
	}

	/** A small map with no point, for the faces that were not analysed */
	public static RvDeviationMap createDeviationMapNoInfo()
	{
		return new RvDeviationMap(NO_INFO_SIZE, NO_INFO_SIZE);
	}

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	/** @param value the signed deviation, NaN for no point */
	public void setDeviation(int ix, int iy, float value)
	{
		m_deviations[ix * m_height + iy] = value;
	}

	public float getDeviation(int ix, int iy)
	{
		return m_deviations[ix * m_height + iy];
	}

	public Points.Point2i getStartPositionInContainer()
	{
		return m_startPositionInContainer;
	}

	public void setStartPositionInContainer(int x, int y)
	{
		m_startPositionInContainer = new Points.Point2i(x, y);
	}

	/**
	 * The map as an image, one pixel a cell, row iy from the bottom (the v axis of the face goes up in the texture): grey without point, green within
	 * the tolerance, then from yellow to red (in front) or to blue (behind) as the deviation grows
	 * to the limit.
	 */
	public BufferedImage getDeviationImage(double deviationTolerance, double deviationLimit)
	{
		BufferedImage img = new BufferedImage(m_width, m_height, BufferedImage.TYPE_INT_RGB);
		for (int ix = 0; ix < m_width; ix++)
		{
			for (int iy = 0; iy < m_height; iy++)
			{
				img.setRGB(ix, m_height - 1 - iy, deviationColor(getDeviation(ix, iy), deviationTolerance, deviationLimit).getRGB());
			}
		}
		return img;
	}

	/** The colour of a deviation, as in getDeviationImage */
	public static Color deviationColor(float d, double deviationTolerance, double deviationLimit)
	{
		if (Float.isNaN(d))
			return COLOR_NO_INFO;
		double ad = Math.abs(d);
		if (ad <= deviationTolerance)
			return COLOR_CONFORM;
		double range = deviationLimit - deviationTolerance;
		float t = range > 0 ? (float) Math.min(1.0, (ad - deviationTolerance) / range) : 1f;
		Color end = d > 0 ? COLOR_DEVIANT_FRONT : COLOR_DEVIANT_BACK;
		return new Color(
				Math.round(255 + t * (end.getRed() - 255)),
				Math.round(255 + t * (end.getGreen() - 255)),
				Math.round(t * end.getBlue()));
	}
}

package converter;

import java.awt.image.BufferedImage;
import java.util.List;

import tuples.Points;

/**
 * The data of a scan read by a converter, before and after its projection on the panorama
 * (destination) image: sizes, buffers, and for each destination pixel the original row and column
 * it comes from (-1 when none).
 */
public class RawDataManager {

	// the scan as read (original)
	public int widthOriginal = 0;
	public int heightOriginal = 0;
	public byte[] bufferGreyOriginal = null;
	public int[] bufferRgbOriginal = null;
	/** the colour image of the scan given beside it, null if none */
	public BufferedImage bufferedImageRgbOriginalExternal = null;
	/** points and redundant points of each original column */
	public int[] nbPointsPerColumn = null;
	public int[] nbRedondanciesPerColumn = null;
	/** the points read, with their luminance as w */
	public List<Points.Point4f> points = null;

	// the panorama (destination)
	public int widthDestination = 0;
	public int heightDestination = 0;
	public byte[] bufferGreyDestination = null;
	public int[] bufferRgbDestination = null;
	/** true on the destination pixels that hold a point of the scan */
	public boolean[] pointCloudMask = null;
	public int[] originalRowIds = null;
	public int[] originalColIds = null;
	public BufferedImage depthBuffer = null;
	/** the rows of the panorama above the lowest latitude scanned */
	public int utilHeight = 0;
	/** the lowest row holding points, and its ratio to the height */
	public int realUtilHeight = 0;
	public double ratioUtilHeight = 0;
}

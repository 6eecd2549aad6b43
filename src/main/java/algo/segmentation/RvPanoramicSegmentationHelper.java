package algo.segmentation;

import java.awt.image.BufferedImage;

/**
 * Reads the segmentation image of a panoramic station into the flags of the points: each colour
 * channel of the image marks a class of surface, lit when over half its range.
 */
public class RvPanoramicSegmentationHelper
{
	/** Red channel: the point may lie on a cylinder */
	public static final int FIELD_isPossibleCylinder = 1;
	/** Green channel: the point lies on a flat surface */
	public static final int FIELD_isFlat = 1 << 1;

	/** The flags of the pixel (column, row) of the segmentation image, 0 out of the image */
	public static int getSegmentationPacked(BufferedImage segmentationImage, int iCol, int iRow)
	{
		if (segmentationImage == null || iCol < 0 || iRow < 0 || iCol >= segmentationImage.getWidth() || iRow >= segmentationImage.getHeight())
			return 0;
		int rgb = segmentationImage.getRGB(iCol, iRow);
		int packed = 0;
		if (((rgb >> 16) & 0xff) > 127)
			packed |= FIELD_isPossibleCylinder;
		if (((rgb >> 8) & 0xff) > 127)
			packed |= FIELD_isFlat;
		return packed;
	}
}

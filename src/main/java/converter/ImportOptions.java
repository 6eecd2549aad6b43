/*
 * Holds import settings: a static maximum panorama size shared process-wide, and public
 * per-instance flags and numbers with their default values. Callers read and write the fields
 * directly, with no validation.
 */
package converter;

public class ImportOptions
{
	/**
	 * Static, so setMaxPanoSize changes the value seen by every caller in the process. It starts
	 * at 10000.
	 */
	private static int s_iMaxPanoSize = 10000;

	public static int getMaxPanoSize()
	{
		return(s_iMaxPanoSize);
	}

	public static void setMaxPanoSize(int iMaxPanoSize)
	{
		s_iMaxPanoSize = iMaxPanoSize;
	}

	/**
	 * Each new instance starts from these defaults on its own. Changing one instance's fields does
	 * not affect the others.
	 */
	public boolean bOffsetRowsinE57becauseOfNormals = false;
	public boolean bConsiderBadE57File = false;
    public boolean bgenerateOnlyLocator = false;
    public boolean bSaveE57HeaderASXmlFile = false;
	public boolean bimagesinSamefolder = false;
	public boolean bgetColorFields = true;
	public boolean bUseExternalImage = true;
	public double externalImageRotationAngle = 0.0;
	public String externalImageSuffix = "_color";
	public boolean bgetIntensityFields = true;
	public boolean bgenerateDepthImage = true;
	public boolean bFillBlankPixels = true;
	public boolean badjusthistogram = false;
	public boolean bFillPixelsFromNeighbors = true;
	public boolean bgenerateRAWimage = false;
	public boolean bforceGrayscale = false;
    public boolean bdeleteFileAfterImport = false;
    
	public boolean bgenerateThumbnails = false;
	public int thumbnailWidth = 1024;   
	public int colorWhenNoGreyInfo= 255;
	public int maxImageWidthForZ = 4096;
	public boolean bgenerateBlocks = true;
	public boolean bgenerateSmallPanoramic = false;
	public int SmallPanoramicWidth = 4096;

	public boolean bUseRGBforIntensity = false;
	public boolean bExcludeOverlappingArea = false;
	public int excludePixelsOverlappingArea = 0;
	
}

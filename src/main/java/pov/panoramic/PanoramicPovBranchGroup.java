package pov.panoramic;

import pov.PovRepresentation;

/**
 * The panoramic representation of a station: the sphere textured with its mipmapped images.
 */
public class PanoramicPovBranchGroup extends PovRepresentation {

	/** most mipmap tiles loaded at once for a scan station and for an UHD station */
	private static int s_mipmapLimit = 16;
	private static int s_mipmapLimitUHD = 32;

	public static int getMipmapLimit(boolean bUHD) { return bUHD ? s_mipmapLimitUHD : s_mipmapLimit; }

	public static void setMipmapLimit(boolean bUHD, int limit) {
		if (bUHD) s_mipmapLimitUHD = limit;
		else s_mipmapLimit = limit;
	}
}

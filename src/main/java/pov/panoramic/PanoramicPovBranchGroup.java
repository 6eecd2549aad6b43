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

	/** the limit is kept within 1 and MAX_MIPMAPVALUE */
	public static void setMipmapLimit(boolean bUHD, int limit) {
		int bounded = Math.max(1, Math.min(limit, MAX_MIPMAPVALUE));
		if (bUHD) s_mipmapLimitUHD = bounded;
		else s_mipmapLimit = bounded;
	}
}

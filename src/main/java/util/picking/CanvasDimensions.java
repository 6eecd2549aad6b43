package util.picking;

/**
 * The sizes in which the images and depth buffers of a panoramic station are kept: the original
 * size, the reduced Z (2048 x 1024) and Z2 (1024 x 512) sizes, the thumbnail and the mipmap set.
 * A width or height of 0 means the size of the source.
 */
public enum CanvasDimensions {
	ORIG("", 0, 0, 0),
	Z(" Z", 2048, 1024, 2048),
	Z2(" Z2", 1024, 512, 1024),
	TB(" TB", 256, 128, 256),
	MIPMAP_MULTI(" MIPMAP", 0, 0, 0);

	private final String m_suffix;
	private final int m_widthImage;
	private final int m_heightImage;
	private final int m_widthDB;

	CanvasDimensions(String suffix, int widthImage, int heightImage, int widthDB) {
		m_suffix = suffix;
		m_widthImage = widthImage;
		m_heightImage = heightImage;
		m_widthDB = widthDB;
	}

	/** The suffix added to the file names of the images of this size. */
	public String getSuffix() {
		return m_suffix;
	}

	public int getWidthImage() {
		return m_widthImage;
	}

	public int getHeightImage() {
		return m_heightImage;
	}

	/** The width of the depth buffer of this size. */
	public int getWidthDB() {
		return m_widthDB;
	}
}

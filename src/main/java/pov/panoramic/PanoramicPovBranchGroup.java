package pov.panoramic;

import pov.PovRepresentation;
import pov.RvLocator;

import view.pov.RvPanelPointOfView;

/**
 * The panoramic representation of a station: the sphere textured with its mipmapped images.
 */
public class PanoramicPovBranchGroup extends PovRepresentation {

	/** most mipmap tiles loaded at once for a scan station and for an UHD station */
	private static int s_mipmapLimit = 16;
	private static int s_mipmapLimitUHD = 32;

	/** whether the station shows as a panoramic sphere */
	protected final boolean m_bPanoramic;
	protected final RvPanelPointOfView m_panel;
	protected final RvLocator m_locator;

	public PanoramicPovBranchGroup(boolean bPanoramic, RvPanelPointOfView panel, RvLocator locator) {
		m_bPanoramic = bPanoramic;
		m_panel = panel;
		m_locator = locator;
		root.setName(locator.getName());
	}

	public static int getMipmapLimit(boolean bUHD) { return bUHD ? s_mipmapLimitUHD : s_mipmapLimit; }

	public static void setMipmapLimit(boolean bUHD, int limit) {
		if (bUHD) s_mipmapLimitUHD = limit;
		else s_mipmapLimit = limit;
	}
}

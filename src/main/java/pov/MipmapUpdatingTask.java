package pov;

import util.logging.Rvlog;

/**
 * The updating of the mipmap tiles shown in the station views; in the development environment it
 * may show the field of view it loads the tiles for.
 */
public class MipmapUpdatingTask {

	private static volatile boolean s_bShowFOV = false;

	private MipmapUpdatingTask() {
	}

	public static boolean isShowFOV() { return s_bShowFOV; }

	/** shows or hides the field of view of the tile loading */
	public static boolean toggleShowFOV() {
		s_bShowFOV = !s_bShowFOV;
		Rvlog.logger.info("Mipmap field of view " + (s_bShowFOV ? "shown" : "hidden"));
		return s_bShowFOV;
	}
}

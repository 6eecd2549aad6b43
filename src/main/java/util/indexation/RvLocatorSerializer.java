package util.indexation;

import java.io.File;

import util.images.IRvFileExt;

/**
 * The locator pack files: a station's images and depth buffers packed in one file, .msl for the
 * high resolution (UHD) packs and .mss for the standard ones.
 */
public class RvLocatorSerializer {

	public static final IRvFileExt.RvFileExt EXT_MSL = new IRvFileExt.RvFileExt("msl");
	public static final IRvFileExt.RvFileExt EXT_MSS = new IRvFileExt.RvFileExt("mss");

	private RvLocatorSerializer() {}

	/** @return true for a locator pack file, of either extension */
	public static boolean isMSL(File file) {
		return file != null && (EXT_MSL.isFileExtension(file) || EXT_MSS.isFileExtension(file));
	}
}

package resource;

import util.picking.IRvPointQualityFilter;

public abstract class RvDepthBuffer {
	public enum DepthBufferVersion { UNDEFINED, FORMAT_V1 }
	public enum ImageSize { _8K; public static final ImageSize defaultDim = _8K; }
	public enum DepthBufferPointQuality implements IRvPointQualityFilter { UNDEFINED, NOPOINT, STANDARD, SKIM, CLEANED;
		public static final IRvPointQualityFilter pickableFilterPointQuality = null, octreeFilterPointQuality = null, anyFilterPointQuality = null;
		public boolean filter(int q) { return false; } }
	public static final DepthBufferVersion defaultDepthBufferFormat = DepthBufferVersion.FORMAT_V1;
}

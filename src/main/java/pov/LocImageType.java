package pov;

import java.util.Objects;
import java.util.stream.Stream;

import resource.ImageResource;

import util.images.ImageFileExt;
import util.picking.CanvasDimensions;

/**
 * The kind of an image or depth buffer of a station: its mode (colour, grey, depth), its size,
 * whether it is the mask or the patch version, and for a mipmap tile its column and row. Values
 * are immutable: each setter returns the changed copy.
 */
public final class LocImageType {

	public static final LocImageType HIGH_RES_COLOR = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.ORIG);
	public static final LocImageType HIGH_RES_BW = new LocImageType(RvLocator.ImageMode.GRAY, CanvasDimensions.ORIG);
	public static final LocImageType HIGH_RES_DEPTH = new LocImageType(RvLocator.ImageMode.DEPTH, CanvasDimensions.ORIG);
	public static final LocImageType HIGH_RES_COLOR_MASK = HIGH_RES_COLOR.setMask(true);
	public static final LocImageType HIGH_RES_BW_MASK = HIGH_RES_BW.setMask(true);
	public static final LocImageType Z_RES_COLOR = HIGH_RES_COLOR.setDim(CanvasDimensions.Z);
	public static final LocImageType Z_RES_BW = HIGH_RES_BW.setDim(CanvasDimensions.Z);
	public static final LocImageType Z_RES_DEPTH = HIGH_RES_DEPTH.setDim(CanvasDimensions.Z);
	public static final LocImageType Z_RES_COLOR_MASK = Z_RES_COLOR.setMask(true);
	public static final LocImageType Z_RES_BW_MASK = Z_RES_BW.setMask(true);
	public static final LocImageType Z2_RES_DEPTH = HIGH_RES_DEPTH.setDim(CanvasDimensions.Z2);
	/** the colour panorama of an ultra high definition station */
	public static final LocImageType UHD = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.ORIG, false, false, true, -1, -1);
	public static final LocImageType Z_RES_UHD = UHD.setDim(CanvasDimensions.Z);

	private final RvLocator.ImageMode m_mode;
	private final CanvasDimensions m_dim;
	private final boolean m_bMask, m_bPatch, m_bUHD;
	/** column and row of a mipmap tile, -1 otherwise */
	private final int m_col, m_row;

	private LocImageType(RvLocator.ImageMode mode, CanvasDimensions dim) {
		this(mode, dim, false, false, false, -1, -1);
	}

	public LocImageType(RvLocator.ImageMode mode, CanvasDimensions dim, boolean bMask, boolean bPatch) {
		this(mode, dim, bMask, bPatch, false, -1, -1);
	}

	/** the tile of that column and row of the mipmap of the given type, which keeps its size */
	public LocImageType(LocImageType forType, int col, int row) {
		this(forType.m_mode, forType.m_dim, forType.m_bMask, forType.m_bPatch, forType.m_bUHD, col, row);
	}

	private LocImageType(RvLocator.ImageMode mode, CanvasDimensions dim, boolean bMask, boolean bPatch, boolean bUHD, int col, int row) {
		m_mode = mode;
		m_dim = dim;
		m_bMask = bMask;
		m_bPatch = bPatch;
		m_bUHD = bUHD;
		m_col = col;
		m_row = row;
	}

	/** the depth buffer the display uses */
	public static LocImageType getDepthRender() { return Z_RES_DEPTH; }

	/** the depth buffer the picking uses */
	public static LocImageType getDepthPicking() { return HIGH_RES_DEPTH; }

	/** every standard view of a station */
	public static Stream<LocImageType> streamViews() {
		return Stream.of(HIGH_RES_COLOR, HIGH_RES_BW, HIGH_RES_DEPTH, HIGH_RES_COLOR_MASK, HIGH_RES_BW_MASK, Z_RES_COLOR, Z_RES_BW,
				Z_RES_DEPTH, Z_RES_COLOR_MASK, Z_RES_BW_MASK, Z2_RES_DEPTH, UHD, Z_RES_UHD);
	}

	/** the colour tile of the prototype mipmap at this column and row */
	public static LocImageType protoMipMap(int col, int row) { return HIGH_RES_COLOR.mipMap(col, row); }

	public RvLocator.ImageMode getMode() { return m_mode; }

	public CanvasDimensions getCanvasDim() { return m_dim; }

	public ImageResource.AcceptedMode getModeRes() { return ImageResource.AcceptedMode.ANY; }

	public int col() { return m_col; }

	public int row() { return m_row; }

	public boolean isColor() { return m_mode == RvLocator.ImageMode.COLOR; }

	public boolean isDepth() { return m_mode == RvLocator.ImageMode.DEPTH; }

	public boolean isMask() { return m_bMask; }

	public boolean isPatch() { return m_bPatch; }

	public boolean isUHD() { return m_bUHD; }

	public boolean isRegularColor() { return isColor() && !m_bMask && !m_bPatch && !m_bUHD; }

	/** a tile of a mipmap */
	public boolean isMipMapSub() { return m_col >= 0 && m_row >= 0; }

	/** the whole mipmap set */
	public boolean isMipMapMulti() { return m_dim == CanvasDimensions.MIPMAP_MULTI && !isMipMapSub(); }

	public boolean isMipMap() { return m_dim == CanvasDimensions.MIPMAP_MULTI || isMipMapSub(); }

	public LocImageType setMode(RvLocator.ImageMode mode) { return new LocImageType(mode, m_dim, m_bMask, m_bPatch, m_bUHD, m_col, m_row); }

	public LocImageType setDim(CanvasDimensions dim) { return new LocImageType(m_mode, dim, m_bMask, m_bPatch, m_bUHD, m_col, m_row); }

	public LocImageType setMask(boolean bMask) { return new LocImageType(m_mode, m_dim, bMask, m_bPatch, m_bUHD, m_col, m_row); }

	public LocImageType setPatch(boolean bPatch) { return new LocImageType(m_mode, m_dim, m_bMask, bPatch, m_bUHD, m_col, m_row); }

	public LocImageType mipMap(int col, int row) { return new LocImageType(this, col, row); }

	public LocImageType flipMask() { return setMask(!m_bMask); }

	public LocImageType flipPatch() { return setPatch(!m_bPatch); }

	/** colour becomes grey and grey colour; depth stays */
	public LocImageType flipColor() {
		return switch (m_mode) {
			case COLOR -> setMode(RvLocator.ImageMode.GRAY);
			case GRAY -> setMode(RvLocator.ImageMode.COLOR);
			default -> this;
		};
	}

	/** file name suffix that the mode, mask, patch and size suffixes leave: UHD and the mipmap tile */
	public String suffix() {
		StringBuilder sb = new StringBuilder();
		if (m_bUHD) sb.append(" UHD");
		if (isMipMapSub()) sb.append("_c").append(m_col).append("_r").append(m_row);
		return sb.toString();
	}

	/** masks and depth buffers are kept lossless */
	public ImageFileExt getDefaultExtension() { return (m_bMask || isDepth()) ? ImageFileExt.PNG : ImageFileExt.JPG; }

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LocImageType o && o.m_mode == m_mode && o.m_dim == m_dim && o.m_bMask == m_bMask && o.m_bPatch == m_bPatch
				&& o.m_bUHD == m_bUHD && o.m_col == m_col && o.m_row == m_row;
	}

	@Override
	public int hashCode() { return Objects.hash(m_mode, m_dim, m_bMask, m_bPatch, m_bUHD, m_col, m_row); }

	@Override
	public String toString() { return m_mode + (m_bMask ? " MASK" : "") + (m_bPatch ? " PATCH" : "") + m_dim.getSuffix() + suffix(); }
}

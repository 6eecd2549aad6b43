package resource;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import util.picking.IRvPointQualityFilter;
import util.picking.RvDepthPixel;

/**
 * The per-pixel depths of a station's image, stored in an ARGB image: the alpha channel holds the
 * quality of the point, the RGB channels its distance in millimetres and, from FORMAT_V1 on, the
 * sub-pixel position of the point inside its pixel. A pixel whose distance is 0 holds no point.
 * The subclasses tell how a pixel maps to a direction of the station (the depth system).
 */
public abstract class RvDepthBuffer
{
	/** The layouts of a depth pixel */
	public enum DepthBufferVersion
	{
		/** legacy: 24 bits of distance (mm), the point at the centre of its pixel */
		UNDEFINED,
		/** 20 bits of distance (mm), then 2 bits of column and 2 bits of row offset (quarter pixels) */
		FORMAT_V1
	}

	/** The sizes of the images that a station can be computed at */
	public enum ImageSize
	{
		_8K(8192, 4096);

		public static final ImageSize defaultDim = _8K;

		private final int m_width;
		private final int m_height;

		ImageSize(int width, int height) { m_width = width; m_height = height; }

		public int getWidth()	{ return m_width; }
		public int getHeight()	{ return m_height; }
	}

	/** The quality of the point of a pixel, kept in the alpha channel with a value that depends on the version */
	public enum DepthBufferPointQuality implements IRvPointQualityFilter
	{
		/** never written */
		UNDEFINED(0, 0),
		/** scanned, but no return */
		NOPOINT(0, 1),
		STANDARD(255, 255),
		/** a grazing point, filtered out of the picking */
		SKIM(254, 128),
		/** removed by the user's cleaning */
		CLEANED(253, 64);

		/** the points that picking and the image masks use */
		public static final IRvPointQualityFilter pickableFilterPointQuality = q -> STANDARD.filter(q);
		/** the points that go into an octree: grazing points are kept, cleaned ones are not */
		public static final IRvPointQualityFilter octreeFilterPointQuality = q -> STANDARD.filter(q) || SKIM.filter(q);
		/** every pixel that holds a point */
		public static final IRvPointQualityFilter anyFilterPointQuality = q -> STANDARD.filter(q) || SKIM.filter(q) || CLEANED.filter(q);

		private final int m_valLegacy;
		private final int m_valV1;

		DepthBufferPointQuality(int valLegacy, int valV1) { m_valLegacy = valLegacy; m_valV1 = valV1; }

		/** the value of the alpha channel for this quality in the given layout */
		public int getVal(@Nullable DepthBufferVersion version)
		{
			return version == DepthBufferVersion.FORMAT_V1 ? m_valV1 : m_valLegacy;
		}

		/** whether the point holds a point of any quality */
		public boolean isPoint() { return this == STANDARD || this == SKIM || this == CLEANED; }

		/** @param pointQuality - the channel value in the default layout, see {@link RvDepthPixel#getPointQuality()} */
		@Override
		public boolean filter(int pointQuality) { return pointQuality == getVal(defaultDepthBufferFormat); }

		/** the quality of an alpha value in the given layout, UNDEFINED when unknown */
		public static DepthBufferPointQuality fromVal(int val, @Nullable DepthBufferVersion version)
		{
			for (DepthBufferPointQuality q : values())
				if (q.getVal(version) == val)
					return q;
			return UNDEFINED;
		}
	}

	public static final DepthBufferVersion defaultDepthBufferFormat = DepthBufferVersion.FORMAT_V1;

	/** the largest distance (mm) that each layout holds */
	private static final int MAX_MM_LEGACY = 0xFFFFFF;
	private static final int MAX_MM_V1 = 0xFFFFF;

	@Nullable protected final BufferedImage	m_data;
	protected final DepthBufferVersion		m_version;
	/** the pixels when the image is int ARGB (shared with it), else null */
	@Nullable private final int[]			m_pixels;

	/** for buffers that read another buffer's pixels */
	protected RvDepthBuffer()
	{
		m_data = null;
		m_version = defaultDepthBufferFormat;
		m_pixels = null;
	}

	protected RvDepthBuffer(@NotNull BufferedImage data, @Nullable DepthBufferVersion version)
	{
		m_data = data;
		m_version = version == null ? DepthBufferVersion.UNDEFINED : version;
		m_pixels = data.getType() == BufferedImage.TYPE_INT_ARGB ? ((DataBufferInt) data.getRaster().getDataBuffer()).getData() : null;
	}

	// >>>> the pixels
	@Nullable public BufferedImage	getData()	{ return m_data; }
	public DepthBufferVersion		version()	{ return m_version; }
	public int						getWidth()	{ return m_data == null ? 0 : m_data.getWidth(); }
	public int						getHeight()	{ return m_data == null ? 0 : m_data.getHeight(); }
	/** whether the pixels are int ARGB, the layout that the OpenCL kernels read */
	public boolean					isOpenCL()	{ return m_pixels != null; }

	protected int getARGB(int col, int row)
	{
		return m_pixels != null ? m_pixels[row * m_data.getWidth() + col] : m_data.getRGB(col, row);
	}

	protected void setARGB(int col, int row, int argb)
	{
		if (m_pixels != null)
			m_pixels[row * m_data.getWidth() + col] = argb;
		else
			m_data.setRGB(col, row, argb);
	}

	/** Reads a pixel: distance in metres, quality as a channel value of the default layout, sub-pixel offsets */
	public void getPixel(int col, int row, @NotNull RvDepthPixel pixel)
	{
		int argb = getARGB(col, row);
		int rgb = argb & 0xFFFFFF;
		double depth;
		double ca = 0.5, ra = 0.5;
		if (m_version == DepthBufferVersion.FORMAT_V1) {
			depth = (rgb >>> 4) / 1000.0;
			ca = (((rgb >>> 2) & 0x3) + 0.5) / 4.0;
			ra = ((rgb & 0x3) + 0.5) / 4.0;
		} else {
			depth = rgb / 1000.0;
		}
		DepthBufferPointQuality quality = DepthBufferPointQuality.fromVal(argb >>> 24, m_version);
		if (depth <= 0 && quality.isPoint())
			quality = DepthBufferPointQuality.NOPOINT;
		pixel.set(depth, quality.getVal(defaultDepthBufferFormat), ca, ra);
	}

	/** Writes a pixel; the distance is clamped to what the layout holds */
	protected void setPixel(int col, int row, double depthMetres, double ca, double ra, @NotNull DepthBufferPointQuality quality)
	{
		long mm = Math.max(0, Math.round(depthMetres * 1000));
		int rgb;
		if (m_version == DepthBufferVersion.FORMAT_V1) {
			int iCa = Math.max(0, Math.min(3, (int) (ca * 4)));
			int iRa = Math.max(0, Math.min(3, (int) (ra * 4)));
			rgb = ((int) Math.min(mm, MAX_MM_V1) << 4) | (iCa << 2) | iRa;
		} else {
			rgb = (int) Math.min(mm, MAX_MM_LEGACY);
		}
		setARGB(col, row, (quality.getVal(m_version) << 24) | rgb);
	}

	/** the distance of the point of a pixel in metres, 0 when none */
	public double getDepth(int col, int row)
	{
		RvDepthPixel p = new RvDepthPixel(version(), 0);
		getPixel(col, row, p);
		return p.getDepth();
	}

	public DepthBufferPointQuality getQuality(int col, int row)
	{
		RvDepthPixel p = new RvDepthPixel(version(), 0);
		getPixel(col, row, p);
		return DepthBufferPointQuality.fromVal(p.getPointQuality(), defaultDepthBufferFormat);
	}
	// <<<< the pixels

	// >>>> the points
	/**
	 * The point of a pixel at its sub-pixel position, in the depth system, then through
	 * matDepthToData when given.
	 * @return the quality of the point, NOPOINT when the pixel holds none or the filter refuses it
	 */
	public DepthBufferPointQuality getQualifiedCoordinates(@Nullable Mat4d matDepthToData, int col, int row, @Nullable IRvPointQualityFilter filter,
			@NotNull Point3d out)
	{
		RvDepthPixel p = new RvDepthPixel(version(), 0);
		getPixel(col, row, p);
		DepthBufferPointQuality quality = DepthBufferPointQuality.fromVal(p.getPointQuality(), defaultDepthBufferFormat);
		if (!quality.isPoint() || p.getDepth() <= 0 || (filter != null && !filter.filter(p.getPointQuality())))
			return DepthBufferPointQuality.NOPOINT;
		directionOf(col + p.getCA(), row + p.getRA(), out);
		out.scale(p.getDepth());
		if (matDepthToData != null)
			matDepthToData.transform(out);
		return quality;
	}

	/** @return false when the pixel holds no point that passes the filter */
	public boolean getCoordinates(@Nullable Mat4d matDepthToData, int col, int row, @Nullable IRvPointQualityFilter filter, @NotNull Point3d out)
	{
		return getQualifiedCoordinates(matDepthToData, col, row, filter, out) != DepthBufferPointQuality.NOPOINT;
	}

	/** the points of a pixel and of its eight neighbours that pass the filter */
	public List<Point3d> getPoints(@Nullable Mat4d matDepthToData, int col, int row, @Nullable IRvPointQualityFilter filter)
	{
		List<Point3d> points = new ArrayList<>();
		int w = getWidth(), h = getHeight();
		for (int dr = -1; dr <= 1; dr++) {
			int r = row + dr;
			if (r < 0 || r >= h)
				continue;
			for (int dc = -1; dc <= 1; dc++) {
				Point3d p = new Point3d();
				if (getCoordinates(matDepthToData, wrapColumn(col + dc, w), r, filter, p))
					points.add(p);
			}
		}
		return points;
	}

	/** the points around the direction of a point of the data system */
	public List<Point3d> getNeighborPoints(@Nullable Mat4d matDepthToData, @Nullable Mat4d matDataToDepth, @NotNull Point3d pointInSight,
			@Nullable IRvPointQualityFilter filter)
	{
		Point3d local = new Point3d(pointInSight);
		if (matDataToDepth != null)
			matDataToDepth.transform(local);
		double[] colRow = pixelOf(local);
		if (colRow == null)
			return new ArrayList<>();
		int row = Math.max(0, Math.min(getHeight() - 1, (int) Math.floor(colRow[1])));
		return getPoints(matDepthToData, wrapColumn((int) Math.floor(colRow[0]), getWidth()), row, filter);
	}
	// <<<< the points

	protected static int wrapColumn(int col, int width)
	{
		return width <= 0 ? col : ((col % width) + width) % width;
	}

	/** the unit direction, in the depth system, of a sub-pixel position */
	protected abstract void directionOf(double colF, double rowF, @NotNull Point3d out);

	/** the sub-pixel position {col, row} of a direction of the depth system, null for a null direction */
	@Nullable
	protected abstract double[] pixelOf(@NotNull Point3d dirInDepthSys);
}

package resource;

import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import algo.IRvRegion;
import app.project.RvProject;
import demolition.RvClippingManager;
import lorranix.RegionContainer;

import pov.panoramic.RvUtilPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;
import util.picking.RvDepthPixel;

/**
 * The depth buffer of a panoramic station: an equirectangular image laid out as the station's
 * images (see {@link RvUtilPano}: column W-1 is the azimuth 0, row 0 the zenith), the depth system
 * being the motor system of the scanner.
 */
public class RvDepthBufferPano extends RvDepthBuffer
{
	/** A new depth buffer over an image that a converter fills point by point */
	public static class Writable extends RvDepthBufferPano
	{
		public Writable(@NotNull BufferedImage data, @Nullable DepthBufferVersion version)
		{
			super(data, version);
		}
	}

	/**
	 * Writes a point given by its distance and its sub-pixel position (column wrapping around the
	 * panorama); a pixel keeps the closest of its points.
	 */
	public void writeMotorLocalCoordinatesFast(double distanceMetres, double x, double y, @NotNull DepthBufferPointQuality quality)
	{
		int row = (int) Math.floor(y);
		if (row < 0 || row >= getHeight() || distanceMetres <= 0)
			return;
		int colFloor = (int) Math.floor(x);
		int col = wrapColumn(colFloor, getWidth());
		double current = getDepth(col, row);
		if (current > 0 && current <= distanceMetres)
			return;
		setPixel(col, row, distanceMetres, x - colFloor, y - row, quality);
	}

	/** for buffers that read another buffer's pixels */
	protected RvDepthBufferPano()
	{
		super();
	}

	protected RvDepthBufferPano(@NotNull BufferedImage data, @Nullable DepthBufferVersion version)
	{
		super(data, version);
	}

	/** @return null without an image */
	@Nullable
	public static RvDepthBufferPano create(@Nullable BufferedImage img, @Nullable DepthBufferVersion version)
	{
		return img == null ? null : new RvDepthBufferPano(img, version);
	}

	/** a copy of the image in int ARGB (the OpenCL layout), every pixel kept exactly */
	public static BufferedImage convert(@NotNull BufferedImage img)
	{
		int w = img.getWidth(), h = img.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		out.setRGB(0, 0, w, h, img.getRGB(0, 0, w, h, null, 0, w), 0, w);
		return out;
	}

	// >>>> geometry
	@Override
	protected void directionOf(double colF, double rowF, @NotNull Point3d out)
	{
		int w = getWidth(), h = getHeight();
		double theta = (w - 1 - colF) * 2 * Math.PI / w;
		double phi = (0.5 - rowF / h) * Math.PI;
		double xr = Math.cos(phi) * Math.cos(theta), yr = Math.cos(phi) * Math.sin(theta), zr = Math.sin(phi);
		// motor x, y, z = real -x, z, y
		out.set(-xr, zr, yr);
	}

	@Override
	@Nullable
	protected double[] pixelOf(@NotNull Point3d dir)
	{
		if (dir.x == 0 && dir.y == 0 && dir.z == 0)
			return null;
		Point2d p = RvUtilPano.getPixelCoordinatesDouble(dir.x, dir.y, dir.z, getWidth(), getHeight());
		return new double[] { p.x, p.y };
	}
	// <<<< geometry

	// >>>> resizing
	@NotNull
	public static RvDepthBufferPano getResizedDepthBuffer(@NotNull RvDepthBufferPano db, int newWidth, boolean bVerbose)
	{
		return db.getResizedDepthBuffer(newWidth, bVerbose);
	}

	/**
	 * The buffer at another width (same aspect): each point goes to the pixel of its sub-pixel
	 * position, and a pixel keeps the closest point.
	 */
	@NotNull
	public RvDepthBufferPano getResizedDepthBuffer(int newWidth, boolean bVerbose)
	{
		long start = System.currentTimeMillis();
		int w = getWidth(), h = getHeight();
		int newHeight = Math.max(1, (int) Math.round((double) newWidth * h / w));
		double ratio = (double) newWidth / w;
		Writable out = new Writable(new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB), version());
		RvDepthPixel p = new RvDepthPixel(version(), 0);
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++) {
				getPixel(col, row, p);
				DepthBufferPointQuality q = DepthBufferPointQuality.fromVal(p.getPointQuality(), defaultDepthBufferFormat);
				if (q.isPoint() && p.getDepth() > 0)
					out.writeMotorLocalCoordinatesFast(p.getDepth(), (col + p.getCA()) * ratio, (row + p.getRA()) * ratio, q);
			}
		if (bVerbose)
			Rvlog.logger.info("Depth buffer resized from " + w + " to " + newWidth + " in " + (System.currentTimeMillis() - start) + " ms");
		return out;
	}
	// <<<< resizing

	// >>>> searches
	/**
	 * The points of the buffer (one pixel in searchResolution in each direction, in depthRegion when
	 * given) that lie in the inside volumes and out of the outside ones, coloured from the image of
	 * the station (whose margin is imageMargin pixels on each side) when given.
	 */
	public List<IRvSpatialIndexingRecord> getPointsInsideGeometry(@Nullable BufferedImage colorImg, int imageMargin, @Nullable Rectangle depthRegion,
			@Nullable Mat4d matDepthToData, List<RegionContainer> insideTheseVolumes, @Nullable List<RegionContainer> outsideTheseVolumes,
			int searchResolution, @Nullable IRvPointQualityFilter filter, @Nullable RvProject project)
	{
		List<IRvSpatialIndexingRecord> records = new ArrayList<>();
		Predicate<IRvSpatialIndexingRecord> predicate = RvClippingManager.getPointPredicate(insideTheseVolumes, outsideTheseVolumes,
				IRvRegion.IntersectMode.UNION, null, null);
		if (predicate == null)
			return records;
		Rectangle region = depthRegion != null ? depthRegion : new Rectangle(0, 0, getWidth(), getHeight());
		int step = Math.max(1, searchResolution);
		Point3d P = new Point3d();
		for (int row = region.y; row < Math.min(getHeight(), region.y + region.height); row += step)
			for (int col = region.x; col < Math.min(getWidth(), region.x + region.width); col += step) {
				if (!getCoordinates(matDepthToData, col, row, filter, P))
					continue;
				IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
				rec.setCoord(P);
				if (!predicate.test(rec))
					continue;
				if (colorImg != null) {
					var c = RvUtilPano.srcColRow2destColRow_Panoramic(col, row, 0, getWidth(), imageMargin, colorImg.getWidth());
					rec.setColorRGB(colorImg.getRGB(c.x, Math.min(c.y, colorImg.getHeight() - 1)));
				}
				records.add(rec);
			}
		if (project != null)
			Rvlog.logger.debug(records.size() + " depth points inside the volumes of project " + project);
		return records;
	}

	/**
	 * The points of the buffer seen through a surface (a polygon of the data system, in the project
	 * of this station), less those seen through the empty polygon, within rangeWorldBbox when given.
	 * @param zoneAngleMinDeg - the zone searched spans at least this angle (degrees) around the surface's centre
	 * @return an empty list when fewer than nbPointsMin points are found
	 */
	public List<IRvSpatialIndexingRecord> getPointsInsideUtilSurfaceSameProject(@Nullable RvBoundingBox rangeWorldBbox, int zoneAngleMinDeg,
			@Nullable List<Point3d> emptyPolygon, @NotNull Mat4d matDepthToData, @NotNull List<Point3d> utilSurface, int nbPointsMin,
			boolean bVerbose, String sLogName, @Nullable IRvPointQualityFilter filter)
	{
		List<IRvSpatialIndexingRecord> records = new ArrayList<>();
		Mat4d matDataToDepth = RvMatrixTransformation.invert(matDepthToData);
		Path2D surface = projectPolygon(utilSurface, matDataToDepth);
		if (surface == null)
			return records;
		Path2D empty = emptyPolygon == null ? null : projectPolygon(emptyPolygon, matDataToDepth);
		Rectangle bounds = surface.getBounds();
		int minSpan = (int) Math.ceil(zoneAngleMinDeg / 360.0 * getWidth());
		// a surface seen smaller than the minimal angle: the whole zone around it is searched
		boolean bWholeZone = bounds.width < minSpan || bounds.height < minSpan;
		if (bWholeZone)
			bounds.grow(Math.max(0, (minSpan - bounds.width) / 2), Math.max(0, (minSpan - bounds.height) / 2));
		Point3d P = new Point3d();
		for (int row = Math.max(0, bounds.y); row <= Math.min(getHeight() - 1, bounds.y + bounds.height); row++)
			for (int x = bounds.x; x <= bounds.x + bounds.width; x++) {
				if (!bWholeZone && !surface.contains(x + 0.5, row + 0.5))
					continue;
				if (empty != null && (empty.contains(x + 0.5, row + 0.5) || empty.contains(x + 0.5 - getWidth(), row + 0.5) || empty.contains(x + 0.5 + getWidth(), row + 0.5)))
					continue;
				if (!getCoordinates(matDepthToData, wrapColumn(x, getWidth()), row, filter, P))
					continue;
				if (rangeWorldBbox != null && !rangeWorldBbox.contains_raw(P))
					continue;
				IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
				rec.setCoord(P);
				records.add(rec);
			}
		if (bVerbose)
			Rvlog.logger.info(sLogName + ": " + records.size() + " depth points inside the surface");
		if (records.size() < nbPointsMin)
			records.clear();
		return records;
	}

	/** the polygon of the pixels of the directions of its points, unwrapped across the seam; null when degenerate */
	@Nullable
	private Path2D projectPolygon(@NotNull List<Point3d> polygon, @NotNull Mat4d matDataToDepth)
	{
		if (polygon.size() < 3)
			return null;
		Path2D path = new Path2D.Double();
		double xPrev = 0;
		boolean bFirst = true;
		for (Point3d pt : polygon) {
			Point3d local = new Point3d(pt);
			matDataToDepth.transform(local);
			double[] px = pixelOf(local);
			if (px == null)
				return null;
			double x = px[0];
			if (!bFirst) {
				while (x - xPrev > getWidth() / 2.0) x -= getWidth();
				while (xPrev - x > getWidth() / 2.0) x += getWidth();
			}
			if (bFirst)
				path.moveTo(x, px[1]);
			else
				path.lineTo(x, px[1]);
			xPrev = x;
			bFirst = false;
		}
		path.closePath();
		return path;
	}
	// <<<< searches
}

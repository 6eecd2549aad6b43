package resource;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import pov.panoramic.RvUtilPano;

import rv3D.Nullable;

import tasks.RvTask;

import tuples.Points;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvDepthPixel;

/** Creation and comparison of the depth buffer files of panoramic stations */
public class RvUtilDepthBufferPano
{
	private RvUtilDepthBufferPano() {}

	/**
	 * Writes the depth buffer (W x W/2) of the points of a station, given in its motor system (the w
	 * of each point being its colour), to "depthFileName acquisitionKey DEPTH.png", then its smaller sizes.
	 * @param progressRange - the part of the task's progress (0..1) that this step takes
	 * @return the buffer, null when it could not be saved
	 */
	@Nullable
	public static RvDepthBufferPano createPanoramicDepthBuffer(@Nullable RvTask task, float progressRange, List<Points.Point4f> points,
			String depthFileName, String acquisitionKey, int width, Boolean bVerbose, RvDepthBuffer.DepthBufferVersion version,
			RvDepthBuffer.DepthBufferPointQuality quality)
	{
		long start = System.currentTimeMillis();
		int height = width / 2;
		RvDepthBufferPano.Writable db = new RvDepthBufferPano.Writable(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), version);
		float startPercent = task == null ? 0 : task.getTaskProgress();
		int nb = points.size();
		for (int i = 0; i < nb; i++) {
			Points.Point4f p = points.get(i);
			double d = Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
			if (d > 0) {
				Points.Point2d px = RvUtilPano.getPixelCoordinatesDouble(p.x / d, p.y / d, p.z / d, width, height);
				db.writeMotorLocalCoordinatesFast(d, px.x, px.y, quality);
			}
			if (task != null && i % 100000 == 0)
				task.setPercent(startPercent + 100f * progressRange * i / nb);
		}
		Path path = Path.of(depthFileName + acquisitionKey + " DEPTH" + ImageFileExt.PNG.getDotExt());
		if (!RvUtilImage.saveImage(db.getData(), path, ImageFileExt.PNG)) {
			Rvlog.logger.error("Could not save the depth buffer " + path);
			return null;
		}
		createSmallPanoramicDepthBuffers(db, path);
		if (Boolean.TRUE.equals(bVerbose))
			Rvlog.logger.info("Depth buffer " + path + " of " + nb + " points in " + (System.currentTimeMillis() - start) + " ms");
		return db;
	}

	/** Writes the Z and Z2 sizes of a depth buffer beside its file (".../name DEPTH Z.png"...) */
	public static boolean createSmallPanoramicDepthBuffers(RvDepthBufferPano db, Path path)
	{
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? ImageFileExt.PNG.getDotExt() : name.substring(dot);
		boolean bOk = true;
		for (CanvasDimensions dim : new CanvasDimensions[] { CanvasDimensions.Z, CanvasDimensions.Z2 }) {
			RvDepthBufferPano small = db.getResizedDepthBuffer(dim.getWidthDB(), false);
			Path pathSmall = path.resolveSibling(base + dim.getSuffix() + ext);
			if (!RvUtilImage.saveImage(small.getData(), pathSmall, ImageFileExt.PNG)) {
				Rvlog.logger.error("Could not save the depth buffer " + pathSmall);
				bOk = false;
			}
		}
		return bOk;
	}

	/**
	 * Logs how the depths of two buffers of the same station differ (the second one is brought to
	 * the width of the first).
	 * @return the mean absolute difference (metres) over the pixels where both hold a point, NaN when none
	 */
	public static double compareDepths(@Nullable RvDepthBufferPano db1, @Nullable RvDepthBufferPano db2)
	{
		if (db1 == null || db2 == null) {
			Rvlog.logger.error("compareDepths: a depth buffer is missing");
			return Double.NaN;
		}
		if (db2.getWidth() != db1.getWidth())
			db2 = db2.getResizedDepthBuffer(db1.getWidth(), false);
		RvDepthPixel p1 = new RvDepthPixel(db1.version(), 0), p2 = new RvDepthPixel(db2.version(), 0);
		long nbBoth = 0, nbOnly1 = 0, nbOnly2 = 0;
		double sum = 0, max = 0;
		int h = Math.min(db1.getHeight(), db2.getHeight());
		for (int row = 0; row < h; row++)
			for (int col = 0; col < db1.getWidth(); col++) {
				db1.getPixel(col, row, p1);
				db2.getPixel(col, row, p2);
				boolean hasDepth1 = p1.getDepth() > 0, hasDepth2 = p2.getDepth() > 0;
				if (hasDepth1 && hasDepth2) {
					double diff = Math.abs(p1.getDepth() - p2.getDepth());
					sum += diff;
					max = Math.max(max, diff);
					nbBoth++;
				} else if (hasDepth1)
					nbOnly1++;
				else if (hasDepth2)
					nbOnly2++;
			}
		double mean = nbBoth == 0 ? Double.NaN : sum / nbBoth;
		Rvlog.logger.info(String.format("compareDepths: %d pixels in both (mean difference %.4f m, max %.4f m), %d only in the first, %d only in the second",
				nbBoth, mean, max, nbOnly1, nbOnly2));
		return mean;
	}
}

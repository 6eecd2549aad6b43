package pov;

import algo.segmentation.RvPanoramicSegmentationHelper;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;
import util.picking.RvNormalTool;

/**
 * A class that allows to exploit a locator as point cloud provider.
 */
public class LocatorAsProvider implements IRvSpatialIndexingProvider
{
	public static final class IndexingIterator implements Iterator<IRvSpatialIndexingRecord>
	{
		/** process the normals or not ? */
		private static final boolean SETTING_PROCESS_NORMALS = true;
		
		/** process the segmentation or not ? */
		private static final boolean SETTING_PROCESS_SEGMENTATION = true;
		
		/** ignore the point if a normal is requested and it is not applicable ?*/
		private static final boolean SETTING_IGNORE_IF_NO_NORMAL = false;
		
		/** continue iteration by columns or by rows ? */
		private boolean m_iterByColumns = true;
		
		/** where you will get your indexing records to avoid continuous allocations */
		private final IRvMutableSpatialIndexingRecord m_visitor = new IRvMutableSpatialIndexingRecord.Default();
		/** where the coordinates of each point will be stored */
		private final Points.Point3d m_visitorPoint = new Points.Point3d();
		/** point quality filter */
		private final IRvPointQualityFilter m_filterPointQuality;
		/** the transformation matrix applied to each point */
		private final Matrices.Mat4d m_transformationMatrix;
		/** the indexing region of interest */
		private final Rectangle m_region;
		/** the locator id */
		private final int m_locatorId;
		/** the depth buffer */
		@Nullable
		private RvDepthBufferPano m_depthBuffer;
		/** the color buffer */
		private BufferedImage m_colorImg;
		/** the intensity buffer */
		private BufferedImage m_intensityImg;
		/** the normal image buffer */
		private BufferedImage m_normalImg;
		/** the inverse coordinate scale for the depth buffer to be converted to the normal image */
		private final double m_normalCoordScale;
		/** the segmentation image buffer */
		private BufferedImage m_segmentationImg;
		/** the inverse coordinate scale for the depth buffer to be converted to the segmentation image */
		private final double m_segmentationCoordScale;
		/** for the normal decoding */
		private final Vectors.Vector3d m_normal = new Vectors.Vector3d();
		private final Vectors.Vector3f m_normal3f = new Vectors.Vector3f();
		/** pointer over the cells */
		private int m_col = 0;
		private int m_row = 0;
		/** inverse coordinate scale for the depth buffer to be converted to the color image */
		private final double m_colorCoordScale;
		/** inverse coordinate scale for the depth buffer to be converted to the intensity image */
		private final double m_intensityCoordScale;
		/** the depth range */
		private DoubleRange m_range;
		/** keep points and no point points */
		private boolean m_keepNoPoints;
		
		/** ctor */
		public IndexingIterator(RvLocator locator, Rectangle depthRegion, IRvPointQualityFilter filterPointQuality, int locatorId, DoubleRange range, boolean highRes, int flags)
		{
			final IOwner<BufferedImage> owner = IOwner.garbageLinked(this);
			
			final RvPanoResourcePack packPano = locator.getPack();
			if (packPano == null)
			{
				throw new IllegalArgumentException("Invalid resource pack for locator "+locator.name());
			}
			
			ImageResource colorBufferR, intensityBufferR;
			// High resolution is used by iterator(); estimateActualPoints uses the Z resolution
			// buffers instead.
			if (highRes)
			{
				m_depthBuffer = packPano.getDepthBuffer(LocImageType.HIGH_RES_DEPTH, owner, true);
				colorBufferR = packPano.getResource(packPano.describeCheckLarge(LocImageType.HIGH_RES_COLOR));
				intensityBufferR = packPano.getResource(packPano.describeCheckLarge(LocImageType.HIGH_RES_BW));
			}
			else
			{
				m_depthBuffer = packPano.getDepthBuffer(LocImageType.Z_RES_DEPTH, owner, true);
				colorBufferR = packPano.getResource(LocImageType.Z_RES_COLOR);
				intensityBufferR = packPano.getResource(LocImageType.Z_RES_BW);
			}			
				
			m_colorImg = colorBufferR.tryToLoadNow();
			m_intensityImg = intensityBufferR.tryToLoadNow();
			
			// try to load the normals:
			final PanoLocParams params = locator.getParams();
			final Path locrootdir = locator.getPathRootDir();
			final Path locimgdir = locrootdir.resolve(params.getImageDirectory());
			final Path destPath = locimgdir.resolve(params.getImageSlicePrefix());
			String imagePrefix = destPath.toString();
			// A trailing ".jpg" is removed so that "pano.jpg" becomes the prefix for "pano NORMAL"
			// plus the PNG extension.
			if(imagePrefix.endsWith(".jpg"))
			{
				imagePrefix = imagePrefix.substring(0, imagePrefix.length() - ".jpg".length()) ;
			}
			
			final Path path = Paths.get(imagePrefix+" NORMAL"+ImageFileExt.PNG.getDotExt());
			File fNormal = path.toFile();
			if(fNormal.exists())
			{
				m_normalImg = RvUtilImage.load(fNormal);
			}
			// A missing or unreadable normal image leaves the scale at 0, and normals are then
			// skipped per point.
			if(m_normalImg == null)
			{
				m_normalCoordScale = 0;
			}
			else
			{
				// The scale maps the first and last depth columns onto the first and last image
				// columns; with depth 1001 wide and image 2001 wide it is 2.0, so depth cell (500,
				// 10) reads pixel (1000, 20). The same scale is used for rows.
				m_normalCoordScale = (double)(m_normalImg.getWidth()-1) / (m_depthBuffer.getWidth()-1);
			}
			
			final Path segRootDir = locator.getPathRootDir();
			final Path segImgDir = segRootDir.resolve(params.getImageDirectory());
			final Path segDestPath = segImgDir.resolve(params.getImageSlicePrefix());
			String segImagePrefix = segDestPath.toString();
			if(segImagePrefix.endsWith(".jpg"))
			{
				segImagePrefix = segImagePrefix.substring(0, segImagePrefix.length() - ".jpg".length()) ;
			}
			final Path segPath = Paths.get(segImagePrefix+" SEGMENTATION"+ImageFileExt.PNG.getDotExt());
			final File fSegmentation = segPath.toFile();
			if(fSegmentation.exists())
			{
				m_segmentationImg = RvUtilImage.load(fSegmentation);
			}
			if(m_segmentationImg == null)
			{
				m_segmentationCoordScale = 0;
			}
			else
			{
				m_segmentationCoordScale = (double)(m_segmentationImg.getWidth()-1) / (m_depthBuffer.getWidth()-1);
			}
			
			m_visitor.setFlags();
			m_colorCoordScale = m_colorImg == null ? 0 : (double)(m_colorImg.getWidth()-1) / (m_depthBuffer.getWidth()-1);
			m_intensityCoordScale = m_intensityImg == null ? 0 : (double)(m_intensityImg.getWidth()-1) / (m_depthBuffer.getWidth()-1);
						
			// Compute util region, if not provided:
			if (depthRegion == null)
			{
				int h = m_depthBuffer.getHeight();
				int hutil = params.getUtilHeight(h);
				// The util height is clamped to the buffer height so no row outside the depth
				// buffer is read.
				if (hutil > h)
				{
					// Should not happen, but, lets be safe and do not try to load outside the image:
					Rvlog.logger.warn("Locator "+locator.name()+" has an incorrect util height. restricting for iteration.");
					m_region = new Rectangle(0, 0, m_depthBuffer.getWidth(), h);
				}
				else
				{
					m_region = new Rectangle(0, 0, m_depthBuffer.getWidth(), hutil);
				}
			}
			else
			{
				m_region = depthRegion;
			}
			
			// check for matrix application:
			if ((flags & FLAG_GLOBAL_COORDINATES) == FLAG_GLOBAL_COORDINATES)
			{
				// Without FLAG_GLOBAL_COORDINATES the matrix stays null and is passed as null to
				// getCoordinates and getNormalInfo.
				m_transformationMatrix = locator.matDepthToData();
			}
			else
			{
				m_transformationMatrix = null;
			}
			
			// Only FLAG_COL_BY_COL is tested, so any flags without it iterate by rows;
			// FLAG_ROW_BY_ROW has no effect of its own here.
			m_iterByColumns = (flags & FLAG_COL_BY_COL) == FLAG_COL_BY_COL;
			m_keepNoPoints = (flags & FLAG_KEEP_NOPOINT) == FLAG_KEEP_NOPOINT;
			m_filterPointQuality = filterPointQuality;
			m_locatorId = locatorId;
			m_range = range;
		}
		
		@Override
		public IRvSpatialIndexingRecord next()
		{
			final int iCol = m_region.x + m_col;
			final int iRow = m_region.y + m_row;
			int locatorId = m_locatorId;
			
			// even if it fails, consume the pixel:
			advancePointer();
			
			// compute indexing record
			final double depth  = m_depthBuffer.getDepth(iCol, iRow);
			RvDepthBuffer.DepthBufferPointQuality quality = m_depthBuffer.getQuality(iCol, iRow);
			if ( !m_range.contains(depth) ||
				 !m_depthBuffer.getCoordinates(m_transformationMatrix, iCol, iRow, m_filterPointQuality, m_visitorPoint)
				)
			{
				if (!m_keepNoPoints)
				{
					// Cells outside the depth range, or rejected by getCoordinates, yield null
					// unless FLAG_KEEP_NOPOINT is set; stream filters these nulls out, while
					// direct iterator users must skip them.
					return null;
				}
				
				// set nopoint
				m_visitorPoint.set(0, 0, 0);
				// A kept no-point cell is written at the origin with locator id -1 and NOPOINT
				// quality, so it can be told apart from real points.
				locatorId = -1;
				quality = RvDepthBuffer.DepthBufferPointQuality.NOPOINT;
			}
			
			try
			{
				int intensity_0_255 = 0;
				if (m_intensityImg != null)
				{
					// Only the low byte (blue) of the pixel is kept, which equals the grey level
					// in a grey image.
					intensity_0_255 = m_intensityImg.getRGB((int)Math.round(iCol*m_intensityCoordScale), (int)Math.round(iRow*m_intensityCoordScale)) & 0xFF;
				}
				
				int color;
				if(m_colorImg == null)
				{
					// Without a color image the intensity fills all four bytes, so alpha carries
					// intensity just as in the color branch.
					color = (intensity_0_255 << 24) |
							(intensity_0_255 << 16) |
							(intensity_0_255 << 8) |
							(intensity_0_255);
				}
				else
				{
					color = m_colorImg.getRGB((int)Math.round(iCol*m_colorCoordScale), (int)Math.round(iRow*m_colorCoordScale));
					// add the intensity to the final color
					color = RvUtilImage.setChannelFast(color, RvUtilImage.CHANNEL.ALPHA, intensity_0_255);
				}
				
				// get normal:
				m_visitor.setNormalPacked(0);
				// Normal and segmentation fields are reset for every cell because the record is
				// reused; -1 means no normal was found for this cell.
				int scoreInt = -1;
				if(m_normalImg != null && SETTING_PROCESS_NORMALS)
				{
					scoreInt = RvNormalTool.getNormalInfo(m_normalImg, m_transformationMatrix, (int)Math.round(iCol*m_normalCoordScale), (int)Math.round(iRow*m_normalCoordScale), m_normal, RvNormalTool.NormalStorageMode.INT);
					if (SETTING_IGNORE_IF_NO_NORMAL && (scoreInt == -1))
					{
						// useful for analysis purposes etc, skip this point:
						return null;
					}
					if(scoreInt != -1)
					{
						m_visitor.setNormalPacked(
								RvNormalTool.normal2defaultNormalPacked(m_normal.x, m_normal.y, m_normal.z, scoreInt));
					}
				}
				
				// get segmentation:
				// Set the segmentation flags:
				m_visitor.setFlag(0, 0);
				if(SETTING_PROCESS_SEGMENTATION && m_segmentationImg != null)
				{
					// The segmentation value is stored in flag slot 0, replacing the 0 set just
					// before.
					int segmentationPacked = RvPanoramicSegmentationHelper.getSegmentationPacked(m_segmentationImg, (int)Math.round(iCol*m_segmentationCoordScale), (int)Math.round(iRow*m_segmentationCoordScale));
					m_visitor.setFlag(segmentationPacked, 0);
				}
				
				m_visitor.set(
						(float)m_visitorPoint.x, (float)m_visitorPoint.y, (float)m_visitorPoint.z,
						color,
						locatorId,
						quality
						);
				
			}
			catch(Exception ex)
			{
				Rvlog.logger.error(Rvlog.toString(ex));
			}
			
			// After the last cell the image references are dropped so they can be released; next
			// must not be called once hasNext is false, because the depth buffer is then null.
			if (!hasNext())
			{
				m_intensityImg = null;
				m_colorImg = null;
				m_depthBuffer = null;
			}
			// The same mutable record is returned on every call and overwritten by the next one,
			// so a caller that keeps records must copy each one before calling next again.
			return m_visitor;
		}

		/**
		 * By columns the row advances fastest and wraps into the next column; otherwise the column
		 * advances fastest. In a 3x2 region by rows the order is (0,0), (1,0), (2,0), (0,1),
		 * (1,1), (2,1), and hasNext then fails because the row reaches 2.
		 */
		private void advancePointer() 
		{
			if (m_iterByColumns)
			{
				if (++m_row >= m_region.height)
				{
					m_row = 0;
					++m_col;
				}
			}
			else
			{
				if (++m_col >= m_region.width)
				{
					m_col = 0;
					++m_row;
				}
			}
		}

		public long size()
		{
			// This counts every cell of the region, including cells for which next returns null.
			return (long)m_region.width * m_region.height;
		}
		
		@Override
		public boolean hasNext()
		{
			if(m_row < m_region.height && m_col < m_region.width) return true;
			return false;
		}		
	}
	
	/** flag for locator point cloud, in local coordinates */
	public static int FLAG_LOCAL_COORDINATES = 1;
	
	/** flag for locator point cloud, in global coordinates */
	public static int FLAG_GLOBAL_COORDINATES = 2;
	
	/** flag for locator point cloud, by column */
	public static int FLAG_COL_BY_COL = 4;
	
	/** flag for locator point cloud, by row */
	public static int FLAG_ROW_BY_ROW = 8;
	
	/** keep no point points */
	public static int FLAG_KEEP_NOPOINT = 16;
	
	/** the depth buffer */
	private final ImageResource depthBuffer;
	
	/** the color buffer */
	private final ImageResource colorBuffer;

	/** the intensity buffer */
	private final ImageResource intensityBuffer;
	
	/** the locator */
	private final RvLocator locator;
	
	/** the filter for filtering point quality out */
	private final IRvPointQualityFilter filterPointQuality;
	
	/** the locator ID to be used on the records */
	private final int locatorId;

	/** depth range */
	private final DoubleRange range;
	
	/** count estimate */
	private Long m_countEstimate = null;

	/** flags */
	private int m_flags;
	
	/** ctor with a distance range specification */
	public LocatorAsProvider(RvLocator locator, IRvPointQualityFilter filterPointQuality, int locatorId, double minDist, double maxDist, boolean bInLocalSystem)
	{
		this(locator, filterPointQuality, locatorId, minDist, maxDist, calcDefaultFlags(bInLocalSystem));
	}
	
	private static int calcDefaultFlags(boolean bInLocalSystem)
	{
		// The default is local or global coordinates, iterated by rows.
		int flags = bInLocalSystem ? FLAG_LOCAL_COORDINATES : FLAG_GLOBAL_COORDINATES ;
		flags |= FLAG_ROW_BY_ROW;
		return flags;
	}
	
	/** ctor with a distance range specification */
	public LocatorAsProvider(RvLocator locator, IRvPointQualityFilter filterPointQuality, int locatorId, double minDist, double maxDist, int flags)
	{
		final RvPanoResourcePack packPano = locator.getPack();
		if (packPano == null)
		{
			throw new IllegalArgumentException("Invalid resource pack for locator "+locator.name());
		}
		
		this.depthBuffer = packPano.getResource(LocImageType.HIGH_RES_DEPTH);
		this.colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
		this.intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
		this.m_flags = flags;
		this.locator = locator;
		this.filterPointQuality = filterPointQuality;
		this.locatorId = locatorId;
		this.range = new DoubleRange(minDist, maxDist);
	}
	
	@Override
	public Stream<IRvSpatialIndexingRecord> stream(int stride, boolean bParallelWhenPossible)
	{
		// we need to overload stream because we return an iterator that can provide null values 
		return IRvSpatialIndexingProvider.super
				.stream(stride, bParallelWhenPossible)
				.filter(Objects::nonNull);
	};
	
	public void forceEstimate(long points)
	{
		this.m_countEstimate = Long.valueOf(points);
	}
	
	public void estimateActualPoints()
	{
		final RvPanoResourcePack packPano = locator.getPack();
		if (packPano == null)
		{
			Rvlog.logger.error("Invalid resource pack for locator "+locator.name());
			return;
		}
		
		final ImageResource hr = packPano.getResource(LocImageType.HIGH_RES_DEPTH);
		final ImageResource lr = packPano.getResource(LocImageType.Z_RES_DEPTH);
		
		long count = 1; // to avoid 0
		try
		{
			final IndexingIterator it = new IndexingIterator(locator, null, filterPointQuality, locatorId, range, false, FLAG_LOCAL_COORDINATES | FLAG_ROW_BY_ROW);
			while(it.hasNext())
			{
				if (it.next() != null)
				{
					++count;
				}
			}
		}
		catch(Exception ex)
		{
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		
		// We iterated over the low resolution images. We now scale up the count in order to get an estimate for the high resolution.
		final double ratio = (double)(hr.getWidth()*hr.getHeight()) / (lr.getWidth()*lr.getHeight());
		
		// The low-resolution count is scaled by the pixel ratio: with 1000x500 low and 4000x2000
		// high the ratio is 16, so 1001 counted points estimate 16016.
		m_countEstimate = (long)(count * ratio);
	}
	
	@Override
	public long size()
	{
		// A forced or computed estimate takes precedence over the width-based guess.
		if (m_countEstimate != null)
		{
			return m_countEstimate.longValue();
		}
		
		int w;
		if (depthBuffer.getWidth() > 1)
		{
			w = depthBuffer.getWidth();
		}
		else
		{
			w = locator.theoricDepthBufferWidth();
		}
		// The guess assumes a panorama twice as wide as high: a width of 4000 gives 8,000,000
		// points.
		return w*w/2;
	}

	@Override
	public CompletableFuture<Boolean> loadData()
	{
		// Nothing is loaded here; images are loaded when an iterator is constructed.
		return CompletableFuture.completedFuture(Boolean.TRUE);
	}

	@Override
	public RvBoundingBox computeBoundingBox(SpatialIndexingParams params, UnaryOperator<IRvSpatialIndexingRecord> transformer)
	{
		// The simplified box reads no points: it is the locator position grown by the maximum
		// distance configured for this locator.
		if (params == null || !params.useSimplifiedLocatorBB)
		{
			return IRvSpatialIndexingProvider.super.computeBoundingBox(params, transformer);
		}
		
		final RvBoundingBox box = new RvBoundingBox();
		box.add(locator.position());
		box.enhance(params.getMaxDistance(locator.name()));
		return box;
	}
	
	@Override
	public Iterator<IRvSpatialIndexingRecord> iterator(int stride)
	{
		// The iterator always reads the high-resolution buffers over the full util region.
		return getIndexingIteratorFromLocator(locator, null, filterPointQuality, locatorId, range, m_flags);
	}

	@Override
	public boolean isLoaded()
	{
		// Depth plus at least one of color or intensity suffices, since the iterator falls back to
		// grey from intensity, or to 0 when both are absent.
		if (depthBuffer.isReady() && (colorBuffer.isReady() || intensityBuffer.isReady()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean canLoad()
	{
		if (depthBuffer.exists() && (colorBuffer.exists() || intensityBuffer.exists()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public String name()
	{
		return MessageFormat.format("locator {0} ( {1} > {2} )", locator.name(), Double.valueOf(range.min()), Double.valueOf(range.max()));
	}
	
	private static IndexingIterator getIndexingIteratorFromLocator(RvLocator locator, Rectangle depthRegion, IRvPointQualityFilter filterPointQuality, int locatorId, DoubleRange range, int flags)
	{
		return new IndexingIterator(locator, depthRegion, filterPointQuality, locatorId, range, true, flags);
	}
	
	public static double calculateAverageError(LocatorAsProvider prov)
	{
		// The error grows linearly with the middle of the depth range: a middle of 30 gives 0.005
		// * 30 / 10 = 0.015.
		final double avgErrAt10m = 0.005;
		final double avgDist = prov.range.middle();
		return avgErrAt10m * avgDist / 10.0;
	}
}

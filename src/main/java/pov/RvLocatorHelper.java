/*
 * Supports locator stations outside any single locator instance by turning panoramic configuration
 * buffers into image files, writing locator ID lists and locator files, renaming or moving locator
 * folders, and turning semicolon-separated survey rows into new locators. updateVignette renders a
 * perspective view from a panoramic resource pack. It cuts the view into 128-pixel blocks, which
 * are computed in parallel from tasks submitted to the shared pool held in s_pool, and it reports
 * progress after each block. createVignetteSync waits for that progress to reach 1, while
 * createVignetteAsync returns the image at once. parseCSV reads the header, sends each data row
 * through lineToUHDLocator into LocatorCreationData, and gathers every row error into one
 * BadCSVDataException.
 */
package pov;

import app.site.RvTransformations;

import io.LocSourceType;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvMetadataDefinitions;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.picking.CanvasDimensions;

/** helper to process file input for locators outside of locator existence */
public class RvLocatorHelper {
	
	/**
	 * Thread pool shared by every vignette render; getPool creates it on the first call and
	 * returns the same instance afterwards.
	 */
	private static ExecutorService s_pool;
	
	/**
	 * Reads destination and original pixel buffers from rawDataManager by string key and writes
	 * image files under imageSliceDirectory. It writes the optional RAW image, then the grey
	 * panoramic set, then the color set when an RGB buffer exists, then masked grey and color sets
	 * when a point cloud mask is present. Any exception is logged and swallowed, so the caller is
	 * not told whether the files were written.
	 */
	public void createImagesOnDiskNEW_NoUpdateProgress(RvTask task, float dedicatedProgressRange,
			RvConfigurationManager rawDataManager, int subdivLong, double limitLatitude, Path imageSliceDirectory,
			String imageSlicePrefix, boolean bCreateImageSlices, int imageMarginTarget, boolean bcreateRAWimage,
			boolean bcreateThumbnails, int thumbnailsWidth, boolean bAdjustHistogram) {
		try {

			float ProgressRangeDedicatedTo_createPanoramicImageData = 0.3f;
			float ProgressRangeDedicatedTo_createPanoramicImageDataMASK = 0.3f;
			float ProgressRangeDedicatedTo_createRGBimage = 0.4f;

			int taskProgressSoFar = 0;
			if (task != null)
				taskProgressSoFar = task.getTaskProgress();
			double taskProgressSoFarDouble = (double) taskProgressSoFar;
			float remainingProgress = 100 - taskProgressSoFar;

			// Every createPanoramicImageData call below receives this value as its vignette width
			// target.
			int widthVignetteTarget = 512;
			int utilHeight = (int) rawDataManager.getConfigurationItem("UTIL HEIGHT");
			int width = (int) rawDataManager.getConfigurationItem("WIDTH DESTINATION");
			int height = (int) rawDataManager.getConfigurationItem("HEIGHT DESTINATION");
			// get pointCloudMask
			boolean pointCloudMask[] = (boolean[]) rawDataManager.getConfigurationItem("POINT CLOUD MASK");

			// get grey DESTINATION
			byte bytes[] = (byte[]) rawDataManager.getConfigurationItem("BUFFER GREY DESTINATION");
			int RGBs[] = (int[]) rawDataManager.getConfigurationItem("BUFFER RGB DESTINATION");
			// Drops a trailing ".jpg" so the format suffixes are added to the bare name; for
			// example "st01.jpg" becomes "st01", and the grey set then uses "st01" followed by the
			// GRAY suffix.
			String imageSlicePrefixSansExtension = imageSlicePrefix;
			if (imageSlicePrefixSansExtension.endsWith(".jpg")) {
				imageSlicePrefixSansExtension = imageSlicePrefixSansExtension.substring(0,
						imageSlicePrefixSansExtension.length() - ".jpg".length());
			}

			// get grey originalBytes
			byte originalBytes[] = (byte[]) rawDataManager.getConfigurationItem("BUFFER GREY ORIGINAL");
			int originalRGBs[] = (int[]) rawDataManager.getConfigurationItem("BUFFER RGB ORIGINAL");
			Object buffRaw = null;
			int pixelTypeRaw;

			// Whether a destination RGB buffer exists decides the source of the RAW image: the
			// original RGB ints with an int RGB pixel type, or the original grey bytes with a byte
			// gray pixel type.
			if (RGBs != null) {
				buffRaw = originalRGBs;
				pixelTypeRaw = BufferedImage.TYPE_INT_RGB;
			} else {
				buffRaw = originalBytes;
				pixelTypeRaw = BufferedImage.TYPE_BYTE_GRAY;
			}
			int imWidthInPTX = (int) rawDataManager.getConfigurationItem("WIDTH ORIGINAL");
			int imHeightInPTX = (int) rawDataManager.getConfigurationItem("HEIGHT ORIGINAL");

			// The RAW image keeps the original width and height, not the destination ones, and its
			// name carries the "_RAW" suffix.
			if (bcreateRAWimage) {
				RvUtilImage.saveImageBuffer(buffRaw, pixelTypeRaw, imWidthInPTX, imHeightInPTX, imageSliceDirectory,
						imageSlicePrefixSansExtension + "_RAW", false);
			}

			// The grey panoramic set is always built from the grey destination bytes. buff and
			// pixelType only decide whether a color set follows.
			Object buff = null;
			int pixelType;
			if (RGBs != null) {
				buff = RGBs;
				pixelType = BufferedImage.TYPE_INT_RGB;
			} else {
				buff = bytes;
				pixelType = BufferedImage.TYPE_BYTE_GRAY;
			}

			// grey image
			RvUtilImage.createPanoramicImageData(bytes, BufferedImage.TYPE_BYTE_GRAY, width, height, subdivLong,
					limitLatitude, imageSliceDirectory,
					imageSlicePrefixSansExtension + RvLocator.ImageFormat.GRAY.getSuffix(), true, bCreateImageSlices,
					widthVignetteTarget, imageMarginTarget, bAdjustHistogram);
			// color image
			if (pixelType == BufferedImage.TYPE_INT_RGB) {
				// The color set reuses the grey parameters and differs only in buffer, pixel type
				// and the COLOR suffix.
				RvUtilImage.createPanoramicImageData(buff, BufferedImage.TYPE_INT_RGB, width, height, subdivLong,
						limitLatitude, imageSliceDirectory,
						imageSlicePrefixSansExtension + RvLocator.ImageFormat.COLOR.getSuffix(), true, bCreateImageSlices,
						widthVignetteTarget, imageMarginTarget, bAdjustHistogram);
			}

			// only if we got a mask :
			if (pointCloudMask == null)
				return;

			// mask grey image
			byte[] buffMaskGrey = (byte[]) getMaskBuffer(bytes, BufferedImage.TYPE_BYTE_GRAY, width, height, utilHeight,
					pointCloudMask, 255);
			// Mask file names chain two suffixes, the format suffix followed by the MASK suffix.
			String prefix = imageSlicePrefixSansExtension + RvLocator.ImageFormat.GRAY.getSuffix()
					+ RvLocator.ImageFormat.MASK.getSuffix();
			RvUtilImage.createPanoramicImageData(buffMaskGrey, BufferedImage.TYPE_BYTE_GRAY, width, height, subdivLong,
					limitLatitude, imageSliceDirectory, prefix, true, bCreateImageSlices, widthVignetteTarget,
					imageMarginTarget, bAdjustHistogram);
			// Dropping the reference lets the grey mask array be reclaimed before the color mask
			// is allocated.
			buffMaskGrey = null;

			// mask color image
			if (RGBs != null) {
				// The color mask uses the same mask array and the same no-info value 255, which
				// getMaskBuffer packs as white.
				int[] buffMaskRGB = (int[]) getMaskBuffer(buff, BufferedImage.TYPE_INT_RGB, width, height, utilHeight,
						pointCloudMask, 255);
				prefix = imageSlicePrefixSansExtension + RvLocator.ImageFormat.COLOR.getSuffix()
						+ RvLocator.ImageFormat.MASK.getSuffix();
				// Unlike the other image sets, the masked color set always passes false for
				// histogram adjustment.
				RvUtilImage.createPanoramicImageData(buffMaskRGB, BufferedImage.TYPE_INT_RGB, width, height, subdivLong,
						limitLatitude, imageSliceDirectory, prefix, true, bCreateImageSlices, widthVignetteTarget,
						imageMarginTarget, false);
				buffMaskRGB = null;
			}

		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			Rvlog.logger.error("erreur dans createImagesOnDiskNEW : " + e.getMessage());
		}
	}
	
	/**
	 * @return Id max
	 */
	public static int writeLocatorIds(@NotNull List<RvLocator> filteredLocators, @Nullable File locatoriDlistFileName,
			boolean recalculateIds, @Nullable StringBuilder sNotif) {
		// Holds the largest ID seen and is returned as is, so an empty list gives 0.
		int maxLocatorId = 0;

		// An existing list file is deleted so the writer starts empty. When there is no file yet,
		// its parent folder is created so that opening the writer does not fail.
		if (locatoriDlistFileName != null) {
			if (locatoriDlistFileName.exists()) {
				locatoriDlistFileName.delete();
			} else {
				// -- Create folder to avoid access exceptions when trying to
				// write file
				RvUtilFile.ensureFolderExists(locatoriDlistFileName.toPath().getParent());
			}
		}

		// -- Write locators' IDs file
		Date dt = new Date();
		// A null resource is allowed in try-with-resources; closing is then skipped, and every
		// write below checks for null.
		try (PrintWriter outLocatorList = (locatoriDlistFileName == null) ? null
				: new PrintWriter(new FileWriter(locatoriDlistFileName));) {
			if (outLocatorList != null) {
				if (recalculateIds) {
					outLocatorList.println("* " + filteredLocators.size() + " Locator unique IDs computed on " + dt.toString());
				} else {
					outLocatorList.println("* " + filteredLocators.size() + " Locator IDs saved on " + dt.toString());
				}
			}

			// With recalculation on, IDs are given in list order starting at 1; for example, three
			// locators receive 1, 2 and 3, and the method returns 3.
			int newId = 0;

			// -- Check locators names for duplicates
			RvConfigurationManager locatorIds = new RvConfigurationManager();

			for (RvLocator locator : filteredLocators) {

				// -- Set new ID when asked
				if (recalculateIds) {
					newId++;
					// A duplicate name is reported through a dialog, the notification buffer and
					// the log, but processing goes on. The duplicate still gets the next ID, and
					// its map entry replaces the earlier one.
					if (locatorIds.containsConfigurationItem(locator.name())) {
						String msg = "Erreur : le nom du locator '" + locator.shortPath() + "\\" + locator.name() + "' id="
								+ newId + " existe en double dans l'arborescence !";
						JOptionPane.showMessageDialog(null, msg,
								"ATTENTION: nom de locator en double", JOptionPane.WARNING_MESSAGE);
						if (sNotif != null)
							sNotif.append(msg);
						Rvlog.logger.error(msg);
					}
					locatorIds.setConfigurationItem(locator.name(), newId);

					locator.setId(newId);

					// The new ID is written into each locator file as well as set on the in-memory
					// locator. A failed write is reported but does not stop the loop.
					Path pathLoc = locator.getPathLocFile();

					// -- Overwrite ID value in the file
					if (!LocatorHelper.overwriteLocFileID(pathLoc, newId)) {
						String msg = "ERROR: Failed to overwrite ID of file: " + pathLoc;
						if (sNotif != null)
							sNotif.append(msg);
						Rvlog.logger.error(msg);
					}
				}

				// The maximum is taken from the locator's current ID, so without recalculation it
				// reflects the IDs already stored.
				if (locator.id() > maxLocatorId) {
					maxLocatorId = locator.id();
				}

				// -- Write name and ID to association file
				if (outLocatorList != null)
					outLocatorList.println(locator.name() + ":: " + locator.id());

			}
		} catch (Exception ex) {
			// Any failure, including failure to open the list file, is logged, appended to the
			// notification buffer and shown in an error dialog. The maximum found so far is still
			// returned.
			String msg = "Erreur lors de l'écriture du fichier de liste de locators Ids\n" + ex.getMessage();
			Rvlog.logger.error(msg);
			if (sNotif != null)
				sNotif.append(msg);
			JOptionPane.showMessageDialog(null, ex.getMessage(),
					"Erreur lors de l'écriture du fichier de liste de locators Ids", JOptionPane.ERROR_MESSAGE);
		}

		return maxLocatorId;
	}
	
	// =======pano creations methods
	
	public static BufferedImage createVignetteAsync(RvPanoResourcePack pack, Vector3d directionInComonSystem, Vector3d up, double horizontalFovInRadian, Point2i imageDimensions) {
		// Returns before any block is drawn; the pool fills the image later, so pixels not yet
		// written are still black, the zero value of a new int RGB image.
		int destWidth = imageDimensions.x;
		int destHeight = imageDimensions.y;
		BufferedImage ret = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
		updateVignette(ret,pack,directionInComonSystem, up, horizontalFovInRadian,null);
		return ret;
	}
	
	/**
	 * Blocks the calling thread until the last block has reported progress, then returns the
	 * finished image.
	 */
	public static BufferedImage createVignetteSync(RvPanoResourcePack pack, Vector3d directionInComonSystem, Vector3d up, double horizontalFovInRadian, Point2i imageDimensions) throws InterruptedException {
		int destWidth = imageDimensions.x;
		int destHeight = imageDimensions.y;	
		BufferedImage ret = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
		CountDownLatch latch = new CountDownLatch(1);
		// The latch is counted down once, on the report where done divided by total reaches 1.
		updateVignette(ret,pack,directionInComonSystem, up, horizontalFovInRadian,(progress)->{
			if (progress>=1)
				latch.countDown();
		});
		// When pack is null, updateVignette reports 1.0 on the calling thread before returning, so
		// this wait returns at once.
		latch.await();
		return ret;
	}
	/** 
	 * @param progressReport called each time a block of the picture is computed, to monitor the progression. Value between 0 and 1
	 * */
	public static void updateVignette(BufferedImage ret,@Nullable RvPanoResourcePack pack, Vector3d directionInComonSystem, Vector3d up, double horizontalFovInRadian,Consumer<Double> progressReport) {
		// Destination size comes from the image passed in, so the caller chooses the resolution by
		// allocating ret.
		Point2i destDim = new Point2i(ret.getWidth(),ret.getHeight());
		// Without a pack, nothing is drawn, but progress is still reported as complete so that
		// waiting callers are released.
		if (pack==null) {
			Rvlog.logger.error("Only supports pano!");
			if (progressReport!=null)
				progressReport.accept(1.0);
			return;
		}
		
		LocImageType highResColor;
		// UHD packs read their color tiles at the MIPMAP_MULTI dimension; other packs use the
		// plain HIGH_RES_COLOR type.
		if (pack.isUHD())
			highResColor = LocImageType.HIGH_RES_COLOR.setDim(CanvasDimensions.MIPMAP_MULTI);
		else
			highResColor = LocImageType.HIGH_RES_COLOR;
		
		// Size in pixels of the square destination blocks that run as separate parallel tasks.
		int blockSize = 128;
		
		// Ceiling division, so a partial block covers the edge; for example, a width of 300 gives
		// 300/128 = 2 with a remainder, so there are 3 block columns.
		int totalBlocksW = destDim.x%blockSize!=0?1+destDim.x/blockSize:destDim.x/blockSize;
		int totalBlocksH = destDim.y%blockSize!=0?1+destDim.y/blockSize:destDim.y/blockSize;
		int totalBlocks = totalBlocksH*totalBlocksW;
		AtomicInteger totalDone = new AtomicInteger(0);
		Runnable oneDone = ()->{
			// Progress reaches exactly 1 only when the last block has been handled, whatever order
			// blocks finish in. createVignetteSync relies on this to release its latch.
			double done = totalDone.incrementAndGet();
			if (progressReport!=null)
				progressReport.accept(done/totalBlocks);
		};
		// Block coordinates are listed row by row before being sorted.
		List<Point2i> allBlocks= new ArrayList<>(totalBlocks);
		for (int j=0; j<totalBlocksH ; j++)
			for (int i=0; i<totalBlocksW ; i++)
				allBlocks.add(new Point2i(i, j));
			
		//sort closest to center first
		Comparator<Point2i> cmp = (a,b)->{
			// Squared distance of each block from the middle block index. With a 3 by 3 grid,
			// block (1,1) sorts first at 0, its four side neighbours follow at 1, and the corners
			// come last at 2.
			int dY = Math.abs(totalBlocksH/2-a.y);
			int dX = Math.abs(totalBlocksW/2-a.x);
			int dA = dX*dX+dY*dY;
			dY = Math.abs(totalBlocksH/2-b.y);
			dX = Math.abs(totalBlocksW/2-b.x);
			int dB = dX*dX+dY*dY;
			return Integer.compare(dA, dB);
		};
		allBlocks.sort(cmp);
		
		// Stream elements are only counters. Each task takes the next index from this shared
		// counter, so blocks start in sorted, centre-first order, whatever order the parallel
		// stream runs its elements in.
		AtomicInteger callOrder = new AtomicInteger(0);		
		//blocks are computed by a parallel stream launched from the shared pool
		ExecutorService pool = getPool();
		// submit returns immediately; the whole parallel stream runs inside the submitted task.
		pool.submit(()->{
			Stream.iterate(0, i->i+1).limit(totalBlocks)
			.parallel()
			.forEach(ignore->{
				try {
				Point2i blockIndex = allBlocks.get(callOrder.getAndIncrement());
				// Pixel origin of the block in the destination image.
				int blockX = blockIndex.x * blockSize;
				int blockY = blockIndex.y * blockSize;
				// Block extent is clamped near the image edge; for a width of 300, the third
				// column starts at 256 and gets min(300 - 1 - 256, 128) = 43 pixels.
				int thisBlockWidth = Math.min(destDim.x - 1 - blockX, blockSize);
				int thisBlockHeight = Math.min(destDim.y - 1 - blockY, blockSize);		
				int[] dataBlock = new int[thisBlockWidth*thisBlockHeight];
				// Each block gets its own owner, built from a fresh object; every tile resource
				// the block reads is registered to it.
				Object o = new Object();
				IOwner<BufferedImage> owner = IOwner.garbageLinked(o);
				

				// compute useful values
				RvLocator loc = pack.getLocator();
				
				// buffer variables
				Vector3d directionRelative = new Vector3d();
				Point3d pProj = new Point3d();

				// ref point in Common (destination) system :
				Point3d destCenter = loc.positionCommon();

				// build image plate in Common coordinates system.
				// 1. create image center
				Vector3d direction = new Vector3d(directionInComonSystem);
				// With direction normalized, the image plate sits one unit from the station
				// centre. The pixel size below depends on that.
				direction.normalize();
				Point3d imagePlateCenter = RvUtilGeom.additionne(destCenter, direction);

				// dimensions for source texture processing :
				int srcUHD_widthNoMargin = pack.getFullResoImageWidth();
				// The source panorama is taken to be twice as wide as it is tall; for example,
				// 8192 wide gives 4096 high.
				int srcUHD_heightNoMargin = srcUHD_widthNoMargin / 2;

				PanoLocParams params = pack.getParams();
				int subdivLat = params.getNumRows();
				int subdivLong = params.getNumCols();

				// source block sizes :
				int wBlockSize = srcUHD_widthNoMargin / subdivLong;
				// Pixel size of one source tile; for example, 8192 pixels over 8 columns gives
				// tiles 1024 wide.
				int hBlockSize = srcUHD_heightNoMargin / subdivLat;

				// 2. calculate the plane
				Vector3d right = RvUtilGeom.produitVectoriel(direction, up);
				Vector3d down = RvUtilGeom.produitVectoriel(direction, right);

				// The plate lies one unit from the station centre since direction is normalized,
				// so it is 2*tan(fov/2) wide and each destination pixel spans that width divided
				// by the pixel count. For example, a field of pi/2 over 1024 pixels gives 2/1024,
				// about 0.00195 per pixel.
				double pixelSizeInMeters = 2.0 * Math.tan(horizontalFovInRadian / 2.0) / destDim.x;

				// data to photo matrix of the source locator
				Mat4d srcMtx = pack.getLocator().matDataToPhoto();

				// Top-left corner of the plate: the plate centre moved back by half the plate
				// width along right and by half its height along down.
				Point3d imagePlateTopLeft = RvUtilGeom.soustrait(
						RvUtilGeom.soustrait(imagePlateCenter, right, (pixelSizeInMeters * destDim.x) / 2.0), down,
						(pixelSizeInMeters * destDim.y) / 2.0);

				// build the location of screen points

				for (int py = 0; py < thisBlockHeight; py++) {
					pProj.set(imagePlateTopLeft);

					// Starts each row from the top-left corner, moved down by the absolute row and
					// across by the block's first column.
					pProj = RvUtilGeom.additionne(imagePlateTopLeft, down, (blockY + py) * pixelSizeInMeters);
					pProj = RvUtilGeom.additionne(pProj, right, blockX * pixelSizeInMeters);

					for (int px = 0; px < thisBlockWidth; px++) {
						// index in the block buffer
						int dataIndex = px + py*thisBlockWidth;

						// next grid point on the image plate :
						pProj = RvUtilGeom.additionne(pProj, right, pixelSizeInMeters);

						// this is relative to the destination image
						Vector3d directionAbsolue = new Vector3d(RvUtilGeom.vecteurUnitaire(destCenter, pProj));

						// this is relative to the source image :
						directionRelative.set(directionAbsolue);

						// direction into the photo coordinate system :
						if (srcMtx != null)
							srcMtx.transform(directionRelative);

						Point2d srcCoordsNoMargin = RvUtilPano.getPixelCoordinatesDouble(directionRelative.x,directionRelative.y,directionRelative.z, srcUHD_widthNoMargin,srcUHD_heightNoMargin);

						int iLong = (int) srcCoordsNoMargin.x;
						int iLat = (int) srcCoordsNoMargin.y;
						// get the texture column and row
						int col = (subdivLong - 1) - (iLong / wBlockSize);
						int row = (subdivLat - 1) - (iLat / hBlockSize);
						// Each pixel looks up its tile through the resource manager; neighbouring
						// pixels usually hit the same tile.
						LocatorSourceDescriptor descriptor = pack.describe(highResColor.mipMap(col, row));
						ImageResource res = ResourceManager.DEFAULT.getImage(descriptor);
						if (res != null)
							res.addOwner(owner);
						// If the resource is missing or cannot load right away, the pixel is left
						// at 0, which is black.
						BufferedImage img = res==null?null:res.tryToLoadNow();
						
						if (img!=null) {
							// The modulo gives the position inside the tile; iLong 3000 with
							// 1024-wide tiles reads column 952.
							dataBlock[dataIndex] = img.getRGB(iLong % wBlockSize,iLat % hBlockSize);
						}
					}
				}
				//lock the image while writing the block, it may be read concurrently
				synchronized (ret) {
					ret.setRGB(blockX, blockY, thisBlockWidth, thisBlockHeight, dataBlock, 0, thisBlockWidth);
				}
				} catch (Exception e) {
					// A failing block is logged and skipped. finally still counts it as done, so
					// progress reaches 1 and a synchronous caller is released.
					Rvlog.logger.error(Rvlog.toString(e));
				} finally {
					oneDone.run();
				}
			});
		});
		
		
	}

	/**
	 * Synchronized so that concurrent first calls create one pool. It uses half the processors
	 * with a minimum of one: 8 processors give 4 threads, and 1 processor gives 1.
	 */
	private synchronized static  ExecutorService getPool() {
		if (s_pool==null) {
			int processors = Runtime.getRuntime().availableProcessors();
			int parallelism = Math.max(processors/2,1);
			s_pool = Executors.newFixedThreadPool(parallelism);
		}
		return s_pool;
	}

	/**
	 * Builds a new buffer the same length and type as buff. Each pixel whose mask entry is true is
	 * copied, and every other pixel gets the no-info value. Only the first utilHeight rows are
	 * visited, so the mask needs at least utilHeight times width entries, and any rows past
	 * utilHeight stay 0.
	 */
	public static Object getMaskBuffer(Object buff, int pixelType, int width, int height, int utilHeight,
			boolean[] pointCloudMask, int greyNoInfo) {

		Object buffMaskPixelsSrc = null;

		// Packs the grey level into equal red, green and blue bytes; 255 gives 255*65536 + 255*256
		// + 255 = 16777215, which is white.
		int rgbNoInfo = 256 * 256 * greyNoInfo + 256 * greyNoInfo + greyNoInfo;
		byte[] maskPixelsSrc = null;
		int[] RGBmaskPixelsSrc = null;
		byte[] bytesSrc = null;
		int[] RGBsSrc = null;

		if (pixelType == BufferedImage.TYPE_BYTE_GRAY) {
			bytesSrc = (byte[]) buff;
			maskPixelsSrc = new byte[bytesSrc.length];
			buffMaskPixelsSrc = maskPixelsSrc;
		} else {
			RGBsSrc = (int[]) buff;
			RGBmaskPixelsSrc = new int[RGBsSrc.length];
			buffMaskPixelsSrc = RGBmaskPixelsSrc;
		}

		for (int iRow = 0; iRow < utilHeight; iRow++) {
			for (int iCol = 0; iCol < width; iCol++) {
				if (pixelType == BufferedImage.TYPE_BYTE_GRAY) {
					if (pointCloudMask[iRow * width + iCol]) {
						maskPixelsSrc[iRow * width + iCol] = bytesSrc[iRow * width + iCol];
					} else {
						// The byte cast keeps the low 8 bits, so 255 is stored as the unsigned
						// grey level 255.
						maskPixelsSrc[iRow * width + iCol] = (byte) greyNoInfo;
					}
				} else {
					if (pointCloudMask[iRow * width + iCol]) {
						RGBmaskPixelsSrc[iRow * width + iCol] = RGBsSrc[iRow * width + iCol];

					} else {
						RGBmaskPixelsSrc[iRow * width + iCol] = rgbNoInfo;
					}
				}
			}
		}

		return buffMaskPixelsSrc;

	}

	//===================
	//UHD reading methods
	//===================
		
	private static final String NOM_DU_LOCATOR= "Nom du locator";
	private static final String FICHIER_PHOTO= "Fichier photo";
	private static final String NORTH_PERCENT= "% NORD";
	private static final String LEVEL = "Plancher";
	/**
	 * Column names every UHD row must have. When a file has no header line, they also give the
	 * column order.
	 */
	static final String []CSV_UHD_HEADER_REQUIRED = {
		    FICHIER_PHOTO,NOM_DU_LOCATOR,"X","Y","Z",NORTH_PERCENT,LEVEL,
	};
	
	static final String []CSV_UHD_HEADER_DEFAULTS = {
		    "SurveyName", RvMetadataDefinitions.locator_SurveyDate, "SurveyTime", "Georef"
	};
	
	/**
	 * Separator for both header and data lines.
	 */
	static final String CSV_UHD_DELIMITER = ";";
	
	/**
	 * Locator built from one CSV row, plus the row's level and any values found past the last
	 * header.
	 */
	public static class LocatorCreationData {
		public final RvLocator locator;
		public final String level;
		public final String[] untreatedData;
		
		/**
		 * Turns one row's column map into an incomplete UHD locator. It sets position and north
		 * rotation, fills default survey metadata, sends the remaining columns to tags or
		 * metadata, and finally computes the matrices. A number that cannot be parsed becomes a
		 * BadCSVDataException.
		 */
		public LocatorCreationData(Map<String,String> data, Path uhdRootFolder, String[] untreatedData) throws CSVDataException {
			String name = data.getOrDefault(NOM_DU_LOCATOR,"NONAME");
			String  photoName =  data.getOrDefault(FICHIER_PHOTO,"");
			// The photo path is resolved against the UHD root folder, passing the photo column
			// through JPG appendDefaultIfNone.
			Path uhd = uhdRootFolder.resolve(ImageFileExt.JPG.appendDefaultIfNone(photoName));
			
			locator = RvLocator.createLocatorIncomplete(name);
			locator.setSourceType(LocSourceType.UHD);
			locator.setValue(RvLocator.LocatorProperty.UHD_SOURCE, uhd, false);
			//positions :
			try {
				// An absent coordinate column is parsed as the text "NaN".
				Number mX = RvUtilParsing.string2Number(data.getOrDefault("X","NaN"));
				Number mY = RvUtilParsing.string2Number(data.getOrDefault("Y","NaN"));
				Number mZ = RvUtilParsing.string2Number(data.getOrDefault("Z","NaN"));
				double x = mX.doubleValue();
				double y = mY.doubleValue();
				double z = mZ.doubleValue();
				// The survey coordinates are converted by realToMotor before being stored as the
				// locator centre.
				locator.setCenter(RvTransformations.realToMotor(x, y, z));
			} catch(NumberFormatException e)
			{
				throw new BadCSVDataException("couldn't parse station center",e);
			}
			//percent NORD :
			try {
				Number mH = RvUtilParsing.string2Number(data.getOrDefault(NORTH_PERCENT,"NaN"));
				double rotation = mH.doubleValue();
				locator.setImageDeltaRotationPercent(rotation, false);
			} catch(NumberFormatException e)
			{
				throw new BadCSVDataException("couldn't parse north percent",e);
			}
			
			//metadatas :
			Date time = RvUtilFile.getFileCreationTime(uhd,new Date());
			// computeIfAbsent fills a key only when it is absent. A column that was matched but
			// left empty maps to "", so it is kept as an empty value.
			data.computeIfAbsent(RvMetadataDefinitions.locator_SurveyDate, k->RvMetadataDefinitions.FORMAT_FILEDATE.format(time));
			data.computeIfAbsent(RvMetadataDefinitions.locator_SurveyTime, k->RvMetadataDefinitions.FORMAT_FILETIME.format(time));
			data.computeIfAbsent(RvMetadataDefinitions.locator_Georef,k->RvMetadataDefinitions.locator_Georef_DefaultValue);
			data.computeIfAbsent("SurveyName",k->RvUtilFile.baseName(uhd));
			
			level = data.getOrDefault(LEVEL, "");
			this.untreatedData = untreatedData;
			RvMetadataSet locMeta = locator.getMetadataSet();
			// Every non-required column is offered as a locator tag first and becomes metadata
			// only if setLocatorTag returns false. This includes the defaults added just above.
			data.forEach((key,value)->{	
				if (Arrays.stream(CSV_UHD_HEADER_REQUIRED).noneMatch(key::equals)) {
					//entries that are not locator tags become metadata
					if (!locator.setLocatorTag(key, value))
						locMeta.addMetadata(key, value);
				}
			});
			
			// Runs after the centre and rotation are set, so the matrices reflect them.
			locator.calcMatrices();
		}
	}
	/**
	 * creates a map from the headers  given and the dataline, 
	 * LocatorCreationData is then assembled based on this map:<p>
	 * @throws CSVDataException if the line is empty, lacks data or can't be parsed
	 * */
	public static LocatorCreationData lineToUHDLocator(Path uhdRootPath, String dataLine) throws CSVDataException {
		// Variant for rows with no header: the required columns are expected in their default
		// order, and all seven must be present.
		return lineToUHDLocator(uhdRootPath, CSV_UHD_HEADER_REQUIRED, dataLine,0);
	}
	
	/**
	 * creates a map from the headers  given and the dataline, 
	 * LocatorCreationData is then assembled based on this map:<p>
	 * @throws CSVDataException if the line is empty, lacks data or can't be parsed
	 * */
	public static LocatorCreationData lineToUHDLocator(Path uhdRootFolder, String []headers, String dataLine, int optionals) throws CSVDataException {
		if (RvUtil.isNullOrEmpty(dataLine))
			throw new NoCSVDataException();
		
		// String.split drops trailing empty fields, so "a;b;;" yields two values, and the count
		// check below treats the missing trailing fields as absent.
		String[] sRow = dataLine.split(CSV_UHD_DELIMITER);
		
		// Optional columns may be missing; for example, with 9 headers of which 2 are optional, at
		// least 7 values are needed.
		if (sRow.length < headers.length-optionals) {
			//only missing data is an error, extra columns are kept as untreated data
			throw new InsuficientCSVDataException(headers,sRow);
		}	
		//0.1/ fill headers map
		Map<String,String> headerToValue = matchWithHeaders(headers, sRow);
				
		String[] untreatedData = new String[0];
		// Values beyond the header count are kept in their original order as untreated data.
		if (headers.length <sRow.length) {
			untreatedData = Arrays.copyOfRange(sRow, headers.length, sRow.length);
		}
		
		//1/ create locator from UHD object with minimal information
		return new LocatorCreationData( headerToValue, uhdRootFolder, untreatedData);
	}
	
	/**
	 * Maps each header index to the value at that index, or "" when the row is shorter.
	 * Collectors.toMap throws IllegalStateException if two headers are equal.
	 */
	private static Map<String, String> matchWithHeaders(String[] headers, String[] strings) {
		int length = headers.length;
		return IntStream.range(0, length).boxed().collect(Collectors.toMap(i->headers[i], i->RvUtil.safeIndex(strings, i, "")));
	}
	
	/**
	 * Base type for all CSV row errors. lineNum stays "???" until parseCSV sets it, and getMessage
	 * puts it in front of the message.
	 */
	public static class CSVDataException extends IOException{
		String lineNum = "???";
		
		public CSVDataException(String msg) {
			super(msg);
		}
		public CSVDataException(String msg, Exception cause) {
			super(msg,cause);
		}
		@Override
		public String getMessage() {
			return "at line "+lineNum+" "+super.getMessage();
		}
	}
	
	public static class BadCSVDataException extends CSVDataException{
		public BadCSVDataException(String msg, Exception cause) {
			super(msg,cause);
		}
	}
	public static class NoCSVDataException extends CSVDataException{
		public NoCSVDataException() {
			super("no data in line");
		}
	}
	
	/**
	 * Raised when the header line is missing, empty or lacks a required column.
	 */
	public static class BadHeaderCSVDataException extends CSVDataException{
		public BadHeaderCSVDataException(String[] headers, String[]expected) {
			super(RvUtil.sprintf("not enough data in header line. Expected at least :\n[%s]\nbut got :\n[%s]",String.join(" ; ", expected),String.join(" ; ", headers)));
		}

		public BadHeaderCSVDataException(String msg) {
			super(msg);
		}
	}
	/**
	 * The message lists both the expected headers and the values actually found, with their
	 * counts.
	 */
	public static class InsuficientCSVDataException extends CSVDataException{
		public InsuficientCSVDataException(String[]headers, String[]data) {
			super(RvUtil.sprintf("not enough data in line. Expected at least %d values :\n[%s]\nbut got %d values :\n[%s]",headers.length, String.join(" ; ", headers),data.length, String.join(" ; ", data)));
		}
	}
	
	
	/**
	 * Multiplies the project's common-to-data matrix by the frustum-to-common matrix. When
	 * bRealOut is set, the product is passed through motorInOutToRealInOut.
	 */
	public static Matrices.Mat4d getMatrixForOutput(IRvProject project, Mat4d matFrustumToCommon,boolean bRealOut){
		Mat4d matCommonToData = null;
		if(project!=null) matCommonToData = project.getMatCommonToData(false);
		Mat4d matFrustum2Data = RvMatrixTransformation.prod(matCommonToData,matFrustumToCommon);
		if(!bRealOut) return matFrustum2Data;
		Mat4d matFrustum2DataReal = RvTransformations.motorInOutToRealInOut(matFrustum2Data);
		
		return matFrustum2DataReal;
	}
	
	
	
	
	/** location folder includes name also */
	public static boolean renameLocatorSimple(@Nullable RvLocator loc,@Nullable Path pathLocSrc,@Nullable Path pathDirDest,@NotNull String sName, boolean bCopy) {
		// Returns false unless pathLocSrc names an existing plain locator file. When pathDirDest
		// is given, the locator's whole parent folder is copied or moved to pathDirDest, and the
		// file at the new place is renamed. A null loc is loaded from that path.
		if (RvUtil.isNullOrEmpty(pathLocSrc) || !RvLocator.EXT_LOCATORPLAIN.isFileExtension(pathLocSrc) || ! pathLocSrc.toFile().isFile())
			return false;
		if (pathDirDest != null) {
			Path pathParent = pathLocSrc.getParent();
			boolean bSuccess = false;
			if (bCopy) {
				bSuccess = RvUtilFile.copyFolder(pathParent, pathDirDest);
			} else {
				bSuccess = RvUtilFile.moveFolder(pathParent, pathDirDest, true);
			}
			if (!bSuccess)
				return false;
			pathLocSrc = pathDirDest.resolve(pathLocSrc.getFileName());
		}
		if (loc == null)
			loc = new RvLocator(pathLocSrc);

		return renameLocatorSimple(loc, sName);

	}

	/**
	 * Order matters: the old file path is captured before refreshLocPath changes it. The new file
	 * is written before the old one is deleted, so a failed write leaves the old file in place.
	 * Last, the root directory is renamed to sName.
	 */
	private static boolean renameLocatorSimple(@NotNull RvLocator loc, @NotNull String sName) {
		if (!loc.setName(sName))
			return false;

		// rename directory and loc file
		Path pathLocOld = loc.getPathLocFile();

		loc.refreshLocPath();

		if (!loc.writeFile(false))
			return false;
		// remove old locFile
		pathLocOld.toFile().delete();

		Path pathLocDir = loc.getPathRootDir();
		Path pathParentOld = pathLocDir;
		Path pathParentNew = pathLocDir.getParent().resolve(sName);
		// When the directory already has the target name, nothing needs renaming and the method
		// succeeds.
		if (pathParentNew.equals(pathParentOld))
			return true;
		return pathParentOld.toFile().renameTo(pathParentNew.toFile());
	}	
	
	/**
	 * Writes a locator file as "KEY:: value" lines. Optional sizes, comments, hyperlink, date,
	 * display options and metadata are written only when present. It returns false if the file
	 * cannot be opened.
	 */
	@Deprecated
	public static boolean createStationLocatorFile(int locatorId, StationType locatorType,
			Path pathToLocator, String scanStationName, Mat4d matrixInDataSystemReal, Dimension originSize,
			Dimension finalSize, int subdivLong, int imageMargin, double limitLattitude, int pixelType,
			boolean bIsCalibrated, String format, String imageBlockLoadMode, int BWINTENSITY_MIN, int BWINTENSITY_MED,
			int BWINTENSITY_MAX, String comments, String hyperlink, int creatorId, String producerName,
			Date dateCreation, RvConfigurationManager displayMgr, LocSourceType importFileObjectType,
			String pointCloudFile, RvDepthBuffer.DepthBufferVersion depthBufferFormat, RvMetadataSet metadata) {
		try (PrintWriter outLocator = new PrintWriter(pathToLocator.toFile()); ) {
			outLocator.println("VERSIONDATE:: " + RvLocator.VersionDate.DEFAULT.getDateStr());
			outLocator.println("ID:: " + locatorId);
			outLocator.println("LOCATOR TYPE:: " + locatorType.getDefaultString());
			outLocator.println("NAME:: " + scanStationName);
			outLocator.println("IMAGE DIRECTORY:: IMG");
			outLocator.println("POINT CLOUD DIRECTORY:: PCS");
			outLocator.println("IMAGE PREFIX:: " + scanStationName);
			outLocator.println("SUFFIX GREY:: " + RvLocator.ImageFormat.GRAY.getSuffix());
			outLocator.println("SUFFIX COLOR:: " + RvLocator.ImageFormat.COLOR.getSuffix());
			outLocator.println("SUFFIX MASK:: " + RvLocator.ImageFormat.MASK.getSuffix());
			outLocator.println("SUFFIX DEZOOM:: " + CanvasDimensions.Z.getSuffix());
			outLocator.println("POINT CLOUD PREFIX:: " + scanStationName);

			// The translation column of the matrix gives the position; columns 0, 1 and 2 give the
			// X, Y and Z axes.
			outLocator.println("SCANNER POSITION:: " + matrixInDataSystemReal.m03 + " " + matrixInDataSystemReal.m13 + " "
					+ matrixInDataSystemReal.m23);
			outLocator.println("SCANNER AXIS X:: " + matrixInDataSystemReal.m00 + " " + matrixInDataSystemReal.m10 + " "
					+ matrixInDataSystemReal.m20);
			outLocator.println("SCANNER AXIS Y:: " + matrixInDataSystemReal.m01 + " " + matrixInDataSystemReal.m11 + " "
					+ matrixInDataSystemReal.m21);
			outLocator.println("SCANNER AXIS Z:: " + matrixInDataSystemReal.m02 + " " + matrixInDataSystemReal.m12 + " "
					+ matrixInDataSystemReal.m22);
			if (originSize != null) {
				outLocator.println("ORIGINAL WIDTH:: " + originSize.width);
				outLocator.println("ORIGINAL HEIGHT:: " + originSize.height);
			}
			if (finalSize != null) {
				outLocator.println("WIDTH:: " + finalSize.width);
				outLocator.println("HEIGHT:: " + finalSize.height);
			}
			outLocator.println("IMAGE LONGITUDE SUBDIVISION:: " + subdivLong);
			outLocator.println("IMAGE MARGIN:: " + imageMargin);
			outLocator.println("LIMIT LATTITUDE:: " + limitLattitude);
			outLocator.println("FORMAT:: " + format);
			outLocator.println("IMAGE BLOCK LOAD MODE:: " + imageBlockLoadMode);
			outLocator.println("BWINTENSITY_MIN:: " + BWINTENSITY_MIN);
			outLocator.println("BWINTENSITY_MED:: " + BWINTENSITY_MED);
			outLocator.println("BWINTENSITY_MAX:: " + BWINTENSITY_MAX);
			if (comments != null) {
				// line breaks are written as ||
				comments = comments.replace("\n", "||");
				outLocator.println("COMMENTS:: " + comments);
			}
			if (hyperlink != null)
				outLocator.println("HYPERLINK:: " + hyperlink);
			
			outLocator.println("CREATORID:: " + creatorId);
			outLocator.println("PRODUCERNAME:: " + producerName);
			if (dateCreation != null)
				outLocator.println("DATECREATION:: " + String.valueOf(dateCreation.getTime()));
			outLocator.println("PIXEL TYPE:: " + pixelType);
			int val = 0;
			if (bIsCalibrated)
				val = 1;
			else
				val = 0;
			outLocator.println("CALIBRATED:: " + val);
			// Null depth buffer format, source type and point cloud file are written as UNDEFINED
			// values instead of being left out.
			if (depthBufferFormat == null)
				depthBufferFormat = RvDepthBuffer.DepthBufferVersion.UNDEFINED;
			outLocator.println("DEPTHBUFFERFORMAT:: " + depthBufferFormat.toString());
			if (importFileObjectType == null)
				importFileObjectType = LocSourceType.UNDEFINED;
			outLocator.println("INFILETYPE:: " + importFileObjectType.getName());
			if (pointCloudFile == null)
				pointCloudFile = "UNDEFINED";
			outLocator.println("INFILENAME:: " + pointCloudFile);
			// Each display setting is written only if its key exists in displayMgr; absent keys
			// produce no line.
			if (displayMgr != null) {
				if (displayMgr.containsConfigurationItem("SYMBOL FORM")) {
					int symbolform = (int) displayMgr.getConfigurationItem("SYMBOL FORM");
					outLocator.println("symbolform:: " + symbolform);
				}
				if (displayMgr.containsConfigurationItem("SYMBOL SIZE")) {
					int symbolsize = (int) displayMgr.getConfigurationItem("SYMBOL SIZE");
					outLocator.println("symbolsize:: " + symbolsize);
				}
				if (displayMgr.containsConfigurationItem("FILL COLOR")) {
					Color fillcolor = (Color) displayMgr.getConfigurationItem("FILL COLOR");
					outLocator.println("fillcolor:: " + fillcolor);
				}
				if (displayMgr.containsConfigurationItem("OUTLINE COLOR")) {
					Color outlinecolor = (Color) displayMgr.getConfigurationItem("OUTLINE COLOR");
					outLocator.println("outlinecolor:: " + outlinecolor);
				}
				if (displayMgr.containsConfigurationItem("OUTLINE SIZE")) {
					int outlinesize = (int) displayMgr.getConfigurationItem("OUTLINE SIZE");
					outLocator.println("outlinesize:: " + outlinesize);
				}
				if (displayMgr.containsConfigurationItem("FONT NAME")) {
					String fontname = (String) displayMgr.getConfigurationItem("FONT NAME");
					outLocator.println("fontname:: " + fontname);
				}
				if (displayMgr.containsConfigurationItem("FONT SIZE")) {
					int fontsize = (int) displayMgr.getConfigurationItem("FONT SIZE");
					outLocator.println("fontsize:: " + fontsize);
				}
				if (displayMgr.containsConfigurationItem("FRAME FORM")) {
					int frameform = (int) displayMgr.getConfigurationItem("FRAME FORM");
					outLocator.println("frameform:: " + frameform);
				}
				if (displayMgr.containsConfigurationItem("FRAME FILL COLOR")) {
					Color framefillcolor = (Color) displayMgr.getConfigurationItem("FRAME FILL COLOR");
					outLocator.println("framefillcolor:: " + framefillcolor);
				}
				if (displayMgr.containsConfigurationItem("FRAME OUTLINE COLOR")) {
					Color frameoutlinecolor = (Color) displayMgr.getConfigurationItem("FRAME OUTLINE COLOR");
					outLocator.println("frameoutlinecolor:: " + frameoutlinecolor);
				}
				if (displayMgr.containsConfigurationItem("FRAME OUTLINE SIZE")) {
					int frameoutlinesize = (int) displayMgr.getConfigurationItem("FRAME OUTLINE SIZE");
					outLocator.println("frameoutlinesize:: " + frameoutlinesize);
				}

			}
			// Metadata is appended last, after all fixed keys.
			if (metadata != null) {
				// ecriture vers fichier locator des informations metadata
				metadata.write(outLocator);
			}

		} catch (IOException ioe) {
			Rvlog.logger.error("Couldn't write file: " + pathToLocator);
			return false;
		}
		return true;
	}
	//=====spherical coords calculation methods

	public static Point2d getSphericalCoordinates(Vector3d directionInDataSys,double angleStart, @Nullable Mat4d matDataToDepth){
		// Works on a copy, so the caller's direction is never changed. The copy is moved into the
		// depth system when a matrix is given, converted by motorToReal, and then rotated by
		// angleStart.
		Vector3d v = new Vector3d(directionInDataSys.x,directionInDataSys.y,directionInDataSys.z);
		Vector3d vecInRefLocal = new Vector3d(v);

		if (matDataToDepth!=null)matDataToDepth.transform(vecInRefLocal);
		
		Point3d ptInRefLocal = RvTransformations.motorToReal(vecInRefLocal.x, vecInRefLocal.y, vecInRefLocal.z);
		
		return getSphericalCoordinatesInMathLocalSystem(ptInRefLocal, angleStart);
	}
	/**coordinates :
	 * 
	 * z
	 * | y
	 * |/__x
	 */
	public static Point2d getSphericalCoordinatesInMathLocalSystem(Point3d pInRefLocalReal,double angleStart){
		
		// Rotates x and y about z by angleStart while z keeps its copied value. With angleStart =
		// pi/2, the point (1, 0, z) becomes (0, -1, z).
		double cos = Math.cos(angleStart);
		double sin = Math.sin(angleStart);
		// rotate around z by angleStart
		Point3d prCorr = new Point3d(pInRefLocalReal);
		
		prCorr.x = cos * pInRefLocalReal.x + (sin * pInRefLocalReal.y);
		prCorr.y = -sin * pInRefLocalReal.x + ((cos * pInRefLocalReal.y));

		// spherical coordinates of the rotated point
		Point2d ptSphericalGRADreal = RvMatrixTransformation.getSphericalCoordinates(prCorr);
		return ptSphericalGRADreal;
		}
	
	

	/**
	 * Parses every row and returns all locators only if no row failed; otherwise every row error
	 * is joined, one per line, into a single BadCSVDataException.
	 */
	public static List<LocatorCreationData> parseCSV(Path file,boolean hasHeader,Path optionalUHDFolder) throws IOException {
		List<String> lines = RvUtilFormat.readAllLinesCSV(file);
		Iterator<String> it = lines.iterator();
		int lineNum = 0;
		
		String []headers = CSV_UHD_HEADER_REQUIRED; 
		
		// The photo root is the optional folder, or the CSV file itself when that folder is null
		// or missing. A non-directory is then replaced by its parent, so it falls back to the CSV
		// file's folder.
		Path uhdRootFolder = RvUtil.defaultIfNull(optionalUHDFolder, file);
		if (!uhdRootFolder.toFile().exists()) 
			uhdRootFolder = file;
		
		if (!uhdRootFolder.toFile().isDirectory()) 
			uhdRootFolder = uhdRootFolder.getParent();
		
			
		if (hasHeader) {
			lineNum++;
			headers = extractHeaders(it);
		}
		
		
		List<LocatorCreationData> ret = new ArrayList<>(lines.size());
		
		// Number of columns beyond the required ones; a nine-column header gives 2, and lines may
		// omit that many values.
		int optionals = headers.length - CSV_UHD_HEADER_REQUIRED.length;

		// Names seen so far; a repeated name fails its row, and the first row with that name is
		// kept.
		Set<String> names = new HashSet<>();
		List<CSVDataException> errors = new ArrayList<>();
		while (it.hasNext()) {
			try {
				lineNum++;
				String line = it.next();
				// Blank lines are skipped but still counted, so reported line numbers match the
				// file.
				if (RvUtil.isNullOrEmpty(line))
					continue;
				LocatorCreationData result = lineToUHDLocator(uhdRootFolder,headers, line, optionals);
				String name = result.locator.name();
				
				if (!names.add(name)) {//true if successfull
					throw new BadCSVDataException("name "+name+" already exists as a locator", null);
				}
				
				ret.add(result);
			}
			catch(CSVDataException e) {
				// Stamps the line number and collects the error so that later rows are still
				// checked.
				e.lineNum = String.valueOf(lineNum);
				errors.add(e);
			}
		}
		if (!errors.isEmpty()) {
			String message = errors.stream().map(Throwable::getMessage).collect(Collectors.joining("\n"));
			throw new BadCSVDataException(message,null);
		}
		
		return ret;
	}
	
	/**
	 * Reads the first line as the header; it fails if the file has no lines or the first line is
	 * empty.
	 */
	private static String[] extractHeaders(Iterator<String> it) throws BadHeaderCSVDataException {
		if (!it.hasNext()) {
			throw new BadHeaderCSVDataException("expected a header but file {0} doesn't contain a sigle line!");
		}
		
		String headerLine = it.next();
		
		if (headerLine.isEmpty()) {
			throw new BadHeaderCSVDataException("expected a header but file {0}' first line isempty!");
		}
		
		String[] headers = headerLine.split(CSV_UHD_DELIMITER);
		
		// Every required name must appear somewhere; order is free, and extra columns are allowed.
		if (!headersCorrect(headers)) {
			throw new BadHeaderCSVDataException(headers,CSV_UHD_HEADER_REQUIRED);
		}
		return headers;
	}

	private static boolean headersCorrect(String[] headers) {
		for(String header:CSV_UHD_HEADER_REQUIRED) {
			if (Stream.of(headers).noneMatch(header::equals))
				return false;
		}
		return true;
	}
}

/*
 * Turns one scan from an E57 file into a panoramic station: a locator file, grey and color
 * panorama images and a depth image, plus a static adapter that streams E57 points to a spatial
 * index. convert sets the output folder, then calls createLocator, which writes the locator from
 * the scan pose and grid size. Unless only the locator is wanted, it then calls writeImages.
 * writeImages calls readRawData to stream the points into source buffers, a source-to-destination
 * pixel mapping and a depth image. It then pads missing zenith rows, merges an optional external
 * color image, fills pixels and hands the buffers to PTXConverter for blank-pixel filling and
 * image writing. m_limitLattitude and bUseExternalImageColorRAW are shared instance state that
 * createLocator and writeImages both read or overwrite, in that order.
 */
package converter.e57;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;
import static util.gen.RvBoundingBox.isFloatCompliant;

import converter.ImportFileObject;
import converter.ImportFileObjectE57;
import converter.ImportOptions;
import converter.RawDataManager;
import converter.ptx.PTXConverter;

import io.files.E57Reader;
import io.files.E57Reader.PointInfo;
import io.files.E57Reader.PointsPrototype;
import io.files.E57Reader.Prototype.InstancePack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import notifications.NotificationsUtil.MessType;

import org.apache.commons.io.FilenameUtils;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.RvDepthBuffer;
import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBufferPano;
import resource.RvUtilDepthBufferPano;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

/**
 * Options are public fields that callers set between construction and convert; the main
 * constructor copies the import options and takes the point prototype from the import object.
 */
@SuppressWarnings("unused")
public class E57Converter
{

	/**
	 * Only writeImages reads this; when true it saves intermediate RGB buffers and the external
	 * image into saveDirectory_debug.
	 */
	private boolean DEBUGMODE = false;
	/**
	 * Set by convert to outputFolder/stationName; createLocator and writeImages resolve their
	 * paths against it, so both must run after convert has assigned it.
	 */
	private Path output = null;
	private Path saveDirectory_debug = null;

	/**
	 * Grid and pose source for every method; only get_scannerPosition, hasColor, hasIntensity and
	 * hasNormals check it for null, the other methods dereference it directly.
	 */
	private E57Reader.PointsPrototype m_pointProto;

	public E57Reader.PointsPrototype get_pointProto()
	{
		return m_pointProto;
	}

	/**
	 * Static margin written into the locator file by createLocator; writeImages computes its own
	 * subdivision from PTXConverter.m_imageMargin instead.
	 */
	private static int m_imageMargin = 0;
	/**
	 * Latitude in radians of the lowest row holding data, -PI/2 meaning the image reaches the
	 * nadir; createLocator derives it from the source row count and writeImages recomputes it from
	 * the lowest destination row actually hit.
	 */
	private double m_limitLattitude = -PI / 2;

	/**
	 * Set by readRawData from checkIfPointsFromNadirToZenith and passed to getColRow, which then
	 * flips every row index.
	 */
	public boolean m_bInverted_RowsDetected = false;
	/**
	 * Passed to getColRow as the 45-degree flag, which subtracts the column from the row and wraps
	 * the result.
	 */
	public boolean m_bMustOffsetRows = false;
	/**
	 * Forwarded to PTXConverter.createImagesOnDisk as its histogram flag.
	 */
	public boolean m_badjusthistogram = false;

	/**
	 * Passed to getColRow as the bad-file flag, which rebuilds column and row from a recomputed
	 * linear index.
	 */
	public boolean m_ConsiderBadE57File = false;

	/**
	 * Overwritten on each writeImages run: true only when color is read and the prototype has no
	 * intensity field, so grey values are then derived from RGB.
	 */
	public boolean m_useRGBforIntensity = false;
	/**
	 * When true convert writes the locator file only and skips writeImages.
	 */
	public boolean m_bCreateOnlyLocator = false;
	/**
	 * Enables the PTXConverter.fillBlankPixels step in writeImages.
	 */
	public boolean m_bFillBlankPixels = true;
	/**
	 * Forwarded to createImagesOnDisk as its RAW-image flag.
	 */
	public boolean m_bcreateRAWimage = true;
	public boolean m_forcetoGrayscale = false;

	public boolean m_bcreateThumbnails = false;
	public int m_thumbnailsWidth = 1000;
	/**
	 * Neighbor filling in writeImages runs only when this is set and no external color image was
	 * merged.
	 */
	public boolean m_bFillPixelsFromNeighbors = false;
	/**
	 * Forwarded to createImagesOnDisk as the color used where no grey information exists.
	 */
	public int m_colorWhenNoGreyInfo = 0xFF;

	/**
	 * Kept by the constructor only when the file exists; otherwise it is reset to null and no
	 * external image is used.
	 */
	private File m_externalImageColorFile = null;
	/**
	 * Pixel size of the external image, read once in the constructor; stays null when no usable
	 * file was given.
	 */
	public Dimension m_filenameExternalImageColorRAWDimension;

	private RvMessageManager m_messageMgr = null;

	public RvMessageManager get_messageMgr()
	{
		return m_messageMgr;
	}

	/**
	 * These three intensity bounds are written unchanged into the locator file.
	 */
	private int m_BWINTENSITY_MIN = 0;
	private int m_BWINTENSITY_MED = 1;
	private int m_BWINTENSITY_MAX = 255;
	
	/**
	 * Point cloud format string stored in the locator file.
	 */
	public String m_pointCloudFormat = ".dat";
	public String m_hyperlink = "";
	public String m_comments = "";
	public RvMetadataSet m_metadata = null;

	public int m_creatorId = 0;
	public String m_ScanProducer = "";
	public Date m_dateCreation = new Date();

	/**
	 * Format used both for the locator file and for the depth-buffer quality values in
	 * readRawData.
	 */
	private RvDepthBuffer.DepthBufferVersion m_depthFormat = RvDepthBuffer.defaultDepthBufferFormat;

	/**
	 * Returns the prototype translation, or the origin (0,0,0) when no prototype is set.
	 */
	public Point3d get_scannerPosition()
	{
		Point3d p = new Point3d();
		if (m_pointProto != null)
		{
			p.x = m_pointProto.getTranslation().x;
			p.y = m_pointProto.getTranslation().y;
			p.z = m_pointProto.getTranslation().z;
		}
		return p;
	}

	/**
	 * Color counts as present only when all three of the red, green and blue fields have values; a
	 * missing prototype gives false.
	 */
	public boolean hasColor()
	{
		if (get_pointProto() != null)
		{

			if (get_pointProto().hasValuesForName("colorRed") && get_pointProto().hasValuesForName("colorGreen")
					&& get_pointProto().hasValuesForName("colorBlue"))
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * True when the prototype has values for the intensity field; a missing prototype gives false.
	 */
	public boolean hasIntensity()
	{
		if (get_pointProto() != null)
		{
			return get_pointProto().hasValuesForName("intensity");
		} else
		{
			return false;
		}
	}

	/**
	 * The import entry being converted; it gives the station name, id, type and file name, and
	 * receives progress comments.
	 */
	private ImportFileObject m_currentFileObject;

	/**
	 * These four fields are copied from ImportOptions at construction and drive which buffers
	 * writeImages and readRawData build.
	 */
	private boolean m_bgetColorFields;

	private boolean m_bgenerateDepthImage;

	private boolean m_bExcludeOverlappingArea;

	private int m_excludePixelsOverlappingArea;

	/**
	 * Set in the constructor when the external image exists, then reset and set again by
	 * writeImages only if the image was merged. Because convert calls createLocator before
	 * writeImages, the locator's source name reflects the constructor value.
	 */
	private boolean bUseExternalImageColorRAW;
	/**
	 * Reports the prototype's normals flag, or false without a prototype.
	 */
	public boolean hasNormals()
	{
		if (get_pointProto() != null)
		{
			return get_pointProto().bHasNormals;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Copies the import options, takes the point prototype from the import object and records the
	 * external color image only if the file exists, reading its size at once.
	 */
	public E57Converter(ImportFileObjectE57 currentfileObject, File filenameExternalImageColorRAW, ImportOptions options)
	{
		m_currentFileObject = currentfileObject;

		m_bgetColorFields = options.bgetColorFields;
		m_bgenerateDepthImage = options.bgenerateDepthImage;
		m_bExcludeOverlappingArea = options.bExcludeOverlappingArea;
		m_excludePixelsOverlappingArea = options.excludePixelsOverlappingArea;


		m_pointProto = currentfileObject.getPointProto();


		m_messageMgr = new RvMessageManager();
		bUseExternalImageColorRAW = false;
		m_filenameExternalImageColorRAWDimension = null;
		if (filenameExternalImageColorRAW != null) {
			m_externalImageColorFile = filenameExternalImageColorRAW;
			if (m_externalImageColorFile.exists()) {
				m_filenameExternalImageColorRAWDimension = RvUtilImage.getImageSize(m_externalImageColorFile);
				bUseExternalImageColorRAW = true;
			} else {
				m_externalImageColorFile = null;
			}
		}
	}

	/**
	 * Leaves all fields at their defaults, including a null import object and prototype, so
	 * convert and createLocator need the other constructor.
	 */
	public E57Converter()
	{}

	/**
	 * nbSubdivLong only affects the locator file; writeImages computes its own subdivision from
	 * the destination width.
	 */
	public void convert(Path outputFolder, int nbSubdivLong, Consumer<Double> progressReporter)
	{
		output = outputFolder.resolve(m_currentFileObject.getStationName());

		// The station folder must exist before the locator file and the image directory beneath it
		// are written.
		RvUtilFile.ensureFolderExists(output);

		// Must come after output is set, since the locator path is resolved against it.
		RvLocator loc = createLocator(m_currentFileObject.getStationName(), nbSubdivLong);

		String outMsg = "fichier locator créé";
		if (!m_bCreateOnlyLocator)
			outMsg = writeImages(loc, progressReporter);

		// The final status message, success or error, ends up as the import object's comment.
		m_currentFileObject.setComment(outMsg);

		progressReporter.accept(1.0);
	}

	/**
	 * Returns a status string; errors inside per-pixel loops set an error message but let the
	 * loops continue, while any other exception aborts with a generic conversion error.
	 */
	private String writeImages(RvLocator loc, Consumer<Double> progressReporter)
	{
		int white = 0x00FFFFFF;

		// Stays 0, so the read phase maps onto 0 to 0.4 of overall progress and the fill phase
		// onto 0.4 to 0.7.
		float lastStepProgress = 0.f;
		float stepProgress_readRawData = 0.4f;
		float stepProgress_fillblankPixel = 0.3f;

		String returnMsg = "";
		try
		{
			final boolean doColor = m_bgetColorFields && hasColor();


			// Intensity is read whenever the field exists, regardless of import options.
			final boolean doIntensity = hasIntensity();
			final boolean doDepth = m_bgenerateDepthImage;

			m_useRGBforIntensity = false;
			if (doColor && !doIntensity)
				m_useRGBforIntensity = true;

			// Resources must be writable before anything is read.
			if (!loc.ensureCanWriteResources())
			{
				Rvlog.logger.error("locator is readonly!");
				return "Erreur : Locator en lecture seule";
			}

			RvPanoResourcePack packPano = loc.getPack();
			if (packPano == null)
			{
				Rvlog.logger.error("Only supports pano!");
				return "Erreur : Locator invalide";
			}

			PanoLocParams params = packPano.getParams();
			// The image directory inside the station folder also serves as saveDirectory_debug,
			// which is the folder createImagesOnDisk receives.
			Path imPath = output.resolve(params.getImageDirectory());

			String baseName = loc.getName();
			saveDirectory_debug = imPath.resolve("");

			// readRawData reports read points divided by twice the total, so its local value peaks
			// at 0.5 and overall progress at 0 + 0.5 * 0.4 = 0.2.
			Consumer<Double> progressReporterForReadRawData = localProgress -> {
				progressReporter.accept(lastStepProgress + localProgress * stepProgress_readRawData); };

			RawDataManager rawDataManager = readRawData(doColor, doIntensity,
					m_useRGBforIntensity, doDepth, m_bExcludeOverlappingArea,
					m_excludePixelsOverlappingArea,
					progressReporterForReadRawData);

			// A zero width means the grid had no columns after the overlap was removed, so there
			// is nothing to map.
			if (rawDataManager.widthDestination == 0)
			{
				m_messageMgr.logMessage(MessType.ERROR.getKey(),"Scan is not conform, the width is zero : " + loc.name());
				return "Erreur : Scan vide";
			}

			int destWidth = rawDataManager.widthDestination;
			int destHeight = rawDataManager.heightDestination;
			int[] originalRowIds = rawDataManager.originalRowIds;
			int[] originalColIds = rawDataManager.originalColIds;
			int imWidthInE57 = rawDataManager.widthOriginal;
			int imHeightInE57 = rawDataManager.heightOriginal;

			byte[] originalBytes = rawDataManager.bufferGreyOriginal;
			byte[] destinationBytes = rawDataManager.bufferGreyDestination;
			int[] originalRGBs = rawDataManager.bufferRgbOriginal;
			int[] destinationRGBs = rawDataManager.bufferRgbDestination;


			int[] nbPointsPerColumn = rawDataManager.nbPointsPerColumn;
			int[] nbRedondanciesPerColumn = rawDataManager.nbRedondanciesPerColumn;

			// Each returned area contributes its y value to the redundant column count, which is
			// subtracted from the source width below.
			ArrayList<Point2i> redondancyAreas = PTXConverter.getRedondancyAreas(nbPointsPerColumn,
					nbRedondanciesPerColumn);
			int nbRedondantColumns = 0;

			if (!RvUtil.isNullOrEmpty(redondancyAreas))
			{
				for (Point2i recouv : redondancyAreas)
				{
					Rvlog.logger.info("overlapping area : " + recouv);
					nbRedondantColumns += recouv.y;
				}

			} else
			{
				Rvlog.logger.info("No overlapping areas");
			}

			int highestRowIndexInDestDepthBuffer = rawDataManager.realUtilHeight;
			int DestDepthBufferWidth = destWidth;
			int DestDepthBufferHeight = destHeight;

			// Compares the source rows with the rows a 2:1 panorama of the cleaned width needs
			// down to the lowest row hit. Example: width 10000 with 40 redundant columns gives
			// 9960 by 4980. With 4000 of 5000 destination rows used the ratio is 0.8, so 0.8 *
			// 4980 = 3984 rows are needed. A 3900-row source is then 84 rows short at the zenith.
			int cleanedW = imWidthInE57 - nbRedondantColumns;
			int cleanedH = (int) (0.5 * cleanedW);
			double ratioUtilHeight = highestRowIndexInDestDepthBuffer
					/ ((double) DestDepthBufferHeight);
			int nbMissingRowsZenithAreaInSource = (int) (ratioUtilHeight
					* cleanedH - imHeightInE57);

			// A source taller than needed would give a negative padding, so it is clamped to no
			// padding.
			if (nbMissingRowsZenithAreaInSource < 0)
			{
				String msg = "nbMissingRowsZenithAreaInSource = " + nbMissingRowsZenithAreaInSource
						+ " is negative => ignored and set to 0";
				Rvlog.logger.warn(msg);

				nbMissingRowsZenithAreaInSource = 0;
			}
			Rvlog.logger.debug(
					"nbMissingRowsZenithAreaInSource = " + nbMissingRowsZenithAreaInSource);

			// Example: lowest row 4000 of 5000 gives PI * (0.5 - 0.8) = -0.3 PI, about -0.94 rad.
			m_limitLattitude = PI * (0.5 - (double) highestRowIndexInDestDepthBuffer / destHeight);

			// These two checks only log; the value is used as computed.
			if (m_limitLattitude < -PI / 2)
			{
				String msg = "limitLattitude is less than -Pi/2: " + m_limitLattitude;
				Rvlog.logger.warn(msg);

				msg = "highestRowIndexInDestDepthBuffer= " + highestRowIndexInDestDepthBuffer;
				Rvlog.logger.warn(msg);
			}
			if (m_limitLattitude > -1)
			{
				String msg = "limitLattitude is higher than -1 :" + m_limitLattitude;
				Rvlog.logger.warn(msg);
			}
			// Converts the latitude back to a row count, giving destHeight times the used-height
			// ratio; the example above yields 4000.
			int utilHeight = (int) (destHeight * (0.5 - m_limitLattitude / PI));

			rawDataManager.utilHeight = utilHeight;

			Rvlog.logger.debug("rows = " + destHeight + " ; cols = " + destWidth);
			Rvlog.logger.debug("util height = " + utilHeight);
			Rvlog.logger.debug("getLimitLattitude()/Math.PI = " + m_limitLattitude / PI);

			// Reset here so it reports whether the external image was actually merged in this run.
			bUseExternalImageColorRAW = false;
			BufferedImage externalImageRGB = null;
			BufferedImage ZenithZone = null;
			// The external image is only considered when color is being produced.
			if (doColor)
			{
				if (m_externalImageColorFile != null)
				{
					String fn = m_externalImageColorFile.toString();
					if (fn != null)
					{

						File externalImage = new File(fn);
						if (externalImage.exists())
						{

							externalImageRGB = RvUtilImage.load(externalImage);
							externalImageRGB = RvUtilImage.convertToRGB(externalImageRGB);

						}

					}
				}

				if (externalImageRGB != null)
				{
					if (nbRedondantColumns != 0)
						Rvlog.logger.error("nbRedondantColumns = " + nbRedondantColumns
								+ ", and an external image is available => this use case is not really tested yet ");

					int externalImageOverlap = 32;

					int nbRowsZenithToRemove = nbMissingRowsZenithAreaInSource;
					Rvlog.logger.info("nb rows to be removed on Zenith: " + nbRowsZenithToRemove);
					// The helper gets the zenith row count and source size; element 0 replaces the
					// external image and element 1 is kept as the zenith zone used after padding.
					BufferedImage[] resultBuffers = RvUtilImage.removeOverlaps_versionBCH_2(externalImageRGB, originalRGBs, nbRowsZenithToRemove, imWidthInE57, imHeightInE57, DEBUGMODE ? saveDirectory_debug : null);

					externalImageRGB = resultBuffers[0];
					ZenithZone = resultBuffers[1];

					int[] buff = (int[]) RvUtilImage.getBuffer(externalImageRGB);

					if (DEBUGMODE)
						RvUtilImage.saveImage(externalImageRGB,
								new File(
										saveDirectory_debug + "originalRGBs_image_externe.jpg"),
								ImageFileExt.JPG);

					if (DEBUGMODE)
						RvUtilImage.saveImageBuffer(originalRGBs, 1, imWidthInE57, imHeightInE57,
								saveDirectory_debug, "originalRGBs", false);

					// Copies the external pixels over the scan colors, so its buffer must hold at
					// least imWidthInE57 * imHeightInE57 ints.
					for (int ind = 0; ind < (imWidthInE57 * imHeightInE57); ind++)
					{
						originalRGBs[ind] = buff[ind];
					}
					Rvlog.logger.info("use external color image: " + m_externalImageColorFile.toString());
					bUseExternalImageColorRAW = true;

					if (DEBUGMODE)
						RvUtilImage.saveImageBuffer(originalRGBs, 1, imWidthInE57, imHeightInE57,
								saveDirectory_debug, "originalRGBs_image_externe_combinee", false);

					rawDataManager.bufferRgbOriginal = originalRGBs;

				}
			}
			// Shift the source rows down to make room for the rows missing in the zenith area
			if (nbMissingRowsZenithAreaInSource > 0)
			{
				// Mapping entries of -1 mean no point and must stay -1; the others move down by
				// the padding so they still address the padded buffers.
				for (int i = 0; i < originalRowIds.length; i++)
					if (originalRowIds[i] != -1)
						originalRowIds[i] += nbMissingRowsZenithAreaInSource;
				int imHeightInE57_corr = imHeightInE57 + nbMissingRowsZenithAreaInSource;

				if (originalBytes != null)
				{
					// The new buffer is taller by the padding, whose top rows stay 0; every source
					// row is copied nbMissingRows lower in the same column.
					byte[] originalBytes_corr = new byte[imWidthInE57*imHeightInE57_corr];
					for (int iCol =0;iCol< imWidthInE57; iCol++)
						for (int iRow =0; iRow<imHeightInE57; iRow++)
					{
							originalBytes_corr[(iRow+nbMissingRowsZenithAreaInSource) * imWidthInE57 + iCol] = originalBytes[iRow * imWidthInE57 + iCol];
					}
					originalBytes = originalBytes_corr;
					rawDataManager.bufferGreyOriginal = originalBytes;
				}
				if (originalRGBs != null)
				{
					int[] originalRGBs_corr = new int[imWidthInE57*imHeightInE57_corr];
					for (int iCol =0;iCol< imWidthInE57; iCol++)
						for (int iRow =0; iRow<imHeightInE57; iRow++)
					{
							int originIndex = iRow * imWidthInE57 + iCol;
							int originalRGBs_corrIndex = (iRow+nbMissingRowsZenithAreaInSource) * imWidthInE57 + iCol;
							// An index failure is logged with both lengths instead of aborting the
							// shift.
							try
							{
								if (originalRGBs.length >= originIndex && originalRGBs_corr.length >= originalRGBs_corrIndex)
									originalRGBs_corr[originalRGBs_corrIndex] = originalRGBs[originIndex];
							} catch (Exception e)
							{
								Rvlog.logger.error("originalRGBs.length: " + originalRGBs.length	+ " / originIndex: " + originIndex);
								Rvlog.logger.error("originalRGBs_corr.length: " + originalRGBs_corr.length	+ " / originalRGBs_corrIndex: " + originalRGBs_corrIndex);
							}
					}

					// Only pixels still 0, such as the empty padding rows, take the zenith zone
					// color, so existing scan colors are kept.
					if (ZenithZone != null)
					{

						int[] ZenithZoneRGBs = (int[]) RvUtilImage.getBuffer(ZenithZone);

						for (int iRow = 0; iRow < ZenithZone.getHeight(); iRow++)
							for (int iCol = 0; iCol < +ZenithZone.getWidth(); iCol++)
							{
								int ind = iRow * ZenithZone.getWidth() + iCol;
								if (originalRGBs_corr[ind] == 0)
									originalRGBs_corr[ind] = ZenithZoneRGBs[ind];
							}
					}

					originalRGBs = originalRGBs_corr;
					rawDataManager.bufferRgbOriginal = originalRGBs;
				}
				// Later steps, including PTXConverter, read the padded height from the manager.
				rawDataManager.heightOriginal = imHeightInE57_corr;

				imHeightInE57 = imHeightInE57_corr;
			}

			// Skipped when an external image was merged, since its pixels already cover the gaps.
			if (m_bFillPixelsFromNeighbors && !bUseExternalImageColorRAW)
			{
				Rvlog.logger.info("Fill pixels from neighboors");
				m_currentFileObject.setComment("Remplissage pixels voisins...");
				boolean[] imgFlags = new boolean[imWidthInE57 * imHeightInE57];

				// A pixel counts as known when its RGB value is non-zero, else its grey value is
				// non-zero; with neither buffer every pixel counts as known.
				for (int k = 0; k < imWidthInE57 * imHeightInE57; k++)
					imgFlags[k] = originalRGBs != null ? originalRGBs[k] != 0 : (originalBytes != null ? originalBytes[k] != 0 : true);

				int blankPixelsSearchRange = 2;
				double ratioNoInfoNeighborsMaxAllowed = 1;
				if (doIntensity || m_useRGBforIntensity)
					RvUtilImage.fillBlankPixelsFromNeighbors(originalBytes, imgFlags, imWidthInE57,
							imHeightInE57, blankPixelsSearchRange, ratioNoInfoNeighborsMaxAllowed);

				if (doColor)
					RvUtilImage.fillBlankPixelsFromNeighbors(originalRGBs, imgFlags, imWidthInE57,
							imHeightInE57, blankPixelsSearchRange, ratioNoInfoNeighborsMaxAllowed);
			}

			if (doIntensity || m_useRGBforIntensity)
			{
				m_currentFileObject.setComment("Préparation image NB...");
				Rvlog.logger.debug("Fill destination bytes");

				// The flipped row index is used both to read the mapping and to write the result,
				// so each destination cell is filled from the source pixel mapped to it. The
				// column was stored mirrored by readRawData, and mirroring it again restores it:
				// source column 0 is stored as 9999 in a 10000-wide grid and 10000 - 1 - 9999
				// gives 0 back.
				for (int iCol = 0; iCol < destWidth; iCol++)
					for (int iRow = 0; iRow < destHeight; iRow++)

					{
						int index = (destHeight - 1 - iRow) * destWidth + iCol;
						int origRow = originalRowIds[index];
						// Row ids were stored as buffer rows (height - 1 - file row), so origRow *
						// width + origCol addresses the same cell readRawData wrote.
						int origCol = imWidthInE57 - 1 - originalColIds[index];

						if (origRow != -1 && origCol != -1)
							try
							{
								// An index failure is logged and recorded in the return message,
								// and the loop goes on with the next pixel.
								destinationBytes[index] = originalBytes[origRow * imWidthInE57
										+ origCol];
							} catch (Exception e)
							{
								m_messageMgr.logMessage(MessType.ERROR.getKey(), "error in writeImages");
								Rvlog.logger.error(Rvlog.toString(e));
								returnMsg = "Erreur lors de la création des images";
							}
					}
			}

			if (doColor)
			{
				m_currentFileObject.setComment("Préparation image couleur...");

				// Same mapping as the grey pass, applied to the RGB buffers.
				for (int iCol = 0; iCol < destWidth; iCol++)
					for (int iRow = 0; iRow < destHeight; iRow++)
					{
						int index = (destHeight - 1 - iRow) * destWidth + iCol;
						try
						{

							int origRow = originalRowIds[index];
							int origCol = imWidthInE57 - 1 - originalColIds[index];

							if (origRow != -1 && origCol != -1)
							{
								int originIndex = origRow * imWidthInE57 + origCol;
								// A too-large index is logged and the pixel skipped; other
								// failures are caught below and only change the return message.
								if (originIndex > originalRGBs.length)
									Rvlog.logger.error("originalRGBs Size: " + originalRGBs.length + " / index : " + originIndex);
								else
									destinationRGBs[index] = originalRGBs[originIndex];
							}
						} catch (Exception e)
						{
							m_messageMgr.logMessage(MessType.ERROR.getKey(), "Problem in pixel color filling");
							Rvlog.logger.error("destHeight: " + destHeight);
							Rvlog.logger.error("destWidth: " + destWidth);
							returnMsg = "Erreur lors de la coloration";
						}
					}
			}
			progressReporter.accept(0.5);

			if (m_bFillBlankPixels)
			{
				m_currentFileObject.setComment("Remplissage pixels sans 3D...");

				// Tolerance, neighbor range and slope limit are handed unchanged to
				// PTXConverter.fillBlankPixels along with the redundancy areas.
				int maskTolerance = 2;
				int neighborRange = 3;
				double maxToleranceInclinaison = 0.1;
				// Maps the fill phase onto 0.4 to 0.7: a local value of 1 gives 0.4 + 0.3 = 0.7.
				Consumer<Double> progressReporterForReadFillblanPixels = localProgress -> {
					progressReporter.accept(stepProgress_readRawData + localProgress * stepProgress_fillblankPixel); };

				PTXConverter.fillBlankPixels(progressReporterForReadFillblanPixels, null, m_currentFileObject, rawDataManager,
						maskTolerance, neighborRange, maxToleranceInclinaison, redondancyAreas);

			}

			progressReporter.accept(0.7);


			m_currentFileObject.setComment("Ecriture des images...");


			String imagePrefix = baseName;

			boolean bCreateImageSlices = false;
			int imageMargin = 0;

			// The division is done on ints before rounding, then bumped to an even count; with a
			// margin of 0, 10000 / 512 gives 19, raised to 20.
			int subdivLong_computed = Math.round(destWidth / (512 - PTXConverter.m_imageMargin));
			if (subdivLong_computed % 2 != 0)
				subdivLong_computed++;

			// Writes the panorama images into the image directory, reporting progress between 0.7
			// and 0.8.
			PTXConverter.createImagesOnDisk(progressReporter, 0.7, 0.8, null, lastStepProgress, rawDataManager,
					subdivLong_computed, m_limitLattitude, saveDirectory_debug,
					imagePrefix, bCreateImageSlices, imageMargin, m_bcreateRAWimage,
					m_forcetoGrayscale, m_colorWhenNoGreyInfo, m_badjusthistogram, m_currentFileObject);



			// The depth image was filled during readRawData; no later step in this method changes
			// it before it is saved.
			BufferedImage imgDepthBuffer = rawDataManager.depthBuffer;

			// Wraps the depth image so the small depth buffers can be derived after the full one
			// is saved.
			RvDepthBufferPano db = new RvDepthBufferPano.Writable(imgDepthBuffer, m_depthFormat);

			if (doDepth)
			{
				if (imgDepthBuffer != null)
				{

					Rvlog.logger.info("Writing DEPTH images...");
					m_currentFileObject.setComment("Ecriture des depths");

					Path path = imPath.resolve(baseName + " DEPTH.png");

					// The small depth buffers are only built once the full image was saved.
					boolean success = RvUtilImage.saveImage(imgDepthBuffer, path.toFile(), ImageFileExt.PNG);
					if (!success)
					{
						m_messageMgr.logMessage(MessType.ERROR.getKey(), "Error on saving DEPTH images");
						returnMsg = "Erreur lors de la création des Depths";
					} else
					{
						RvUtilDepthBufferPano.createSmallPanoramicDepthBuffers(db, path);
					}

				} else
				{
					m_messageMgr.logMessage(MessType.ERROR.getKey(), "DEPTH image is null or empty !");
				}

			}

			progressReporter.accept(0.9);
			// A non-empty message here means an earlier step recorded an error; it is logged now
			// and returned instead of the success text.
			if (!returnMsg.isEmpty())
				m_messageMgr.logMessage(MessType.ERROR.getKey(), returnMsg);
			else
				returnMsg = "Conversion terminée";

		} catch (Exception e)
		{
			// Exceptions from any step end up here and are logged at debug level only.
			Rvlog.logger.debug(Rvlog.toString(e));
			return "Erreur lors de la conversion";
		}
		return returnMsg;
	}


	/**
	 * Compares the row order stored in the file with the row order computed from the point directions.
	 */
	private boolean checkIfPointsFromNadirToZenith()
	{
		// Finds two non-zero points at least 20 file rows apart. For each it computes the row
		// implied by its direction, and reports inversion when the file and computed row
		// differences have opposite signs. If no such pair is found or reading fails, it returns
		// false.
		boolean isInverted = false;

		int originalRowPivot1 = -1;
		int originalRowPivot2 = -1;

		int calculatedRowPivot1 = -1;
		int calculatedRowPivot2 = -1;

		int nbRowsMinBetweenPivot1AndPivot2 = 20;

		// Points are read in packs of 1000; the loop stops as soon as the second pivot is found.
		int stride = 1000;

		Point2i nbColRow = new Point2i();
		getNbColumnsAndRows(get_pointProto(), nbColRow);
		int nbCol = nbColRow.x;
		int nbRow = nbColRow.y;
		int imWidthInE57 = nbCol;

		Vector3d dirXY = null;
		int[] areaIndex = null;
		int iRowCalculee = 0;

		m_currentFileObject.setComment("Lecture des points");

		boolean bdone = false;
		try
		{
			int[] coordInfoIndices = new int[3];
			boolean hasCartesian = get_pointProto().getCoordInfoIndices(coordInfoIndices);
			Point3d coords = new Point3d();
			for (Iterator<InstancePack> it = get_pointProto().iterator(stride); it.hasNext();)
			{
				InstancePack pack = it.next();

				for (int i = 0; i < pack.fullness; i++)
				{
					pack.getCoordinates(i, coordInfoIndices, hasCartesian, coords);

					double x = coords.x;
					double y = coords.y;
					double z = coords.z;

					// Reads the raw file row with no inversion or 45-degree correction, so the
					// comparison sees the stored order.
					Point2i colrow = getColRow(i, pack, get_pointProto(), m_ConsiderBadE57File, false, false);
					int originalRow = colrow.y;

					if (x != 0.0 || y != 0.0 || z != 0.0)
					{
						if (originalRowPivot1 == -1)
						{
							// Uses the same axis order (-x, z, y) as readRawData, so the computed
							// row matches the projection used for the images.
							dirXY = new Vector3d(-x, z, y);
							areaIndex = RvLocator.getAreaIndex(dirXY, imWidthInE57, imWidthInE57 / 2);
							iRowCalculee = areaIndex[1];

							originalRowPivot1 = originalRow;
							calculatedRowPivot1 = iRowCalculee;
						} else if (originalRowPivot2 == -1)
						{
							int rowDifference = originalRowPivot1 - originalRow;
							if (Math.abs(rowDifference) >= nbRowsMinBetweenPivot1AndPivot2)
							{
								dirXY = new Vector3d(-x, z, y);
								areaIndex = RvLocator.getAreaIndex(dirXY, imWidthInE57, imWidthInE57 / 2);
								iRowCalculee = areaIndex[1];
								calculatedRowPivot2 = iRowCalculee;
								// Example: file rows 100 then 130 give a difference of -30, while
								// computed rows 2000 then 1970 give +30. The signs differ, so rows
								// are inverted.
								if (Math.signum(rowDifference) == Math.signum(calculatedRowPivot1 - calculatedRowPivot2))
									isInverted = false;
								else
									isInverted = true;
								bdone = true;
							}
						}
					}

					if (bdone)
						break;
				}

				if (bdone)
					return isInverted;
			}
		} catch (Exception e)
		{
			// On failure the default of not inverted is returned.
			Rvlog.logger.warn("Error in checkIfPointsFromNadirToZenith : " + Rvlog.toString(e));
		}

		return isInverted;
	}

	/**
	 * Treats the larger dimension as columns for a landscape 2:1 panorama and returns true when
	 * the stored counts had to be swapped; 5000 columns by 10000 rows becomes 10000 by 5000 and
	 * returns true.
	 */
	private static boolean getNbColumnsAndRows(PointsPrototype pointProto,
			Point2i nbColRow)
	{
		int nbCol = pointProto.getNbCol();
		int nbRow = pointProto.getNbRow();

		boolean cols_rows_inverted = nbCol < nbRow;
		if (cols_rows_inverted)
		{
			nbCol = pointProto.getNbRow();
			nbRow = pointProto.getNbCol();
		}

		nbColRow.x = nbCol;
		nbColRow.y = nbRow;
		return cols_rows_inverted;
	}

	/**
	 * Returns (column, row) for point i of the pack, using the swapped grid counts, and applies
	 * the bad-file, inversion and 45-degree corrections in that order.
	 */
	private static Point2i getColRow(int i, InstancePack pack,
			PointsPrototype pointProto, boolean bBadE57FileAPriori,
			boolean bInvertedRowsAPriori, boolean bRowsAt45degreesAPriori)
	{
		Point2i nbColRow = new Point2i();
		boolean cols_rows_inverted = getNbColumnsAndRows(pointProto, nbColRow);
		int nbCol = nbColRow.x;
		int nbRow = nbColRow.y;

		int originalRow;
		int originalCol;

		if (bBadE57FileAPriori)
		{
			// Rebuilds a linear index with the row count as stride and splits it again by the
			// column count. Example: 10000 by 5000, stored row 2 and column 100 give index 10100,
			// hence column 100 and row 4999 - 1 = 4998 without inversion.
			originalRow = pack.getValueAt(i, pointProto.indexRow).intValue();
			originalCol = pack.getValueAt(i, pointProto.indexColumn).intValue();

			int ptIdx = originalRow * nbRow + originalCol;
			originalCol = ptIdx % nbCol;

			if(bInvertedRowsAPriori)
				originalRow = ptIdx / nbCol;
			else
				originalRow = nbRow - 1 - ptIdx / nbCol;
		} else
		{
			// When the grid was swapped, the file's row field holds the column and vice versa.
			if (cols_rows_inverted)
			{
				originalCol = pack.getValueAt(i, pointProto.indexRow).intValue();
				originalRow = pack.getValueAt(i, pointProto.indexColumn).intValue();
			} else
			{
				originalRow = pack.getValueAt(i, pointProto.indexRow).intValue();
				originalCol = pack.getValueAt(i, pointProto.indexColumn).intValue();
			}
		}

		// This flip applies in both branches, so in the bad-file branch with inversion the row
		// ends as nbRow - 1 - index / nbCol.
		if (bInvertedRowsAPriori)
			originalRow = nbRow-1-originalRow;

		// Removes a diagonal shear by subtracting the column, then wraps into range: row 10,
		// column 30 and 5000 rows give -20, then 4980.
		if (bRowsAt45degreesAPriori)
		{
			originalRow -= originalCol;
			if (originalRow < 0)
				while (originalRow < 0)
				{
					originalRow += nbRow;
				}
		}

		return new Point2i(originalCol, originalRow);
	}

	/**
	 * Builds the destination grid with a width of nbCol minus the excluded overlap and half that
	 * height, and fills the source grey/RGB buffers, the row and column mapping and the depth
	 * image. Any exception is logged as an error and rethrown as an unchecked exception.
	 */
	public RawDataManager readRawData(boolean doColor, boolean doIntensity, boolean useColorForIntensity, boolean doDepth,
			boolean bExcludeOverlappingArea, int excludePixelsOverlappingArea,
			Consumer<Double> progressReporter)
	{
		// The manager collects every buffer and size that writeImages and PTXConverter read later.
		RawDataManager rawDataManager = new RawDataManager();
		try
		{
			long timeBefore = System.currentTimeMillis();

			int overlappingAreaWidth = 0;


			Point2i nbColRow = new Point2i();
			if (m_bMustOffsetRows)
			{
				Rvlog.logger.warn("Rows will be read using an offset");
			}

			boolean cols_rows_inverted = getNbColumnsAndRows(get_pointProto(), nbColRow);
			if (cols_rows_inverted)
			{
				Rvlog.logger.warn("file has columns and rows inverted.");
			}

			int nbCol = nbColRow.x;
			int nbRow = nbColRow.y;

			if (bExcludeOverlappingArea)
			{
				// Example: excluding 10 pixels removes 21 columns, so 10000 columns give a 9979 by
				// 4989 destination.
				overlappingAreaWidth = (excludePixelsOverlappingArea * 2) + 1;

				Rvlog.logger.warn(
						"Reduced width of final locator by " + overlappingAreaWidth + " pixels (2 x " + excludePixelsOverlappingArea + " +1 ");
				Rvlog.logger.warn(
						"input E57 width : " + nbCol + " is then reduced to " + (nbCol - overlappingAreaWidth) + "pixels");
			}

			int destWidth = nbCol - overlappingAreaWidth;
			int destHeight = destWidth / 2;

			int intensityMin = Integer.MAX_VALUE;
			int intensityMax = Integer.MIN_VALUE;

			rawDataManager.widthDestination = destWidth;
			rawDataManager.heightDestination = destHeight;

			int destSize = destWidth * destHeight;

			// Marks destination cells hit by at least one point.
			boolean[] pointCloudMask = new boolean[destSize];
			rawDataManager.pointCloudMask = pointCloudMask;

			int[] originalRowIds = new int[destSize];
			rawDataManager.originalRowIds = originalRowIds;
			int[] originalColIds = new int[destSize];
			rawDataManager.originalColIds = originalColIds;
			int destUtilHeight = -1;

			int[] nbPointsPerColumn = null;
			int[] nbRedondanciesPerColumn = null;
			byte[] destinationBytes = null;
			byte[] originalBytes = null;
			int[] destinationRGBs = null;
			int[] originalRGBs = null;
			boolean[] imgFlags = null;

			// -1 in both id arrays means no source pixel maps to that cell; writeImages relies on
			// this marker.
			for (int i = 0; i < destWidth * destHeight; i++)
				originalColIds[i] = -1;
			for (int i = 0; i < destWidth * destHeight; i++)
				originalRowIds[i] = -1;

			int imWidthInE57 = nbCol;
			int imHeightInE57 = nbRow;
			rawDataManager.widthOriginal = imWidthInE57;
			rawDataManager.heightOriginal = imHeightInE57;

			nbPointsPerColumn = new int[imWidthInE57];
			rawDataManager.nbPointsPerColumn = nbPointsPerColumn;
			nbRedondanciesPerColumn = new int[imWidthInE57];
			rawDataManager.nbRedondanciesPerColumn = nbRedondanciesPerColumn;

			// Grey buffers are built when intensity is read or derived from color; imgFlags is
			// allocated only in this case and is written for every read point.
			if (doIntensity || useColorForIntensity)
			{
				destinationBytes = new byte[destWidth * destHeight];
				originalBytes = new byte[imWidthInE57 * imHeightInE57];
				rawDataManager.bufferGreyOriginal = originalBytes;
				rawDataManager.bufferGreyDestination = destinationBytes;
				imgFlags = new boolean[imWidthInE57 * imHeightInE57];
			}

			if (doColor)
			{
				originalRGBs = new int[imWidthInE57 * imHeightInE57];
				destinationRGBs = new int[destWidth * destHeight];
				rawDataManager.bufferRgbOriginal = originalRGBs;
				rawDataManager.bufferRgbDestination = destinationRGBs;
			}

			// Example: 5000 rows give 500. A repeated hit on a cell counts as redundancy only when
			// the earlier stored buffer row is past this threshold, so collisions in the top tenth
			// of rows, near the zenith, are not counted.
			int zenithRowThreshold = (int) (imHeightInE57 / 10.0f);

			// Intensities are scaled to 0..255 over the prototype's declared range.
			float intensityRange = (get_pointProto().intensityMaximum
					- get_pointProto().intensityMinimum);

			BufferedImage imgDepthBuffer = new BufferedImage(destWidth, destHeight,
					BufferedImage.TYPE_INT_ARGB);

			RvDepthBufferPano db = new RvDepthBufferPano.Writable(imgDepthBuffer, m_depthFormat);

			rawDataManager.depthBuffer = imgDepthBuffer;

			// This pass reads points before the main loop, so the file is traversed twice.
			m_bInverted_RowsDetected = checkIfPointsFromNadirToZenith();

			if (m_bInverted_RowsDetected)
				Rvlog.logger.warn("Points are organized from Nadir to Zenith");

			long nbPoints = get_pointProto().recordCount();
			RvMutable.Long nbPointsUsed = new RvMutable.Long();

			int stride = 1000;
			boolean verbose = false;
			boolean useAlphaChannel = true;

			m_currentFileObject.setComment("Lecture des points");

			int iteratorCtr = 0;

			int rbefore = 0, gbefore = 0, bbefore = 0;
			int rnoir = 0, gnoir = 0, bnoir = 0;
			int maxRowId = 0;
			{
				int[] coordInfoIndices = new int[3];
				boolean hasCartesian = get_pointProto().getCoordInfoIndices(coordInfoIndices);
				Point3d coords = new Point3d();
				for (Iterator<InstancePack> it = get_pointProto().iterator(stride); it.hasNext();)
				{
					iteratorCtr++;
					InstancePack pack = it.next();
					if (pack == null)
					{
						m_messageMgr.logMessage(MessType.ERROR.getKey(), "Iterator #" + iteratorCtr + " reached a null pack while Reading raw data ");
						break;
					}

					nbPointsUsed.set(nbPointsUsed.get() + pack.fullness);
					// Divided by twice the point count, so this phase never reports past 0.5.
					progressReporter.accept(((double) nbPointsUsed.get()) / (2.0 * nbPoints));

					int r = 0, g = 0, b = 0;
					for (int i = 0; i < pack.fullness; i++)
					{

						pack.getCoordinates(i, coordInfoIndices, hasCartesian, coords);
						double x = coords.x;
						double y = coords.y;
						double z = coords.z;

						Point2i colrow = getColRow(i, pack, get_pointProto(),
								m_ConsiderBadE57File,
								m_bInverted_RowsDetected, m_bMustOffsetRows);
						int originalCol = colrow.x;
						int originalRow = colrow.y;

						// Source buffers are stored bottom-up: file row 0 goes into the last
						// buffer row.
						int index = (imHeightInE57 - 1 - originalRow) * imWidthInE57
								+ originalCol;

						double distanceMetres = sqrt(x * x + y * y + z * z);
						Point2d deptBufferCoordsDouble = new Point2d(0,0);
						if (distanceMetres != 0)
						{
							// Projects the unit direction with axes (-x, z, y) onto the
							// destination grid; points at distance 0 keep (0,0) and are not
							// mapped.
							deptBufferCoordsDouble = RvUtilPano.getPixelCoordinatesDouble(-x / distanceMetres,
									z / distanceMetres, y / distanceMetres, destWidth, destHeight);
							int destRow = (int) deptBufferCoordsDouble.y;
							int destCol = (int) deptBufferCoordsDouble.x;
							// the nadir falls on the lower edge of the image, in its last row
							if (destRow >= destHeight)
								destRow = destHeight - 1;

							// Columns that fall outside the grid wrap around the 360-degree seam.
							if (destCol<0)
								destCol+=destWidth;
							if (destCol>=destWidth)
								destCol-=destWidth;

							if (destRow > maxRowId)
								maxRowId = destRow;

							int destIndex = destRow * destWidth + destCol;
							// A later point landing on an occupied cell overwrites its mapping, so
							// the last point wins, and the collision is counted against its source
							// column.
							if (originalRowIds[destIndex] != -1 && originalColIds[destIndex] != -1
									&& originalRowIds[destIndex] > zenithRowThreshold)
							{
								nbRedondanciesPerColumn[originalCol]++;
							}
							originalRowIds[destIndex] = imHeightInE57 - 1 - originalRow;
							originalColIds[destIndex] = imWidthInE57 - 1 - originalCol;
							nbPointsPerColumn[originalCol]++;
							// The deepest destination row reached becomes realUtilHeight; this and
							// maxRowId track the same maximum.
							if (destUtilHeight < destRow)
								destUtilHeight = destRow;

							pointCloudMask[destIndex] = true;
						}


						boolean isRealPoint = true;
						if (x == 0 && y == 0 && z == 0)
						{

							isRealPoint = false;
						}


						if (doIntensity)
						{
							double intensity = pack.getValueAt(i, get_pointProto().indexIntensity).doubleValue();
							// Example: range 0..2047 and intensity 1024 give 255 * 1024 / 2047,
							// about 127, stored as a byte.
							int gray = (int) (255 * (float) (intensity - get_pointProto().intensityMinimum)
									/ intensityRange);

							try
							{
								imgFlags[index] = true;
							} catch (Exception e)
							{
								Rvlog.logger.error("error in readRawData");
								Rvlog.logger.error(Rvlog.toString(e));
							}
							originalBytes[index] = (byte) gray;

							if (gray < intensityMin)
								intensityMin = gray;

							if (gray > intensityMax)
								intensityMax = gray;
						}

						if (doColor)
						{

							r = pack.getValueAt(i, get_pointProto().indexColorRed).intValue();
							g = pack.getValueAt(i, get_pointProto().indexColorGreen).intValue();
							b = pack.getValueAt(i, get_pointProto().indexColorBlue).intValue();

							// Packs the low 8 bits of each channel as 0xRRGGBB with no alpha.
							int rgb = (r & 0x0ff) << 16 | (g & 0x0ff) << 8 | (b & 0x0ff) << 0;
							originalRGBs[index] = rgb;

							if (useColorForIntensity)
							{
								// Derived grey overwrites the source grey buffer for this pixel,
								// since both share the same index.
								int gray = RvUtilImage.rgbToGrey(r, g, b);
								byte graybyte = (byte) gray;
								imgFlags[index] = true;
								originalBytes[index] = graybyte;

								if (gray < intensityMin)
									intensityMin = gray;
								if (gray > intensityMax)
									intensityMax = gray;

							}
						}

						if (doDepth)
						{
							// Only points with a positive distance are written, at their
							// fractional pixel position with standard quality.
							if (distanceMetres > 0)
							{
								db.writeMotorLocalCoordinatesFast(
										distanceMetres,
										deptBufferCoordsDouble.x,
										deptBufferCoordsDouble.y,
										DepthBufferPointQuality.STANDARD);

							}
						}

					}
				}

				int noPointQuality = DepthBufferPointQuality.NOPOINT.getVal(m_depthFormat);
				int undefPointQuality = DepthBufferPointQuality.UNDEFINED.getVal(m_depthFormat);

				DataBufferInt dataBuffer = ((DataBufferInt) db.getData().getRaster().getDataBuffer());

				// Undefined depth pixels above the lowest reached row are marked as having no point
				for (int row = 0; row < destHeight; row++)
				{
					for (int col = 0; col < destWidth; col++)
					{
						int index = row * destWidth + col;
						int value = dataBuffer.getElem(index);
						int quality = RvUtilImage.getChannel(value, RvUtilImage.CHANNEL.ALPHA);
						// Only rows strictly above maxRowId are changed, so undefined cells at and
						// below the lowest reached row keep their value.
						if (quality == undefPointQuality && row < maxRowId)
						{
							dataBuffer.setElem(index, RvUtilImage.setChannel(value, RvUtilImage.CHANNEL.ALPHA, noPointQuality));
						}
					}
				}
			}

			// Stays -1 when no point had a non-zero distance.
			rawDataManager.realUtilHeight = destUtilHeight;
			rawDataManager.ratioUtilHeight = destUtilHeight / (double) destHeight;
		} catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			// Failures are rethrown unchecked, so writeImages ends in its generic error branch.
			throw new RuntimeException(e);
		}

		return rawDataManager;
	}

	public RvLocator createLocator(String stationName, int nbSubdivLong)
	{
		RvConfigurationManager displayMgr = null;
		
		// The pose comes from the prototype: translation as position and rotation columns as the
		// local axes.
		Point3d scannerPosition = new Point3d(get_pointProto().getTranslation().x,
				get_pointProto().getTranslation().y,
				get_pointProto().getTranslation().z);
		Vector3d scannerAxisX = new Vector3d(get_pointProto().getRotation().m00,
				get_pointProto().getRotation().m10,
				get_pointProto().getRotation().m20);

		Vector3d scannerAxisY = new Vector3d(get_pointProto().getRotation().m01,
				get_pointProto().getRotation().m11,
				get_pointProto().getRotation().m21);

		Vector3d scannerAxisZ = new Vector3d(get_pointProto().getRotation().m02,
				get_pointProto().getRotation().m12,
				get_pointProto().getRotation().m22);

		Point2i nbColRow = new Point2i();
		// Uses the same swap rule as readRawData so the locator and the images agree on
		// orientation.
		getNbColumnsAndRows(get_pointProto(), nbColRow);
		Dimension originSize = new Dimension(nbColRow.x,
				nbColRow.y);

		int imWidth = originSize.width;


		// The column count is rounded down to an even number with half that as the height, so
		// 10001 columns give 10000 x 5000. The column and row counts come from
		// getNbColumnsAndRows, so they are swapped the same way as in readRawData.
		int width = 2 * (int) Math.floor(imWidth / 2.f);
		int height = width / 2;

		// Example: 10000 by 4000 source gives height 5000 and PI * (0.5 - 0.8) = -0.3 PI;
		// writeImages later replaces this value with one from the rows actually hit.
		m_limitLattitude = PI * (0.5 - originSize.getHeight() / height);

		Dimension finalSize = new Dimension(0, 0);
		finalSize.setSize(width, height);
		// Requires output, which convert sets before calling this method.
		Path locFile = output.resolve(stationName + ".loc").toAbsolutePath();

		// Records the source as file name, scan name and scan GUID separated by '|'.
		String originScanName = m_currentFileObject.getFileName() + "|" + get_pointProto().getScanName() + "|"
				+ get_pointProto().getScanGuid();
		if (bUseExternalImageColorRAW)
			originScanName += " + image_color";
		
		Mat4d mat = RvMatrixTransformation.vectorsToMatrix4(scannerAxisX, scannerAxisY, scannerAxisZ, scannerPosition);

		// Writes the locator file at locFile; the returned locator is then opened from that same
		// path.
		RvLocatorHelper.createStationLocatorFile(
				m_currentFileObject.getId(),
				StationType.SCAN,
				locFile,
				stationName,
				mat,
				originSize,
				finalSize,
				nbSubdivLong,
				m_imageMargin, 
				m_limitLattitude,
				5, 
				true, 
				m_pointCloudFormat, 
				"FROM RAM", 
				m_BWINTENSITY_MIN,
				m_BWINTENSITY_MED, 
				m_BWINTENSITY_MAX, 
				m_comments, 
				m_hyperlink,
				m_creatorId, 
				m_ScanProducer, 
				m_dateCreation,
				displayMgr, 
				m_currentFileObject.getType(), 
				originScanName, 
				m_depthFormat, 
				m_metadata);

		
		return new RvLocator(locFile, null, true);
	}
	
	
	/**
	 * Prints END and does nothing else.
	 */
	public static void main(String[] args)
	{
		System.out.println("END");
	}

	/**
	 * Opens the file with E57Reader and delegates to the reader-based overload.
	 */
	public static IRvSpatialIndexingProvider initReader(java.nio.file.Path path, Function<String,Integer> layerNameToIDFunction, int pointsToReadAtOnce)
	{
		return initReader(E57Reader.initReader(path, false), layerNameToIDFunction, pointsToReadAtOnce);
	}
	
	public static IRvSpatialIndexingProvider initReader(E57Reader reader, Function<String,Integer> layerNameToIDFunction, int pointsToReadAtOnce)
	{
		File inputFile = reader.getInputFile();
		
		String baseName = inputFile.getName();
		
		// With no data matrix the origin stays at (0,0,0); otherwise the transformed origin is
		// checked against the float range, because coordinates are cast to float below.
		Mat4d matToData = reader.getMatToData();
		Point3d origin = new Point3d();
		if (matToData != null)
			matToData.transform(origin);
		
		if (!isFloatCompliant(origin.x) ||!isFloatCompliant(origin.y) || !isFloatCompliant(origin.z))
			Rvlog.logger.error("Warning = points are going to be 'float-casted', and yet some of their coordinates seem to overpass the float range => may probably create a loss in precision");
		
		// The provider reads straight from the open reader: loading completes at once and isLoaded
		// and canLoad always report true.
		return new IRvSpatialIndexingProvider()
		{
			String m_currentLayerName;
			
			@Override
			public long size() 
			{
				return reader.getTotalNumberOfPoints();
			}
			
			@Override
			public CompletableFuture<Boolean> loadData() 
			{
				return CompletableFuture.completedFuture(true);
			}
			
			@Override
			public Iterator<IRvSpatialIndexingRecord> iterator(int stride) 
			{
				// One mutable record is shared by all next calls of this iterator, so callers must
				// copy its values before advancing.
				IRvMutableSpatialIndexingRecord theRecord = new IRvMutableSpatialIndexingRecord.Default();
				Iterator<PointsPrototype> protoIt = reader.getAllPointsProto().iterator();
				return new Iterator<IRvSpatialIndexingRecord>() 
				{
					Iterator<PointInfo> m_current;
					private Integer m_currentLayerId;

					@Override
					public IRvSpatialIndexingRecord next() 
					{
						// hasNext also opens the next scan, so it has to run before reading
						// m_current.
						if ( !hasNext() )
							throw new NoSuchElementException();
						
						PointInfo info = m_current.next();
						
						Color color = info.getColor();
						
						// Keeps the 24 color bits; a missing color gives black.
						int rgb = color == null? 0: color.getRGB() & 0x00FFFFFF;
						
						// intensity goes into the top byte, color into the lower three
						Double intensity = info.getIntensity();
						// Intensity goes into the top byte, so a value of 1.0 yields 255 << 24,
						// and a missing intensity gives 0.
						int intensityByte = intensity == null? 0: (int)(255.0*info.getIntensity());
				        int intensityInt = intensityByte << 24;

				        int finalColor = intensityInt | rgb; 
				        
				        // Each global coordinate is moved into the data frame before the cast to
				        // float.
				        float xInData = (float)RvMatrixTransformation.getTransformedX(info.getGlobalX(), info.getGlobalY(), info.getGlobalZ(), 1.0, matToData );
				        float yInData = (float)RvMatrixTransformation.getTransformedY(info.getGlobalX(), info.getGlobalY(), info.getGlobalZ(), 1.0, matToData );
				        float zInData = (float)RvMatrixTransformation.getTransformedZ(info.getGlobalX(), info.getGlobalY(), info.getGlobalZ(), 1.0, matToData );
						
						theRecord.set(xInData, yInData, zInData, finalColor, m_currentLayerId);
						
						return theRecord;
					}
					
					@Override
					public boolean hasNext() 
					{
						// Advances through the scans, skipping any with no points, until one has a
						// next point or all are exhausted.
						if (m_current != null && m_current.hasNext())
							return true;
						
						do 
						{
							if ( !protoIt.hasNext() )
								return false;
							
							PointsPrototype prototype = protoIt.next();
							m_currentLayerName = prototype.getScanName();
							// The layer key is the file base name and scan name joined by '/', so
							// scan "Scan1" in "site.e57" is looked up as "site/Scan1".
							m_currentLayerId = layerNameToIDFunction.apply(FilenameUtils.getBaseName(inputFile.getName()) + "/" + prototype.getScanName());
							// Per-scan progress is ignored by the empty consumer.
							m_current = prototype.getPointIterator(d -> {}, pointsToReadAtOnce);
						}
						while (!m_current.hasNext());
						
						return true;
					}
				};
			}
			
			@Override
			public boolean isLoaded() 
			{	
				return true;
			}
			
			@Override
			public boolean canLoad() 
			{	
				return true;
			}
			
			// Uses the layer name most recently opened by any iterator of this provider, or null
			// before the first one.
			@Override
			public String name()
			{
				StringBuilder sb = new StringBuilder();
				sb.append("layer ");
				sb.append(m_currentLayerName);
				sb.append(" in ");
				sb.append(baseName);
				
				return sb.toString();
			}
		};
	}


	/**
	 * Converts the File to a path and delegates.
	 */
	public static IRvSpatialIndexingProvider initReader(File file, Function<String,Integer> layerNameToIDFunction, int pointsToReadAtOnce)
	{
		return initReader(file.toPath(), layerNameToIDFunction, pointsToReadAtOnce);
	}
	
}

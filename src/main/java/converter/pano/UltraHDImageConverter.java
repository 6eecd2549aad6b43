/*
 * Turns one large panoramic source image into square JPEG texture blocks, a reduced "dezoom" image
 * and a station locator file, all under a folder named after the station. processPanoramicHDImage
 * drives the steps in order: get the source size, read the pixels (whole, or as two halves for
 * very wide sources), optionally save a small preview, rescale to a whole number of blocks, cut
 * each block with createImageBlock, build the dezoom image, then update an existing RvLocator or
 * create a new locator file. Progress goes to the RvTask and the ImportFileObject through
 * updateProgress, and to an RvProgressMulti built on getPiecewiseUHD. The field
 * m_taskProgressSoFarDouble_Init is the shared progress baseline: readImage and the block loop set
 * it, and the read listener and the absolute updateProgress calls read it.
 */
package converter.pano;

import app.ProgressRange;
import app.site.IRvProgress;
import app.site.RvProgressMulti;
import app.site.RvTransformations;

import converter.ImportFileObject;

import io.LocSourceType;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import org.apache.commons.io.FilenameUtils;

import pov.LocImageType;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvMemoryUtil;
import util.RvNonTranslation;
import util.RvUtilFile;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * The public p_ fields and imageWidthlimitforDezoom are options read by processPanoramicHDImage,
 * so set them before calling it.
 */
public class UltraHDImageConverter {

  // ---------------------------------------------------------------------------------------------//
  // STATIC ATTRIBUTES //
  // ---------------------------------------------------------------------------------------------//
  /** Margin for each image block in pixels */
  private static int s_imageMargin = 0;
  /** defined to make the smallest possible zone at a resolution inferior to the images */
  private static int s_imageDezoomMargin = 0;
  /** Size of an image block in pixels */
  private static int s_blockSizeWithMargin = 1024;
  /** Size of an image dezoom in pixels */
  private static int s_blockSizeDezoom = 128;
  /** nb of division on equator */
  public int p_subdivLong = -1;
  /**
   * When false, no blocks are written, but p_subdivLong is still computed and stored in the
   * locator.
   */
  public boolean p_bgenerateBlocks = true;
  /**
   * When true, a preview p_smallImageWidth wide and half as tall is saved in the IMG folder.
   */
  public boolean p_GeneratesmallImage = false;
  public int p_smallImageWidth = 4096;
  /**
   * Appended to the station name to build the preview's file name.
   */
  private String m_smallImageSuffix = "small";
  /**
   * Set only by the ImportFileObject constructor; when present, updateProgress copies the
   * percentage and the comment into it.
   */
  @Nullable
  private ImportFileObject m_currentfileObject;

  /**
   * Counter that only acknowledgeTaskDone changes.
   */
  private int m_nbThreadsDone = 0;

  // ---------------------------------------------------------------------------------------------//

  protected UltraHDImageConverter() {}

  /**
   * Without a locator, processPanoramicHDImage writes a new locator file through RvLocatorHelper,
   * and m_aquisitionKey stays null.
   */
  public UltraHDImageConverter(int id, @NotNull String sName, @NotNull LocSourceType type,
      @NotNull File fileSource, @NotNull Path outputFolder) {
    m_scanStationId = id;
    m_sStationNameOut = Objects.requireNonNull(sName);
    m_fileSource = Objects.requireNonNull(fileSource);
    m_pathOutput = Objects.requireNonNull(outputFolder);
    m_type = Objects.requireNonNull(type);
  }

  /**
   * The output root is the parent of the locator's root folder, so getOutputFolder resolves the
   * station name beside it. The locator is kept so that processing updates and rewrites it.
   */
  public UltraHDImageConverter(@NotNull final RvLocator loc, @Nullable IRvNotifProgress notif) {
    this(loc.id(), loc.getName(), loc.getSourceType(), loc.getSourceUHD().toFile(),
        loc.getPathRootDir().getParent());
    m_locator = loc;
    p_ScanProducer = RvLocator.getCreatorName(loc);
    p_bgenerateBlocks = true;
    p_GeneratesmallImage = false;
    p_smallImageWidth = 4096;
    // Overrides the field default of 5000, which changes both the threshold and the lower bound
    // used for the dezoom width.
    imageWidthlimitforDezoom = 4096;

    // A null notif keeps NullNotification.NULL in place, so later addError and setText calls need
    // no null check.
    if (notif != null) {
      m_notif = notif;
    }
    // The locator's center becomes the scanner position used to build the transformation matrix.
    setScannerPosition(loc.getCenter());
  }

  /**
   * The acquisition key is set to an empty string, and this object's progress and comment are kept
   * in step by updateProgress.
   */
  public UltraHDImageConverter(@NotNull ImportFileObject currentfileObject,
      @NotNull Path outputFolder) {
    m_currentfileObject = Objects.requireNonNull(currentfileObject);
    m_scanStationId = currentfileObject.getId();
    m_sStationNameOut = currentfileObject.getStationName();
    m_pathOutput = Objects.requireNonNull(outputFolder);
    m_type = currentfileObject.getType();
    m_aquisitionKey = "";
    m_fileSource = m_currentfileObject.getFile();
  }


  private int m_scanStationId;
  @NotNull
  private File m_fileSource;
  @NotNull
  private Path m_pathOutput;

  public String p_hyperlink = "";
  public String p_comments = "";
  public int p_creatorId = 0;
  public String p_ScanProducer = "";
  public Date p_dateCreation = new Date();
  /**
   * The three intensity values are copied unchanged into the locator or the new locator file.
   */
  private int m_bWINTENSITY_MIN = 0;
  private int m_bWINTENSITY_MED = 1;
  private int m_bWINTENSITY_MAX = 255;
  /**
   * Sources whose width is at or above this value are read as two halves through readInTwoParts.
   */
  public int p_MaxPixelWidthForSingleImageProcess = 35000;
  private double p_limitLattitude = -1.25;
  /**
   * Together with the three axes below, this forms the matrix written to the locator.
   */
  private Points.Point3d m_scannerPosition = new Points.Point3d(0.0, 0.0, 0.0);

  public Points.Point3d getScannerPosition() {
    return m_scannerPosition;
  }

  public void setScannerPosition(Points.Point3d scannerPosition) {
    this.m_scannerPosition = scannerPosition;
  }

  private Vectors.Vector3d m_scannerAxisX = new Vectors.Vector3d(1.0, 0.0, 0.0);
  private Vectors.Vector3d m_scannerAxisY = new Vectors.Vector3d(0.0, 1.0, 0.0);
  private Vectors.Vector3d m_scannerAxisZ = new Vectors.Vector3d(0.0, 0.0, 1.0);
  /**
   * Used both as the source-width threshold and as the smallest width allowed for the dezoom
   * image.
   */
  public int imageWidthlimitforDezoom = 5000;

  private double getLimitLattitude() {
    return p_limitLattitude;
  }

  @NotNull
  private IRvNotifProgress m_notif = NullNotification.NULL;


  // ---------------------------------------------------------------------------------------------//

  public String getFileName() {
    // Base name without folder or extension, for example "scan01.tif" gives "scan01".
    return FilenameUtils.getBaseName(m_fileSource.getName());
  }

  @NotNull
  private String m_sStationNameOut;
  RvLocator m_locator;

  public LocSourceType m_type;

  private String m_aquisitionKey;


  /**
   * The station name is used as the output folder name, the block image name and the locator file
   * name.
   */
  public String getFileNameDest() {
    return m_sStationNameOut;
  }

  /**
   * processPanoramicHDImage treats a null result as a missing source and stops.
   */
  @Nullable
  protected Dimension getSourceDims() {
    return RvUtilImage.getImageSize(m_fileSource);
  }

  /**
   * Reads the left and right halves as separate source regions, then draws both into a new
   * full-size image. The incoming wholeImgBuff value is ignored and replaced. On any failure it
   * adds an error and returns null. Each half read restarts progress from the task's current value
   * with the same loading range.
   */
  @Deprecated
  public BufferedImage readInTwoParts(RvTask task,
      float progressRangeDedicatedTo_ImageLoading, Dimension dimsOrig, BufferedImage wholeImgBuff) {
    try {

      final int w = dimsOrig.width;
      final int h = dimsOrig.height;

      // The cut is truncated, so a width of 35001 gives a left half of 17500 pixels and a right
      // half of 17501 pixels.
      final int halfW = (int) (0.50 * w);

      BufferedImage wholeImgBuffLeftHandHalf = null;
      Rectangle leftArea = new Rectangle(0, 0, halfW, h);
      Rvlog.logger.info("Reading image at left\t");
      wholeImgBuffLeftHandHalf = readImage(task, progressRangeDedicatedTo_ImageLoading, leftArea,
          false);

      if (wholeImgBuffLeftHandHalf == null) {
        m_notif.addError("FAILED loading left image area !");
        return null;
      }
      RvMemoryUtil.printJVMMemoryInformations(true);

      BufferedImage wholeImgBuffRightHandHalf = null;
      Rectangle rightArea = new Rectangle(halfW, 0, w - halfW, h);

      Rvlog.logger.debug("Reading image at right\t");
      wholeImgBuffRightHandHalf = readImage(task, progressRangeDedicatedTo_ImageLoading, rightArea,
          false);

      if (wholeImgBuffRightHandHalf == null) {
        m_notif.addError("FAILED loading right image area !");
        return null;
      }
      RvMemoryUtil.printJVMMemoryInformations(true);

      Rvlog.logger.debug("Combining images     \t");

      // The combined image is plain RGB, so any alpha channel in the halves is dropped.
      int imageType = BufferedImage.TYPE_INT_RGB;

      // Create new (blank) image of the full size
      wholeImgBuff = new BufferedImage(w, h, imageType);

      RvMemoryUtil.printJVMMemoryInformations(true);
      Graphics2D graphics2D = wholeImgBuff.createGraphics();

      // The SRC rule at full opacity writes the drawn pixels as they are instead of blending them
      // with the blank target.
      AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f);
      graphics2D.setComposite(ac);

      graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);

      Rvlog.logger.debug("drawing left image   \t");

      // The left half starts at x 0 and the right half at halfW, so the two regions meet without a
      // gap or an overlap.
      graphics2D.drawImage(wholeImgBuffLeftHandHalf, 0, 0, halfW, h, null);
      RvMemoryUtil.printJVMMemoryInformations(true);
      Rvlog.logger.debug("drawing right image   \t");

      graphics2D.drawImage(wholeImgBuffRightHandHalf, halfW, 0, w - halfW, h, null);
      RvMemoryUtil.printJVMMemoryInformations(true);
      graphics2D.dispose();

      Rvlog.logger.debug("Before Gc free..  \t");
      RvMemoryUtil.printJVMMemoryInformations(true);
      // Dropping the references lets the halves be collected; r.gc() is only a request to the JVM.
      wholeImgBuffLeftHandHalf = null;
      wholeImgBuffRightHandHalf = null;
      Runtime r = Runtime.getRuntime();
      r.freeMemory();
      r.gc();
      Rvlog.logger.debug("After Gc free..  \t");
      RvMemoryUtil.printJVMMemoryInformations(true);
      return wholeImgBuff;
    } catch (Exception e) {
      m_notif.addError("FAILED loading " + this.getFileName());
    }
    return null;

  }

  /**
   * Returns image 0 of the source, either whole (null region) or only sourceRegion, or null on any
   * error. Progress uses the ImageIO percentage (0 to 100) times dedicatedProgressRange, added to
   * the task value at entry. For example, with a start of 10, a range of 0.14 and 50 percent done,
   * it reports 17.
   */
  public BufferedImage readImage(RvTask task, float dedicatedProgressRange, Rectangle sourceRegion,
      boolean readingAttemptTestOnly) {
    BufferedImage image = null;
    int taskProgressSoFar = 0;
    if (task != null) {
      taskProgressSoFar = task.getTaskProgress();
    }
    // Kept in a field because the anonymous listener below reads it when it reports progress.
    m_taskProgressSoFarDouble_Init = taskProgressSoFar;

    try (FileInputStream fin = new FileInputStream(m_fileSource)) {
      String extension = FilenameUtils.getExtension(m_fileSource.toString());

      // The lookup uses the upper-cased file extension, and the first matching reader is taken.
      Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(extension.toUpperCase());

      // When no reader matches, next() throws; the outer catch logs the exception and returns
      // null.
      ImageReader ir = readers.next();
      ImageInputStream iis = ImageIO.createImageInputStream(fin);
      ir.setInput(iis, false);
      ir.addIIOReadProgressListener(new IIOReadProgressListener() {

        @Override
        public void imageComplete(ImageReader source) {

        }

        @Override
        public void imageProgress(ImageReader source, float percentageDone) {
          float progressfortask = percentageDone * dedicatedProgressRange;
          updateProgress(task, true, m_taskProgressSoFarDouble_Init, progressfortask,
              "Lecture image source");
          // In test mode the read is aborted at its first progress callback.
          if (readingAttemptTestOnly) {
            ir.abort();
          }
        }

        @Override
        public void imageStarted(ImageReader source, int imageIndex) {
        }

        @Override
        public void readAborted(ImageReader source) {
          Rvlog.logger.info("read aborted " + source);
        }

        @Override
        public void sequenceComplete(ImageReader source) {
          Rvlog.logger.info("sequence complete " + source);
        }

        @Override
        public void sequenceStarted(ImageReader source, int minIndex) {
          Rvlog.logger.info("sequence started " + source + ": " + minIndex);
        }

        @Override
        public void thumbnailComplete(ImageReader source) {
          Rvlog.logger.info("thumbnail complete " + source);
        }

        @Override
        public void thumbnailProgress(ImageReader source, float percentageDone) {
          Rvlog.logger.info("thumbnail started " + source + ": " + percentageDone + "%");
        }

        @Override
        public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
          Rvlog.logger.info("thumbnail progress " + source + ", " + thumbnailIndex + " of "
              + imageIndex);
        }

      });

      if (sourceRegion == null) {
        image = ir.read(0);
      } else {
        ImageReadParam irp = ir.getDefaultReadParam();
        irp.setSourceRegion(sourceRegion);
        // a failure reading the region is only logged
        try {
          // A failure here leaves image null, which the callers treat as a failed load.
          image = ir.read(0, irp);
        } catch (Exception e) {
          Rvlog.logger.debug(Rvlog.toString(e));
        }
      }
      // The listener is removed and the image stream is closed before dispose; try-with-resources
      // closes the file stream.
      ir.removeAllIIOReadProgressListeners();
      if (ir.getInput() != null) {
        if (ir.getInput() instanceof ImageInputStream) {
          ((ImageInputStream) ir.getInput()).close();
        }
      }
      ir.dispose();

    } catch (Exception e) {
      Rvlog.logger.error(Rvlog.toString(e));
      return null;
    }
    return image;
  }

  /**
   * Seven consecutive percentage ranges from 0 to 100 for the RvProgressMulti in
   * processPanoramicHDImage; the 30 to 70 range is the only one built with a third argument, 50.
   */
  public static ProgressRange[] getPiecewiseUHD() {
    return new ProgressRange[] { new ProgressRange(0.0f, 1.0f),
        new ProgressRange(1.0f, 14.0f), new ProgressRange(14.0f, 20.0f),
        new ProgressRange(20.0f, 30.0f), new ProgressRange(30.0f, 70.0f, 50),
        new ProgressRange(70.0f, 85.0f), new ProgressRange(85.0f, 100.0f) };
  }

  /**
   * Output root plus station name, for example root/STATION for the station "STATION".
   */
  public Path getOutputFolder() {
    return m_pathOutput.resolve(getFileNameDest());
  }

  /**
   * The extension is added by ensureAppend with true; the RvLocatorHelper route calls it with
   * false.
   */
  public Path getLocFile() {
    return getOutputFolder()
        .resolve(RvLocator.EXT_LOCATORPLAIN.ensureAppend(getFileNameDest(), true));
  }

  /**
   * Returns false only when the source size is unknown or the pixels cannot be read; save results
   * are only logged. The order matters: createImageBlock derives its block width from the image
   * width, so rescaling must come first, and the dezoom step runs last because it releases the
   * full buffer.
   */
  public boolean processPanoramicHDImage(@NotNull RvTask task) {
    /** class progress tracking **/
    RvProgressMulti progBatch = task.getProg();

    RvProgressMulti progUHD = null;

    // The UHD progress nests inside the batch's current sub-range, or inside that range's own
    // sub-range when one exists.
    if (progBatch != null) {
      ProgressRange rngProgPOVs = progBatch.getSubRange();
      if (rngProgPOVs != null) {
        ProgressRange rngProgPOV = rngProgPOVs.getProg().getSubRange();
        if (rngProgPOV == null) {
          rngProgPOV = rngProgPOVs;
        }
        progUHD = new RvProgressMulti(rngProgPOV, getPiecewiseUHD());
      }
    }

    // These are fractions of the progress left at entry. The loading fraction scales the reader's
    // percentage instead.
    final float progressRangeDedicatedToImageInit = 0.01f;
    final float progressRangeDedicatedToImageLoading = 0.14f;
    final float progressRangeDedicatedToSmallImage = 0.05f;
    final float progressRangeDedicatedToResizeImage = 0.1f;
    final float progressRangeDedicatedToImageBlock = 0.69f;

    /** Global progress **/
    int taskProgressSoFar = 0;
    if (task != null) {
      taskProgressSoFar = task.getTaskProgress();
    }
    float taskProgressSoFarDouble = taskProgressSoFar;
    // With the task at 20, 80 remains, and the init step adds 0.8; the integer part stays 20, so
    // updateProgress does not push a new percentage.
    float remainingProgress = 100f - taskProgressSoFar;
    updateProgress(task, false, 0f, remainingProgress * progressRangeDedicatedToImageInit,
        "Initialisation image");
    if (progUHD != null) {
      progUHD.step(new RvNonTranslation("Initialisation image"));
    }

    Dimension dimsOrig = this.getSourceDims();
    RvPanoResourcePack packPano = null;
    if (m_locator != null) {
      m_locator.getParams().setDims(dimsOrig);
    }
    if (dimsOrig == null) {
      String sError = "Cannot find source image! " + m_fileSource;
      m_notif.addError(sError);
      updateProgress(task, false, 0f, -1f, sError);
      return false;
    }


    BufferedImage wholeImgBuff = null;
    // Widths from p_MaxPixelWidthForSingleImageProcess upward go through the two-part read.
    if (dimsOrig.width >= p_MaxPixelWidthForSingleImageProcess)
      wholeImgBuff = this.readInTwoParts(task, progressRangeDedicatedToImageLoading, dimsOrig,
          wholeImgBuff);
    else
      wholeImgBuff = this.readWhole(task, progressRangeDedicatedToImageLoading, wholeImgBuff);

    if (wholeImgBuff == null) {
      return false;
    }

    // Management of the storing directories
    if (progUHD != null) {
      progUHD.step(new RvNonTranslation("Prepare folders"));
    }
    Path dirRootDest = getOutputFolder();
    RvUtilFile.ensureFolderExists(dirRootDest);

    // Blocks, the preview and the dezoom image all go into the IMG subfolder.
    Path dirIMG = dirRootDest.resolve("IMG");

    RvUtilFile.ensureFolderExists(dirIMG);


    int w = dimsOrig.width;
    int h = dimsOrig.height;
    Dimension dimsFinal = new Dimension(dimsOrig);

    // Creating a small preview of width p_smallImageWidth
    if (p_GeneratesmallImage) {
      Rvlog.logger.debug("--> Generating small Image");
      // The preview height is always half the requested width.
      BufferedImage smallImgBuffResized = RvUtilImage.getResizedImage_FB(wholeImgBuff,
          p_smallImageWidth, p_smallImageWidth / 2);
      Rvlog.logger.debug("saving small Image");
      Path outImagePath = dirIMG.resolve(
          this.m_sStationNameOut + m_smallImageSuffix + m_currentfileObject.getExtension().getDotExt());
      boolean bSavedOk = RvUtilImage.saveImage(smallImgBuffResized, outImagePath, ImageFileExt.JPG);
      Rvlog.logger.debug("Saving image success = " + bSavedOk);
      smallImgBuffResized = null;
    }

    updateProgress(task, false, 0f, remainingProgress * progressRangeDedicatedToSmallImage,
        "Création image Small");
    if (progUHD != null) {
      progUHD.step(new RvNonTranslation("Created small image"));
    }

    // RESIZING the image so that it splits into whole blocks:
    // the number of subdivisions in latitude follows from the image height divided by
    // the block size, and there are twice as many subdivisions in longitude
    int blockSizeUnmarged = s_blockSizeWithMargin - (2 * s_imageMargin);
    // The block count is rounded down, so the image is later scaled to whole blocks. With
    // 1024-pixel blocks, a 10000 x 5000 source gives subdivLat 4, subdivLong 8, wstar 8192 and
    // hstar 4096. A source shorter than one block still gets one subdivision in latitude.
    int subdivLat = Math.max(1, h / blockSizeUnmarged);
    // Longitude gets twice the latitude count, so the rescaled image is twice as wide as it is
    // tall.
    this.p_subdivLong = 2 * subdivLat;
    int wstar = blockSizeUnmarged * p_subdivLong;
    int hstar = (int) (0.5 * wstar);


    // Only the width is compared; when it already equals wstar, the buffer and dimsFinal are left
    // as read.
    if (wstar != w) {

      //// scale the image

      m_notif.setText("Scaling the Image");
      BufferedImage imgBuffResized =
          RvUtilImage.getResizedImage_FB(wholeImgBuff, wstar, hstar);

      Rvlog.logger.debug("Disposing original image\t");
      // The resized buffer replaces the original reference so the full-size pixels can be
      // collected.
      wholeImgBuff = imgBuffResized;
      RvMemoryUtil.printJVMMemoryInformations(true);
      Runtime r = Runtime.getRuntime();
      r.freeMemory();
      r.gc();
      Rvlog.logger.debug("After Gc free..  \t");
      RvMemoryUtil.printJVMMemoryInformations(true);

      // dimsFinal now holds the block-aligned size that the locator records next to dimsOrig.
      w = wstar;
      h = hstar;
      dimsFinal.setSize(w, h);
    }
    updateProgress(task, false, 0f, remainingProgress * progressRangeDedicatedToResizeImage,
        "réduction d'image");
    if (progUHD != null) {
      progUHD.step(new RvNonTranslation("Shrink image"));
    }


    // The edge strips serve as wrap-around margins: the strip from the left edge goes onto the
    // rightmost blocks and the strip from the right edge goes onto the leftmost blocks.
    if (p_bgenerateBlocks) {

      BufferedImage imageMarginLeft = null;
      BufferedImage imageMarginRight = null;
      // this image do not have to be saved in the file system
      if (0 != s_imageMargin) {
        imageMarginLeft = RvUtilImage.getSubimage(wholeImgBuff, 0, 0, s_imageMargin, h);
      }
      if (0 != s_imageMargin) {
        imageMarginRight = RvUtilImage.getSubimage(wholeImgBuff, (w - 1) - s_imageMargin, 0,
            s_imageMargin, h);
      }

      // UPDATE COLOR model
      BufferedImage imageMarginLeftRGB = null;
      BufferedImage imageMarginRightRGB = null;
      if (imageMarginLeft != null) {
        imageMarginLeftRGB = RvUtilImage.convertToRGB(imageMarginLeft);
      }
      if (imageMarginRight != null) {
        imageMarginRightRGB = RvUtilImage.convertToRGB(imageMarginRight);
      }

      // **************************************************************
      // IMAGE DIVISION AS NUMBERED BLOCKS
      // **************************************************************
      Rvlog.logger.debug("WORKING ON BLOCKS ");

      float progressForReadingTask = progressRangeDedicatedToImageBlock;

      // The baseline is read again from the task so that block progress is absolute from this
      // point.
      taskProgressSoFar = 0;
      if (task != null) {
        taskProgressSoFar = task.getTaskProgress();
      }
      taskProgressSoFarDouble = taskProgressSoFar;
      m_taskProgressSoFarDouble_Init = taskProgressSoFarDouble;
      remainingProgress = 100 - taskProgressSoFar;

      int percentageDone = 0;
      float progressforTask = 0;
      // With the 8 x 4 layout from the example above, 32 blocks are written.
      int nbBlocks = p_subdivLong * subdivLat;
      IRvProgress progBlocks = null;
      if (progUHD != null) {
        ProgressRange rngBlocks = progUHD.getSubRange();
        progBlocks = rngBlocks.getProg();
        // The block sub-range gets one step per block, matching the progBlocks.step call in the
        // loop.
        rngBlocks.getProg().setNumSteps(nbBlocks);
      }

      // Blocks are numbered row by row: i / p_subdivLong is the latitude row and the remainder is
      // the longitude column.
      for (int i = 0; i < nbBlocks; i++) {
        createImageBlock(wholeImgBuff, s_imageMargin, p_subdivLong, subdivLat, i, dirIMG,
            this.m_aquisitionKey, "IMG", this.getFileNameDest(), imageMarginLeftRGB,
            imageMarginRightRGB);

        // Integer percentage taken before counting the finished block, so with 32 blocks the last
        // value is 31*100/32 = 96, and 96 * 0.69 = 66.24 is added to the baseline.
        percentageDone = (i * 100) / nbBlocks;
        progressforTask = ((percentageDone * progressForReadingTask));


        updateProgress(task, true, m_taskProgressSoFarDouble_Init, progressforTask,
            "Création vignettes (" + i + ")");

        if (progBlocks != null) {
          progBlocks.step(new RvNonTranslation(String.format("Generating block %d/%d", i + 1, nbBlocks)));
        }

      }
    }

    updateProgress(task, false, 0f, remainingProgress * progressRangeDedicatedToResizeImage,
        "réduction image Dezoom");
    if (progUHD != null) {
      progUHD.step(new RvNonTranslation("Dezoom image"));
    }


    // Creating a dezoom image
    int dezoomWidth = s_blockSizeDezoom * p_subdivLong;
    // With subdivLong 8 the start width is 1024, which is raised to a limit of 4096, giving 4096 x
    // 2048. A source no wider than the limit gets the limit itself.
    if (dimsOrig.width <= this.imageWidthlimitforDezoom) {
      dezoomWidth = dimsOrig.width;
    }

    if (dezoomWidth < imageWidthlimitforDezoom) {
      dezoomWidth = imageWidthlimitforDezoom;
    }

    int dezoomHeight = (int) (0.5 * dezoomWidth);
    RvMemoryUtil.printJVMMemoryInformations(true);
    m_notif.setText("Scaling the image");
    BufferedImage wholeImgBuffResized =
        RvUtilImage.getResizedImage_FB(wholeImgBuff, dezoomWidth, dezoomHeight);
    m_notif.setText("Disposing original image");
    // The full-resolution buffer is released before the mipmap buffer is built, so only the
    // reduced copy is held.
    wholeImgBuff = null;
    RvMemoryUtil.printJVMMemoryInformations(true);
    Runtime r = Runtime.getRuntime();
    r.freeMemory();
    r.gc();
    Rvlog.logger.debug("After Gc free..  \t");
    RvMemoryUtil.printJVMMemoryInformations(true);

    // The dezoom margin is s_imageDezoomMargin, which is separate from the block margin.
    BufferedImage dezoomImgBuffwithMargin = RvUtilImage.getPanoramicBuffer_fullResoToMipmapping(
        wholeImgBuffResized, dezoomWidth, dezoomHeight, s_imageDezoomMargin);
    // The dezoom image keeps the source file's extension, and its save format is found from that
    // output name; the blocks are always JPG.
    IRvFileExt.RvFileExt ext = IRvFileExt.RvFileExt.getExtension(m_fileSource);
    String sNameFile =
        PanoLocParams.generateDefaultImageBaseName(LocImageType.Z_RES_COLOR, m_sStationNameOut, true);
    File out = dirIMG.resolve(ext.ensureAppend(sNameFile, true)).toFile();

    boolean bSavedOk = RvUtilImage.saveImage(dezoomImgBuffwithMargin, out, ImageFileExt.find(out));
    m_notif.setText("Saving image success = " + bSavedOk);

    // A pixel type of 0 and an empty format are what get written to the locator.
    int m_pixelType = 0;
    String m_format = "";
    // Built from the three scanner axes and the scanner position set by the constructor or
    // setScannerPosition.
    Matrices.Mat4d matMotor = RvMatrixTransformation
        .vectorsToMatrix4(m_scannerAxisX, m_scannerAxisY, m_scannerAxisZ, m_scannerPosition);

    // With a locator, the motor matrix is stored directly and the locator rewrites its own file.
    // Otherwise the matrix is first converted by motorInOutToRealInOut and a new locator file is
    // created.
    if (m_locator != null) {
      m_locator.setStationType(StationType.UHD);
      m_locator.setTransformationMatrices(matMotor);

      PanoLocParams params = m_locator.getParams();
      params.setDimsOrig(dimsOrig);

      params.setDims(dimsFinal);
      // the images above are named after the station, as createStationLocatorFile writes them
      params.setImageSlicePrefix(getFileNameDest());
      params.setNbSubdivLong(p_subdivLong);
      params.setImageMargin(s_imageMargin);
      params.setLimitLattitude(this.p_limitLattitude);
      params.setPixelType(m_pixelType);

      m_locator.setIsCalibrated(true);
      // "FROM DISK" is the block mode recorded on both routes, matching the blocks written under
      // IMG.
      params.setImageBlockMode("FROM DISK");
      m_locator.set_BWINTENSITY_MIN(m_bWINTENSITY_MIN);
      m_locator.set_BWINTENSITY_MED(m_bWINTENSITY_MED);
      m_locator.set_BWINTENSITY_MAX(m_bWINTENSITY_MAX);
      m_locator.setComments(p_comments);

      m_locator.setHyperlink(new HyperPath(p_hyperlink, Path.class));
      m_locator.setDateCreation(p_dateCreation);
      m_locator.setInFileName(getFileName());
      m_locator.getMetadataSet().addMetadata("Georef", "FINAL");

      m_locator.writeFile(false);
    } else {
      Matrices.Mat4d matReal = RvTransformations.motorInOutToRealInOut(matMotor);

      RvLocatorHelper.createStationLocatorFile(m_scanStationId, StationType.UHD,
          dirRootDest.resolve(
              RvLocator.EXT_LOCATORPLAIN.ensureAppend(getFileNameDest(), false)),
          getFileNameDest(), matReal, dimsOrig, dimsFinal, p_subdivLong, s_imageMargin,
          p_limitLattitude, m_pixelType, true, m_format, "FROM DISK", m_bWINTENSITY_MIN,
          m_bWINTENSITY_MED, m_bWINTENSITY_MAX, p_comments, p_hyperlink, p_creatorId,
          p_ScanProducer, p_dateCreation, null, m_type, getFileName(),
          RvDepthBuffer.DepthBufferVersion.UNDEFINED, null);
    }


    dezoomImgBuffwithMargin = null;
    // Absolute report relative to the baseline taken before the block loop.
    updateProgress(task, true, m_taskProgressSoFarDouble_Init, 100, "Import terminé");
    if (progUHD != null) {
      progUHD.step(new RvNonTranslation("Done"));
    }

    return true;
  }

  /**
   * Full-image read; the incoming wholeImgBuff is ignored. A null read or an exception adds an
   * error and returns null.
   */
  public BufferedImage readWhole(RvTask task,
      float progressRangeDedicatedTo_ImageLoading, BufferedImage wholeImgBuff) {
    try {
      wholeImgBuff = this.readImage(task, progressRangeDedicatedTo_ImageLoading, null, false);
      if (wholeImgBuff != null) {
        m_notif.setText("Loaded: " + this.getFileName());
        return wholeImgBuff;
      }
    } catch (Exception e) {
      Rvlog.logger.error(Rvlog.toString(e));
    }
    m_notif.addError("FAILED loading " + this.getFileName());
    return null;
  }

  /**
   * Cuts block number blockIndexToCreate and saves it as JPG under a name built from its row and
   * column. The block side is image width / subdivLong on both axes, which relies on the 2:1 image
   * shape. Rows and columns are counted from the right and the bottom. For example, a width of
   * 8192 with 8 x 4 blocks gives 1024; index 9 gives iLat 1, iLong 1, x0 = 6*1024 = 6144 and y0 =
   * 2*1024 = 2048.
   */
  public void createImageBlock(BufferedImage wholeImgBuff, int m_imageMargin, int subdivLong,
      int subdivLat, int blockIndexToCreate, Path destinationRootDir, String acquisitionKey,
      String imageDirectory, String imageName, BufferedImage imageMarginLeft,
      BufferedImage imageMarginRight) {

    int pixelType = wholeImgBuff.getType();
    int widthLong = wholeImgBuff.getWidth() / subdivLong;

    /** index of the current block */
    int iLat = blockIndexToCreate / subdivLong;
    int iLong = blockIndexToCreate - subdivLong * iLat;
    // Column 0 is the rightmost block and column subdivLong-1 starts at x 0.
    int x0 = (subdivLong - 1 - iLong) * widthLong;
    // Row subdivLat-1 is the top row at y 0, and row 0 is the bottom row.
    int y0 = (subdivLat - 1 - iLat) * widthLong;

    int w = widthLong + 2 * m_imageMargin;
    boolean bMustAddMargin = false;
    boolean bMustAddMarginBottom = false;
    String addMarginTo = "";

    boolean bWithMargin = (0 != m_imageMargin);
    // Position and dimension of the region to take from the source image
    Rectangle sourceRegion = null;

    // Inner blocks take a margin on every side. The leftmost and rightmost columns have no
    // neighbour pixels on their outer side, so their region is narrowed there and the missing
    // strip is pasted from the opposite panorama edge. The top row has nothing above it and the
    // bottom row nothing below it, so their regions are shortened.
    if (bWithMargin) {

      if (iLong == (subdivLong - 1)) {
        bMustAddMargin = true;
        addMarginTo = "LEFT";

        if (iLat == (subdivLat - 1)) {
          sourceRegion = new Rectangle(x0, y0, w - m_imageMargin, w);
        } else if (iLat != 0) {
          sourceRegion = new Rectangle(x0, y0 - m_imageMargin, w - m_imageMargin, w);
        } else {

          sourceRegion = new Rectangle(x0, y0 - m_imageMargin, w - m_imageMargin,
              w - m_imageMargin);
          bMustAddMarginBottom = true;
        }
      } else if (iLong == 0) {
        bMustAddMargin = true;
        addMarginTo = "RIGHT";

        if (iLat == (subdivLat - 1)) {
          sourceRegion = new Rectangle(x0 - m_imageMargin, y0, w - m_imageMargin, w);
        } else if (iLat != 0) {
          sourceRegion = new Rectangle(x0 - m_imageMargin, y0 - m_imageMargin, w - m_imageMargin,
              w);
        } else {

          sourceRegion = new Rectangle(x0 - m_imageMargin, y0 - m_imageMargin, w - m_imageMargin,
              w - m_imageMargin);
          bMustAddMarginBottom = true;
        }

      } else { // working in the middle

        bMustAddMargin = false;

        if (iLat == (subdivLat - 1)) {
          sourceRegion = new Rectangle(x0 - m_imageMargin, y0, w, w);
        } else if (iLat != 0) {
          sourceRegion = new Rectangle(x0 - m_imageMargin, y0 - m_imageMargin, w, w);
        } else {
          sourceRegion = new Rectangle(x0 - m_imageMargin, y0 - m_imageMargin, w, w - m_imageMargin);
          bMustAddMarginBottom = true;
        }
      }
    } else {
      // Without a margin, each block is a plain widthLong square at (x0, y0).
      sourceRegion = new Rectangle(x0, y0, w, w);
      bMustAddMargin = false;
      bMustAddMarginBottom = false;
    }

    BufferedImage imageBlock = RvUtilImage.getSubimage(wholeImgBuff, sourceRegion.x, sourceRegion.y,
        sourceRegion.width, sourceRegion.height);

    // update the color model
    BufferedImage imageBlockRGB = RvUtilImage.convertToRGB(imageBlock);
    BufferedImage imageBlockWithMargin = null;
    // A region that already spans the full block is saved after the color conversion without
    // copying.
    if ((bMustAddMargin == false) && (bMustAddMarginBottom == false)) {
      imageBlockWithMargin = imageBlockRGB;
    } else {

      Object data = RvUtilImage.getBuffer(imageBlockRGB);
      imageBlockWithMargin = new BufferedImage(w, w, pixelType);

      // offset x0 for left margin
      int x0insert = 0;
      // For the leftmost column, the pixels shift right by the margin so the wrapped strip can go
      // at x 0.
      if (addMarginTo.equals("LEFT")) {
        x0insert = m_imageMargin;
      }

      imageBlockWithMargin.getRaster().setDataElements(x0insert, 0, imageBlockRGB.getWidth(),
          imageBlockRGB.getHeight(), data);

      // Strip rows start where the block region starts: one margin above y0, or at y0 for the top
      // row.
      int y0margin = y0 - m_imageMargin;
      if (iLat == (subdivLat - 1)) {
        y0margin = y0;
      }

      // The bottom row's strip is shorter by one margin, like its region.
      int hmargin = w;
      if (iLat == 0) {
        hmargin = w - m_imageMargin;
      }
      int x0marginInsert = 0;
      BufferedImage marginBuff = null;
      switch (addMarginTo) {
        case "RIGHT":
          marginBuff = RvUtilImage.getSubimage(imageMarginLeft, 0, y0margin,
              m_imageMargin, hmargin);
          x0marginInsert = w - m_imageMargin;
          break;

        case "LEFT":
          marginBuff = RvUtilImage.getSubimage(imageMarginRight, 0, y0margin,
              m_imageMargin, hmargin);
          x0marginInsert = 0;
          break;

        default:
          break;
      } // end switch

      if (marginBuff != null) {
        Object dataMargin = RvUtilImage.getBuffer(marginBuff);
        imageBlockWithMargin.getRaster().setDataElements(x0marginInsert, 0, m_imageMargin, hmargin,
            dataMargin);
      }
    }

    Path blockFile = RvPanoResourcePack.getTextureBlockFilename(iLat, iLong, destinationRootDir,
        acquisitionKey, imageDirectory, imageName, LocImageType.UHD);
    File textureBlockHighResoFN = blockFile.toFile();
    // The boolean returned by the save is not checked.
    RvUtilImage.saveImage(imageBlockWithMargin, textureBlockHighResoFN, ImageFileExt.JPG);
  }

  public void acknowledgeTaskDone() {
    // Only counts and logs calls; nothing else in this class reads the counter.
    m_nbThreadsDone++;
    Rvlog.logger.info("Nb tasks done = " + m_nbThreadsDone);
  }

  /**
   * Progress baseline for absolute updates, shared by readImage, its listener and the block loop.
   */
  private float m_taskProgressSoFarDouble_Init;

  /**
   * Absolute mode reports initialprogress + progressValue; relative mode adds progressValue to the
   * task's current integer percentage. A new value is pushed only when its truncated integer
   * differs, so 17 plus 0.8 gives 17.8, which truncates to 17 and changes nothing. A null task
   * skips all updates, including those to the ImportFileObject.
   */
  private void updateProgress(RvTask task,
      boolean absoluteprogress,
      float initialprogress,
      float progressValue,
      String comment) {
    int taskProgressSoFar;
    float taskProgressSoFarDouble;
    if (task == null) {
      return;
    }
    taskProgressSoFar = task.getTaskProgress();
    taskProgressSoFarDouble = taskProgressSoFar;
    if (absoluteprogress) {
      taskProgressSoFarDouble = initialprogress + progressValue;
    } else {
      taskProgressSoFarDouble += progressValue;
    }

    if (taskProgressSoFar != (int) taskProgressSoFarDouble) {
      taskProgressSoFar = (int) taskProgressSoFarDouble;

      task.setPercent(taskProgressSoFar);
      if (m_currentfileObject != null) {
        m_currentfileObject.setProgress(taskProgressSoFar);
        if (comment != null) {
          m_currentfileObject.setComment(comment);
        }
      }

    }
  }
}

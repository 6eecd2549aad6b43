package pov;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octree.RvPointCloud;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;

/**
 * Represents a locator with its attached cubemap and point cloud structure
 *
 */
@SuppressWarnings("FieldMayBeFinal")
public class RvLocator extends RvPointCloud {

    /**
     * North direction in motor coordinates; getImageColumnRatioNorth sends it through
     * m_matDataToDepth before converting it to an image column.
     */
    public static final Vectors.Vector3d ABSOLUTE_NORTH_DIRECTION_MOTOR = new Vectors.Vector3d(0.0,0.0,1.0);

    // -- Resources
    /// Parameters on what to load
    @NotNull
    protected final PanoLocParams m_locParams;


    // -- Doc
    /// DocID
    private String m_docId = "ID-UNKNOWN";
    /// Associated site local area
    private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<>();

    // -- Image transformations
    /// Offset to correct locator rotation
    protected double m_imageDeltaRotation = 0;

    private boolean m_bDirtyDemo = true;

    /// Version date of locator, used to adapt read and write
    public static enum VersionDate  {
        MSL ("17.02.2025"),
        DEFAULT ("13.07.2015");

        public String getDateStr() {
            return dateStr;
        }

        /**
         * Null, empty or unmatched strings all fall back to DEFAULT; this method never returns
         * null.
         */
        static VersionDate fromString(String str) {
            if (RvUtil.isNullOrEmpty(str)) {
                return DEFAULT;
            }

            // Dashes and slashes are turned into dots so "17-02-2025" and "17/02/2025" match the
            // stored form.
            str = str.replace("-", ".");
            str = str.replace("/", ".");

            for (VersionDate value : values()) {
                // Matching is by prefix and values are tried in declaration order, so a partial
                // string such as "17.02" selects MSL. A prefix that fits both dates also gets MSL.
                if (value.getDateStr().startsWith(str)) {
                    return value;
                }
            }

            return VersionDate.DEFAULT;
        }

        private VersionDate(String valueStr) { dateStr = valueStr; }
        String dateStr;
    }

    // -- DB stuff
    /// Locator id in the DB
    private int m_id = -1;

    @Nullable
    private RvAppState m_appState;

    /// List of acquisition keys a locator was imported from
    private ArrayList<String> acquisitionKeys = new ArrayList<>();

    // -- Style
    /// Style for nodes in 2D
    private int symbolform = 1;
    /// Symbol size
    private int symbolsize = 6;
    /// Node fill and outline colors
    private Color fillcolor = DEFAULT_FILLCOLOR;
    /// Outline color
    private Color outlinecolor = DEFAULT_OUTLINECOLOR;
    /// Outline size
    private int outlinesize = 3;
    /// Font to use in 2D
    private String fontname = "Impact";
    /// Font size in 2D
    private int fontsize = 11;
    /// Symbol form select or pointing dir ?
    private int frameform = 0;
    /// Frame fill color and outline color (Used for pointing dir?)
    private Color framefillcolor = DEFAULT_FRAMEFILLCOLOR, frameoutlinecolor = DEFAULT_FRAMEOUTLINECOLOR;
    /// Outline of the frame
    private int frameoutlinesize = 1;

    // -- imported info
    /// Name of locator
    @NotNull private String m_name;
    /// Version date of locator, used to adapt read and write
    private VersionDate m_versiondate = VersionDate.DEFAULT;

    private Boolean m_ProcessedinSpatialIndex = false;

    // -- dataset info (DEPRECATED)
    /// Directory of cubemap on disk
    private String m_cubemapDirectory;
    /// Directory where pointcloud slices lie on disk
    private String m_pointCloudDirectory;
    /// Prefix used to get all slices from, together with m_pointCloudSliceFormat
    private String m_pointCloudSlicePrefix;
    /// Prefix used to get all masks slices from, together with m_pointCloudSliceFormat
    private String m_pointCloudMaskSlicePrefix;

    /// Point cloud search solid angle
    @Deprecated
    private double m_pointCloudSearchSolidAngle = 0.007853982038795948;

    /// Is locator calibrated ?
    private boolean m_bIsCalibrated = true;

    // -- Slice infos
    /// Format for the slices
    private String m_pointCloudSliceFormat = ".dat";

    // -- 3D Transform and intensity info
    private int m_BWINTENSITY_MIN = 0;
    private int m_BWINTENSITY_MED = 1;
    private int m_BWINTENSITY_MAX = 255;

    /// Transform matrix from local coordinates to data coordinates
    @NotNull private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
    /// Transform matrix from data coordinates to local coordinates
    @NotNull private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();

    /**
     * Photo-to-data and its inverse form a pair; overwriteFrom rebuilds the inverse from the
     * forward matrix.
     */
    @NotNull private Matrices.Mat4d m_matPhotoToData = RvMatrixTransformation.getIdentity4d();
    @NotNull private Matrices.Mat4d m_matDataToPhoto = RvMatrixTransformation.getIdentity4d();

    /// For central locators: (re)Build area headers
    @Deprecated
    private RvConfigurationManager m_areaHeadersManager = new RvConfigurationManager();
    /// For central locators: compute distance range
    @Deprecated
    private RvConfigurationManager m_distanceRangeManager = new RvConfigurationManager();
    /// For local area root node: Compute site structure
    @Deprecated
    private RvSiteStructurePov m_siteStructurePov = null;

    /// Theoretical depth buffer width
    private int m_theoricDepthBufferWidth = 0;
    /// Size of the original image
    private int m_originalImageWidth = 0;
    private int m_originalImageHeight = 0;

    /// Comments
    @NotNull
    protected String m_comments = "";

    @NotNull
    private HyperPath m_hyperPath = new HyperPath();

    @NotNull private Path m_pathSourceUHD = RvUtilFile.PATH_EMPTY;

    /// Tags of the locator
    private final RvStringMap m_tagMap = new RvStringMap();

    // Tags
    private int m_creatorId = 0;
    private Date m_dateCreation = new Date();
    @NotNull private StationType m_stationType = StationType.UNDEFINED;

    @Deprecated
    private int m_headerSize = 12;

    @Deprecated
    private String m_sSourceType = "";
    private boolean m_georefValue = true;

    private String m_acquisitionKey = "";
    @NotNull
    private LocSourceType m_sourceType = LocSourceType.UNDEFINED;

    private double m_gammaCorrection = 1.0;


    // Standard version of this Locator
    @Deprecated
    private RvLocator m_standardVersion = null;

    // High resolution version of this Locator
    @Deprecated
    private RvLocator m_highResoVersion = null;

    @Nullable
    protected RvPanoResourcePack m_packResources;

    @NotNull
    protected String m_sProducerName = "UNDEFINED";
    @NotNull
    protected String m_sInFileName = "UNDEFINED";

    /**
     * Overwrite all data by source
     * @param source the source to overwrite with
     */
    public final void overwriteFrom(RvLocator source) {

        // These references are shared with the source, not copied; later changes to those objects
        // show through on both locators.
        m_siteStructurePov = source.m_siteStructurePov;
        m_appState = source.m_appState;
        m_standardVersion = source.m_standardVersion;
        m_highResoVersion = source.m_highResoVersion;

        m_name = source.m_name;
        m_docId = source.m_docId;
        m_stationType = source.getStationType();

        m_sSourceType = source.m_sSourceType;
        m_sourceType = source.m_sourceType;
        m_comments = source.m_comments;
        m_versiondate = source.m_versiondate;

        m_pathSourceUHD = source.m_pathSourceUHD;
        m_cubemapDirectory = source.m_cubemapDirectory;
        m_pointCloudDirectory = source.m_pointCloudDirectory;
        m_pointCloudMaskSlicePrefix = source.m_pointCloudMaskSlicePrefix;
        m_pointCloudSlicePrefix = source.m_pointCloudSlicePrefix;
        m_pointCloudSliceFormat = source.m_pointCloudSliceFormat;

        m_acquisitionKey = source.m_acquisitionKey;

        fontname = source.fontname;
        // The lists are copied so adding or removing entries on one locator leaves the other
        // alone; the elements themselves stay shared.
        acquisitionKeys = new ArrayList<>(source.acquisitionKeys);
        m_attachedSiteLocalAreas = new ArrayList<>(source.m_attachedSiteLocalAreas);

        // -- For metadata
        m_metadata = new RvMetadataSet(source.m_metadata);

        // Date is mutable, so it is cloned to keep the two locators from sharing one instance.
        m_dateCreation = (Date) source.m_dateCreation.clone();

        m_matDepthToData= new Matrices.Mat4d(source.m_matDepthToData);
        // The inverse is recomputed from the copied forward matrix rather than copied, so each
        // pair always stays mutually inverse here.
        m_matDataToDepth= RvMatrixTransformation.invert(m_matDepthToData);

        m_matPhotoToData = new Matrices.Mat4d(source.m_matPhotoToData);
        m_matDataToPhoto = RvMatrixTransformation.invert(m_matPhotoToData);

        m_areaHeadersManager = new RvConfigurationManager(source.m_areaHeadersManager);
        m_distanceRangeManager = new RvConfigurationManager(source.m_distanceRangeManager);
        m_hyperPath = new HyperPath(source.m_hyperPath);

        // The single-int Color constructor builds an opaque color, so only the RGB part of the
        // source colors is carried over.
        fillcolor = new Color(source.fillcolor.getRGB());
        outlinecolor = new Color(source.outlinecolor.getRGB());
        frameoutlinecolor = new Color(source.frameoutlinecolor.getRGB());
        framefillcolor = new Color(source.framefillcolor.getRGB());

        m_id = source.id();
        m_creatorId = source.m_creatorId;
        m_bDirtyDemo = source.m_bDirtyDemo;
        m_ProcessedinSpatialIndex = source.m_ProcessedinSpatialIndex;
        m_theoricDepthBufferWidth = source.m_theoricDepthBufferWidth;
        m_originalImageWidth = source.m_originalImageWidth;
        m_originalImageHeight = source.m_originalImageHeight;
        m_georefValue = source.m_georefValue;
        m_headerSize = source.m_headerSize;

        frameoutlinesize = source.frameoutlinesize;
        m_BWINTENSITY_MIN = source.m_BWINTENSITY_MIN;
        m_BWINTENSITY_MED = source.m_BWINTENSITY_MED;
        m_BWINTENSITY_MAX = source.m_BWINTENSITY_MAX;

        m_bIsCalibrated = source.m_bIsCalibrated;

        m_pointCloudSearchSolidAngle = source.m_pointCloudSearchSolidAngle;
        symbolform = source.symbolform;
        symbolsize = source.symbolsize;
        outlinesize = source.outlinesize;
        fontsize = source.fontsize;
        frameform = source.frameform;

        m_gammaCorrection = source.m_gammaCorrection;

        m_sInFileName = source.m_sInFileName;
        m_sProducerName = source.m_sProducerName;

        m_imageDeltaRotation = source.m_imageDeltaRotation;

        // m_locParams is final, so it is updated in place instead of being replaced.
        m_locParams.overwriteFrom(source.m_locParams);
        // Some late overwrites
        setPathLocFile(source.getPathLocFile());

    }

    /**
     * Calculates where north lies in the image (only the horizontal component is taken into account).
     * The motor north direction {@link #ABSOLUTE_NORTH_DIRECTION_MOTOR} is transformed by m_matDataToDepth,
     * converted to real coordinates and then to spherical coordinates.
     *
     * @return the column ratio of the north direction in the image
     */
    public float getImageColumnRatioNorth(){

        // transform writes its result into the vector it is given, so the shared static constant
        // is copied first and never passed directly.
        final Vectors.Vector3d relativeNorthDirectionMotor = new Vectors.Vector3d(ABSOLUTE_NORTH_DIRECTION_MOTOR);
        final Matrices.Mat4d matDataToDepth_copy = m_matDataToDepth;
        matDataToDepth_copy.transform(relativeNorthDirectionMotor);
        final Points.Point3d pointNorthRealones = RvTransformations.motorToReal(relativeNorthDirectionMotor.x, relativeNorthDirectionMotor.y, relativeNorthDirectionMotor.z);
        final Points.Point2d sphericalCoordinates = RvMatrixTransformation.getSphericalCoordinates(pointNorthRealones);

        // Subtracting from 1 mirrors the column direction. An azimuth of PI/2 gives 0.75 and an
        // azimuth of 0 gives 1.0.
        return 1.0f -  (float)sphericalCoordinates.x / (2.0f * (float) Math.PI); // minus for image compatibility.
    }
    /**
     * Load the locator from what is referenced in metadata.
     * Set also:
     * - Scan position, axis
     *
     * @param msgmgr the message manager that receives logs
     *
     * @return success?
     */
    public boolean load(RvMessageManager msgmgr) {
        // No project and no cache are passed to the full load.
        return load(msgmgr, null, null);
    }

    public final boolean load(RvMessageManager msgmgr, IRvProject project, RvStringMap cache) {

        // Matrices are computed only after the locator info was read successfully; on failure they
        // keep their previous values.
        if (!readLocatorInfo(msgmgr, cache, project))
            return false;

        calcMatrices();

        return true;
    }

    public void calcMatrices() {
        // set transformation matrices
        setTransformationMatrices(m_matDepthToData);
    }

    /**
     * The pack is freed before the reference is dropped; a second call finds null and does
     * nothing.
     */
    private void clearPack() {
        if (m_packResources == null) {
            return;
        }

        m_packResources.freeAll();
        m_packResources = null;
    }

    /**
     * Return subdivision indexes of a given dir
     * @param dirLocal a looking dir
     * @param nbSubdivPlane plane subdivision
     * @param nbSubdivVertical vertical subdivision
     * @return subdivision indexes of the given dir
     */
    public static int[] getAreaIndex(Vectors.Vector3d dirLocal, int nbSubdivPlane, int nbSubdivVertical) {
        final Points.Point3d P = RvTransformations.realToMotor(dirLocal.x, dirLocal.y, dirLocal.z);
        final Points.Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(P);

        return getAreaIndex(sphericalCoord, nbSubdivPlane, nbSubdivVertical);
    }

    /**
     * Return subdivision indexes of a given spheric coords
     * @param sphericalCoord spheric coords of the dir
     * @param nbSubdivPlane plane subdivision
     * @param nbSubdivVertical vertical subdivision
     * @return Return subdivision indexes of a given spheric coords
     */
    public static int[] getAreaIndex(Points.Point2d sphericalCoord, int nbSubdivPlane, int nbSubdivVertical) {
        int areaIndex[] = new int[2];

        double thetaX = sphericalCoord.x;
        double thetaY = sphericalCoord.y;

        final double PI = Math.PI;
        final double TWO_PI = 2.0 * PI;
        final double M_PI_2 = PI / 2.0;

        double areaIndexDbl[] = new double[2];
        // Azimuth maps to a fractional plane index and elevation, shifted by PI/2, to a vertical
        // one. For example, with 8 plane and 4 vertical subdivisions, thetaX = PI/2 gives 2.0 and
        // thetaY = 0 gives 2.0.
        areaIndexDbl[0] = thetaX * (double) nbSubdivPlane / TWO_PI;
        areaIndexDbl[1] = (M_PI_2 + thetaY) * (double) nbSubdivVertical / PI;

        // Rounding, not flooring, centres each cell on a multiple of the step, so an azimuth just
        // below 2*PI rounds up to nbSubdivPlane and is clamped to the last cell.
        areaIndex[0] = (int) Math.round(areaIndexDbl[0]);
        if (areaIndex[0] >= nbSubdivPlane) {
            areaIndex[0] = nbSubdivPlane - 1;
        }
        // With nbSubdivPlane of 0 the clamp above yields -1 and this check lifts it back to 0, so
        // the two checks must stay in this order; the same holds for the vertical pair below.
        if (areaIndex[0] < 0) {
            areaIndex[0] = 0;
        }

        areaIndex[1] = (int) Math.round(areaIndexDbl[1]);
        if (areaIndex[1] >= nbSubdivVertical) {
            areaIndex[1] = nbSubdivVertical - 1;
        }
        if (areaIndex[1] < 0) {
            areaIndex[1] = 0;
        }

        return areaIndex;
    }

    /**
     *
     * @param bWithDisplayInfo write display info
     *
     * @return success?
     */
    public boolean writeFile(final boolean bWithDisplayInfo) {
        return writeFile(null, bWithDisplayInfo, false);
    }

    public boolean writeFile(@Nullable final Path destination0, final boolean bWithDisplayInfo, boolean forMSL) {

        // A null or empty destination falls back to this locator's own file path.
        final Path destination = RvUtil.isNullOrEmpty(destination0) ? getPathLocFile() : destination0;

        // PrintWriter does not throw on println failures, so only a failure to open or create the
        // file leads to the false return below.
        try (
                final PrintWriter outLocator = new PrintWriter(destination.toFile())
        ) {
            writeLines(bWithDisplayInfo, outLocator, forMSL);
            // The file will get closed now

        } catch (IOException e) {
            Rvlog.logger.error("Couldn't write file: " + destination);
            return false;
        }

        return true;
    }

    private void writeLines(boolean bWithDisplayInfo, PrintWriter outLocator, boolean forMSL) {

        // Write version
        String versiondDate = forMSL ? VersionDate.MSL.getDateStr() : VersionDate.DEFAULT.getDateStr();
        // The version line is written first, and its date depends only on forMSL, not on
        // m_versiondate.
        outLocator.println("VERSIONDATE:: " + versiondDate);

        // -- ID
        outLocator.println("ID:: " + id());
        // -- LOCATOR TYPE
        outLocator.println("LOCATOR TYPE:: " + getStationType().getDefaultString());
        // -- NAME
        outLocator.println("NAME:: " + name());

        // -- POINT CLOUD INFO
        // point cloud files location
        getBestPack();
        // The point cloud directory and prefix lines are left out of MSL output.
        if (!forMSL) {
                String pcs_dir = "PCS";
                outLocator.println("POINT CLOUD DIRECTORY:: " + pcs_dir);
                outLocator.println("POINT CLOUD PREFIX:: " + name());
        }

        // Point cloud slices format
        outLocator.println("FORMAT:: " + pointCloudSliceFormat());

        // -- CALIBRATED
        outLocator.println("CALIBRATED:: " + ((m_bIsCalibrated) ? "1" : "0"));

        // -- Global georef transformation
        outLocator.println("Georef:: " + m_georefValue);

        // -- Scanner position and axis
        // Write out in real coordinates no matter what coordinate system chosen
        final Matrices.Mat4d matrixInDataSystemReal = RvTransformations.motorInOutToRealInOut(matDepthToData());

        // The translation column (m03, m13, m23) is the scanner position; the first three columns
        // are the X, Y and Z axes.
        outLocator.println("SCANNER POSITION:: " + matrixInDataSystemReal.m03 + " " + matrixInDataSystemReal.m13 + " "
                + matrixInDataSystemReal.m23);
        outLocator.println("SCANNER AXIS X:: " + matrixInDataSystemReal.m00 + " " + matrixInDataSystemReal.m10 + " "
                + matrixInDataSystemReal.m20);
        outLocator.println("SCANNER AXIS Y:: " + matrixInDataSystemReal.m01 + " " + matrixInDataSystemReal.m11 + " "
                + matrixInDataSystemReal.m21);
        outLocator.println("SCANNER AXIS Z:: " + matrixInDataSystemReal.m02 + " " + matrixInDataSystemReal.m12 + " "
                + matrixInDataSystemReal.m22);

        // -- Write image informations
        if (getSourceType() != LocSourceType.POI) {
            writeImageInfos(outLocator, forMSL);
        }

        // -- Comments, line breaks are written as "||"
        final String comments = RvUtil.defaultIfNull(comments(), "");
        if (comments != null) {
            // Line breaks become "||" so the comment stays on one "COMMENTS::" line. Only "\n" is
            // replaced, so a "\r" is written as is.
            outLocator.println("COMMENTS:: " + comments.replace("\n", "||"));
        }

        // -- Hyperlink
        final String hyperlink = RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");
        outLocator.println("HYPERLINK:: " + hyperlink);

        // -- Write the id of the author
        outLocator.println("CREATORID:: " + creatorId());
        // -- Write the name of the producer
        outLocator.println("PRODUCERNAME:: " + this.getProducerName());
        // -- Write the date of creation
        final Date dateCreation = dateCreation();
        if (dateCreation != null) {

            // The creation date is stored as milliseconds since the epoch.
            outLocator.println("DATECREATION:: " + String.valueOf(dateCreation.getTime()));
        }

        // -- Write the type of the source file
        final LocSourceType importFileObjectType = RvUtil.defaultIfNull(getSourceType(), LocSourceType.UNDEFINED);
        outLocator.println("INFILETYPE:: " + importFileObjectType.getName());

        // -- Write the name of the source file
        final String pointCloudFile = RvUtil.defaultIfNull(getInFileName(), Object::toString, "UNDEFINED");
        outLocator.println("INFILENAME:: " + pointCloudFile);

        if (bWithDisplayInfo){
            writeDisplayInfos(outLocator);
        }

        // -- writes metadata
	RvMetadataSet metadataSet = getMetadataSet();
        if (metadataSet != null) {
            metadataSet.write(outLocator);
        }
    }

    private void writeImageInfos(PrintWriter outLocator, boolean forMSL) {

        // Original size is written only when both dimensions are nonzero, so a half-known size is
        // not saved at all.
        if (m_originalImageWidth != 0 && m_originalImageHeight != 0) {
            outLocator.println("ORIGINAL WIDTH:: " + m_originalImageWidth);
            outLocator.println("ORIGINAL HEIGHT:: " + m_originalImageHeight);
        }

        // A zero depth buffer width means unset, and the line is then omitted.
        if (m_theoricDepthBufferWidth != 0) {
            outLocator.println("WIDTH:: " + m_theoricDepthBufferWidth);
        }

        // Rotation is now always taken as computed
        outLocator.println("IMAGE ROTATION:: " + imageDeltaRotation());

        outLocator.println("BWINTENSITY_MIN:: " + get_BWINTENSITY_MIN());
        outLocator.println("BWINTENSITY_MED:: " + get_BWINTENSITY_MED());
        outLocator.println("BWINTENSITY_MAX:: " + get_BWINTENSITY_MAX());
    }

    private void writeDisplayInfos(PrintWriter outLocator)
    {
        // With a null writer nothing is written and no error is raised.
        if (outLocator != null) {
            outLocator.println("-- DISPLAY --");
            // -- DISPLAY INFO
            outLocator.println("symbolform:: " + symbolform); // integer
            outLocator.println("symbolsize:: " + symbolsize);
            outLocator.println("fillcolor:: " + RvColorHelper.rgbToString(fillcolor));
            outLocator.println("outlinecolor:: " + RvColorHelper.rgbToString(outlinecolor));
            outLocator.println("outlinesize:: " + outlinesize);
            outLocator.println("fontname:: " + fontname);
            outLocator.println("fontsize:: " + fontsize);
            outLocator.println("frameform:: " + frameform);
            outLocator.println("framefillcolor:: " + RvColorHelper.rgbToString(framefillcolor));
            outLocator.println("frameoutlinecolor:: " + RvColorHelper.rgbToString(frameoutlinecolor));
            outLocator.println("frameoutlinesize:: " + frameoutlinesize);
            outLocator.println("-- DISPLAY END --");
        }
    }

    // -- GETTERS / SETTERS
    /**
     * Get the tag map
     * @return the tag map
     */
    public RvStringMap getTagMap() {
        return m_tagMap;
    }

    @Nullable
    public String getLocatorTag(String name) {
        return m_tagMap.get(name);
    }

    /**
     * load infos from string tags in locator file
     * @param tag the file info tag word
     * @param dataStr the data inside info tag in locator
     * @return true if successful, false otherwise
     */
    boolean setLocatorTag(String tag, String dataStr)
    {
        // -1 stands for a tag that does not come from a numbered file line.
        return setLocatorTag(tag, dataStr, -1);
    }

    /**
     * load infos from a parsed line of the locator file; lines without value are skipped
     * @param line the parsed locator file line
     */
    private void setLocatorTag(LocFileLine line) {
        // Lines with a tag but no value are ignored, so they leave any existing value unchanged.
        if (!line.hasValue) {
            return;
        }
        String tag = line.tag;
        String dataStr = line.value;
        setLocatorTag(tag, dataStr, line.num);
    }
}

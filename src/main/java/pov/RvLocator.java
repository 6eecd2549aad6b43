package pov;

import algo.IRvRegion;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.localarea.RvSiteLocalArea;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvEditableLocator;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;
import cache.LocatorFileDataSource;
import cache.StreamSource;
import calibration.RvCalibrationJob;
import converter.pano.UltraHDImageConverter;
import debug.RvFileOpsWrapper;
import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;
import event.RvContextMenuEvent;
import io.LocSourceType;
import io.files.RvCryptoException;
import io.project.IRvProject;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.util.Pair;
import javax.swing.JOptionPane;
import lorranix.RegionContainer;
import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import octree.RvPointCloud;
import octree.RvPointCloudOctree;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import pov.panoramic.ErrorCodes;
import pov.panoramic.PanoLocParams;
import pov.panoramic.PanoramicPovBranchGroup;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;
import preferences.QualityDB;
import preferences.Translation;
import properties.IProperty;
import properties.TypeField;
import resource.CacheOperation;
import resource.IOwner;
import resource.ImageResource;
import resource.MSLDataSource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvGraphicalSettings;
import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.HyperPath;
import util.RvDebug;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;
import util.picking.CanvasDimensions;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPatchableDepthBufferPano;
import util.picking.RvPickPointInfo;
import util.pointcloud.RvUtilPointCloud;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

import static properties.TypeField.*;

/**
 * Represents a locator with its attached cubemap and point cloud structure
 *
 */
@SuppressWarnings("FieldMayBeFinal")
public class RvLocator extends RvPointCloud {
	public enum VersionDate {
		MSL("17.02.2025"),
		DEFAULT("13.07.2015");
		String dateStr;
		public String getDateStr() {
			return dateStr;
		}
		/**
		 * Maps a date string to a known version. Anything unrecognised, including null or empty,
		 * falls back to DEFAULT, so callers never get null.
		 */
		static VersionDate fromString(String sStr) {
			// Without this guard, an empty string would prefix-match the first constant instead of
			// giving DEFAULT.
			if (RvUtil.isNullOrEmpty(sStr))
				return DEFAULT;
			// Makes "-" and "/" separators match the dotted form, e.g. "17/02/2025" becomes
			// "17.02.2025" and resolves to MSL. The day.month.year order is not changed, so
			// "2025-02-17" still gives DEFAULT.
			sStr = sStr.replace("-", ".");
			sStr = sStr.replace("/", ".");
			// Prefix match in declaration order, so a partial date such as "17.02" returns the
			// first constant it starts.
			for (VersionDate value : VersionDate.values()) {
				if (value.getDateStr().startsWith(sStr))
					return value;
			}
			return DEFAULT;
		}
		VersionDate(String str) {
			dateStr = str;
		}
	}

    /**
     * North direction in motor coordinates; getImageColumnRatioNorth sends it through
     * m_matDataToDepth before converting it to an image column.
     */
    public static final Vectors.Vector3d ABSOLUTE_NORTH_DIRECTION_MOTOR = new Vectors.Vector3d(0.0,0.0,1.0);

	/**
	 * Constants used to persist
	 */
	public static final String TAG_INFILENAME = "INFILENAME";
	private static final String TAG_PRODUCERNAME = "PRODUCERNAME";
	public static final String XML_LOCATOR_UHD = "locatorUHD";
	public static final String XML_LOCATOR_UHD_PATH = "UHDLocator";
	public static final String XML_LOCATOR_STATUS = "status";
	public static final String XML_LOCATOR_PARENT = "parentLocator";
	static final String SURVEY_NAME_META = "SurveyName";

	static final String NEW_LINE = "\n";

	public static final int IMAGE_BLOCK_SIZE = 512;
	/**
	 * Uses a space, unlike the IMAGE_ROTATION property alias, so the two strings are not
	 * interchangeable.
	 */
	public static final String IMAGE_ROTATION = "IMAGE ROTATION";
	public static final String IMAGE_SLICES_DIR = "IMG";
	public static final String RES_DIR = "RES";
	public static final String LOCATOR_MISSING = "LOCATOR_MISSING";
	public static final String LOCATOR_ERROR = "LOCATOR_ERROR";

	public static final String NULLMETA = "";

	public static final String USERDATA = "USERDATA";

	/**
	 * Shared by every locator and keyed by document ID. Only setDocId writes to it, so a locator
	 * still carrying its initial ID is not in the map.
	 */
	private static final Map<String, RvLocator> s_map = new HashMap<>();

	/**
	 * These are radian bounds, -π/4 and -2π/5, that is -45° and -72°.
	 */
	public static final double lattitudeMinAngleRadianHighestAllowed = -0.7853981633974483;
	public static final double lattitudeMinAngleRadianLowestAllowed = -1.2566370614359172;
	public static final float limitLattitudeSearchRealInfoRatio = 0.2f;
	public static final int limitLattitudeSearchRealInfoIntensityThreshold = 6;

	public static final IRvFileExt.RvFileExt EXT_LOCATORPLAIN = new IRvFileExt.RvFileExt("loc");
	/**
	 * Files with this extension are only read through a project; see initFromFile.
	 */
	public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED		= new IRvFileExt.RvFileExt("myl");
	public static final String PointCloudSlicesDirectory = "PCS";
	public static final Color DEFAULT_FILLCOLOR = new Color(255, 0, 0);
	private static final Color DEFAULT_OUTLINECOLOR = new Color(0, 0, 0);
	private static final Color DEFAULT_FRAMEFILLCOLOR = new Color(255, 255, 255);
	private static final Color DEFAULT_FRAMEOUTLINECOLOR = new Color(0, 0, 0);
	public static final String NO_FILTER_SUFFIX = "_NOF";

	/**
	 * Identifier which uniquely identify the point cloud
	 */
	private String m_docId = "ID-UNKNOWN";

	/**
	 * List of site local areas attached to the current Locator
	 */
	private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<>();

    /// Offset to correct locator rotation
    protected double m_imageDeltaRotation = 0;

	private boolean m_bDirtyDemo = true;

	/**
	 * A new locator starts with INVALID_ID until setId is called.
	 */
	private int m_id = -1;
	public static final int INVALID_ID = -1;
	public static Predicate<Path> FILE_FILTER = RvLocator::isLocatorFile;
	private static final int UHD_ID = 0;
	public static final int START_ID = 1;
	public static final int TEMP_ID_MIN = 100001;
    /// List of acquisition keys a locator was imported from
    private ArrayList<String> acquisitionKeys = new ArrayList<>();
    /// Style for nodes in 2D
    private int symbolform = 1;
	/** symbol size */
	private int							symbolsize						= 6;
    /// Node fill and outline colors
    private Color fillcolor = DEFAULT_FILLCOLOR;
	/** symbol outline color */
	private Color						outlinecolor					= RvLocator.DEFAULT_OUTLINECOLOR;
	/** symbol outline size */
	private int							outlinesize						= 3;
	/** label font name */
	private String						fontname						= "Impact";
	/** label font size */
	private int							fontsize						= 11;
    /// Symbol form select or pointing dir ?
    private int frameform = 0;
	/** frame outline size */
	private int							frameoutlinesize				= 1;
    /// Point cloud search solid angle
    @Deprecated
    private double m_pointCloudSearchSolidAngle = 0.007853982038795948;
	/** whether the locator is calibrated  */
	private boolean						m_bIsCalibrated					= true;
	@Nullable
	private RvAppState m_appState;
	/**
	 * A weak reference is used so that this locator does not keep the demolisher alive. Readers
	 * must handle null.
	 */
	@Nullable
	private WeakReference<RvDemolisher> m_currentDemolisher;
	/**
	 * Locator name
	 */
	@NotNull
	private String m_name;
	/**
	 * The version date of the locator creation software.
	 * */
	private VersionDate					m_versiondate					= VersionDate.DEFAULT;
	/** was the locator processed in spatial index format*/
	private Boolean						m_ProcessedinSpatialIndex		= false;

	/**
	 * Root of the pseudo paths given to incomplete locators. getStatus tests for this prefix.
	 */
	public static final Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");
	@Nullable
	private Path m_pathLocFile;
	/** path prefix of the cubemap (locator mode).  */
	private String						m_cubemapDirectory;
	/**
	 * Top directory local to this locator. It contains all the folder of point cloud slice (tile).
	 *
	 * <br><br>
	 *
	 * @see #m_pointCloudSlicePrefix
	 */
	private String m_pointCloudDirectory;
    /// Prefix used to get all masks slices from, together with m_pointCloudSliceFormat
    private String m_pointCloudMaskSlicePrefix;
    /// Prefix used to get all slices from, together with m_pointCloudSliceFormat
    private String m_pointCloudSlicePrefix;
    private String m_pointCloudSliceFormat = ".dat"; // Format info for the slices that comprise this locator's point cloud.
	/** intensity min for a BW point cloud **/
	private int							m_BWINTENSITY_MIN				= 0;
	/** intensity med for a BW point cloud **/
	private int							m_BWINTENSITY_MED				= 1;
	/** intensity max for a BW point cloud **/
	private int							m_BWINTENSITY_MAX				= 255;
	/**
	 * matrix to link:
	 * <ul>
	 * <li>depth buffer coordinate system (column major, OpenGL matrix convention)
	 * <li> to point cloud tile(s) coordinate system (row major).
	 * </ul>
	 * Coordinate system axis:
	 * <ul>
	 * <li>Y front
	 * <li>Z up
	 * <li>X right side
	 * </ul>
	 */
	@NotNull
	private Matrices.Mat4d					m_matDepthToData				= RvMatrixTransformation.getIdentity4d();
	/**
	 * Transformation matrix linking this locator's data system to the depth buffer coordinate system.
	 */
	@NotNull
	private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();
    /**
     * Photo-to-data and its inverse form a pair; overwriteFrom rebuilds the inverse from the
     * forward matrix.
     */
    @NotNull private Matrices.Mat4d m_matPhotoToData = RvMatrixTransformation.getIdentity4d();
    @NotNull // translation and rotation by camera position
    private Matrices.Mat4d m_matDataToPhoto = RvMatrixTransformation.getIdentity4d();

    /// For central locators: (re)Build area headers
    @Deprecated
    private RvConfigurationManager m_areaHeadersManager = new RvConfigurationManager();
    /// For central locators: compute distance range
    @Deprecated
    private RvConfigurationManager m_distanceRangeManager = new RvConfigurationManager();
    /// For local area root node: Compute site structure
    @Deprecated
    private RvSiteStructurePov m_siteStructurePov = null;
	/** number of pixels in width of the depth buffer **/
	private int							m_theoricDepthBufferWidth		= 0;
	/**
	 * original image width. allows to compute the projection scale when the underlying cube map have been
	 * resized.
	 */
	private int							m_originalImageWidth			= 0;
	/**
	 * Height of original locator resolution
	 */
	private int m_originalImageHeight = 0;
	/**
	 * descriptive comment. Using carriage returns
	 * 
	 * @see #setComments(String)
	 * @see #setComments(Object) */
	@NotNull
	protected String					m_comments						= "";
	/**
	 * hyper link
	 */
	@NotNull
	private HyperPath					m_hyperPath						= new HyperPath();
	@NotNull
	private Path m_pathSourceUHD = RvUtilFile.PATH_EMPTY;
	/** all tags as read. */
	private final RvStringMap			m_tagMap						= new RvStringMap();
	/** creator id. **/
	private int							m_creatorId						= 0;
	/**
	 * This defaults to construction time and is replaced when the file has a "datecreation" tag.
	 */
	private Date						m_dateCreation					= new Date();
	@NotNull
	private StationType m_stationType = StationType.UNDEFINED;
	private boolean m_bDirty;
	@Deprecated
	private int m_headerSize = 12;
	/** value of the 'Locator Type' tag. */
 	@Deprecated
	private String						m_sSourceType					= "";
	/**
	 * Georeferencing flag of the locator.
	 */
	private boolean m_georefValue = true;
	/**
	 * Arbitrary descriptive field for panoramic acquisitions
	 * (camera version, pixel counts, etc..)
	 */
	private String m_acquisitionKey = "";
	
	@NotNull
	private LocSourceType m_sourceType = LocSourceType.UNDEFINED;

	/** gamma_correction for RGB field */
	private double						m_gammaCorrection				= 1.0;
    // Standard version of this Locator
    @Deprecated
    private RvLocator m_standardVersion = null;
    // High resolution version of this Locator
    @Deprecated
    private RvLocator m_highResoVersion = null;
	/**
	 * The immediate owners of the locator. The data will be released
	 * if this set becomes empty.
	 */
	private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();
	/** 
	 * Access to the physical data file. Can be <code>null</code> in case
	 * of a synthetic (or not yet persisted) locator.
	 */
	@Nullable protected RvPanoResourcePack m_packResources;
    /// Parameters on what to load
    @NotNull
    protected final PanoLocParams m_locParams;
	@NotNull
	protected String m_sProducerName = "UNDEFINED";
	@NotNull
	protected String m_sInFileName = "UNDEFINED";
	/**
	 * Does the locator has demolitions resources on disk (that is patches)
	 */
	private Boolean m_bHasDemoOnDisk;
	/**
	 * Caching for the path of the patch folder.
	 */
	@Nullable()
	private Path m_dirPatch;

	public double imageDeltaRotation()
	{
		return m_imageDeltaRotation;
	}

	protected void setImageDeltaRotation(double rotation, boolean bCompile)
	{
		// The rotation is kept in [0, 2π), so -π/2 is stored as 3π/2. Passing bCompile = false
		// leaves the matrices stale until calcMatrices is called.
		m_imageDeltaRotation = RvUtilGeom.positiveModulo(rotation, 2 * Math.PI);
		if (bCompile)
			calcMatrices();
	}

	@Deprecated
	@Nullable
	public RvPanoResourcePack getPackDest()
	{
		// This returns null when no demolisher is set or the demolisher has been garbage
		// collected.
		RvDemolisher demolisher = getDemolisher();
		if (demolisher != null)
			return getDemolisher().getPackDest();
		else
			return null;
	}

	public boolean demolitionAvailable()
	{
		if (getDemolisher() != null)
		{
			return true;
		}
		return false;
	}

	@Nullable
	public RvPanoResourcePack getBestPack()
	{
		RvPanoResourcePack packDest = getPackDest();
		// The destination pack is used only when a demolisher exists and demolition data is on
		// disk. Otherwise the regular pack, which may be null, is returned.
		return (packDest != null && hasDemoOnDisk(false)) ? packDest : getPack();
	}

	@NotNull
	public LocSourceType getSourceType()
	{
		return m_sourceType;
	}

	/**
	 * Any other type, including null, returns false and leaves both fields unchanged.
	 */
	public boolean setSourceType(@Nullable Object obj)
	{
		if (obj instanceof LocSourceType)
			m_sourceType = (LocSourceType) obj;
		else if (obj instanceof String)
			m_sourceType = LocSourceType.find((String) obj);
		else
			return false;

		// The deprecated string copy is kept in step with the enum so that getSourceTypeString
		// stays consistent.
		m_sSourceType = m_sourceType.toString();
		return true;
	}

	@NotNull
	public Path getPathRootDir()
	{
		Path pathLoc = getPathLocFile();
		// This returns an empty path, not null, when no locator file is set.
		return RvUtil.isNullOrEmpty(pathLoc) ? Paths.get("") : pathLoc.getParent();
	}

	@NotNull
	public Path getPathImagesDir()
	{
		RvPanoResourcePack packPano = getPack();
		// The image directory of the pack is resolved against the locator's directory. The result
		// is an empty path when there is no pack.
		return packPano == null ? Paths.get("")
				: getPathRootDir().resolve(packPano.getParams().getImageDirectory());
	}

	public String comments()
	{
		return m_comments;
	}

	public String commentsDisplayable()
	{
		// Newlines are stored as '#'. Any '#' typed into the comment text will also be shown as a
		// line break.
		return m_comments.replaceAll("#", "\n");
	}

	public boolean setComments(@NotNull String comment)
	{
		// Null is rejected despite the annotation, and the previous comment is kept.
		if (comment == null)
			return false;
		m_comments = comment;
		return true;
	}

	public boolean setComments(Object o)
	{
		if (o instanceof String)
			return setComments((String) o);
		return false;
	}

	public boolean setCommentsFromDisplay(String comment)
	{
		// This is the inverse of commentsDisplayable. A null argument throws a
		// NullPointerException here.
		m_comments = comment.replaceAll("\n", "#");
		return true;
	}

	public boolean setSourceUHD(Object obj)
	{
		return setSourceUHD(RvUtilFrom.toPath(obj));
	}

	public boolean setSourceUHD(@Nullable Path path)
	{
		// A null path, including a failed conversion from the Object overload, keeps the previous
		// UHD source.
		if (path == null)
			return false;
		else
		{
			m_pathSourceUHD = path;
			return true;
		}
	}

	@NotNull
	public Path getSourceUHD()
	{
		return m_pathSourceUHD;
	}

	@Reflect
	@Deprecated
	public String hyperlink()
	{
		return m_hyperPath.toString();
	}

	public HyperPath getHyperPath()
	{
		return m_hyperPath;
	}

	public void openlink()
	{
		HyperPath.open(m_hyperPath.getURI());
	}

	public boolean setHyperlink(Object obj)
	{
		HyperPath hyperPath;
		if (obj instanceof HyperPath)
			hyperPath = (HyperPath) obj;
		else if (obj instanceof String)
			hyperPath = new HyperPath((String) obj, Path.class);
		else
			return false;

		m_hyperPath = hyperPath;

		return true;
	}

	public int creatorId()
	{
		return m_creatorId;
	}

	public boolean setCreatorId(Object obj)
	{
		// A null or non-numeric object returns false and keeps the previous id.
		if (obj instanceof Integer)
			m_creatorId = (Integer) obj;
		else if (obj instanceof String)
			m_creatorId = RvUtilParsing.string2Number((String) obj, 0).intValue();
		else
			return false;
		return true;
	}

	public boolean setProducerName(@NotNull String s)
	{
		m_sProducerName = s;
		return true;
	}

	public boolean setProducerName(@Nullable Object o)
	{
		if (o instanceof String)
			return setProducerName((String) o);
		return false;
	}

	public boolean setInFileName(@NotNull String s)
	{
		m_sInFileName = s;
		return true;
	}

	public boolean setInFileName(@Nullable Object o)
	{
		if (o instanceof String)
			return setInFileName((String) o);
		return false;
	}

	public String getInFileName()
	{
		return m_sInFileName;
	}

	@NotNull
	public PanoLocParams getParams()
	{
		return m_locParams;
	}

	public String getCreatorName()
	{
		return getProducerName();
	}

	public String printType()
	{
		return RvTranslation.getString("PM_RvSiteStructurePov.ttc.18");
	}

	/**
	 * For nodes creation date
	 */
	public Date dateCreation()
	{
		return m_dateCreation;
	}

	public String dateCreationString(String format)
	{
		return RvUtilDate.getDateTimeString(m_dateCreation, format);
	}

	public boolean setDateCreation(Object obj)
	{
		// The field is overwritten even when the conversion yields null, so dateCreation() can
		// then return null.
		m_dateCreation = RvUtilDate.toDate(obj);
		if (m_dateCreation != null)
		{
			return true;
		}
		return false;
	}

	public RvAppState appState()
	{
		return m_appState;
	}

	/**
	 * @return the m_BWINTENSITY_MIN
	 */
	public int get_BWINTENSITY_MIN()
	{
		return m_BWINTENSITY_MIN;
	}

	/**
	 * @param m_BWINTENSITY_MIN
	 *            the m_BWINTENSITY_MIN to set
	 */
	public void set_BWINTENSITY_MIN(int m_BWINTENSITY_MIN)
	{
		this.m_BWINTENSITY_MIN = m_BWINTENSITY_MIN;
	}

	/**
	 * @return the m_BWINTENSITY_MED
	 */
	public int get_BWINTENSITY_MED()
	{
		return m_BWINTENSITY_MED;
	}

	/**
	 * @param m_BWINTENSITY_MED
	 *            the m_BWINTENSITY_MED to set
	 */
	public void set_BWINTENSITY_MED(int m_BWINTENSITY_MED)
	{
		this.m_BWINTENSITY_MED = m_BWINTENSITY_MED;
	}

	public int get_BWINTENSITY_MAX()
	{
		return m_BWINTENSITY_MAX;
	}

	/**
	 * @param m_BWINTENSITY_MAX
	 *            the m_BWINTENSITY_MAX to set
	 */
	public void set_BWINTENSITY_MAX(int m_BWINTENSITY_MAX)
	{
		this.m_BWINTENSITY_MAX = m_BWINTENSITY_MAX;
	}

	public int theoricDepthBufferWidth()
	{
		return m_theoricDepthBufferWidth;
	}

	public int originalImageWidth()
	{
		return getParams().getDimsOrig().width;
	}

	public int originalImageHeight()
	{
		return getParams().getDimsOrig().height;
	}

	/**
	 * @deprecated m_sourceType is now an enum managed by setSourceType and
	 *             getSourceType
	 */
	@Deprecated
	public String getSourceTypeString()
	{
		return m_sSourceType;
	}

	@Deprecated
	public RvSiteStructurePov siteStructurePov()
	{
		return m_siteStructurePov;
	}

	/**
	 * @return the stationType
	 */
	@NotNull
	public StationType getStationType()
	{
		return m_stationType;
	}

	public boolean setStationType(Object obj)
	{

		// Unlike the other setters, this one never rejects its input. Null, unknown types and
		// unmatched names all reset the station type to UNDEFINED, and the method returns true.
		if (obj instanceof StationType)
			m_stationType = (StationType) obj;
		else if (obj instanceof String)
			m_stationType = RvUtil.valueOf(StationType.class, (String) obj, StationType.UNDEFINED);
		else
			m_stationType = StationType.UNDEFINED;

		return true;
	}

	public List<RvSiteLocalArea> getAttachedSiteLocalAreas()
	{
		return m_attachedSiteLocalAreas;
	}

	@Override
	public String contextDependentType()
	{
		return "Locator";
	}

	public void setIsCalibrated(boolean val)
	{
		this.m_bIsCalibrated = val;
	}

	public boolean isCalibrated()
	{
		return this.m_bIsCalibrated;
	}

	public int headerSize()
	{
		return m_headerSize;
	}

	public int symbolform()
	{
		return symbolform;
	}

	public int symbolsize()
	{
		return symbolsize;
	}

	public Color fillcolor()
	{
		return fillcolor;
	}

	public Color outlinecolor()
	{
		return outlinecolor;
	}

	public int outlinesize()
	{
		return outlinesize;
	}

	public String fontname()
	{
		return fontname;
	}

	public int fontsize()
	{
		return fontsize;
	}

	public int frameform()
	{
		return frameform;
	}

	public Color framefillcolor()
	{
		return framefillcolor;
	}

	public Color frameoutlinecolor()
	{
		return frameoutlinecolor;
	}

	public int frameoutlinesize()
	{
		return frameoutlinesize;
	}

	public boolean setId(int val)
	{
		m_id = val;
		return true;
	}

	public int id()
	{
		return m_id;
	}

	public boolean name(String n)
	{
		m_name = n;
		return true;
	}

	public void setDirty(boolean bDirty)
	{
		m_bDirty = bDirty;
	}

	public boolean isDirty()
	{
		return m_bDirty;
	}

	@Nullable
	public Path shortPath()
	{
		if (getPathLocFile() == null)
			return null;
		// The result is relative to the grandparent of the locator's directory. For example,
		// "a/b/c/x.loc" has root "a/b/c", so the base is "a" and the result is "b/c/x.loc".
		return getPathRootDir().getParent().getParent().relativize(getPathLocFile());
	}

	public String name()
	{
		return m_name;
	}

	public VersionDate versiondate()
	{
		return m_versiondate;
	}

	public static boolean useZ2Res()
	{
		// This is true when MEDIUM is equal to or better than the current setting, that is, when
		// the configured quality is MEDIUM or lower.
		return QualityDB.MEDIUM.isEqualOrBetterThan(RvGraphicalSettings.getQualityDB());
	}

	public void attachToSiteLocalArea(RvSiteLocalArea area)
	{
		// The list is recreated if it is null. Duplicates are not filtered.
		if (m_attachedSiteLocalAreas == null)
			m_attachedSiteLocalAreas = new ArrayList<>();
		m_attachedSiteLocalAreas.add(area);
	}

	public double gammaCorrection()
	{
		return m_gammaCorrection;
	}

	public void setGammaCorrection(double val)
	{
		m_gammaCorrection = val;
	}

	public RvLocator getHighResoVersion()
	{
		return m_highResoVersion;
	}

	/**
	 * @return the m_standardVersion
	 */
	public RvLocator getStandardVersion()
	{
		return m_standardVersion;
	}

	@NotNull
	public RvLocator getPreferStandardVersion()
	{
		// This falls back to this locator, so the result is never null.
		if (m_standardVersion == null)
			return this;
		else
			return m_standardVersion;
	}

	@NotNull
	public RvLocator getPreferHighResoVersion()
	{
		if (m_highResoVersion == null)
			return this;
		else
			return m_highResoVersion;
	}

	public boolean isUHD()
	{
		// A locator counts as UHD if it has a linked standard version or if its station type is
		// UHD.
		if (m_standardVersion == null && getStationType() != StationType.UHD)
			return false;
		else
			return true;
	}

	public boolean isUHDAvailable()
	{
		if (isUHD() || getStationType() == StationType.SCANUHD)
		{
			return true;
		}
		return false;
	}

	public String getStandardVersionName()
	{
		if (m_standardVersion != null)
			return m_standardVersion.getName();
		else if (isUHD())
			return null;
		return getName();
	}

	/**
	 * @return Meta value of SURVEY_NAME_META field
	 */
	public String getSurveyName()
	{
		Object metadata = getMetadata(SURVEY_NAME_META);
		if (metadata != null)
		{
			return metadata.toString();
		}

		return null;
	}

	/**
	 * Joins the EDF metadata values of the UHD locator with '_', padding the floor
	 * and index values to two characters
	 */
	public String constructAndGetEDFName()
	{
		// Missing metadata is skipped without adding a separator. For example, PALIER "P4" and
		// INDEX "7" with nothing else set give "P4_07".
		final String[] metadataNames = {
				"EDF.PALIER",
				"EDF.CNPE",
				"EDF.TRANCHE",
				"EDF.BATIMENT",
				"EDF.PLANCHER",
				"EDF.LOCAL",
				"EDF.DATESCAN",
				"EDF.INDEX" };
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : metadataNames)
		{
			// Values are read from the UHD locator: this one if it is UHD, otherwise its
			// high-resolution version. If there is neither, the result is "".
			RvLocator locUHD = isUHD() ? this : getHighResoVersion();
			if (locUHD != null)
			{
				Object md = locUHD.getMetadata(s);
				if (md != null)
				{
					if (!first)
						sb.append("_");
					// A one-character floor value is given a leading zero, so "3" becomes "03".
					if (s.equals("EDF.PLANCHER")
							&& md.toString().length() < 2)
					{
						sb.append("0");
					}
					if (s.equals("EDF.INDEX")
							&& md.toString().length() < 2)
					{
						sb.append("0");
					}
					sb.append(md.toString());
					first = false;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a string with metadata <code>field1_field2_...</code>
	 *
	 * @param metas field to parse
	 */
	public String getEDFName(String... metas)
	{

		// A missing or empty value becomes "UNKNOWN-" plus the key, so every requested key keeps
		// its position. With no keys, the result is "".
		Function<String, String> mapper = (String meta) -> {
			String ret = getStringMetadata(meta);
			if (RvUtil.isNullOrEmpty(ret))
				return new StringBuilder("UNKNOWN-").append(meta).toString();

			return ret;
		};

		return Stream.of(metas).map(mapper).collect(Collectors.joining("_"));
	}

	public synchronized boolean isDirtyDemo()
	{
		// The demo is reported dirty only when a depth buffer exists, whatever the flag says.
		if (hasDepthBuffer() && m_bDirtyDemo)
			return true;
		else
			return false;
	}

	public synchronized void setDirtyDemo()
	{
		// The demo manager is marked dirty as well. Patches are cleared only once the locator has
		// a name.
		m_bDirtyDemo = true;
		RvDemoManager.getInstance().setDirty();

		if (name() != null)
		{
			clearPatches();
		}
	}

	public synchronized void setCleanDemo()
	{
		m_bDirtyDemo = false;
	}

	public Object getMetadata(String sKey)
	{
		return m_metadata.getMetadata(sKey);
	}

	/**
	 * @param sKey
	 * @return if key exist, return value. Else an empty string
	 */
	public String getStringMetadata(String sKey)
	{
		String str = m_metadata.getStringMetadata(sKey);
		// This never returns null. A missing key gives "".
		return str != null ? str : "";
	}

	public boolean isVirtual()
	{
		if (getSourceType() == LocSourceType.VIRTUAL)
			return true;
		return false;
	}
	
	public boolean isPOI()
	{
		if (getSourceType() == LocSourceType.POI)
			return true;
		return false;
	}
	
	public boolean isImportedPano()
	{
		if (getSourceType() == LocSourceType.PANO)
			return true;
		return false;
	}

	/**
	 * Return true if this locator is not external
	 */
	protected boolean isDeletableFromDisk()
	{
		return !isExternal();
	}

	public boolean isConvertable()
	{
		// Both incomplete and external locators can be converted.
		if (isIncomplete() || isExternal())
			return true;
		return false;
	}

	/**
	 * Incomplete locators are those whose publication status is UNCONVERTED
	 */
	public boolean isIncomplete()
	{
		if (getStatus() == RvSiteStructurePov.PublicationStatus.UNCONVERTED)
			return true;
		return false;
	}

    //  ------------------------------------------------------------------------
    //  Location to depth
    //  ------------------------------------------------------------------------

    //  ------------------------------------------------------------------------
    //  Photos to locator
    //  ------------------------------------------------------------------------

    //=========================================================================================

    public boolean isStatusUnknown() {
        return (getStatus() == RvSiteStructurePov.PublicationStatus.UNKNOWN ? true : false);
    }

    /**
     * Is at a different location than proj path?
     */
    public boolean isExternal() {
        // Incomplete and virtual locators are never external; with no related project every other
        // locator counts as external.
        if (isIncomplete() || isVirtual())
            return false;
        RvProject proj = getRelatedProject();
        if (proj != null)
            if (getPathRootDir().startsWith(proj.getPath()))
                return false;
        return true;
    }

    /**
     * Collects the reasons why this locator can't be converted.
     * @return the error lines, empty if there are none
     */
    public String canConvert() {
        StringBuilder sErrors = new StringBuilder();
        if (!isConvertable())
            sErrors.append("Can only generate an incomplete locator: " + name() + "\n");
        // A zero position is only logged and does not make the locator unconvertible.
        if (new Points.Point3d().equals(getCenter()))
            Rvlog.logger.warn("Locator " + name() + " position is zero!");
        if (getParent() == null)
            sErrors.append("Locator " + name() + " has Null parent!" + "\n");
        if (!hasValidID())
            sErrors.append("Locator " + name() + " has invalid ID: " + id() + "\n");
        if (getSourceType() == null || getSourceType() == LocSourceType.UNDEFINED)
            sErrors.append("Locator " + name() + " has invalid source type: " + getSourceType() + "\n");
        // The format is checked on the UHD source while the message prints the hyper path.
        if (!isValidSourceImage(getSourceUHD()))
            sErrors.append("Locator " + name() + " has invalid image format: " + getHyperPath() + "\n");
        if (!getSourceUHD().toFile().exists())
            sErrors.append("Locator " + name() + " source image not found: " + getSourceUHD() + "\n");

        return sErrors.toString();
    }

    public boolean hasValidID() {
        // An ID of 0 is valid but not positive; only negative IDs are invalid.
        return id() > -1;
    }

    public boolean hasPositiveID() {
        return id() > 0;
    }

    /**
     * The image type does not affect the result.
     */
    public boolean isOverwritable(@NotNull LocImageType locImageType) {
        return isDeletableFromDisk();
    }

    /**
     * GET a depth buffer with (possible) overriding via demo patch.
     * Functional behaviour depends on
     *    - feature DEMOL_VIEW
     *    - given canvasDim (Z or anything)
     *    - OctreeProjectionType
     */
    @Nullable
    public RvDepthBuffer getPatchedPickDB(CanvasDimensions eDim, boolean bBlocking) {
        RvPanoResourcePack pack = getOrCreatePack();
        if (pack == null) {
            Rvlog.logger.error("Pack is null for locator " + name());
            return null;
        }
        // Without the demolition feature the patch packs are never consulted.
        if (!Feature.DEMOL_VIEW.isAvailable())
            return pack.getDepthBuffer(LocImageType.HIGH_RES_DEPTH.setDim(eDim), null, bBlocking);

        RvPanoResourcePack packDest = getPackDest();

        RvDemoManager.OctreeProjectionType projType =
                RvDemoManager.getInstance().getActiveCampProjType();
        // In flatten mode a buffer from the destination pack wins, but only if that pack lists the
        // type and actually returns a buffer; otherwise the base pack is asked. All other
        // projection types get a patchable buffer.
        if (projType == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN) {
            LocImageType type = LocImageType.HIGH_RES_DEPTH.setDim(eDim);
            if (packDest != null && packDest.typeIsAvailable(type)) {
                RvDepthBufferPano db = packDest.getDepthBuffer(type, null, bBlocking);
                if (db != null)
                    return db;
            }
            return pack.getDepthBuffer(type, null, bBlocking);
        } else {
            return createPDB(eDim, bBlocking, packDest, pack);
        }
    }

    /**
     * Internal Method
     * Code for all CanvasDimensions (including the Z Special Case)
     */
    @Nullable
    public RvPatchableDepthBufferPano createPDB(CanvasDimensions eDim, boolean bBlocking,
                                              @Nullable RvPanoResourcePack packPatch,
                                              @NotNull RvPanoResourcePack packBase) {
        // This null is a configured outcome, not a failure, so callers must accept a null buffer.
        if (!RvGraphicalSettings.isLoadDB())
            return null; // settings say to us never to use DBs

        RvDepthBufferPano dbPatch = null;

        // The Z dimension always uses the Z depth type; every other dimension takes the best type
        // of this locator's own pack, not of packBase, so the same type is then requested from
        // both packs.
        LocImageType typeDB = (eDim == CanvasDimensions.Z ?
                                    LocImageType.Z_RES_DEPTH : getPack().getBestTypeDB());

        // Without the feature or a patch pack, dbPatch stays null and the result wraps the base
        // buffer alone.
        if (Feature.DEMOL_VIEW.isAvailable() && packPatch != null) {
            dbPatch = packPatch.getPatchDB(bBlocking, typeDB.setPatch(true));
        }
        RvDepthBufferPano dbBase = packBase.getDepthBuffer(typeDB, null, bBlocking);
        return RvPatchableDepthBufferPano.create(dbBase, dbPatch);
    }


    //  ==========================================================
    //	getters and setters
    //  ==========================================================

    public int getSymbolform() {
        return symbolform;
    }

    public void setSymbolform(int symbolform) {
        this.symbolform = symbolform;
    }

    public int getSymbolsize() {
        return symbolsize;
    }

    public void setSymbolsize(int symbolsize) {
        this.symbolsize = symbolsize;
    }

    public Color getFillcolor() {
        return fillcolor;
    }

    public void setFillcolor(Color fillcolor) {
        this.fillcolor = fillcolor;
    }

    public Color getOutlinecolor() {
        return outlinecolor;
    }

    public void setOutlinecolor(Color outlinecolor) {
        this.outlinecolor = outlinecolor;
    }

    public int getOutlinesize() {
        return outlinesize;
    }

    public void setOutlinesize(int outlinesize) {
        this.outlinesize = outlinesize;
    }

    public String getFontname() {
        return fontname;
    }

    public void setFontname(String fontname) {
        this.fontname = fontname;
    }

    public int getFontsize() {
        return fontsize;
    }

    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    public int getFrameform() {
        return frameform;
    }

    public void setFrameform(int frameform) {
        this.frameform = frameform;
    }

    public Color getFramefillcolor() {
        return framefillcolor;
    }

    public void setFramefillcolor(Color framefillcolor) {
        this.framefillcolor = framefillcolor;
    }

    public Color getFrameoutlinecolor() {
        return frameoutlinecolor;
    }

    public void setFrameoutlinecolor(Color frameoutlinecolor) {
        this.frameoutlinecolor = frameoutlinecolor;
    }

    public int getFrameoutlinesize() {
        return frameoutlinesize;
    }

    public void setFrameoutlinesize(int frameoutlinesize) {
        this.frameoutlinesize = frameoutlinesize;
    }

    public String getName() {
        return m_name;
    }

    public boolean setName(String sName) {
        if (sName == null) {
            Rvlog.logger.error("Can't set POV name: " + sName);
            return false;
        }

        // An unchanged name returns early, so neither the suffix nor the pseudo path is refreshed.
        if (m_name.equals(sName))
            return true;

        m_name = sName;
        getParams().setSuffix();
        // Update the path
        if (RvUtil.isNullOrEmpty(getPathLocFile()) || isIncomplete())
            setIncompletePseudoPath();
        return true;
    }

    public String getFileName() {
        // The extension follows the related project's crypt flag; with no related project the
        // plain extension is used.
        if (isCrypted())
            return EXT_LOCATORCRYPTED.ensureAppend(m_name, false);
        else
            return EXT_LOCATORPLAIN.ensureAppend(m_name, false);
    }

    private boolean isCrypted() {
        return RvUtil.defaultIfNull(getRelatedProject(), RvProject::isCrypted, false);
    }

    // -------------------------------------------------------------------------

    /**
     * @return Locator's database file
     */
    @Nullable
    public Path getPathLocFile() {
        return m_pathLocFile;
    }

    /**
     * Assumes the locator file lies in a directory named after the locator,
     * two levels below the returned path's level directory.
     */
    @Nullable
    public Path calcPathLocFile() {
        if (getPathLocFile() == null)
            return null;
        // Example: "lvl/A/A.loc" with name "B" yields "lvl/B/B.loc". The extension follows the
        // current crypt state, not the old file's.
        Path pathLevel = getPathLocFile().getParent().getParent();
        return pathLevel.resolve(name()).resolve(getFileName());
    }



    //=========================================================================================
    public final boolean setPathLocFile(@Nullable Path pathLocFile) {
        return setPathLocFile(pathLocFile, true);
    }

    /**
     * A null or empty path, or one without a locator extension, returns false and keeps the old
     * path. Setting the same path again returns true without touching the pack.
     */
    public final boolean setPathLocFile(@Nullable Path pathLocFile, boolean bCreatePack) {
        if (RvUtil.isNullOrEmpty(pathLocFile))
            return false;
        if (RvUtil.equalityCheck(getPathLocFile(), pathLocFile))
            return true;

        if (!isLocatorFile(pathLocFile))
            return false;

        m_pathLocFile = pathLocFile;

        if (bCreatePack)
            getOrCreatePack(true);

        return true;
    }

    public static boolean isLocatorFile(Path pathLocFile) {
        return EXT_LOCATORPLAIN.isFileExtension(pathLocFile)
                || EXT_LOCATORCRYPTED.isFileExtension(pathLocFile);
    }


    public boolean setPathLocRoot(Path pathLocRoot) {
        if (RvUtil.isNullOrEmpty(pathLocRoot))
            return false;
        // The file name comes from the current name and crypt state, so set the name first.
        return setPathLocFile(pathLocRoot.resolve(getFileName()));
    }

    @Nullable
    public Path getPathUserLocRoot(Path subDir) {
        return getPathUserLocRoot(getRelatedProject(), subDir);
    }

    @Nullable
    public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir) {
        Path path = IRvProject.getProjectPathDE(relatedProject);
        if (path == null)
            return null;

        return RvUtilFile.getPath(path, subDir.toString(), getName());
    }


    //==========================================================================================


    public void setSiteStructurePov(RvSiteStructurePov obj) {
        m_siteStructurePov = obj;
        // The site structure is passed on to both linked versions.
        if (m_highResoVersion != null)
            m_highResoVersion.setSiteStructurePov(obj);
        if (m_standardVersion != null)
            m_standardVersion.setSiteStructurePov(obj);
    }

    @Deprecated
    public RvSiteStructure getRelatedSiteStructure() {
        if (m_siteStructurePov == null || m_siteStructurePov.getParent() == null)
            return null;
        return m_siteStructurePov.getParent().structure();
    }

    @Override
    public RvProject getProject() {
        return getRelatedProject();
    }

    @Override
    @Nullable
    public RvProject getRelatedProject() {
        // The site structure's project takes precedence; the group structure is the fallback.
        RvSiteStructure siteStructure = getRelatedSiteStructure();
        if (siteStructure != null)
            return siteStructure.getProject();
        if (m_siteStructurePov != null && m_siteStructurePov.getRelatedGroupStructure() != null) {
            return m_siteStructurePov.getRelatedGroupStructure().getRelatedProject();
        }
        return null;
    }


    //=========================================================================================

    public Points.Point3d positionCommon() {
        RvProject proj = getRelatedProject();
        Points.Point3d ptCenter = getCenter();
        // Without a related project the center is returned in data coordinates.
        return (proj == null ? ptCenter
                             : proj.getDataToCommon(ptCenter.x, ptCenter.y, ptCenter.z, false));
    }

    public String getDateModifiedAsString() {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm");
        // The creation date is formatted as two-digit day, month and year, two spaces, then
        // 24-hour time; no date gives an empty string.
        return (dateCreation() == null) ? "" : df.format(dateCreation());
    }

    public void setTransformationMatrices(Matrices.Mat4d matLocToData) {
        m_matDepthToData = new Matrices.Mat4d(matLocToData);
        m_matDataToDepth = RvMatrixTransformation.invert(m_matDepthToData);

        m_matPhotoToData = new Matrices.Mat4d(matLocToData);
        // The photo matrices are the depth matrix turned about the Y axis by imageDeltaRotation(),
        // so the photo and depth frames share one origin and differ only in heading. Each inverse
        // is recomputed right after its forward matrix so the two in a pair always match.
        RvMatrixTransformation.rotY(m_matPhotoToData, imageDeltaRotation());
        m_matDataToPhoto = RvMatrixTransformation.invert(m_matPhotoToData);
    }

    /**
     * Only global translation.
     * @return isOk
     */
    public boolean setCenter(@Nullable Tuple3 pos) {
        if (pos == null)
            return false;
        // Only the translation of the depth-to-data matrix is written here; its rotation is kept,
        // and the other three matrices are left to calcMatrices, which must therefore follow.
        m_matDepthToData.setTranslation(pos.toVector3d());

        calcMatrices();
        return true;
    }

    // ------------------------------------------------------------------------

    @NotNull
    public Points.Point3d getCenter() {
        // The center is the translation part of the depth-to-data matrix, so it always follows
        // setCenter and setTransformationMatrices.
        return RvMatrixTransformation.getTranslation(m_matDepthToData);
    }

    @NotNull
    public Vectors.Vector3d getEulerAngles() {
        return RvMatrixTransformation.getRollPitchYaw(m_matDepthToData);
    }

    @NotNull
    public Points.Point3d position() {
        return getCenter();
    }

    /** @return the station's real X axis in motor coordinates: the motor frame's first column, negated (see RvTransformations) */
    @NotNull
    public Vectors.Vector3d axisX() {
        Vectors.Vector3d axis = RvMatrixTransformation.getAxisX(m_matDepthToData);
        axis.negate();
        return axis;
    }

    @NotNull
    public Vectors.Vector3d axisY() {
        return RvMatrixTransformation.getAxisY(m_matDepthToData);
    }

    @NotNull
    public Vectors.Vector3d axisZ() {
        return RvMatrixTransformation.getAxisZ(m_matDepthToData);
    }

    // ------------------------------------------------------------------------

    @NotNull
    public Matrices.Mat4d matDepthToData() {
        return m_matDepthToData;
    }

    @NotNull
    public Matrices.Mat4d matDataToDepth() {
        return m_matDataToDepth;
    }

    @NotNull
    public Matrices.Mat4d matPhotoToData() {
        return m_matPhotoToData;
    }

    @NotNull
    public Matrices.Mat4d matDataToPhoto() {
        return m_matDataToPhoto;
    }

    //===========================================================================================

    public Boolean is_ProcessedinSpatialIndex() {
        return m_ProcessedinSpatialIndex;
    }

    /**
     * The setter takes a primitive, so the boxed field is never set to null through it.
     */
    public void set_ProcessedinSpatialIndex(boolean bool) {
        m_ProcessedinSpatialIndex = bool;
    }

    public boolean isGeoref() {
        return m_georefValue;
    }

    public String getProducerName() {
        return m_sProducerName;
    }


    //  ==========================================================
    //	High resolution / standard version linking
    //  ==========================================================

    /**
     * The (already existent) locator is linked with a high resolution version.
     * @param locHR
     */
    public void setHighResoVersion(RvLocator locHR) {
        m_highResoVersion = locHR;
        // A linked locator takes over this site structure only when it has none of its own.
        if (m_highResoVersion.siteStructurePov() == null)
            m_highResoVersion.setSiteStructurePov(m_siteStructurePov);

        // Linking marks this locator, not the linked one, as SCANUHD, and the suffix is then
        // recomputed.
        setStationType(StationType.SCANUHD);
        getPack();
        getParams().setSuffix();
    }

    /**
     * The locator is linked with its standard version.
     * @param loc
     * @return false if loc is null
     */
    public boolean setStandardVersion(@Nullable RvLocator loc) {
        if (loc == null) {
            Rvlog.logger.error("setStandardVersion null locator");
            return false;
        }
        m_standardVersion = loc;
        if (m_standardVersion.siteStructurePov() == null)
            m_standardVersion.setSiteStructurePov(m_siteStructurePov);

        setStationType(StationType.SCANUHD);
        getPack();
        getParams().setSuffix();
        return true;
    }

    public String getUserRelativeFileName() {
        // Without an app state the full path is returned; with one, null means no site structure
        // and an empty string means no related project.
        if (m_appState == null)
            return getPathLocFile().toString();

        if (siteStructurePov() == null)
            return null;
        if (RvProjectManager.getRelatedProject(siteStructurePov()) != null) {
            Path pathFull = getPathLocFile();
            Path pathLeading = Paths.get(RvProjectManager
                    .getRelatedProject(siteStructurePov()).getDEDirectory(), "STATIONS");

            // The result is relative to the project's DE directory plus "STATIONS".
            Path pathRel = pathLeading.relativize(pathFull);
            return pathRel.toString();
        }
        return "";
    }


    //=============================  Panels, Owners and Ownership =================================

    @Deprecated
    @NotNull
    private List<RvPanel> calcActivePanels() { // could be heavy

        List<RvPanel> panels = (appState() != null)
                ? appState().getPanelsForType(RvAppState.FrameType.POV) : null;

        List<RvPanel> panelsOfThisLocator = new ArrayList<>();
        if (panels == null)
            return panelsOfThisLocator;

        for (RvPanel panel : panels)
            if (equivalentOrPartner(panel.canvas()
                    .getPointOfView()
                    .usedLocator()))
                panelsOfThisLocator.add(panel);

        return panelsOfThisLocator;
    }

    public void setIsActiveInPanel(boolean val, RvPanelPointOfView panel) {
        // a station read outside a project has no item to tell
        if (m_siteStructurePov != null)
            m_siteStructurePov.pointOfViewItem().fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
    }

    public boolean isActiveInAPanel() {
        return RvAppState.ifCurrentTest(as -> as.panels()
                .stream()
                .anyMatch(panel -> {
                    if (panel instanceof RvPanelPointOfView) {
                        RvPanelPointOfView pov = (RvPanelPointOfView) panel;
                        // Identity comparison: an equivalent or partner locator does not count
                        // here, and only point-of-view panels are checked.
                        if (pov.locator() == this) {
                            return true;
                        }
                    }
                    return false;
                }));
    }

    public boolean isStillNeeded() {
        // Owners in m_ownersLocator play no part; only display in a panel counts.
        return isActiveInAPanel();
    }

    public boolean hasOwner(IOwner<RvLocator> owner) {
        return m_ownersLocator.contains(owner);
    }


    //=========================================================================================

    @Nullable
    public LocImageType getOverridingImageType(@Nullable LocImageType askedImageType) {
        if (askedImageType == null)
            return null;

        // Without a pack the asked type is returned unchanged; a null request stays null.
        if (!hasPack())
            return askedImageType;

        return getPack().getBestImageType(askedImageType, true);
    }

    // ----------------------------------------------------------------------

    public String pointCloudSlicePrefix(String acquisitionKey) {
        // A null and an empty key behave alike. The parts are joined as strings with a hard-coded
        // backslash, e.g. key "A1" gives root + "\" + "A1\" + directory + prefix.
        return (acquisitionKey == null || acquisitionKey.equals("")
                ? getPathRootDir() + "\\" + m_pointCloudDirectory + m_pointCloudSlicePrefix
                : getPathRootDir() + "\\" + acquisitionKey + "\\" + m_pointCloudDirectory + m_pointCloudSlicePrefix
        );
    }

    public String pointCloudSliceFormat() {
        return m_pointCloudSliceFormat;
    }
    //  ==========================================================
    // constructors
    //  ==========================================================

    public static RvLocator createIncompletePanoLoc() {
        RvLocator loc = new RvLocator();
        loc.getOrCreatePack(false);
        return loc;
    }

    public RvLocator(RvLocator locSource) {
        // The params are built before overwriteFrom so it works on an initialized object. This
        // constructor skips setDefaults and setConfigStuff, unlike copyFrom, which starts from the
        // fully configured default constructor.
        m_locParams = new PanoLocParams(this);
        overwriteFrom(locSource);
    }

    public RvLocator() {
        this(null, null, false);
    }

    public RvLocator(@NotNull String sName) {
        this(null, null, false);
        // Assigned after delegation so that it overrides whatever setDefaults("") left in place.
        m_name = sName;
    }

    public RvLocator(@Nullable Path locatorFullPath) {
        this(locatorFullPath, null);
    }

    public RvLocator(@Nullable Path locatorFullPath, @Nullable RvProject proj) {
        this(locatorFullPath, proj, true);
    }

    public RvLocator(@Nullable Path fileLocFull, @Nullable RvProject proj, boolean bLoad) {
        this(fileLocFull, proj, bLoad, null);
    }

    public RvLocator(@Nullable Path fileLocFull, @Nullable RvProject proj, boolean bLoad, @Nullable RvStringMap locCache) {
        m_locParams = new PanoLocParams(this);
        // Order matters: defaults first, then configuration values over them, then the path. The
        // pack is created once the locator is read (its resources follow its tags), and a null or
        // empty path is silently ignored.
        setDefaults(""); // first defaults
        setConfigStuff();

        setPathLocFile(fileLocFull, false);

        if (bLoad && load(null, proj, locCache))
            getOrCreatePack(true);
    }

    // --------------------------------------------------------------------------------------

    /**
     * Reads the display settings and the point cloud search angle from the configuration.
     */
    private void setConfigStuff() {
        m_appState = RvAppState.getCurrent();
        // Without an app state the field initializers stay in force.
        if (m_appState == null)
            return;

        // The fallbacks here (10 and 2) differ from the field initializers (6 and 3), so a locator
        // built with an app state gets different defaults even when the keys are absent.
        symbolsize = m_appState.configurationManager()
                .getInt("STATION ITEM TOP VIEW HALF SIZE", 10);
        fillcolor = (Color) m_appState.configurationManager()
                .getConfigurationItem("STATION ITEM TOP VIEW FILL COLOR");
        outlinecolor = (Color) m_appState.configurationManager()
                .getConfigurationItem("STATION ITEM TOP VIEW OUTLINE COLOR");
        outlinesize = m_appState.configurationManager()
                .getInt("STATION ITEM TOP VIEW OUTLINE SIZE", 2);
        // The configured tolerance is in degrees and stored in radians: the fallback 0.001 degrees
        // gives about 1.745e-5 radians.
        m_pointCloudSearchSolidAngle = m_appState.configurationManager()
                .getDouble("LOCATOR POINT CLOUD SEARCH TOLERANCE ANGLE", 0.001) * Math.PI / 180;
    }

    //=========================================================================================

    public static RvLocator copyFrom(RvLocator source) {
        RvLocator dest = new RvLocator();
        dest.overwriteFrom(source);
        return dest;
    }

    // -- Resources


    // -- Doc

    // -- Image transformations

    // -- DB stuff

    // -- Style
    /// Frame fill color and outline color (Used for pointing dir?)
    private Color framefillcolor = DEFAULT_FRAMEFILLCOLOR, frameoutlinecolor = DEFAULT_FRAMEOUTLINECOLOR;

    // -- imported info

    // -- dataset info (DEPRECATED)

    // -- Slice infos

    // -- 3D Transform and intensity info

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
                String pcs_dir = PointCloudSlicesDirectory;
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
        final PanoLocParams params = getParams();
        if (originalImageWidth() != 0 && originalImageHeight() != 0) {
            outLocator.println("ORIGINAL WIDTH:: " + originalImageWidth());
            outLocator.println("ORIGINAL HEIGHT:: " + originalImageHeight());
        }
        // The image parameters, as PanoLocParams reads them back, for a station that has its images.
        if (params.getNumCols() != 0) {
            outLocator.println("IMAGE PREFIX:: " + params.getImageSlicePrefix());
            outLocator.println("IMAGE LONGITUDE SUBDIVISION:: " + params.getNumCols());
            outLocator.println("IMAGE MARGIN:: " + params.imageMargin());
            outLocator.println("LIMIT LATTITUDE:: " + params.getLimitLattitude());
            outLocator.println("PIXEL TYPE:: " + params.getPixelType());
            outLocator.println("IMAGE BLOCK LOAD MODE:: " + params.imageBlockLoadMode());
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

	/**
	 * Sets the property matching the tag; unknown tags are added to the metadata.
	 * @param tag metadata tag
	 * @param dataStr data
	 * @param line line number in the locator file, -1 if none
	 * @return false if the data could not be interpreted
	 */
	private boolean setLocatorTag(String tag, String dataStr, int line) {		
		// The raw value is stored before parsing, so a tag that fails to parse still shows up in
		// the tag map.
		m_tagMap.put(tag, dataStr);
		try {
			switch (tag.toLowerCase()) {
			case "id":
				setId(Integer.parseInt(dataStr)); // -> setId
				break;

			case "calibrated":
				// Only exactly 1 means calibrated. A non-numeric value throws and leaves the flag
				// as it was, which is true after readLocatorInfo's reset.
				if (Integer.parseInt(dataStr) == 1) {
					m_bIsCalibrated = true;
				} else {
					m_bIsCalibrated = false;
				}
				break;

			case "georef":
				// Only "final" or "true", in any case, mark the georeferencing as valid. Any other
				// text clears it.
				m_georefValue = dataStr.equalsIgnoreCase("final") || dataStr.equalsIgnoreCase("true");
				break;

			case "fillcolor":
				fillcolor = readColorInLine(dataStr);
				break;

			case "outlinecolor":
				outlinecolor = readColorInLine(dataStr);
				break;

			case "outlinesize":
				outlinesize = Integer.parseInt(dataStr);
				break;

			case "symbolform":
				symbolform = Integer.parseInt(dataStr);
				break;

			case "symbolsize":
				symbolsize = Integer.parseInt(dataStr);
				break;

			case "fontname":
				fontname = dataStr;
				break;

			case "fontsize":
				fontsize = Integer.parseInt(dataStr);
				break;

			case "frameform":
				frameform= Integer.parseInt(dataStr);
				break;

			case "framefillcolor":
				framefillcolor = readColorInLine(dataStr);
				break;

			case "frameoutlinecolor":
				frameoutlinecolor = readColorInLine(dataStr);
				break;

			case "frameoutlinesize":
				frameoutlinesize = Integer.parseInt(dataStr);
				break;

			case "name":
				m_name = dataStr;
				break;

			case "versiondate":
				m_versiondate = VersionDate.fromString(dataStr);
				break;

			case "locator type":
				// The raw text is kept in the deprecated field, while the station type is looked
				// up from the upper-cased text.
				m_sSourceType = dataStr;   			
				setStationType(StationType.getTypeFromString(dataStr.toUpperCase())); 
				break;

			// The value is ignored: the mere presence of this tag marks the locator as spatially
			// indexed, even "0".
			case "spatial indexed":
				m_ProcessedinSpatialIndex = true;
				break;

			case "bwintensity_min":
				m_BWINTENSITY_MIN = Integer.parseInt(dataStr);
				break;

			case "bwintensity_med":
				m_BWINTENSITY_MED = Integer.parseInt(dataStr);
				break;

			case "bwintensity_max":
				m_BWINTENSITY_MAX = Integer.parseInt(dataStr);
				break;

			case "point cloud prefix":
				m_pointCloudSlicePrefix = dataStr;
				break;

			case "mask prefix":
				m_pointCloudMaskSlicePrefix = dataStr;
				break;

			case "format":
				m_pointCloudSliceFormat = dataStr;
				break;

			case "point cloud directory":
				// A backslash is appended, so the stored directory always ends with a separator
				// and the value in the file must not.
				m_pointCloudDirectory = dataStr + "\\";
				break;

			case "cubemap directory":
				m_cubemapDirectory = dataStr;
				break;

			case "image rotation":
				// An empty or non-numeric rotation is logged and falls back to 0. Any value is
				// then wrapped into one turn, so -π/2 is stored as 3π/2.
				double imageRotation = 0.0;
				if (RvUtil.isNullOrEmpty(dataStr)){
					Rvlog.logger.error(RvUtil.fmt("RvLocator::getLocatorInfo: 'IMAGE ROTATION' is empty! (%s)", name()));
				}
				else if (!RvUtilParsing.isNumeric(dataStr)) {
					Rvlog.logger.error(RvUtil.fmt("Locator %s has an 'IMAGE ROTATION' not numeric : '%s", name(), dataStr));
				}
				else {
					imageRotation = RvUtilParsing.string2Number(dataStr, 0D).doubleValue();
				}

				setImageDeltaRotation(RvUtilGeom.positiveModulo(imageRotation, 2D*Math.PI), false);
				break;

			case "width":
				m_theoricDepthBufferWidth = Integer.parseInt(dataStr);
				break;

			case "original width":
				getParams().getDimsOrig().width = Integer.parseInt(dataStr);
				break;

			case "original height":
				getParams().getDimsOrig().height = Integer.parseInt(dataStr);
				break;

			case "scanner position":
			{
				// Only the translation is set here, so position and axis tags may arrive in any
				// order without overwriting each other.
				final Vectors.Vector3d pos = RvUtilParsing.parseVector3(dataStr);
				m_matDepthToData.setTranslation(RvTransformations.realToMotor(pos));
			}
			break;

			case "scanner axis x":
			{
				// The scanner axes are remapped into the depth-buffer frame (Y front, Z up, X
				// right). Scanner X is negated and becomes X, scanner Y becomes Z, and scanner Z
				// becomes Y. Changing any sign or slot mirrors or tilts every projection.
				final Vectors.Vector3d axisX = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisX);
				axisX.normalize();
				axisX.scale(-1D);
				RvMatrixTransformation.setAxisX(m_matDepthToData, axisX);
			}
			break;

			case "scanner axis y":
			{
				final Vectors.Vector3d axisY = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisY);
				axisY.normalize();
				RvMatrixTransformation.setAxisZ(m_matDepthToData, axisY);
			}
			break;

			case "scanner axis z":
			{
				final Vectors.Vector3d axisZ = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisZ);
				axisZ.normalize();
				RvMatrixTransformation.setAxisY(m_matDepthToData, axisZ);
			}
			break;


			// The value is milliseconds since the epoch, as taken by the Date(long) constructor.
			case "datecreation":
				m_dateCreation = new Date(Long.parseLong(dataStr));
				break;

			case "gamma_correction":
				m_gammaCorrection = Double.parseDouble(dataStr);  				
				break;

			// "||" encodes a line break, so multi-line comments fit on one line of the locator
			// file.
			case "comments": // << "||" > "\n"
				setComments(dataStr.replace("||", "\n")); 
				break;

			case "producername"://<< this.setProducerName(...)
				setProducerName(dataStr.toUpperCase());
				break;

			case "infilename": //<< this.setInFileName(...)
				setInFileName(dataStr.toUpperCase());
				break;

			case "infiletype": // << this.setSourceType
				setSourceType(dataStr.toUpperCase());
				break;

			case "creatorid":
				m_creatorId = Integer.parseInt(dataStr);
				break;

			case "acquisition key":
				acquisitionKeys.add(dataStr);
				break;

			case "hyperlink":
				m_hyperPath = new HyperPath(dataStr, URI.class);
				break;

			// Unknown tags are kept as metadata, with the same "||" to line-break decoding as
			// comments.
			default:
				m_metadata.addMetadata( tag, dataStr.replace("||", "\n"));  				
			}    		

			return true;

		} catch ( Exception e ) {

			Path path = getPathLocFile();

			if (line == -1) {
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}", path.getFileName(), line));					
			} else {
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", path.getFileName()));
			} 

			if (e instanceof NumberFormatException) {
				Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number", dataStr));
			}
			else {
				Rvlog.logger.error( Rvlog.toString(e) );
			}
			Rvlog.logger.error(">>> continuing. but please solve.");

			return false;
		}
	}

	/**
	 * The expected form is "R G B" with single spaces and each value in 0..255. Fewer parts, a
	 * double space or an out-of-range value throws, and the caller's catch turns that into a false
	 * return.
	 */
	private Color readColorInLine(String dataStr) {
		String[] dataSplit = dataStr.split(" ");
		return (new Color(Integer.parseInt(dataSplit[0].trim()), Integer.parseInt(dataSplit[1].trim()), Integer.parseInt(dataSplit[2].trim())));
	}

	/**
	 * Read the locator info, from the cache if given, else from the locator file.
	 * @param msgmgr optional manager for GUI warning messages
	 * @param cache optional cached tags
	 * @param project optional project, needed for encrypted locators
	 * @return true on success
	 */
	private boolean readLocatorInfo(@Nullable RvMessageManager msgmgr, 
			@Nullable RvStringMap cache, 
			@Nullable IRvProject project) {
		// These are reset before reading so that re-reading a locator does not accumulate
		// acquisition keys or keep comments from the previous read.
		m_comments = "";
		m_bIsCalibrated = true;
		acquisitionKeys = new ArrayList<>();

		// Cached tags take priority and the locator file is then not opened at all.
		if (cache != null) {
			initialize(cache);
		} else {
			if (! initFromFile(msgmgr, project)) {
				return false;
			}
		}
		// This runs after either source so that missing station and source types are replaced by
		// UNDEFINED.
		setPathAndTypes();

		return true;
	}   		  


	/** 
	 * Read the locator file.
	 * @return true en cas de succès
	 */
	@SuppressWarnings("nls")
	private boolean initFromFile(@Nullable RvMessageManager msgmgr, @Nullable IRvProject project) {
		try {
			Path path = getPathLocFile();
			if (path == null) {
				return false;
			}

			// open Locator File
			File fileToLoad = path.toFile();
			if (!fileToLoad.exists()) {
				String s = "Cannot load missing locator file: " + getPathLocFile(); //NLS
				if (msgmgr != null) {
					msgmgr.logMessage(LOCATOR_MISSING, getPathLocFile().toString()); //NLS
				} else {
					Rvlog.logger.error(s);
				}			    	
				return false;
			}

			// Encrypted locators can only be decoded through the project's translateStream, so
			// without a project the read stops here.
			if (project == null && EXT_LOCATORCRYPTED.isFileExtension(fileToLoad)) {
				String s = "Trying to read an encrypted file without a project: " + getPathLocFile().toString(); //NLS

				if (msgmgr != null) {
					msgmgr.logMessage(LOCATOR_MISSING, s); //NLS
				} else {
					Rvlog.logger.error(s);
				}			    	
				return false;
			}

			try( InputStream fis = new FileInputStream(fileToLoad) ) {			

				Reader theReader = getDataReader(fis, project);			

				BufferedReader bufferedReader = new BufferedReader(theReader);			
				AtomicInteger linecounter = new AtomicInteger(0);

				// The counter is passed to the factory before sorting, so each line is numbered in
				// file order, not sorted order.
				LocFileLine[] theLines= bufferedReader.lines()
						.map(LocFileLine.Factory(linecounter))
						.sorted()
						.toArray(LocFileLine[]::new);

				initialize(theLines);


			} catch (IOException ex) {
				// An I/O failure returns false and is reported only when a message manager is
				// given.
				if (msgmgr != null) {
					msgmgr.logMessage(LOCATOR_ERROR, new StringBuilder().append(getPathLocFile()).append(" (read of file impossible) ").toString()); //NLS
				}
				return false;
			}


			catch (Exception ex) {
				if (RvDebug.isDevelopmentEnvironment()) {
					Rvlog.logger.error("RvLocator::getLocatorInfo => failed loading locator " + getPathLocFile());
					Rvlog.logger.error( Rvlog.toString(ex));

				}
				if (msgmgr != null) {
					msgmgr.logMessage(LOCATOR_ERROR, new StringBuilder().append(getPathLocFile()).append(" (file content generate an error)").toString()); //NLS
				}
				return false;

			}

			return true;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * Set proper instantiation from tags
	 */
	public void setPathAndTypes() {
		if (getStationType() == null) {
			Rvlog.logger.error("RvLocator::getLocatorInfo => failed to find locator type, using UNDEFINED.");
			setStationType(StationType.UNDEFINED); 
		}
		if (getSourceType() == null) {
			setSourceType(LocSourceType.UNDEFINED);   
		}
	}
	
	/**
	 * Sets as many properties of this locator as possible from the <code>RvStringMap</code>.
	 * @param mLines RvStringMap representation of the locator
	 */
	private void initialize(@NotNull RvStringMap mLines) {
		// set bean properties
		mLines.forEach(this::setLocatorTag);

		// Parameters receive the same tag map after the locator's own properties have been set.
		getParams().initialize(mLines);		
	}

	/**
	 * Sets as many properties of this locator as possible from the lines of the locator file.
	 * @param aLines lines of the locator file
	 */
	private void initialize(LocFileLine[] aLines) {
		// set bean properties
		Stream.of(aLines).forEach(this::setLocatorTag);

		getParams().initialize(aLines);		
	}

	private Reader getDataReader(InputStream stream, @Nullable IRvProject project) throws RvCryptoException{
		// Without a project the bytes are read as they are; the reader uses the platform default
		// charset in both cases.
		return new InputStreamReader((project == null) ? stream : project.translateStream(stream));
	}

	/// <summary>
	/// Update the locator file tag if already exist, or create it
	/// </summary>
	/// <param name="TagName">TagName to Update</param>
	/// <param name="TagValue">TagValue to set</param>
	public void Update_Locator_Tag(String TagName, String TagValue)  {
		// The file is rewritten to a .tmp file. The first line whose tag matches, ignoring case,
		// is replaced and later duplicates are copied unchanged.
		String line = "";
		String locFilename = getPathLocFile().toString();
		String FileExtension = FilenameUtils.getExtension(locFilename);    	
		String FileName = FilenameUtils.removeExtension(locFilename);			
		boolean is_Tagged = false;
		String locatorEndSection = "-- LOCATOR END --";

		try {
			// Create the FileBuffer object 
			FileReader fileReader = new FileReader(locFilename);
			BufferedReader bufferedReader = new BufferedReader(fileReader);			
			FileWriter outFile_locator = null;
			PrintWriter outLocator = null;
			try {
				outFile_locator = new FileWriter(FileName + ".tmp");					
				outLocator = new PrintWriter(outFile_locator);					
			}
			catch (IOException e) { Rvlog.logger.debug(Rvlog.toString(e)); }			

			if (outLocator != null) {
				// Read file line by line until EOF
				line = bufferedReader.readLine(); 
				while (line != null) {
					if (is_Tagged)
						outLocator.println(line); 		
					else {
						   String [] tmpSplit = line.split("::");
                            if (tmpSplit.length > 1) {
                                String tag = tmpSplit[0].toUpperCase();
								if (tag.equals(TagName.toUpperCase())) {                                   
									is_Tagged = true;
									outLocator.println(TagName + ":: " + TagValue);									
								} else                                
									outLocator.println(line);
                            } else {                                 
                                 // If the tag was not found before the end marker, it is inserted
                                 // just above the marker so that it stays inside the locator
                                 // section.
                                 if (line.toUpperCase().equals(locatorEndSection)) {                                                                      
                                     outLocator.println(TagName + ":: " + TagValue); 
                                     is_Tagged = true;
                                     outLocator.println(locatorEndSection);
                                 } else                                  
                                     outLocator.println(line);
                            }
					}    			             
					// Read and append the next line.
					line = bufferedReader.readLine(); 
				}

				// If there was neither a matching tag nor an end marker, the tag is appended as
				// the last line.
				if (!is_Tagged) {
					outLocator.println(TagName + ":: " + TagValue);					
					is_Tagged = true;
				}
				while (line!=null){ 
					outLocator.println(line); 					
					// Read and append the next line.
					line = bufferedReader.readLine(); 
				}
			}
			// Close and clean up.
			bufferedReader.close();
			bufferedReader = null;
			fileReader.close();
			fileReader = null;
			outLocator.close();

			// Any older .bak file is removed, the original becomes the new .bak, and the .tmp file
			// takes the original name. The previous content is therefore kept as one backup.
			File backupfile = RvFileOpsWrapper.GetFile(FileName + ".bak");
			if (backupfile.exists())
				backupfile.delete();

			File inputfile = RvFileOpsWrapper.GetFile(FileName + "." + FileExtension);
			inputfile.renameTo(backupfile);
			File outputfile = RvFileOpsWrapper.GetFile(FileName + ".tmp");
			outputfile.renameTo(inputfile);				
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Erreur lors de la mise \ufffd jour du locator", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Return the position of the direction vector on the spherical image.
	 * 
	 * @param directionInDataSys direction in the data coordinate system, not necessarily normalized.
	 * @param angleStart start angle of the sweep.
	 * @return position on the image
	 */
	public Points.Point2d getSphericalCoordinates(Vectors.Vector3d directionInDataSys, double angleStart) {	
		// This uses the cached data-to-depth matrix, not m_matDepthToData.
		return RvLocatorHelper.getSphericalCoordinates(directionInDataSys, angleStart, m_matDataToDepth);
	}

	//================ COORDINATE CONVERSIONS ================//
	/**
	 * Convert 3D coordinates from Loc to {@link tuples.Points.Point2d spherical} and
	 * to {@link tuples.Points.Point2d pixel} on the pano and depth buffers.
	 *
	 * This method is convenient for temporary visualization because we submit a point in Mock
	 * and expect a pair of (image, depth buffer) coordinates in order to set the position
	 * of dots drawn in the OpenGL canvas.
	 *
	 * In case the OpenGL canvas is later changed (spherical or flat
	 * survey mode, width or height of the image...) a Double is needed to
	 * compute these coordinate with sub-pixel accuracy.
	 *
	 * <br><br>
	 *
	 * @return a pair of coordinates. Get the one on the pano side with <code>.getKey()</code> and
	 *         get the other one on the depth buffer side with <code>.getValue()</code>.
	 */
	public Pair<Points.Point2d, Points.Point2d> getPairCoordinates(Points.Point3d PinLocSys, int panoW, int panoH, int depthW, int depthH) {

		// Compute the vector from pano center to a point in new coordinate system
		final Vectors.Vector3d directionInLocSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinLocSys);

		// Compute spherical coordinate of vector
		final Points.Point2d sphericalCoords = getSphericalCoordinates(directionInLocSys, 0);
		// convert spherical to pixel coordinate
		final Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, panoW, panoH);
		// The same spherical coordinates are scaled to both sizes, so the two pixel positions
		// point in the same direction even when pano and depth buffer differ in size.
		final Points.Point2d depthBufferCoords = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, depthW, depthH);

		final Pair<Points.Point2d, Points.Point2d> imageAndDepthCoordinates = new Pair<>(imageCoord, depthBufferCoords);

		return imageAndDepthCoordinates;
	}

	/**
	 * Convenience method, see {@link #toRelativeCoordinates(Points.Point3d)}
	 * @param absoluteCoord
	 * @return
	 */
	public Points.Point3d getRelativeCoordinates(Points.Point3d absoluteCoord) {
		return getRelativeCoordinates(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
	}

	/**
	 * Convenience method, see {@link #toRelativeCoordinates(Points.Point3f)}
	 * @param absoluteCoord
	 * @return
	 */
	public Points.Point3f getRelativeCoordinates(Points.Point3f absoluteCoord) {
		// Works on a copy, so the caller's point is left unchanged.
		final Points.Point3f relativeCoord = new Points.Point3f(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
		toRelativeCoordinates(relativeCoord);
		return relativeCoord;
	}

	/**
	 * Convenience method, see {@link #toRelativeCoordinates(Points.Point3d)}
	 * @param absoluteX
	 * @param absoluteY
	 * @param absoluteZ
	 * @return
	 */
	public Points.Point3d getRelativeCoordinates(double absoluteX, double absoluteY, double absoluteZ) {
		final Points.Point3d relativeCoord = new Points.Point3d(absoluteX, absoluteY, absoluteZ);
		toRelativeCoordinates(relativeCoord);
		return relativeCoord;
	}

	/**
	 * Convert the given absolute coordinate (current coordinate) to relative depth-buffer coordinate.
	 * <ul>
	 * <li>X - current coordinate X - locator X.</li>
	 * <li>Y - current coordinate Y - locator Y.</li>
	 * <li>Z - current coordinate Z - locator Z.</li>
	 * </ul>
	 *
	 * @param absoluteCoordToRelativeCoord
	 *            Absolute coordinate (i.e. coordinate in terms of horizontal project coordinate system)
	 */
	public void toRelativeCoordinates(Points.Point3d absoluteCoordToRelativeCoord) {
		final Points.Point3d p = getCenter();
		// WARNING: Be extra careful with this order of operations, it might be counter-intuitive.
		// We have globalV absolute and we want localV relative to the locator depth buffer coordinate
		//
		// The order of operations is as follows (avoiding matrix multiplication for readability):
		// - Create the vector difference (x - c) between absoluteCoordToRelativeCoord and the center of the pointcloud
		// - Multiply by the inverse of the rotation matrix, which corresponds to an unrotation
		// result coordinate will be something like (X', Y', Z')
		//
		// We don't apply a rotation matrix though, we transform the result into (-X', Z', Y'), so with
		// comparison with matrix multiplication:
		// - 1st row is (-1, 0, 0) so I put -X'
		// - 2nd row is (0, 0, 1) so I put Z'
		// - 3rd row is (0, 1, 0) so I put Y'
		// and that's why we apply matDataToDepth instead of matDepthToData
		final double globalVx = absoluteCoordToRelativeCoord.x - p.x;
		final double globalVy = absoluteCoordToRelativeCoord.y - p.y;
		final double globalVz = absoluteCoordToRelativeCoord.z - p.z;

		// Only the upper 3x3 of m_matDataToDepth is read. The translation is handled by
		// subtracting the center first, so any translation column in the matrix has no effect
		// here.
		final double localVx = m_matDataToDepth.m00 * globalVx + m_matDataToDepth.m01 * globalVy + m_matDataToDepth.m02 * globalVz;
		final double localVy = m_matDataToDepth.m10 * globalVx + m_matDataToDepth.m11 * globalVy + m_matDataToDepth.m12 * globalVz;
		final double localVz = m_matDataToDepth.m20 * globalVx + m_matDataToDepth.m21 * globalVy + m_matDataToDepth.m22 * globalVz;

		// toAbsoluteCoordinates reads these slots back as (-x, z, y). Change both methods together
		// or the round trip breaks.
		absoluteCoordToRelativeCoord.set(-localVx, localVz, localVy);
	}

	/**
	 * Convenience method, see {@link #toRelativeCoordinates(Points.Point3d)}.
	 * There might be float precision errors
	 * @param absoluteCoordToRelativeCoord
	 */
	public void toRelativeCoordinates(Points.Point3f absoluteCoordToRelativeCoord) {
		// TODO optimize this with a toRelativeCoordinates(float x, float y, float z) which does not perform the cast to
		// double stuff (ditto for the getRelativeCoordinates method)

		final Points.Point3d p = getCenter();

		// same logic as the Point3d definition, except we cast to float before returning
		final double globalVx = absoluteCoordToRelativeCoord.x - p.x;
		final double globalVy = absoluteCoordToRelativeCoord.y - p.y;
		final double globalVz = absoluteCoordToRelativeCoord.z - p.z;

		final double localVx = m_matDataToDepth.m00 * globalVx + m_matDataToDepth.m01 * globalVy + m_matDataToDepth.m02 * globalVz;
		final double localVy = m_matDataToDepth.m10 * globalVx + m_matDataToDepth.m11 * globalVy + m_matDataToDepth.m12 * globalVz;
		final double localVz = m_matDataToDepth.m20 * globalVx + m_matDataToDepth.m21 * globalVy + m_matDataToDepth.m22 * globalVz;

		// The math runs in double and is cast once at the end, so precision is lost only in the
		// final float.
		absoluteCoordToRelativeCoord.set(-(float) localVx, (float) localVz, (float) (localVy));
	}

	/**
	 * Convert the given relative coordinate to a point expressed in the horizontal project coordinate system (HPCS).
	 * @param relativeCoordToAbsoluteCoord
	 */
	public void toAbsoluteCoordinates(Points.Point3d relativeCoordToAbsoluteCoord) {
		// reverse the process performed in toRelativeCoordinates
		final double localVx = -relativeCoordToAbsoluteCoord.x;
		final double localVy = relativeCoordToAbsoluteCoord.z;
		final double localVz = relativeCoordToAbsoluteCoord.y;

		final Points.Point3d p = getCenter();

		// The round trip gives back the input only while m_matDepthToData is the inverse rotation
		// of m_matDataToDepth. Both start as identity and must be kept paired.
		relativeCoordToAbsoluteCoord.x = m_matDepthToData.m00 * localVx + m_matDepthToData.m01 * localVy + m_matDepthToData.m02 * localVz
				+ p.x;
		relativeCoordToAbsoluteCoord.y = m_matDepthToData.m10 * localVx + m_matDepthToData.m11 * localVy + m_matDepthToData.m12 * localVz
				+ p.y;
		relativeCoordToAbsoluteCoord.z = m_matDepthToData.m20 * localVx + m_matDepthToData.m21 * localVy + m_matDepthToData.m22 * localVz
				+ p.z;
	}

	/**
	 * Convert the given relative coordinate to a point expressed in the horizontal project coordinate system (HPCS).
	 * @param relativeCoordToAbsoluteCoord [in, out]
	 */
	public void toAbsoluteCoordinates(Points.Point3f relativeCoordToAbsoluteCoord) {
		// reverse the process performed in toRelativeCoordinates
		final float localVx = -relativeCoordToAbsoluteCoord.x;
		final float localVy = relativeCoordToAbsoluteCoord.z;
		final float localVz = relativeCoordToAbsoluteCoord.y;

		final Points.Point3d p = getCenter();

		// The double matrix entries promote each term, so the sum is done in double and cast to
		// float once.
		relativeCoordToAbsoluteCoord.x = (float) (m_matDepthToData.m00 * localVx + m_matDepthToData.m01 * localVy + m_matDepthToData.m02
				* localVz + p.x);
		relativeCoordToAbsoluteCoord.y = (float) (m_matDepthToData.m10 * localVx + m_matDepthToData.m11 * localVy + m_matDepthToData.m12 *
				localVz + p.y);
		relativeCoordToAbsoluteCoord.z = (float) (m_matDepthToData.m20 * localVx + m_matDepthToData.m21 * localVy + m_matDepthToData.m22 *
				localVz + p.z);
	}

	/**
	 * Is the image ready to be displayed ? (same as: isImageReady(Image) for the image associated to
	 * this locator).
	 *
	 * <br><br>
	 *
	 * @return true if the image is ready.
	 */
	public boolean hasImage() {
		return getOrCreatePack(true).hasImage();
	}

	/**
	 * Check that the locator is valid.
	 * @return true if the locator has an ID (does not apply to UHD), a name and a file path. Otherwise false
	 */
	public boolean isValid() {
		// UHD locators are exempt from the ID check, but every locator needs a name and a loc file
		// path.
		if ((!hasValidID() && !isUHD()) || RvUtil.isNullOrEmpty(name()) || RvUtil.isNullOrEmpty(getPathLocFile())) {
			return false;
		}
		return true;
	}

	/**
	 * Check that the locator has a depth buffer
	 * @return
	 */
	public boolean hasDepthBuffer() {
		// UHD never reports a depth buffer, and the resource pack is not created for it.
		if (isUHD()) return false;
		return getOrCreatePack().hasDepthBuffer();
	}

	/**
	 * @param locator
	 * @return locator or its high res/alt version if one must be used
	 */
	public static RvLocator getAppropriateVersion(RvLocator locator, boolean bTakeHighResoVersionIfExists) {
		if (locator == null) {
			return null;
		}
		if (bTakeHighResoVersionIfExists) {
			return locator.getPreferHighResoVersion();
		}
		return locator;
	}

	/**
	 * Convert a 3D point to UHD panoramic image coordinates.
	 * @param directionInDataSystem
	 * @return
	 */
	public Points.Point2d getUHDPanoramicImageCoordinates(Vectors.Vector3d directionInDataSystem) {
		// Returns null for non-UHD locators.
		if (!isUHD()) return null;
		final int imageMarginToConsider = 0;

		// only for pano
		RvPanoResourcePack packPano = getPack();
		if (packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			return null;
		}
		// get the full width of the image (assemble the colums), consider the image will be considered margin free in the end.
		final int imageWidthIncludingMargin = (1024 - 2*getParams().imageMargin())*getParams().getNumCols();

		final Vectors.Vector3d relativeDirection = fromDataToImageSystem(directionInDataSystem);

		return RvUtilPano.getPanoramicImageCoordinates_local(relativeDirection, imageMarginToConsider, imageWidthIncludingMargin);
	}

	/**
	 * From data system to image system.
	 *
	 * @param dirData
	 * @return
	 */
	private Vectors.Vector3d fromDataToImageSystem(Vectors.Vector3d dirData) {
		final Vectors.Vector3d dirImage = new Vectors.Vector3d(dirData);
		final Matrices.Mat4d transformInvert = matDataToPhoto();
		transformInvert.transform(dirImage);
		return dirImage;
	}

	/**
	 * Matrix that brings image-system coordinates to the Common coordinate System by multiplying
	 * this matrix on the left.
	 *
	 * @return
	 */
	public Matrices.Mat4d getMatImageToCommon() {
		// The data-to-common matrix is null when the locator has no related project.
		final Matrices.Mat4d matDataToCommon = getRelatedProject() != null? getRelatedProject().getMatDataToCommon(false): null;
		final Matrices.Mat4d matImageToCommon = RvMatrixTransformation.prod(matDataToCommon, matPhotoToData());

		return matImageToCommon;
	}

	public int getFullResoImageMargin() {
		int imageMarginToConsider = 0;
		// UHD images are handled without margin, and other types use the configured margin.
		if (isUHD()) {
			imageMarginToConsider = 0;
		} else {
			imageMarginToConsider = getParams().imageMargin();
		}
		return imageMarginToConsider;
	}

	/**
	 * Convert image coordinates to spherical coordinates in the image coordinate system (info is created from data system).
	 * Get image width directly from disk and not from any sort of cache.
	 *
	 * @param iCol
	 * @param iRow
	 * @return
	 */
	public Points.Point2d panoramicImageCoordinates2sphericalCoordinates_getScanImageSizeFromDisk(int iCol, int iRow) {
		final int imageMarginToConsider = getFullResoImageMargin();
		// this may throw if depth buffer cannot be created from missing scan
		final int imageWidthIncludingMargin = getOrCreatePack().getFullResoImageWidth();
		// W drops the margin on both sides, and H is half of W with integer division. For example,
		// width 8192 with margin 16 gives W = 8160 and H = 4080.
		final int W = imageWidthIncludingMargin - 2*imageMarginToConsider;
		final int H = W/2;

		final Points.Point2d pixCoordsNoMargin = RvUtilPano.srcColRow2destColRowDouble_Panoramic(iCol, iRow, imageMarginToConsider, imageWidthIncludingMargin, 0, W);

		//mirror since the texture is flipped
		final double theta = (W-1-pixCoordsNoMargin.x)*2*Math.PI/W;
		// Row 0 maps to phi = π/2 and row H to -π/2.
		final double phi = Math.PI*(0.5 - pixCoordsNoMargin.y/H);

		final Points.Point2d sphericalCoords = new Points.Point2d(theta, phi);

		return sphericalCoords;
	}
	//================ END OF COORDINATE CONVERSIONS ================//


	//================ IMAGE AND DEPTHBUFFER GETTER-SETTERS ================//

	/** set all fields to reasonable defaults
	 * @param sName
	 */
	public final void setDefaults(@NotNull String sName) {
		m_name = sName;
		m_pointCloudSlicePrefix = sName;
		m_metadata = new RvMetadataSet();
		m_versiondate = VersionDate.DEFAULT;
		m_pointCloudDirectory = PointCloudSlicesDirectory;
		getParams().setSliceImageDirs(sName, IMAGE_SLICES_DIR);
		getParams().setSuffix();
		getParams().setImageBlockMode("FROM RAM");
	}

	/**
	 * Check if the image is ready to be displayed, if available, with specific resolution
	 * (exists in memory AND is fully operational: ready to be displayed).
	 * @param type The Locator image type to check
	 * @param highres set to <code>true</code> to check the original resolution, or <code>false</code> for the Z resolution
	 * @return true if the image exists in memory and is intact.
	 */
	public boolean isImageReady(LocImageType type, boolean highres) {
		// highres selects the ORIG dimension, otherwise Z.
		return isImageReady(type.setDim(highres? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}
	public boolean isImageReady(LocImageType type) {
		// Z_RES_COLOR is the only image type a UHD locator can report.
		if(isUHD() && type != LocImageType.Z_RES_COLOR) return false;

		// Does not create the pack, so a locator without one reports not ready.
		if (hasPack() && getPack().isTypeReady(type)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the given image exists, if available, in given resolution, in the associated
	 * resource pack or on disk.
	 * @param type The image type
	 * @param highres set to <code>true</code> to check the original resolution, or <code>false</code> for the Z resolution
	 * @return true if the image exists.
	 */
	public boolean imageExists(LocImageType type, boolean highres) {
		return imageExists(type.setDim(highres? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}
	public boolean imageExists(LocImageType type) {
		if(isUHD() && type != LocImageType.Z_RES_COLOR) return false;

		return getOrCreatePack().typeIsAvailable(type);
	}

	/**
	 * @return acquisition key or empty string if unset
	 */
	public String getAcquisitionKey() {
		return m_acquisitionKey;
	}

	/**
	 * If the key is different from the stored key, set the stored to the given key.
	 * @param value
	 */
	public void setAcquisitionKey(String value) {
		if (m_acquisitionKey != value) {
			m_acquisitionKey = value;
		}
	}

	/**
	 * Apply an operation to the specified types in the associated resource pack.
	 * @param operation
	 */
	@Deprecated() public void applyOperation(CacheOperation operation, LocImageType...types) {
		getOrCreatePack().applyOperation(operation, types);
	}

	/**
	 * Apply an operation to all types held in the resource pack, if any.
	 * @param operation
	 */
	public void applyAll(CacheOperation operation) {
		getOrCreatePack().applyAll(operation);
	}

	/**
	 * Delete all loaded resources.
	 */
	public void deleteAll() {
		RvPanoResourcePack pack = getPack();
		// Unlike most methods here, this does not create a pack when none exists.
		if (pack != null) pack.freeAll();
	}

	public Stream<LocatorSourceDescriptor> streamResources() {
		return getOrCreatePack().streamResourceDescriptors();
	}

	/**
	 * @see {@link RvPanoResourcePack#inspect()}
	 */
	public String inspect() {
		return name() + ": " + getOrCreatePack().inspect();
	}

	//================ END OF IMAGE AND DEPTHBUFFER GETTER-SETTERS ================//

	//==== LOCATOR-SPECIFIC METHODS ====//
	/**
	 * Free the given owner. Resources are freed once no owner remains.
	 * @param owner
	 */
	public synchronized void freeFrom(IOwner<?> owner) {
		// Removing an unknown owner is a no-op and never triggers a free.
		if (!m_ownersLocator.contains(owner)) return;
		m_ownersLocator.remove(owner);

		// FREE runs only when the last owner leaves. Owners are held in a set, so an owner added
		// twice is removed by a single call.
		if (m_ownersLocator.isEmpty()) applyAll(CacheOperation.FREE);
	}

	/**
	 * Register the given owner and cache resources.
	 * @param owner
	 */
	public synchronized void addOwner(IOwner<?> owner) {
		m_ownersLocator.add(owner);
		// OWN is applied on every call, including for an owner that is already registered.
		applyAll(CacheOperation.OWN);
	}

	@Override
	public String toString() {
		return String.format("%s Locator \"%s\" [%d] ", getStationType(), name(), id())
				+ getPathLocFile();
	}

	/**
	 * Does the locator has the given name?
	 * @param sName
	 * @return
	 */
	public boolean isNamed(String sName) {
		if (sName == null) {
			return false;
		}
		if (sName.equals(m_name)) {
			return true;
		}
		// Also matches the names of the standard and high-res partner locators, not only this
		// locator's own name.
		if (m_standardVersion != null && m_standardVersion.name().equals(sName)) {
			return true;
		}
		if (m_highResoVersion != null && m_highResoVersion.name().equals(sName)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class must match, so a subclass instance is never equal to an RvLocator.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		RvLocator other = (RvLocator)obj;
		return this.equivalentOrPartner(other);
	}

	public boolean equivalentOrPartner(RvLocator other) {
		return equivalentOrPartner(other, true);
	}

	/**
	 * Is the given locator the same or its alternate version? (e.g. scanner high reso, etc...)
	 * @param other
	 * @param ignoreHighResDif
	 * @return
	 */
	public boolean equivalentOrPartner(RvLocator other, boolean ignoreHighResDif) {
		if (other == null) {
			return false;
		}
		// Same ID and name is always a match. The partner cases below count only when
		// ignoreHighResDif is true.
		if (equivalentID(other)) {
			return true;
		} else if (equivalentID(other.m_standardVersion)) {
			return ignoreHighResDif;
		} else if (other.equivalentID(m_standardVersion)) {
			return ignoreHighResDif;
		} else if (m_standardVersion != null && m_standardVersion.equivalentID(other.m_standardVersion)) {
			return ignoreHighResDif;
		} else {
			return false;
		}
	}

	/**
	 * Check that both locators have the same ID and name
	 * @param other
	 * @return
	 */
	public boolean equivalentID(RvLocator other) {
		if (other == null) {
			return false;
		}
		// Both the ID and the name must be equal, so same ID with a different name is not
		// equivalent.
		if (RvUtil.equalityCheck(this.id(), other.id())
				&& RvUtil.equalityCheck(m_name, other.m_name)) {
			return true;
		}
		return false;
	}

	/**
	 * Equivalent ID and equivalent content, except the metadata.
	 *
	 * <br><br>
	 *
	 * @param other
	 * @return
	 */
	public boolean equivalentContentTo(RvLocator other) {
		if (this.equivalentID(other)
				&& RvUtil.equalityCheck(m_docId, other.m_docId)
				&& RvUtil.equalityCheck(m_matDepthToData, other.m_matDepthToData)
				&& RvUtil.equalityCheck(m_siteStructurePov, other.m_siteStructurePov)
				&& RvUtil.equalityCheck(m_dateCreation, other.m_dateCreation)
				&& RvUtil.equalityCheck(getStationType(), other.getStationType())
				&& RvUtil.equalityCheck(m_georefValue, other.m_georefValue)
				&& RvUtil.equalityCheck(this.getSourceType(), other.getSourceType())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as {@link #equivalentContentTo(RvLocator)}, with added metadata set comparison.
	 * @param other
	 * @return
	 */
	public boolean equivalentTo(RvLocator other) {
		if (this.equivalentContentTo(other)
				&& RvUtil.equalityCheck(getPathLocFile(), other.getPathLocFile())
				&& RvUtil.equalityCheck(m_metadata, other.m_metadata)
				&& RvUtil.equalityCheck(getPack(), other.getPack())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(id(), m_name);
	}

	//================ POINT EXTRACTION AND RV INTERRACTIONS ================//
	/**
	 * Set the documentID of the locator and add it to the locator map
	 * @param attribute
	 */
	public void setDocId(String attribute) {
		// Two-argument remove drops the old key only if it still maps to this locator, so another
		// locator registered under that key keeps its entry.
		RvLocator.s_map.remove(m_docId, this);
		m_docId = attribute;
		// Overwrites any other locator already registered under the new ID, so the last setDocId
		// wins.
		RvLocator.s_map.put(m_docId, this);
	}

	/**
	 * Get the documentID of the locator
	 */
	public String getDocId() {
		return m_docId;
	}

	/**
	 * Get the locator with the given documentID from the locator map
	 * @param docId The documentID
	 */
	public static RvLocator GetBydocId(String docId) {
		// Null when no locator was registered under this ID.
		return RvLocator.s_map.get(docId);
	}

	//================ END OF LOCATOR <=INTERACTIONS=> RV ================//
	public boolean isTouching(RvDEItem item, float fRadius) {
		// Measure distance between item and locator.
		if (item.distanceToApproxFast(this.position(), this.getRelatedProject()) < fRadius) {
			return true;
		}
		return false;
	}

	//================ DEMOLITIONS ================//

	/**
	 * Does the locator have patches on disk while the active projection type is HQ flatten
	 * @return true if the locateur has patches on disk
	 */
	public boolean hasDemoOnDisk(boolean bForce) {
		// The disk check is cached. bForce re-reads it, and updateShaderPatches(…, true) resets
		// the cache to null so the next call also re-reads it.
		if (bForce || m_bHasDemoOnDisk == null) {
			m_bHasDemoOnDisk = this.hasTempPatchesOnDisk();
		}

		// make sure we have the same patch type as expected by demo manager
		final boolean bFlat = RvDemoManager.getInstance().getActiveCampProjType() == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN;
		// Both conditions are needed: patches on disk and the active projection set to HQ flatten.
		if (m_bHasDemoOnDisk && bFlat) {
			return true;
		}
		return false;
	}


	public ErrorCodes prepareDemo() {

		// Returns before the octree check, so once a demolisher exists, later calls report SUCCESS
		// at once.
		if(getDemolisher() != null){
			return ErrorCodes.SUCCESS; //return success as we already have an demolisher
		}

		// Requested before the checks below. A demolisher can therefore be kept even when this
		// call returns UNPREPARED.
		getOrCreateDemolisher();
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		final RvProjectManager projectManager = RvProjectManager.getCurrent();

		boolean hasLoadedOctrees = projectManager.hasPointCloudOctrees(true);
		if(!hasLoadedOctrees){
			Rvlog.logger.error("prepareDemo: octree not loaded for projection!");
			return ErrorCodes.UNPREPARED;
		}

		// An empty queue aborts the manager and wipes this locator's patches, yet still counts as
		// SUCCESS.
		if(RvUtil.isNullOrEmpty(hDemoMan.getContList())){  //test if there is anything in demolisher queue
			hDemoMan.abort();
			clearPatches();
			return ErrorCodes.SUCCESS;
		}

		return ErrorCodes.SUCCESS;
	}


	/**
	 * Should only be called by the demolisher.
	 * @param notif
	 * @return
	 */
	protected ErrorCodes doDemolitionNow(IRvNotifProgress notif) {

		//load dbuf
		try {
			// A null depth buffer means depth is disabled and maps to UNPREPARED. A thrown load
			// error maps to SKIPPED.
			RvDepthBufferPano dbSrc = getPack().getDepthBufferNow(getPack().getBestTypeDB());
			if (dbSrc == null) {
				notif.addError("Depth buffers (thus demolitions) are disabled.");
				notif.fail("No depth info.");
				return ErrorCodes.UNPREPARED;
			}

			// Loading reports 5, and the sub-task below is mapped to the 10–100 range.
			notif.accept(5f, "Loaded DB");
		} catch (Exception e) {
			notif.addError("Unable to load depth-buffer of panoramic locator " + name());
			notif.fail("Failed to load depth.");
			return ErrorCodes.SKIPPED;
		}

		final IRvNotifProgress notifSub = notif.createSub((fProg, s) -> {
			// Sub-progress 0 becomes 10, 50 becomes 55 and 100 becomes 100. A null progress is
			// passed through as a message-only update.
			final Float fProgNew = (fProg == null? null : 10 + 0.9f * fProg);
			notif.accept(fProgNew, s);
		});
		return getDemolisher().demoFromOctree(notifSub).code();
	}

	/**
	 * Clear all demolition "patch" images and files, both on disk and in RAM, patches are also removed from the shader
	 * resources
	 */
	public void clearPatches() {
		final Path pathPatchDE = getPatchDir();
		if (pathPatchDE != null) {
			RvUtilFile.deleteDirNotSymLinks(pathPatchDE, true);
		} else {
			Rvlog.logger.error("clearPatches was unable to determine the patch folder");
		}

		// Reset to false even when the patch folder could not be found and nothing was deleted.
		m_bHasDemoOnDisk = false;
		deletePatchResources();

		// call this only if there is an demolisher
		if(getDemolisher() != null){
			// set zmap and shader patch images to null and ask shader to remove them (wherever they are)
			updateShaderPatches(null, true);
		}
	}

	@Deprecated
	private void deletePatchResources() {
		final RvDemolisher demo = getDemolisher();
		if (demo != null) {
			demo.freeAllDestinationResources();
		}
	}

	/**
	 * Called on locator to let the POV camera know when a patch (procedural color mask) or demolisher has just been generated, changed or deleted.
	 * @param imgMaskPatchZ an procedural color mask (flatten or HQ results) or null if none exists.
	 */
	public void updateShaderPatches(@Nullable final BufferedImage imgMaskPatchZ, boolean bForceExist) {
		// Clearing the cache makes the next hasDemoOnDisk call check the disk again.
		if(bForceExist) m_bHasDemoOnDisk = null;

		RvAppState.ifCurrent(as -> {
			for (RvPanel panel: as.panels()) {
				if (panel instanceof RvPanelPointOfView) {
					RvPanelPointOfView pov = (RvPanelPointOfView) panel;
					// Every POV panel receives this locator's demolisher, and every panel, POV or
					// not, refreshes its image type.
					pov.patchMaskIsUpdated(getDemolisher(), imgMaskPatchZ, bForceExist);
				}
				// refresh the displayed image type of every panel
				panel.refreshImageType(bForceExist, false);
			}
		});
	}

	/**
	 * Will return this locator's demolisher. If no demolisher exists yet, it is requested from the demo manager.
	 * @return the demolisher, or null if none could be obtained
	 */
	@Nullable()
	@Deprecated()
	public RvDemolisher getOrCreateDemolisher(){
		// the demolisher is requested only once, then kept as a weak reference
		if(m_currentDemolisher == null){
			// Requested only while no reference is stored. Once the weak referent is collected,
			// this returns null instead of asking the manager again.
			final RvDemolisher demoFor = RvDemoManager.getInstance().getDemoFor(this);
			if (demoFor == null) {
				Rvlog.logger.warn("RvDemolisher is null !");
				return null;
			}
			m_currentDemolisher = new WeakReference<>(demoFor);
		}
		return m_currentDemolisher.get();
	}

	//================ END DEMOLITIONS ================//

	//================ POINT EXTRACTION AND RV INTERRACTIONS ================//

	@Nullable
	public Path generatePatchDir() {
		return generatePackDir(RvSiteStructurePov.PublicationStatus.PATCH, getRelatedProject());
	}

	@Nullable
	public Path getPatchDir() {
		// Cached once non-null. A null result is regenerated on each call, and setPatchDir(null)
		// brings back regeneration.
		if (m_dirPatch == null) {
			m_dirPatch = generatePatchDir();
		}
		return m_dirPatch;
	}

	/**
	 * Set the automated demolition patch dir. Will be generated automatically if this method never is called.
	 * @param dirPatch The patch folder
	 */
	public void setPatchDir(@Nullable Path dirPatch) {
		this.m_dirPatch = dirPatch;
	}

	//================ END OF LOCATOR <=INTERACTIONS=> RV ================//

    /**
     * Pairs a key index with a literal value for the unique section of the cache.
     */
    private static class IntString
    {
        final int key;
        final String value;

        public IntString(int k, String val)
        {
            key = k;
            value = val;
        }
    }

    /**
     * @return The pack directory of this locator for the DE publication status, or null without project.
     */
    @Nullable
    public Path generateVirtualDir(@Nullable RvProject proj)
    {
        return generatePackDir(RvSiteStructurePov.PublicationStatus.DE, proj);
    }

    /**
     * @return The directory path to store the pack of this locator for the given publication status, or null without project.
     */
    @Nullable
    public Path generatePackDir(RvSiteStructurePov.PublicationStatus eStatus, @Nullable RvProject proj)
    {
        if (proj == null)
            return null;
        Path pathPatchDir = proj.generateProjectDirForLoc(eStatus);
        return pathPatchDir.resolve(generatePathRelative(eStatus));
    }

    @Deprecated
    @Nullable
    public Path getUserLocIMG(@Nullable Path subDir)
    {
        Path pathUserLocRoot = getPathUserLocRoot(subDir);
        if (pathUserLocRoot == null)
            return null;
        return pathUserLocRoot.resolve(IMAGE_SLICES_DIR);
    }

    @Deprecated
    @Nullable
    private RvDemolisher getDemolisher()
    {
        return RvUtil.unBox(m_currentDemolisher);
    }

    /**
     * The busy flag is taken under uniqueIdentifier; a second caller gets SKIPPED while it is
     * held.
     */
    public ErrorCodes doDemolitionNow(Object uniqueIdentifier, String sTitle)
    {
        RvDemoManager hDemoMan = RvDemoManager.getInstance();
        ErrorCodes code = isDemoRequested();
        if (code != ErrorCodes.SUCCESS)
        {
            // When no demolition is wanted, a running task is taken over for this locator and
            // aborted, and the shader patches are reset.
            if (hDemoMan.isBusy())
            {
                hDemoMan.setBusyIfNot(true, true, this);
                hDemoMan.abort();
            }
            updateShaderPatches(null, false);
            return code;
        }
        if (!hDemoMan.setBusyIfNot(true, true, uniqueIdentifier))
        {
            Rvlog.logger.error("Octree projection requested, but OCL is already performing a task!");
            return ErrorCodes.SKIPPED;
        }
        IRvNotifProgress notif = hDemoMan.createDemoProgressNotif(name() + " " + hDemoMan.getActiveCampProjType().getTitle() + sTitle);
        notif.accept(1.0f, "Loading image...");
        LocImageType typeImage = getOrCreatePack().getFirstType(LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW);
        if (typeImage == null)
        {
            notif.addError("The scanorama is missing color/gray image: " + name());
            notif.fail("Missing image/depth.");
            hDemoMan.freeBusy();
            return ErrorCodes.UNPREPARED;
        }
        notif.accept(5.0f, "Loading depth...");
        ErrorCodes exitCode = doDemolitionNow(notif);
        // The inner run can finish with SUCCESS after an abort was requested, so the abort state
        // overrides it.
        if (exitCode == ErrorCodes.SUCCESS)
        {
            if (hDemoMan.isAborting())
            {
                exitCode = ErrorCodes.ABORT;
                notif.addInfo("Demolition aborted.");
            }
            else
                notif.addInfo("Completed successfully!");
        }
        hDemoMan.freeBusy();
        return exitCode;
    }

    /**
     * Returns SKIPPED without a demolisher or when projection is disabled, and UNPREPARED without
     * a size limit or depth buffer. It returns SUCCESS only when the density is positive and the
     * demolisher touches a volume. Patches already on disk are always cleared first, so every
     * projection starts without patches.
     */
    private ErrorCodes isDemoRequested()
    {
        RvDemoManager hDemoMan = RvDemoManager.getInstance();
        if (getDemolisher() == null)
            return ErrorCodes.SKIPPED;
        CanvasDimensions dim = hDemoMan.demoSizeLimit();
        if (dim != null && hasDepthBuffer())
        {
            RvDemoManager.OctreeProjectionType projType = hDemoMan.getActiveCampProjType();
            if (projType == RvDemoManager.OctreeProjectionType.DISABLED)
                return ErrorCodes.SKIPPED;
            RvOCLDrawParams hDrawParams = hDemoMan.getDrawParams(projType);
            ErrorCodes bResult = ErrorCodes.SKIPPED;
            boolean bHasPatches = hasTempPatchesOnDisk();
            boolean bTouches = getDemolisher().touchesAnyVols();
            if (bHasPatches)
            {
                clearPatches();
                bHasPatches = false;
            }
            // Written as !(x <= 0) so a NaN density also counts as requesting points.
            if (!(hDrawParams.getDensity() <= 0.0f) && bTouches)
            {
                if (bHasPatches)
                    setCleanDemo();
                else
                    bResult = ErrorCodes.SUCCESS;
                return bResult;
            }
            Rvlog.logger.info("Octree projection was skipped because no points were requested or no volumes were nearby.");
            if (bHasPatches)
                bResult = ErrorCodes.SUCCESS;
            return bResult;
        }
        return ErrorCodes.UNPREPARED;
    }

    /**
     * True only when both the depth and the color resource of the destination pack are ready.
     */
    protected boolean hasPatchesLoaded()
    {
        RvPanoResourcePack packPano = getPackDest();
        if (packPano == null)
            return false;
        if (packPano.getResource(LocImageType.HIGH_RES_DEPTH).isReady()
                && packPano.getResource(LocImageType.HIGH_RES_COLOR).isReady())
            return true;
        return false;
    }

    /**
     * False when there is no demolisher.
     */
    public boolean updateCollisionInfo()
    {
        Optional<RvDemolisher> maybeInfo = Optional.ofNullable(getDemolisher());
        Optional<Boolean> doCollisions = maybeInfo.map(RvDemolisher::doCollisions);
        return doCollisions.orElse(false).booleanValue();
    }

    /**
     * Width is always twice the height. For example nbSubdivLat = 2 gives 2048 x 1024. A value of
     * 0 or less gives non-positive sizes, which BufferedImage rejects with an
     * IllegalArgumentException.
     */
    public static BufferedImage createDefaultImage(int nbSubdivLat)
    {
        int h = nbSubdivLat * IMAGE_BLOCK_SIZE;
        int w = 2 * h;
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Returns true when the locator is not deletable from disk, since there is nothing to do.
     * Selection, site links and caches are released before deleting so the folder is not held
     * open.
     */
    public boolean deleteSelfFromDisk()
    {
        if (!isDeletableFromDisk())
            return true;
        RvSelectionManager.getCurrent().deselectSiteStructurePov(siteStructurePov());
        m_siteStructurePov = null;
        m_attachedSiteLocalAreas.clear();
        applyAll(CacheOperation.FLUSH);
        Path pathRootDir = getPathRootDir();
        // Without a root directory the result is the incomplete flag.
        if (RvUtil.isNullOrEmpty(pathRootDir))
            return isIncomplete();
        File pathToDelete = pathRootDir.toFile();
        Exception ex = null;
        // Up to 3 attempts, the folder may still be in use
        int i = 0;
        // Each of the 3 attempts sleeps 200 ms first, so a failure takes at least 600 ms. Only the
        // last exception is logged.
        while (i < 3)
        {
            try
            {
                Thread.sleep(200L);
                FileUtils.deleteDirectory(pathRootDir.toFile());
                FileUtils.deleteDirectory(pathToDelete);
                Rvlog.logger.debug("Deleted locator " + getName() + " at " + pathRootDir);
                return true;
            }
            catch (Exception e)
            {
                ex = e;
                i++;
            }
        }
        Rvlog.logger.error("Failed to delete locator folder " + getName() + " at " + getPathRootDir());
        Rvlog.logger.error(Rvlog.toString(ex));
        return false;
    }

    /**
     * False when the feature is unavailable, even if the directory exists.
     */
    public boolean hasTempPatchesOnDisk()
    {
        if (!Feature.DEMOL_VIEW.isAvailable())
            return false;
        Path path = getPatchDir();
        if (path == null)
            return false;
        return path.toFile().exists();
    }

    @Override
    public void cleanBufferedData()
    {
    }

    @Override
    public String acquisitionKey()
    {
        return null;
    }

    @Override
    public boolean isVisitingModeAvailable()
    {
        return false;
    }

    @Override
    public RvPointCloudOctree getOctree()
    {
        return null;
    }

    @Override
    public void getSpatialIndexingRecords(List<RegionContainer> insideTheseVolumes,
                                          List<RegionContainer> outsideTheseVolumes,
                                          List<IRvSpatialIndexingRecord> recordsInside,
                                          boolean bFilteredWithMask,
                                          int mask,
                                          Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
                                          int granularity)
    {
        // Nothing is collected without inside volumes. Results are appended to recordsInside and
        // never replace what is already there.
        if (RvUtil.isNullOrEmpty(insideTheseVolumes))
            return;
        RvPanoResourcePack packPano = getPack();
        if (packPano == null)
        {
            Rvlog.logger.error("Only supports pano!");
            return;
        }
        RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
        if (db == null)
        {
            Rvlog.logger.debug("Depth buffer not avilable!");
            return;
        }
        ImageResource colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
        BufferedImage srcImgBuffer = colorBuffer.getIfReady();
        // Color is preferred, with intensity as a fallback. Both can be missing, and then a null
        // image is passed on.
        if (srcImgBuffer == null)
        {
            ImageResource intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
            srcImgBuffer = intensityBuffer.getIfReady();
        }
        // Without application state the STANDARD point quality is used.
        IRvPointQualityFilter pointQualityFilter = appState() != null ? appState().getCurrentRequestedPointQuality()
                : RvDepthBuffer.DepthBufferPointQuality.STANDARD;
        int searchResolution = granularity;
        List<IRvSpatialIndexingRecord> records = db.getPointsInsideGeometry(srcImgBuffer, getParams().imageMargin(), null,
                                                                            matDepthToData(), insideTheseVolumes,
                                                                            outsideTheseVolumes, searchResolution,
                                                                            pointQualityFilter, getRelatedProject());
        if (!RvUtil.isNullOrEmpty(records))
            recordsInside.addAll(records);
    }

    /**
     * Only answers for this locator or for no locator at all. The depth-buffer lookup uses
     * directions from the center, so the eye must lie within 0.1 of it.
     */
    @Override
    public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye,
                                                   Vectors.Vector3d direction,
                                                   double distanceToPivotMin,
                                                   double distanceToPivotMax,
                                                   float neighborhoodRadiusAt1meterRange,
                                                   boolean bFilteredWithMask,
                                                   int mask,
                                                   int pickShape,
                                                   RvLocator locator,
                                                   boolean bOnlyDisplayedNodes,
                                                   List<RegionContainer> insideVolumes,
                                                   IRvRegion.IntersectMode intersectMode,
                                                   List<RegionContainer> outsideVolumes,
                                                   Predicate<IRvSpatialIndexingRecord> layerPredicate)
    {
        if (locator != null && locator != this)
            return null;
        // The optimized depth buffer search only works from the locator's center
        double distTolerance = 0.1;
        if (RvUtilGeom.distance(eye, getCenter()) > distTolerance)
        {
            Rvlog.logger.error("IMPOSSIBLE DE FAIRE UNE RECHERCHE OPTIMISEE DANS LE DEPTH BUFFER");
            return null;
        }
        RvLocatorResourcePack pack = getPack();
        if (pack == null)
            return null;
        return pack.getRecord(direction, insideVolumes, intersectMode, outsideVolumes, layerPredicate);
    }

    public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode)
    {
        return getOrCreatePack().calculateLimitLattitudeAngleRadian(bestImageTypeByMode);
    }

    @Nullable
    public Points.Point3d pickNearestPoint(IRvPointQualityFilter filterPointquality,
                                           Vectors.Vector3d clickedDirectionInLocatorSystem,
                                           boolean bBlocking)
    {
        // UHD locators never pick here.
        if (isUHD())
            return null;
        RvDepthBuffer pdb = getBestPickDB(bBlocking);
        if (pdb == null)
            return null;
        // The clicked point is the position offset by the direction, and the nearest neighbor is
        // chosen by angle as seen from the center.
        Points.Point3d pointInSight = RvUtilGeom.additionne(position(), clickedDirectionInLocatorSystem);
        List<Points.Point3d> points = pdb.getNeighborPoints(matDepthToData(), matDataToDepth(), pointInSight, filterPointquality);
        if (RvUtil.isNullOrEmpty(points))
            return null;
        Points.Point3d eye = getCenter();
        return RvUtilPointCloud.getAngularClosestPoint(points, null, eye, pointInSight, null);
    }

    /**
     * With precise picking the full-resolution buffer is tried first, and the Z buffer is the
     * fallback.
     */
    @Nullable
    private RvDepthBuffer getBestPickDB(boolean bBlocking)
    {
        if (RvGraphicalSettings.isPrecisePicking())
        {
            RvDepthBuffer pdb = getPatchedPickDB(CanvasDimensions.ORIG, bBlocking);
            if (pdb != null)
                return pdb;
        }
        return getPatchedPickDB(CanvasDimensions.Z, bBlocking);
    }

    /**
     * Nom du locator sans caractères spéciaux.
     */
    @NotNull
    public String getNameWithoutSpecialCharacters()
    {
        return getStringWithoutSpecialCharacters(name());
    }

    /**
     * Contournement: on a besoin de ces valeurs restreintes sans special characters pour le nouveau module de recherche PointInViews
     */
    @NotNull
    public String getSurveyNameWithoutSpecialCharacters()
    {
        String surveyName = getSurveyName();
        // An empty string is returned, not null, so callers can still build a search.
        if (RvUtil.isNullOrEmpty(surveyName))
        {
            Rvlog.logger.error("Locator " + name() + " has no SurveyName defined, can't use a search on that field");
            return "";
        }
        return getStringWithoutSpecialCharacters(surveyName);
    }

    /**
     * Removes only '-', '_' and '.', then trims. For example "Scan-01_a.b " becomes "Scan01ab".
     * Null or empty input logs an error and gives "".
     */
    @NotNull
    public static String getStringWithoutSpecialCharacters(String str)
    {
        if (RvUtil.isNullOrEmpty(str))
        {
            Rvlog.logger.error("Can't use an empty string for replacing caracters!");
            return "";
        }
        return str.replace("-", "").replace("_", "").replace(".", "").trim();
    }

    /**
     * Obtention du nombre de locators à couleur dans la liste
     * 
     * @param locs
     * @return
     */
    public static int getNumColorLocators(List<RvLocator> locs)
    {
        int iTotal = 0;
        for (RvLocator loc : locs)
        {
            if (loc.hasAnyColor())
                iTotal++;
        }
        return iTotal;
    }

    /**
     * Called to determine if this locator has any color images at all.
     * 
     * @return <code>true</code> if the locator has any color image, <code>false</code> otherwise
     */
    public boolean hasAnyColor()
    {
        // Without a pack the locator counts as having no color.
        LocImageType type = getPack() != null ? getPack().getBestImageTypeBySize(LocImageType.HIGH_RES_COLOR, true) : null;

        if (type != null)
            return true;
        return false;
    }

    /**
     * Délègue le filtrage au pack d'images du locator.
     */
    public boolean filtrerPointsRasantsOuLimiteCouleur(boolean isSkimFilteringRequested,
                                                       float distanceDeReference,
                                                       float gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
                                                       float gradiantThresholdPower,
                                                       Consumer<String> textAreaLog,
                                                       RvDepthBuffer.DepthBufferVersion depthBuffVersion,
                                                       int colMin,
                                                       int colMax)
    {
        return getOrCreatePack().filtrerPointsRasantsOuLimiteCouleur(isSkimFilteringRequested,
                                                                     distanceDeReference,
                                                                     gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
                                                                     gradiantThresholdPower, textAreaLog, depthBuffVersion,
                                                                     colMin, colMax);
    }

    /**
     * @return A filter to easily recognize the acceptable file extensions.
     */
    public static Predicate<Path> filePathFilter()
    {
        return RvLocator::isLocator;
    }

    /**
     * @return A filter to easily recognize the acceptable file extensions.
     */
    public static Predicate<String> fileNameFilter()
    {
        return RvLocator::isLocator;
    }

    /**
     * @param fileName a path or file name
     * @return <code>true</code> if the file is a RvLocator file, <code>false</code> otherwise
     */
    private static boolean isLocator(String fileName)
    {
        // Lowercased first, so "A.LOC" matches as well as "a.loc".
        return FilenameUtils.isExtension(fileName.toLowerCase(), "loc");
    }

    /**
     * @param p a file path
     * @return <code>true</code> if the file is a RvLocator file, <code>false</code> otherwise
     */
    private static boolean isLocator(Path p)
    {
        return isLocator(p.getFileName()
                          .toString());
    }

    /**
     * @return The demolition camp path of the related project, or null without project.
     */
    public Path getDemoCampPath()
    {
        RvProject project = getRelatedProject();
        return project == null ? null : project.getDemoCampPath();
    }

    /**
     * Layout, in this order: the short path as UTF with Unix delimiters, three one-byte counts
     * (small, medium, unique), then the three sections. The reader must follow the same order and
     * use the same sortedKeys and sortedValues lists, because the entries store positions in them,
     * not text.
     */
    public ByteArrayOutputStream writeToCache(List<String> sortedKeys, List<String> sortedValues) throws IOException
    {
        ByteArrayOutputStream ret = new ByteArrayOutputStream(512);

        DataOutputStream data = new DataOutputStream(ret);

        List<Points.Point2i> smallValues = new ArrayList<>(m_tagMap.size());
        List<Points.Point2i> mediumValues = new ArrayList<>();
        List<IntString> uniqueValues = new ArrayList<>();
        m_tagMap.forEach((key, value) -> {
            int keyIdx = sortedKeys.indexOf(key);
            int valueIdx = sortedValues.indexOf(value);
            // A value missing from sortedValues is written literally with its key index. Entries
            // where both indices are below 256 take one byte each, for example key 3 and value 10
            // become 0x03 0x0A. Anything larger takes two shorts, for example key 300 and value 2
            // become 0x012C 0x0002.
            if (valueIdx < 0)
                uniqueValues.add(new IntString(keyIdx, value));
            else if (keyIdx < 256 && valueIdx < 256)
                smallValues.add(new Points.Point2i(keyIdx, valueIdx));
            else
                mediumValues.add(new Points.Point2i(keyIdx, valueIdx));
        });

        data.writeUTF(RvUtilFile.convertDelimsUnix(shortPath()));
        // write(int) keeps only the low 8 bits of each count.
        data.write(smallValues.size());
        data.write(mediumValues.size());
        data.write(uniqueValues.size());
        for (Points.Point2i dataPoint : smallValues)
        {
            data.write(dataPoint.x);
            data.write(dataPoint.y);
        }
        for (Points.Point2i dataPoint : mediumValues)
        {
            data.writeShort(dataPoint.x);
            data.writeShort(dataPoint.y);
        }
        for (IntString dataPoint : uniqueValues)
        {
            data.writeShort(dataPoint.key);
            data.writeUTF(dataPoint.value);
        }
        return ret;
    }

    /**
     * @return The angle of the image's left border relative to north, in radians.
     */
    public double getNorthAngleRad()
    {
        // Picks the full-circle angle from its cosine and sine: acos covers [0, π] when sin >= 0,
        // asin covers [-π/2, 0) for the fourth quadrant, and asin(-sin) + π covers (π, 3π/2] for
        // the third.
        double angleBordGaucheRad;
        Vectors.Vector3d axisXRealWorld = RvTransformations.getMotorToReal(axisX());
        Vectors.Vector3d axisYRealWorld = RvTransformations.getMotorToReal(axisZ());
        RvTransformations.getMotorToReal(axisY());

        double cosT = axisXRealWorld.x;
        double sinT = axisYRealWorld.x;
        double angleT = 0.0d;
        if (cosT >= 0 && sinT >= 0)
            angleT = Math.acos(cosT);
        else if (cosT < 0 && sinT >= 0)
            angleT = Math.acos(cosT);
        else if (cosT >= 0 && sinT < 0)
            angleT = Math.asin(sinT);
        else
            angleT = Math.asin(-1d * sinT) + Math.PI;

        // With angleT in [-π/2, 3π/2] this lies in [0, 2π]. For example cosT = 1 and sinT = 0 give
        // 3π/2 ≈ 4.712, and angleT = -π/2 gives 2π, which the modulo turns into 0.
        angleBordGaucheRad = 3 * (Math.PI / 2) - angleT;
        // The image rotation is only added when a pack exists.
        if (getPack() != null)
            angleBordGaucheRad = angleBordGaucheRad + imageDeltaRotation();
        // Java's % keeps the sign of the dividend, so a negative imageDeltaRotation can leave a
        // result in (-2π, 0).
        angleBordGaucheRad = angleBordGaucheRad % (2 * Math.PI);

        return (angleBordGaucheRad);
    }

    public boolean hasOwners()
    {
        return !m_ownersLocator.isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        return Stream.of(LocatorProperty.values());
    }

    /** {@inheritDoc} */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
    {
        // The switches below work on the ordinals of the property enums
        RvDENode.NodeProperty propNode = prop.as(RvDENode.NodeProperty.class);
        if (propNode != null)
        {
            switch (propNode.ordinal())
            {
                case 3:
                case 5:
                    return IProperty.EditableState.ENABLED;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
        if (propBase != null)
        {
            switch (propBase.ordinal())
            {
                case 0:
                    return isEditable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                case 8:
                    return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        RvDEElement.ElementProperty propElement = prop.as(RvDEElement.ElementProperty.class);
        if (propElement != null)
        {
            switch (propElement.ordinal())
            {
                case 3:
                    return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
        if (propItem != null)
        {
            switch (propItem.ordinal())
            {
                case 4:
                    return isEditable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
                default:
                    return IProperty.EditableState.READ_ONLY;
            }
        }

        LocatorProperty propPov = prop.as(LocatorProperty.class);
        // A property of none of the known enum types is never editable.
        if (propPov == null)
            return IProperty.EditableState.READ_ONLY;

        switch (propPov.ordinal())
        {
            case 6:
                return isEditable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;

            case 28:
                return isIncomplete() && Feature.MSCREATOR.isAvailable() ? IProperty.EditableState.ENABLED
                        : IProperty.EditableState.READ_ONLY;

            case 40:
                return (isUHD() || isIncomplete()) && Feature.MSCREATOR.isAvailable() ? IProperty.EditableState.ENABLED
                        : IProperty.EditableState.READ_ONLY;

            default:
                return IProperty.EditableState.READ_ONLY;
        }
    }

	/**
	 * Suffixes are used verbatim. The colour and grey ones start with an underscore, while the
	 * depth and normal ones start with a space.
	 */
	public enum ImageFormat {
		COLOR("_C"),
		GRAY("_G"),
		@Deprecated
		MASK("_MSK"),
		DEPTH(" DEPTH"),
		NORMAL(" NORMAL"),
		DUALNORMAL(" DUAL_NORMAL")
		;
		
		private final String m_sSuffix;
		ImageFormat(final String strSuffix) {
			m_sSuffix = strSuffix;
		}
		
		public String getSuffix() {
			return m_sSuffix;
		}
	}

	@Override
	public Object getValue(IProperty prop)
	{
		RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
		if (propBase != null)
		{
			switch (propBase)
			{
				case NAME:
					return getName();
				case LOCKED:
					return isLocked();

				case DATE_MOD:
					return getDateModifiedAsString();

				case DATE_CREATED:
					return dateCreationString("dd.MM.yyyy HH:mm:ss");

				case CREATOR:
					return getCreatorName();

				case COMMENT:
					return comments();

				case TYPE_MS:
					return contextDependentType();

				case VERSION_SOFT:
					return "VERSION_SOFT";

				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".getValue(").append(propBase).append(")").toString());
			}
			return null;
		}

		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		if (propItem != null)
		{
			switch (propItem)
			{
				case CENTER:
					return getCenter();
				case EULER_ANGLES:
					return getEulerAngles();

				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".getValue(").append(propItem).append(")").toString());
			}
			return null;
		}

		LocatorProperty propPov = prop.as(LocatorProperty.class);
		if (propPov == null)
			return null;

		switch (propPov)
		{
			case VERSIONDATE:
				return m_versiondate.getDateStr();

			case LOC_TYPE:
				return getStationType();
			case LOC_STATUS:
				return getStatus();

			case LOC_TYPE_DESC:
				return printLocType();
			case LOC_SOURCE:
				return getSourceType();
			case UHD_SOURCE:
				return getSourceUHD();
			case IMAGE_DIRECTORY:
				return IMAGE_SLICES_DIR;
			case CUBEMAP_DIRECTORY:
				return m_cubemapDirectory;
			case POINT_CLOUD_DIRECTORY:
				return PointCloudSlicesDirectory;
			case IMAGE_PREFIX:
				return name();
			case SUFFIX_GREY:
				return ImageFormat.GRAY.getSuffix();
			case SUFFIX_COLOR:
				return ImageFormat.COLOR.getSuffix();
			case SUFFIX_MASK:
				return "_MSK";
			case SUFFIX_DEZOOM:
				return CanvasDimensions.Z.getSuffix();

			case LOC_ID:
				return id();
			case POINT_CLOUD_PREFIX:
				return name();

			case SCANNER_POSITION:
				// Column 3 of the real in/out matrix is the translation, and columns 0 to 2 are
				// the U, V and W axes. Each is written as three tab-separated numbers.
				Matrices.Mat4d matT = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return new StringBuilder().append(matT.m03).append("\t").append(matT.m13).append("\t").append(matT.m23).toString();
			case SCANNER_AXIS_X:
				Matrices.Mat4d matU = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return new StringBuilder().append(matU.m00).append("\t").append(matU.m10).append("\t").append(matU.m20).toString();
			case SCANNER_AXIS_Y:
				Matrices.Mat4d matV = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return new StringBuilder().append(matV.m01).append("\t").append(matV.m11).append("\t").append(matV.m21).toString();
			case SCANNER_AXIS_Z:
				Matrices.Mat4d matW = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return new StringBuilder().append(matW.m02).append("\t").append(matW.m12).append("\t").append(matW.m22).toString();

			case ORIGINAL_WIDTH:
				return getParams().getDimsOrig().width;
			case ORIGINAL_HEIGHT:
				return getParams().getDimsOrig().height;

			case WIDTH:
				return getParams().getDims().width;
			case HEIGHT:
				return getParams().getDims().height;

			case IMAGE_LONGITUDE_SUBDIVISION:
				return getParams().getNumCols();

			case IMAGE_MARGIN:
				return getParams().imageMargin();
			case LIMIT_LATTITUDE:
				return getLimitLattitude();
			case IMAGE_BLOCK_LOAD_MODE:
				return getParams().imageBlockLoadMode();

			case IMAGE_ROTATION:
				// Without a resource pack the rotation reads as 0 radians, converted to the
				// current angle unit. The setter below refuses instead.
				double dImageRotation = getPack() == null ? 0.0 : imageDeltaRotation();
				return new RvMeasurement<UnitOfAngle>(UnitOfAngle.RADIAN, dImageRotation).toCurrent();

			case BWINTENSITY_MIN:
				return get_BWINTENSITY_MIN();
			case BWINTENSITY_MED:
				return get_BWINTENSITY_MED();
			case BWINTENSITY_MAX:
				return get_BWINTENSITY_MAX();

			case HYPERLINK:
				// Yields an empty string instead of null when no hyperlink path is set.
				return RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");

			case CREATORID:
				return creatorId();
			case PRODUCERNAME:
				return getProducerName();
			case DATECREATION:
				return dateCreationString("dd.MM.yyyy HH:mm:ss");
			case PIXEL_TYPE:
				return getParams().getPixelType();

			case CALIBRATED:
				return m_bIsCalibrated ? "1" : "0";

			case DEPTHBUFFERFORMAT:
				return getParams().getDepthBufferFormat().toString();

			case INFILENAME:
				return getInFileName();

			case PICK_ANGLE:
				return 0.0;

			default:
				Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".getValue(").append(propPov).append(")").toString());
		}
		return null;
	}

	protected RvSiteStructurePov.PublicationStatus getStatus()
	{
		RvSiteStructurePov pov = siteStructurePov();
		if (pov == null)
		{
			// A locator with no site node counts as unconverted only if its path sits under
			// ROOT_INCOMPLETE. setIncompletePseudoPath is what places it there.
			if (getPathRootDir().startsWith(ROOT_INCOMPLETE))
				return RvSiteStructurePov.PublicationStatus.UNCONVERTED;
			return RvSiteStructurePov.PublicationStatus.UNKNOWN;
		}
		return pov.getStatus();
	}

	public double getLimitLattitude()
	{
		return getParams().getLimitLattitude();
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld)
	{
		RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
		if (propBase != null)
		{
			switch (propBase)
			{
				case NAME:
					if (newValue instanceof String)
						return setName((String) newValue);
					break;

				case CREATOR:
					// The property is remapped and the switch breaks instead of returning. The
					// BaseProperty is then handled by the LocatorProperty switch below as
					// CREATORID, which also fires the change under that property.
					prop = LocatorProperty.CREATORID;
					break;

				case DATE_MOD:
					// The modification date is written through DATECREATION by the same
					// fall-through as CREATOR.
					prop = LocatorProperty.DATECREATION;
					break;

				case LOCKED:
					return false;
				case COMMENT:
					return setComments(newValue);

				case TYPE_MS:
				case VERSION_SOFT:
					return false;

				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".setValue(").append(prop).append(")").toString());
					return false;
			}
		}

		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		if (propItem != null)
		{
			switch (propItem)
			{
				case CENTER:
					return setCenter((Tuple3) newValue);

				case EULER_ANGLES:
				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".setValue(").append(prop).append(")").toString());
					return false;
			}
		}

		boolean bChanged = false;
		LocatorProperty propPov = prop.as(LocatorProperty.class);
		if (propPov != null)
		{
			switch (propPov)
			{
				case VERSIONDATE:
					break;

				case LOC_ID:
					bChanged = setId(RvUtilFrom.toInt(newValue, 0));
					break;

				case LOC_SOURCE:
					bChanged = setSourceType(newValue);
					break;
				case UHD_SOURCE:
					bChanged = setSourceUHD(newValue);
					break;

				case IMAGE_PREFIX:
					return false;

				case IMAGE_BLOCK_LOAD_MODE:
					getParams().setImageBlockMode((String) newValue);
					bChanged = true;
					break;
				case LOC_TYPE_DESC:
					return false;

				case POINT_CLOUD_PREFIX:
				case IMAGE_DIRECTORY:
				case POINT_CLOUD_DIRECTORY:
				case CUBEMAP_DIRECTORY:
					return false;

				case PIXEL_TYPE:
					getParams().setPixelType(RvUtilFrom.toInt(newValue, 0));
					bChanged = true;
					break;

				case LOC_TYPE:
					bChanged = setStationType(newValue);
					break;

				case LOC_STATUS:
					return false;

				case SCANNER_POSITION:
					bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.T, RvCartesianSystem.MatFormat.REAL);
					break;
				case SCANNER_AXIS_X:
					bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.U, RvCartesianSystem.MatFormat.REAL);
					break;
				case SCANNER_AXIS_Y:
					bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.V, RvCartesianSystem.MatFormat.REAL);
					break;
				case SCANNER_AXIS_Z:
					bChanged = setAxis(newValue, RvCartesianSystem.AxisIndex.W, RvCartesianSystem.MatFormat.REAL);
					break;

				case SUFFIX_GREY:
				case SUFFIX_COLOR:
				case SUFFIX_MASK:
				case SUFFIX_DEZOOM:
					return false;

				case ORIGINAL_WIDTH:
					// UHD sizes live in the original dimensions and cubemap sizes in the working
					// dimensions. A value that cannot be converted is stored as 0.
					getParams().getDimsOrig().width = RvUtilFrom.toInt(newValue, 0);
					bChanged = true;
					break;
				case ORIGINAL_HEIGHT:
					getParams().getDimsOrig().height = RvUtilFrom.toInt(newValue, 0);
					bChanged = true;
					break;

				case WIDTH:
					getParams().getDims().width = RvUtilFrom.toInt(newValue, 0);
					bChanged = true;
					break;
				case HEIGHT:
					getParams().getDims().height = RvUtilFrom.toInt(newValue, 0);
					bChanged = true;
					break;

				case IMAGE_LONGITUDE_SUBDIVISION:
					getParams().setNbSubdivLong(RvUtilFrom.toInt(newValue, 0));
					bChanged = true;
					break;

				case IMAGE_MARGIN:
					getParams().setImageMargin(RvUtilFrom.toInt(newValue, 0));
					bChanged = true;
					break;
				case LIMIT_LATTITUDE:
					getParams().setLimitLattitude(RvUtilFrom.toDouble(newValue, 0.0));
					bChanged = true;
					break;

				case IMAGE_ROTATION:
					// There is no rotation to store without a pack, so nothing changes and no
					// event is fired.
					if (getPack() == null)
						return false;
					setImageDeltaRotation(RvUtilFrom.toDouble(newValue, 0.0), bInformWorld);
					bChanged = true;
					break;

				case BWINTENSITY_MIN:
					set_BWINTENSITY_MIN(RvUtilFrom.toInt(newValue, 0));
					bChanged = true;
					break;

				case BWINTENSITY_MED:
					// When conversion fails the defaults are 0 for min, 1 for med and 255 for max.
					set_BWINTENSITY_MED(RvUtilFrom.toInt(newValue, 1));
					bChanged = true;
					break;
				case BWINTENSITY_MAX:
					set_BWINTENSITY_MAX(RvUtilFrom.toInt(newValue, 255));
					bChanged = true;
					break;

				case HYPERLINK:
					setHyperlink(newValue);
					bChanged = true;
					break;

				case CREATORID:
					setCreatorId(newValue);
					bChanged = true;
					break;
				case PRODUCERNAME:
					setProducerName(newValue);
					bChanged = true;
					break;
				case DATECREATION:
					setDateCreation(newValue);
					bChanged = true;
					break;
				case CALIBRATED:
					// Only the integer 1 counts as calibrated. getValue writes it back as the
					// string "1" or "0".
					setIsCalibrated(RvUtilFrom.toInt(newValue, 0) == 1 ? true : false);
					bChanged = true;
					break;

				case DEPTHBUFFERFORMAT:
					getParams().setDepthBufferFormat(newValue);
					bChanged = true;
					break;

				case INFILENAME:
					setInFileName(newValue);
					bChanged = true;
					break;

				case PICK_ANGLE:
					// Accepted as changed without storing anything or firing an event. getValue
					// always returns 0.0 for PICK_ANGLE.
					return true;

				default:
					Rvlog.logger.error(new StringBuilder().append("Unhandled ").append(getClass().getSimpleName()).append(".setValue(").append(prop).append(")").toString());
					return false;
			}
			// Only LocatorProperty changes are dispatched. The Base and Item branches above return
			// directly without firing a property change.
			if (bChanged)
				dispatchPropertyChange(propPov, null);
		}
		return bChanged;
	}

	public boolean setAxis(@NotNull Object obj, @NotNull RvCartesianSystem.AxisIndex ind, @NotNull RvCartesianSystem.MatFormat eSys)
	{
		// Returns false, leaving the matrix untouched, when the value cannot be turned into a
		// vector.
		Vectors.Vector3d v = RvUtilFrom.toVector3d(obj);
		if (v == null)
			return false;
		return setAxis(v, ind, eSys);
	}

	/*
	 * Set display axis for this locator. Axis set needs to be specified (scene or real orientation).
	 */
	public boolean setAxis(@NotNull Vectors.Vector3d v, @NotNull RvCartesianSystem.AxisIndex ind, @NotNull RvCartesianSystem.MatFormat eSys)
	{
		if (v == null || ind == null || eSys == null)
			return false;

		Matrices.Mat4d mtxDepthToData;

		// A REAL axis is edited in real in/out space and converted back. The stored transformation
		// is therefore always in motor in/out form, matching what getValue converts for T/U/V/W.
		if (eSys == RvCartesianSystem.MatFormat.REAL)  // input mat is realInOut
			mtxDepthToData = RvTransformations.motorInOutToRealInOut(matDepthToData());
		else
			mtxDepthToData = new Matrices.Mat4d(matDepthToData());  // input mat is motorInOut.

		RvMatrixTransformation.setAxis(mtxDepthToData, v, ind);

		if (eSys == RvCartesianSystem.MatFormat.REAL)  // convert back to motor inOut if necessary
			mtxDepthToData = RvTransformations.realInOutToMotorInOut(mtxDepthToData);

		setTransformationMatrices(mtxDepthToData);
		return true;
	}

	/************************************************************************************/
	/** STATIC UTILITY METHODS */

	public static boolean isValidSourceImage(Path path)
	{
		if (RvUtil.isNullOrEmpty(path))
			return false;
		if (ImageFileExt.find(path.toFile()) != ImageFileExt.UNKNOWN)
			return true;
		return false;
	}

	/** STATUS METHODS **/
	public RvSiteStructureNode getParent()
	{
		return m_siteStructurePov == null ? null : m_siteStructurePov.getParent();
	}

	public boolean isLocked()
	{
		// A locator with no site node is never locked.
		return m_siteStructurePov == null ? false : m_siteStructurePov.isLocked();
	}

	public boolean isEditable()
	{
		// Only an incomplete locator that is not locked can be edited.
		if (isIncomplete() && !isLocked())
			return true;
		return false;
	}

	public String printLocType()
	{
		if (getStationType() != StationType.UNDEFINED && !isIncomplete())
		{
			List<String> vTypes = new ArrayList<>();
			// Colour depth resolution wins over black and white, and only one of the two is
			// listed. With no resources present the result is an empty string.
			if (imageExists(LocImageType.Z_RES_COLOR))
			{
				vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.23"));
			}
			else if (imageExists(LocImageType.Z_RES_BW))
			{
				vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.24"));
			}
			if (isUHDAvailable())
				vTypes.add("UHD");
			if (hasDepthBuffer())
				vTypes.add("Depth");
			return String.join(" ", vTypes);
		}
		else
		{
			// Incomplete or undefined stations show only the station type name.
			return getStationType().name();
		}
	}

	/************************************************************************************/

	public static String getCreatorName(RvLocator locator)
	{
		if (locator != null)
			return locator.getCreatorName();
		// With no locator the current user's name is used, or an empty string when there is no app
		// state.
		return RvAppState.getCurrent() == null ? "" : RvAppState.getCurrent().userName();
	}

	public boolean appendXML(Document doc, Element xmlParent, RvSiteStructurePov nodePOV)
	{

		Element xmlEl = doc.createElement("locator");

		Path pathLoc;

		if (isIncomplete())
		{
			// nodePOV must be non-null here and in the external branch, because both dereference
			// it.
			Rvlog.logger.error(new StringBuilder().append("Incomplete locator being added incorrectly: ").append(nodePOV.name()).toString());
			return false;
		}
		else if (isExternal())
		{
			RvSiteStructurePov.PublicationStatus eStatus = nodePOV.getStatus();
			// The status attribute is written only for non-published nodes. A missing attribute
			// therefore stands for PUBLISHED.
			if (eStatus != RvSiteStructurePov.PublicationStatus.PUBLISHED)
				xmlEl.setAttribute(XML_LOCATOR_STATUS, eStatus.toString());
			pathLoc = getPathLocFile();
		}
		else
		{
			pathLoc = getFilePathForXML(nodePOV);
		}

		xmlEl.appendChild(doc.createTextNode(pathLoc.toString()));

		// Plain locator elements are inserted before the first locatorUHD child, so standard
		// entries stay ahead of UHD ones whatever order they are appended in.
		NodeList theUHDS = xmlParent.getElementsByTagName(XML_LOCATOR_UHD);
		if (theUHDS.getLength() > 0)
		{
			xmlParent.insertBefore(xmlEl, theUHDS.item(0));
		}
		else
		{
			xmlParent.appendChild(xmlEl);
		}
		return true;
	}

	/**
	 * Builds the element but does not attach it. The caller places it, and nodePOV must be
	 * non-null.
	 */
	public Element appendXMLUHD(Document doc, boolean bAddParentStr, RvSiteStructurePov nodePOV)
	{
		Element xmlEl = doc.createElement(XML_LOCATOR_UHD);

		String str = getFilePathForXML(nodePOV).toString();
		xmlEl.setAttribute(XML_LOCATOR_UHD_PATH, str);

		// An empty string is written when the parent is not requested or there is no standard
		// version.
		str = bAddParentStr && getStandardVersion() != null ? getStandardVersion().getFilePathForXML(nodePOV).toString() : "";
		xmlEl.setAttribute(XML_LOCATOR_PARENT, str);

		RvSiteStructurePov.PublicationStatus eStatus = nodePOV.getStatus();
		if (eStatus != RvSiteStructurePov.PublicationStatus.PUBLISHED)
			xmlEl.setAttribute(XML_LOCATOR_STATUS, eStatus.toString());

		xmlEl.setAttribute("name", name());
		return xmlEl;
	}

	@NotNull
	public Path getFilePathForXML(@Nullable RvSiteStructurePov nodePOV)
	{
		Path pathLoc = getPathLocFile();
		if (pathLoc == null)
			return RvUtilFile.PATH_EMPTY;

		// For Raw site, only return the given path
		if (nodePOV != null && nodePOV.isRaw())
			return pathLoc;

		return generatePathRelativeLoc(nodePOV == null ? RvSiteStructurePov.PublicationStatus.UNKNOWN : nodePOV.getStatus());
	}

	public Path generatePathRelativeLoc(RvSiteStructurePov.PublicationStatus eStatus)
	{
		return generatePathRelative(eStatus).resolve(getFileName());
	}

	public Path generatePathRelative(RvSiteStructurePov.PublicationStatus eStatus)
	{
		return RvUtilFile.getPath(getStationFolderName(eStatus), name());
	}

	public String getStationFolderName(@NotNull RvSiteStructurePov.PublicationStatus eStatus)
	{
		// UNKNOWN, DE and PATCH all yield null. generatePathRelative passes that null straight to
		// RvUtilFile.getPath.
		if (eStatus == RvSiteStructurePov.PublicationStatus.UNKNOWN || eStatus == RvSiteStructurePov.PublicationStatus.DE)
			return null;
		if (eStatus == RvSiteStructurePov.PublicationStatus.PATCH)
			return null;
		return isUHD() ? "PanosUHD" : "Stations";
	}

	/************************************************************************************/
	/** FACTORY METHODS */

	@NotNull
	public static RvLocator createLocator(@Nullable Path path, @Nullable RvProject proj, boolean bLoad)
	{
		RvLocator loc = new RvLocator(path, proj, bLoad);
		// Without a path the locator gets the INCOMPLETE pseudo path, so getStatus reports
		// UNCONVERTED instead of UNKNOWN.
		if (path == null)
			loc.setIncompletePseudoPath();
		return loc;
	}

	public static RvLocator createLocatorIncomplete(String sName)
	{
		return createLocatorIncomplete(sName, 0);
	}

	public static RvLocator createLocatorIncomplete(String sName, int id)
	{
		RvLocator loc = new RvEditableLocator(new RvLocator(sName));
		loc.setSourceType(LocSourceType.UHD);
		loc.setStationType(StationType.UHD);
		loc.setId(id);
		// The pseudo path is set last, after the name, id and types are in place, because it is
		// built from name() and isUHD().
		loc.setIncompletePseudoPath();
		return loc;
	}

	public Path setIncompletePseudoPath()
	{
		setPathLocFile(ROOT_INCOMPLETE.resolve(generatePathRelativeLoc(RvSiteStructurePov.PublicationStatus.UNCONVERTED)), false);
		return getPathLocFile();
	}

	public long getSizeUncompressed(LocImageType... aTypes)
	{
		return getOrCreatePack().getSizeUncompressed(aTypes);
	}

	public long getSizeFiles(LocImageType... aTypes)
	{
		return getOrCreatePack().getSizeFiles(aTypes);
	}

	public long getSizeFile(LocImageType type)
	{
		return getOrCreatePack().getFileSizeOfType(type);
	}

	public void setImageDeltaRotationPercent(double rotationInPercent, boolean bCompile)
	{
		// 0..100 percent maps to one full turn, starting at MIN_ROTATE
		final double MIN_ROTATE = -3.0 * Math.PI / 2.0;
		// Worked numbers: 0% gives -3π/2, 25% gives -π, 50% gives -π/2 and 100% gives π/2. Values
		// outside 0..100 are not clamped and go past one turn.
		final double rotationInRadians = 2.0 * Math.PI * rotationInPercent / 100.0 + MIN_ROTATE;
		setImageDeltaRotation(rotationInRadians, bCompile);

	}

	public boolean hasResource(LocImageType type)
	{
		// getOrCreatePack may create the pack as a side effect of this query.
		RvLocatorResourcePack pack = getOrCreatePack();
		if (pack != null && pack.typeIsAvailable(type))
			return true;
		return false;
	}

	public LocImageType patchIfNecessary(LocImageType type)
	{
		if (type.isPatch())
			return type;

		if (hasDemoOnDisk(false))
			return type;

		LocImageType patch = type.flipPatch();
		if (hasResource(patch))
			return patch;
		return type;
	}

	public IRvSpatialIndexingRecord getPointRecord(Vectors.Vector3d vec) {
		throw new UnsupportedOperationException();
	}

	public IRvSpatialIndexingRecord getPointRecord(double theta, double phi) {
		throw new UnsupportedOperationException();
	}

	public long getNumPointRecords(LocImageType imageType) {
		throw new UnsupportedOperationException();
	}

	public void generateDualNormalBuffer() {
		throw new UnsupportedOperationException();
	}

	@Nullable
	public RvPanoResourcePack getPack()
	{
		return m_packResources;
	}

	
	public boolean hasPack()
		{
		if ( m_packResources!=null )
			return true;
		return false;
		}

	@NotNull
	public RvPanoResourcePack getOrCreatePack()
		{
		// With no argument, a newly created pack is read-only.
		return getOrCreatePack(true);
		}
	
	@NotNull
	public RvPanoResourcePack getOrCreatePack(boolean bReadOnly)
		{
		// bReadOnly only matters when the pack is first created. Later calls return the existing
		// pack whatever the flag.
		if (!hasPack()) 
			m_packResources = new RvPanoResourcePack(this,null, bReadOnly);
		return m_packResources;
		}
	
	
	/** 
	 * @return the standard version of a UHD locator, or the high
	 * resolution version of a standard one
	 */
	public RvLocator getPartner()
		{
		if ( isUHD() )
			return getStandardVersion();
		else
			return getHighResoVersion();
		}
	
	public boolean hasPartner()
		{
		if ( getPartner()!=null )
			return true;
		return false;
		}

	/**
	 * Creates the panoramic {@link PovRepresentation} of this locator.
	 */
	public PovRepresentation createRepresentation(RvPanelPointOfView panel,
									 boolean withHighReso)
		{
		if ( getOrCreatePack(true)!=null )
			{
			return new PanoramicPovBranchGroup(true, panel , this); // pano
			}
		throw new IllegalStateException("can only show panoramic povs (for now)");
		}

	/**
	 * Make sure file can be written (resource pack is writable).
	 */
	public boolean ensureCanWriteResources()
		{
		// enforce a writable resource pack: a read-only one is dropped for a writable one
		if (hasPack() && getPack().isReadOnly())
			clearPack();
		return getOrCreatePack(false).ensureWriteable();
		}
	
	
	/** 
	 * Takes the loc file and the number of longitude subdivisions from the converter.
	 */
	public void fromConverter(UltraHDImageConverter converter)
		{
		setPathLocFile(converter.getLocFile());
		getParams().setNbSubdivLong(converter.p_subdivLong);
		}
	
 	
	
	// ================== calibration ===============================
	public static void setImagesPathForJob(RvCalibrationJob job)
		{	
		// VERIFY IF IMAGE PATH ALREADY FIX - if yes then do nothing
		if (job.referenceImageFileName != null && job.toFitImageFileName != null) return;
		
		Path pathtoScanlocator = Paths.get(job.referenceLocatorFileName());
		
		/* load locator from string in job locatorscan file */
        RvLocator loc = new RvLocator(pathtoScanlocator,null);
        // getPack does not create a pack, so a locator without one stops here with the job names
        // left unset.
        RvPanoResourcePack pack = loc.getPack();
        if (pack==null)
        	{
        	Rvlog.logger.error("Invalid resource pack for locator " + loc.name());
        	return;
        	}

        // For the reference image, the colour image is preferred and the BW image is the fallback.
        Path zScanImage = pack.getExistingImagePath(LocImageType.Z_RES_COLOR);
        if(zScanImage==null) 
        	{
        	zScanImage = pack.getExistingImagePath(LocImageType.Z_RES_BW);
        	}
        job.referenceImageFileName = zScanImage.toString();

        
		Path pathtoUHDlocator = Paths.get(job.toFitLocatorFileName());
		
		/* load locator from string in job locatoruhd file */
		RvLocator locUHD = new RvLocator(pathtoUHDlocator,null);
		RvPanoResourcePack packUHD = locUHD.getPack();
        // Returning here can leave referenceImageFileName set while toFitImageFileName stays null.
        if (packUHD==null)
        	{
        	Rvlog.logger.error("Invalid resource pack for UHD locator " + locUHD.name());
        	return;
        	}
		// For the UHD locator, only the colour image is looked up.
		Path zUHDImage =packUHD.getExistingImagePath(LocImageType.Z_RES_COLOR);
		job.toFitImageFileName = zUHDImage.toString(); 
		}
	
	
	
		
		//create PTX/PTS files
	/**
	 * Export this depth map as a PTX pointcloud file
	 * 
	 * @param indexationDir: output folder
	 * @param fileExtensionForFilteredPoints filtered file name: [locatorname][ext].ptx 
	 * @param addPseudoPointforSafePTXinRealworks in PTX file create line for real world software
	 * @param includeNormalPoints  normal output file (locatorname.ptx)
	 * @param useMaskColor  use the masked images for colors
	 * @param includeFilteredPoints light weight file (file name: [locatorname][ext].ptx)
	 * @param FileFormatForFilteredPoints format of the filtered file, e.g. "ptx"
	 * @param cbProgress progress callback of export
	 * @param maxD2 max squared distance (no limit if not positive)
	 */	
	public void exportToPTX(String indexationDir, 
						String fileExtensionForFilteredPoints,
						boolean addPseudoPointforSafePTXinRealworks,
						boolean includeNormalPoints, 
						boolean useMaskColor,
						boolean includeFilteredPoints, 
						String FileFormatForFilteredPoints,
						IntConsumer cbProgress,
						double maxD2
						)
		{
		File fileOut = null;
		// The filtered file is only made with a non-empty extension. Otherwise, with format "ptx",
		// it would take the normal file's name.
		if ( includeFilteredPoints && !fileExtensionForFilteredPoints.equals("") )
			fileOut = new File(indexationDir , name()+fileExtensionForFilteredPoints+"."+FileFormatForFilteredPoints.toLowerCase());
		// the normal PTX file and the filtered file:
		try (PrintWriter outNormal = (includeNormalPoints?new PrintWriter(new BufferedOutputStream(new FileOutputStream(indexationDir + "/" + name() + ".ptx"), 4194304)):null)
				; PrintWriter outFiltered = (fileOut==null?null:new PrintWriter(new BufferedOutputStream(new FileOutputStream(fileOut), 4194304)))
		)
			{
			long timeStart = System.currentTimeMillis();
			Rvlog.s_timeAt_Applicationstart=Rvlog.setStartTimeStamp();
			
			// get a depth buffer :
			RvPanoResourcePack packPano = getPack();
			if (packPano==null)
	        	{
	        	Rvlog.logger.error("Invalid resource pack for locator " + name());
	        	// The output files are already created at this point, so this early return leaves
	        	// them empty.
	        	return;
	        	}
			RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
			
			if (db==null) 
				{
				Rvlog.logger.error("The locator wasn't able to provide a depth buffer !");
				return;
				}
			
			long timeFinish = System.currentTimeMillis();
			double timespan = timeFinish-timeStart;
	
			Rvlog.logger.debug("--------------------------------------------------------"); 
			Rvlog.logger.debug("milliseconds in getDepth : "+timespan); 
			Rvlog.logger.debug("--------------------------------------------------------"); 

			// pick the correct image (mask ?)
			BufferedImage imageBuffer_Color = null, imageBuffer_BW=null;
			
			// 1. get image with proper color:
			if (useMaskColor)
				{
				// get an image of the specified kind:
				try
					{
					imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_COLOR_MASK, CacheOperation.NONE)
												.tryToLoadNow();
					}
				catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				// If the colour mask image can't be loaded, the BW mask image is used instead.
				// Load exceptions are only logged at debug level and count as a missing image.
				if (imageBuffer_Color == null)
					try
						{
						imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_BW_MASK, CacheOperation.NONE)
													.tryToLoadNow();
						}
					catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				
				// also create a NB/BW source image:
				try
					{
					imageBuffer_BW = packPano.getResource(LocImageType.HIGH_RES_BW, CacheOperation.NONE)
											.tryToLoadNow();
					}
				catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				}
			else // == no mask ==
				{
				// get an image of the specified kind:
				try
					{
					imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_COLOR, CacheOperation.NONE)
												.tryToLoadNow();
					}
				catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				
				// also create a NB/BW source image:
				try
					{
					imageBuffer_BW = packPano.getResource(LocImageType.HIGH_RES_BW, CacheOperation.NONE)
							.tryToLoadNow();
					}
				catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
				}

			// handle error situations:				
			if (imageBuffer_Color == null && imageBuffer_BW==null)
				{
				// nothing we can still do, apparently...
				return;
				}
			
			int []bwgamma_LUT = null;
			int []colorgamma_LUT = null;

			// create point coordinates
			Locale currentLocale = Locale.getDefault();
			// The decimal separator is forced to '.' whatever the default locale, so header
			// numbers are locale-independent. "#.######" keeps at most six decimals: 1.23456789
			// becomes "1.234568".
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(currentLocale);
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat ldf = new DecimalFormat("#.######", otherSymbols);			
			String sep = " "; 
			
			// create a transformation matrix - that gets us back to position in 3D:				
			Matrices.Mat4d matDepthToData = matDepthToData();
			
			int ptxWidth = db.getWidth();
			// The grid height is taken as half the depth buffer width, not from the buffer. For
			// example, width 10000 gives 5000 rows and nbpoints = 50,000,000.
			int ptxUtilHeight = ptxWidth/2;

			
			if ( includeNormalPoints )
				// write the header
				writePTXHeader(outNormal, ptxWidth, ptxUtilHeight,
						ldf, sep);

			if (outFiltered != null && FileFormatForFilteredPoints.equalsIgnoreCase("ptx") )
				// write the header
				writePTXHeader(outFiltered, ptxWidth, ptxUtilHeight, ldf, sep);
					
			int locpercent = 0;
			int prevlocpercent = 0;
			int nbpointProcess = 0;
			int nbpoints = db.getWidth()*ptxUtilHeight;
			
			Color color = new Color(0,0,0);
			Color grey = new Color(0,0,0);
			
		    float intensity = 0;
		    Points.Point3d P = new Points.Point3d();
			StringBuilder sb = new StringBuilder(50);
			StringBuilder sbNoPoint = new StringBuilder(50);				
			
		    // Normal file only uses pickableFilterPointQuality. Both files use
		    // anyFilterPointQuality. Filtered file only uses SKIM.
		    IRvPointQualityFilter pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;
		    
		    if (includeNormalPoints)
		    	{
		    	if (includeFilteredPoints)
			    	pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality;
		    	}
		    else 
		    	{
		    	if (includeFilteredPoints)
			    	pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.SKIM;
		    	}
			
		    // These bound the pseudo-point rows: iRow < 200 or iRow > height-150. With height 5000
		    // that is rows 0-199 and 4851-4999.
		    int maxtopPseudocount = 200;
		    int maxBottomPseudocount=150;
		    
			// Pseudo points cover columns below width/2 on the left and above width/2 on the
			// right. Column width/2 itself is never in either range.
			int nbleftColforPseudo = 0;
			int nbrightColforPseudo = 0;
			if (addPseudoPointforSafePTXinRealworks)
				{
				nbleftColforPseudo = ptxWidth/2;
				nbrightColforPseudo = ptxWidth/2;
				}
			
			// Columns are the outer loop, so lines come out column by column, each column running
			// through all rows.
			for (int iCol = 0; iCol < ptxWidth; iCol++)
			{
				int leftpseudocount = 0,rightpseudocount=0;
				for (int iRow = 0; iRow < ptxUtilHeight; iRow++)
					{
					nbpointProcess++;
					// The percentage is computed in float. Progress is reported only when it
					// rises, so there are at most 100 callbacks.
					locpercent = (int) (nbpointProcess * 100f / nbpoints);
					if (locpercent > prevlocpercent)
					{
						prevlocpercent = locpercent;
						if (cbProgress!=null) 
							cbProgress.accept(locpercent);
						System.out.print("\rlocator progress : " + locpercent + "%");
					}
					
					// P is shared by all cells and is cleared before each lookup.
					P.x = 0;P.y = 0;P.z = 0;
					// get 3D double distance for each point
					RvDepthBuffer.DepthBufferPointQuality qualifiedCoordinates = db.getQualifiedCoordinates(null, iCol, iRow, pointQualityFilter, P);

					boolean write3DPoint = false;
					
					// A point beyond maxD2 is zeroed and write3DPoint stays false, so it is
					// written as an empty cell. maxD2 <= 0 disables the limit.
					if (qualifiedCoordinates!=RvDepthBuffer.DepthBufferPointQuality.NOPOINT)
						if (maxD2 > 0 && RvUtilGeom.distanceCarree(0,0,0,
														P.x,P.y,P.z) > maxD2)
							{
							// too far: the point is written as an empty one
							P.x = P.y = P.z = 0;
							}
						else
							write3DPoint = true;
				    
					// 4) get intensity
					if (imageBuffer_BW != null)
						{
						Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, ptxWidth, getParams().imageMargin(), imageBuffer_BW.getWidth());
						// Only upper bounds are checked. When the lookup falls outside the image,
						// intensity and color keep the previous cell's values.
						if (imgCoord.x < imageBuffer_BW.getWidth() && imgCoord.y < imageBuffer_BW.getHeight())
							{
							int rgb = imageBuffer_BW.getRGB(imgCoord.x, imgCoord.y);
							grey = new Color(rgb);
							// Intensity is the red channel scaled to 0..1. For example, 128 gives
							// about 0.502.
							intensity = (float) grey.getRed() / 255f;
							}
						else
							{
							Rvlog.logger.error("Error, search point is not inside BW image: "+imgCoord);
							}
						}
						
					// 5) get color
					
					if (imageBuffer_Color != null)
						{
						Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, ptxWidth, getParams().imageMargin(), imageBuffer_Color.getWidth());
					
						if (imgCoord.x < imageBuffer_Color.getWidth() && imgCoord.y < imageBuffer_Color.getHeight())
							{
							int rgb = imageBuffer_Color.getRGB(imgCoord.x, imgCoord.y);
							if (colorgamma_LUT != null) rgb = RvUtilImage.getColorGammaCorrected(rgb, colorgamma_LUT);
							color = new Color(rgb);
							}
						}
					boolean foredecimalifZero = false;
					
					sbNoPoint.setLength(0);						
					// An empty cell is still written as "0.0 0.0 0.0 intensity [r g b]". PTX needs
					// one line per grid cell so that width*height lines match the header.
					sbNoPoint.append("0.0" + sep + "0.0" + sep + "0.0" + sep);
					RvUtil.fastDoubleInStringBuilder(intensity, 5, sbNoPoint, foredecimalifZero);
					String rgbString = "";
					if (imageBuffer_Color != null)
						{
						rgbString = sep + color.getRed() + sep + color.getGreen() + sep + color.getBlue();
						sbNoPoint.append(rgbString);
						}
					if (write3DPoint)
					{
					sb.setLength(0);						
					// Coordinates are written as (-x, z, y), the same axis mapping writePTXHeader
					// uses for the position and axes.
					RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);
					sb.append(sep);
					RvUtil.fastDoubleInStringBuilder(P.z, 5, sb, foredecimalifZero);
					sb.append(sep);
					RvUtil.fastDoubleInStringBuilder(P.y, 5, sb, foredecimalifZero);
					sb.append(sep);
					RvUtil.fastDoubleInStringBuilder(intensity, 5, sb, foredecimalifZero);
					if (imageBuffer_Color != null) sb.append(rgbString);
					}
					
					if (includeNormalPoints)
						{
						// When a filtered file is also written, SKIM and CLEANED points become
						// empty lines here, so each such point lands in only one of the two files.
						if (write3DPoint)
							if (outFiltered != null && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED))
							outNormal.println(sbNoPoint.toString());
							else
							outNormal.println(sb.toString());
						else
							outNormal.println(sbNoPoint.toString());
						}
					// Send point to the filtered cloud if Skimmed

					if ( outFiltered != null )
						{
						// A non-PTX filtered file gets no header and no empty lines. Only SKIM and
						// CLEANED points are written, recomputed through matDepthToData into data
						// space instead of locator space.
						if (FileFormatForFilteredPoints.equalsIgnoreCase("ptx") )
							{
							if (write3DPoint && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) 
								outFiltered.println(sb.toString());
							else if (iCol < nbleftColforPseudo && write3DPoint && (iRow > ptxUtilHeight-maxBottomPseudocount || iRow < maxtopPseudocount))
								{
								outFiltered.println(sb.toString());
								leftpseudocount++;
								}
							else if (iCol > ptxWidth-nbrightColforPseudo && write3DPoint && (iRow > ptxUtilHeight-maxBottomPseudocount || iRow < maxtopPseudocount))
								{
								outFiltered.println(sb.toString());
								rightpseudocount++;
								}
							else
								outFiltered.println(sbNoPoint.toString());								
							}
						else 
							{
							if (write3DPoint && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) 
								{
								// recompute the coordinates of this column and row in data space
								P.x = 0;P.y = 0;P.z = 0;
								// P is overwritten with data-space coordinates. It is cleared
								// again at the start of the next cell.
								db.getQualifiedCoordinates(matDepthToData, iCol, iRow, pointQualityFilter, P);	
								
								sb.setLength(0);						
								RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);
								sb.append(sep);
								RvUtil.fastDoubleInStringBuilder(P.z, 5, sb, foredecimalifZero);
								sb.append(sep);
								RvUtil.fastDoubleInStringBuilder(P.y, 5, sb, foredecimalifZero);
								sb.append(sep);
								RvUtil.fastDoubleInStringBuilder(intensity, 5, sb, foredecimalifZero);
								if (imageBuffer_Color != null) sb.append(rgbString);
								
								outFiltered.println(sb.toString());
								}
							}
						}
					}
			}
			}
		catch (Exception e)
			{
			// Any exception is logged and the method returns normally. The writers are still
			// closed by the try-with-resources.
			Rvlog.logger.error("Error: " + e.getMessage());
			Rvlog.logger.error("Error: " + Rvlog.toString(e));
			}
		}


	/**
	 * Writes the PTX header: columns, rows, the position line, and three axis lines (X, Z, Y).
	 * Then come four rows of a 4x4 matrix: the same axes ending in 0 and the position ending in 1.
	 */
	private void writePTXHeader(PrintWriter out, int ptxWidth, int ptxHeight,
					DecimalFormat ldf, String sep)
		{
		out.println(ptxWidth);
		out.println(ptxHeight);
		out.println(ldf.format(-position().x) + sep+ldf.format(position().z)+sep+ldf.format(position().y)+sep);
		out.println(ldf.format(-axisX().x) + sep+ldf.format(axisX().z)+sep+ldf.format(axisX().y)+sep);
		out.println(ldf.format(-axisZ().x)+sep+ldf.format(axisZ().z)+sep+ldf.format(axisZ().y)+sep);
		out.println(ldf.format(-axisY().x)+sep+ldf.format(axisY().z)+sep+ldf.format(axisY().y)+sep);
		out.println(ldf.format(-axisX().x) + sep+ldf.format(axisX().z)+sep+ldf.format(axisX().y)+sep+"0");
		out.println(ldf.format(-axisZ().x)+sep+ldf.format(axisZ().z)+sep+ldf.format(axisZ().y)+sep+"0");
		out.println(ldf.format(-axisY().x)+sep+ldf.format(axisY().z)+sep+ldf.format(axisY().y)+sep+"0");
		out.println(ldf.format(-position().x)+ sep +ldf.format(position().z)+sep+ldf.format(position().y)+sep+"1");
		}

	/**
	 * Retrieves all lines of the current locator's text file.
	 *
	 * @return A list of lines
	 */
	@NotNull
	public List<String> readLocLines() {
		List<String> vLines = new ArrayList<>();
		File fileLoc = getPathLocFile().toFile();
		// When the file is missing or empty, an empty list is returned and the error is only
		// logged.
		if (RvUtil.isNullOrEmpty(fileLoc)) {
			Rvlog.logger.error("Error in reading locator's file: " + this.toString());
			return vLines;
		}

		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileLoc))) {
			String line;
			while ((line = bufferedReader.readLine()) != null)
				vLines.add(line);
		} catch (IOException ex) {
			Rvlog.logger.error("Error in reading file " + fileLoc + "\n" + Rvlog.toString(ex));
		}   // end reading
		return vLines;
	}

	/**
	 * Updates in the input list of lines the locator file's tags relative to rotation matrix and image rotation.
	 * The image rotation tag is replaced, or inserted before the pixel type tag, or appended.
	 *
	 * @param vLines             Lines read from a locator's file
	 * @param fullMatrixUpdate   True if the scanner position and x/y/z scanner axis tags are to be updated too
	 * @param imageDeltaRotation Image rotation value to write
	 */
	protected void writeDeltaRotationInLines(@NotNull List<String> vLines, boolean fullMatrixUpdate, double imageDeltaRotation) {
		int i = 0,
				indexImageRotationLine = -1,
				indexPixelTypeLine = -1;
		String[] tmpSplit;
		// Only set() is called while iterating, which does not change the list's size, so the
		// for-each loop is allowed. The insertion waits until after the loop.
		for (String aLine : vLines) {
			// The tag is the text before "::". Lines without "::" are skipped, and values are
			// written after ":: " with a leading space.
			tmpSplit = aLine.split("::");
			if (tmpSplit.length > 1) {
				switch (tmpSplit[0]) {
					case "SCANNER AXIS X":
						if (fullMatrixUpdate)
							vLines.set(i, "SCANNER AXIS X" + ":: " + (-this.axisX().x) + " " + this.axisX().z + " " + this.axisX().y);
						break;
					case "SCANNER POSITION":
						if (fullMatrixUpdate)
							vLines.set(i, "SCANNER POSITION" + ":: " + (-this.position().x) + " " + this.position().z + " " + this.position().y);
						break;
					case "SCANNER AXIS Y":
						if (fullMatrixUpdate)
							vLines.set(i, "SCANNER AXIS Y" + ":: " + (-this.axisZ().x) + " " + this.axisZ().z + " " + this.axisZ().y);
						break;
					case "SCANNER AXIS Z":
						if (fullMatrixUpdate)
							vLines.set(i, "SCANNER AXIS Z" + ":: " + (-this.axisY().x) + " " + this.axisY().z + " " + this.axisY().y);
						break;
					case IMAGE_ROTATION:
						// If the tag appears more than once, only the last occurrence is kept and
						// rewritten. The same holds for the pixel type line.
						indexImageRotationLine = i;
						break;
					case "PIXEL TYPE":
						indexPixelTypeLine = i;
						break;
					default:
						break;
				}
			}
			i++;
		}

		if (indexImageRotationLine == -1)
			if (indexPixelTypeLine == -1)
				vLines.add(IMAGE_ROTATION + ":: " + imageDeltaRotation);
			else
				vLines.add(indexPixelTypeLine, IMAGE_ROTATION + ":: " + imageDeltaRotation);
		else
			vLines.set(indexImageRotationLine, IMAGE_ROTATION + ":: " + imageDeltaRotation);
	}

	/**
	 * Writes the given lines to this locator's file, replacing its content.
	 *
	 * @param theLines Lines to write
	 */
	protected void writeLocLines(List<String> theLines) {
		File fileLoc = getPathLocFile().toFile();
		// FileWriter truncates the file on open. PrintWriter.println never throws IOException, so
		// this catch only covers failures while opening.
		try (PrintWriter outLocator = new PrintWriter(new FileWriter(fileLoc))) {
			for (String aLine : theLines)
				outLocator.println(aLine);
		} catch (IOException e) {
			Rvlog.logger.error("Error writing delta rotation to file:\n\t" + fileLoc + "\n" + Rvlog.toString(e));
		}
	}

	/**
	 * Edits the current locator's file and overwrites its image rotation value with the one given.
	 *
	 * @param imageDeltaRotation Image rotation value to write
	 * @param fullMatrixUpdate   True if the scanner position and axis tags are to be rewritten too
	 */
	public void overwriteDeltaRotationInFile(double imageDeltaRotation, boolean fullMatrixUpdate) {
		List<String> vLines = readLocLines();
		writeDeltaRotationInLines(vLines, fullMatrixUpdate, imageDeltaRotation);
		// The whole file is replaced by the edited lines. If reading gave an empty list, the file
		// ends up holding only the image rotation line.
		writeLocLines(vLines);
	}

	/**
	 * Parses the locator's related text file line by line and sets the matching tags on this instance.
	 * <p>
	 * Same tag values may appear many times during this process.
	 *
	 * @param sLocFile Text of the related locator's file
	 * @see #setLocatorTag(LocFileLine)
	 */
	protected void parseLocString(final String sLocFile) {
		try (Scanner sc = new Scanner(sLocFile)) {
			int linecounter = 0;
			while (sc.hasNextLine()) {
				String str = sc.nextLine();
				// Line numbers start at 0.
				LocFileLine lineInfo = new LocFileLine(str, linecounter++);
				setLocatorTag(lineInfo);
			}
		}
	}

	/**
	 * Folder of the current locator:
	 * <ul>
	 * <li>Relative to its project's data folder when it belongs to a project and is neither external nor virtual.
	 * <li>Otherwise the parent of the current locator's file.
	 * </ul>
	 *
	 * @return Folder of the current locator, or null if it is incomplete or its path cannot be relativized.
	 */
	@Nullable
	protected Path getPathFolderProjectRelative() {
		if (isIncomplete())
			return null;
		if (siteStructurePov() != null && getRelatedProject() != null && (!isExternal()) && (!isVirtual())) {
			try {
				// relativize throws IllegalArgumentException when the two paths cannot be related,
				// for example when they have different roots. In that case null is returned rather
				// than a wrong folder.
				return getRelatedProject().getFullPathToDataFolder().relativize(getPathRootDir());
			} catch (IllegalArgumentException e) {
				Rvlog.logger.warn("Cannot relativize external path " + getPathRootDir());
			}
			return null;
		}
		// This is the parent of the locator's file, or null when there is no file.
		return RvUtil.defaultIfNull(getPathLocFile(), Path::getParent, null);
	}

	/**
	 * Computes the north angle from a direction given in the data system: the direction is converted to the image
	 * system and the opposite of its first spherical coordinate is returned.
	 *
	 * @param dirData Picked direction, in data system.
	 * @return North angle matching the given direction
	 * @see #getCenter()
	 */
	public double getNorthAngleFromDir(@NotNull Vectors.Vector3d dirData) {
		Vectors.Vector3d dirUHD = fromDataToImageSystem(dirData);
		Points.Point2d pickedPointSpherical = RvLocatorHelper.getSphericalCoordinates(dirUHD, Math.PI / 2, null);
		// The sign is flipped so that the north angle runs opposite to the first spherical
		// coordinate.
		return -pickedPointSpherical.x;
	}

	/**
	 * @param obj Alternative object of direction from which to extract north angle, as follows:
	 *            <ul>
	 *            <li>A pick direction
	 *            <li>A picked point's coordinates (converted to data system)
	 *            </ul>
	 * @return True if north angle has been successfully updated from given object
	 * @see #getNorthAngleFromDir(Vectors.Vector3d)
	 * @see RvLocator#setNorthAngle(double)
	 */
	public boolean setNorthAngle(Object obj) {
		double fAngle;
		if (obj instanceof RvPickPointInfo) {
			RvPickPointInfo ptInfo = (RvPickPointInfo) obj;
			if (ptInfo.getPickRay() == null) {
				Rvlog.logger.error("Null pick ray for north direction!");
				return false;
			}
			fAngle = getNorthAngleFromDir(ptInfo.getPickRay().clickedDirection);
		} else if (obj instanceof Tuple3) {
			Points.Point3d ptCommon = ((Tuple3) obj).toPoint3d();
			// The picked point is converted to the data system so that it matches getCenter() and
			// the direction built from them.
			Points.Point3d ptData = RvProjectManager.getPoint(ptCommon, null, getRelatedProject());
			Points.Point3d ptEye = getCenter();
			Vectors.Vector3d vNorth = RvUtilGeom.vecteur(ptEye, ptData);
			fAngle = getNorthAngleFromDir(vNorth);
		} else
			return false;

		return setNorthAngle(fAngle);
	}

	/**
	 * Sets locator's north direction from the given angle, minus the rotation already held by the high resolution
	 * version's matrix. Only applies to UHD locators.
	 *
	 * @param imageRotation The angle to set
	 * @return True if north angle got updated correctly
	 * @see #updateImageRotTag()
	 */
	public boolean setNorthAngle(double imageRotation) {
		// Non-UHD locators are left untouched, and nothing is notified.
		if (!isUHD())
			return false;

		// Compensating the rotation of the high resolution version's matrix
		RvLocator locUHD = getPreferHighResoVersion();
		Matrices.Mat4d matUHD = locUHD.matDepthToData();
		double fAngleUHD = RvMatrixTransformation.getRotationAngle(matUHD, RvCartesianSystem.AxisIndex.V);
		// The rotation is stored relative to the high resolution version's own rotation about V.
		// With 1.0 asked and 0.25 already in that matrix, 0.75 is stored.
		imageRotation -= fAngleUHD;

		// Updating current matrix's image rotation
		boolean bRes = setValue(LocatorProperty.IMAGE_ROTATION, imageRotation, true);
		// Informing the application of the matrix change
		if (bRes && m_appState != null)
			m_appState.processChangeInApplication(RvAppState.OperationType.LOCATOR_MATRIX_MODIFIED, this);

		// m is null when setting failed. The message below only dereferences it under the same
		// bRes condition.
		RvMeasurement<?> m = bRes ? updateImageRotTag() : null;

		String sText = bRes ?
				RvTranslation.getString("ContextualMenuManager.ttc.pickedNorthDir", getName(), m.convertTo(UnitOfAngle.REV).prettyPrint(2)) :
				"Failed to set north direction";

		// The notification is posted on both success and failure.
		RvNotificationsManager.createNotif(sText, "UHD Rotation (\u0394Z-Axis)", null);
		return bRes;
	}

	/**
	 * Updates {@link #IMAGE_ROTATION} value via writing it in locator file.
	 *
	 * @return Value of "image rotation" measurement that got changed in locator file.
	 */
	public RvMeasurement<?> updateImageRotTag() {
		DecimalFormat df6 = new DecimalFormat("#.######");
		RvMeasurement<?> m = RvUtil.safeCastOrNull(getValue(LocatorProperty.IMAGE_ROTATION), RvMeasurement.class);

		// DecimalFormat follows the default locale, so the decimal separator may be a comma. It is
		// replaced so the file always holds a dot. At most six decimals are kept, for example
		// 1.2345678 becomes "1.234568".
		String dstr = df6.format(getPack() == null ? 0.0 : imageDeltaRotation());
		dstr = dstr.replace(",", ".");
		Update_Locator_Tag(IMAGE_ROTATION, dstr);
		return m;
	}

	/**
	 * Main method to know whether a locator is packed.
	 *
	 * @return True if calling this locator involves reading a pack source
	 */
	public boolean isPacked() {
		if (hasPack() && getPack().isPacked())
			return true;
		return false;
	}

	/**
	 * Shortcut to {@link #setPathLocFile(Path)} with the path given by {@link #calcPathLocFile()}.
	 */
	public void refreshLocPath() {
		setPathLocFile(calcPathLocFile());
	}

	/**
	 * Determines where the current locator's file is supposed to be, from {@link #calcPathLocFile()}.
	 *
	 * @return Either:
	 * <ul>
	 * <li>The path to move the current locator's file to
	 * <li>RvUtilFile#PATH_EMPTY if there is no need to move it
	 * <li>null if not detected anything
	 * </ul>
	 */
	@Nullable
	public Path needsToMoveTo() {
		Path pathLocDest = calcPathLocFile();
		if (pathLocDest == null)
			return null;
		// PATH_EMPTY means "already in place", while null means no destination was found. Callers
		// must tell the two apart.
		return pathLocDest.equals(getPathLocFile()) ? RvUtilFile.PATH_EMPTY : pathLocDest;
	}

	@Override
	public Object invoke(String name, String... params) {
		return null;
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		return null;
	}

	/**
	 * Tells whether a locator has a complete set of resources that can be leveraged at full resolution.
	 *
	 * @param type the type of resources to check
	 * @return true if this locator has all resources in Z and ORIG dimensions
	 */
	public boolean hasResourcesOrigZ(@NotNull LocImageType type) {
		return hasResourcesInDims(type, CanvasDimensions.Z, CanvasDimensions.ORIG);
	}

	/**
	 * @param type the type of resources to check
	 * @param dims the dimensions to check
	 * @return whether this locator has all resources in given LocImageType against given dimensions
	 */
	public boolean hasResourcesInDims(@NotNull LocImageType type, CanvasDimensions... dims) {
		// When no dimensions are given, the result is true.
		for (CanvasDimensions dim : dims) {
			if (!hasResource(type.setDim(dim)))
				return false;
		}
		return true;
	}

	public boolean isMSL() {
		Path mslFolder = getPathMslFolder();
		if (mslFolder != null && RvUtilFile.isExistingDirectory(mslFolder))
			return true;
		return false;
	}

	/**
	 * Gets the absolute path to the current locator's MSL folder from its file.
	 *
	 * @return The absolute path to the current locator's MSL folder to look for, or null if the locator has no file
	 */
	@Nullable
	public Path getPathMslFolder() {
		Path pathLocFile = getPathLocFile();
		if (pathLocFile == null)
			return null;
		Path pathLocRoot = pathLocFile.getParent();
		// MSL files are looked for in the "RES" folder next to the locator's file. This can differ
		// from getPathRootDir().
		return pathLocRoot.resolve(RES_DIR);
	}

	/**
	 * Retrieves all available MSL at current locator's resource folder.
	 *
	 * @param pathFolder Where to exactly take MSL from. If null, will default to {@link #getPathMslFolder()} method.
	 * @return A list of MSL files. May be empty
	 */
	@NotNull
	protected List<File> pathsToMSLs(@Nullable Path pathFolder) {
		if (pathFolder == null)
			pathFolder = getPathMslFolder();
		if (!RvUtilFile.isExistingDirectory(pathFolder))
			return new ArrayList<>();

		IRvFileExt.RvFileExt ext = RvLocatorResourcePack.getExtMSL(isUHD());
		return RvUtilFile.findFilesByExt(pathFolder.toFile(), ext, false);
	}

	@Nullable
	public Path getPathToFirstMSL(@Nullable Path pathFolder) {
		List<File> vFiles = pathsToMSLs(pathFolder);
		// "First" follows the order returned by findFilesByExt.
		return vFiles.isEmpty() ? null : vFiles.get(0).toPath();
	}

	/**
	 * Gives the local image format subfolder.
	 *
	 * @return The relative local image format subfolder: "IMG".
	 */
	public String imageDirectory() {
		return IMAGE_SLICES_DIR;
	}

	/**
	 * @return The absolute path to the current locator's 2d images folder ("IMG" under its root folder).<br>
	 * Returns null if its root folder cannot be determined.
	 */
	@Nullable
	public Path pathImageSlices() {
		Path pathLocRoot = getPathRootDir();
		if (pathLocRoot == null)
			return null;
		// The same folder as imageDirectory().
		return pathLocRoot.resolve(IMAGE_SLICES_DIR);
	}

	/**
	 * Evaluates whether the given candidate name, coming from any wide source (text field, directory name, etc.) is
	 * matching the name of the current locator's high resolution or standard version.
	 *
	 * @param candidateName Probable locator name
	 * @return True if given name matches current locator
	 */
	public boolean hasSameName(String candidateName) {
		if (candidateName == null)
			return false;
		// A name matches if it equals either the high resolution name or the standard version's
		// name.
		if (!candidateName.equals(getPreferHighResoVersion().name()) && !candidateName.equals(getPreferStandardVersion().name()))
			return false;
		return true;
	}

	@Nullable
	public StreamSource<LocImageType> createSourceSansProject() {
		if (!isIncomplete()) {
			// An MSL file in the resource folder takes priority over the locator file source.
			// Unlike that source, it needs no valid ID.
			Path pathMSL = getPathToFirstMSL(null);
			if (pathMSL != null)
				return MSLDataSource.createAndRead(pathMSL, getPack());
		}

		if (!isIncomplete() && hasValidID())
			return new LocatorFileDataSource(getPack());

		return null;
	}

	/**
	 * Evaluates if the given demolisher is the one currently referenced by this locator.
	 *
	 * @param demo Demolisher to evaluate
	 * @return True if the given demolisher is the current demolisher of this locator.
	 */
	public boolean isMyDemolisher(RvDemolisher demo) {
		// refersTo compares the referent by identity. Once the reference is cleared, it matches
		// only null.
		if (m_currentDemolisher != null && m_currentDemolisher.refersTo(demo))
			return true;
		return false;
	}

	/**
	 * Tells whether the ID read from the locator's file differs from the current one.<br>
	 * Mind it can only be checked for a locator that knows its location file.
	 */
	public boolean idHasChanged() {
		int currId = id();
		// The stored file path is used here, not getPathLocFile(), so the check only makes sense
		// when that path is set.
		int locFileId = new RvLocator(m_pathLocFile).id();
		if (currId != locFileId) {
			return true;
		}
		return false;
	}

	public enum LocatorProperty implements IProperty {
		@Scriptable(aliases = "LOC_ID", providerClass = RvLocator.class)
		LOC_ID(INTEGER), 
		@Scriptable(aliases = "VERSIONDATE", providerClass = RvLocator.class)
		VERSIONDATE(STRING), 
		/**
		 * Both aliases resolve to the same property, so scripts using "INFILETYPE" reach
		 * LOC_SOURCE.
		 */
		@Scriptable(aliases = { "LOC_SOURCE", "INFILETYPE" }, providerClass = RvLocator.class)
		LOC_SOURCE(STRING), 
		@Scriptable(aliases = "LOC_TYPE", providerClass = RvLocator.class)
		LOC_TYPE(STRING), 
		@Scriptable(aliases = "LOC_STATUS", providerClass = RvLocator.class)
		LOC_STATUS(STRING), 
		@Scriptable(aliases = "LOC_TYPE_DESC", providerClass = RvLocator.class)
		LOC_TYPE_DESC(STRING), 
		@Scriptable(aliases = "UHD_SOURCE", providerClass = RvLocator.class)
		UHD_SOURCE(PATH),
		@Scriptable(aliases = "IMAGE_DIRECTORY", providerClass = RvLocator.class)
		IMAGE_DIRECTORY(STRING),
		@Scriptable(aliases = "CUBEMAP_DIRECTORY", providerClass = RvLocator.class)
		@Deprecated
		CUBEMAP_DIRECTORY(STRING),
		@Scriptable(aliases = "POINT_CLOUD_DIRECTORY", providerClass = RvLocator.class)
		POINT_CLOUD_DIRECTORY(STRING),
		@Scriptable(aliases = "IMAGE_PREFIX", providerClass = RvLocator.class)
		IMAGE_PREFIX(STRING),
		@Scriptable(aliases = "SUFFIX_GREY", providerClass = RvLocator.class)
		SUFFIX_GREY(STRING),
		@Scriptable(aliases = "SUFFIX_COLOR", providerClass = RvLocator.class)
		SUFFIX_COLOR(STRING),
		@Scriptable(aliases = "SUFFIX_MASK", providerClass = RvLocator.class)
		SUFFIX_MASK(STRING),
		@Scriptable(aliases = "SUFFIX_DEZOOM", providerClass = RvLocator.class)
		SUFFIX_DEZOOM(STRING),
		@Scriptable(aliases = "POINT_CLOUD_PREFIX", providerClass = RvLocator.class)
		POINT_CLOUD_PREFIX(STRING),
		@Scriptable(aliases = "SCANNER_POSITION", providerClass = RvLocator.class)
		SCANNER_POSITION(POSITION3), 
		@Scriptable(aliases = "SCANNER_AXIS_X", providerClass = RvLocator.class)
		SCANNER_AXIS_X(DIRECTION3), 
		@Scriptable(aliases = "SCANNER_AXIS_Y", providerClass = RvLocator.class)
		SCANNER_AXIS_Y(DIRECTION3), 
		@Scriptable(aliases = "SCANNER_AXIS_Z", providerClass = RvLocator.class)
		SCANNER_AXIS_Z(DIRECTION3), 
		@Scriptable(aliases = "ORIGINAL_WIDTH", providerClass = RvLocator.class)
		ORIGINAL_WIDTH(INTEGER), 
		@Scriptable(aliases = "ORIGINAL_HEIGHT", providerClass = RvLocator.class)
		ORIGINAL_HEIGHT(INTEGER), 
		@Scriptable(aliases = "WIDTH", providerClass = RvLocator.class)
		WIDTH(INTEGER), 
		@Scriptable(aliases = "HEIGHT", providerClass = RvLocator.class)
		HEIGHT(INTEGER),
		@Scriptable(aliases = "IMAGE_LONGITUDE_SUBDIVISION", providerClass = RvLocator.class)
		IMAGE_LONGITUDE_SUBDIVISION(INTEGER),
		@Scriptable(aliases = "IMAGE_MARGIN", providerClass = RvLocator.class)
		IMAGE_MARGIN(INTEGER),
		@Scriptable(aliases = "LIMIT_LATTITUDE", providerClass = RvLocator.class)
		LIMIT_LATTITUDE(SCALE),
		@Scriptable(aliases = "IMAGE_BLOCK_LOAD_MODE", providerClass = RvLocator.class)
		IMAGE_BLOCK_LOAD_MODE(STRING),
		@Scriptable(aliases = "IMAGE_ROTATION", providerClass = RvLocator.class)
		IMAGE_ROTATION(ANGLE),

		@Scriptable(aliases = "BWINTENSITY_MIN", providerClass = RvLocator.class)
		BWINTENSITY_MIN(INTEGER), 
		@Scriptable(aliases = "BWINTENSITY_MED", providerClass = RvLocator.class)
		BWINTENSITY_MED(INTEGER), 
		@Scriptable(aliases = "BWINTENSITY_MAX", providerClass = RvLocator.class)
		BWINTENSITY_MAX(INTEGER), 
		@Scriptable(aliases = "HYPERLINK", providerClass = RvLocator.class)
		HYPERLINK(STRING), 
		@Scriptable(aliases = "CREATORID", providerClass = RvLocator.class)
		CREATORID(STRING), 
		@Scriptable(aliases = "PRODUCERNAME", providerClass = RvLocator.class)
		PRODUCERNAME(STRING), 
		@Scriptable(aliases = "DATECREATION", providerClass = RvLocator.class)
		DATECREATION(STRING),
		@Scriptable(aliases = "PIXEL_TYPE", providerClass = RvLocator.class)
		PIXEL_TYPE(STRING), 
		@Scriptable(aliases = "CALIBRATED", providerClass = RvLocator.class)
		CALIBRATED(STRING),
		@Scriptable(aliases = "DEPTHBUFFERFORMAT", providerClass = RvLocator.class)
		DEPTHBUFFERFORMAT(STRING),
		@Scriptable(aliases = "INFILENAME", providerClass = RvLocator.class)
		INFILENAME(STRING),

		@Scriptable(aliases = "PICK_ANGLE", providerClass = RvDEBase.class)
		PICK_ANGLE(BUTTON);

		private TypeField m_typeField;

		LocatorProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	public enum LocDataLocation {
		NONE,
		FOLDER,
		MSL
	}

	public enum ImageMode {
		COLOR, 
		GRAY, 
		DEPTH
	}

	/**
	 * Throws any Throwable, checked or not, without declaring it, through the unchecked cast to T.
	 * It never returns; the return type only lets callers write "throw rethrow$(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}
}
// RvLocator

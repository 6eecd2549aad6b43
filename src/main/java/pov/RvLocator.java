package pov;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.site.RvSiteStructurePov;

import demolition.RvDemoManager;

import io.LocSourceType;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import octree.RvPointCloud;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;

import preferences.QualityDB;
import resource.IOwner;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Vectors;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;

public class RvLocator extends RvPointCloud
{
	public enum VersionDate
	{
		/**
		 * Dates are written day.month.year, and fromString matches on a leading part of them.
		 */
		MSL("17.02.2025"), DEFAULT("13.07.2015");

		String dateStr;

		public String getDateStr()
		{
			return dateStr;
		}

		/**
		 * Finds the version whose date starts with the given string ('-' and '/' are
		 * accepted as separators), DEFAULT otherwise
		 */
		static VersionDate fromString(String str)
		{

			// This guard is required because every date string starts with "", so an empty input
			// would otherwise match the first value.
			if (RvUtil.isNullOrEmpty(str))
				return DEFAULT;

			str = str.replace("-", ".");
			str = str.replace("/", ".");

			// Values are tried in declaration order and the first prefix match wins, so "1"
			// returns MSL even though DEFAULT also starts with "1". "17-02" becomes "17.02" and
			// matches MSL.
			for (VersionDate value : VersionDate.values())
				if ((value.getDateStr()).startsWith(str))
					return value;

			return DEFAULT;
		}

		VersionDate(String valueStr)
		{
			dateStr = valueStr;
		}
	}

	public static final Vectors.Vector3d ABSOLUTE_NORTH_DIRECTION_MOTOR = new Vectors.Vector3d(0.0, 0.0, 1.0);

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
	public static final String IMAGE_ROTATION = "IMAGE ROTATION";
	public static final String IMAGE_SLICES_DIR = "IMG";
	public static final String RES_DIR = "RES";
	public static final String LOCATOR_MISSING = "LOCATOR_MISSING";
	public static final String LOCATOR_ERROR = "LOCATOR_ERROR";

	public static final String NULLMETA = "";

	public static final String USERDATA = "USERDATA";

	private static final Map<String, RvLocator> s_map = new HashMap<>();

	/**
	 * These are radian bounds, -π/4 and -2π/5, that is -45° and -72°.
	 */
	public static final double lattitudeMinAngleRadianHighestAllowed = -0.7853981633974483;
	public static final double lattitudeMinAngleRadianLowestAllowed = -1.2566370614359172;
	public static final float limitLattitudeSearchRealInfoRatio = 0.2f;
	public static final int limitLattitudeSearchRealInfoIntensityThreshold = 6;

	public static final IRvFileExt.RvFileExt EXT_LOCATORPLAIN = new IRvFileExt.RvFileExt("loc");
	public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt("myl");
	public static final String PointCloudSlicesDirectory = "PCS";
	public static final Color DEFAULT_FILLCOLOR = new Color(255, 0, 0);
	private static final Color DEFAULT_OUTLINECOLOR = new Color(0, 0, 0);
	private static final Color DEFAULT_FRAMEFILLCOLOR = new Color(255, 255, 255);
	private static final Color DEFAULT_FRAMEOUTLINECOLOR = new Color(0, 0, 0);
	public static final String NO_FILTER_SUFFIX = "_NOF";

	private String m_docId = "ID-UNKNOWN";

	/**
	 * List of site local areas attached to the current Locator
	 */
	private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<>();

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
	private ArrayList<String> acquisitionKeys = new ArrayList<String>();
	private int symbolform = 1;
	private int symbolsize = 6;
	private Color fillcolor = RvLocator.DEFAULT_FILLCOLOR;
	private Color outlinecolor = RvLocator.DEFAULT_OUTLINECOLOR;
	private int outlinesize = 3;
	private String fontname = "Impact";
	private int fontsize = 11;
	private int frameform = 0;
	private Color framefillcolor = RvLocator.DEFAULT_FRAMEFILLCOLOR;
	private Color frameoutlinecolor = RvLocator.DEFAULT_FRAMEOUTLINECOLOR;
	private int frameoutlinesize = 1;
	@Deprecated
	private double m_pointCloudSearchSolidAngle = 0.007853982038795948;
	private boolean m_bIsCalibrated = true;
	@Nullable
	private RvAppState m_appState;
	/**
	 * A weak reference is used so that this locator does not keep the demolisher alive. Readers
	 * must handle null.
	 */
	@Nullable
	private WeakReference<RvDemolisher> m_currentDemolisher;
	@NotNull
	private String m_name;
	private VersionDate m_versiondate = VersionDate.DEFAULT;
	private Boolean m_ProcessedinSpatialIndex = false;

	public static final Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");
	@Nullable
	private Path m_pathLocFile;
	private String m_cubemapDirectory;
	private String m_pointCloudDirectory;
	private String m_pointCloudMaskSlicePrefix;
	private String m_pointCloudSlicePrefix;
	private String m_pointCloudSliceFormat = ".dat";
	private int m_BWINTENSITY_MIN = 0;
	private int m_BWINTENSITY_MED = 1;
	private int m_BWINTENSITY_MAX = 255;
	@NotNull
	private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
	@NotNull
	private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();
	@NotNull
	private Matrices.Mat4d m_matPhotoToData = RvMatrixTransformation.getIdentity4d();
	@NotNull
	private Matrices.Mat4d m_matDataToPhoto = RvMatrixTransformation.getIdentity4d();

	@Deprecated
	private RvConfigurationManager m_areaHeadersManager = new RvConfigurationManager();
	@Deprecated
	private RvConfigurationManager m_distanceRangeManager = new RvConfigurationManager();
	@Deprecated
	private RvSiteStructurePov m_siteStructurePov = null;
	private int m_theoricDepthBufferWidth = 0;
	/**
	 * Width of original locator resolution
	 */
	private int m_originalImageWidth = 0;
	/**
	 * Height of original locator resolution
	 */
	private int m_originalImageHeight = 0;
	@NotNull
	protected String m_comments = NULLMETA;
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	@NotNull
	private Path m_pathSourceUHD = RvUtilFile.PATH_EMPTY;
	private final RvStringMap m_tagMap = new RvStringMap();
	private int m_creatorId = 0;
	private Date m_dateCreation = new Date();
	@NotNull
	private StationType m_stationType = StationType.UNDEFINED;
	private boolean m_bDirty;
	@Deprecated
	private int m_headerSize = 12;
	@Deprecated
	private String m_sSourceType = "";
	private boolean m_georefValue = true;
	private String m_acquisitionKey = NULLMETA;
	
	@NotNull
	private LocSourceType m_sourceType = LocSourceType.UNDEFINED;

	private double m_gammaCorrection = 1;
	@Deprecated
	private RvLocator m_standardVersion = null;
	@Deprecated
	private RvLocator m_highResoVersion = null;
	private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();
	@Nullable
	protected RvPanoResourcePack m_packResources;
	@NotNull
	protected final PanoLocParams m_locParams;
	@NotNull
	protected String m_sProducerName = "UNDEFINED";
	@NotNull
	protected String m_sInFileName = "UNDEFINED";
	private Boolean m_bHasDemoOnDisk;
	@Nullable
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
		return m_originalImageWidth;
	}

	public int originalImageHeight()
	{
		return m_originalImageHeight;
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

	public RvMetadataSet getMetadataSet()
	{
		return m_metadata;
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
}

/*
 * Base class for items in a project's scene database. It keeps each item's transform matrix and a
 * cached inverse, its pivots, group link, metadata, status flags, color and comments, and writes
 * them as ASCII lines, binary streams, CSV, TXT, OBJ, PDMS and RVM. Setters can notify the app
 * state's item listeners through RvDEItemEvent. Shapes are built by createAndFillShapeManager and
 * refreshed through doActionOnGeometryTransformGroup from a geometry instance that is cached
 * weakly and rebuilt after makeShapeObsolete. readBinary records byte offsets so writeBinary can
 * copy an item's specific bytes from the transient buffer when version and format match.
 * Subclasses supply the class id, mesh, description lines and specific binary data.
 */
package app.deitem;

import algo.IRvRegion;
import algo.detection.RvMeanSquareFitParameters;
import algo.gen.RvAlgoConvexHull;
import algo.octree.RvModel3DOctree;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoSegment;
import algo.segmentation.RvVoxelGrid;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;
import campaign.RvAcquisitionCampaign;
import clash.RvClashManager;
import decision.IRvFilterable;
import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvDemoManager;
import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationMap;
import event.RvContextMenuEvent;
import io.CountingDataInputStream;
import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilExport;
import io.util.RvUtilFormat;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javafx.util.Pair;
import lorranix.RegionContainer;
import object.misc.RvSnapshotItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvMeshItem;
import octree.IRvOctreeComponent;
import octree.RvMeshOctree;
import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.SingularMatrixException;
import pov.RvLocator;
import pov.RvPov;
import properties.IProperty;
import properties.TypeField;
import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvAlgoSettings;
import settings.RvColorSettings;
import settings.RvGraphicalSettings;
import tasks.RvTask;
import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors;
import tuples.Vectors.Vector3d;
import ui.edition.RvManipulatorManager;
import util.HyperPath;
import util.RvDebug;
import util.RvMutable;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.config.RvCustomProperty;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.gen.VersionNumber;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvColorHelper;
import util.graphics.RvGeometryInstance;
import util.graphics.RvGeometryManager;
import util.graphics.RvOverlayCommentHandler;
import util.graphics.RvParamDraw2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.text.RvUtilText;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvUtilUnits;
import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;
import view.gen.RvScenegraphHelper;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

/**
 * Items are leaves of the database tree and take part in filtering, tree tables, popups, context
 * menus and the model octree. Equality is not based on the persistent id: equals and hashCode use
 * the per-instance intrinsic id together with the related project.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider
		, IRvTreeTableComponent
		, IRvPopupProvider
		, IRvOctreeComponent {
	// Constantes pour la sauvegarde ASCII
	public static final String ASCII_TAG_ITEM_BEGIN                   = "ITEM";
	/**
	 * These tag strings match the literals written by writeASCII and read by readFromStringDum and
	 * readASCII, which use the strings directly rather than these constants. Changing a constant
	 * alone therefore does not change the ASCII file format; the literals in those methods must be
	 * changed with it.
	 */
	public static final String ASCII_TAG_ITEM_CLASSNAME               = "CLASSNAME";
	public static final String ASCII_TAG_ITEM_CLASSID                 = "CLASSID";
	public static final String ASCII_TAG_ITEM_ID                      = "ID";
	public static final String ASCII_TAG_ITEM_GROUPID                 = "GROUP ID";
	public static final String ASCII_TAG_ITEM_LOCNAME                 = "ATTACHED LOCATOR NAME";
	public static final String ASCII_TAG_ITEM_CREATORID               = "CREATOR ID";
	public static final String ASCII_TAG_ITEM_CREATORNAME             = "CREATOR NAME";
	public static final String ASCII_TAG_ITEM_NAME                    = "NAME";
	public static final String ASCII_TAG_ITEM_DISPLAYED_3D            = "DISPLAYED IN 3D";
	public static final String ASCII_TAG_ITEM_DISPLAYED_TOP           = "DISPLAYED IN TOP VIEW";
	public static final String ASCII_TAG_ITEM_DISPLAYED_POV           = "DISPLAYED IN POV VIEW";
	public static final String ASCII_TAG_ITEM_DISPLAYED_DEFAULT 	  = "DISPLAYED BY DEFAULT";
	public static final String ASCII_TAG_ITEM_PICKING_CONTRIBUTOR 	  = "PICKING CONTRIBUTOR";
	public static final String ASCII_TAG_ITEM_COMMENTS_BEGIN          = "COMMENTS";
	public static final String ASCII_TAG_ITEM_COMMENTS_END            = "END COMMENTS";
	public static final String ASCII_TAG_ITEM_HYPERLINK               = "HYPERLINK";
	public static final String ASCII_TAG_ITEM_ALLOW_COMMENTS_EDITING  = "ALLOW COMMENT EDITING";
	public static final String ASCII_TAG_ITEM_ATTACHED_FILE           = "ATTACHED FILE";
	public static final String ASCII_TAG_ITEM_SITE_STRUCTURE_NODE_PATH= "SITE STRUCTURE NODE PATH";
	public static final String ASCII_TAG_ITEM_SRC_LOC_KEY             = "SOURCE LOCATOR ACQUISITION KEY";
	public static final String ASCII_TAG_ITEM_SPECIFIC_DATA_BEGIN     = "SPECIFIC DATA";
	public static final String ASCII_TAG_ITEM_SPECIFIC_DATA_END       = "END SPECIFIC DATA";
	public static final String ASCII_TAG_ITEM_METADATA_BEGIN          = "METADATA";
	public static final String ASCII_TAG_ITEM_METADATA_END            = "END METADATA";
	public static final String ASCII_TAG_ITEM_END      	          	  = "ITEM END";

	/**
	 * Marker between the name and the additional info in the light binary format. writeBinary
	 * appends the marker and the additional info after the name, and readBinaryGeneric splits the
	 * stored text once at the marker. A name that itself contains this marker text would be split
	 * in the wrong place when read back.
	 */
	private static final String additionalInfoSeparator = "__AdditionalInfos__";

	/**
	 *  Whether the structure pivots of the items are displayed in the panels.
	 */
	public static boolean displayPivots = true;

	/**
	 * Offset between overlay vertex indices and pivot indices. getHoveredOverlayVertexIndex
	 * returns 1000 plus the pivot index, and setSelectedVertexOverlayIndex_DUM subtracts it again.
	 * Example: hovering pivot 2 yields 1002, and selecting 1002 selects pivot 2. Comment handler
	 * indices must stay below 1000 to remain distinct.
	 */
	public static final int PIVOT_START_INDEX = 1000;

	// Update flags
	public static final int DO_NOTHING = 0;
	/**
	 * Single-bit flags meant to be combined with OR. doActionOnGeometryTransformGroup tests the
	 * same values 1, 2, 4 and 8 as literals for create, transform, geometry and appearance, so
	 * these values must not be renumbered without changing that method too.
	 */
	public static final int CREATE_GEOMETRY = 1<<0;
	public static final int UPDATE_TRANSFORM = 1<<1;
	public static final int UPDATE_GEOMETRY = 1<<2;
	public static final int UPDATE_APPEARANCE = 1<<3;
	public static final int UPDATE_IN_DATABASE = 1<<4;

	/**
	 * Public flag of the default pivot, which has global pivot index 0. getDefaultPivot copies it
	 * onto the returned pivot each time, updatePivotWith sets it for index 0, and it is written as
	 * PIV_DEF_PUBLIC in the description.
	 */
	protected boolean m_bIsDefaultPivotPublic;
	/**
	 * Structure pivots. They are replaced as a whole by the initializeStructurePivots methods, and
	 * each of them also reallocates m_structurePivotsPublicFlags with the same length. This keeps
	 * the two arrays index-aligned, with every flag starting false.
	 */
	@NotNull
	protected RvPivot[] m_structurePivots;
	/**
	 * One public flag per structure pivot. getStructurePivot writes flag i into pivot i before
	 * returning it, and getMyPivotsDescription lists the indices whose flag is set.
	 */
	protected boolean[] m_structurePivotsPublicFlags;
    /** List of local user defined RvPivots */
    @NotNull
    protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<>();

	/**
	 * Version of the shape, set to the current time in milliseconds by makeShapeObsolete. New
	 * shape managers record it, so a manager built from an older version can be told apart.
	 */
	protected long shapeVersionId = 0;
	protected long overlayShapeVersionId = 0;	// overlay shape version if an overlay is drawn with the item
	// cached geometry instance
	protected WeakReference<Object> currentValidGeomInstance = null;

	/**
	 * isPickable requires this flag, and it starts false here. Until it is set, shapes created by
	 * doActionOnEmbeddedGeometries are marked not pickable.
	 */
	protected boolean m_bIsPickableByJava = false;
	/**
	 * Voxel grid cached by getVoxelGrid for one voxel size; removeDeviationAnalysisStatus drops
	 * it.
	 */
	protected RvVoxelGrid m_voxelGrid;

	/**
	 * Appearance key used by getMyAppearanceKey when the APPEARANCE_KEY metadata is missing or
	 * empty.
	 */
	public static final String defaultAppSurfaceKey = "SURFACE_CULL_BACK";
	protected static float lineRadiusFor3DExport = 0.01f;
	protected static float lineOffsetFor3DExport = 0.0f;
	protected static float pointRadiusFor3DExport = 0.02f;

	private boolean m_bDistanceAutoCheck = false; // lorsqu'on clique dessus, est-ce qu'on voit sa distance à la caméra lors d'un drag
	/** TEMP DATA : item's group id changed : group is consequently dirty.
	 * Useful when item group is asked, to be able to continue processing even if someone screwed up the group
	 * between time of change and time of needed item group retrieval */
	private boolean m_isDirty_itemGroup = false;
	/** TEMP DATA for create/delete shape mechanism.
	 * Consider item is fully created if true */
	private boolean m_bIsFullyCreated = false;
	protected boolean m_bInsertVertexModeIsOn = false;
	/**	
	 * Geometry is dirty when geometry changes
	 */
	protected boolean isGeometryDirty = false;
	/**
	 * Both bounding boxes are filled lazily by calculateInnerFields when a getter finds them null.
	 * getLocalBoundingBox and getBoundingBox return copies, so callers cannot change the cached
	 * boxes.
	 */
	protected RvBoundingBox m_innerBB = null;// dans le syst local
	protected RvBoundingBox m_BB = null;// inner BB dans le système DATA + prise en compte des items enfants eventuels
	/** this one is out of the appearance */
	@Nullable
	protected Color m_overrideColor = null;
    /** Octree Nodes of the 3D octree that contains the model */
    protected Set<RvOctreeNode> m_octreeNodes = null; 
    /**
     * this attribute is useful for metadata storing.
     */
    @NotNull
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    /** Handler of the overlay comments of the item */
    protected RvOverlayCommentHandler m_commentHandler = null; 

	// Counter giving each created item its intrinsic id
	private static AtomicLong allCreated = new AtomicLong(-2L);
	/**
	 * Taken from a process-wide counter that starts at -2, so the first item created gets -1, the
	 * next 0, and so on. Unlike m_id it is not written by any serializer here, and equals compares
	 * it.
	 */
	private final long m_intrinsicId = allCreated.incrementAndGet();
    /** the unique id of this element */
    private long                            m_id;
	/**Current threshold distance above which we do not paint the item anymore (ITEM DISPLAY DISTANCE THRESHOLD)*/
	protected float m_displayDistanceThreshold = Float.MAX_VALUE;
    // renseigne seulement quand la localisation vient de l'extérieur, ie en cas de showMode local ou local_3D
    protected String m_srcLocatorName;
    /** the id of the creator of this item */
    private int                             m_creatorId = 0;
    /** the name of the creator of this item */
    @NotNull private String                 m_creatorName = "";
    /** name of this element */
    @NotNull protected String               m_name = "";
	/** NULL si non défini.
	 * Toujours relatif par rapport au répertoire getRelatedProject().getDEDirectory() */
	protected String m_attachedFileName;
    /**
     * these are the comments associated to the item, set by the user.
     */
    protected String m_comments = "";
    /**
     * a hypertext link related to this item, set by the user.
     */
    @NotNull
    private HyperPath m_hyperPath = new HyperPath();
	/**
	 * GLOBAL by default. LOCAL and LOCAL_AND_3D make getBestVisibleLocator return the locator
	 * named m_srcLocatorName, and LOCAL also makes locateOnKeyPlan return without doing anything.
	 */
	private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;
    /** index of the currently selected vertex of this item. -1 means no vertex is selected */
    private int                             m_selectedVertexIndex = -1;
	/**
	 * Persistent id of the owning group, resolved lazily by getGroup. The value 0 means the item
	 * is not in any group, and updateModelOctreeLink returns early for it. setGroup_DUM stores -1
	 * for a null group, and onSelected and onUnselected do nothing for -1.
	 */
	private long m_itemGroupId = 0;
    /** Groupe */
    private RvDEItemGroup m_itemGroup = null;
	/**
	 * When set, popupContent returns this content instead of building new content.
	 */
	private RvPopupContent m_popupContentOverride = null;
    /** 
     * Site Structure node Path.<br>
     * Indicates the full path in the site structure tree where the item is present.
     */
    @Deprecated
    protected String m_siteStructureNodePath = "";
  /**matrice de localisation de l'élément (changement de repère de l'espace courant pour placer cet élément dans son repère final, exprimé dans le repère projet).*/
  @NotNull
  private Matrices.Mat4f m_transformationMatrix  = RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * Scale of m_transformationMatrix, refreshed by setTransformationMatrix_DUM. getInSystem and
	 * the RVM export use it to convert inner lengths into data lengths.
	 */
	private float m_transformationScale = 1.0f;
	/**
	 * Inverse of the transformation matrix. calcInverse recomputes it whenever the matrix is set
	 * through setTransformationMatrix_DUM, setCenter_raw or setRotation_DUM. fromDataToInner and
	 * getEyeDirInInnerSystem read it.
	 */
	@NotNull
	private Matrices.Mat4f m_calculatedTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * 	Capability bits of this item (1, 2 and 4 are all set by default).
	 */  
	private byte capabilityManager = 7;

	public static final String LEADING = "$";

	/**
	 * When true, getTextureRootPath looks for textures in a file or folder named after the item id
	 * in the DE directory. doDeviationAnalysis sets it on the result item it creates.
	 */
	protected boolean deportDescriptionInAttachedFile = false;
    /**
     * Byte offsets recorded by readBinary when it reads from a CountingDataInputStream: start of
     * the generic data, start of the specific data, and end; -1 means unknown. writeBinary copies
     * the bytes between the specific start and the end directly when it can.
     */
    private long m_transientBufferStartIndex = -1;
	private long m_transientBufferSpecificStartIndex = -1L;
	private long m_transientBufferEndIndex = -1L;


	public static boolean DEBUG_IGNORE_IN_3D_IF_TOO_SMALL = false;
	public static float DEBUG_IGNORE_IN_3D_IF_TOO_SMALL_SIZE_THRESHOLD = .5f;
	/**
	 * Point-like items closer to the camera than this distance are hidden by
	 * checkIfShouldBeDisplayedPrivate. Example: at 0.05 the item is hidden; at 0.1 or more it is
	 * kept.
	 */
	public static float POINT_LIKE_DISTANCE_THRESHOLD = .1f;
	/**
	 * Behavior types returned by getBehaviorType and applied by setGlobalBehaviorType_DUM.
	 * behavior_HoveredOnly_config is accepted there as a second name for the hovered-only
	 * behavior.
	 */
	public static final String behavior_notHoverable = "BEHAVIOR_NOT_HOVERABLE";
	public static final String behavior_HoveredOnly = "BEHAVIOR_HOVERED_ONLY";
	public static final String behavior_HoveredOnly_config = "HOVERED_ONLY";
	public static final String behavior_forcedisplay = "BEHAVIOR_FORCE_DISPLAY_ALL";
	public static final String behavior_forcedisplayPOV = "BEHAVIOR_FORCE_DISPLAY_POV";
	public static final String behavior_forcedisplayPOV3D = "BEHAVIOR_FORCE_DISPLAY_POV_3D";
	public static final String behavior_default = "";

	public static final float manipulatorSizeRatio = 1.1f;
	public static final double epsilonSizeMeter = 0.0001d;
	/**
	 * Shared identity transform, set to identity again in the static block. It is a public mutable
	 * instance, so callers must not modify it.
	 */
	public static final Transform3D IDENTITY = new Transform3D();

	/**
	 * Capability bits tested against capabilityManager, whose initial value 7 allows all three.
	 * setMyCapability sets or clears them, and allowsOperation also consults the group.
	 */
	public static final byte OPERATION_MOVE_ME = 1<<0;
	public static final byte OPERATION_MODIFY_ME = 1<<1;
	public static final byte OPERATION_DELETE_ME = 1<<2;

	public static final int OBJECT_TYPE_DEFAULT = 0;
	public static final int OBJECT_TYPE_HIDDEN_WHEN_NOT_SELECTED = 1;


	/** Map which references the IProperty of the element to display as the value of their name. */
	protected static final Map<IProperty, String> FIELD_NAMES;
	/**
	 * Fills FIELD_NAMES in column order. The LinkedHashMap keeps insertion order, and
	 * getHeadersCSV copies this map before adding custom attributes, so the CSV header order
	 * follows these puts.
	 */
	static
	{
		IDENTITY.setIdentity();
		FIELD_NAMES = new LinkedHashMap<>();
		FIELD_NAMES.put(RvDEBase.BaseProperty.NAME, RvTranslation.getString("Items.ttc.Nom")); 
		FIELD_NAMES.put(ItemProperty.NAME_STATION, RvTranslation.getString("Items.ttc.Station"));
		FIELD_NAMES.put(ItemProperty.GROUP_PATH, RvTranslation.getString("Items.ttc.Groupe"));
		FIELD_NAMES.put(ItemProperty.MATRIX03, RvTranslation.getString("Items.ttc.OrigineX"));
		FIELD_NAMES.put(ItemProperty.MATRIX13, RvTranslation.getString("Items.ttc.OrigineY"));
		FIELD_NAMES.put(ItemProperty.MATRIX23, RvTranslation.getString("Items.ttc.OrigineZ"));
		FIELD_NAMES.put(ItemProperty.MATRIX00, RvTranslation.getString("Items.ttc.AxisXX"));
		FIELD_NAMES.put(ItemProperty.MATRIX10, RvTranslation.getString("Items.ttc.AxisXY"));
		FIELD_NAMES.put(ItemProperty.MATRIX20, RvTranslation.getString("Items.ttc.AxisXZ"));
		FIELD_NAMES.put(ItemProperty.MATRIX01, RvTranslation.getString("Items.ttc.AxisYX"));
		FIELD_NAMES.put(ItemProperty.MATRIX11, RvTranslation.getString("Items.ttc.AxisYY"));
		FIELD_NAMES.put(ItemProperty.MATRIX21, RvTranslation.getString("Items.ttc.AxisYZ"));
		FIELD_NAMES.put(ItemProperty.MATRIX02, RvTranslation.getString("Items.ttc.AxisZX"));
		FIELD_NAMES.put(ItemProperty.MATRIX12, RvTranslation.getString("Items.ttc.AxisZY"));
		FIELD_NAMES.put(ItemProperty.MATRIX22, RvTranslation.getString("Items.ttc.AxisZZ"));
		FIELD_NAMES.put(ItemProperty.ROTATION, RvTranslation.getString("Items.ttc.CompassOri"));
		FIELD_NAMES.put(RvDEBase.BaseProperty.COMMENT, RvTranslation.getString("Items.ttc.Commentaires"));
		FIELD_NAMES.put(RvDEElement.ElementProperty.HYPERLINK, RvTranslation.getString("Items.ttc.Hyperlien"));
		FIELD_NAMES.put(RvDEElement.ElementProperty.COLOR, RvTranslation.getString("Items.ttc.Couleur"));
	}

	/**
	 * Holds most of the boolean display, edit and picking flags. setStatusFlag_DUM replaces it
	 * with a new instance instead of sharing the argument.
	 */
	@NotNull
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();

	public RvElementStatusFlag getStatusFlag() {
		return m_statusFlag;
	}

	/**
	 * A null argument resets every flag to the RvElementStatusFlag defaults. Otherwise the flags
	 * are copied through the copy constructor, so later changes to the argument do not reach this
	 * item.
	 */
	public void setStatusFlag_DUM(@Nullable RvElementStatusFlag statusFlag) {
		if (statusFlag == null) {
			m_statusFlag = new RvElementStatusFlag();
		} else {
			m_statusFlag = new RvElementStatusFlag(statusFlag);
		}
	}

	public void setDefaultPivotPublic(boolean val)
	{
		m_bIsDefaultPivotPublic = val;
	}

	/**
	 * Called from the constructor before subclass fields are initialized. Subclasses can override
	 * it to install their own structure pivots; the default is a single center pivot built from a
	 * default-constructed point.
	 */
	public void initializeStructurePivots()
	{
		initializeStructurePivotsWithCenter();
	}

	private void initializeStructurePivotsPublicFlags()
	{
		m_structurePivotsPublicFlags = new boolean[m_structurePivots.length];
	}

	public void initializeStructurePivotsWithCenter()
	{
		m_structurePivots = new RvPivot[1];
		m_structurePivots[0] = RvPivot.createCenterPivot(new Points.Point3d());
		initializeStructurePivotsPublicFlags();
	}

	/**
	 * Copies each given pivot and forces its type to STRUCTURE, so later changes to the passed
	 * array do not reach this item. All public flags start again as false.
	 */
	public void initializeStructurePivotsWith(@NotNull RvPivot[] pivotTable)
	{
		m_structurePivots = new RvPivot[pivotTable.length];
		initializeStructurePivotsPublicFlags();
		for (int i = 0; i < pivotTable.length; i++)
		{
			m_structurePivots[i] = new RvPivot(pivotTable[i]);
			m_structurePivots[i].setType(RvPivot.TypePivot.STRUCTURE);
		}
	}

	/**
	 * Out-of-range indices are ignored silently. This lets PIV_STRUCT_PUBLIC lines that name more
	 * pivots than exist be read without error.
	 */
	public void setStructurePivotFlag(int i, boolean val)
	{
		if (i < 0 || i >= m_structurePivotsPublicFlags.length) {
			return;
		}
		this.m_structurePivotsPublicFlags[i] = val;
	}

	/**
	 * Returns the stored pivot itself, not a copy, after writing its public flag into it.
	 * Out-of-range indices give null.
	 */
	@Override
	public RvPivot getStructurePivot(int i)
	{
		if ((i < 0) || (i >= m_structurePivots.length))
		{
			return null;
		}

		RvPivot p =  m_structurePivots[i];
		p.setPublic(m_structurePivotsPublicFlags[i]);
		return p;
	}

	/**
	 * Copies m_bIsDefaultPivotPublic onto the parent class's default pivot each time it is
	 * fetched, so the flag stored in this class wins.
	 */
	@Override
	public RvPivot getDefaultPivot()
	{
		RvPivot pivot = super.getDefaultPivot();
		if (pivot == null) {
			return null;
		}
		pivot.setPublic(m_bIsDefaultPivotPublic);
		return pivot;
	}

	/**
	 * Global index layout: 0 is the default pivot, 1 to n are the structure pivots, and the
	 * user-defined pivots follow. Index 0 only updates the default public flag, a structure index
	 * only updates its flag, and a user index replaces the list entry with a copy. Example with 2
	 * structure pivots: i = 4 gives ind 3, minus 2 gives 1, so user pivot 1 is replaced.
	 */
	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot)
	{
		if ((i < 0) || (i >= nbPivots()))
		{
			return;
		}

		int ind = i;

		if (i == 0)
		{
			setDefaultPivotPublic(thisPivot.isPublic());
			return;
		}

		--ind;

		if (ind < 0) {
			return;
		}

		if (ind < nbStructurePivots())
		{
			m_structurePivotsPublicFlags[ind] = thisPivot.isPublic();
		}

		ind -= nbStructurePivots();

		if (ind < 0) {
			return;
		}

		m_localUserDefinedPivots.set(ind, new RvPivot(thisPivot));

	}

	/*
	 * L'index i est local ici (sans prendre en compte le pivot par défaut)
	 */
	@Override
	public RvPivot getUserDefinedPivot(int i)
	{
		// The index is local to the user list. Indices at or past the end of the list give null.
		return (m_localUserDefinedPivots != null) ? (((i >= m_localUserDefinedPivots.size()) ? null : m_localUserDefinedPivots.get(i))) : null;
	}

	@Override
	public int nbStructurePivots()
	{
		return m_structurePivots.length;
	}

	@Override
	public int nbUserDefinedPivots()
	{
		return (m_localUserDefinedPivots != null) ? m_localUserDefinedPivots.size() : 0;
	}

	/**
	 * A pivot already present (by equals) is not added again, but its type is set to USER_DEFINED
	 * in both cases.
	 */
	public void addLocalUserDefinedPivot_DUM(RvPivot PLocal)
	{
		if (m_localUserDefinedPivots == null)
		{
			m_localUserDefinedPivots = new ArrayList<>();
		}
		if (!m_localUserDefinedPivots.contains(PLocal))
			m_localUserDefinedPivots.add(PLocal);

		PLocal.setType(RvPivot.TypePivot.USER_DEFINED);
	}

	/**
	 * Removes entries from the end until at most userDefinedSize remain. A size at or above the
	 * current length changes nothing.
	 */
	public void trimUserDefinedPivots(int userDefinedSize) {
		while (m_localUserDefinedPivots.size() > userDefinedSize) {
			m_localUserDefinedPivots.remove(userDefinedSize);
		}
	}

	// Il faut savoir que cette fonction ne vire pas le DUM associé
	public void removeLocalUserDefinedPivot_DUM(int index)
	{
		// Keeps the selection on the same pivot. Removing the selected pivot selects the default
		// pivot (0), and removing one before it shifts the selected index down by one. Example:
		// with pivot 5 selected, removing global pivot 3 makes the selection 4. The local index is
		// turned into a global one first, so the comparison uses global indices.
		int globalInd = getGlobalPivotIndex(index, RvPivot.TypePivot.USER_DEFINED);
		int selectedPivotIndex = selectedPivotIndex();

		if (selectedPivotIndex != -1)
		{
			if (globalInd == selectedPivotIndex)
			{
				setSelectedPivotIndex(0);
			}
			else
			{
				if (globalInd < selectedPivotIndex)
				{
					setSelectedPivotIndex(selectedPivotIndex - 1);
				}
			}
		}

		m_localUserDefinedPivots.remove(index);
	}

	/**
	 * Reuses the cached grid when its voxel size is within 1e-6 of the request. Otherwise it
	 * builds a new grid from getMesh and compiles it. When the item gives no mesh, the cache is
	 * cleared and null is returned.
	 */
	public RvVoxelGrid getVoxelGrid(double voxelSize) {
		if (m_voxelGrid != null && Math.abs(m_voxelGrid.getVoxelSize() - voxelSize) < 1e-6) {
			return m_voxelGrid;
		}
		m_voxelGrid = new RvVoxelGrid(120, voxelSize, getRelatedProject());
		RvPrimIndexedMesh meshVersion = getMesh();
		if (meshVersion == null) {
			m_voxelGrid = null;
			return null;
		} else {
			m_voxelGrid.addMesh(meshVersion, 0);
			m_voxelGrid.compile();
			return m_voxelGrid;
		}
	}

	// **********************************************************************
	// members
	// **********************************************************************


	/**
	 * Runs a deviation analysis of this item against the main point cloud of the project
	 * and stores its results as metadata.
	 *
	 * @param voxelDim
	 * @param deviationTolerance
	 * @param deviationLimit
	 * @param task
	 * @param progressRange
	 * @param bFireEvent
	 */
	public void doDeviationAnalysis(final float voxelDim, final double deviationTolerance,
			final double deviationLimit, final RvTask task, final double progressRange, final boolean bFireEvent) {

		// Every exception is caught and printed, so callers get no failure signal. Progress uses
		// 80% of progressRange for the octree analysis and 20% for storing the results, starting
		// from the task's current progress.
		try {
			final RvProgressBar progressBar = (task != null) ? task.getProgressBar() : null;

			Rvlog.logger.debug("Creating mesh version");
			final RvMeshItem mesh;
			// Items that are not meshes are converted with cloneAsMesh(false), without
			// triangulation; an invalid or missing mesh ends the analysis with no metadata change.
			if (this instanceof RvMeshItem) {
				mesh = (RvMeshItem) this;
			} else {
				mesh = cloneAsMesh(false);
			}

			if (mesh == null || !mesh.isValid()) {
				return;
			}

			// Only the main campaign octree is used. Without it the method returns and leaves any
			// earlier results in place.
			final RvProject project = getRelatedProject();
			final RvPointCloudOctree octree = project.getMainCampaignOctree();
			if (octree == null) {
				// there is no scan in this project at this time
				return;
			}

			// The box is grown by deviationLimit, and the clipping container uses the same limit,
			// so points up to the limit outside the item still count as near it.
			final RvBoundingBox inflatedBB = new RvBoundingBox(getBoundingBox());
			inflatedBB.enhance(deviationLimit);

			final List<RegionContainer> insideMe = new ArrayList<>();
			insideMe.add(new ClippingContainer(this, (float) deviationLimit));

			Rvlog.logger.debug("Checking if the mesh collides with the point cloud");
			// Early collision test at a coarse octree depth. The voxel size is the inflated box's
			// longest side divided by the grid size, but at least five times voxelDim. Example: a
			// 512 grid, a 100 m box and voxelDim 0.05 give about 0.195 m, which is raised to 0.25
			// m.
			int gridSize = octree.getGridSize(); // eg 512
			double voxelSizeGrossier = inflatedBB.lengthMax() / gridSize; // eg 1m
			double voxelSizeMinToConsiderForEarlyOutingAnyway = 5f * voxelDim;
			if (voxelSizeGrossier < voxelSizeMinToConsiderForEarlyOutingAnyway) {
				voxelSizeGrossier = voxelSizeMinToConsiderForEarlyOutingAnyway;
			}
			final int depthGrossier = octree.getDepth(voxelSizeGrossier);

			final RvMutable.Boolean collidesWithPointCloud = new RvMutable.Boolean(false);
			// The visitor returns false to stop descending once a collision has been found or
			// below the coarse depth. Only nodes exactly at that depth whose box meets the
			// inflated box are asked for points inside the clipping container; any returned point
			// sets the collision flag.
			octree.getRoot().walkDescendants(node -> {
				if (node.getDepth() == depthGrossier
						&& node.getBoundingBox(true).intersects_raw(inflatedBB)) {

					final List<IRvSpatialIndexingRecord> records = ((RvPointCloudOctreeNode) node).getPoints(1, false, 0, false,
							false, null, insideMe, IRvRegion.IntersectMode.UNION, null, null);

					if (!RvUtil.isNullOrEmpty(records)) {
						collidesWithPointCloud.set(true);
					}
				}

				if (collidesWithPointCloud.get() || (node.getDepth() > depthGrossier)) {
					return false;
				}

				return true;
			});

			final double progressRange_step1 = 0.8 * progressRange;
			final double progressRange_step2 = 0.2 * progressRange;
			final int progressAtStart = (task != null) ? task.getTaskProgress() : 0;

			// No points near the item: the nopoints flag is stored, previous counters and result
			// id are removed, a single event fires on the last removal, and progress jumps to the
			// end of the range.
			if (collidesWithPointCloud.get() == false) {
				addMetadata("deviation_analysis_nopoints", "1", false/*bFireEvent*/);
				removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false/*bFireEvent*/);
				removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false/*bFireEvent*/);
				removeMetadata("deviation_analysis_nbVoxelsDeviants", false/*bFireEvent*/);
				removeMetadata("deviation_analysis_voxelGrid", true/*bFireEvent*/);

				if (task != null) {
					task.setPercent((int) (Math.min(progressAtStart + progressRange, 100)));
				}

				return;
			}

			if (RvProgressBar.isActionCancelled(progressBar)) {
				return;
			}

			// The mesh primitive is requested without clipping or extrusion; a null primitive ends
			// the analysis without writing results.
			final RvPrimIndexedMesh theDeviationAnalysisPrim = mesh.getMesh(false, false, 0, 0, 0, false, false);
			if (theDeviationAnalysisPrim == null) {
				return;
			}

			Rvlog.logger.debug("Creating the mesh octree structure");
			final RvMeshOctree faceOctree = new RvMeshOctree(theDeviationAnalysisPrim, 0.01f);

			Rvlog.logger.debug("Performing the deviation analysis on this structure");
			final RvConfigurationManager resultMgr = faceOctree.doDeviationAnalysis(
					mesh.getTransformMatrix_4d(),
					project,
					octree.getSpatialIndexingHelper(),
					voxelDim,
					deviationTolerance,
					deviationLimit,
					task,
					progressRange_step1);

			if (resultMgr == null) {
				// aborted
				return;
			}

			// Counts default to 0 when missing; the per-voxel deviation maps are stored in the
			// result manager under deviationMaps.
			final int nbVoxelsUnderTolerance = resultMgr.getInt("nbVoxelsUnderTolerance", 0);
			final int nbVoxelsOuterLimit = resultMgr.getInt("nbVoxelsOuterLimit", 0);
			final int nbVoxelsDeviants = resultMgr.getInt("nbVoxelsDeviants", 0);
			final Map<Integer, RvDeviationMap> deviationMaps = (Map<Integer, RvDeviationMap>) resultMgr.getConfigurationItem("deviationMaps");

			if (RvProgressBar.isActionCancelled(progressBar)) {
				return;
			}

			// Reports the midpoint of the second step: start plus 80% plus 10% of the range,
			// capped at 100.
			if (task != null) {
				task.setPercent((int) (Math.min(
						progressAtStart + progressRange_step1 + 0.5 * progressRange_step2, 100)));
			}

			// The three counters are written without events; the single event fires later, when
			// the result id is stored.
			addMetadata("deviation_analysis_nbVoxelsUnderTolerance", String.valueOf(nbVoxelsUnderTolerance), false/*bFireEvent*/);
			addMetadata("deviation_analysis_nbVoxelsOuterLimit", String.valueOf(nbVoxelsOuterLimit), false/*bFireEvent*/);
			addMetadata("deviation_analysis_nbVoxelsDeviants", String.valueOf(nbVoxelsDeviants), false/*bFireEvent*/);

			final RvDE relatedDE = getRelatedProject().getDE();

			// Deviation maps go into a folder named <id>_DEVIATION_MAPS in the DE directory. The
			// folder is created if missing and then emptied, so maps from an earlier run do not
			// remain.
			final Path myDeviationMapDir = Paths.get(getRelatedProject().getDEDirectory(), id() + "_" + "DEVIATION_MAPS");
			RvUtilFile.ensureFolderExists(myDeviationMapDir);
			RvUtilFile.ensureEmptyDirectory(myDeviationMapDir, false);
			Rvlog.logger.debug("Attaching the deviation maps");
			theDeviationAnalysisPrim.attachDeviationMaps(deviationMaps, deviationTolerance, deviationLimit, myDeviationMapDir);

			// The result is a new mesh item that takes this mesh's matrix and the primitive now
			// carrying the maps. setIsDeviationAnalysisResult tags it through metadata, which also
			// makes it unpickable.
			final RvMeshItem theDeviationAnalysisItem = new RvMeshItem(null, getRelatedProject());
			theDeviationAnalysisItem.name(name() + "-deviations", false);
			theDeviationAnalysisItem.setDateCreation(new Date());
			theDeviationAnalysisItem.setDateModified(theDeviationAnalysisItem.dateCreation(), false);
			theDeviationAnalysisItem.setCreatorName(userName());
			theDeviationAnalysisItem.setTransformationMatrix_DUM(mesh.getTransformationMatrixByRef());
			theDeviationAnalysisItem.compileWithThisPrimitive(theDeviationAnalysisPrim, true/*bFireEventDataModified*/);
			theDeviationAnalysisItem.setIsDeviationAnalysisResult(false);

			// Results are filed under a DEVIATION_RESULTS group. The sub-path mirrors this item's
			// group path relative to the default group and is created when needed.
			final RvDEItemGroup resultsRootGroup = relatedDE.getGroup_createIfNeeded("DEVIATION_RESULTS",
					0,
					relatedDE.getDefaultGroup().id(),
					null);
			final RvGroupStructureNode resultsRootGsNode = resultsRootGroup.getGroupStructureNode();
			final RvGroupStructureNode rootGsNode = relatedDE.getDefaultGroup().getGroupStructureNode();
			final RvGroupStructureNode myGsNode = getGroup().getGroupStructureNode();
			final String path = myGsNode.pathRelativeTo(rootGsNode);
			final RvGroupStructureNode resultsGsNode = relatedDE.ensurePathExists(resultsRootGsNode, path);

			// The result keeps this item's 3D, POV and top view display flags. Its id is stored in
			// deviation_analysis_voxelGrid so that getDeviationItem can find it again.
			theDeviationAnalysisItem.setDeportDescriptionInAttachedFile_DUM(true);
			theDeviationAnalysisItem.introduceToDE(resultsGsNode.getItemGroup(),
					null,
					isDrawnOn3DView(), isDrawnOnPovView(), isDrawnOnTopView(),
					true);

			addMetadata("deviation_analysis_voxelGrid", String.valueOf(theDeviationAnalysisItem.id()), bFireEvent);

			if (task != null) {
				task.setPercent((int) (Math.min(progressAtStart + progressRange, 100)));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns null when there is no analysis, no stored result id or no group structure. The id is
	 * parsed as an int from metadata.
	 */
	public RvDEItem getDeviationItem() {
		if (!hasDeviationAnalysis()) {
			return null;
		}

		final String idStr = getStringMetadata("deviation_analysis_voxelGrid");
		if (RvUtil.isNullOrEmpty(idStr)) {
			return null;
		}

		final RvGroupStructure groupStructure = getRelatedGroupStructure();
		if (groupStructure == null) {
			return null;
		}

		return groupStructure.getItem(Integer.parseInt(idStr));
	}

	public void setIsDeviationAnalysisResult(boolean bFireEvent) {
		addMetadata("deviation_analysis", "1", bFireEvent);
	}

	/**
	 * True only when the metadata deviation_analysis equals 1; isPickable excludes such items from
	 * picking.
	 */
	public boolean isDeviationAnalysisResult() {
		final String str = getStringMetadata("deviation_analysis");
		if ((str != null) && "1".equals(str)) {
			return true;
		}

		return false;
	}

	/**
	 * Leaves deviation_analysis_nopoints as it is: only the cached grid, the counters and the
	 * result id are removed, and at most one event fires, on the last removal.
	 */
	public void removeDeviationAnalysisStatus(boolean bFireEvent) {
		if (!hasDeviationAnalysis()) {
			return;
		}

		m_voxelGrid = null;
		removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false/*bFireEvent*/);
		removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false/*bFireEvent*/);
		removeMetadata("deviation_analysis_nbVoxelsDeviants", false/*bFireEvent*/);
		removeMetadata("deviation_analysis_voxelGrid", bFireEvent);
	}


	/**
	 * @return 0 if no analysis, 1 if all outside the point cloud, 2 if too many deviants,
	 *         3 if too many voxels beyond the limit, 4 otherwise
	 */
	public int deviationAnalysisStatus() {
		// The deviant ratio is tested before the outer-limit ratio, so an item failing both
		// reports 2. Example: 50 under tolerance, 30 beyond the limit and 20 deviants give ratios
		// 0.3 and 0.2, which are compared with the RvDeviationAnalysisConfig thresholds.
		if (!hasDeviationAnalysis()) {
			return 0;
		}

		if (isDeviationAnalysedAllOutsidePointCloud()) {
			return 1;
		}

		final double ratioOuterLimit = getDeviationAnalysisRatioOuterLimit();
		final double ratioDeviant = getDeviationAnalysisRatioDeviants();
		if (ratioDeviant > RvDeviationAnalysisConfig.ratioDeviant) {
			return 2;
		}

		if (ratioOuterLimit > RvDeviationAnalysisConfig.ratioOuterLimit) {
			return 3;
		}

		return 4;
	}


	/**
	 * True when the nopoints flag is set or when all three counters are present; a missing counter
	 * reads as -1.
	 */
	public boolean hasDeviationAnalysis() {
		if (isDeviationAnalysedAllOutsidePointCloud()) {
			return true;
		}

		if (getDeviationAnalysisNbVoxelsUnderTolerance() == -1) {
			return false;
		}
		if (getDeviationAnalysisNbVoxelsOuterLimit() == -1) {
			return false;
		}
		if (getDeviationAnalysisNbVoxelsDeviants() == -1) {
			return false;
		}

		return true;
	}

	public boolean isDeviationAnalysedAllOutsidePointCloud() {
		final String res = getStringMetadata("deviation_analysis_nopoints");
		if ((res != null) && !RvUtil.isNullOrEmpty(res) && res.equals("1")) {
			return true;
		}

		return false;
	}

	/**
	 * When nopoints is set, the counters report 0 under tolerance, 1 beyond the limit and 0
	 * deviants, so the ratio methods give 0, 1 and 0. Text that is not a number makes
	 * Integer.parseInt throw.
	 */
	public int getDeviationAnalysisNbVoxelsUnderTolerance() {
		if (isDeviationAnalysedAllOutsidePointCloud()) {
			return 0;
		}
		final String res = getStringMetadata("deviation_analysis_nbVoxelsUnderTolerance");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}

	public int getDeviationAnalysisNbVoxelsOuterLimit() {
		if (isDeviationAnalysedAllOutsidePointCloud()) {
			return 1;
		}
		final String res = getStringMetadata("deviation_analysis_nbVoxelsOuterLimit");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}

	public int getDeviationAnalysisNbVoxelsDeviants() {
		if (isDeviationAnalysedAllOutsidePointCloud()) {
			return 0;
		}
		final String res = getStringMetadata("deviation_analysis_nbVoxelsDeviants");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}

	/**
	 * Each ratio divides one counter by the sum of the three, and a missing counter gives 0.
	 * Example: 70, 20 and 10 give 0.7, 0.2 and 0.1. With all counters at zero the double division
	 * gives NaN.
	 */
	public double getDeviationAnalysisRatioUnderTolerance() {
		final int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		final int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		final int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if ((underTolerance == -1) || (outerLimit == -1) || (deviants == -1)) {
			return 0;
		}
		return (double) underTolerance / (underTolerance + outerLimit + deviants);
	}

	public double getDeviationAnalysisRatioOuterLimit() {
		final int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		final int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		final int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if ((underTolerance == -1) || (outerLimit == -1) || (deviants == -1)) {
			return 0;
		}
		return (double) outerLimit / (underTolerance + outerLimit + deviants);
	}

	public double getDeviationAnalysisRatioDeviants() {
		final int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		final int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		final int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if ((underTolerance == -1) || (outerLimit == -1) || (deviants == -1)) {
			return 0;
		}
		return (double) deviants / (underTolerance + outerLimit + deviants);
	}

	/**
	 * @return the geometry instance, created again if it is dirty or was collected.
	 */
	public Object getGeometryInstance() {
		// penser à appeler clear
		synchronized (this) {
			// Rebuilds under the item's lock when the geometry is dirty or the garbage collector
			// has cleared the weak reference. The dirty flag is cleared even when
			// createGeometryInstance returns null, and a null result leaves the previous reference
			// unchanged.
			if (isGeometryDirty
					|| (currentValidGeomInstance == null)
					|| (currentValidGeomInstance.get() == null)) {
				Object geom = createGeometryInstance();
				if (geom != null) {
					currentValidGeomInstance = new WeakReference<>(geom);
				}
				isGeometryDirty = false;
			}
		}
		return (currentValidGeomInstance != null) ? currentValidGeomInstance.get() : null;
	}

	/**
	 * Cree et retourne une nouvelle instance de la geometrie
	 *
	 * @return the geometry instance.
	 */
	public Object createGeometryInstance() {
		// Returns null here. Subclasses return the geometry that doActionOnEmbeddedGeometries
		// handles: either a List of RvGeometryInstance or a single object passed to
		// RvGeometryManager.assignGeometryToShape.
		return null;
	}

	/**
	 * Drops the cached instance and marks it dirty, so the next getGeometryInstance rebuilds it.
	 */
	public void clearGeometryInstance() {
		currentValidGeomInstance = null;
		isGeometryDirty = true;
	}

	/**
	 * Reads the per-item appearance key from metadata; the key is passed to
	 * RvCanvas3D.getAppearanceInstance each time the shape's appearance is computed.
	 */
	public String getMyAppearanceKey() {
		final String appKey = getStringMetadata("APPEARANCE_KEY");
		return RvUtil.isNullOrEmpty(appKey) ? defaultAppSurfaceKey : appKey;
	}

	/**
	 * Stores the key as metadata without firing an event; the shape uses it the next time its
	 * appearance is computed.
	 */
	public void setAppearanceKey_DUM(String key) {
		addMetadata("APPEARANCE_KEY", key, false/*bFireEvent*/);
	}

	public void setDistanceAutoCheck_DUM(boolean val) {
		m_bDistanceAutoCheck = val;
	}

	/**
	 * The canvas is ignored; selection follows the mouse-react flag.
	 */
	public boolean canBeSelected(RvCanvas3D canvas) {
		return isMouseReact();
	}

	public boolean isDistanceAutoCheck() {
		return m_bDistanceAutoCheck;
	}

	// **********************************************************************
	// Additional properties
	// **********************************************************************
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		// Items in the recycle bin disable every property. EXPORT depends on isExportable, other
		// item properties use getEditable, and properties that are not item properties go to the
		// parent class.
		if (isInRecycleBin()) {
			return IProperty.EditableState.DISABLED;
		}

		final ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.isPropertyEditable(prop, context);
		}

		switch (propItem) {
		case EXPORT:
			return isExportable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		default:
			return getEditable();
		}
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Item properties are appended after the parent's, in enum declaration order.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ItemProperty.values()));
	}

	/**
	 * @return l'encombrant dans le repere local avec son eventuel transformateur
	 */
	@Override
	public RvBoundingBox getLocalBoundingBox() {
		// May still return null when calculateInnerFields leaves the box unset.
		if (m_innerBB == null) {
			calculateInnerFields();
		}
		return (m_innerBB != null) ? new RvBoundingBox(m_innerBB) : null;
	}

	/**
	 * @return l'encombrant dans le repere DATA
	 */
	@Override
	public RvBoundingBox getBoundingBox() {
		if (m_BB == null) {
			calculateInnerFields();
		}
		return (m_BB != null) ? new RvBoundingBox(m_BB) : null;
	}

	@Override
	public RvBoundingBox getBoundingInfluence() {
		return getBoundingBox();
	}

	/**
	 * @return l'encombrant sous sphère englobante + les enfants
	 * null si nulle part dans l'espace
	 */
	public Points.Point4d getBoundingSphere() {
		// Reads the cached box without computing it, so it returns null until another call has
		// filled m_BB. The fourth component is the bounding radius around the box center.
		if (m_BB == null) {
			return null;
		}
		final Points.Point3d C = m_BB.center();
		return new Points.Point4d(C.x, C.y, C.z, m_BB.getBoundingRadius());
	}

	// **********************************************************************
	// Selection management
	// **********************************************************************
	@Override
	public List<Points.Point3d> getUtilSurface(Points.Point3d eye) {
		// Transforms the eight corners of the local box into the data system and returns their
		// convex hull as seen from the eye. Returns null without an eye or a valid local box.
		if (eye == null) {
			return null;
		}
		if (!RvBoundingBox.isValid(m_innerBB)) {
			return null;
		}

		final List<Points.Point3d> tousLesPoints = new ArrayList<>();
		final Points.Point3f P = new Points.Point3f();
		final Matrices.Mat4f myMtx = getTransformationMatrix();
		// transform the eight corners of the local bounding box
		for (int i = 0; i < 8; i++) {
			final Points.Point3d corner = m_innerBB.corner(i, false);
			P.set(corner);
			myMtx.transform(P);
			tousLesPoints.add(new Points.Point3d(P));
		}

		return RvAlgoConvexHull.getDirectionalConvexHull(tousLesPoints, eye);
	}

	@Override
	public Transform3D getBoxLocalToDataSystem() {
		// Centers the box transform on the cached data box center if there is one, else on the
		// transform translation, else on a default-constructed point.
		final Points.Point3f ptCenterF = getCenter();
		final Points.Point3d ptCenter;
		if (m_BB != null) {
			ptCenter = m_BB.center();
		} else {
			ptCenter = (ptCenterF == null) ? new Points.Point3d() : new Points.Point3d(ptCenterF);
		}
		return getBoxLocalToDataSystem(ptCenter);
	}

	/**
	 * Subclasses override this; invalid items are skipped by display, pivot drawing and ray
	 * casting.
	 */
	public boolean isValid() {
		return true;
	}

	// ********************************************************************
	// color
	// ********************************************************************

	public Color getOverrideColor() {
		return m_overrideColor;
	}

	@Override
	protected void setColor(Color clr, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
		setOverrideColor(clr, bFireEvent, bFireEventRedrawShapeInPanels);
	}

	/**
	 * ACHTUNG tout est null si c'est la couleur par défaut
	 * @param col
	 * @param bFireEvent
	 * @param bFireEventRedrawShapeInPanels
	 * @return bModified
	 */
	public boolean setOverrideColor(final Color col, final boolean bFireEvent, final boolean bFireEventRedrawShapeInPanels) {
		// Default colors count as no override, so setting a default color clears the field to
		// null. Returns false when nothing changes: neither color is an override, or both are the
		// same color. The stored color is a new Color built from the argument's components.
		final boolean bWasOverriden = (m_overrideColor != null) && (!RvColorSettings.isDefaultColor(m_overrideColor));
		final boolean bWillBeOverriden = (col != null) && (!RvColorSettings.isDefaultColor(col));

		if (!bWasOverriden && !bWillBeOverriden) {
			return false; // on ne change et n'affecte rien
		} else if (bWasOverriden && bWillBeOverriden && col.equals(m_overrideColor)) {
			return false; // même couleur
		}

		if ((col != null) && (!RvColorSettings.isDefaultColor(col))) {
			m_overrideColor = new Color(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());
		} else {
			m_overrideColor = null;
		}
		// APPEARANCE_MODIFIED makes panels redraw the shape; the specific-data event is fired
		// separately, so callers can request either one.
		if (bFireEventRedrawShapeInPanels) {
			fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false/*bLightOperation*/);
		}

		if (bFireEvent) {
			fireEventSpecificDataModified(false);
		}

		return true;
	}

	// **********************************************************************
	// More
	// **********************************************************************
	public boolean canDemolish() {
		return isCapableOCL();
	}

	/**
	 * serializeToOCL writes flag 2 for constructive items and 1 otherwise, based on this method.
	 */
	public boolean canConstruct() {
		return false;
	}

	public boolean canClip() {
		return canDemolish();
	}

	@Override
	public boolean canBeUsedInClashDetection() {
		return true;
	}

	/**
	 * When true, OCL serialization and sizing go through a triangulated mesh clone instead of the
	 * item's own inner data.
	 */
	public abstract boolean needOptimisationOCL();

	/**
	 * Builds the real structure of the item from its theoretical one.
	 * @return true if something was done; an item without a theoretical structure does nothing
	 */
	public boolean initializeRealStructureFromTheoric_DUM() {
		return false;
	}

	/**
	 * Returns the live set used by the model octree link, not a copy; it is null until
	 * updateModelOctreeLink fills it.
	 */
	@Override
	public Set<RvOctreeNode> getModelOctreeNodes() {
		return m_octreeNodes;
	}

	// ***************************************************************//
	// Clash and Demolition & clipping
	// ***************************************************************//
	// about demolition
	public boolean isDemolished() {
		// These queries ask the demolition, clash and clipping managers, not state stored in the
		// item.
		return RvDemoManager.getInstance().isParticipating(this);
	}

	// about clash
	public boolean isClashing() {
		return RvClashManager.getInstance().isParticipating(this);
	}

	// about clipping
	public boolean isExcluded() {
		final RvClippingManager man = RvOctreeContext.getDefaultClippingMan();
		return man.isExcluded(this);
	}

	public boolean isIsolated() {
		final RvClippingManager man = RvOctreeContext.getDefaultClippingMan();
		return man.isIsolated(this);
	}

	// ***************************************************************//
	// Metadata: method is delegated
	// ***************************************************************//

	@Override
	@NotNull
	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	/**
	 * Converts the override color's alpha into a transparency; without an override the item counts
	 * as opaque (0).
	 */
	public float overridenTransparency() {
		return (getOverrideColor() != null) ? RvColorHelper.opacityToTransparency(getOverrideColor().getAlpha()) : 0f;
	}

	
	////////////////////////////////////
	// Octree:
	////////////////////////////////////
	
	////////////////////////////////////
	// Item group
	////////////////////////////////////

	////////////////////////////////////
	
	//////////////////////////////
	///  Overlay color manager
	//////////////////////////////
	protected void setOverriddenTransparency(float val, boolean bFireEvent)
	{
		// Rebuilds the basis color (override, group color or default) with the new alpha and
		// stores it as the override color; -1 is read as 0. No redraw event is requested here.
		Color c = getBasisColor();
		if (c == null) return;
			
		if(val == -1)	val = 0;
		
		c = new Color(c.getRed(), c.getGreen(), c.getBlue(), RvColorHelper.transparencyToOpacity(val));
		setOverrideColor(c, bFireEvent, false);
	}

	public float displayDistanceThreshold()
	{
		return m_displayDistanceThreshold;
	}

	/**	
	 * 	\brief	Stores in the metadata whether the item is compound
	 *  \param	val	true if the item is compound
	 */
	public void setIsCompound_DUM(boolean val) {
		addMetadata("IS_COMPOUND", val ? "1" : "0", false);
	}

	/**	
	 * 	\brief	Returns true if the item is compound
	 *  \return true if the IS_COMPOUND metadata is "1"
	 */
	public boolean getIsCompound() {
		String str = getStringMetadata("IS_COMPOUND");
		if(str == null || "".equals(str))
		{
			return false;
		}
		return "1".equals(str);
	}
	
	public float getTransformationScale()
	{
		return m_transformationScale;
	}


	/**
	 * @return	false if insertion/deletion is not allowed on the vertexes of this item.
	 */
	public boolean allowsVertexInsertionOrDeletion() {
		return true;
	}

	public void initializeCustomFields() {
	
	}
	//////////////////////////////////////////////////////
	//  Lifecycle management
	//////////////////////////////////////////////////////
	protected RvDEItem() {
		// Sets the creation date, resets the matrix to identity (which also computes the inverse
		// and scale) and installs the structure pivots through the overridable
		// initializeStructurePivots.
		setDateCreation(new Date());
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4dByRef());
		initializeStructurePivots();	
	}
	
	protected RvDEItem(@Deprecated @Nullable RvAppState appState, @Deprecated @Nullable final RvProject project) {
		// setProject takes the app state from RvAppState.getCurrent, so the appState argument does
		// not change the result.
		this();
		setProject(appState, project);
	}
	

	public void setProject(@Deprecated @Nullable RvAppState appState, RvProject project) {
		// Reads the display distance threshold from the configuration, keeping the current value
		// as default, and sets the per-view edit rights for this class id. Without a current app
		// state only the project is stored.
		m_project = project;
		RvAppState theAppState = appState();
		if(theAppState != null)
		{
			if(theAppState.configurationManager() != null)
			{
				m_displayDistanceThreshold = theAppState.configurationManager().getFloat("ITEM DISPLAY DISTANCE THRESHOLD", m_displayDistanceThreshold);
			}
			setAllowsEditingInTopView(theAppState.getEditRight(classId(), RvAppState.FrameType.TOP_VIEW));
			setAllowsEditingInPovView(theAppState.getEditRight(classId(), RvAppState.FrameType.POV));
			setAllowsEditingIn3DView(theAppState.getEditRight(classId(), RvAppState.FrameType.VIEW3D));
		}
	}

	
	//////////////////////////////////////////////////////
	//  Parameters are deprecated.
	//////////////////////////////////////////////////////
	@Deprecated
	public boolean setParameters_DUM(String params) {
		return RvUtil.isNullOrEmpty(params); // don't do anything, but return true if there are no params
	}
	
	
	/**
	 * Returns true if this item can be exported
	 */
	public boolean isExportable()
	{
		return Feature.Export.isAvailable();
	}

	
	/**
	 * Retrieve the value of a specific property.
	 * @return null if the property is not handled.
	 */
	@Override
	public Object getValue(IProperty prop) {
		
		// Non-item properties go to the parent class. Matrix cells are read directly from the
		// stored float matrix, while CENTER_X, CENTER_Y and CENTER_Z are converted into the active
		// coordinate system. Unhandled item properties are logged and give null.
		final ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.getValue(prop);
		}
		
		switch (propItem) {
		case PIVOTS_DRAWN:							return displayPivots;
		case GROUP:								{
			RvDEItemGroup group = getGroup();
			return group == null ? RvDEItemGroup.NULL_GROUP : group;
		}
		case CENTER:									 return getCenter();
		case CENTER_X:									 return getCenterRealActive().xd();
		case CENTER_Y:									 return getCenterRealActive().yd();
		case CENTER_Z:									 return getCenterRealActive().zd();
		case EULER_ANGLES:								 return getEulerAngles();
		case AXISX:										 return getAxisX();
		case AXISY:										 return getAxisY();
		case AXISZ:										 return getAxisZ();
		// Returns a new 3x3 copy of the rotation part, leaving the stored matrix unchanged.
		case ROTATION:									 return RvMatrixTransformation.copyRotation(new Matrices.Mat3f(), getTransformationMatrixByRef());
		case MATRIX:			  			 return getTransformationMatrix();
			
		case MATRIX00:					return m_transformationMatrix.m00;
		case MATRIX01:					return m_transformationMatrix.m01;
		case MATRIX02:					return m_transformationMatrix.m02;
		case MATRIX03:					return m_transformationMatrix.m03;
		case MATRIX10:					return m_transformationMatrix.m10;
		case MATRIX11:					return m_transformationMatrix.m11;
		case MATRIX12:					return m_transformationMatrix.m12;
		case MATRIX13:					return m_transformationMatrix.m13;
		case MATRIX20:					return m_transformationMatrix.m20;
		case MATRIX21:					return m_transformationMatrix.m21;
		case MATRIX22:					return m_transformationMatrix.m22;
		case MATRIX23:					return m_transformationMatrix.m23;
			
		// Deviation ratios and fit values are converted from engine units to user units for the
		// property's field type.
		case DEVIATION_UNDER_TOLERANCE:			return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioUnderTolerance());
		case DEVIATION_DEVIANTS:		return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioDeviants());
		case DEVIATION_OUTER_LIMIT:			return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioOuterLimit());
			
		case AUTOFIT_RMS:								return getAutoFitRMS(propItem);
		case AUTOFIT_RATIO:								return getAutoFitRatio(propItem);
			
		// Fit counts are returned as Float, and 0 when no fit parameters are stored in metadata.
		case FIT_NUM_PTS:				return getMeanSquareFitParameters() == null ? 0.f : (float) getMeanSquareFitParameters().getNbPoints();
		case FIT_NUM_PTS_OUT:				return getMeanSquareFitParameters() == null ? 0.f : (float) getMeanSquareFitParameters().getNbOutliers();
		case NAME_STATION:						{ RvLocator bestVisibleLocator = getStoredBestVisibleLocator(); return bestVisibleLocator != null ? bestVisibleLocator.name() : "";}
		// Empty when the item has no group or structure node; otherwise the path relative to the
		// operational root.
		case GROUP_PATH:						{ RvDEItemGroup group = getGroup(); RvGroupStructureNode gsnode = group != null ? group.getGroupStructureNode() : null; return gsnode != null ? gsnode.pathRelativeToOperationalRoot() : ""; }

		default:		Rvlog.logger.error("Unhandled {}.getValue({})", getClass().getSimpleName(), prop);
		}


		return null;
	}
	
	private Object getAutoFitRMS(ItemProperty propItem) {
		final double fQuantity = getMeanSquareFitParameters() == null ?	0 : getMeanSquareFitParameters().getRMS();
		return RvUtilUnits.motorToUser(propItem, fQuantity);
	}

	private Object getAutoFitRatio(ItemProperty propItem) {
		final double fRatio = getMeanSquareFitParameters() == null? 0: getMeanSquareFitParameters().getOutlierRatio();
		return RvUtilUnits.motorToUser(propItem, fRatio);
	}

	@Override
	public String getValueAsString(IProperty prop)	{
		
		// Axis vectors are printed in real units through printTupleReal. All the listed scalar and
		// text cases fall through to the shared return, which calls getValue and then toString.
		final ItemProperty propItem = prop.as(ItemProperty.class);
		if(propItem == null)
			return super.getValueAsString(prop);
		
		switch (propItem) {
		
		case PIVOTS_DRAWN:							return Objects.toString(displayPivots);
		case GROUP:								{
			RvDEItemGroup group = getGroup();
			if(group == null) group = RvDEItemGroup.NULL_GROUP;
			return group.name();
		}
		case CENTER:									return RvUtilFrom.toString(this.getCenter());
		case CENTER_X:									return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().xd(), 5, 1, Locale.FRANCE);
		case CENTER_Y:									return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().yd(), 5, 1, Locale.FRANCE);
		case CENTER_Z:									return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().zd(), 5, 1, Locale.FRANCE);
		case EULER_ANGLES:								return RvUtilFrom.toString(this.getEulerAngles());
		case AXISX:
		case AXISY:
		case AXISZ:										return printTupleReal(propItem); 
		case ROTATION:									return RvTransformations.getRotationAsString(getTransformationMatrix(), false);
		case MATRIX:			  			return "4x4 Matrix";
			
		case MATRIX00:
		case MATRIX01:
		case MATRIX02:
		case MATRIX03:
		case MATRIX10:
		case MATRIX11:
		case MATRIX12:
		case MATRIX13:
		case MATRIX20:
		case MATRIX21:
		case MATRIX22:
		case MATRIX23:
			
		case DEVIATION_UNDER_TOLERANCE:	
		case DEVIATION_DEVIANTS:
		case DEVIATION_OUTER_LIMIT:
			
		case AUTOFIT_RMS:		
		case AUTOFIT_RATIO:	
			
		case FIT_NUM_PTS:
		case FIT_NUM_PTS_OUT:		
		case NAME_STATION:
		case GROUP_PATH:
				return getValue(propItem).toString();
		
		default:		Rvlog.logger.error(new StringBuilder("Unhandled ").append(getClass().getSimpleName()).append(".getValueAsString(").append(prop).append(")").toString());
		}


		return null;
	}

	@Override
	public String getDateModifiedAsString() {
		// Format is day.month.two-digit year, two spaces, then 24-hour time; empty when there is
		// no modification date.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");
		return dateLastModified() == null ? "" : df.format(dateLastModified());
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld)
	{
		// Returns true for any non-item property after delegating, whatever the parent does. For
		// item properties the old value is read first, so the change notification sent at the end
		// carries it for every case that does not return early.
		final ItemProperty propItem = prop.as(ItemProperty.class);
		if(propItem == null)
		{
			super.setValueDirect(prop, newValue, bInformWorld);
			return true;
		}

		Object oldValue = getValue(prop);

		switch (propItem) {
		case PIVOTS_DRAWN:
			if(newValue instanceof Boolean)
			{
				// displayPivots is static, so this switches pivot drawing for every item and
				// forces all panels to redraw. A value that is not a Boolean is ignored but still
				// produces a change notification.
				displayPivots = (boolean)newValue;
				RvAppState.maybeCurrent().ifPresent(as -> as.panels().forEach(RvPanel::forcePanelToRedraw));
			}
			break;
		case GROUP:		{
			// Accepts a group id or a group object; any other type returns false before anything
			// changes.
			long id =-1;
			if(newValue instanceof Long)
			{
				id = (Long) newValue;
			} else if(newValue instanceof RvDEItemGroup) {
				RvDEItemGroup group = (RvDEItemGroup) newValue;
				id = group.id();
			} else return false;
			setItemGroupId_insideCurrentProject(id, bInformWorld);
		}	break;
		
		case CENTER:
			if(!setCenter(newValue, propItem, bInformWorld, oldValue)) return false;
			break;
		
		case EULER_ANGLES:
			if(!setEulerAngles(newValue, prop, bInformWorld, oldValue)) return false;
			break;
			
		// The axes are derived from the matrix and cannot be set on their own.
		case AXISX: 
		case AXISY: 
		case AXISZ:	
			{
				return false;
			}
			
		case ROTATION:
			// Copies the new rotation into a copy of the current matrix, which keeps its
			// translation, and then falls through into MATRIX as a whole-matrix set.
			if (newValue instanceof Matrices.Mat3f) {
				Matrices.Mat4f mat = getTransformationMatrix();
				RvMatrixTransformation.copyRotation(mat, (Matrices.Mat3f) newValue);
				newValue = mat;
			}
			// falls through: the rotation is applied as a whole transformation matrix
		case MATRIX:
		{
			// get old properties
			Points.Point3f oldCenter = getCenter();
			// The old center, angles and axes are captured before the set, so the change
			// notifications carry the previous values. Inner fields such as the bounding boxes are
			// recomputed before listeners are told.
			Vectors.Vector3d oldEuler = getEulerAngles();
			Vectors.Vector3f oldAxisX = getAxisX();
			Vectors.Vector3f oldAxisY = getAxisY();
			Vectors.Vector3f oldAxisZ = getAxisZ();
			
			if(newValue instanceof Matrices.Mat4d)	{
				Matrices.Mat4d mtrx = (Matrices.Mat4d) newValue;
				setTransformationMatrix_DUM(mtrx);
			} else if(newValue instanceof Matrices.Mat4f) {
				Matrices.Mat4f mtrx = (Matrices.Mat4f) newValue;
				setTransformationMatrix_DUM(mtrx);
			} else {
				Rvlog.logger.error(new StringBuilder("Unhandled set ").append(prop).append(" of RvDEItem value: ").append(newValue).toString());
				return false;
			}
			
			calculateInnerFields();
			
			dispatchPropertyChange(ItemProperty.CENTER, oldCenter);
			dispatchPropertyChange(ItemProperty.EULER_ANGLES, oldEuler);
			dispatchPropertyChange(ElementProperty.CENTER_PIVOT, null);
			dispatchPropertyChange(ElementProperty.EULER_ANGLES_PIVOT, null);
			dispatchPropertyChange(ItemProperty.AXISX, oldAxisX);
			dispatchPropertyChange(ItemProperty.AXISY, oldAxisY);
			dispatchPropertyChange(ItemProperty.AXISZ, oldAxisZ);
			dispatchPropertyChange(ItemProperty.ROTATION, null);
			
			
			// The event's light flag is set when the item is not moving live.
			if (bInformWorld) {
				fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, !isMovingLive()));
			}
			
		}	break;
		
		default:		Rvlog.logger.error(new StringBuilder("Unhandled ").append(getClass().getSimpleName()).append(".setValue(").append(prop).append(")").toString());
			return false;
		}

		dispatchPropertyChange(prop, oldValue);
		return true;
	}

	@Override
	public boolean setCenter(Object newValue, IProperty propItem, boolean bInformWorld, Object oldValue) {
		// After the parent moves the center, an informed change stamps the modification date
		// through finishMatrixModified and fires MATRIX_MODIFIED.
		if(!super.setCenter(newValue, propItem, bInformWorld, oldValue)) return false;
		
		if (bInformWorld) {
			finishMatrixModified();
			fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED));
		}

		return true;
	}


	/**
	 * Asks the app state to delete this item.
	 * @return false if there is no app state
	 */
	@Override
	public boolean removeFromDE()
	{
		// Only passes the request to the app state, which performs the deletion.
		if(appState() == null)
			return false;
		appState().askToDeleteItem(this);
		return true;
	}
	
	@Deprecated
	public String printValue(final IProperty prop)	{
		return printValue(prop, ILineWriter.DEFAULT);
	}

	@Deprecated
	@Override
	public String printValue( final IProperty prop,final ILineWriter writer)
	{
		// Non-item properties return Undefined without the property name. Item properties other
		// than the axes are logged as unhandled but still printed with getValue's toString.
		final ItemProperty propItem = prop.as(ItemProperty.class);
		String sValue = "Undefined";
		if(propItem == null)
		{
			return sValue;
		}
		switch (propItem) {
		
		case AXISX:
		case AXISY:
		case AXISZ:	
			sValue = printTupleReal(propItem); break;
		default:																
			Rvlog.logger.error("Unhandled {}.printValue({})", getClass().getSimpleName(), prop);
			final Object o = getValue(prop);
			if(o != null)
				sValue = o.toString();
		}
		
		return writer.concatLine(prop.toString(), sValue);

	}

	
	/**
	 * Each axis is a new vector read from the stored matrix by RvMatrixTransformation, so the
	 * caller may modify it.
	 */
	private Vectors.Vector3f getAxisX() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisX(m_transformationMatrix, axis);
		return axis;
	}
	private Vectors.Vector3f getAxisY() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisY(m_transformationMatrix, axis);
		return axis;
	}
	private Vectors.Vector3f getAxisZ() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisZ(m_transformationMatrix, axis);
		return axis;
	}

	/**
	 *	Shows the item in a POV, or shows the snapshot if the item is a snapshot
	 */
	public void localize(RvPropertyComponent parent) {
		// The parent's action-initiator flag is set around the call and reset afterwards.
		// Snapshots open through showSnapshot; other items are shown in a POV using the precise
		// best locator setting.
		if(parent != null ) parent.setActionInitiator(true);
		if(appState() != null)
		{
			if(this instanceof RvSnapshotItem)
			{
				appState().showSnapshot((RvSnapshotItem)this,null,null,null);
			} else {				
				appState().showElementInPov(this, null, true, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
			}
		}
		if(parent != null ) parent.setActionInitiator( false);
	}


	/**
	 * Clears the geometry and the item group, and removes the item from its octree nodes if asked.
	 */
	public void clear(boolean bUpdateModelOctree) {
		// Resets the group link to id 0 and marks it dirty, so a later getGroup looks up id 0.
		// Octree nodes drop this item only when bUpdateModelOctree is true, but the node set is
		// cleared either way.
		clearGeometryInstance();

		m_itemGroupId = 0;
		m_itemGroup = null;
		m_isDirty_itemGroup = true;
		
		
		if(!RvUtil.isNullOrEmpty(m_octreeNodes)) {
			if(bUpdateModelOctree) {
				for(final RvOctreeNode node : m_octreeNodes)
				{
					node.removeModel(this);
				}
			}
		}
		m_octreeNodes = null;
	}

	///////////////////////////////////////////////////////////
	//		Reflection
	///////////////////////////////////////////////////////////
	@Override
	public Object invoke(String name, String... params) {
		// Lookup by name for script and attribute access. Date strings use the YYYY/MM/DD pattern
		// when no parameter is given. Names not listed log a debug hint and return null.
		switch (name) {
		case "getAttribute":
		case "getAttributeString":	if(params.length > 0) return invoke(params);
			break;
		case "name":										return getName();
		case "userName":									return userName()	;
		case "contextDependentType":						return contextDependentType();
		case "comments":									return comments();
		case "type":										return type();
		case "getTranslatedName":							return getTranslatedName();
		case "id":											return id();
		case "dateCreationString":								return dateCreationString(params.length >0 ? params[0] : "YYYY/MM/DD");
		case "dateLastModifiedString":									return dateLastModifiedString(params.length >0 ? params[0] : "YYYY/MM/DD");
		case "getBestVisibleLocatorName":					return getBestVisibleLocatorName();
		case "getBestVisibleLocatorStatus":					return getBestVisibleLocatorStatus();
		case "deviationAnalysisStatus":						return deviationAnalysisStatus();	
		case "nbPoints3DHR":								return nbPoints3DHR();
		case "getSharedStatus":								return "";
		case "isLockedStr":									return isLockedStr();
		default:
		}
		Rvlog.logger.debug(String.format("method %s of item is invoked through reflection, it'd be better to add a case in invoke()", name + "["+String.join(", ",params)+"]"));
		return null;
	}


	/**
	 * Version of the shape, renewed by makeShapeObsolete().
	 */
	@Deprecated
	public long getShapeVersionId() {
		return shapeVersionId;
	}

	/**
	 * Renews the shape version and marks the geometry as dirty.
	 */
	@Override
	public void makeShapeObsolete()	{
		// The current time in milliseconds becomes the new version, so two calls in the same
		// millisecond give the same id.
		shapeVersionId = new Date().getTime();
		isGeometryDirty = true;
	}

	/**
	 * Version of the overlay shape.
	 */
	@Deprecated
	public long getOverlayShapeVersionId() {
		return overlayShapeVersionId;
	}


	/**
	 * Sets or clears the given capability bits (1, 2 or 4) of this item.
	 * 
	 * @param type
	 * @param bool
	 */
	public void setMyCapability(final byte type, final boolean bool) {
		// Example: with capabilities 7, clearing OPERATION_MODIFY_ME (2) leaves 5, and setting it
		// again restores 7.
		if (bool)
			capabilityManager |= type;
		else
			capabilityManager &= ~type;

	}

	/**
	 *  Set capabilities to true.
	 */
	public void allowsAllOperations() {
		setMyCapability(OPERATION_MOVE_ME, true);
		setMyCapability(OPERATION_MODIFY_ME, true);
		setMyCapability(OPERATION_DELETE_ME, true);
	}

	/**
	 * Set capabilities to false.
	 */
	public void setCapabilityReadOnly() {
		setMyCapability(OPERATION_MOVE_ME, false);
		setMyCapability(OPERATION_MODIFY_ME, false);
		setMyCapability(OPERATION_DELETE_ME, false);
	}

	/**
	 * 
	 * @param type
	 * @return my Capability, ignoring the group.
	 */
	public boolean getMyCapability(final byte type) {
		// Every bit of type must be set, so a combined mask such as 3 is true only when both move
		// and modify are allowed.
		if ((capabilityManager & type) == type) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param type
	 * @return my embedded capability, depending on the group capability and its own capability
	 */
	public boolean getEmbeddedCapability(byte type) {

		// Without an app state or group, only the item's own bit counts. Otherwise the item must
		// allow the operation and its group must allow the matching item operation. Unknown type
		// values that the item allows return true.
		final RvAppState appState = appState();
		if (appState == null) {
			// app state must be available to get group capability
			return getMyCapability(type);
		}
		RvDEItemGroup group = getGroup();
		if (group == null) {
			// item group is necessary to get capability
			return getMyCapability(type);
		}

		boolean bEnabledByMyself = getMyCapability(type);
		if(!bEnabledByMyself)
		{
			return false;
		}

		switch (type) {
		case OPERATION_MOVE_ME:
			return group.getEmbeddedCapability(RvDEItemGroup.OPERATION_MOVE_ITEM);
		case OPERATION_MODIFY_ME:
			return group.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_ITEM);
		case OPERATION_DELETE_ME:
			return group.getEmbeddedCapability(RvDEItemGroup.OPERATION_DELETE_ITEM);
		default:
			return true;
		}
	}
	@Override
	public String isLockedStr() { return isLocked() ? "true" : "false"; }
	/**
	 * Locked means modify is not allowed by the item or its group; isTransformable returns the
	 * opposite.
	 */
	@Override
	public boolean isLocked() { return !allowsOperation(OPERATION_MODIFY_ME); }
	@Override
	public boolean isTransformable()	{ return !isLocked(); }

	/**
	 * 
	 * @param operationType
	 * @return "true" if the operation is allowed by the item and its group
	 */
	public String allowsOperationStr(final byte operationType) { return allowsOperation(operationType) ? "true" : "false"; }
	public boolean allowsOperation(final byte operationType) {
		return getEmbeddedCapability(operationType);
	}

	/**
	 * If m_isStructureModifLight is set on the item, the group's value is not consulted.
	 */
	@Override
	public boolean isStructureModifLight()	{
		// The item's own true value wins; when it is false, the group's value is used if there is
		// a group.
		RvDEItemGroup group = getGroup();
		if(!m_isStructureModifLight && group != null)
		{
			return group.isStructureModifLight();
		}
		return m_isStructureModifLight;
	}

	public RvGenericBoxItem getBox() {
		// Builds a new box item from this item's bounding box in the current coordinate system, or
		// returns null without that system or a valid box. The box is not added to the database
		// here.
		RvCartesianSystem cart = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
		if (cart == null) {
			return null;
		}
		RvBoundingBox BBinCurrentSystem = getCartesianBoundingBox(cart);
		if (!RvBoundingBox.isValid(BBinCurrentSystem)) {
			return null;
		}
		Points.Point3d min = BBinCurrentSystem.min();
		Points.Point3d max = BBinCurrentSystem.max();
		RvGenericBoxItem box = RvGenericBoxItem.createBox(cart,
														  getRelatedProject(),
														  min.x,
														  min.y,
														  min.z,
														  max.x,
														  max.y,
														  max.z,
														  "",
														  -1F,
														  false,
														  false,
														  false,
														  false,
														  false);
		return box;
	}

	/** Fires event RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED.
	 * If structure modification is light, item update event will be fired light too....
	 * @param bLightOperation light operation flag */
	@Override
	public void fireEventSpecificDataModified(boolean bLightOperation) {
		// Before a heavy event, prepareHeavySpecificDataModifiedEvent gives subclasses a hook to
		// run; it is skipped when the call or the structure modification is light.
		boolean bFinallyLightOp = bLightOperation || isStructureModifLight();
		if (!bFinallyLightOp) {
			prepareHeavySpecificDataModifiedEvent();
		}
		fireEvent(RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED, bFinallyLightOp);
	}

	public void prepareHeavySpecificDataModifiedEvent() {
	}

	@Override
	public void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData) {
		RvDEItemEvent event = new RvDEItemEvent(this, typeEvent, bLightOperation);
		if (userData != null) {
			event.setUserData(userData);
		}
		fireEvent(event);
	}

	/**
	 * Listeners are the app state's item listeners, called in list order on the calling thread;
	 * without an app state nothing happens.
	 */
	private void fireEvent(RvDEItemEvent event) {
		final RvAppState appState = appState();
		final List<RvDEItemListener> listeners = (appState != null) ? appState.getDEItemListeners() : null;
		if (RvUtil.isNullOrEmpty(listeners)) {
			return;
		}
		for (RvDEItemListener listener : listeners) {
			listener.onEventItem(event);
		}
	}

	/** Sends the item deletion event */
	public void fireEventItemDeleted() {
		fireEvent(RvDEItemEvent.Type.ITEM_DELETED, false);
	}

	/**
	 * A panel whose POV uses a UHD locator forces hovered-only; otherwise the item's global
	 * behavior applies.
	 */
	public String getBehaviorType(RvPanel panel) {
		RvPov pov = (panel != null && panel.canvas() != null) ? panel.canvas().getPointOfView() : null;
		RvLocator locator = (panel != null && panel.canvas() != null) ? ((pov != null) ? pov.usedLocator() : null) : null;
		if (locator != null && locator.isUHD()) {
			return behavior_HoveredOnly;
		}
		return getGlobalBehaviorType();
	}

	/**
	 * Derived from two flags. Transparent display with mouse react gives hovered-only, no mouse
	 * react gives not-hoverable, and anything else gives default. The force-display behaviors are
	 * never returned here.
	 */
	public String getGlobalBehaviorType() {
		if (isDisplayTransp() && isMouseReact()) {
			return behavior_HoveredOnly;
		}
		if (!isMouseReact()) {
			return behavior_notHoverable;
		}
		return behavior_default;
	}

	/**
	 * The force-display cases change view flags and transparency but leave mouse react as it is.
	 * Unknown strings behave like the default case.
	 */
	public void setGlobalBehaviorType_DUM(String behaviorType) {
		switch(behaviorType) {
			case behavior_notHoverable:
				setMouseReact_DUM(false);
				setDisplayTransp_DUM(false);
				break;
			case behavior_HoveredOnly:
			case behavior_HoveredOnly_config:
				setMouseReact_DUM(true);
				setDisplayTransp_DUM(true);
				break;
			case behavior_forcedisplayPOV:
				setDisplayTransp_DUM(false);
				setDrawnOnPovView(true, false);
				break;
			case behavior_forcedisplayPOV3D:
				setDisplayTransp_DUM(false);
				setDrawnOnPovView(true, false);
				setDrawnOn3DView(true, false);
				break;
			case behavior_forcedisplay:
				setDisplayTransp_DUM(false);
				setDrawnOnPovView(true, false);
				setDrawnOn3DView(true, false);
				setDrawnOnTopView(true, false);
				break;
			case behavior_default:
			default: {
				setMouseReact_DUM(true);
				setDisplayTransp_DUM(false);
			}
		}
	}

	/**
	 * Identity when the item has no unit-scaled inner cartesian system.
	 */
	public Matrices.Mat4f getCartesianForExportRVM() {
		RvCartesianSystem cartesian = getUnitScaledInnerCartesianSystem();
		return  (cartesian != null) ? cartesian.getTransformationMatrix() : RvMatrixTransformation.getIdentity4f();
	}

	public RvBoundingBox getInnerBoundingBoxForExportRVM() {
		return m_innerBB;
	}

	/** @param methodNameWithPossibleStringArgument example : "specificAttribute()" ou "specificAttribute('title')" */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	/**  To be displayed in shape */
	@Reflect
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		if (attrib == null) {
			return "";
		}
		return attrib.toString();
	}

	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent) {
		m_metadataSet.addMetadata(key, val);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
		}
	}

	public void addMetadata(@Nullable RvMetadataSet metadataSet, boolean bFireEvent) {
		if (metadataSet == null) {
			return;
		}
		String serialized = metadataSet.serialize();
		if (RvUtil.isNullOrEmpty(serialized)) {
			return;
		}
		m_metadataSet.addFromString(serialized);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
		}
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		m_metadataSet.removeMetadata(key);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
		}
	}

	public void setDisplayDistanceThreshold(float val, boolean bFireEvent) {
		m_displayDistanceThreshold =  val;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.DISPLAY_DISTANCE_THRESHOLD_MODIFIED, false);
		}
	}

    public RvOverlayCommentHandler overlayCommentHandler() {
		return m_commentHandler;
	}

	public void instantiateOverlayCommentHandlerWithThisDescription(String overlayCommentHandlerDescription) {
		// The current handler is discarded first, so an empty or null description leaves the item
		// without a handler. Otherwise a new handler reads the description.
		m_commentHandler = null;
		if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) {
			return;
		}
		if (m_commentHandler == null) {
			m_commentHandler = new RvOverlayCommentHandler(this);
		}
		m_commentHandler.instantiateSpecificFieldsWithThisDescription(overlayCommentHandlerDescription);
	}

	/**
	 * Same as the multi-line version, but the text goes to the handler's single-line reader.
	 */
	public void instantiateOverlayCommentHandlerWithThisDescription_singleLine(String overlayCommentHandlerDescription) {
		m_commentHandler = null;
		if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) {
			return;
		}
		if (m_commentHandler == null) {
			m_commentHandler = new RvOverlayCommentHandler(this);
		}
		m_commentHandler.instantiateSpecificFieldsWithThisDescription_singleLine(overlayCommentHandlerDescription);
	}

	/** Sets the site structure node path; the event is fired only if both flags are set */
	@Deprecated
	public void setSiteStructureNodePath(String path, boolean bFireEventSiteStructureModified, boolean bFireEventSiteNodePathModified) {
		m_siteStructureNodePath = path;
		if (bFireEventSiteStructureModified && bFireEventSiteNodePathModified) {
			fireEvent(RvDEItemEvent.Type.SITE_STRUCTURE_NODE_PATH_MODIFIED, false);
		}
	}

	/** @param bNameToo if false only return path without name */
	public String getPath(boolean bNameToo) {
		// Group path plus a slash and the name. When there is no group node, the path part is the
		// text NULL; for example, an ungrouped item named Pump gives NULL/Pump.
		RvDEItemGroup group = getGroup();
		RvGroupStructureNode node = (group == null) ? null : group.getGroupStructureNode();
		String sPath = (node == null) ? "NULL" : node.path();
		if (bNameToo) {
			sPath += "/" + name();
		}
		return sPath;
	}

	@Deprecated
	public String siteStructureNodePath() {
		return m_siteStructureNodePath;
	}

	/** Le nom par défaut est donné avec la valeur de l'id de l'item*/
	public String attachedFileName() {
		return m_attachedFileName;
	}

	/** Sets the file name from the id if not set and if the id is valid
	 * @return file name (likely id) */
	public String setAttachedFileNameWithCurrentIdIfNotSet() {
		// Only fills an empty name, and only when the id is nonzero; id 42 gives the name 42. The
		// result can still be null or empty.
		if (RvUtil.isNullOrEmpty(m_attachedFileName)) {
			if (isValidId()) {
				m_attachedFileName = String.valueOf(m_id);
			}
		}
		return m_attachedFileName;
	}

	/** @return the path in the project's DE directory, null if no file name is defined */
	public Path attachedFilePath() {
		if (RvUtil.isNullOrEmpty(m_attachedFileName)) {
			return null;
		}
		// Resolved in the project's DE directory; null when no name is stored.
		return Paths.get(getRelatedProject().getDEDirectory(), m_attachedFileName);
	}

	public void setAttachedFileName(String fileName, boolean bFireEvent) {
		m_attachedFileName = fileName;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.ATTACHED_FILE_MODIFIED, false);
		}
	}

	/** @return attached file path even if file name is not defined */
	public Path defaultAttachedFilePath() {
		// Uses the id as the file name whether or not a name is stored.
		return Paths.get(getRelatedProject().getDEDirectory(), String.valueOf(id()));
	}

	public void setIdForced_DUM(long val) {
		m_id = val;
	}

	@Override
	public long id() {
		return m_id;
	}

	/**
	 * Zero is the only invalid id; negative ids count as valid.
	 */
	public boolean isValidId() {
		if (m_id != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Without an override, builds fresh content on each call through addPopupContent.
	 */
	public RvPopupContent popupContent() {
		if (m_popupContentOverride != null) {
			return m_popupContentOverride;
		}
		RvPopupContent popupContent = new RvPopupContent();
		addPopupContent(popupContent);
		return popupContent;
	}

	public void setPopupContent(RvPopupContent content) {
		m_popupContentOverride = content;
	}

	public int creatorId() {
		return m_creatorId;
	}

	public void setCreatorId(int id, boolean bFireEvent) {
		m_creatorId = id;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.CREATOR_ID_MODIFIED, false);
		}
	}

	@Override
	public String getCreatorName() {
		return m_creatorName;
	}

	@Override
	public boolean setCreatorName(String name) {
		m_creatorName = name;
		return true;
	}

	public void setItemGroupId_DUM(long id) {
		m_itemGroupId = id;
		m_isDirty_itemGroup = true;
	}

	/**
	 * Resolves the id through the project's group structure when the cache is dirty or empty, and
	 * caches the result, even null, with the dirty flag cleared. Without a project or structure it
	 * returns null and leaves the flag as it was.
	 */
	public RvDEItemGroup getGroup() {
		if (!m_isDirty_itemGroup && m_itemGroup != null) {
			return m_itemGroup;
		}
		if (m_project == null
			|| m_project.getGroupStructure() == null) {
			return null;
		}
		m_itemGroup = m_project.getGroupStructure().getItemGroupById(m_itemGroupId);
		m_isDirty_itemGroup = false;
		return m_itemGroup;
	}

	/**
	 * Only item groups are accepted as parents; any other node returns false.
	 */
	@Override
	public boolean setParent(RvDENode node) {
		RvDEItemGroup group = null;
		if (node instanceof RvDEItemGroup) {
			group = (RvDEItemGroup)node;
			return setGroup_DUM(group);
		}
		return false;
	}

	/**
	 * Unlike setItemGroupId_insideCurrentProject, this does not update the groups' item lists. It
	 * only stores the link and refreshes the model octree membership.
	 */
	public boolean setGroup_DUM(RvDEItemGroup group) {
		m_itemGroup = group;
		m_itemGroupId = (m_itemGroup != null) ? m_itemGroup.id() : -1;
		m_isDirty_itemGroup = false;
		updateModelOctreeLink();
		return true;
	}

	public String getGroupName() {
		RvDEItemGroup group = getGroup();
		return (group != null) ? group.name() : "";
	}

	/** Conso the group id from the group object, if group defined */
	public long getItemGroupId() {
		RvDEItemGroup group = getGroup();
		return (group != null) ? group.id() : m_itemGroupId;
	}

	public long getItemGroupId_DUM() {
		return m_itemGroupId;
	}

	/** Sets the date and propagates it to the group
	 * @return result of the group update, false if no group */
	@Override
	public boolean setDateModified(Date aDate, boolean bFireEvent) {
		// The item's own date is set first. The return value is the group's update result, so an
		// item without a group returns false even though its date changed.
		if (!setDateLastModified_DUM(aDate)) {
			return false;
		}
		RvDEItemGroup group = getGroup();
		boolean bResult = false;
		if (group != null) {
			bResult = group.setDateModified(m_dateLastModified, bFireEvent);
		}
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.DATE_LAST_MODIFIED, false);
		}
		return bResult;
	}

	@Override
	public boolean insertVertexMode() {
		return m_bInsertVertexModeIsOn;
	}

	/**
	 * Returns an empty string for a missing name, unlike srcLocatorName, which returns null.
	 */
	public String sourceLocatorName() {
		return (m_srcLocatorName != null) ? m_srcLocatorName : "";
	}

	/** Getter for name, annotation {@link Reflect} enable usage in interpreter.
	 * @return full name */
	@Override
	@Reflect
	@NotNull
	public String name() {
		return m_name;
	}

	@Reflect
	public String userName() {
		return getName();
	}

	/**
	 * Fires both a name change and an overlay recalculation, because the name can be drawn as an
	 * overlay.
	 */
	public boolean name(String name, boolean bFireEvent) {
		m_name = name;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.NAME_MODIFIED, false);
			fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
		}
		return true;
	}

	@Override
	public boolean setName(String newValue, boolean bInformWorld) {
		return name(newValue, bInformWorld);
	}

	@Override
	public int selectedVertexIndex() {
		return selectedVertexIndex_default();
	}

	public int selectedVertexIndex_default() {
		return m_selectedVertexIndex;
	}

	public RvAppState.ItemShowMode showMode() {
		return m_showMode;
	}

	/** Getter useful when interpreter feature is used
	 * @see {@link #getComments()} */
	@Reflect
	public String comments() {
		return getComments();
	}

	@Override
	public String getComments() {
		return m_comments;
	}

	/** Getter useful when interpreter feature is used
	 * @see {@link #getHyperlink()} */
	@Reflect
	@Deprecated
	public String hyperlink() {
		return m_hyperPath.toString();
	}

	@Override
	public HyperPath getHyperlink() {
		return m_hyperPath;
	}

	@Override
	public boolean isFullyCreated() {
		return m_bIsFullyCreated;
	}

	@Override
	public void setFullyCreated(boolean val) {
		m_bIsFullyCreated = val;
	}

	/** OVERRIDE_TO_IMPLEMENT */
	public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure) {
	}

	/**
	 * Deletes the item through the app state and returns true even when no app state exists.
	 */
	public boolean abortFullCreation() {
		final RvAppState appState = appState();
		if (appState != null) {
			appState.deleteItemForced(this);
		}
		return true;
	}

	public void setSourceLocatorName(String srcLocatorName, boolean bFireEvent) {
		m_srcLocatorName = srcLocatorName;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.SRC_LOCATOR_NAME_MODIFIED, false);
		}
	}

	/** @return the name of the station the item was made from, or null */
	public String srcLocatorName() {
		return m_srcLocatorName;
	}

	public void setShowMode_DUM(RvAppState.ItemShowMode mode) {
		m_showMode = mode;
	}

	/**
	 * Returns the application-wide current state, not one stored per item.
	 */
	public RvAppState appState() {
		return RvAppState.getCurrent();
	}

	public void setTransparency(float val, boolean bFireEvent) {
		// Compares the float transparency exactly. A change makes the shape obsolete and rebuilds
		// the override color with the new alpha.
		if (overridenTransparency() == val) {
			return;
		}
		makeShapeObsolete();
		setOverriddenTransparency(val, bFireEvent);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.TRANSPARENCY_MODIFIED, false);
		}
	}

	/**
	 * Priority order: override color, then group color, then the default color.
	 */
	@Override
	public Color getBasisColor() {
		if (m_overrideColor != null) {
			return m_overrideColor;
		}
		RvDEItemGroup group = getGroup();
		if (group != null && group.color() != null) {
			return group.color();
		}
		return RvColorSettings.DEFAULTCOLOR;
	}

	/**
	 * Any status not listed maps to UNSELECTED; without an app state the result is null.
	 */
	public RvParamDraw2D paramDraw2D(RvAppState.ElementStatus status) {
		final RvAppState appState = appState();
		if (appState == null) {
			return null;
		}
		switch(status) {
		case SELECTED: return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED);
		case SELECTED_VERTEX: return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED_VERTEX);
		case HOVERED: return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.HOVERED);
		default:
		case UNSELECTED: return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.UNSELECTED);
		}
	}

	/** Alias setCommentsAndRecalculateShape
	 * @param comments
	 * @param bFireEvent also triggers shape recalculation
	 * @return ok (always true here) */
	@Override
	public boolean setComments(String comments, boolean bFireEvent) {
		return setComments(comments, bFireEvent, bFireEvent);
	}

	/** alias setCommentsAndRecalculateShape
	 * CALL THIS TO FORCE SHAPE RECALCULATION */
	public boolean setComments(String comments, boolean bRecalculateShape, boolean bFireEvent) {
		// Comments are stored as given; the overlay recalculation and the comment event are
		// requested independently.
		m_comments = comments;
		if (bRecalculateShape) {
			fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
		}
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.COMMENTS_MODIFIED, false);
		}
		return true;
	}

	/** CALL THIS TO FORCE SHAPE RECALCULATION */
	public void setComments(String comments) {
		setComments(comments, true, true);
	}

	/** CALL THIS TO FORCE SHAPE RECALCULATION */
	public void setCommentsAndRecalculateShapeAndFireEvent(String comments) {
		setComments(comments, true, true);
	}

	@Override
	public void setHyperlink(HyperPath hyperPath, boolean bInformWorld) {
		m_hyperPath = hyperPath;
		if (bInformWorld) {
			fireEvent(RvDEItemEvent.Type.HYPERLINK_MODIFIED, false);
		}
	}

	/** Convenience function
	 * @param bFireEvent fires an appearance modified event on the object itself */
	public void setSelectedElements(RvPickingItemElements pickElem, boolean bFireEvent) {
		setSelectedElements(pickElem);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
		}
	}

	@Override
	public boolean setSelectedVertexIndex(int index) {
		if (m_selectedVertexIndex == index) {
			return false;
		}
		m_selectedVertexIndex = index;
		return true;
	}

	/** Returns a cartesian according to the vertex the manip axis creator wants to manipulate */
	public RvCartesianSystem createCSFromVertex() {
		// With a selected vertex, the new system's origin moves to that vertex's inner
		// coordinates; with none selected (-1) it matches the item's inner system.
		RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());
		int vertexIndex = selectedVertexIndex();
		return createCSFromVertex((vertexIndex == -1) ? null : (getCopyVertex(vertexIndex, true)));
	}

	/** @see {@link #getGroup()} */
	@Override
	public RvDENode getParent() {
		return getGroup();
	}

	/**
	 * Combines the item's inner-to-parent matrix with a translation to the given inner point, so
	 * the new system keeps the item's axes and moves only its origin.
	 */
	public RvCartesianSystem createCSFromVertex(Points.Point3f originInInnerSyst) {
		RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());
		Matrices.Mat4d mtxCart = cartSys.getTransformInnerToParent();
		Matrices.Mat4d mtx = RvMatrixTransformation.getIdentity4d();
		if (originInInnerSyst != null) {
			mtx.setTranslation(new Vectors.Vector3d(originInInnerSyst));
		}
		mtx = RvMatrixTransformation.prod(new Matrices.Mat4d[] {mtxCart, mtx});
		cartSys.setMatInnerToParentCS(mtx);
		return cartSys;
	}

	public RvCartesianSystem createInnerCS() {
		return createCSFromVertex(null);
	}

    /**
     * Removes the vertex or edge designated by the best selected picking element, then fires
     * the shape recalculation (if requested) and vertex removal events.
     */
    public void removeSelectedBestElement(RvEditContextManager editContextManager, boolean bRecalculateShape) {
        // Acts only on scene elements with a valid index; for a vertex it also clears the selected
        // vertex index. The date is stamped before the removal, without an event. Faces are only
        // logged, and events fire only after a vertex or edge was handled.
        boolean bSomethingWasDone = false;
        RvPickElem pickElem = getSelectedBestElement();
        if (pickElem != null && pickElem.containerType== RvPickElem.ContainerType.SCENE) {

            if (pickElem.index == -1) {
                return;
            }
            switch (pickElem.type) {
                case VERTEX:
                    m_selectedVertexIndex = -1;
                    getSelectedElements().reset();
                    this.setDateModified(new Date(), false);
                    removeVertex(editContextManager, pickElem.index, bRecalculateShape);
                    bSomethingWasDone = true;
                    break;
                case EDGE:
                    getSelectedElements().reset();
                    this.setDateModified(new Date(), false);
                    removeEdge(editContextManager, pickElem.index, bRecalculateShape);
                    bSomethingWasDone = true;
                    break;
                case FACE:
                    Rvlog.logger.debug("removeSelectedBestElement not implemented yet for faces");
                    break;
            }
        }


        if (bSomethingWasDone) {
            if (bRecalculateShape)  fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE,  false);
            fireEvent(RvDEItemEvent.Type.VERTEX_REMOVED,  false);
        }
    }

    /** returns true if the item is valid, not moving live, and should be displayed in the given panel */
    @Override
    public boolean checkIfShouldBeDisplayed(RvPanel panel) {
        if (this.getGroup()!=null && "TEST CLASH".equals(this.getGroup().name())) {
            RvDebug.doNothing();
        }
        if (panel == null)              return false;

        // an item in the recycle bin is not drawn
        if (!isValid() || this.isMovingLive() || isInRecycleBin())
            return false;

        return checkIfShouldBeDisplayedPrivate(panel);
    }

    /** override to add your own check if item should be displayed */
    protected boolean checkIfShouldBeDisplayedPrivate(@NotNull RvPanel panel) {
        // Order of the checks: manual panels ask only their canvas. Then come the frame type, the
        // distance check for point-like items and the show mode. After that, a POV without a
        // locator shows the item, a selected item is shown, a non-POV frame with a locator hides
        // it, and the rest goes to the detailed criteria.
        if (panel.contentMode() == RvAppState.PanelContentMode.MANUAL) {
            return panel.canvas().isCurrentlyDisplayed(this);
        }

        // FRAME TYPE CHECK
        if (!checkPanelFrameType(panel))
            return false;

        // POINT-LIKE ITEM DISTANCE CHECK
        if (isPointLike()) {
            // Distance from the item's center to the camera, both in the item's project.
            Points.Point3f center = this.getCenter();
            Points.Point3d eye = panel.canvas().getCameraCoordinates(this.getRelatedProject());
            double d = RvUtilGeom.distance(center, eye);
            if (d < RvDEItem.POINT_LIKE_DISTANCE_THRESHOLD) {
                return false;
            }
        }

        // ITEM VISIBILITY CHECK
        if (!RvAppState.ItemShowMode.checkItemCanBeDisplayedIntoPanel(this, panel))
            return false;

        RvPov pov = panel.canvas().getPointOfView();
        RvLocator locator = pov != null ? pov.usedLocator() : null;

        // returns true if pov is not attached to a locator
        if (locator == null)
            return true;

        // selected items are always displayed
        if (this.isSelected())
            return true;

        if (panel.frameType() != RvAppState.FrameType.POV) {
            return false;
        }

        return fulfilsDisplayDetailedCriteria(panel);
    }


    ////////////////////////////////////////////////////////////////////////
    // *********************** FRAME TYPE CHECK *******************************
    ////////////////////////////////////////////////////////////////////////

    private boolean checkPanelFrameType(@NotNull RvPanel panel) {
        // Assumes POV panels are RvPanelPointOfView and top views are RvPanelOrtho. Top views also
        // need the item's box to meet the hooked site node's box.
        switch (panel.frameType()) {
            case POV:
                RvPanelPointOfView povPanel = (RvPanelPointOfView) panel;
                return canBeDrawnOnThisPovView(povPanel);

            case TOP_VIEW:
                if (!this.isDrawnOnTopView()) {
                    return false;
                }
                RvPanelOrtho orthoPanel = (RvPanelOrtho) panel;
                return computeIsDrawableOnTopView(orthoPanel);
            case VIEW3D:
                return this.isDrawnOn3DView();

            default:
                return false;
        }
    }

    /**
     * Boxes from two projects are compared through the transition matrix between them. A missing
     * node or an invalid box hides the item.
     */
    protected boolean computeIsDrawableOnTopView(@NotNull RvPanelOrtho panel) {
        RvSiteStructureNode hookedNode = panel.getHookedNode();
        if (hookedNode == null)
            return false;

        RvBoundingBox hookedNodeBB = hookedNode.getBoundingBox();
        if (!RvBoundingBox.isValid(hookedNodeBB))
            return false;

        RvBoundingBox myBB = this.getBoundingBox();
        if (!RvBoundingBox.isValid(myBB))
            return false;

        return myBB.intersects(hookedNodeBB, RvProjectManager.getTransitionMatrix(hookedNode.getRelatedProject(), this.getRelatedProject()));
    }


    /**
     * High-resolution POV panels need the item to be displayable in UHD; after that the POV
     * display flag decides.
     */
    protected boolean canBeDrawnOnThisPovView(RvPanelPointOfView povPanel) {
        boolean w = povPanel != null
                && (
                !povPanel.isHighReso()
                        ||
                        this.isDisplayableInUHD()
        );

        if (!w)
            return false;
        else {
            return isDrawnOnPovView();
        }
    }




    /** returns true if the locator passed in parameter has the same name as the source locator of this element;
     * returns false if the locator is null */
    public boolean sourceLocatorIsCostationedWithLocator(RvLocator locator) {
        if (locator == null)
            return false;

        return locator.hasSameName(this.sourceLocatorName());
    }

    ////////////////////////////////////////////////////////////////////////
    // ******************** END FRAME TYPE CHECK ******************************
    ////////////////////////////////////////////////////////////////////////

    public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) {
        // Nearest-levels mode uses its own test. Otherwise, without site local areas the plain
        // distance test decides. With local areas the planar distance test must pass, then the
        // attached or nearest local area mode applies, and any other mode passes.
        RvPov pov = panel.canvas().getPointOfView();
        if (pov == null)
            return false;

        RvLocator locatorAttachedToPov = pov.usedLocator();
        if (locatorAttachedToPov == null)
            return false;

        RvSiteStructure siteStructure = this.getRelatedSiteStructure();
        RvSiteLocalAreaStructure siteLocalAreaStructure = siteStructure != null ? siteStructure.getSiteLocalAreaStructure() : null;

        if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD) {
            return RvDEItemHelper.fulfilsDisplayDetailedCriteria_nearestLevelsWithPlanarDistanceThreshold(this, panel);
        } else {
            if (siteLocalAreaStructure == null || siteLocalAreaStructure.isEmpty()) {
                return RvDEItemHelper.fulfilsDisplayDetailedCriteria_distanceThreshold(this, panel);
            }
            else {
                if (!RvDEItemHelper.fulfilsDisplayDetailedCriteria_planarDistanceThreshold(this, panel)) {
                    return false;
                }

                if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_ATTACHED_SITE_LOCAL_AREAS) {
                    return RvDEItemHelper.fulfilsDisplayDetailedCriteria_attachedSiteLocalAreas(this, panel);
                }
                else if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS) {
                    return RvDEItemHelper.fulfilsDisplayDetailedCriteria_nearestSiteLocalAreas(this, panel);
                }
                return true;
            }
        }
    }

    /**
     * Reads the generic item information from the given lines.
     * @param lines the lines describing the item properties
     * @return the String representing the "SPECIFIC DATA" part of the read item
     */
    public String readFromStringDum(String[] lines) {
        // Each line is split on the double colon. The tag is the part before it, and the trimmed
        // value is empty unless the split gives exactly two parts. Example: NAME:: Pump sets the
        // name to Pump. Blocks such as COMMENTS read lines up to their END marker and join them
        // with newlines; reaching the end of the input inside a block ends the whole read. ITEM
        // END stops reading, and numeric parse errors propagate out of the method.
        String tmpSplit[]               = null, line = null, dataStr = null, comments = "", specificData = "";
        boolean                         bDone = false, bDone2 = false;
        int                             ctrLine = 0;

        if (lines == null)              return null;

        while (!bDone) {
            if (ctrLine >= lines.length) {
                bDone = true;
                break;
            }

            line = lines[ctrLine];
            tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            if (tmpSplit.length==2)
                dataStr = tmpSplit[1];
            else
                dataStr = "";
            dataStr = dataStr.trim();

            switch (tag) {

                case "ID":
                    setIdForced_DUM(Integer.parseInt(dataStr));
                    break;


                case "GROUP ID":
                    m_itemGroupId = Integer.parseInt(dataStr);
                    break;

                case "CREATOR ID":
                    m_creatorId = Integer.parseInt(dataStr);
                    break;

                case "CREATOR NAME":
                    m_creatorName = dataStr;
                    break;

                case "NAME":
                    m_name = dataStr;
                    break;

                case "ATTACHED FILE":
                    m_attachedFileName = dataStr;
                    break;

                // Both locator tags set the source locator name; the text null, in any case, is
                // read as empty.
                case "ATTACHED LOCATOR NAME": {
                    /* fall through */
                }
                case "SOURCE LOCATOR NAME": {
                    m_srcLocatorName = dataStr;
                    if (m_srcLocatorName.toLowerCase().equals("null"))
                        m_srcLocatorName = "";
                    break;
                }

                case "ALLOW COMMENT EDITING":
                    this.setAllowsCommentsEditing(dataStr.equals("1"));
                    break;

                case "COMMENTS":

                    comments = "";
                    bDone2 = false;
                    while (!bDone2) {
                        if (ctrLine + 1 >= lines.length) {
                            bDone2 = true;
                            bDone = true;
                            break;
                        }

                        ctrLine++;
                        line = lines[ctrLine];

                        if (line.equals("END COMMENTS")) {
                            bDone2 = true;
                            break;
                        }
                        if (comments.equals(""))        comments = line;
                        else                            comments += ("\n" + line);
                    }
                    break;

                case "HYPERLINK":
                    m_hyperPath = new HyperPath(dataStr, URI.class);
                    break;

                case "DATE CREATION":
                    this.m_dateCreation = new Date(Long.parseLong(dataStr));
                    break;

                case "DATE LAST MODIFIED":
                    this.m_dateLastModified = new Date(Long.parseLong(dataStr));
                    break;


                case "SPECIFIC DATA":
                    specificData = "";
                    bDone2 = false;
                    while (!bDone2) {
                        if (ctrLine + 1 >= lines.length) {
                            bDone2 = true;
                            bDone = true;
                            break;
                        }

                        ctrLine++;
                        line = lines[ctrLine];
                        if (line.equals("END SPECIFIC DATA")) {
                            bDone2 = true;
                            break;
                        }
                        if (specificData.equals(""))        specificData = line;
                        else                                specificData += ("\n" + line);
                    }
                    break;

                case "SITE STRUCTURE NODE PATH":
                    m_siteStructureNodePath = dataStr;
                    break;


                // The metadata set is replaced only when END METADATA is reached, so a block cut
                // off by the end of the input leaves the previous set in place.
                case "METADATA":
                    String metadataStr = "";
                    boolean bDoneMeta = false;
                    while (!bDoneMeta) {
                        if (ctrLine + 1 >= lines.length) {
                            bDone2 = true;
                            bDone = true;
                            break;
                        }

                        ctrLine++;
                        line = lines[ctrLine];
                        if (line.equals("END METADATA")) {
                            bDoneMeta = true;
                            // create the meta data set from the meta-data string
                            this.m_metadataSet = new RvMetadataSet();
                            this.m_metadataSet.fromString(metadataStr);
                            break;
                        }
                        if (metadataStr.equals(""))        metadataStr = line;
                        else                                metadataStr += ("\n" + line);
                    }
                    break;

                case "DISPLAYED BY DEFAULT":
                    this.setDrawnByDefault_DUM(dataStr.equals("1"));
                    break;

                case "DISPLAYED IN 3D":
                    this.setDrawnOn3DView(dataStr.equals("1"), false);
                    break;

                case "DISPLAYED IN TOP VIEW":
                    this.setDrawnOnTopView(dataStr.equals("1"), false);
                    break;

                case "DISPLAYED IN POV VIEW":
                    this.setDrawnOnPovView(dataStr.equals("1"), false);
                    break;

                case "PICKING CONTRIBUTOR":
                    this.setPickingContributor(dataStr.equals("1"), false);
                    break;

                case "ITEM END":
                    // end of the item description: stop reading
                    bDone = true;
                    break;
            }
            ctrLine++;
        }

        // Comments are set without recalculating the shape or firing events; the specific data
        // text is returned for the caller to interpret.
        this.setComments(comments, false, false);
        return specificData;
    }

    /**
     * Writes this item in ASCII form to the given writer.
     */
    public void writeASCII(PrintWriter out) {
        // Writes tag and value lines in a fixed order, then the comments block, the specific data
        // from getMyDescription and, when not empty, the metadata block. Flags are written as 1 or
        // 0, matching the equals-1 tests in readFromStringDum.
        String desc;
        out.println("ITEM");
        out.println("CLASSNAME:: " + this.getClass().getName());
        out.println("CLASSID:: " + String.valueOf(this.classId()));
        out.println("ID:: " + String.valueOf(this.m_id));
        out.println("GROUP ID:: " + String.valueOf(this.m_itemGroupId));
        out.println("ATTACHED LOCATOR NAME:: " + (this.m_srcLocatorName != null ? this.m_srcLocatorName : ""));
        out.println("CREATOR ID:: " + this.m_creatorId);
        out.println("CREATOR NAME:: " + this.m_creatorName);
        out.println("NAME:: " + this.m_name);
        int val = isDrawnOn3DView() ? 1 : 0;
        out.println("DISPLAYED IN 3D:: " + val);
        val = isDrawnOnTopView() ? 1 : 0;
        out.println("DISPLAYED IN TOP VIEW:: " + val);
        val = isDrawnOnPovView() ? 1 : 0;
        out.println("DISPLAYED IN POV VIEW:: " + val);
        val = isDrawnByDefault() ? 1 : 0;
        out.println("DISPLAYED BY DEFAULT:: " + val);
        val = isPickingContributor() ? 1 : 0;
        out.println("PICKING CONTRIBUTOR:: " + val);

        out.println("COMMENTS");
        out.println(this.m_comments);
        out.println("END COMMENTS");

        out.println("HYPERLINK:: " + this.m_hyperPath);
        val = allowsCommentsEditing() ? 1 : 0;
        out.println("ALLOW COMMENT EDITING:: " + val);
        desc = this.m_attachedFileName != null ? this.m_attachedFileName : "";
        out.println("ATTACHED FILE:: " + desc);

        // The site structure path text is also written as the value of the source locator
        // acquisition key line.
        desc = m_siteStructureNodePath != null ? m_siteStructureNodePath : "";
        out.println("SITE STRUCTURE NODE PATH:: " + desc);
        out.println("SOURCE LOCATOR ACQUISITION KEY:: " + desc);

        out.println("SPECIFIC DATA");
        desc = this.getMyDescription();
        out.println(desc);
        out.println("END SPECIFIC DATA");

        if (!this.m_metadataSet.isEmpty()) {
            out.println("METADATA");
            desc = this.m_metadataSet.serialize();
            out.println(desc);
            out.println("END METADATA");
        }

        out.println("ITEM END");
    }

    /**
     * Collects tag and value pairs into a configuration manager until ITEM END and advances the
     * shared line index past each consumed line. Block tags read their text up to the matching END
     * line through readStringFieldASCII.
     */
    public static RvConfigurationManager readASCII(List<String> lines, RvMutable.Int iLine) {
        RvConfigurationManager mgr = new RvConfigurationManager();
        boolean bDoneItemDesc = false;
        while (!bDoneItemDesc) {
            if (iLine.get() >= lines.size()) {
                bDoneItemDesc = true;
                break;
            }
            String line = lines.get(iLine.get());
            iLine.increment();

            if (line == null)
                continue;

            // The separator passed is the double colon without the trailing space.
            String[] keyVal = RvDEItemGroup.getKeyVal(line, ":: ".trim());
            String tag = keyVal[0];
            String dataStr = keyVal[1];

            switch (tag) {
                case "ITEM END":
                    bDoneItemDesc = true;
                    break;


                case "SPECIFIC DATA":
                case "COMMENTS": {
                    /* fall through */
                }
                case "METADATA": {
                    String keyEnd = "";
                    if ("COMMENTS".equals(tag)) {
                        keyEnd = "END COMMENTS";
                    } else if ("METADATA".equals(tag)) {
                        keyEnd = "END METADATA";
                    } else if ("SPECIFIC DATA".equals(tag)) {
                        keyEnd = "END SPECIFIC DATA";
                    }
                    String str = RvDEItemGroup.readStringFieldASCII(lines, iLine, keyEnd);
                    mgr.setConfigurationItem(tag, str);
                    break;
                }

                default:
                    mgr.setConfigurationItem(tag, dataStr);
                    break;

            }
        }
        return mgr;
    }


    /**
     * Hook to copy any file attached to this item into the output directory; does nothing here.
     */
    public void copyAttachedData(String outputDirectory) {

    }

    //-----------------------------------------------------------
    // Members
    //-----------------------------------------------------------


    /**
     * Write information in binary flux.
     * 
     * @param params Parameters.
     * 
     * @return success or not.
     */
    public final boolean writeBinary(@NotNull WriteBinaryParameters params) {

        // parameter extraction and prep
        final String formatVersion = params.getVersionIdSanitized();
        // The parameters may map the group to another id; otherwise m_itemGroupId is written as an
        // int.
        Long groupIdInMap = params.getGroupIdInMap(m_itemGroup);
        final int groupId = (groupIdInMap != null ? groupIdInMap.intValue() : (int)m_itemGroupId) ;
        DataOutputStream dataOut = params.getDataOut();

        // writing data
        try {
            // generic properties
            switch (formatVersion) {
            // Legacy layout: class id, ids, creator, dates, name, picking flag, comments,
            // hyperlink, attached file name and metadata. readBinaryGeneric's v1.0 branch reads
            // the same sequence after the class id.
            case "v1.0": {
                dataOut.writeInt(classId());
                dataOut.writeInt((int) m_id);
                dataOut.writeInt(groupId);
                dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");
                dataOut.writeInt(m_creatorId);
                dataOut.writeUTF(m_creatorName != null ? m_creatorName : "");
                dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);
                Date dateModified = dateLastModified();
                dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0);
                dataOut.writeUTF(m_name != null ? m_name : "");
                dataOut.writeBoolean(isPickingContributor());
                dataOut.writeUTF(m_comments != null ? m_comments : "");
                dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");
                // May copy the hyperlinked file into the output directory before the attached name
                // is written; its result is not used here.
                saveAttachedFile(params.isCopyAttachedData(), params.getOutputDirectory());
                dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
                params.setProvider(this);
                dataOut.writeUTF(m_metadataSet.serialize(params));
                break;
            }
                
            default:
                VersionNumber versionNumber = params.getVersionNumber();
                // Newer versions write the class id through the legacy manager, which can refuse
                // the class for that version and stop the write with false.
                if (!RvDEItemLegacyManager.writeBinaryClassId(dataOut, classId(), versionNumber)) {
                    Rvlog.logger.error("Unable to write : " + getName() + " of class " + this.getClass().getName() + " (classId=" + classId() + ")");
                    return false;
                }

                // Light format: id, group, creation date, then the name with the marker and the
                // additional info appended; the override color flag and its RGB follow except in
                // v1.1.
                if (params.getFormat().equals("light")) {
                    dataOut.writeInt((int) m_id);
                    dataOut.writeInt(groupId);
                    dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);
                    String nameAndAdditionalInfo = m_name != null ? m_name : "" ;
                    
                    // adding additional info if generated 
                    String additionalInfoStr = getAdditionalInfo();
                    if (!RvUtil.isNullOrEmpty(additionalInfoStr)) {
                        nameAndAdditionalInfo += additionalInfoSeparator+additionalInfoStr; 
                    }
                    
                    dataOut.writeUTF(nameAndAdditionalInfo);
                    if (!formatVersion.equals("v1.1")) {
                        dataOut.writeBoolean(m_overrideColor != null);
                        if (m_overrideColor != null)
                            dataOut.writeInt(m_overrideColor.getRGB());
                    }
                }
                else {
                    // Full format. The order must match readBinaryGeneric's full branch field by
                    // field: a zero order count, view flags, texts, overlay flags, a false
                    // transparency flag, the comment handler record (an empty record when there is
                    // no handler) and the additional info string.
                    dataOut.writeInt((int) m_id);
                    dataOut.writeInt(groupId);
                    dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");
                    dataOut.writeInt(m_creatorId);
                    dataOut.writeUTF(m_creatorName != null ? m_creatorName : "");
                    dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);
                    Date dateModified = dateLastModified();
                    dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0);
                    dataOut.writeUTF(m_name != null ? m_name : "");
                    if (!formatVersion.equals("v1.1")) {
                        dataOut.writeBoolean(m_overrideColor != null);
                        if (m_overrideColor != null)
                            dataOut.writeInt(m_overrideColor.getRGB());
                    }
                    dataOut.writeInt(0); // nb orders
                    dataOut.writeBoolean(isDrawnOn3DView());
                    dataOut.writeBoolean(isDrawnOnTopView());
                    dataOut.writeBoolean(isDrawnOnPovView());
                    dataOut.writeBoolean(isDrawnByDefault());
                    dataOut.writeBoolean(isPickingContributor());
                    dataOut.writeUTF(m_comments != null ? m_comments : "");
                    dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");
                    
                    saveAttachedFile(params.isCopyAttachedData(), params.getOutputDirectory());
                    
                    dataOut.writeBoolean(allowsCommentsEditing());
                    dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
                    dataOut.writeUTF(m_siteStructureNodePath != null ? m_siteStructureNodePath : "");
                    dataOut.writeUTF(""); // unused, written empty
                    params.setProvider(this);
                    dataOut.writeUTF(m_metadataSet.serialize(params));
                    
                    // display overlay name & comments values
                    dataOut.writeBoolean(isNameOverlayShown());
                    dataOut.writeBoolean(isCommentOverlayShown());
                    dataOut.writeBoolean(false); //hasOverriddenTransparency
                    
                    // writing overlay comment handler
                    if (overlayCommentHandler() != null) {
                        overlayCommentHandler().writeBinary(dataOut);
                    } else {
                        RvOverlayCommentHandler.writeBinaryEmptyRecord(dataOut);
                    }
                    
                    // gathering anything that is not written elsewhere as a string
                    String additionalInfoStr = getAdditionalInfo();
                    if (!RvUtil.isNullOrEmpty(additionalInfoStr)) {
                        dataOut.writeUTF(additionalInfoStr);
                    }
                    else {
                        dataOut.writeUTF("");
                    }
                }
                break;
            }
        } catch(Exception e) {
            Rvlog.logger.error("writeBinary failed for item {} of type {} \n {}", getName(), type(), Rvlog.toString(e));
            return false;
        }

        // element-specific part 
        boolean bCouldWriteFast = false;
        
        //--------------------------------------------------------------------------
        // Giving a try to the fast way: copying the transient buffer bytes
        // when version and format are unchanged
        //--------------------------------------------------------------------------
        boolean bCanPossiblyUseByteArray = false;
        // The specific bytes are copied from the transient buffer only when the item is transient,
        // both offsets are known and in order, the end fits in an int, and the buffer was read
        // with the same version and format. Otherwise writeBinarySpecificData writes them anew.
        // Example: offsets 1200 and 1850 copy 650 bytes.
        bCanPossiblyUseByteArray = RvDE.isTransient(this) && (getTransientBufferSpecificStartIndex() != -1) &&
                (getTransientBufferEndIndex() != -1) && (getTransientBufferEndIndex() < Integer.MAX_VALUE) && (getTransientBufferEndIndex() > getTransientBufferSpecificStartIndex());
        if (bCanPossiblyUseByteArray) {
            RvTransientData transientData = getRelatedTransientData();
            
            if (transientData != null && transientData.buffer != null 
                    && RvUtil.stringEqual(transientData.versionId, params.getVersionId(), false)
                    && RvUtil.stringEqual(transientData.internalFormat, params.getFormat(), false)) {
                int len = (int)(getTransientBufferEndIndex()-getTransientBufferSpecificStartIndex());    
                try {
                    dataOut.write(transientData.buffer, (int)getTransientBufferSpecificStartIndex(), len);
                    bCouldWriteFast = true;
                } catch (IOException e) {
                    Rvlog.logger.error("error in writeBinary");
                    Rvlog.logger.error(Rvlog.toString(e));
                    return false;
                }
            }
        }
        
        if (!bCouldWriteFast) {
            writeBinarySpecificData(params);
        }
        
        return true;
    }

    /**
     * Copies only when asked and when the hyperlink resolves to a file. The target name is built
     * from the file name and the item id through RvUtilFile.getRenamed.
     */
    private RvUtil.Result saveAttachedFile(boolean bCopyAttachedData, Path outputDirectory) throws IOException {
        if (RvUtil.isNullOrEmpty(m_hyperPath)) {
            return RvUtil.Result.SKIP;
        }

        if (bCopyAttachedData && m_hyperPath.toFile() != null) {
            Path dirOutput = outputDirectory.resolve(m_hyperPath.getPath().getFileName());
            
            dirOutput = RvUtilFile.getRenamed(dirOutput, String.valueOf(id()));
            
            if (RvUtilFile.copyFile(dirOutput, m_hyperPath.getPath()))
                return RvUtil.Result.SUCCESS;
            else
                return RvUtil.Result.FAIL;
        }
        
        return RvUtil.Result.SKIP;
    }

    /**
     * Gets the additional info of the element.<br>
     * Additional info are anything that is not written elsewhere in the generation of the element.
     * 
     * @return the additional info string.
     */
    private String getAdditionalInfo() {
        // One PIVOT line with the serialized pivot per user pivot, then the subclass's specific
        // info on its own line; empty when there is neither.
        String additionalInfoStr = "";
        
        // adding RvPivots infos (instances)
        if (!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
            for (RvPivot pivot : m_localUserDefinedPivots) {
                additionalInfoStr+="PIVOT"+"::"+
                        pivot.toStringSerialize()+"\n";
            }
        }
        
        // adding element-specific infos if any
        String specificInfo = getSpecificAdditionalInfo();
        if (!RvUtil.isNullOrEmpty(specificInfo)) {
            additionalInfoStr+=specificInfo+"\n";
        }
        return additionalInfoStr;
    }
    
    /**
     * Gets the specific part of the additional info to save in module files. <br>
     * To be overriden.
     * @return the specific additional info.
     */
    public String getSpecificAdditionalInfo() {
        return null;
    }
    
    /**
     * Writes the specific infos of the element in binary format. <br>
     * To be added to the format of the module files.
     * @param params parameters.
     */
    public abstract void writeBinarySpecificData(@NotNull WriteBinaryParameters params);

    /**
     * Reads information in binary flux.
     * 
     * @param dis               Data stream.
     * @param versionId         Version Id.
     * @param format            Format.
     * @param bSkipGeneric      flag to skip generic data
     * @param textureRootPath   Path for node textures.
     */
    public void readBinary(DataInputStream dis, String versionId, String format, boolean bSkipGeneric, @Nullable Path textureRootPath) {
        // transient data
        long startIndexGeneric = -1;
        // Offsets are recorded only for a CountingDataInputStream; with other streams the stored
        // offsets are left unchanged.
        if (dis instanceof CountingDataInputStream) {
            CountingDataInputStream cdis = (CountingDataInputStream) dis;
            startIndexGeneric = cdis.getByteCount();
            setTransientBufferStartIndex(startIndexGeneric);
        }

        // reading generic (doing nothing in skip mode, but that does not impact)
        readBinaryGeneric(dis, versionId, format, bSkipGeneric);

        // reading specific data
        long startIndexSpecific = -1;
        if (dis instanceof CountingDataInputStream) {
            CountingDataInputStream cdis = (CountingDataInputStream) dis;
            startIndexSpecific = cdis.getByteCount();
            setTransientBufferSpecificStartIndex(startIndexSpecific);
        }
        
        readBinarySpecificData(dis, versionId, format, textureRootPath);
        
        // transient data
        long endIndex = -1;
        if (dis instanceof CountingDataInputStream) {
            CountingDataInputStream cdis = (CountingDataInputStream) dis;
            endIndex = cdis.getByteCount();
            setTransientBufferEndIndex(endIndex);
        }
    }

    /**
     * Reads generic information from binary flux.
     * 
     * @param dis           Data stream.
     * @param versionId     Format version Id.
     * @param format        Format.
     * @param bSkipGeneric  flag to skip generic data
     */
    protected void readBinaryGeneric(DataInputStream dis, String versionId, String format, boolean bSkipGeneric) {
        if (dis == null) return;
        // A null version defaults to v1.0, and the version is trimmed and lowercased, so V1.1 with
        // a trailing space matches v1.1. Unknown versions use the v1.1 layout plus the override
        // color. Skip mode reads the same fields and discards them, keeping the stream aligned for
        // the specific data.
        String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

        try {
            switch (formatVersion) {
            case "v1.0":
                if (!bSkipGeneric) {
                    setIdForced_DUM(
                            RvIoBinaryRV3D.readInt(dis, "m_id"));
                    m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
                    m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
                    m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
                    m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
                    m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
                    m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
                    m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
                    setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
                    m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
                    m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
                    m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
                    String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
                    if (metadataStr != null && !metadataStr.equals("")) {
                        m_metadataSet = new RvMetadataSet();
                        m_metadataSet.fromString(metadataStr);
                    }
                    break;
                }
                else {
                    dis.readInt(); // m_id
                    dis.readInt(); // m_itemGroupId
                    dis.readUTF(); // m_srcLocatorName
                    dis.readInt(); // m_creatorId
                    dis.readUTF(); // m_creatorName
                    dis.readLong(); // m_dateCreation
                    dis.readLong(); // m_dateLastModified
                    dis.readUTF(); // m_name
                    dis.readBoolean(); // m_pickingContributor
                    dis.readUTF(); // m_comments
                    dis.readUTF(); // m_hyperPath
                    dis.readUTF(); // m_attachedFileName
                    dis.readUTF(); // metadataStr
                    break;
                }
            case "v1.1":
            default:
                if (format != null && format.equals("light")) {
                    if (!bSkipGeneric) {
                        setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
                        m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
                        m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
                        // The light format stores no modification date, so the creation date is
                        // used for it.
                        m_dateLastModified = m_dateCreation;
                        String nameAndAdditionalInfo = RvIoBinaryRV3D.readUTF(dis, "nameAndAdditionalInfo");
                        m_name = nameAndAdditionalInfo;
                        
                        // recuperating additional info if necessary 
                        if (nameAndAdditionalInfo.contains(additionalInfoSeparator)) {
                            // The stored text is split once at the marker; the first part is the
                            // name and the rest is read as pivots and subclass info.
                            String[] tmpSplit = RvUtilText.splitOne(nameAndAdditionalInfo ,additionalInfoSeparator,true);
                            m_name = tmpSplit[0];
                            String additionalInfoStr = tmpSplit[1];
                            
                            // reading additional information
                            readAdditionalInfo(additionalInfoStr);
                        }
                        
                        // Colors that RvColorSettings treats as default are not stored as
                        // overrides.
                        if (!formatVersion.equals("v1.1") && RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor")) {
                            int rgba[] = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));
                            if (!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3])) {
                                m_overrideColor = new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
                            }
                        }
                        break;
                    }
                    else {
                        dis.readInt(); // m_id
                        dis.readInt(); // m_itemGroupId
                        dis.readLong(); // m_dateCreation
                        dis.readUTF(); // m_name
                        if (!formatVersion.equals("v1.1") && dis.readBoolean()) {
                            dis.readInt(); // m_overrideColor
                        }
                        break;
                    }
                }
                // classical full format mode
                if (!bSkipGeneric) {
                    setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
                    m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
                    m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
                    m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
                    m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
                    m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
                    m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
                    m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
                    if (!formatVersion.equals("v1.1") && RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor")) {
                        int rgba[] = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));
                        if (!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3])) {
                            m_overrideColor = new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
                        }
                    }
                    // Orders are a legacy list that is read and ignored; each entry is a text and
                    // a boolean.
                    int nbOrders = RvIoBinaryRV3D.readInt(dis, "nbOrders"); // just reading old parameters, they will be ignored
                    for (int i=0; i<nbOrders; i++) {
                        RvIoBinaryRV3D.readUTF(dis, null); // just reading old parameters, they will be ignored
                        RvIoBinaryRV3D.readBoolean(dis, null); // just reading old parameters, they will be ignored
                    }
                    setDrawnOn3DView_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnOn3DView"));
                    setDrawnOnTopView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnTopView"), false);
                    setDrawnOnPovView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnPovView"), false);
                    setDrawnByDefault_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnByDefault"));
                    setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
                    m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
                    m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
                    setAllowsCommentsEditing(RvIoBinaryRV3D.readBoolean(dis, "allowsCommentsEditing"));
                    m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
                    m_siteStructureNodePath = RvIoBinaryRV3D.readUTF(dis, "m_siteStructureNodePath"); //m_siteStructurePath
                    RvIoBinaryRV3D.readUTF(dis, null); // unused, written empty
                    String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
                    if (metadataStr != null && !metadataStr.equals("")) {
                        m_metadataSet = new RvMetadataSet();
                        m_metadataSet.fromString(metadataStr);
                    }
                    // overlay and transparency attributes
                    setDisplayOverlayName(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayName"), false, false);
                    setDisplayOverlayComments(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayComments"), false, false);
                    if (RvIoBinaryRV3D.readBoolean(dis, "hasOverriddenTransparency")) {
                        setOverriddenTransparency(RvIoBinaryRV3D.readFloat(dis, "overriddenTransparency"), false);
                    }
                    // The comment handler record is read in full and kept only when it is not
                    // empty.
                    RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
                    handler.readBinary(dis, versionId, bSkipGeneric);
                    m_commentHandler = !handler.isEmpty() ? handler : null;
                    
                    // reading additional string attributes if there are any
                    String additionalInfoStr = RvIoBinaryRV3D.readUTF(dis, "additionalInfoStr");
                    readAdditionalInfo(additionalInfoStr);
                    
                }
                else {
                    dis.readInt(); // m_id
                    dis.readInt(); // m_itemGroupId
                    dis.readUTF(); // m_srcLocatorName
                    dis.readInt(); // m_creatorId
                    dis.readUTF(); // m_creatorName
                    dis.readLong(); // m_dateCreation
                    dis.readLong(); // m_dateLastModified
                    dis.readUTF(); // m_name
                    if (!formatVersion.equals("v1.1") && dis.readBoolean()) {
                        dis.readInt(); // m_overrideColor
                    }
                    int nbOrders = dis.readInt(); // just reading old parameters, they will be ignored
                    for (int i=0; i<nbOrders; i++) {
                        dis.readUTF(); // just reading old parameters, they will be ignored
                        dis.readBoolean(); // just reading old parameters, they will be ignored
                    }
                    dis.readBoolean(); // drawnOn3DView
                    dis.readBoolean(); // drawnOnTopView
                    dis.readBoolean(); // drawnOnPovView
                    dis.readBoolean(); // drawnByDefault
                    dis.readBoolean(); // m_pickingContributor
                    dis.readUTF(); // m_comments
                    dis.readUTF(); // m_hyperPath
                    dis.readBoolean(); // allowsCommentsEditing
                    dis.readUTF(); // m_attachedFileName
                    dis.readUTF(); // m_siteStructureNodePath
                    dis.readUTF(); // unused, written empty
                    dis.readUTF(); // metadataStr
                    dis.readBoolean(); // displayOverlayName
                    dis.readBoolean(); // displayOverlayComments
                    if (dis.readBoolean()) {
                        dis.readFloat(); // overriddenTransparency
                    }
                    // reading past the overlay comment handler
                    RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
                    handler.readBinary(dis, versionId, bSkipGeneric);
                    // reading additional string attributes if there are any
                    dis.readUTF();
                }
                break;
            }
        } catch(Exception e) {
            // A failed read is logged without the exception; fields read before the failure keep
            // their new values.
            Rvlog.logger.error("readBinary failed for item " + getName() + " of type " + type());
        }
    }

    /**
     * Reads additional info string according to the format of it.
     * 
     * @param additionalInfoStr The string of additional info.
     */
    private void readAdditionalInfo(String additionalInfoStr) {
        // Any line containing PIVOT is parsed as a user pivot from the text after the double
        // colon. All lines, pivot lines included, are then passed to readSpecificAdditionalInfo.
        if (additionalInfoStr == null) {
            return;
        }
        
        String[] lines = additionalInfoStr.split("\n");
        
        // interpreting pivots
        for (int ctr=0;ctr<lines.length;++ctr) {
            String line = lines[ctr];
            if (line.contains("PIVOT")) {
                String[] tmpSplit = line.split("::");
                
                RvPivot pivot = RvPivot.fromString(tmpSplit[1].trim());
                addLocalUserDefinedPivot_DUM(pivot);
            }
        }

        // interpreting element-related additional info
        readSpecificAdditionalInfo(lines);
    }

    /**
     * Interprets the specific additional info stored in the binary files format. <br>
     * To be overriden.
     * @param lines the additional info as an array of string, each line being a cell of the array.
     */
    public void readSpecificAdditionalInfo(String[] lines) {
        
    }
    
    /**
     * Reads element-specific data from binary flux. <br>
     * Method to be overriden.
     * 
     * @param dis           Data stream.
     * @param versionId     Version Id.
     * @param format        Format.
     * 
     * @return true if read was successful, false otherwise.
     */
    public abstract boolean readBinarySpecificData(DataInputStream dis, String versionId, String format);
    
    /**
     * Reads element-specific data from binary flux. <br>
     * Complete method including textures.
     * 
     * @param dis           Data stream.
     * @param versionId     Version Id.
     * @param format        Format.
     * @param textureRootPath Path root for nodes textures
     * 
     * @return true if read was successful, false otherwise.
     */
    protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, @Nullable Path textureRootPath) {
        // Subclasses that read textures override this version; the default ignores the texture
        // path.
        return readBinarySpecificData(dis, versionId, format); //to be override if textures usefull
    }

    /**
     * Scene graph branch group tagged with the item id and used as the root of an item's shape;
     * the additional data slot is free for subclasses.
     */
    public static class RvDEItemBranchGroup extends BranchGroup {
    	
    	/**
    	 * You can store here any data (that may be necessary to regenerate)
    	 */
    	private Object m_additionalData;
    	public void setAdditionalData( Object data ) { m_additionalData = data; }
    	public Object getAdditionalData( ) { return m_additionalData; }
    	
    	private final long m_itemId;
    	
    	public long getItemId() { return m_itemId; }
    	
    	public RvDEItemBranchGroup( long itemId ) { 
    		super(); 
        	m_itemId = itemId;
    	}

    }
    
    /**
     * Reads the generic item properties from a binary stream into the configuration manager.
     */
    @Deprecated
    public static void readBinaryGeneric(DataInputStream dis, String versionId, String format, RvConfigurationManager infoMgr) {
        // Reads the same layouts as the instance method but stores values in the manager under
        // keys such as ID, GROUPID and NAME, which instantiateFromDBRecord reads back. Dates
        // become java.sql.Date and flags become 1 or 0. The override color, orders, overlay flags
        // and comment handler are read but not stored.
        if (dis == null) return;
        String pVersion = (versionId) != null ? versionId : "V1.0";
        pVersion = pVersion.trim().toLowerCase();

        try {
            if (pVersion.equals("v1.0")) {
                infoMgr.setConfigurationItem("ID", dis.readInt());
                infoMgr.setConfigurationItem("GROUPID", dis.readInt());
                infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
                infoMgr.setConfigurationItem("CREATORID", dis.readInt());
                infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
                infoMgr.setConfigurationItem("DATECREATION",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                infoMgr.setConfigurationItem("DATELASTMODIFIED",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                infoMgr.setConfigurationItem("NAME", dis.readUTF());
                infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
                infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
                infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());

                String metadataSetStr = dis.readUTF();
                if ((metadataSetStr != null) && (!metadataSetStr.equals(""))) {
                    RvMetadataSet metadataSet = new RvMetadataSet();
                    metadataSet.fromString(metadataSetStr);
                    // The metadata is parsed and serialized again, so the stored text is in
                    // RvMetadataSet's own format.
                    String metaStr = metadataSet.serialize();
                    if (metaStr == null) {
                        metaStr = "";
                    }
                    infoMgr.setConfigurationItem("METADATA", metaStr);
                }
                return;
            }

            // every version but v1.1 stores an optional color
            boolean bWithColor = !pVersion.equals("v1.1");
            if ((format == null) || (!format.equals("light"))) {
                // If the binary stream is not in its light format, the next operations will be done.
                infoMgr.setConfigurationItem("ID", dis.readInt());
                infoMgr.setConfigurationItem("GROUPID", dis.readInt());
                infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
                infoMgr.setConfigurationItem("CREATORID", dis.readInt());
                infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
                infoMgr.setConfigurationItem("DATECREATION",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                infoMgr.setConfigurationItem("DATELASTMODIFIED",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                infoMgr.setConfigurationItem("NAME", dis.readUTF());
                if (bWithColor && dis.readBoolean()) {
                    int intCol = dis.readInt();
                    int[] rgbaInt = RvColorHelper.intToRGBA(intCol);
                    new Color(rgbaInt[0], rgbaInt[1], rgbaInt[2], rgbaInt[3]);
                }
                // orders are read but not kept
                int nbOrders = dis.readInt();
                for (int i = 0; i < nbOrders; i++) {
                    dis.readUTF();
                    dis.readBoolean();
                }
                infoMgr.setConfigurationItem("DISPLAYEDIN3D", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
                infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
                infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
                infoMgr.setConfigurationItem("SITENODEPATH", dis.readUTF());
                dis.readUTF();

                String metadataSetStr = dis.readUTF();
                if ((metadataSetStr != null) && (!metadataSetStr.equals(""))) {
                    RvMetadataSet metadataSet = new RvMetadataSet();
                    metadataSet.fromString(metadataSetStr);
                    String metaStr = metadataSet.serialize();
                    if (metaStr == null) {
                        metaStr = "";
                    }
                    infoMgr.setConfigurationItem("METADATA", metaStr);
                }
                dis.readBoolean();
                dis.readBoolean();
                if (dis.readBoolean()) {
                    dis.readFloat();
                }
                RvOverlayCommentHandler handler = new RvOverlayCommentHandler(null);
                handler.readBinary(dis, versionId, false);
                infoMgr.setConfigurationItem("ADDITIONALINFOSTR", dis.readUTF());
            } else {
                infoMgr.setConfigurationItem("ID", dis.readInt());
                infoMgr.setConfigurationItem("GROUPID", dis.readInt());
                infoMgr.setConfigurationItem("DATECREATION",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                // The light format has no modification date, so it takes the creation date.
                infoMgr.setConfigurationItem("DATELASTMODIFIED",
                    infoMgr.getConfigurationItem("DATECREATION"));
                infoMgr.setConfigurationItem("NAME", dis.readUTF());
                if (bWithColor && dis.readBoolean()) {
                    int intCol = dis.readInt();
                    int[] rgbaInt = RvColorHelper.intToRGBA(intCol);
                    new Color(rgbaInt[0], rgbaInt[1], rgbaInt[2], rgbaInt[3]);
                }
            }
        } catch (Exception e) {
            Rvlog.logger.error("readBinary failed => " + e.getMessage());
        }
    }

    /**
     * This initialises some inherent parameters from a dbrecord.
     * 
     * @param mgr
     *            the record to read
     * @return false if the specific fields could not be instantiated
     */
    public boolean instantiateFromDBRecord(RvConfigurationManager mgr, RvSiteStructure siteStructure) {
        // Each field is read in its own try block, so a missing or mistyped entry is logged at
        // debug level and skipped while the others still load. Only a failure in the specific data
        // makes it return false. Timestamp entries (DATECREATIONTS, DATELASTMODIFIEDTS) override
        // the Date entries when present.
        Integer val = null;
        String str = null;
        Date aDate = null;
        Timestamp timestamp = null;

        // ID
        try {
            val = (Integer) mgr.getConfigurationItem("ID");

            this.setIdForced_DUM(val);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // Item's name
        try {
            str = (String) mgr.getConfigurationItem("NAME");
            this.name(str, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // Module (Group) ID
        try {
            val = (Integer) mgr.getConfigurationItem("GROUPID");
            this.setItemGroupId_DUM(val);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // srcLocator name
        try {
            str = (String) mgr.getConfigurationItem("SRCLOCATORNAME");
            this.m_srcLocatorName = str;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // CreatorID
        try {
            val = (Integer) mgr.getConfigurationItem("CREATORID");
            this.setCreatorId(val, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // Creator's name
        try {
            str = (String) mgr.getConfigurationItem("CREATORNAME");
            this.setCreatorName(str);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        try {
            str = (String) mgr.getConfigurationItem("SITENODEPATH");
            this.m_siteStructureNodePath = str;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Creation date
        try {
            aDate = (Date) mgr.getConfigurationItem("DATECREATION");
            this.setDateCreation(aDate);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            timestamp = (Timestamp) mgr.getConfigurationItem("DATECREATIONTS");
            if (timestamp != null) {
                long milliseconds = timestamp.getTime();
                aDate = new Date(milliseconds);
                this.setDateCreation(aDate);
            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Last modification date
        try {
            aDate = (Date) mgr.getConfigurationItem("DATELASTMODIFIED");
            this.setDateLastModified_DUM(aDate);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            timestamp = (Timestamp) mgr.getConfigurationItem("DATELASTMODIFIEDTS");
            if (timestamp != null) {
                long milliseconds = timestamp.getTime();
                aDate = new Date(milliseconds);
                this.setDateLastModified_DUM(aDate);
            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            val = (Integer) mgr.getConfigurationItem("DISPLAYEDINTOPVIEW");
            boolean bVal = false;
            // A null entry fails the unboxing in the comparison and lands in the catch, leaving
            // the flag unchanged.
            if (val == 1)
                bVal = true;
            this.setDrawnOnTopView(bVal, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            val = (Integer) mgr.getConfigurationItem("DISPLAYEDINPOVVIEW");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setDrawnOnPovView(bVal, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            val = (Integer) mgr.getConfigurationItem("DISPLAYEDBYDEFAULT");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setDrawnByDefault_DUM(bVal);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // User's comments
        try {
            str = (String) mgr.getConfigurationItem("COMMENTS");
            this.m_comments = str;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Possibility to allow the edition of comments related to the item
        try {
            val = (Integer) mgr.getConfigurationItem("ALLOWCOMMENTEDITING");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setAllowsCommentsEditing(bVal);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Hypertextlink
        try {
            str = (String) mgr.getConfigurationItem("HYPERLINK");
            this.m_hyperPath = new HyperPath(str, URI.class);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Item can be picked or not.
        try {
            val = (Integer) mgr.getConfigurationItem("PICKINGCONTRIBUTOR");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setPickingContributor(bVal, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        try {
            val = (Integer) mgr.getConfigurationItem("DISPLAYEDIN3D");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setDrawnOn3DView_DUM(bVal);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // an attached file may be set.
        try {
            str = (String) mgr.getConfigurationItem("ATTACHEDFILE");
            this.m_attachedFileName = str;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // metadata
        try {
            str = (String) mgr.getConfigurationItem("METADATA");
            this.m_metadataSet.fromString(str);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            // The specific data goes through instantiateSpecificFieldsWithThisDescription, which
            // also handles display and pivot lines.
            str = (String) mgr.getConfigurationItem("SPECIFICDATA");
            if (str != null) {
                this.instantiateSpecificFieldsWithThisDescription(str, siteStructure);
            }
        } catch (Exception e) {
            Rvlog.logger.error(this.toString() + Rvlog.toString(e));
            return false;
        }
        return true;
    }

    /**
     * Gets a list of contextual menu items for this element, given the RvContextMenuEvent event triggered.
     * The contextual menu manager is asked for the menu items associated to RvDEItem.
     * 
     * @param e
     *            The event used to generate the menu items
     * @return A list of the produced IRvMenuItem objects, or null without a contextual menu manager
     */
    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        // Asks the contextual menu manager for the generic item entries; returns null without one.
        RvContextualMenuManager contextualMenuManager =
            (this.appState() != null) ? this.appState().contextualMenuManager() : null;
        if (contextualMenuManager != null) {
            return contextualMenuManager.getContextualMenuItemsRvDEItem(e);
        } else
            return null;
    }

    /**
     * Modifies a list of contextual menu items for this element. Call is done through the contextual menu
     * manager that is in charge of setting these items in method addContextualMenuItems_XXXX.
     * If no menu manager is appointed then nothing is done.
     * 
     * @param contextualMenuItems
     *            The list of menu items to modify
     */
    public void addContextualMenuItems(ArrayList<RvConfigurationManager> contextualMenuItems) {
        // Finds, by reflection, a method on the contextual menu manager named
        // addContextualMenuItems_ plus the simple class name, such as
        // addContextualMenuItems_RvMeshItem. It is called with a manager holding the item, the
        // component taken from the list's first entry, and the list to modify.
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("ITEM", this);

        // If the list to be filled is empty, we put null as the component that triggered the event in the
        // mgr.
        mgr.setConfigurationItem("COMPONENT",
            contextualMenuItems.size() > 0 ? contextualMenuItems.get(0).getConfigurationItem(
                "COMPONENT") : null);

        if (appState() != null) {
            RvContextualMenuManager contextualMenuManager = appState().contextualMenuManager();
            if (contextualMenuManager != null) {
                mgr.setConfigurationItem("CONTEXTUAL MENU ITEMS", contextualMenuItems);
                String methodName = "addContextualMenuItems_" + this.getClass().getSimpleName();

                RvMethodHandler mh = new RvMethodHandler(methodName, contextualMenuManager);
                if (mh.getMethod(contextualMenuManager, mgr) != null)
                    mh.invokeMethodWithParameter(mgr);
            }
        }
    }
       
  
    // /////////////////////////////////////////////////////////////////
    // 3D Shape Managment
    // ///////////////////////////////////////////////////////////////// 
    
    /**
     * Creates a new RvDEItemShapeManager object
     */
    protected RvDEItemShapeManager newShapeManager(RvCanvas3D canvas, long shapeVersionId, long overlayShapeVersionId,
            Object referenceElement) {
        // The branch group carries the item id and the reference element as user data, and allows
        // detach and child changes so shapes can be replaced.
        RvDEItemBranchGroup bg = new RvDEItemBranchGroup(this.id());
        // capabilities for detaching and modifying children
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        bg.setUserData(referenceElement); // data associated to this BG
        RvDEItemShapeManager mgrShapeBG = new RvDEItemShapeManager();
        mgrShapeBG.item = this;
        mgrShapeBG.itemBranchGroup = bg;
        mgrShapeBG.shapeVersionId = shapeVersionId;
        mgrShapeBG.overlayShapeVersionId = overlayShapeVersionId;
        mgrShapeBG.canvas = canvas;
        return mgrShapeBG;
    }

    /**
     * Uses the item's current shape version ids, then adds the geometry transform group.
     */
    public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
        RvDEItemShapeManager mgrShapeBG = newShapeManager(canvas, shapeVersionId, overlayShapeVersionId, referenceElement);
        addGeometryToShapeManager(mgrShapeBG);
        return mgrShapeBG;
    }

    /**
     * Creates the geometry transform group and adds it to the item branch group.
     */
    public void addGeometryToShapeManager(@NotNull RvDEItemShapeManager mgrShapeBG) {
        // Mask 1 builds the initial geometry transform group, which is then appended under the
        // item branch group.
        this.synchronizeParametersWithAppState(false);
        RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
        // Action mask 1 is the one used to build the initial geometry.
        TransformGroup tg = doActionOnGeometryTransformGroup(mgrShapeBG, 1);
        bg.addChild(tg);
    }

    /**
     * in case no local data must be handled, whatever the canvas state is, it returns null. 
     *
     * @param canvas
     * @return
     */
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
        return null;
    }

    /**
     * Returns false without a manager, matrix or canvas. Otherwise applies the mask to the
     * geometry group and then removes every child of the branch group that is not marked primary.
     */
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
        if (mgrShapeBG == null)
            return false;

        Matrices.Mat4f myMtx = this.getTransformationMatrixByRef();
        if (myMtx == null)
            return false; // no transformation matrix then return false.

        RvCanvas3D canvas = mgrShapeBG.canvas;
        if (canvas == null)
            return false;
        doActionOnGeometryTransformGroup(mgrShapeBG, actionMask);
        synchronizeSecondaryBranchGroups(mgrShapeBG);
        return true;
    }

    /**
     * we update the appearance of the shape. It is delegated to the geometry action of the item class.
     */
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
        // Returns true even when there is nothing to update; mask 8 only refreshes the appearance.
        boolean bJobCompleted = true;
        if (mgrShapeBG == null)
            return bJobCompleted; // item's geometry is not in graphic card.

        RvCanvas3D canvas = mgrShapeBG.canvas;
        if (canvas == null)
            return bJobCompleted; // item's geometry is not in graphic card.

        doActionOnGeometryTransformGroup(mgrShapeBG, 8);
        synchronizeSecondaryBranchGroups(mgrShapeBG);
        return bJobCompleted;
    }

    /**
     * this is an internal update method which handles all branchgroups apart from the main branchgroup
     * itemBranchGroup.
     * 
     * @param mgrShapeBG
     */
    protected void synchronizeSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
        // We need some checkings.
        if (mgrShapeBG == null)
            return;

        RvCanvas3D canvas = mgrShapeBG.canvas;
        if (canvas == null)
            return;

        /**
         * all previous local data must be removed.
         */
        removeAllSecondaryBranchGroups(mgrShapeBG);
    }

    /**
     * Finds the child transform group of the item branch group whose user data names it as geometry.
     */
    private TransformGroup getGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG) {
        // Returns the first transform group child whose user data text contains geometry, ignoring
        // case, such as PRIMARY;GEOMETRY;WITHOUT APPEARANCES.
        if (mgrShapeBG == null)
            return null;

        RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
        if (bg.numChildren() == 0)
            return null;

        for (int i = 0; i < bg.numChildren(); i++) {
            Node node = bg.getChild(i);
            if (node instanceof TransformGroup && node.getUserData() instanceof String
                && ((String) node.getUserData()).toLowerCase().contains("geometry")) {
                return (TransformGroup) node;
            }
        }
        return null;
    }

    /**
     * A value other than 1 adds a uniform scale between the shape coordinates and the item
     * transform in getCopyMatrixFromShapeToData.
     */
    public float getShapeScaleAdaptor() {
        return 1.0f;
    }

    /**
     * Returns the product of the transformation matrix and, if any, the shape scale adaptor.
     * 
     * @return a dereferenced matrix.
     */
    public Matrices.Mat4f getCopyMatrixFromShapeToData() {
        // A scale matrix is added only when the adaptor differs from 1. Example: adaptor 2
        // multiplies by a scale-2 matrix, while adaptor 1 passes null as the second factor.
        Matrices.Mat4f myGeomMtx = this.getTransformationMatrixByRef();
        Matrices.Mat4f scaleMtx = null;
        final float scaleAdaptor = this.getShapeScaleAdaptor();
        if (scaleAdaptor != 1.0f) {
            scaleMtx = RvMatrixTransformation.getIdentity4f();
            scaleMtx.setScale(scaleAdaptor);
        }
        // finally make the product of all.
        return (RvMatrixTransformation.prod(myGeomMtx, scaleMtx));
    }

    
    /**
     * doActionOnGeometryTransformGroup
     * @param mgrShapeBG
     * @param actionMask :
     *  1 : create the TG with the geometry as child, localized
     *  otherwise, modify the existing TG with the actions below:
     *  2 : modify position
     *  4 : modify geometry
     *  8 : modify appearance
     * @return the created or updated TG, null if none is available
     */
    private TransformGroup doActionOnGeometryTransformGroup( RvDEItemShapeManager mgrShapeBG, int actionMask ) {
        // Returns null without a manager or branch group; bit 1 of the mask selects creation, and
        // the other bits are used only on the update path.
        if ( mgrShapeBG==null || mgrShapeBG.itemBranchGroup==null ) return null;
        
        final boolean bCreate = (0!=(actionMask & 1));
        
        TransformGroup tg = null;
        
		Matrices.Mat4f myGeomMtx = getCopyMatrixFromShapeToData();

		RvCanvas3D canvas = mgrShapeBG.canvas;

		Appearance appearance = null;
		
		boolean bIsSelected = isSelectedOrBelongsToMultipleSelection();
		boolean bIsHovered = isHoveredOrBelongsToHoveredAssembly();
		
		// The appearance is computed on each call from selection, hover, transparency, behavior
		// and basis color, even when the mask does not need it.
		appearance = RvCanvas3D.getAppearanceInstance( getMyAppearanceKey(), bIsSelected, bIsHovered, overridenTransparency(), getBehaviorType( canvas!=null ? canvas.panel() : null ), null, getBasisColor(), canvas, true );

		// Creation builds a transform group from the shape-to-data matrix and adds the shapes.
		// When the subclass provides one, a satellite branch group is added as the last child.
		if ( bCreate ) {
			tg = RvScenegraphHelper.createTG( myGeomMtx, false );
			tg.setUserData( "PRIMARY;GEOMETRY;WITHOUT APPEARANCES" );
			
			doActionOnEmbeddedGeometries( tg, getGeometryInstance(), appearance, canvas, mgrShapeBG.itemBranchGroup.getUserData(), 1 /*add new shapes*/ );
			
			BranchGroup satelliteBG = getLocalGeometrySatelliteBranchGroup( mgrShapeBG.canvas );
			if ( satelliteBG!=null ) {
				satelliteBG.setUserData( "SATELLITE" );
				satelliteBG.setCapability( BranchGroup.ALLOW_DETACH );
				tg.addChild( satelliteBG );
			}
						
        	return tg;
		}

		
		boolean bUpdateTransform = (0!=(actionMask & 2));
		boolean bUpdateGeometry = (0!=(actionMask & 4));
		boolean bUpdateAppearance = (0!=(actionMask & 8));

		// Updates need the existing geometry group. The main shape is child 0 when that child is a
		// Shape3D, and the satellite, if any, is the last child marked SATELLITE.
		tg = getGeometryTransformGroup( mgrShapeBG );
		if ( tg==null ) return null;/*error*/
		
    	if ( bUpdateTransform ) {
    		Transform3D transform = new Transform3D();
			transform.set( myGeomMtx );
			tg.setTransform( transform );
    	}
    	
    	if ( tg.numChildren()==0 ) return tg;
    	
    	// The mainShape may be null!
    	Shape3D mainShape = null;
    	
    	int satelliteIndex = -1;
    	BranchGroup satelliteBG = null;

		Node node = tg.getChild( 0 );
		if ( node instanceof Shape3D )
			mainShape = (Shape3D)node;
		
		// With a main shape and only one child there is no satellite, so the last-child check is
		// skipped.
		node = ( mainShape!=null && tg.numChildren()<=1 ) ? null : tg.getChild( tg.numChildren()-1 );
		if ( node instanceof BranchGroup  && "SATELLITE".equals(node.getUserData()) ) {
			satelliteBG = (BranchGroup)node;
			satelliteIndex = tg.numChildren()-1;
		}
		
		String geomInfoType = (String)tg.getUserData();
		if ( geomInfoType==null ) return tg;
		
    	// Groups without embedded appearances have one shape to refresh. Groups with embedded
    	// appearances refresh their shapes in place through doActionOnEmbeddedGeometries with mask
    	// 4, and only when the geometry changed.
    	if ( geomInfoType.toLowerCase().contains( "WITHOUT APPEARANCES".toLowerCase() ) ) {

    		if ( mainShape!=null ) {
        		if ( bUpdateGeometry ) {
        			Object geomInstance = getGeometryInstance();
        			RvGeometryManager.assignGeometryToShape( mainShape, geomInstance );
        		}
        		if ( bUpdateAppearance ) mainShape.setAppearance( appearance );
    		}
    		
    	} else {

    		Appearance appearanceIfNotSet = appearance;

    		if ( bUpdateGeometry ) {
    			Object geomInstance = getGeometryInstance();
        		doActionOnEmbeddedGeometries( tg, geomInstance, appearanceIfNotSet, canvas, mgrShapeBG.itemBranchGroup.getUserData(), 4 /*reuse existing shapes*/ );
    		}

    	}
    	
		// A current satellite replaces the old one at its index or is appended; failures are only
		// logged.
		BranchGroup satelliteBGCurrent = getLocalGeometrySatelliteBranchGroup( mgrShapeBG.canvas );
		if ( satelliteBGCurrent!=null ) {
			
			satelliteBGCurrent.setUserData( "SATELLITE" );
			satelliteBGCurrent.setCapability( BranchGroup.ALLOW_DETACH );

			try {
				
				if ( satelliteIndex!=-1 ) {
					tg.setChild( satelliteBGCurrent, satelliteIndex ); 
				}
				else {
					tg.addChild( satelliteBGCurrent );
				}
				
			} catch ( Exception e ) {
				Rvlog.logger.debug( Rvlog.toString( e ) );
			}
						
		}
		
		return tg;
    	
    }
    
    /**
     * All three conditions must hold: the status flag allows picking, the Java flag is set, and
     * the item is not a deviation result.
     */
    public boolean isPickable() {
    	if ( !m_statusFlag.isPickable() )
    		return false;
    	if ( !m_bIsPickableByJava )
    		return false;
    	return ( ! isDeviationAnalysisResult() );
    }
	    
    /**
     * Handles two geometry forms. A List of RvGeometryInstance in which at least one entry carries
     * its own appearance gives one shape per non-null geometry, in list order. Anything else gives
     * one shape with the item's appearance. Mask 1 creates shapes, and mask 4 updates the existing
     * ones by position.
     */
    private void doActionOnEmbeddedGeometries( final Group tg, Object geomInstance, Appearance appearanceIfNotSet, RvCanvas3D canvas, Object sourceElement, int actionMask ) {
    	
    	Shape3D shp = null;
    	
    	if ( geomInstance==null ) return;
    	
    	boolean bCreate = (0!=(actionMask & 1));
    	if ( !bCreate ) {
    		boolean bUpdateGeometry = (0!=(actionMask & 4));
    		if ( !bUpdateGeometry ) return;
    	}
    	
    	boolean isGeometryWithEmbeddedAppearances = false;
    	findAppearances : {
        	if ( !( geomInstance instanceof List<?> ) )
        		break findAppearances;
        	
    		List<?> theList = (List<?>)geomInstance;
        	
        	if ( theList==null || theList.size()<=0 )
        		break findAppearances;

        	// Only the class of the first element decides whether the list holds
        	// RvGeometryInstance.
        	Class<?> srcDataType = theList.get( 0 ).getClass();
        	if ( srcDataType==RvGeometryInstance.class ) {
        		@SuppressWarnings("unchecked")
				List<RvGeometryInstance> theListOfGeomInstances = (List<RvGeometryInstance>)geomInstance;
        		for ( RvGeometryInstance geom : theListOfGeomInstances ) {
    		    	if ( geom.getAppearanceDescriptor()!=null ) {
    		    		isGeometryWithEmbeddedAppearances = true;
    		    		break;
    		    	}
        		}
        	}
    	}
    	
    	if ( isGeometryWithEmbeddedAppearances ) {
        	if ( !tg.getCapability( TransformGroup.ALLOW_CHILDREN_WRITE ) ) 
        		tg.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
    	
        	// The user data records which form was used, and doActionOnGeometryTransformGroup
        	// reads it on later updates.
        	tg.setUserData( "PRIMARY;GEOMETRY;WITH APPEARANCES" );
        	
			@SuppressWarnings("unchecked")
			List<RvGeometryInstance> geomInstancesWithAppearances = (List<RvGeometryInstance>)geomInstance;
			int indexInTG = 0;
	    	for ( RvGeometryInstance geomElem : geomInstancesWithAppearances ) {
	    		
	            Geometry geom = geomElem.getGeometry();
	            if ( geom==null )
	            	continue;
	            
	            RvAppearanceDescriptor appDesc = geomElem.getAppearanceDescriptor();
	            Appearance appToApply = ( appDesc!=null ) ? appDesc.createAppearanceInstance( canvas, getTextureRootPath() ) : appearanceIfNotSet;
	            
	            if ( bCreate ) {
		            // Create Shape3D
		    		shp = new Shape3D( );
		            RvGeometryManager.assignGeometryToShape( shp, geom );
		            shp.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );
		            shp.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
		            shp.setUserData( sourceElement );
		            shp.setPickable( isPickable() );
		            if ( appToApply!=null )
		            	shp.setAppearance( appToApply );
		            tg.addChild( shp );
		            continue;

	            } else {
	            	
	            	// Updates match list entries to children by position. Null geometries are
	            	// skipped without advancing the index, just as at creation, so the non-null
	            	// entries line up with the shapes created then.
	            	Node node = ( indexInTG < tg.numChildren() ) ? tg.getChild( indexInTG ) : null;
	            	shp = ( node!=null && node instanceof Shape3D ) ? (Shape3D)node : null;
	            	
	            	if ( shp!=null ) {

			            RvGeometryManager.assignGeometryToShape( shp, geom );
			            if ( appToApply!=null )
			            	shp.setAppearance( appToApply );
	            	}
	            }
	    		
	            ++indexInTG;
	            
	    	}
	    	
	    	return;
        }
    	
    	// No appearance inside the geometries, use the one that was defined for this element.
    	
        tg.setUserData( "PRIMARY;GEOMETRY;WITHOUT APPEARANCES" );
        
        if ( bCreate ) {
	    	shp = new Shape3D();
	    	shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	    	shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	    	shp.setUserData( sourceElement );
	    	shp.setPickable( isPickable() );
	    	shp.setAppearance( appearanceIfNotSet );
	    	tg.addChild( shp );
        }
        else {
        	shp = (Shape3D)tg.getChild( 0 );
        }
        
        RvGeometryManager.assignGeometryToShape( shp, geomInstance );
        	
    }
    
    /**
     * Removes every child whose user data is not a text containing primary. A failed removal is
     * logged and that child is skipped, so the loop still ends.
     */
    private static boolean removeAllSecondaryBranchGroups( RvDEItemShapeManager mgrShapeBG ) {
    	
    	if ( mgrShapeBG==null )
    		return false;
    	
    	RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
    			
    	if ( bg.numChildren()==0 ) return false;
    	
    	boolean bDone = false;
    	int currChildInd = 0;
    	while ( !bDone ) {
    		if ( currChildInd < bg.numChildren() ) {
    			Node node = bg.getChild( currChildInd );
    			if ( node.getUserData() instanceof String && (((String)node.getUserData()).toLowerCase().contains( "primary" ) ) ) {
    				++currChildInd;
    				continue;
    			}
    			try { bg.removeChild( currChildInd ); } catch ( Exception e ) { 
    				Rvlog.logger.error( "error trying to remove child in mgrShapeBG for item "+(mgrShapeBG.item!=null?mgrShapeBG.item.getName():"?")+" of type "+(mgrShapeBG.item!=null?mgrShapeBG.item.type():"?") ); 
    				Rvlog.logger.error( Rvlog.toString( e ) );
    				++currChildInd;
    				continue;
    			};
    		}
    		else bDone = true; 
    	}

    	return true;
    }
    
	@Override
	public List<Point3d> getCopyVerticesInCommonSystem() {
		
		// Returns null for zero vertices. A vertex that cannot be read stays as a null entry, so
		// list indices match vertex indices.
		int nbVertices = nbVertices();
		if ( nbVertices==0 ) return null;
		
		Mat4d mtx = getInnerToCommonMatrix();

		List<Point3d> lst = new ArrayList<Point3d>();
		for ( int i=0; i<nbVertices; ++i ) {
			
			Point3f P = getCopyVertex( i, true );
			if ( P==null )
				lst.add( null );
			
			else {
				Point3d PinCommon = new Point3d( P );
				mtx.transform( PinCommon );
				lst.add( PinCommon );
			}
		}
		
		return lst;
	}

	public int nbHandles() {
		return nbVertices();
	}
	
	/**
	 * Editing hooks with empty defaults; editable subclasses override them.
	 */
	public void moveVertex( RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape ) {
		// Do nothing here...
	}
	
	public boolean tryInsertVertex( @NotNull RvPanelMouseEvent mouseEvent, @Nullable Point3d pointFoundInCommonSystem ) {
		return false;
	}

	public void removeVertex( RvEditContextManager editContextManager, int i, boolean bRecalculateShape ) {
	}

	public void removeEdge( RvEditContextManager editContextManager, int i, boolean bRecalculateShape ) {
	}
	
	public void addVertex( RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape ) {
	}
	
	/**
	 * OBJ export util methods
	 */

	public void write3D( RvWriterOBJ writer ) {
		write3D( writer, null );
	}
	
	public void write3D( RvWriterOBJ writer, Mat4d mtxDataToCS ) {
		// Builds a fresh shape manager without a canvas, only for the export, and writes its
		// branch group under the group name.
		RvDEItemShapeManager mgrShapeBG = createAndFillShapeManager( null, this );
		mgrShapeBG.item = this;

		RvDEItemGroup group = getGroup();
		write3D( writer, mgrShapeBG, getName(), (group!=null) ? group.name() : "", mtxDataToCS );
	}

	public static void write3D( RvWriterOBJ writer, RvDEItemShapeManager mgrShapeBG, String itemName, String fatherGroupName, Mat4d mtxDataToCS ) {
		// Write errors are logged, not thrown.
		if ( mgrShapeBG==null || mgrShapeBG.itemBranchGroup==null || mgrShapeBG.item == null ) return;
		
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		if ( bg==null ) return;
		
		try {
			writer.writeNode( bg, fatherGroupName, mtxDataToCS );
		}
		catch( Exception e ) {
			Rvlog.logger.error( itemName + ": to calculate or write a 3D model => " + e.getMessage() );
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
	}
	
	public void exportOBJ( File file, Mat4d mtx ) {
		// If the writer cannot be opened, the export does nothing apart from a debug log.
		RvWriterOBJ writer = null;
		try {
			writer = new RvWriterOBJ( file );
		}
		catch( IOException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		if ( writer==null ) return;

		write3D( writer , mtx );

		try {
			writer.close();
		}
		catch ( InterruptedIOException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		catch ( IOException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
	}
	
	
	// Type or classId

	/**
	 * @return identifier of the class
	 */
	
	public abstract int classId();
	
	/**
	 * @return for informative reasons, the type
	 */
	
	@Override
	public String printType() {
		return type();
	}
	
	public static String getTranslatedNameForID( int id ) {
        // Looks up the translation key RvSystem.items followed by the id; class id 12 gives
        // RvSystem.items.12.
        String mykey = "RvSystem.items." + id;
		return RvTranslation.getString(mykey);
	}
	
	@Override
	public String toString() {
		 return contextDependentType()+": "+name();
	}
	
	@Reflect public String getTranslatedName() { return getTranslatedNameForID( classId() ); }
	
	protected String toStringPDMS( Point3f coordInDataSys, Mat4d mtxDelta, String relativeTo ) {
		return toStringPDMS( new Point3d( coordInDataSys ), mtxDelta, relativeTo );
	}
	
	protected String toStringPDMS( Point3d coordInDataSys, Mat4d mtxDelta, String relativeTo ) {
		return RvUtilFormat.toStringPDMS( coordInDataSys, getRelatedProject(), mtxDelta, relativeTo );
	}

	/**
	 * @return null may be returned : this is undefined
	 */
	
	@Nullable
	protected Mat4f getMatInnerToPDMS() {
		return null;
	}

	protected String toStringOrientationPDMS( Mat4d mtxDelta ) {
		Mat4f mtxToData = getTransformationMatrixByRef();
		// Combines the data matrix with the subclass's inner-to-PDMS matrix, which is null by
		// default.
		Mat4f mat = RvMatrixTransformation.prod( mtxToData, getMatInnerToPDMS() );
		return RvUtilFormat.toStringOrientationPDMS( mat, mtxDelta, getRelatedProject() );
	}

	public List<String> getDescriptionExportPDMS( RvDEElement rootNode, Mat4d mtxDelta, String levelType, boolean exportFullPath ) {
		String pathToWrite = RvUtilFormat.getPathPDMS( getName(), classId(), rootNode, exportFullPath );
		return stringForExportPDMS_Specific( mtxDelta, levelType, pathToWrite );
	}

	/**
	 * By default, this element is undefined for PDMS
	 * You may override this method for exporting as PDMS data
	 */
	@Nullable
	public List<String> stringForExportPDMS_Specific( Mat4d matrixToApply, String levelType, String path ) {
		return null;
	}
	
	/**
	 * -1 means the item has no RVM primitive, and getDescriptionExportRVM then skips it.
	 */
	public int getPrimitiveTypeRVM() {
		return -1;
	}

	@Nullable
	public List<String> stringForExportRVM_Specific() {
		return null;
	}
	
	public List<String> getDescriptionExportRVM( Mat4d mtxDelta ) {
		
		List<String> lines = new ArrayList<String>();
		
		// Items without an RVM primitive, a valid inner or data box, or specific lines are skipped
		// with an error and an empty list. Otherwise a CNTB block is written: the name, the box
		// center in millimetres, the PRIM header, a 3x4 matrix, the inner box corners and the
		// subclass lines, then CNTE.
		if ( getPrimitiveTypeRVM()==-1 ) {
			Rvlog.logger.error( MessageFormat.format( "RVM export : skiping item {0} ({1}) : no primitive defined", name(), id() ) );
			return lines;
		}
		
		if ( ! RvBoundingBox.isValid( m_innerBB ) ) {
			Rvlog.logger.error( MessageFormat.format( "RVM export : skiping item {0} ({1}) : has an invalid inner bounding box", name(), id() ) );
			return lines;
		}

		RvBoundingBox bb = getBoundingBox();
		if ( ! RvBoundingBox.isValid( bb ) ) {
			Rvlog.logger.error( MessageFormat.format( "RVM export : skiping item {0} ({1}) : has an invalid bounding box", name(), id() ) );
			return lines;
		}
		
		List<String> linesSpecific = stringForExportRVM_Specific();
		if ( RvUtil.isNullOrEmpty( linesSpecific ) ) {
			Rvlog.logger.error( MessageFormat.format( "RVM export : skiping item {0} ({1}) : wasn't able to get specific export data", name(), id() ) );
			return lines;
		}
		
		lines.add( "CNTB" );
		lines.add( "\t 1 \t 2" );
		if (getName().equals("")){
			lines.add( RvUtil.withoutAccent( getTranslatedName() ) );
		}else{
			lines.add( RvUtil.withoutAccent( getName() ) );
		}
		
		// Inner lengths are scaled to millimetres by dividing the transform scale by 0.001.
		// Example: scale 1 gives 1000, so an inner corner at 0.25 is written as 250.
		float scaleInnerToData = getTransformationScale();

		float unitExport = 0.001f;

		float scaleInnerToExport = scaleInnerToData/unitExport;

		Mat4d cartesianForExport = new Mat4d( getCartesianForExportRVM() );

		// The delta matrix is applied to the export cartesian, and then the scale is forced to
		// 0.001.
		Mat4d mtxAfter = RvMatrixTransformation.prod( mtxDelta, cartesianForExport );

		// On ne passe pas par setTransformationMatrixInData => on corrige la mise à l'échelle en RVM (toujours en metres)
		mtxAfter.setScale( unitExport );

		// 1
		Point3d center = bb.center();
		// The box center is converted to real coordinates and written in millimetres with two
		// decimals; 1.2345 becomes 1234.50.
		center = RvTransformations.motorToReal( center );
		lines.add( "	 " + String.format( Locale.US, "%.2f", center.x*1000 ) + "    " + String.format( Locale.US, "%.2f", center.y*1000 ) + "    " + String.format( Locale.US, "%.2f", center.z*1000 ) );

		// 2
		lines.add( "	 " + 1 );

		// 3
		lines.add( "PRIM" );
		
		// 4
		lines.add( "	 " + 1 + "	 " + 1 );

		// 5
		lines.add( "	 " + getPrimitiveTypeRVM() );

		// 6
		lines.add( "	 " + String.format( Locale.US, "%.7f", mtxAfter.m00 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m01 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m02 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m03 ) );

		// 7
		lines.add( "	 " + String.format( Locale.US, "%.7f", mtxAfter.m10 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m11 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m12 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m13 ) );

		// 8
		lines.add( "	 " + String.format( Locale.US, "%.7f", mtxAfter.m20 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m21 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m22 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m23 ) );

		// 9
		RvBoundingBox BBinnerInCart = getInnerBoundingBoxForExportRVM();
		
		Point3d bbminInCart = BBinnerInCart.min();
		Point3d bbmaxInCart = BBinnerInCart.max();
		
		// Minimum and maximum are taken per axis after scaling, so a negative scale cannot swap
		// the corners.
		float x1 = (float)(bbminInCart.x * scaleInnerToExport);
		float y1 = (float)(bbminInCart.y * scaleInnerToExport);
		float z1 = (float)(bbminInCart.z * scaleInnerToExport);
		float x2 = (float)(bbmaxInCart.x * scaleInnerToExport);
		float y2 = (float)(bbmaxInCart.y * scaleInnerToExport);
		float z2 = (float)(bbmaxInCart.z * scaleInnerToExport);
		lines.add( "	 " + String.format( Locale.US, "%.7f", Math.min(x1,x2) ) + "    " + String.format( Locale.US, "%.7f", Math.min(y1,y2) ) + "    " + String.format( Locale.US, "%.7f", Math.min(z1,z2) ) );

		// 10
		lines.add( "	 " + String.format( Locale.US, "%.7f", Math.max(x1,x2) ) + "    " + String.format( Locale.US, "%.7f", Math.max(y1,y2) ) + "    " + String.format( Locale.US, "%.7f", Math.max(z1,z2) ) );

		lines.addAll( linesSpecific );
		
		lines.add( "CNTE" );
		lines.add( "	 1	 2" );
		
		return lines; 
	}

				
	/** <p>This is the non overriden method for getting the description of the element, that will be used in all non graphical interface writings of the element.
	 * The class's implementations should override the {@link #getMyInnerDescription()} method instead of this one.</p>
	 *  
	 *  @see #getMyInnerDescription() Getting the Item specific description
	 */
	public final String getMyDescription() {
		// Lines are joined with newlines: subclass lines, then display lines, then pivot lines;
		// empty when there are none.
		final List<String> lstDescr = getMyDescriptionAsList();
		return lstDescr!=null ? String.join("\n", lstDescr) : "";
	}

    /** Gets the description of this item's pivots
	 * @see RvPivot */
	private List<String> getMyPivotsDescription() {
		// Example: user pivots A and B, a public default pivot and public structure pivots 0 and 2
		// give two PIVOT lines, PIV_DEF_PUBLIC:: 1 and PIV_STRUCT_PUBLIC:: 0 2.
		List<String> lstDescr = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
			for (RvPivot pvt : m_localUserDefinedPivots) {
				lstDescr.add("PIVOT:: "+pvt.toStringSerialize());
			}
		}
		if (m_bIsDefaultPivotPublic)
			lstDescr.add("PIV_DEF_PUBLIC:: 1");
		
		List<String> lstIdx = new ArrayList<>();
		for (int i=0; i<m_structurePivotsPublicFlags.length; i++) {
			if (m_structurePivotsPublicFlags[i])
				lstIdx.add(String.valueOf(i));
		}
		if (!RvUtil.isNullOrEmpty(lstIdx)) {
			String s = String.join(" ", lstIdx);
			lstDescr.add("PIV_STRUCT_PUBLIC:: "+s);
		}
		return lstDescr;
	}
    
    /** Calls {@link #getMyInnerDescription()} and concatenates with {@link #getMyDisplayDescription()} and the pivots description
     * @see #getMyDescription() */
    private final List<String> getMyDescriptionAsList() {
		// Display and pivot lines are appended to the list returned by getMyInnerDescription. When
		// that list is null, a new one is created only if there are lines to add.
		List<String> lstDescr = getMyInnerDescription();

		List<String> lstDisp = getMyDisplayDescription();
		if (!RvUtil.isNullOrEmpty(lstDisp)) {
			if (lstDescr==null)
				lstDescr = new ArrayList<>();
			lstDescr.addAll(lstDisp);
		}
		
		List<String> lstPivots = getMyPivotsDescription();
		if (!RvUtil.isNullOrEmpty(lstPivots)) {
			if (lstDescr==null)
				lstDescr = new ArrayList<>();
			lstDescr.addAll(lstPivots);
		}
		
		return lstDescr;
	}
	
    /** this gets the description lines relative to display properties of this element.
	 * This function is not final, for eventual modification by subclasses with more graphical properties
	 */
	@SuppressWarnings("boxing")
	public List<String> getMyDisplayDescription() {
		// The color is written as R G B without alpha, and the transparency line only when it is
		// not opaque. The overlay name and comment flags are written in every case.
		List<String> lstDescr = new ArrayList<>();
		if (m_overrideColor!=null) {
			lstDescr.add("COLOR:: "+m_overrideColor.getRed()+" "+m_overrideColor.getGreen()+" "+m_overrideColor.getBlue());
			float transp = overridenTransparency();
			if (!RvColorHelper.isOpaqueConsistency(transp)) {
				lstDescr.add("TRANSPARENCY:: "+transp);
			}
		}
		final RvOverlayCommentHandler ocHdl = overlayCommentHandler();
		if (ocHdl!=null)
			ocHdl.appendMyDescription(lstDescr);
		lstDescr.add("DISPLAY_OVERLAY_NAME:: "+(isNameOverlayShown() ? "1" : "0"));
		lstDescr.add("DISPLAY_OVERLAY_COMMENTS:: "+(isCommentOverlayShown() ? "1" : "0"));
		return lstDescr;
	}

	/** The method to implement in descendants of class {@link RvDEItem}
	 *  which returns the specific description lines of this element.
	 */
	public abstract List<String> getMyInnerDescription();

	/** Method which sets the fields of this item (specific fields, display info and pivots) from its description.
	 * @param description Description of the entire element.
	 * @param siteStructure Site structure of the project, passed to {@link #instantiateInnerFieldsWithThisDescription(List, RvSiteStructure)}.
	 */
	public final void instantiateSpecificFieldsWithThisDescription(String description, RvSiteStructure siteStructure) {
		//first collect display/pivot/specificField info
		final List<String> displayInfo = new ArrayList<>();
		// User pivots are cleared before reading, so the description fully replaces them. Specific
		// fields are applied first, then display info, then pivots.
		final List<String> pivotInfo = new ArrayList<>();
		final List<String> sepcificFieldsInfo = new ArrayList<>();
		dispatchInfo(description, displayInfo, pivotInfo, sepcificFieldsInfo);
		
		if (m_localUserDefinedPivots!=null)
			m_localUserDefinedPivots.clear();
		
		//then treat specificField info (by subclasses), then display & pivots common info
		instantiateInnerFieldsWithThisDescription(sepcificFieldsInfo, siteStructure);
		instantiateDisplayInfoWithThisDescription(displayInfo);
		instantiatePivotInfoWithThisDescription(pivotInfo);
	}

	/** This method allocates the lines of the description
	 * according to whether they are display info, pivot info or specific fields info.
	 *  <ul>
	 *  <li>Lines from <code>GEOMDESCRIPTION</code> to <code>GEOMDESCRIPTION_END</code> go to the specific fields</li>
	 *  <li>Lines inside the overlay comment handler description go to the display info</li>
	 *  </ul>
	 * @param displayInfo parameter to fill with the description lines of the display (colors, transparency ...)
	 * @param pivotInfo parameter to fill with the description lines of the pivots
	 * @param specificFieldsInfo parameter to fill with the lines related to the inner content of the item
	 */
	protected final void dispatchInfo(String description, @NotNull List<String> displayInfo, @NotNull List<String> pivotInfo, @NotNull List<String> specificFieldsInfo) {
		// Routes each line by the tag before the double colon. Pivot lines go to pivots wherever
		// they appear. Display tags inside a GEOMDESCRIPTION block stay with the specific fields,
		// since that block uses the same tag names. Lines inside an overlay comment handler block
		// go to display info.
		displayInfo.clear();
		pivotInfo.clear();
		specificFieldsInfo.clear();
		String[] lines = description.split("\n");
		boolean bInsideOverlayCommentHandlerDescription = false, bInsideGeomDescription = false;
		for (String l : lines) {
			String[] tmpSplit = l.split("::");
			switch (tmpSplit[0].trim()) {
				case "COLOR", "TRANSPARENCY", "DISPLAY_OVERLAY_NAME", "DISPLAY_OVERLAY_COMMENTS": if (bInsideGeomDescription==false) displayInfo.add(l); break; //display info field
				case "PIVOT", "PIV_DEF_PUBLIC", "PIV_STRUCT_PUBLIC" : pivotInfo.add(l);  break;
				case "OVERLAY_COMMENT_HANDLER": if (bInsideGeomDescription==false) {bInsideOverlayCommentHandlerDescription=true; displayInfo.add(l);} break; //get it into display info only if it is not inside the <code>GEOMDESCRIPTION</code> description which also uses same token name
				case "OVERLAY_COMMENT_HANDLER_END": if (bInsideGeomDescription==false) {bInsideOverlayCommentHandlerDescription=false; displayInfo.add(l);} break; //get it into display info only if it is not inside the <code>GEOMDESCRIPTION</code> description which also uses same token name
				case "GEOMDESCRIPTION": specificFieldsInfo.add(l); bInsideGeomDescription=true; break;
				case "GEOMDESCRIPTION_END": specificFieldsInfo.add(l); bInsideGeomDescription=false; break;
				default: if (bInsideOverlayCommentHandlerDescription) {/*line to be handle by OverlayCommentHandler*/displayInfo.add(l);} else {/*line to be handle by sub-class specific method*/specificFieldsInfo.add(l);}
			}
		}
	}

	/** Sets the user defined pivots and the public flags of the default and structure pivots from the pivot information.
	 * @param pivotInfo list of pivot info lines
	 * @see RvPivot
	 */
	private final void instantiatePivotInfoWithThisDescription(List<String> pivotInfo) {
		// PIV_STRUCT_PUBLIC lists indices separated by single spaces; each one marks that
		// structure pivot public, and out-of-range indices are ignored.
		for (String l : pivotInfo) {
			String[] tmpSplit = l.split("::");
			final String datumName = tmpSplit[0];
			String dataStr = tmpSplit.length==2? tmpSplit[1] : "";
			switch (datumName) {
				case "PIVOT":
					addLocalUserDefinedPivot_DUM(RvPivot.fromString(dataStr.trim()));
					break;
				case "PIV_DEF_PUBLIC":
				    boolean bDefPiv = Integer.parseInt(dataStr.trim())==1;
				    setDefaultPivotPublic(bDefPiv);
					break;
				case "PIV_STRUCT_PUBLIC":
					String[] indicesStr = dataStr.trim().split(" ");
					if (indicesStr==null || indicesStr.length<=0)
						break;
					for (String ind : indicesStr) {
						int pivotInd = Integer.parseInt(ind.trim());
						setStructurePivotFlag(pivotInd, true);
					}
				default:;
			}
		}
	}

	/** Sets the display fields of the current item.
	 * @param displayInfo list of description lines as they come out of {@link #dispatchInfo(String, List, List, List)}
	 */
	private final void instantiateDisplayInfoWithThisDescription(List<String> displayInfo) {
		// COLOR gives an opaque override color from R G B. Lines inside the overlay block are
		// collected, each preceded by a newline, and passed to a new comment handler at the end.
		String overlayCommentHandlerDescription = "";
		List<String> geomDescription = new ArrayList<>();
		boolean bInsideOverlayCommentHandlerDescription = false, bInsideGeomDescription = false;
		for (String l : displayInfo) {
			String[] tmpSplit = l.split("::");
			final String datumName = tmpSplit[0];
			String dataStr = tmpSplit.length==2? tmpSplit[1] : "";
			switch (datumName) {
				case "COLOR":
					String[] strSplit =dataStr.trim().split(" ");
					int r = Integer.parseInt(strSplit[0].trim());
					int g = Integer.parseInt(strSplit[1].trim());
					int b = Integer.parseInt(strSplit[2].trim());
					m_overrideColor = new Color(r, g, b);
					break;
				case "TRANSPARENCY":
					// TRANSPARENCY must come after COLOR, because it rebuilds the basis color with
					// the new alpha; getMyDisplayDescription writes them in that order.
					setTransparency(Float.parseFloat(dataStr.trim()), false);
					break;
				case "OVERLAY_COMMENT_HANDLER": if (bInsideGeomDescription==false) bInsideOverlayCommentHandlerDescription=true; break;
				case "OVERLAY_COMMENT_HANDLER_END": if (bInsideGeomDescription==false) bInsideOverlayCommentHandlerDescription=false; break;
				case "GEOMDESCRIPTION": bInsideGeomDescription=true; break;
				case "GEOMDESCRIPTION_END": bInsideGeomDescription=false; break;
				case "DISPLAY_OVERLAY_NAME": if(Integer.parseInt(dataStr.trim())==1) setDisplayOverlayName(true, false, false); else setDisplayOverlayName(false, false, false); break;
				case "DISPLAY_OVERLAY_COMMENTS": if(Integer.parseInt(dataStr.trim())==1) setDisplayOverlayComments(true, false, false); else setDisplayOverlayComments(false, false, false); break;
				default: 
					if (bInsideOverlayCommentHandlerDescription) { 
						/*line to be handle by OverlayCommentHandler*/
						overlayCommentHandlerDescription +="\n"+l;
					} else if (bInsideGeomDescription) { 
						geomDescription.add(l);
					} 
			} //end of switch (datumName), on each line of display information
		} //end of for on the line of display information
		instantiateOverlayCommentHandlerWithThisDescription(overlayCommentHandlerDescription);
	}

	/**
	 * Sets the fields that contain the inner content of this element using the description lines dispatched by
	 * {@link #dispatchInfo(String, List, List, List)} in {@link #instantiateSpecificFieldsWithThisDescription(String, RvSiteStructure)}.
	 * @param siteStructure parameter passed by the {@link #instantiateSpecificFieldsWithThisDescription(String, RvSiteStructure)} method.
	 */
	public abstract void instantiateInnerFieldsWithThisDescription(List<String> innerFields, RvSiteStructure siteStructure);

	/**
	 * Writes an item in CSV format
	 * @param vHeader the list of header as given by <code>getHeadersCSV</code>
	 * @see #getHeadersCSV()
	 */
	public void exportAsCSV(BufferedWriter writerCSV, Map<IProperty, String> vHeader) throws IOException {
		// vHeader is only checked for emptiness, and the row is built from getHeadersCSV. No line
		// break is written after the row.
		if (RvUtil.isNullOrEmpty(vHeader)) return;
		final String sRow = exportToLineCSV();
		writerCSV.write(sRow);
	}

	/**
	 * Whether the item can be exported as TXT file
	 */
	public boolean canExportAsTXT() {
		return false;
	}
	
	/**
	 * Writes data to a file for export, as text
	 * 
	 * @throws IOException
	 */
	public void exportItemTXT(BufferedWriter writerTXT) throws IOException {
		exportHeaderTXT(writerTXT);
		exportBodyTXT(writerTXT);
		exportFooterTXT(writerTXT);
	}

	/**
	 * Writes header for export, as TXT
	 * 
	 * @throws IOException
	 */
	public void exportHeaderTXT(BufferedWriter writerTXT) throws IOException {
		// The header line is a hash sign followed by the group path and item name from getPath.
		writerTXT.write("#"+getPath(true)+"\n");
	}
	
	/**
	 * Writes data for export, as TXT
	 * @throws IOException
	 */
	public void exportBodyTXT(BufferedWriter writerTXT) throws IOException {
		// Newlines in the comments are replaced with spaces so the notes fit on a single NOTES
		// line; empty comments write nothing.
		final String sNotes = comments().replace("\n", " ");
		if (!sNotes.isEmpty())
			writerTXT.write("$NOTES="+sNotes+"\n");
	}
	
	/**
	 * Writes attributes of the element for export, as TXT
	 * @throws IOException
	 */
	public void exportFooterTXT(BufferedWriter writerTXT) throws IOException {
		// One line per custom attribute: a dollar sign, the key, the configuration separator and
		// the value, with NULL for a missing value; then an extra line delimiter.
		final Iterator<RvCustomProperty> iterator = RvCustomProperty.streamAttributes().iterator();
		while (iterator.hasNext()) {
			final RvCustomProperty prop = iterator.next();
			String sKey = prop.getKey();
			Object value = prop.getValue(this);
			String sValue = value==null ? "NULL" : value.toString();
			writerTXT.write("$"+sKey+RvConfiguration.KEY_EQUALS+sValue+RvConfiguration.DELIM_LINE);
		}
		writerTXT.write(RvConfiguration.DELIM_LINE);
	}

	/**
	 * Whether the item can be exported as Circe file
	 */
	public boolean canExportAsCirce() {
		return false;
	}
	
	/**
	 * Writes data to a file for Circe export, as text
	 * 
	 * @throws IOException
	 */
	public void exportItemCirce(BufferedWriter writerCirce) throws IOException {
		exportHeaderTXT(writerCirce); //same as TXT file
		exportBodyCirce(writerCirce);
		exportFooterTXT(writerCirce); //same as TXT file
	}
	
	/**
	 * Writes data for Circe export, as text
	 * @throws IOException
	 */
	protected void exportBodyCirce(BufferedWriter writerTXT) throws IOException {
		//nothing
	}

	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Copies FIELD_NAMES so that the custom attribute columns added by getCustomHeadersCSV do
		// not alter the shared map.
		Map<IProperty, String> vValues = new LinkedHashMap<>(FIELD_NAMES);
		return getCustomHeadersCSV(vValues);
	}

	protected Map<IProperty, String> getCustomHeadersCSV(Map<IProperty, String> vValues) {
		//add attributes
		RvCustomProperty.streamAttributes().forEach(prop -> vValues.put(prop,prop.getNameScriptable()));
		return vValues;
	}
	
	/**
	 * Adds the custom attributes values of this element
	 * 
	 * @param mValues
	 *            Map of the values, by property
	 */
	private void addAttributesToMapString(Map<IProperty, String> mValues) {
		RvCustomProperty.streamAttributes().forEach(prop -> mValues.put(prop, prop.getValue(this).toString()));								 
	}

	/**
	 * Adds the center of the element, in native data coordinates, to the CSV values
	 * 
	 * @param vValues
	 *            Map of the values, by property
	 */
	protected void addCenterToLineCSV(Map<IProperty, String> vValues) {
		// The center is converted from engine data coordinates to the project's native coordinates
		// before formatting.
		final Points.Point3f pMotor = getCenter();
		if(pMotor==null) {
			return;
		}
		final Points.Point3d pt = getRelatedProject().getCopyDataToNatif(pMotor, true);
		RvUtilFormat.addStringMapExport(ItemProperty.CENTER_X, pt.xd(), vValues);
		RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Y, pt.yd(), vValues);
		RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Z, pt.zd(), vValues);
	}
	
	/** @return the row of this item in CSV, its values in the order of {@link #getHeadersCSV()} */
	public String exportToLineCSV() {
		return RvUtilExport.toLineForCSV(getHeadersCSV(), getValuesAsMapStrings());
	}

	protected void addPropertyToLineCSV(IProperty eField, Map<IProperty, String> vValues) {
		RvUtilFormat.addStringMapExport(eField, this.getValue(eField), vValues);
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		// Column order: name, station, group path, the matrix cells in the active system, then
		// comment, hyperlink, color and the custom attributes.
		final Map<IProperty, String> mFields = getValuesAsMapStrings(RvDEBase.BaseProperty.NAME, ItemProperty.NAME_STATION, ItemProperty.GROUP_PATH);
		// add the matrix
		RvDEItem.getMapStringMatrix(this, mFields);
		insertValuesAsMapStrings(mFields, RvDEBase.BaseProperty.COMMENT, RvDEElement.ElementProperty.HYPERLINK, RvDEElement.ElementProperty.COLOR);
		addAttributesToMapString(mFields);
		return mFields;
	}

	private static void getMapStringMatrix(RvDEItem item, Map<IProperty, String> mFields) {
		// The exported matrix chains inner to data, data to common, common to the active system,
		// then conversion to real units; identity when the conversion gives null. Origin cells
		// come first, then the axis columns.
		final IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		final RvProject projItem = item.getRelatedProject();
		
		Matrices.Mat4d matDataToCommon = projItem!=null ? projItem.getMatDataToCommon(false) : null;
		Matrices.Mat4d mtxCommonToInnerCS = csDest!=null ? csDest.getCommonToInner() : null;
		Matrices.Mat4d mtxInnerToActiveCS = RvMatrixTransformation.prod(mtxCommonToInnerCS, matDataToCommon, item.getTransformationMatrix());
		Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(mtxInnerToActiveCS);
		if(mtx==null) {
			mtx = RvMatrixTransformation.getIdentity4d();
		}
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX03, mtx.m03, mFields);
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX13, mtx.m13, mFields);
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX23, mtx.m23, mFields);
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX00, mtx.m00, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX10, mtx.m10, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX20, mtx.m20, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX01, mtx.m01, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX11, mtx.m11, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX21, mtx.m21, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX02, mtx.m02, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX12, mtx.m12, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX22, mtx.m22, mFields);
		RvUtilFormat.addStringMapExport(ItemProperty.ROTATION, RvTransformations.getRotationAsString(new Matrices.Mat4f(mtx), false), mFields); 
	}

	/**
	 * Gets the names for the columns in the TXT export file headers ; none by default
	 */
	public RvTranslation[] getExportFileHeaderTXT() {
		return new RvTranslation[0];
	}

	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		
		if (displayPivots)
			drawPivotsOverlay(canvas, draw);

		drawBaseOverlay(canvas, draw);
	}

	/** Draws the pivots of this item, if any, when it is selected and valid */
	public void drawPivotsOverlay(@NotNull RvCanvas3D canvas, @NotNull Graphics2D draw) {
		// Pivots are drawn only for a selected, valid item and not while the mouse is dragged; the
		// selected pivot is highlighted.
		if (!hasPivots())
			return;
		if (nbPivots()==0)
			return;
		if (isSelected()==false || !isValid() || RvEditContextManager.getCurrent().mouseIsDragged)
			return;
		
		for (int pivotInd=0; pivotInd<nbPivots(); pivotInd++) {
			final RvPivot pivot = getPivot(pivotInd);
			pivot.drawOverlay(draw, canvas, this, getRelatedProject(), selectedPivotIndex()==pivotInd);
		}
	}
	
	/** Draws the overlay comments of this item, if any
	 * @see RvOverlayCommentHandler */
	public void drawBaseOverlay(RvCanvas3D canvas, Graphics2D draw) {
		if (overlayCommentHandler()!=null)
			overlayCommentHandler().drawOverlay(canvas, draw);
	}

	@Override
	public boolean selectOverlay(int pixelPosX, int pixelPosY, RvCanvas3D canvas) {
		return overlayCommentHandler()!=null ? overlayCommentHandler().selectOverlay(pixelPosX, pixelPosY, canvas) : false;
	}

	@Override
	public int nbVerticesOverlay() {
		return overlayCommentHandler()!=null ? overlayCommentHandler().nbVerticesOverlay() : 0;
	}

	@Override
	public Points.Point2i vertexOverlay(int i, RvCanvas3D canvas) {
		return overlayCommentHandler()!=null ? overlayCommentHandler().vertexOverlay(i, canvas) : null;
	}

	/** Indices from 1000 on select a pivot, lower ones a vertex of the overlay comment handler */
	@Override
	public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D c3d) {
		// Example: 1003 selects pivot 3, while 2 selects vertex 2 of the comment handler.
		if (i>=PIVOT_START_INDEX) {
			setSelectedPivotIndex(i-PIVOT_START_INDEX, true);
		} else {
			if (overlayCommentHandler()!=null)
				overlayCommentHandler().setSelectedVertexOverlayIndex_DUM(i, c3d);
		}
	}

	@Override
	public int selectedVertexOverlayIndex(Canvas3D c3d) {
		return overlayCommentHandler()!=null ? overlayCommentHandler().selectedVertexOverlayIndex(c3d) : -1;
	}

	/** Returns the number of points of the high resolution geometry of this item. */
	public abstract int nbPoints3DHR();
	
	/** Returns the number of triangles of the high resolution geometry of this item. */
	public abstract int nbTriangles3DHR();
	
	/** Returns the number of points of this item in its displayed shape. */
	public abstract int nbPoints3DInShape();
	
	/** Returns the number of triangles of this item in its displayed shape. */
	public abstract int nbTriangles3DInShape();
	
    /** Synchronizes the parameters of this item with the application state ; does nothing by default. */
	public void synchronizeParametersWithAppState(boolean bUpdateAppearance) {
	}

    

    
    
    // ************************************** //
    // ***** INTERFACE IMPLEMENTATION : PICKING  ****** //
    // ************************************** //

    protected int getClosestSegmentIndexOnScreen(int mouseX, int mouseY, Transform3D localRefToVW, RvCanvas3D canvas){
        // parcourir les segments de la polyline. Pour chaque segment, projeter le segment (via la transfo locale vers ref vue)
        // puis faire le calcul c1-c2 dans le repère de l'écran
        // objectif : trouver le segment dont la projection est la plus proche de la position de la souris
        double distMin = Double.POSITIVE_INFINITY;
        // Projects each pair of consecutive vertices to pixels and keeps the segment closest to
        // the mouse; with fewer than two vertices it returns -1.
        int indMin = -1;
        for(int i=0; i<this.nbVertices()-1; i++){
            Points.Point3f P1 = this.getCopyVertex(i, false);
            Points.Point3d P1_VW = new Points.Point3d(P1.x, P1.y, P1.z);
            localRefToVW.transform(P1_VW); // projeter dans le repere de la vue
            Points.Point2d P1ProjImagePlate = canvas.get3DTo2DPoint(P1_VW); // en pixels

            Points.Point3f P2 = this.getCopyVertex(i+1, false);
            Points.Point3d P2_VW = new Points.Point3d(P2.x, P2.y, P2.z);
            localRefToVW.transform(P2_VW);
            Points.Point2d P2ProjImagePlate =  canvas.get3DTo2DPoint(P2_VW); // en pixels

            double dist =   RvAlgoSegment.distanceAuSegment(mouseX, mouseY, P1ProjImagePlate, P2ProjImagePlate);
            if(dist<distMin){
                distMin = dist;
                indMin = i;
            }       
        }       
        return indMin;
    }

    /**
     * In the case an item is being constructed using points, and there is an already existing previous point, 
     * return the index of the next supposed point in the item (the actual index in the item should equal that value after saving)
     * @param pointCoordsVW position of the new "next point" in World coordinates
     * @param localRefToVW transformation that allows projection of points from the object's reference to the view's reference
     * @param canvas canvas of the view
     * @return index of the next point
     * */
    public int getClosestNextPointIndexOnScreen(Points.Point3d pointCoordsVW, Transform3D localRefToVW, RvCanvas3D canvas){

        // No segment gives the last index. The last segment chooses between appending (n) and
        // inserting before the last vertex (n-1) depending on the side of the point; any other
        // segment i gives i+1. Example: 5 vertices and closest segment 1 give 2.
        Points.Point2d pointProjImagePlate =   canvas.get3DTo2DPoint(pointCoordsVW); // en pixels
        int closestSegmentInd = this.getClosestSegmentIndexOnScreen((int)pointProjImagePlate.x, (int)pointProjImagePlate.y, localRefToVW, canvas);
        int index = -1;
        if(closestSegmentInd==-1){ // cas particulier : aucun segment trouvé
            index = this.nbVertices()-1;
        }
        else if(closestSegmentInd==this.nbVertices()-2){
            // calculer la position par rapport au segment P1-P2

            Points.Point3f P1 = this.getCopyVertex(closestSegmentInd, false);
            Points.Point3f P2 = this.getCopyVertex(closestSegmentInd+1, false);
            
            int posInfo = RvAlgoSegment.positionParRapportAuSegment(pointCoordsVW, P1, P2);
            if(posInfo==1)
                index = this.nbVertices();
            else
                index = this.nbVertices()-1;
        }
        else
            index = closestSegmentInd+1;

        return index;
    }       

    /**
     * Return a single integer that identifies the face that is hovered at given mouse coordinates.
     * @param mouseX 
     * @param mouseY
     * @param canvas : the current canvas used for the projection
     * @param eye : position of the eye.
     * @param distanceThresholdPix
     * @return -1 if no face is found, or the face index otherwise.
     */
    @Override
    public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix) {
        // These defaults report nothing hovered; subclasses with faces, edges or vertices override
        // them.
        return -1;
    }
    
    /**
     * Return the index of the edge that is hovered at given mouse coordinates.
     * @param mouseX : mouse abscissa
     * @param mouseY : mouse ordinate
     * @param canvas : the current canvas used for the projection
     * @param eye : position of the eye.
     * @param toleranceInPixels 
     * @return -1 if no edge is found, or the edge index otherwise.
     */
    @Override
    public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double toleranceInPixels) {
        return -1;
    }

    /**
     * Return the index of the vertex that is hovered at given mouse coordinates.
     * @param mouseX : mouse abscissa
     * @param mouseY : mouse ordinate
     * @param canvas : the current canvas used for the projection
     * @param eye : position of the eye.
     * @param distanceThresholdPix 
     * @return -1 if no vertex is found, or the nearest vertex index otherwise.
     */
    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix) {
        return -1;
    }

    /**
     * Return the overlay index of the vertex that is hovered at given mouse coordinates.
     * Comment handler indices come first; pivot indices are offset by 1000.
     * @param mouseX : mouse abscissa
     * @param mouseY : mouse ordinate
     * @param pov 
     * @param canvas : the current canvas used for the projection
     * @param eye : position of the eye.
     * @param direction
     * @param toleranceInPixels 
     * @return -1 if no vertex is found, or the nearest vertex index otherwise.
     */
    @Override
    public int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov pov, RvCanvas3D canvas, Points.Point3d eye, Vectors.Vector3d direction, double toleranceInPixels) {
        // A chaque appel cette méthode calcule les poignées du commentHandler.

        int hoveredInd = -1;
        // Comment handler handles take precedence over pivots.
        if (m_commentHandler != null)
            hoveredInd = m_commentHandler.getHoveredOverlayVertexIndex(mouseX, mouseY, pov, canvas, eye, direction, toleranceInPixels);
        if(hoveredInd != -1)
            return hoveredInd;
        
        
        hoveredInd = getHoveredOverlayPivotIndex(mouseX, mouseY, canvas, toleranceInPixels);
        if (hoveredInd != -1)
            return PIVOT_START_INDEX + hoveredInd;
                
        return -1;
    }

    /**
     * Return the index of the overlay pivot that is hovered at mouse position.
     * @param mouseX
     * @param mouseY
     * @param canvas
     * @param toleranceInPixels
     * @return The pivot index, or -1 if no pivot is hovered.
     */
    private int getHoveredOverlayPivotIndex(int mouseX, int mouseY, RvCanvas3D canvas, double toleranceInPixels) {
        // Returns -1 for items without pivots. Each pivot is taken into the common system before
        // being tested against the mouse.
        if (!hasPivots())
            return -1;
                    
        Points.Point2i Ppix = new Points.Point2i(mouseX, mouseY);
        double dmin2pix = Double.POSITIVE_INFINITY;
        int imin = -1;
        this.getTransformationMatrixByRef();
        Points.Point3f PinDataSys = new Points.Point3f();
        Points.Point3d PinCommonSys = new Points.Point3d();
        for(int i=0; i<this.nbPivots(); i++){
            RvPivot pivot = this.getPivot(i);
            
            PinDataSys.set(pivot.getPositionInDataSystem(this));
            PinCommonSys = IRvProject.data2Common(PinDataSys, this.getRelatedProject());
            // The returned distance is compared with the squared tolerance; with a tolerance of 5,
            // the nearest pivot must be within 25.
            double d2pix = RvCanvas3DHelper.pointIsHovered(Ppix.x, Ppix.y, PinCommonSys, canvas, toleranceInPixels);
            if(d2pix< dmin2pix){
                dmin2pix = d2pix;
                imin = i;
            }
        }

        if(imin != -1 && dmin2pix<toleranceInPixels*toleranceInPixels)
            return imin;
            
        return -1;
    }

    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, RvCanvas3D canvas){       
        // There is no pixel threshold: the nearest vertex wins however far away it is. Errors on a
        // vertex are logged and that vertex is skipped.
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;
        for(int i=0; i<this.nbVertices(); i++){
            try{
                Points.Point3f vertex = this.getCopyVertex(i, false);
                if(vertex != null){     
                    double dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
                    if(dist<distMin){
                        distMin = dist;
                        indMin = i;
                    }
                }
            }catch(Exception e){
                Rvlog.logger.error(e.getMessage());
            }
        }       
        return indMin;
    }   

    /** Distance in pixels between the projection of a data system point and the mouse position. */
    public double getPixelDistance(double xInDataSyst, double yInDataSyst, double zInDataSyst, int mouseX, int mouseY, RvCanvas3D canvas) {
        // Euclidean pixel distance; a projection at (103, 204) and the mouse at (100, 200) give 5.
        Points.Point2d vertexProjImagePlate = canvas.getImagePlateCoordinates(xInDataSyst, yInDataSyst, zInDataSyst, getRelatedProject());
        return Math.sqrt((vertexProjImagePlate.x - mouseX) * (vertexProjImagePlate.x - mouseX)
                + (vertexProjImagePlate.y - mouseY) * (vertexProjImagePlate.y - mouseY));
    }

    public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
        // Default behavior: do nothing
        return false;
    }
    
    
    // ************************************** //
    // ***** INTERFACE IMPLEMENTATION : LOCATOR  ******* //
    // ************************************** //
    
     /**
     * Return a string that describe in which state is managed the location
     * @return one of : <code>"ASSIGNED_AUTO"</code>, <code>"ASSIGNED_CUSTOM"</code>, <code>"ASSIGNED_UNKNOWN"</code> , <code>"ASSIGNED_NONE"</code>
     */
    public String getBestVisibleLocatorStatus() {   
        
        // test failed
        String calculationStatus = this.getStringMetadata("BEST VISIBLE LOCATOR STATUS");
        // FAILED and CUSTOM come from the BEST VISIBLE LOCATOR STATUS metadata, compared ignoring
        // case. Then no stored locators gives NONE, and two null entries give UNKNOWN.
        if ("FAILED".toLowerCase().equalsIgnoreCase(calculationStatus)) 
            return "ASSIGNED_UNKNOWN";
        
        // test custom
        if ("CUSTOM".toLowerCase().equalsIgnoreCase(calculationStatus)) 
            return "ASSIGNED_CUSTOM";
        
        // test none
        RvLocator locators[] = getStoredBestVisibleLocators();
        if (locators == null) 
            return "ASSIGNED_NONE";
        
        // test unknown
        if (locators[0] == null && locators[1] == null)
            return "ASSIGNED_UNKNOWN";
       
        // else
        return "ASSIGNED_AUTO";
    }

    /**
     * Return the best visible locator of this item.
     * If the item was set to local view, return the locator that was saved during item construction.
     * Else (2D or 3D view), call the mother method.
     * @param bCalculateIfMissing    if no locator is actually stored and it is relevant to do so, then calculate it
     * @param bCalculateLegacy      calculate best visible locator following the legacy algorithm
     * @param bFireEvent
     * @return best visible locator
     */
    @Override
    public RvLocator getBestVisibleLocator(boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent) {
        // In local show modes the locator is looked up by the stored source name in the site
        // structure; null when there is no structure.
        if(showMode() == RvAppState.ItemShowMode.LOCAL || showMode() == RvAppState.ItemShowMode.LOCAL_AND_3D) {
            RvSiteStructure siteStructure = null;
            if (this.getRelatedProject() != null)
                siteStructure = this.getRelatedProject().getSiteStructure();
            if (siteStructure != null)
                return siteStructure.getLocator(m_srcLocatorName);
            else
                return null;
        }
        else
            return super.getBestVisibleLocator(bCalculateIfMissing, bCalculateLegacy, bFireEvent);
    }

    /**
     * Locate this item on the key plan, except in local show mode.
     */
    @Override
    public void locateOnKeyPlan() {
        // Items in LOCAL show mode are not placed on the key plan.
        if (showMode() == RvAppState.ItemShowMode.LOCAL)
            return;
        super.locateOnKeyPlan();
    }
    
   
    
    
    // ************************************** //
    // ********** INTERFACE IMPLEMENTATION  ******* //
    // ************************************** //
    
    public void doneCreating_DUM() {
        // reset shape to wake up renderer : render calculation need transform which has (just now) change
        makeShapeObsolete();

        // reset inner matrices, because they could have been used for measurement while
        // the item was being created
        calculateInnerFields();

        // The item is marked fully created last, after its shape and inner fields have been
        // refreshed.
        setFullyCreated(true);
    }

    // Links the item to the nodes of the model octree of its group structure.
    public void updateModelOctreeLink() {     
        // Skipped without a project, for items flagged unreferenced, or for group id 0.
        IRvProject relatedProject = this.getRelatedProject();
        if (relatedProject == null || isUnreferencedInModelOctree())
            return;

        // if it has not been stored into any group, then it can't be contained in any model octree cell
        if (m_itemGroupId == 0)
            return;

        RvGroupStructure relatedGroupStructure = relatedProject.getGroupStructure();
        if (relatedGroupStructure == null)
            return;

        updateModelOctreeLink(relatedGroupStructure.getModel3DOctree());
    }
    /**
     * Computes the new node set first, detaches the item from the nodes it no longer occupies,
     * then attaches it to every new node, including nodes that already held it.
     */
    public void updateModelOctreeLink(RvModel3DOctree modelOctree) {     
        // get nodes that replace the old nodes
        Set<RvOctreeNode> octreeNodes = (modelOctree != null) ? modelOctree.getNodes(this, true, false): null;

        // remove item adherences from old nodes
        if ( ! RvUtil.isNullOrEmpty(m_octreeNodes)) {
            for (RvOctreeNode node : m_octreeNodes) {
                if (octreeNodes == null || ! octreeNodes.contains(node)) // the node held the item before, but does not anymore
                    node.removeModel(this);
            }
        }
        m_octreeNodes = octreeNodes;

        // add item adherences to new nodes
        if ( ! RvUtil.isNullOrEmpty(m_octreeNodes)) {
            for (RvOctreeNode node : m_octreeNodes)
                node.addModel(this);
        }
    }


    
    public boolean deportDescriptionInAttachedFile() {
        return this.deportDescriptionInAttachedFile;
    }

    public void setDeportDescriptionInAttachedFile_DUM(boolean deport) {
        this.deportDescriptionInAttachedFile = deport;
    }

    public void setTransientBufferStartIndex(long ind) {
        m_transientBufferStartIndex = ind;
    }

    public long getTransientBufferStartIndex() {
        return m_transientBufferStartIndex;
    }

    public void setTransientBufferSpecificStartIndex(long ind) {
        m_transientBufferSpecificStartIndex = ind;
    }

    public long getTransientBufferSpecificStartIndex() {
        return m_transientBufferSpecificStartIndex;
    }

    public void setTransientBufferEndIndex(long ind) {
        m_transientBufferEndIndex = ind;
    }

    public long getTransientBufferEndIndex() {
        return m_transientBufferEndIndex;
    }

    /**
     * Resetting the offsets prevents writeBinary from copying from the buffer.
     */
    public void clearTransientIndices() {
        setTransientBufferStartIndex(-1);
        setTransientBufferSpecificStartIndex(-1);
        setTransientBufferEndIndex(-1);
    }

    /**
     * Uses the cached group field, not getGroup, so it is null until the group has been resolved
     * or set.
     */
    public RvTransientData getRelatedTransientData() {
        return (m_itemGroup == null) ? null : (m_itemGroup.relatedTransientData());
    }

    /**
     * Same lookup as getRelatedTransientData, returning only its buffer.
     */
    public byte[] getTransientBuffer(){
            if (m_itemGroup == null)
                return null;
            else {
                if (m_itemGroup.relatedTransientData() == null)
                    return null;
                else
                    return m_itemGroup.relatedTransientData().buffer;
            }
    }       

    protected Path getTransientPath() {                             
        return (m_itemGroup != null) ? m_itemGroup.getTransientPath() : null;
    }
    
    /**
     * Transient items use the group's transient path. Otherwise only items with a deported
     * description have a root: the DE file named after the id if it exists, or else the file named
     * after the id with the MSZ extension inside a folder named after the id.
     */
    public Path getTextureRootPath() {    
        if (RvDE.isTransient(this))
            return getTransientPath();    
        
        if (getRelatedProject() == null) {
            if(appState() != null)
                Rvlog.logger.debug("Item " + getName() + " is attached to no project (not allowed)");
            return null;
        }
        
        if(this.deportDescriptionInAttachedFile()){
            Path textureRootPath = null;
            
            String dirDE = this.getRelatedProject().getDEDirectory();
            if (dirDE == null)
                return null;
            
            // 2 cas possibles :
            //      soit msz n'a pas été nommé id+ext
            if (RvUtilFile.isExistingFile(Paths.get(dirDE, String.valueOf(this.id()))))
                textureRootPath = Paths.get(dirDE, String.valueOf(this.id()));
                
            // ou alors
            else if (RvUtilFile.isExistingDirectory(Paths.get(dirDE, String.valueOf(this.id())))) {
                // dossier de la DE contenant le fichier id+ext
                Path filePath = Paths.get(dirDE, String.valueOf(this.id()), String.valueOf(this.id())+RvUtilFormat.EXT_MSZ.getDotExt());

                if (RvUtilFile.isExistingFile(filePath))
                    textureRootPath = filePath;
            }
        
            return textureRootPath;
        }
        else
            return null;
    }
    
    
    
    
    // ************************************** //
    // ******** TRANSFORMATION METHODS ******** //
    // ************************************** //  
    
    /**
     * Return center of item, taken from the translation of the transformation matrix.
     * Subclass can override this method.
     * @return
     */
    @Override
    public @NotNull Points.Point3f getCenter() {
        // A new point built from the translation column of the matrix.
        return new Points.Point3f(m_transformationMatrix.m03, m_transformationMatrix.m13, m_transformationMatrix.m23);
    }

    /**
     * Give the center in active system.
     * @return coordinates in active system.
     */
    public Tuple3 getCenterRealActive() {
        // Return in the active system, if any
        return getCoordinateReal(getCenter(), true).toPoint3d();
    }

    /**
     * Return coordinates in the current active coordinate system, or in the real system of the motor coordinates.
     * @param ptDataMotor   data coordinates in motor system
     * @param bActiveOut    if true, return coordinates in the active system; else convert the motor coordinates to real
     * @return
     */
    protected @Nullable Tuple3 getCoordinateReal(@NotNull Tuple3 ptDataMotor, boolean bActiveOut) {
        // Return in the active system, if any
        if (bActiveOut) {
            // With bActiveOut the point goes to the current selection's coordinate system in real
            // units; otherwise only the motor-to-real conversion is applied.
            IRvCoordinateSystem csActive = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            return getRelatedProject().getDataToDestReal(ptDataMotor.xd(), ptDataMotor.yd(), ptDataMotor.zd(), csActive);
        }
            
        // Return in the default system
        return (RvTransformations.motorToReal(ptDataMotor.toPoint3d()));
    }

    /**
     * Give current orientation in roll-pitch-yaw coordinates.
     * @return vector of angles
     */

    public Vectors.Vector3d getEulerAngles(){
        return RvMatrixTransformation.getRollPitchYaw(m_transformationMatrix);
    } 

    /** From data reference system, go to global inner reference system. */
    public void fromDataToInner(Points.Point3f result) {
        // Transforms the point in place; a null inverse leaves it unchanged.
        if(m_calculatedTransformationMatrixInverse == null) return;
        m_calculatedTransformationMatrixInverse.transform(result);
    }
    /** From global inner reference system, go to data reference system. */
    public void fromInnerToData(Points.Point3f result) {
        if( getTransformationMatrixByRef() == null) return;
        getTransformationMatrixByRef().transform(result);
    }

    @Override
    public Matrices.Mat4f getTransformationMatrixByRef() { return m_transformationMatrix; }

    @Override
    public Matrices.Mat4f getTransformationMatrixInverseByRef() { return m_calculatedTransformationMatrixInverse; }
    
    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // Changes only the translation and recomputes the inverse; bInformWorld is not used here.
        RvMatrixTransformation.setTranslation(m_transformationMatrix, x, y, z);
        calcInverse();
        return true;
    }

    private void calcInverse() {
        // For a singular matrix, the rotation is restored (translation kept) before inverting
        // again. Any other failure resets both matrices to identity.
        m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
        try {
            m_calculatedTransformationMatrixInverse.invert();
        } catch (SingularMatrixException ex) {
            Rvlog.logger.error("Singular matrix inversion! Resetting to identity rotation.");
            RvMatrixTransformation.restoreRotation(m_transformationMatrix);
            m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
            m_calculatedTransformationMatrixInverse.invert();
        } catch (Exception e) {
            Rvlog.logger.error("Invalid matrix on item: {}, id={}, matrix:\n{}", getName(), id(), m_transformationMatrix);
            Rvlog.logger.error(Rvlog.toString(e));
            m_transformationMatrix.setIdentity();
            m_calculatedTransformationMatrixInverse.setIdentity();
        }
    }

    
    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx) {
        // Copies the values into the existing matrix object, so callers holding
        // getTransformationMatrixByRef see the change; null means identity.
        if(mtx == null)
            m_transformationMatrix.setIdentity();  
        else {
            m_transformationMatrix.set(mtx);
        }
        m_transformationScale = m_transformationMatrix.getScale();
        calcInverse();  
    }
    public void setTransformationMatrix_DUM(Matrices.Mat4d mtx) {
        // Converted to float precision before being stored.
        setTransformationMatrix_DUM(mtx == null ? null : new Matrices.Mat4f(mtx));
    }
    /** Sets the matrix and drops the shape built with the former one. */
    public void setTransformationMatrix(Matrices.Mat4f mtx) {
        setTransformationMatrix_DUM(mtx);
        makeShapeObsolete();
    }
    public void addTransform_DUM(Matrices.Mat4d mtx) {
        // add the new transform at the matrix end
        if (mtx == null)
            return;
        // The new matrix is mtx times the current one, so mtx acts after the current transform; a
        // translation by (1,0,0) moves the item's origin by one data unit.
        Matrices.Mat4d matrixToApply = new Matrices.Mat4d(mtx);
        matrixToApply.mul(this.getTransformMatrix_4d());
        setTransformationMatrix_DUM(matrixToApply);
        
    	// reset transformation matrix and inv matrix in item
        calculateInnerFields();
	}
    /** Applique la transformation mtx au mobile, relativement. */
    @Override
    public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx,
                RvConfigurationManager referenceProperties, boolean isInnerSystem,
                boolean bFireEvent, boolean bLightOperation) {
        return applyTransform(mtx, referenceProperties, true, isInnerSystem,
                                                    bFireEvent, bLightOperation);
    }
    /** Applique la transformation mtx au mobile, de manière absolue. */
    @Override
    public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx,
                RvConfigurationManager mgrProperties, boolean bFireEvent, boolean bLightOperation) {
        return applyTransform(mtx, mgrProperties, false, false, bFireEvent, bLightOperation);
    }
    /**
     * Apply a relative or absolute transformation to the item.
     * @param mtx transformation to apply
     * @param referenceProperties	reference configuration properties
     * @param isRelative true for relative transformation, false for absolute
     * @param isInnerSystem	if relative, determines whether transformation should be read in inner or external coordinates; unused if absolute transform
     * @param bFireEvent
     * @return new matrix
     */
    private Matrices.Mat4f applyTransform(Matrices.Mat4d mtx,
                RvConfigurationManager referenceProperties, boolean isRelative, boolean isInnerSystem,
                                                            boolean bFireEvent, boolean bLightOperation) {
        // Without bFireEvent only the shape is made obsolete. Heavy operations with events also
        // clear the structure modification manager, reset the manipulator and stamp the date;
        // light ones only fire MATRIX_MODIFIED.
        Matrices.Mat4f newLocalToWorldMtx = (isRelative) ?
                applyRelativeTransformForAnimation_DUM(mtx, referenceProperties, isInnerSystem) :
                applyAbsoluteTransformForAnimation_DUM(mtx, referenceProperties);

        // reset my shape
        makeShapeObsolete();

        if ( ! bFireEvent)
            return newLocalToWorldMtx;

        fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, bLightOperation);

        if( ! bLightOperation) {
            // reset the configuration manager's diff config
            RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
            if (structureModificationManager != null)
                structureModificationManager.removeAllConfigurationItems();
            // reset the manipulator
            RvManipulatorManager.getInstance().clear();
            // update date modif de l'item
            setDateModified(new Date(), false);
        }       
        return newLocalToWorldMtx;
    }



    // ************************************** //
    // ************ BASIC ACCESSORS ************* //
    // ************************************** //
    
    public RvPrimIndexedMesh getMesh() {
        return getMesh(false, false, 0, 0, 0, false, false);
    }
    public abstract RvPrimIndexedMesh getMesh(boolean bClip, boolean bInvertClip, double dtValue, int allowedClippingDirections, double dtValueForClipping, boolean bExtrusion, boolean bForceEstimate);

    public abstract boolean canProvideMesh();
    
    /**
     * Default keeps the caller's threshold; subclasses override it to widen or narrow picking.
     */
    public double overridePickingOffsetThreshold(double defaultVal) {
        return defaultVal;
    }
    
    /**
     * Return whether the handler can modify shapes (commentHandler's buttons)
     */
    public boolean allowCommentHandlerTargetModify() {
        return m_statusFlag.allowCommentHandlerTargetModify();
    }
    /**
     * Return whether the comments are always drawn in overlay.
     */
    public boolean alwaysOverlayDrawComments() {
        return m_statusFlag.alwaysOverlayDrawComments();
    }
    public boolean alwaysOverlayDrawName() {
        return m_statusFlag.alwaysOverlayDrawName();
    }
    
    
    
    // ************************************** //
    // ************** QUICK TOOLS *************** //
    // ************************************** //

    @Override
    public boolean isCommentOverlayShown() { return m_statusFlag.isCommentOverlayShown(); }


    /**
     * Toggle the comment overlay.
     * @param bShow
     * @param bInformWorld
     * @return 
     */
    @Override
    public boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld) {
        return setDisplayOverlayComments(bShow, bInformWorld, bInformWorld);
    }

    /**
     * Toggle the name overlay.
     * @param val 
     * @param bFireEvent 
     */
    @Override
    public void setNameOverlayShown(boolean val, boolean bFireEvent) {
        setDisplayOverlayName(val, bFireEvent, bFireEvent);
    }
    @Override
    public boolean isNameOverlayShown() { return m_statusFlag.isNameOverlayShown(); }

    
    /**
     * Views in which the item can be edited.
     */
    public boolean allowsEditingInTopView() {
        return m_statusFlag.allowsEditingInTopView();
    }
    public boolean allowsEditingInPovView() {
        return m_statusFlag.allowsEditingInPovView();
    }
    public boolean allowsEditingIn3DView() {
        return m_statusFlag.allowsEditingIn3DView();
    }

    @Override
    public boolean itemCanBeEdited(RvLocator locator)
    {
        // Locator show modes need a locator: SHOW_FOR_LOCATOR needs the source locator,
        // SHOW_EXCEPT_LOCATOR any other one. Geometry-constrained items also need an app state,
        // and then accept no locator, a calibrated locator or the source locator.
        if (!allowsOperation(OPERATION_MODIFY_ME)) {
            return false;
        }

        switch (showMode()) {
            case SHOW_FOR_LOCATOR: {
                if (locator == null) {
                    return false;
                }
                if (m_srcLocatorName == null || !m_srcLocatorName.equals(locator.name())) {
                    return false;
                }
                break;
            }
            case SHOW_EXCEPT_LOCATOR: {
                if (locator == null) {
                    return false;
                }
                if (m_srcLocatorName == null || m_srcLocatorName.equals(locator.name())) {
                    return false;
                }
                break;
            }
        }
        if (!isGeometryConstrained()) {
            return true;
        }
        if (appState() == null) {
            return false;
        }
        if (locator == null) {
            return true;
        }
        if (locator.isCalibrated()) {
            return true;
        }
        if (locator.name().equals(m_srcLocatorName)) {
            return true;
        }
        return false;
    }

    @Override
    public RvDEItemGroup getAssemblyRoot()
    {
        return m_itemGroup != null ? m_itemGroup.getAssemblyRoot() : null;
    }

    @Override
    public boolean itemCanBeEdited()
    {
        // Clash contributors cannot be edited. Within an assembly, only a root group that holds
        // just this item and has no child groups is editable.
        if (!allowsOperation(OPERATION_MODIFY_ME)) {
            return false;
        }
        if (m_statusFlag.isClashContributor()) {
            return false;
        }
        if (m_itemGroup == null) {
            return true;
        }
        boolean bEditable = true;
        if (isOrBelongsToAssembly()) {
            RvDEItemGroup assemblyRoot = m_itemGroup.getAssemblyRoot();
            if (assemblyRoot != m_itemGroup || m_itemGroup.hasChildren() || m_itemGroup.nbRelatedItems() > 1) {
                bEditable = false;
            }
        }
        return bEditable;
    }

    @Override
    public boolean allowsEditingInFrameType(RvAppState.FrameType frameType)
    {
        // A null frame type only needs the general edit check; unknown frame types are refused.
        if (!itemCanBeEdited()) {
            return false;
        }
        if (frameType == null) {
            return true;
        }
        switch (frameType) {
            case POV:
                return allowsEditingInPovView();
            case TOP_VIEW:
                return allowsEditingInTopView();
            case VIEW3D:
                return allowsEditingIn3DView();
            default:
                return false;
        }
    }

    public boolean isGeometryConstrained()
    {
        return m_statusFlag.isGeometryConstrained();
    }

    @Override
    public boolean isPointLike()
    {
        return m_statusFlag.isPointLike();
    }

    public boolean isHovered()
    {
        return RvSelectionManager.isElementHovered(this);
    }

	public boolean isHoveredOrBelongsToHoveredAssembly()
	{
		// True when the item itself is hovered or its assembly root is the hovered assembly.
		if (isHovered()) {
			return true;
		}
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		if (selectionManager == null) {
			return false;
		}
		RvDEItemGroup hoveredAssembly = selectionManager.getMyHoveredAssembly();
		if (hoveredAssembly == null) {
			return false;
		}
		if (getAssemblyRoot() == hoveredAssembly) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSelected() {
        return RvSelectionManager.isElementSelected(this);
    }

	public boolean isSelectedOrBelongsToMultipleSelection()
	{
		// Checks direct selection, then selected assembly groups, then the selection manager's
		// multi-selection.
		if (isSelected()) {
			return true;
		}
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		if (selectionManager == null) {
			return false;
		}
		Set<RvDEItemGroup> selectedAssemblies = selectionManager.getSelectedAssemblyGroups();
		if (!RvUtil.isNullOrEmpty(selectedAssemblies) && selectedAssemblies.contains(getAssemblyRoot())) {
			return true;
		}
		return selectionManager.belongsToMultiSelection(this);
	}

    public boolean allowsCommentsEditing()
    {
        return m_statusFlag.allowsCommentsEditing();
    }

    public boolean isDrawnByDefault()
    {
        return m_statusFlag.isDrawnByDefault();
    }

    @Override
    public boolean isDrawnOnTopView()
    {
        return m_statusFlag.isDrawnOnTopView();
    }

    @Override
    public boolean isDrawnOnPovView()
    {
        return m_statusFlag.isDrawnOnPovView();
    }

    @Override
    public boolean isDrawnOn3DView()
    {
        return m_statusFlag.isDrawnOn3DView();
    }

    /**
     * An item still being created is shown in every panel; otherwise the panel's frame type picks
     * the flag.
     */
    public boolean isShown(RvPanel panel)
    {
        // an item that is not fully created yet is always shown
        if (isInnerFieldSetAsDrawnInPanel(panel) || !isFullyCreated()) {
            return true;
        }
        return false;
    }

    public boolean isInnerFieldSetAsDrawnInPanel(RvPanel panel)
    {
        if (panel == null) {
            return false;
        }
        switch (panel.frameType()) {
            case POV:
                return isDrawnOnPovView();
            case TOP_VIEW:
                return isDrawnOnTopView();
            case VIEW3D:
                return isDrawnOn3DView();
        }
        return false;
    }

    @Override
	public void setDrawnAll(boolean val, boolean bFireEvent)
	{
		setDrawnOnPovView(val, bFireEvent);
		setDrawnOn3DView(val, bFireEvent);
		setDrawnOnTopView(val, bFireEvent);
    }

    public boolean isPickingContributor()
    {
        return m_statusFlag.isPickingContributor();
    }

	public boolean isUnreferencedInModelOctree()
	{
		boolean bRes = false;
		try {
			bRes = m_statusFlag.isUnreferencedInModelOctree();
		}
		catch (Exception e) {
			Rvlog.logger.error("error in isUnreferencedInModelOctree");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return m_statusFlag.isUnreferencedInModelOctree();
	}

    public boolean setDisplayOverlayComments(boolean val, boolean bRecalculateShape, boolean bFireEvent)
    {
        // A handler is created on demand when the comments are shown, so drawOverlay has one to
        // use; hiding them keeps the handler.
        m_statusFlag.setDisplayOverlayComments(val);
        if (isCommentOverlayShown() && m_commentHandler == null) {
            m_commentHandler = new RvOverlayCommentHandler(this);
        }
        if (bRecalculateShape) {
            fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        }
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_COMMENTS_MODIFIED, false);
        }
        return true;
    }

    public void setDisplayOverlayName(boolean val, boolean bRecalculateShape, boolean bFireEvent)
    {
        m_statusFlag.setDisplayOverlayName(val);
        if (isNameOverlayShown() && m_commentHandler == null) {
            m_commentHandler = new RvOverlayCommentHandler(this);
        }
        if (bRecalculateShape) {
            fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        }
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_NAME_MODIFIED, false);
        }
    }

    public void setGeometryConstrained(boolean val)
    {
        m_statusFlag.setGeometryConstrained(val);
    }

    protected void setPointLike(boolean val)
    {
        m_statusFlag.setPointLike(val);
    }

    public void setAllowsCommentsEditing(boolean val)
    {
        m_statusFlag.setAllowsCommentsEditing(val);
    }

    public void setAllowsCommentHandlerTargetModify(boolean val)
    {
        m_statusFlag.setAllowsCommentHandlerTargetModify(val);
    }

    public void setAlwaysOverlayDrawComments(boolean val)
    {
        m_statusFlag.setAlwaysOverlayDrawComments(val);
    }

    public void setAlwaysOverlayDrawName(boolean val)
    {
        m_statusFlag.setAlwaysOverlayDrawName(val);
    }

    public void setAllowsEditingInTopView(boolean val)
    {
        m_statusFlag.setAllowsEditingInTopView(val);
    }

    public void setAllowsEditingInPovView(boolean val)
    {
        m_statusFlag.setAllowsEditingInPovView(val);
    }

    public void setAllowsEditingIn3DView(boolean val)
    {
        m_statusFlag.setAllowsEditingIn3DView(val);
    }

    public boolean setMouseReact_DUM(boolean val)
    {
        // Returns true only when the flag actually changes.
        if (isMouseReact() == val) {
            return false;
        }
        m_statusFlag.setMouseReact(val);
        return true;
    }

	public void setUnreferencedInModelOctree_DUM()
	{
		m_statusFlag.setUnreferencedInModelOctree(true);
	}

	public void setReferencedInModelOctree_DUM()
	{
		m_statusFlag.setUnreferencedInModelOctree(false);
	}

	public void setPickable_DUM(boolean val)
	{
		m_statusFlag.setPickable(val);
	}

	public boolean isMouseReact() {
        return m_statusFlag.isMouseReact();
    }

    public boolean setDisplayTransp_DUM(boolean val)
    {
        if (isDisplayTransp() == val) {
            return false;
        }
		m_statusFlag.setDisplayTransp(val);
		return true;
    }

    @Override
    @Nullable
    public RvManipulatorManager.RvManipulatorParams startMoveLiveFrom(@NotNull RvConfigurationManager refProperties)
    {
        // Fires a light MATRIX_MODIFIED at stage BEGIN; abortMoveLive sends the matching ABORT.
        RvManipulatorManager.RvManipulatorParams params = getManipulatorInput(null, null, refProperties);
        RvDEItemEvent e = new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, true)
                .setStage(RvGroupStructureEvent.EventStage.BEGIN);
        fireEvent(e);
        return params;
    }

    @Override
    public void setIsMovingLive(boolean val) {
        if (isMovingLive() == val) {
            return;
        }
        m_statusFlag.setIsMovingLive(val);
    }

    @Override
    public boolean isMovingLive()
    {
        return m_statusFlag.isMovingLive();
    }

    @Override
    public void abortMoveLive()
    {
        setIsMovingLive(false);
        RvDEItemEvent e = new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, true)
                .setStage(RvGroupStructureEvent.EventStage.ABORT);
        fireEvent(e);
    }

	public boolean isDisplayTransp()
	{
		return m_statusFlag.isDisplayTransp();
	}

    public void setIsClashContributor(boolean val)
    {
        m_statusFlag.setIsClashContributor(val);
    }

    @Override
    public void setDrawnOnView(@NotNull RvDEElement.ElementProperty eProp, boolean val, boolean bFireEvent)
    {
        // Returns early when the flag is unchanged, so no event fires. After the parent runs, the
        // matching event fires, and a 3D change also asks the app state to update the 3D view.
        switch (eProp) {
            case DRAWN: {
                if (!setDrawnOnPovView_DUM(val)) {
                    return;
                }
                break;
            }
            case DRAWN_IN_3D: {
                if (!setDrawnOn3DView_DUM(val)) {
                    return;
                }
                break;
            }
            case DRAWN_IN_MAP: {
                if (!setDrawnOnTopView_DUM(val)) {
                    return;
                }
                break;
            }
        }
        super.setDrawnOnView(eProp, val, bFireEvent);
        if (!bFireEvent) {
            return;
        }
        RvDEItemEvent.Type eType;
        switch (eProp) {
            case DRAWN: {
                eType = RvDEItemEvent.Type.DRAWN_ON_POV_MODIFIED;
                break;
            }
            case DRAWN_IN_3D: {
                eType = RvDEItemEvent.Type.DRAWN_ON_3D_MODIFIED;
                break;
            }
            case DRAWN_IN_MAP: {
                eType = RvDEItemEvent.Type.DRAWN_ON_TOP_VIEW_MODIFIED;
                break;
            }
            default: {
                eType = null;
            }
        }
        fireEvent(eType, false);
        RvAppState appState = appState();
        if (appState == null) {
            return;
        }
        switch (eProp) {
            case DRAWN_IN_3D: {
                appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);
                break;
            }
        }
    }

    public void setDrawnOn3DView(RvConfigurationManager mgr)
    {
        // Expects Boolean VALUE and FIRE EVENT entries; a missing entry throws when unboxed.
        boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
        boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
        setDrawnOn3DView(val, bFireEvent);
    }

    public void setDrawnByDefault_DUM(boolean val)
    {
        m_statusFlag.setDrawnByDefault(val);
    }

    public boolean setDrawnOnTopView_DUM(boolean val)
    {
        if (isDrawnOnTopView() == val) {
            return false;
        }
        m_statusFlag.setDrawnOnTopView(val);
        return true;
    }

	public boolean setDrawnOnPovView_DUM(boolean val)
    {
        if (isDrawnOnPovView() == val) {
            return false;
        }
        m_statusFlag.setDrawnOnPovView(val);
        return true;
    }

	public boolean setDrawnOn3DView_DUM(boolean val)
    {
        if (isDrawnOn3DView() == val) {
            return false;
        }
        m_statusFlag.setDrawnOn3DView(val);
		return true;
    }

	public void setDrawnOnPOV(RvConfigurationManager mgr)
    {
        boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
        boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
        setDrawnOnPovView(val, bFireEvent);
    }

	public void setDrawnOnTopView(RvConfigurationManager mgr)
    {
        boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
        boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
        setDrawnOnTopView(val, bFireEvent);
    }

    public void setPickingContributor(boolean val, boolean bFireEvent)
    {
        m_statusFlag.setPickingContributor(val);
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.PICKING_CONTRIBUTOR_MODIFIED, false);
        }
    }

    public void onSelected()
    {
        // Items whose group id is -1, as set by setGroup_DUM(null), are ignored.
        if (m_itemGroupId == -1L) {
            return;
        }
        resumeGhostMode();
    }

    public void onUnselected()
    {
        if (m_itemGroupId == -1L) {
            return;
        }
        // Clears the selected vertex and picked elements before resuming ghost mode.
        setSelectedVertexIndex(-1, false);
        m_selectedElements.reset();
        resumeGhostMode();
    }

	public void setItemGroupId_insideCurrentProject(long id, boolean bFireEvent)
	{
		// Records the old parent and returns if the id is unchanged. Then detaches from the old
		// group (stamping its date if the item was removed), attaches to the new one, makes the
		// shape obsolete and recalculates the DE's inner fields. With events, both groups are
		// marked as needing a share update, and ITEM_GROUP_MODIFIED carries the previous id as
		// user data.
		m_oldParent = getGroup();
		long previousItemGroupId = m_itemGroupId;

		if (id == previousItemGroupId) {
			return;
		}
        m_itemGroupId = id;
        m_isDirty_itemGroup = true;
		RvDE thisDE = m_project != null ? m_project.getDE() : null;
		RvGroupStructure groupStructure = m_project != null ? m_project.getGroupStructure() : null;

		RvDEItemGroup previousAttachmentGroup = groupStructure != null ? groupStructure.getItemGroupById(previousItemGroupId) : null;
		if (previousAttachmentGroup != null) {
            if (previousAttachmentGroup.removeItem_DUM(this)) {
                previousAttachmentGroup.setDateModified(new Date(), bFireEvent);
            }
		}

        RvDEItemGroup newAttachmentGroup = groupStructure != null ? groupStructure.getItemGroupById(m_itemGroupId) : null;
        m_itemGroup = newAttachmentGroup;
        m_isDirty_itemGroup = false;
        if (newAttachmentGroup != null) {
            newAttachmentGroup.addItem_DUM(this);
            makeShapeObsolete();
		}
        if (thisDE != null) {
            thisDE.recalculateInnerFields();
        }

		if (bFireEvent) {
			RvAppState appState = appState();
			if (appState != null) {
				if (previousAttachmentGroup != null) {
					appState.setShareStatus(previousAttachmentGroup, RvDEItemGroup.SharedStatus.NEEDUPDATE);
				}
				if (newAttachmentGroup != null) {
					appState.setShareStatus(newAttachmentGroup, RvDEItemGroup.SharedStatus.NEEDUPDATE);
				}
			}
            fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, Long.valueOf(previousItemGroupId));
		}
	}

    @Override
    public void acknowledgeStructureModificationDone()
    {
        // Marks the group's bounding box and share state dirty before the parent acknowledges the
        // change.
        if (m_itemGroup != null) {
            m_itemGroup.setDirtyBoundingBox(true, false);
            m_itemGroup.setDirtyShare();
        }
        super.acknowledgeStructureModificationDone();
    }

    public int getMeshVersionSizeInnerOCL()
    {
        // Builds a triangulated mesh clone on each call only to measure it.
        RvMeshItem meshVersion = cloneAsMesh(true);
        return meshVersion == null ? 0 : meshVersion.getSizeInnerOCL();
    }

    @Override
    public int getSizeInnerOCL()
    {
        return needOptimisationOCL() ? getMeshVersionSizeInnerOCL() : getItemSizeInnerOCL();
    }

    public int getItemSizeInnerOCL()
    {
        return 0;
    }

    /**
     * Returns this item or, when optimisation is needed, a triangulated mesh clone that may be
     * null.
     */
    public RvDEItem getMyStructureOCL()
    {
        if (!needOptimisationOCL()) {
            return this;
        }
        return cloneAsMesh(true);
    }

    public int serializeToOCL(ByteBuffer buff)
    {
        // Items needing optimisation are serialized as their triangulated mesh clone. The others
        // write the class id, a flag (2 if constructive, else 1) and the inner length in 32-bit
        // words, followed by the inner data. A byte count different from length times 4 is logged;
        // a length of 6 expects 24 bytes.
        if (needOptimisationOCL()) {
            if (canProvideMesh()) {
                RvMeshItem meshVersion = cloneAsMesh(true);
                if (meshVersion == null) {
                    return 0;
                }
                return meshVersion.serializeToOCL(buff);
            }
            return 0;
        }
        int lenInner32 = getSizeInnerOCL();
        int iFlag = canConstruct() ? 2 : 1;
        buff.putInt(classId()).putInt(iFlag).putInt(lenInner32);
        int posStart = buff.position();
        serializeInnerOCL(buff);
        if (buff.position() - posStart != lenInner32 * 4) {
            Rvlog.logger.error("serializeToOCL inner byte length mismatch " + (buff.position() - posStart) + ", " + (lenInner32 * 4));
        }
        return lenInner32;
    }

    /// <summary>
    /// calculates the matrices linking the item's inner system (centered on its bounding box) and the world
    /// </summary>
    /// <param name="standardTransformationMatrix">the optional Matrix of standard transformation (from the outer system to the world)</param>
    /// <param name="innerBB">the inner bounding box; null is returned if it is not valid</param>
    /// <returns>an array of 3 matrices: the centric adaptor, the local to world matrix and its inverse</returns>
    protected static Matrices.Mat4f[] calculateItemInnerSystemToWorldMatrices(Matrices.Mat4f standardTransformationMatrix, RvBoundingBox innerBB)
    {
        // Example: an inner box centered at (2,0,1) gives an adaptor translating by (-2,0,-1).
        // Local-to-world is the standard matrix times a translation by (2,0,1), and the third
        // matrix is its inverse. Invalid boxes give null.
        if (!RvBoundingBox.isValid(innerBB)) {
            return null;
        }

        Points.Point3d objectLocalCenter = innerBB.center();

        // adaptor : translation by the opposite of the objectLocal bb center
        Matrices.Mat4f centricAdaptor = new Matrices.Mat4f();
        centricAdaptor.setIdentity();
        centricAdaptor.m03 = -(float)objectLocalCenter.x;
        centricAdaptor.m13 = -(float)objectLocalCenter.y;
        centricAdaptor.m23 = -(float)objectLocalCenter.z;

        // inverse of the adaptor
        Matrices.Mat4f centricAdaptorInvert = new Matrices.Mat4f(centricAdaptor);
        centricAdaptorInvert.invert();

        // localToWorldTransformationMatrix : standard transformation applied after the inverse adaptor
        Matrices.Mat4f localToWorldTransformationMatrix = null;
        if (standardTransformationMatrix != null) {
            localToWorldTransformationMatrix = new Matrices.Mat4f(standardTransformationMatrix);
            localToWorldTransformationMatrix.mul(centricAdaptorInvert);
        } else {
            localToWorldTransformationMatrix = centricAdaptorInvert;
        }

        // Calculates the inverse of the local to world matrix
        Matrices.Mat4f calculatedLocalToWorldTransformationMatrixInverse = new Matrices.Mat4f(localToWorldTransformationMatrix);
        calculatedLocalToWorldTransformationMatrixInverse.invert();

        Matrices.Mat4f[] resultMatrices = new Matrices.Mat4f[3];
        resultMatrices[0] = centricAdaptor;
        resultMatrices[1] = localToWorldTransformationMatrix;
        resultMatrices[2] = calculatedLocalToWorldTransformationMatrixInverse;
        return resultMatrices;
    }

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
    {
        // A single-node structure wrapping this item, sized only when asked.
        RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
        subTree.setMe(obj);
        if (bCalculateSize) {
            subTree.calculateSize();
        }
        return subTree;
    }

    @Override
    public boolean allowsMove()
    {
        // Members of an assembly cannot be moved individually.
        if (!allowsOperation(OPERATION_MOVE_ME)) {
            return false;
        }
        boolean belongsToAnAssembly = getAssemblyRoot() != null;
        if (belongsToAnAssembly) {
            return false;
        }
        return true;
    }

  @Override
  public boolean             equals(Object other)
  {
     // Compares the per-instance intrinsic id and the project, so two objects loaded for the same
     // persistent item are not equal.
     if(other instanceof RvDEItem)
     {
        RvDEItem otherItem = (RvDEItem) other;
        if(otherItem.m_intrinsicId == m_intrinsicId)
        {
           //même identifiant mais autre projet => on n'a PAS égalité
           if(Objects.equals(otherItem.getRelatedProject(), this.getRelatedProject()))
              return true;
           else
              return false;
        }
        else
           return false;
     }
     else
        return false;
  }
  @Override
  public final int           hashCode()
  {
     // Combines the parent hash, the intrinsic id and the project.
     return Objects.hash(super.hashCode(),m_intrinsicId,getRelatedProject());
  }
  

  protected void          setTranslation_DUM( double x, double y, double z)
  {
    // Unlike setCenter_raw, this writes only the translation cells and does not recompute the
    // inverse.
    m_transformationMatrix.m03=(float)x;
    m_transformationMatrix.m13=(float)y;
    m_transformationMatrix.m23=(float)z;
    
  }
  
  protected void setRotation_DUM(Matrices.Mat3d rot) 
  {
    m_transformationMatrix.setRotation(rot);
    calcInverse();
  }
  
  protected void setRotation_DUM(Matrices.Mat4d  rot) 
  {
    Matrices.Mat3d rot3 = new Matrices.Mat3d();
    // Extracts the 3x3 rotation and scale part, dropping the translation.
    rot.getRotationScale(rot3);
    setRotation_DUM(rot3);
  }
  
  
  //INIT et CREATION ITEM
  //---------------------
  public boolean introduceToDE(@Nullable RvDEItemGroup grpDest, String siteStructureNodePath)
  {
    return introduceToDE(grpDest, siteStructureNodePath, true, true,true, true);
  }
  
  /**
   * methode appelée à l'issue de la création manuelle d'un élément
   * **/
  public boolean introduceToDE(@NotNull RvDEItemGroup grpDest,String siteStructureNodePath,boolean bDraw3D, boolean bDrawPOV,boolean bDrawMap,boolean bInformWorld)
  {
    // A null group is logged and rejected.
    if(grpDest==null)
    {
      Rvlog.logger.error("Cannot add "+this+" item to NULL group!");
      return false;
    }
    
    // Finishes creation and stamps the creation and modification dates and the creator. It sets
    // the view flags without events and asks the DE to add the item; when informing, it fires
    // ITEM_ADDED and CREATE_ITEM.
    doneCreating_DUM();
    RvAppState appState      = RvAppState.getCurrent();
    setDateCreation        (new Date());
    setDateLastModified_DUM(dateCreation());
    if(appState!=null)
    {
      setCreatorName(appState.userName());
    }
    if(siteStructureNodePath!=null)
      setSiteStructureNodePath(siteStructureNodePath, true, false);
    setDrawnOn3DView_DUM (bDraw3D);
    setDrawnOnPovView_DUM(bDrawPOV);
    setDrawnOnTopView_DUM(bDrawMap);
    //recommande l'ajout dans le groupe
    grpDest.getRelatedDE().processAddItem(this, grpDest.getGroupStructureNode());
    //information via un évènement structure spécifique pour le coup
    if(bInformWorld)
    {
      grpDest.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grpDest.getGroupStructureNode(), false, this);
      if(appState!=null)
        appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, this);
    }
    return true;
  }
    
  //
  //---OPERATIONS PERSO---
  
  /**
   * crée un RvPoint au centre de l'item, mais ne le met pas dans le world
   */
  public static RvPointItem createPointFromItem(RvDEItem item)
  {
    // Copies the name with the suffix Center and the center value; the point is not added to the
    // database.
    RvPointItem itemPoint =  new RvPointItem(RvAppState.getCurrent(),item.getRelatedProject());
    itemPoint.name(item.getName()+" Center", false);
    itemPoint.setValue(ItemProperty.CENTER, item.getValue(ItemProperty.CENTER), true);
    return itemPoint;
  }
      
    
  
  /**
   * utilisé si la demande de suppression de cet item nécessite un message particulier
   * @return null si on doit suivre le comportement par défaut, ou message sinon
   */
  public RvTranslation getSpecificDeleteMessage()
  {
    return null;
  }

  @Override
  public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dirRay, double distanceMaxThreshold)
  {
    // Rejects early when the box surface is beyond the maximum distance or the ray misses the box.
    // Example: eye 50 from the box center with radius 10 and threshold 30 gives 40, which exceeds
    // 30, so null.
    if(!isValid())
      return null;
    RvBoundingBox itemBB = getBoundingBox();
    if(!RvBoundingBox.isValid(itemBB))
      return null;
    
    //élimination rapide si l'item est au-delà de la distance max
    if (distanceMaxThreshold!=Double.POSITIVE_INFINITY&&(RvUtilGeom.distance(eye, itemBB.center())-itemBB.getBoundingRadius()) > distanceMaxThreshold)
      return null;
    
    //on ne lance le rayCast sur l'item que si le rayon touche sa BB
    IRvMutableSpatialIndexingRecord bbRayCastedElem = itemBB.getRayCastedSurfaceElement_raw(eye, dirRay, false);
    if(bbRayCastedElem==null)
      return null;
    return getRayCastedSurfaceElement_raw(eye, dirRay);
  }
    //recherche de l'élément sélectionné par le rayon, dans le repère DONNEE
  
   public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(@NotNull Points.Point3d eye, Vectors.Vector3d dirRay)
   {
     return getRayCastedSurfaceElement_raw(this, eye, dirRay);
   }

  public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(RvDEItem item, @NotNull Points.Point3d eye, Vectors.Vector3d dirRay)
  {    
    // Sphere tracing: steps along the ray by the absolute signed distance at the current point
    // until it falls below 0.01, with at most 21 distance evaluations or 10000 units of travel.
    // Example: distances 3, 1 and 0.005 report the hit 4.005 units along the ray. The step only
    // measures distance if dirRay is unit length.
    if(item==null || !item.isValid())
      return null;
    
    
    final double minDistanceTolerance = 0.01;
    final double DIST_MAX = 10000; //arbitraire
    
    
    int MAX_STEPS = 20;
    Points.Point3d P0 = new Points.Point3d (eye); //R(t) = P0 + t u
    Vectors.Vector3d u = dirRay;
    boolean bDone = false;
    double distToOrigin = 0;
    double closestDistanceReached = Double.POSITIVE_INFINITY;
    
    Points.Point3d C = P0;//au départ
    IRvMutableSpatialIndexingRecord hitPoint = null;
    int iter =0;
    while(!bDone)
    {
      double d = Math.abs(item.distanceToSigned_raw( C.x, C.y, C.z));
      if(d<closestDistanceReached)
        closestDistanceReached = d;
      
      distToOrigin+=d;
      C = RvUtilGeom.additionne(P0,u,distToOrigin);
      if (d<minDistanceTolerance)
      {
        bDone = true;
        IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
        rec.set((float)C.x,(float)C.y,(float)C.z,item.getBasisColor()!=null?item.getBasisColor().getRGB():0);
        hitPoint = rec;
        break;
      }
      else
      {
        iter++;
        if(iter>MAX_STEPS)
          break;
        if(distToOrigin>DIST_MAX)
          break;
      }
    }
    return hitPoint;
  }
  public Vectors.Vector3f getMainAxis(boolean bCommon)//renvoie l'axe principal de l'objet (null par défaut)
  {
    return null;
  }
  
  
  public RvMeanSquareFitParameters getMeanSquareFitParameters()
  {
    // Parsed from the meanSquareFitParameters metadata on each call; null when absent.
    String description = (String)getMetadata("meanSquareFitParameters");
    if(description==null)
      return null;
    return RvAlgoSettings.createMeanSquareFitParameters(description);
  }
  
  
  //renvoie les résultats du "meanSquareFit" pour l'item (null par défaut)
  public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers,List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask)
  {
    return null;
  }

  public RvMeshItem cloneAsMesh(boolean  bTriangulate)//construction d'un RvMesh à partir de l'item
  {
    //buts : 
    //-générer un RvPrim indexé correspondant à l'objet
    //-le transformer en RvMesh pour n'avoir qu'une version unifiée à traiter par les algos

    RvPrimIndexedMesh primMesh = getMesh();
    // The mesh takes the primitive's own matrix. Triangulation modifies the primitive returned by
    // getMesh.
    if(primMesh==null)
      return null;
    if(bTriangulate)
      primMesh.triangulateAllFaces();
    RvMeshItem meshItem = new RvMeshItem(appState(),getRelatedProject());
    meshItem.setTransformationMatrix_DUM(primMesh.getTransformMatrix());//le mesh reprend la matrice de transformation de la primitive
    meshItem.compileWithThisPrimitive(primMesh, true, true);
    return meshItem;
  }
  public Pair<Points.Point3d, Vectors.Vector3d> getEyeDirInInnerSystem(int mouseX, int mouseY, RvCanvas3D canvas)//conversion du rayon de pick en coordonnées inner
  {
    // Returns null without a canvas. The pick ray is built in the data system and then moved into
    // the inner system.
    if(canvas==null)
      return null;
    Points.Point2d mousePositionPivot = null;
    Points.Point2d mousePosition = new Points.Point2d(mouseX,mouseY);  
    RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, getRelatedProject());
    Points.Point3d eyeInDataSystem = pickRayParamInDataSys.eye;
    Vectors.Vector3d dirInDataSystem = pickRayParamInDataSys.clickedDirection;
    
    double ex = eyeInDataSystem.x;
    double ey = eyeInDataSystem.y;
    double ez = eyeInDataSystem.z;
    double dx = dirInDataSystem.x;
    double dy = dirInDataSystem.y;
    double dz = dirInDataSystem.z;
    // The eye is transformed with w = 1, so translation applies; the direction uses w = 0, so only
    // rotation and scale apply.
    Matrices.Mat4f mtxInv = getTransformationMatrixInverseByRef();
    
    //l'origine et le point en repère inner
    double x0 = RvMatrixTransformation.getTransformedX(ex, ey, ez, 1, mtxInv);
    double y0 = RvMatrixTransformation.getTransformedY(ex, ey, ez, 1, mtxInv);
    double z0 = RvMatrixTransformation.getTransformedZ(ex, ey, ez, 1, mtxInv);
    //le vecteur de direction en repère inner
    double ux = RvMatrixTransformation.getTransformedX(dx, dy, dz, 0, mtxInv);
    double uy = RvMatrixTransformation.getTransformedY(dx, dy, dz, 0, mtxInv);
    double uz = RvMatrixTransformation.getTransformedZ(dx, dy, dz, 0, mtxInv);
    
    return new Pair<>(new Points.Point3d(x0, y0, z0), new Vectors.Vector3d(ux, uy, uz));
  }
  
  
  //fonction de base de la génération de volume à partir de l'objet de scène
  public RvDEItem getInflatedVolume(double inflate)
  {
    return null;
  }
  //idem mais déflate
  public RvDEItem getDeflatedVolume(double deflate)
  {
    return null;
  } 
  
  public List<IRvSpatialIndexingRecord> getNeighborsAndContainedPoints(double fThreshold)
  {
    // Works only when the main campaign uses an octree index; returns null otherwise.
    List<IRvSpatialIndexingRecord> points= new ArrayList<>();
    RvProject project = getRelatedProject();
    RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
    if(mainCampaign==null)
      return null;
    RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
    if(!(helper instanceof RvOctreeSpatialIndexingHelper))
      return null;
    final RvOctreeSpatialIndexingHelper octreeSpatialIndex = (RvOctreeSpatialIndexingHelper) helper;
    octreeSpatialIndex.getSpatialIndexingRecordsWithinDistance(this,fThreshold,points,2,10000000,false,0,null,0,IRvSpatialIndexingRecord.Coord3D::new, null);
    return points;
  }
    
  /**
   * à surcharger
   */
  public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double minDistance, Random randGen)//simulation de nuage de points
  {
    return simulateToPointCloud(voxelSize, minDistance, randGen, null);
  }
  
  /**
   * à surcharger
   */
  public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double minDistance, Random randGen,Predicate<IRvSpatialIndexingRecord> conditionToApply)//simulation de nuage de points
  {
    // Runs the simulator over this item, then finish collects the records; errors are logged and
    // give null.
    List<IRvSpatialIndexingRecord> recs = null;
    RvPointCloudSimulator simulator = new RvPointCloudSimulator(voxelSize, minDistance,false,randGen);
    if(conditionToApply!=null)
      simulator.setConditionToApply(conditionToApply);
    simulateToPointCloud(simulator,null,0.0);
    try
    {
      simulator.finish();
      return simulator.getRecords();
    }
    catch(Exception ex)
    {
      Rvlog.logger.error("error in simulateToPointCloud");
      Rvlog.logger.error(Rvlog.toString(ex));
    }
    return null;
  }
  
  /**
   * à surcharger
   * @param simulator
   * @param progressBar
   * @param progressRange
   */
  public void simulateToPointCloud(@NotNull  RvPointCloudSimulator simulator,@Nullable  RvProgressBar progressBar,double progressRange)//simulation de nuage de points
  {
    try              
    {
      // The default simulation goes through a mesh version of the item.
      Rvlog.logger.debug("Creating mesh version");    
      //On crée la version mesh (ou on réutilise si c'était déjà le cas)
      RvMeshItem meshVersion = (this instanceof RvMeshItem)?(RvMeshItem)this:this.cloneAsMesh(false);
      if (meshVersion==null||!meshVersion.isValid())
        return;
      meshVersion.simulateToPointCloud(simulator,progressBar,progressRange );
    }
    catch(Exception ex)
    {
      Rvlog.logger.error("error in simulateToPointCloud");
      Rvlog.logger.error(Rvlog.toString(ex));
    }
    return;
  }
  
  //conversion inner <-> outer --> si le repérage en data n'est pas le même que celui de la scène, il faut pouvoir convertir distances, directions ou points
  public float getInSystem(float fInner, boolean bInLocalSystem )
  {
    // Lengths are multiplied by the transform scale; points get the full matrix, and vectors the
    // matrix's vector transform.
    return bInLocalSystem?fInner:fInner*getTransformationScale();
  }
  public double getInSystem(double dInner, boolean bInLocalSystem )
  {
    return bInLocalSystem?dInner:dInner*getTransformationScale();
  }
  public Points.Point3f getInSystem(Points.Point3f pInner, boolean bInLocalSystem )
  {
    if(bInLocalSystem)
      return pInner;
    else
    {
      Points.Point3f pOuter = new Points.Point3f(pInner);
      getTransformationMatrixByRef().transform(pOuter);
      return pOuter;
    }
  }

  public Vectors.Vector3f getInSystem(Vectors.Vector3f vInner, boolean bInLocalSystem )
  {
    if(bInLocalSystem)
      return vInner;
    else
    {
      Vectors.Vector3f vOuter = new Vectors.Vector3f(vInner);
      getTransformationMatrixByRef().transform(vOuter);
      return vOuter;
    }
  }
  
  public String printTupleReal(IProperty prop,String sDelim,boolean bShowUnits)
  { 
    // Converts the property's tuple to GUI units and prints it with the given delimiter.
    Tuple3 pReal = RvTransformations.providerToGUI(prop,(Tuple3)getValue(prop),getRelatedProject(),null);
    return RvUtilFrom.toStringTupleUnits(pReal,Measurable.LENGTH_GENERIC,sDelim,bShowUnits);
  }

  
   //////// fonctions virtuelles /////////////////////////////////// 
  public String printTupleReal(IProperty prop)
  {
    return printTupleReal(prop, "\t", false);
  }

  //a implémenter  
  //subir une purge (destruction valeurs de points 3D utilisé pour la visualisation, octree, etc)
  public void freeUnecessaryGeometry()
  {
  }
   //même mécanisme que freeUnecessaryGeometry mais ne détruit pas les features
  public void freeMemorizedGeometry()
  {
  }
  //par défaut on ne fait rien, les classes enfants peuvent détruire leurs champs
  public  void clearSupportFields(){}
  //CHILD FONCTIONS
  //---------------
  //par défaut, indique que la box n'est pas autorisée à descendre dans l'arborescence des noeuds
  @Override
  protected boolean     addChild( RvDENode rvDENode)
  {
    // Items are leaves: adding or removing children is refused.
    return false;
  }
  @Override
  protected boolean     removeChild( RvDENode nodeChild)
  {
    return false;
  } 
  
  @Override
  public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp,Matrices.Mat4d mtxDelta,String levelType,boolean exportFullPath)
  {
    // A null reference group means paths are relative to the item itself.
    if(relativeGp==null)
      relativeGp=this;
    
    List<String> linesThisItem = getDescriptionExportPDMS( relativeGp,mtxDelta,levelType,exportFullPath); 
    if(!RvUtil.isNullOrEmpty(linesThisItem))
      lines.addAll(linesThisItem);
  }
  
  //exportation au format RVM
  // par défaut, ajoute juste les entêtes et pieds
  @Override
  public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp,ArrayList<Color> allColors,Matrices.Mat4d mtxDelta)
  {
    if(relativeGp==null)
      relativeGp=this;
    
    // Wraps the item block in an outer CNTB and CNTE with its path and color index.
    lines.add("CNTB");
    lines.add("\t 1 \t 2");
    
    RvDEItemGroup group = getGroup();
    Color myColor = getBasisColor();
    RvGroupStructureNode gsnode = group!=null?group.getGroupStructureNode():null;
    String rootPath="";
    if(relativeGp instanceof RvDEItemGroup && gsnode!=null)
      rootPath = gsnode.pathRelativeTo(((RvDEItemGroup)relativeGp).getGroupStructureNode());
    else
      rootPath=name();
    
    lines.add(RvUtil.withoutAccent("/"+rootPath));
    lines.add("\t 0\t 0\t 0");
    // New colors are appended, so indices stay stable across items: a color already at position 2
    // writes 2, and an unseen color gets the previous list size.
    int colorIndex= allColors.indexOf(myColor);
    if(colorIndex==-1)
    {
      colorIndex = allColors.size();
      allColors.add(myColor);
    }
    lines.add("\t "+colorIndex);
    
    List<String> linesThisItem = getDescriptionExportRVM( mtxDelta); 
    if(!RvUtil.isNullOrEmpty(linesThisItem))
      lines.addAll(linesThisItem);

    lines.add("CNTE");
    lines.add("\t 1\t 2");
    
  }
  

  public boolean canBeExtruded()
  {
    return false;
  }
  public RvDEItem extrudeFromMe(double value)
  {
    return null;
  }
  public RvDEItem extrude(double value)
  {
    // Replaces this item with the extruded copy. The copy takes the name, comments, hyperlink and
    // flags, joins this item's group (or the default group), and is selected and announced; this
    // item is then deleted.
    RvDEItem newItem = extrudeFromMe(value);
    if(newItem==null)
      return null;
    newItem.setDateCreation(new Date());
    newItem.setDateLastModified_DUM(newItem.dateCreation()); 
    newItem.name(getName(), false);
    if(appState()!=null)
      newItem.setCreatorName(appState().userName());
    newItem.setComments(comments());
    newItem.setHyperlink(getHyperlink(),false);
    newItem.setStatusFlag_DUM(m_statusFlag);
    newItem.setStatusFlag_DUM(getStatusFlag());
    if(siteStructureNodePath()!=null)
      newItem.setSiteStructureNodePath(siteStructureNodePath(), true, false);
    RvDEItemGroup grp = getGroup();
    if(grp==null)
      grp = getRelatedDE().getDefaultGroup();
    getRelatedDE().processAddItem(newItem, grp.getGroupStructureNode());
    newItem.doneCreating_DUM();

    newItem.makeShapeObsolete();
    grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, newItem);
    RvSelectionManager.getCurrent().selectElement(newItem);
    if(appState()!=null)
      appState().processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, newItem);
    if(appState()!=null)
      appState().deleteItemForced(this);
    return newItem;
    
  }

  @Override
  public void finishMatrixModified() //appelée à la fin, donc une seule fois pour un déplacement complet
  {
    // Called once at the end of a full move, so the date is stamped once per move.
    setDateLastModified_DUM(new Date());
  }

  public void copyTexturesInLocalFolder(Map<Path,Path> pathIndirectionMap,File zipFile,Path exportTmpFolder,
                       Path textureSubFolder,boolean bCompile)
  {

  }  

  
  @Override
  public RvPickPointInfo.UserDataType getUserDataType()
  {
    return RvPickPointInfo.UserDataType.ITEM;
  }
  
  public Matrices.Mat4f getMatInnerToData(@NotNull RvConfigurationManager refPropertiesFormattedForThisItemType)//renvoie la matrice de passage de coordonnées inner à data pour une géométrie donnée
  {
    // Reads the MYMTX entry stored by getCurrentProperties.
    return (Matrices.Mat4f) refPropertiesFormattedForThisItemType.getConfigurationItem("MYMTX");  
  }
  
  //pivot de pick générique
  @Override
  public Points.Point3f getBestPickPivot()
  {
    // The default is the selected pivot or the box center. A picked vertex returns that vertex and
    // an edge its midpoint; a face, or an edge without data, gives the polygon center.
    getTransformationMatrixByRef();
    RvBoundingBox BB = getBoundingBox();
    if(!RvBoundingBox.isValid(BB))
      return null;
    RvPickElem bestPick= getSelectedBestElement();
    RvPivot selectedPivot = getSelectedPivot();
    Points.Point3f pivot;
    if(selectedPivot!=null)
      pivot = selectedPivot.getPositionInDataSystem(this);
    else
      pivot = new Points.Point3f(BB.center());
    if(bestPick!=null&&bestPick.index!=-1&&bestPick.containerType==RvPickElem.ContainerType.SCENE)
    {
      //selon le type d'élément pické, on récupère le point précis du pick
      switch (bestPick.type)
      {
           case VERTEX:
           {
             return  new Points.Point3f(getCopyVertex(bestPick.index, false));
           }
           case EDGE:
           {
             Points.Point3f[] edge = getEdge(bestPick.index, false);
             if(edge!=null)
               return RvUtilGeom.centre(edge[0], edge[1]);
           }
      break;
           case FACE:
        break;
           default:
             return pivot;
      }
      //sinon, centre de la face pickée
      List<Points.Point3f> face = getFace(bestPick.index, false);
      if(face!=null)
      {
        Points.Point3d pt=RvAlgoPolygon.centreDuPolygone(face);
        pivot = pt!=null?new Points.Point3f(pt):null;
        if(pivot!=null)
          return pivot;
      }
    }
    return pivot;      
  }
  
  //retourne la position absolue du point "pivot", en prenant en compte la matrice delta fournie
  @Override
  public Points.Point3f getAbsolutePivotPosition(@NotNull RvConfigurationManager refProps)
  {
    // Applies the delta to the reference inner-to-data matrix and places the pivot with the
    // result; null without a pivot.
    RvPivot refPivot = (RvPivot)refProps.getConfigurationItem("PIVOT");
    if(refPivot==null)
      return null;
    Matrices.Mat4f matInnerToDataRef = (Matrices.Mat4f)refProps.getConfigurationItem("MATRIX");
    Matrices.Mat4f matDelta = (Matrices.Mat4f)refProps.getConfigurationItem("MAT_DELTA");
    Matrices.Mat4f matInnerToData = RvMatrixTransformation.prod(new Matrices.Mat4f[]{matDelta, matInnerToDataRef});   
    return refPivot.getPositionInDataSystem(matInnerToData);
  }

	@Override
	public RvConfigurationManager getCurrentProperties() {

		// Snapshot of the matrices, selected pivot and bounding box, used as the reference for
		// later relative transforms.
		RvConfigurationManager myReference = new RvConfigurationManager();
		Mat4f localToWorldTransformationMatrix = getLocalToWorldTransformationMatrix();
		Mat4f worldToLocalTransformationMatrix = localToWorldTransformationMatrix != null ? new Mat4f(localToWorldTransformationMatrix) : null;
		if (worldToLocalTransformationMatrix != null) {
			worldToLocalTransformationMatrix.invert();
		}
		myReference.setConfigurationItem("MATRIX", localToWorldTransformationMatrix != null ? new Mat4f(localToWorldTransformationMatrix) : null);
		myReference.setConfigurationItem("MYMTX", getTransformationMatrix());
		myReference.setConfigurationItem("MYMTX INVERSE", getTransformationMatrixInverse());
		
		
		myReference.setConfigurationItem("PIVOT", getSelectedPivot());
		myReference.setConfigurationItem("ITEM_PIVOT", new Pair<Object, Object>(this, getSelectedPivot()));
		myReference = withBoundingBox(myReference);
		return myReference;
	}
	public enum PivotType { CENTER, BOTTOM, TOP, HEAD, QUEUE }

	/**
	 * Each property carries the field type used to display or edit it.
	 */
	public static enum ItemProperty implements IProperty {
		EXPORT(TypeField.BUTTON),
		PIVOTS_DRAWN(TypeField.BOOLEAN),
		ANIMATED (TypeField.BOOLEAN),
		GROUP(TypeField.ENUMERATION),
		
		
		CENTER (TypeField.POSITION3),
		CENTER_X (TypeField.LENGTH),
		CENTER_Y (TypeField.LENGTH),
		CENTER_Z (TypeField.LENGTH),
		EULER_ANGLES (TypeField.ANGLE3),
		AXISX (TypeField.DIRECTION3),
		AXISY (TypeField.DIRECTION3),
		AXISZ (TypeField.DIRECTION3),
		AXISX_PRECEDENCE (TypeField.ENUMERATION),
		AXISY_PRECEDENCE (TypeField.ENUMERATION),
		AXISZ_PRECEDENCE (TypeField.ENUMERATION),
		QUATERNION (TypeField.QUATERNION),
		ROTATION (TypeField.MATRIX3),
		MATRIX (TypeField.MATRIX4),
		MATRIX00 (TypeField.SCALE),
		MATRIX01 (TypeField.SCALE),
		MATRIX02 (TypeField.SCALE),
		MATRIX03 (TypeField.SCALE),
		MATRIX10 (TypeField.SCALE),
		MATRIX11 (TypeField.SCALE),
		MATRIX12 (TypeField.SCALE),
		MATRIX13 (TypeField.SCALE),
		MATRIX20 (TypeField.SCALE),
		MATRIX21 (TypeField.SCALE),
		MATRIX22 (TypeField.SCALE),
		MATRIX23 (TypeField.SCALE),
		MATRIX30 (TypeField.SCALE),
		MATRIX31 (TypeField.SCALE),
		MATRIX32 (TypeField.SCALE),
		MATRIX33 (TypeField.SCALE),

		
		DEVIATION_UNDER_TOLERANCE (TypeField.PERCENTAGE),
		DEVIATION_DEVIANTS (TypeField.PERCENTAGE),
		DEVIATION_OUTER_LIMIT (TypeField.PERCENTAGE),
		AUTOFIT_RMS (TypeField.LENGTH_SMALL),
		AUTOFIT_RATIO (TypeField.PERCENTAGE),
		FIT_NUM_PTS (TypeField.INTEGER),
		FIT_NUM_PTS_OUT (TypeField.INTEGER),

		NAME_STATION(TypeField.STRING),
		GROUP_PATH(TypeField.STRING),
		;
		private TypeField m_typeField;

		private ItemProperty(TypeField typeField) {
			this.m_typeField = typeField;
		}
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
}
// class RvDEItem

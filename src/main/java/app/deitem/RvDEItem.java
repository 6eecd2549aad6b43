package app.deitem;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEElement;

import decision.IRvFilterable;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;
import org.jogamp.java3d.Transform3D;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.graphics.RvOverlayCommentHandler;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMetadataSet;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider
		, IRvTreeTableComponent
		, IRvPopupProvider
		, IRvOctreeComponent
{
	// Constantes pour la sauvegarde ASCII
	public static final String ASCII_TAG_ITEM_BEGIN                   = "ITEM";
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

	private static final String additionalInfoSeparator = "__AdditionalInfos__";

	public static boolean displayPivots = true;

	public static final int PIVOT_START_INDEX = 1000;

	// Update flags
	public static final int DO_NOTHING = 0;
	/**
	 * These are bit flags and can be combined with |, for example UPDATE_TRANSFORM |
	 * UPDATE_GEOMETRY = 6.
	 */
	public static final int CREATE_GEOMETRY = 1<<0;
	public static final int UPDATE_TRANSFORM = 1<<1;
	public static final int UPDATE_GEOMETRY = 1<<2;
	public static final int UPDATE_APPEARANCE = 1<<3;
	public static final int UPDATE_IN_DATABASE = 1<<4;

	protected boolean m_bIsDefaultPivotPublic;
	@NotNull
	protected RvPivot[] m_structurePivots;
	protected boolean[] m_structurePivotsPublicFlags;
	@NotNull
	protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<>();

	protected long shapeVersionId = 0;
	protected long overlayShapeVersionId = 0;
	protected WeakReference<Object> currentValidGeomInstance = null;

	protected boolean m_bIsPickableByJava = false;
	protected RvVoxelGrid m_voxelGrid;

	public static final String defaultAppSurfaceKey = "SURFACE_CULL_BACK";
	protected static float lineRadiusFor3DExport = 0.01f;
	protected static float lineOffsetFor3DExport = 0.0f;
	protected static float pointRadiusFor3DExport = 0.02f;

	private boolean m_bDistanceAutoCheck = false;
	private boolean m_isDirty_itemGroup = false;
	private boolean m_bIsFullyCreated = false;
	protected boolean m_bInsertVertexModeIsOn = false;
	protected boolean isGeometryDirty = false;
	protected RvBoundingBox m_innerBB = null;
	protected RvBoundingBox m_BB = null;
	@Nullable
	protected Color m_overrideColor = null;
	protected Set<RvOctreeNode> m_octreeNodes = null;
	@NotNull
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	protected RvOverlayCommentHandler m_commentHandler = null;

	// Counter giving each created item its intrinsic id
	private static AtomicLong allCreated = new AtomicLong(-2L);
	/**
	 * The counter starts at -2 and is incremented before use, so the first item created gets
	 * intrinsic id -1, the next 0, then 1. AtomicLong keeps the ids unique when items are built on
	 * several threads.
	 */
	private final long m_intrinsicId = allCreated.incrementAndGet();
	private long m_id;
	protected float m_displayDistanceThreshold = Float.MAX_VALUE;
	protected String m_srcLocatorName;
	private int m_creatorId = 0;
	@NotNull
	private String m_creatorName = "";
	@NotNull
	protected String m_name = "";
	protected String m_attachedFileName;
	protected String m_comments = "";
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;
	private int m_selectedVertexIndex = -1;
	private long m_itemGroupId = 0L;
	private RvDEItemGroup m_itemGroup = null;
	private RvPopupContent m_popupContentOverride = null;
	@Deprecated
	protected String m_siteStructureNodePath = "";
	@NotNull
	private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
	private float m_transformationScale = 1.0f;
	@NotNull
	private Matrices.Mat4f m_calculatedTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();
	private byte capabilityManager = 7;

	public static final String LEADING = "$";

	protected boolean deportDescriptionInAttachedFile = false;
	private long m_transientBufferStartIndex = -1L;
	private long m_transientBufferSpecificStartIndex = -1L;
	private long m_transientBufferEndIndex = -1L;


	public static boolean DEBUG_IGNORE_IN_3D_IF_TOO_SMALL = false;
	public static float DEBUG_IGNORE_IN_3D_IF_TOO_SMALL_SIZE_THRESHOLD = .5f;
	public static float POINT_LIKE_DISTANCE_THRESHOLD = .1f;
	public static final String behavior_notHoverable = "BEHAVIOR_NOT_HOVERABLE";
	public static final String behavior_HoveredOnly = "BEHAVIOR_HOVERED_ONLY";
	public static final String behavior_HoveredOnly_config = "HOVERED_ONLY";
	public static final String behavior_forcedisplay = "BEHAVIOR_FORCE_DISPLAY_ALL";
	public static final String behavior_forcedisplayPOV = "BEHAVIOR_FORCE_DISPLAY_POV";
	public static final String behavior_forcedisplayPOV3D = "BEHAVIOR_FORCE_DISPLAY_POV_3D";
	public static final String behavior_default = "";

	public static final float manipulatorSizeRatio = 1.1f;
	public static final double epsilonSizeMeter = 0.0001d;
	public static final Transform3D IDENTITY = new Transform3D();

	/**
	 * These are bit values (1, 2, 4), so they can be combined in a single byte.
	 */
	public static final byte OPERATION_MOVE_ME = 1<<0;
	public static final byte OPERATION_MODIFY_ME = 1<<1;
	public static final byte OPERATION_DELETE_ME = 1<<2;

	public static final int OBJECT_TYPE_DEFAULT = 0;
	public static final int OBJECT_TYPE_HIDDEN_WHEN_NOT_SELECTED = 1;


	protected static final Map<IProperty, String> FIELD_NAMES;
	static
	{
		IDENTITY.setIdentity();
		// LinkedHashMap keeps insertion order, so iteration follows the order of the put calls
		// below.
		FIELD_NAMES = new LinkedHashMap<>();
		FIELD_NAMES.put(RvDEBase.BaseProperty.NAME, RvTranslation.getString("Items.ttc.Nom")); 
		FIELD_NAMES.put(ItemProperty.NAME_STATION, RvTranslation.getString("Items.ttc.Station"));
		FIELD_NAMES.put(ItemProperty.GROUP_PATH, RvTranslation.getString("Items.ttc.Groupe"));
		FIELD_NAMES.put(ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.OrigineX"));
		FIELD_NAMES.put(ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.OrigineY"));
		FIELD_NAMES.put(ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.OrigineZ"));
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

	@NotNull
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();

	public RvElementStatusFlag getStatusFlag() {
		return m_statusFlag;
	}

	/**
	 * The given flag is copied, so later changes by the caller do not affect this item. Null
	 * resets the flag to a fresh default.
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

	public void initializeStructurePivots()
	{
		initializeStructurePivotsWithCenter();
	}

	private void initializeStructurePivotsPublicFlags()
	{
		// A new boolean array is all false, so this resets every structure pivot to non-public.
		m_structurePivotsPublicFlags = new boolean[m_structurePivots.length];
	}

	public void initializeStructurePivotsWithCenter()
	{
		// A single center pivot is placed at the origin of the item's local frame.
		m_structurePivots = new RvPivot[1];
		m_structurePivots[0] = RvPivot.createCenterPivot(new Points.Point3d());
		initializeStructurePivotsPublicFlags();
	}

	public void initializeStructurePivotsWith(@NotNull RvPivot[] pivotTable)
	{
		// Each pivot is copied and retyped as STRUCTURE, so the caller's array and its pivots are
		// left untouched.
		m_structurePivots = new RvPivot[pivotTable.length];
		// The flag array is sized from m_structurePivots, so it must be created after that array
		// is assigned. All flags start false, which means not public.
		initializeStructurePivotsPublicFlags();
		for (int i = 0; i < pivotTable.length; i++)
		{
			m_structurePivots[i] = new RvPivot(pivotTable[i]);
			m_structurePivots[i].setType(RvPivot.TypePivot.STRUCTURE);
		}
	}

	public void setStructurePivotFlag(int i, boolean val)
	{
		// An out-of-range index is ignored without error.
		if (i < 0 || i >= m_structurePivotsPublicFlags.length) {
			return;
		}
		this.m_structurePivotsPublicFlags[i] = val;
	}

	@Override
	public RvPivot getStructurePivot(int i)
	{
		// An out-of-range index gives null rather than an exception.
		if ((i < 0) || (i >= m_structurePivots.length))
		{
			return null;
		}

		// This returns the stored instance, not a copy. Its public flag is overwritten from the
		// flag array on every call.
		RvPivot p =  m_structurePivots[i];
		p.setPublic(m_structurePivotsPublicFlags[i]);
		return p;
	}

	@Override
	public RvPivot getDefaultPivot()
	{
		RvPivot pivot = super.getDefaultPivot();
		if (pivot == null) {
			return null;
		}
		// The public flag is written onto the pivot returned by the superclass on every call.
		pivot.setPublic(m_bIsDefaultPivotPublic);
		return pivot;
	}

	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot)
	{
		// Global pivot indices run as: 0 for the default pivot, then 1 to nbStructurePivots() for
		// structure pivots, then the user-defined pivots. With 2 structure pivots, i=2 is
		// structure pivot 1 and i=3 is user pivot 0.
		if ((i < 0) || (i >= nbPivots()))
		{
			return;
		}

		int ind = i;

		// Only the public flag is taken from the default pivot. Its geometry is not changed here.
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
			// Only the public flag of a structure pivot is updatable. Once ind is reduced below,
			// it goes negative and the method returns.
			m_structurePivotsPublicFlags[ind] = thisPivot.isPublic();
		}

		ind -= nbStructurePivots();

		if (ind < 0) {
			return;
		}

		// A user-defined pivot is replaced by a copy, so later changes to thisPivot do not reach
		// the stored list.
		m_localUserDefinedPivots.set(ind, new RvPivot(thisPivot));

	}

	/*
	 * L'index i est local ici (sans prendre en compte le pivot par défaut)
	 */
	@Override
	public RvPivot getUserDefinedPivot(int i)
	{
		// An index at or beyond the list size gives null.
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

	public void addLocalUserDefinedPivot_DUM(RvPivot PLocal)
	{
		if (m_localUserDefinedPivots == null)
		{
			m_localUserDefinedPivots = new ArrayList<>();
		}
		// Duplicates are detected with equals and skipped. The pivot is still given the
		// USER_DEFINED type in that case.
		if (!m_localUserDefinedPivots.contains(PLocal))
			m_localUserDefinedPivots.add(PLocal);

		PLocal.setType(RvPivot.TypePivot.USER_DEFINED);
	}

	public void trimUserDefinedPivots(int userDefinedSize) {
		// Removing at index userDefinedSize repeatedly drops the tail and keeps the first
		// userDefinedSize pivots. A negative size makes ArrayList.remove throw.
		while (m_localUserDefinedPivots.size() > userDefinedSize) {
			m_localUserDefinedPivots.remove(userDefinedSize);
		}
	}

	// Il faut savoir que cette fonction ne vire pas le DUM associé
	public void removeLocalUserDefinedPivot_DUM(int index)
	{
		// The global index must be computed before the removal, while the list still contains the
		// pivot.
		int globalInd = getGlobalPivotIndex(index, RvPivot.TypePivot.USER_DEFINED);
		int selectedPivotIndex = selectedPivotIndex();

		// This keeps the selection on the same pivot after the list shrinks. If the selected pivot
		// is removed, the selection falls back to the default pivot at 0. Example: with 5 selected
		// and global 3 removed, the selection becomes 4.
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

	public RvVoxelGrid getVoxelGrid(double voxelSize) {
		// A cached grid is reused only if its voxel size matches within 1e-6. Any other size
		// rebuilds the grid and replaces the cache.
		if (m_voxelGrid != null && Math.abs(m_voxelGrid.getVoxelSize() - voxelSize) < 1e-6) {
			return m_voxelGrid;
		}
		m_voxelGrid = new RvVoxelGrid(120, voxelSize, getRelatedProject());
		RvPrimIndexedMesh meshVersion = getMesh();
		if (meshVersion == null) {
			return null;
		} else {
			// The mesh must be added before compile().
			m_voxelGrid.addMesh(meshVersion, 0);
			m_voxelGrid.compile();
			return m_voxelGrid;
		}
	}
}

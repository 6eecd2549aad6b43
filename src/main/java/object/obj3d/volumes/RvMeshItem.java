/*
 * Represents a triangle or polygon mesh item in a document, holding its geometry counts, its inner
 * (local) bounding box and the matrices between the mesh's inner system and the world. The
 * indexed-mesh primitive is fetched lazily by getPrimitiveReloadIfNeeded, in this order: a strong
 * or weak cached reference, the project's transient byte buffer, a deported file named after the
 * item id, then the document base. compileWithThisPrimitive resets the cached state and recomputes
 * counts and the inner box from a primitive, and doneCreating_DUM then derives the world box, edit
 * cartesian and manipulator size. The item is saved either as text lines (inline geometry, or a
 * summary when geometry is deported to a file) or as a binary stream whose write and read order
 * must match. It also answers distance, closest-point and ray-cast queries, exports to RVM,
 * serializes triangles for a GPU buffer and samples its faces into a point cloud.
 */
package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.CountingDataInputStream;
import io.files.RvExportOperation;
import io.files.RvImportOperation;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.NoNotificationAtAll;

import object.obj3d.points.RvPointItem;

import octree.RvMeshOctree;
import octree.RvOctreeNode;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvMutable;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMessageManager;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;

/**
 * A 3D mesh.
 */
public class RvMeshItem extends RvDEItem
{
	//====================================================================
	// STATIC CONSTANTS.
	//====================================================================
    public static final boolean DEPORT_MESH_LEGACY							= true;
	/**
	 * Appearance keys returned by getMyAppearanceKey: the back-culled key while m_faceCulled is
	 * true, the no-culling key otherwise.
	 */
	public static final String appSurfaceKeyCullBack               			= "SURFACE_CULL_BACK_MESH";
	public static final String appSurfaceKeyCullNone               			= "SURFACE_CULL_NONE_MESH";
	
	/**
	 * Static and mutable, so the value is shared by every instance: distanceToSigned_raw uses the
	 * face octree for meshes with fewer points than this, and the cheaper inner-box distance at or
	 * above it.
	 */
	public static int 			NBPOINTS_HUGE_MESH_THRESHOLD				= 10000;

	/**
	 * Class identifier returned by classId() for this item kind.
	 */
	public static final int		classId										= 3416;									// DEItem : RvMeshItem

	// geometrical characteristics
	private int 					m_nbPoints					= 0;
	/**
	 * Filled by compileWithThisPrimitive as a fan triangulation count, each face adding its vertex
	 * count minus two, so a quad adds 2; also read back from the TRIANGLES tag of a text
	 * description.
	 */
	private int 					m_nbTriangles           	= 0;

	/**
	 * Assigned from calculateItemInnerSystemToWorldMatrices or updated in place by
	 * setLocalToWorldTransformMatrix_DUM; the getter returns this same object, so callers see
	 * later in-place updates.
	 */
	private Mat4f 				m_localToWorldTransformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * Kept as the inverse of the local-to-world matrix; setLocalToWorldTransformMatrix_DUM
	 * recomputes it whenever that matrix changes.
	 */
	private Mat4f 				m_calculatedLocalToWorldTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * Used as the right-hand factor when setLocalToWorldTransformMatrix_DUM rebuilds the item
	 * transform.
	 */
	private Mat4f 				m_centricAdaptor			= RvMatrixTransformation.createIdentityMatrix_4f(); 		// m_localToWorldTransformationMatrix * m_centricAdaptor = (matrix to the data system)
	/**
	 * Set only by getGPUPartition; while non-null, both stream methods transform every vertex by
	 * it before writing it to the GPU buffer.
	 */
	private Mat4f               m_collisionMtxInv = null;
	// CARTESIAN
	protected float 			m_manipulatorSize;
	/**
	 * Left null when the world bounding box is invalid, which makes hasCartesianSystemForEdition
	 * return false.
	 */
	protected RvCartesianSystem m_cartesian	            = null;

	// Octrees
	protected RvMeshOctree m_faceOctree;
	/**
	 * Strong reference; the GPU size and serialization methods read only this field, so they
	 * report 0 or false unless a primitive has been kept here.
	 */
	protected RvPrimIndexedMesh m_persistantPrimitive	= null;											// primitive kept in memory
	/**
	 * Weak reference that the garbage collector may clear; getStoredPrim only falls back to it
	 * when no strong primitive is held.
	 */
	protected WeakReference<RvPrimIndexedMesh> m_temporaryPrimitive= null;									// weakly referenced primitive
	/**
	 * Passed as the texture flag to every primitive builder used when reloading geometry.
	 */
	protected boolean m_bAllowTexture		 			= true;											// must be true by default
	protected boolean m_bAppearanceIsCustom 			= false;
	/**
	 * Copied from the primitive in compileWithThisPrimitive and reassigned onto each reloaded
	 * primitive, so all reloads share one descriptor map.
	 */
	protected Map<String, RvAppearanceDescriptor> m_appearanceInfo;

	// handling of buffers
	private long    m_transientBufferGeomStartIndex		= -1;

	/**
	 * Defaults to culling on; false selects the no-culling key and is persisted as CULLFACE::0 in
	 * the description and CULL::0 in the additional info.
	 */
	protected boolean m_faceCulled			 		= true;
	/**
	 * Returns the field itself, so changes made by the caller change this item's inverse matrix.
	 */
	public Mat4f getCalculatedLocalToWorldTransformationMatrixInverse() {
		return m_calculatedLocalToWorldTransformationMatrixInverse;
	}

	@Override
    public String getMyAppearanceKey()
	{
		return 
			m_faceCulled					            
			?
			appSurfaceKeyCullBack                       //"SURFACE_CULL_BACK_MESH"
			:
            appSurfaceKeyCullNone           //"SURFACE_CULL_NONE_MESH"
		;
	}

	/**
	 * Hands out a clone so callers cannot alter the matrix used while streaming vertices; null
	 * until getGPUPartition has run.
	 */
	public Mat4f getClonedCollInvMatrix(){
    	if (m_collisionMtxInv != null) return (Mat4f) m_collisionMtxInv.clone();
    	else return null;
    }

	/**
	 * The strong primitive wins; otherwise the weak one is used, which yields null once it is
	 * collected or was never set.
	 */
	protected RvPrimIndexedMesh getStoredPrim() 
	{
		if (m_persistantPrimitive != null)		
			return m_persistantPrimitive;
		else
			return (m_temporaryPrimitive == null ? null : m_temporaryPrimitive.get());
	}

	public void setAppearanceIsCustom(boolean val)
	{
		m_bAppearanceIsCustom = val;
	}

	/**
	 * Byte offset where the geometry starts inside a counting input stream, recorded by
	 * readBinarySpecificData; -1 means unknown.
	 */
	public void setTransientBufferGeomStartIndex(long ind)
	{
		m_transientBufferGeomStartIndex = ind;
	}

	public long getTransientBufferGeomStartIndex()
	{
		return m_transientBufferGeomStartIndex;
	}

	public void setFaceCulled(boolean val) {
		m_faceCulled = val;
	}

	/**
	 *  Forces the double precision format for this item.
	 */
	public void setDoublePrecision_DUM() {
		// Stored as metadata "1"; isDoublePrecision reads it back, and
		// performDeportDescriptionAction sets it when the inner box needs double range before
		// writing the file.
		addMetadata("DOUBLE_PRECISION", "1" ,false);
	}
	/**
	 * Only the exact string "1" counts, a missing or different value gives false; the result is
	 * passed to every binary read and write, so both sides must see the same flag.
	 */
	public boolean isDoublePrecision() {
		String str = getStringMetadata("DOUBLE_PRECISION");									   
		if (str != null && "1".equals(str)) {
			return true;
		}
		return false;
	}

	// ===================================================================================
	// STRUCTURE PIVOT
	// ===================================================================================
	private static final int STRUCTURE_PIVOT_INDEX_CENTRE  	= 10; 
	/**
	 * Pivot list for meshes: Centre at the origin offset and Base shifted by -0.5 on Y;
	 * getStructurePivot overwrites their positions from the bounding box.
	 */
	private static final int STRUCTURE_PIVOT_INDEX_BASE    	= 11; 
	private static final RvPivot[] STRUCTURE_PIVOTS 	= {new RvPivot(RvPivot.TypePivot.STRUCTURE, "Centre", STRUCTURE_PIVOT_INDEX_CENTRE,  0,    0, 0, false, "", true),
			new RvPivot(RvPivot.TypePivot.STRUCTURE, "Base",   STRUCTURE_PIVOT_INDEX_BASE  ,  0, -0.5, 0, false, "", true)};

	@Override
    public void initializeStructurePivots() {
		initializeStructurePivotsWith(STRUCTURE_PIVOTS);
	}

	/**
	 * "Specific" to RvMeshItem
	 */
	@Override
    public RvPivot getStructurePivot(int i) {
		// Without a valid local bounding box no structure pivot can be placed, so none is
		// returned.
		if (!RvBoundingBox.isValid(getLocalBoundingBox())) return null;

		RvPivot p = super.getStructurePivot(i);
		if (p == null) return null;
		// Index 0 is moved to the box centre and index 1 to its bottom centre; any other index
		// returns null even when the superclass has a pivot there.
		switch(i) {
		case 0: p.setPosition(getLocalBoundingBox().center()); break;
		case 1: p.setPosition(getLocalBoundingBox().getBottomCenter(true)); break;
		default: return null;
		}
		return p;
	}
	@Override
    public int   selectedPivotIndex() {
		// -1 means nothing is selected; index 1 (Base) becomes the default and is stored so later
		// calls return it directly.
		int ind =  super.selectedPivotIndex();
		if (ind == -1) {
			ind = 1;
			setSelectedPivotIndex(ind);
		}
		return ind;
	}
	// ===================================================================================
	// END STRUCTURE PIVOT
	// ===================================================================================


	// ===================================================================================
	//		CONSTRUCTION
	// ===================================================================================

	/**
	 * Construction
	 */
	public RvMeshItem() {this(null, null);}
	/**
	 * Places the new item in group 0 of the current project.
	 */
	public RvMeshItem(@Nullable RvAppState appState, RvProject project)
	{
		super(appState, project);
		setItemGroupId_insideCurrentProject(0, false);
	}

	@Override
	public boolean allowsVertexInsertionOrDeletion() {
		// Vertex editing is not offered for meshes.
		return false;
	}
	/**
	 * Loads the primitive through the reload chain and refreshes the weak reference, so later
	 * getStoredPrim calls can reuse it while something still holds it.
	 */
	@Nullable public RvPrimIndexedMesh getPrimitive()
	{
		RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();	
		if (prim != null) {
			m_temporaryPrimitive = new WeakReference<RvPrimIndexedMesh> (prim);
		}
		return prim;
	}


	@SuppressWarnings("unused")
	private Set<Path> getTextureRootPaths() {
		if (m_appearanceInfo == null) return null;
		Set<Path> textureFullPaths = new HashSet<Path>();
		for (Map.Entry<String, RvAppearanceDescriptor> entry : m_appearanceInfo.entrySet()) {
			RvAppearanceDescriptor appDesc = entry.getValue();
			Path textureSrcFullPath = appDesc != null ? appDesc.getTextureRootPath() : null;
			if (textureSrcFullPath != null) textureFullPaths.add(textureSrcFullPath);
		}
		return textureFullPaths;
	}
	/**
	 * Import and export mesh description and geometry depending on size, to avoid memory overflows
	 * Assume : prim is valid (because it is computed by getter).
	 */
	private void performDeportDescriptionAction() {
		// The deported file is named after the item id inside the project's document directory,
		// the same path getPrimitiveFromDeportedFile looks up.
		String filePrefix = String.valueOf(id());

		// Without a project there is no directory to write to, so the action is logged and
		// abandoned.
		if (getRelatedProject() == null) {
			Rvlog.logger.error("Item " + getName() + " is attached to no project (not allowed)");
			return;
		}
		String dirDE = getRelatedProject().getDEDirectory();
		String fileOrFolder = dirDE + "/" + filePrefix; 

		// When geometry is kept inline, a file left from an earlier deport under the same name is
		// deleted.
		if (!deportDescriptionInAttachedFile()) 
		{
			File f = new File(fileOrFolder);if (f.exists()) f.delete();
		}
		else 
		{
			// If the inner box needs double range, the double-precision flag is set first so the
			// geometry is written in doubles and later read back with the same flag.
			boolean forceToDoublePrecision = m_innerBB.getRangeComplianceType() == RvBoundingBox.RangeComplianceType.RANGE_DOUBLE;
			if (forceToDoublePrecision) setDoublePrecision_DUM();

			writeGeometryToFileBinary(fileOrFolder);
		}
	}

	/**
	 * Order matters: the shape is marked obsolete, then derived fields are recomputed from the
	 * current matrix and inner box, then the item is flagged as fully created.
	 */
	@Override	public void doneCreating_DUM() {
		makeShapeObsolete();
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
    public void calculateInnerFields()
	{
		// A null matrix leaves every derived field unchanged.
		Mat4f myMtx = getTransformationMatrix();
		if (myMtx == null) return;

		// calculate the resulting BB of given matrix M and the mesh inner bb 
		m_BB = new RvBoundingBox();
		// The world box is the axis-aligned box of the 8 transformed inner-box corners; a unit
		// cube rotated 45 degrees about Z gets an X extent of about 1.414.
		if (m_innerBB != null && m_innerBB.isValid()) {
			Point3f P = new Point3f();
			for (int i=0; i<8; i++) {
				P.set(m_innerBB.corner(i,false));
				myMtx.transform(P);
				m_BB.add(P);
			}
		}

        /**
         *               Tmtx_isv_to_ms * Tmtx_ms_to_rma = Tmtx_isv_to_rma
         *  3 matrices :
         *	Tmtx_isv_to_rma : inner system value to RVA system (e.g. application Java3D system)
         *	Tmtx_isv_to_ms : inner system value to MOTOR system (not centric => centric) + scaling(MOTOR values unity)
         *	Tmtx_ms_to_rma : MOTOR system to RVA system
         */
		Mat4f matrices[] = calculateItemInnerSystemToWorldMatrices(myMtx, m_innerBB);
		// A null result keeps the previous three matrices.
		if (matrices != null) {
			m_centricAdaptor								= matrices[0];
			m_localToWorldTransformationMatrix				= matrices[1];
			m_calculatedLocalToWorldTransformationMatrixInverse = matrices[2];
		}

		// Size and cartesian are reset first and only rebuilt when the world box is valid.
		m_manipulatorSize = 0;
		m_cartesian = null;
		if (m_BB.isValid()) {
			m_cartesian = new RvCartesianSystem(myMtx); 
			m_cartesian.setOrigin(m_BB.center());
			// Example: inner box 2 x 4 x 1 and transform scale 1.5 give 0.55 * 1.5 * 4 = 3.3.
			m_manipulatorSize = 0.55f * getTransformationScale() * (float) Math.max(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}
		// Runs last so the octree link sees the freshly computed fields.
		updateModelOctreeLink();
	}	


	/**
	 * Builds the octree lazily from getPrimitive, which may reload the geometry, with a 0.01
	 * parameter; it stays cached until clearSupportFields or compileWithThisPrimitive resets it.
	 */
	public RvMeshOctree getFaceOctree() 
	{
		if (m_faceOctree == null) {
			m_faceOctree = new RvMeshOctree(getPrimitive(), 0.01f);
		}
		if (m_faceOctree == null) {
			Rvlog.logger.error("getFaceOctree : face octree is NULL and should not be");
		}
		return m_faceOctree;
	}


	@Override
    public void clearSupportFields() {
		// Dropping the octree makes the next getFaceOctree rebuild it from the current primitive.
		m_faceOctree = null;
	}

	// ===================================================================================
	// Generalities
	// ===================================================================================

	/**
	 * => mesh
	 */
	@Override
	@Nullable 
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures,
			double precisionTexture, int maxTextureSizeAllowed,
			double searchHalfThickness, 
			boolean withTransparency, boolean colored) 
	{
		// Returns a clone, so the caller can modify it without touching the cached primitive; the
		// clone carries the item's current transform as a double matrix.
		RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();	// reload if needed !
		if (prim == null) return null;
		RvPrimIndexedMesh primCopy = new RvPrimIndexedMesh(null);
		primCopy.clone(prim);
		primCopy.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		return primCopy;
	}
	
	@Override
	public boolean canProvideMesh() { return true; }

	/**
	 * Converts this mesh into another item type when the primitive can do so; the copy gets one
	 * creation and modification date, this item's name, creator and site-structure path, and null
	 * is returned when either step fails.
	 */
	public RvDEItem tryCreatePrimitiveItem() {
		RvPrimIndexedMesh prim = getMesh(false, false, 0, 0, 0, false, false);
		if (prim == null) return null;
		RvDEItem primItem = prim.tryCreatePrimitiveItem(getRelatedProject(), true);
		if (primItem == null) return null;
		primItem.setDateCreation(new Date());
		primItem.setDateModified(primItem.dateCreation(),false);
		primItem.name(this.name(),false);
		primItem.setCreatorName(this.userName());
		primItem.setSiteStructureNodePath(m_siteStructureNodePath, true, false);
		return primItem;
	}
	/**
	 * Convert given a list of RvDEItem to a flat RvPrimIndexedMesh
	 * @param items
	 * @return
	 */
	public static RvPrimIndexedMesh createFusionMesh(List<RvDEItem> items, boolean bWithTexture, 
			boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed,
			boolean withTransparency, boolean colored, boolean bOneSingleGroup)
	{
		// Null or empty input gives null; the result is only created at the first non-null mesh,
		// so a list yielding no meshes also gives null.
		if (items == null || items.size() == 0)						return null;

		RvPrimIndexedMesh theFusion = null;
		RvMessageManager msgMgr = new RvMessageManager(); // facility
		for (RvDEItem item : items) {
			RvPrimIndexedMesh mesh = item.getMesh(bWithTexture, bUsingPanoForTextures, precisionTexture, maxTextureSizeAllowed, 
					RvAlgoSettings.searchHalfThicknessDefault, withTransparency, colored);
			if (mesh != null) {
				try {
					if (theFusion == null) 	theFusion = new RvPrimIndexedMesh(msgMgr);
					// An exception while appending is logged and that item is skipped; the
					// remaining items are still merged.
					theFusion.append(mesh, bOneSingleGroup);
				}
				catch(Exception e) {
					Rvlog.logger.error("createFusionMesh error : " + Rvlog.toString(e));
				}
			}
		}
		// Compiled once after all appends.
		if (theFusion != null) theFusion.compile();
		return theFusion;		
	}

	@Override
	public Object createGeometryInstance()
	{
		// In wireframe mode the custom-appearance flag is forced to false and the wireframe flag
		// is passed through; null when no primitive can be loaded.
		RvPrimIndexedMesh prim = getPrimitive();	if (prim == null) return null;
		return prim.createGeometry(getName() + " (RvMeshItem)", 
				RvAppState.getCurrent().isWireframe()
				? 
						false
						: 
							m_bAppearanceIsCustom,
							RvAppState.getCurrent().isWireframe());
	}

	/**
	 * A deviation analysis result is never pickable.
	 */
	@Override
	public boolean isPickable() {
		// Both conditions must hold: pickable according to the superclass and not a deviation
		// analysis result.
		if (super.isPickable() && !isDeviationAnalysisResult()) return true; 
		return false;
	}
	
	// ===================================================================================
	// INTERNAL SAVINGS
	// ===================================================================================
	@Override
    public Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		// Meshes expose no per-vertex access through this interface, so the result is always null.
		return null;
	}
	@Override
	public int nbVertices() {
		// Always 0 for the same reason as getCopyVertex.
		return 0;
	}

	@Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		// Parsing starts from an identity matrix and an inline-geometry state; an ATTACHEDFILE
		// line switches to the deported file.
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		setDeportDescriptionInAttachedFile_DUM(false);
		boolean foundNbTrianglesInfo 	= false;
		boolean foundNbPointsInfo 		= false;
		boolean foundInnerBBMinInfo 	= false;
		boolean foundInnerBBMaxInfo 	= false;

		// m_innerBB may have been cleaned by clearInnerFields()
		m_innerBB = new RvBoundingBox();
		for (String line: lines) {
			// Each line is "TAG::value"; a line without a value, or with more than one separator,
			// gets an empty value, so "POINTS::120" sets 120 while "POINTS" alone makes parseInt
			// throw.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr;
			if (tmpSplit.length ==2) {
				dataStr = tmpSplit[1];
			}	
			else {
				dataStr = "";
			}
			switch (tag) {
			case "MASTER ID":
				// The value is parsed, which throws on a non-integer and aborts the load, but it
				// is not kept.
				Integer.parseInt(dataStr);
				break;
			case "TRANSLATION":
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
				// All four tags feed rows of the same matrix, using the raw split tokens.
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "TRIANGLES":
				m_nbTriangles = Integer.parseInt(dataStr.trim());
				foundNbTrianglesInfo = true;
				break;
			case "POINTS":
				foundNbPointsInfo = true;
				m_nbPoints = Integer.parseInt(dataStr.trim());
				break;
			case "CULLFACE":
				// Only the value 0 switches culling off; a missing tag leaves the current state.
				if (Integer.parseInt(dataStr.trim()) == 0) {
					setFaceCulled(false);
				}
				break;
			case "APP IS CUSTOM":
				m_bAppearanceIsCustom = "1".equals(dataStr.trim());
				break;
			case "INNERBBMIN":
				// Both corners are added to a fresh box, converted from real to motor units, the
				// inverse of the conversion used when writing INNERBBMIN and INNERBBMAX.
				m_innerBB.add(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr.trim()));
				foundInnerBBMinInfo = true;
				break;
			case "INNERBBMAX":
				m_innerBB.add(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr.trim()));
				foundInnerBBMaxInfo = true;
				break;
			case "ATTACHEDFILE":
				deportDescriptionInAttachedFile = true;
				break;
			default:
			}
		}
		// The matrix is applied before the primitive is loaded so later derived fields use it.
		setTransformationMatrix_DUM(mtx);
		RvPrimIndexedMesh prim = null;
		// Deported items read the file named by their id; otherwise the primitive is rebuilt from
		// the same lines, which hold the inline geometry.
		if (deportDescriptionInAttachedFile) {
			prim = getPrimitiveFromDeportedFile();
		}
		else {
			prim = RvPrimIndexedMesh.createPrimitiveFromString(lines, true, null, ((siteStructure != null) ? siteStructure.getProject() : null));
		}

		if (prim != null) { 
			// Compilation recomputes the inner box from the vertices, replacing the box read from
			// INNERBBMIN and INNERBBMAX; memorizing then decides whether a strong reference is
			// kept.
			compileWithThisPrimitive(prim, false);
			memorizePrimIfNeeded(prim);
		}
		// Runs even when no primitive was obtained, using the box read from the lines.
		doneCreating_DUM();
	}

	/**
	 * Compiles first, which clears any strong reference; with the flag false only the weak
	 * reference set by compilation remains.
	 */
	public void compileWithThisPrimitive(RvPrimIndexedMesh prim, boolean bCompleteCreation, boolean bKeepPrimitivePersistant)
	{
		compileWithThisPrimitive(prim, bCompleteCreation);
		if (prim == null) return;
		if (bKeepPrimitivePersistant) {
			m_persistantPrimitive = prim;
		}
	}

	/**
	 * Precondition: valid marked vertices done beforehand.
	 */
	public void compileWithThisPrimitive(@Nullable RvPrimIndexedMesh prim, boolean bCompleteCreation) {
		// A null primitive is logged and leaves all state untouched.
		if (prim == null) {
			Rvlog.logger.error(this.getName() + ": compileWithThisPrimitive needs non-null prim");
			return;
		}
		// Cached state is cleared before recomputation, otherwise distance queries would keep
		// using the octree of the old geometry.
		m_faceOctree = null;
		m_persistantPrimitive = null;
		m_temporaryPrimitive = null;
		m_nbTriangles = 0;
		m_innerBB = new RvBoundingBox();
		m_nbPoints = 0;
		m_appearanceInfo = null;

		String appIsCustomStr = (String) prim.metadataset.getMetadata("APP IS CUSTOM");
		// Only ever turns the custom flag on; a primitive without the metadata leaves it as it
		// was.
		if (appIsCustomStr != null && "1".equals(appIsCustomStr)) m_bAppearanceIsCustom = true;

		Point3[] geomCoords = prim.tabVerticesLocal;
		// With no vertex array the method stops here: counts stay 0, the box stays empty, no weak
		// reference is set and creation is not completed even when requested.
		if (geomCoords == null) return;

		for (int k=0; k<geomCoords.length; k++) {
			m_innerBB.add(geomCoords[k]);
		}
		m_nbPoints += geomCoords.length;
		for (RvIndexedGroup group: prim.indexedGroups) {
			for (RvIndexedFace face: group.faces) {
				// Fan triangulation count: a 5-vertex face adds 3 triangles.
				m_nbTriangles += (face.vertexIndices.size() - 2);
			}
		}

		if (prim.appearanceInfo != null) {
			// A new map with the same descriptor objects, so descriptor changes are visible to
			// both the item and the primitive.
			m_appearanceInfo = new HashMap<String, RvAppearanceDescriptor>();
			m_appearanceInfo.putAll(prim.appearanceInfo);
		}
		// Only a weak reference is kept here; memorizePrimIfNeeded or the three-argument overload
		// is needed to keep a strong one.
		m_temporaryPrimitive = new WeakReference<RvPrimIndexedMesh> (prim);

		// With the flag set, derived fields are recomputed at once through doneCreating_DUM.
		if (bCompleteCreation) doneCreating_DUM();
	}

	/**
	 * Returns an inner description of the object. List of Strings (not single lines)
	 * RvDEItem uses the list to manage textures order.
	 * @return
	 */
	@Override
    public List<String> getMyInnerDescription()	{
		// Full description with no size limit.
		return getMyInnerDescription(false, 0);
	}

	/**
	 * @param bCheckCapacity is true, this method returns null if the length of the resulting String exceed maxCapacityAllowed
	 * @param maxCapacityAllowed
	 * @return a list of lines containing the description of the item and of its primitive
	 *         null if bCheckCapacity is true and the length of the resulting String exceed maxCapacityAllowed
	 */
	private List<String> getMyInnerDescription(boolean bCheckCapacity, int maxCapacityAllowed)	{
		// Characters are counted as each line plus one separator, matching the "\n" join in
		// getMyDescription; appendPrimitive returns -1 once the limit is passed, which yields null
		// here.
		int nbCharacters = 0;

		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrix());
		if (!deportDescriptionInAttachedFile()) {
			RvPrimIndexedMesh prim = getPrimitive();
			int lineSeparatorLength = "\n".length();
			for (String str: lines) {
				nbCharacters += str.length() + lineSeparatorLength;
			}
			if (prim != null) {
				nbCharacters = prim.appendPrimitive(lines, nbCharacters, lineSeparatorLength, bCheckCapacity, maxCapacityAllowed);
			}
			if (bCheckCapacity && nbCharacters == -1) return null;
		}
		else {
			// Deported items write only summary lines; the geometry lives in the attached file,
			// and instantiateInnerFieldsWithThisDescription reads back these exact tags.
			lines.add("ATTACHEDFILE:: 1");
			lines.add("TRIANGLES::" + m_nbTriangles);
			lines.add("POINTS::" + m_nbPoints);
			if (m_bAppearanceIsCustom) {
				lines.add("APP IS CUSTOM:: 1");
			}
			// Corners are converted from motor to real units for storage.
			lines.add("INNERBBMIN:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_innerBB.min()));
			lines.add("INNERBBMAX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_innerBB.max()));
		}
		// Written only when culling is off, so a missing line means culling on.
		if (!m_faceCulled) {
			lines.add("CULLFACE::0");
		}
		return lines;
	}

	/**
	 * Returns an inner description of the object.
	 * @param bCheckCapacity is true, this method returns null if the length of the resulting String exceed maxCapacityAllowed
	 * @param maxCapacityAllowed
	 * @return a string containing the description of the item and of its primitive
	 *         null if bCheckCapacity is true and the length of the resulting String exceed maxCapacityAllowed 
	 */
	private String getMyDescription(boolean bCheckCapacity, int maxCapacityAllowed)	{
		// A null inner description (capacity exceeded) is passed on as null.
		List<String> lines = getMyInnerDescription(bCheckCapacity, maxCapacityAllowed);
		if (lines == null) return null;

		// Export display info : just after inner info
		List<String> displayInfo = getMyDisplayDescription();
		if (!RvUtil.isNullOrEmpty(displayInfo)) {
			lines.addAll(displayInfo);
		}

		// Inner lines come first, then display lines, joined by newlines.
		return String.join("\n", lines);
	}
	
	@Override
    public void prepareHeavySpecificDataModifiedEvent()
	{
		// Only inline, non-transient items are measured; a description that overflows or reaches
		// 31672 characters switches the item to a deported file, and nothing here switches it
		// back.
		if (!deportDescriptionInAttachedFile() && !RvDE.isTransient(this)) { 
			int maxAllowedStringSize = 31672;
			String description = getMyDescription(true, maxAllowedStringSize);

			// getMyDescription return null if buffer capacity is overflowed
			if (description == null || description.length() >= maxAllowedStringSize) {
				setDeportDescriptionInAttachedFile_DUM(true);
			}
		}

		// Always runs afterwards: deported items write their geometry file, inline ones delete any
		// stale one.
		performDeportDescriptionAction();
	}

	/**
	 * Nothing to reset for a mesh.
	 */
	@Override
    public void resumeGhostMode() {
	}

	@Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		return false;
	}
	@Override
    public void setInsertVertexMode(boolean val) {}
	// ===================================================================================
	// INSERTS SPECIFIC VERTICES / MANIPULATE
	// ===================================================================================

	/**
	 * Returns the RAW closest point from the point described by (x,y,z).
	 * @param doubles x, y, z
	 * @return the RAW closest point
	 */
    public Point3f getClosestPoint_raw(double x, double y, double z) {
		// The query point is taken into the local system, snapped to the inner bounding box rather
		// than to the triangles, and transformed back to world coordinates.
		if (m_innerBB == null) return null;

		Mat4f myMtxInverse = getTransformationMatrixInverse();
		Point3f Plocal = new Point3f((float)x,(float)y,(float)z);
		myMtxInverse.transform(Plocal);

		Point3d closestPointLocal = m_innerBB.getClosestPoint_raw(Plocal.x, Plocal.y, Plocal.z,false);
		Point3f closestPoint = new Point3f(
				closestPointLocal.xf(),
				closestPointLocal.yf(),
				closestPointLocal.zf());
		Mat4f myMtx = getTransformationMatrix();
		myMtx.transform(closestPoint);
		return closestPoint;
	}

	/**
	 * Signed distance between (x, y, z) and the RAW Mesh (i.e. not scaled). 
	 * Does NOT take into account the position of the Mesh from the project distance point of view.
	 * @param x coordinates of the point from which the distance is calculated (in data system)
	 * @return the distance (same unit as the data system)
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) 
	{
		// An invalid inner box is treated as infinitely far away.
		if (!RvBoundingBox.isValid(m_innerBB)) return Double.POSITIVE_INFINITY;
		Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		
		Point3f Plocal = new Point3f((float)x,(float)y,(float)z);
		myMtxInverse.transform(Plocal);
        
		double dInner = Double.POSITIVE_INFINITY;
		// Example: a mesh of 5000 points stays below 10000 and uses the exact face octree; a
		// larger mesh falls back to the box distance.
		if (nbPoints3DHR() < NBPOINTS_HUGE_MESH_THRESHOLD) {
			RvMeshOctree faceOctree = getFaceOctree();
			if (faceOctree != null) {
				dInner = faceOctree.distanceToSigned(Plocal.x, Plocal.y, Plocal.z);
			}
		}
		else {
			dInner = m_innerBB.distanceToSigned_raw(Plocal.x, Plocal.y, Plocal.z);
		}
        // Infinities are returned as they are; finite local distances are scaled into data units,
        // so 0.2 local with scale 2 gives 0.4.
        if (Math.abs(dInner) == Double.POSITIVE_INFINITY ) return dInner;
        return getTransformationScale() * dInner;
	}
	/**
     * Cast a ray from eye direction to dir, with respect to the current item :
     * the ray is transformed in the model system, then process raycast.
     * @param eye point to shoot
     * @param dir direction of the rays
     * @return the hit record with the color of this item, or null.
     */
	@Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) 
    {
    	// An invalid item gives no hit; without an octree root the superclass ray cast is used.
    	if (!isValid()) return null;
		RvMeshOctree faceOctree = getFaceOctree();
		if (faceOctree == null || faceOctree.getRoot() == null) return super.getRayCastedSurfaceElement_raw(eye, dir);
		else {
			Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
			Point3d eyeLocal = RvMatrixTransformation.getTransformed(eye, myMtxInverse);
			Vector3d dirLocal = RvMatrixTransformation.getTransformed(dir, myMtxInverse);
			
			// A virtual camera is set at the eye in the local system with its vertical axis
			// opposite the ray, looking along the ray over a 10 x 10 pixel canvas of pixel size
			// 0.001.
			RvCartesianSystem cartesianInLocal = new RvCartesianSystem();
			cartesianInLocal.setOrigin(eyeLocal);
			Vector3d axisZ = new Vector3d(dirLocal);
			axisZ.negate();
			cartesianInLocal.setVerticalAxis(axisZ,false);
			// The fields for pick are specific to the simple RCA operation.
			int canvasSize = 10;
			double pixelSize = .001; 
			RvCanvas3DSupportFields supportFields = new RvCanvas3DSupportFields(null, .01, Double.POSITIVE_INFINITY, 
					canvasSize, canvasSize, 
					cartesianInLocal, pixelSize);

			// only face leaves are picked
			Predicate<RvOctreeNode> predicate = (RvOctreeNode node) -> {
			                if(node.getNodeType() == 1) return true;
			                return false;	}; 
			//Get the pick results
			List<RvPickPointInfo> pis = faceOctree.getRoot().getPickResults(supportFields,
			                predicate, null, 0, 
			                getTransformMatrix_4d(), true, 0);

			// Only the first pick result is used; its record gets the item's basis colour, or 0
			// when none is set.
			if (RvUtil.isNullOrEmpty(pis)) return null;

			IRvMutableSpatialIndexingRecord rec = 
					(IRvMutableSpatialIndexingRecord)pis.get(0).getRecord();
			if (rec == null) return null;
			rec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);
			
			return rec;
		}
	}
	
	// ===================================================================================
	// MISC.
	// ===================================================================================

	/**
	 * A mesh item is never selected through its overlay.
	 */
	@Override
    public boolean selectOverlay(int pixelPoxX, int pixelPosY, RvCanvas3D canvas)
	{return false;}

	@Override
    public String type() {
		// Fixed type label, also returned by contextDependentType.
		return "Mesh";
	}
	@Override
	public String contextDependentType() {
		return type();
	}
	
	// ------------------------------------------------------------------
	@Override
	public int nbPoints3DHR() {return m_nbPoints;}
	/**
	 * Shape and high-resolution counts are the same values computed from the primitive.
	 */
	@Override
	public int nbTriangles3DHR(){return m_nbTriangles;}
	@Override
	public int nbPoints3DInShape() {return m_nbPoints;}
	@Override
	public int nbTriangles3DInShape(){return m_nbTriangles;}
	// ------------------------------------------------------------------

	// META
	// ========================================================================
	// exports csv
	// ========================================================================
	@Override
	public int classId() {return classId;}
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// Only the vertex count is added to the CSV columns; the triangle count is not exported
		// there.
		vHeaders.put(MeshProperty.NUM_VERTICES, RvTranslation.getString("Items.ttc.NbPoints"));
		return vHeaders;  
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		RvUtilFormat.addStringMapExport(MeshProperty.NUM_VERTICES, m_nbPoints, vValues);
		return vValues;
	}
	
	@Override
	public int getPrimitiveTypeRVM() {
		// RVM primitive code for meshes.
		return 11;
	}
	@Override
	public List<String> stringForExportRVM_Specific() 
	{
		// Layout written: group count, then per group its face count, per face its vertex count,
		// then one coordinate line per vertex, each followed by a normal line when normals exist.
		RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();

		int nbGroups = (prim != null && prim.indexedGroups != null ? prim.indexedGroups.size() : 0);
		if ( nbGroups == 0) return null; 

		// transformation to REAL UNITS !
		float scaleRatio = 1000 * getTransformationScale();

		// Coordinates are multiplied by 1000 times the transform scale: x = 0.5 with scale 2 is
		// written as 1000.00.
		Point3[] verticesLocal = prim.tabVerticesLocal;
		Vector3f[] normalsLocal = prim.tabNormalsLocal;

		if (verticesLocal == null) return null;

		List<String> linesSpecific = new ArrayList<String>();
		linesSpecific.add("\t " + nbGroups);
		for (RvIndexedGroup g: prim.indexedGroups) {
			// Groups with no face list are skipped.
			if (g.faces == null) continue;
			linesSpecific.add("\t " + g.faces.size());
			for (RvIndexedFace face: g.faces) {
				int nbPts = face.vertexIndices.size();
				linesSpecific.add("\t " + nbPts);
				for (int k=0; k< nbPts; k++) {
					Point3 pt = verticesLocal[face.vertexIndices.get(k)];
					linesSpecific.add(
							"\t " +
									String.format(Locale.US,"%.2f",pt.xd()*scaleRatio) 		+ "\t" +   
									String.format(Locale.US,"%.2f",pt.yd()*scaleRatio) 	+ "\t" + 
									String.format(Locale.US,"%.2f",pt.zd()*scaleRatio)
									);
					// we need to test normals existence
					if (normalsLocal != null && face.normalIndices != null) {

						// A normal line is only written when both the normal array and the face's
						// normal indices exist, using the normal index at the same position as the
						// vertex, with 7 decimals.
						Vector3f normal = 
								(normalsLocal != null ? normalsLocal[face.normalIndices.get(k)] : null);

								linesSpecific.add(
										"\t " +
												String.format(Locale.US,"%.7f",normal.x) + "   " +
												String.format(Locale.US,"%.7f",normal.y) + "\t" +
												String.format(Locale.US,"%.7f",normal.z)
										);		
					}
				}
			}
		}
		return linesSpecific;
	}

	//=================================================================================================
	// EXPORTATION BINARY (DE) !
	//=================================================================================================

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			// Order is matrix, then -1 as master id unless the format is "light", then geometry;
			// readBinarySpecificData and getPrimitiveFromBuffer read in this same order.
			RvMatrixTransformation.writeBinary(getTransformationMatrixByRef(), params.getDataOut(), params.getVersionId(), params.getFormat());
			if (!params.getFormat().equals("light")) {
				params.getDataOut().writeInt(-1);
			}
			// write geometry of Mesh to params.getDataOut()
			writeGeometryToFileBinary(params.getDataOut());
		} catch (Exception e) {
			Rvlog.logger.error(getName() + ": unable to write binary file " + params.getOutputDirectory() + " => " + e.getMessage());
		}
	}


	/**
	 * Opens a buffered data stream on the named file and delegates to the stream variant.
	 */
	private void writeGeometryToFileBinary(String filename)	
	{
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;

		try {
			fos = new FileOutputStream(filename);
			bos = new BufferedOutputStream(fos);
			dos = new DataOutputStream(bos);
			// write geometry of Mesh
			writeGeometryToFileBinary(dos);
			// done
			dos.close();
		} catch (Exception e) {
			Rvlog.logger.error(getName() + ": unable to write to file " + filename + " => " + e.getMessage());
		}
	}

	/**
	 * Write geometry of the Mesh to the given stream
	 * @param dos
	 */
	private void writeGeometryToFileBinary(DataOutputStream dos) {
		RvPrimIndexedMesh prim = null;
		try {
			// A failure while reloading is logged and nothing is written.
			prim = getPrimitiveReloadIfNeeded(); 
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return; 
		}
		if (prim != null) {
			// The double-precision flag chosen here must match the one used when the geometry is
			// read.
			prim.writeGeometryToFileBinary(dos, false, isDoublePrecision(), getName());
		} else {
			Rvlog.logger.error(getName() + ": unable to write prim to binary file!");
		}
	}

	// ---------------------------------------------------------------------
	// BINARY READING (DE) !
	// ---------------------------------------------------------------------
	/**
	 * Reads the mesh specific data (matrix and geometry) from this DATA INPUT STREAM
	 * @param dis content of .rv3d
	 * @param textureRootPath 
	 * @return true if successful, false otherwise
	 */
	@Override
	protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, @Nullable Path textureRootPath) {
		//----------------------------------------------------------
		//				meshitem creation and initialisation
		//----------------------------------------------------------
		try {
			// Reads the matrix first, mirroring writeBinarySpecificData.
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			setTransformationMatrix_DUM(mtx);

			if (!RvUtil.stringEqual("light", format, false)) {
				// The master id is read only to advance the stream; its value is not checked in
				// this path.
				RvIoBinaryRV3D.readInt(dis, "masterItemId"); // -1 if not Slave item
			}
		}
		catch (Exception e) {
			Rvlog.logger.error("readBinary of Mesh had an error : " + e.getMessage());
			return false;
		}

		// Binary-loaded items keep their geometry inline, and textures are allowed.
		setDeportDescriptionInAttachedFile_DUM(false);
		m_bAllowTexture = true;

		long startIndexGeometry = -1;
		// With a counting stream the current byte offset marks where the geometry begins and is
		// stored for later buffer access.
		if (dis instanceof CountingDataInputStream) {
			CountingDataInputStream cdis = (CountingDataInputStream) dis; 
			startIndexGeometry = cdis.getByteCount();
			setTransientBufferGeomStartIndex(startIndexGeometry);
		}
		// A null primitive is logged by compileWithThisPrimitive, yet the method still reports
		// success.
		RvPrimIndexedMesh prim = RvPrimIndexedMesh.createPrimitiveFromFileBinary(dis, m_bAllowTexture, isDoublePrecision(), textureRootPath, getName());
		compileWithThisPrimitive(prim, true); 

		return true;
	}
	
	@Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		// Same read with no texture root path.
		return readBinarySpecificData(dis, versionId, format, null);
	}

	@Override
	public void readSpecificAdditionalInfo(String[] lines) {
		// Any line containing "CULL" whose value is 0 switches culling off; this is the
		// counterpart of getSpecificAdditionalInfo.
		if (RvUtil.isNullOrEmpty(lines)) return;
		for (int ctr=0; ctr<lines.length; ctr++) {
			String line = lines[ctr];
			if (line.contains("CULL")) {
				String[] tmpSplit = line.split("::");
				if (tmpSplit.length > 1 && Integer.parseInt(tmpSplit[1].trim()) == 0) {
					m_faceCulled = false;
				}
			}
		}
	}

	@Override
	public String getSpecificAdditionalInfo() {
		// Nothing is written when culling is on, its default.
		return (m_faceCulled ? null : "CULL::0");
	}	

	@Override
	public Mat4f getLocalToWorldTransformationMatrix()
	{
		return m_localToWorldTransformationMatrix;
	}

	@Override
    public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx)
	{
		// Values are copied into the existing matrix objects, so references handed out earlier see
		// the update; the item transform becomes local-to-world times the centric adaptor.
		m_localToWorldTransformationMatrix.set(mtx);
		m_calculatedLocalToWorldTransformationMatrixInverse.set(m_localToWorldTransformationMatrix);
		m_calculatedLocalToWorldTransformationMatrixInverse.invert();
		
		Mat4f totalMtx = new Mat4f(m_localToWorldTransformationMatrix);
		totalMtx.mul(m_centricAdaptor);
		setTransformationMatrix_DUM(totalMtx);
	}

	@Override
    public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	@Override
    public Point3f[]  getEdge(int index, boolean bInLocalSystem) {return null;}

	@Override
    public ArrayList<Point3f> getFace(int index, boolean bInLocalSystem)
	{
		return null;
	}

	@Override
    public boolean hasCartesianSystemForEdition() {
		if (m_cartesian != null) return true;
		else return false;
	}

	@Override
	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		return m_cartesian;
	}

	@Override
	public Mat4f getCartesianForExportRVM(){
		Mat4f matInnerToDataUnitScaled = getTransformationMatrix();
		// The scale is set to 1 so the export cartesian carries only rotation and translation.
		matInnerToDataUnitScaled.setScale(1);
		return matInnerToDataUnitScaled;			
	}

	/**
	 * Returns the inner bounding box expressed in the export cartesian system, with sizes in real units.
	 * Note that this bounding box is NOT LINKED with the item: the value is a "freeze" from the 
	 * moment of the calculation.
	 * @return the described bounding box
	 */
	@Override
	public RvBoundingBox getInnerBoundingBoxForExportRVM() {
		// The box is transformed into the export cartesian, then its two corners are converted to
		// real units and wrapped in a new box.
		RvBoundingBox BBinnerInCart = m_innerBB.getTransformedBoundingBox(new Mat4d(getCartesianForExportRVM()));
		Point3d bbminInCart = BBinnerInCart.min();
		Point3d bbmaxInCart = BBinnerInCart.max();

		bbminInCart = RvTransformations.motorToReal(bbminInCart);
		bbmaxInCart = RvTransformations.motorToReal(bbmaxInCart);
		RvBoundingBox BBinnerInCartReal = new RvBoundingBox();
		BBinnerInCartReal.add(bbminInCart);
		BBinnerInCartReal.add(bbmaxInCart);		
		return BBinnerInCartReal;
	}

	// RvPrimitive getting 
	/**
	 * Prim get
	 * retrieved from a stored prim, the transient buffer, the attached file or the base.
	 * @return the reloaded/recreated prim
	 */
	@Nullable private RvPrimIndexedMesh getPrimitiveReloadIfNeeded() {
		
		// Search order is cached reference, transient buffer, deported file, base; only results
		// from the file or the base are memorized, so a transient result is parsed again unless a
		// weak reference from getPrimitive still holds it.
		RvPrimIndexedMesh prim = getStoredPrim();
		if (prim != null) return prim;

		prim = getPrimFromTransient();
		if (prim == null) {
			prim = getPrimFromAttachedFile();
			if (prim == null) prim = getPrimFromDB();
			memorizePrimIfNeeded(prim);
		} 

		if (prim == null) {
			Rvlog.logger.error("Item " + getName() + ", id  " + id() + " : unable to get the geometry!");
			return null;
		}

		// The item's appearance map is attached to every reloaded primitive.
		prim.appearanceInfo = m_appearanceInfo;
		return prim;
	}

	public void memorizePrimIfNeeded(@Nullable RvPrimIndexedMesh prim) {
		if (prim == null) {
			Rvlog.logger.error("Item " + getName() + " memorizePrimIfNeeded must NOT be null.");
			return;
		}
		// When a valid transient buffer can rebuild the geometry, no reference is kept at all;
		// otherwise the primitive is held strongly and weakly.
		if (!hasValidTransientInfo()) m_persistantPrimitive = prim; 	
		else										  m_persistantPrimitive = null;
		m_temporaryPrimitive = (m_persistantPrimitive != null ? new WeakReference<> (m_persistantPrimitive) : null);
	}

	public RvPrimIndexedMesh getPrimFromAttachedFile() {
		// Null when the item keeps its geometry inline.
		if (!deportDescriptionInAttachedFile())	return null;
		else return  getPrimitiveFromDeportedFile();
	}
	private RvPrimIndexedMesh getPrimitiveFromDeportedFile() {

		RvPrimIndexedMesh prim = null;

		// Without a project there is no directory to read from.
		String dirDE = (getRelatedProject() != null ? getRelatedProject().getDEDirectory() : null);
		if (dirDE == null) return null; 

		// A plain file named by the id is read as binary geometry; a directory of that name is
		// read with the folder layout described below.
		if (RvUtilFile.isExistingFile(Paths.get(dirDE, String.valueOf(id())))) {
			Path filePath = Paths.get(dirDE, String.valueOf(id()));
			prim = RvPrimIndexedMesh.createPrimitiveFromFileBinary(filePath.toFile(), 
					m_bAllowTexture, isDoublePrecision(), null,getName());
		}
		else if (RvUtilFile.isExistingDirectory(Paths.get(dirDE,String.valueOf(id())))) {

			// legacy deport: a folder containing a single mesh file
			Path filePath = Paths.get(dirDE, String.valueOf(id()), String.valueOf(id()) + RvUtilFormat.EXT_MSZ.getDotExt());
			if (RvUtilFile.isExistingFile(filePath)) {
				// The importer loads into a throwaway group structure without touching the base,
				// the transient data or notifications.
				RvImportOperation importer = new RvImportOperation(RvAppState.getCurrent(), filePath.toFile());
				RvGroupStructure tmpGroupStruct = new RvGroupStructure(false, null);

				importer.setFatherGroupNode(tmpGroupStruct.root());
				importer.setStoreInDB(false);
				importer.setAddTransientDataToProject(false);
				importer.setWriteTransientData(false);
				importer.setAddToDE(true);
				importer.setNotif(NoNotificationAtAll.NO_NOTIF);
				RvIoBinaryRV3D io = new RvIoBinaryRV3D(RvAppState.getCurrent(), importer.getNotif());
				RvDEItemGroup loadedGroup = io.load(importer);
				// A one-element array lets the lambda record the first mesh item found while
				// walking the loaded group.
				final RvMeshItem[] theMeshInTheFilePtr = new RvMeshItem[1];
				loadedGroup.forAllItemsRecursive(item->{
					if (theMeshInTheFilePtr[0] == null && item instanceof RvMeshItem) {
						theMeshInTheFilePtr[0] = (RvMeshItem)item;
					}});
				RvMeshItem theMeshInTheFile = theMeshInTheFilePtr[0];
				prim = theMeshInTheFile != null ? theMeshInTheFile.getMesh() : null;
			}
		}
		return prim;
	}


	@Nullable private RvPrimIndexedMesh getPrimFromTransient() {
		// Both start indices must be set before the buffer can be read.
		if (!hasValidTransientIndex()) return null;

		RvTransientData transientData = getRelatedTransientData();
		if (transientData != null) {
			return  getPrimitiveFromBuffer(transientData.buffer, this.getTransientBufferStartIndex(), 
					transientData.versionId, transientData.internalFormat, getTextureRootPath());
		}
		return null;
	}

	public boolean hasValidTransientIndex() {
		// -1 marks an unset index.
		if (getTransientBufferStartIndex() != -1 && getTransientBufferSpecificStartIndex() != -1) return true;
		else return false;
	}
	public boolean hasTransientData() {
		if (getRelatedTransientData() != null) return true;
		else return false;
	}
	public boolean hasValidTransientInfo() {
		if (hasValidTransientIndex() && hasTransientData()) return true;
		else return false;
	}

	@Nullable private RvPrimIndexedMesh getPrimFromDB() {
		// Any missing step (no group, no document, no stored data, or no primitive built) gives an
		// empty Optional, a warning and null; only the inner-field lines are used to build the
		// primitive.
		Optional<RvPrimIndexedMesh> optionalPrim = Optional.ofNullable(getGroup())
				.map(RvDEItemGroup::getDE)
				.map(de -> de.getItemSpecificData((int)id()))
				.map(specificData -> {
					List<String> displayInfo = new ArrayList<>();
					List<String> pivotInfo = new ArrayList<>();
					List<String> innerFields = new ArrayList<>();
					dispatchInfo(specificData, displayInfo, pivotInfo, innerFields);
					return RvPrimIndexedMesh.createPrimitiveFromString(innerFields, m_bAllowTexture, null, getRelatedProject());
				});

		if (optionalPrim.isPresent()) {
			return optionalPrim.get();
		}
		else {
			Rvlog.logger.warn("The primitive for '{}' ({}) has not been found in the base!", getName(), id());
			return null;
		}
	}
	@Nullable	
	private RvPrimIndexedMesh getPrimitiveFromBuffer(byte[] buffer, long startPtr, String versionId, String internalFormat, @Nullable Path textureRootPath) {

		// Skips to the item's start in the buffer and reads its generic header before the
		// mesh-specific part.
		if (buffer == null) return null;
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bis);
		int masterItemId = -1;

		try {
			dis.skip(startPtr);
			this.readBinaryGeneric(dis, versionId, internalFormat, true);
		} catch(Exception e) {
			Rvlog.logger.error("Unable to correctly set start pointer in buffer " + getName());
			return null;
		}

		try {
			// The matrix is read only to move past it.
			RvMatrixTransformation.readBinary(dis, true);
			if (internalFormat == null || !"light".equals(internalFormat)) {
				masterItemId = RvIoBinaryRV3D.readInt(dis, "masterItemId"); // -1 if not Slave item
			}
		} catch (Exception e) {
			Rvlog.logger.error("item " + getName() + " : Unable to retrieve geometry from buffer");
			return null;
		}
		// A master id other than -1 means no geometry of this item follows, so null is returned.
		if (masterItemId != -1) {
			Rvlog.logger.error("item " + getName() + " : Unable to retrieve geometry => masterItemId = " + masterItemId);
			return null;
		}
		return RvPrimIndexedMesh.createPrimitiveFromFileBinary(dis, m_bAllowTexture, isDoublePrecision(), textureRootPath, getName());
	}

	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		// draws the distance to the close anchor points
		if (isDistanceAutoCheck() && getRelatedDE() != null) {
			// Items of type 3201 that are point items act as anchors; each is converted into this
			// project's data system and measured against the closest point of the inner box.
			List<RvDEItem> anchors = getRelatedDE().getItemsOfType(3201);
			if (anchors != null) {
				double distanceThreshold = 5.0;
				for (RvDEItem anchorPoint : anchors) {
					if (anchorPoint instanceof RvPointItem) {
						RvPointItem pointItem = (RvPointItem) anchorPoint;
						Point3f anchor = pointItem.getCenter();
						Point3f anchorInDataSys = RvProjectManager.getPoint(anchor, pointItem.getRelatedProject(), getRelatedProject());
						Point3f closestPoint = getClosestPoint_raw(anchorInDataSys.x, anchorInDataSys.y, anchorInDataSys.z);
						double d = RvUtilGeom.distance(anchorInDataSys, closestPoint);
						// Anchors closer than 5.0 get a red segment and distance label drawn in
						// the common system; the superclass overlay is drawn afterwards.
						if (d < distanceThreshold) {
							Point3d anchorInCommonSys = IRvProject.data2Common(anchorInDataSys, getRelatedProject());
							Point3d closestPointInCommonSys = IRvProject.data2Common(closestPoint, getRelatedProject());
							RvUtilJava2D.drawSegment(anchorInCommonSys.x, anchorInCommonSys.y, anchorInCommonSys.z, 
									closestPointInCommonSys.x, closestPointInCommonSys.y, closestPointInCommonSys.z, 
									true, true, .01,
									true, true, Color.red, Color.red, null, null, null, null, canvas, draw);
							RvUtilJava2D.drawDistanceInfo(anchorInCommonSys, closestPointInCommonSys, 0.01, Color.red, canvas, draw);
						}
					}
				}
			}
		}
		super.drawOverlay(canvas, draw);
	}


	// =======================================================
	// GPU
	// =======================================================
	@Override
    public boolean needOptimisationOCL() {return false;}
	

	/**
	 * Order matters: topology, then the collision inverse that the stream methods apply, then
	 * cells, then the primitive is memorized before buffers are filled.
	 */
	public RvPartition getGPUPartition(float fThreshold) {
		RvPartition hPartition = new RvPartition(this, fThreshold);
		if (hPartition.m_prim == null || hPartition.m_prim.indexedGroups.isEmpty() || !hPartition.m_prim.hasVertices())
		{
			Rvlog.logger.error("Mesh has no faces to partition!");
			return null;
		}
		hPartition.createTopology();
		m_collisionMtxInv = hPartition.calcCollInvMatrix();
		hPartition.populateCells();
		memorizePrimIfNeeded(hPartition.m_prim);
		hPartition.fillBuffers();
		return hPartition;
	}



	@Override
	public int getItemSizeInnerOCL()
	{
		// Size in 4-byte units: two header ints plus 9 floats per triangle; a quad counts 18, so
		// one triangle and one quad give 2 + 9 + 18 = 29 units, 116 bytes.
		int nFloatsPerVertex = 3;  
		int nVerticesConst = 3; // 3 if triangulated, or zero for variable length face
		int iTotal = 2;				// nVerticesConst and number of faces
		// Face: nVert and the vertex coordinates, or just the
		//       vertex coordinates in case of constant nVert
		if (m_persistantPrimitive == null || m_persistantPrimitive.indexedGroups.isEmpty() || !m_persistantPrimitive.hasVertices())
		{
			// Without a strongly held primitive with groups and vertices the size is 0, which
			// makes serializeInnerOCL return false.
			return 0;
		}

		for(RvIndexedGroup g : m_persistantPrimitive.indexedGroups)
		{
			if (nVerticesConst != 0)
			{
				for(RvIndexedFace face: g.faces)
				{
					int nVert = face.vertexIndices.size();
					// Faces with more than 4 vertices are logged and add nothing.
					if (nVert <= 4)
					{
						//NOTE: For now, we only accept triangles and quads (and use constant nVertices)
						iTotal += (nVert-2) * nVerticesConst * nFloatsPerVertex;
					}
					else
					{
						Rvlog.logger.error(String.format("Mesh.getOCLBufferSize: face with %d vertices not supported!", nVert));
					}
				}
			}
			else
			{
				for(RvIndexedFace face: g.faces)
				{
					// Variable-length layout: one count per face plus three floats per vertex.
					iTotal = iTotal + 1 + face.vertexIndices.size() * nFloatsPerVertex;
				}
			}
		}
		return iTotal;
	}

	@Override
    public boolean serializeInnerOCL(ByteBuffer buff)
	{
		// The expected size is computed first so the written byte count can be checked at the end.
		int iLength = getItemSizeInnerOCL();
		if (iLength == 0) return false;
		int iStartBytes = buff.position();

		if (m_persistantPrimitive == null || m_persistantPrimitive.indexedGroups.isEmpty() || !m_persistantPrimitive.hasVertices())
		{
			return false;
		}

		Point3d[] verticesLocal = m_persistantPrimitive.tabVerticesLocal;
		int nVerticesConst = 3; // 3 if triangulated, or zero for variable length face		
		buff.putInt(nVerticesConst);

		int nTotFaces = 0;
		// The face-count position is remembered and a placeholder written, then back-patched once
		// all faces are streamed.
		int pFace = buff.position();
		buff.putInt(nTotFaces);	//set later
		
		for(RvIndexedGroup g : m_persistantPrimitive.indexedGroups) {
			for(RvIndexedFace face: g.faces)
			{
				int nbPts=face.vertexIndices.size();
                if (nVerticesConst == 0) {
                    buff.putInt(nbPts);
                }
				if (nbPts == 3) {
					nTotFaces += streamTriangleSimple(buff, verticesLocal, face);
				}
				else
				{
					nTotFaces += streamFaceTriangulize(buff, verticesLocal, face);
				}
			}
		}
		int pEnd = buff.position();
		buff.position(pFace);
		buff.putInt(nTotFaces);
		buff.position(pEnd);

		// A mismatch, for instance after a buffer overflow stopped a face early, makes
		// serialization fail.
		int shouldBeBytes = 4*iLength;
		int iWroteBytes = buff.position()-iStartBytes;
		if (shouldBeBytes != iWroteBytes)	
		{
			Rvlog.logger.error(String.format("Wrote %d bytes, but should have been %d bytes.", iWroteBytes, shouldBeBytes));
			return false;
		}
		if(nTotFaces == 0)	Rvlog.logger.error("serializetoGPUBuffer: Mesh has 0 faces!");
		Rvlog.logger.debug(String.format("Serialized mesh with %d faces.", nTotFaces));
		return true;
	}

	private int streamFaceTriangulize(ByteBuffer buff, Point3d[] verticesLocal, RvIndexedFace face)
	{
		int nVert = face.vertexIndices.size();
		if (nVert != 4)
		{
			Rvlog.logger.error("streamFaceTriangulize: Face has " + nVert + " vertices! Only quads are supported currently");
			return 0;
		}
		Point3f p[] = new Point3f[nVert];
		// The quad is split into triangles (0,1,2) and (2,3,0); the p array caches each
		// transformed vertex, so vertices 0 and 2 are transformed once each.
		int[] order = {0, 1, 2, 2, 3, 0};
		int k;
		for (int i : order)
		{
			if (p[i] == null)
			{
				p[i] = new Point3f(verticesLocal[face.vertexIndices.get(i)]);
				if (m_collisionMtxInv != null)
				{
					m_collisionMtxInv.transform(p[i]);
				}
			}
			try
			{
                buff.putFloat(p[k=i].x).putFloat(p[k].y).putFloat(p[k].z)
                        ;
			} catch (Exception ex)
			{
				Rvlog.logger.error("volParamBuffer overflow.");
				return 0;
			}
		}
		// A quad contributes two triangles to the face count.
		return nVert-2;
	}

	private int streamTriangleSimple(ByteBuffer buff, Point3d[] verticesLocal, RvIndexedFace face)
	{
		// Each of the three vertices is moved by the collision inverse when set and written as
		// three floats.
		for (int k=0; k<3; k++)
		{
			Point3f p = new Point3f(verticesLocal[face.vertexIndices.get(k)]);
			if (m_collisionMtxInv != null)
			{
				m_collisionMtxInv.transform(p);
			}
			try
			{
                buff.putFloat(p.x).putFloat(p.y).putFloat(p.z)
                        ;
			} catch (Exception ex)
			{
				Rvlog.logger.error(String.format("volParamBuffer overflow."));
				return 0;
			}
		}
		return 1;
	}

	public enum  MeshProperty implements IProperty {
		/**
		 * Both properties are read-only; setValueDirect refuses writes to them.
		 */
		NUM_VERTICES(TypeField.INTEGER),	//editable = false
		NUM_TRIANGLES(TypeField.INTEGER);	//editable = false

		private TypeField m_typeField;
		MeshProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
	
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Mesh properties are appended after the inherited ones.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(MeshProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		// Properties that are not mesh properties go to the superclass.
		MeshProperty propMesh = prop.as(MeshProperty.class);
		if (propMesh == null) return super.getValue(prop);

		switch (propMesh) {
			case NUM_VERTICES: return m_nbPoints;
			case NUM_TRIANGLES: return m_nbTriangles;
			default: Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")"); break;			
		}
		return null;
	}
	@Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		MeshProperty propMesh = prop.as(MeshProperty.class);
		if (propMesh == null) return super.setValueDirect(prop, newValue, bFireEvents);

		switch (propMesh) {
			case NUM_VERTICES:
			case NUM_TRIANGLES:
				// Counts are derived from the geometry, so writes are rejected.
				return false;
			default: Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")"); break;
			}
		return false;
	}

	// ===================================================================================
	//		FREE GEOMETRY
	// ===================================================================================

	@Override
	public void freeUnecessaryGeometry() {
		// Drops only the weak reference; the strongly held primitive survives, unlike
		// freeMemorizedGeometry.
		m_temporaryPrimitive = null;
		super.freeUnecessaryGeometry();
	}

	@Override
	public void freeMemorizedGeometry() {
		// Clears both references, so the next access reloads the geometry through the reload
		// chain.
		freeUnecessaryGeometry();
		m_persistantPrimitive = null;
		super.freeMemorizedGeometry();
	}
	
	@Override
	public void copyTexturesInLocalFolder(
				Map<Path, Path> pathIndirectSrcToDestMap, File zipFile, 
				@Nullable Path exportTmpFolder,
				Path textureSubFolder, boolean bCompile)
	{
		// Needs both a temporary folder and a zip file; otherwise nothing is copied.
		if (exportTmpFolder == null || zipFile == null) return; 

		Set<Path> texturePaths = getTextureRootPaths();
		if (RvUtil.isNullOrEmpty(texturePaths)) return;
		
		for (Path textureSrcFullPath : texturePaths) {
			// The shared map records copies already made, so a texture used by several items is
			// copied once and reused.
			Path destSubPathAndName = pathIndirectSrcToDestMap.get(textureSrcFullPath);
			if (destSubPathAndName == null) {
				Path textureDestSubPathAndName = RvExportOperation.copyTextureToDestFolder(textureSrcFullPath,exportTmpFolder, textureSubFolder);
				pathIndirectSrcToDestMap.put(textureSrcFullPath, textureDestSubPathAndName);
				destSubPathAndName = textureDestSubPathAndName;
			}
			// When compiling, descriptors are repointed to the copied location with no root
			// folder.
			if (bCompile) onTexturePathChanged(textureSrcFullPath, null, destSubPathAndName);
		}
	}
	
	private void onTexturePathChanged(@NotNull Path textureSrcFullPath, @Nullable Path destRootFolder, Path destSubPathAndName) {
		if(m_appearanceInfo == null) return;
		
		for (Map.Entry<String, RvAppearanceDescriptor> entry : m_appearanceInfo.entrySet()) {
			RvAppearanceDescriptor appDesc = entry.getValue();
			// Every descriptor whose texture root equals the source path is changed.
			if (Objects.equals(appDesc.getTextureRootPath(), textureSrcFullPath)) {
				appDesc.changeTexturePath(destRootFolder, destSubPathAndName);
			}
		}
	}
	
	@Override
    public void simulateToPointCloud(@NotNull RvPointCloudSimulator simulator, @Nullable RvProgressBar progressBar, double progressRange) {
		// A first pass counts valid faces to size the progress steps, a second pass samples each
		// valid face in data coordinates with the basis colour.
		RvMeshOctree faceOctree = getFaceOctree();
		if (faceOctree == null) return;
		
		RvMutable.Int nbFaces = new RvMutable.Int();
		faceOctree.forAllFaces(foc -> {
			if (!foc.isValid()) return;
			nbFaces.increment();
		});
		if (nbFaces.get() == 0) return;
		
		Mat4d matToData = new Mat4d(getTransformationMatrixByRef());
		// Example: a range of 0.5 over 200 faces gives 0.0025 per face, so the bar moves each time
		// the whole percent rises, every 4 faces.
		double progressRangeUnit = progressRange/nbFaces.get();
		double progressAtStart = (progressBar != null ? (double) progressBar.getProgress() : 0.0);
		RvMutable.Double progressSoFar = new RvMutable.Double(progressAtStart);
		RvMutable.Int progressPercentSoFar = new RvMutable.Int((int) (100 * progressSoFar.get()));
		
		faceOctree.forAllFaces(foc -> {
			if (!foc.isValid()) return;
			foc.simulateToPointCloud(simulator, matToData, getBasisColor().getRGB());
			if (progressBar != null) {
				progressSoFar.set(progressSoFar.get()+progressRangeUnit);
				if ((int) (100 * progressSoFar.get()) > progressPercentSoFar.get()) {
					RvProgressBar.setProgress(progressBar, progressSoFar.get()); 
					progressPercentSoFar.set((int)(100 * progressBar.getProgress()));
				}
			}
		});
	}
}

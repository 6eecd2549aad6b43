package app.deitem;

import algo.IRvRegion;
import algo.gen.RvAlgoConvexHull;
import algo.segmentation.RvVoxelGrid;
import app.de.RvDE;
import app.de.RvDEElement;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import clash.RvClashManager;

import decision.IRvFilterable;

import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvDemoManager;

import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationMap;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import object.obj3d.volumes.RvMeshItem;

import octree.IRvOctreeComponent;
import octree.RvMeshOctree;
import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import org.jogamp.java3d.Transform3D;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvColorSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import util.RvMutable;
import util.RvUtilFile;
import util.components.IRvPopupProvider;
import util.components.RvProgressBar;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.graphics.RvColorHelper;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

import view.gen.RvCanvas3D;
import view.pov.IRvMenuProvider;

import lorranix.RegionContainer;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider,
		IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

	// **********************************************************************
	// members
	// **********************************************************************
	// cached geometry instance
	protected WeakReference<Object> currentValidGeomInstance = null;

	protected RvVoxelGrid m_voxelGrid;

	private boolean m_bDistanceAutoCheck = false; // lorsqu'on clique dessus, est-ce qu'on voit sa distance à la caméra lors d'un drag
	protected boolean isGeometryDirty = false;
	protected RvBoundingBox m_innerBB = null;// dans le syst local
	protected RvBoundingBox m_BB = null;// inner BB dans le système DATA + prise en compte des items enfants eventuels

	protected Set<RvOctreeNode> m_octreeNodes = null;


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

		try {
			final RvProgressBar progressBar = (task != null) ? task.getProgressBar() : null;

			Rvlog.logger.debug("Creating mesh version");
			final RvMeshItem mesh;
			if (this instanceof RvMeshItem) {
				mesh = (RvMeshItem) this;
			} else {
				mesh = cloneAsMesh(false);
			}

			if (mesh == null || !mesh.isValid()) {
				return;
			}

			final RvProject project = getRelatedProject();
			final RvPointCloudOctree octree = project.getMainCampaignOctree();
			if (octree == null) {
				// there is no scan in this project at this time
				return;
			}

			// The box is grown by the deviation limit so that scan points up to that distance
			// outside the item still count as colliding.
			final RvBoundingBox inflatedBB = new RvBoundingBox(getBoundingBox());
			inflatedBB.enhance(deviationLimit);

			final List<RegionContainer> insideMe = new ArrayList<>();
			// Only points within the deviation limit of this item pass this region (UNION mode).
			insideMe.add(new ClippingContainer(this, (float) deviationLimit));

			Rvlog.logger.debug("Checking if the mesh collides with the point cloud");
			int gridSize = octree.getGridSize(); // eg 512
			double voxelSizeGrossier = inflatedBB.lengthMax() / gridSize; // eg 1m
			double voxelSizeMinToConsiderForEarlyOutingAnyway = 5f * voxelDim;
			// The coarse voxel is never smaller than five analysis voxels. With a 512 grid and a
			// 256 m box, the coarse size is 0.5 m; with voxelDim 0.2 it is raised to 1 m, which
			// reaches a shallower depth and visits fewer nodes.
			if (voxelSizeGrossier < voxelSizeMinToConsiderForEarlyOutingAnyway) {
				voxelSizeGrossier = voxelSizeMinToConsiderForEarlyOutingAnyway;
			}
			final int depthGrossier = octree.getDepth(voxelSizeGrossier);

			final RvMutable.Boolean collidesWithPointCloud = new RvMutable.Boolean(false);
			// Walks the point cloud octree only down to the coarse depth and stops as soon as one
			// node there returns a point inside the clipping region. Returning false stops descent
			// below that node, so finer levels are never visited.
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

			// Progress is split 80/20. The mesh octree analysis reports into the first part; the
			// second part covers writing results, half of it before the maps are attached.
			final double progressRange_step1 = 0.8 * progressRange;
			final double progressRange_step2 = 0.2 * progressRange;
			final int progressAtStart = (task != null) ? task.getTaskProgress() : 0;

			// With no nearby points, only the "nopoints" flag is kept and the counts and result id
			// are cleared. Only the last removal fires the event, so listeners are notified once.
			if (collidesWithPointCloud.get() == false) {
				addMetadata("deviation_analysis_nopoints", "1", false/*bFireEvent*/);
				removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false/*bFireEvent*/);
				removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false/*bFireEvent*/);
				removeMetadata("deviation_analysis_nbVoxelsDeviants", false/*bFireEvent*/);
				removeMetadata("deviation_analysis_voxelGrid", true/*bFireEvent*/);

				if (task != null) {
					// Percent is capped at 100 because progressAtStart plus the range can exceed
					// it.
					task.setPercent((int) (Math.min(progressAtStart + progressRange, 100)));
				}

				return;
			}

			if (RvProgressBar.isActionCancelled(progressBar)) {
				return;
			}

			// An item that is already a mesh is analysed directly; otherwise the clone made above
			// is used.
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

			// A null result manager means the analysis was aborted, and nothing is written.
			if (resultMgr == null) {
				// aborted
				return;
			}

			final int nbVoxelsUnderTolerance = resultMgr.getInt("nbVoxelsUnderTolerance", 0);
			final int nbVoxelsOuterLimit = resultMgr.getInt("nbVoxelsOuterLimit", 0);
			final int nbVoxelsDeviants = resultMgr.getInt("nbVoxelsDeviants", 0);
			final Map<Integer, RvDeviationMap> deviationMaps = (Map<Integer, RvDeviationMap>) resultMgr.getConfigurationItem("deviationMaps");

			if (RvProgressBar.isActionCancelled(progressBar)) {
				return;
			}

			if (task != null) {
				task.setPercent((int) (Math.min(
						progressAtStart + progressRange_step1 + 0.5 * progressRange_step2, 100)));
			}

			// These counts are written without events. A single event fires at the end with the
			// result item id.
			addMetadata("deviation_analysis_nbVoxelsUnderTolerance", String.valueOf(nbVoxelsUnderTolerance), false/*bFireEvent*/);
			addMetadata("deviation_analysis_nbVoxelsOuterLimit", String.valueOf(nbVoxelsOuterLimit), false/*bFireEvent*/);
			addMetadata("deviation_analysis_nbVoxelsDeviants", String.valueOf(nbVoxelsDeviants), false/*bFireEvent*/);

			final RvDE relatedDE = getRelatedProject().getDE();

			final Path myDeviationMapDir = Paths.get(getRelatedProject().getDEDirectory(), id() + "_" + "DEVIATION_MAPS");
			RvUtilFile.ensureFolderExists(myDeviationMapDir);
			// The per-item map folder is emptied first, so maps from an earlier run never mix with
			// the new ones.
			RvUtilFile.ensureEmptyDirectory(myDeviationMapDir, false);
			Rvlog.logger.debug("Attaching the deviation maps");
			theDeviationAnalysisPrim.attachDeviationMaps(deviationMaps, deviationTolerance, deviationLimit, myDeviationMapDir);

			final RvMeshItem theDeviationAnalysisItem = new RvMeshItem(null, getRelatedProject());
			theDeviationAnalysisItem.name(name() + "-deviations", false);
			theDeviationAnalysisItem.setDateCreation(new Date());
			theDeviationAnalysisItem.setDateModified(theDeviationAnalysisItem.dateCreation(), false);
			theDeviationAnalysisItem.setCreatorName(userName());
			theDeviationAnalysisItem.setTransformationMatrix_DUM(mesh.getTransformationMatrixByRef());
			theDeviationAnalysisItem.compileWithThisPrimitive(theDeviationAnalysisPrim, true/*bFireEventDataModified*/);
			// The argument is bFireEvent: this marks the new item as a result without firing an
			// event.
			theDeviationAnalysisItem.setIsDeviationAnalysisResult(false);

			// Results go under a "DEVIATION_RESULTS" group that mirrors this item's group path
			// relative to the default group. The mirrored path is created if it is missing.
			final RvDEItemGroup resultsRootGroup = relatedDE.getGroup_createIfNeeded("DEVIATION_RESULTS",
					0,
					relatedDE.getDefaultGroup().id(),
					null);
			final RvGroupStructureNode resultsRootGsNode = resultsRootGroup.getGroupStructureNode();
			final RvGroupStructureNode rootGsNode = relatedDE.getDefaultGroup().getGroupStructureNode();
			final RvGroupStructureNode myGsNode = getGroup().getGroupStructureNode();
			final String path = myGsNode.pathRelativeTo(rootGsNode);
			final RvGroupStructureNode resultsGsNode = relatedDE.ensurePathExists(resultsRootGsNode, path);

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

		// Throws NumberFormatException if the stored id is not an integer.
		return groupStructure.getItem(Integer.parseInt(idStr));
	}

	public void setIsDeviationAnalysisResult(boolean bFireEvent) {
		addMetadata("deviation_analysis", "1", bFireEvent);
	}

	public boolean isDeviationAnalysisResult() {
		final String str = getStringMetadata("deviation_analysis");
		if ((str != null) && "1".equals(str)) {
			return true;
		}

		return false;
	}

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
		if (!hasDeviationAnalysis()) {
			return 0;
		}

		if (isDeviationAnalysedAllOutsidePointCloud()) {
			return 1;
		}

		final double ratioOuterLimit = getDeviationAnalysisRatioOuterLimit();
		final double ratioDeviant = getDeviationAnalysisRatioDeviants();
		// Deviants are tested before the outer limit, so an item over both thresholds reports 2.
		if (ratioDeviant > RvDeviationAnalysisConfig.ratioDeviant) {
			return 2;
		}

		if (ratioOuterLimit > RvDeviationAnalysisConfig.ratioOuterLimit) {
			return 3;
		}

		return 4;
	}


	/**
	 * Counts read as -1 when their metadata is missing or empty. The analysis exists only when all
	 * three are present or the "nopoints" flag is set.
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
		// Only the exact value "1" marks the item as having no nearby points.
		if ((res != null) && !RvUtil.isNullOrEmpty(res) && res.equals("1")) {
			return true;
		}

		return false;
	}

	public int getDeviationAnalysisNbVoxelsUnderTolerance() {
		if (isDeviationAnalysedAllOutsidePointCloud()) {
			return 0;
		}
		final String res = getStringMetadata("deviation_analysis_nbVoxelsUnderTolerance");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}

	/**
	 * Returns 1, not 0, when no points were found, so the ratio denominators stay non-zero. That
	 * state gives ratios of 0 under tolerance, 1 outer limit and 0 deviants.
	 */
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

	public double getDeviationAnalysisRatioUnderTolerance() {
		final int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		final int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		final int deviants = getDeviationAnalysisNbVoxelsDeviants();
		// A missing count gives a ratio of 0 rather than -1.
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
			// The instance is held weakly, so it is rebuilt when marked dirty or after the garbage
			// collector has cleared it.
			if (isGeometryDirty
					|| (currentValidGeomInstance == null)
					|| (currentValidGeomInstance.get() == null)) {
				Object geom = createGeometryInstance();
				if (geom != null) {
					currentValidGeomInstance = new WeakReference<>(geom);
				}
				// If creation returned null, any previous reference is kept, yet the dirty flag is
				// still cleared.
				isGeometryDirty = false;
			}
		}
		// Read outside the lock: the referent may be collected in between, so callers must accept
		// null.
		return (currentValidGeomInstance != null) ? currentValidGeomInstance.get() : null;
	}

	/**
	 * Cree et retourne une nouvelle instance de la geometrie
	 *
	 * @return the geometry instance.
	 */
	public Object createGeometryInstance() {
		// The base item has no geometry; subclasses that draw one return a new instance here.
		return null;
	}

	public void clearGeometryInstance() {
		currentValidGeomInstance = null;
		isGeometryDirty = true;
	}

	public String getMyAppearanceKey() {
		final String appKey = getStringMetadata("APPEARANCE_KEY");
		return RvUtil.isNullOrEmpty(appKey) ? "SURFACE_CULL_BACK" : appKey;
	}

	public void setAppearanceKey_DUM(String key) {
		addMetadata("APPEARANCE_KEY", key, false/*bFireEvent*/);
	}

	public void setDistanceAutoCheck_DUM(boolean val) {
		m_bDistanceAutoCheck = val;
	}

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
		// Items in the recycle bin have every property disabled, whatever its kind.
		if (isInRecycleBin()) {
			return IProperty.EditableState.DISABLED;
		}

		final ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.isPropertyEditable(prop, context);
		}

		switch (propItem) {
		case EXPORTABLE:
			return isExportable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		default:
			return getEditable();
		}
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ItemProperty.values()));
	}

	/**
	 * @return l'encombrant dans le repere local avec son eventuel transformateur
	 */
	@Override
	public RvBoundingBox getLocalBoundingBox() {
		if (m_innerBB == null) {
			calculateInnerFields();
		}
		// Computed lazily and returned as a copy, so callers may modify it. It can still be null
		// if the computation leaves no box.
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
		// Reads m_BB directly without computing it. It returns null until the bounding box has
		// been computed once.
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
		if (eye == null) {
			return null;
		}
		// Uses the local box as it stands, with no lazy computation; an unset or invalid box gives
		// null.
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
		final Points.Point3f ptCenterF = getCenter();
		final Points.Point3d ptCenter;
		// The center comes from the data box when present, else from getCenter(), else the origin.
		if (m_BB != null) {
			ptCenter = m_BB.center();
		} else {
			ptCenter = (ptCenterF == null) ? new Points.Point3d() : new Points.Point3d(ptCenterF);
		}
		return getBoxLocalToDataSystem(ptCenter);
	}

	public boolean isValid() {
		return true;
	}

	// ********************************************************************
	// color
	// ********************************************************************
	/** this one is out of the appearance */
	@Nullable
	protected Color m_overrideColor = null;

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
		// A default color counts as no override. Both the old and the new value are reduced to
		// "overridden or not" before comparing.
		final boolean bWasOverriden = (m_overrideColor != null) && (!RvColorSettings.isDefaultColor(m_overrideColor));
		final boolean bWillBeOverriden = (col != null) && (!RvColorSettings.isDefaultColor(col));

		if (!bWasOverriden && !bWillBeOverriden) {
			return false; // on ne change et n'affecte rien
		} else if (bWasOverriden && bWillBeOverriden && col.equals(m_overrideColor)) {
			return false; // même couleur
		}

		if ((col != null) && (!RvColorSettings.isDefaultColor(col))) {
			// Stores a separate copy of the color, alpha included. Default colors are stored as
			// null.
			m_overrideColor = new Color(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());
		} else {
			m_overrideColor = null;
		}
		// Redraw and data-modified events are independent; either, both or neither may fire. The
		// method returns true only when the stored value changed.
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

	public abstract boolean needOptimisationOCL();

	@Override
	public Set<RvOctreeNode> getModelOctreeNodes() {
		return m_octreeNodes;
	}

	// ***************************************************************//
	// Clash and Demolition & clipping
	// ***************************************************************//
	// about demolition
	public boolean isDemolished() {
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
	@NotNull
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	@Override
	@NotNull
	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	public float overridenTransparency() {
		// With no override the transparency is 0; otherwise it is derived from the override's
		// alpha.
		return (getOverrideColor() != null) ? RvColorHelper.opacityToTransparency(getOverrideColor().getAlpha()) : 0f;
	}
}

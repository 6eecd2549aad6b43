/*
 * Gives one view of a point-cloud octree without copying its points. The view holds its own pair
 * of mutually inverse matrices between the destination system and the raw data, an optional
 * imposed bounding box, and a clipping manager, which is either its own or one shared by all
 * contexts built without one. It also holds an optional per-point layer predicate. Walks start at
 * a start node computed on first use. doNodeScoring relativizes a scorer to this context, then
 * walks the descendants with a callback that classifies each node against the clipping volumes,
 * scores it and inserts it into a sorted list. A generation counter is bumped and broadcast to
 * observers on every clipping, layer or octree change, and node representations reuse a cached
 * clipping state only while it matches that counter.
 */
package octree;

import algo.IRvRegion;
import algo.IRvRegion.IntersectMode;
import algo.IRvRegion.IntersectState;

import app.IPayload;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import demolition.RvClippingManager;
import demolition.RvClippingManager.ClippingState;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import octree.OctreeTask.ScoredNode;
import octree.RvOctreeNode.WalkingMethod;

import org.jogamp.java3d.BranchGroup;

import pov.RvOCLException;
import pov.panoramic.ErrorCodes;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IProperty.Scriptable;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Matrices.Mat4d;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvUtilPointCloud;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.threed.RvPanel3D;

import lorranix.IRvLorraNixListener;
import lorranix.RegionContainer;

/**
 * An OctreeContext permits to reference the use of points of a cloud and their
 * properties in a custom way without having to duplicate the cloud data
 * (and the cost of doing it). </br>
 * An Octree relationship with the context (one to n) permits to :</br>
 * - Define a region of interest different from the one of the cloud (with 
 * custom ClippingManager)</br>
 * - Define a rigid transformation which can be different from the one of the 
 * cloud (position, rotation).</br>
 * <b>WARNING</b> : transformation is always destinationCS to original raw data 
 * cs.
 */
public class RvOctreeContext extends Observable
            implements IPayload, IRvLorraNixListener, IRvTableDisplayable {

    /**
     * Matrix from the cloud's raw data coordinates to the destination system. Both setters
     * recompute one matrix from the other, so this one stays the inverse of m_mtxDestCSToData.
     */
    protected Matrices.Mat4d m_mtxDataToDestCS; // dest
    /**
     * Destination-to-raw-data matrix, the direction the four-argument constructor takes. It is the
     * matrix given to group nodes and used to map the box returned by getBoundingBox.
     */
    protected Matrices.Mat4d m_mtxDestCSToData; // data

    /**
     * Octree whose points this context reads. The constructor rejects null but setOctree accepts
     * it, which is why the accessors below fall back to an empty string, null or zero when it is
     * missing.
     */
    protected RvPointCloudOctree m_octree;

    /**
     * Optional box in the octree's raw data coordinates, since it is compared with node boxes
     * fetched through getBoundingBox(true). It narrows both the start node and the per-node
     * clipping test.
     */
    protected RvBoundingBox m_imposedBoundingBox;
    
    /**
     * Per-point layer filter. While it is set, no node can be classified as fully included (see
     * calcIntersectClippingState).
     */
    private Predicate<IRvSpatialIndexingRecord> m_layerPredicate;

    // A client can attach any object he wants to use.
    protected Object m_userData;

    /**
     * Manager shared by every context built without its own clipping, so a volume added through
     * one such context applies to all of them.
     */
    @Deprecated static private final RvClippingManager s_manClippingDefault
        = new RvClippingManager();

    /**
     * Either a new manager or the shared one, chosen once in the constructor. This context
     * registers as its listener, so its volume events bump m_iClippingGen.
     */
    private final RvClippingManager m_manClipping;

    private final String m_name; // TODO rename to attributeName

    /**
     * Clipping generation counter, starting at 1. It is bumped when clipping volumes, the layer
     * predicate or the octree change, and node representations compare it with the value they were
     * computed for.
     */
    private AtomicInteger m_iClippingGen = new AtomicInteger(1);

    /**
     * Node where walks begin. Null means it will be recomputed by the next getStartNode call.
     */
    private RvOctreeNode m_startNode;
    
    /**
     * When true, setColor pushes the stored color to the clouds; when false it pushes null
     * instead.
     */
    private boolean m_bColorized;
    /**
     * Color held by the context, opaque black until set. getColor returns it even while
     * colorization is off.
     */
    private Color   m_clrOverride;
    
    //----------------------------------------------------------------------
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Only the octree-specific properties are listed here, although getValue and setValue also
        // answer the shared element properties DRAWN_IN_3D and COLOR.
        return Stream.of(PointCloudOctreeProperty.values());
    }

    public String acquisitionKey() {
        // Returns an empty string rather than null when no octree is attached.
        return (m_octree != null) ? m_octree.acquisitionKey() : "";
    }

    public Path getRootDir() {
        return (m_octree != null) ? m_octree.getRootDir() : null;
    }

    public String getRootDirStr() {
        // Unlike getRootDir, yields an empty string instead of null when there is no octree.
        return (m_octree != null) ? m_octree.getRootDir().toString() : "";
    }

    public long getTotalPoints() {
        return (m_octree != null) ? m_octree.getTotalPoints() : 0;
    }

    public Mat4d getMatrixDataToDest() {
        return m_mtxDataToDestCS;
    }
    public Mat4d getMatrixDestToData() {
        return m_mtxDestCSToData;
    }

    public void setMatDestToData(Mat4d mtxDestCSToData) {
        // The argument is copied, so later changes by the caller do not reach this context. The
        // inverse is recomputed at once so the two matrices never disagree, and a null argument is
        // handed to invert as it is.
        m_mtxDestCSToData = (mtxDestCSToData == null)
            ? null : new Mat4d(mtxDestCSToData);
        m_mtxDataToDestCS = RvMatrixTransformation.invert(m_mtxDestCSToData);
    }

    public void setMatDataToDest(Mat4d mtxDataToDestCS) {
        // Mirror of setMatDestToData for the opposite direction: copy the argument, then invert it
        // to refresh m_mtxDestCSToData.
        m_mtxDataToDestCS = (mtxDataToDestCS == null)
            ? null : new Mat4d(mtxDataToDestCS);
        m_mtxDestCSToData = RvMatrixTransformation.invert(m_mtxDataToDestCS);
    }

    //----------------------------------------------------------------------
    // GetSetToggle
    //----------------------------------------------------------------------
    boolean setShownIn3D(Boolean b) {
        // Returns false without touching the app state when the requested value equals the current
        // one, so setValue reports no change. Otherwise it asks the current app state, if there is
        // one, to show or hide the project's main campaign cloud in the 3D view.
        if (RvUtil.equalityCheck(isShownIn3D(), b))
            return false;
        RvAppState.ifCurrent(appState -> appState.doDisplayMainCampaignPointCloud(
                getProject(), b, RvAppState.FrameType.VIEW3D));
        
        return true;
    }

    Boolean isShownIn3D() {
        // Falls back to false when there is no current app state.
        return RvAppState.ifCurrent(this::isShownIn3D, false);
    }
    public boolean isShownIn3D(@NotNull RvAppState appState) {
        return appState.isMainCampaignPointCloudDisplayed(getProject(),
                RvAppState.FrameType.VIEW3D);
    }
    //----------------------------------------------------------------------
    public void imposeBoundingBox (RvBoundingBox BB) {
        // The box is copied. calcIntersectClippingState reads it at once, but the start node only
        // follows it when next recomputed, which happens after setOctree clears m_startNode.
        m_imposedBoundingBox = new RvBoundingBox(BB);
    }

    //----------------------------
    // Octree
    // for octree hierarchy management ...
    //-------------------------------------------------------------------
    public RvProject getProject() {
        return (getOctree() != null) ? getOctree().getProject() : null;
    }

    public RvPointCloudOctree getOctree() {
        return m_octree;
    }
    public void setOctree(RvPointCloudOctree octree) {
        m_octree = octree;
        m_startNode = null; // so the pcs will be rebuild !
        // Bumping the generation makes clipping states cached for the previous octree stale and
        // notifies observers.
        incrementStateClipping();
    }

    /**
     * Prédicat d'appartenance au calque considéré
     * @return 
     */
    public Predicate<IRvSpatialIndexingRecord> getLayerPredicate() {
        return m_layerPredicate;
    }

    //----------------------------
    // A client can attach any object he wants to use.
    //----------------------------
    public void setUserData(Object data) {
        m_userData = data;
    }

    public Object getUserData() {
        return m_userData;
    }

    //----------------------------
    // getDefaultClippingMan, for now detached to the octree context 'containing'.
    //----------------------------
    @Deprecated static public RvClippingManager getDefaultClippingMan() {
        return s_manClippingDefault;
    }

    public String getName() {
        return m_name;
    }
    
    public boolean isDefaultContext() {
        // True only when the octree names this exact instance as its default context; identity is
        // compared, not equality.
        if (m_octree != null  
                && m_octree.defaultContext() == this) {
            return true;
        }
        return false;
    }

    public String userName() {
        // The default context is labelled "Default " instead of the translated name built from
        // m_name, and the project suffix is added in both cases.
        return RvProject.addNameSuffix(
                // On adapte le nom de base du context si c'est celui "default".
                (isDefaultContext() ? "Default " : RvTranslation.getString("OctreeContext.nodeName", m_name)),
                getProject());
    }

    //----------------------------
    // Clipping
    //----------------------------
    protected RvClippingManager getManClipping() {
        return m_manClipping;
    }

    public List<RegionContainer> getExclusionVolumeList() {
    	// Takes the manager's per-state list directly. getVolumesClipping and getIsolationVolumes
    	// below instead filter the manager's full container list by participation themselves.
    	if ( m_manClipping == null )
    		return new ArrayList<RegionContainer>();

    	return m_manClipping.getVolumeList(RvClippingManager.ClippingState.EXCLUDE);
    }

    public List<RegionContainer> getIsolationVolumeList() {
    	if (m_manClipping == null)
    		return new ArrayList<RegionContainer>();
    	return m_manClipping.getVolumeList(RvClippingManager.ClippingState.ISOLATE);
    }

    public boolean addVolumeClipping(RvDEItem item, ClippingState eState) {
        // A null or invalid item is refused with false. A valid item is added against its own
        // related project with a zero threshold.
        if (item != null && item.isValid()) {
            return addVolumeClipping(item, item.getRelatedProject(),
                    eState, 0f/*threshold*/);
        }
        return false;
    }

    public boolean addVolumeClipping(IRvRegion region, IRvProject project,
                                     ClippingState eState, float fThreshold) {
        return getManClipping().add(region, project, eState, fThreshold);
    }

    public void setVolumesClipping(List<RegionContainer> list) {
        getManClipping().setContainers(list);
    }

    public void removeAllVolumesClipping() {
        getManClipping().removeAll();
    }

    public boolean removeVolumeClipping(IRvRegion region) {
        return getManClipping().remove(region);
    }

    public boolean addFilteringRegion(@NotNull IRvRegion region,
            @NotNull IRvProject project) {
        return getManClipping().add(region, project);
    }

    public short getStateIncrement() {
        // The counter is narrowed to a short, so it wraps: after 32767 the next value reads as
        // -32768. calcIntersectClippingState compares generations by equality only, which still
        // works across the wrap unless exactly 65536 changes happen between two checks.
        return  m_iClippingGen.shortValue();
    }

    private void incrementStateClipping() {
        // The counter is bumped before observers are notified, so any observer that reads
        // getStateIncrement already sees the new generation.
        m_iClippingGen.incrementAndGet();
        setChanged();
        notifyObservers();
    }

    @Override
    public void volumesAdded(RvGenericEvent e) {
        // Any volume added, changed or removed in the listened manager makes cached node states
        // stale.
        this.incrementStateClipping();
    }

    @Override
    public void volumesModified(RvGenericEvent e) {
        this.incrementStateClipping();
    }

    @Override
    public void volumesRemoved(RvGenericEvent e) {
        this.incrementStateClipping();
    }

    @Override
    public String toString() {
        return "context :: "+m_name;
    }
    //----------------------------------------------------------------------
    //----------------------------------------------------------------------
    //----------------------------------------------------------------------
    public RvOctreeContext(RvPointCloudOctree octree, String name) {
        // Shortcut with no matrix and the shared clipping manager.
        this(octree, null, false, name);
    }

    /**
	 *
	 * @param octree
	 * @param mtxDestToData : transformation are often from lastCS to center => ask
     * the opposite because it is always from destinationCS to original raw data cs.
     * today.
	 * @param hasOwnClipping
     * @param name
	 */
	public RvOctreeContext(RvPointCloudOctree octree, Mat4d mtxDestToData,
                           boolean hasOwnClipping, String name) {
        // The octree is mandatory here, even though setOctree may later set it to null.
        if (octree == null)
            throw new IllegalArgumentException("OctreeContext requires an "
                    + "octree (imported or project).");

		m_octree = octree;
		m_startNode = null;
		// Goes through the setter so the data-to-dest inverse is computed too.
		this.setMatDestToData(mtxDestToData);

		m_manClipping = hasOwnClipping ? new RvClippingManager() :
                              s_manClippingDefault;

		// Registering as listener ties clipping events to incrementStateClipping. With the shared
		// manager, every context built that way receives the same events.
		m_manClipping.addListener(IRvLorraNixListener.class,this);
		m_name = name;
        m_imposedBoundingBox = null;
        m_bColorized = false;
        m_clrOverride = new Color(0);
	}

    //----------------------------------------------------------------------
    @Override
    public Object getValue(IProperty prop) {
        // The property is tried first as an octree property, then as a shared element property,
        // and otherwise handed to the IPayload default. A recognised enum value with no case below
        // falls through to the error log and returns null.
        PointCloudOctreeProperty propOctree = prop.as(
                PointCloudOctreeProperty.class);
        if (propOctree == null) {
            RvDEElement.ElementProperty propEl = prop.as(
                    RvDEElement.ElementProperty.class);
            if (propEl == null)
                return IPayload.super.getValue(prop);
            switch (propEl) {
                case DRAWN_IN_3D:
                    // Reads the display state from the current app state rather than from a field.
                    return isShownIn3D();
                case COLOR:
                    return getColor();
                default:
                    // on laisse passer vers log d'erreur tout en bas
                    break;
            }
        }
        else {
            switch (propOctree) {
                case NAME:
                    return userName();
                case ACQUISITION_KEY:
                    return acquisitionKey();
                case ROOT_DIR:
                    return getRootDir();
                case IS_VALID:
                    return isValid();
                case NB_POINTS:
                    return getTotalPoints();
                case COLORIZED:
                    return isColorized();
                default:
                    // on laisse passer vers log d'erreur tout en bas
                    break;
            }
        }
        Rvlog.logger.error("Unhandled " + getClass().getSimpleName()
                + ".getValue(" + prop + ")");
        return null;
    }

    //----------------------------------------------------------------------
    @Override
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
        // Same dispatch as getValue. Of the octree properties only COLORIZED is writable; the
        // others log an error and return false.
        PointCloudOctreeProperty propOctree = prop.as(
                PointCloudOctreeProperty.class);
        if (propOctree == null) {
            RvDEElement.ElementProperty propEl = prop.as(
                    RvDEElement.ElementProperty.class);
            if (propEl == null)
                return IPayload.super.setValue(prop, newValue, bInformWorld);
            switch (propEl) {
                case DRAWN_IN_3D:
                    // The cast throws ClassCastException for a value that is not a Boolean.
                    return setShownIn3D((Boolean)newValue);
                case COLOR:
                    return setColor(newValue, bInformWorld);
                default:
                    return false;
            }
        }
        else {
            switch (propOctree) {
                case COLORIZED:
                    return setColorized(newValue, bInformWorld);
                default:
                    Rvlog.logger.error("Unhandled " + getClass().getSimpleName()
                        + ".setValue(" + prop + ")");
                    return false;
            }
        }
    }

    //----------------------------------------------------------------------
    @Override
    public EditableState isPropertyEditable(IProperty prop, Object context) {
        // Matches setValue: DRAWN_IN_3D, COLOR and COLORIZED are editable, and every other known
        // property is read-only.
        PointCloudOctreeProperty propOctree = prop.as(
                PointCloudOctreeProperty.class);
        if (propOctree == null) {
            RvDEElement.ElementProperty propEl = prop.as(
                    RvDEElement.ElementProperty.class);
            if (propEl == null)
                return IPayload.super.isPropertyEditable(prop, context);
            switch (propEl) {
                case DRAWN_IN_3D:
                case COLOR:
                    return EditableState.ENABLED;
                default:
                    return EditableState.READ_ONLY;
            }
        }
        else {
            switch (propOctree) {
                case COLORIZED:
                    return EditableState.ENABLED;

                default:
                    return EditableState.READ_ONLY;
            }
        }
    }
    
    public boolean isColorized() {
        return m_bColorized;
    }
    
    public boolean setColor(Object newValue, boolean bInformWorld) {
        // A value that toColor cannot convert is rejected with false, and the stored color is left
        // unchanged.
        Color clr = toColor(newValue);
        return (clr == null) ? false : setColor(clr, bInformWorld);
    }
    
    private boolean setColorized(Object newValue, boolean bInformWorld) {
        // Values that are not a Boolean, including null, are refused, so the flag is only ever set
        // from a real Boolean.
        if (!(newValue instanceof Boolean))
            return false;
        
        m_bColorized = (Boolean)newValue;
        // Re-applying the current color pushes it to the clouds when colorization turns on, or
        // pushes null when it turns off, so the flag takes effect at once.
        setColor(getColor(), bInformWorld);
        return true;
    }

    public Color getColor() {
        return m_clrOverride;
    }
    
    static Color toColor(Object o) {
        // An Integer is read as packed RGB by java.awt.Color(int) with alpha forced to 255, so
        // 0xFF0000 gives opaque red. Any value that is neither a Color nor an Integer ends with
        // null.
        if (o instanceof Color)
            return (Color)o;
        if (o instanceof Integer)
            return new Color(((Integer)o));
        if (o instanceof String)
            ;
        
        return null;
    }
    
    /**
     * TODO Prévoir mécanisme plus général pour couleur du calque points
     * @param clr
     * @param bInformWorld
     * @return 
     */
    public boolean setColor(Color clr, boolean bInformWorld) {
        // The color is stored even when it cannot be applied now, so a later setColorized call
        // reuses it.
        m_clrOverride = clr;
        
        RvProject proj = getProject();
        // Colors are pushed only when the project's main acquisition supports visiting mode. The
        // target is the main campaign's spatial indexing helper, so the change reaches that
        // campaign's clouds, not only this context.
        if (proj != null && proj.isVisitingModeAvailable
            (proj.getMainAcquisitionKey())) {
            RvAcquisitionCampaign mainAcquisitionCampaign =
                    proj.getMainAcquisitionCampaign();

            RvOctreeSpatialIndexingHelper spatialIndexingHelper =
                    (RvOctreeSpatialIndexingHelper)(mainAcquisitionCampaign
                        .spatialIndexingHelper());

            spatialIndexingHelper.colorizeClouds(m_bColorized ? clr : null);
        }
        
        // Returns true whether or not anything was pushed.
        return true;
    }
    /**
	 *
	 * @param context
     * @param name
	 * @param additionalClippingVolumes
	 */
	public RvOctreeContext(RvOctreeContext context, String name,
                           RvDEItem... additionalClippingVolumes) {

		// The derived context always gets a new clipping manager of its own, so the source
		// context's volumes are not carried over and the extra items never affect the source.
		this(context.getOctree(), matrixCopy(context), true, name);

		// Each additional item becomes an isolation volume. Null or invalid items are skipped by
		// addVolumeClipping.
		for (RvDEItem item: additionalClippingVolumes)
			addVolumeClipping(item, ClippingState.ISOLATE);
	}

	private static Mat4d matrixCopy(RvOctreeContext context) {
		// Copies the matrix so the two contexts do not share one mutable instance; a null matrix
		// stays null.
		return RvUtil.defaultIfNull( context.getMatrixDestToData(),
                mtxNoNull -> new Mat4d(mtxNoNull), null);
	}

	public RvOctreeContextGroup createGroupNode() {
		RvOctreeContextGroup groupNode = new RvOctreeContextGroup();
		// The group starts with the current dest-to-data matrix, and applyTransform keeps it in
		// step afterwards.
		groupNode.setTransformationMatrix(m_mtxDestCSToData);
		return groupNode;
	}

	public void applyTransform(Mat4d mtxDestToProject
            , RvOctreeContextGroup groupNode) {
		// The context's matrices change even when no group is given.
		setMatDestToData(mtxDestToProject);
		if (groupNode != null)
			groupNode.setTransformationMatrix(m_mtxDestCSToData);
	}

	public boolean isValid() {
		// Valid only means an octree is attached.
		if (m_octree != null)
			return true;
		return false;
	}/**

     *
     * @param canvas
     * @param baseScorer If null, an error is logged and nothing is scored.
     * @param walkMethod
     * @param depthRange
     * @param listSortedScores
     * @param max nb max nb
     * @param nodeIdToCheck
     */
	void doNodeScoring(RvCanvas3D canvas,
                        IRvNodeScorer baseScorer,
                        WalkingMethod walkMethod,
                        IntRange depthRange,
                        List<ScoredNode> listSortedScores,
                        int max,
                        long nodeIdToCheck) {
        // This null check comes first, so relativize never receives null from here.
        if (baseScorer == null) {
            Rvlog.logger.error("doNodeScoring for null?");
            return;
        }
		// The scorer is re-expressed for this context's project and data-to-dest matrix before any
		// node is scored.
		IRvNodeScorer frustumScorer = relativize(baseScorer);

		// Without an octree root there is nothing to score, and listSortedScores is left
		// untouched.
		if (m_octree == null || m_octree.getRoot() == null)
			return;

		// first time ...
		RvOctreeNode startNode = getStartNode();

		// spatialIndexing not built in this acquisition yet ...
		if (startNode == null)
            return;

		try {
			// The callback classifies, scores and inserts each visited node. An exception stops
			// the walk and is logged, and listSortedScores keeps whatever was inserted before the
			// failure.
			startNode.walkDescendants(walkMethod,
			                createSortingCallBack(canvas, listSortedScores,
                                frustumScorer, max, nodeIdToCheck),
                    depthRange, false);
		} catch (Exception e) {
			Rvlog.logger.error("error in doNodeScoring");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

    /**
     *
     * @param scorer
     * @return The scorer which is copied and relative to the specified context.
     */
    @Nullable
	public IRvNodeScorer relativize(@Nullable IRvNodeScorer scorer) {
        // A null scorer is passed through as null.
        if (scorer == null)
            return null;
		IRvNodeScorer relativeScorer = scorer.relativeTo(getProject(),
                                     getMatrixDataToDest());
        // The copy made by relativeTo gets the degraded flag of the original.
        relativeScorer.setDegraded(scorer.isDegraded());
		return relativeScorer;
	}

	private void calculateStartNode() {
		// We can calculate the good startNode here.
		m_startNode = null;
		// With a valid imposed box the walk starts at the smallest node embedding it, which skips
		// branches that cannot hold any point of the box; otherwise it starts at the root.
		if (RvBoundingBox.isValid(m_imposedBoundingBox))
			m_startNode = RvOctreeNode.getSmallestEmbeddingNode(
                    m_imposedBoundingBox, m_octree.getRoot());
		else
			m_startNode = m_octree.getRoot();
	}

	public List<IRvSpatialIndexingRecord> getPointsInsideVolume(RvDEItem item,
            Function<? super IRvSpatialIndexingRecord
                , IRvSpatialIndexingRecord> mapper,
            Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes) {
        // The item is added as an isolation volume, points are read through this context so that
        // clipping applies, then the volume is removed. The temporary volume lives in this
        // context's manager, which may be the shared one, so contexts sharing it also see the
        // volume during the call.
        this.addVolumeClipping(item, ClippingState.ISOLATE);
        List<IRvSpatialIndexingRecord> slicePoints = RvUtilPointCloud.getPoints(this,
                                this.getProject(), 2, null, 0, mapper,
                                temporarilyLoadedOctreeNodes);
        this.removeVolumeClipping(item);
        return slicePoints;
    }

    public List<IRvSpatialIndexingRecord> getPointsInsideVolume(RvDEItem item,
            Function<? super IRvSpatialIndexingRecord
                , IRvSpatialIndexingRecord> mapper) {
        // No map of temporarily loaded nodes is supplied.
        return getPointsInsideVolume(item, mapper, null);
    }

    public RvOctreeNode getStartNode() {
		// Computed on first use and again after setOctree clears it.
		if (m_startNode == null)
			calculateStartNode();
		return m_startNode;
	}

    /**
     * @param canvas
     * @param listSortedScores maybe null list of score to add to.
     * @param frustumScorer
     * @param max
     * @param nodeIdToCheck
     * @return
     */
	private Predicate<RvOctreeNode> createSortingCallBack(
                                    RvCanvas3D canvas,
                                    List<ScoredNode> listSortedScores,
                                    IRvNodeScorer frustumScorer,
                                    final int max,
                                    final long nodeIdToCheck) {

        // The generation is read once when the callback is built, so every node visited in one
        // walk is checked against the same snapshot even if clipping changes in the meantime.
        short stateClippingIncrement = getStateIncrement();

		return node -> {
			ScoredNode scn = null;

			// Each visited node is assumed to be a point-cloud node; the cast fails otherwise.
			final IntersectState stateNew = calcIntersectClippingState (
                    (RvPointCloudOctreeNode)node,
                    canvas,
                    stateClippingIncrement);

			// An excluded node is never scored; the predicate answers false for it.
			if (stateNew == IntersectState.EXCLUDED)
				return false;

			scn = frustumScorer.score(node);

			// Diagnostic for one chosen node id: logs its score, or that the scorer returned null,
			// at error level.
			if (node.getNodeIntegerGlobalId() == nodeIdToCheck) {
				if (scn == null)
					Rvlog.logger.error("createSortingCallBack :: ("+nodeIdToCheck+", "+this+") : "+"score IS NULL (probably didn't pass 'pixelDimensionAt1meterDistance' test) ");
				else
					Rvlog.logger.error("createSortingCallBack :: ("+nodeIdToCheck+", "+this+") : "+"score = "+scn.score);
			}

			// we allow to get scn == null but this node will be not added to the
			// sorted array but we need the callback to go on
			if (scn == null)
				return true; // return true b/c do NOT end the iterating calls

			// The clipping state and this context are attached to the score, so later stages know
			// which context and which clipping result produced it.
			scn.setStateClipping(stateNew);

			scn.setContext(this);
			OctreeTask.addSorted(listSortedScores, scn, max);

			return true;
		};
	}

	/**
	 * This method include the node representation creation.
     * Will wait for the end of the node representation creation (considering
     * the points for example) if it is started.
	 *
	 * @param node
	 * @param canvas
	 * @param stateIncrementClipping
	 * @return
	 */
	private synchronized IntersectState calcIntersectClippingState
    (RvPointCloudOctreeNode node,
     RvCanvas3D canvas,
     short stateIncrementClipping) {

		// Synchronized on the context, so concurrent walks over the same context classify nodes
		// one at a time.
		RvProject project = node.getProject();

		NodeRepresentation rep = node.getRepresentation(this, canvas);
		
		// A representation computed for the same generation already holds the answer, and the box
		// tests below are skipped. A missing representation or a different generation forces a
		// full recomputation.
		if (rep != null && rep.getIncrementClipping() == stateIncrementClipping) {
            return rep.getStateClipping();
        }

		RvClippingManager exMan = getManClipping();

		IntersectMode intersectionMode = exMan.getIntersectionMode();

		RvBoundingBox boundingBox = node.getBoundingBox(true);

		// The imposed box is tested first, so a node wholly outside it is excluded whatever the
		// clipping volumes say.
		if (RvBoundingBox.isValid(m_imposedBoundingBox) &&
            m_imposedBoundingBox.contains3_raw(boundingBox) == IntersectState.EXCLUDED)
			return IntersectState.EXCLUDED;
        
		// The node box, in raw data coordinates, is tested against the isolation and exclusion
		// volumes with the manager's intersection mode. The layer demotion that follows exists
		// because a layer may still reject points inside a fully included node, so those points
		// need a per-point test.
		IntersectState state = boundingBox.calcIntersectStateClipping(
				project,
				intersectionMode,
				exMan.getVolumeList(ClippingState.ISOLATE),
				exMan.getVolumeList(ClippingState.EXCLUDE));
        
        // Si un calque est défini, la valeur d'intersection est au mieux PARTIALLY
        state = (m_layerPredicate != null && state == IntersectState.INCLUDED) ? 
                IntersectState.PARTIALLY : state;
        
		return state;
	}

	public RvBoundingBox getBoundingBox() {
		// Returns null when there is no octree root or no start node.
		if (m_octree == null || m_octree.getRoot() == null)
			return null;
		// first time ...
		RvOctreeNode startNode = getStartNode();

		// spatialIndexing not built in this acquisition yet ...
		if (startNode == null)
			return null;

		RvBoundingBox boundsInDataSystOriginal =
		      startNode.getBoundingBox(true);

		// The start node's box, in raw data coordinates, is mapped with m_mtxDestCSToData. With an
		// imposed box, this is the box of the embedding start node, not the imposed box itself.
		return boundsInDataSystOriginal.getTransformedBoundingBox(
                m_mtxDestCSToData);
	}

    /**
     *
     * @param paramPicking
     * @param predicate
     * @return
     */
	public IRvSpatialIndexingRecord getHoveredPointOfTheCloud
                             (PickPointCloudParameters paramPicking
                             , Predicate<RvOctreeNode> predicate
	                         ) {
		RvOctreeNode startNode = getStartNode();
		if (startNode == null)
			return null;

		// Passes both matrices and the clipping inputs this context uses elsewhere: participating
		// isolation volumes, participating non-isolated volumes, the intersection mode and the
		// layer predicate. The cast assumes the start node is a point-cloud node.
		return ((RvPointCloudOctreeNode)startNode).getHoveredPointOfTheCloud(
                paramPicking,
                predicate,
				m_mtxDataToDestCS, m_mtxDestCSToData,
				getIsolationVolumes(),
				getIntersectionMode(),
				getVolumesClipping(),
                m_layerPredicate);
	}

	public void displayNode(RvPointCloudBranchGroup pointsRep,
	                         BranchGroup boxRep,
	                         RvOctreeContextGroup groupNode) {

		// A missing group or point representation makes this a no-op.
		if (groupNode == null || pointsRep == null)
			return;

		groupNode.displayNode(pointsRep, boxRep);
	}

	public void detachNode(RvPointCloudBranchGroup pointsRep,
	                        BranchGroup boxRep,
	                        RvOctreeContextGroup groupNode) {
		groupNode.detachNode(pointsRep, boxRep);
	}

    /**
     *
     * @param forThisNode Can be null.
     * @return a point Predicate accepting or not a point. If the node is an
     * in/out of volume clipping, the point is categorized INCLUDED/EXCLUDED
     * without calculation. If null we always get null. Null is not accepted by
     * *Records* constructors.
     */
	public Predicate<IRvSpatialIndexingRecord> getPointPredicate
            (RvOctreeNode forThisNode) {
        // The node's box is handed to the manager together with the layer predicate, and a null
        // node passes a null box.
        return (getManClipping() != null ?
                    getManClipping().getPointPredicate(
                            m_layerPredicate,
                    forThisNode != null ? forThisNode.getBoundingBox(true)
                           : null) : null );
    }

	public List<RegionContainer> getIsolationVolumes() {
		if (getManClipping() == null)
			return null;
		// Keeps only participating containers flagged isolated. Null entries are logged and
		// skipped rather than failing the loop.
		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		// Get the list of volumes for clipping ...
		for (RegionContainer cont : getManClipping().getContList()) {
			if (cont == null) {
				Rvlog.logger.error(""+this+" : " + "container in "+
                        "getManClipping() is null and should not be! "+
                        "(method getIsolationVolumes)");
				continue;
			}
			if (!cont.isParticipating())
				continue;
			if (!cont.isIsolated())
				continue;
			insideTheseVolumes.add(cont);
		}
		return insideTheseVolumes;
	}

	public List<RegionContainer> getVolumesClipping() {
		if (getManClipping() == null)
			return null;
		// Complement of getIsolationVolumes: participating containers that are not isolated, with
		// null entries logged and skipped.
		List<RegionContainer> outsideTheseVolumes = new ArrayList<RegionContainer>();
		// Get the list of volumes for clipping ...
		for (RegionContainer cont : getManClipping().getContList()) {
			if (cont == null) {
				Rvlog.logger.error(""+this+" : " + "container in "+
                        "getManClipping() is null and should not be! "+
                        "(method getVolumesClipping)");
				continue;
			}
			if (!cont.isParticipating())
				continue;
			if (cont.isIsolated())
				continue;
			outsideTheseVolumes.add(cont);
		}
		return outsideTheseVolumes;
	}

	public IntersectMode getIntersectionMode() {
		if (getManClipping() == null)
			return null;
		return getManClipping().getIntersectionMode();
	}

    // Lancé en plus c'est après qu'un changement de calque s'est passé.
	public void setLayerPredicate(Predicate<IRvSpatialIndexingRecord> predicate) {
		// Setting a predicate, or null to drop it, bumps the generation so nodes classified
		// earlier are examined again.
		m_layerPredicate = predicate;
        this.incrementStateClipping();
	}

    /**
     *
     * @param cbPartake
     * @return SUCCESS or internal error raised when walking.
     */
    public ErrorCodes iterateOverNodes(Predicate<RvOctreeNode> cbPartake) {
        RvOctreeNode startNode = getStartNode();
        // spatialIndexing not built in this acquisition yet: no node to visit.
        if (startNode == null)
            return ErrorCodes.SUCCESS;
        try {
            // An RvOCLException stops the walk and its error code is returned. Other exceptions
            // propagate to the caller.
            startNode.walkDescendants(cbPartake, new IntRange());
        } catch (RvOCLException e) {
            Rvlog.logger.error("error in iterateOverNodes");
            Rvlog.logger.error(Rvlog.toString(e));
            return e.getErrorCode();
        }
        return ErrorCodes.SUCCESS;
    }

    @Override
    public String contextDependentType() {
        return "OctreeContext";
    }

    public String type() {
        return "OctreeContext";
    }

    @Override
    public Object invoke(String name, String... params) {
        // Dispatch by name for scripting and display. Unknown names and the date names yield an
        // empty string, and "getStringMetadata" without a key returns the type name. Display
        // states come back as the strings "true" or "false".
        switch (name) {
            case "name":
            case "getName":
                return this.getName();
            case "getTranslatedName":
                return this.getName();
            case "contextDependentType":
                return this.contextDependentType();
            case "userName":
                return this.userName();
            case "type":
                return type();
            case "comments":
                return "";
            case "getStringMetadata":
            	if (params.length > 0) {
            		return this.getStringMetadata(params[0]);
            	}
               	return this.type();
            case "getAttribute":
            case "getAttributeString":
               	if (params.length > 0) {
            		return this.invoke(params);
            	}
            	return "";
            case "dateLastModifiedString":
            case "dateCreationString":
               	return "";
               	
            case "isMainCampaignPointCloudDisplayedStr":
               	return this.isMainCampaignPointCloudDisplayedStr();
            case "isDisplayedIn3DViewStr":
               	return this.isDisplayedIn3DViewStr();
            case "isDisplayedInTopViewStr":
               	return this.isDisplayedInTopViewStr();
            case "isDisplayedInPovViewStr":
               	return this.isDisplayedInPovViewStr();
            default:
            	return "";
              
        }
    }

    public String getStringMetadata(String key) {
        // Returns an empty string when there is no octree or no metadata, so these guards never
        // yield null.
        if (this.getOctree() == null)
        {
            return "";
        }
        
        if (this.getOctree().getMetadata() == null)
        {
            return "";
        }
        
        return this.getOctree().getMetadata().getStringMetadata(key);
    }

    public boolean isMainCampaignPointCloudDisplayed() {
        RvAppState appState = RvAppState.getCurrent();
        if (appState == null)
            return false;
        
        //--------------------------------
        Iterator<RvPanel> iterator = appState.panels().iterator();
        // True as soon as any panel of the current app state shows the project's main campaign
        // cloud.
        while(iterator.hasNext()) {
            RvPanel panel = iterator.next();
            if (true == panel.isMainCampaignPointCloudDisplayedIfExists(getProject())) {
                return true;
            }
        }
        
        return false;
    }
    
    public String isMainCampaignPointCloudDisplayedStr() {
        return (isMainCampaignPointCloudDisplayed() == true ? "true" : "false");
    }

    public boolean isDisplayedIn3DView() {
        RvAppState appState = RvAppState.getCurrent();
        if (appState == null)
            return false;
        return isShownIn3D(appState);
    }
    
    public boolean isDisplayedInTopView() {
        RvAppState appState = RvAppState.getCurrent();
        if (appState == null)
            return false;
        return appState.isMainCampaignPointCloudDisplayed(getProject()
                ,RvAppState.FrameType.TOP_VIEW);
    }

    public boolean isDisplayedInPovView() {
        RvAppState appState = RvAppState.getCurrent();
        if (appState == null)
            return false;
        return appState.isMainCampaignPointCloudDisplayed(getProject()
                ,RvAppState.FrameType.POV);
    }

    public String isDisplayedIn3DViewStr() {
        return (isDisplayedIn3DView() == true ? "true" : "false");
    }

    public String isDisplayedInTopViewStr() {
        return (isDisplayedInTopView() == true ? "true" : "false");
    }
    
    public String isDisplayedInPovViewStr() {
        return (isDisplayedInPovView() == true ? "true" : "false");
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<>();
            
        RvAppState appState = RvAppState.getCurrent();
        // Without an app state, or without the point-cloud feature, an empty list is returned.
        if (appState == null || !Feature.POINT_CLOUD.isAvailable())
            return contextualMenuItems;
        
        // Menu entries are offered only to the default context of the project's main acquisition
        // campaign, and only in visiting mode. Any other context gets an empty list.
        RvAcquisitionCampaign campaign = getProject() != null ?
                getProject().getMainAcquisitionCampaign() : null;
        RvPointCloudOctree octree = campaign != null ? campaign.getOctree() :
                null;
        RvOctreeContext defaultOctreeContext = octree != null ?
                octree.defaultContext() : null;

        // On n'autorise les opérations ci-dessous uniquement pour le contexte
        // par défaut, mais ceci pourrait évoluer en autorisant les menus
        // contextuels pour chaque contexte.
        // -------------------------------------------------------------
        if (!RvProjectManager.getCurrent().isVisitingModeAvailable()
                || defaultOctreeContext != this)
            return contextualMenuItems;

        // POC or debug mode adds the panorama and layout entries before the 3D ones, so the menu
        // order is panoramas, layout, 3D.
        boolean isPocAvailable = Feature.POCFeatures.isAvailable()
                || Feature.DebugMode.isAvailable();
        if (isPocAvailable) {
            addEntriesMainOctreeView360(contextualMenuItems, getProject());
            addEntriesMainOctreeView2D(contextualMenuItems, getProject());
        }
        addEntriesMainOctreeView3D(contextualMenuItems, getProject());

        return contextualMenuItems;
    }

    /**
     *
     * @param contextualMenuItems
     * @param project
     */
    static void addEntriesMainOctreeView360(
            List<IRvMenuItem> contextualMenuItems, IRvProject project) {
        // Label, icon and action follow the current POV display state. The action captures that
        // state when the menu is built, so a click applies the opposite of what was shown at that
        // time. A separator follows the entry.
        RvAppState appState = RvAppState.getCurrent();
        if (appState == null || project == null)
            return;

        // votre panneau est il déjà affiché, soyons malin.
        boolean bDisplayed = appState.isMainCampaignPointCloudDisplayed(project,
                RvAppState.FrameType.POV);
        String str = bDisplayed ? "ContextualMenuManager.ttc.hideinPanos" :
                "ContextualMenuManager.ttc.showinPanos";
        
        String iconPath = bDisplayed ? "icons/contextmenu/view_off.png" :
                "icons/contextmenu/view_on.png";

        RvTranslation itemText = new RvTranslation(str);
        Runnable r = () -> appState.doDisplayMainCampaignPointCloud
                                               (project, !bDisplayed,
                                                RvAppState.FrameType.POV);
        
        IRvMenuItem menuItem = new RvMenuItem(itemText, false
                    ,iconPath, r);
        
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     *
     * @param contextualMenuItems
     * @param project
     */
    static void addEntriesMainOctreeView2D(
            List<IRvMenuItem> contextualMenuItems, IRvProject project) {
        // Same pattern as the panorama entry, applied to the top view: the captured state is
        // toggled on click and a separator follows.
        RvAppState appState = RvAppState.getCurrent();
        if (appState == null || project == null)
            return;

        // votre panneau est il déjà affiché, soyons malin.
        boolean bDisplayed = appState.isMainCampaignPointCloudDisplayed(project,
                RvAppState.FrameType.TOP_VIEW);
        String str = bDisplayed ? "ContextualMenuManager.ttc.hideOnLayout" :
                "ContextualMenuManager.ttc.showOnLayout";
        
        String iconPath = bDisplayed ? "icons/contextmenu/keyplan_off.png" :
                "icons/contextmenu/keyplan_on.png";

        RvTranslation itemText = new RvTranslation(str);
        Runnable r = () -> appState.doDisplayMainCampaignPointCloud
                                  (project, !bDisplayed,
                                   RvAppState.FrameType.TOP_VIEW);
        
        IRvMenuItem menuItem = new RvMenuItem(itemText, false
                    ,iconPath, r);
        
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     *
     * @param contextualMenuItems
     * @param project
     */
    public static void addEntriesMainOctreeView3D(
            List<IRvMenuItem> contextualMenuItems, IRvProject project) {

        RvAppState appState = RvAppState.getCurrent();
        // Nothing is added when the app cannot show a 3D panel or no project is given.
        if (appState == null || !appState.canDisplay3DPanel()
                || project == null)
            return;

        // Si nous sommes dans la 3D
        boolean bApplyToAllOctrees = false;

        RvTranslation itemText
                = new RvTranslation("ContextualMenuManager.ttc.localizeIn3D");
        
        RvPanel3D panel = appState.getMainPanel3D();
        // The locate entry needs an existing main 3D panel; the show/hide entry below is added
        // either way.
        if (panel != null) {
            Runnable r = () -> appState.locateMainCampaignPointCloudOctreeOn3DView(project, panel);
        
            IRvMenuItem menuItem 
                    = new RvMenuItem(itemText, false, "icons/contextmenu/locate_3D.png", r);
            contextualMenuItems.add(menuItem);
        }

        // votre panneau est il déjà affiché, soyons malin.
        boolean bDisplayed = appState.isMainCampaignPointCloudDisplayed(project,
                RvAppState.FrameType.VIEW3D);
        String str = bDisplayed ? "ContextualMenuManager.ttc.hideIn3D" : "ContextualMenuManager.ttc.showIn3D";
        
        String iconPath = bDisplayed ? "icons/contextmenu/vue3D_off.png" :
                "icons/contextmenu/vue3D_on.png";

        itemText = new RvTranslation(str);
        Runnable r;
        if (bApplyToAllOctrees) {
            r = () -> appState.doDisplayAllProjectsMainCampaignPointClouds
                                         (!bDisplayed, RvAppState.FrameType.VIEW3D);
        } else {
            r = () -> appState.doDisplayMainCampaignPointCloud
                                   (project, !bDisplayed,
                                    RvAppState.FrameType.VIEW3D);
        }
        
        IRvMenuItem menuItem = new RvMenuItem(itemText, false
                    ,iconPath, r);
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }
    
    public void forAllOctreeNode(@NotNull Consumer<RvOctreeNode> whatToDo) {
        // Uses the field rather than getStartNode, so nothing is visited until the start node has
        // been computed by an earlier walk or query.
        if (m_startNode == null)
            return;
        m_startNode.forAllChildrenRecursive(whatToDo);
    }

    //------------------------------------------------------------------------------------------------------------------
    public enum PointCloudOctreeProperty implements IProperty {
        /**
         * Each constant is scriptable under an alias equal to its own name and carries the field
         * type returned by getTypeField. COLORIZED is the only boolean one and the only one
         * setValue accepts.
         */
        @Scriptable(aliases = "NAME", providerClass = RvOctreeContext.class)
        NAME(TypeField.STRING),
        @Scriptable(aliases = "ACQUISITION_KEY", providerClass = RvOctreeContext.class)
        ACQUISITION_KEY(TypeField.STRING),
        @Scriptable(aliases = "ROOT_DIR", providerClass = RvOctreeContext.class)
        ROOT_DIR(TypeField.STRING),
        @Scriptable(aliases = "IS_VALID", providerClass = RvOctreeContext.class)
        IS_VALID(TypeField.STRING),
        @Scriptable(aliases = "NB_POINTS", providerClass = RvOctreeContext.class)
        NB_POINTS(TypeField.STRING),
        @Scriptable(aliases = "COLORIZED", providerClass = RvOctreeContext.class)
        COLORIZED(TypeField.BOOLEAN);

        private TypeField m_typeField;
        //----------------------------------------------------------------------
        PointCloudOctreeProperty(TypeField typeField) {
            m_typeField = typeField;
        }
        //----------------------------------------------------------------------
        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }
}

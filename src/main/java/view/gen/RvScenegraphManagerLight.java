package view.gen;

import algo.octree.RvModel3DOctree;
import algo.octree.RvModel3DOctreeTask;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructureEvent;
import app.site.RvSiteStructureListener;

import event.RvProjectEvent;

import io.project.IRvProject;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import object.misc.RvDEMultiElements;
import object.misc.RvPovItem;

import octree.OctreeTask;
import octree.PickPointCloudParameters;
import octree.RvOctreeContext;
import octree.RvOctreeContextGroup;
import octree.RvPointCloudOctree;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3i;

import pov.PovRepresentation;
import pov.StationType;

import properties.AbstractTool;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.cursor.RvCursor3D;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;

import view.pov.RvPanelPointOfView;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

/**
 * A class responsible for :
 * <ul>
 * <li>Managing camera position change events</li>
 * <li>Listening to events coming from octrees</li>
 * <li>Managing all the BGs (grouping features for scene graph compilation...)</li>
 * <li>Managing panel representations.</li>
 * </ul>
 * And merging different scenegraphs (one per project).
 */
public class RvScenegraphManagerLight implements RvDEItemListener, RvGroupStructureListener, RvSiteStructureListener, RvPanelListener, RvCanvas3DRenderListener, RvProjectListener, RvSelectionListener {

    ///////// Octree and model octree task management ///////
    protected OctreeTask m_octreeTask;
    /**
     * Created lazily by updateItemsDisplayed and updateAutoItemsDisplayed on first use, so it
     * stays null until one of them runs; hasAnActiveModelOctreeTask reports that state.
     */
    protected RvModel3DOctreeTask m_modelOctreeTask;
    /**
     * Declared before the two info objects below because their initialisers read it; Java runs
     * field initialisers in textual order, so moving this line below them would hand them a null
     * observer. It forwards Observable notifications to onPCInfoUpdated(Observable, Object).
     */
    private final Observer m_pcInfoObserver = this::onPCInfoUpdated;
    /**
     * Shared with every OctreeTask this manager creates. Its display-point count is read by the
     * counter loop, and it is the only source whose notifications trigger a refresh in
     * onPCInfoUpdated(Observable, Object).
     */
    protected final RvPointCloudOctree.OctreePointInfo m_octreePtInfo = new RvPointCloudOctree.OctreePointInfo(m_pcInfoObserver);
    /**
     * Handed to the model octree task. It carries the same observer, but the observer's callback
     * only reacts when the source is m_octreePtInfo, so notifications from this object do not
     * refresh the counters.
     */
    protected final RvModel3DOctree.RvModel3DOctreeTriangleInfo m_modelOctreePtInfo = new RvModel3DOctree.RvModel3DOctreeTriangleInfo(m_pcInfoObserver);

    /**
     * Maximum number of triangles allowed for precise picking on meshes.
     */
    public static int nbTrianglesMaxAllowed_precisePickingOnMesh = 100000;

    /**
     * Asks each project's scenegraph for its hovered cloud point, converts every hit from that
     * project's data system to the common system, and keeps the hit whose distance value to the
     * pick ray eye is lowest. Example: hits with values 4.0 and 9.0 yield the 4.0 one. Returns
     * null when no scenegraph reports a hit or no project is loaded.
     */
    @Nullable
    public RvPickPointInfo getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking)
    {
        // Starts at the largest double so that the first hit is always accepted.
        double normMin = Double.MAX_VALUE;
        // One scratch record is reused for every closer hit found in the loop.
        IRvMutableSpatialIndexingRecord scratch = new IRvMutableSpatialIndexingRecord.Enrich();
        RvPickPointInfo closestPointInfo = null; // Closest point
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            RvPickPointInfo aPointInfoInDataSys = scenegraph.getHoveredPointOfTheCloud(paramPicking);
            if(aPointInfoInDataSys != null) {
                // Distance in the common coordinate system: convert the point which is in data coordinate system
                Points.Point3d pointInCommonSystem = IRvProject.data2Common(aPointInfoInDataSys.getPoint(), scenegraph.getProject());
                double norm = RvUtilGeom.distanceCarree(pointInCommonSystem, paramPicking.pickRayParam.eye);
                if(norm < normMin) {
                    // On copie le RvSpatialIndexingRecord immutable dans un mutable, puis on le change de systèmes de
                    // coordonnées
                    scratch.set(aPointInfoInDataSys.getRecord());
                    // The coordinates are overwritten after the copy, so the record keeps the
                    // other fields of the hit but holds the common-system point.
                    scratch.setCoord(pointInCommonSystem);

                    // The user data and detail are copied over so callers get the same payload as
                    // the per-project hit, with only the coordinates changed.
                    closestPointInfo = new RvPickPointInfo(aPointInfoInDataSys, scratch);
                    closestPointInfo.setUserData(aPointInfoInDataSys.getUserData(), aPointInfoInDataSys.getUserDataType());
                    closestPointInfo.userDataDetail = aPointInfoInDataSys.userDataDetail;
                    // Updated only on a strict improvement, so on a tie the hit met first in map
                    // iteration order is kept.
                    normMin = norm;
                }
            }
        }
        return closestPointInfo;
    }

    /**
     * Lance un rayon à travers les items affichés
     *
     * @param ptEyeCommon Point d'où proviennent les rayons
     * @param vDirCommon  Direction dans laquelle les rayons partent
     * @return Le point d'intersection le plus proche avec les items affichés
     */
    @Nullable
    public RvPickPointInfo rayCastItems(Points.Point3d ptEyeCommon, Vectors.Vector3d vDirCommon) {
        // Unlike cloud picking, every displayed item BranchGroup of every project is ray-cast in
        // that project's data system: the common-system eye and direction are converted through
        // RvProjectManager with a null second argument, the hit distance is measured from the
        // converted eye, and the hit with the lowest value across all projects is returned. The
        // result holds only the common-system coordinate; null when no item is hit.
        double normMin = Double.MAX_VALUE;
        IRvMutableSpatialIndexingRecord scratch = new IRvMutableSpatialIndexingRecord.Enrich();
        RvPickPointInfo closestPointInfo = null; // Closest point

        // Each project
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();

            // Each displayed item BG
            Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> itemBranchGroups = scenegraph.getCurrentlyDisplayedItemBranchGroups();
            for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entryItem : itemBranchGroups.entrySet()) {
                RvDEItem item = entryItem.getKey();

                // In the data coord system
                Points.Point3d eyeData = RvProjectManager.getPoint(ptEyeCommon, null, scenegraph.getProject());
                Vectors.Vector3d dirData = RvProjectManager.getVector(vDirCommon, null, scenegraph.getProject());

                // Ray cast (in the data coord system)
                IRvMutableSpatialIndexingRecord recData = item.getRayCastedSurfaceElement_raw(eyeData, dirData);
                // Items the ray misses return null and are skipped.
                if(recData == null) {
                    continue;
                }

                // Distance in the data coordinate system
                double norm = RvUtilGeom.distanceCarree(recData.getCoordsD(), eyeData);
                if(norm == Double.NaN) {
                    continue;
                }
                // Converted back to the common system so that hits from different projects are
                // reported in one frame.
                Points.Point3d pointInCommonSystem = IRvProject.data2Common(recData.getCoordsD(), scenegraph.getProject());

                if(norm < normMin) {
                    // Point exprimé dans le système de coordonnées commun
                    scratch.setCoord(pointInCommonSystem);

                    // Only the coordinate was set on the scratch record, so the returned info
                    // carries no user data of the hit item.
                    closestPointInfo = new RvPickPointInfo(scratch);
                    normMin = norm;
                }
            }
        }
        return closestPointInfo;
    }

    public OctreeTask getOctreeTask() {
        return m_octreeTask;
    }

    public RvModel3DOctreeTask getModelOctreeTask() {
        return m_modelOctreeTask;
    }

    /**
     * Observable callback: notifications from m_octreePtInfo trigger a refresh; any other source
     * is ignored.
     */
    private void onPCInfoUpdated(Observable o, Object arg) {
        if(o == m_octreePtInfo) onPCInfoUpdated();
    }

    /**
     * Requests a recalculation of the counters and an update of the 3D view.
     */
    private void onPCInfoUpdated() {
        // Only sets the recalculation flag; the counters change later on the recalculation thread,
        // so they can lag behind the 3D update requested next.
        recalculateInnerFields();
        RvAppState appState = RvAppState.getCurrent();
        // Without a current app state no 3D update is requested, though the counter recalculation
        // is still flagged.
        if(appState != null) appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);
    }

    /**
     * Empty body; the flag has no effect because autoManageDisplayedItems is fixed to true.
     */
    @Deprecated
    public void setAutoManageDisplayedItems_DUM(boolean val) {
    }

    /**
     * Permet de trancher entre afficher uniquement des items et afficher tous les items.
     * Lorsqu'à true, cette méthode implique que le panel ne peut afficher que des items.
     */
    public boolean autoManageDisplayedItems() {
        // Constant, so callers always take the items-only branch.
        return true;
    }

    public RvPointCloudOctree.OctreePointInfo getOctreePointInfo() {
        return m_octreePtInfo;
    }

    public RvModel3DOctree.RvModel3DOctreeTriangleInfo getModelOctreePointInfo() {
        return m_modelOctreePtInfo;
    }

    //////////  Managing different scenegraphs /////////
    private Map<IRvProject, RvScenegraphLight> m_scenegraphsPerProject = new HashMap<>();

    ///////// GETTERS ////////
    public void forAllScenegraphs(@NotNull Consumer<RvScenegraphLight> whatToDo) {
        // Iteration follows HashMap order, so the consumer sees projects in no fixed order.
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            whatToDo.accept(scenegraph);
        }
    }

    /**
     * Stops at the first scenegraph reporting its main campaign cloud displayed; false when no
     * project is loaded.
     */
    public boolean isSomeMainCampaignPointCloudsDisplayed() {
        boolean res = false;
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            if(scenegraph.isMainCampaignPointCloudDisplayedIfExists()) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Returns false only when the project has a scenegraph that reports its main campaign cloud
     * hidden; a project without a scenegraph yields true.
     */
    public boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project) {
        RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
        if(scenegraph != null) {
            if(!scenegraph.isMainCampaignPointCloudDisplayedIfExists()) {
                return false;
            }
        }
        return true;
    }

    ///////// ROOT of the scenegraph ////////
    private BranchGroup m_bgRoot = null;

    ///  A BG and its transformgroup, to handle rotations and translations applied to the root of the Scenegraph
    private TransformGroup m_tgRoot = null;

    ///////////////// BRANCHGROUPS FOR BINDING ATTACHING THE OBJECTS OF EACH DISPLAYED PROJECT /////////////////////////
    private BranchGroup m_scenegraphs = null;
    /**
     * Holds everything that is not per project: bounding boxes, magnets, cursor, panel
     * representations and the misc group; it shares ROOT TRANSFORMGROUP with the project
     * scenegraphs, so it moves with them.
     */
    private BranchGroup m_scenegraphSupport = null;

    /**
     * Created empty in the constructor and attached under SCENEGRAPH_SUPPORT; no method shown here
     * adds children to it.
     */
    private TransformGroup m_magnetSupportTG = null;
    private BranchGroup m_magnetSupportBG = null;

    /**
     * Parents the five translation groups for the hovered and selected item, the hovered and
     * selected assembly part, and the selected group.
     */
    private TransformGroup m_boundingBoxTG = null;
    private BranchGroup m_boundingBoxBG = null;

    /** Les TGs de BB des items sélectionnés */
    private TransformGroup m_translationGroupBB_hovered = null;
    /**
     * Each bounding-box translation group holds one Switch whose child 0 is the wired box shape
     * and whose child 1 is null; selecting child 1 hides the box, which is how the constructor and
     * clear leave it.
     */
    private TransformGroup m_translationGroupBB_selected = null;
    @NotNull
    private final TransformGroup m_assemblyPartTranslationGroupBB_hovered;
    @NotNull
    private final TransformGroup m_assemblyPartTranslationGroupBB_selected;

    /** Le TG de BB du groupe d'items sélectionnés */
    private TransformGroup m_groupTranslationGroupBB_selected = null;

    /** Le BG auquel sont attachés les différents cursor3d de l'application. */
    private BranchGroup m_cursor3DBG = null;
    /** Le TG auquel sont attachés les différents cursor3d de l'application. */
    private TransformGroup m_cursor3D = new TransformGroup();

    /** C'est à cette branchgroup que viennent s'ajouter les représentations des panels */
    private BranchGroup m_objectsBG = null;

    /** Groupe divers contenant les objets utilisateur et les représentations de locators */
    private final BranchGroup m_generalMiscGroupBG;
    /**
     * Parents both the user-defined objects branch and the locator representation parent.
     */
    private TransformGroup m_generalMiscGroupTG = null;

    /** A tree group to add locator representation */
    private BranchGroup m_locatorRepParentBG;

    //////////////////////////// FOR DYNAMIC SCENEGRAPH BRANCHGROUP ////////////////////////
    ///// A UserDefinedObjectsBranchGroup is a node of the Tree group for adding objects ///
    //////////////////////////////////////////////////////////////////////////////////////
    private BranchGroup m_userDefinedObjectsGroupBG;
    /**
     * Its transform is replaced by setUserDefinedObjects; the constructor enables transform read
     * and write on it for that.
     */
    private TransformGroup m_userDefinedObjectsGroupTG;

    ////////// MANAGING POINT OF VIEW CONTENT
    public static class RvCameraPositionChangedEvent {
        /**
         * Both default to null; acknowledgeCameraPositionChanged reads neither, so events with
         * null matrices are processed the same way.
         */
        public Matrices.Mat4d newLookAt = null;
        public Matrices.Mat4d previousLookAt = null;
    }

    /////////// Counters regarding the items displayed
    private int m_nbDisplayedPoints3D = 0;
    /**
     * Recomputed from zero on each pass of infiniteRecalculationLoop, so values never accumulate
     * across passes.
     */
    private int m_nbDisplayedTriangles = 0;
    private int m_nbDisplayedItems = 0;
    private int m_nbDisplayedStations = 0;

    /**
     * Snapshot taken at the end of each recalculation pass; bIsAnythingDisplayedBeforeChange reads
     * it so autoAdjustLookAt can leave the camera alone when something was already shown.
     */
    private boolean m_someItemsWereDisplayedBeforeChange = false;
    private boolean m_someStationsWereDisplayedBeforeChange = false;
    /**
     * Set only by setAutoAdjustLookAtWhenSingleItemDisplayed; when true, autoAdjustLookAt still
     * adjusts while exactly one item is displayed.
     */
    private boolean m_autoAdjustLookAtWhenSingleItemDisplayed = false;

    /**
     * Set to true by pushEvent for every new camera event and reset to false by the drain step
     * just before the newest event is handled; it is exposed through the getter of the same name.
     */
    private final AtomicBoolean bAbortCameraPositionChangedTask = new AtomicBoolean(false);

    /**
     * Gives the scheduler thread a fixed name.
     */
    private static final ThreadFactory factory = r -> {Thread ret = new Thread(r); ret.setName("Adjust to viewer event thread"); return ret;};
    /**
     * Static, so one thread serves every instance; each instance schedules its own periodic task
     * on it, and camera events of different canvases are processed one after another.
     */
    private static final ScheduledExecutorService s_adjustToViewerEventManager = Executors.newSingleThreadScheduledExecutor(factory);
    /**
     * Per instance despite the prefix. On draining, the list is replaced rather than cleared, so
     * new events go to a fresh list while the taken one is processed outside the lock.
     */
    private ArrayList<RvCameraPositionChangedEvent> s_eventStack = new ArrayList<>();
    /**
     * Fields initialise in textual order, so this runnable and the list above already exist when
     * the schedule below is created.
     */
    final Runnable manageCameraPositionChangedEventsRunnable = new Runnable() {
        public void run() {
            manageCameraPositionChangedEvents();
        }
    };
    /**
     * Polling every 500 ms starts during field initialisation, before the constructor body runs.
     * pushEvent replaces this with a 50 ms task only when this one is cancelled or done.
     */
    private ScheduledFuture<?> s_schedule = s_adjustToViewerEventManager.scheduleAtFixedRate(manageCameraPositionChangedEventsRunnable, 0, 500, TimeUnit.MILLISECONDS);

    /**
     * Takes the pending camera events and passes the last one to
     * {@link RvScenegraphManagerLight#acknowledgeCameraPositionChanged(RvScenegraphManagerLight.RvCameraPositionChangedEvent) acknowledgeCameraPositionChanged}.
     */
    public void manageCameraPositionChangedEvents() {
        // Throwable is caught because ScheduledExecutorService suppresses all later runs of a
        // periodic task once one run throws; logging keeps the schedule alive.
        try {
            ArrayList<RvCameraPositionChangedEvent> theStack = null;
            // The swap and the flag reset happen together under the lock, so an event pushed
            // afterwards sets the flag again and lands in the new list.
            synchronized (s_eventStack) {
                if(s_eventStack.size() > 0) {
                    theStack = s_eventStack;
                    s_eventStack = new ArrayList<>();

                    // le flag d'abandon est remis à false avant de traiter le dernier event
                    bAbortCameraPositionChangedTask.set(false);
                }
            }

            // Example: events A, B and C queued since the last run leave only C to
            // acknowledgeCameraPositionChanged, and A and B are dropped. theStack stays null when
            // nothing was pending.
            if(!RvUtil.isNullOrEmpty(theStack)) {
                RvCameraPositionChangedEvent lastEvent = theStack.get(theStack.size() - 1);
                acknowledgeCameraPositionChanged(lastEvent);
            }
        } catch(Throwable t) {
            Rvlog.logger.error(Rvlog.toString(t));
        }
    }

    /**
     * Registers a panel whose representation is displayed in this scenegraph.
     *
     * @param p
     */
    public void rigEvents(@NotNull RvPanel p) {
        // The canvas's own panel is never rigged, so it never draws a representation of itself.
        // The old representation is unlinked first, then the new PanelRep, which starts dirty with
        // no group, is built at once, and only then is the listener added so later panel events
        // mark it dirty.
        if(p == getPanel()) return;
        PanelRep previous = m_panelReps.put(p, new PanelRep(p));
        unLink(previous);
        updatePanelRepresentation(p);
        p.addListener(this);
    }

    /**
     * Own panel is ignored, as in rigEvents.
     */
    public void unRigEvents(@NotNull RvPanel p) {
        if(p == getPanel()) return;

        // An unknown panel yields null here, and unLink then does nothing.
        PanelRep previous = m_panelReps.remove(p);
        unLink(previous);
        p.removeListener(this);
    }

    private void unLink(@Nullable PanelRep previous) {
        // Detaches only from m_objectsBG, the branch updatePanelRepresentation attaches to.
        if(previous != null && previous.theGroup != null) {
            BranchGroup prevBG = previous.theGroup;
            m_objectsBG.removeChild(prevBG);
        }
    }

    ////////// MANAGING PANELS REPRESENTATIONS ////////////
    static final int EVENT_MASK = RvUtil.getMask(new RvPanelEvent.EventType[]{RvPanelEvent.EventType.EVT_TYPE_FADED_IN,
            RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE, RvPanelEvent.EventType.EVT_TYPE_OPEN,
            RvPanelEvent.EventType.EVT_TYPE_CLOSE, RvPanelEvent.EventType.EVT_TYPE_PICK,
            RvPanelEvent.EventType.EVT_TYPE_MOUSEPOS_CHANGE, RvPanelEvent.EventType.EVT_TYPE_FINISHED,
            RvPanelEvent.EventType.EVT_TYPE_ORIENT_CHANGE});

    /**
     * Only events whose type is one of the eight packed into EVENT_MASK are handled; every other
     * type returns at once.
     */
    @Override
    public void panelEventHappened(RvPanelEvent e) {
        RvPanel source = e.source();

        boolean eventTypeMatch = e.matchTypeMask(EVENT_MASK);
        if(!eventTypeMatch) return;
        PanelRep rep = m_panelReps.get(source);
        if(rep != null) {
            // The flag is consumed by updatePanelRepresentation during the next pre-render phase;
            // nothing is rebuilt here.
            rep.isDirty = true;
        }
        // compute whether to display or not
        boolean panelShouldDisplay = source.shouldBeDisplayedIn(getPanel());
        // Null when the panel is not rigged or has no group yet.
        BranchGroup gp = RvUtil.defaultIfNull(rep, r -> r.theGroup, null);

        // A redraw is requested when the panel should appear, or when it still has a group, so a
        // representation that must disappear is refreshed too. Example: a closing panel that
        // already has a group still gets the redraw.
        if(panelShouldDisplay || gp != null) getPanel().forcePanelToRedraw();
    }

    /**
     * Called before each render from onRenderPhase; the canvas's own panel is skipped.
     */
    private void updateAllPanelRepresentations() {
        m_panelReps.forEach((panel, rep) -> {
            if(panel != getPanel()) updatePanelRepresentation(panel);
        });
    }

    /**
     * Only marks the entries; the rebuild waits for the next pre-render phase.
     */
    public void invalidateAllPanelRepresentations() {
        m_panelReps.forEach((panel, rep) -> {
            if(rep != null) rep.isDirty = true;
        });
    }

    /**
     * A panel representation, and if dirty then added to the objects
     * If the representation is null the previous one is removed from the objects
     *
     * @param p
     */
    public void updatePanelRepresentation(RvPanel p) {
        // Unknown panels are ignored. The representation is rebuilt when dirty or not built yet;
        // getRepresentation receives the previous group and may return it unchanged, in which case
        // the scene is left as is. Locking on the rep serialises rebuilds of the same panel.
        PanelRep rep = m_panelReps.get(p);
        if(rep == null) return;
        synchronized(rep) {
            BranchGroup prevBG = rep.theGroup;
            if(rep.isDirty || prevBG == null) {
                BranchGroup newBG = p.getRepresentation(getPanel(), prevBG);
                BranchGroup fatherBG = m_objectsBG;
                if(newBG != prevBG) {
                    // Removal is attempted only when the old group is really a child of the
                    // objects branch.
                    if(rep.theGroup != null && fatherBG.indexOfChild(prevBG) != -1) fatherBG.removeChild(prevBG);
                    // A null representation leaves the panel with nothing attached.
                    if(newBG != null) fatherBG.addChild(newBG);
                }
                rep.theGroup = newBG;
            }
            // Cleared even when no rebuild was needed.
            rep.isDirty = false;
        }
    }

    /**
     * Updates the 3D rep of the 3D cursor. Added to the {@link RvScenegraphManagerLight#cursor3DTG() cursor3DTG}.
     *
     * @param cursor3D
     */
    public void updateCursor3DRepresentation(RvCursor3D cursor3D) {
        // Only a pivot panel of type RvPanelPointOfView changes the cursor; its children are
        // removed first, so a null laser representation leaves the cursor empty. For other pivot
        // panels the cursor keeps whatever it held.
        if(cursor3D == null) return;

        // retrieve the object that holds the 3D rep
        RvPanel srcPanel = cursor3D.pivotPanel();

        RvPanel panel = srcPanel;
        if(panel instanceof RvPanelPointOfView panelPov) {
            m_cursor3D.removeAllChildren();
            BranchGroup bgLaser = panelPov.getLaserRepresentation();
            if(bgLaser == null) return;
            m_cursor3D.addChild(bgLaser);
            return;
        }

    }

    @NotNull
    private RvCanvas3D m_canvas;// l'objet associé au RvScenegraphManagerLight

    /**
     * The panel is read from the canvas on each call, so it follows the canvas's current panel and
     * can be null.
     */
    @Deprecated
    @Nullable
    public RvPanel getPanel() {
        return m_canvas.panel();
    }

    @NotNull
    public RvCanvas3D getCanvas() {
        return m_canvas;
    }

    /**
     * Top of the tree built in the constructor; per-project roots sit under ROOT TRANSFORMGROUP
     * and SCENEGRAPHS.
     */
    public BranchGroup getRoot() {
        return m_bgRoot;
    }

    //////////////////////////////////////////// LE CONSTRUCTEUR ! //////////////////////////////
    public RvScenegraphManagerLight(@NotNull RvCanvas3D canvas) {
        // Builds the tree in a fixed order: ROOT BG holds ROOT TG, which holds SCENEGRAPHS
        // (per-project roots, filled by manageSingleScenegraph) and SCENEGRAPH_SUPPORT. Support
        // holds the bounding-box branch, magnet support, cursor, objects and the general misc
        // group, which in turn holds user-defined objects and locator representations.
        m_canvas = Objects.requireNonNull(canvas);

        ///////////////////////// ROOT ///////////////
        m_bgRoot = RvScenegraphHelper.createBG("ROOT", true);

        m_tgRoot = RvScenegraphHelper.createTG("ROOT TRANSFORMGROUP", true);
        m_tgRoot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);// -- de cette façon, le ROOT bouge même si attaché à un autre truc
        m_bgRoot.addChild(m_tgRoot);

        //////////////// SCENEGRAPHS: UPDATED EACH TIME A PROJECT IS ADDED OR REMOVED
        m_scenegraphs = RvScenegraphHelper.createBG("SCENEGRAPHS", true);
        // Per-project scenegraph roots are attached here later, one per project.
        m_tgRoot.addChild(m_scenegraphs);

        ////////// DIVERSES CHOSES ATTACHEES A LA BASE D'UN SCENEGRAPH POUR UNE CAMERA DONNEE
        m_scenegraphSupport = RvScenegraphHelper.createBG("SCENEGRAPH_SUPPORT", true);
        m_tgRoot.addChild(m_scenegraphSupport);

        /////////// LES BOUNDING BOX A AFFICHER SUIVANT LES ELEMENTS SELECTIONNES ///////////
        m_boundingBoxBG = RvScenegraphHelper.createBG("BB BRANCHGROUP", false);
        m_boundingBoxTG = RvScenegraphHelper.createTG("BB TRANSFORMGROUP", false);
        m_boundingBoxBG.addChild(m_boundingBoxTG);
        m_scenegraphSupport.addChild(m_boundingBoxBG);

        // Each bounding-box group starts at identity with transform writes allowed, so the box can
        // later be placed and sized onto an element.
        m_translationGroupBB_hovered = new TransformGroup(RvDEItem.IDENTITY);
        m_translationGroupBB_hovered.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_boundingBoxTG.addChild(m_translationGroupBB_hovered);

        // The hovered and selected boxes differ only in the status passed for their appearance.
        Appearance appBB_hovered = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.HOVERED, "BB", "", null, null, canvas, false);
        Shape3D shpBB_hovered = new Shape3D();
        shpBB_hovered.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        RvGeometryManager.assignGeometryToShape(shpBB_hovered, "WIRED_BOX");
        shpBB_hovered.setAppearance(appBB_hovered);
        // Not pickable, so the box never intercepts picks aimed at the element it frames.
        shpBB_hovered.setPickable(false);
        shpBB_hovered.setUserData(null);

        final Switch m_switchBB_hovered = new Switch();
        m_switchBB_hovered.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_switchBB_hovered.addChild(shpBB_hovered);
        // The null second child gives the Switch an empty choice; index 1 hides the box until
        // child 0 is selected.
        m_switchBB_hovered.addChild(null);
        m_switchBB_hovered.setWhichChild(1);
        m_translationGroupBB_hovered.addChild(m_switchBB_hovered);

        m_translationGroupBB_selected = new TransformGroup(RvDEItem.IDENTITY);
        m_translationGroupBB_selected.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_boundingBoxTG.addChild(m_translationGroupBB_selected);

        Appearance appBB_selected = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.SELECTED, "BB", "", null, null, canvas, false);
        Shape3D shpBB_selected = new Shape3D();
        shpBB_selected.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        RvGeometryManager.assignGeometryToShape(shpBB_selected, "WIRED_BOX");
        shpBB_selected.setAppearance(appBB_selected);
        shpBB_selected.setPickable(false);
        shpBB_selected.setUserData(null);

        final Switch m_switchBB_selected = new Switch();
        m_switchBB_selected.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_switchBB_selected.addChild(shpBB_selected);
        m_switchBB_selected.addChild(null);
        m_switchBB_selected.setWhichChild(1);
        m_translationGroupBB_selected.addChild(m_switchBB_selected);

        m_assemblyPartTranslationGroupBB_hovered = new TransformGroup(RvDEItem.IDENTITY);
        m_assemblyPartTranslationGroupBB_hovered.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_boundingBoxTG.addChild(m_assemblyPartTranslationGroupBB_hovered);

        // Assembly-part boxes repeat the same shape and Switch pattern with their own appearance
        // category.
        Appearance appBB_hoveredAssemblyPart = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.HOVERED, "BB_ASSEMBLY_PART", "", null, null, canvas, false);
        Shape3D shpBB_hoveredAssemblyPart = new Shape3D();
        shpBB_hoveredAssemblyPart.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        RvGeometryManager.assignGeometryToShape(shpBB_hoveredAssemblyPart, "WIRED_BOX");
        shpBB_hoveredAssemblyPart.setAppearance(appBB_hoveredAssemblyPart);
        shpBB_hoveredAssemblyPart.setPickable(false);
        shpBB_hoveredAssemblyPart.setUserData(null);

        final Switch m_switchBB_hoveredAssemblyPart = new Switch();
        m_switchBB_hoveredAssemblyPart.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_switchBB_hoveredAssemblyPart.addChild(shpBB_hoveredAssemblyPart);
        m_switchBB_hoveredAssemblyPart.addChild(null);
        m_switchBB_hoveredAssemblyPart.setWhichChild(1);
        m_assemblyPartTranslationGroupBB_hovered.addChild(m_switchBB_hoveredAssemblyPart);

        m_assemblyPartTranslationGroupBB_selected = new TransformGroup(RvDEItem.IDENTITY);
        m_assemblyPartTranslationGroupBB_selected.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_boundingBoxTG.addChild(m_assemblyPartTranslationGroupBB_selected);

        Appearance appBB_selectedAssemblyPart = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.SELECTED, "BB_ASSEMBLY_PART", "", null, null, canvas, false);
        Shape3D shpBB_selectedAssemblyPart = new Shape3D();
        shpBB_selectedAssemblyPart.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        RvGeometryManager.assignGeometryToShape(shpBB_selectedAssemblyPart, "WIRED_BOX");
        shpBB_selectedAssemblyPart.setAppearance(appBB_selectedAssemblyPart);
        shpBB_selectedAssemblyPart.setPickable(false);
        shpBB_selectedAssemblyPart.setUserData(null);

        final Switch m_switchBB_selectedAssemblyPart = new Switch();
        m_switchBB_selectedAssemblyPart.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_switchBB_selectedAssemblyPart.addChild(shpBB_selectedAssemblyPart);
        m_switchBB_selectedAssemblyPart.addChild(null);
        m_switchBB_selectedAssemblyPart.setWhichChild(1);
        m_assemblyPartTranslationGroupBB_selected.addChild(m_switchBB_selectedAssemblyPart);

        m_groupTranslationGroupBB_selected = new TransformGroup(RvDEItem.IDENTITY);
        m_groupTranslationGroupBB_selected.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_boundingBoxTG.addChild(m_groupTranslationGroupBB_selected);

        Appearance appBB_selectedGroup = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.SELECTED, "BB_GROUP", "", null, null, canvas, false);
        Shape3D shpBB_selectedGroup = new Shape3D();
        shpBB_selectedGroup.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        // The group box uses its own geometry name and appearance category, unlike the four boxes
        // above.
        RvGeometryManager.assignGeometryToShape(shpBB_selectedGroup, "WIRED_BOX_GROUP");
        shpBB_selectedGroup.setAppearance(appBB_selectedGroup);
        shpBB_selectedGroup.setPickable(false);
        shpBB_selectedGroup.setUserData(null);

        final Switch m_switchBB_selectedGroup = new Switch();
        m_switchBB_selectedGroup.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_switchBB_selectedGroup.addChild(shpBB_selectedGroup);
        m_switchBB_selectedGroup.addChild(null);
        m_switchBB_selectedGroup.setWhichChild(1);
        m_groupTranslationGroupBB_selected.addChild(m_switchBB_selectedGroup);

        ///////////// DIVERS TYPES DE POINTS MAGNETS ///////////////////
        m_magnetSupportBG = RvScenegraphHelper.createBG("MAGNET SUPPORT BRANCHGROUP", false);
        // Magnet support gets its own BranchGroup and TransformGroup pair like the other support
        // branches.
        m_magnetSupportTG = RvScenegraphHelper.createTG("MAGNET SUPPORT TRANSFORMGROUP", false);
        m_magnetSupportBG.addChild(m_magnetSupportTG);
        m_scenegraphSupport.addChild(m_magnetSupportBG);

        ////////////// LE CURSEUR /////////////////////////////////
        m_cursor3DBG = RvScenegraphHelper.createBG("CURSOR3D BRANCHGROUP", false);
        m_scenegraphSupport.addChild(m_cursor3DBG);
        // Replaces the TransformGroup created by the field initialiser; only this instance is
        // attached to the tree.
        m_cursor3D = RvScenegraphHelper.createTG("CURSOR3D TRANSFORMGROUP", false);
        m_cursor3DBG.addChild(m_cursor3D);

        ///////////////////////////// OBJECTS //////////////////////////
        m_objectsBG = RvScenegraphHelper.createBG("OBJECTS BRANCHGROUP", true);
        // Panel representations are added to and removed from this branch by
        // updatePanelRepresentation and unLink.
        m_scenegraphSupport.addChild(m_objectsBG);

        //////////////////////// FOR ADDING GEOMETRY MISCELLANEOUS ELEMENTS //////////
        m_generalMiscGroupBG = RvScenegraphHelper.createBG("GEN MISC BRANCHGROUP", true);
        m_generalMiscGroupTG = RvScenegraphHelper.createTG("GEN MISC TRANSFORMGROUP", true);
        m_generalMiscGroupBG.addChild(m_generalMiscGroupTG);
        this.m_scenegraphSupport.addChild(m_generalMiscGroupBG);

        //////////////////////// FOR ADDING SPECIFIC UserDefinedObjectsBranchGroup ////////
        m_userDefinedObjectsGroupBG = RvScenegraphHelper.createBG("USER DEFINED OBJECTS BRANCHGROUP", true);
        m_userDefinedObjectsGroupTG = RvScenegraphHelper.createTG("USER DEFINED OBJECTS TRANSFORMGROUP", true);
        // Read and write capabilities let setUserDefinedObjects change the transform after the
        // tree is live.
        m_userDefinedObjectsGroupTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_userDefinedObjectsGroupTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_userDefinedObjectsGroupBG.addChild(m_userDefinedObjectsGroupTG);
        m_generalMiscGroupTG.addChild(m_userDefinedObjectsGroupBG);

        //////////////////////// FOR ADDING LOCATOR REPRESENTATION ////////
        m_locatorRepParentBG = RvScenegraphHelper.createBG("LOCATOR REPRESENTATION PARENT BRANCHGROUP", true);
        // Sharing the misc TransformGroup means locator representations and user objects follow
        // the same transform.
        m_generalMiscGroupTG.addChild(m_locatorRepParentBG);

        ///////////////////////// Ajout des projets déjà chargés ///
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        // Projects loaded before this canvas existed are added without group-structure or station
        // updates.
        for (RvProject project : projectManager.getProjects(RvProject.class)) {
            addOrUpdateProject(project, false, false, null);
        }

        // Started last, after the tree and scenegraphs exist, because the loop iterates
        // m_scenegraphsPerProject and compiles each scenegraph.
        recalculator = Executors.newSingleThreadExecutor();
        // The loop never returns, so this executor's single thread stays dedicated to it.
        recalculator.submit(this::infiniteRecalculationLoop);
    }

    ///////////// Meta-managing stuff (recalculations) ////
    private AtomicBoolean recalcMarker = new AtomicBoolean(false);
    /**
     * Single-thread executor that runs only infiniteRecalculationLoop.
     */
    private final ExecutorService recalculator;

    /**
     * compareAndSet consumes a request atomically, so several recalculateInnerFields calls between
     * two checks collapse into one pass. With no request the thread sleeps one second, so a
     * request waits up to about a second plus the pass in progress.
     */
    private void infiniteRecalculationLoop() {
        while(true) {
            try {
                if(recalcMarker.compareAndSet(true, false)) {//a recalc has been requested
                    //recalc the fields
                    m_nbDisplayedPoints3D = 0;
                    m_nbDisplayedTriangles = 0;
                    m_nbDisplayedItems = 0;
                    m_nbDisplayedStations = 0;

                    // The point cloud octree points are counted once, then each project adds its
                    // displayed points, triangles and items (x, y, z of the Point3i) and its
                    // stations. Example: 1000 octree points and two projects returning (200, 50,
                    // 3) and (0, 10, 1) give 1200 points, 60 triangles and 4 items.
                    if(m_octreePtInfo != null) m_nbDisplayedPoints3D += m_octreePtInfo.getNbDisplayPoints();
                    for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
                        RvScenegraphLight scenegraph = entry.getValue();
                        Point3i res = scenegraph.getDisplayedNumberOfPointsAndTrianglesAndItems();
                        m_nbDisplayedPoints3D += res.x;
                        m_nbDisplayedTriangles += res.y;
                        m_nbDisplayedItems += res.z;
                        m_nbDisplayedStations += scenegraph.getNbDisplayedStationsLight();

                        //make sure everything is compiled
                        scenegraph.compile_Immediate();
                    }
                    // Taken after all projects are summed, so the flags reflect the complete pass.
                    m_someItemsWereDisplayedBeforeChange = m_nbDisplayedItems > 0;
                    m_someStationsWereDisplayedBeforeChange = m_nbDisplayedStations > 0;
                } else Thread.sleep(1000L);
            } catch(Exception e) {
                Rvlog.logger.error("error in the scenegraph manager loop. recovering");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    /**
     * Null for a project that was never added.
     */
    public RvScenegraphLight getScenegraph(IRvProject project) {
        return m_scenegraphsPerProject.get(project);
    }

    public void addOrUpdateProject(
            @Nullable RvProject project,
            boolean bUpdateGroupStructure,
            boolean bUpdateStations,
            List<StationType> concernedTypes
    ) {
        // dans le cas où on a créé un POV
        RvPanel panel = getPanel();
        // A point-of-view panel resynchronises with its locator before any scenegraph is touched.
        if(panel instanceof RvPanelPointOfView pov) {
            pov.resynchronizeWithLocator();
        }

        // A non-null project gets its scenegraph created when missing; a null project only updates
        // existing scenegraphs and never creates one.
        if(project != null) {
            manageSingleScenegraph(project, bUpdateStations, concernedTypes);
        } else {
            manageMultiScenegraphs(bUpdateStations, concernedTypes);
        }

        // Runs after the scenegraph of the project exists, which updateGroupStruct relies on when
        // it looks the project up.
        if(bUpdateGroupStructure) updateGroupStruct(project);
    }

    public void updateBilboardDisplay() {
        // Forwarded to every scenegraph in map order.
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            scenegraph.updateBilboardDisplay();
        }
    }

    /**
     * Stations are updated before reorientation for each scenegraph; the type list is passed
     * through unchanged, including null.
     */
    private void manageMultiScenegraphs(boolean bUpdateStations, List<StationType> concernedTypes) {
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            if(bUpdateStations) scenegraph.setStationsLight(concernedTypes);
            scenegraph.orientToTheCommonCoordinateSystem();
        }
    }


    private void manageSingleScenegraph(
            @NotNull RvProject project,
            boolean bUpdateStations,
            List<StationType> concernedTypes) {

        // computeIfAbsent records no mapping when the function returns null, so this is only a
        // lookup that yields null for a new project.
        RvScenegraphLight scenegraphThisProject = m_scenegraphsPerProject.computeIfAbsent(project, p -> null);
        if(scenegraphThisProject == null) {
            scenegraphThisProject = new RvScenegraphLight(project, this);
            m_scenegraphsPerProject.put(project, scenegraphThisProject);

            // The root is attached only when the scenegraph built one; the map entry is kept
            // either way.
            if(scenegraphThisProject.getRoot() != null) m_scenegraphs.addChild(scenegraphThisProject.getRoot());
        }

        // Reapplied on every call, not only on creation, so a changed project transform is picked
        // up.
        scenegraphThisProject.orientToTheCommonCoordinateSystem();

        if(bUpdateStations) scenegraphThisProject.setStationsLight(concernedTypes);
    }

    /**
     * Retire tous les items et contextes d'octree du scenegraph du projet donné et appelle {@link RvScenegraphManagerLight#updateAutoItemsDisplayed(boolean)}.
     * If no project is given, applies to all.
     *
     * @param project
     */
    private void updateGroupStruct(RvProject project) {
        // With a non-null project its scenegraph must already exist; addOrUpdateProject creates it
        // first. After clearing, updateAutoItemsDisplayed(true) repopulates through the model
        // octree task unless the panel is in manual mode, and flags a counter refresh.
        if(project == null) {
            for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
                RvScenegraphLight scenegraph = entry.getValue();
                scenegraph.removeAllItemsAndOctreeContextsLight();
            }
        } else {
            m_scenegraphsPerProject.get(project).removeAllItemsAndOctreeContextsLight();
        }
        updateAutoItemsDisplayed(true);
    }

    /**
     * Called with the last pending camera position event: the point clouds and the items
     * displayed follow the new camera.
     *
     * @param event
     */
    public void acknowledgeCameraPositionChanged(RvCameraPositionChangedEvent event) {
        // The event's matrices are not read. Passing false never moves the camera, so the octree
        // node and item refresh always runs on an active canvas.
        updateItemsAndOctreeNodesDisplayed(false);
    }

    /**
     * Insert a camera event, which may trigger a call to {@link RvScenegraphManagerLight#acknowledgeCameraPositionChanged(RvScenegraphManagerLight.RvCameraPositionChangedEvent) acknowledgeCameraPositionChanged}
     * via {@link RvScenegraphManagerLight#manageCameraPositionChangedEvents() manageCameraPositionChangedEvents}, which is via the scheduler;
     *
     * @param event
     */
    public void pushEvent(RvCameraPositionChangedEvent event) {
        // Locks the event list, then the schedule; the drain step takes only the list lock. When
        // the periodic task has stopped, a new 50 ms task is scheduled on the shared thread. The
        // event is then appended and the abort flag set with lazySet, telling camera work in
        // progress to stop; the drain resets it before handling the newest event.
        synchronized(s_eventStack) {
            // Keep-alive de la thread
            synchronized(s_schedule) {
                if(s_schedule == null || s_schedule.isCancelled() || s_schedule.isDone()) {
                    s_schedule = s_adjustToViewerEventManager.scheduleAtFixedRate(() -> {
                        manageCameraPositionChangedEvents();
                    }, 0, 50, TimeUnit.MILLISECONDS);
                }
            }

            // Ajout de l'event
            s_eventStack.add(event);
            // Abort tous les traitements passés de navigation
            bAbortCameraPositionChangedTask.lazySet(true);
        }
    }

    /**
     * Every scenegraph draws onto the same Graphics2D, in map iteration order.
     */
    public void drawOverlay(Graphics2D draw) {
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            entry.getValue().drawOverlay(draw);
        }
    }

    /**
     * Recalculate the visibility of the pov items, for the given project or for all if none is given
     */
    public void recalculatePovItemsVisibility(IRvProject project) {
        // Nothing happens on an inactive canvas. A null project recalculates all scenegraphs; a
        // project without a scenegraph does nothing.
        if(!isActiveCanvas()) return;
        if(project == null) {
            for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
                RvScenegraphLight scenegraph = entry.getValue();
                scenegraph.recalculatePovItemsVisibilityLight();
            }
            return;
        }
        RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
        if(scenegraph == null) return;
        scenegraph.recalculatePovItemsVisibilityLight();
    }

    /**
     * Returns the hit of the first scenegraph in map iteration order that reports one, not the
     * nearest; null when none does.
     */
    public RvDEItem getFirstFoundOverlayPickedItem(int pixelPosX, int pixelPosY) {
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvDEItem pickedItemThisScenegraph = entry.getValue().getFirstFoundOverlayPickedItem(pixelPosX, pixelPosY);
            if(pickedItemThisScenegraph != null) return pickedItemThisScenegraph;
        }
        return null;
    }

    /**
     * Queries all currently displayed items and returns the containing bounding box
     *
     * @param bIncludingOctrees
     * @param bIncludingUserObjects
     * @return
     */
    public RvBoundingBox getCurrentDisplayedItemsBB(boolean bIncludingOctrees, boolean bIncludingUserObjects) {
        // Each project's box is in its data system and is transformed with
        // getMatDataToCommon(false) before merging; invalid boxes are skipped. The returned box is
        // new and can still be invalid when nothing contributed. Example: project A spanning x
        // 0..10 with a +100 translation becomes 100..110, merged with project B at 50..60 to give
        // 50..110.
        RvBoundingBox boundsInGlobalSystem = new RvBoundingBox();
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            RvBoundingBox boundingBoxInData = scenegraph.getCurrentDisplayedItemsBB(bIncludingOctrees);
            if(RvBoundingBox.isValid(boundingBoxInData)) {
                IRvProject project = entry.getKey();
                Matrices.Mat4d matDataToCS = (project != null ? project.getMatDataToCommon(false) : null);
                RvBoundingBox boundingBoxInGlobal = boundingBoxInData.getTransformedBoundingBox(matDataToCS);
                boundsInGlobalSystem.add(boundingBoxInGlobal);
            }
        }

        // Added without a transform, since it comes from the Java 3D bounds of the user objects
        // group.
        if(bIncludingUserObjects) {
            RvBoundingBox boundingBoxUserObjects = getCurrentDisplayedUserObjectsBB();
            if(RvBoundingBox.isValid(boundingBoxUserObjects)) boundsInGlobalSystem.add(boundingBoxUserObjects);
        }
        return boundsInGlobalSystem;
    }

    /**
     * Queries currently displayed user objects and returns the containing bounding box
     * (nothing to do with any underlying project)
     *
     * @return
     */
    public RvBoundingBox getCurrentDisplayedUserObjectsBB() {
        // Null when there are no user objects or when the bounds computation throws. The
        // BoundingBox constructor turns the reported Bounds into an axis-aligned box, and its two
        // corners seed a new RvBoundingBox.
        if(m_userDefinedObjectsGroupTG.numChildren() == 0) return null;
        RvBoundingBox boundsInGlobalSystem = null;
        try {
            BoundingBox bb = new BoundingBox(m_userDefinedObjectsGroupTG.getBounds());
            Points.Point3d lower = new Points.Point3d();
            bb.getLower(lower);
            Points.Point3d upper = new Points.Point3d();
            bb.getUpper(upper);
            boundsInGlobalSystem = new RvBoundingBox();
            boundsInGlobalSystem.add(lower);
            boundsInGlobalSystem.add(upper);
        } catch(Exception e) {
            Rvlog.logger.error("error in getCurrentDisplayedUserObjectsBB");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return boundsInGlobalSystem;
    }

    /**
     * Returns a string describing the content of each project's scenegraph.
     *
     * @param bWithItems
     * @param bWithStations
     * @param bWithExtras
     * @param bWithItemDetails
     * @return
     */
    public String getMyDescription(boolean bWithItems, boolean bWithStations, boolean bWithExtras, boolean bWithItemDetails) {
        // Project descriptions are appended one per line in map iteration order; a null
        // description is skipped.
        String myDescription = "CONTENT OF PANEL " + getCanvas().customName();

        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            String str = entry.getValue().getMyDescription(bWithItems, bWithStations, bWithExtras, bWithItemDetails);
            if(str != null) myDescription += "\n" + str;
        }

        return myDescription;
    }

    /**
     * Nothing happens on an inactive canvas.
     */
    public void recalculateAllItemGeometries() {
        if(!isActiveCanvas()) return;
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            entry.getValue().recalculateAllItemGeometries();
        }
    }


    /**
     * Adds a branch group under SCENEGRAPH_SUPPORT.
     *
     * @param bg
     */
    public void addSupportBG(BranchGroup bg) {
        // Null is ignored; the group goes under SCENEGRAPH_SUPPORT, so it follows ROOT
        // TRANSFORMGROUP but no project transform.
        if(bg != null) {
            m_scenegraphSupport.addChild(bg);
        }
    }

    /**
     * Adds the branch group created by the tool.
     *
     * @param tool
     */
    public void addSupportTool(AbstractTool tool) {
        // A null group from the tool adds nothing, because addSupportBG ignores null.
        addSupportBG(tool.createBG());
    }

    // ---- utile pour rafraîchir tous les panels
    @Override
    public boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
        // Only the pre-render phase rebuilds dirty panel representations, so changes show up in
        // the frame being drawn; the result is always false.
        if(phase == Phases.PRE_RENDER) {
            updateAllPanelRepresentations();
        }
        return false;
    }

    /**
     * False for a null element or for an element whose project has no scenegraph.
     */
    public boolean isCurrentlyDisplayed(@Nullable RvDEElement element) {
        if(element == null) return false;
        RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(element.getRelatedProject());
        if(scenegraph == null) return false;
        return scenegraph.isCurrentlyDisplayed(element);
    }

    /**
     * Transmet la modification d'un élément au scenegraph de son projet.
     *
     * @param item
     */
    @Deprecated
    public void processSingleModification(RvDEItem item, RvDEItemEvent.Type modificationType, boolean bOnlyIfIsCurrentlyDisplayed, RvGraphicalSettings.RedrawMethod redrawMethod) {
        // A null item or a project without a scenegraph does nothing; otherwise a debug line is
        // logged and the call is forwarded unchanged.
        if(item == null) return;
        RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(item.getRelatedProject());
        if(scenegraph == null) return;
        Rvlog.logger.debug("TODO : processSingleModification");
        scenegraph.processSingleModificationLight(item, modificationType, bOnlyIfIsCurrentlyDisplayed, redrawMethod);
    }

    /**
     * Only sets the flag; infiniteRecalculationLoop does the work within about a second.
     */
    public void recalculateInnerFields() {
        recalcMarker.set(true);
    }

    /**
     * Per-project content is cleared first. When items are cleared, each of the five bounding-box
     * Switches built by the constructor is set to its empty child and loses its user data, so no
     * selection box stays visible; groups without a first child are skipped.
     */
    public void clear(boolean bClearStations, boolean bClearItems, boolean bClearOctree) {
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            scenegraph.clear(bClearStations, bClearItems, bClearOctree);
        }

        if(bClearItems) {
            if((m_translationGroupBB_hovered.numChildren() > 0) && (m_translationGroupBB_hovered.getChild(0) != null)) {
                Switch SW = (Switch) m_translationGroupBB_hovered.getChild(0);
                SW.setWhichChild(1);
                SW.setUserData(null);
            }

            if((m_translationGroupBB_selected.numChildren() > 0) && (m_translationGroupBB_selected.getChild(0) != null)) {
                Switch SW = (Switch) m_translationGroupBB_selected.getChild(0);
                SW.setWhichChild(1);
                SW.setUserData(null);
            }

            if((m_assemblyPartTranslationGroupBB_hovered.numChildren() > 0) && (m_assemblyPartTranslationGroupBB_hovered.getChild(0) != null)) {
                Switch SW = (Switch) m_assemblyPartTranslationGroupBB_hovered.getChild(0);
                SW.setWhichChild(1);
                SW.setUserData(null);
            }
            if((m_assemblyPartTranslationGroupBB_selected.numChildren() > 0) && (m_assemblyPartTranslationGroupBB_selected.getChild(0) != null)) {
                Switch SW = (Switch) m_assemblyPartTranslationGroupBB_selected.getChild(0);
                SW.setWhichChild(1);
                SW.setUserData(null);
            }
            if((m_groupTranslationGroupBB_selected.numChildren() > 0) && (m_groupTranslationGroupBB_selected.getChild(0) != null)) {
                Switch SW = (Switch) m_groupTranslationGroupBB_selected.getChild(0);
                SW.setWhichChild(1);
                SW.setUserData(null);
            }
        }
    }

    /**
     * True when items or stations were displayed at the last recalculation pass, or when the point
     * counter is positive.
     */
    public boolean bIsAnythingDisplayedBeforeChange() {
        return m_someItemsWereDisplayedBeforeChange || m_someStationsWereDisplayedBeforeChange || m_nbDisplayedPoints3D > 0;
    }

    /**
     * Nothing happens on an inactive canvas. Unforced, it acts only in 3D views and skips when
     * something was displayed, unless the single-item flag is on and exactly one item is shown.
     * Example: flag on with one item adjusts; flag off with three items returns. Forced skips both
     * checks; the box includes user objects but not octrees.
     */
    @Deprecated
    public void autoAdjustLookAt(boolean bForced) {
        if(!isActiveCanvas()) return;

        synchronized(m_scenegraphsPerProject) {
            //si ce n'est pas un auto display, le comportement normal est le suivant :
            if(!bForced) {
                //1. on ne le calcule que pour les vues 3D
                if(getPanel().frameType() != RvAppState.FrameType.VIEW3D) return;
                //2. on ne s'en occupe pas si quelque chose était déjà affiché, sauf cas d'un item unique
                boolean bShouldAdjustLookAt = m_autoAdjustLookAtWhenSingleItemDisplayed && m_nbDisplayedItems == 1;
                if(!bShouldAdjustLookAt && bIsAnythingDisplayedBeforeChange()) return;
            }
            RvBoundingBox bounds = getCurrentDisplayedItemsBB(false, true);
            if(RvBoundingBox.isValid(bounds)) getCanvas().useSuggestedLookAt(bounds, null, true);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplaySameProject, IRvProject project, boolean bAddToCurrentlyDisplayedItems) {
        // Silently ignored for a project without a scenegraph.
        RvScenegraphLight scenegraphThisProject = m_scenegraphsPerProject.get(project);
        if(scenegraphThisProject == null) return;
        scenegraphThisProject.setItemsToDisplayManualImmediateLight(itemsToDisplaySameProject, bAddToCurrentlyDisplayedItems);
    }

    /**
     * Returns true if the item is currently displayed anywhere in the canvas
     *
     * @param item
     */
    public boolean isCurrentlyDisplayed(@NotNull RvDEItem item) {
        // Same lookup as the element overload, but the item must not be null.
        RvScenegraphLight scenegraphThisProject = m_scenegraphsPerProject.get(item.getRelatedProject());
        if(scenegraphThisProject == null) return false;
        return scenegraphThisProject.isCurrentlyDisplayed(item);
    }

    /**
     * Null for a project without a scenegraph.
     */
    @Deprecated
    public Set<RvPovItem> getDisplayedStationsCopy(IRvProject project) {
        RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
        if(scenegraph == null) return null;
        return scenegraph.getDisplayedStationsCopy();
    }

    /**
     * Appearances of every project's currently displayed items are recalculated, then the panel is
     * redrawn if there is one.
     */
    public void recalculateAllAppearances() {
        if(!isActiveCanvas()) return;
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            scenegraph.recalculateAppearancesLight(scenegraph.getCurrentlyDisplayedItems(), false);
        }
        if(getPanel() != null) getPanel().forcePanelToRedraw();
    }

    /**
     * The project argument is not used; the refresh covers all projects.
     */
    public void removeGroupStructure(IRvProject project) {
        if(!isActiveCanvas()) return;
        updateItemsAndOctreeNodesDisplayed(false);
    }

    /**
     * Removes the stations of the given types from the scenegraph of the project,
     * or from all the scenegraphs if the project has none.
     *
     * @param concernedTypes Stations considérées
     */
    public void removeStations(IRvProject project, List<StationType> concernedTypes) {

        // Example: a project without a scenegraph, null included, makes the removal apply to every
        // scenegraph.
        RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
        if(scenegraph == null) {
            for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
                scenegraph = entry.getValue();
                scenegraph.removeStationsLight(concernedTypes);
            }
            return;
        }

        scenegraph.removeStationsLight(concernedTypes);
    }


    /**
     * Nothing happens on an inactive canvas; otherwise the class ids go to every scenegraph.
     */
    public void updateAllItemsOfType(List<Integer> concernedClassIds) {
        if(!isActiveCanvas()) return;

        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            scenegraph.updateAllItemsOfTypeLight(concernedClassIds);
        }
    }

    /**
     * Synchronized on this manager; a project without a scenegraph is ignored.
     */
    public synchronized void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay) {
        RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
        if(scenegraph == null) return;

        scenegraph.doDisplayMainCampaignPointCloud(bDisplay);
    }

    //////////////// OCTREES ///////////////////////
    @Deprecated
    public RvOctreeContextGroup getOctreeContextGroup(RvOctreeContext octreeContext, IRvProject project) {
        // Null when the project has no scenegraph.
        RvScenegraphLight concernedScenegraph = m_scenegraphsPerProject.get(project);
        return concernedScenegraph == null ? null : concernedScenegraph.getOctreeContextGroup(octreeContext);
    }

    /**
     * The task is created lazily with no initial contexts, then the contexts are added; bUpdate
     * decides whether counters and the 3D view are refreshed.
     */
    public void acknowledgeOctreeContextsAdded(List<RvOctreeContext> octreeContexts, boolean bUpdate) {
        if(m_octreeTask == null) {
            m_octreeTask = new OctreeTask(null, m_canvas, m_octreePtInfo);
        }

        m_octreeTask.addOctreeContexts(octreeContexts, true);
        if(bUpdate) onPCInfoUpdated();
    }

    public void acknowledgeOctreeContextsRemoved(List<RvOctreeContext> octreeContexts, boolean bUpdate) {
        // Contexts are removed only when a task exists, but the refresh is still requested when
        // bUpdate is true.
        if(m_octreeTask != null) m_octreeTask.removeOctreeContexts(octreeContexts, bUpdate);
        if(bUpdate) onPCInfoUpdated();
    }

    /**
     * Needs an active canvas and an existing task; the nodes are recomputed, then counters and the
     * 3D view refreshed.
     */
    public void onOctreeContextsChanged() {
        if(!isActiveCanvas()) return;
        if(m_octreeTask == null) return;
        m_octreeTask.updateOctreeNodesDisplayed(true);
        onPCInfoUpdated();
    }

    /**
     * Nothing happens on an inactive canvas. The previous task is killed before a new one is
     * created; a null octree leaves no task. Adding the observer again is harmless, as
     * java.util.Observable ignores an observer already registered.
     */
    public void plugToPointCloudOctree(@Nullable RvPointCloudOctree octree) {
        if(!isActiveCanvas()) return;

        // la tâche précédente est tuée avant d'en créer une nouvelle
        if(m_octreeTask != null) m_octreeTask.kill();
        m_octreeTask = octree != null ?
                new OctreeTask(Arrays.asList(octree.defaultContext()), getCanvas(), m_octreePtInfo) :
                null;
        m_octreePtInfo.addObserver(m_pcInfoObserver);
    }

    /**
     * @param nbPointsMaxAllowed Max value allowed
     */
    public void acknowledgeNbPointsMaxAllowedForOctrees(int nbPointsMaxAllowed) {
        // The limit goes into the shared point info, then the display is refreshed without moving
        // the camera.
        m_octreePtInfo.setMaxDisplayPoints(nbPointsMaxAllowed);
        updateItemsAndOctreeNodesDisplayed(false);
    }

    // ------------------------- updates items / stations to display / BB management

    public void updateAutoDisplayedContent(boolean bAdjustLookAt) {
        // Manual mode skips both; otherwise items and octree nodes are refreshed before stations.
        if(getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;
        updateItemsAndOctreeNodesDisplayed(bAdjustLookAt);
        updateStationsDisplayed();
    }


    /**
     * Stations of every scenegraph are resynchronised on an active canvas.
     */
    public void updateStationsDisplayed() {
        if(!isActiveCanvas()) return;

        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            scenegraph.synchronizeStationsLight();
        }
    }

    /**
     * Le déclencheur
     */
    public void updateItemsAndOctreeNodesDisplayed(boolean bAdjustLookAt) {
        // The flag becomes true only when a valid union box moved the camera; a locked canvas
        // position prevents any adjustment. Example: two projects with valid octree boxes give a
        // union passed to useSuggestedLookAt, and the refresh is skipped; with no valid box the
        // camera stays and the refresh runs.
        if(!isActiveCanvas()) return;

        // la subtilité c'est que l'adjust => bDisplayedDataUpdated
        boolean bDisplayedDataUpdated = false;
        if(bAdjustLookAt && !m_canvas.lockPosition()) {
            RvBoundingBox allOctreesBB = new RvBoundingBox();
            for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
                RvScenegraphLight scenegraph = entry.getValue();
                RvBoundingBox octreeBBinDataCoordSys = scenegraph.getOctreeBoundingBox(true);

                if(RvBoundingBox.isValid(octreeBBinDataCoordSys)) {
                    // Each project's octree box is moved to the global system with its own
                    // scenegraph matrix before merging.
                    RvBoundingBox octreeBB = octreeBBinDataCoordSys.getTransformedBoundingBox(scenegraph.getMatrixDataToGlobal());
                    allOctreesBB.add(octreeBB);
                }
            }
            if(RvBoundingBox.isValid(allOctreesBB)) {
                m_canvas.useSuggestedLookAt(allOctreesBB, null, false);
                bDisplayedDataUpdated = true;
            }
        }

        // When the look-at has been adjusted, the octree node and item refresh is skipped in this
        // call: the camera event of the new look-at asks for it.
        if(!bDisplayedDataUpdated) {
            updatePointCloudOctreeNodesDisplayed();
            updateItemsDisplayed();
        }
    }

    /**
     * Skipped on an inactive canvas or in manual content mode; the model octree task is created on
     * first use.
     */
    public void updateItemsDisplayed() {
        if(!isActiveCanvas()) return;
        if(m_canvas.panel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;
        if(m_modelOctreeTask == null) m_modelOctreeTask = new RvModel3DOctreeTask(getCanvas(), m_modelOctreePtInfo);
        m_modelOctreeTask.updateItemsDisplayed();
    }

    public void updatePointCloudOctreeNodesDisplayed() {
        if(!isActiveCanvas()) return;
        // Passes isActiveCanvas(), which is true here after the guard above.
        if(hasAnActiveOctreeTask()) m_octreeTask.updateOctreeNodesDisplayed(isActiveCanvas());
    }

    /**
     * True once a point cloud octree task exists, even with no contexts.
     */
    public boolean hasAnActiveOctreeTask() {
        if(m_octreeTask != null) return true;
        return false;
    }

    public boolean hasAnActiveModelOctreeTask() {
        if(m_modelOctreeTask != null) return true;
        return false;
    }

    /**
     * Needs an existing octree task; m_octreeTask is dereferenced without a check, so call it only
     * when hasAnActiveOctreeTask() is true.
     */
    public void setOctreeLimitDepth(int limit) {
        m_octreeTask.setLimitDepth(limit);
    }

    /**
     * Délègue à la tâche d'octree active, s'il y en a une.
     *
     * @return le résultat de la tâche d'octree, false sans tâche active
     */
    public boolean makeClashesBlink(float clashAmplitude) {
        // False when there is no octree task; otherwise the task's own result is returned.
        return hasAnActiveOctreeTask() ? m_octreeTask.makeClashesBlink(clashAmplitude) : false;
    }

    /**
     * Ignored when there is no octree task.
     */
    public void updatePointSizes(double pointSizeRatio) {
        if(hasAnActiveOctreeTask()) m_octreeTask.updatePointSizeRatio(pointSizeRatio);
    }

    /**
     * Updates in the 3DCanvas scene the translationgroups which represent the displayed BBElements
     */
    public void updateSelectionBBs(RvDEItem currentlyMainSelectedItem, RvDEItem currentlyHoveredItem, RvDEItemGroup currentlySelectedGroup) {

        // The selected box is attached first. When a main item is selected, both hovered boxes are
        // detached before the hovered item is attached again below.
        RvScenegraphHelper.attachBBToElement(currentlyMainSelectedItem, currentlySelectedGroup, m_translationGroupBB_selected, m_assemblyPartTranslationGroupBB_selected, getPanel());
        if(currentlyMainSelectedItem != null) {
            RvScenegraphHelper.detachBB(m_translationGroupBB_hovered);
            RvScenegraphHelper.detachBB(m_assemblyPartTranslationGroupBB_hovered);
        }

        RvScenegraphHelper.attachBBToElement(currentlyHoveredItem, currentlySelectedGroup, m_translationGroupBB_hovered, m_assemblyPartTranslationGroupBB_hovered, getPanel());

        // The group box follows the selected group's bounding box and is detached when no group is
        // selected.
        if(currentlySelectedGroup != null) {
            RvScenegraphHelper.attachBBToBoundingBox(currentlySelectedGroup.getBoundingBox(), currentlySelectedGroup.getRelatedProject(), m_groupTranslationGroupBB_selected, getPanel(), currentlySelectedGroup);
        } else {
            RvScenegraphHelper.detachBB(m_groupTranslationGroupBB_selected);
        }
    }

    /**
     * Updates in the 3DCanvas scene the translationgroups which represent the displayed BBElements based on the
     * content of the RvSelectionManager singleton.
     */
    public void updateSelectionBBs() {
        // No selection manager means no change. A multi-element selection updates only the group
        // box and leaves the item boxes as they are.
        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        if(selectionManager == null) return;
        IRvPropertyProvider finestSelection = selectionManager.getFinestSelection();
        if(finestSelection instanceof RvDEMultiElements) {
            RvDEMultiElements multiSeletionElements = (RvDEMultiElements) finestSelection;
            RvScenegraphHelper.attachBBToBoundingBox(multiSeletionElements.computeUniqueProjectBoundingBox(), multiSeletionElements.getUniqueProject(), m_groupTranslationGroupBB_selected, getPanel(), multiSeletionElements);
        } else {
            updateSelectionBBs(selectionManager.getMySelectedItem(), selectionManager.getMyHoveredItem(), selectionManager.getMySelectedGroup());
        }
    }

    /**
     * Same multi-element branch without the fallback; used for MULTI_SELECTION events.
     */
    private void updateMultipleSelectionBBs(RvSelectionManager selectionManager) {
        IRvPropertyProvider finestSelection = selectionManager.getFinestSelection();
        if(finestSelection instanceof RvDEMultiElements) {
            RvDEMultiElements multiSeletionElements = (RvDEMultiElements) finestSelection;
            RvScenegraphHelper.attachBBToBoundingBox(multiSeletionElements.computeUniqueProjectBoundingBox(), multiSeletionElements.getUniqueProject(), m_groupTranslationGroupBB_selected, getPanel(), multiSeletionElements);
        }
    }

    /**
     * Re-positions the manipulator based on the currently selected item.
     */
    public void updateManipulatorWithCurrentSelection() {
        // Each scenegraph repositions its own manipulator.
        for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
            RvScenegraphLight scenegraph = entry.getValue();
            scenegraph.updateManipulatorWithSelectedElement();
        }
    }

    /**
     * Activity is decided by the canvas; most update and event methods return early when it is
     * false.
     */
    public boolean isActiveCanvas() { return getCanvas().isActive();
    }

    /**
     * Nothing happens on an inactive canvas or for an event without an item. The draw-mode cases
     * act only when the panel's frame type matches and content mode is not manual; types without a
     * case do nothing.
     */
    @Override
    public void onEventItem(RvDEItemEvent e) {
        if(!isActiveCanvas()) return;

        RvDEItem item = e.item();
        if(item == null) return;
        switch (e.type()) {
            /**
             * Item modifié en mode TOP VIEW
             */
            case DRAWN_ON_TOP_VIEW_MODIFIED: {
                if(getPanel().frameType() != RvAppState.FrameType.TOP_VIEW) return;
                if(getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;

                RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                if(scenegraph == null) return;
                scenegraph.processSingleModificationLight(item, null, false, null);
                break;
            }

            /**
             * Item modifié en mode POV
             */
            case DRAWN_ON_POV_MODIFIED: {
                if(getPanel().frameType() != RvAppState.FrameType.POV) return;
                if(getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;

                RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                if(scenegraph == null) return;
                scenegraph.processSingleModificationLight(item, null, false, null);
                break;
            }

            case SRC_LOCATOR_NAME_MODIFIED:
            // These two pass true as bOnlyIfIsCurrentlyDisplayed, unlike the other modification
            // cases.
            case TRANSPARENCY_MODIFIED: {
                RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                if(scenegraph == null) return;
                scenegraph.processSingleModificationLight(item, null, true, null);
                break;
            }


            case NAME_MODIFIED:
            case COMMENTS_MODIFIED: {
                RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                if(scenegraph == null) return;
                scenegraph.acknowledgeItemNameOrCommentsModifiedLight(item);
                break;
            }

            case SELECTED_VERTEX_INDEX_MODIFIED:
            case APPEARANCE_MODIFIED: {
                RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                if(scenegraph == null) return;
                // A one-item set is built because the appearance call takes a collection.
                Set<RvDEItem> concernedItems = new HashSet<>();
                concernedItems.add(item);
                scenegraph.recalculateAppearancesLight(concernedItems, true);
                break;
            }

            case STRUCTURE_MODIFIED:
            case RECALCULATE_SHAPE:
            // These three pass RedrawMethod.NOP as the redraw method.
            case SPECIFIC_DATA_MODIFIED: {
                RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(item.getRelatedProject());
                if(scenegraph == null) return;
                scenegraph.processSingleModificationLight(item, null, false, RvGraphicalSettings.RedrawMethod.NOP);
                break;
            }

            case ITEM_DELETED: {
                RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                if(scenegraph == null) return;
                scenegraph.processSingleDeletionLight(item, null);
                // The only item case here that forces a redraw.
                if( getPanel() != null) getPanel().forcePanelToRedraw();
                break;
            }

            /**
             * Item modifié en mode VIEW 3D
             */
            case DRAWN_ON_3D_MODIFIED: {
                if(getPanel().frameType() != RvAppState.FrameType.VIEW3D) return;
                if(getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;

                RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                if(scenegraph == null) return;
                scenegraph.processSingleModificationLight(item, null, false, null);
                break;
            }

            case DISPLAY_DISTANCE_THRESHOLD_MODIFIED: {
                // Logged only; the event changes nothing in the scene.
                Rvlog.logger.error("TODO : displayDistanceThresholdModified => CET EVENT DOIT ETRE TRAITEE DE FACON PLUS GLOBALE");
                break;
            }

            // --- Items overlay ---
            case DISPLAY_OVERLAY_NAME_MODIFIED:
            case DISPLAY_OVERLAY_COMMENTS_MODIFIED:
            case RECALCULATE_OVERLAY_SHAPE: {
                RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                if(scenegraph == null) return;
                scenegraph.acknowledgeItemOverlayShapeModifiedLight(item);
                break;
            }

            case MATRIX_MODIFIED: {
                RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(item.getRelatedProject());
                if(scenegraph == null) return;
                // The only case that passes its event type through to the scenegraph.
                scenegraph.processSingleModificationLight(item, RvDEItemEvent.Type.MATRIX_MODIFIED, false, null);
                break;
            }

        }
    }

    @Override
    public void onEventGroup(RvGroupStructureEvent e) {
        // The whole dispatch is in a try block, so a failure is logged rather than thrown back to
        // the event source.
        try {
            if(!isActiveCanvas() || e == null) return;
            switch (e.type()) {
                // Acts only when the node's project has a scenegraph; then a full refresh,
                // selection box update and redraw follow.
                case GROUP_MODIFIED: {
                    RvGroupStructureNode gsnode = e.getGroupStructureNode();
                    if(gsnode == null) return;
                    RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(RvProjectManager.getRelatedProject(gsnode));
                    if(scenegraph == null) return;
                    //recalcul la structure d'items/octree
                    updateItemsAndOctreeNodesDisplayed(false);
                    updateSelectionBBs();

                    if(getPanel() != null) getPanel().forcePanelToRedraw();
                    break;
                }

                case STRUCTURE_MODIFIED: {
                    RvGroupStructureNode gsnode = e.getGroupStructureNode();
                    if(gsnode == null) return;
                    RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(RvProjectManager.getRelatedProject(gsnode));
                    if(scenegraph == null) return;

                    updateItemsAndOctreeNodesDisplayed(false);
                    break;
                }

                case MATRIX_MODIFIED: {
                    RvGroupStructureNode gsnode = e.getGroupStructureNode();
                    if(gsnode == null) return;
                    RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(RvProjectManager.getRelatedProject(gsnode));
                    if(scenegraph == null) return;
                    // BEGIN moves the group into a kinematic BranchGroup, MIDDLE updates it with
                    // the event, END and ABORT detach it, apply the matrices and refresh; any
                    // other stage only applies the matrices. Selection boxes and a redraw follow
                    // every stage.
                    switch (e.getStage()) {
                        case BEGIN:
                            if(getPanel() instanceof RvPanel3D) {
                                RvDebug.doNothing();
                            }
                            scenegraph.migrateToKinematicBG(gsnode.getItemGroup());
                            break;
                        case MIDDLE:
                            scenegraph.updateKinematicBG(gsnode.getItemGroup(), e);
                            break;
                        case END:
                        case ABORT:
                            //end and abort both end the motion of the group
                            scenegraph.detachKinematicBG(gsnode.getItemGroup());
                            scenegraph.processItemsMatrixModifiedLight(gsnode.getItemGroup());
                            updateItemsAndOctreeNodesDisplayed(false);
                            break;
                        default:
                            scenegraph.processItemsMatrixModifiedLight(gsnode.getItemGroup());
                            break;
                    }
                    updateSelectionBBs();
                    if(getPanel() != null) getPanel().forcePanelToRedraw();
                    break;
                }

                // Refreshes all projects without checking content mode.
                case STRUCTURE_RESET: {
                    updateItemsAndOctreeNodesDisplayed(false);
                    break;
                }

                case ITEM_ADDED:
                case ITEM_REMOVED: {
                    RvDEItem item = e.item();
                    if(item == null) return;
                    // Manual mode ignores item additions and removals; an added item goes through
                    // the modification path, a removed one through deletion, with no redraw.
                    if(getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;
                    RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                    if(scenegraph == null) return;
                    if(e.type() == RvDEItemEvent.Type.ITEM_ADDED) {
                        scenegraph.processSingleModificationLight(item, null, false, null);
                        return;
                    }
                    if(e.type() == RvDEItemEvent.Type.ITEM_REMOVED) {
                        scenegraph.processSingleDeletionLight(item, null);
                    }
                    return;
                }

                // Handled even in manual content mode, since no mode check is made here.
                case ITEM_MOVED: {
                    RvDEItem item = e.item();
                    if(item == null) return;
                    RvScenegraphLight scenegraph = getScenegraph(item.getRelatedProject());
                    if(scenegraph == null) return;
                    scenegraph.processSingleModificationLight(item, null, false, null);
                    return;
                }

                case GROUP_ADDED:
                case GROUP_REMOVED:
                case GROUP_DRAWN_MODIFIED:
                case GROUPS_REMOVED: {
                    // Manual mode ignores group additions, removals and drawing changes.
                    if(getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;
                    updateItemsAndOctreeNodesDisplayed(false);
                    break;
                }

                case GROUP_COLOR_MODIFIED: {
                    // Every item of every concerned group is collected into one set; null or empty
                    // input ends here.
                    List<RvDEItemGroup> concernedGroups = e.getConcernedGroups();
                    if(concernedGroups == null) return;
                    Set<RvDEItem> concernedItems = new HashSet<>();
                    for (RvDEItemGroup g : concernedGroups) {
                        g.forAllItems(
                                groupItem -> concernedItems.add(groupItem)
                        );
                    }
                    if(RvUtil.isNullOrEmpty(concernedItems)) return;
                    IRvProject project = null;
                    for (RvDEItem item : concernedItems) {
                        // The project is taken from the first item in HashSet order with a
                        // non-null project.
                        if(project != null) break;
                        project = item.getRelatedProject();
                    }
                    RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(RvProjectManager.getRelatedProject(project));
                    if(scenegraph == null) return;

                    // The appearance recalculation runs in an RvTask instead of on the calling
                    // thread.
                    new RvTask() {
                        @Override
                        public Integer doInBackground() {
                            scenegraph.recalculateAppearancesLight(concernedItems, true);
                            return 0;
                        }
                    }.execute();
                    break;
                }

            }
        } catch(Exception ex) {
            Rvlog.logger.error("error in onEventGroup");
            Rvlog.logger.error(Rvlog.toString(ex));
        }
    }

    /**
     * Recalcule toutes les stations via {@link RvScenegraphLight#recalculateAllStationsLight()} sur le bon projet
     *
     * @param project
     */
    private void updateStationsDisplayed(IRvProject project) {
        // Nothing happens on an inactive canvas, for a null project, or for a project without a
        // scenegraph.
        if(!isActiveCanvas() || project == null) return;
        RvScenegraphLight scenegraph = m_scenegraphsPerProject.get(project);
        if(scenegraph == null) return;
        scenegraph.recalculateAllStationsLight();
    }

    /**
     * Empty handler: this site event has no effect here.
     */
    @Override
    public void DEItemAdded(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemRemoved(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemModified(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemGroupModified(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemSourceLocatorModified(RvSiteStructureEvent e) {
    }

    @Override
    public void siteStructureNodeSelectionModified(RvSiteStructureEvent e) {
    }

    /**
     * Node changes recompute the stations of the node's project.
     */
    @Override
    public void siteStructureNodeModified(RvSiteStructureEvent e) {
        updateStationsDisplayed(RvProjectManager.getRelatedProject(e.node()));
    }

    @Override
    public void siteStructurePovModified(RvSiteStructureEvent e) {
    }

    @Override
    public void siteStructureNodeUserNameModified(RvSiteStructureEvent e) {
    }

    @Override
    public void siteStructureNodePovAdded(RvSiteStructureEvent e) {
        updateStationsDisplayed(RvProjectManager.getRelatedProject(e.node()));
    }

    @Override
    public void siteStructureNodePovRemoved(RvSiteStructureEvent e) {
        updateStationsDisplayed(RvProjectManager.getRelatedProject(e.node()));
    }

    @Override
    public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e) {
    }

    @Override
    public void siteStructureNodeAdded(RvSiteStructureEvent e) {
        updateStationsDisplayed(RvProjectManager.getRelatedProject(e.node()));
    }

    @Override
    public void siteStructureNodeRemoved(RvSiteStructureEvent e) {
        updateStationsDisplayed(RvProjectManager.getRelatedProject(e.node()));
    }

    @Override
    public void structureModified(RvSiteStructureEvent e) {
        updateStationsDisplayed(RvProjectManager.getRelatedProject(e.node()));
    }


    @Override
    public void metadataSetModified(RvSiteStructureEvent e) {

    }

    @Override
    public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {
    }

    @Override
    public void octreeContextSelectionModified(RvSiteStructureEvent e) {
    }

    @Override
    public void transientDataManagerSelectionModified(RvSiteStructureEvent e) {
    }

    @Override
    public void transientDataSelectionModified(RvSiteStructureEvent e) {
    }

    ///////////////// DATA WIDE EVENTS LISTENING (PROJECT ADDITION, REMOVAL ...) /////////
    @Override
    public void projectAdded(RvEvent e) {
    }

    @Override
    public void projectRemoved(RvEvent e) {
    }

    @Override
    public void projectUpdated(RvGenericEvent e) {
    }

    /**
     * Items and octree contexts are removed, but the scenegraph stays in the map and in the scene.
     */
    @Override
    public void projectUnloaded(RvProjectEvent event) {
        if(event == null) return;
        RvScenegraphLight scenegraph = getScenegraph(event.getProject());
        if(scenegraph == null) return;
        scenegraph.removeAllItemsAndOctreeContextsLight();
    }

    @Override
    public void projectIsActiveModified(RvGenericEvent e) {
    }

    /**
     * Nothing happens on an inactive canvas or without a project list.
     */
    @Override
    public void projectsLoaded(RvGenericEvent e) {
        if(!isActiveCanvas()) return;
        RvConfigurationManager mgr = e.dataManager();
        // Unchecked cast of the "PROJECT" configuration item.
        List<IRvProject> projects = (mgr != null) ? (List<IRvProject>) mgr.getConfigurationItem("PROJECT") : null;

        if(projects == null) return;

        mgr.getBoolean("loadedSite", false);
        // Of the three flags read, only this one affects what follows.
        boolean bLoadedDE = mgr.getBoolean("loadedDE", false);
        mgr.getBoolean("loadedOctree", false);

        // Items are refreshed only when DE data was loaded; the counter refresh is left to the
        // call below.
        if(bLoadedDE) updateAutoItemsDisplayed(true);
        // Main campaign point clouds of all loaded projects are shown, then counters and the 3D
        // view refreshed.
        getPanel().doDisplayMainCampaignPointClouds(projects, true);
        onPCInfoUpdated();
    }

    /**
     * Ignored when there is no octree task.
     */
    public void toggleNormals() {
        if(hasAnActiveOctreeTask()) m_octreeTask.toggleShowNormals();
    }

    /**
     * Manual mode does nothing. The model octree task is created on first use; bInfoUpdated
     * decides whether counters and the 3D view are refreshed.
     */
    private void updateAutoItemsDisplayed(boolean bInfoUpdated) {
        if(getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;

        if(m_modelOctreeTask == null) m_modelOctreeTask = new RvModel3DOctreeTask(getCanvas(), m_modelOctreePtInfo);

        m_modelOctreeTask.updateItemsDisplayed();
        if(bInfoUpdated) onPCInfoUpdated();
    }

    /**
     * Inactive canvas or manual mode ignores selection events; types without a case return.
     */
    @Override
    public void onEventSelection(RvSelectionEvent event) {
        if(!isActiveCanvas()) return;
        if(getPanel().contentMode() == RvAppState.PanelContentMode.MANUAL) return;

        RvSelectionEvent.SelectionEventType type = event.type();
        switch (type) {
            case SELECTION_CHANGED:
                // Boxes are updated before the scenegraphs get the removed and added items, then
                // the panel is redrawn.
                updateSelectionBBs();
                for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
                    RvScenegraphLight scenegraph = entry.getValue();
                    if(scenegraph == null) continue;
                    scenegraph.acknowledgeItemsSelectionModifiedLight(event.getItemsToRemove(), event.getItemsToAdd());
                }
                if(getPanel() != null) getPanel().forcePanelToRedraw();
                break;

            case MULTI_SELECTION:
                // Only the group box is updated here; item boxes stay as they were.
                updateMultipleSelectionBBs(RvSelectionManager.getCurrent());
                for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
                    RvScenegraphLight scenegraph = entry.getValue();
                    if(scenegraph == null) continue;
                    scenegraph.acknowledgeItemsSelectionModifiedLight(event.getItemsToRemove(), event.getItemsToAdd());
                }
                if(getPanel() != null) getPanel().forcePanelToRedraw();
                break;

            case HOVER_CHANGED:
                updateSelectionBBs();

                // Lists of zero or one item each, built from the single removed and added items;
                // this case requests no redraw.
                List<RvDEItem> itemsChangedToUnhovered = new ArrayList<>();
                if(event.getItemToRemove() != null) itemsChangedToUnhovered.add(event.getItemToRemove());
                List<RvDEItem> itemsChangedToHovered = new ArrayList<>();
                if(event.getItemToAdd() != null) itemsChangedToHovered.add(event.getItemToAdd());

                for (Map.Entry<IRvProject, RvScenegraphLight> entry : m_scenegraphsPerProject.entrySet()) {
                    RvScenegraphLight scenegraph = entry.getValue();
                    if(scenegraph == null) continue;
                    scenegraph.acknowledgeItemsSelectionModifiedLight(itemsChangedToUnhovered, itemsChangedToHovered);
                }
                break;

            default:
                return;
        }


    }

    /**
     * Adds or updates the representation of a #PovRepresentation by attaching it to the {@link RvScenegraphManagerLight#locatorRepParentBG locator rep parent branchgroup}.
     *
     * @param theRepresentation
     */
    public synchronized void show(@NotNull PovRepresentation theRepresentation) {

        // Synchronized on this manager. Even an already displayed representation is logged as an
        // error and then reattached; all children are removed first, so at most one locator
        // representation is shown.
        BranchGroup locatorRepParent = locatorRepParentBG();
        BranchGroup root = theRepresentation.root;
        if(locatorRepParent.indexOfChild(root) != -1) {
            Rvlog.logger.error("trying to show already displayed locator representation : " + root.getName());
        }
        // clear all children
        locatorRepParent.removeAllChildren();
        locatorRepParent.addChild(root);

    }

    /**
     * Replaced wholesale by updateCursor3DRepresentation for point-of-view pivots.
     */
    public TransformGroup cursor3DTG() { return m_cursor3D;
    }

    /**
     * Parent of all panel representations.
     */
    public BranchGroup objectsBG() {
        return m_objectsBG;
    }

    public TransformGroup generalMiscGroupTG() {
        return m_generalMiscGroupTG;
    }

    /**
     * The tree parent where are stored the locator representations.
     * @return
     */
    public BranchGroup locatorRepParentBG() { return m_locatorRepParentBG;
    }

    /**
     * Clears all the representations (locators) which are children of the locator representation parent branch group
     */
    public void clearLocatorRepParentBG() {
        // Removes every locator representation, including one added by show.
        m_locatorRepParentBG.removeAllChildren();
    }

    /**
     * Removes all user objects but keeps the current transform.
     */
    public void clearUserDefinedObjects() {
        m_userDefinedObjectsGroupTG.removeAllChildren();
    }

    public void addUserDefinedObject(BranchGroup obj) {
        // Java 3D throws when the group already has a parent; such failures are logged, not
        // rethrown.
        try {
            m_userDefinedObjectsGroupTG.addChild(obj);
        } catch(Exception e) {
            Rvlog.logger.error("error in addUserDefinedObject");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    public void removeUserDefinedObject(BranchGroup obj) {
        // Detaches the group from whatever parent it has, not only from the user objects group.
        try {
            obj.detach();
        } catch(Exception e) {
            Rvlog.logger.error("error in removeUserDefinedObject");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    public void setUserDefinedObjects(Collection<BranchGroup> objectsToDisplay, Matrices.Mat4d matrixToApply) {
        // Previous objects are removed first, so the collection replaces rather than extends them.
        clearUserDefinedObjects();
        for (BranchGroup bg : objectsToDisplay) {
            addUserDefinedObject(bg);
        }

        Transform3D t = new Transform3D();
        // A null matrix leaves the new Transform3D at identity, resetting any earlier transform.
        if(matrixToApply != null) {
            t.set(matrixToApply);
        }
        m_userDefinedObjectsGroupTG.setTransform(t);
    }

    /**
     * Read by autoAdjustLookAt when deciding whether a single displayed item still triggers an
     * adjustment.
     */
    public void setAutoAdjustLookAtWhenSingleItemDisplayed(boolean val) {
        m_autoAdjustLookAtWhenSingleItemDisplayed = val;
    }

    /**
     * Counter getters return the last values written by infiniteRecalculationLoop.
     */
    public int nbDisplayedPoints3D() {
        return m_nbDisplayedPoints3D;
    }

    public int nbDisplayedTriangles() {
        return m_nbDisplayedTriangles;
    }

    public int nbDisplayedItems() {
        return m_nbDisplayedItems;
    }

    public int nbDisplayedStations() {
        return m_nbDisplayedStations;
    }

    /**
     * Returns the live flag itself.
     */
    public AtomicBoolean bAbortCameraPositionChangedTask() {
        return bAbortCameraPositionChangedTask;
    }


    /**
     * Starts dirty with no group, so the first updatePanelRepresentation always builds it.
     */
    private static class PanelRep {
        boolean isDirty = true;
        BranchGroup theGroup;
        final RvPanel panel;

        public PanelRep(RvPanel p) { this.panel = p;
        }
    }

    /**
     * Associates each rigged panel with its representation.
     */
    final Map<RvPanel, PanelRep> m_panelReps = new HashMap<>();
}

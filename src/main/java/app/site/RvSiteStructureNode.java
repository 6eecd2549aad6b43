/*
 * Models one level of a site hierarchy as a node that owns child levels, point-of-view (POV)
 * leaves, key-plan maps with geo references, metadata and altitude values. Calls flow downward
 * through the recursive visitors, path builders, dirty checks and lookups, and upward through the
 * m_parent chain when paths and relative folders are computed. The three map collections (geo
 * refs, site maps, ordered keys) are filled and emptied together by addMapGeoRef, removeMapGeoRef
 * and readXML_dum, and whether they are empty decides the node's type. readXML_dum and buildXML
 * give the XML form, getValue/setValueDirect/isPropertyEditable serve the property UI, and
 * convertToRaw then publish copy key-plan images between the workspace and data directories.
 * Geometric, transform and most setter operations refuse by logging or throwing, because the node
 * is read-only in those respects.
 */
package app.site;

import algo.IRvTransformable;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientDataManager;
import app.deitem.RvPivot;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import io.files.GroupFileFormat;
import io.project.IRvProject;
import io.util.TableCSV;
import io.xml.RvXmlHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import object.misc.RvPovItem;

import octree.RvPointCloudOctree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pov.RvLocator;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvUtilFile;
import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.gen.RvUtilParsing;
import util.geom.RvUtilGeom;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.pov.IRvMenuProvider;

/**
 * Several interface methods are satisfied only nominally: the transform, popup and pivot members
 * either throw UnsupportedOperationException, log an error, or return fixed empty values.
 */
public class RvSiteStructureNode extends RvDENode implements IRvFilterable, IRvTableDisplayable,
        IRvMenuProvider, IRvPropertyProvider, IRvTreeTableComponent, IRvTransformable
{
    @Deprecated
    private static final String DATE_CREATION = "dateCreation";
    /**
     * XML tag under which buildXML writes the creation date and readXML_dum reads it back.
     */
    private static final String DATE_CREATED = "dateCreated";
    /**
     * Added to the average locator elevation in calcBoundingBox to get the top of the
     * auto-computed altitude band; with an average of 10 the top is 12.
     */
    private static final double ALTITUDE_HIGH_DEFAULT = 2;
    /**
     * Added to the average elevation to get the bottom of the auto band; with an average of 10 the
     * bottom is 8, so the band is 4 units tall.
     */
    private static final double ALTITUDE_LOW_DEFAULT = -2;

    /**
     * Type keyword that, in enableImageTypes, enables every map whatever its own type; it is
     * compared case-insensitively.
     */
    public static final String SITE_NODE_DISPLAY_TYPE_ALL = "DISPLAY_ALL";
    /**
     * Returned by getStringMetadata instead of null, and used as the map key in the three map
     * collections when a geo ref has no map name.
     */
    public static final String NULLMETA = "";

    /**
     * Default display names exposed for callers that create new POVs and levels.
     */
    public static final String NEW_POV_NAME   = "New POV";
    public static final String NEW_LEVEL_NAME = "New Level";

    /**
     * Replaced by a new set in overwriteFrom and in readXML_dum; addMetadata writes to it, while
     * removeMetadata refuses to touch it.
     */
    @NotNull
    protected RvMetadataSet         m_metadataSet = new RvMetadataSet();
    /**
     * Starts as the value of RvDisplayManagerTopView2D.getDefault(); overwriteFrom copies the
     * reference, so a copy and its source use the same manager object.
     */
    private RvDisplayManagerTopView2D m_displayManagerTopView2D = RvDisplayManagerTopView2D.getDefault();

    /**
     * Display name that takes precedence over name() in userName(); buildXML does not write it, so
     * it is not persisted.
     */
    private String m_sUserName;
    protected String        m_sName;
    /**
     * Single path segment this node adds to path() and pathAsString(); set from XML "path", by
     * setFolderName, or by setName while the node is an incomplete key plan.
     */
    private Path          m_folderName;
    /**
     * May be null; isSamePath then matches only a null argument.
     */
    @Nullable
    private String        m_sFilename;
    /**
     * Refreshed by setParent from the parent's name and written to XML unless the parent is the
     * operational root.
     */
    @Deprecated
    private String        m_sParentname;   // name of parent node (cached link)

    /**
     * Needed by isProjectRootNode, getPathRoot, event firing and readXML_dum; the no-arg
     * constructor leaves it null until overwriteFrom fills it.
     */
    protected RvSiteStructure     m_structure;
    /**
     * A null parent marks the top of the chain where path building stops.
     */
    private RvSiteStructureNode   m_parent;
    @NotNull
    private List<RvSiteStructureNode>    m_vChildren = new ArrayList<>();
    /**
     * Initialised as a copy-on-write list so that iteration works over a snapshot while POV nodes
     * are added from another thread.
     */
    @NotNull
    private List<RvSiteStructurePov>    m_vNodePovs  = new CopyOnWriteArrayList<>();   // must also be thread safe
    /**
     * Names appended without duplicates by addStructureVectorName and refilled from
     * "structureVector" XML elements.
     */
    private List<String>      m_vStructureVectorNames = new ArrayList<>();
    /**
     * setAcquisitionKeys clears and refills this same list, so a reference returned earlier by
     * acquisitionKeys() sees the new content.
     */
    private List<String>      acquisitionKeys = new ArrayList<>();
    @NotNull
    private HashMap<String, RvMapGeoRef> m_mapGeoRefManager = new HashMap<>();
    /**
     * First geo ref added, unless XML "mainMap" names another; the anchor, path and altitude
     * helpers return null or fall back when it is null.
     */
    protected RvMapGeoRef        m_mainGeoRef          = null;
    /**
     * Site maps keyed exactly like m_mapGeoRefManager; addMapGeoRef creates one per geo ref.
     */
    @NotNull
    private HashMap<String, RvSiteMap> m_siteMapManager        = new HashMap<>();
    /**
     * Keys in insertion order; stays null until the first map is added and is reset to null at the
     * start of readXML_dum's map section.
     */
    @Nullable
    private List<String>      m_mapKeyOrderedList = null;
    protected String    m_comment      = "";
    protected HyperPath m_hyperlink    = new HyperPath();

    /**
     * Defaults to 0, the same value readXML_dum uses when "creatorId" is absent.
     */
    protected int       m_creatorId     = 0;
    /**
     * Filled lazily by getDateCreated, by convertToRaw and publish, or by XML.
     */
    private Date        m_dateCreation  = null;

    /**
     * NaN marks the default altitude as unknown; a freshly constructed node holds 0.0, which
     * counts as known.
     */
    protected double m_defaultAltitude;
    /**
     * When NaN, getCurrentAltitudeInDataSystem falls back to the default altitude.
     */
    protected double m_currentAltitude;
    /**
     * Set from the XML "doc-id" attribute; when it is empty, getDocId searches the maps and then
     * builds an id from the name.
     */
    private String  m_docId = "";

    /**
     * Computed on the first getBoundingBox call and kept afterwards; overwriteFrom copies it from
     * the source.
     */
    private RvBoundingBox m_BB;

    /**
     * typeEnum only ever returns KEYPLAN, PROJECT or NODE; POV and VPOV come from elsewhere.
     */
    public enum TypeNodeSS
    {
        POV, VPOV, NODE, KEYPLAN, PROJECT
    }

    /**
     * Local flag only; isDirty also reports true when any POV or child node in the subtree is
     * dirty.
     */
    protected boolean m_bDirty = false;

    @Override
    @NotNull
    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("SSN Name: ").append(m_sName).toString();
    }

    /**
     * Returns the live map, so callers that modify it bypass the bookkeeping in addMapGeoRef and
     * removeMapGeoRef.
     */
    public Map<String, RvMapGeoRef> mapGeoRefManager() { return m_mapGeoRefManager; }
    public Map<String, RvSiteMap> siteMapManager() { return m_siteMapManager; }
    /**
     * May return null when no map has been added.
     */
    public List<String> mapKeyOrderedList() { return m_mapKeyOrderedList; }


    /**
     * Leaves m_structure and m_parent null, so structure-dependent methods such as
     * isProjectRootNode throw NullPointerException until overwriteFrom or a setter supplies them.
     */
    public RvSiteStructureNode() {
        super(null);  // parent()=null
    }

    /**
     *
     * @param structure
     * @param sName
     * @param geoRef    can be null if this node won't contain a map
     */
    public RvSiteStructureNode(RvSiteStructure structure, String sName, RvMapGeoRef geoRef) {
        // structure must not be null, since its project is read before any field is set.
        super(structure.getProject());
        m_parent    = null;
        m_structure = structure;

        // The map is added before setName because setName calls isIncomplete, which needs a
        // non-empty map set; an incomplete map therefore makes the folder name follow sName, while
        // without a map the folder name stays null.
        if (geoRef != null) {
            addMapGeoRef(geoRef);
        }

        setName(sName);

    }

    public RvSiteStructureNode(RvSiteStructureNode source) {
        this();
        overwriteFrom(source);
    }

    /**
     * Same result as the copy constructor, offered as a factory.
     */
    public static RvSiteStructureNode copyFrom(RvSiteStructureNode source) {
        RvSiteStructureNode dest = new RvSiteStructureNode();
        dest.overwriteFrom(source);
        return dest;
    }

    /**
     * Copies field by field. Lists and maps get new containers, but their elements (children,
     * POVs, geo refs, site maps) are the same objects, and parent and structure are shared
     * references.
     */
    public void overwriteFrom(RvSiteStructureNode source) {
        super.overwriteFrom(source);

        m_parent = source.m_parent;
        m_structure = source.m_structure;
        m_displayManagerTopView2D = source.m_displayManagerTopView2D;
        m_sName = source.m_sName;
        m_sUserName = source.m_sUserName;
        m_folderName = source.m_folderName;
        m_sFilename = source.m_sFilename;
        m_sParentname = source.m_sParentname;
        m_comment = source.m_comment;
        m_docId = source.m_docId;

        // The copied children still have the source as their parent, because nothing here
        // re-parents them.
        m_vChildren = new ArrayList<>(source.m_vChildren);
        m_vNodePovs = new ArrayList<>(source.m_vNodePovs);
        acquisitionKeys = new ArrayList<>(source.acquisitionKeys);
        if (source.m_mapKeyOrderedList != null) {
            m_mapKeyOrderedList = new ArrayList<>(source.m_mapKeyOrderedList);
        } else {
            m_mapKeyOrderedList = null;
        }
        m_vStructureVectorNames = new ArrayList<>(source.m_vStructureVectorNames);

        m_metadataSet = new RvMetadataSet(source.m_metadataSet);
        m_mapGeoRefManager = new HashMap<>(source.m_mapGeoRefManager);
        m_siteMapManager = new HashMap<>(source.m_siteMapManager);

        m_creatorId = source.m_creatorId;
        m_defaultAltitude = source.m_defaultAltitude;
        m_currentAltitude = source.m_currentAltitude;
        // Both branches leave the field pointing at the same geo ref object that also appears
        // among the copied map values.
        if (source.m_mainGeoRef == null) {
            m_mainGeoRef = null;
        } else {
            m_mainGeoRef = source.m_mainGeoRef;
        }

        // When the source has no date, this node keeps its own value, which is null for a freshly
        // constructed node.
        if (source.m_dateCreation != null) {
            m_dateCreation = (Date)source.m_dateCreation.clone();
        }
        if (source.m_BB == null) {
            m_BB = null;
        } else {
            // The bounding box is copied through its copy constructor so that later cache
            // refreshes on one node do not touch the other.
            m_BB = new RvBoundingBox(source.m_BB);
        }

        m_hyperlink = new HyperPath(source.m_hyperlink);
    }

    /**
     * Every site node reports id 0.
     */
    @Override
    public long id() { return 0; }

    /**
     * With bFireEvent true the structure is notified, so m_structure must be set.
     */
    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent) {
        m_metadataSet.addMetadata(key, val);
        if (bFireEvent) {
            m_structure.fireEventMetadataSetModified(this);
        }
    }

    @Reflect
    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        // Resolves the given method name, with an optional string argument, by reflection against
        // this node.
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    /***************************** START ****************************/
    /** Calls whatToDo on the current element and all of its descendants. Returns false if an internal call returned false. */
    public boolean forAllNodesRecursiveIncludingMe(Predicate<RvSiteStructureNode> whatToDo) {
        if (whatToDo == null) { return false; }

        if (!whatToDo.test(this)) { return false; }

        return forAllChildrenRecursive(whatToDo);
    }
    /**
     * Same depth-first pre-order walk as forAllChildren with recursion enabled; this node itself
     * is not visited.
     */
    public boolean forAllChildrenRecursive(Predicate<RvSiteStructureNode> whatToDo) {
        return forAllChildren(whatToDo, true);
    }
    public void forAllChildrenRecursive(Consumer<RvSiteStructureNode> whatToDo) {
        // Wraps the consumer in a predicate that always returns true, so the walk never stops
        // early.
        forAllChildren(node -> { whatToDo.accept(node); return true; }, true);
    }
    /** Calls whatToDo on all of its children. Returns false if an internal call returned false. */
    public boolean forAllChildren(Predicate<RvSiteStructureNode> whatToDo, boolean bRecursive) {
        if (whatToDo == null) { return false; }

        for (RvSiteStructureNode child : m_vChildren) {
            if (child == null) {
                continue;
            }

            if (!whatToDo.test(child)) {
                return false;
            }

            if (bRecursive && !child.forAllChildrenRecursive(whatToDo)) {
                return false;
            }
        }

        return true;
    }


    /** Calls whatToDo on all POV nodes of the current node's subtree. Returns false if an internal call returned false. */
    public boolean forAllPOVNodesRecursive(Predicate<RvSiteStructurePov> whatToDo) {
        if (!forAllPOVNodes(whatToDo)) { return false; }
        return forAllChildrenPOVNodes(child -> child.forAllPOVNodesRecursive(whatToDo));
    }

    /**
     * Covers only direct children and, unlike forAllChildren, passes null entries to the
     * predicate.
     */
    public boolean forAllChildrenPOVNodes(Predicate<RvSiteStructureNode> whatToDo) {
        if (whatToDo == null) { return false; }

        for (RvSiteStructureNode child : m_vChildren) {
            if (!whatToDo.test(child)) { return false; }
        }

        return true;
    }

    public boolean forAllPOVNodes(Predicate<RvSiteStructurePov> whatToDo) {
        if (whatToDo == null) { return false; }

        for (RvSiteStructurePov node : m_vNodePovs) {
            if (!whatToDo.test(node)) { return false; }
        }

        return true;
    }

    /****************************** END *****************************/


    @Override
    protected boolean setName(String sName, boolean bInformWorld) {
        return setName(sName);
    }

    /**
     * A null name is rejected and the old name kept. The folder name follows the new name only
     * while the node is an incomplete key plan, and then the result is setFolderName's result.
     */
    public boolean setName(String sName) {
        if (sName == null) { return false; }

        m_sName = sName;

        if (isIncomplete()) {
            return setFolderName(sName);
        }

        return true;
    }

    /**
     * Paths.get throws on a malformed or null string; the exception is logged, false is returned
     * and the previous folder name is kept.
     */
    public boolean setFolderName(String sName) {
        try {
            m_folderName = Paths.get(sName);
            return true;
        } catch (Exception e) {
            Rvlog.logger.error(new StringBuilder().append("Malformed path '").append(sName).append("' for folder name: ").append(e.getMessage()).toString());
            return false;
        }
    }

    @Override
    public String printType() { return type(); }

    @Override
    public String getComments() { return m_comment; }

    /**
     * Accepts null; getComments then returns null.
     */
    public boolean setComments(String comment) {
        m_comment = comment;
        return true;
    }

    @Override
    public boolean setComments(String comment, boolean bInformWorld) {
        return setComments(comment);
    }

    @Override
    public HyperPath getHyperlink() {
        return m_hyperlink;
    }
    /**
     * The inform flag is not used here.
     */
    protected void setHyperlink(HyperPath lnk, boolean bInformWorld) {
        m_hyperlink = lnk;
    }

    public int creatorId() {
        return m_creatorId;
    }

    protected void setCreatorId(int id) {
        m_creatorId = id;
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent) {
        // Always refuses and logs; metadata can only be replaced wholesale through readXML_dum.
        Rvlog.logger.error("Can't remove metadata of READ-ONLY site node.");
    }

    //---------------------------------------------------------
    // Transformable Interface

    @Override
    public void setDrawnAll(boolean val, boolean bFireEvent) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
        throw new UnsupportedOperationException();
    }
    @Override
    public Matrices.Mat4f getTransformationMatrix() {
        throw new UnsupportedOperationException();
    }
    /**
     * Logs and returns false without changing anything.
     */
    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        Rvlog.logger.error("Can't set center of READ-ONLY site node.");
        return false;
    }
    @Override
    public Points.Point3f getCenter() {
        throw new UnsupportedOperationException();
    }

    //---------------------------------------------------------
    public boolean isProjectRootNode()
    {
        // root = parent of user nodes
        if (m_structure.getRoot() == this)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /** a user node directly below the system root */
    public boolean isChildOfRootNode()
    {
        // root = parent of user nodes
        if (m_structure.getRoot() == parent())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Root and its direct children count as system nodes and are excluded from moves and deletes.
     */
    public boolean isSystemNode()
    {
        if (isChildOfRootNode() || isProjectRootNode())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    //---------------------------------------------------------
    @Override
    public boolean isLocked()
    {
        if (RvAppState.ifCurrent(appState -> appState.getEditorMode(), Boolean.FALSE))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Shared rule behind allowsMove and allowsDelete.
     */
    protected boolean isNeitherSystemNorLocked()
    {
        if (isSystemNode() == false && isLocked() == false)
        {
            return true;
        } else {
            return false;
        }
    }

    //---------------------------------------------------------

    //TODO: cache result
    @Override
    public IProperty.EditableState getEditable() {
        if (isSystemNode() || isLocked()) {
            //System node or locked, can't be unlocked (for a non-editor) or edited directly
            return RvAppState.ifCurrent(RvAppState::getEditorMode, Boolean.FALSE) ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
        } else if (allowsMove() && isIncomplete()) {
            //Project structure is being changed AND this node hasn't been defined yet
            return IProperty.EditableState.ENABLED;
        }

        return IProperty.EditableState.READ_ONLY;
    }

    //---------------------------------------------------------

    @Override
    public boolean allowsMove() {
        return isNeitherSystemNorLocked();
    }

    @Override
    public boolean allowsAsChild(IRvTreeTableComponent comp) {
        if (  comp instanceof RvSiteStructureNode  ||
                comp instanceof RvSiteStructurePov)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean structureAllowsAsChild(IRvTreeTableComponent comp)
    {
        if (  comp instanceof RvSiteStructureNode  ||
                comp instanceof RvSiteStructurePov)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean allowsDelete()
    {
        return isNeitherSystemNorLocked();
    }

    @Override
    public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
        Rvlog.logger.error("Can't apply transform of READ-ONLY site node.");
        return null;
    }

    @Override
    public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean bFireEvent, boolean bLightOperation) {
        Rvlog.logger.error("Can't apply transform of READ-ONLY site node.");
        return null;
    }


    //---------------------------------------------------------
    /* ALTITUDE MANAGEMENT */

    public boolean isDefaultAltitudeKnown()
    {
        return !Double.isNaN(m_defaultAltitude);
    }

    /**
     * Unknown (NaN) default altitude is reported as 0.
     */
    public double getDefaultAltitudeInDataSystem() {
        if (isDefaultAltitudeKnown()) {
            return m_defaultAltitude;
        } else {
            return 0;
        }
    }

    //Falls back to the default altitude when the current one is NaN
    public double getCurrentAltitudeInDataSystem()
    {
        // Chain of fallbacks: a NaN current altitude uses the default, which in turn is 0 when
        // also NaN.
        if(Double.isNaN(m_currentAltitude)) return getDefaultAltitudeInDataSystem();
        return m_currentAltitude;
    }

    /**
     * Stores the value only; the event flag has no effect here.
     */
    protected void setDefaultAltitudeInDataSystem(double val, boolean bFireEvents) {
        m_defaultAltitude = val;
    }

    public void setCurrentAltitudeInDataSystem(double val, boolean bFireEvents) {
        m_currentAltitude = val;
    }

    @Override
    protected boolean setDateCreated(Date dateCreated) {
        m_dateCreation = dateCreated;
        return true;
    }

    /** ignored for site nodes */
    @Override
    protected boolean setDateModified(Date date, boolean bInformWorld) {
        return false;
    }

    public List<String> structureVectorNames()
    {
        return m_vStructureVectorNames;
    }
    /**
     * Linear contains check before adding keeps the list free of duplicates.
     */
    protected void addStructureVectorName(String name)
    {
        if (!m_vStructureVectorNames.contains(name))
            m_vStructureVectorNames.add(name);
    }
    /**
     * Copies the given names into a new list, so later changes to the caller's list do not leak
     * in.
     */
    protected void setStructureVectorNames(ArrayList<String> names) {
        m_vStructureVectorNames = new ArrayList<>();
        m_vStructureVectorNames.addAll(names);
    }

    //---------------------------------------------------------
    // Maps
    public RvMapGeoRef mainGeoRef() {
        return m_mainGeoRef;
    }

    public RvMapGeoRef mapGeoRef(String key) {
        // Returns null for an unknown key; a map stored without a name is found under NULLMETA.
        return m_mapGeoRefManager.get(key);
    }

    public List<String> acquisitionKeys() {
        return acquisitionKeys;
    }
    /**
     * Clears and refills the existing list rather than replacing it.
     */
    public void setAcquisitionKeys(ArrayList<String> keys) {
        acquisitionKeys.clear();
        acquisitionKeys.addAll(keys);
    }




    public RvSiteStructure structure() {
        return m_structure;
    }

    @Override
    public RvGroupStructure getRelatedGroupStructure() {
        // Goes through the project manager lookup rather than m_structure.
        IRvProject relatedProject = RvProjectManager.getRelatedProject(this);
        return relatedProject != null ? relatedProject.getGroupStructure() : null;
    }

    @Override
    public RvProject getRelatedProject() {
        return m_structure != null ? m_structure.getProject() : null;
    }

    @Override
    protected boolean removeFromDE()
    {
        return false;
    }

    public RvDisplayManagerTopView2D displayManagerTopView2D() {
        return m_displayManagerTopView2D;
    }

    /**
     * Replaces the manager used for the 2D top view of this node only.
     */
    public void setDisplayManagerTopView2D_dum(RvDisplayManagerTopView2D mgr) {
        m_displayManagerTopView2D = mgr;
    }

    @Override
    @Reflect
    public String contextDependentType() { return type(); }

    @Override
    @Reflect
    //overridding for reflection
    public Object getMetadata(String key) {
        return super.getMetadata(key);
    }
    @Override
    @Reflect
    public String getStringMetadata(String key) {
        String str = m_metadataSet.getStringMetadata(key);
        return str != null ? str : NULLMETA;
    }

    public boolean isSiteLevel2D() {
        //keyplan
        if (this.typeEnum() == TypeNodeSS.KEYPLAN) {
            return true;
        }
        else
            return false;
    }

    public boolean isTypeNode() {
        // keep for compatibility only
        if (this.typeEnum() == TypeNodeSS.NODE) {
            return true;
        }
        else
            return false;
    }

    // project node
    public boolean isTypeProject() {
        if (this.typeEnum() == TypeNodeSS.PROJECT) {
            return true;
        }
        else
            return false;
    }

    // types: project node (linked to a project), map/keyplan level(has keyplans), others
    public TypeNodeSS typeEnum() {
        if (!m_mapGeoRefManager.isEmpty()) {
            //has maps/mainGeoRef, i.e. it is on map level
            return TypeNodeSS.KEYPLAN;
        }

        if (isProjectNode()) {
            return TypeNodeSS.PROJECT;
        }

        return TypeNodeSS.NODE;
    }

    public boolean isProjectNode() {
        // Uses the inherited getRelatedSiteStructure lookup, not m_structure directly.
        RvSiteStructure ss = getRelatedSiteStructure();
        return ss == null ? false : ss.isProjectRoot(this);
    }

    @Override
    @Deprecated
    // @todo: replace all usages of string type with typeEnum
    public String type() {
        return typeEnum().name();
    }

    /**
     * Pre-order flattening; with bIncludingMe false the result starts at the first child.
     */
    public List<RvSiteStructureNode> allSiteNodesFlatList(boolean bIncludingMe) {

        ArrayList<RvSiteStructureNode> allSiteNodes = new ArrayList<>();
        if(bIncludingMe)allSiteNodes.add(this);
        for (RvSiteStructureNode child : m_vChildren)
        {
            allSiteNodes.addAll(child.allSiteNodesFlatList(true));
        }

        return allSiteNodes;
    }

    // === Defining menu items ===
    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        // Resolves a method named after this class on the app's contextual menu manager by
        // reflection; returns null when there is no manager or no matching method.
        RvContextualMenuManager contextualMenuManager = RvAppState.getCurrent().contextualMenuManager();

        if(contextualMenuManager != null){

            RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvSiteStructureNode", contextualMenuManager);

            if (mh.getMethod(contextualMenuManager, e) != null){
                return (ArrayList<IRvMenuItem>) mh.invokeMethodWithParameter(e);
            }
        }

        return null;
    }

    //---------------------------------------------------------
    /** Not saved on disk */
    protected void setUserName(String name, boolean bFireEvent) {
        m_sUserName = name;

        if (bFireEvent) {
            m_structure.fireEventSiteStructureNodeUserNameModified(this);
        }
    }

    /**
     * Each anchor accessor returns null when there is no main map.
     */
    public Points.Point3f getAnchorMotorCoords1() {
        if(m_mainGeoRef == null) return null;
        return m_mainGeoRef.getAnchorMotorCoords1();
    }
    public Points.Point2f mapAnchorPixelCoords1() {
        if(m_mainGeoRef == null) return null;
        return m_mainGeoRef.getAnchorPixelCoords1();
    }
    public Points.Point3f mapAnchorMotorCoords2(){
        if(m_mainGeoRef == null) return null;
        return m_mainGeoRef.getAnchorMotorCoords2();
    }
    public Points.Point2f mapAnchorPixelCoords2() {
        if(m_mainGeoRef == null) return null;
        return m_mainGeoRef.getAnchorPixelCoords2();
    }
    public String mapFileName() {
        if(m_mainGeoRef == null) return null;
        return m_mainGeoRef.mapFileName();
    }
    public String mapFileNameGeoRef() {
        if(m_mainGeoRef == null) return null;
        return m_mainGeoRef.mapFileNameGeoRef();
    }

    /**
     * Resets the map origin, then pushes the four anchor coordinates as property values; only the
     * last write passes true, so at most one notification follows the four updates.
     */
    protected void restorePointsGeoRef() {
        if (m_mainGeoRef == null) { return; }
        m_mainGeoRef.restoreMapOrigin();
        setValueDirect(SiteStructureNodeProperty.PIXEL_COORD_ONE, m_mainGeoRef.getAnchorPixelCoords1(), false);
        setValueDirect(SiteStructureNodeProperty.MOTOR_COORD_ONE, m_mainGeoRef.getAnchorMotorCoords1(), false);
        setValueDirect(SiteStructureNodeProperty.PIXEL_COORD_TWO, m_mainGeoRef.getAnchorPixelCoords2(), false);
        setValueDirect(SiteStructureNodeProperty.MOTOR_COORD_TWO, m_mainGeoRef.getAnchorMotorCoords2(), true);
    }

    public String siteLevelFileName()
    {
        return m_sFilename;
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public RvPovItem pointOfViewItem(int i)
    {
        return (i >= 0 && i < m_vNodePovs.size()) ?
                m_vNodePovs.get(i).pointOfViewItem(): null;
    }

    public int nbPointOfViewItems()
    {
        return m_vNodePovs.size();
    }

    public String userName() {
        // A dirty node or subtree gets a trailing star, so "Level 1" with unsaved changes shows as
        // "Level 1*".
        String sStar = "";
        if (isDirty())
        {
            sStar = "*";
        }

        String name = name() == null ? "" : name();
        // The user name wins when it is non-empty; otherwise the node name is used.
        return new StringBuilder().append(RvUtil.isNullOrEmpty(m_sUserName) ? name : m_sUserName).append(sStar).toString();
    }

    @Override
    public String name() {
        // Never returns null; an unset name is given as an empty string.
        return Optional.ofNullable(m_sName).orElse("");
    }
    @Nullable
    public String filename() {
        return m_sFilename;
    }

    @Deprecated
    public String pathAsString() {
        return pathAsString(true);
    }

    public Path path() {
        return path(true);
    }

    @Deprecated
    @NotNull
    public String pathAsString(boolean bAbsolute) {
        if (m_parent == null) {
            // root = project
            String pathProjectData = bAbsolute ? m_structure.sitePath().toString() : "";
            if(!RvUtil.isNullOrEmpty(m_folderName)){
                pathProjectData += "/" + m_folderName;
            }
            return pathProjectData;
        }
        if(RvUtil.isNullOrEmpty(m_folderName)){
            return  m_parent.pathAsString(bAbsolute);
        }
        return m_parent.pathAsString(bAbsolute) + "/" + m_folderName;
    }

    @NotNull
    public Path path(boolean bAbsolute) {
        if (m_parent == null) {
            // root = project
            return bAbsolute ? getPathRoot() : Paths.get("");
        }
        Path path = m_parent.path(bAbsolute);
        if(!RvUtil.isNullOrEmpty(m_folderName)){
            path = path.resolve(m_folderName);
        }

        return path;
    }

    /**
     * m_structure must be set; its site path is the base of every absolute path here.
     */
    public Path getPathRoot() {
        return m_structure.sitePath();
    }

    /**
     * Strips the site path from the absolute path; a site /s and node path /s/A/B give A/B.
     */
    public Path pathRelatedToRootNode() {

        Path pathFull = path();
        Path pathRoot = getPathRoot();
        return pathRoot.relativize(pathFull);
    }

    @Deprecated
    public String pathRelatedToRootNodeAsString() {
        if (m_parent == null || m_parent.parent() == null) {
            // root = project
            return RvUtil.isNullOrEmpty(m_folderName) ? "" :  m_folderName.toString();
        }

        if(RvUtil.isNullOrEmpty(m_folderName)){
            return  m_parent.pathRelatedToRootNodeAsString();
        }
        return m_parent.pathRelatedToRootNodeAsString() + "/" + m_folderName;
    }

    public Path getFolderName() {
        return m_folderName;
    }
    public String parentname() {
        return m_sParentname;
    }
    public RvSiteStructureNode parent()
    {
        return m_parent;
    }
    @Override
    public RvDENode getParent() { return parent(); }
    @NotNull
    public List<RvSiteStructurePov> nodePovs()
    {
        return m_vNodePovs;
    }
    @NotNull
    public List<RvSiteStructureNode> children() {
        return m_vChildren;
    }
    protected void removeChildren_DUM() {
        m_vChildren.clear();
    }
    protected void setFilename(@Nullable String val)
    {
        m_sFilename = val;
    }
    protected void setParentName(String val)
    {
        m_sParentname = val;
    }

    @Override
    public boolean setParent(RvDENode node)
    {
        return (node instanceof RvSiteStructureNode) ? setParent((RvSiteStructureNode)node) : false;
    }

    /**
     * node must be non-null because its name is read right away into the cached parent name.
     */
    protected boolean setParent(RvSiteStructureNode node)
    {
        m_parent = node;
        m_sParentname = node.name();
        return true;
    }

    /**
     * For each map, enabled is true if any listed type equals DISPLAY_ALL or the map's type,
     * ignoring case. An empty list disables every map, and the flag passes unchanged to every
     * descendant.
     */
    public void enableImageTypes(ArrayList<String> enabledImageTypes, boolean bPropagateToChildren)
    {
        // propagate to map geoRefs
        boolean bEnable = false;
        for (RvMapGeoRef aMap : m_mapGeoRefManager.values())
        {
            if (aMap == null)
            {
                continue;
            }
            String mapType = aMap.mapType();
            // Reset per map so that one map's match does not carry over to the next.
            bEnable = false;
            for(String type : enabledImageTypes)
            {
                if(type.equalsIgnoreCase(SITE_NODE_DISPLAY_TYPE_ALL) || type.equalsIgnoreCase(mapType))
                {
                    bEnable = true;
                    break;
                }
            }
            aMap.setEnabled(bEnable);
        }

        // propagate to children
        if(bPropagateToChildren)
        {
            for (RvSiteStructureNode child : m_vChildren)
            {
                child.enableImageTypes(enabledImageTypes, bPropagateToChildren);
            }
        }
    }

    @Override
    public Object invoke(String name, String... params)
    {
        switch(name)
        {
            case "getAttributeString":
            case "getAttribute":
                if(params.length>0)
                {
                    return invoke(params);
                }
                else
                {
                    return null;
                }
            case "getGroupName":
            case "getTranslatedName":
            case "name":
                return name();
            case "userName":
                return userName();
            case "type":
                return type();
            case "comments":
                return getComments();
            case "dateCreationString":
                return getDateCreatedAsString(params.length > 0 ? params[0] : "YYYY/MM/DD");
            case "dateLastModifiedString":
                return getDateModifiedAsString(params.length > 0 ? params[0] : "YYYY/MM/DD");
        }

        return null;
    }


    /**
     * A locator equivalent to, or partnered with, one already at this level is refused with null
     * after logging; otherwise the new POV is stored here.
     */
    protected RvSiteStructurePov addLocatorChild(RvLocator loc)  {

        if (containsLocatorAtThisLevel(loc)) {
            Rvlog.logger.error(new StringBuilder().append("addLocatorChild duplicate: ").append(loc.name()).toString());
            return null;
        }

        RvSiteStructurePov nodePov = createNodePOV(loc);
        m_vNodePovs.add(nodePov);
        return nodePov;
    }

    /** create POV node of correct editing type */
    public RvSiteStructurePov createNodePOV(RvLocator loc) {
        return createNodePOV(this, loc);
    }

    /** create POV node of correct editing type */
    @NotNull
    public static RvSiteStructurePov createNodePOV(RvSiteStructureNode nodeParent, RvLocator loc) {
        boolean bEditable = RvAppState.ifCurrent(ap -> ap.getEditorMode(), false);
        RvSiteStructurePov povSource = new RvSiteStructurePov(nodeParent, loc);
        return createNodePOV(povSource, bEditable);

    }

    /** create POV node of correct editing type */
    @NotNull
    public static RvSiteStructurePov createNodePOV(RvSiteStructurePov povSource, boolean bEditable) {
        if (bEditable) {
            return new RvEditableSiteStructurePov(povSource);
        }
        return povSource;
    }

    /**
     * Checks only this node's own POVs, not descendants; POVs without a locator are skipped.
     */
    public boolean containsLocatorAtThisLevel(@Nullable RvLocator loc) {
        if (loc == null) { return false; }

        for (RvSiteStructurePov povnode : m_vNodePovs) {
            if (povnode.locator() == null) { continue; }
            if (povnode.locator().equivalentOrPartner(loc)) { return true; }
        }

        return false;
    }

    @Override
    public boolean addChild(RvDENode nodeChild) {
        if (nodeChild == null) { return false; }

        if (nodeChild instanceof RvSiteStructureNode) {
            if (!m_vChildren.add((RvSiteStructureNode) nodeChild)) {
                return false;
            }
        } else if (nodeChild instanceof RvSiteStructurePov) {
            if (!m_vNodePovs.add((RvSiteStructurePov) nodeChild)) {
                return false;
            }
        }

        return nodeChild.setParent(this);
    }

    @Override
    public boolean setDirty(boolean bDirty) {
        m_bDirty = bDirty;
        return m_bDirty;
    }

    @Override
    protected boolean removeChild(RvDENode nodeChild) {
        return this.removeChild_DUM(nodeChild);
    }

    /**
     * List.remove uses equals, which here compares fields, so the first field-equal node is
     * removed even if it is not the same object.
     */
    public boolean removeChild_DUM(RvDENode node) {
        if (node == null) { return false; }

        if (node instanceof RvSiteStructureNode) { return m_vChildren.remove(node); }
        if (node instanceof RvSiteStructurePov) { return m_vNodePovs.remove(node); }

        return false;
    }

    @Deprecated
    public boolean isSamePathWithoutFileName(String path) {
        String pathFN = pathAsString().toString();

        String pathFN_LC = pathFN;
        pathFN_LC = pathFN_LC.toLowerCase();
        pathFN_LC = pathFN_LC.replace("\\", "/");

        String pathAndFileName_LC = path;
        pathAndFileName_LC = pathAndFileName_LC.toLowerCase();
        pathAndFileName_LC = pathAndFileName_LC.replace("\\", "/");

        return pathFN_LC.equals(pathAndFileName_LC);
    }


    @Deprecated
    public boolean isSamePath(String pathAndFileName)
    {
        if(filename() == null)
        {
            return pathAndFileName == null;
        }
        
        String pathFN = new StringBuilder().append(pathAsString()).append("/").append(filename()).toString();
        
        String pathFN_LC = pathFN;
        pathFN_LC = pathFN_LC.toLowerCase();
        pathFN_LC = pathFN_LC.replace("\\","/");

        String pathAndFileName_LC = pathAndFileName;
        pathAndFileName_LC = pathAndFileName_LC.toLowerCase();
        pathAndFileName_LC = pathAndFileName_LC.replace("\\","/");

        return pathFN_LC.equals(pathAndFileName_LC);
    }

    /**
     * Depth-first search among descendants only; this node itself is never tested.
     */
    public RvSiteStructureNode getChildByPath(String pathAndFileName)
    {
        RvSiteStructureNode node;
        if (m_vChildren.isEmpty()) { return null; }

        for (RvSiteStructureNode child : m_vChildren)
        {
            if (child.isSamePath(pathAndFileName)) { return child; }
            node = child.getChildByPath(pathAndFileName);
            if (node != null) { return node; }
        }

        return null;
    }

    /**
     * Each path segment is looked up with getChildByName, which searches the whole subtree rather
     * than only direct children. For "A/B" the first node named A anywhere below is found, then
     * the first B anywhere below it. Empty segments are skipped.
     */
    public RvSiteStructureNode getNodeByPath(Path path)
    {
        if (path == null) { return null; }

        RvSiteStructureNode current = this;

        for(Path nameP : path) {
            String name = nameP.toString();
            if (RvUtil.isNullOrEmpty(name)){continue;}
            current = current.getChildByName(name);
            if (current == null) { return null; }
        }

        return current;
    }

    /**
     * Same depth-first search as getChildByPath, but it ignores file names.
     */
    public RvSiteStructureNode getChildByPathWithoutFileName(String path) {
        RvSiteStructureNode node;
        if (m_vChildren.isEmpty()) { return null; }

        for (RvSiteStructureNode child : m_vChildren) {
            if (child.isSamePathWithoutFileName(path)) { return child; }
            node = child.getChildByPathWithoutFileName(path);
            if (node != null) { return node; }
        }

        return null;
    }

    /**
     * Exact, case-sensitive name match, searched depth-first through all descendants.
     */
    private RvSiteStructureNode getChildByName(String name)
    {
        RvSiteStructureNode node;
        if (m_vChildren.isEmpty()) { return null; }

        for (RvSiteStructureNode child : m_vChildren) {
            if (child.name() != null && child.name().equals(name)) { return child; }
            node = child.getChildByName(name);
            if (node != null) { return node; }
        }

        return null;
    }

    /**
     * Own POVs only; entries are null for POVs without a locator.
     */
    public List<RvLocator> locators() {
        List<RvLocator> locatorList = new ArrayList<>();
        for(RvSiteStructurePov node : m_vNodePovs)
        {
            locatorList.add(node.locator());
        }

        return locatorList;
    }

    /**
     * Own locators first, then each child's in order; null locators are kept.
     */
    public List<RvLocator> allLocatorsFlatList()
    {
        ArrayList<RvLocator> flatList = new ArrayList<>();

        for (RvSiteStructurePov node : m_vNodePovs) {
            flatList.add(node.locator());
        }

        for (RvSiteStructureNode child : m_vChildren) {
            List<RvLocator> childFlatList = child.allLocatorsFlatList();

            if (childFlatList == null) {
                continue;
            }

            flatList.addAll(childFlatList);
        }

        return flatList;
    }
    
    //====================================================
    // return average elevation of pov nodes
    // used to set default altitude range
    private double getAverageElevation() {

        return allLocatorsFlatList()
                .stream()
                .filter(Objects::nonNull)
                .mapToDouble(loc -> loc.position().y).average()
                .orElse(0);
    }

    /**
     * Searches own POVs first, then each child depth-first. Every POV's locator and its name must
     * be non-null for the equals call.
     */
    public RvSiteStructurePov getPovNodeByName(String locatorName) {

        for (RvSiteStructurePov povnode : m_vNodePovs) {
            if (povnode.locator().name().equals(locatorName)) {
                return povnode;
            }
        }
        for (RvSiteStructureNode child : m_vChildren) {
            RvSiteStructurePov foundPovNode = child.getPovNodeByName(locatorName);

            if (foundPovNode == null) {
                continue;
            }

            return foundPovNode;
        }

        return null;
    }

    //==========================================================
    //MAPS MANAGEMENT

    protected void addMapGeoRef(RvMapGeoRef aMap)
    {
        if(!aMap.isValid() && (getEditable() != IProperty.EditableState.ENABLED)) {
            Rvlog.logger.warn("Tried to add a invalid geoRef to a node. ");
            return;
        }


        String key = (aMap.mapName() == null) ? NULLMETA : aMap.mapName();
        m_mapGeoRefManager.put(key, aMap);
        if(m_mainGeoRef == null) m_mainGeoRef = aMap;

        if(m_mapKeyOrderedList == null) m_mapKeyOrderedList = new ArrayList<>();
        m_mapKeyOrderedList.add(key);

        // new map
        RvSiteMap siteMap = new RvSiteMap(this, aMap);
        m_siteMapManager.put(key, siteMap);
    }

    /**
     * The main geo ref is cleared only when it is this exact object, and no replacement is picked,
     * so a node can keep other maps while mainGeoRef() returns null.
     */
    protected void removeMapGeoRef(RvMapGeoRef aMap) {

        if (aMap == null) {
            return;
        }

        String key = (aMap.mapName() == null) ? NULLMETA : aMap.mapName();
        m_mapGeoRefManager.remove(key);
        if (m_mapKeyOrderedList != null) {
            m_mapKeyOrderedList.remove(key);
        }
        if (m_mainGeoRef == aMap) {
            m_mainGeoRef = null;
        }

        m_siteMapManager.remove(key);
    }


    /**
     * Rebuilds the node from a SiteNode element: names, metadata, maps, altitudes and display
     * settings are applied directly, while hyperlink and locator node lists are returned in the
     * configuration manager for the caller to process. DOM getElementsByTagName returns matching
     * descendants at any depth. m_structure must be set beforehand.
     */
    public RvConfigurationManager readXML_dum(Element xml_node){

        // =============================================
        // read properties of the current node
        // =============================================

        // get basic properties

        String name = RvXmlHelper.getTextValue(xml_node,"name");
        String username = RvXmlHelper.getTextValue(xml_node,"username");
        String path = RvXmlHelper.getTextValue(xml_node, "path");
        String filename = RvXmlHelper.getTextValue(xml_node,"filename");
        String parentname = RvXmlHelper.getTextValue(xml_node, "parentname");
        String comment = RvXmlHelper.getTextValue(xml_node, "comment");
        String hyperlink = RvXmlHelper.getTextValue(xml_node, "hyperlink");
        String creatorIdStr = RvXmlHelper.getTextValue(xml_node, "creatorId");
        int creatorId = 0; // default init
        if(creatorIdStr != null){
            // Integer.parseInt throws NumberFormatException on non-numeric text; that exception is
            // not caught here.
            creatorId = Integer.parseInt(creatorIdStr);
        }
        String dateStr = RvXmlHelper.getTextValue(xml_node, DATE_CREATED);
        if(xml_node.hasAttribute("doc-id"))
            m_docId = xml_node.getAttribute("doc-id");

        // setFolderName(path) below then sets the folder from XML whatever setName did.
        setName(name);
        if(username != null) {
            setUserName(username, false);
        }
        if(comment != null){
            setComments(comment);
        }
        setFolderName(path);
        setFilename(filename);
        setParentName(parentname);
        // Runs regardless of presence, so a missing comment element leaves the comment null.
        setComments(comment);

        setHyperlink(new HyperPath(hyperlink), false);
        setCreatorId(creatorId);

        if(dateStr != null) {
            // A missing element leaves the creation date to the lazy fallback in getDateCreated.
            setDateCreated(dateStr);
        }
        // ---------------------------------------------
        // load global metadata
        m_metadataSet = new RvMetadataSet();

        NodeList metadataset = xml_node.getElementsByTagName("MetadataSet");
        if (!RvUtil.isNullOrEmpty(metadataset)) {
            Element el = (Element) metadataset.item(0);
            m_metadataSet.readXML(el);
        }

        // --------------------------------------------
        m_mapKeyOrderedList = null;
        m_mapGeoRefManager.clear();
        m_siteMapManager.clear();
        m_mainGeoRef = null;

        NodeList lst = xml_node.getElementsByTagName("Map");
        Element eltmp;

        if (!RvUtil.isNullOrEmpty(lst)) {
            for (int j = 0; j < lst.getLength(); j++) {
                eltmp = (Element) lst.item(j);

                // A Map element with no children is skipped unless the node is currently editable.
                if (eltmp.hasChildNodes() || getEditable() == IProperty.EditableState.ENABLED) { //Don't add a map with no content except in edit mode, otherwise it's a trash node one may as well delete
                    RvMapGeoRef geoRef = new RvMapGeoRef();
                    geoRef.readXML_dum(eltmp);

                    // derive a doc id from the map file when none is stored
                    if (RvUtil.isNullOrEmpty(geoRef.getDocId()) && !RvUtil.isNullOrEmpty(geoRef.mapFileName())) {
                        String baseName = RvUtilFile.getBaseName(geoRef.mapFileName());
                        Path sitePath = structure().sitePath();
                        if (sitePath != null && baseName != null) {
                            Path pPath = sitePath.resolve(Paths.get("STRUCTURE", getFolderName().toString(), baseName));
                            geoRef.setDocId(pPath.toString());
                        }
                    }

                    addMapGeoRef(geoRef);
                }
            }
        } else {
            // Older style, register 1 map
            RvMapGeoRef geoRef = new RvMapGeoRef();
            geoRef.readXML_dum(xml_node);
            addMapGeoRef(geoRef);
        }

        // A mainMap name missing from the loaded maps leaves the main ref null.
        String mainMapName = RvXmlHelper.getTextValue(xml_node, "mainMap");
        if (mainMapName != null) {
            m_mainGeoRef = m_mapGeoRefManager.get(mainMapName);
        }

        // --------------------------------------------
        // Read custom defined altitude
        m_defaultAltitude = RvXmlHelper.getDoubleValue(xml_node, "altitudeDefault", Double.NaN); // "altitude range default"
        if (!Double.isFinite(m_defaultAltitude)
                && m_mainGeoRef != null
                && m_mainGeoRef.hasDefinedAltitudeRange()) {
            DoubleRange altiRange = RvUtil.defaultIfNull(m_mainGeoRef.getAltitudeRange(), new DoubleRange(0, 0));
            m_defaultAltitude = altiRange.min();
        }

        // fall back to an altitude given in parentheses at the end of the name
        if (!Double.isFinite(m_defaultAltitude)
                && name.trim().endsWith(")")) {
            int posStart = name.lastIndexOf('(');
            int posEnd = name.lastIndexOf(')');
            if (posStart != -1) {
                String strval = name.substring(posStart + 1, posEnd);
                m_defaultAltitude = RvUtilParsing.string2Number(strval, Double.NaN).doubleValue();
            }
        }

        if(mainGeoRef() != null) {
            // Current altitude comes from the main map's reference altitude, and a non-finite
            // value becomes 0.
            m_currentAltitude = !Double.isFinite(mainGeoRef().getAltiRef()) ? 0 : mainGeoRef().getAltiRef();
        } else{
            Rvlog.logger.error("Be carefull, m_mainGeoRef should not be null !");
            m_currentAltitude = 0;
        }
        // --------------------------------------------
        // display manager

        RvDisplayManagerTopView2D displayManagerTopView2D = displayManagerTopView2D();
        // Display settings are read from a child element with this fixed tag, the same tag
        // buildXML writes.
        displayManagerTopView2D.readXML(xml_node, "siteStructureNodeDisplayManagerTopView2D");

        // --------------------------------------------
        // extract information for system

        RvConfigurationManager mgr = new RvConfigurationManager();

        // Hyperlinks
        lst = xml_node.getElementsByTagName("hyperlinkNode");
        if(lst != null && lst.getLength() > 0){
            // Raw hyperlink nodes are passed on for the caller to resolve.
            mgr.setConfigurationItem("HYPERLINKS", lst);
        }

        // Acquisition Keys
        lst = xml_node.getElementsByTagName("acquisitionKey");
        if (lst != null && lst.getLength() > 0) {
            // Existing keys are cleared only when at least one acquisitionKey element exists, and
            // empty elements are skipped.
            acquisitionKeys.clear();

            for (int j = 0; j < lst.getLength(); j++) {
                eltmp = (Element) lst.item(j);

                if (eltmp.getFirstChild() != null) {
                    acquisitionKeys.add(eltmp.getFirstChild().getNodeValue());
                }
            }
        }

        // Structure Vectors
        lst = xml_node.getElementsByTagName("structureVector");

        if (lst != null && lst.getLength() > 0) {
            // Same replace-only-when-present rule as acquisition keys.
            m_vStructureVectorNames.clear();

            for (int j = 0; j < lst.getLength(); j++) {
                eltmp = (Element) lst.item(j);

                if (eltmp.getFirstChild() != null) {
                    m_vStructureVectorNames.add(eltmp.getFirstChild().getNodeValue());
                }
            }
        }


        // Locators
        lst = xml_node.getElementsByTagName("locator");
        if (!RvUtil.isNullOrEmpty(lst)) {
            // Locator elements are not parsed here; the caller receives both the standard and UHD
            // lists under separate keys.
            mgr.setConfigurationItem("LOCATORS", lst);
        }

        lst = xml_node.getElementsByTagName("locatorUHD");
        if (!RvUtil.isNullOrEmpty(lst)) {
            mgr.setConfigurationItem("LOCATORS UHD", lst);
        }

        return mgr;
    }

    //========================================================
    // Public methods
    public Element buildXML(Document doc, int mapIndex){

        Element xml_node = doc.createElement("SiteNode");

        RvUtilParsing.appendElement(doc,xml_node,"name",m_sName);

        RvUtilParsing.appendElement(doc, xml_node, "comment", m_comment);
        RvUtilParsing.appendElement(doc, xml_node, "hyperlink", m_hyperlink);
        RvUtilParsing.appendElement(doc, xml_node, "creatorId", m_creatorId);

        RvUtilParsing.appendElement(doc, xml_node, DATE_CREATED, getDateCreatedAsString());

        RvUtilParsing.appendElement(doc, xml_node, "filename", m_sFilename);
        RvUtilParsing.appendElement(doc, xml_node, "path", m_folderName.toString());
        Object path = getValue(RvDEElement.ElementProperty.HYPERLINK);
        // Written only when getValue returns a HyperPath for the element hyperlink property.
        if (path instanceof HyperPath) {
            HyperPath pathImage = (HyperPath) path;
            RvUtilParsing.appendElement(doc, xml_node, "hyperPath", pathImage.toString());
        }

        // Children of the operational root get no parentname element.
        if (m_parent != structure().operationalRoot()) {
            RvUtilParsing.appendElement(doc, xml_node, "parentname", m_sParentname);
        }

        // A NaN default altitude is left out, so readXML_dum derives it again from the map range
        // or the name.
        if (Double.isFinite(m_defaultAltitude)) {
            RvUtilParsing.appendElement(doc,  xml_node, "altitudeDefault", String.valueOf(m_defaultAltitude));
        }

        if (!m_metadataSet.isEmpty()) {
            xml_node.appendChild(m_metadataSet.writeXML(doc));
        }

        // maps
        for (RvMapGeoRef aMap : m_mapGeoRefManager.values()) {
            Element xml_map = doc.createElement("Map");
            xml_node.appendChild(xml_map);
            // mapIndex is passed unchanged to every map's serialisation.
            aMap.appendXML(doc, xml_map, mapIndex);
        }

        if (m_mainGeoRef != null) {
            // Lets readXML_dum restore which of several maps is the main one.
            RvUtilParsing.appendElement(doc, xml_node, "mainMap", m_mainGeoRef.mapName());
        }

        // pov nodes
        for (RvSiteStructurePov nodePOV : nodePovs())
        {
            nodePOV.appendXML(doc, xml_node);
        }

        // --------------------------------------------
        // extract information for system
        if (!RvUtil.isNullOrEmpty(acquisitionKeys)) {
            for (String key : acquisitionKeys) {
                RvUtilParsing.appendElement(doc, xml_node, "acquisitionKey", key);
            }
        }

        if (!RvUtil.isNullOrEmpty(m_vStructureVectorNames)) {
            for (String key : m_vStructureVectorNames) {
                RvUtilParsing.appendElement(doc, xml_node, "structureVector", key);
            }
        }

        if (m_displayManagerTopView2D != null) {
            m_displayManagerTopView2D.buildXML(xml_node, "siteStructureNodeDisplayManagerTopView2D");
        }

        return xml_node;
    }


    /**
     * Own doc id first, then the first non-empty map doc id in HashMap order, else "[NO-ID]" plus
     * the name, for example "[NO-ID]L1".
     */
    public String getDocId(){
        if(!"".equals(m_docId))
           return m_docId;
        for (RvMapGeoRef map : m_mapGeoRefManager.values()) {
            String id = map.getDocId();
            if (!"".equals(id))
                return id;
        }
        return  "[NO-ID]"+ name() ;
    }

    public RvBoundingBox getBoundingBox() {
        // Lazy cache: calcBoundingBox runs only while the cached box is null.
        if(m_BB == null) calcBoundingBox();
        return m_BB;
    }
    @Override
    public boolean isDirty() {
        // Dirty when the local flag is set or any POV or child node anywhere below is dirty.
        if (m_bDirty || isChildDirty()) {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isChildDirty() {
        for (RvSiteStructurePov pov : this.m_vNodePovs) {
            if (pov != null && pov.isDirty()) {
                return true;
            }
        }
        for (RvSiteStructureNode child : this.m_vChildren) {
            if (child != null && child.isDirty()) { return true; }
        }

        return false;
    }

    /**
     * Converts the locator position from its own project into this structure's project and tests
     * it against the bounding box; the x and z extents are infinite unless an octree supplies
     * them, so this mostly tests the altitude band.
     */
    public boolean locatorIsSimilarAltitude(RvLocator locator)
    {
        Points.Point3d PinDataSys = RvProjectManager.getPoint(locator.position(), locator.getRelatedProject(), structure().getProject());

        return getBoundingBox().contains_raw(PinDataSys);
    }

    /**
     * Case-insensitive match between this node's name and the name of the node that holds the
     * locator's POV.
     */
    public boolean locatorBelongsToEquallyNamedMap(RvLocator locator)
    {
        return name().equalsIgnoreCase(locator.siteStructurePov().getParent().name());
    }

    /**
     * Uses the main map's altitude range when defined, spanning infinite x and z. Otherwise y
     * spans average elevation -2 to +2, so an average of 10 gives 8 to 12, and x and z come from
     * the main octree's root bounds (min x, min z, max x, max z) or stay infinite without an
     * octree.
     */
    private void calcBoundingBox()
    {
        DoubleRange range = m_mainGeoRef== null || !m_mainGeoRef.hasDefinedAltitudeRange() ? null : m_mainGeoRef.getAltitudeRange();
        m_BB = new RvBoundingBox();

        // SITE NODE BOUNDING BOX

        // Comptute BB auto :
        // Via the point cloud
        // average of the bounding box of all locators (pov in the node) @todo

        double infinity = RvAlgoSettings.geometryInfinity;
        if(range == null) {
            // auto-compute the range

            RvPointCloudOctree octree = structure().getProject() != null ? structure().getProject().getMainCampaignOctree() : null;
            double aveElev = getAverageElevation();

            double[] pt = (octree != null) ?
                    octree.getRoot().getBoundingBox(true).getMinMax() :
                    new double[]{-infinity, aveElev, -infinity, infinity, aveElev, infinity};
            m_BB.add(pt[0], aveElev + ALTITUDE_LOW_DEFAULT, pt[2]);
            m_BB.add(pt[3], aveElev + ALTITUDE_HIGH_DEFAULT, pt[5]);
        } else {
            m_BB.add(-infinity, range.min(), -infinity);
            m_BB.add(infinity, range.max(), infinity);
        }
    }

    @Override
    public String getCreatorName() {
        IRvProject project = RvProjectManager.getRelatedProject(this);
        return (project != null) ? project.getProducer() : "";
    }

    @Override
    public Date getDateCreated() {
        if(m_dateCreation != null) return m_dateCreation;

        IRvProject project = RvProjectManager.getRelatedProject(this);
        if (project != null) {
            m_dateCreation = project.getProductionDate();
        }else{
           Rvlog.logger.error("expected a MySurveyProject, but didn't find any");
        }

        if(RvUtil.isNullOrEmpty(m_dateCreation)){
            m_dateCreation = new Date();
        }

        return m_dateCreation;
    }

    //------------------------------------------------------------------
    // Properties

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(SiteStructureNodeProperty.values()));
    }

    /**
     * Properties specific to site nodes; RESTORE and APPLY are button-type entries for which
     * getValue returns null.
     */
    public enum SiteStructureNodeProperty implements IProperty
    {
        DEFAULT_ALTITUDE(TypeField.LENGTH),
        DEFAULT_ALTITUDE_COMMON(TypeField.LENGTH),
        IS_ALTITUDE_COMPLIANT_WITH_COMMON_SYSTEM(TypeField.BOOLEAN),
        CURRENT_ALTITUDE(TypeField.LENGTH),
        IMAGE_PATH(TypeField.HYPERPATH),
        MOTOR_COORD_ONE(TypeField.POSITION3),
        PIXEL_COORD_ONE(TypeField.TUPLE2_INT),
        MOTOR_COORD_TWO(TypeField.POSITION3),
        PIXEL_COORD_TWO(TypeField.TUPLE2_INT),
        RESTORE(TypeField.BUTTON),
        APPLY(TypeField.BUTTON);

        private TypeField m_typeField;

        SiteStructureNodeProperty(TypeField typeField) { m_typeField = typeField; }

        @Override
        public TypeField getTypeField()
        {
            return m_typeField;
        }
    }

    /**
     *
     * Unsupport scheme:
     * String iTypeField = prop.as(TypeField.INT);
     * if(iTypeField != null) {
     *      return ...;
     * }
     *
     * Supported scheme:
     * SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
     * if (propNode == null) { return super.getValue(prop); }
     * switch(propNode) {
     *      case PROPERTY_ONE:
     *          return ...;
     * }
     *
     * Technically, we could support this, but it opens collision risk between sub-class properties and parent-class properties.
     * eg, you define a property DEFAULT_ALTITUDE in a sub-class
     * but forget its equivalent exists in the parent class as well, superclass's properties will be wrongly overriden.
     * Must be strict with typing for property comparison.
     */
    @Override
    public Object getValue(IProperty prop)
    {
        SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
        if(propNode == null) {
            RvDEElement.ElementProperty propElement = prop.as(RvDEElement.ElementProperty.class);
            if(propElement == null) {
                return super.getValue(prop);
            } else {
                switch (propElement) {
                    default:
                        return null;
                }
            }
        }

        switch(propNode)
        {
            case DEFAULT_ALTITUDE:
                return new RvMeasurement(UnitOfLength.METRE, providerToGUI(getDefaultAltitudeInDataSystem()));
            case DEFAULT_ALTITUDE_COMMON:
                // Convert altitude data -> common
                double altiInData = getDefaultAltitudeInDataSystem();
                Points.Point3d originAtThisAltitudeInData = new Points.Point3d(0, altiInData, 0);
                Points.Point3d originAtThisAltitudeInCommon = IRvProject.data2Common(originAtThisAltitudeInData, getRelatedProject());
                double altiInCommon = originAtThisAltitudeInCommon.y;
                return new RvMeasurement(UnitOfLength.METRE, providerToGUI(altiInCommon));
            case IS_ALTITUDE_COMPLIANT_WITH_COMMON_SYSTEM:
                // Maps the data up axis into the common system and compares it with the original
                // using the colinearity threshold from RvAlgoSettings.
                Vectors.Vector3d altiAxisInData = new Vectors.Vector3d(0, 1, 0);
                Vectors.Vector3d altiAxisInCommon = IRvProject.data2Common(altiAxisInData, getRelatedProject());
                return RvUtilGeom.areSimilar(altiAxisInData, altiAxisInCommon, RvAlgoSettings.colinearityAngularThresholdCos_1deg, true);
            case CURRENT_ALTITUDE:
                return new RvMeasurement(UnitOfLength.METRE, providerToGUI(getCurrentAltitudeInDataSystem()));
            case IMAGE_PATH: {
                    // A null computed path is shown as an empty HyperPath.
                    Path path = RvSiteMap.computePath(m_mainGeoRef, this);
                    return new HyperPath(path == null ? Paths.get("") : path);
                }
            case MOTOR_COORD_ONE:
                // The coordinate being edited is preferred over the stored anchor; without a main
                // map the case breaks out and null is returned.
                if(m_mainGeoRef != null) {
                    Points.Point3f pt3f = m_mainGeoRef.getCurrentCoord();
                    return pt3f != null ? pt3f : m_mainGeoRef.getAnchorMotorCoords1();
                }
                break;
            case PIXEL_COORD_ONE:
                if(m_mainGeoRef != null) {
                    Points.Point2f pt2f = m_mainGeoRef.getCurrentPixCoord();
                    return pt2f != null ? pt2f : mapAnchorPixelCoords1();
                }
                break;
            case MOTOR_COORD_TWO:
                if(m_mainGeoRef != null) {
                    Points.Point3f pt3f = m_mainGeoRef.getCurrentMotorCoord2();
                    return pt3f != null ? pt3f : m_mainGeoRef.getAnchorMotorCoords2();
                }
                break;
            case PIXEL_COORD_TWO:
                if(m_mainGeoRef != null) {
                    Points.Point2f pt2f = m_mainGeoRef.getCurrentPixCoord2();
                    return pt2f != null ? pt2f : mapAnchorPixelCoords2();
                }
                break;
            default:
                return null;
        }
        return null;
    }

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
        SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
        if(propNode == null) {
            return super.setValueDirect(prop, newValue, bInformWorld);
        }

        switch(propNode) {
            case CURRENT_ALTITUDE:
                if(newValue instanceof RvMeasurement<?>) {
                    RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
                    if(measurement.is(DimensionUniverse.LENGTH)) {
                        //TODO issue: protection against outrageously low/high values
                        setCurrentAltitudeInDataSystem(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInformWorld);
                        return true;
                    }
                    return false;
                }
                return false;
            default:
                Rvlog.logger.error("Can't setValue of a READ-ONLY site node.");
                return false;
        }
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
    {
        SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
        if(propNode == null) {
            return super.isPropertyEditable(prop, context);
        }

        switch (propNode) {
            case DEFAULT_ALTITUDE:
            case DEFAULT_ALTITUDE_COMMON:
            case IS_ALTITUDE_COMPLIANT_WITH_COMMON_SYSTEM:
            case MOTOR_COORD_ONE: case PIXEL_COORD_ONE:
            case MOTOR_COORD_TWO: case PIXEL_COORD_TWO:
            case RESTORE: case APPLY:
                return RvAppState.ifCurrent(appState -> appState.getEditorMode(), Boolean.FALSE) ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
            case CURRENT_ALTITUDE:
                return IProperty.EditableState.ENABLED;
            case IMAGE_PATH:
                return getEditable();
        }

        return IProperty.EditableState.READ_ONLY;
    }

    /**
     * Identity conversions between stored and displayed altitude; protected so subclasses can
     * replace them.
     */
    protected double providerToGUI(double altitudeDataMotor) {
        return altitudeDataMotor;
    }
    protected double GUItoProvider(double altitudeRealActive) {
        return altitudeRealActive;
    }

    /**
     * The project refreshes this node's display only when events are wanted and a project exists;
     * the property-change dispatch always happens.
     */
    protected void compileAndInformWorld(IProperty prop, Object oldValue, boolean bFireEvent) {
        //---Put 'special' calls here---
        if(bFireEvent && getRelatedProject() != null) getRelatedProject().updateSSNodeDisplayParameters(this, null);
        //------------------------------
        dispatchPropertyChange(prop, oldValue);
    }

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
        RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
        treeTableNode.setMe(obj);

        RvProject relatedProject = getRelatedProject();
        if (!relatedProject.isLoaded() || relatedProject.isRestrictedAccess() || !relatedProject.isValid()) {
            if(isProjectRootNode()) { // we need this part to be able to unload the project trough the treetable
                if(bCalculateSize) {
                    treeTableNode.calculateSize();
                }
                return treeTableNode;
            }
            return null;
        }

        // add site structure levels to project node
        addSiteStructureLevels(treeTableNode);

        if (!Feature.TOUCH_SCREEN.isAvailable()) {
            // add site structure leaves
            addSiteStructurePovs(treeTableNode);
        }

        // The point cloud and 3D model entries hang only under the project root.
        if (isProjectRootNode()) {
            addTTUOSPointCloud(treeTableNode, relatedProject);

            //model 3d only one for the moment
            addTTUOSModel3D(treeTableNode, relatedProject);
        }

        if (bCalculateSize) {
            treeTableNode.calculateSize();
        }

        return treeTableNode;
    }

    /**
     * A failure for one child is logged and skipped, so the remaining children are still added.
     */
    private void addSiteStructureLevels(RvTreeTableUserObjectStructure treeTableNode) {
        for (IRvTreeTableComponent child : m_vChildren) {
            try {
                RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
                treeTableNode.addSubTree(subTree);
            } catch (Exception e) {
                Rvlog.logger.error("error in toTreeTableUserObjectStructure");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    private void addSiteStructurePovs(RvTreeTableUserObjectStructure treeTableNode) {
        for (RvSiteStructurePov povnode : m_vNodePovs) {
            try {
                RvTreeTableUserObjectStructure subTree = povnode.toTreeTableUserObjectStructure(false);
                treeTableNode.addSubTree(subTree);
            } catch (Exception e) {
                Rvlog.logger.error("error in toTreeTableUserObjectStructure");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }


    /**
     * Add the pointCloudOctree to the treeTableNode
     * @param treeTableNode
     * @param relatedProject
     */
    public static void addTTUOSPointCloud(@NotNull RvTreeTableUserObjectStructure treeTableNode,
                                          @Nullable RvProject relatedProject)
    {
        try
        {
            RvAcquisitionCampaign mainCampaign = (relatedProject != null) ? relatedProject.getMainAcquisitionCampaign() : null;

            // add point cloud
            if (mainCampaign == null || mainCampaign.getOctree() == null) {
                return;
            }

            if (Feature.TOUCH_SCREEN.isAvailable()) {
                return;
            }

            RvTreeTableUserObjectStructure treeOctree = mainCampaign.toTreeTableUserObjectStructure(false);
            if (treeOctree != null) {
                treeTableNode.addSubTree(treeOctree);
            }
        }
        catch(Exception e)
        {
            Rvlog.logger.error("error in toTreeTableUserObjectStructure");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Add the model3D to the treeTableNode
     * @param treeTableNode
     * @param relatedProject
     */
    public static void addTTUOSModel3D(@NotNull RvTreeTableUserObjectStructure treeTableNode,
                               @Nullable RvProject relatedProject) {
        try {

            // add chapeau maquette
            RvTransientDataManager transientDataMgr = (relatedProject != null) ? relatedProject.getTransientDataManager() : null;

            if (transientDataMgr == null){
                return;
            }

            if (Feature.TOUCH_SCREEN.isAvailable()) {
                return;
            }

            RvTreeTableUserObjectStructure maquetteChapeauNode = transientDataMgr.toTreeTableUserObjectStructure(false);
            if (maquetteChapeauNode != null)
                treeTableNode.addSubTree(maquetteChapeauNode);
        }
        catch (Exception e)
        {
            Rvlog.logger.error("error in toTreeTableUserObjectStructure");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    protected void reloadSiteStructureFile() {
        reloadSiteStructureFile(getRelatedProject());
    }

    /**
     * Packs the project, a progress notification and event flags into a configuration and asks the
     * app state to run a LOAD_SITE_STRUCTURE operation with it.
     */
    public static void reloadSiteStructureFile(IRvProject proj) {
        RvConfigurationManager mgr = new RvConfigurationManager();
        IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("", "Reload Site-Structure", 0f);

        mgr.setConfigurationItem("task", null);
        mgr.setConfigurationItem("dedicatedTaskProgression", -1);
        mgr.setConfigurationItem("msgmgr",notif);
        mgr.setConfigurationItem("fireEvent",true);
        mgr.setConfigurationItem("project", proj);

        RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.LOAD_SITE_STRUCTURE, mgr);
    }


    /**
     * Only fires the node-modified event; the preview redraw happens in listeners.
     */
    protected void refreshPreview() {
        structure().fireEventSiteStructureNodeModified(this);
    }

    /**
     * Applies current calibration in memory; with overWriteXML, the map XML is rewritten only
     * after a backup file has been created, otherwise false.
     */
    protected boolean applyCalibrationPointsModification(boolean overWriteXML) {
        if (m_mainGeoRef == null) { return false; }
        m_mainGeoRef.applyCurrentCalibrationDatas();
        if(!overWriteXML) { return true; }
        if (structure().createBackupSiteStructureFile(true)) {
            return structure().rewriteGeoMapXml(m_mainGeoRef);
        }
        Rvlog.logger.error("Cannot change the current calibration data because we cannot create a backup file !");
        return false;
    }



    @Override
    public boolean addPopupContent(@NotNull RvPopupContent popupContent) {
        throw new UnsupportedOperationException();
    }

    /**
     * Needs a related site structure; the new POV is created through it with a null notification.
     */
    public RvSiteStructurePov addLocatorIncomplete() {
        RvSiteStructure ss = getRelatedSiteStructure();
        if (ss == null) {
            Rvlog.logger.error("Cannot add a POV node when LEVEL node has no Site Structure!");
            return null;
        }

        return ss.createLocatorIncomplete(this, true, null, NullNotification.NULL);
    }

    /**
     * Errors are reported to notif, not thrown. Each locator is wrapped as editable before being
     * added; with 4 locators the progress values set inside the loop are 0, 0.25, 0.5 and 0.75.
     */
    public boolean addLocatorsExternal(List<RvLocator> vLocs, IRvNotifProgress notif) {
        RvSiteStructure ss = getRelatedSiteStructure();

        if (RvUtil.isNullOrEmpty(vLocs)) {
            notif.addError("Did not find any locators to add");
            return false;
        }

        if (ss == null) {
            notif.addError("Unprepared addLocatorsExternal for level: " + name());
            return false;
        }

        int iLoc = 0;
        for (RvLocator loc : vLocs) {
            ss.addLocatorNew(new RvEditableLocator(loc), this, true, notif);
            notif.setPercent((float)iLoc / vLocs.size());
            iLoc++;
        }

        notif.setPercent(100f);
        notif.setText("Station import completed!");
        return true;
    }

    public RvSiteStructureNode getFirstChild()
    {
        return RvUtil.isNullOrEmpty(m_vChildren) ? null : m_vChildren.get(0);
    }

    /**
     * Null when there is no related site structure; otherwise the structure creates the level
     * under this node.
     */
    public RvSiteStructureNode addNewNodeLevel(boolean bCompile)
    {
        RvSiteStructure ss = getRelatedSiteStructure();
        if (ss == null) {
            return null;
        }

        return ss.addNewNodeLevel(this, bCompile);
    }

    // Equality and cloning
    @Override
    public boolean equals(Object obj)
    {
        if(obj != null && getClass() == obj.getClass()) return equivalentTo((RvSiteStructureNode)obj);
        else return false;
    }
    /**
     * Compares stored fields one by one with RvUtil.equalityCheck, the children list excepted;
     * parent and structure are compared through that same helper.
     */
    public boolean equivalentTo(RvSiteStructureNode other)
    {
        if( other == null )
            return false;

        if( other == this )
            return true;

        if( RvUtil.equalityCheck(m_parent, other.m_parent) &&
                RvUtil.equalityCheck(m_structure, other.m_structure) &&
                RvUtil.equalityCheck(m_displayManagerTopView2D, other.m_displayManagerTopView2D) &&
                RvUtil.equalityCheck(m_sName, other.m_sName) &&
                RvUtil.equalityCheck(m_sUserName, other.m_sUserName) &&
                RvUtil.equalityCheck(m_folderName, other.m_folderName) &&
                RvUtil.equalityCheck(m_sFilename, other.m_sFilename) &&
                RvUtil.equalityCheck(m_sParentname, other.m_sParentname) &&
                RvUtil.equalityCheck(m_comment, other.m_comment) &&
                RvUtil.equalityCheck(m_docId, other.m_docId) &&
                RvUtil.equalityCheck(m_vNodePovs, other.m_vNodePovs) &&
                RvUtil.equalityCheck(acquisitionKeys, other.acquisitionKeys) &&
                RvUtil.equalityCheck(m_mapKeyOrderedList, other.m_mapKeyOrderedList) &&
                RvUtil.equalityCheck(m_vStructureVectorNames, other.m_vStructureVectorNames) &&
                RvUtil.equalityCheck(m_metadataSet, other.m_metadataSet) &&
                RvUtil.equalityCheck(m_mapGeoRefManager, other.m_mapGeoRefManager) &&
                RvUtil.equalityCheck(m_siteMapManager, other.m_siteMapManager) &&
                RvUtil.equalityCheck(m_creatorId, other.m_creatorId) &&
                RvUtil.equalityCheck(m_defaultAltitude, other.m_defaultAltitude) &&
                RvUtil.equalityCheck(m_currentAltitude, other.m_currentAltitude) &&
                RvUtil.equalityCheck(m_mainGeoRef, other.m_mainGeoRef) &&
                RvUtil.equalityCheck(m_dateCreation, other.m_dateCreation) &&
                RvUtil.equalityCheck(m_BB, other.m_BB) &&
                RvUtil.equalityCheck(m_hyperlink, other.m_hyperlink)
                )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                super.hashCode(),
                m_structure,
                m_displayManagerTopView2D,
                m_sName,
                m_sUserName,
                m_folderName,
                m_sFilename,
                m_sParentname,
                m_comment,
                m_docId,
                m_vChildren,
                m_vNodePovs,
                acquisitionKeys,
                m_mapKeyOrderedList,
                m_vStructureVectorNames,
                m_metadataSet,
                m_mapGeoRefManager,
                m_siteMapManager,
                m_creatorId,
                m_defaultAltitude,
                m_currentAltitude,
                m_mainGeoRef,
                m_dateCreation,
                m_BB,
                m_hyperlink
        );
    }

    public boolean hasKeyPlans() {
        return !RvUtil.isNullOrEmpty(m_mapGeoRefManager);
    }

    /**
     * Only key-plan nodes can be incomplete; one incomplete map among several is enough.
     */
    public boolean isIncomplete() {
        if (!isSiteLevel2D()) { return false; }

        for (RvMapGeoRef geoRef : m_mapGeoRefManager.values()) {
            if (geoRef == null) { continue; }
            if (geoRef.isIncomplete()) { return true; }
        }

        return false;
    }


    /**
     * True as soon as any map is raw, whether or not the node is a key plan.
     */
    public boolean isRaw() {
        for (RvMapGeoRef geoRef : m_mapGeoRefManager.values()) {
            if (geoRef == null) { continue; }
            if (geoRef.isRaw()) { return true; }
        }

        return false;
    }

    /**
     * For each incomplete map, checks that its image exists at an absolute path, copies it into
     * the node's workspace folder, builds the Z image, marks the map LOC_RAW and keeps only the
     * file name. The first failure returns false, and maps already handled stay converted.
     */
    public boolean convertToRaw(@NotNull RvTask task) {
        for (RvMapGeoRef geoRef : m_mapGeoRefManager.values()) {
            if (geoRef == null || !geoRef.isIncomplete()) {
                continue;
            }

            Path pathImgPlan = geoRef.computePath(this);

            if (RvUtil.isNullOrEmpty(pathImgPlan) || !pathImgPlan.toFile().isFile()) {
                task.getNotif().fail("Missing a valid keyplan image for node '"+name()+"': "+pathImgPlan);
                return false;
            }

            if (!pathImgPlan.isAbsolute()) {
                task.getNotif().fail("Keyplan image does not have absolute path!");
                return false;
            }

            Path pathDest = convertFileNodeRelativeToAbs(pathImgPlan.getFileName(), RvSiteStructurePov.PublicationStatus.LOC_RAW);
            if (RvUtil.isNullOrEmpty(pathDest)) {
                task.getNotif().fail("Invalid workspace directory!");
                return false;
            }

            Rvlog.logger.debug("Copying file: "+pathImgPlan+"\n\tto : "+pathDest);
            // The creation date is stamped only if none exists yet.
            if(m_dateCreation == null) {
                setDateCreation(new Date());
            }

            if (!RvUtilFile.copyFileAndCreateDestination(pathImgPlan.toFile(), pathDest.toFile()) ) {
                task.getNotif().fail("Failed to copy file to: " + pathDest);
                return false;
            }

            RvSiteMap siteMap = m_siteMapManager.get(geoRef.mapName() == null ? NULLMETA : geoRef.mapName());
            if (siteMap != null) { siteMap.createImageZ(pathDest); }

            // update datas
            geoRef.setState(RvSiteStructurePov.PublicationStatus.LOC_RAW);
            geoRef.setPathMapImage(pathImgPlan.getFileName());
        }

        return true;
    }

    /**
     * Copies each unpublished map image from the workspace (raw) folder to the data (published)
     * folder, then moves its Z file if present. A failed Z move is only logged, while an
     * incomplete map or a failed main copy stops with false.
     */
    public boolean publish(IRvNotifProgress notif) {
        for (RvMapGeoRef geoRef : m_mapGeoRefManager.values()) {
            if (geoRef == null || geoRef.isPublished()) {
                continue;
            }

            if (geoRef.isIncomplete()) {
                notif.fail("Level is incomplete.");
                return false;
            }

            Path path = geoRef.getPathMapImage().getFileName();

            Path pathSource = convertFileNodeRelativeToAbs(path, RvSiteStructurePov.PublicationStatus.LOC_RAW);

            if (RvUtil.isNullOrEmpty(pathSource) || !pathSource.toFile().isFile()) {

                notif.fail("Missing source keyplan image: "+path);
                return false;
            }

            Path pathDest = convertFileNodeRelativeToAbs(path, RvSiteStructurePov.PublicationStatus.PUBLISHED);
            if (RvUtil.isNullOrEmpty(pathDest)) {
                notif.fail("Invalid workspace directory!");
                return false;
            }

            if(m_dateCreation == null) {
                setDateCreation(new Date());
            }

            Rvlog.logger.debug("Copying file: "+pathSource+"\n\tto : "+pathDest);
            if (!RvUtilFile.copyFileAndCreateDestination(pathSource.toFile(), pathDest.toFile()) ) {
                notif.fail("Failed to copy file to: " + pathDest);
                return false;
            }

            // try to move _z as well, if it exists
            String sFileZ = geoRef.mapFileNameZ();
            Path pathZSrc = convertFileNodeRelativeToAbs(Paths.get(sFileZ), RvSiteStructurePov.PublicationStatus.LOC_RAW);
            if(pathZSrc.toFile().exists()) {
                Path pathZDest = convertFileNodeRelativeToAbs(Paths.get(sFileZ), RvSiteStructurePov.PublicationStatus.PUBLISHED);

                Rvlog.logger.debug("Copying file: "+pathZSrc+"\n\tto : "+pathZDest);
                if (!RvUtilFile.moveFile(pathZSrc, pathZDest, true) ) {
                    Rvlog.logger.error("Failed to move/copy file: " +pathZSrc+"\n\tto : "+pathZDest);
                }
            }

            geoRef.setState(RvSiteStructurePov.PublicationStatus.PUBLISHED);
        }

        return true;
    }

    /**
     * Only LOC_RAW (workspace) and PUBLISHED (data directory) map to a folder; any other status
     * yields RvUtilFile.PATH_EMPTY.
     */
    public Path convertFileNodeRelativeToAbs(Path path, RvSiteStructurePov.PublicationStatus eStatus) {
        switch (eStatus) {
            case LOC_RAW:
            case PUBLISHED:
                return convertFileNodeRelativeToAbs(path, eStatus == RvSiteStructurePov.PublicationStatus.LOC_RAW);
            default: return RvUtilFile.PATH_EMPTY;
        }
    }

    /** return path to node relative to workspace or data directory */
    protected Path convertFileNodeRelativeToAbs(Path path, boolean bWorkspace) {
        Path pathNode = generatePath(bWorkspace);
        if (RvUtil.isNullOrEmpty(pathNode)) {
            return null;
        }

        return pathNode.resolve(path);
    }

    /** return path to node relative to workspace or data directory */
    @Nullable
    public Path generatePath(boolean bWorkspace) {
        RvProject project = getRelatedProject();
        if (project == null) { return null; }

        Path pathProjData = project.getProjectDataDir(bWorkspace);
        if (RvUtil.isNullOrEmpty(pathProjData)) {
            return pathProjData;
        }

        Path pathRelRoot = pathRelatedToRootNode();

        return pathProjData.resolve(pathRelRoot);
    }

    public boolean save() {
        throw new RvUtilExceptions.NotImplementedException();
    }

    /**
     * relatedProject must be non-null. Node removal progress is scaled into the first 90 percent,
     * so a sub-progress of 50 reports 45. Geo refs are deleted afterwards from this node's
     * still-populated map, and the result is the AND of their deletions.
     */
    public boolean delete(@NotNull RvTask task) {
        RvProject relatedProject = getRelatedProject();
        RvSiteStructure ss = relatedProject.getSiteStructure();

        IRvNotifProgress notifPovs = task.createSub((fProg, s) -> {
            if (fProg != null) { fProg = fProg * 0.9f; }
            task.accept(fProg, s);
        });
        ss.removeNode(this, notifPovs, true);
        task.accept(90f, "Removing geo references...");

        boolean bRes = true;

        for (RvMapGeoRef geoRef : m_mapGeoRefManager.values())
        {
            if (geoRef == null) {
                continue;
            }

            bRes &= geoRef.delete(this);
        }

        return bRes;
    }

    public int getNumPOVNodesRecursive() {
        // Starts with this node's POVs and adds those of every descendant.
        AtomicInteger iTotal = new AtomicInteger(getNumPOVNodes());
        forAllChildrenRecursive(node -> {
            iTotal.addAndGet(node.getNumPOVNodes());
            return true;
        });

        return iTotal.get();
    }

    public int getNumNodesRecursive() {
        // Counts descendants only; a node without children gives 0.
        AtomicInteger iTotal = new AtomicInteger(0);
        forAllChildrenRecursive(node -> {
            iTotal.incrementAndGet();
            return true;
        });

        return iTotal.get();
    }

    public int getNumPOVNodes() {
        return nodePovs().size();
    }


    @Override
    public boolean isNameOverlayShown() { return false; }

    @Override
    public void setNameOverlayShown(boolean bShow, boolean bInformWorld) {

    }

    @Override
    public boolean isCommentShown() { return false; }

    @Override
    public boolean setShowComment(boolean bShow, boolean bInformWorld) {
        return false;
    }

    /**
     * True for a direct child of the topmost node, a test based on depth, unlike isProjectNode.
     */
    public boolean isProject() {
        return parent() != null &&
            parent().parent() == null;
    }

    /**
     * Only CSV export is supported; other formats return false.
     */
    public boolean exportPovsRecursively(@NotNull GroupFileFormat format, @NotNull Path pathOut, @NotNull IRvNotification notif) {
        switch (format) {
            case CSV: return exportPovsRecursivelyCSV(pathOut, notif);
            default: return false;
        }
    }

    private boolean exportPovsRecursivelyCSV(Path pathOut, @NotNull IRvNotification notif) {
        List<RvDENode> vPovs = new ArrayList<>();
        // List.add returns true, so the POV walk is never stopped early.
        forAllPOVNodesRecursive(vPovs::add);

        return TableCSV.exportToCSV(pathOut, vPovs, notif);
    }

    /**
     * Returns the lowest locator height (y) among this node's own POVs, or positive infinity when
     * none has a locator.
     */
    public double compileDefaultAltitudeFromLocators() {
        double altiMin = Double.POSITIVE_INFINITY;
        double altiMax = Double.NEGATIVE_INFINITY;
        for (RvSiteStructurePov povnode : m_vNodePovs) {
            RvLocator locator = povnode.locator();

            if (locator == null) {
                continue;
            }

            double altiInDataSyst = locator.getCenter().y;
            if (altiInDataSyst > altiMax) {
                altiMax = altiInDataSyst;
            }

            if (altiInDataSyst < altiMin) {
                altiMin = altiInDataSyst;
            }
        }

        return altiMin;
    }

    @Nullable
    public RvSiteStructurePov addLocatorNew(@Nullable RvLocator loc, @NotNull IRvNotifProgress notif) {
        RvProject proj = getRelatedProject();
        if (loc == null || proj == null) {
            return null;
        }

        RvSiteStructure ss = proj.getSiteStructure();

        if(ss.hasConflict(loc, true)){
            return null;
        }

        return ss.addLocatorNew(loc, this, false, notif);
    }

    /**
     * Lists names from the node below the top down to this node, leaving out the top and "[ROOT]".
     * With bRoot false it also drops the node directly under "[ROOT]", so for [ROOT] > P > L1 > L2
     * it gives [P, L1, L2] or [L1, L2]. With multiple campaigns the project display name goes
     * first.
     */
    public List<String> getSimplePath(boolean bRoot) {
        List<String> vPath = new ArrayList<>();

        RvSiteStructureNode nodeLvl = this; //node de niveau
        while (nodeLvl != null) {
            RvSiteStructureNode nodeParent = RvUtil.safeCastOrNull(nodeLvl.getParent(), RvSiteStructureNode.class);
            if (nodeParent == null || (!bRoot && "[ROOT]".equals(nodeParent.name()))) {
                break;
            }

            vPath.add(0, nodeLvl.name());
            nodeLvl = nodeParent;
            if("[ROOT]".equals(nodeLvl.name())) {
                break;
            }
        }

        if (RvProjectManager.hasMultiCampaigns()) {
            RvProject proj = getRelatedProject();
            if (proj != null) {
                vPath.add(0, proj.getDisplayName());
            }
        }

        return vPath;
    }

    /**
     * Clears dirty flags across the whole subtree so that isDirty and userName drop the star.
     */
    public void setAllClean() {
        setDirty(false);
        m_vNodePovs.forEach(l -> l.setAllClean());
        m_vChildren.forEach(c -> c.setAllClean());
    }

    /**
     * Site nodes have no pivots; all pivot accessors return empty values.
     */
    @Override
    public RvPivot getStructurePivot(int i) { return null; }

    @Override
    public RvPivot getUserDefinedPivot(int i) { return null; }

    @Override
    public int nbStructurePivots() { return 0; }

    @Override
    public int nbUserDefinedPivots() { return 0; }

    @Override
    public boolean hasPivots() { return false; }

    @Override
    public boolean setSelectedPivotIndex(int s) { return false; }

    @Override
    public int selectedPivotIndex() { return 0; }

    @Override
    public void updatePivotWith(int i, @NotNull RvPivot thisPivot) { }

}

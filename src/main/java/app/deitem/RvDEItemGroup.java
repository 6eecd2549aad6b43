/*
 * Models one node of the element tree: a group that holds items in a copy-on-write list and child
 * groups in a plain list, with a parent link, colour, name, comment, hyperlink and a metadata set.
 * Much of its behaviour is stored in that metadata set: the assembly flag, the serialised
 * capabilities and the sharing status are written and read back as metadata entries. Permission
 * checks combine the group's own capabilities with its parent chain through getEmbeddedCapability,
 * and locking, deletion and editability are derived from those checks. Bounding boxes are cached
 * and dirtied up or down the tree on structural changes, and live moves store manipulator params
 * whose matrix previews this group and its descendants. Events leave only through the attached
 * group structure node, and groups are saved and loaded as ASCII tag text, as a tagged binary
 * stream and as database record maps.
 */
package app.deitem;

import algo.IRvTransformable;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import event.RvContextMenuEvent;
import io.CountingDataInputStream;
import io.RvLoader;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;
import io.util.RvUtilFormat;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.util.Pair;
import notifications.IRvNotifProgress;
import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;
import org.jogamp.java3d.Canvas3D;
import pov.RvLocator;
import pov.RvPov;
import properties.IProperty;
import properties.PM_Helper;
import properties.TypeField;
import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvColorSettings;
import tasks.RvTask;
import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;
import util.HyperPath;
import util.RvBox;
import util.RvMetadataDefinitions;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.components.popup.IRvMenuItem;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.gen.StreamUtil;
import util.gen.VersionNumber;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.orga.RvStringMap;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public class RvDEItemGroup extends RvDEElement implements IRvElement {
    /**
     * Passes the flag to every item in the subtree through forAllItemsRecursive. Stopping also
     * clears the move params, so getPreviewMatrix no longer finds a matrix on this group and the
     * bounding box goes back to its unmoved position.
     */
    @Override
    public void setIsMovingLive(boolean bVal)
    {
        m_isMovingLive = bVal;

        forAllItemsRecursive(item -> item.setIsMovingLive(m_isMovingLive));

        if (!m_isMovingLive)
        {
            // Params are cleared only when stopping; startMoveLiveFrom sets the flag first and the
            // params right after, so clearing on start would erase nothing useful but the order
            // there matters.
            setMoveParams(null);
        }
    }
    public void setMoveParams(RvManipulatorManager.RvManipulatorParams params) {
        m_moveParams = params;

    }
    /**
     * True when this group or any ancestor is moving live, so a child counts as moving while its
     * parent is dragged even though its own flag is false.
     */
    @Override
    public boolean isMovingLive() {
        return meOrMyAncestorsSatisfyCondition(group -> group.m_isMovingLive);
    }
    /**
     * Walks from this group up through getParent, testing each group, and returns on the first
     * match; reaching a group without a parent ends the walk with false.
     */
    public boolean meOrMyAncestorsSatisfyCondition(final @NotNull Predicate<RvDEItemGroup> condition) {
        RvDEItemGroup grp = this;
        while (grp != null) {
            if (condition.test(grp)) {
                return true;
            }
            grp = grp.getParent();
        }

        return false;
    }
    @Nullable
    public RvManipulatorManager.RvManipulatorParams getMoveParamsDirect() {
        return m_moveParams;
    }
    /**
     * Returns the matrix of the nearest group in the chain (this group first, then ancestors) that
     * holds move params, so the closest moving ancestor wins. Null when no group in the chain is
     * being moved. getBoundingBox uses it to show the box at its preview position during a drag.
     */
    @Nullable
    public Matrices.Mat4d getPreviewMatrix() {
        RvDEItemGroup grp = this;
        while (grp != null) {
            final RvManipulatorManager.RvManipulatorParams moveParams = grp.getMoveParamsDirect();
            if (moveParams != null) {
                return moveParams.getMatrix();
            }
            grp = grp.getParent();
        }

        return null;
    }
	/**
	 * Modification detail
	 */
	public enum GroupModificationDetail
	{
		/**
		 * Name modified
		 */
		name,
		
		/**
		 * Comment modified
		 */
		comment,

		/**
		 * Hyperlink modified
		 */
		hyperlink,

		/**
		 * Modification date modified
		 */
		datelastmodified,

		/**
		 * Metadataset modified
		 */
		metadataset,
		
		/**
		 * The complete group structure was modified
		 */
		globally,
		
		/**
		 * References to capabilities were added
		 */
		capabilities
	}	
    /**
     * Tag strings of the ASCII format. writeASCII and readASCII both use string literals equal to
     * these values rather than the constants, so changing a constant here does not change what is
     * written or parsed.
     */
    public static final String ASCII_TAG_GROUP_BEGIN = "GROUP";
    public static final String ASCII_TAG_GROUP_ID = "ID";
    public static final String ASCII_TAG_GROUP_NAME = "NAME";
    public static final String ASCII_TAG_GROUP_COLOR = "COLOR";
    public static final String ASCII_TAG_GROUP_FATHER_ID = "FATHER ID";
    public static final String ASCII_TAG_GROUP_COMMENTS_BEGIN = "COMMENTS";
    public static final String ASCII_TAG_GROUP_COMMENTS_END = "END COMMENTS";
    public static final String ASCII_TAG_GROUP_HYPERLINK = "HYPERLINK";
    public static final String ASCII_TAG_GROUP_CREATORID = "CREATORID";
    public static final String ASCII_TAG_GROUP_DATE_CREATION = "DATECREATIONTS";
    public static final String ASCII_TAG_GROUP_DATE_LAST_MODIFIED = "DATELASTMODIFIEDTS";
    public static final String ASCII_TAG_GROUP_METADATA_BEGIN = "METADATA";
    public static final String ASCII_TAG_GROUP_METADATA_END = "END METADATA";
    public static final String ASCII_TAG_GROUP_NB_ITEMS = "items";
    public static final String ASCII_TAG_GROUP_ITEMS_BEGIN = "BEGIN ITEMS";
    public static final String ASCII_TAG_ITEM_BEGIN = "ITEM";
    public static final String ASCII_TAG_ITEM_END = "ITEM END";
    public static final String ASCII_TAG_GROUP_ITEMS_END = "END ITEMS";
    public static final String ASCII_TAG_GROUP_NB_CHILDREN = "children";
    public static final String ASCII_TAG_GROUP_CHILDREN_BEGIN = "BEGIN CHILDREN";
    public static final String ASCII_TAG_GROUP_CHILDREN_END = "END CHILDREN";
    public static final String ASCII_TAG_GROUP_END = "GROUP END";
    public static final String ASCII_SEPARATOR = ":: ";
    /**
     * Metadata key whose value "1" marks an assembly; assemble writes it, disassemble removes it
     * and isAssembly reads it back.
     */
    private static final String IS_ASSEMBLY = "IS_ASSEMBLY";
    /**
     * Operation codes used as keys in the capability manager and written as integers into the
     * CAPABILITIES metadata string, e.g. "3=0" for delete denied. Because stored strings hold
     * these numbers, renumbering would change the meaning of capabilities already saved.
     */
    public static final int OPERATION_MOVE_ME = 1;
    public static final int OPERATION_MODIFY_ME = 2;
    public static final int OPERATION_DELETE_ME = 3;
    public static final int OPERATION_INSERT_CHILD = 4;
    public static final int OPERATION_MODIFY_CHILD = 5;
    public static final int OPERATION_MOVE_CHILD = 6;
    public static final int OPERATION_DELETE_CHILD = 7;
    public static final int OPERATION_INSERT_ITEM = 8;
    public static final int OPERATION_MODIFY_ITEM = 9;
    public static final int OPERATION_MOVE_ITEM = 10;
    public static final int OPERATION_DELETE_ITEM = 11;
    public static final int OPERATION_SHARE_ME = 12;
    public static final int OPERATION_SHARE_CHILD = 13;
    public static final int OPERATION_APPROPRIATE_ME = 14;
    public static final boolean ASSUME_ALL_GROUPS_REMARKABLE = false;
    /**
     * Shared placeholder group whose name() returns "NULL". It is created without app state and
     * starts with no structure node, so its fireEvent calls return early until a node is set.
     */
    public static final RvDEItemGroup NULL_GROUP = new RvDEItemGroup() {
        @Override
        @Reflect
        public String name() {
            return "NULL";
        }
    };
    /**
     * This group's own live-move flag; isMovingLive also looks at ancestors.
     */
    private boolean m_isMovingLive = false;
    /**
     * Params of a live move started on this group; null when not moving. getPreviewMatrix of this
     * group and of every descendant reads the matrix held here.
     */
    @Nullable
    private RvManipulatorManager.RvManipulatorParams m_moveParams;
    @NotNull
    private Color m_color = RvColorSettings.DEFAULTCOLOR;
    private long m_id;
    private boolean m_isDefaultGroup = false;
	/**
	 * Any non-zero value marks a system group (see isSystemGroup); 0 is an ordinary group.
	 */
	private int						m_systemGroupId			= 0;
    private String m_name;
	/**
	 * Content: items (primitives inside the group). Is initialised at creation, never null <br>
	 * The collection backing m_items is thread-safe since items can be added from parallel threads
	 */
	@NotNull
	private final List<RvDEItem> m_items = new CopyOnWriteArrayList<RvDEItem>();
    /**
     * Backs the PIVOTS_DRAWN property; setValueDirect updates it and redraws all panels.
     */
    private Boolean m_displayPivots = false;
	/**
	 * A flat list of the items of this group and of all its children recursively (cached for assemblies).
	 */
	@Deprecated
	private List<RvDEItem> m_itemsFlatList;
    /**
     * Cached box built from items and children, before any preview matrix is applied; null means
     * dirty, which makes getBoundingBox recompute it.
     */
    @Nullable
    private RvBoundingBox m_boundingBox;

    /**
     * Non-null while a loader is attached; during that time isLoaded is false and getBoundingBox
     * returns an empty box instead of computing one.
     */
    private RvLoader m_loadProcess = null;
    /**
     * Fraction from 0 to 1 last reported by the loader's progress watcher.
     */
    private float m_loadProgress = 0f;

    /**
     * Sums of the HR point and triangle counts of the direct items only. addItem_DUM and
     * removeItem_DUM adjust them incrementally and removing all items resets them to zero;
     * nbPoints3DHR adds the children on demand.
     */
    private int m_itemsNbPoints3DHR = 0;
    private int m_itemsNbTriangles3DHR = 0;

	/**
	 * Content: child groups. Is initialised at creation, never null
	 */
	@NotNull
	private final List<RvDEItemGroup> m_children = new ArrayList<RvDEItemGroup>();
	/**
	 * the parent of this group, null when the group has no parent
	 */
	private RvDEItemGroup m_parent = null;

    /**
     * May be null, since the no-argument constructor passes null; setDirtyShare and
     * setDisplaySettings check for that before using it.
     */
    private final RvAppState m_appState;

    /**
     * Explicit capability settings keyed by operation code. An operation without an entry is
     * allowed (see getMyCapability). Each setMyCapability call rewrites the CAPABILITIES metadata
     * from this manager so the two stay in step.
     */
    private RvConfigurationManager capabilityManager = new RvConfigurationManager();

	/**
	 * Related transient data (not null if this group is the root node of a transient tree structure).
	 */
	@Nullable
	private RvTransientData m_relatedTransientData = null;

    /**
     * Metadata regarding this group
     */
    @NotNull
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
	/**
	 * Creator id
	 */
	private int m_creatorId = 0;
	/**
	 * The hyperlink
	 */
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	/**
	 * The comment
	 */
	private String m_comment = "";

	/**
	 * Group structure node (for various purposes)
	 */
	private RvGroupStructureNode m_gsNode = null;

    /**
     * Backs PROPAGATE. setColor passes it as both event flags, and setTransparency passes it as
     * the propagate-to-children flag.
     */
    private boolean m_bPropagate = true;
    /**
     * Backs TRANPARENCY; calculateInnerFields sets it from whether any item in the subtree is
     * opaque.
     */
    private boolean m_bOpaque = true;

    /**
     * Tags written with writeUTF into the binary stream; readBinaryRecursive switches on these
     * exact strings to walk the hierarchy, so writer and reader must agree.
     */
    public static final String tagBeginStructure = "BEGIN_STRUCTURE";
    public static final String tagEndStructure = "END_STRUCTURE";
    public static final String tagBeginGroup = "BEGIN_GROUP";
    public static final String tagEndGroup = "END_GROUP";
    public static final String tagBeginItem = "BEGIN_ITEM";
    public static final String tagEndItem = "END_ITEM";

    /**
     * These fields are related to the movement of the whole group (our manipulator)
     */
    private RvConfigurationManager m_referenceProperties;
    /**
     * Product of the move matrices finished since storeCurrentPropertiesAsReference;
     * finishMatrixModified left-multiplies each finished move into it while m_referenceProperties
     * stays unchanged.
     */
    private Matrices.Mat4d m_matDeltaFromReference;
    /**
     * Item pivot chosen as the rotation pivot; when null, getCurrentProperties falls back to the
     * pivot at this group's bounding-box centre.
     */
    private Pair<RvDEItem, RvPivot> m_selectedPublicItemPivot;

    /**
     * Raw cached box without recomputation and without the preview transform.
     */
    @Nullable
    private RvBoundingBox getBoundingBoxDirect()
    {
        return m_boundingBox;
    }
    /**
     * Dirties only this group; the two-flag overload also reaches ancestors or descendants.
     */
    private void setDirtyBoundingBox()
    {
        m_boundingBox = null;
    }
    /**
     * A group is dirty exactly when its bounding box cache is empty.
     */
    @Override
    public boolean isDirty() {
        return isBoundingBoxDirty();
    }
    public boolean isBoundingBoxDirty()
    {
        if (getBoundingBoxDirect() == null) return true;
        return false;
    }


    public boolean isLoaded() {
        if (m_loadProcess == null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Attaches the loader and routes its progress callbacks to progress(), which fires a light
     * modification event for each report. isLoaded stays false until doneLoading.
     */
    public void startLoading(final RvLoader loader)
    {
        m_loadProcess = loader;
        m_loadProcess.setProgressWatcher((current, total) -> progress(current, total));
    }
    /**
     * Stores current over total as a fraction, e.g. 250 of 1000 gives 0.25, which loadProgress
     * reports as 25. Casting total to float keeps the division from being an integer one.
     */
    private void progress(Long current, Long total) {
        m_loadProgress = current / (float) total;

        fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, true);
    }
    /**
     * The watcher is detached before the loader is dropped so later callbacks no longer reach this
     * group. All descendant groups also lose their loader reference, so they report loaded too.
     */
    public void doneLoading() {
        if (m_loadProcess != null) {
            m_loadProcess.setProgressWatcher(null);
        }
        m_loadProcess = null;

        forAllChildrenRecursive(group -> group.m_loadProcess = null);

    }
    /**
     * Percentage truncated toward zero, e.g. a fraction of 0.257 gives 25.
     */
    public int loadProgress() {
        return (int) (m_loadProgress * 100f);
    }

    public int itemsNbPoints3DHR()
    {
        return m_itemsNbPoints3DHR;
    }

    public int itemsNbTriangles3DHR()
    {
        return m_itemsNbTriangles3DHR;
    }

    /**
     * Recursive total: the cached sum of this group's direct items plus each child's recursive
     * total. nbTriangles3DHR below works the same way.
     */
    public int nbPoints3DHR()
    {
        int nbPts = m_itemsNbPoints3DHR;
        for (RvDEItemGroup child : m_children)
        {
            nbPts += child.nbPoints3DHR();
        }
        return nbPts;
    }
    public int nbTriangles3DHR()
    {
        int nbTri = m_itemsNbTriangles3DHR;
        for (RvDEItemGroup child : m_children)
        {
            nbTri += child.nbTriangles3DHR();
        }
        return nbTri;
    }
    public synchronized boolean hasChildren()
    {
        return !m_children.isEmpty();
    }
    public synchronized int nbChildren()
    {
        return m_children.size();
    }
    /**
     * Counts every descendant group, not this one, by visiting them with forAllChildrenRecursive.
     */
    public synchronized int nbChildrenRecursive()
    {
        RvMutable.Int nbChildrenRecursive = new RvMutable.Int(0);
        forAllChildrenRecursive(group -> nbChildrenRecursive.increment());
        return nbChildrenRecursive.get();
    }
    /**
     * Counts the items of this group and all descendants; for an assembly this goes through the
     * cached flat list.
     */
    public int nbItemsRecursive()
    {
        RvMutable.Int nbItems = new RvMutable.Int(0);
        forAllItemsRecursive(item -> nbItems.increment());
        return nbItems.get();
    }

    /**
     * Returns null instead of throwing for a negative or out-of-range index.
     */
    public synchronized RvDEItemGroup getChild(int i)
    {
        if (!RvUtil.isNullOrEmpty(m_children) && i >= 0 && i < m_children.size())
            return m_children.get(i);
        return null;
    }
    public synchronized boolean hasRelatedItems()
    {
        return !m_items.isEmpty();
    }
    public synchronized int nbRelatedItems()
    {
        return m_items.size();
    }
    /**
     * Depth-first search that stops at the first group with at least one direct item.
     */
    public synchronized boolean hasItemsRecursive() {
        if (!m_items.isEmpty()) return true;

        for (RvDEItemGroup child : m_children) {
            if (child.hasItemsRecursive()) {
                return true;
            }
        }

        return false;
    }
    public synchronized RvDEItem getFirstFoundRelatedItem()
    {
        if (!hasRelatedItems()) return null;
        return m_items.get(0);
    }
    /**
     * Prefers this group's first item, then searches the children depth-first in list order and
     * returns the first item found.
     */
    public synchronized RvDEItem getFirstFoundItemRecursive() {
        RvDEItem theItem = getFirstFoundRelatedItem();
        if (theItem != null) {
            return theItem;
        }
        for (RvDEItemGroup child : m_children)
        {
            theItem = child.getFirstFoundItemRecursive();
            if (theItem != null) {
                return theItem;
            }
        }
        return null;
    }
    /**
     * Compares identity with the DE's active group; a group without a related DE is never active.
     */
    public boolean isActive()
    {
        final RvDEItemGroup activeGroup = (getRelatedDE() != null) ? getRelatedDE().getActiveGroup(false) : null;
        if (this == activeGroup)
        {
            return true;
        }

        return false;
    }
    /**
     * Returns "GROUP ACTIVE" for the DE's active group and "GROUP" otherwise.
     */
    @Override
    @Reflect
    public String type()
    {
        if (isActive())
        {
            return "GROUP ACTIVE";
        }
        return "GROUP";
    }
    @Override
    public String contextDependentType()
    {
        return "Item Group";
    }

    /**
     * Bottom-up colour inference: children run first so their inferred colours are visible here. A
     * group still on the default colour adopts a colour when all non-null colours among its direct
     * children and its items' override colours are one and the same non-default value; it is then
     * appended to changedGroups. No event is fired.
     */
    public void compileColor(@NotNull final List<RvDEItemGroup> changedGroups) {
        forAllChildren(g -> g.compileColor(changedGroups));



        final RvBox<Color> theColor = RvBox.empty();

        // A group with its own non-default colour keeps it; the recursion above has already
        // handled its children.
        if (!RvColorSettings.isDefaultColor(m_color))
        {
            return;
        }

        final Stream<Color> colorsOfChildren = m_children.stream().map(RvDEItemGroup::color).filter(Objects::nonNull);
        final Stream<Color> colorsOfItems = m_items.stream().map(RvDEItem::getOverrideColor).filter(Objects::nonNull);
        final Stream<Color> colorsOfChildrenAndItems = Stream.concat(colorsOfChildren, colorsOfItems);
        final RvMutable.Boolean bSameColor = new RvMutable.Boolean(true);
        // Each colour is swapped into the box and compared with the one it replaces; the first
        // mismatch clears bSameColor and the remaining colours are skipped, e.g. red, red, blue
        // stops at blue.
        colorsOfChildrenAndItems.forEach(color -> {
            if (!bSameColor.get())
            {
                return;
            }
            final Color prev = theColor.swap(color);
            if (!RvUtil.equalityCheck(prev, color))
            {
                bSameColor.set(false);
            }
        });

        // finalC is the last colour kept in the box; only a non-default result is applied.
        final Color finalC = theColor.take();
        if (bSameColor.get() && !RvColorSettings.isDefaultColor(finalC))
        {
            setColor_DUM(finalC);
            changedGroups.add(this);
        }
    }
    /**
     * Strictly later than refDate; an equal timestamp counts as unchanged.
     */
    public boolean hasChangedSince(final Date refDate) {
        final Date dateLastModified = dateLastModified();
        return dateLastModified.after(refDate);
    }
    /**
     * Explicitly denies every operation except OPERATION_SHARE_ME and OPERATION_SHARE_CHILD, which
     * keep whatever setting they had. Each single change is silent; one capabilities event is
     * fired at the end when asked.
     */
    public void setCapabilityReadOnly(boolean bFireEvent) {
        setMyCapability(RvDEItemGroup.OPERATION_MOVE_ME, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_MODIFY_ME, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_DELETE_ME, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_INSERT_CHILD, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_MOVE_CHILD, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_DELETE_CHILD, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_INSERT_ITEM, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_MODIFY_ITEM, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_MOVE_ITEM, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_DELETE_ITEM, false, false);
        setMyCapability(RvDEItemGroup.OPERATION_APPROPRIATE_ME, false, false);

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
        }
    }
    /**
     * Read-only, then OPERATION_DELETE_ME allowed again. The inner call passes false so at most
     * one event is fired, from here.
     */
    public void setCapabilityReadOnlyDeletable(boolean bFireEvent) {
        setCapabilityReadOnly(false);
        setMyCapability(RvDEItemGroup.OPERATION_DELETE_ME, true, false);

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
        }
    }
    /**
     * Read-only, then OPERATION_MOVE_ME allowed again; setLocked(true) uses this, so a locked
     * group can still be moved.
     */
    public void setCapabilityReadOnlyMovable(boolean bFireEvent) {
        setCapabilityReadOnly(false);
        setMyCapability(RvDEItemGroup.OPERATION_MOVE_ME, true, false);

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
        }
    }
    /**
     * Updates one explicit setting and rewrites the whole CAPABILITIES metadata from the manager,
     * e.g. move denied and delete allowed give "1=0;3=1", with entries in the manager's iteration
     * order.
     */
    public void setMyCapability(int type, boolean val, boolean bFireEvent)
    {
        capabilityManager.setConfigurationItem(type, val);

        m_metadataSet.addMetadata("CAPABILITIES", capabilitiesToString(capabilityManager));

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
        }
    }
    /**
     * Visits this group and every descendant; a locked group sets the flag, otherwise the group's
     * direct items are checked. Once the flag is set, later groups return at once. The return
     * inside the item lambda ends only that lambda call, so the other items of the same group are
     * still visited.
     */
    @Override
    public boolean containsLockedElements()
    {
        final RvMutable.Boolean bContainsLockedElems = new RvMutable.Boolean(false);

        forAllGroupsRecursiveIncludingMe(group -> {
            if (bContainsLockedElems.get()) {
                return;
            }

            if (group.isLocked()) {
                bContainsLockedElems.set(true);
                return;
            }

            group.forAllItems(item -> {
                if (item.isLocked()) {
                    bContainsLockedElems.set(true);
                    return;
                }
            });
        });


        return bContainsLockedElems.get();
    }
    /**
     * False when any group of the subtree, this one included, is locked or any of their items
     * reports that it cannot be transformed. Groups are judged by lock state only.
     */
    @Override
    public boolean isTransformable() {
        final RvMutable.Boolean bContainsUntransformableElems = new RvMutable.Boolean(false);

        forAllGroupsRecursiveIncludingMe(group -> {
            if (bContainsUntransformableElems.get()) {
                return;
            }

            if (group.isLocked()) {
                bContainsUntransformableElems.set(true);
                return;
            }

            group.forAllItems(item -> {
                if (!item.isTransformable()) {
                    bContainsUntransformableElems.set(true);
                    return;
                }
            });
        });

        return !bContainsUntransformableElems.get();
    }
    /**
     * Requires item and child insertion to be allowed through the whole capability chain, and
     * excludes locked groups and assemblies.
     */
    public boolean canBeSetAsActiveGroup()
    {
        return !isLocked()
                && !isAssembly()
                && allowsOperation(RvDEItemGroup.OPERATION_INSERT_ITEM)
                && allowsOperation(RvDEItemGroup.OPERATION_INSERT_CHILD);
    }

    /**
     * Delegates to the structure node; a group without a node gets an empty list.
     */
    @Override
    public List<IRvMenuItem> getContextualMenuItems(final RvContextMenuEvent e) {
        if (getGroupStructureNode() != null) {
            return getGroupStructureNode().getContextualMenuItems(e);
        }

        return new ArrayList<>(0);
    }

    /**
     * Replaces all explicit settings with a copy of the given ones. Null clears them, which makes
     * every operation allowed again under getMyCapability's default; allowsAllOperations relies on
     * this. The CAPABILITIES metadata is rewritten to match, and becomes an empty string when
     * cleared.
     */
    public void setMyCapability(RvConfigurationManager capabilities, boolean bFireEvent)
    {
        capabilityManager = new RvConfigurationManager();
        if (capabilities != null)
        {
            for (int i = 0; i < capabilities.nbConfigurationItems(); i++)
            {
                final int key = (int) capabilities.configurationItemKey(i);
                capabilityManager.setConfigurationItem(key, (boolean) capabilities.getConfigurationItem(key));
            }
        }
        m_metadataSet.addMetadata("CAPABILITIES", capabilitiesToString(capabilityManager));

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
        }
    }
    /**
     * This group's own capability, without the parent chain. The default group is always denied
     * the five operations that act on itself, and a group holding transient data cannot be shared;
     * both rules are tested before the stored settings, so a stored value cannot override them.
     */
    private boolean getMyCapability(int type)
    {
        if (isDefaultGroup())
        {
            switch (type)
            {
                case OPERATION_MOVE_ME: return false;
                case OPERATION_MODIFY_ME: return false;
                case OPERATION_DELETE_ME: return false;
                case OPERATION_SHARE_ME: return false;
                case OPERATION_APPROPRIATE_ME: return false;
            }
        }

        if ((null != m_relatedTransientData) && (type == OPERATION_SHARE_ME))
        {
            return false;
        }

        // Operations without an explicit setting are allowed
        if (!capabilityManager.containsConfigurationItem(type))
        {
            return true;
        }

        return (boolean) capabilityManager.getConfigurationItem(type);
    }
    /**
     * Inverse of capabilitiesToString: "1=0;3=1" gives move denied and delete allowed, and any
     * value other than "1" reads as false. Null or empty input returns null, which setMyCapability
     * treats as no explicit settings. An entry without "=" or with a non-numeric code throws.
     */
    private static RvConfigurationManager capabilitiesFromString(String str)
    {
        if (str == null || str.equals("")) return null;
        RvConfigurationManager capabilities = new RvConfigurationManager();
        String[] strTmp = str.split(";");
        for (int i = 0; i < strTmp.length; i++)
        {
            String[] strTmp2 = strTmp[i].trim().split("=");
            int optype = Integer.parseInt(strTmp2[0].trim());
            boolean val = (strTmp2[1].trim().equals("1"));
            capabilities.setConfigurationItem(optype, val);
        }
        return capabilities;
    }
    // Serialised as "operation=1;operation=0;..."
    private static String capabilitiesToString(@Nullable RvConfigurationManager capabilities)
    {
        // Null gives an empty string, the same result as a manager without entries.
        if (capabilities == null) return "";
        String str = "";

        Set<Map.Entry<Object, Object>> set = capabilities.getiterableSet();
        for (Map.Entry<Object, Object> entry : set)
        {
            int optype = (int) (entry.getKey());
            boolean val = (boolean) (entry.getValue());
            // The ";" goes only between entries, e.g. 2 set to false and 3 set to true give
            // "2=0;3=1".
            str += (((str.equals("")) ? "" : ";") + optype + "=" + ((val) ? "1" : "0"));
        }

        return str;
    }


    /**
     * System groups, the current default group and groups of a transient tree cannot be locked;
     * isPropertyEditable uses this for the LOCK property.
     */
    public boolean canLock() {
        if (isSystemGroup()) {
            return false;
        }

        if (this == RvSelectionManager.getDefaultGroup()) {
            return false;
        }

        if (RvDE.isTransient(this)) {
            return false;
        }

        return true;
    }
    /**
     * No-op when the state is already as requested or the group has no DE. Locking makes the group
     * read-only but movable, so isLocked, which tests OPERATION_MODIFY_ME, becomes true; unlocking
     * clears all explicit settings. The database update targets the metadata part because
     * capabilities are stored in the CAPABILITIES metadata.
     */
    public void setLocked(boolean val, boolean bUpdateInDB)
    {
        if (isLocked() == val ||
                getDE() == null) {
            return;
        }

        if (val) {
            setCapabilityReadOnlyMovable(false);
        } else {
            allowsAllOperations(false);
        }

        if (bUpdateInDB && getDE().databaseManager() != null) {
            getDE().databaseManager().updatePartialGroup(this, ASCII_TAG_GROUP_METADATA_BEGIN, true);
        }
    }


    /**
     * No-op for a group that already is an assembly. Otherwise collects the remarkable direct
     * items and child groups and hands them to the private assemble, which marks the whole
     * subtree.
     */
    public void assemble(boolean bFireEvent)
    {
        if (isAssembly())
        {
            return;
        }
        List<RvDENode> vRemarkableItems = new ArrayList<>();
        if (null != m_items)
        {
            for (RvDENode item : m_items)
            {
                if (isRemarkable(item))
                {
                    vRemarkableItems.add(item);
                }
            }
        }
        List<RvDENode> vRemarkableGroups = new ArrayList<>(m_children.size());
        for (RvDENode group : m_children)
        {
            if (isRemarkable(group))
            {
                vRemarkableGroups.add(group);
            }
        }
        assemble(vRemarkableItems, vRemarkableGroups, bFireEvent);
    }
    /**
     * When this group is the active group, the DE's default group becomes active before
     * assembling, since canBeSetAsActiveGroup rejects assemblies.
     */
    public void assemble(boolean bEnsureUnactiveGroup, boolean bFireEvent) {
        if (this == RvSelectionManager.getActiveGroup()
                 && getDE() != null) {
            getDE().setItemGroupActive(getDE().getDefaultGroup(), bFireEvent);
        }

        assemble(bFireEvent);
    }

	//----------------------------------------------------------------------------

	
	//----------------------------------------------------------------------------
	
	/**
	 * Checks if the given raw DE item is remarkable.
	 * We evaluate the REMARKABLE rule action on this node.
	 * @param item a given RvDENode (can be either an RvDEItem or an RvDEItemGroup)
	 * @return true if remarkable (this is if a rule tells us so).
	 */
	public static boolean isRemarkable(RvDENode item)
	{
		// Walks the current rule tree over this node; reaching any REMARKABLE action sets the
		// flag, so one matching rule is enough. AtomicBoolean serves as a holder the lambda can
		// write to.
		final AtomicBoolean bRemarkable = new AtomicBoolean(false);
		
		Consumer<RuleNode> whatToApply = nodeRuleAction ->
		{
			RuleAction a = (RuleAction) nodeRuleAction;			
			if (a.getType() != RuleAction.RuleActionType.REMARKABLE)
				return;
			
			bRemarkable.set(true);
			Rvlog.logger.debug("Action: isRemarkable " + item.name());
		};
		
		RvRuleManager man = RvRuleManager.getCurrent();
		if (man.verbosity() > 2)
			Rvlog.logger.debug("Applying custom remarkable rules for " + item.name());
        man.walkNodes(whatToApply, item);

		return bRemarkable.get();

	}

	/**
	 * Does this node automatically contain at least one remarkable node? Note that remarkability checks can be defined in the rule manager.
	 * @return true if this group, one of its descendant groups or one of their items is remarkable.
	 */
	public boolean containsRemarkableNode()
	{
		// One-element array used as a holder the lambda can write; once true, the remaining groups
		// return at once.
		final boolean[] res = new boolean[1];
		res[0] = false;
		
		forAllGroupsRecursiveIncludingMe(group ->
		{
			if (res[0])
				return;
			
			if (isRemarkable(group))
			{
				res[0] = true;
				return;
			}
			
			// The return inside the loop ends only this group's visit; the res[0] check at the top
			// of the lambda then skips every later group.
			if (group.m_items != null)
			{
	            for (RvDENode item : group.m_items)
	            {
	    			if (isRemarkable(item))
	    			{
	    				res[0] = true;
	    				return;
	    			}
	
	    		}
			}
		});
		
		return res[0];
	}

	/**
	 * Assembles this group.
	 * All child groups are assembled recursively first, then this group is marked as an assembly.
	 * @param vRemarkableItems not used
	 * @param vRemarkableGroups not used
	 * @param bFireEvent whether modification events are fired
	 */
	@SuppressWarnings("unchecked")
	private void assemble(@Nullable List<RvDENode> vRemarkableItems, @Nullable List<RvDENode> vRemarkableGroups,
			boolean bFireEvent)
	{	
		// The cached flat list is dropped so addAssemblyToFlatList rebuilds it over the whole
		// subtree once the group is an assembly.
		m_itemsFlatList = null;
		
		// child groups that already were assemblies
		@SuppressWarnings("rawtypes")
		List assemblyChildren = new ArrayList();
		
		// Records which descendants already were assemblies before this call. The newly assembled
		// ones fire their own events through the recursive assemble, while the others return early
		// there, so they get their metadata event in the loop below.
		forAllChildrenRecursive(group ->
		{
			if (group.isAssembly())
				assemblyChildren.add(group);
		});

		// Each descendant is assembled with the public method, which returns at once for groups
		// already assembled. forAllChildrenRecursive visits parents before children, so a child's
		// assemble recurses into its own subtree first and the later visits to those grandchildren
		// return early.
		forAllChildrenRecursive(group ->
		{
			group.assemble(bFireEvent);
		});
	
		
		// The flag is set only after all descendants; then the bounding box is dirtied up through
		// the ancestors and the shared root is marked for update.
		addMetadata(IS_ASSEMBLY, "1", false);
		setDirtyBoundingBox(true, false);
		setDirtyShare();
		if (bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);

			// Each descendant that was already an assembly gets a metadata event; the
			// GROUP_MODIFIED inside the loop is fired on this group, once per such descendant.
			for (RvDEItemGroup child : (List<RvDEItemGroup>) assemblyChildren)
			{
				child.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
				fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
			}
		}
	}

	/**
	 * Stores the IDs of the given nodes, separated by spaces, as metadata under the given key.
	 */
	private void addMetaListOfIDs(List<RvDENode> vRemarkableNodes, String sKey)
	{
		// The old entry is removed first, so a null or empty list leaves no key behind; IDs 4 and
		// 9 are stored as "4 9".
		removeMetadata(sKey, false);
		if (RvUtil.isNullOrEmpty(vRemarkableNodes))
			return;
		
		List<String> vRemarkableIDs = new ArrayList<>();
		for (RvDENode item : vRemarkableNodes)
			vRemarkableIDs.add(String.valueOf(item.id())); 
		
		addMetadata(sKey, String.join(" ", vRemarkableIDs), false);		
	}
	
	//----------------------------------------------------------------------------
	/**
	 * Unpacks an assembly group: the assembly flag is removed from this group
	 * (and, optionally, from all its children recursively).
	 * Nothing happens if this group lies inside an ancestor assembly and unpacking subassemblies is not allowed.
	 * @param bFireEvent
	 * @param bRecursive
	 * @return false if the group could not be unpacked
	 */
	public boolean disassemble(boolean bFireEvent, boolean bRecursive)
	{
		// Unpacking a group that sits inside another assembly is refused unless the configuration
		// allows it.
		boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
		
		if (hasAncestorAssembly() && !bAllowUnpackSubassemblies)
			return false;
		
		// Without a cached list, forAllItemsRecursive falls back to the live recursive stream.
		m_itemsFlatList = null;
		
		removeMetadata(IS_ASSEMBLY, false);

		if (bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
		}
		
		// Children are unpacked after this group, so their hasAncestorAssembly check no longer
		// sees this group; an assembly higher up can still stop them. Their return values are not
		// collected.
		if (bRecursive) forAllChildrenRecursive(group -> group.disassemble(bFireEvent, true));
		return true;
	}

	@Override
	public boolean isAssembly()
	{
		// Only the exact value "1" counts; missing or empty metadata means not an assembly.
		String sval = getStringMetadata(IS_ASSEMBLY);
		if (RvUtil.isNullOrEmpty(sval))
			return false;
		return "1".equals(sval);
	}
	
	/**
	 * Is one of the ancestors of this group an assembly?
	 * @return
	 */
	public boolean hasAncestorAssembly()
	{
		///////////////////////////
		// do we have an assembly parent?
		RvDEItemGroup parent = getParent();
		// Recursive walk up the parent chain that becomes true at the first ancestor that is an
		// assembly.
		if (parent == null)
			return false;
		
		if (!parent.isAssembly() && !parent.hasAncestorAssembly())
			return false;
		
		return true;
	}
	
	/**
	 * Checks if a given frame is supposed to display this item 
	 * @param panel
	 */
	@Override
	public boolean checkIfShouldBeDisplayed(@Nullable RvPanel panel)
	{
		// A group counts as shown in a view only when all of its items and child groups are (see
		// isDrawnOnPovView); a null panel and unknown frame types give false.
		if (panel == null)
			return false;

		/////////////////////////
		switch (panel.frameType())
		{
			case POV:
				return isDrawnOnPovView();
				
			case TOP_VIEW:
				return isDrawnOnTopView();
			
			case VIEW3D:
				return isDrawnOn3DView();
		
			default:
				return false;
		}
	}
	
	/**
	 * Returns the parent group of this group.
	 * @return
	 */
	@Override
	public RvDEItemGroup getParent()
	{
		return m_parent;
	}

	/**
	 * Returns the assembly root of this element: the highest ancestor reached through an unbroken chain of assemblies starting at this group.
	 * @return null if this group is not an assembly
	 */
	@Override
	public RvDEItemGroup getAssemblyRoot()
	{
		// Climbs while the parent is also an assembly. With A (not an assembly) > B (assembly) > C
		// (assembly), starting at C the loop moves to B, whose parent A is not an assembly, and
		// returns B.
		RvDEItemGroup thisLevel = this;
		
		while (thisLevel != null)
		{
			boolean isThisLevelAnAssembly  = thisLevel.isAssembly();
			if (!isThisLevelAnAssembly)
				return null;
			RvDEItemGroup thisLevelParent = thisLevel.getParent();
			
			if ((thisLevelParent == null) || (!thisLevelParent.isAssembly()))
				return thisLevel;
			
			thisLevel = thisLevelParent;			
		}
		
		return null;
	}
	
	@NotNull
	public List<RvDEItem> getAssemblyRemarkableItems()
	{
		// Empty for a group that is not an assembly or has no DE; only direct items are tested,
		// not items of child groups.
		List<RvDEItem> remarkableItems = new ArrayList<>();
		
		if (!isAssembly())
			return remarkableItems;
		
		RvDE myDE = getRelatedDE();
		if (myDE == null)
			return remarkableItems;
		
		for (RvDEItem child : m_items)
			if (isRemarkable(child))
				remarkableItems.add(child);
				
		return remarkableItems;
	}
	
	@NotNull
	public List<RvDEItemGroup> getAssemblyRemarkableChildren()
	{
		// Empty for a group that is not an assembly or has no DE; only direct children are tested,
		// not deeper groups.
		List<RvDEItemGroup> remarkableGroups = new ArrayList<>();
		
		if (!isAssembly())
			return remarkableGroups;
		
		RvDE myDE = getRelatedDE();
		if (myDE == null)
			return remarkableGroups;
		
		for (RvDEItemGroup child : m_children)
			if (isRemarkable(child))
				remarkableGroups.add(child);
				
		return remarkableGroups;
	}
	
	/**
	 * Inherited from the nearest ancestor holding transient data, so any group inside a transient
	 * tree resolves to the data of that tree's root.
	 */
	public RvTransientData relatedTransientData()
	{
		if (m_relatedTransientData != null)
			return m_relatedTransientData;
		
		if (m_parent == null)
			return null;
		
		return m_parent.relatedTransientData();
	}
	
	/**
	 * Null when the group is not inside a transient tree.
	 */
	public Path getTransientPath()
	{
		RvTransientData data = relatedTransientData();
		return (data != null) ? data.getPathFull() : null;
	}
	
	public void setRelatedTransientData(@Nullable RvTransientData data)
	{
		m_relatedTransientData = data;
	}
	
	/**
	 * The path, i.e. where this group is located.
	 */
	public String path()
	{
		// Names joined with "/" from the topmost group down, e.g. R > A > B gives "R/A/B".
		String relativePath = name();
		
		if (m_parent == null)
			return relativePath;
			
		return m_parent.path() + "/" + relativePath;
	}
	
	//-------------- Links

	/**
	 * Returns the project the DE belonging to this group belongs to, null if unknown.
	 * @return
	 */
	@Override
	public RvProject getRelatedProject()
	{
		return RvProjectManager.getRelatedProject(this, RvProject.class);
	}

	@Override
	public RvSiteStructure getRelatedSiteStructure()
	{
		RvProject relatedProject = getRelatedProject();
		return (relatedProject != null) ? relatedProject.getSiteStructure() : null;
	}
	
	@Override
	public RvGroupStructure getRelatedGroupStructure()
	{
		RvDE relatedDE = getDE();
		return (relatedDE != null) ? relatedDE.getGroupStructure() : null;
	}

	
	/**
	 * Returns the related DE containing this group, null if unknown.
	 */
	@Override
	public RvDE getRelatedDE()
	{
		// Resolved through the project, unlike getDE, which goes through the group structure node.
		RvProject relatedProject = getRelatedProject();
		return (relatedProject != null) ? relatedProject.getDE() : null;
	}

	@Override
	@NotNull
	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	/**
	 * Calls a method on this object by name.
	 * @param methodNameWithPossibleStringArgument
	 * @return
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		// Reflective dispatch by method name through RvMethodHandler, with this group as the
		// target.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}
	
	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent)
	{
		// The entry is stored even when no event is fired; callers that batch several changes fire
		// only on the last one.
		m_metadataSet.addMetadata(key, val);
		
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
	}
	
	@Override	
	public void removeMetadata(String key, boolean bFireEvent)
	{
		m_metadataSet.removeMetadata(key);
		
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
	}
	
	public List<RvDEItemGroup> setDateLastModified_DUM(Date aDate, List<RvDEItemGroup> groupsWhoseDateWasModified)
	{
		// Sets the same date on this group and every ancestor, appending each group in order from
		// this group upward, e.g. C inside B inside A returns [C, B, A]. A null list is replaced
		// by a new one. No event is fired.
		List<RvDEItemGroup> groupsWhoseDateWasModifiedUpdated = groupsWhoseDateWasModified;
		
		if (groupsWhoseDateWasModifiedUpdated == null)
			groupsWhoseDateWasModifiedUpdated = new ArrayList<RvDEItemGroup>();
		
		m_dateLastModified = aDate;
		groupsWhoseDateWasModifiedUpdated.add(this);
	
		if (m_parent != null)
			groupsWhoseDateWasModifiedUpdated = m_parent.setDateLastModified_DUM(aDate, groupsWhoseDateWasModifiedUpdated);
		
		return groupsWhoseDateWasModifiedUpdated;
	}
	
	public void fireEvent(@NotNull RvGroupStructureEvent e)
	{
		// Dropped silently when the group has no structure node or the node has no structure;
		// otherwise the event is bound to this node before dispatch.
		if (m_gsNode == null)
			return;
		RvGroupStructure structure = m_gsNode.structure();
		if (structure == null)
			return;
		
		e.setNode(m_gsNode);
		structure.fireEvent(e);
	}
	
	@Override
	public void fireEvent(@NotNull RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData)
	{
		// Same silent drop as above when the group is not attached to a structure.
		if (m_gsNode == null)
			return;
		RvGroupStructure structure = m_gsNode.structure();
		if (structure == null)
			return;		
	
		structure.fireEvent(typeEvent, m_gsNode, bLightOperation, userData);
	}
	
	@Override
	public boolean setDateModified(Date aDate, boolean bFireEvent)
	{
		// When the single-date setter reports no change, false is returned and ancestors are not
		// visited. Otherwise the date climbs to every ancestor, each marking its share dirty and
		// firing its own event when asked.
		if (!setDateLastModified_DUM(aDate))
			return false;
		
		if (bFireEvent)
		{
			setDirtyShare();
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.datelastmodified);
		}
		
		/////////
		if (m_parent != null)
			m_parent.setDateModified(aDate, bFireEvent);
		
		return true;
	}
	
	public int creatorId()
	{
		return m_creatorId;
	}

	public void setCreatorId(int id)
	{
		m_creatorId = id;
	}

	@Reflect
	@Deprecated
	public String hyperlink()
	{
		return m_hyperPath.toString();
	}
	
	@Override
	public HyperPath getHyperlink()
	{
		return m_hyperPath;
	}
	
	public void openlink()
	{
		HyperPath.open(m_hyperPath.getURI());
	}

	@Override
	public void setHyperlink(HyperPath lnk, boolean bFireEvent)
	{
		m_hyperPath = lnk;
		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.hyperlink);
	}
	
	@Override
	public String getDateModifiedAsString()
	{
		// A new formatter is created per call because SimpleDateFormat instances are not
		// thread-safe. There are two spaces between date and time. The result is an empty string
		// when there is no modification or creation date.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");
		return dateLastModified() == null ? "" : df.format(dateLastModified());
	}

	@Override
	public String getCreatorName()
	{
		// Returns the numeric creator id as text; no name lookup happens here.
		return Integer.toString(m_creatorId);
	}
	
	@Override
	public String printType()
	{
		return RvTranslation.getString("PM_RvDEItem.ttc.LabelGroup");
	}

	@Override
	public String getComments()
	{
		return m_comment;
	}

	@Override
	public boolean setComments(String comment, boolean bFireEvent)
	{
		m_comment = comment;

		if (bFireEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.comment);
		return true;
	}
	
	//--------------------
	
	
	/**
	 * Gets the root ancestor.
	 * @return the root-most ancestor. Know that if the current group has only 1 parent, the parent will be the root. The method getRootAncestor() is intended for groups situated at least 1 layer below the root!
	 */
	public RvDEItemGroup getRootAncestor()
	{
		// Returns the ancestor just below the topmost group. With Top > A > B > C, calling on C
		// finds A's parent Top still present and recurses into B, where Top has no parent, so A is
		// returned. The group must have a parent.
		RvDEItemGroup parent = m_parent.getParent();
		
		if ((parent == null) || (parent.getParent() == null))
			return m_parent;
		
		return m_parent.getRootAncestor();
	}
	
	@Override
	public boolean setParent(RvDENode node)
	{
		// Only group nodes can be parents; any other node is refused with false.
		if (node instanceof RvDEItemGroup)
			return setParent_DUM((RvDEItemGroup)node);
		return false;
	}
	
	/**
	 * Sets the parent of this group to another group.
	 * Does not change the group structure itself!!! This is considered a low level function.
	 * @param parent
	 */
	public boolean setParent_DUM(RvDEItemGroup parent)
	{
		// Clears only this group's flat list. Detaching with null remembers the former parent in
		// m_oldParent; the new parent's bounding box and those of its ancestors are dirtied. The
		// group is not added to the new parent's child list here; addChild does that.
		m_itemsFlatList = null;
		
		if (parent == null)
		{
			m_oldParent = m_parent;
		}
		
		m_parent = parent;
		if (m_parent != null)
			m_parent.setDirtyBoundingBox(true, false);
		return true;
	}

	/**
	 * Executes the given method for this group and recursively for all the children (including children of children etc.)
	 * @param whatToDo
	 */
	public void forAllGroupsRecursiveIncludingMe(Consumer<RvDEItemGroup> whatToDo)
	{
		// Pre-order: a group is visited before its descendants, and siblings in list order.
		if (whatToDo == null)
			return;
		
		/////
		whatToDo.accept(this);
		
		////
		forAllChildrenRecursive(whatToDo);
	}
	
	/**
	 * Executes the given method recursively for all the children (including children of children etc.)
	 * @param whatToDo
	 */
	public void forAllChildrenRecursive(Consumer<RvDEItemGroup> whatToDo)
	{
		// Mutual recursion with forAllGroupsRecursiveIncludingMe. m_children is a plain ArrayList,
		// so a callback that adds or removes children of a group being iterated makes the
		// iteration throw ConcurrentModificationException.
		if (whatToDo == null)
			return;
		
		/////
		for (RvDEItemGroup group : m_children)
		{
			group.forAllGroupsRecursiveIncludingMe(whatToDo);
		}		
	}
	
	/**
	 * Executes the given method for all the direct children (not including the children of children etc.)
	 * @param whatToDo
	 */
	public void forAllChildren(Consumer<RvDEItemGroup> whatToDo)
	{
		if (whatToDo == null)
			return;
		
		m_children.forEach(whatToDo);
	}

	/**
	 * Executes the given method for all the items in this group (excluding items in children groups!!!)
	 * @param whatToDo
	 */
	public void forAllItems(Consumer<RvDEItem> whatToDo)
	{
		// m_items is copy-on-write, so the callback may add or remove items; the iteration runs
		// over the snapshot taken when it started.
		if (whatToDo == null)
			return;
		
		/////
		m_items.forEach(whatToDo);		
	}
	
	/**
	 * Executes the given method recursively for all the items in this group (including items in children groups or in children groups of children etc.)
	 * @param whatToDo
	 */
	public void forAllItemsRecursive(Consumer<RvDEItem> whatToDo)
	{
		// For an assembly the flat list is built once and then reused; ordinary groups have no
		// list and walk the recursive stream on each call.
		addAssemblyToFlatList();
		forEachItemInFlatList(whatToDo);	
	}
	
	/**
	 * Executes the given method for all child groups recursively and for all the items in this group and in all children recursively.
	 * @param whatToDo
	 */
	public void forAllElementsRecursive(Consumer<RvDEElement> whatToDo)
	{
		// All descendant groups first, not this group itself, then every item of the subtree.
		forAllChildrenRecursive
		(
			group -> whatToDo.accept(group)
		);
		
		forAllItemsRecursive
		(
			item -> whatToDo.accept(item)
		);
			
	}

	
	/**
	 * Adds all items recursively attached to this assembly to a flat list.
	 * Does nothing if the item is not an assembly.
	 * Note that this method does not necessarily add children of regular groups!
	 */
	private void addAssemblyToFlatList()
	{
		// An empty list is treated as missing and rebuilt, so an assembly without any items
		// rebuilds it on every call.
		if (!isAssembly())
			return;
		
		if (!RvUtil.isNullOrEmpty(m_itemsFlatList))
			return;
		
		///////////
		synchronized (this)
		{
			// Children are walked with forAllItemsRecursive, so a child assembly's own cached list
			// is reused or built along the way.
			m_itemsFlatList = new ArrayList<>();  
			m_itemsFlatList.addAll(m_items);
			for (RvDEItemGroup child : m_children)
			{
				if (child == null)
					continue;
				
				/////////
				child.forAllItemsRecursive(item -> m_itemsFlatList.add(item));
			}
		}
	}
	
	/**
	 * Runs the given method on each item of m_itemsFlatList, or of the recursive item stream if there is no flat list.
	 * @param whatToDo
	 */
	private void forEachItemInFlatList(Consumer<RvDEItem> whatToDo)
	{
		// Without a cached list the items are streamed live, so changes made since the last call
		// are seen.
		if (m_itemsFlatList != null)
		{
			if (whatToDo != null)
				m_itemsFlatList.forEach(whatToDo);
		}
		else
			itemStreamRecursive().forEach(whatToDo);
	}
	
	/**
	 * Returns a stream consisting of the items in this group PLUS the item streams from children groups recursively.
	 * Note that if we have an assembly in mind, please call addAssemblyToFlatList() first, because that method will significantly improve performance.
	 * @return
	 */
	public Stream<RvDEItem> itemStreamRecursive()
	{
		// Order is this group's items, then each child's recursive stream in child order, i.e.
		// depth-first pre-order.
		Stream<RvDEItem> myItems= itemStreamLocal();
		
		//////////////
		if (RvUtil.isNullOrEmpty(m_children))
			return myItems;
		
		return Stream.concat
		(
			myItems, 
			m_children.stream().flatMap(RvDEItemGroup::itemStreamRecursive)
		);
	}
	
	/**
	 * Returns the items in this group as a stream.
	 * @return
	 */
	private Stream<RvDEItem> itemStreamLocal()
	{
		Stream<RvDEItem> myItems;
		
		if (m_items.isEmpty())
			myItems = Stream.empty();
		else
			myItems = m_items.stream();
		
		return myItems;
	}	
	
	/**
	 * Returns the given item, or all items of the given group recursively, as a flat list.
	 * @param elem
	 * @return null if elem is null
	 */
	public static List<RvDEItem> getItemsFlatList(RvDEElement elem)
	{
		// An item gives a one-element list, a group gives every item of its subtree, and any other
		// element type gives an empty list.
		if (elem == null)
			return null;
		
		List<RvDEItem> vItemsFlat = new ArrayList<>();
		if (elem instanceof RvDEItem)
			vItemsFlat.add((RvDEItem)elem);
		else if (elem instanceof RvDEItemGroup)
		{
			RvDEItemGroup group = (RvDEItemGroup) elem;
			group.forAllItemsRecursive(item -> vItemsFlat.add(item));
		}
		
		return vItemsFlat;
	}
	
	/**
	 * Finds the first (most upright) descending group whose path (the subscription path)
	 * @param startingHere
	 * @param comparePath
	 * @return
	 */
	public static RvDEItemGroup getFirstDescendingSubscriptionRootGroup(RvDEItemGroup startingHere, @NotNull Path comparePath)
	{
		if (startingHere == null)
			return null;
		
		/////////////////
		return startingHere.getFirstDescendingSubscriptionRootGroup(comparePath);
	}
	
	/**
	 * Finds the first (most upright) descending group whose path (the subscription path)
	 * @param comparePath
	 * @return
	 */
	private synchronized RvDEItemGroup getFirstDescendingSubscriptionRootGroup(@NotNull Path comparePath)
	{
		// A group carrying SUBSCRIPTIONPATH metadata ends the search in its branch: it is returned
		// if its path equals comparePath, else null, and its children are not searched. Groups
		// without the key pass the search to their children in order, and the first match wins.
		Path path = null;
		
		//////////////////
		Object metadata = getMetadata("SUBSCRIPTIONPATH");
		if (metadata != null)
		{
			if (metadata instanceof String)
				path = Paths.get((String)metadata);
			else
				path = Paths.get(metadata.toString());
		}
		
		/////////////////
		if (path != null)
			return comparePath.equals(path) ? this : null;
				
		/////////////
		for (RvDEItemGroup child : m_children)
		{
			if (child == null)
				continue;
			
			///////
			RvDEItemGroup foundGroup = child.getFirstDescendingSubscriptionRootGroup(comparePath);
			if (foundGroup != null)
				return foundGroup;
		}
		
		///////
		return null;
	}


	/**
	 * Adds a child.
	 * The parent is also set.
	 * If the child was already present, returns false.
	 * @param child
	 * @return
	 */
	public boolean addChild(RvDEItemGroup child)
	{
		// Same as the two-argument form with the share marked for update.
		return addChild(child, true);
	}

	/**
	 * Adds a child and sets its parent.
	 * @param child
	 * @param bInformWorld whether the share is marked dirty
	 * @return false if the child is null or was already present
	 */
	public boolean addChild(RvDEItemGroup child, boolean bInformWorld)
	{
		// Appends at the end of the list. The child is not removed from the list of a former
		// parent; callers must do that through removeChild.
		if (child == null)
			return false;
		
		m_itemsFlatList = null;
		
		/////////
		if (m_children.contains(child))
			return false;
	
		/////////////
		m_children.add(child);
		child.setParent_DUM(this);
		setDirtyBoundingBox(true, false);
		
		if (bInformWorld)
			setDirtyShare();
	
		return true;
	}
	
	public Path getAttachedDataFolder()
	{
		// Transient groups use the folder of their transient tree; other groups use the DE
		// directory; null when neither is known.
		if (RvDE.isTransient(this))
			return getTransientPath();
		
		/////////////
		RvDE myDE = (getRelatedProject() != null) ? getRelatedProject().getDE() : null;
		return (myDE != null) ? Paths.get(myDE.DEDirectory()) : null;
	}

	/**
	 * Stored by name in the PUBLICATIONSTATUS metadata and read back by getSharedStatusEnum, with
	 * NONE for missing or unknown names. setSharedStatus stores only OK, NEEDUPDATE and ERROR.
	 */
	public static enum SharedStatus
	{
		NONE, // not shared
		REMOVED, // former share but no longer
		NEEDUPDATE, // file of the former share needs to be rewritten because of a local update
		FILEOK, // common case of the file up to date

		// subscription states in target units
		OK, // common case of the subscription up to date

		OUTPENDING, // in Source unit state is OUTPENDING when the subscriber is waiting for the dispatcher user to validate or refuse
		INPENDING, // in target unit means that the OK couldn't take place because the user of this unit didn't accept subscription
		INVALIDATED, // in Source unit, the target unit states invalid subscription

		// subscription states in source units
		INREFUSED, // in source means that the source unit refused to allow subscription
		OUTREFUSED, // in source means that the source unit refused to allow subscription but has been notified of this by the target
		OUTVALIDATED, // in source means that the source notified the target about its decision to allow subscription

		// error management
		CANCELED, // PUBLISHER declares Cancelled
		ERROR
		// Subscriber has an error

	}

	/**
	 * GroupProperty change, included which part is changed in PropertyChangeEvent
	 */
	public static enum GroupProperty implements IProperty
	{
		/**
		 * Group-level properties appended to the inherited ones in getAllPropertiesStream;
		 * getValue, setValueDirect and isPropertyEditable switch on them.
		 */
		PROPAGATE(TypeField.BOOLEAN),

		/**
		 * changes the transparency used for displaying the primitives of the group
		 */
		TRANPARENCY(TypeField.BOOLEAN),

		EXPORT(TypeField.BUTTON),

		/** specific notification about the sharing of the group */
		SHARE(TypeField.BUTTON), LOCK(TypeField.BOOLEAN), LIST_ASSEMBLY(
				TypeField.PROVIDER_LIST), PIVOTS_DRAWN(TypeField.BOOLEAN);

		private TypeField m_typeField;

		private GroupProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}

	}

	/**
	 * Copies this group under the given parent and moves the copy so that the source point lands on the target point.
	 */
	public RvDEItemGroup cloneAndTranslateAtPosition(boolean bInvertYZ, double scaleToMeters,
			@NotNull Points.Point3d sourceInDataSys, @NotNull Points.Point3d targetInCommon, @NotNull RvDEItemGroup parentGroup,
			boolean bAllowTexture, boolean bAssemble) {
		// The copy is made under parentGroup and then moved so that sourceInDataSys lands on
		// targetInCommon. Returns null when there is no target or copying fails.
		if (targetInCommon == null)
			return null;

		// The move matrix is built before copying, in the parent's project, with the given axis
		// swap and metre scale.
		Matrices.Mat4d matToTarget = getMatDataToUser(sourceInDataSys, targetInCommon, parentGroup.getRelatedProject(), bInvertYZ,
				scaleToMeters);

		RvDEItemGroup grpCpy = null;

		Path srcAttachedFilePath = getAttachedDataFolder();
		File srcAttachedFileDir = srcAttachedFilePath != null ? srcAttachedFilePath.toFile() : null;

		try {
			// The group is serialised into an in-memory binary buffer and loaded back under
			// parentGroup, the same format used for export. Attached data is mapped only for
			// transient groups, whose files live in their transient folder.
			byte[] bytes = RvIoBinaryRV3D.getBufferBinaryRV3D(this, true, true, true);
			Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap = RvDE.isTransient(this)
					? RvLoaderBinaryRV3D.getAttachedDataMap(srcAttachedFileDir)
					: null;
			grpCpy = RvIoBinaryRV3D.addToDEBufferBinaryRV3D(bytes, parentGroup, color(), bAllowTexture, srcAttachedFileDir, attachedDataMap,
					false, null, name(), null);
			if (bAssemble)
				grpCpy.assemble(true);
		} catch (Exception e1) {
			Rvlog.logger.error("error in processDropInternal");
			Rvlog.logger.error(Rvlog.toString(e1));
		}

		if (grpCpy == null)
			return null;

		// With this constant true, the move goes through the live-move path: the matrix is stored
		// as move params, applied through the manipulator, then
		// acknowledgeStructureModificationDone finishes it via finishMatrixModified.
		final boolean SETTING_MOVE_LIVE = true;
		if (SETTING_MOVE_LIVE) {
			grpCpy.startMoveLive();
			grpCpy.getMoveParamsDirect().setMatrix(matToTarget);
			RvManipulator.applyMatrix(grpCpy, matToTarget, false);
			grpCpy.acknowledgeStructureModificationDone();
		} else {
			RvConfigurationManager referenceProperties = grpCpy.getCurrentProperties();
			boolean bFireEvent = true;
			boolean bLightOperation = false;
			grpCpy.applyTransformToStructure(matToTarget, referenceProperties, true, false, bFireEvent, bLightOperation);
		}

		// The copy is shown in POV and top views, and in 3D only when the main 3D panel is shown;
		// draw events are held back in favour of the single GROUP_MODIFIED below.
		RvIoBinaryRV3D.DrawParams drawParams = new RvIoBinaryRV3D.DrawParams();
		drawParams.inPOV = true;
		drawParams.inTOP = true;
		drawParams.in3D = RvAppState.ifCurrent(as -> as.getMainPanel3D().isShown(), false);
		drawParams.fireEvents = false;
		drawParams.apply(grpCpy);

		if (grpCpy != null) {
			grpCpy.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
		}
		return grpCpy;
	}

	@Override
	public boolean addChild(RvDENode rvDENode) {
		if (rvDENode instanceof RvDEItemGroup)
			return addChild((RvDEItemGroup) rvDENode);
		return false;
	}

	public boolean removeChild(RvDEItemGroup child) {
		// Returns true even when the child was not in the list; the child's parent link is left as
		// it is.
		if (child == null)
			return false;

		m_itemsFlatList = null;

		if (m_children.contains(child))
			m_children.remove(child);

		setDirtyBoundingBox(true, false);
		setDirtyShare();
		return true;
	}

	@Override
	protected boolean removeChild(RvDENode nodeChild) {
		if (nodeChild instanceof RvDEItemGroup)
			return removeChild((RvDEItemGroup) nodeChild);
		return false;
	}

	public void setDirtyShare() {
		// Marks the topmost shared group of the chain, possibly this one, as NEEDUPDATE so its
		// shared file gets rewritten. Skipped without app state, without a shared group above, or
		// when the status already is NEEDUPDATE.
		RvDEItemGroup sharedGroup = getSharedGroupRoot();
		if (m_appState != null && sharedGroup != null)
			if (SharedStatus.NEEDUPDATE != sharedGroup.getSharedStatusEnum())
				m_appState.setShareStatus(sharedGroup, SharedStatus.NEEDUPDATE);
	}

	public boolean isDirtySharedGroupRoot() {
		// True only on the shared root itself while it waits for its file to be rewritten.
		RvDEItemGroup sharedGroup = getSharedGroupRoot();
		if (sharedGroup != null && sharedGroup == this)
			return SharedStatus.NEEDUPDATE == sharedGroup.getSharedStatusEnum();
		return false;
	}

	/**
	 * Remove all children items and all direct children.
	 */
	public void removeAllChildren(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion) {
		// Passes bCompile true, so only this top-level call dirties the ancestors' boxes and marks
		// the share.
		removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion, true);
	}

	/**
	 * Ancestors are dirtied one after another up to the root, each without child propagation;
	 * descendants are all dirtied, each only for itself. Every cached box contains its children's
	 * boxes, so any change has to reach upward.
	 */
	public void setDirtyBoundingBox(boolean bPropragateToAncestors, boolean bPropagateToChildren) {
		setDirtyBoundingBox();
		if (bPropragateToAncestors)
			if (m_parent != null)
				m_parent.setDirtyBoundingBox(bPropragateToAncestors, false);
		if (bPropagateToChildren)
			forAllChildrenRecursive(grp -> grp.setDirtyBoundingBox(false, false));
	}

	/**
	 * Remove all children items and all direct children.
	 */
	private void removeAllChildren(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion, boolean bCompile) {
		// The flat list is dropped because items and children below are about to change.
		m_itemsFlatList = null;

		//// remove children items
		if (!m_items.isEmpty())
			if (bForceDeletion || allowsOperation(OPERATION_DELETE_ITEM)) {
				// Items go only when forced or when item deletion is allowed through the
				// capability chain; the HR counters are reset with them.
				m_items.clear();
				m_itemsNbPoints3DHR = 0;
				m_itemsNbTriangles3DHR = 0;
			}

		//// remove children directly
		List<RvDEItemGroup> vToRemove = new ArrayList<>();
		// Forced removal drops every child except default and system groups, unless those are
		// forced too; without force a child goes only if it may delete itself. A forced but kept
		// system child still has its content emptied.
		for (RvDEItemGroup child : m_children) {
			boolean bRemoveChildContent = false;
			if (bForceDeletion) {
				if (bAlsoForceSystemGroupDeletion)
					vToRemove.add(child);
				else {
					if (!child.isDefaultGroup() && !child.isSystemGroup())
						vToRemove.add(child);
				}
				bRemoveChildContent = true;
			} else if (child.allowsOperation(OPERATION_DELETE_ME)) {
				vToRemove.add(child);
				bRemoveChildContent = true;
			}
			// Content is emptied recursively with bCompile false, so only the top call dirties
			// ancestors and the share.
			if (bRemoveChildContent)
				child.removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion, false);
		}
		// Removal happens after the loop because m_children is a plain ArrayList. The removed
		// children keep their parent link.
		for (RvDEItemGroup grpToRemove : vToRemove)
			m_children.remove(grpToRemove);
		// With bCompile false, as in the recursive calls, only this group's own box is dirtied.
		setDirtyBoundingBox(bCompile, false);
		if (bCompile)
			setDirtyShare();
	}

	/**
	 * Invalid boxes are ignored; otherwise the box from getBoundingBox is grown in place.
	 */
	public void addToBoundingBox(@Nullable RvBoundingBox bbNew) {
		if (!RvBoundingBox.isValid(bbNew))
			return;
		getBoundingBox().add(bbNew);
	}

	public boolean isDefaultGroup() {
		return m_isDefaultGroup;
	}

	public void setDefaultGroup_DUM(boolean val) {
		m_isDefaultGroup = val;
	}

	/**
	 * Any non-zero system group id makes this a system group.
	 */
	public boolean isSystemGroup() {
		return m_systemGroupId != 0;
	}

	public void setSystemGroupId_DUM(int val) {
		m_systemGroupId = val;
	}

	public int getSystemGroupId() {
		return m_systemGroupId;
	}

	@Override
	@Reflect
	public String name() {
		return m_name;
	}

	@Override
	public boolean isSelected() {
		return RvSelectionManager.isElementSelected(this);
	}

	public Color color() {
		return m_color;
	}

	public boolean getPropagation() {
		return m_bPropagate;
	}

	public void setPropagation(boolean bPropagate) {
		this.m_bPropagate = bPropagate;
	}

	public boolean isOpaque() {
		return m_bOpaque;
	}

	public void setOpaque(boolean bOpaque) {
		m_bOpaque = bOpaque;
	}

	public boolean isAnyRelatedItemOpaque() {
		return itemStreamRecursive().anyMatch(item -> RvColorHelper.isOpaqueConsistency(item.overridenTransparency()));
	}

	/**
	 * PROPAGATE is read through getValue, so m_bPropagate decides both flags passed on.
	 */
	public void setColor(Color color) {
		boolean bPropagate = (Boolean) getValue(GroupProperty.PROPAGATE);
		setColor(color, bPropagate, bPropagate);
	}

	/**
	 * Delegates to the group structure, which applies the colour and fires the event when
	 * bFireEvent is set.
	 */
	@Override
	public void setColor(Color color, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
		RvGroupStructure.setGroupColor(this, color, bFireEvent);
	}

	/**
	 * PROPAGATE decides whether the children also get the transparency.
	 */
	public void setTransparency(boolean value) {
		boolean bPropagateToChildren = (Boolean) getValue(GroupProperty.PROPAGATE);
		RvGroupStructure.setGroupTransparency(this, value, bPropagateToChildren);
	}

	public RvAppState appState() {
		return m_appState;
	}

	/**
	 * A null argument leaves that flag untouched. Each item of the subtree is updated silently;
	 * overlay changes are reported per item at once, view-flag changes are batched into one
	 * database write, and then one group event may follow. The 3D view is forced open when drawn3D
	 * is true and refreshed whenever drawn3D is given; the wait cursor is reset at the end.
	 */
	public void setDisplaySettings(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, Boolean displayname, Boolean displaycomment,
			boolean bFireGroupDrawnModifiedEvent) {
		if (appState() != null) appState().setApplicationWaitCursor(null);
		Thread.yield();
		List<RvDEItem> realItemsToUpdateLaterInDB = updateItemsNowOrLater(drawnin360, drawn2D, drawn3D, displayname, displaycomment);
		updateItemsInDatabaseNow(drawnin360, drawn2D, drawn3D, realItemsToUpdateLaterInDB);
		if (bFireGroupDrawnModifiedEvent)
			fireEvent(RvDEItemEvent.Type.GROUP_DRAWN_MODIFIED, false, null);

		RvAppState appState = appState();
		if (appState != null) {
			if (Boolean.TRUE.equals(drawn3D))
				appState.performAfterAction(RvAppState.OperationType.FORCE_SHOW_3DVIEW, null);
			if (drawn3D != null)
				appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);
			appState().setApplicationDefaultCursor(null);
		}
	}

	/**
	 * Skipped for groups without a DE or database manager, and for transient groups.
	 */
	private void updateItemsInDatabaseNow(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, List<RvDEItem> vItemsToUpdate) {
		if (getDE() == null || getDE().databaseManager() == null || RvDE.isTransient(this))
			return;

		getDE().updateItemsInDatabaseNow(drawnin360, drawn2D, drawn3D, vItemsToUpdate);
	}

	private List<RvDEItem> updateItemsNowOrLater(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, Boolean displayname,
			Boolean displaycomment) {
		// Overlay changes are fired right away; items whose view flags changed are returned for a later database update
		List<RvDEItem> realItemsToUpdateLaterInDB = new ArrayList<RvDEItem>();
		// Items are changed without item events; the caller fires one group event afterwards.
		boolean bFireEvent = false;
		forAllItemsRecursive(item -> {
			boolean bMustUpdateInDBRightNow = false;
			boolean bMustUpdateInDBLater = false;

			// An item is touched only when the requested flag differs from its current value.
			if (drawnin360 != null && item.isDrawnOnPovView() != drawnin360) {
				bMustUpdateInDBLater = true;
				item.setDrawnOnPovView(drawnin360, bFireEvent);
			}

			if (drawn2D != null && item.isDrawnOnTopView() != drawn2D) {
				bMustUpdateInDBLater = true;
				item.setDrawnOnTopView(drawn2D, bFireEvent);
			}

			if (drawn3D != null && item.isDrawnOn3DView() != drawn3D) {
				bMustUpdateInDBLater = true;
				// The 3D flag uses setDrawnOn3DView_DUM, unlike the POV and top flags, which use
				// their event-capable setters with events off.
				item.setDrawnOn3DView_DUM(drawn3D);
			}

			if (displayname != null && item.isNameOverlayShown() != displayname) {
				bMustUpdateInDBRightNow = true;
				item.setDisplayOverlayName(displayname, true, bFireEvent);
			}

			if (displaycomment != null && item.isCommentOverlayShown() != displaycomment) {
				bMustUpdateInDBRightNow = true;
				item.setDisplayOverlayComments(displaycomment, true, bFireEvent);
			}

			// Overlay changes take precedence: such an item fires its own data-modified event and
			// is kept out of the batch even when a view flag changed as well.
			if (bMustUpdateInDBRightNow)
				item.fireEventSpecificDataModified(false);
			else if (bMustUpdateInDBLater)
				realItemsToUpdateLaterInDB.add(item);
		});
		return realItemsToUpdateLaterInDB;
	}

	/**
	 * Recomputes the cached box when dirty, except while loading, when an empty box is returned
	 * and nothing is cached. An invalid box is returned as is; a valid one goes through the
	 * preview matrix of the nearest live-moving group, so during a drag the box follows the
	 * manipulator.
	 */
	@Override
	public synchronized @NotNull RvBoundingBox getBoundingBox() {
		if (isBoundingBoxDirty())
			if (!isLoaded())
				return new RvBoundingBox(); // left empty until the group is loaded
			else
				m_boundingBox = computeBoundingBox();

		if (!RvBoundingBox.isValid(getBoundingBoxDirect()))
			return getBoundingBoxDirect();

		Matrices.Mat4d moveMtx = getPreviewMatrix();
		return getBoundingBoxDirect().getTransformedBoundingBox(moveMtx);
	}

	/**
	 * Union of the valid boxes of the direct items and children. Child boxes come from
	 * getBoundingBox, so dirty children are recomputed on the way.
	 */
	@NotNull
	private RvBoundingBox computeBoundingBox() {
		RvBoundingBox bb = new RvBoundingBox();

		for (RvDEItem item : m_items) {
			RvBoundingBox itemBB = item.getBoundingBox();
			if (RvBoundingBox.isValid(itemBB))
				bb.add(itemBB);
		}

		for (RvDEItemGroup child : m_children) {
			RvBoundingBox childBB = child.getBoundingBox();
			if (RvBoundingBox.isValid(childBB))
				bb.add(childBB);
		}

		return bb;
	}

	@Override
	public Object invoke(String name) {
		switch (name) {
			case "name":
				return name();
			case "userName":
				return name();
			case "comments":
				return getComments();
			case "dateCreationString":
				return null;// no date available at group level.
			case "dateLastModifiedString":
				return null;// no date available at group level.
			default:
				return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	/// Class specific
	////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean setCommentOverlayShown(boolean bShowComments, boolean bFireGroupDrawnModifiedEvent) {
		// Applies the comment overlay flag to every item in the subtree; the other flags stay as
		// they are.
		setDisplaySettings(null, null, null, null, bShowComments, bFireGroupDrawnModifiedEvent);
		return true;
	}

	@Override
	public void setNameOverlayShown(boolean bShowNames, boolean bFireGroupDrawnModifiedEvent) {
		setDisplaySettings(null, null, null, bShowNames, null, bFireGroupDrawnModifiedEvent);
	}

	/**
	 * Reads the VALUE and FIRE EVENT entries; both must be present as booleans or unboxing fails.
	 */
	public void setDrawnOnPovView(RvConfigurationManager mgr) {
		boolean val = (boolean) mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (boolean) mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOnPovView(val, bFireEvent);
	}

	@Override
	public void setDrawnOnView(@NotNull RvDEElement.ElementProperty eProp, boolean val, boolean bFireEvent) {
		switch (eProp) {
			case DRAWN_IN_MAP:
				setDisplaySettings(null, val, null, null, null, bFireEvent);
				break;
			case DRAWN_IN_3D:
				setDisplaySettings(null, null, val, null, null, bFireEvent);
				break;
			case DRAWN:
				setDisplaySettings(val, null, null, null, null, bFireEvent);
				break;
			default:
				break;
		}
		super.setDrawnOnView(eProp, val, bFireEvent);
	}

	public void setDrawnOnTopView(RvConfigurationManager mgr) {
		boolean val = (boolean) mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (boolean) mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOnTopView(val, bFireEvent);
	}

	public void setDrawnOn3DView(RvConfigurationManager mgr) {
		boolean val = (boolean) mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (boolean) mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOn3DView(val, bFireEvent);
	}

	@Override
	public boolean isDrawnOnTopView() {
		// True only when every direct item and every child group, recursively, is drawn; an empty
		// group counts as drawn.
		for (RvDEItem item : m_items) {
			if (!item.isDrawnOnTopView())
				return false;
		}

		if (m_children != null)
			for (RvDEItemGroup grp : m_children)
				if (!grp.isDrawnOnTopView())
					return false;
		return true;
	}

	@Override
	public boolean isDrawnOn3DView() {
		for (RvDEItem item : m_items)
			if (!item.isDrawnOn3DView())
				return false;

		for (RvDEItemGroup grp : m_children)
			if (!grp.isDrawnOn3DView())
				return false;

		return true;
	}

	@Override
	public boolean isDrawnOnPovView() {
		for (RvDEItem item : m_items) {
			if (!item.isDrawnOnPovView())
				return false;
		}

		if (m_children != null)
			for (RvDEItemGroup grp : m_children) {
				// A null child counts as not drawn.
				if (grp == null)
					return false;
				else if (!grp.isDrawnOnPovView())
					return false;
			}
		return true;
	}

	/**
	 * Same mapping as checkIfShouldBeDisplayed, but the panel must not be null.
	 */
	public boolean isDrawnInPanel(RvPanel panel) {
		switch (panel.frameType()) {
			case POV:
				return isDrawnOnPovView();
			case TOP_VIEW:
				return isDrawnOnTopView();
			case VIEW3D:
				return isDrawnOn3DView();
			default:
				return false;
		}
	}

	@Override
	public boolean isCommentOverlayShown() {
		// True only when every item and child group shows its comments; an empty group counts as
		// showing them.
		for (RvDEItem item : m_items) {
			if (!item.isCommentOverlayShown())
				return false;
		}

		for (RvDEItemGroup grp : m_children) {
			if (!grp.isCommentOverlayShown())
				return false;
		}
		return true;
	}

	@Override
	public boolean isNameOverlayShown() {
		for (RvDEItem item : m_items) {
			if (!item.isNameOverlayShown())
				return false;
		}

		for (RvDEItemGroup grp : m_children) {
			if (!grp.isNameOverlayShown())
				return false;
		}
		return true;
	}

    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    // attributes
    //
    //-----------------------------------------------------
    //-----------------------------------------------------


    /**
     * WARNING: is a DUMMY set method.
     * This method MUST NOT be used as is if you don't ABSOLUTLY know what it does (and why)
     */
    public void setColor_DUM(@Nullable Color col)  {
        // Null resets to the default colour. No event and no propagation to children or items.
        if (col == null)  m_color = RvColorSettings.DEFAULTCOLOR;  else
        if (!RvUtil.equalityCheck(col, m_color))  {
            m_color = col;
        }
    }

    @Override
    public boolean setName(final String s, boolean bFireEvent)  {
        // An unchanged name returns false and fires nothing.
        if (RvUtil.stringEqual(m_name, s))  return false;
        m_name = s;
        if (bFireEvent) this.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.name);
        return true;
    }

    @Override
    public long id()  {
        return m_id;
    }
    /**
     * WARNING: is a DUMMY set method.
     * This method MUST NOT be used if you don't ABSOLUTLY know what it does (and why)
     */
    public void setIdForced_DUM(long val)  {
        m_id = val;
    }




    /**
     * WARNING: For internal use or creation/modification time only.
     */
    public void setGroupStructureNode(RvGroupStructureNode gsNode)  {
        // The node is the only route for events and for getDE; a group without one is silent and
        // has no DE.
        m_gsNode = gsNode;
    }

    public RvGroupStructureNode getGroupStructureNode()  {
        return m_gsNode;
    }

    /**
     * Null when the group is not attached to a structure, or the structure has no DE.
     */
    public RvDE getDE()  {
        return (m_gsNode == null || m_gsNode.structure() == null) ? null : m_gsNode.structure().getDE();
    }

    /**
     * Returns the live list; safeItemList returns a copy.
     */
    @Deprecated
    @NotNull
    public List<RvDEItem> items()  { return m_items; }

    public List<RvDEItem> safeItemList()  {
        return new ArrayList<>(m_items);
    }

    public void forceGroupIds_NoEventFired(AtomicLong lastGroupId, int incr)  {
        // Does nothing for a group whose project already has a DE. Otherwise ids come from the
        // shared counter in pre-order, e.g. a counter at 10 with incr 1 gives this group 11 and
        // its first child 12; the structure node and items are then re-bound to this group.
        if (getRelatedProject() != null && getRelatedProject().getDE() != null) return;
        RvGroupStructureNode gsnode = getGroupStructureNode();
        this.setIdForced_DUM(lastGroupId.addAndGet(incr));
        if (gsnode != null)  gsnode.setGroup(this);
        this.forAllItems(item -> item.setGroup_DUM(this));
        this.forAllChildren(child -> child.forceGroupIds_NoEventFired(lastGroupId, incr));
    }

    /**
     * Copies the direct items whose classId appears in the list; a null list copies them all. The
     * empty case returns an immutable empty list, the other cases a new ArrayList.
     */
    public List<RvDEItem> getItemsCopyList(List<Integer> itemsOfTheseTypes)  {
        if (m_items.isEmpty()) return Collections.emptyList();

        List<RvDEItem> filteredItems = new ArrayList<>();
        if (itemsOfTheseTypes == null)  {
            filteredItems.addAll(m_items);
            return filteredItems;
        }

        for (RvDEItem item : m_items)  {
            if (itemsOfTheseTypes.contains(item.classId()))  {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }


    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    //   constructors/destructor/initialization
    //
    //-----------------------------------------------------
    //-----------------------------------------------------
    public RvDEItemGroup() { this(null); }
    /**
     * New groups are named DEFAULT and start without parent, structure node or explicit
     * capabilities; appState may be null.
     */
    public RvDEItemGroup(RvAppState appState)  {
        super();
        m_name = "DEFAULT";
        m_appState = appState;
    }



    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    //   manage items
    //
    //-----------------------------------------------------
    //-----------------------------------------------------
    public void addItem_DUM(RvDEItem item)  {     // this function shall only be used by RvDEItem. Other will have to make use of the methods of RvDE
        // Duplicates are ignored so that each item adds to the HR counters once.
        if (item == null)  return;
        if (!m_items.contains(item))  {
            m_items.add(item);
            m_itemsNbPoints3DHR += item.nbPoints3DHR();
            m_itemsNbTriangles3DHR += item.nbTriangles3DHR();
            setDirtyBoundingBox(true, false);
        }
    }

    /**
     * Adds the item here and sets this group as its group.
     */
    public void linkItemToGroup_DUM(RvDEItem item)  {
        this.addItem_DUM(item);
        item.setGroup_DUM(this);
    }

    public boolean removeItem_DUM(RvDEItem item)  {        // this function shall only be used by RvDEItem. Other will have to make use of the methods of RvDE
        // Unknown items return false and leave the counters unchanged.
        if (!m_items.contains(item))  return false;
        m_items.remove(item);
        m_itemsNbPoints3DHR -= item.nbPoints3DHR();
        m_itemsNbTriangles3DHR -= item.nbTriangles3DHR();
        setDirtyBoundingBox(true, false);
        return true;
    }

    public boolean containsItem(RvDEItem item)  {
        return m_items.contains(item);
    }
    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    // Manage all interactions with export facility: BEGIN
    //
    //-----------------------------------------------------
    //-----------------------------------------------------

    // prepares the DE for a VR navigation: clones this group and its items under the given parent group
    public void preparationVRRecursive(RvAppState appstate, RvDEItemGroup parentGroup ) {
        // Stops with an error log when the group has no DE.
        RvProject project = this.getRelatedProject();
        RvDE de = project != null ? project.getDE() : null;
        if (de == null) {
            Rvlog.logger.error(" group has no related project! failed to export for VR ");
            return;
        }

        RvDEItemGroup activeGroup = de.getActiveGroup(true);
        RvDEItemGroup cloneGroup = new RvDEItemGroup(appstate);
        // Only the clone placed directly under the active group gets the "_VR" suffix; deeper
        // clones, created under that clone, keep their names.
        String name = parentGroup != activeGroup ? this.name() : this.name() + "_VR";

        cloneGroup.setName(name, false);
        cloneGroup.setColor_DUM(this.color());

        java.util.Date thisGroupDateCreation = new java.util.Date();
        cloneGroup.setDateCreation(thisGroupDateCreation);
        cloneGroup.setDateModified(thisGroupDateCreation, false);

        // The clone is added to the DE under the parent's node before the items, because the items
        // are added to the clone's node.
        RvGroupStructureNode cloneGroupGsNode = de.processAddGroup(cloneGroup, parentGroup.getGroupStructureNode(), true);

        //checks all items in this group
        for(RvDEItem item : m_items) {
            RvDEItem newItem = null;
            // Boxes, cylinders and spheres are rebuilt from their text description; any other item
            // becomes a mesh item with the same mesh and transform.
            if(item instanceof RvGenericBoxItem) {
                RvGenericBoxItem rvGenericBoxItem = (RvGenericBoxItem) item;
                String myDescription = rvGenericBoxItem.getMyDescription();
                newItem = new RvGenericBoxItem();
                newItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
                newItem.setFullyCreated(true);
                newItem.doneCreating_DUM();
            }
            else if(item instanceof RvGenericCylinderItem) {
                RvGenericCylinderItem rvGenericCylinderItem = (RvGenericCylinderItem) item;
                String myDescription = rvGenericCylinderItem.getMyDescription();
                newItem = new RvGenericCylinderItem();
                newItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
                newItem.setFullyCreated(true);
                newItem.doneCreating_DUM();
            }
            else if(item instanceof RvSphereItem) {
                RvSphereItem rvSphereItem = (RvSphereItem) item;
                String myDescription = rvSphereItem.getMyDescription();
                newItem = new RvSphereItem();
                newItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
                newItem.setFullyCreated(true);
                newItem.doneCreating_DUM();
            }

            else {
                RvPrimIndexedMesh theFusion = item.getMesh();
                RvMeshItem theFusionItem = new RvMeshItem(appstate, project);
                theFusionItem.setTransformationMatrix_DUM(theFusion.getTransformMatrix());
                theFusionItem.compileWithThisPrimitive(theFusion, true);
                newItem = theFusionItem;
            }

            // Every copy gets fresh creation and modification dates and the current user as
            // creator.
            newItem.name(item.getName(), false);
            newItem.setDateCreation(new java.util.Date());
            newItem.setDateModified(newItem.dateCreation(), false);
            newItem.setCreatorName(appstate.userName());

            de.processAddItem(newItem, cloneGroupGsNode, new RvElementStatusFlag(false, false, false), true, -1, null);
            // Geometry not needed once the item is in the DE is released.
            newItem.freeUnecessaryGeometry();

        }

        // Children are cloned under the new clone, so the copy mirrors the hierarchy.
        for (RvDEItemGroup child : m_children)  {
            child.preparationVRRecursive(appstate, cloneGroup);
        }
    }

    public void preparationVR( RvAppState appstate)  {

        // Clones this group under the DE's active group, then fires one structure event for the
        // active group's node.
        IRvProject project = RvProjectManager.getRelatedProject(this);
        RvDE de = project.getDE();
        RvGroupStructure groupStructure = project.getGroupStructure();
        RvDEItemGroup activeGroup = de.getActiveGroup(true);

        preparationVRRecursive( appstate, activeGroup );

        groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, activeGroup.getGroupStructureNode(), false, null);

    }

    public void convertToPrimitivesWhenPossible() {
        // Only items with the listed class id are handled, and they are cast to RvMeshItem. Each
        // primitive that can be created is introduced with this group and its own draw flags.
        IRvProject project = RvProjectManager.getRelatedProject(this);
        List<Integer> itemsOfTheseTypes = new ArrayList<Integer>();

        itemsOfTheseTypes.add(3416);

        this.forAllItemsRecursive(item -> {
            if ( (itemsOfTheseTypes != null) && !itemsOfTheseTypes.contains(item.classId()) ) {
                return;
            }

            RvDEItem primItem =((RvMeshItem)item).tryCreatePrimitiveItem();

            if(primItem == null) return;

            primItem.introduceToDE(this, null, primItem.isDrawnOn3DView(), primItem.isDrawnOnPovView(), primItem.isDrawnOnTopView(), true);

        });


        // One structure event is fired after all conversions.
        RvGroupStructure groupStructure = project.getGroupStructure();
        groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, this.getGroupStructureNode(), false, null);

    }


    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    // Manage all interactions with import/export facilities : BEGIN
    //
    //-----------------------------------------------------
    //-----------------------------------------------------

    public static List<String> getLinesASCII(BufferedReader bufferedReader)  {
        // Reads until the end of the stream; on an I/O error the lines read so far are returned.
        List<String> lines = new ArrayList<>();
        String line = null;
        boolean bDone = false;
        try {
            while (!bDone)  {
                line = bufferedReader.readLine();
                if (line == null)  { bDone = true; break; }
                lines.add(line);
            }
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return lines;
    }

    public static RvBaseOBS readASCII(BufferedReader bufferedReader)  {
        // Parsing starts at the first line with a fresh counter.
        if (bufferedReader == null)  return null;
        List<String> lines = getLinesASCII(bufferedReader);
        if (lines == null)  { return null; }

        RvMutable.Int iLine = new RvMutable.Int(0);
        return readASCII(lines, iLine);
    }


    /**
     * Joins lines with "\n" until the end tag, which is consumed but not included, e.g. "a", "b",
     * "END COMMENTS" gives "a\nb". Stops at the end of the list too. Leading empty lines are
     * dropped, because an empty result is replaced by the next line.
     */
    public static String readStringFieldASCII(List<String> lines, RvMutable.Int iLine, String tagEnd)  {
        String str = "";
        boolean bDone = false;
        while (!bDone)  {
            if (iLine.get() >= lines.size())  { bDone = true; break; }
            String line = lines.get(iLine.get());
            iLine.increment();
            if (line.equals(tagEnd))  { bDone = true; break; }
            if (str.equals(""))  str = line;  else str = str + "\n" + line;
        }
        return str;
    }

    /**
     * Splits a line into its key and its value.
     * @param line
     * @param separator
     * @return  array of length {@code (2)}: key, value
     */
    public static String[] getKeyVal(String line, String separator) {
        // Splits on the separator as a regular expression; the key is the first part and the value
        // joins all later parts with single spaces. With separator "::", "NAME:: a::b" gives key
        // "NAME" and value "a b". A line without the separator gives an empty value.
        String[] tmpSplit = line.split(separator);
        String tag = tmpSplit[0].trim();
        String dataStr = "";
        if (tmpSplit.length >= 2)  {
            dataStr = tmpSplit[1].trim();
            if (tmpSplit.length > 2)  {
                for (int i = 2; i<tmpSplit.length; i++)  {
                    dataStr += " " + tmpSplit[i].trim();
                }
            }
        }
        String[] keyVal = new String[2];
        keyVal[0] = tag;
        keyVal[1] = dataStr;
        return keyVal;
    }


    /**
     * Recursive descent over the ASCII format. iLine is shared and moved past everything consumed,
     * so after a nested call the caller continues right after that child's GROUP END.
     */
    public static RvBaseOBS readASCII(List<String> lines, RvMutable.Int iLine)  {
        RvBaseOBS currOBS = new RvBaseOBS();
        RvConfigurationManager mgr = currOBS.dataManager();
        boolean bDoneGroupDesc = false;
        while (!bDoneGroupDesc)  {
            if (iLine.get() >= lines.size())  {
                bDoneGroupDesc = true;     // the file should never run out of rows before the end of the group
                break;
            }
            String line = lines.get(iLine.get());
            iLine.increment();
            if (line == null)  { continue; }
            final String separatorStr = ":: ";
            // The separator is trimmed to "::" for splitting; the value's leading space is then
            // removed by trim in getKeyVal.
            final String[] keyVal = getKeyVal(line, separatorStr.trim());
            final String tag = keyVal[0];
            final String dataStr = keyVal[1];


            switch(tag)  {
                // Lines are read until END ITEMS; each ITEM line hands over to RvDEItem.readASCII,
                // which moves iLine past that item. Other lines are skipped. Running out of lines
                // here throws IndexOutOfBoundsException, unlike the outer loop, which stops.
                case "BEGIN ITEMS":
                {
                    List<RvConfigurationManager> attachedItemsDesc = new ArrayList<>();
                    mgr.setConfigurationItem("items", attachedItemsDesc);
                    boolean bDoneItems = false;
                    while (!bDoneItems)  {
                        line = lines.get(iLine.get());
                        iLine.increment();
                        if (line.equals("ITEM"))  {
                            RvConfigurationManager mgrItem = RvDEItem.readASCII(lines, iLine);
                            if (mgrItem != null)  attachedItemsDesc.add(mgrItem);
                        }  else
                        if (line.equals("END ITEMS"))  { bDoneItems = true; }
                    }
                } break;

                // Each nested GROUP line starts a recursive read whose result becomes a child
                // description.
                case "BEGIN CHILDREN":
                {
                    boolean bDoneChildren = false;
                    while (!bDoneChildren)  {
                        line = lines.get(iLine.get());
                        iLine.increment();
                        if (line.equals("GROUP"))  {
                            RvBaseOBS childOBS = readASCII(lines, iLine);
                            currOBS.addChild(childOBS);
                        }
                        else
                        if (line.equals("END CHILDREN"))  { bDoneChildren = true; }
                    }
                } break;

                // Multi-line blocks are stored whole under their opening tag, e.g. "COMMENTS".
                case "COMMENTS":
                case "METADATA":
                    String tagEnd = "";
                    if      ("COMMENTS".equals(tag)) tagEnd = "END COMMENTS"  ;
                    else if ("METADATA".equals(tag)) tagEnd = "END METADATA";
                    mgr.setConfigurationItem(tag, readStringFieldASCII(lines, iLine, tagEnd));
                    break;

                case "GROUP END":
                    bDoneGroupDesc = true;
                    break;

                default:
                    mgr.setConfigurationItem(tag,  dataStr);
            }  // end switch case
        }
        return currOBS;
    }
    //=======================================================================================
    //=======================================================================================
    //
    //   Manage all interactions with import/export facilities: BEGIN
    //
    //=======================================================================================
    //=======================================================================================


    /*                                  FORMAT ASCII
    GROUP
    ID:: <val>       // id of the group
    NAME:: <name>    // name of the group
    COLOR:: <red> <green> <blue>    // color of the group
    FATHER ID:: <val>  // id of the parent. 0 if no parent
    COMMENTS
    <comments> // can be multilines
    END COMMENTS
    HYPERLINK:: <hyperpath (exported with toString())>
    CREATORID:: <creator id>
    METADATA
    <metadata serialization>
    END METADATA
    items:: <val>      // the group  contains <val> items that follows
    BEGIN ITEMS
    ITEM
    ...              // item description, written by RvDEItem.writeASCII
    END ITEMS
    children:: <val>   // the group  contains <val> children
    BEGIN CHILDREN
    GROUP ... (recursive description of child goup)
    END CHILDREN
    GROUP END          // *** end descriptor of the group ***
    */

    //-----------------------------------------------------------------------------------
                     //----------- ASCII VERSION ------------/
    //-----------------------------------------------------------------------------------

    public void writeASCII(PrintWriter out)  {

        // group desctiption starts
        out.println("GROUP");
        // Tags are written as literals that match readASCII. The reader stores the "items:: n"
        // line under "items" and then overwrites that key with the list of item descriptions once
        // BEGIN ITEMS follows.
        out.println("ID:: "+m_id);
        out.println("NAME:: "+m_name);
        // Only red, green and blue are written; alpha is lost in this format.
        out.println("COLOR:: "+m_color.getRed()+" "+m_color.getGreen()+" "+m_color.getBlue());
        int fatherId = 0;
        if (m_parent != null)  {
            // Ids are narrowed to int, so an id above Integer.MAX_VALUE wraps around.
            fatherId = (int) m_parent.id();
        }
        out.println("FATHER ID:: "+fatherId);

        // Empty comments, an empty hyperlink and empty metadata are left out; the reader then
        // simply finds no such key.
        if (m_comment != null && !m_comment.equals(""))  {
            out.println("COMMENTS");
            out.println(m_comment);
            out.println("END COMMENTS");
        }
        if (!RvUtil.isNullOrEmpty(m_hyperPath))  {
            out.println("HYPERLINK:: "+m_hyperPath.toString());
        }
        out.println("CREATORID:: "+m_creatorId);

        if (!m_metadataSet.isEmpty())  {
            out.println("METADATA");
            out.println(m_metadataSet.serialize());
            out.println("END METADATA");
        }

        // items
        List<RvDEItem> items = safeItemList();
        // A snapshot of the items is written so the count line matches the items listed, even if
        // items change meanwhile.
        out.println("items:: "+items.size());
        out.println("BEGIN ITEMS");
        items.forEach(i -> i.writeASCII(out));
        out.println("END ITEMS");

        // children
        out.println("children:: "+m_children.size());
        out.println("BEGIN CHILDREN");
        m_children.forEach(group -> group.writeASCII(out));
        out.println("END CHILDREN");

        // group description end
        out.println("GROUP END");
    }



         //-----------------------------------------------------------------------------------
                           //----------- BINARY VERSION ------------/
    //-----------------------------------------------------------------------------------


    public void writeBinary(@NotNull WriteBinaryParameters params) {

        // An id map, when given, renumbers this group and its parent; a parent missing from the
        // map is written as 0, the same as a group without parent. Without a map the stored ids
        // are written, narrowed to int.
        Long groupIdInMap = params.getMapGroupIds() != null ? params.getMapGroupIds().get(this) : null;
        int groupId = (int)(groupIdInMap != null ? groupIdInMap.longValue() : m_id);

        int parentGroupId = 0;

        if (m_parent != null)  {
            if (params.getMapGroupIds() != null)
            {
                Long parentGroupIdInMap = params.getMapGroupIds().get(m_parent);
                parentGroupId =  (int) (parentGroupIdInMap != null ? parentGroupIdInMap.longValue() : 0);
            }
            else
                parentGroupId = (int) m_parent.id();
        }

        try {
            DataOutputStream dataOut = params.getDataOut();
            // The light format has id, name, colour, parent id and creation date only; the full
            // format adds comment, hyperlink, creator, modification date and metadata.
            // readBinaryDum reads the fields back in exactly this order.
            if(params.getFormat().equals("light")) {

                dataOut.writeInt(groupId);
                dataOut.writeUTF(m_name);
                dataOut.writeInt(m_color.getRGB());
                dataOut.writeInt(parentGroupId);
                // A missing creation date is written as 0.
                dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);

            }
            else {
                dataOut.writeInt(groupId);
                dataOut.writeUTF(m_name);
                dataOut.writeInt(m_color.getRGB());
                dataOut.writeInt(parentGroupId);
                dataOut.writeUTF(m_comment != null ? m_comment : "");
                dataOut.writeUTF(m_hyperPath.toString());
                dataOut.writeInt(m_creatorId);
                dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);

                java.util.Date dateModified = dateLastModified();
                dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0);

                // The parameters carry this group as provider for the metadata serialisation.
                params.setProvider(this);
                dataOut.writeUTF(m_metadataSet.serialize(params));
            }


        } catch (Exception e) {
            // Any failure is logged and rethrown unchecked, which stops the whole recursive write.
            Rvlog.logger.error(Rvlog.toString(e));
            throw new RuntimeException(e);
        }


    }

     public void writeBinaryRecursive(DataOutputStream data_out, String versionId, String format,
             boolean exportAttachedFiles, Path attachedFilesDirectory,
             boolean bWithItems, boolean bForVR, @NotNull List<Class<? extends RvDEItem>> acceptedClassesForVR) {


         // Stream layout: BEGIN_GROUP, this group's fields, then for each supported item
         // BEGIN_ITEM, item data and END_ITEM, then each child's nested block, then END_GROUP.
         // Items are kept only if the target format version supports them.
         String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
         VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);

         RvAppState appState = RvAppState.getCurrent();

         try {
             data_out.writeUTF(tagBeginGroup);

             writeBinary(new WriteBinaryParameters()
                                .setDataOut(data_out)
                                .setVersionId(versionId)
                                .setFormat(format)
             );

             if (bWithItems) {

                 forAllItems(item -> {

                     if (RvDEItemLegacyManager.isItemSupported(item,versionNumber)) {

                         RvDEItem itemToWrite = item;

                         // For VR output, an item whose class is not accepted is replaced by a
                         // mesh item with the same geometry, name and group, written in its place;
                         // the replacement is not added to the group.
                         if(bForVR  && !acceptedClassesForVR.contains(item.getClass())) {

                             RvPrimIndexedMesh theMeshVersion = item.getMesh();

                             RvMeshItem theMeshItem = new RvMeshItem(appState, getRelatedProject());
                             theMeshItem.setTransformationMatrix_DUM(theMeshVersion.getTransformMatrix());
                             theMeshItem.compileWithThisPrimitive(theMeshVersion, true);
                             theMeshItem.setGroup_DUM(item.getGroup());

                             theMeshItem.name(item.name(), false);
                             theMeshItem.setDateCreation(new java.util.Date());
                             theMeshItem.setDateModified(theMeshItem.dateCreation(), false);

                             if (appState != null) {
                                 theMeshItem.setCreatorName(appState.userName());
                             }

                             itemToWrite = theMeshItem;

                         }
                         try {
                             data_out.writeUTF(tagBeginItem);
                             final WriteBinaryParameters params = new WriteBinaryParameters()
                                     .setDataOut(data_out)
                                     .setVersionId(versionId)
                                     .setFormat(format)
                                     .setCopyAttachedData(exportAttachedFiles)
                                     .setOutputDirectory(attachedFilesDirectory)
                                     .setMapGroupIds(null);

                             // The id map is null here, so items write their own group ids.
                             itemToWrite.writeBinary(params);
                             data_out.writeUTF(tagEndItem);

                         } catch (IOException e1) {

                             // An item write failure is logged and writing continues with the next
                             // item.
                             Rvlog.logger.error("error in ");
                             Rvlog.logger.error(Rvlog.toString(e1));
                         }
                     }
                 });
             }

             forAllChildren(grp -> {
                         grp.writeBinaryRecursive(
                         data_out,
                         versionId,
                         format,
                         exportAttachedFiles,
                         attachedFilesDirectory,
                         bWithItems, bForVR, acceptedClassesForVR);
             });

             data_out.writeUTF(tagEndGroup);

         } catch (IOException e) {
             Rvlog.logger.error("error in writeBinaryRecursive");
             Rvlog.logger.error(Rvlog.toString(e));
         }
     }

	/**
	 * Reads the binary data of a group AND ITS HIERARCHY
	 * 
	 * For items it is forwarded to RvLoaderBinaryRV3D.readItemBinary()
	 * 
	 * It starts when the stream has just read the {@code BEGIN_GROUP} tag.
	 * It stops at END_GROUP, BEGIN_STRUCTURE, END_STRUCTURE or an unknown tag
	 * 
	 * @return the group, or null if the group data can't be read
	 */
	/** Reads a group that doesn't exist yet (a nested group), see the overload with an existing group. */
	public static RvDEItemGroup readBinaryRecursive(CountingDataInputStream dis, String versionId, String format,
			String imposedName, RvStringMap dataSet, Color col, @NotNull RvGroupStructureNode nodeStructParent, boolean bAddToDE,
			boolean bStoreInDB, boolean bIgnoreLevel, @Nullable Path textureRootPath, Matrices.Mat4d matrixFromSrcToProjectDataMotor,
			RvElementStatusFlag statusFlag, File srcAttachedFilesDir, @Nullable Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap,
			@NotNull IRvNotifProgress notif, BiConsumer<Long, Long> progressWatcher, long[] sections, RvConfigurationManager newItemsMgr,
			@NotNull AtomicInteger nbPrim, @NotNull AtomicInteger nbPrimNoInstance, RvMutable.Int previousPercentRead) {
		return readBinaryRecursive(dis, versionId, format, null, imposedName, dataSet, col, nodeStructParent, bAddToDE, bStoreInDB, bIgnoreLevel,
				textureRootPath, matrixFromSrcToProjectDataMotor, statusFlag, srcAttachedFilesDir, attachedDataMap, notif, progressWatcher, sections,
				newItemsMgr, nbPrim, nbPrimNoInstance, previousPercentRead);
	}

	public static RvDEItemGroup readBinaryRecursive(CountingDataInputStream dis, String versionId, String format,
			RvDEItemGroup existingGroup,
			String imposedName,
			RvStringMap dataSet,
			Color col,
			@NotNull RvGroupStructureNode nodeStructParent,
			boolean bAddToDE,
			boolean bStoreInDB,
			boolean bIgnoreLevel,
			@Nullable Path textureRootPath,
			Matrices.Mat4d matrixFromSrcToProjectDataMotor,
			RvElementStatusFlag statusFlag,
			File srcAttachedFilesDir,
			@Nullable Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap,
			@NotNull IRvNotifProgress notif,
			BiConsumer<Long, Long> progressWatcher,
			long[] sections,
			RvConfigurationManager newItemsMgr,
			@NotNull AtomicInteger nbPrim,
			@NotNull AtomicInteger nbPrimNoInstance,
			RvMutable.Int previousPercentRead) {

		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		RvSystemDef.getVersionNumber(formatVersion);
		RvAppState appState = RvAppState.getCurrent();

		RvGroupStructureNode gsNode = null;
		RvDEItemGroup thisGroup = null;
		try
		{
			// Reading in dump mode
			RvConfigurationManager groupInfo = readBinaryDum(dis, versionId, format);
			// Reads this group's own fields first; without them nothing else is read and null is
			// returned.
			if (groupInfo == null)
			{
				return null;
			}

			// The structure node is created, or the existing group updated, from those fields
			// under nodeStructParent; the flags decide whether it goes into the DE and the
			// database.
			gsNode = RvGroupStructureNode.createOrUpdateGroup(existingGroup, groupInfo, appState, imposedName, dataSet, col,
					nodeStructParent, bAddToDE, bStoreInDB);

			thisGroup = gsNode.getItemGroup();

			boolean bDoneCurrentGroup = false;

			// Reading hierarchically
			do
			{
				// Reads tags until one ends this level: END_GROUP, either structure tag, or any
				// unknown tag. BEGIN_GROUP recurses with this group's node as parent, and END_ITEM
				// is skipped so the next tag is read.
				String tag = RvIoBinaryRV3D.readUTF(dis, "tag");

				switch (tag)
				{
				// Case beginning group
				case tagBeginGroup:
				{
					// Nested groups get no imposed name and no dataset, and always pass
					// bIgnoreLevel as false.
					readBinaryRecursive(
							dis, versionId, format,
							// do not impose a name on the group: only the top group is concerned about that...
							null,
							// do not put a specific dataset: useless
							null,
							col,
							gsNode,
							bAddToDE,
							bStoreInDB,
							false,
							textureRootPath,
							matrixFromSrcToProjectDataMotor,
							statusFlag,
							srcAttachedFilesDir,
							attachedDataMap,
							notif,
							progressWatcher,
							sections,
							newItemsMgr,
							nbPrim,
							nbPrimNoInstance,
							previousPercentRead);

					// Acknowledging the newly read group
					RvLoader.acknowledgeProgress(dis, previousPercentRead, progressWatcher, notif);

				}
				break;

				// Case beginning structure: ends the reading of this group
				case tagBeginStructure:
				{
					// The tag has already been read from the stream, so the caller does not see it
					// again.
					bDoneCurrentGroup = true;
				}
				break;

				// Case beginning item
				case tagBeginItem:
				{
					// Items are read by the loader with this group's node as their target node.
					RvLoaderBinaryRV3D.readItemBinary(dis, versionId, format,
							textureRootPath,
							matrixFromSrcToProjectDataMotor,
							statusFlag,
							srcAttachedFilesDir,
							attachedDataMap,
							bAddToDE,
							bStoreInDB,
							gsNode,
							nodeStructParent.getRelatedProject(),
							null,
							null,
							null,
							notif,
							sections,
							newItemsMgr,
							nbPrim,
							nbPrimNoInstance);
				}
				break;

				// Case end structure: end of current element hierarchy level
				case tagEndStructure:
				{
					bDoneCurrentGroup = true;
				}
				break;

				// Case end item: the group goes on with its next element
				case tagEndItem:
				{
				}
				break;

				// Case end group
				case tagEndGroup:
				{
					bDoneCurrentGroup = true;
				}
				break;

				// Default handler
				default:
				{
					bDoneCurrentGroup = true;
				}
				break;

				}

			} while (!bDoneCurrentGroup);

		}
		catch (Exception e)
		{
			// Errors are logged and the group built so far, or null, is returned; the stream
			// position is then wherever reading stopped.
			Rvlog.logger.error("error in readBinaryRecursive");
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return thisGroup;
	}

	/**
	 * Reads the binary data of a group in DUMP mode: it only reads the data of the group itself, not its hierarchy
	 * 
	 * It starts when the stream has just read the {@code BEGIN_GROUP} tag.
	 * 
	 * @param dis
	 * @param versionId
	 * @param format
	 *            "light" for the lightweight format
	 * @return the group data, or null if an error occurs
	 */
	public static RvConfigurationManager readBinaryDum(DataInputStream dis,
			String versionId,
			String format) {

		if (dis == null)
		{
			return null;
		}

		// Creating the group data
		RvConfigurationManager mgr = new RvConfigurationManager();

		// Try reading this group
		try
		{

			// Lightweight group
			if ((format != null) && format.equals("light"))
			{
				// In the light format the single stored date is used for both creation and
				// modification.
				mgr.setConfigurationItem("ID", RvIoBinaryRV3D.readInt(dis, "ID"));
				mgr.setConfigurationItem("NAME", RvIoBinaryRV3D.readUTF(dis, "NAME"));

				// The colour comes as one packed int, as written from Color.getRGB, and is split
				// into four channels.
				int c[] = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "COLOR"));

				mgr.setConfigurationItem("COLOR", new Color(c[0], c[1], c[2], c[3]));
				mgr.setConfigurationItem("FATHER ID", RvIoBinaryRV3D.readInt(dis, "FATHER ID"));

				// The date, used for both creation and last modification
				Date aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATECREATION"));

				mgr.setConfigurationItem("DATECREATIONTS", new Timestamp(aDate.getTime()));
				mgr.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(aDate.getTime()));
			}
			// Normal group
			else
			{
				mgr.setConfigurationItem("ID", RvIoBinaryRV3D.readInt(dis, "ID"));
				mgr.setConfigurationItem("NAME", RvIoBinaryRV3D.readUTF(dis, "NAME"));

				int c[] = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "COLOR"));
				mgr.setConfigurationItem("COLOR", new Color(c[0], c[1], c[2], c[3]));
				mgr.setConfigurationItem("FATHER ID", RvIoBinaryRV3D.readInt(dis, "FATHER ID"));

				// The comments
				mgr.setConfigurationItem("COMMENTS", RvIoBinaryRV3D.readUTF(dis, "COMMENTS"));
				// The hyperlink
				mgr.setConfigurationItem("HYPERLINK", RvIoBinaryRV3D.readUTF(dis, "HYPERLINK"));
				// The creator
				mgr.setConfigurationItem("CREATORID", RvIoBinaryRV3D.readInt(dis, "CREATORID"));
				// The dates
				Date aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATECREATION"));
				mgr.setConfigurationItem("DATECREATIONTS", new Timestamp(aDate.getTime()));
				aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATELASTMODIFIED"));
				mgr.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(aDate.getTime()));
				// The metadata
				mgr.setConfigurationItem("METADATA", RvIoBinaryRV3D.readUTF(dis, "METADATA"));
			}

		}
		catch (Exception e)
		{
			// Any read failure returns null; only a generic message is logged.
			Rvlog.logger.error("Unable to properly read group data");
			return null;
		}

		return mgr;
	}

	/**
	 * @return whether the group can be exported
	 */
	public boolean isExportable() {

		// The default group is never exportable.
		boolean bOut = Feature.Export.isAvailable() && !isDefaultGroup();
		return bOut;
	}

	/**
	 * @return whether the group can be shared
	 * 
	 */
	public boolean isShareable() {
		// Needs the sharing feature, OPERATION_SHARE_ME through the parent chain, and no shared
		// ancestor other than this group; a group inside another group's share cannot be shared on
		// its own.
		RvDEItemGroup sharedGroupRoot = getSharedGroupRoot();
		boolean bOut = Feature.Sharing.isAvailable() &&
				allowsOperation(12) &&
				((sharedGroupRoot == null) || (sharedGroupRoot == this));

		return bOut;
	}

	/**
	 * @return true if the group can be deleted on its own: it must be able to delete itself, its items and its children
	 */
	public boolean allowsDeleteMeAsNoParent() {
		// Checks own capabilities only, recursively: this group, its direct items and every
		// descendant group must allow deleting themselves. No parent is asked.
		if (!getMyCapability(OPERATION_DELETE_ME))
		{
			return false;
		}

		for (RvDEItem item : m_items)
		{
			if (!item.getMyCapability(RvDEItem.OPERATION_DELETE_ME))
			{
				return false;
			}
		}

		// Children check
		if (RvUtil.isNullOrEmpty(m_children))
		{
			return true;
		}

		for (RvDEItemGroup child : m_children)
		{
			if ((child != null) && !child.allowsDeleteMeAsNoParent())
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * @param type operation type
	 * @return as the method getEmbeddedCapability, but the delete operation does not look at the children
	 */
	public boolean getEmbeddedCapabilityAsNoChildren(int type) {

		// Same chain rules as getEmbeddedCapability, except that OPERATION_DELETE_ME does not
		// inspect this group's items and children, neither here at the root nor further down.
		// getEmbeddedCapability asks the parent through this method for OPERATION_DELETE_CHILD.
		if (m_parent == null)
		{
			return getMyCapability(type);
		}

		// Local capability
		boolean bEnabledByMyself = getMyCapability(type);
		if (!bEnabledByMyself)
		{
			return false;
		}

		// Parent capability
		switch (type)
		{
		case OPERATION_MOVE_ME:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(OPERATION_MOVE_CHILD);

		case OPERATION_MODIFY_ME:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(OPERATION_MODIFY_CHILD);

		case OPERATION_DELETE_ME:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(OPERATION_DELETE_CHILD);

		case OPERATION_INSERT_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_INSERT_CHILD);

		case OPERATION_MODIFY_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_MODIFY_CHILD);

		case OPERATION_MOVE_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_MOVE_CHILD);

		case OPERATION_DELETE_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_DELETE_CHILD);

		case OPERATION_INSERT_ITEM:
		case OPERATION_MODIFY_ITEM:
		case OPERATION_MOVE_ITEM:
		case OPERATION_DELETE_ITEM:
			// Every item operation needs the parent to allow modifying children, whatever the item
			// operation is.
			return m_parent.getEmbeddedCapability(OPERATION_MODIFY_CHILD);

		case OPERATION_SHARE_ME:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(OPERATION_SHARE_CHILD);

		case OPERATION_SHARE_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_SHARE_CHILD);

		default:
			return true;
		}
	}

	/**
	 * @param type operation type. 3 is the delete operation, which also checks the content of the group
	 * @return true if the operation is authorized both locally and in its environment
	 */
	public boolean getEmbeddedCapability(int type) {

		// If there is no parent group, do the capabilities check on myself
		if ((m_parent == null) ||
				(m_parent == this))
		{
			// At the root only own capabilities count, except delete, which also requires the
			// whole content to be deletable.
			if (type == OPERATION_DELETE_ME)
				return allowsDeleteMeAsNoParent();
			else
				return getMyCapability(type);
		}

		// Local capability
		boolean bEnabledByMyself = getMyCapability(type);
		// An operation must first be allowed locally; it is then translated to the matching child
		// operation and checked on the parent, recursively up to the root. Moving C inside B
		// inside A needs C's MOVE_ME, then B's MOVE_CHILD locally and A's MOVE_CHILD.
		if (!bEnabledByMyself)
		{
			return false;
		}

		// Parent capability
		switch (type)
		{
		case OPERATION_MOVE_ME:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(OPERATION_MOVE_CHILD);

		case OPERATION_MODIFY_ME:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(OPERATION_MODIFY_CHILD);

		// Deleting needs a non-default group, fully deletable content and the parent's
		// DELETE_CHILD through the chain.
		case OPERATION_DELETE_ME:
		{
			boolean bAllowed = false;
			// delete: the default group can't be deleted
			if (isDefaultGroup())
			{
				bAllowed = false;
			}
			else
				// delete: let the group check if it's deletable (from within the group: test if no item and sub-items are not deletable)
				if (!allowsDeleteMeAsNoParent())
				{
					bAllowed = false;
				}
				else
				{
					// delete: let the father check the operation
					bAllowed = m_parent.getEmbeddedCapabilityAsNoChildren(OPERATION_DELETE_CHILD);
				}

			return bAllowed;
		}

		case OPERATION_INSERT_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_INSERT_CHILD);

		case OPERATION_MODIFY_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_MODIFY_CHILD);

		case OPERATION_MOVE_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_MOVE_CHILD);

		case OPERATION_DELETE_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_DELETE_CHILD);

		case OPERATION_INSERT_ITEM:
		case OPERATION_MODIFY_ITEM:
		case OPERATION_MOVE_ITEM:
		case OPERATION_DELETE_ITEM:
			// Item operations again map to the parent's MODIFY_CHILD permission.
			return m_parent.getEmbeddedCapability(OPERATION_MODIFY_CHILD);

		case OPERATION_SHARE_ME:
			if (isDefaultGroup())
			{
				return false;
			}
			// not allowed when the parent is related to transient data
			if ((getParent() != null) && (getParent().relatedTransientData() != null))
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(OPERATION_SHARE_CHILD);

		case OPERATION_SHARE_CHILD:
			return m_parent.getEmbeddedCapability(OPERATION_SHARE_CHILD);

		default:
			return true;
		}
	}

	/**
	 * The structure can be updated with loose check
	 * 
	 * @return whether the structure modifications are light (loose check) for this group or one of its ancestors
	 */
	@Override
	public boolean isStructureModifLight() {

		// True when this group or any ancestor has the inherited light-modification flag set.
		RvDEItemGroup grp = this;
		do
		{
			if (grp.m_isStructureModifLight)
			{
				return true;
			}
			grp = grp.getParent();
		} while (grp != null);
		return false;
	}

	/**
	 * Clears explicit settings; unset operations default to allowed, so only the fixed
	 * default-group and transient-share rules remain.
	 */
	public void allowsAllOperations(boolean bFirevent) {
		setMyCapability(null, bFirevent);
	}

	/**
	 * @param operationTypes list of the operations types to check
	 * @return true if all operations type are supported in its own and the father's capabilities
	 * 
	 */
	public boolean allowsOperations(List<Integer> operationTypes) {

		// A null list allows everything; an empty list does too, since no operation is refused.
		if (operationTypes == null)
		{
			return true;
		}

		for (Integer operationType : operationTypes)
		{
			if (!allowsOperation(operationType))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @param operationTypes array of the operations types to check
	 * @return true if all operations type are supported in its own and the father's capabilities
	 * 
	 */
	public boolean allowsOperations(int[] operationTypes) {

		// Same rule as the list form: null or empty arrays give true.
		if (operationTypes == null)
		{
			return true;
		}

		for (int operationType : operationTypes)
		{
			if (!allowsOperation(operationType))
			{
				return false;
			}
		}
		return true;
	}

	//===========================================================================
	/**
	 * @return whether the group is locked, i.e. it does not allow operation 2
	 */
	@Override
	public boolean isLocked() {
		// Default group is not locked
		if (isDefaultGroup())
		{
			return false;
		}

		// Locked means modifying itself is refused through the whole chain, so a group whose
		// parent denies MODIFY_CHILD also counts as locked.
		return !allowsOperation(OPERATION_MODIFY_ME);
	}

	/**
	 * @return the status of this group in the publication state model
	 */
	@Reflect
	public String getSharedStatus() {
		return getStringMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS);
	}

	/**
	 * @return the status of this group in the publication state model
	 */
	public SharedStatus getSharedStatusEnum() {
		// A missing or unknown name gives NONE.
		return RvUtil.<SharedStatus> valueOf(SharedStatus.class, getSharedStatus(), SharedStatus.NONE, false);
	}

	/**
	 * @return the top group of the shared subtree. Return null if no shared info above
	 */
	public RvDEItemGroup getSharedGroupRoot() {
		// The result is overwritten while climbing, so the topmost shared group of the chain wins;
		// with shared A > B > shared C, calling on C returns A.
		RvDEItemGroup g = this;
		boolean bDone = false;
		RvDEItemGroup sharedRoot = null;

		do
		{
			boolean bIsShared = !RvUtil.isNullOrEmpty(g.getSharedStatus());
			if (bIsShared)
			{
				sharedRoot = g;
			}

			g = g.getParent();
			if ((g == null) || (g.getMetadataSet() == null))
			{
				bDone = true;
				break;
			}
		} while (!bDone);

		return sharedRoot;
	}

	/**
	 * updates the group Publication metadata in the group and its subscription root
	 * 
	 * @param publicationStatus the new status affected to the group publication
	 * @param sysGroup the system group where the subscription root is searched
	 */
	public void updateGroupPublicationMetadata(@NotNull SharedStatus publicationStatus,
			RvSystemDef.SystemGroup sysGroup) {
		// Requires SUBSCRIPTIONPATH metadata, since Paths.get cannot take null. The subscription
		// root found under the given system group gets the same status unless it is this group.
		setSharedStatus(publicationStatus, true);

		Path comparePath = Paths.get(getStringMetadata("SUBSCRIPTIONPATH"));
		RvDEItemGroup rootGroup = getDE().getSystemGroup_createIfNeeded(sysGroup);

		RvDEItemGroup father = getFirstDescendingSubscriptionRootGroup(rootGroup, comparePath);
		if ((father != null) && (father != this))
		{
			father.setSharedStatus(publicationStatus, true);
		}
	}

	/*====  SETTERS ============================================================= */
	/**
	 * removes the group Publication metadata in the group
	 */
	public void removeGroupPublicationMetadata() {
		// Every removal is silent except the last; one global modification event follows.
		setSharedStatus(SharedStatus.NONE, false);

		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDCOMMENT, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDAPPROPRIATE, true);
		fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.globally);
	}

	/**
	 * sets the group share metadata
	 * 
	 * @param publicationStatus the new status affected to the group publication, ignored when null
	 * @param savedFileString the shared file
	 * @param shareasUser the user sharing the group
	 * @param sharedComments the share comments
	 * @param appropriationList the appropriation list
	 */
	public void setGroupShareMetadata(@NotNull SharedStatus publicationStatus, String savedFileString, String shareasUser,
			String sharedComments, String appropriationList) {

		// A null status leaves the current one as it is.
		if (publicationStatus != null)
		{
			setSharedStatus(publicationStatus, false);
		}

		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY, shareasUser, false);
		// SHAREDDATE stores the modification time in milliseconds, so the group needs a
		// modification date here.
		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, this.dateLastModified().getTime(), false);

		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, savedFileString, false);
		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDCOMMENT, sharedComments, false);

		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDAPPROPRIATE, appropriationList, true);

	}

	/**
	 * un-shares the group: deletes the publication status and notifies the SHARE property change
	 */
	public void unshareMe(boolean bFireEvent) {
		// The SHARE property change is dispatched even when no event is fired for the metadata.
		removeMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, bFireEvent);
		dispatchPropertyChange(GroupProperty.SHARE, null);
	}

	/**
	 * @return whether the group is shared or not (including by subscription)
	 */
	public boolean isShared() {
		boolean isShared;
		// Only NEEDUPDATE, FILEOK and OK count as shared; pending, refused, invalidated, cancelled
		// and error states do not.
		SharedStatus status = getSharedStatusEnum();
		if (status == null)
		{
			isShared = false;
		}
		else
		{
			switch (status)
			{
			case NEEDUPDATE:
			case FILEOK:
			case OK:
				isShared = true;
				break;
			default:
				isShared = false;
				break;
			}
		}

		return isShared;
	}

	/**
	 * sets the status of the group in publication state model. It is possibly converted into other values.
	 * 
	 * @param newStatus
	 * @param bFireEvent
	 * @return the actual SharedStatus. It can be different from the method parameter because of the normalization
	 */
	public SharedStatus setSharedStatus(@NotNull SharedStatus newStatus, boolean bFireEvent)
	{
		// An unchanged status returns at once without any event. NONE and REMOVED unshare; OK and
		// FILEOK are both stored as OK; NEEDUPDATE and ERROR are stored as they are; other states
		// leave the metadata untouched and return NONE, though a SHARE property change is still
		// dispatched.
		final SharedStatus currStatus = this.getSharedStatusEnum();
		if (newStatus == currStatus)
		{
			return newStatus;
		}

		SharedStatus normalizedStatus = SharedStatus.NONE;
		// normalize all the possibilities
		switch (newStatus)
		{
		case NONE:
		case REMOVED:
			unshareMe(bFireEvent);
			return SharedStatus.NONE;

		case OK:
		case FILEOK:
			normalizedStatus = SharedStatus.OK;
			break;

		case NEEDUPDATE:
			normalizedStatus = SharedStatus.NEEDUPDATE;
			break;

		// Errors and error specific
		case ERROR:
			normalizedStatus = SharedStatus.ERROR;
			break;

		case CANCELED:
			break;
		case INPENDING:
			break;
		case INREFUSED:
			break;
		case INVALIDATED:
			break;
		case OUTPENDING:
			break;
		case OUTREFUSED:
			break;
		case OUTVALIDATED:
			break;
		default:
			break;
		}

		if (normalizedStatus != SharedStatus.NONE)
		{
			this.addMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, normalizedStatus.name(), bFireEvent);
		}

		dispatchPropertyChange(GroupProperty.SHARE, null);

		return normalizedStatus;
	}

	/**
	 * unshares the group: deletes file and removes the group publication metadata
	 * 
	 * @return whether it succeeds
	 */
	public boolean unshare() {
		// Metadata is removed only when deletion succeeds; a missing metadata entry or a file that
		// does not exist counts as success.
		boolean success = deleteSharedFile();
		if (success)
		{
			removeGroupPublicationMetadata();
		}
		return success;
	}

	/**
	 * deletes the Shared file
	 * 
	 * @return whether it succeeds
	 */
	private boolean deleteSharedFile() {

		boolean success = true;

		// Without a stored path nothing is deleted and success stays true.
		String sFileShared = getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
		if (RvUtil.isNullOrEmpty(sFileShared))
		{
			Rvlog.logger.error(this.name() + " has no shared file! Skipping delete...");
		}
		else
		{
			File fileShared = new File(sFileShared);
			// avoid deleting and log a warning if file doesn't exist
			if (fileShared.exists())
			{
				try
				{
					success = RvUtilFile.deleteFile(fileShared);
				}
				catch (Exception e)
				{
					Rvlog.logger.error("Error while deleting the shared file: " + sFileShared);
					Rvlog.logger.error(e.getMessage());
					return false;
				}
			}
			else
			{
				Rvlog.logger.warn("Warning: the shared file can't be deleted because it does not exist: " + sFileShared);
			}
		}
		return success;
	}

	/**
	 * @return the String value of allowsOperation
	 */
	public String allowsOperationStr(int operationType) {
		return allowsOperation(operationType) ? "true" : "false";
	}

	/**
	 * @param operationType operation type
	 * 
	 * @return true if the operation is authorized both locally and in its environment
	 */
	public boolean allowsOperation(int operationType) {
		// Full check through the parent chain, see getEmbeddedCapability.
		boolean bAllowed = getEmbeddedCapability(operationType);

		return bAllowed;
	}

	/**
	 * Sets unspecified capabilities to all access for all items and sub-groups
	 * 
	 * @param bFireevent
	 */
	public void allowsAllOperationsForAllChildrenAndContent(boolean bFireevent) {
		// Items
		for (RvDEItem item : m_items)
		{
			// Clears explicit settings on this group's direct items and on every descendant group
			// and its items, but not on this group itself.
			item.allowsAllOperations();
		}

		for (RvDEItemGroup child : m_children)
		{
			child.allowsAllOperations(bFireevent);
			child.allowsAllOperationsForAllChildrenAndContent(bFireevent);
		}
	}

    //-----------------------------------------------------
    // Inner types
    //-----------------------------------------------------


    /**
     * Recursive "toString" method that builds in a human readable form the tree structure
     */
    public String parseStructure(final String str, final int depth) {
        // Appends to the string passed in; null starts a new report with a header. Each child
        // level is indented one more space.
        String resultStr = (str == null) ? "\n-------------------------------------------------------------------------------\nSTART OF parseStructure\n" : str;
        resultStr = resultStr + "\n" + this.getMyDescriptionInShort(depth);
        for (final RvDEItemGroup child : this.m_children) {
            resultStr = child.parseStructure(resultStr, depth + 1);
        }
        return resultStr;
    }

    /**
     * Returns a not-recursive description of this item (for parsing structure)
     */
    public String getMyDescriptionInShort(final int depth) {
        // One space of indent per depth level, then name, transient and lock markers, capabilities
        // and metadata on one line.
        String indentStr = "";
        for (int i = 0; i < depth; ++i) {
            indentStr += " ";
        }
        String resultStr = indentStr + this.name() + (RvDE.isTransient(this) ? " (transient)" : "");
        if (this.isLocked()) {
            resultStr += " (locked)";
        }
        if ((this.capabilityManager != null) && (this.capabilityManager.nbConfigurationItems() > 0)) {
            resultStr += " capabilities=" + RvDEItemGroup.capabilitiesToString(this.capabilityManager);
        }
        if (this.m_metadataSet != null) {
            resultStr += " META=" + this.m_metadataSet.toStringSingleLine();
        }
        return resultStr;
    }

    //-----------------------------------------------------
    // Methods
    //-----------------------------------------------------


    @Override
    public Matrices.Mat4f getTransformationMatrix() {
        // A pure translation to the bounding-box centre, which includes any preview transform; the
        // translation column is also written directly from the centre.
        final Matrices.Mat4f currentMtx = RvMatrixTransformation.createIdentityMatrix_4f();
        currentMtx.setIdentity();
        final RvBoundingBox bb = this.getBoundingBox();
        RvMatrixTransformation.setTranslation(currentMtx, bb.center());
        final Points.Point3d center = bb.center();
        currentMtx.m03 = (float) center.x;
        currentMtx.m13 = (float) center.y;
        currentMtx.m23 = (float) center.z;
        return currentMtx;
    }

    @Override
    public void setDrawnAll(final boolean val, final boolean bFireEvent) {
        // Each view flag is applied to the subtree through the corresponding setter.
        this.setDrawnOnPovView(val, bFireEvent);
        this.setDrawnOn3DView(val, bFireEvent);
        this.setDrawnOnTopView(val, bFireEvent);
    }

    @Override
    public Matrices.Mat4f applyRelativeTransform(final Matrices.Mat4d mtx, RvConfigurationManager props,
            final boolean isInnerSystem, final boolean bFireEvent, final boolean bLightOperation) {

        // Returns null when the matrix or the properties are missing. A non-light operation first
        // clears the edit context's structure modification data and the manipulators.
        if ((props == null) || (mtx == null)) {
            return null;
        }

        // A light operation keeps the modification started in "startMoveLiveFrom"
        if ( ! bLightOperation) {
            cleanupAfterWork();
        }

        return this.applyTransformToStructure(mtx, props, true, isInnerSystem, bFireEvent, bLightOperation);
    }


    /**
     * We kill all the transient data remaining
     */
    private static void cleanupAfterWork() {
        // The structure modification data lives in the current edit context; both it and the
        // manipulators are shared application-wide.
        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        final RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager
                .getStructureModificationManager() : null;
        if (structureModificationManager != null) {
            structureModificationManager.removeAllConfigurationItems();
        }
        RvManipulatorManager.getInstance().clear();
    }

    @Override
    public Matrices.Mat4f applyAbsoluteTransform(final Matrices.Mat4d mtx, final RvConfigurationManager props, final boolean bFireEvent,
        final boolean bLightOperation) {

        // props must not be null, because applyTransformToStructure iterates over it at once.
        if (mtx == null) {
            return null;
        }

        if ( ! bLightOperation) {
            cleanupAfterWork();
        }

        return this.applyTransformToStructure(mtx, props, false, true, bFireEvent, bLightOperation);
    }

    private Matrices.Mat4f applyTransformToStructure(final @NotNull Matrices.Mat4d mtx, final RvConfigurationManager referenceProperties,
            final boolean isRelativeTransform, final boolean isInnerSystem, final boolean bFireEvent, final boolean bLightOperation) {

        // We use the RvConfigurationManager (which is a map) to separate the IRvTransformable from other objects
        // (we could have other data)

        final Set<Map.Entry<Object, Object>> set = referenceProperties.getiterableSet();
        // Only entries keyed by an IRvTransformable are moved, each from its own reference
        // properties; other keys such as REFERENCE or ITEM_PIVOT are skipped. Items move without
        // their own events, and a non-light operation stamps one shared date on every moved item.
        Matrices.Mat4f newLocalToWorldMtx_caseSingleItem = null;
        final Date date = new Date();

        // Above 1000 entries the start and end of the loop are logged.
        final int iNotif = 1000;
        if (set.size() > iNotif) {
            Rvlog.logger.debug("Start moving {} items recursively...", set.size());
        }

        for (final Map.Entry<Object, Object> entry : set) {

            RvConfigurationManager referencePropThisElem = null;

            final Object key = entry.getKey();
            if (key instanceof IRvTransformable) {
                // The IRvTransformable objects are moved with respect to their initial position
                final IRvTransformable item = (IRvTransformable) key;
                referencePropThisElem = (RvConfigurationManager) entry.getValue();
                if (referenceProperties != null) {
                    if ( ! isRelativeTransform) {
                        Rvlog.logger.error("We propably have a bug here (setting the SAME matrix to all items within a group)");
                    }

                    final Matrices.Mat4f newLocalToWorldMtx = isRelativeTransform ?
                        item.applyRelativeTransform(mtx, referencePropThisElem, isInnerSystem, false, true) :
                        item.applyAbsoluteTransform(mtx, referencePropThisElem, false, true);

                    newLocalToWorldMtx_caseSingleItem = newLocalToWorldMtx;

                    if ( ! bLightOperation && (item instanceof RvDEItem)) {
                        final RvDEItem selectedItem = (RvDEItem) item;
                        selectedItem.setDateModified(date, false);
                    }
                }
            }
        }

        if (set.size() > iNotif) {
            Rvlog.logger.debug("Finished moving {} items recursively...", set.size());
        }

        // Every box of the subtree and of all ancestors is dirtied, since any item may have moved.
        this.setDirtyBoundingBox(true, true);
        if ( ! bLightOperation) {
            this.setDirtyShare();
        }

        if (bFireEvent) {
            final RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, bLightOperation)
                .setMatrix(mtx)
                .setRelative(isRelativeTransform)
                .setInnerSystem(isInnerSystem);
            this.fireEvent(e);
        }

        // The item's new matrix is returned only for a one-entry set; otherwise null.
        return (set.size() == 1) ? newLocalToWorldMtx_caseSingleItem : null;
    }

    /**
     * Once the modification of the structure has been taken into account and "internalized",
     * we kill the configuration manager associated to the move and finish the matrix modification
     */
    @Override
    public void acknowledgeStructureModificationDone() {
        // Clears the shared structure modification data, applies the pending live move through
        // finishMatrixModified, then clears the manipulators.
        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        final RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager
                .getStructureModificationManager() : null;
        if (structureModificationManager != null) {
            structureModificationManager.removeAllConfigurationItems();
        }

        this.finishMatrixModified();
        RvManipulatorManager.getInstance().clear();
    }

    @Override
    @Nullable
    public RvManipulatorManager.RvManipulatorParams startMoveLiveFrom(@NotNull final RvConfigurationManager refProperties) {
        // Begins a live move: flags the subtree, stores the reference properties in new params
        // whose matrix previews this group and its descendants, and fires a BEGIN stage event. The
        // caller updates the returned params during the drag.
        this.setIsMovingLive(true);
        this.setMoveParams(new RvManipulatorManager.RvManipulatorParams().setPropertiesAtManipStart(refProperties));
        final RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, true)
            .setNode(this.getGroupStructureNode())
            .setStage(RvGroupStructureEvent.EventStage.BEGIN);
        this.fireEvent(e);
        return this.getMoveParamsDirect();
    }

    public RvConfigurationManager getReferenceProperties() {
        return m_referenceProperties;
    }

    public Matrices.Mat4d getMatDeltaFromReference() {
        return m_matDeltaFromReference;
    }

    public void storeCurrentPropertiesAsReference() {
        // Snapshots the current properties and resets the accumulated delta to identity; later
        // finished moves are multiplied into that delta.
        m_referenceProperties = this.getCurrentProperties();
        m_matDeltaFromReference = RvMatrixTransformation.createIdentityMatrix();
    }


    @Override
    public void moveLive(final RvManipulatorManager.RvManipulatorParams params, final Matrices.Mat4d mtxDelta) {
        // Only fires a MIDDLE stage event carrying the delta; no data is changed here.
        final RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, true)
            .setNode(this.getGroupStructureNode())
            .setMatrix(mtxDelta)
            .setRelative(true)
            .setInnerSystem(false)
            .setStage(RvGroupStructureEvent.EventStage.MIDDLE);
        this.fireEvent(e);

    }


    @Override
    public void abortMoveLive() {
        // Stopping also clears the params, so the preview matrix disappears and nothing is
        // applied; an ABORT event follows.
        this.setIsMovingLive(false);
        final RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, true)
            .setNode(this.getGroupStructureNode())
            .setMatrix(null)
            .setRelative(true)
            .setInnerSystem(false)
            .setStage(RvGroupStructureEvent.EventStage.ABORT);
        this.fireEvent(e);
    }


    @Override
    public void finishMatrixModified() {

        // Matrix and reference properties are taken from the params before setIsMovingLive(false)
        // clears them; this order is required.
        final Matrices.Mat4d matrix;
        final RvConfigurationManager props;
        if (this.getMoveParamsDirect() != null) {
            matrix = this.getMoveParamsDirect().getMatrix();
            props = this.getMoveParamsDirect().getPropertiesAtManipStart();
        }
        else {
            matrix = null;
            props = null;
        }

        this.setIsMovingLive(false);

        // The reference properties are not modified: the delta from them is accumulated instead
        if (m_referenceProperties != null) {
            // The new move is left-multiplied, so moves M1 then M2 give M2 times M1.
            m_matDeltaFromReference = RvMatrixTransformation.prod(matrix, m_matDeltaFromReference);
        }

        // Applied as a non-light, event-free relative transform; with a null matrix or null
        // properties nothing is applied.
        this.applyRelativeTransform(matrix, props, false, false, false);

        // The END event is light when the structure is in light-modification mode.
        final RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, this.isStructureModifLight())
            .setMatrix(matrix)
            .setRelative(true)
            .setInnerSystem(false)
            .setNode(this.getGroupStructureNode())
            .setStage(RvGroupStructureEvent.EventStage.END);
        this.fireEvent(e);

        // The date is set on this group and every ancestor.
        this.setDateLastModified_DUM(new Date());
        this.setDirtyBoundingBox(true, false);
        this.setDirtyShare();
    }


    @Override
    public float getManipulatorSize() {
        // Half of the inherited manipulator size.
        return super.getManipulatorSize() / 2f;
    }

    @Override
    public RvConfigurationManager getCurrentProperties() {
        // Builds the reference snapshot used by moves: REFERENCE and DELTA_FROM_REFERENCE when a
        // reference exists, one entry per item of the subtree mapped to its own properties,
        // bounding-box data, and the rotation pivot.
        RvConfigurationManager mgr = new RvConfigurationManager();

        if (m_referenceProperties != null) {
            mgr.setConfigurationItem("REFERENCE", m_referenceProperties);
            mgr.setConfigurationItem("DELTA_FROM_REFERENCE", m_matDeltaFromReference);
        }

        this.forAllItemsRecursive((item1) -> {
            mgr.setConfigurationItem(item1, item1.getCurrentProperties());
        });

        // The map is copied before the bounding-box data is added.
        RvConfigurationManager mgrCompleted = new RvConfigurationManager(mgr);
        mgrCompleted = this.withBoundingBox(mgrCompleted);

        Points.Point3f absolutePivotPos = null;

        // We test the publicly selected item
        if (m_selectedPublicItemPivot != null) {
            // A chosen public item pivot wins over the group's centre pivot.
            RvDEItem item = m_selectedPublicItemPivot.getKey();
            RvPivot itemPivot = m_selectedPublicItemPivot.getValue();
            absolutePivotPos = itemPivot.getPositionInDataSystem(item);
            mgrCompleted.setConfigurationItem("ITEM_PIVOT", m_selectedPublicItemPivot);
            mgrCompleted.setConfigurationItem("ABSOLUTE ROTATION PIVOT", new Points.Point3d(absolutePivotPos));
        }

        else { // We use the pivot defined at the level of the group
            // Null when the bounding box is invalid; the pivot entries are then left out.
            RvPivot pivotInDataSys = this.getDefaultPivot();
            if (pivotInDataSys != null) {
                // No owning item is given, since the group pivot is already in data coordinates.
                absolutePivotPos = pivotInDataSys.getPositionInDataSystem((IRvTransformable) null);
                mgrCompleted.setConfigurationItem("ABSOLUTE ROTATION PIVOT", new Points.Point3d(absolutePivotPos));
                mgrCompleted.setConfigurationItem("ITEM_PIVOT", new Pair(null, pivotInDataSys));
            }
        }

        return mgrCompleted;
    }

    @Override
    public Points.Point3f getAbsolutePivotPosition(@NotNull final RvConfigurationManager refProps) {

        // Reads the pivot stored by getCurrentProperties; null when none was stored.
        final Points.Point3d refPivotPosInDataSys = (Points.Point3d) refProps.getConfigurationItem("ABSOLUTE ROTATION PIVOT");
        if (refPivotPosInDataSys == null) {
            return null;
        }

        final Points.Point3f pivotPosInDataSys = new Points.Point3f(refPivotPosInDataSys);
        return this.getAbsolutePivotPosition(refProps, pivotPosInDataSys);
    }

    private Points.Point3f getAbsolutePivotPosition(@NotNull final RvConfigurationManager refProps, @NotNull Point3 pivotPosInner) {

        // MAT_DELTA is applied when the properties carry it; otherwise the pivot is returned
        // unchanged.
        final Matrices.Mat4f matDeltaInReference = (Matrices.Mat4f) refProps.getConfigurationItem("MAT_DELTA");

        Points.Point3f pivotPos = Points.Point3f.toPoint3f(pivotPosInner);
        if (matDeltaInReference != null) {
            matDeltaInReference.transform(pivotPos);
        }
        return pivotPos;
    }

    @Override
    public void setTransformationMatrix_DUM(final Matrices.Mat4f mtx) {
        // Groups have no matrix of their own; their items are moved through the transform methods
        // above.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setCenter_raw(final float x, final float y, final float z, final boolean bInformWorld) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Points.Point3f getCenter() {
        throw new UnsupportedOperationException();
    }


    //-----------------------------
    // Property management
    //-----------------------------

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Inherited properties first, then the group properties.
        return Stream.concat(
            super.getAllPropertiesStream(),
            Stream.of(GroupProperty.values())
        );
    }

    @Override
    public IProperty.EditableState isColorEditable() {
        return IProperty.EditableState.ENABLED;
    }

    @Override
    public IProperty.EditableState isPropertyEditable(final IProperty prop, final Object context) {

        // No edition in the recycle bin
        if ((this.recycleBinDepth() > 0) || RvSystemDef.SystemGroup.RecycleBin.is(this)) {
            return IProperty.EditableState.DISABLED;
        }

        // Nothing is editable in the recycle bin. PROPAGATE and TRANPARENCY stay editable even
        // when locked, EXPORT follows isExportable, LOCK follows canLock, and the remaining group
        // properties are read-only while locked.
        final GroupProperty propGroup = prop.as(GroupProperty.class);
        final IProperty.EditableState editable = this.isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
        if (propGroup == null) {
            return super.isPropertyEditable(prop, context);
        }
        else {
            switch (propGroup) {
                case PROPAGATE:
                case TRANPARENCY:
                    return IProperty.EditableState.ENABLED;
                case EXPORT:
                    return this.isExportable() ?
                        IProperty.EditableState.ENABLED :
                        IProperty.EditableState.DISABLED;
                case LOCK:
                    return this.canLock() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
            }
            return editable;
        }
    }

    @Override
    public java.awt.Color getBasisColor() {
        return this.color();
    }

    @Override
    public Object getValue(final IProperty prop) {

        // Item properties are not answered by a group and give null.
        final GroupProperty propGroup = prop.as(GroupProperty.class);
        if (propGroup == null) {
            final RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
            if (propItem == null) {
                return super.getValue(prop);
            }
            else {
                switch (propItem) {
                    case GROUP:
                        return null;
                    default:
                        return null;
                }
            }
        }
        else  {
            switch (propGroup) {
                case PROPAGATE:
                    return this.getPropagation();
                case TRANPARENCY:
                    return this.isOpaque();
                case EXPORT:
                    return null; // Not supported
                case SHARE:
                    // The SHARE value is the app state's button description for the current
                    // status.
                    return m_appState != null ? m_appState.getSharedButtonFeatures(this, this.getSharedStatusEnum()) : null;
                case LOCK:
                    return this.isLocked();
                case LIST_ASSEMBLY:
                    // Index of the selected item among the direct items, -1 when it is elsewhere.
                    final RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
                    final int index = this.items().indexOf(selectedItem);
                    return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST, this.safeItemList(), index);
                case PIVOTS_DRAWN:
                    return m_displayPivots;
            }
            Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
        }

        return null;
    }

    @Override
    public boolean setValueDirect(final IProperty prop, final Object newValue, final boolean bInformWorld) {

        // Item properties cannot be set on a group and return false.
        final GroupProperty propGroup = prop.as(GroupProperty.class);
        if (propGroup == null) {
            final RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
            if (propItem == null) {
                return super.setValueDirect(prop, newValue, bInformWorld);
            }
            else {
                switch (propItem) {
                    case GROUP:
                        return false;
                    default:
                        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
                        return false;
                }
            }
        }
        else {
            // The old value is read before the change so the property change event carries it.
            final Object oldValue = this.getValue(prop);

            switch (propGroup) {
                case PROPAGATE:
                    this.setPropagation((Boolean) newValue);
                    break;

                case TRANPARENCY:
                    // Stores the flag and applies it through the group structure, with children
                    // following PROPAGATE.
                    this.setOpaque((Boolean) newValue);
                    this.setTransparency((Boolean) newValue);
                    break;

                case EXPORT:
                    return false;

                case SHARE:
                case LIST_ASSEMBLY:
                    // Only SELECT_INDEX actions with bInformWorld select; the index refers to the
                    // direct items.
                    if (newValue instanceof PM_Helper.ListAction action) {
                        if (bInformWorld) {
                            if (action.type() == PM_Helper.ListAction.TYPE.SELECT_INDEX) {
                                final int index = action.getIndex();
                                final RvDEItem item = m_items.get(index);
                                RvSelectionManager.getCurrent().selectElement(item);
                            }
                        }
                    }
                    break;

                case LOCK:
                    // The new value is not read; LOCK toggles the current state.
                    this.toggleLock();
                    break;

                case PIVOTS_DRAWN:
                    if (newValue instanceof Boolean bDisplayPivots) {
                        m_displayPivots = bDisplayPivots;
                        // Every panel is redrawn so pivots appear or disappear.
                        RvAppState.maybeCurrent().ifPresent(as -> as.panels().forEach(RvPanel::forcePanelToRedraw));
                    }
                    break;

                default:
                    Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
                    return false;
            }

            this.dispatchPropertyChange(prop, oldValue);
            return true;
        }
    }



    @Override
    public boolean removeFromDE() {
        // Deletion goes through the current app state, which must exist; the result is true in
        // every case.
        RvAppState.getCurrent().callItemGroupDeletion(this, false, true);
        return true;
    }

    public void toggleLock() {
        // Locking goes through the structure node, which must be set; the property panel is
        // refreshed afterwards.
        final RvGroupStructureNode gs = this.getGroupStructureNode();
        if (this.isLocked()) {
            gs.unlock();
        }
        else {
            gs.lock();
        }
        RvSelectionManager.getCurrent().refreshPM();

    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean enableDelete() {

        // Inside an assembly only the assembly root can be deleted. The default group is deletable
        // when any delete operation is allowed and every direct child allows deleting itself;
        // other groups need DELETE_ME through the chain.
        if (this.isOrBelongsToAssembly() && (this.getAssemblyRoot() != this)) {
            return false;
        }
        else {
            boolean bEnableDelete = false;

            if (this.isDefaultGroup()) {
                if (this.allowsOperation(OPERATION_DELETE_ME)
                        || this.allowsOperation(OPERATION_DELETE_CHILD)
                        || this.allowsOperation(OPERATION_DELETE_ITEM)) {
                    bEnableDelete = true;

                    // Check if any children is protected
                    for (final RvDEItemGroup child : m_children) {
                        if (!child.allowsOperation(OPERATION_DELETE_ME)) {
                            bEnableDelete = false;
                            break;
                        }
                    }

                }
            } else {
                bEnableDelete = this.allowsOperation(OPERATION_DELETE_ME);
            }

            return bEnableDelete;
        }
    }

    @Override
    public boolean addPopupContent(final RvPopupContent popupContent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RvBoundingBox getLocalBoundingBox() {
        // Same as getBoundingBox, preview transform included.
        return this.getBoundingBox();
    }

    @Override
    public List<Points.Point3d> getUtilSurface(final Points.Point3d eye) {
        return null;
    }

	//	---------------------------------------------------------------------------------------------
	//	RvDEElement
	//	---------------------------------------------------------------------------------------------
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// A group reports positive infinity for any point.
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void calculateInnerFields() {
		// Computes the box first, then sets opacity to whether any item of the subtree is opaque.
		getBoundingBox(); // call getBoundingBox for calculation
		setOpaque(isAnyRelatedItemOpaque());
	}

	public void postImportFinalize() {
		// Bottom-up: items and children are finalised first, then this group's box is dirtied and
		// rebuilt from the finished children.
		forAllItems(RvDEElement::calculateInnerFields);
		forAllChildren(RvDEItemGroup::postImportFinalize);
		setDirtyBoundingBox();
		calculateInnerFields();
	}

	@Override
	public void resumeGhostMode() {
	}

	//	---------------------------------------------------------------------------------------------
	//	method implementations from interface IRvElement
	//	---------------------------------------------------------------------------------------------

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return false;
	}

	/**
	 * Groups are complete from creation; the flag has no effect and isFullyCreated returns true.
	 */
	@Override
	public void setFullyCreated(boolean val) {
	}

	@Override
	public boolean isFullyCreated() {
		return true;
	}

	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		// XXX improve? Maybe Bounding Box as 8 vertices
		return null;
	}

	@Override
	public int selectedVertexIndex() {
		// XXX improve? Maybe Bounding Box as 8 vertices
		return 0;
	}

	@Override
	public boolean setSelectedVertexIndex(int s) {
		// XXX improve? Maybe Bounding Box as 8 vertices
		return false;
	}

	public Pair<RvDEItem, RvPivot> getSelectedPublicItemPivot() {
		return m_selectedPublicItemPivot;
	}

	public void setSelectedPublicItemPivot(Pair<RvDEItem, RvPivot> pivot) {
		m_selectedPublicItemPivot = pivot;
	}

	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
	}

	@Override
	public Points.Point3f getBestPickPivot() {
		return getAbsolutePivotPosition(getCurrentProperties());
	}

	/**
	 * Returns the public pivots (default, structure and user-defined) of all descendant items.
	 */
	public List<Pair<RvDEItem, RvPivot>> getPublicItemPivots() {
		// Collects, for each item of the subtree, its public default, structure and user-defined
		// pivots in that order, each paired with its item.
		List<Pair<RvDEItem, RvPivot>> publicItemPivots = new ArrayList<>();
		forAllItemsRecursive(item -> {

			// An item's default pivot must not be null here.
			RvPivot pivot = item.getDefaultPivot();
			if (pivot.isPublic()) publicItemPivots.add(new Pair<>(item, pivot));

			int nbStruct = item.nbStructurePivots();
			for (int i = 0; i < nbStruct; i++) {
				pivot = item.getStructurePivot(i);
				if (pivot.isPublic()) publicItemPivots.add(new Pair<>(item, pivot));
			}

			int nbUserDef = item.nbUserDefinedPivots();
			for (int i = 0; i < nbUserDef; i++) {
				pivot = item.getUserDefinedPivot(i);
				if (pivot.isPublic()) publicItemPivots.add(new Pair<>(item, pivot));
			}
		});
		return publicItemPivots;
	}

	@Override
	public int nbStructurePivots() {
		// Groups have no structure or user-defined pivots of their own; only the default pivot
		// exists.
		return 0;
	}

	@Override
	public int nbUserDefinedPivots() {
		return 0;
	}

	/**
	 * Returns this Item Group's default pivot, placed at the center of its bounding box.
	 * @return the default pivot, or null if the bounding box is not valid
	 */
	@Override
	public RvPivot getDefaultPivot() {
		// Rebuilt on every call from the current box, preview transform included; null for an
		// invalid box.
		RvBoundingBox bb = getBoundingBox();
		if (!RvBoundingBox.isValid(bb)) return null;

		RvPivot centricPivotInDataSys = new RvPivot();
		centricPivotInDataSys.setEnabled(true);
		centricPivotInDataSys.setName(RvPivot.PIVOT_NAME_ORIGIN.toString());
		centricPivotInDataSys.setType(RvPivot.TypePivot.DEFAULT);
		centricPivotInDataSys.setPosition(bb.getCenter());
		centricPivotInDataSys.setId(2L);
		centricPivotInDataSys.setInDataSystem(true);
		return centricPivotInDataSys;
	}

	@Override
	public RvPivot getStructurePivot(int i) {
		return null;
	}

	@Override
	public RvPivot getUserDefinedPivot(int i) {
		return null;
	}

	@Override
	public Matrices.Mat4f getTransformationMatrixByRef() {
		// Identity, since a group's geometry is carried by its items.
		return RvMatrixTransformation.getIdentity4f();
	}

	@Override
	public Matrices.Mat4f getTransformationMatrixInverseByRef() {
		return RvMatrixTransformation.getIdentity4f();
	}

	@Override
	public boolean allowsEditingInFrameType(RvAppState.FrameType frameType) {
		// Any frame type allows editing unless the group is locked.
		return !isLocked();
	}
	
	@Override
	public boolean itemCanBeEdited() {
		// Inside an assembly only the assembly root can be edited.
		if (isLocked()) return false;
		if (isAssembly() && getAssemblyRoot() != this) return false;
		return true;
	}
	
	@Override
	public boolean itemCanBeEdited(RvLocator locator) {
		return !isLocked();
	}
	

	//	---------------------------------------------------------------------------------------------

	// Not needed
	@Override
	public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
			double distanceThresholdPix) {
		// Groups cannot be picked by face, edge or vertex; -1 means none found.
		return -1; 
	}

	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
			double distanceThresholdPix) {
		return -1; 
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
			double distanceThresholdPix) {
		return -1; 
	}

	@Override
	public int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov pov, RvCanvas3D canvas, Points.Point3d eye,
			Vectors.Vector3d direction, double distanceThresholdPix) {
		return -1; 
	}

	@Override
	public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas) {
	}

	@Override
	public int nbVerticesOverlay() {
		return 0; 
	}
	
	@Override
	public Points.Point2i vertexOverlay(int index, RvCanvas3D cvs) {
		return null; 
	}

	@Override
	public int selectedVertexOverlayIndex(Canvas3D canvas) {
		return -1; 
	}

	@Override
	public int nbVertices() {
		return 0; 
	}

	@Override
	public boolean insertVertexMode() {
		return false; 
	}

	@Override
	public void setInsertVertexMode(boolean val) {
	}

	@Override
	public boolean isPointLike() {
		return false;
	}

	@Override
	public void makeShapeObsolete() {
	}

	@Override
	public boolean selectOverlay(int pixelPosX, int pixelPosY, RvCanvas3D canvas) {
		return false;
	}

	//	---------------------------------------------------------------------------------------------

	public String inspect() {
		// Debug dump: the parent line, then this group with its direct items, then each child
		// recursively.
		StringBuilder s = new StringBuilder(200);
		if (m_parent != null) {
			s.append("Parent: " + m_parent.name() + " id: " + m_parent.id() + "\n");
		}
		inspect(s);
		return s.toString();
	}

	public void inspect(StringBuilder s) {
		s.append("Group: " + name() + " id: " + id() + "\n");
		for (RvDEItem item : items()) {
			s.append("  Item: " + item.name() + " GroupID: " + item.getItemGroupId() + "\n");
		}
		for (RvDEItemGroup g : m_children) {
			g.inspect(s);
		}
	}

	//=========================================================================
	//
	// EXPORTS
	//
	//=========================================================================
	@Override
	public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath) {
		// Emits NEW with the level type and path, the items at the next level type, the children
		// recursively, then END. Paths are relative to relativeGp, which is this group at the top
		// call.
		if (relativeGp == null) 
			relativeGp = this;
		String path = getPathPDMS(relativeGp, exportFullPath);
		lines.add("NEW " + levelType + " " + (path != null ? " " + path : "")); // we assume even the requested LEVEL type is right for this node

		// Children and items use the level type below this one.
		String levelTypeChildren = RvUtilFormat.getSubLevelTypePDMS(levelType);

		// export items
		if (!RvUtil.isNullOrEmpty(m_items)) {
			for (RvDEItem item : m_items) {
				List<String> linesThisItem = item.getDescriptionExportPDMS(relativeGp, mtxDelta, levelTypeChildren, exportFullPath);
				if (!RvUtil.isNullOrEmpty(linesThisItem)) lines.addAll(linesThisItem);
			}
		}

		// recursive call on children				
		if (!RvUtil.isNullOrEmpty(m_children)) {
			for(int j=0;j<m_children.size(); j++)
				m_children.get(j).exportPDMS(lines, profondeur+1, relativeGp, mtxDelta, levelTypeChildren, exportFullPath);
		}
		lines.add("END");
	}

	public String getPathPDMS(RvDEElement rootNode, boolean exportFullPath) {
		// The path is "/" plus the name without accents; for a full path the parent's path
		// relative to the root group is prefixed. If that relative path were "Site A/Zone" and the
		// name "Pipe 1", the result would be "/SiteA/Zone/Pipe1" once spaces are removed.
		String path = "/" +  (RvUtil.withoutAccent(getName() != null ? getName() : ""));
		if (exportFullPath && rootNode instanceof RvDEItemGroup rootGroup && m_parent != null && m_parent != rootGroup ) { // if we need full path, parent group is not root group, item has parent located...
			RvGroupStructureNode rootGsNode = rootGroup.getGroupStructureNode();
			path = RvUtil.withoutAccent("/" + m_parent.getGroupStructureNode().pathRelativeTo(rootGsNode)) + path;
		}

		path = path.replaceAll(" ", "");   	// PDMS path can have no space
		return path;
	}

	@Override
	public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp, ArrayList<Color> allColors, Matrices.Mat4d mtxDelta) {

		// Writes a CNTB block with the name or relative path and a colour index, then the items,
		// the children and CNTE. Children get null as relativeGp, so each of them writes its plain
		// name.
		if (relativeGp == null) 
			relativeGp = this;
		// CNTB
		lines.add("CNTB");
		lines.add("\t 1 \t 2");
		RvGroupStructureNode gsnode = getGroupStructureNode();
		String rootPath = "";
		if (relativeGp instanceof RvDEItemGroup && gsnode != null && relativeGp != this) {				
			rootPath = gsnode.pathRelativeTo(((RvDEItemGroup)relativeGp).getGroupStructureNode());     		
		}
		else  {
			rootPath = name();
		}
		lines.add(RvUtil.withoutAccent(rootPath));
		lines.add("\t 0\t 0\t 0");
		Color myColor = color();
		// Colours are gathered in allColors over the whole export; a new colour is appended and
		// its index written, e.g. the third distinct colour gets 2.
		int colorIndex = allColors.indexOf(myColor);
		if (colorIndex == -1) {
			colorIndex = allColors.size();
			allColors.add(myColor);
		}
		lines.add("\t " + colorIndex);

		// items
		if (m_items != null) {
			for (RvDEItem item : m_items) { // we assume even the requested LEVEL type is right for this node
				List<String> linesThisItem = item.getDescriptionExportRVM(mtxDelta);
				if (!RvUtil.isNullOrEmpty(linesThisItem)) lines.addAll(linesThisItem);
			}
		}

		// recursive call on children				
		if (!RvUtil.isNullOrEmpty(m_children)) {
			for(int j=0;j<m_children.size(); j++)
				m_children.get(j).exportRVM(lines, profondeur+1, null, allColors, mtxDelta);
		}

		// CNTE
		lines.add("CNTE");
		lines.add("\t 1\t 2");
	}

	public boolean batchConvertPOI() {
		// Only direct snapshot items are converted, but size counts all direct items. The results
		// are joined with the system line separator and shown when an app state exists.
		int size = m_items.size();
		String result =
			StreamUtil.filterConvert(itemStreamLocal(), RvSnapshotItem.class)
			.map(RvSnapshotItem::convertToPOI)
			.collect(Collectors.joining(RvUtilParsing.SYSTEM_LINE_SEPARATOR));
		RvAppState.ifCurrent(as -> {
			RvTranslation title = new RvTranslation("RvDEItemGroup.poiConversionResultTitle");
			RvTranslation header = new RvTranslation("RvDEItemGroup.poiConversionResultHeader", size);
			as.showProcessResult(title, header, result);
		});
		return true;
	}

	public static RvDEItemGroup fromRecord(RvConfigurationManager record) {

		// Builds a detached group from a database record with the keys written by toRecord. ID,
		// ISDEFAULT, CREATORID and ISSYSTEM must be present as ints; dates and metadata are
		// optional and their failures are only logged.
		RvAppState appState = RvAppState.getCurrent();
		RvDEItemGroup group = new RvDEItemGroup(appState);

		group.setIdForced_DUM((int) record.getConfigurationItem("ID"));

		if(((int) record.getConfigurationItem("ISDEFAULT")) != 0) {
			group.setDefaultGroup_DUM(true);
		}else {
			group.setDefaultGroup_DUM(false);
		}
		group.setName((String) record.getConfigurationItem("NAME"), false);
		String colorstr = (String) record.getConfigurationItem("COLOR");
		// The colour is "r g b", e.g. "255 0 0" gives red; an empty string keeps the default
		// colour.
		if (colorstr != null && !colorstr.equals("")) {
			String[] strSplit = colorstr.trim().split(" ");
			int r = Integer.parseInt(strSplit[0].trim());
			int g = Integer.parseInt(strSplit[1].trim());
			int b = Integer.parseInt(strSplit[2].trim());
			group.setColor_DUM(new Color(r, g, b));
		}
		group.setComments((String) record.getConfigurationItem("COMMENTS"), false);
		group.setHyperlink(new HyperPath((String) record.getConfigurationItem("HYPERLINK"), URI.class), false);
		group.setCreatorId((int) record.getConfigurationItem("CREATORID"));

		try {
			Timestamp timestamp = (Timestamp) record.getConfigurationItem("DATECREATIONTS");
			if (timestamp != null) {
				long milliseconds = timestamp.getTime();
				group.setDateCreation(new Date(milliseconds));
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		try {
			Timestamp timestamp = (Timestamp) record.getConfigurationItem("DATELASTMODIFIEDTS");
			if (timestamp != null) {
				long milliseconds = timestamp.getTime();
				group.setDateLastModified_DUM(new Date(milliseconds));
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		try {
			String str = (String) record.getConfigurationItem("METADATA");
			group.getMetadataSet().fromString(str);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		int systemGroupId = (int) record.getConfigurationItem("ISSYSTEM");
		group.setSystemGroupId_DUM(systemGroupId);

		// Must follow the metadata parsing, since capabilities are read from the CAPABILITIES
		// entry just loaded.
		group.setMyCapability(capabilitiesFromString(group.getStringMetadata("CAPABILITIES")), false);

		return group;
	}

	public RvConfigurationManager toRecord() {

		// Returns null for a group without a project; the project's DE must exist for IDDE.
		RvConfigurationManager record = new RvConfigurationManager();
		record.setConfigurationItem("ID", (int)id());
		IRvProject project = getRelatedProject();
		if(project==null) {
			Rvlog.logger.error("Group " +name()+": Project is null and should not be! (aborted)");
			return null;
		}
		record.setConfigurationItem("IDDE", project.getDE().id());

		int isdefault = 0;
		if(isDefaultGroup()) isdefault = 1;
		record.setConfigurationItem("ISDEFAULT", isdefault);
		int idFather = 0;
		if (getParent() != null) {
			idFather = (int)getParent().id();
		}
		record.setConfigurationItem("IDFATHER", idFather);

		record.setConfigurationItem("NAME", name());

		// Serialize color as string
		String str =""+color().getRed()+" "+color().getGreen()+" "+color().getBlue();
		record.setConfigurationItem("COLOR", str);

		// Serialize comments as string
		record.setConfigurationItem("COMMENTS", getComments());

		// Serialize hyperlink as string
		record.setConfigurationItem("HYPERLINK", hyperlink());

		record.setConfigurationItem("CREATORID", creatorId());

		Date creationDate = dateCreation();
		// Missing dates are replaced with the current time; the colour is written as "r g b"
		// without alpha.
		if (creationDate == null) creationDate = new Date();
		record.setConfigurationItem("DATECREATIONTS", new Timestamp(creationDate.getTime()));

		Date dateLastModified = dateLastModified();
		if (dateLastModified == null) dateLastModified = new Date();
		record.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(dateLastModified.getTime()));

		str = getMetadataSet().serialize();
		if (str == null) str = ""; 
		record.setConfigurationItem("METADATA", str);

		record.setConfigurationItem("ISSYSTEM", getSystemGroupId());

		return record;
	}

	@Override
	public void calculateBestVisibleLocators(boolean bForceCalculation, boolean bCalculateLegacy, @NotNull RvTask task) {

		List<RvSiteStructure> siteStructures = getLoadedSiteStructureList();

		List<RvDEElement> pointLikeItems = new ArrayList<>();
		List<RvDEElement> otherItems = new ArrayList<>();

		double sizeThreshold = 0.5;		//XXX fix magic number

		// Items lacking locator info, or all items when forced, are split by box size: a largest
		// dimension below 0.5, e.g. 0.3, counts as point-like. Items with an invalid box are
		// skipped.
		forAllItemsRecursive(item -> {			
			if (bForceCalculation || !item.hasBestVisibleLocatorInfo()) {
				RvBoundingBox bb = item.getBoundingBox();
				if (RvBoundingBox.isValid(bb)) {
					if (bb.lengthMax() < sizeThreshold) pointLikeItems.add(item);
					else {
						otherItems.add(item);
					}
				}
			}
		});

		siteStructures.iterator().forEachRemaining(siteStructure -> {
			recalculateBestVisibleLocators(siteStructure, pointLikeItems, otherItems, bCalculateLegacy, task);

			// very light-weight event to inform all that locators have changes
			if (siteStructure != null)
				siteStructure.getRelatedGroupStructure().fireEvent (RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false);			
		});
	}

	@Override
	public void clearBestVisibleLocators(boolean bFireEvent, RvProgressBar progressBar, double dedicatedProgressRange) {
		
		// The progress range is split evenly over the items, e.g. 0.5 over 10 items gives 0.05
		// each; with no bar or no items it stays 0.
		double itemProgressRange = 0.0;
		if (progressBar != null) {
			int nbItems = nbItemsRecursive();
			if (nbItems != 0)  itemProgressRange = dedicatedProgressRange / (double) nbItems;
		}
		
		final double progRange = itemProgressRange;	// effectively final copy for the lambda
		
		forAllItemsRecursive(item -> item.clearBestVisibleLocators(bFireEvent, progressBar, progRange));
		
		RvProgressBar.undisplay(progressBar);
	
		if (bFireEvent && getRelatedProject() != null && getRelatedProject().getGroupStructure() != null)
			getRelatedProject().getGroupStructure().fireEvent (RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false);
	}

	@Override
	public void assignBestVisibleLocators(RvLocator[] locators, boolean bFireEvent) {
		// Each item of the subtree gets the same locators; one light group event may follow.
		forAllItemsRecursive(item ->  { 
			item.assignBestVisibleLocators(locators, bFireEvent);
		});

		if (bFireEvent && getRelatedProject() != null && getRelatedProject().getGroupStructure() != null)
			getRelatedProject().getGroupStructure().fireEvent (RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false);
	}

	@Override
	public boolean isDisplayableInUHD() {
		// True only when every item of the subtree is displayable; an empty group counts as
		// displayable.
		RvMutable.Boolean bOk = new RvMutable.Boolean(true);
		forAllItemsRecursive(item -> {
			if (!bOk.get())
				return;
			if (!item.isDisplayableInUHD()) {
				bOk.set(false);
			}
		});
		return bOk.get();
	}

	@Override
	public boolean hasBestVisibleLocatorInfo() {
		// True only when every item of the subtree has the info; an empty group counts as having
		// it.
		RvMutable.Boolean bOk = new RvMutable.Boolean(true);
		forAllItemsRecursive(item -> {
			if (!bOk.get())
				return;
			if (!item.hasBestVisibleLocatorInfo()) {
				bOk.set(false);
			}
		});
		return bOk.get();
	}

	//	---------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return name();
	}

	@Nullable
	public RvDEItemGroup getParentSystemGroup(@NotNull final RvSystemDef.SystemGroup type) {
		// Returns the system group of that type only when it is this group's direct parent.
		RvDE concernedDE = getDE();
		if (concernedDE == null) return null;

		RvDEItemGroup grpParent = getParent();
		if (grpParent == null) return null;

		RvDEItemGroup grpSystem = concernedDE.getExistingItemGroup(type);
		return grpParent == grpSystem ? grpSystem : null;
	}

	//---------------------------------------------------------------------------------------------

	public void stripUncopyables() {
		// Drops all publication metadata and fires a global modification event.
		removeGroupPublicationMetadata();
	}

	//---------------------------------------------------------------------------------------------
	// Scripting interface
	//---------------------------------------------------------------------------------------------

	@Override
	public IProperty.EditableState getEditable() {
		// Only non-default groups with a parent are editable.
		return !isDefaultGroup() && m_parent != null ? 
				IProperty.EditableState.ENABLED : 
				IProperty.EditableState.READ_ONLY;
	}


	@Override
	public Object invoke(String name, String... params) {
		return null;
	}

	public @Nullable Path getPathToMSZ()
	{
		// A shared group uses the path of its shared file first; otherwise the path comes from the "TransientData"
		SharedStatus status = getSharedStatusEnum();
		// NONE covers groups without a status or with an unknown one.
		if (status != SharedStatus.NONE)	// SharedStatus == NONE for non shared groups
		{
			String sFileShared = getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
			if (sFileShared != null)
			{
				return Paths.get(sFileShared);
			}
		}
		RvProject proj = this.getRelatedProject();
		if (proj == null)
		{
			return null;
		}
		RvTransientDataManager man = proj.getTransientDataManager();
		if (man == null)
		{
			return null;
		}
		RvTransientData data = man.getRelatedTransientData(this);
		if (data == null)
		{
			return null;
		}

		return  data.getPathFull();
	}
	
	@Override
	public boolean canBeUsedInClashDetection()
	{
		// True when at least one item of the subtree can be used.
		RvMutable.Boolean bIsClashable = new RvMutable.Boolean(false);
		Consumer<RvDEItem> actionClashable = (item) ->
		{
			if (item.canBeUsedInClashDetection())
			{
				bIsClashable.set(true);
			}
		};
		this.forAllItemsRecursive(actionClashable);
		return bIsClashable.get();
	}
	
	@Override
	public boolean canEditPivots()
	{
		return true;
	}

	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		// Reads the item-wide pivot switch, not this group's m_displayPivots.
		if (RvDEItem.displayPivots == true)
		{
			drawPivotsOverlay(canvas, draw);
		}
	}
	

	/**
	 * Add pivots drawing for the group
	 * The drawing is only displayed if the group is selected and the mouse is not dragged.
	 */
	private void drawPivotsOverlay(@NotNull RvCanvas3D canvas, @NotNull Graphics2D draw)
	{
		// Needs the group to have pivots, at least one of them, and to be selected.
		if ((this.hasPivots() == false) || (this.nbPivots() == 0) || (this.isSelected() == false))
		{
			return;
		}
		Color colUserDefined = Color.DARK_GRAY;
		Color colLocked = Color.YELLOW;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		Color poigneeFillColor = colUserDefined;
		Composite fillComposite = RvDisplay3DManager.fillCompositeSelected;
		int size = 36;
		Color poigneeContourColor = Color.WHITE;

		// While the mouse is dragged nothing is drawn; the edit context must exist.
		if (editContextManager.mouseIsDragged == false)
		{
			// Affichage de tous les pivots => pivots publics des items contenus dans le groupe 
			Pair<RvDEItem, RvPivot> currentPivot = this.getSelectedPublicItemPivot();
			List<Pair<RvDEItem, RvPivot>> publicPivots = this.getPublicItemPivots();
			boolean bIsSelected;
			if (RvUtil.isNullOrEmpty(publicPivots) == false)
			{
				for (Pair<RvDEItem, RvPivot> pivot : publicPivots)
				{
					// A pivot is highlighted when it belongs to the selected item and matches the
					// selected pivot.
					if ((currentPivot != null) && (currentPivot.getKey() == pivot.getKey()) && currentPivot.getValue().isSameAs(pivot.getValue()))
					{
						bIsSelected = true;
					}
					else
					{
						bIsSelected = false;
					}
					RvPivot.TypePivot type = pivot.getValue().getType();
					Points.Point3f pivotInData = pivot.getValue().getPositionInDataSystem(pivot.getKey());
					if (pivotInData != null)
					{
						RvPivot.drawOverlay(draw, canvas, pivotInData, this.getRelatedProject(), bIsSelected, type);
					}
				}
			}

			// Affichage du pivot structurel du group
			RvConfigurationManager currProps = this.getCurrentProperties();
			Points.Point3f pivotInData = this.getAbsolutePivotPosition(currProps);
			RvPivot.TypePivot type = RvPivot.TypePivot.STRUCTURE;
			// The group's own pivot is highlighted when no item pivot is selected.
			bIsSelected = (currentPivot == null);
			if (pivotInData != null)
			{
				RvPivot.drawOverlay(draw, canvas, pivotInData, this.getRelatedProject(), bIsSelected, type);
			}
		}
	}
}
// end class RvDEItemGroup

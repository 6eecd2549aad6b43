package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.group.RvGroupStructureNode;

import event.RvContextMenuEvent;
import io.RvLoader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.util.Pair;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvColorSettings;

import tuples.Matrices;
import ui.edition.RvManipulatorManager;

import util.HyperPath;
import util.RvBox;
import util.RvMutable;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

public class RvDEItemGroup extends RvDEElement implements IRvElement
{
    @Override
    public void setIsMovingLive(boolean bVal)
    {
        m_isMovingLive = bVal;

        // Items of all descendant groups get the flag too, not just direct items.
        forAllItemsRecursive(item -> item.setIsMovingLive(m_isMovingLive));

        if (!m_isMovingLive)
        {
            // Move params are cleared only when the move ends; starting a move leaves them to
            // setMoveParams.
            setMoveParams(null);
        }
    }
    public void setMoveParams(RvManipulatorManager.RvManipulatorParams params) {
        m_moveParams = params;

    }
    @Override
    public boolean isMovingLive() {
        // True when this group or any ancestor is flagged, so a child reports moving even though
        // its own flag is false.
        boolean isMovingLive = meOrMyAncestorsSatisfyCondition(group -> group.m_isMovingLive);
        return isMovingLive;
    }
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
     * Uses the move params of the nearest group up the parent chain that has them, so a moving
     * ancestor drives the preview of the whole subtree; returns null when no group in the chain
     * has any.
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
    public enum GroupModificationDetail
    {
        name, comment, hyperlink, datelastmodified, metadataset, globally, capabilities
    }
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
    private static final String IS_ASSEMBLY = "IS_ASSEMBLY";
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
     * A shared sentinel group whose name() is always "NULL".
     */
    public static final RvDEItemGroup NULL_GROUP = new RvDEItemGroup() {
        @Override
        @Reflect
        public String name() {
            return "NULL";
        }
    };
    private boolean m_isMovingLive = false;
    @Nullable
    private RvManipulatorManager.RvManipulatorParams m_moveParams;
    @NotNull
    private Color m_color = RvColorSettings.DEFAULTCOLOR;
    private long m_id;
    private boolean m_isDefaultGroup = false;
    private int m_systemGroupId = 0;
    private String m_name;
    @NotNull
    private final List<RvDEItem> m_items = new CopyOnWriteArrayList<>();
    private Boolean m_displayPivots = false;
    @Deprecated
    private List<RvDEItem> m_itemsFlatList;
    @Nullable
    private RvBoundingBox m_boundingBox;

    private RvLoader m_loadProcess = null;
    private float m_loadProgress = 0f;

    private int m_itemsNbPoints3DHR = 0;
    private int m_itemsNbTriangles3DHR = 0;

    @NotNull
    private final List<RvDEItemGroup> m_children = new ArrayList<>();
    private RvDEItemGroup m_parent = null;

    private final RvAppState m_appState;

    private RvConfigurationManager capabilityManager = new RvConfigurationManager();

    @Nullable
    private RvTransientData m_relatedTransientData = null;

    @NotNull
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    private int m_creatorId = 0;
    @NotNull
    private HyperPath m_hyperPath = new HyperPath();
    private String m_comment = "";

    private RvGroupStructureNode m_gsNode = null;

    private boolean m_bPropagate = true;
    private boolean m_bOpaque = true;

    public static final String tagBeginStructure = "BEGIN_STRUCTURE";
    public static final String tagEndStructure = "END_STRUCTURE";
    public static final String tagBeginGroup = "BEGIN_GROUP";
    public static final String tagEndGroup = "END_GROUP";
    public static final String tagBeginItem = "BEGIN_ITEM";
    public static final String tagEndItem = "END_ITEM";

    private RvConfigurationManager m_referenceProperties;
    private Matrices.Mat4d m_matDeltaFromReference;
    private Pair<RvDEItem, RvPivot> m_selectedPublicItemPivot;

    @Nullable
    private RvBoundingBox getBoundingBoxDirect()
    {
        return m_boundingBox;
    }
    private void setDirtyBoundingBox()
    {
        m_boundingBox = null;
    }
    @Override
    public boolean isDirty() {
        return isBoundingBoxDirty();
    }
    public boolean isBoundingBoxDirty()
    {
        // A null box marks the bounding box as dirty; setDirtyBoundingBox is how it is
        // invalidated.
        if (getBoundingBoxDirect() == null) return true;
        return false;
    }


    /**
     * A group counts as loaded exactly when no loader is attached.
     */
    public boolean isLoaded() {
        if (m_loadProcess == null) {
            return true;
        } else {
            return false;
        }
    }
    public void startLoading(final RvLoader loader)
    {
        m_loadProcess = loader;
        m_loadProcess.setProgressWatcher((current, total) -> progress(current, total));
    }
    private void progress(Long current, Long total) {
        // For example, current 30 and total 120 give 0.25, which loadProgress reports as 25. A
        // total of 0 makes the fraction NaN or infinite.
        m_loadProgress = current / (float) total;

        fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, true);
    }
    public void doneLoading() {
        if (m_loadProcess != null) {
            m_loadProcess.setProgressWatcher(null);
        }
        m_loadProcess = null;

        // Descendant groups also drop their loader reference, so isLoaded becomes true across the
        // whole subtree.
        forAllChildrenRecursive(group -> group.m_loadProcess = null);

    }
    public int loadProgress() {
        // Truncates toward zero, so 0.999 gives 99.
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
     * Sums this group's own count with those of all descendants; the int total can overflow on
     * very large trees.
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
    public synchronized int nbChildrenRecursive()
    {
        RvMutable.Int nbChildrenRecursive = new RvMutable.Int(0);
        forAllChildrenRecursive(group -> nbChildrenRecursive.increment());
        return nbChildrenRecursive.get();
    }
    public int nbItemsRecursive()
    {
        RvMutable.Int nbItems = new RvMutable.Int(0);
        forAllItemsRecursive(item -> nbItems.increment());
        return nbItems.get();
    }

    public synchronized RvDEItemGroup getChild(int i)
    {
        // An out-of-range index returns null instead of throwing.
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
    public boolean isActive()
    {
        // Compares by identity with the DE's active group; false when there is no DE.
        final RvDEItemGroup activeGroup = (getRelatedDE() != null) ? getRelatedDE().getActiveGroup(false) : null;
        if (this == activeGroup)
        {
            return true;
        }

        return false;
    }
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
     * Children are compiled first, so their possibly updated colors are what this group reads
     * below; only a group still on the default color takes a color from its content.
     */
    public void compileColor(@NotNull final List<RvDEItemGroup> changedGroups) {
        forAllChildren(g -> g.compileColor(changedGroups));



        final RvBox<Color> theColor = RvBox.empty();

        // An explicitly set color is kept, and this group is never added to changedGroups.
        if (!RvColorSettings.isDefaultColor(m_color))
        {
            return;
        }

        final Stream<Color> colorsOfChildren = m_children.stream().map(RvDEItemGroup::color).filter(Objects::nonNull);
        final Stream<Color> colorsOfItems = m_items.stream().map(RvDEItem::getOverrideColor).filter(Objects::nonNull);
        final Stream<Color> colorsOfChildrenAndItems = Stream.concat(colorsOfChildren, colorsOfItems);
        final RvMutable.Boolean bSameColor = new RvMutable.Boolean(true);
        colorsOfChildrenAndItems.forEach(color -> {
            // Once a mismatch is found, the remaining colors are skipped.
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

        final Color finalC = theColor.take();
        // The group changes color and is reported in changedGroups only when all collected colors
        // agreed and the result is not the default color.
        if (bSameColor.get() && !RvColorSettings.isDefaultColor(finalC))
        {
            setColor_DUM(finalC);
            changedGroups.add(this);
        }
    }
    public boolean hasChangedSince(final Date refDate) {
        final Date dateLastModified = dateLastModified();
        // Strictly after: a date equal to refDate returns false.
        return dateLastModified.after(refDate);
    }
    /**
     * SHARE_ME and SHARE_CHILD are not touched and keep their current setting. Each call passes
     * false so that at most one event fires, after all changes.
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
    public void setCapabilityReadOnlyDeletable(boolean bFireEvent) {
        // Starts from read-only and re-enables a single operation; the inner call passes false so
        // only one event fires.
        setCapabilityReadOnly(false);
        setMyCapability(RvDEItemGroup.OPERATION_DELETE_ME, true, false);

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
        }
    }
    public void setCapabilityReadOnlyMovable(boolean bFireEvent) {
        setCapabilityReadOnly(false);
        setMyCapability(RvDEItemGroup.OPERATION_MOVE_ME, true, false);

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
        }
    }
    public void setMyCapability(int type, boolean val, boolean bFireEvent)
    {
        capabilityManager.setConfigurationItem(type, val);

        // Every change rewrites the CAPABILITIES metadata entry, so the stored metadata follows
        // the manager.
        m_metadataSet.addMetadata("CAPABILITIES", capabilitiesToString(capabilityManager));

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
        }
    }
    @Override
    public boolean containsLockedElements()
    {
        final RvMutable.Boolean bContainsLockedElems = new RvMutable.Boolean(false);

        forAllGroupsRecursiveIncludingMe(group -> {
            // After the first locked element is found, the remaining groups are skipped. The
            // return inside the item lambda only leaves that one item, so later items are still
            // visited, but the result does not change.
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
    @Override
    public boolean isTransformable() {
        final RvMutable.Boolean bContainsUntransformableElems = new RvMutable.Boolean(false);

        forAllGroupsRecursiveIncludingMe(group -> {
            if (bContainsUntransformableElems.get()) {
                return;
            }

            // A locked group makes the whole subtree untransformable, even if its items report
            // that they can be transformed.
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
    public boolean canBeSetAsActiveGroup()
    {
        // An active group must accept inserted items and inserted children and must be neither
        // locked nor an assembly.
        final boolean bCanBeActiveGroup = !isLocked()
                && !isAssembly()
                && allowsOperation(RvDEItemGroup.OPERATION_INSERT_ITEM)
                && allowsOperation(RvDEItemGroup.OPERATION_INSERT_CHILD);
        return bCanBeActiveGroup;
    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(final RvContextMenuEvent e) {
        // The menu comes from the structure node; without one an empty list is returned.
        if (getGroupStructureNode() != null) {
            return getGroupStructureNode().getContextualMenuItems(e);
        }

        return new ArrayList<>(0);
    }

    public void setMyCapability(RvConfigurationManager capabilities, boolean bFireEvent)
    {
        // Replaces the settings instead of merging them; with null nothing is stored, so
        // getMyCapability allows every operation apart from the default-group rules.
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
    private boolean getMyCapability(int type)
    {
        // The default group always refuses operations on itself, whatever is stored; other
        // operation types fall through to the normal checks.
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

        // A group that has transient data can never be shared.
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
    private static RvConfigurationManager capabilitiesFromString(String str)
    {
        // Null or empty input gives null, not an empty manager. An entry without "=" throws
        // ArrayIndexOutOfBoundsException, and a non-numeric key throws NumberFormatException. Any
        // value other than "1" reads as false.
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
        if (capabilities == null) return "";
        String str = "";

        Set<Map.Entry<Object, Object>> set = capabilities.getiterableSet();
        for (Map.Entry<Object, Object> entry : set)
        {
            int optype = (int) (entry.getKey());
            boolean val = (boolean) (entry.getValue());
            // For example, {1=false, 4=true} gives "1=0;4=1"; the order follows the iteration
            // order of the set.
            str += (((str.equals("")) ? "" : ";") + optype + "=" + ((val) ? "1" : "0"));
        }

        return str;
    }


    /**
     * System groups, the default group and transient groups can never be locked.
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
    public void setLocked(boolean val, boolean bUpdateInDB)
    {
        // Does nothing when the state would not change or when there is no DE.
        if (isLocked() == val ||
                getDE() == null) {
            return;
        }

        // Locking leaves only MOVE_ME allowed; unlocking calls allowsAllOperations.
        if (val) {
            setCapabilityReadOnlyMovable(false);
        } else {
            allowsAllOperations(false);
        }

        // Only the metadata section is written, which is where CAPABILITIES is kept.
        if (bUpdateInDB && getDE().databaseManager() != null) {
            getDE().databaseManager().updatePartialGroup(this, ASCII_TAG_GROUP_METADATA_BEGIN, true);
        }
    }


    public void assemble(boolean bFireEvent)
    {
        // Assembling an assembly is a no-op.
        if (isAssembly())
        {
            return;
        }
        List<RvDENode> vRemarkableItems = new ArrayList<>();
        // Only direct items and direct children that pass isRemarkable are collected; deeper
        // levels are not walked here.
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
    public void assemble(boolean bEnsureUnactiveGroup, boolean bFireEvent) {
        // canBeSetAsActiveGroup refuses an assembly, so the default group is made active before
        // assembling the current active group.
        if (this == RvSelectionManager.getActiveGroup()
                 && getDE() != null) {
            getDE().setItemGroupActive(getDE().getDefaultGroup(), bFireEvent);
        }

        assemble(bFireEvent);
    }
}

package app.deitem;

import algo.IRvTransformable;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javafx.util.Pair;

import properties.IProperty;
import properties.PM_Helper;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import ui.edition.RvManipulatorManager;
import util.RvSystemDef;
import util.components.RvPopupContent;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import view.gen.RvPanel;

/**
 * A group of items with child groups. The group has no matrix or center of its own: moving it
 * moves every item recorded in a configuration map, and its transformation is derived from the
 * bounding box.
 */
public class RvDEItemGroup extends RvDEElement implements IRvElement {
    @NotNull
    private final List<RvDEItem> m_items = new CopyOnWriteArrayList<>();
    private Boolean m_displayPivots = false;
    @NotNull
    private final List<RvDEItemGroup> m_children = new ArrayList<>();
    private final RvAppState m_appState;

    private RvConfigurationManager capabilityManager = new RvConfigurationManager();

    /**
     * Metadata regarding this group
     */
    @NotNull
    private RvMetadataSet m_metadataSet = new RvMetadataSet();

    /**
     * These fields are related to the movement of the whole group (our manipulator)
     */
    private RvConfigurationManager m_referenceProperties;
    /**
     * Moves accumulated since storeCurrentPropertiesAsReference; reset to identity there and
     * left-multiplied by each finished move.
     */
    private Matrices.Mat4d m_matDeltaFromReference;

    private Pair<RvDEItem, RvPivot> m_selectedPublicItemPivot;

    //-----------------------------------------------------
    // Inner types
    //-----------------------------------------------------

    public enum GroupProperty implements IProperty {
        PROPAGATE(TypeField.BOOLEAN),
        TRANPARENCY(TypeField.BOOLEAN),
        EXPORT(TypeField.BUTTON),
        SHARE(TypeField.BUTTON),
        LOCK(TypeField.BOOLEAN),
        LIST_ASSEMBLY(TypeField.PROVIDER_LIST),
        PIVOTS_DRAWN(TypeField.BOOLEAN);

        private TypeField m_typeField;

        private GroupProperty(final TypeField typeField) {
            this.m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return this.m_typeField;
        }
    }

    /**
     * Recursive "toString" method that builds in a human readable form the tree structure
     */
    public String parseStructure(final String str, final int depth) {
        // A null str starts a new dump with the header banner; recursive calls pass the
        // accumulated text, so children follow their parent at depth + 1.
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
        String indentStr = "";
        // One space per level, e.g. depth 2 gives two leading spaces.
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
        // Pure translation to the bounding box center: identity rotation, and the m03/m13/m23
        // column holds the center, e.g. center (1, 2, 3) gives m03=1, m13=2, m23=3.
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
        this.setDrawnOnPovView(val, bFireEvent);
        this.setDrawnOn3DView(val, bFireEvent);
        this.setDrawnOnTopView(val, bFireEvent);
    }

    @Override
    public Matrices.Mat4f applyRelativeTransform(final Matrices.Mat4d mtx, RvConfigurationManager props,
            final boolean isInnerSystem, final boolean bFireEvent, final boolean bLightOperation) {

        // With a null matrix or null props, nothing is moved and nothing is cleaned up.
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

        // props is not checked here, so it must be non-null: applyTransformToStructure
        // dereferences it.
        if (mtx == null) {
            return null;
        }

        if ( ! bLightOperation) {
            cleanupAfterWork();
        }

        return this.applyTransformToStructure(mtx, props, false, true, bFireEvent, bLightOperation);
    }

    /**
     * Only keys that implement IRvTransformable are moved, each from its own reference properties,
     * so the value of such a key must be an RvConfigurationManager. Other keys, such as the string
     * keys written by getCurrentProperties, are skipped. Items are moved as light operations that
     * fire no event, so only the group fires one.
     */
    private Matrices.Mat4f applyTransformToStructure(final @NotNull Matrices.Mat4d mtx, final RvConfigurationManager referenceProperties,
            final boolean isRelativeTransform, final boolean isInnerSystem, final boolean bFireEvent, final boolean bLightOperation) {

        // We use the RvConfigurationManager (which is a map) to separate the IRvTransformable from other objects
        // (we could have other data)

        final Set<Map.Entry<Object, Object>> set = referenceProperties.getiterableSet();
        Matrices.Mat4f newLocalToWorldMtx_caseSingleItem = null;
        // One Date is shared so that every item moved in this call gets the same modification
        // time.
        final Date date = new Date();

        // Progress is logged only for maps with more than 1000 entries.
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

                    // Light operations are live previews, so item dates change only on the final
                    // move.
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

        // The bounding box is always invalidated because items moved; sharing is marked dirty only
        // on a non-light move.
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

        // The size counts every entry, string keys included, so a matrix is returned only when the
        // map holds exactly one entry.
        return (set.size() == 1) ? newLocalToWorldMtx_caseSingleItem : null;
    }

    /**
     * Once the modification of the structure has been taken into account and "internalized",
     * we kill the configuration manager associated to the move and finish the matrix modification
     */
    @Override
    public void acknowledgeStructureModificationDone() {
        // Same clearing as cleanupAfterWork. The manipulators are cleared after
        // finishMatrixModified, so they are gone even when that call moved nothing.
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
        // Only the properties at manipulation start are stored. Items do not move until
        // finishMatrixModified, which moves them relative to this snapshot.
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

    /**
     * getCurrentProperties includes any existing reference and delta, so a second call nests the
     * previous reference inside the new one.
     */
    public void storeCurrentPropertiesAsReference() {
        m_referenceProperties = this.getCurrentProperties();
        m_matDeltaFromReference = RvMatrixTransformation.createIdentityMatrix();
    }


    @Override
    public void moveLive(final RvManipulatorManager.RvManipulatorParams params, final Matrices.Mat4d mtxDelta) {
        // Only notifies listeners with the live delta; no item is moved during the live phase.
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
        // Items were never moved during the live phase, so aborting only ends the live state and
        // sends ABORT with no matrix.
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

        final Matrices.Mat4d matrix;
        final RvConfigurationManager props;
        // Without move params, matrix and props stay null. applyRelativeTransform then moves
        // nothing, but the END event, date and dirty flags are still issued.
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
            // The new move goes on the left, so it applies after earlier ones, e.g. translations
            // T1 then T2 give a delta of T2 * T1.
            m_matDeltaFromReference = RvMatrixTransformation.prod(matrix, m_matDeltaFromReference);
        }

        // Moves the items from the properties captured at manipulation start, not from their
        // current positions.
        this.applyRelativeTransform(matrix, props, false, false, false);

        final RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, this.isStructureModifLight())
            .setMatrix(matrix)
            .setRelative(true)
            .setInnerSystem(false)
            .setNode(this.getGroupStructureNode())
            .setStage(RvGroupStructureEvent.EventStage.END);
        this.fireEvent(e);

        this.setDateLastModified_DUM(new Date());
        this.setDirtyBoundingBox(true, false);
        this.setDirtyShare();
    }


    @Override
    public float getManipulatorSize() {
        // A group uses half the manipulator size of a single element.
        return super.getManipulatorSize() / 2f;
    }

    @Override
    public RvConfigurationManager getCurrentProperties() {
        // Keys: "REFERENCE" and "DELTA_FROM_REFERENCE" when a reference exists, plus every item
        // found recursively, mapped to its own properties. applyTransformToStructure iterates
        // exactly these keys.
        RvConfigurationManager mgr = new RvConfigurationManager();

        if (m_referenceProperties != null) {
            mgr.setConfigurationItem("REFERENCE", m_referenceProperties);
            mgr.setConfigurationItem("DELTA_FROM_REFERENCE", m_matDeltaFromReference);
        }

        this.forAllItemsRecursive((item1) -> {
            mgr.setConfigurationItem(item1, item1.getCurrentProperties());
        });

        RvConfigurationManager mgrCompleted = new RvConfigurationManager(mgr);
        mgrCompleted = this.withBoundingBox(mgrCompleted);

        Points.Point3f absolutePivotPos = null;

        // We test the publicly selected item
        if (m_selectedPublicItemPivot != null) {
            RvDEItem item = m_selectedPublicItemPivot.getKey();
            RvPivot itemPivot = m_selectedPublicItemPivot.getValue();
            absolutePivotPos = itemPivot.getPositionInDataSystem(item);
            mgrCompleted.setConfigurationItem("ITEM_PIVOT", m_selectedPublicItemPivot);
            mgrCompleted.setConfigurationItem("ABSOLUTE ROTATION PIVOT", new Points.Point3d(absolutePivotPos));
        }

        else { // We use the pivot defined at the level of the group
            RvPivot pivotInDataSys = this.getDefaultPivot();
            if (pivotInDataSys != null) {
                absolutePivotPos = pivotInDataSys.getPositionInDataSystem((IRvTransformable) null);
                mgrCompleted.setConfigurationItem("ABSOLUTE ROTATION PIVOT", new Points.Point3d(absolutePivotPos));
                // A null item marks a pivot defined at group level.
                mgrCompleted.setConfigurationItem("ITEM_PIVOT", new Pair(null, pivotInDataSys));
            }
        }

        return mgrCompleted;
    }

    @Override
    public Points.Point3f getAbsolutePivotPosition(@NotNull final RvConfigurationManager refProps) {

        // Reads the pivot written by getCurrentProperties under "ABSOLUTE ROTATION PIVOT"; null
        // when none was stored.
        final Points.Point3d refPivotPosInDataSys = (Points.Point3d) refProps.getConfigurationItem("ABSOLUTE ROTATION PIVOT");
        if (refPivotPosInDataSys == null) {
            return null;
        }

        final Points.Point3f pivotPosInDataSys = new Points.Point3f(refPivotPosInDataSys);
        return this.getAbsolutePivotPosition(refProps, pivotPosInDataSys);
    }

    private Points.Point3f getAbsolutePivotPosition(@NotNull final RvConfigurationManager refProps, @NotNull Point3 pivotPosInner) {

        // With no Mat4f under "MAT_DELTA", the pivot is returned without being transformed.
        final Matrices.Mat4f matDeltaInReference = (Matrices.Mat4f) refProps.getConfigurationItem("MAT_DELTA");

        Points.Point3f pivotPos = Points.Point3f.toPoint3f(pivotPosInner);
        if (matDeltaInReference != null) {
            matDeltaInReference.transform(pivotPos);
        }
        return pivotPos;
    }

    @Override
    public void setTransformationMatrix_DUM(final Matrices.Mat4f mtx) {
        // A group has no own matrix or center; move it with applyRelativeTransform or
        // applyAbsoluteTransform.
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

        final GroupProperty propGroup = prop.as(GroupProperty.class);
        final IProperty.EditableState editable = this.isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
        if (propGroup == null) {
            return super.isPropertyEditable(prop, context);
        }
        else {
            // PROPAGATE and TRANPARENCY stay editable on a locked group. SHARE, LIST_ASSEMBLY and
            // PIVOTS_DRAWN fall through to editable and become READ_ONLY when locked.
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

        final GroupProperty propGroup = prop.as(GroupProperty.class);
        if (propGroup == null) {
            final RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
            if (propItem == null) {
                return super.getValue(prop);
            }
            else {
                // Every item property reads as null on a group.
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
                    return m_appState != null ? m_appState.getSharedButtonFeatures(this, this.getSharedStatusEnum()) : null;
                case LOCK:
                    return this.isLocked();
                case LIST_ASSEMBLY:
                    final RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
                    // -1 when the selected item is not in this group.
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
            // Captured before the change so dispatchPropertyChange can report the previous value.
            final Object oldValue = this.getValue(prop);

            switch (propGroup) {
                case PROPAGATE:
                    this.setPropagation((Boolean) newValue);
                    break;

                case TRANPARENCY:
                    // Opacity and transparency both receive the same boolean.
                    this.setOpaque((Boolean) newValue);
                    this.setTransparency((Boolean) newValue);
                    break;

                case EXPORT:
                    return false;

                case SHARE:
                // Only a SELECT_INDEX action with bInformWorld selects anything; other values do
                // nothing, yet still report a change and return true. An index outside m_items
                // throws IndexOutOfBoundsException.
                case LIST_ASSEMBLY:
                    final Object o = newValue;
                    if (o instanceof PM_Helper.ListAction) {
                        final PM_Helper.ListAction action = (PM_Helper.ListAction) o;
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
                    // Toggles whatever newValue holds.
                    this.toggleLock();
                    break;

                case PIVOTS_DRAWN:
                    final Object o1 = newValue;
                    if (o1 instanceof Boolean) {
                        final Boolean b = (Boolean) o1;
                        m_displayPivots = b;
                        // Pivot display affects every view, so all panels are redrawn.
                        RvAppState.maybeCurrent().ifPresent(as -> as.panels().forEach(RvPanel::forcePanelToRedraw));
                    }
                    break;

                default:
                    Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
                    return false;
            }

            // Fired after every handled case, including those that changed nothing.
            this.dispatchPropertyChange(prop, oldValue);
            return true;
        }
    }



    @Override
    public boolean removeFromDE() {
        // Deletion is delegated to the app state; the result is always true.
        RvAppState.getCurrent().callItemGroupDeletion(this, false, true);
        return true;
    }

    public void toggleLock() {
        final RvGroupStructureNode gs = this.getGroupStructureNode();
        if (this.isLocked()) {
            gs.unlock();
        }
        else {
            gs.lock();
        }
        // Editable states from isPropertyEditable depend on isLocked, so they change after this
        // toggle.
        RvSelectionManager.getCurrent().refreshPM();

    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean enableDelete() {

        // Inside an assembly, only its root can be deleted.
        if (this.isOrBelongsToAssembly() && (this.getAssemblyRoot() != this)) {
            return false;
        }
        else {
            boolean bEnableDelete = false;

            if (this.isDefaultGroup()) {
                // A default group can be deleted if it allows any of these operations, but a
                // direct child that does not allow operation 3 blocks deletion. Deeper descendants
                // are not checked.
                if (this.allowsOperation(3)
                        || this.allowsOperation(7)
                        || this.allowsOperation(11)) {
                    bEnableDelete = true;

                    // Check if any children is protected
                    for (final RvDEItemGroup child : m_children) {
                        if (!child.allowsOperation(3)) {
                            bEnableDelete = false;
                            break;
                        }
                    }

                }
            } else {
                bEnableDelete = this.allowsOperation(3);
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
        return this.getBoundingBox();
    }

    @Override
    public List<Points.Point3d> getUtilSurface(final Points.Point3d eye) {
        return null;
    }
}

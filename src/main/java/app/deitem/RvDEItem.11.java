package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;

import decision.IRvFilterable;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Set;
import object.obj3d.volumes.RvMeshItem;

import octree.IRvOctreeComponent;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import ui.edition.RvManipulatorManager;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

/**
 * Base of drawable data-element items. Display, editing and picking state is held in one status
 * flag object, and group membership is held both as an id and as a cached group.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable,
        IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent
{
    @NotNull
    private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();

    private boolean m_isDirty_itemGroup = false;
    protected RvOverlayCommentHandler m_commentHandler = null;
    protected String m_srcLocatorName;

	private long m_itemGroupId = 0L;
	private RvDEItemGroup m_itemGroup = null;

    @Override
    public boolean itemCanBeEdited(RvLocator locator)
    {
        // The operation check comes first and overrides every locator rule below.
        if (!allowsOperation((byte) 2)) {
            return false;
        }

        // With a locator show mode, the item is editable only through a named locator: the source
        // locator itself, or any other locator, depending on the mode. A null source name blocks
        // both modes. Other modes pass this step.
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
        // Geometry-constrained items need an app state; then a null or calibrated locator is
        // accepted, otherwise only the source locator.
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
        if (!allowsOperation((byte) 2)) {
            return false;
        }
        // A clash contributor is never editable, whatever its group.
        if (m_statusFlag.isClashContributor()) {
            return false;
        }
        if (m_itemGroup == null) {
            return true;
        }
        boolean bEditable = true;
        // Inside an assembly, only a lone item is editable: its group must be the assembly root
        // itself, with no children and at most one related item.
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
        if (!itemCanBeEdited()) {
            return false;
        }
        // A null frame type accepts anything the base check allows; unknown frame types refuse
        // editing.
        if (frameType == null) {
            return true;
        }
        switch (frameType) {
            case POV:
                return allowsEditingInPovView();
            case TOP:
                return allowsEditingInTopView();
            case THREE_D:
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
		// Hover also counts when the hovered assembly is the root of this item's assembly.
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
		if (isSelected()) {
			return true;
		}
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		if (selectionManager == null) {
			return false;
		}
		Set<RvDEItemGroup> selectedAssemblies = selectionManager.getSelectedAssemblyGroups();
		// Selection also counts through a selected assembly root or membership in a multiple
		// selection.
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
            case TOP:
                return isDrawnOnTopView();
            case THREE_D:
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
        m_statusFlag.setDisplayOverlayComments(val);
        // The handler is created lazily the first time an overlay is shown; hiding the overlay
        // keeps the existing handler.
        if (isCommentOverlayShown() && m_commentHandler == null) {
            m_commentHandler = new RvOverlayCommentHandler(this);
        }
        if (bRecalculateShape) {
            fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        }
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.DISPLAY_OVERLAY_COMMENTS_MODIFIED, false);
        }
        // The return value is always true.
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
        // Returns whether the flag really changed, so callers can skip redundant updates.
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
        // Returns false when the flag already has the requested value.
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
        // Only the BEGIN stage of the matrix change is fired here; the moving-live flag is not set
        // by this method.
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
        // The flag is cleared before the ABORT event, so listeners already see the item as not
        // moving.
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
        // Each setter returns false when the value is unchanged, which ends the call before the
        // parent update and any event. Other properties go to the parent unchanged.
        switch (eProp) {
            case DRAWN_ON_POV: {
                if (!setDrawnOnPovView_DUM(val)) {
                    return;
                }
                break;
            }
            case DRAWN_ON_3D: {
                if (!setDrawnOn3DView_DUM(val)) {
                    return;
                }
                break;
            }
            case DRAWN_ON_TOP_VIEW: {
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
            case DRAWN_ON_POV: {
                eType = RvDEItemEvent.Type.DRAWN_ON_POV_MODIFIED;
                break;
            }
            case DRAWN_ON_3D: {
                eType = RvDEItemEvent.Type.DRAWN_ON_3D_MODIFIED;
                break;
            }
            case DRAWN_ON_TOP_VIEW: {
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
        // Only the 3D flag asks the app state for a 3D view update after the current action.
        switch (eProp) {
            case DRAWN_ON_3D: {
                appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);
                break;
            }
        }
    }

    public void setDrawnOn3DView(RvConfigurationManager mgr)
    {
        // Both entries are unboxed, so a missing entry fails with a NullPointerException before
        // anything changes.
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
        // Items whose group id is -1 skip selection side effects entirely.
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
        // Unselecting clears the vertex selection and the selected sub-elements before ghost mode
        // resumes.
        setSelectedVertexIndex(-1, false);
        m_selectedElements.reset();
        resumeGhostMode();
    }

	public void setItemGroupId_insideCurrentProject(long id, boolean bFireEvent)
	{
		// The old parent is recorded before the unchanged-id check, so it is refreshed even when
		// the id does not change.
		m_oldParent = getGroup();
		long previousItemGroupId = m_itemGroupId;

		if (id == previousItemGroupId) {
			return;
		}
        m_itemGroupId = id;
        // The dirty flag stays set only while the item is between its previous and new group.
        m_isDirty_itemGroup = true;
		RvDE thisDE = m_project != null ? m_project.getDE() : null;
		RvGroupStructure groupStructure = m_project != null ? m_project.getGroupStructure() : null;

		RvDEItemGroup previousAttachmentGroup = groupStructure != null ? groupStructure.getItemGroupById(previousItemGroupId) : null;
		if (previousAttachmentGroup != null) {
            // The modification date changes only if the item was really removed from its previous
            // group.
            if (previousAttachmentGroup.removeItem_DUM(this)) {
                previousAttachmentGroup.setDateModified(new Date(), bFireEvent);
            }
		}

        RvDEItemGroup newAttachmentGroup = groupStructure != null ? groupStructure.getItemGroupById(m_itemGroupId) : null;
        // The cached group follows the id only through the group structure; with no project or no
        // matching group, it becomes null even for a non-zero id.
        m_itemGroup = newAttachmentGroup;
        m_isDirty_itemGroup = false;
        if (newAttachmentGroup != null) {
            newAttachmentGroup.addItem_DUM(this);
            makeShapeObsolete();
		}
        if (thisDE != null) {
            // Inner fields are recalculated after the item has moved, so they see the new
            // membership.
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
            // The event carries the previous group id so listeners can find the group the item
            // left.
            fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, Long.valueOf(previousItemGroupId));
		}
	}

    @Override
    public void acknowledgeStructureModificationDone()
    {
        if (m_itemGroup != null) {
            // The group bounding box and share state are marked dirty before the parent
            // acknowledges the change.
            m_itemGroup.setDirtyBoundingBox(true, false);
            m_itemGroup.setDirtyShare();
        }
        super.acknowledgeStructureModificationDone();
    }

    public int getMeshVersionSizeInnerOCL()
    {
        RvMeshItem meshVersion = cloneAsMesh(true);
        return meshVersion == null ? 0 : meshVersion.getSizeInnerOCL();
    }

    @Override
    public int getSizeInnerOCL()
    {
        // The size must match what the serializer writes: the mesh clone's size when optimisation
        // is needed, the item's own size otherwise.
        return needOptimisationOCL() ? getMeshVersionSizeInnerOCL() : getItemSizeInnerOCL();
    }

    public int getItemSizeInnerOCL()
    {
        // The base item has no inner payload; subclasses that serialize data return their word
        // count.
        return 0;
    }

    public RvDEItem getMyStructureOCL()
    {
        if (!needOptimisationOCL()) {
            return this;
        }
        // This may return null if no mesh clone can be built.
        return cloneAsMesh(true);
    }

    /**
     * When optimisation is needed, a mesh clone writes itself instead and its result is returned;
     * if no mesh can be provided or the clone is null, nothing is written and 0 is returned.
     */
    public int serializeToOCL(ByteBuffer buff)
    {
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
        // The inner size counts 32-bit words, so the byte check below multiplies by 4: 5 words
        // must give 20 bytes after the 12-byte header of class id, flag and length.
        int lenInner32 = getSizeInnerOCL();
        int iFlag = canConstruct() ? 2 : 1;
        buff.putInt(classId()).putInt(iFlag).putInt(lenInner32);
        int posStart = buff.position();
        serializeInnerOCL(buff);
        // A mismatch is only logged; the buffer position is left where the inner writer put it,
        // and the returned length is still the declared word count.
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
        if (!RvBoundingBox.isValid(innerBB)) {
            return null;
        }

        // Worked example: a box centred on (1, 2, 3) gives an adaptor translating by (-1, -2, -3)
        // and an inverse translating by (+1, +2, +3).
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
            // Without a standard matrix, the second result is the same instance as the inverted
            // adaptor, so modifying one modifies the other.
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
        if (!allowsOperation((byte) 1)) {
            return false;
        }
        // Any assembly membership forbids moving the item on its own.
        boolean belongsToAnAssembly = getAssemblyRoot() != null;
        if (belongsToAnAssembly) {
            return false;
        }
        return true;
    }
}

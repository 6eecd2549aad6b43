package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.group.RvGroupStructure;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points;

import ui.edition.RvManipulator;
import util.gen.RvBoundingBox;
import util.graphics.RvColorHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;

public class RvDEItemGroup extends RvDEElement implements IRvElement {

	@NotNull
	private Color					m_color					= RvColorSettings.DEFAULTCOLOR;

	private boolean					m_isDefaultGroup		= false;
	/**
	 * Any nonzero value makes this a system group.
	 */
	private int						m_systemGroupId			= 0;

	private String					m_name;
	/**
	 * contained items, if any
	 */
	@NotNull
	private final List<RvDEItem>	m_items					= new CopyOnWriteArrayList<RvDEItem>();
	/**
	 * Reset to null whenever the children change.
	 */
	@Deprecated
	private List<RvDEItem>			m_itemsFlatList;
	@Nullable
	private RvBoundingBox				m_boundingBox;
	/**
	 * Reset to 0 together with m_items.clear().
	 */
	private int						m_itemsNbPoints3DHR		= 0;
	private int						m_itemsNbTriangles3DHR	= 0;

	/**
	 * children groups, if any
	 */
	@NotNull
	private final List<RvDEItemGroup>	m_children				= new ArrayList<RvDEItemGroup>();

	/**
	 * parent, null if root group
	 */
	private RvDEItemGroup				m_parent				= null;

	private final RvAppState			m_appState;

	public enum SharedStatus {
		NONE, REMOVED, NEEDUPDATE, FILEOK, OK, OUTPENDING, INPENDING, INVALIDATED, INREFUSED, OUTREFUSED, OUTVALIDATED, CANCELED, ERROR
	}

	public static enum GroupProperty implements IProperty {
		PROPAGATE(TypeField.BOOLEAN), TRANPARENCY(TypeField.BOOLEAN), EXPORT(TypeField.BUTTON), SHARE(
				TypeField.BUTTON), LOCK(TypeField.BOOLEAN), LIST_ASSEMBLY(
						TypeField.PROVIDER_LIST), PIVOTS_DRAWN(TypeField.BOOLEAN);

		private TypeField m_typeField;

		private GroupProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/**
	 * Copies this group under the given parent and moves the copy so that the source point lands on the target point.
	 */
	public RvDEItemGroup cloneAndTranslateAtPosition(boolean bInvertYZ, double scaleToMeters,
			@NotNull Points.Point3d sourceInDataSys, @NotNull Points.Point3d targetInCommon, @NotNull RvDEItemGroup parentGroup,
			boolean bAllowTexture, boolean bAssemble) {
		if (targetInCommon == null)
			return null;

		Matrices.Mat4d matToTarget = getMatDataToUser(sourceInDataSys, targetInCommon, parentGroup.getRelatedProject(), bInvertYZ,
				scaleToMeters);

		RvDEItemGroup grpCpy = null;

		Path srcAttachedFilePath = getAttachedDataFolder();
		File srcAttachedFileDir = srcAttachedFilePath != null ? srcAttachedFilePath.toFile() : null;

		try {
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

		// The 3D view is drawn only when a current app state exists and its main 3D panel is
		// shown. Per-draw events are off; one GROUP_MODIFIED is fired instead.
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

	/**
	 * Any non-null child returns true and dirties the box and the share status, whether or not it
	 * was in the list.
	 */
	public boolean removeChild(RvDEItemGroup child) {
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

	/**
	 * Does nothing without an app state or a shared root. The status is set only when it is not
	 * already NEEDUPDATE.
	 */
	public void setDirtyShare() {
		RvDEItemGroup sharedGroup = getSharedGroupRoot();
		if (m_appState != null && sharedGroup != null)
			if (SharedStatus.NEEDUPDATE != sharedGroup.getSharedStatusEnum())
				m_appState.setShareStatus(sharedGroup, SharedStatus.NEEDUPDATE);
	}

	/**
	 * True only when this group is itself the shared root and that root needs an update.
	 */
	public boolean isDirtySharedGroupRoot() {
		RvDEItemGroup sharedGroup = getSharedGroupRoot();
		if (sharedGroup != null && sharedGroup == this)
			return SharedStatus.NEEDUPDATE == sharedGroup.getSharedStatusEnum() ? true : false;
		return false;
	}

	/**
	 * Remove all children items and all direct children.
	 */
	public void removeAllChildren(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion) {
		removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion, true);
	}

	/**
	 * Ancestors are dirtied with the children flag false, so the upward walk never re-dirties
	 * sibling subtrees.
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
		m_itemsFlatList = null;

		//// remove children items
		if (!m_items.isEmpty())
			if (bForceDeletion || allowsOperation(11)) {
				m_items.clear();
				m_itemsNbPoints3DHR = 0;
				m_itemsNbTriangles3DHR = 0;
			}

		//// remove children directly
		List<RvDEItemGroup> vToRemove = new ArrayList<>();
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
			} else if (child.allowsOperation(3)) {
				vToRemove.add(child);
				bRemoveChildContent = true;
			}
			if (bRemoveChildContent)
				child.removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion, false);
		}
		for (RvDEItemGroup grpToRemove : vToRemove)
			m_children.remove(grpToRemove);
		setDirtyBoundingBox(bCompile, false);
		if (bCompile)
			setDirtyShare();
	}

	/**
	 * Invalid boxes are ignored.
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

	private boolean m_bPropagate = true;

	public boolean getPropagation() {
		return m_bPropagate;
	}

	public void setPropagation(boolean bPropagate) {
		this.m_bPropagate = bPropagate;
	}

	private boolean m_bOpaque = true;

	public boolean isOpaque() {
		return m_bOpaque;
	}

	public void setOpaque(boolean bOpaque) {
		m_bOpaque = bOpaque;
	}

	/**
	 * Checks items in the whole subtree, not just the direct items.
	 */
	public boolean isAnyRelatedItemOpaque() {
		return itemStreamRecursive().anyMatch(item -> RvColorHelper.isOpaqueConsistency(item.overridenTransparency()));
	}

	/**
	 * The PROPAGATE value drives both event flags and must be a non-null Boolean.
	 */
	public void setColor(Color color) {
		boolean b = (Boolean) getValue(GroupProperty.PROPAGATE);
		setColor(color, b, b);
	}

	@Override
	public void setColor(Color color, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
		RvGroupStructure.setGroupColor(this, color, bFireEvent);
	}

	public void setTransparency(boolean value) {
		// PROPAGATE decides whether the transparency also reaches the child groups.
		boolean bPropagateToChildren = (Boolean) getValue(GroupProperty.PROPAGATE);
		RvGroupStructure.setGroupTransparency(this, value, bPropagateToChildren);
	}

	public RvAppState appState() {
		return m_appState;
	}

	/**
	 * Order matters: items are updated before the database write, and the database write comes
	 * before the group event and the 3D view actions. The 3D view is forced visible only when
	 * drawn3D is true, but refreshed whenever drawn3D is given.
	 */
	public void setDisplaySettings(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, Boolean displayname, Boolean displaycomment,
			boolean bFireGroupDrawnModifiedEvent) {
		appState().setApplicationWaitCursor(null);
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
	 * Skipped for transient groups and when there is no DE or database manager.
	 */
	private void updateItemsInDatabaseNow(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, List<RvDEItem> vItemsToUpdate) {
		if (getDE() == null || getDE().databaseManager() == null || RvDE.isTransient(this))
			return;

		getDE().updateItemsInDatabaseNow(drawnin360, drawn2D, drawn3D, vItemsToUpdate);
	}

	/**
	 * A null argument leaves that flag untouched. Per-item setter events are suppressed. Overlay
	 * changes fire one specific-data-modified event per item right away. Items whose view flags
	 * changed are returned for a batched database update. An item with both kinds of change is
	 * only fired, not returned.
	 */
	private List<RvDEItem> updateItemsNowOrLater(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, Boolean displayname,
			Boolean displaycomment) {
		// Overlay changes are fired right away; items whose view flags changed are returned for a later database update
		List<RvDEItem> realItemsToUpdateLaterInDB = new ArrayList<RvDEItem>();
		boolean bFireEvent = false;
		forAllItemsRecursive(item -> {
			boolean bMustUpdateInDBRightNow = false;
			boolean bMustUpdateInDBLater = false;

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

			if (bMustUpdateInDBRightNow)
				item.fireEventSpecificDataModified(false);
			else if (bMustUpdateInDBLater)
				realItemsToUpdateLaterInDB.add(item);
		});
		return realItemsToUpdateLaterInDB;
	}

	/**
	 * Synchronized so the dirty check and the recompute happen as one step. While the group is not
	 * loaded, a fresh empty box is returned and nothing is cached, so the box stays dirty until
	 * loading. A valid box comes back transformed by the preview matrix; an invalid one comes back
	 * as stored.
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
		// "name" and "userName" both return the group name; unknown names return null.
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
		setDisplaySettings(null, null, null, null, bShowComments, bFireGroupDrawnModifiedEvent);
		return true;
	}

	@Override
	public void setNameOverlayShown(boolean bShowNames, boolean bFireGroupDrawnModifiedEvent) {
		setDisplaySettings(null, null, null, bShowNames, null, bFireGroupDrawnModifiedEvent);
	}

	/**
	 * The manager must hold Booleans under "VALUE" and "FIRE EVENT"; a missing one fails on
	 * unboxing.
	 */
	public void setDrawnOnPovView(RvConfigurationManager mgr) {
		boolean val = (boolean) mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (boolean) mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOnPovView(val, bFireEvent);
	}

	/**
	 * Only these three properties reach the items; every property is then passed to super.
	 */
	@Override
	public void setDrawnOnView(@NotNull RvDEElement.ElementProperty eProp, boolean val, boolean bFireEvent) {
		switch (eProp) {
			case DRAWN_IN_2D:
				setDisplaySettings(null, val, null, null, null, bFireEvent);
				break;
			case DRAWN_IN_3D:
				setDisplaySettings(null, null, val, null, null, bFireEvent);
				break;
			case DRAWN_IN_360:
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

	/**
	 * True only when every item and every child subtree is drawn; an empty group reports true.
	 */
	@Override
	public boolean isDrawnOnTopView() {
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
	 * Frame types other than POV, TOP and VIEW3D report false.
	 */
	public boolean isDrawnInPanel(RvPanel panel) {
		switch (panel.frameType()) {
			case POV:
				return isDrawnOnPovView();
			case TOP:
				return isDrawnOnTopView();
			case VIEW3D:
				return isDrawnOn3DView();
			default:
				return false;
		}
	}

	@Override
	public boolean isCommentOverlayShown() {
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
}

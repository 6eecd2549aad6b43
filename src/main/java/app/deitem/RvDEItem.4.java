package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.group.RvGroupStructureNode;
import app.site.RvSiteStructure;

import decision.IRvFilterable;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import object.obj3d.volumes.RvGenericBoxItem;

import octree.IRvOctreeComponent;

import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvOverlayCommentHandler;
import util.graphics.RvParamDraw2D;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.picking.RvPickingItemElements;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

/**
 * Base for items of the DE tree. Events are routed to the listeners of the current app state, and
 * the owning group is looked up lazily from its stored id.
 */
public abstract class RvDEItem extends RvDEElement
implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

	/** TEMP DATA : item's group id changed : group is consequently dirty.
	 * Useful when item group is asked, to be able to continue processing even if someone screwed up the group
	 * between time of change and time of needed item group retrieval */
	private boolean m_isDirty_itemGroup = false;
	/** TEMP DATA for create/delete shape mechanism.
	 * Consider item is fully created if true */
	private boolean m_bIsFullyCreated = false;
	protected boolean m_bInsertVertexModeIsOn = false;
	protected RvBoundingBox m_innerBB = null;

	@Nullable
	protected Color m_overrideColor = null;

	@NotNull
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	protected RvOverlayCommentHandler m_commentHandler = null;
	private long m_id;
	/**
	 * Float.MAX_VALUE by default, so no finite display distance limit applies until one is set.
	 */
	protected float m_displayDistanceThreshold = Float.MAX_VALUE;
	/** Nom du locator source de l'objet (seul le nom est stocké, pas le locator lui-même) */
	protected String m_srcLocatorName;

	private int m_creatorId = 0;

	@NotNull
	private String m_creatorName = "";

	@NotNull
	protected String m_name = "";

	/** NULL si non défini.
	 * Toujours relatif par rapport au répertoire getRelatedProject().getDEDirectory() */
	protected String m_attachedFileName;

	protected String m_comments = "";

	@NotNull
	private HyperPath m_hyperPath = new HyperPath();

	private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;

	/**
	 * -1 means no vertex is selected.
	 */
	private int m_selectedVertexIndex = -1;

	/**
	 * 0 by default; setGroup_DUM(null) stores -1.
	 */
	private long m_itemGroupId = 0;
	private RvDEItemGroup m_itemGroup = null;
	private RvPopupContent m_popupContentOverride = null;

	@Deprecated
	protected String m_siteStructureNodePath = "";

	/**
	 * Returns null when there is no cartesian from the current system to the data, or when the
	 * bounding box in that system is invalid. Otherwise the box uses the min/max corners in
	 * current-system coordinates.
	 */
	public RvGenericBoxItem getBox() {
		RvCartesianSystem cart = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
		if (cart == null) {
			return null;
		}
		RvBoundingBox BBinCurrentSystem = getCartesianBoundingBox(cart);
		if (!RvBoundingBox.isValid(BBinCurrentSystem)) {
			return null;
		}
		Points.Point3d min = BBinCurrentSystem.min();
		Points.Point3d max = BBinCurrentSystem.max();
		RvGenericBoxItem box = RvGenericBoxItem.createBox(cart,
														  getRelatedProject(),
														  min.x,
														  min.y,
														  min.z,
														  max.x,
														  max.y,
														  max.z,
														  "",
														  -1F,
														  false,
														  false,
														  false,
														  false,
														  false);
		return box;
	}

	/** Fires event RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED.
	 * If structure modification is light, item update event will be fired light too....
	 * @param bLightOperation light operation flag */
	@Override
	public void fireEventSpecificDataModified(boolean bLightOperation) {
		// The heavy preparation hook runs only when neither the caller nor isStructureModifLight()
		// asks for a light operation, and it always runs before listeners are notified.
		boolean bFinallyLightOp = bLightOperation || isStructureModifLight();
		if (!bFinallyLightOp) {
			prepareHeavySpecificDataModifiedEvent();
		}
		fireEvent(RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED, bFinallyLightOp);
	}

	public void prepareHeavySpecificDataModifiedEvent() {
	}

	@Override
	public void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData) {
		RvDEItemEvent event = new RvDEItemEvent(this, typeEvent, bLightOperation);
		if (userData != null) {
			event.setUserData(userData);
		}
		fireEvent(event);
	}

	/**
	 * With no current app state or no listeners this does nothing. Otherwise listeners are called
	 * in list order on the calling thread, before fireEvent returns.
	 */
	private void fireEvent(RvDEItemEvent event) {
		final RvAppState appState = appState();
		final List<RvDEItemListener> listeners = (appState != null) ? appState.getDEItemListeners() : null;
		if (RvUtil.isNullOrEmpty(listeners)) {
			return;
		}
		for (RvDEItemListener listener : listeners) {
			listener.onEventItem(event);
		}
	}

	/** Sends the item deletion event */
	public void fireEventItemDeleted() {
		fireEvent(RvDEItemEvent.Type.ITEM_DELETED, false);
	}

	/**
	 * A UHD locator on the panel's point of view forces hovered-only behaviour, whatever the
	 * item's own flags are.
	 */
	public String getBehaviorType(RvPanel panel) {
		RvPov pov = (panel != null && panel.canvas() != null) ? panel.canvas().getPointOfView() : null;
		RvLocator locator = (panel != null && panel.canvas() != null) ? ((pov != null) ? pov.usedLocator() : null) : null;
		if (locator != null && locator.isUHD()) {
			return "BEHAVIOR_HOVERED_ONLY";
		}
		return getGlobalBehaviorType();
	}

	/**
	 * Transparent items that react to the mouse are hovered-only. Items that don't react are not
	 * hoverable, whether or not they are transparent. The empty string stands for the default
	 * behaviour.
	 */
	public String getGlobalBehaviorType() {
		if (isDisplayTransp() && isMouseReact()) {
			return "BEHAVIOR_HOVERED_ONLY";
		}
		if (!isMouseReact()) {
			return "BEHAVIOR_NOT_HOVERABLE";
		}
		return "";
	}

	/**
	 * behaviorType must not be null, since a switch on a String throws on null. Unknown values
	 * fall back to the default (mouse react on, not transparent). The force-display values leave
	 * mouse reaction as it was, and getGlobalBehaviorType() never returns them.
	 */
	public void setGlobalBehaviorType_DUM(String behaviorType) {
		switch(behaviorType) {
			case "BEHAVIOR_NOT_HOVERABLE":
				setMouseReact_DUM(false);
				setDisplayTransp_DUM(false);
				break;
			case "BEHAVIOR_HOVERED_ONLY":
			case "HOVERED_ONLY":
				setMouseReact_DUM(true);
				setDisplayTransp_DUM(true);
				break;
			case "BEHAVIOR_FORCE_DISPLAY_POV":
				setDisplayTransp_DUM(false);
				setDrawnOnPovView(true, false);
				break;
			case "BEHAVIOR_FORCE_DISPLAY_POV_3D":
				setDisplayTransp_DUM(false);
				setDrawnOnPovView(true, false);
				setDrawnOn3DView(true, false);
				break;
			case "BEHAVIOR_FORCE_DISPLAY_ALL":
				setDisplayTransp_DUM(false);
				setDrawnOnPovView(true, false);
				setDrawnOn3DView(true, false);
				setDrawnOnTopView(true, false);
				break;
			case "":
			default: {
				setMouseReact_DUM(true);
				setDisplayTransp_DUM(false);
			}
		}
	}

	public Matrices.Mat4f getCartesianForExportRVM() {
		RvCartesianSystem cartesian = getUnitScaledInnerCartesianSystem();
		// Falls back to the identity so the export always gets a matrix.
		return  (cartesian != null) ? cartesian.getTransformationMatrix() : RvMatrixTransformation.getIdentity4f();
	}

	public RvBoundingBox getInnerBoundingBoxForExportRVM() {
		return m_innerBB;
	}

	/** @param methodNameWithPossibleStringArgument example : "specificAttribute()" ou "specificAttribute('title')" */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	/**  To be displayed in shape */
	@Reflect
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		// A null attribute is shown as an empty string.
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		if (attrib == null) {
			return "";
		}
		return attrib.toString();
	}

	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent) {
		m_metadataSet.addMetadata(key, val);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
		}
	}

	public void addMetadata(@Nullable RvMetadataSet metadataSet, boolean bFireEvent) {
		if (metadataSet == null) {
			return;
		}
		// The incoming set is merged through its serialized form. When that form is empty, nothing
		// is added and no event fires.
		String serialized = metadataSet.serialize();
		if (RvUtil.isNullOrEmpty(serialized)) {
			return;
		}
		m_metadataSet.addFromString(serialized);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
		}
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		m_metadataSet.removeMetadata(key);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
		}
	}

	public void setDisplayDistanceThreshold(float val, boolean bFireEvent) {
		m_displayDistanceThreshold =  val;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.DISPLAY_DISTANCE_THRESHOLD_MODIFIED, false);
		}
	}

    public RvOverlayCommentHandler overlayCommentHandler() {
		return m_commentHandler;
	}

	/**
	 * Any previous handler is always dropped first, so a null or empty description leaves the item
	 * with no handler.
	 */
	public void instantiateOverlayCommentHandlerWithThisDescription(String overlayCommentHandlerDescription) {
		m_commentHandler = null;
		if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) {
			return;
		}
		if (m_commentHandler == null) {
			m_commentHandler = new RvOverlayCommentHandler(this);
		}
		m_commentHandler.instantiateSpecificFieldsWithThisDescription(overlayCommentHandlerDescription);
	}

	public void instantiateOverlayCommentHandlerWithThisDescription_singleLine(String overlayCommentHandlerDescription) {
		m_commentHandler = null;
		if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) {
			return;
		}
		if (m_commentHandler == null) {
			m_commentHandler = new RvOverlayCommentHandler(this);
		}
		m_commentHandler.instantiateSpecificFieldsWithThisDescription_singleLine(overlayCommentHandlerDescription);
	}

	/** Sets the site structure node path; the event is fired only if both flags are set */
	@Deprecated
	public void setSiteStructureNodePath(String path, boolean bFireEventSiteStructureModified, boolean bFireEventSiteNodePathModified) {
		m_siteStructureNodePath = path;
		// The event fires only when both flags are true; the path is stored either way.
		if (bFireEventSiteStructureModified && bFireEventSiteNodePathModified) {
			fireEvent(RvDEItemEvent.Type.SITE_STRUCTURE_NODE_PATH_MODIFIED, false);
		}
	}

	/** @param bNameToo if false only return path without name */
	public String getPath(boolean bNameToo) {
		RvDEItemGroup group = getGroup();
		RvGroupStructureNode node = (group == null) ? null : group.getGroupStructureNode();
		// The literal "NULL" stands in for a missing group or group node, so the result is never
		// null. Example: no group and name "A" gives "NULL/A".
		String sPath = (node == null) ? "NULL" : node.path();
		if (bNameToo) {
			sPath += "/" + name();
		}
		return sPath;
	}

	@Deprecated
	public String siteStructureNodePath() {
		return m_siteStructureNodePath;
	}

	/** Le nom par défaut est donné avec la valeur de l'id de l'item*/
	public String attachedFileName() {
		return m_attachedFileName;
	}

	/** Sets the file name from the id if not set and if the id is valid
	 * @return file name (likely id) */
	public String setAttachedFileNameWithCurrentIdIfNotSet() {
		// The default name is only set when none exists and the id is non-zero. Example: id 42
		// gives "42". With id 0 the name stays null or empty.
		if (RvUtil.isNullOrEmpty(m_attachedFileName)) {
			if (isValidId()) {
				m_attachedFileName = String.valueOf(m_id);
			}
		}
		return m_attachedFileName;
	}

	/** @return the path in the project's DE directory, null if no file name is defined */
	public Path attachedFilePath() {
		// The stored name is relative to the project's DE directory, so getRelatedProject() must
		// be non-null here.
		if (RvUtil.isNullOrEmpty(m_attachedFileName)) {
			return null;
		}
		return Paths.get(getRelatedProject().getDEDirectory(), m_attachedFileName);
	}

	public void setAttachedFileName(String fileName, boolean bFireEvent) {
		m_attachedFileName = fileName;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.ATTACHED_FILE_MODIFIED, false);
		}
	}

	/** @return attached file path even if file name is not defined */
	public Path defaultAttachedFilePath() {
		// The id is used without checking isValidId(), so an item with id 0 gets a path ending in
		// "0".
		return Paths.get(getRelatedProject().getDEDirectory(), String.valueOf(id()));
	}

	public void setIdForced_DUM(long val) {
		m_id = val;
	}

	@Override
	public long id() {
		return m_id;
	}

	public boolean isValidId() {
		// 0 is the only invalid id; negative ids count as valid.
		if (m_id != 0) {
			return true;
		}
		return false;
	}

	public RvPopupContent popupContent() {
		// An override is returned as is. Without one, a new content object is built on every call.
		if (m_popupContentOverride != null) {
			return m_popupContentOverride;
		}
		RvPopupContent popupContent = new RvPopupContent();
		addPopupContent(popupContent);
		return popupContent;
	}

	public void setPopupContent(RvPopupContent content) {
		m_popupContentOverride = content;
	}

	public int creatorId() {
		return m_creatorId;
	}

	public void setCreatorId(int id, boolean bFireEvent) {
		m_creatorId = id;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.CREATOR_ID_MODIFIED, false);
		}
	}

	@Override
	public String getCreatorName() {
		return m_creatorName;
	}

	@Override
	public boolean setCreatorName(String name) {
		m_creatorName = name;
		return true;
	}

	/**
	 * Only the id is stored here; the dirty flag makes the next getGroup() look the group up again
	 * instead of returning the stale cached object.
	 */
	public void setItemGroupId_DUM(long id) {
		m_itemGroupId = id;
		m_isDirty_itemGroup = true;
	}

	/**
	 * Returns the cached group unless the id was changed or no group is cached yet; otherwise it
	 * looks the group up again by id. With no project or group structure it returns null and
	 * leaves the dirty flag set, so a later call retries.
	 */
	public RvDEItemGroup getGroup() {
		if (!m_isDirty_itemGroup && m_itemGroup != null) {
			return m_itemGroup;
		}
		if (m_project == null
			|| m_project.getGroupStructure() == null) {
			return null;
		}
		m_itemGroup = m_project.getGroupStructure().getItemGroupById(m_itemGroupId);
		m_isDirty_itemGroup = false;
		return m_itemGroup;
	}

	@Override
	public boolean setParent(RvDENode node) {
		RvDEItemGroup group = null;
		if (node instanceof RvDEItemGroup) {
			group = (RvDEItemGroup)node;
			return setGroup_DUM(group);
		}
		return false;
	}

	/**
	 * A null group stores id -1, not the default 0. The octree link is refreshed after the group
	 * fields are set so it sees the new group.
	 */
	public boolean setGroup_DUM(RvDEItemGroup group) {
		m_itemGroup = group;
		m_itemGroupId = (m_itemGroup != null) ? m_itemGroup.id() : -1;
		m_isDirty_itemGroup = false;
		updateModelOctreeLink();
		return true;
	}

	public String getGroupName() {
		RvDEItemGroup group = getGroup();
		return (group != null) ? group.name() : "";
	}

	/** Conso the group id from the group object, if group defined */
	public long getItemGroupId() {
		RvDEItemGroup group = getGroup();
		return (group != null) ? group.id() : m_itemGroupId;
	}

	public long getItemGroupId_DUM() {
		return m_itemGroupId;
	}

	/** Sets the date and propagates it to the group
	 * @return result of the group update, false if no group */
	@Override
	public boolean setDateModified(Date aDate, boolean bFireEvent) {
		// Nothing else happens if the item's own date is not accepted. The group receives the
		// stored value, and the result is the group's, so it is false when there is no group even
		// though the item's date changed. The item event does not depend on the group.
		if (!setDateLastModified_DUM(aDate)) {
			return false;
		}
		RvDEItemGroup group = getGroup();
		boolean bResult = false;
		if (group != null) {
			bResult = group.setDateModified(m_dateLastModified, bFireEvent);
		}
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.DATE_LAST_MODIFIED, false);
		}
		return bResult;
	}

	@Override
	public boolean insertVertexMode() {
		return m_bInsertVertexModeIsOn;
	}

	public String sourceLocatorName() {
		return (m_srcLocatorName != null) ? m_srcLocatorName : "";
	}

	/** Getter for name, annotation {@link Reflect} enable usage in interpreter.
	 * @return full name */
	@Override
	@Reflect
	@NotNull
	public String name() {
		return m_name;
	}

	@Reflect
	public String userName() {
		return getName();
	}

	public boolean name(String name, boolean bFireEvent) {
		m_name = name;
		// Both events fire, with the overlay shape recalculation coming after the name change.
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.NAME_MODIFIED, false);
			fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
		}
		return true;
	}

	@Override
	public boolean setName(String newValue, boolean bInformWorld) {
		return name(newValue, bInformWorld);
	}

	@Override
	public int selectedVertexIndex() {
		return selectedVertexIndex_default();
	}

	public int selectedVertexIndex_default() {
		return m_selectedVertexIndex;
	}

	public RvAppState.ItemShowMode showMode() {
		return m_showMode;
	}

	/** Getter useful when interpreter feature is used
	 * @see {@link #getComments()} */
	@Reflect
	public String comments() {
		return getComments();
	}

	@Override
	public String getComments() {
		return m_comments;
	}

	/** Getter useful when interpreter feature is used
	 * @see {@link #getHyperlink()} */
	@Reflect
	@Deprecated
	public String hyperlink() {
		return m_hyperPath.toString();
	}

	@Override
	public HyperPath getHyperlink() {
		return m_hyperPath;
	}

	@Override
	public boolean isFullyCreated() {
		return m_bIsFullyCreated;
	}

	@Override
	public void setFullyCreated(boolean val) {
		m_bIsFullyCreated = val;
	}

	/** OVERRIDE_TO_IMPLEMENT */
	public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure) {
	}

	public boolean abortFullCreation() {
		final RvAppState appState = appState();
		if (appState != null) {
			// Without an app state nothing is deleted, yet the method still returns true.
			appState.deleteItemForced(this);
		}
		return true;
	}

	public void setSourceLocatorName(String srcLocatorName, boolean bFireEvent) {
		m_srcLocatorName = srcLocatorName;
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.SRC_LOCATOR_NAME_MODIFIED, false);
		}
	}

	public void setShowMode_DUM(RvAppState.ItemShowMode mode) {
		m_showMode = mode;
	}

	public RvAppState appState() {
		return RvAppState.getCurrent();
	}

	public void setTransparency(float val, boolean bFireEvent) {
		// Exact float comparison: an equal value skips the obsolete-shape marking and the event.
		if (overridenTransparency() == val) {
			return;
		}
		// The shape is marked obsolete before the new transparency is stored and announced.
		makeShapeObsolete();
		setOverriddenTransparency(val, bFireEvent);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.TRANSPARENCY_MODIFIED, false);
		}
	}

	@Override
	public Color getBasisColor() {
		// Precedence is the override color, then the group color, then the default color.
		if (m_overrideColor != null) {
			return m_overrideColor;
		}
		RvDEItemGroup group = getGroup();
		if (group != null && group.color() != null) {
			return group.color();
		}
		return RvColorSettings.DEFAULTCOLOR;
	}

	public RvParamDraw2D paramDraw2D(RvAppState.ElementStatus status) {
		final RvAppState appState = appState();
		if (appState == null) {
			return null;
		}
		// status must not be null. Unlisted statuses share the UNSELECTED branch because default
		// falls through into it.
		switch(status) {
		case SELECTED: return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED);
		case SELECTED_VERTEX: return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED_VERTEX);
		case HOVERED: return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.HOVERED);
		default:
		case UNSELECTED: return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.UNSELECTED);
		}
	}

	/** Alias setCommentsAndRecalculateShape
	 * @param comments
	 * @param bFireEvent also triggers shape recalculation
	 * @return ok (always true here) */
	@Override
	public boolean setComments(String comments, boolean bFireEvent) {
		// One flag drives both the shape recalculation and the comments event.
		return setComments(comments, bFireEvent, bFireEvent);
	}

	/** alias setCommentsAndRecalculateShape
	 * CALL THIS TO FORCE SHAPE RECALCULATION */
	public boolean setComments(String comments, boolean bRecalculateShape, boolean bFireEvent) {
		m_comments = comments;
		if (bRecalculateShape) {
			fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
		}
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.COMMENTS_MODIFIED, false);
		}
		return true;
	}

	/** CALL THIS TO FORCE SHAPE RECALCULATION */
	public void setComments(String comments) {
		setComments(comments, true, true);
	}

	/** CALL THIS TO FORCE SHAPE RECALCULATION */
	public void setCommentsAndRecalculateShapeAndFireEvent(String comments) {
		setComments(comments, true, true);
	}

	@Override
	public void setHyperlink(HyperPath hyperPath, boolean bInformWorld) {
		m_hyperPath = hyperPath;
		if (bInformWorld) {
			fireEvent(RvDEItemEvent.Type.HYPERLINK_MODIFIED, false);
		}
	}

	/** Convenience function
	 * @param bFireEvent fires an appearance modified event on the object itself */
	public void setSelectedElements(RvPickingItemElements pickElem, boolean bFireEvent) {
		setSelectedElements(pickElem);
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
		}
	}

	@Override
	public boolean setSelectedVertexIndex(int index) {
		// Returns whether the index changed; setting the same index again returns false.
		if (m_selectedVertexIndex == index) {
			return false;
		}
		m_selectedVertexIndex = index;
		return true;
	}

	/** Returns a cartesian according to the vertex the manip axis creator wants to manipulate */
	public RvCartesianSystem createCSFromVertex() {
		RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());
		int vertexIndex = selectedVertexIndex();
		// -1 means no vertex is selected, and the system then has its origin at the item's inner
		// origin.
		return createCSFromVertex((vertexIndex == -1) ? null : (getCopyVertex(vertexIndex, true)));
	}

	/** @see {@link #getGroup()} */
	@Override
	public RvDENode getParent() {
		return getGroup();
	}

	/**
	 * originInInnerSyst is in the item's inner coordinates. Its translation is combined with the
	 * inner-to-parent matrix, and null keeps the inner origin.
	 */
	public RvCartesianSystem createCSFromVertex(Points.Point3f originInInnerSyst) {
		RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());
		Matrices.Mat4d mtxCart = cartSys.getTransformInnerToParent();
		Matrices.Mat4d mtx = RvMatrixTransformation.getIdentity4d();
		if (originInInnerSyst != null) {
			mtx.setTranslation(new Vectors.Vector3d(originInInnerSyst));
		}
		mtx = RvMatrixTransformation.prod(new Matrices.Mat4d[] {mtxCart, mtx});
		cartSys.setMatInnerToParentCS(mtx);
		return cartSys;
	}

	public RvCartesianSystem createInnerCS() {
		return createCSFromVertex(null);
	}
}

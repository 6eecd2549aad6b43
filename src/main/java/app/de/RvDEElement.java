package app.de;

import algo.IRvElement4D;
import algo.IRvRegion.IntersectState;
import algo.IRvTransformable;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.IRvElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import event.RvContextMenuEvent;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Point;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.swing.ImageIcon;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericBoxItem.BoxProperty;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices.Mat3d;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.IRvEditable;
import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvEditionEvent;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.HyperPath;
import util.RvMutable;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.BubbleEntry;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItemGroup;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.picking.RvPickElem.ContainerType;
import util.picking.RvPickingItemElements;
import util.text.RvUtilText;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

public abstract class RvDEElement extends RvDENode implements IRvEditable, IRvElement, IRvElement4D {

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// FIELDS
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected RvPickingItemElements m_selectedElements = new RvPickingItemElements();

	/** la structure est en cours de mise-a-jour (i.e l'item est mis a jour tant que cette variable est a true) */
	private boolean m_ghostMode = false;

	protected Date m_dateLastModified;
	protected Date m_dateCreation;

	/**
	 * @return the oldParent
	 */
	public RvDEItemGroup getOldParent() {
		return m_oldParent;
	}

	/**
	 * specifies if the inner geometry of the item has been changed or not 
	 * (practical for algorithms need)
	 */
	protected boolean m_isStructureModifLight = false;
	protected RvDEItemGroup m_oldParent;
	/**
	 * -1 means no pivot is selected.
	 */
	private int m_selectedPivotIndex = -1;
	/**
	 * Stored in locator metadata, this value means a calculation ran but found no locator.
	 */
	private static final String UNKNOWN_LOCATOR = "?";

	public boolean isStructureModifLight() {
		return m_isStructureModifLight;
	}

	/**
	 * The flag is passed as the light-operation flag of the event in
	 * acknowledgeStructureModificationDone.
	 */
	public void setStructureModifLight(boolean isMoveModeLight) {
		m_isStructureModifLight = isMoveModeLight;
	}

	/** creates an empty element */
	protected RvDEElement() {
		super(null);
	}

	/**
	 * @return the project this element is related to (may be {@code null})
	 */
	@Override
	public @Nullable RvProject getRelatedProject() {
		return m_project;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// IRvEditable
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final RvEditMode.ActionType[] getPossibleActionTypes() {
		// Creation actions apply only while an application state exists and is in create mode;
		// otherwise the standard actions apply.
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null) {
			if (appState.createMode()) {
				return getCreationActionTypes();
			}
		}
		return getStandardActionTypes();
	}
	
	/** 
	 * @return <code>true</code> if the item can be moved by applying a transformation matrix 
	 * or <code>false</code> if the item changes its underlying shape following its
	 * movement in the manipulator
	 */
	public abstract boolean isTransformable();
	
	/** 
	 * @return the standard manipulator actions this item can currently undergo ({@link RvEditMode#MANIPULATOR_ALL_ACTION_TYPES}
	 * 	by default). 
	 * <p>
	 * The {@link #getPossibleActionTypes()} is used as a helper by the manipulator to know which actions are 
	 * allowed on the selected items.
	 * @see #getCreationActionTypes()
	 */
	protected RvEditMode.ActionType[] getStandardActionTypes() {
		return RvEditMode.MANIPULATOR_ALL_ACTION_TYPES;
	}

	/** 
	 * @return the manipulator actions this item can currently undergo when it is in creation 
	 * mode sequence ({@link RvEditMode#NONE} by default).
	 * <p>
	 * The {@link #getPossibleActionTypes()} is used as a helper by the manipulator to know which actions are 
	 * allowed on the selected items.
	 * @see #getStandardActionTypes()
	 */
	protected RvEditMode.ActionType[] getCreationActionTypes() {
		return RvEditMode.NONE;
	}

	@Override
	public void dispatchEvent(RvEditionEvent event) {
		IRvEditable.super.dispatchEvent(event);
	}

	/**
	 * @param inThisPanel the panel from which to check
	 * @return <code>true</code> if the element should be displayed in the given {@link RvPanel}
	 */
	@Override
	public abstract boolean checkIfShouldBeDisplayed(@Nullable RvPanel inThisPanel);
	
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		return true;
	}
	
	/**
	 * Returns the input to pass to a {@link RvManipulator} for live(ish) editing.
	 * @param actionType the action to apply when modifying property values
	 * @param me the current mouse input
	 * @param referenceProperties the absolute properties, defining the item as if all modifications were cancelled
	 * @return the input
	 */
	public RvManipulatorParams getManipulatorInput(ActionType actionType, RvPanelMouseEvent me, RvConfigurationManager referenceProperties) {
		RvManipulatorParams manipulatorInput = new RvManipulatorParams();
		manipulatorInput.setPropertiesAtManipStart(referenceProperties);
		manipulatorInput.setActionType(actionType);
		manipulatorInput.setMe(me);
		return manipulatorInput;
	}
	
	public RvManipulatorParams startMoveLive() {
		return startMoveLiveFrom(getCurrentProperties());
	}
	
	public RvManipulatorParams startMoveLiveFrom(@NotNull RvConfigurationManager refProperties) {
		return getManipulatorInput(null, null, refProperties);
	}
	
	protected RvConfigurationManager withBoundingBox(@NotNull RvConfigurationManager props) {
		RvBoundingBox globalBB = getBoundingBox();
		// The "BOX" entry is added only when the box is valid and longer than geometryEpsilon
		// along all three axes. Flat or degenerate items leave the properties unchanged.
		if (RvBoundingBox.isValid(globalBB) 
				&& globalBB.lengthX() > RvAlgoSettings.geometryEpsilon 
				&& globalBB.lengthY() > RvAlgoSettings.geometryEpsilon 
				&& globalBB.lengthZ() > RvAlgoSettings.geometryEpsilon) {
			RvGenericBoxItem box = new RvGenericBoxItem(null, getRelatedProject(), globalBB);
			props.setConfigurationItem("BOX", box);
		}
		return props;
	}
	
	public abstract void setIsMovingLive(boolean moving);
	public abstract boolean isMovingLive();
	public abstract void finishMatrixModified();
	
	/**
	 * @return the size in meters
	 */
	public float getManipulatorSize() {
		RvBoundingBox bb = getBoundingBox();
		if (!RvBoundingBox.isValid(bb)) {
			return 0;
		}
		// The manipulator spans 2.2 times the center-to-corner distance. A 2 × 2 × 1 box has a
		// distance of √(1 + 1 + 0.25) = 1.5, giving 3.3. An invalid box gives 0.
		double boundingRadius = RvUtilGeom.distance(bb.center(), bb.corner(0, false));
		return 2.2f*(float)boundingRadius;
	}

	public Point3d getCenterCommonBB() {
		RvProject relatedProject = getRelatedProject();
		Point3d point3d = getCenterBB().toPoint3d();
		if (relatedProject != null) {
			// Without a project or a data-to-common matrix, the center is returned in data
			// coordinates unchanged.
			if (relatedProject.matrixDataToCommonExists()) {
				Mat4d matDataToCommon = relatedProject.getMatDataToCommon(false);
				matDataToCommon.transform(point3d);
			}
		}
		return point3d;
	}

	/**
	 * @return <code>true</code> if the item allows to be manipulated along a
	 * specific axis of reference for the given action type, given the provided 
	 * current context (view, item properties, the system currently used as the 
	 * current nominal edition system, etc.)
	 * @param actionType the manipulator action to check
	 * @param axisOfReference the index of the axis of the manipulator that we want to manipulate 
	 * (0, 1 or 2)
	 * @param canvas the canvas to inspect 
	 * @see #allowsActionType(ActionType, RvCanvas3D)
	 */
	public boolean allowsActionTypeManipulatorAxis(ActionType actionType, int axisOfReference, RvCanvas3D canvas) {
		if (canvas == null) {
			return true;
		}
		RvPanel panel = canvas.panel();
		if (panel == null) {
			return true;
		}
		
		// Find the system indicated by axisOfReference for actionType
		if (panel.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC) {
			RvCartesianSystem editionAxisSystem = RvManipulator.getEditionCartesianSystem(this, null, canvas);
			if (editionAxisSystem == null) {
				return false;
			}
			Vector3d direction = new Vector3d();
			Point3d eye = new Point3d();
			Vector3d up = new Vector3d();
			canvas.getLookAtParameters(direction, eye, up, getRelatedProject());
			
			Vector3d editionAxis = editionAxisSystem.getAxis_double(axisOfReference);
			final double colinearityAngularThresholdDeg = 1d; 
			switch (actionType) {
			case TRANSLATE:
				// Translation along an axis is refused when the axis is within 1° of the view
				// direction, since dragging along the line of sight cannot move anything on
				// screen. The threshold passed is cos(1°) ≈ 0.99985.
				return !RvUtilGeom.areSimilar(editionAxis, direction, Math.cos(RvUtilGeom.deg2rad(colinearityAngularThresholdDeg)), true);
			case ROTATE:
				// Rotation about an axis is allowed only while |axis·direction| exceeds cos(89°) ≈
				// 0.0175. Axes lying within about 1° of the view plane are refused when both
				// vectors have unit length.
				double lambdaT1 = Math.abs(RvUtilGeom.produitScalaire(editionAxis, direction));
				if (lambdaT1 > Math.cos(RvUtilGeom.deg2rad(90d - colinearityAngularThresholdDeg))) {
					return true;
				}
				return false;
			default:
				// Inside an orthographic panel, any action other than TRANSLATE or ROTATE throws,
				// including DEFAULT. Callers must filter the action type before asking.
				throw new IllegalArgumentException("Unexpected value: " + actionType);
			}
		}
		return true; // by default, allow every possible actionType, for every axis
	}

	/** @return <code>true</code> if the item allows to be manipulated with certain 
	 * axes for the given action type, given the provided current context (view, item properties, the system 
	 * currently used as the current nominal edition system, etc.). <b>
	 * This method returns <code>true</code> as soon as <u>at least one axis of the current manipulator system</u> is allowed
	 * for the given action (see {@link #allowsActionTypeManipulatorAxis(ActionType, int, RvCanvas3D)}).</b> 
	 * @see #allowsActionTypeManipulatorAxis(ActionType, int, RvCanvas3D)
	 * @see #allowsEditingInFrameType(FrameType)
	 * @param canvas the canvas to inspect */
	public boolean allowsActionTypeManipulator(ActionType actionType, RvCanvas3D canvas) {
		// This stops at the first allowed axis, so it is true if any of axes 0, 1 or 2 can be
		// used.
		if (allowsActionTypeManipulatorAxis(actionType, 0, canvas)) {
			return true;
		}
		if (allowsActionTypeManipulatorAxis(actionType, 1, canvas)) {
			return true;
		}
		if (allowsActionTypeManipulatorAxis(actionType, 2, canvas)) {
			return true;
		}
		return false;
	}

	/**
	 * @return <code>true</code> if the element has a cartesian system that the user can edit
	 * (whether it uses different rendering/manipulation resources depends on the specific 
	 * implementations)
	 */
	public boolean hasCartesianSystemForEdition() {
		return true;
	}

	/**
	 * @param inThisPanel the panel from which to check
	 * @return <code>true</code> if no panel is given, or if the provided {@link RvPanel} is viewing
	 * via a frame type that allows editing this element
	 * @see #allowsEditingInFrameType(FrameType)
	 */
	public boolean allowsEditingInPanel(RvPanel inThisPanel) {
		if (inThisPanel == null) {
			return true;
		}				
		return allowsEditingInFrameType(inThisPanel.frameType());
	}

	/**
	 * @param inThisPanel the panel from which to check
	 * @return <code>true</code> if the item is currently displayed in the {@link RvPanel}, 
	 * and if the user has the right to edit (see {@link #isCurrentlyEditable(RvPanel, boolean, boolean)})
	 */
	public boolean isCurrentlyDisplayedAndEditable(RvPanel inThisPanel) {
		if (inThisPanel == null) {
			return false;
		}
		if (!inThisPanel.canvas().isCurrentlyDisplayed(this)) {
			return false;
		}
		return isCurrentlyEditable(inThisPanel, true, true);
	}

	/**
	 * @param inThisPanel the panel from which to check
	 * @param bIncludeOverlay if <code>true</code>, a given {@link RvPanel} may return
	 * <code>true</code> as long as the user can access to overlay elements (comments, 
	 * stamp, hypertexts, etc.), even when the user is unable to edit regular geometric
	 * elements ; otherwise, this parameter is ignored (overlay won't be considered,
	 * and only the edit state of geometric elements).
	 * @param bCheckIfLocked if <code>true</code>, an item which is locked may not be 
	 * edited and this method will return <code>false</code>;
	 * otherwise, the test "{@link #isLocked()}" is not taken into account
	 * @return <code>true</code> if this {@link IRvElement} can currently be edited in the provided {@link RvPanel}
	 * @see #allowsEditingInFrameType(FrameType)
	 */
	public boolean isCurrentlyEditable(RvPanel inThisPanel, boolean bIncludeOverlay, boolean bCheckIfLocked) {
		if (bCheckIfLocked && isLocked()) {
			return false;
		}
		// Without a panel, a null locator is passed, and the frame-type check below then allows
		// editing.
		RvPov pov = (inThisPanel != null) ? inThisPanel.canvas().getPointOfView() : null;
		RvLocator locator = (pov != null) ? pov.usedLocator() : null;        // may be null
		if (!itemCanBeEdited(locator)) {
			return false;
		}
		// A best pick on the overlay allows editing regardless of the panel's frame type. The lock
		// and locator checks above still apply first.
		if (bIncludeOverlay) {
			// check if the currently selected #bestElement belongs to the
			// overlays, because overlays can be edited no matter the panel
			RvPickElem bestPickElem = getSelectedBestElement();
			boolean bBestPickElemConcernsOverlay = (bestPickElem != null) ?
					bestPickElem.containerType == ContainerType.OVERLAY : false;
					if (bBestPickElemConcernsOverlay) {
						return true;
					}
		}
		return allowsEditingInPanel(inThisPanel);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// Shape
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** @return {@code true} if the item is currently defined by a minimal at well-defined <i>center position</i>, 
	 * but not by other shape-defining parameters (radius, length, start point, end point, etc.)
	 * <p>Edit actions are usually restricted when the item is point-like, because the only way to move this 
	 * kind of element is to drag its center, and the direct modification of any other parameter would usually
	 * have no real meaning.
	 * @see RvDENode#isPointLike() */
	@Override
	public abstract boolean isPointLike();
	
	/** @return the default radius to use to display items that are point-like (see {@link #isPointLike()}).<br>
	 * This only applies to elements that can be <code>isPointLike == true</code> (otherwise,
	 * the method does not have a reason to be called). 
	 * <br>Implementations can change the default value of 0.1 to any other value to make
	 * the rendering scale of point-like items more precise.  
	 * @see #isPointLike() */
	public double radiusWhenPointLike() {
		return 0.1d;
	}
	
	/** @return {@code true} if the item is in the point vertex creation mode */ 
	@Override
	public abstract boolean insertVertexMode();
	@Override
	public abstract void setInsertVertexMode(boolean insertVertex);

	/** makes the item become obsolete in terms of shape description */
	@Override
	public abstract void makeShapeObsolete();

	/**
	 * @return <code>true</code> if this {@link IRvElement} allows editing of any of its vertex, 
	 * or if the provided {@link FrameType} is classically associated with the possibility of applying
	 * manipulator transformations.
	 * @see RvAppState#canDisplay3DPanel()
	 */
	@Override
	public abstract boolean allowsEditingInFrameType(FrameType viewer);
	
	/** returns <code>true</code> if the element's shape can be edited below the bubble(s) displayed in
	 * this element's pov item view (that is, if elements can be highlighted and/or move-compensated, etc.)
	 * @return <code>true</code> if the element can be displayed and be selected in the current pov view */
	@Override
	public abstract boolean itemCanBeEdited();

	/** returns <code>true</code> if the element can be edited if the user uses it's
	 * associated locator {@code locator} to view the scene (see editable definition
	 * from {@link #itemCanBeEdited()}).
	 * @return {@code true} if the element can be displayed and be selected in the given locator view context */
	@Override
	public abstract boolean itemCanBeEdited(RvLocator locator);

	@Override
	public abstract int getHoveredFaceIndex(int x, int y, RvCanvas3D canvas, Point3d ptInSight, double fHoverDetectionRadius);
	@Override
	public abstract int getHoveredEdgeIndex(int x, int y, RvCanvas3D canvas, Point3d ptInSight, double fHoverDetectionRadius);
	@Override
	public abstract int getHoveredVertexIndex(int x, int y, RvCanvas3D canvas, Point3d ptInSight, double fHoverDetectionRadius);
	@Override
	public abstract int getHoveredOverlayVertexIndex(int x, int y, RvPov pov, RvCanvas3D canvas, Point3d ptInSightInDataSys, Vector3d viewDirectionInDataSys, double fHoverDetectionRadius); 


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// Overlay Shape
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** @return the number of overlay vertices in the current shape */ 
	@Override
	public abstract int nbVerticesOverlay();

	/** @param iVertex the vertex number to return
	 * 	@param canvas the canvas in which the overlay is displayed
	 * 	@return the currently locale position of the given <code>iVertex</code> shape overlay item (i.e., the same indication
	 * as for non-overlay shape items)*/
	@Override
	public abstract Point2i vertexOverlay(int iVertex, RvCanvas3D canvas);

	@Override
	public abstract int selectedVertexOverlayIndex(Canvas3D canvas);

	@Override
	public abstract boolean selectOverlay(int mousePosX, int mousePosY, RvCanvas3D canvas);


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// Local Cartesian System
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		Mat4f matInnerToDataUnitScaled = getTransformationMatrix();
		// Only the clone returned by getTransformationMatrix loses its scale, so the item's own
		// matrix is not changed.
		matInnerToDataUnitScaled.setScale(1);
		return new RvCartesianSystem(matInnerToDataUnitScaled);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// MODIFICATIONS
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void moveLive(RvManipulatorParams params, Mat4d mtxDelta) {
		// "MYMTX" must hold a Mat4f in the reference properties. With no params or no such entry
		// the move is silently skipped.
		Mat4f pivotMatrix = (params != null) ? (Mat4f) params.getReferencePropertyField("MYMTX") : null;
		if (pivotMatrix == null) {
			return;
		}
		// The delta is applied to a copy, so the caller's matrix is left untouched. It is combined
		// with the matrix captured at manipulation start, not the current one, so repeated calls
		// during one drag replace the result instead of accumulating it.
		Mat4d mtxcpy = new Mat4d(mtxDelta);
		mtxcpy.mul(new Mat4d(pivotMatrix));
		setValueDirect(RvDEItem.ItemProperty.MATRIX, mtxcpy, true);
	}

	public abstract void abortMoveLive();

	public boolean restrainManipulatorToLocalItemSystem(RvCanvas3D canvas) {
		return false;
	}

	@Override
	public void applyEditAction(ActionType action, RvConfigurationManager params) {}

	public boolean contains(double x, double y, double z, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return contains(x, y, z, mat);
	}

	public boolean containsFast(double x, double y, double z, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return containsFast(x, y, z, mat);
	}

	public boolean contains(Point3d pt3d, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return contains(pt3d, mat);
	}

	public boolean containsPossibly(RvBoundingBox bb, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return containsPossibly(bb, mat);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// GEOM
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	public double planarDistanceToApprox(Point3d position, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return planarDistanceToItem(position, mat);
	}

	public double distanceToApprox(Point3d position, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return distanceToApprox(position, mat);
	}

	public double distanceToApprox(double x, double y, double z, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return distanceTo(x, y, z, mat);
	}

	public double distanceToApproxFast(Point3d position, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return distanceToApprox(position, mat);
	}

	public double distanceToApproxFast(double x, double y, double z, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return distanceToApprox(x, y, z, mat);
	}

	public boolean intersectsPossibly(RvBoundingBox bb, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return intersects(bb, mat);
	} 

	public boolean intersectsPossiblyFast(RvBoundingBox bb, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return intersectsApprox(bb, mat);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// REGION
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	public IntersectState contains3(RvBoundingBox bb, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return contains3(bb, mat);
	}

	public IntersectState contains3Fast(RvBoundingBox bb, IRvProject refProject) {
		RvProjectManager proj = RvProjectManager.getCurrent();
		Mat4d mat = proj.getTransitionMatrixFast(refProject, getRelatedProject());
		return contains3Fast(bb, mat);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// Update mode
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** @return {@code true} if the item is currently being edited (live editing, not final) */
	public boolean ghostMode() {
		return m_ghostMode;
	}

	public void setGhostMode(boolean val) {
		m_ghostMode = val;
	}

	@Override
	public abstract void resumeGhostMode();


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// SELECTION
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	public RvPickingItemElements getSelectedElements() {
		return m_selectedElements;
	}

	/**
	 * @param index the index of the vertex to select
	 * @param bFireEvent if true, an event is thrown to inform the listeners of this element
	 * when the selection was modified; if false, this does not happen
	 */
	public void setSelectedVertexIndex(int index, boolean bFireEvent) {
		// The event fires only when the index setter reports a possible change, so reselecting the
		// same index stays silent.
		if (!setSelectedVertexIndex(index)) {
			return;
		}
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED, false);
		}
	}

	public void setSelectedElements(RvPickingItemElements pickElem) {
		// The pick is copied first because the overlay and vertex indices below are read from the
		// copy. The details are still taken from the argument.
		m_selectedElements.clone(pickElem);		
		setSelectedVertexOverlayIndex_DUM(m_selectedElements.getOverlayVertexIndex(), m_selectedElements.getSrcCanvas());
		setSelectedVertexIndex(m_selectedElements.getVertexIndex(), true);
		updateSelectedElementsAccordingToDetails(pickElem.getDetail(), false);
	}

	@Override
	public abstract void setSelectedVertexOverlayIndex_DUM(int index, Canvas3D canvas);

	/**
	 * @param index the index of the vertex to select
	 * @return {@code true} if the element may have been modified
	 */
	@Override
	public abstract boolean setSelectedVertexIndex(int index);

	/**
	 * Hook to update the selected elements from the picking details; does nothing by default.
	 */
	public void updateSelectedElementsAccordingToDetails(Object details, boolean bFireEvent) {}	

	public boolean isSomeElementSelected() {
		return m_selectedElements.isSomeElementPicked();
	}

	public boolean isSomeElementSelectedInTheScene() {
		return m_selectedElements.isSomeElementPickedInTheScene();
	}

	public boolean isSomeElementSelectedOnTheOverlayPlane() {
		return m_selectedElements.isSomeElementPickedOnTheOverlayPlane();
	}

	public RvPickElem getSelectedBestElement() {
		return m_selectedElements.getBestPickElem();
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// Date
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @param aDate si défini et plus avancé que la <code>dateLastModified</code> courante, 
	 * la date est affectée à l'item
	 * @return <code>true</code> si la date a été modifiée
	 */
	public boolean setDateLastModified_DUM(Date aDate) {
		// The date only moves forward. A null date, or one equal to or earlier than the stored
		// date, is ignored and false is returned.
		if (aDate != null) {
			if (m_dateLastModified == null ||  aDate.after(m_dateLastModified)) {
				m_dateLastModified = aDate;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setDateCreated(Date aDate) {
		// The creation date is always overwritten, with null too, and true is always returned.
		m_dateCreation = aDate;
		return true;
	}

	@Override
	public Date getDateCreated() {
		return m_dateCreation;
	}

	/**
	 * @return la date de dernière modification, ou la date de création si l'élément
	 * n'a jamais été modifié
	 */
	@Override
	@Reflect
	public Date dateLastModified() {
		// Without a modification date, the creation date is reported, which may itself be null.
		if (m_dateLastModified == null) {
			return m_dateCreation;
		} else {
			return m_dateLastModified;
		}
	}

	@Reflect
	public String dateLastModifiedString(String format) {
		return RvUtilDate.getDateTimeString(dateLastModified(), format);
	}

	/**
	 * @param editContextManager the current edition context
	 * @param srcCanvas the canvas the edition comes from
	 * @return true if updating the element in its current state requires a real
	 * point of the cloud
	 */
	@Override
	public abstract boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas);

	@Override
	public abstract void setFullyCreated(boolean bTypeEvent);

	@Override
	public abstract boolean isFullyCreated();

	/**
	 * signales aux instances concentrees que l'element vient d'etre modifie
	 */
	public void fireEvent(@NotNull RvDEItemEvent.Type typeEvent, boolean bLightOperation) {
		fireEvent(typeEvent, bLightOperation, null);
	}
	
	/**
	 * signales aux instances concentrees que l'element vient d'etre modifie
	 */
	@Override
	public abstract void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object details);


	/**
	 * Updates the structure of the element following a user action (manipulator action,
	 * vertex/edge/face modification, or creation mode), then fires the related event.
	 * @param bClicked if <code>false</code>, the click nb is not incremented
	 * @return true if updating the element requires a real point of the cloud
	 */
	public boolean updateStructure(boolean bClicked, RvCanvas3D eventSrcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, boolean bSetGhostMode) {
		// A non-empty stageKey decides everything below. The create or default path needs a cloud
		// point only when the element says so; a scene pick with a real index edits a vertex, edge
		// or face; otherwise a vertex is created or moved. Explicit actions only map TRANSLATE and
		// ROTATE.
		if (bClicked) {
			incrementNbClicks();
		}
		RvPov pov = null;
		RvCanvas3D srcCanvas = eventSrcCanvas;
		if (srcCanvas != null) {
			pov = srcCanvas.getPointOfView();
		}
		RvLocator locator = null;
		if (pov != null) {
			locator = pov.usedLocator();
		}
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud(editContextManager, eventSrcCanvas);
		String stageKey = "";

		ActionType actionType = (editContextManager != null) ? editContextManager.actionType : RvEditMode.ActionType.DEFAULT;

		if (editContextManager == null || editContextManager.createModeIsOn() || actionType == RvEditMode.ActionType.DEFAULT) {
			if (bIsAPointOfTheCloud || !bUpdateRequiresARealPointOfTheCloud) {
				setDateLastModified_DUM(new Date());
				RvPickElem pickElem = getSelectedBestElement();
				boolean bVertexAlreadyExists;
				if (pickElem != null) {
					if (pickElem.containerType == ContainerType.SCENE && pickElem.index != -1) {
						switch (pickElem.type) {
						case VERTEX:
							stageKey = "MODIFICATION VERTEX";
							break;
						case EDGE:
							stageKey = "MODIFICATION EDGE";
							break;
						case FACE:
							stageKey = "MODIFICATION FACE";
							break;
						default:
							break;
						}
					}
				}
				if (stageKey.equals("")) {
					// The previous ghost state is read before it is overwritten. It tells whether
					// a vertex is already being placed (move it) or not (create one), so swapping
					// these two lines would always pick the branch chosen by bSetGhostMode.
					bVertexAlreadyExists = ghostMode();
					setGhostMode(bSetGhostMode);
					if (bVertexAlreadyExists) {
						stageKey = "CREATE_MODE_MOVE_VERTEX";
					} else {
						stageKey = "CREATE_MODE_CREATE_VERTEX";
					}
				}
			}
		} else {
			switch (actionType) {
			case TRANSLATE:
				if (allowsActionType(actionType, srcCanvas)) {
					stageKey = "TRANSLATE";
				}
				break;
			case ROTATE:
				if (allowsActionType(actionType, srcCanvas)) {
					stageKey = "ROTATE";
				}
				break;
			default:
				break;
			}
		}

		if (!stageKey.equals("")) {
			if (updateStructureAtGivenStage(stageKey, editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator)) {
				setFullyCreated(true);
			}
			switch (stageKey) {
			case "TRANSLATE":
			case "ROTATE":
				fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, true);
				break;
			default:
				fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
				break;
			}
		}

		// The return value is only the cloud-point requirement computed up front. It says nothing
		// about whether a stage actually ran.
		return bUpdateRequiresARealPointOfTheCloud;
	}

	public void incrementNbClicks() {
	}

	public final boolean updateStructureAtGivenStage(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {

		// The prepare hook runs for every stage, manipulator ones included, before any change is
		// applied.
		updateStructureAtGivenStage_prepare(stageKey, editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator);

		boolean bSomethingWasDoneBesidesManipulatorAction = false;

		switch (stageKey) {
		case "CREATE_MODE_CREATE_VERTEX":
			bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_createModeCreateVertex(editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			break;
		case "CREATE_MODE_MOVE_VERTEX":
			bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_createModeMoveVertex(editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			break;
		case "MODIFICATION VERTEX":
			bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			break;
		case "MODIFICATION EDGE":
			bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_modificationEdge(editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			break;
		case "MODIFICATION FACE":
			bSomethingWasDoneBesidesManipulatorAction = updateStructureAtGivenStage_modificationFace(editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			break;
		default:
			// manipulator actions ("TRANSLATE", "ROTATE")
			RvManipulator.applyManipulatorAction(this, stageKey, srcCanvas, me.mouseX, me.mouseY, mpPivotX, mpPivotY);
			break;
		}

		boolean bIsNowFullyCreatedByThisAction = false;
		// Only a stage handler that reports work reaches the finish hook. Manipulator moves just
		// refresh the bounding-box properties. All handlers in this class return false, so here
		// this method always returns false.
		if (bSomethingWasDoneBesidesManipulatorAction) {
			// immediately finish some cases, possibly setting fullyCreated to true (CREATE_MODE_CREATE_VERTEX, etc.)
			bIsNowFullyCreatedByThisAction = updateStructureAtGivenStage_finish(stageKey, editContextManager, srcCanvas, me, mpPivotX, mpPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
		} else {
			dispatchBB();
		}
		return bIsNowFullyCreatedByThisAction;
	}

	/**
	 * @param index the index of the given vertex
	 * @param bInLocalSystem if true, the coordinates are given in the local system of the item
	 * @deprecated "should" be replaced by {@link #getCopyVertexInCommonSystem(int)}
	 * @return a copy of the <code>index</code>-th vertex coordinates
	 */
	@Override
	@Deprecated
	public abstract Point3f getCopyVertex(int index, boolean bInLocalSystem);

	/**
	 * @param index the index of the given vertex
	 * @return the <code>index</code>-th vertex coordinates in the common code system
	 */
	public Point3d getCopyVertexInCommonSystem(int index) {
		Point3f PinDataSystem = getCopyVertex(index, false);
		return IRvProject.data2Common(PinDataSystem, getRelatedProject());
	}

	/**
	 * Avoid user having to re-calculate the matrices {@link #getInnerToCommonMatrix()} 
	 * and {@link #getTransformationMatrix} for each vertex, so that we do not spend the time 
	 * to do lots of matrix multiplications.
	 * @return all vertices coordinates in local system base, already converted in the
	 * common code system
	 */
	public List<Point3d> getCopyVerticesInCommonSystem() {
		// No vertices gives null rather than an empty list. Null vertices stay as null entries, so
		// list indices match vertex indices. One inner-to-common matrix is computed for all
		// vertices.
		int nbVertices = nbVertices();
		if (nbVertices == 0) {
			return null;
		}
		Mat4d mtx = getInnerToCommonMatrix();
		List<Point3d> lst = new ArrayList<>();
		for (int i=0; i<nbVertices; i++) {
			Point3f P = getCopyVertex(i, true);
			if (P==null) {
				lst.add(null);
			} else {
				Point3d PinCommon = new Point3d(P);
				mtx.transform(PinCommon);
				lst.add(PinCommon);
			}
		}
		return lst;
	}

	/**
	 * @return the matrix to transpose from local inner system to common code system
	 */
	public Mat4d getInnerToCommonMatrix() {
		IRvProject proj = getRelatedProject();
		return RvMatrixTransformation.prod(
				(proj == null)? null : proj.getMatDataToCommon(false), 
						getTransformMatrix_4d()
				);
	}

	/**
	 * @return the matrix to transpose from common code system to local system
	 */
	public Mat4d getCommonToInnerMatrix() {
		IRvProject proj = getRelatedProject();
		return RvMatrixTransformation.prod(
				getTransformMatrixInverse_4d(), 
				(proj == null)? null : proj.getMatCommonToData(false)
				);
	}

	/**
	 * @param list the vertices to convert, in data system coordinates
	 * @return the list of targeted coordinates in the common code system 
	 */
	public List<Point3d> getCopyVerticesInCommonSystem(List<Point3f> list) {
		// Each point is converted separately from data to common coordinates. Null or empty input
		// gives null.
		if (RvUtil.isNullOrEmpty(list)) {
			return null;
		}
		List<Point3d> lstResult = new ArrayList<>();
		IRvProject myProject = getRelatedProject();
		for (Point3f p : list) {
			lstResult.add(IRvProject.data2Common(p, myProject));
		}
		return lstResult;
	}

	public static List<Point3d> getCopyVertices(List<Point3f> list, Mat4d mtx) {
		if (RvUtil.isNullOrEmpty(list)) {
			return null;
		}
		List<Point3d> lstResult = new ArrayList<>();
		for (Point3f p : list) {
			// Null points stay null at the same index. A null matrix copies the points to double
			// precision without transforming them.
			Point3d P = (p != null) ? new Point3d(p) : null;
			if (P != null && mtx != null) {
				mtx.transform(P);
			}
			lstResult.add(P);
		}
		return lstResult;
	}

	@Override
	@Deprecated
	public abstract int nbVertices();

	/**
	 * Elements without edges report null for every index.
	 */
	public Point3f[] getEdge(int index, boolean bInLocalSystem) {
		return null;
	}

	/**
	 * Elements without faces report null for every index.
	 */
	public List<Point3f> getFace(int iFace, boolean bInLocalSystem) {
		return null;
	}
	
	/**
	 * @param pivotInDataSys the point that should be targeted as the pivot point, in data system
	 * @param targetInCommonSys the point that should be targeted as pivot point, in common system
	 * @param destProject the project to target
	 * @param bInvertYZ if true, the motor-to-real conversion is applied to the target orientation
	 * @param scaleToMeters the scale to apply to convert to meters
	 * @return the data-to-user matrix
	 */
	public Mat4d getMatDataToUser(@NotNull Point3d pivotInDataSys, @NotNull Point3d targetInCommonSys, IRvProject destProject, boolean bInvertYZ, double scaleToMeters) {
		Mat4d currentMtx = getTransformMatrix_4d();
		Mat3d currentOrientation = new Mat3d();
		currentMtx.getRotationScale(currentOrientation);
		// The scale is removed so that only the rotation is carried over to the user orientation.
		// With bInvertYZ, the target orientation is the motor-to-real matrix times the current
		// orientation.
		currentOrientation.setScale(1d);
		final Mat3d targetOrientation;
		if (bInvertYZ) {
			targetOrientation = RvMatrixTransformation.prod(RvTransformations.getMatMotor2Real3d(), currentOrientation);
		} else {
			targetOrientation = currentOrientation;
		}
		// The target point is converted from common coordinates into destProject's data system
		// before building the matrix.
		Point3d pointDArrivee = IRvProject.common2Data(targetInCommonSys, destProject);
		return IRvTransformable.getMatDataToUser(pivotInDataSys, currentOrientation, pointDArrivee, targetOrientation, scaleToMeters);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// Pivot
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean hasPivots() {
		return true;
	}

	public boolean canEditPivots() {
		return true; // by default
	}
	
	/**
	 * @param index the index of the pivot to select
	 * @param bFireEvent if true, an event is thrown to inform the listeners of this element
	 * when the selection was modified; if false, this does not happen
	 */
	public void setSelectedPivotIndex(int index, boolean bFireEvent) {
		if (!setSelectedPivotIndex(index)) {
			return;
		}
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED, false);
		}
	}

	@Override
	public boolean setSelectedPivotIndex(final int index) {
		// Reselecting the same pivot returns false, so setSelectedPivotIndex(int, boolean) fires
		// no event. That method fires the same event type as vertex selection.
		if (m_selectedPivotIndex == index) {
			return false;
		}
		m_selectedPivotIndex = index;
		return true;
	}
	
	@Override
	public int selectedPivotIndex() {
		return m_selectedPivotIndex;
	}

	public abstract boolean isSelected();

	/** @return a copy of the inner-to-data matrix, in double precision */
	public Mat4d getTransformMatrix_4d() {
		return new Mat4d(getTransformationMatrixByRef());
	}

	/** @return a copy of the data-to-inner matrix, in double precision */
	public Mat4d getTransformMatrixInverse_4d() {
		return new Mat4d(getTransformationMatrixInverseByRef());
	}

	public boolean setCenter_raw(@NotNull Point3 center, boolean bInformWorld) {
		return setCenter_raw((float) center.xd(), (float) center.yd(), (float) center.zd(), bInformWorld);
	}

	/**
	 * @return a copy of the reference properties whose matrix ("MATRIX") is moved by matPlacement, given in the data system
	 */
	public RvConfigurationManager moveReferenceProperties(@NotNull RvConfigurationManager refProps, @NotNull Mat4f matPlacement) {
		final RvConfigurationManager moved = new RvConfigurationManager(refProps);
		final Object mat = refProps.getConfigurationItem("MATRIX");
		if (mat instanceof Mat4f matInnerToData) {
			moved.setConfigurationItem("MATRIX", RvMatrixTransformation.prod(matPlacement, matInnerToData));
		}
		return moved;
	}

	public abstract int selectedVertexIndex();

	/**
	 * @return <code>true</code> if the action is one of the element's possible actions and the element
	 * can be edited in the view of the canvas (any view when the canvas is null)
	 */
	public boolean allowsActionType(@Nullable RvEditMode.ActionType actionType, @Nullable RvCanvas3D canvas) {
		if (actionType == null) {
			return false;
		}
		if (canvas != null && canvas.panel() != null && !allowsEditingInFrameType(canvas.panel().frameType())) {
			return false;
		}
		return Arrays.asList(getPossibleActionTypes()).contains(actionType);
	}

	/**
	 * @return the default pivot: the origin of the inner system
	 */
	public RvPivot getDefaultPivot() {
		return new RvPivot(RvPivot.TypePivot.DEFAULT, RvPivot.PIVOT_NAME_ORIGIN.toString(), 1L, 0, 0, 0, false, "", true);
	}

	/**
	 * Global pivot indices: 0 for the default pivot, then the structure pivots, then the user defined ones.
	 */
	public int nbPivots() {
		return 1 + nbStructurePivots() + nbUserDefinedPivots();
	}

	/**
	 * @return the pivot of that global index, or null
	 */
	@Nullable
	public RvPivot getPivot(int i) {
		if (i == 0) {
			return getDefaultPivot();
		}
		int ind = i - 1;
		if (ind >= 0 && ind < nbStructurePivots()) {
			return getStructurePivot(ind);
		}
		ind -= nbStructurePivots();
		return (ind >= 0 && ind < nbUserDefinedPivots()) ? getUserDefinedPivot(ind) : null;
	}

	/**
	 * @return the global index of the pivot of that local index among those of its type
	 */
	public int getGlobalPivotIndex(int localIndex, RvPivot.TypePivot type) {
		switch (type) {
		case DEFAULT:		return 0;
		case STRUCTURE:		return 1 + localIndex;
		case USER_DEFINED:	return 1 + nbStructurePivots() + localIndex;
		default:			return -1;
		}
	}

	/**
	 * @return all the pivots, by global index
	 */
	public List<RvPivot> getPivots() {
		final List<RvPivot> pivots = new ArrayList<>();
		for (int i = 0; i < nbPivots(); i++) {
			final RvPivot pivot = getPivot(i);
			if (pivot != null) {
				pivots.add(pivot);
			}
		}
		return pivots;
	}

	/**
	 * @return the selected pivot, the default one when none is selected
	 */
	public RvPivot getSelectedPivot() {
		final RvPivot pivot = getPivot(selectedPivotIndex());
		return (pivot != null) ? pivot : getDefaultPivot();
	}

	/**
	 * @return the selected pivot position, in data system
	 */
	public Point3f getSelectedPivotPosData() {
		final RvPivot pivot = getSelectedPivot();
		return (pivot != null) ? pivot.getPositionInDataSystem(getTransformationMatrix()) : getCenter();
	}

	/**
	 * @return the matrix from the frame of the selected pivot (the inner axes, placed at the pivot) to the data system
	 */
	public Mat4f getMatSelectedPivotToData() {
		final Mat4f mat = getTransformationMatrix();
		mat.setTranslation(new Vector3f(getSelectedPivotPosData()));
		return mat;
	}

	/**
	 * Moves the element so that the frame of its selected pivot becomes matPivotToData.
	 */
	public void setMatSelectedPivotToData(@NotNull Mat4f matPivotToData) {
		final RvPivot pivot = getSelectedPivot();
		final Point3f pivotInner = (pivot != null) ? pivot.getPositionInner(this) : new Point3f();
		final Mat4f matPivotToInner = RvMatrixTransformation.getIdentity4f();
		matPivotToInner.setTranslation(new Vector3f(-pivotInner.x, -pivotInner.y, -pivotInner.z));
		final Mat4f matInnerToData = new Mat4f(matPivotToData);
		matInnerToData.mul(matPivotToInner);
		setTransformationMatrix_DUM(matInnerToData);
	}

	/**
	 * @return the roll, pitch and yaw of the frame of the selected pivot
	 */
	public Vector3d getEulerAnglesPivot() {
		return RvMatrixTransformation.getRollPitchYaw(getMatSelectedPivotToData());
	}

	protected static EditableState isPivotEditable(IRvPropertyProvider provider, final int index) {
		// Providers that are not RvDEItem instances never allow pivot editing.
		if (provider instanceof RvDEItem item) {
			return item.isPivotEditable(index);
		}
		return EditableState.DISABLED;
	}
	
	public EditableState isPivotEditable(final int index) {
		final RvPivot pivot = getPivot(index);
		// A missing pivot at this index is reported as editable. Default, structure and vertex
		// pivots are read only, user-defined pivots are editable, and any other type is disabled.
		if (pivot == null) {
			return EditableState.ENABLED;
		}
		switch (pivot.getType()) {
		case DEFAULT, STRUCTURE, VERTEX: 	return EditableState.READ_ONLY;
		case USER_DEFINED: 					return EditableState.ENABLED;
		default: 
			return EditableState.DISABLED;
		}
	}
	
	/**
	 * @param posData the new position of the selected pivot, in data system
	 * @return <code>true</code> if the attempt was a success
	 */
	@NotNull
	public boolean setSelectedPivotPosData(@Nullable Point3f posData) {
		// The given point is transformed in place, so the caller's Point3f is altered. It is taken
		// from data into the selected pivot's frame, then through the item matrix, and the result
		// becomes the new raw center.
		if (posData == null) {
			return false;
		}
		final Mat4f matDataToPivot = RvMatrixTransformation.invert(getMatSelectedPivotToData());
		matDataToPivot.transform(posData);
		
		getTransformationMatrixByRef().transform(posData);
		return setCenter_raw(posData, false);
	}
	
	/**
	 * @return a <i>pivot</i> point in <b>data system</b>
	 */
	public abstract Point3f getBestPickPivot();

	/** @return {@code true} if an explicit manipulator item should be displayed to move the item */
	public boolean needsManipulator() {
		if (!isSelected()) {
			return false;
		}
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		// Only selected items outside create mode with an explicit action type get a manipulator.
		ActionType actionType = editContextManager.actionType;
		if (editContextManager.createModeIsOn() || actionType == ActionType.DEFAULT) {
			return false;
		}
		return true;
	}

	/**
	 * Do action preparation before calling {@link RvManipulator#applyManipulatorAction}, for the 
	 * manipulator action <code>actionStageKey</code>
	 * @param actionStageKey a code used to indicate the expected manipulator action (see the use of this key
	 * in this class for "TRANSLATE", "ROTATE", vertex/edge/etc. modification, and create mode).
	 * <br>This is typically an action started when quitting "creation" mode, moving a vertex/edge/face
	 * or starting the moving of an element that is fully-created
	 */
	public void updateStructureAtGivenStage_prepare(String actionStageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// do nothing for regular items
	}
	
	public boolean updateStructureAtGivenStage_finish(String actionStageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		boolean bIsNowFullyCreatedByThisAction = false;
		return bIsNowFullyCreatedByThisAction;
	}
	
	/**
	 * @return <code>true</code> if something was done besides a manipulator action
	 */
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return false;
	}
	
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return false;
	}
	
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return false;
	}
	
	public boolean updateStructureAtGivenStage_modificationEdge(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return false;
	}
	
	public boolean updateStructureAtGivenStage_modificationFace(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return false;
	}
	
	public void acknowledgeStructureModificationDone() {
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
		if (structureModificationManager != null) {
			// The pending structure modifications and the manipulator state are cleared before
			// finishMatrixModified and the event. Listeners therefore never see the old
			// manipulation data. The event is light when m_isStructureModifLight is set.
			structureModificationManager.removeAllConfigurationItems();
		}
		final RvManipulatorManager manager = RvManipulatorManager.getInstance();
		manager.clear();
		finishMatrixModified();
		fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, m_isStructureModifLight);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// Matrix
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @return un clone de la matrice de transformation géométrique
	 */
	@Override
	public Mat4f getTransformationMatrix() {
		// A clone is returned, so callers may modify it without affecting the item.
		return new Mat4f(getTransformationMatrixByRef());
	}

	/**
	 * @return un clone de la matrice INVERSE de transformation géométrique
	 */
	@Override
	public Mat4f getTransformationMatrixInverse() {
		return new Mat4f(getTransformationMatrixInverseByRef());
	}
	
	@Override
	public abstract Mat4f getTransformationMatrixByRef();
	
	@Override
	public abstract Mat4f getTransformationMatrixInverseByRef();


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//// Java3D
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	public Transform3D getBoxLocalToDataSystem() {
		RvBoundingBox bb = getBoundingBox();
		if (!RvBoundingBox.isValid(bb)) {
			return null;		
		}
		return getBoxLocalToDataSystem(bb.center());
	}

	/**
	 * Le socle de la transformation à appliquer sur la boîte est défini par la
	 * matrice de transformation de l'élément (par exemple, une rotation) ; ensuite, la boîte
	 * est décalée au centre donné ; enfin, cette boîte est mise à la taille de la bounding-box
	 * de l'élément dans son système cartésien local.
	 *
	 * <p>Si la boîte globale ou la boîte locale n'est pas valide, null est retourné.
	 * @param center le centre de la boîte (ignoré si null)
	 */
	protected Transform3D getBoxLocalToDataSystem(Point3d center) {
		RvCartesianSystem cartesian = getLocalToDataCartesianSystem();
		if (cartesian == null) {
			return null;
		}
		Mat4f myMtx = getTransformationMatrixByRef();
		if (myMtx == null) {
			return null; // no available matrix
		}
		RvBoundingBox BB = getCartesianBoundingBox(cartesian);
		if (!RvBoundingBox.isValid(BB)) {
			return null; // no available bounding box
		}
		Point3d minInCartesian = BB.min();
		Point3d maxInCartesian = BB.max();

		// Each scale factor is clamped to geometryEpsilon so that a flat box still gives a
		// non-zero scale. For example, local extents 2 × 0 × 1 give the scale (2, epsilon, 1).
		double scaleX = Math.max(maxInCartesian.x-minInCartesian.x, RvAlgoSettings.geometryEpsilon);
		double scaleY = Math.max(maxInCartesian.y-minInCartesian.y, RvAlgoSettings.geometryEpsilon);
		double scaleZ = Math.max(maxInCartesian.z-minInCartesian.z, RvAlgoSettings.geometryEpsilon);

		Transform3D t = new Transform3D();
		// The rotation comes from the item matrix. A given center replaces the translation, and
		// setScale then replaces the scale with the local box extents.
		t.set(myMtx);
		if (center != null) {
			t.setTranslation(new Vector3f((float)center.x, (float)center.y, (float)center.z));
		}
		t.setScale(new Vector3d(scaleX, scaleY, scaleZ));
		return t;
	}

	/**
	 * @return the local-to-data (cartesian) system for items, in the context of the {@link #getBoxLocalToDataSystem()} method
	 */
	private RvCartesianSystem getLocalToDataCartesianSystem() {
		Mat4f myMtx = getTransformationMatrixByRef();
		if (myMtx == null) {
			return null; // no available matrix
		}
		RvBoundingBox innerBB = getLocalBoundingBox();
		RvBoundingBox BB = getBoundingBox();
		// Both the local and the global bounding box must be valid, even though only the matrix
		// builds the system. An item with an invalid box gets no box transform.
		if (!RvBoundingBox.isValid(innerBB) || !RvBoundingBox.isValid(BB)) {
			return null; // no borders to scale the items clearly
		}

		return new RvCartesianSystem(myMtx);
	}

	@Override
	public void calculateInnerFields() {
	}

	public void isolateOnView(@NotNull ElementProperty eProp, boolean bFireEvent) {
		// to affect all the items of the project, we need the top group
		drawAllItems(eProp, false, bFireEvent);
		// Everything is hidden first and this element is shown afterwards. The reverse order would
		// hide this element too.
		setDrawnOnView(eProp, true, bFireEvent);
	}

	public void drawAllItems(@NotNull ElementProperty eProp, boolean bShow, boolean bFireEvent) {
		RvDE myDE = getRelatedDE();
		if (myDE == null) {
			return;
		}
		RvGroupStructure groupStructure = myDE.getGroupStructure();
		if (groupStructure == null) {
			return;
		}
		RvGroupStructureNode root = groupStructure.root();
		if (root == null) {
			return;
		}
		root.setDrawnOnView(eProp, bShow, bFireEvent);
	}

	// View visibility

	/**
	 *	@return <code>true</code> if the item is drawn in the <b>3D</b> view
	 */
	public abstract boolean isDrawnOn3DView();
	public final void setDrawnOn3DView(boolean value, boolean bInformWorld) {
		setDrawnOnView(ElementProperty.DRAWN_IN_3D, value, bInformWorld);
	}

	/**
	 *	@return <code>true</code> if the item is drawn in the <b>map view</b>
	 */
	public abstract boolean isDrawnOnTopView();
	public final void setDrawnOnTopView(boolean value, boolean bInformWorld) {
		setDrawnOnView(ElementProperty.DRAWN_IN_MAP, value, bInformWorld);
	}

	/**
	 * @return <code>true</code> if the item is drawn in the <b>POV panel</b>
	 * @see #isDrawnOn3DView()
	 * @see #isDrawnOnTopView()
	 */
	public abstract boolean isDrawnOnPovView();
	public final void setDrawnOnPovView(boolean value, boolean bInformWorld) {
		setDrawnOnView(ElementProperty.DRAWN, value, bInformWorld);
	}

	public void setDrawnOnView(@NotNull ElementProperty eProp, boolean value, boolean bInformWorld) {
		// In this class the change is only announced for eProp; value and bInformWorld are not
		// used here.
		dispatchPropertyChange(eProp, null);
	}
	
	public void setDrawnOnViews(boolean value, boolean bInformWorld) {
	    // All three views are set to the same value in one DrawParams pass.
	    RvIoBinaryRV3D.DrawParams drawParams = new RvIoBinaryRV3D.DrawParams();
	    drawParams.inPOV = value;
	    drawParams.inTOP = value;
	    drawParams.in3D = value;
	    drawParams.fireEvents = bInformWorld;
	    drawParams.apply(this);
	}

	
	// Comments
	
	/** @return the currently active comment overlay visibility mode */
	public abstract boolean isCommentOverlayShown();
	
	/**
	 * @param bShow the new visibility mode
	 * @return <code>true</code> if the attempt was a success */
	public abstract boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld);
	/**
	 * This bridges the interface's comment visibility to the overlay-specific abstract methods.
	 */
	@Override	public boolean isCommentShown() {
		return isCommentOverlayShown();
	}

	@Override	public boolean setShowComment(boolean bShow, boolean bInformWorld) {
		return setCommentOverlayShown(bShow, bInformWorld);
	}
	

	// URI
	
	/**
	 * @return the URI associated with the item
	 */
	@Override
	public abstract HyperPath getHyperlink();
	public abstract void setHyperlink(HyperPath hyperPath, boolean bInformWorld);

	/**
	 * Open the item's URI
	 */
	@Override
	public boolean openHyperPath() {
		return HyperPath.open(getHyperlink());
	}
	
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ElementProperty.values()));
	}
	
	@Override
	public Object getValue(IProperty prop) {
		// Dimensions are answered here before the ElementProperty check. Other box properties fall
		// through to the parent class.
		final BoxProperty propBox = prop.as(BoxProperty.class);
		if (propBox != null) {
			switch (propBox) {
			case DIMENSIONS: {
				RvBoundingBox bbReal = getBoundingBoxReal();
				return (bbReal == null) ? null : bbReal.getDims();
			}
			default: break;
			}
		}
		
		final ElementProperty propNode = prop.as(ElementProperty.class);
		if (propNode == null) {
			return super.getValue(prop); 
		}

		switch (propNode) {
        case DRAWN:         return isDrawnOnPovView();
        case DRAWN_IN_3D:   return isDrawnOn3DView();
        case DRAWN_IN_MAP:  return isDrawnOnTopView();
        case HYPERLINK:     return getHyperlink(); 
        case COLOR:         return getBasisColor();
        case CENTER_TRANSLATE:
            // CENTER_TRANSLATE is a button field and carries no value.
            return null;
        case CENTER_PIVOT:          return getSelectedPivotPosData();
        case EULER_ANGLES_PIVOT:    return getEulerAnglesPivot();
        // the corners of the box in the user's frame, given back in the data system as the panels convert them
        case POS_MAX:
        case POS_MIN: {
            RvBoundingBox bbReal = getBoundingBoxReal();
            if (bbReal == null) return null;
            return IRvProject.fromSystemRealToProjectData(propNode == ElementProperty.POS_MAX ? bbReal.max() : bbReal.min(), null, getRelatedProject());
        }
		default: 
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
			return null;
		}
	}

	public abstract Color getBasisColor();
	
	@Override
	public String getValueAsString(IProperty prop) {
		
		final ElementProperty propElem = prop.as(ElementProperty.class);
		if (propElem == null) {
			return super.getValueAsString(prop); 
		}

		switch (propElem) {
		case HYPERLINK:	return getHyperlink().toString(); 
		
		case COLOR:		
			Color color = getBasisColor();
			return RvUtilFrom.toString(color);
			
		default: return null;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {

		final ElementProperty propElem = prop.as(ElementProperty.class);
		// Box properties are refused here, which matches isPropertyEditable reporting them as read
		// only.
		if (propElem == null) {
			final BoxProperty propBox = prop.as(BoxProperty.class);
			if (propBox != null) {
				return false;
			}
			return super.setValueDirect(prop, newValue, bInformWorld);
		}
		
		// The old value is read before any change so that the final property-change event can
		// carry it.
		Object oldValue = getValue(prop);
		
		switch(propElem) {
        case HYPERLINK: {
            if (newValue instanceof String) {
                setHyperlink(new HyperPath((String)newValue, URI.class), bInformWorld);
            } else if (newValue instanceof HyperPath) {
                setHyperlink((HyperPath)newValue, bInformWorld);
            } else {
                return false;
            }
            break;
        }
        case COLOR: {
            if (newValue instanceof Color) {
                Color color = (Color)newValue;
                // The same PROPAGATE value of the group decides both whether the color spreads to
                // children and whether events are fired.
                boolean bPropagate = (Boolean) getValue(RvDEItemGroup.GroupProperty.PROPAGATE);
                setColor(color, bPropagate, bPropagate);
            } else {
                return false;
            }
            break;
        }
        case DRAWN:
        case DRAWN_IN_3D:
        case DRAWN_IN_MAP: {
            if (newValue instanceof Boolean) {
                boolean value = (Boolean)newValue;
                // DRAWN drives the point-of-view panel, DRAWN_IN_MAP the map view, and DRAWN_IN_3D
                // the 3D view.
                if (prop == ElementProperty.DRAWN) {
                    setDrawnOnPovView(value, bInformWorld);
                } else if (prop == ElementProperty.DRAWN_IN_MAP) {
                    setDrawnOnTopView(value, bInformWorld);
                } else {
                    setDrawnOn3DView(value, bInformWorld);
                }
            } else {
                return false;
            }
            break;
        }
        case CENTER_TRANSLATE: {
            return false;
        }
        case CENTER_PIVOT: {
            setCenter(newValue, propElem, bInformWorld, oldValue);
            break;
        }
		case EULER_ANGLES_PIVOT: {
			setEulerAngles(newValue, prop, bInformWorld, oldValue);
			break;
		}

		case POS_MAX:
		case POS_MIN: {
			return false;
		}
		default:
			break;
		}
		
		
		dispatchPropertyChange(prop, oldValue);
		return true;
	}
	
	public boolean setCenter(Object newValue, IProperty propItem, boolean bInformWorld,
			Object oldValue) {
		boolean bPivot = (propItem == ElementProperty.CENTER_PIVOT);
		// The matrix is captured before the move so listeners of MATRIX receive the previous
		// value. A value that is not a Point3 changes nothing and returns false.
		Mat4f oldMatrix = getTransformationMatrix();
		if (newValue instanceof Point3 pData) {
			if (bPivot) {
				setSelectedPivotPosData(pData.toPoint3f());
			} else {
				setCenter_raw(pData, false);
			}
			dispatchPropertyChange(RvDEItem.ItemProperty.MATRIX, oldMatrix);
			// Besides the edited property, the paired one is announced too: CENTER after a pivot
			// move, CENTER_PIVOT after a raw center move.
			dispatchPropertyChange((bPivot) ? RvDEItem.ItemProperty.CENTER : ElementProperty.CENTER_PIVOT, oldMatrix);
			compileAndInformWorld(propItem, oldValue, true, bInformWorld, bInformWorld);
			// the bounding box, recomputed from the moved matrix just above, is announced too
			dispatchBB();

		} else {
			return false;
		}
		return true;
	}
	
	public boolean setEulerAngles(Object newValue, IProperty prop, boolean bInformWorld,
			Object oldValue) {
		if (newValue instanceof Vector3d) {
			boolean bPivot = (prop == ElementProperty.EULER_ANGLES_PIVOT);
			// The incoming angles are copied, so later changes to the caller's vector do not leak
			// in. The name treats them as roll, pitch and yaw in the data system.
			final Vector3d rollPitchYawInDataSys = new Vector3d((Vector3d)newValue);
			// For a pivot, only the rotation of the pivot-to-data matrix is replaced and stored
			// back on the pivot. The item matrix is then re-read so the MATRIX update reflects the
			// pivot change. Otherwise the rotation of a clone of the item matrix is replaced. The
			// translation is kept in both cases.
			Mat4f matPivotToData = (bPivot) ?  getMatSelectedPivotToData() : getTransformationMatrix();
			final Mat3d matRot = RvMatrixTransformation.getRotationMatrix(rollPitchYawInDataSys);
			matPivotToData.setRotation(matRot);
			if (bPivot) {
				setMatSelectedPivotToData(matPivotToData);
				matPivotToData = getTransformationMatrix();
			}
			setValueDirect(RvDEItem.ItemProperty.MATRIX, matPivotToData, bInformWorld);
			
			dispatchBB();
			dispatchPropertyChange((bPivot) ? RvDEItem.ItemProperty.EULER_ANGLES : ElementProperty.EULER_ANGLES_PIVOT, null);
			compileAndInformWorld(prop, oldValue, true, bInformWorld, bInformWorld);
		} else {
			Rvlog.logger.error("Unhandled set " + prop + " of RvDEItem value: " + newValue);
			return false;
		}
		return true;
	}
	
	/**
	 * Warns that all BB-related properties have possibly been changed.
	 * Notifies controllers to update related UI elements.
	 */
	public void dispatchBB() {
		// Dimensions and both corners derive from the bounding box, so they are always announced
		// together.
		dispatchPropertyChange(BoxProperty.DIMENSIONS, null);
		dispatchPropertyChange(ElementProperty.POS_MAX, null);
		dispatchPropertyChange(ElementProperty.POS_MIN, null);
	}
	
	protected void compileAndInformWorld(IProperty prop, Object oldValue, boolean bMakeShapeObsolete,
			boolean bFireEventRecalc, boolean bFireEventDataMod) {
		// Inner fields are recomputed first, so the shape invalidation and the events that follow
		// see up-to-date values. The data-modified path also clears the structure-modification and
		// manipulator state through acknowledgeStructureModificationDone.
		calculateInnerFields();
		if (bMakeShapeObsolete) {
			makeShapeObsolete();
		}
		if (bFireEventRecalc) {
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
		if (bFireEventDataMod) {
			acknowledgeStructureModificationDone();
			fireEventSpecificDataModified(false);
		}
		if (prop != null) {
			dispatchPropertyChange(prop, oldValue);
		}
	}
	
	public void fireEventSpecificDataModified(boolean bLightOperation) {
	}
	
	protected abstract void setColor(Color color, boolean bPropagate, boolean bFireEvents);
	
	/** The box, in the user's frame, around the bounding box; null for none or an empty one. */
	@Nullable
	private RvBoundingBox getBoundingBoxReal() {
		RvBoundingBox bb = getBoundingBox();
		if (!RvBoundingBox.isValid(bb)) {
			return null;
		}
		RvBoundingBox bbReal = new RvBoundingBox();
		for (int i = 0; i < 8; i++) {
			bbReal.add(IRvProject.fromProjectDataToDestReal(bb.corner(i, false), getRelatedProject(), null));
		}
		return bbReal;
	}

	/**
	 * @return the bounding box dimensions, as a {@link Vector3d}
	 * @see RvBoundingBox#getDims()
	 */
	@Nullable
	public Vector3d getDims() {
		RvBoundingBox bb = getBoundingBox();
		return (bb == null) ? null : bb.getDims();
	}
	
	
	/**
	 * @param prop the property to print
	 * @param writer the writer to use
	 * @return "Undefined" for the element properties
	 */
	@Override
	@Deprecated
	public String printValue(IProperty prop, ILineWriter writer) {
		
		final ElementProperty propNode = prop.as(ElementProperty.class);
		if (propNode == null) {
			return super.printValue(prop, writer); 
		}

		return "Undefined";
	}
	
	@Override
    public EditableState isPropertyEditable(IProperty prop, Object context) {
		final ElementProperty propNode = prop.as(ElementProperty.class);
		if (propNode == null) {
			final BoxProperty propBox = prop.as(BoxProperty.class);
			if (propBox != null) {
				return EditableState.READ_ONLY;
			}
			return super.isPropertyEditable(prop, context); 
		}
		
		switch (propNode) {
		case DRAWN: 
		case DRAWN_IN_MAP:		return EditableState.ENABLED;
		case DRAWN_IN_3D:		
			// The 3D flag is editable only when a 3D panel can be displayed; with no application
			// state it is read only.
			RvAppState as = RvAppState.getCurrent();
			return (as != null && as.canDisplay3DPanel()) ? EditableState.ENABLED : EditableState.READ_ONLY;
		
		case COLOR:				return isColorEditable();
		
		case POS_MAX:
		case POS_MIN:			
			return EditableState.READ_ONLY;
		
		// All remaining element properties follow the lock state through getEditable.
		default: 				return getEditable();
		}
	}
	
	@Override
	public EditableState getEditable() {
		return isLocked() ? EditableState.READ_ONLY : EditableState.ENABLED;
	}
	
	/** @return the editable state of the color ({@link EditableState#READ_ONLY} by default) */
	public EditableState isColorEditable() {
		return EditableState.READ_ONLY;
	}
	
	
	
	// Helpers to generate the popup
	/**
	 * Adds the item name, its contextual menu entries and its hyperlink entries to the popup.
	 */
	@Override
	public boolean addPopupContent(@NotNull RvPopupContent popupContent) {

		// #1 item name
		RvTranslation tr = new RvNonTranslation(name());

		// #2 hyperlink entries
		List<IRvMenuItem> entriesMain = new ArrayList<>();
		// Hyperlink entries are built first and appended last, in both tooltip and menu mode.
		addEntriesHyperPath(entriesMain);
		
		// #?: retrieves the item icon for tailored popup content
		ImageIcon itemIcon;
		RvDEElement element = this;
		if (element instanceof RvDEItem item) {
			itemIcon = ContextualMenuHelper.getItemIcon(item);
		} else {
			itemIcon = null;
		}
		final ImageIcon icon = itemIcon;
		if (popupContent.isTooltip()) {
			// simply display the name ...
			BubbleEntry entry = new BubbleEntry(this, tr, null, false);
			entry.setIcon(icon);
			popupContent.addContent(entry);	

			// ... and the content of the parent class
			super.addPopupContent(popupContent);

			// #3
		} else {
			RvContextMenuEvent e = new RvContextMenuEvent(this, new Point());
			Collection<IRvMenuItem> entriesSub = getContextualMenuItems(e);
			// The named menu group is added only when there are contextual entries. The icon is
			// set only for RvDEItem elements.
			if (!RvUtil.isNullOrEmpty(entriesSub)) {
				RvMenuItemGroup menuParent = new RvMenuItemGroup(tr);
				menuParent.setIcon(icon);
				menuParent.add(entriesSub);
				menuParent.setProvider(this);
				popupContent.addContent(menuParent);	
			}
		}
		popupContent.addContent(entriesMain);
		return true;
	}

	/**
	 * Add entries for opening the item's hyperlink
	 * @param entries the list to add the menu items to
	 */
	private void addEntriesHyperPath(@NotNull List<IRvMenuItem> entries) {
		Object hyperlink = getValue(ElementProperty.HYPERLINK);
		// Any value that is not a HyperPath counts as an empty link, and then no entry is added.
		HyperPath hyperPath = (hyperlink instanceof HyperPath) ? (HyperPath)hyperlink : new HyperPath();

		// Link opener
		if (!hyperPath.isEmpty()) {
			// header entry, followed by the clickable link
			IRvMenuItem entry = new RvMenuItem((RvTranslation) new RvNonTranslation(RvUtilText.wrapHTML(RvTranslation.getString("Items.ttc.MoreDetails"), false)), (Runnable)null);
			entry.setProvider(this);
			entries.add(entry);

			// Paths show their file name, and other links show "Link". The entry above has no
			// action and acts as a header.
			String sLeaf = (hyperPath.isPath()) ? hyperPath.getPath().getFileName().toString() : "Link";					
			String text = RvUtilText.wrapHTML("<a href=\"" + hyperPath.toString() + "\">" + sLeaf + "</a>", false);
			entry = new BubbleEntry(this, new RvNonTranslation(text), this::openHyperPath, false);	
			entry.setProvider(this); 
			entries.add(entry);
		}
	}
	
	/**
	 * Stored locator strings have three states. An empty string means never calculated, "?" means
	 * calculated but without a result, and anything else is a usable "name,coordinates" value.
	 * Because only the empty string is rejected, a null string counts as calculated.
	 */
	private static boolean isValidLocatorInfo(String locStr) {
		if (isCalculatedLocatorInfo(locStr) && !isUnknownLocator(locStr)) {
			return true;
		}
		return false;
	}
	
	private static boolean isUnknownLocator(String locStr) {
		return UNKNOWN_LOCATOR.equals(locStr);
	}

	private static boolean isCalculatedLocatorInfo(String locStr) {
		return !"".equals(locStr);
	}
	
	/**
	 * @param locStr the stored locator information ("name,coordinates")
	 * @return the locator name part
	 */
	private static String getLocatorName(String locStr) {
		// The name is the trimmed text before the first comma, for example "LOC_A ,1;2;3" gives
		// "LOC_A". A string without a comma is returned trimmed, and null gives "".
		return (locStr == null) ? "" : locStr.contains(",") ? locStr.split(",")[0].trim() : locStr.trim();
	}
	
	/**
	 * @param bCalculateIfMissing if true, the best visible locator is calculated when not stored
	 * @param bCalculateLegacy if true, the legacy (closest locator) calculation is used
	 * @param bFireEvent if <code>true</code>, events are fired when the metadata are modified
	 * @return the best visible locator, or null
	 */
	public RvLocator getBestVisibleLocator(boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent) {
		return getBestVisibleLocator(isDisplayableInUHD(), bCalculateIfMissing, bCalculateLegacy, bFireEvent, NullNotification.NULL);
	}

	public RvLocator getStoredBestVisibleLocator() {
		// This only reads the stored metadata. It never calculates and never fires events.
		return getBestVisibleLocator(isDisplayableInUHD(), false, false, false, NullNotification.NULL);
	}
	
	/**
	 * @param bAllowUHDs if true, UHD locators may be returned
	 * @param bCalculateIfMissing if true, the best visible locator is calculated when not stored
	 * @param bCalculateLegacy if true, the legacy (closest locator) calculation is used
	 * @param bFireEvent if <code>true</code>, events are fired when the metadata are modified
	 * @param notif the progress notification
	 * @return the best visible locator, or null
	 */
	public RvLocator getBestVisibleLocator(boolean bAllowUHDs, boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent, @NotNull IRvNotifProgress notif) {
		// A calculation happens only when nothing is stored, so stored results are returned even
		// after the element moves.
		RvLocator[] bestLocators = getStoredBestVisibleLocators();
		if (bestLocators == null && bCalculateIfMissing) {
			bestLocators = recalculateBestVisibleLocator(bCalculateLegacy, bFireEvent, notif);
		}
		return getBestVisibleLocator(bAllowUHDs, bestLocators);
	}
	
	public void calculateBestVisibleLocators(boolean bForceCalculation, boolean bCalculateLegacy, @NotNull RvTask task) {
		List<RvSiteStructure> siteStructures = getLoadedSiteStructureList();
		if (!checkSiteStructures(siteStructures)) {
			return;
		}
		final RvBoundingBox bb = getBoundingBox();
		if (!RvBoundingBox.isValid(bb)) {
			return; // we cannot calculate anything without a bounding box
		}

		if (!bForceCalculation && hasBestVisibleLocatorInfo()) {
			return;
		}

		List<RvDEElement> smallItems = new ArrayList<>();
		List<RvDEElement> others = new ArrayList<>();

		// Items whose largest bounding-box length is under 0.5 go through the batch path for small
		// items. Larger ones are recalculated one by one. The element is placed in exactly one of
		// the two lists.
		final double sizeThreshold = 0.5d;
		if (bb.lengthMax() < sizeThreshold) {
			smallItems.add(this);
		} else {
			others.add(this);
		}
		// The recalculation runs once per loaded site structure. A later structure's pass rewrites
		// what an earlier pass stored for the same small item.
		siteStructures.iterator().forEachRemaining(siteStructure -> {
			
			recalculateBestVisibleLocators(siteStructure, smallItems, others, bCalculateLegacy, task);
		});
	}
	
	/**
	 * @param siteStructure the site structure providing the locators
	 * @param smallItems items whose bounding boxes are smaller than 0.5m
	 * @param otherItems the other items
	 * @param bCalculateLegacy if true, the legacy (closest locator) calculation is used
	 * @param task the task reporting the progress
	 */
	public static void recalculateBestVisibleLocators(RvSiteStructure siteStructure, List<RvDEElement> smallItems, List<RvDEElement> otherItems, boolean bCalculateLegacy, @NotNull RvTask task) {
		if (siteStructure == null) {
			return;
		}
		RvProject locProject = siteStructure.getProject();
		if (locProject == null) {
			return;
		}
		task.setTitle(RvTranslation.getString("ContextualMenuManager.ttc.bestLocator_Calculate"));
		task.setPercent(0f);
		int nbItems = smallItems.size() + otherItems.size();
		
		if (nbItems == 0) {
			return;
		}
		
		
		// Items share half of the progress, for example 50/4 = 12.5 per item for four items. In
		// non-legacy mode, small items instead advance per locator inside
		// recalculateBestVisibleLocs.
		final float stepItems = 50f / nbItems;
		
		
		if (bCalculateLegacy) {
			recalculateBestVisibleLocsLegacy(smallItems, task, stepItems);
		} else {
			recalculateBestVisibleLocs(siteStructure, smallItems, task, locProject, stepItems);	
		}
		
		recalculateBestVisibleLocsOther(otherItems, bCalculateLegacy, task, stepItems);
		
		task.addInfo("Recalculated best visible locator.");
		task.finish();
	}
	
	protected static boolean recalculateBestVisibleLocsLegacy(@Nullable List<RvDEElement> smallItems, RvTask task, final float stepItems) {
		if (RvUtil.isNullOrEmpty(smallItems)) {
			return false;
		}
		for (RvDEElement item : smallItems) {
			// Cancellation stops the loop, but true is still returned.
			if (task.isCancelled()) {
				break;
			}
			item.recalculateBestVisibleLocator(true, true, task);
			task.addPercent(stepItems);
		}
		return true;
	}
	
	protected static void recalculateBestVisibleLocs(RvSiteStructure siteStructure, List<RvDEElement> smallItems, RvTask task, RvProject locProject, final float stepItems) {
		if (RvUtil.isNullOrEmpty(smallItems)) {
			return;
		}
		List<Point3d> pointLikeCentersInLocSystem = new ArrayList<>();
		for (RvDEElement elem : smallItems) {
			Point3d pointAtInLocSys = RvProjectManager.getPoint(elem.getBoundingBox().center(), elem.getRelatedProject(), locProject);
			pointLikeCentersInLocSystem.add(pointAtInLocSys);
		}

		List<RvLocator> locators = new ArrayList<>();
		siteStructure.getRoot().forAllPOVNodesRecursive(povNode -> {
			RvLocator nodeLocator = povNode.locator();
			Point3d eye = (nodeLocator != null) ? nodeLocator.position() : null;
			if (eye != null) {
				// exclude eye points that are too far from all target points
				boolean bCloseToAtLeastOneElement = false;
				for (Point3d elemC : pointLikeCentersInLocSystem) {
					if (RvUtilGeom.distance(eye, elemC) < 10d) {
						bCloseToAtLeastOneElement = true;
						break;
					}
				}
				if (bCloseToAtLeastOneElement) {
					locators.add(nodeLocator);
				}

				return true;
			} else {
				return true;
			}
		});
		List<RvLocator> locList = locators;
		// Half of the progress budget is spread over the candidate locators, for example 50/8 =
		// 6.25 per locator. An empty list uses 1 as divisor to avoid dividing by zero.
		final float stepLocs = 50f / (locList.isEmpty() ? 1 : locList.size());

		// With a single small item, candidates are sorted by increasing distance with an insertion
		// sort. The strict < keeps equally distant locators in discovery order. With several
		// items, the traversal order is kept.
		if (smallItems.size() == 1) {
			// sort the locators by increasing distance to the single item
			Point3d p = pointLikeCentersInLocSystem.get(0);
			List<RvLocator> sortedLocators = new ArrayList<>();
			List<Double> sortedDistances = new ArrayList<>();
			for (RvLocator locator : locators) {
				double d = RvUtilGeom.distance(locator.position(), p);
				int ind = -1;
				for (int i=0; i<sortedDistances.size(); i++) {
					double sortedD = sortedDistances.get(i);
					if (d < sortedD) {
						ind = i;
						break;
					}
				}
				if (ind != -1) {
					sortedLocators.add(ind, locator);
					sortedDistances.add(ind, d);
				} else {
					sortedLocators.add(locator);
					sortedDistances.add(d);
				}
			}
			locList = sortedLocators;
		}

		List<RvLocator[]> bestLocPointLikeList = BestVisibleLocatorHelper.calculateBestVisibleLocator(locList, pointLikeCentersInLocSystem, task, stepLocs);

		// Overwrite best locator information of all analyzed items with the calculated result for all items
		if (bestLocPointLikeList == null || bestLocPointLikeList.size() != pointLikeCentersInLocSystem.size()) {
			return;
		}

		for (int i=0; i<bestLocPointLikeList.size(); i++) {
			RvDEElement item = smallItems.get(i);
			RvLocator[] closestLocator = item.calculateClosestLocatorFromLoadedProjects();
			RvLocator[] bestLocator = bestLocPointLikeList.get(i);
			// Each item is cleared without an event and then rewritten. An empty result falls back
			// to the closest locators and records the "FAILED" status.
			item.clearBestVisibleLocators(false, null, 0);

			if (bestLocator == null || (bestLocator[0] == null && bestLocator[1] == null)) {
				// fall back to the closest locator
				item.addMetadata("BEST VISIBLE LOCATOR STATUS", "FAILED", true);
				item.setBestVisibleLocators(closestLocator, true);
			} else {
				item.setBestVisibleLocators(bestLocator, true);
			}
		}
	}
	
	protected static boolean recalculateBestVisibleLocsOther(List<RvDEElement> otherItems, boolean bCalculateLegacy, RvTask task, final float stepItems) {
		if (RvUtil.isNullOrEmpty(otherItems)) {
			return false;
		}

		for (RvDEElement item : otherItems) {
			// Unlike the legacy loop, cancellation here returns false.
			if (task.isCancelled()) {
				return false;
			}
			item.recalculateBestVisibleLocator(bCalculateLegacy, true, task);
			task.addPercent(stepItems);
		}
		return true;
	}
	
	@Nullable
	public RvLocator[] getStoredBestVisibleLocators() {
		RvProject project = getRelatedProject();
		RvSiteStructure siteStructure = (project != null) ? project.getSiteStructure() : null;
		if (siteStructure == null) {
			return null; // no information to retrieve
		}

		// Both metadata slots are read. null is returned only when neither slot holds calculated
		// information. Otherwise a two-element array is returned, whose entries stay null for "?"
		// or for names not found in this project's site structure.
		boolean[] calculatedFlag = new boolean[2];
		boolean[] unknownFlag = new boolean[2];
		RvLocator[] locators = new RvLocator[2]; // same length as the above arrays
		for (int i=0; i<2; i++) {
			String locStr = getStringMetadata(BestVisibleLocatorHelper.bestVisibleLocatorKeys[i]);
			calculatedFlag[i] = isCalculatedLocatorInfo(locStr);
			unknownFlag[i] = isUnknownLocator(locStr);

			if (isValidLocatorInfo(locStr)) {
				String locName = getLocatorName(locStr);

				if (!RvUtil.isNullOrEmpty(locName) && siteStructure != null) {
					locators[i] = siteStructure.getLocator(locName);
				}
			}
		}
		if (!calculatedFlag[0] && !calculatedFlag[1]) {
			return null; // no information
		}

		return locators;
	}

	/** @return <code>true</code> is this element already contains a calculated best locator */
	public boolean hasBestVisibleLocatorInfo() {
		if (getStoredBestVisibleLocators() != null) {
			return true;
		}
		return false;
	}

	/**
	 * @param bAllowUHD if true, the UHD locator may be returned
	 * @param bestLocators the standard and UHD best locators
	 * @return the best visible locator, or null
	 */
	public RvLocator getBestVisibleLocator(boolean bAllowUHD, @Nullable RvLocator[] bestLocators) {
		if (RvUtil.isNullOrEmpty(bestLocators)) {
			return null; // no locator info found for this element
		}

		// The standard locator is preferred by default. With UHD allowed and present, the locator
		// whose center is nearer to the element wins. A near-zero distance to one locator makes
		// the other one win.
		RvLocator bestVisibleLocator = bestLocators[0];
		if (bAllowUHD && bestLocators[1] != null) {
			if (bestVisibleLocator == null) {
				bestVisibleLocator = bestLocators[1];
			} else {
				Point3d locCenterStandard = RvProjectManager.getPoint(bestLocators[0].getCenter(), bestLocators[0].getProject(), getRelatedProject());
				Point3d locCenterUHD = RvProjectManager.getPoint(bestLocators[1].getCenter(), bestLocators[1].getProject(), getRelatedProject());

				double distStandard = distanceTo_raw(locCenterStandard);
				double distUHD = distanceTo_raw(locCenterUHD);
				if (Math.abs(distStandard) < RvAlgoSettings.EPSILON) {
					bestVisibleLocator = bestLocators[1];
				} else if (Math.abs(distUHD) < RvAlgoSettings.EPSILON) {
					bestVisibleLocator = bestLocators[0];
				} else {
					bestVisibleLocator = (distStandard < distUHD) ? bestLocators[0] : bestLocators[1];
				}
			}
			return bestVisibleLocator;
		} else {
			return bestVisibleLocator;
		}
	}
	
	public String getBestVisibleLocatorName() {
		RvLocator loc = getStoredBestVisibleLocator();
		return (loc != null) ? loc.name() : "";
	}

	/** @return <code>true</code> if this element can be displayed in UHD */
	public boolean isDisplayableInUHD() {
		return false;
	}

	public RvBoundingBox getInnerBoundingBoxForBestVisibleLocator() {
		return getScaledLocalBoundingBox();
	}

	/** @return an array of two values containing the locators pointing at the current object of reference
	 * (the first one standard, the second one UHD), or an empty array if no locator is available.
	 * @param bCalculateLegacy if true, the closest locators are returned
	 * @param bFireEvent if <code>true</code>, events are fired when the metadata are modified
	 * @param notif the progress notification
	 */
	public RvLocator[] recalculateBestVisibleLocator(boolean bCalculateLegacy, boolean bFireEvent, @NotNull IRvNotifProgress notif) {
		Rvlog.logger.debug("Calling recalculateBestVisibleLocator for element {}", getName());
		
		// Closest locator
		final Point3f myCenter = getCenterBB();
		if (myCenter == null) {
			return new RvLocator[] {};
		}
		RvLocator[] closestLocators = calculateClosestLocatorFromLoadedProjects();
		if (RvUtil.isNullOrEmpty(closestLocators)) {
			return new RvLocator[] {}; // no available locator, quit possibility to find the best one
		}
		// In legacy mode the closest locators are returned without being written to the metadata.
		if (bCalculateLegacy) {
			return closestLocators;
		}

		// List all existing locators
		List<RvSiteStructure> siteStructures;
		
		
		// With a related project, only that project's site structure is searched; without one,
		// every loaded structure is searched.
		if (this.getRelatedProject() != null) {
			siteStructures=new ArrayList<>();
			siteStructures.add(this.getRelatedProject().getRelatedSiteStructure());
		} else {
			siteStructures = getLoadedSiteStructureList();
		}
		if (!checkSiteStructures(siteStructures)) {
			return new RvLocator[] {}; // no available locator, quit possibility to find the best one
		}

		// Re-calculate the best locator for each site structure
		clearBestVisibleLocators(false, null, 0);
		RvLocator[] bestLocator = null;
		for (RvSiteStructure siteStructure : siteStructures) {
			IRvProject siteProject = siteStructure.getProject();

			Path algoResultDirectory = (BestVisibleLocatorHelper.SETTING_SAVE_ALGO_RESULTS) ? Paths.get(siteProject.getDEDirectory(), "BEST_VISIBLE_LOCATOR") : null;
			// Algorithm results are saved only when SETTING_SAVE_ALGO_RESULTS is set. The element
			// name is passed with every "?" removed.
			RvLocator[] bestLocatorThisProject = BestVisibleLocatorHelper.calculateBestVisibleLocator(getRetainedLocators(siteStructure), getInnerBoundingBoxForBestVisibleLocator(), getTransformationMatrix(), getRelatedProject(), algoResultDirectory, name().replace(UNKNOWN_LOCATOR, ""), notif);
			if (bestLocatorThisProject != null && (bestLocatorThisProject[0] != null || bestLocatorThisProject[1] != null)) {
				if (bestLocator == null) {
					bestLocator = bestLocatorThisProject;
				} else {
					// Results from several structures are merged slot by slot, standard and UHD
					// separately. The locator whose position is nearer to the element wins a slot
					// that is already filled.
					for (int i=0; i<2; i++) {
						RvLocator locPrevious = bestLocator[i];
						RvLocator locNew = bestLocatorThisProject[i];
						if (locNew != null) {
							if (locPrevious == null) {
								bestLocator[i] = locNew;
							} else {
								Point3d previousCenter = RvProjectManager.getPoint(locPrevious.position(), locPrevious.getProject(), getRelatedProject()); 
								Point3d newCenter = RvProjectManager.getPoint(locNew.position(), locNew.getProject(), getRelatedProject());

								double previousD = distanceTo_raw(previousCenter);
								double newD = distanceTo_raw(newCenter);
								if (newD < previousD) {
									bestLocator[i] = locNew;
								}
							}
						}
					}
				}
			}
		}
		if (bestLocator != null && (bestLocator[0] != null || bestLocator[1] != null)) {
			setBestVisibleLocators(bestLocator, bFireEvent);
		} else {
			addMetadata("BEST VISIBLE LOCATOR STATUS", "FAILED", bFireEvent);
			setBestVisibleLocators(closestLocators, bFireEvent);
		}

		return bestLocator;
	}


	private List<RvLocator> getRetainedLocators(List<RvSiteStructure> siteStructures) {
		List<RvLocator> retainedLocators = new ArrayList<>();
		for (RvSiteStructure siteStructure : siteStructures) {
			List<RvLocator> locsThisProj = getRetainedLocators(siteStructure);
			if (!RvUtil.isNullOrEmpty(locsThisProj)) {
				retainedLocators.addAll(locsThisProj);
			}
		}
		return retainedLocators;
	}

	/**
	 * @param siteStructure the site structure providing the locators
	 * @return the locators whose signed distance to this element is between 0 and 10
	 */
	private List<RvLocator> getRetainedLocators(@NotNull RvSiteStructure siteStructure) {
		List<RvLocator> retainedLocators = new ArrayList<>();
		IRvProject siteProject = siteStructure.getProject();
		siteStructure.getRoot().forAllPOVNodesRecursive(povNode -> {
			RvLocator locator = povNode.locator();
			Point3d locatorPoint = (locator != null) ? locator.position() : null;
			if (locatorPoint != null) {
				final Point3d locatorPointInMyProject = RvProjectManager.getPoint(locatorPoint, siteProject, getRelatedProject());
				double d = distanceToSigned_raw(locatorPointInMyProject);
				// Locators are kept only when their signed distance is strictly between 0 and 10.
				// Positions are first converted into this element's project.
				if (d > 0 && d < 10) {
					retainedLocators.add(locator);
				}
			}
			return true;
		});
		return retainedLocators;
	}

	/**
	 * A single structure with a null root makes the whole list unusable. All locator searches then
	 * return empty results.
	 */
	private static boolean checkSiteStructures(List<RvSiteStructure> siteStructures) {
		if (RvUtil.isNullOrEmpty(siteStructures)) {
			return false; // no other locator to test than the closest one
		}
		for (RvSiteStructure siteStructure : siteStructures) {
			if (siteStructure == null || siteStructure.getRoot() == null) {
				return false; // no site structure, or no point of view within the site structure, no further progress possible
			}
		}
		return true;
	}


	/**
	 * @return an array of two values containing the closest standard and UHD locators
	 * (each possibly null), or an empty array if no locator is available
	 */
	public RvLocator[] calculateClosestLocatorFromLoadedProjects() {
		final Point3f myCenter = getCenterBB();
		if (myCenter == null) {
			return new RvLocator[] {};
		}
		return calculateClosestLocatorFromLoadedProjects(myCenter, getRelatedProject());
	}
	
	public static RvLocator[] calculateClosestLocatorFromLoadedProjects(@NotNull Point3f center, IRvProject fromThisProject) {
		List<RvSiteStructure> siteStructures = getLoadedSiteStructureList();
		if (!checkSiteStructures(siteStructures)) {
			return new RvLocator[] {};
		}
		return getClosestLocator(siteStructures, center, fromThisProject);
	}

	private static RvLocator[] getClosestLocator(@NotNull List<RvSiteStructure> siteStructures, final @NotNull Point3f center, IRvProject fromThisProject) {
		RvLocator[] closestLocators = new RvLocator[2];
		closestLocators[0] = null;
		closestLocators[1] = null;
		double[] closestDistances = new double[2];
		closestDistances[0] = Double.POSITIVE_INFINITY;
		closestDistances[1] = Double.POSITIVE_INFINITY;

		for (RvSiteStructure siteStructure : siteStructures) {
			IRvProject project = siteStructure.getProject();
			// The center is converted into each locator's project before measuring. Slot 0 keeps
			// the closest standard locator and slot 1 the closest UHD one, and a slot stays null
			// when no such locator exists.
			siteStructure.getRoot().forAllPOVNodesRecursive(povNode -> {
				RvLocator locator = povNode.locator();
				Point3d locatorPosition = (locator != null) ? locator.position() : null;
				if (locatorPosition != null) {
					Point3f centerInLocProject = RvProjectManager.getPoint(center, fromThisProject, project);
					double d = RvUtilGeom.distance(locatorPosition, centerInLocProject);
					int ind = (locator.isUHD()) ? 1 : 0;
					if (d < closestDistances[ind]) {
						closestDistances[ind] = d;
						closestLocators[ind] = locator;
					}
				}
				return true;
			});		
		}

		return closestLocators;
	}

	/**
	 * Every project returned by getProjects(true) contributes its site structure, in project
	 * order.
	 */
	protected static List<RvSiteStructure> getLoadedSiteStructureList() {
		List<IRvProject> projects = RvProjectManager.getCurrent().getProjects(true);
		List<RvSiteStructure> siteStructures = new ArrayList<>();
		for (IRvProject project : projects) {
			siteStructures.add(project.getSiteStructure());
		}
		return siteStructures;
	}

	/**
	 * @param bFireEvent if <code>true</code>, an event is fired when the status metadata is removed
	 * @param progressBar the progress bar to increment (may be null)
	 * @param dedicatedProgressRange the progress range dedicated to this operation
	 */
	public void clearBestVisibleLocators(boolean bFireEvent, RvProgressBar progressBar, final double dedicatedProgressRange) {
		removeMetadata("BEST VISIBLE LOCATOR UHD", false);
		removeMetadata("BEST VISIBLE LOCATOR", false);
		removeMetadata("BEST VISIBLE LOCATOR STATUS", bFireEvent);
		// The progress bar advances by 100 × dedicatedProgressRange even when no metadata was
		// present. Only the status removal may fire an event.
		RvProgressBar.incrementProgress(progressBar, 100 * dedicatedProgressRange); // just in case, even if not clearing anything...
	}

	public void assignBestVisibleLocators(RvLocator[] locators, boolean bFireEvent) {
		// Previous locators and status are removed first, so the result always carries the
		// "CUSTOM" status.
		clearBestVisibleLocators(false, null, 0d); // no matter the previous status or information for the visible locators, we should now have new ones
		setBestVisibleLocators(locators, "CUSTOM", bFireEvent);
	}

	/**
	 * @param locators the standard and UHD locators to store
	 * @param bFireEvent unused; the events are fired depending on the given locators
	 */
	public void setBestVisibleLocators(@Nullable RvLocator[] locators, boolean bFireEvent) {
		if (RvUtil.isNullOrEmpty(locators)) {
			return;
		}
		// scene change event calculation for these keys
		final boolean[] fireEvents = new boolean[2];
		final Point3d[] position = new Point3d[2];
		final String[] keys = new String[2];
		// Only one key fires an event per call: the UHD key when a UHD locator is given, otherwise
		// the standard key. Listeners get a single notification for the pair.
		fireEvents[1] = locators[1] != null;
		// The standard key fires only when no UHD locator is given.
		fireEvents[0] = !fireEvents[1] && locators[0] != null;

		keys[0] = "BEST VISIBLE LOCATOR";
		keys[1] = "BEST VISIBLE LOCATOR UHD";

		// add metadata information to the element (...)
		for (int i=0; i<2; i++) {
			RvLocator loc = locators[i];
			if (loc != null) {
				position[i] = RvProjectManager.getPoint(loc.position(), loc.getRelatedProject(), getRelatedProject());
				// Each value is stored as "name,coordinates", with the position converted into
				// this element's project. getLocatorName later relies on the name coming before
				// the first comma.
				addMetadata(keys[i], locators[i].name() + "," + RvIoBinaryRV3D.writeCoordinatesMotorToReal(position[i]), fireEvents[i]);
			}
		}
	}
	
	/**
	 * @param locators the standard and UHD locators to store
	 * @param status the status to store
	 * @param bFireEvent if <code>true</code>, an event is fired when the status is added
	 */
	public void setBestVisibleLocators(RvLocator[] locators, String status, boolean bFireEvent) {
		// The locators are written silently so that the status entry below fires the only event.
		setBestVisibleLocators(locators, false); // use false and add status right after
		addMetadata("BEST VISIBLE LOCATOR STATUS", status, bFireEvent);
	}

	/**
	 * @param imposedLocator the locator to use
	 * @param imposedPointInSightInDataSys the point to look at (the bounding box center if null)
	 * @return the locate information, or null if the locator cannot be used
	 */
	public LocateInfo getBestLocateInfo(RvLocator imposedLocator, Point3d imposedPointInSightInDataSys) {
		if (imposedLocator == null) {
			return null;
		}

		// Project associated to the locator valid ?
		IRvProject locatorProject = imposedLocator.getProject();
		// Locators whose project is missing, restricted or invalid cannot be used.
		if (locatorProject == null || locatorProject.isRestrictedAccess() || !locatorProject.isValid()) {
			return null;
		}

		// Find point to center on //
		Point3d pointAt = imposedPointInSightInDataSys;
		// The target defaults to the bounding-box center. The field of view is always left null,
		// and the target is expressed in this element's project.
		if (pointAt == null) {
			Point3f pt = getCenterBB();
			if (pt == null) {
				Rvlog.logger.error("item " + getName() + ": unable to show item in pov because item bounding box is not correctly set");
				return null;
			}		
			pointAt = new Point3d(getCenterBB());
		}
		Double fov = null;

		// Construction du LocateInfo //
		LocateInfo locateInfo = new LocateInfo();
		locateInfo.m_locator = imposedLocator;
		locateInfo.m_dFOV = fov;
		locateInfo.m_ptTarget = pointAt;
		locateInfo.m_project = getRelatedProject();
		return locateInfo;
	}
	
	/**
	 * Localise l'élément dans un plan (le niveau de site le plus bas qui le contient)
	 */
	public void locateOnKeyPlan() {
		RvAppState as = RvAppState.getCurrent();
		// The element is made visible in the map view before any check, so this still happens when
		// locating later gives up.
		if (!isDrawnOnTopView()) {
			setDrawnOnTopView(true, true);
		}

		// VERIFICATION DES DONNÉES //
		RvSiteStructureNode parentNode = null;

		// Site loaded?
		RvSiteStructure siteStructure = getRelatedSiteStructure();
		if (siteStructure == null || siteStructure.getRoot() == null) {
			return;
		}

		// Retrieve site level containing the item
		RvBoundingBox bb = getBoundingBox();
		if (!RvBoundingBox.isValid(bb)) {
			return;
		}

		
		
		
		RvSiteStructureNode[] lowestAltiNodePtr = new RvSiteStructureNode[1];
		lowestAltiNodePtr[0] = null;
		RvMutable.Double lowestAlti = new RvMutable.Double(Double.POSITIVE_INFINITY);
		// Among site nodes that have point-of-view items and whose box intersects the element's
		// box, the one with the lowest minimum y is chosen. y is treated as altitude here.
		siteStructure.getRoot().forAllNodesRecursiveIncludingMe(node -> {
			RvBoundingBox nodeBB = node.getBoundingBox();
			if (node.nbPointOfViewItems() > 0 && RvBoundingBox.isValid(nodeBB)) {
				if (bb.intersectsApprox_raw(nodeBB)) {
					double alti = nodeBB.min().y;
					if (alti < lowestAlti.get()) {
						lowestAlti.set(alti);
						lowestAltiNodePtr[0] = node;
					}
				}
			}
			return true; // we browse all nodes
		});
		parentNode = lowestAltiNodePtr[0];

		
		// No site level found: use the node of the current ortho panel
		if (parentNode == null) {
			// Without a matching site level, the node shown in the current orthographic panel is
			// used.
			RvPanelOrtho pnlOrtho= RvUtil.defaultIfNull(as.siteNodeContainer(), RvSiteNodeContainer::panelOrtho, null);
			if (pnlOrtho!=null) {
				parentNode=pnlOrtho.siteStructureNode();
			}
		}
		if (parentNode == null) {
			return;
		}

		// Find item local center //
		Point3d objectCenter = null;

		final RvBoundingBox itemBB = getBoundingBox();
		if (!RvBoundingBox.isValid(itemBB)) {
			String string = MessageFormat.format("item {0}: unable to locate item in keyplan because item bounding box is not correctly set", getName());
			Rvlog.logger.error(string);
			return;
		}
		objectCenter = itemBB.center();

		// Try to go to site level //
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		// Everything is deselected before the site node is selected, so that this element ends up
		// as the only selected element after the jump to the site level.
		RvSelectionManager.getCurrent().deselectAllElements();
		selectionManager.setSelectedSiteStructureNode(parentNode);

		IRvProject relatedProject = RvProjectManager.getRelatedProject(parentNode);

		if (as.siteNodeContainer() != null)
			as.siteNodeContainer().goToSiteLevel(parentNode, objectCenter, getRelatedProject(), true);

		// Select item //
		relatedProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified(parentNode); // inform the site structure that the node selection has changed
		RvSelectionManager.getCurrent().selectElement(this);

	}
	
	public abstract void exportPDMS(List<String> output, int level, RvDEElement e, Mat4d mtxOld, String naming, boolean isMirroredMtx);
	
	public abstract void exportRVM(List<String> list, int level, RvDEElement elem, ArrayList<Color> materials, Mat4d mtxOld);
	
	public List<Pair<String, String>> getExportProperties(String stype) {
		return null;
	}
	
	
	public boolean canBeUsedInClashDetection() {
		return false; // by default does not pretend anything concerning this behavior
	}
	
	public RvConfigurationManager moveReferencePropertiesTo(@NotNull RvConfigurationManager refProps, @NotNull Point3f absoluteStartPosition) {
		// The reference properties are shifted by the translation between the current absolute
		// pivot position and the requested start position.
		final Point3f absoluteInvariant = getAbsolutePivotPosition(refProps);
		final Mat4f matPlacementToStart = RvMatrixTransformation.createIdentityMatrix_4f();
		matPlacementToStart.setTranslation(RvUtilGeom.vecteur(absoluteInvariant, absoluteStartPosition));
		return moveReferenceProperties(refProps, matPlacementToStart);
	}
	

	
	/**
	 * @param refProps the reference properties
	 * @return the <b>absolute pivot pos data</b> calculated from the reference properties
	 * given in parameter, or <code>null</code> if the {@link RvPivot} referential property is not found
	 */
	public Point3f getAbsolutePivotPosition(@NotNull RvConfigurationManager refProps) {
		RvPivot refPivot = (RvPivot) refProps.getConfigurationItem("PIVOT");
		if (refPivot == null) {
			return null;
		} 
		// The pivot position is evaluated with "MAT_DELTA" composed with the reference "MATRIX",
		// so a pending manipulator delta is included.
		Mat4f matInnerToDataRef = (Mat4f) refProps.getConfigurationItem("MATRIX");
		Mat4f matDelta = (Mat4f) refProps.getConfigurationItem("MAT_DELTA");
		Mat4f matInnerToData = RvMatrixTransformation.prod(matDelta, matInnerToDataRef);
		
		return refPivot.getPositionInDataSystem(matInnerToData);
	}
	
	/**
	 * Checks whether the item is in the recycle bin system group, including any subgroup at any depth.
	 * <p/>
	 * <b>NOTE:</b> an item whose direct parent is the recycle bin has <b>a depth of 1</b>.
	 * @return The depth of the recursive hierarchy search or 0 if not in the recycle bin
	 * @see RvSystemDef
	 * @see #enabledUnlessInRecycleBin()
	 */
	public int recycleBinDepth() {
		RvDEItemGroup parent = (RvDEItemGroup) this.getParent();
		// A direct parent in the recycle bin gives depth 1, a grandparent gives 2, and no recycle
		// bin among the ancestors gives 0.
		int depth = 1;
		while (parent != null) {
			if (RvSystemDef.SystemGroup.RecycleBin.is(parent)) {
				return depth;
			}
			depth++;
			parent = parent.getParent();
		}
		return 0;
	}

	/**
	 * @return {@link EditableState#DISABLED} if the item is in the recycle bin (see {@link #isInRecycleBin()}),
	 * {@link EditableState#ENABLED} otherwise
	 */
	public EditableState enabledUnlessInRecycleBin() {
		return isInRecycleBin() ? EditableState.DISABLED : EditableState.ENABLED;
	}

	/** Checks whether the top-level group of the item is the recycle bin system group.
	 * @return <code>true</code> if the item is effectively in the recycle bin group (is a direct or indirect child),
	 * <code>false</code> otherwise
	 */
	public boolean isInRecycleBin() {
		RvDEItemGroup parent = (RvDEItemGroup) this.getParent();
		if (parent == null) {
			return false;
		} 
		// Only the topmost group is compared, by system group id. A recycle bin nested under
		// another group is not detected here.
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}
		if (parent.getSystemGroupId() == RvSystemDef.SystemGroup.RecycleBin.id()) {
			return true;
		}
		return false;
	}
	

	// LocateInfo
	/** data needed to locate this element in a point of view */
	public static class LocateInfo {
		public RvLocator m_locator;		
		public Double m_dFOV;
		public Point3d m_ptTarget;
		public IRvProject m_project;
	}
	
	
	
	/** Inner data field properties for {@link RvDEElement} */
	public enum ElementProperty implements IProperty {
			DRAWN(TypeField.BOOLEAN),
            DRAWN_IN_3D(TypeField.BOOLEAN),
            DRAWN_IN_MAP(TypeField.BOOLEAN),
            
            @IProperty.Scriptable(aliases = "HYPERLINK", providerClass=RvDEElement.class) 
            HYPERLINK(TypeField.HYPERPATH),
            
            @IProperty.Scriptable(aliases = "COLOR", providerClass=RvDEElement.class)  
            COLOR(TypeField.COLOR),

            /**
             * The button has no value to read, and setting it is refused.
             */
            CENTER_TRANSLATE(TypeField.BUTTON),
			CENTER_PIVOT(TypeField.POSITION3),
			EULER_ANGLES_PIVOT(TypeField.ANGLE3),
			
			/**
			 * Both corners are computed from the bounding box, and setting them is refused.
			 */
			POS_MAX(TypeField.POSITION3),
            POS_MIN(TypeField.POSITION3);
		
		private TypeField m_typeField;
		
		private ElementProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
		
	}

}

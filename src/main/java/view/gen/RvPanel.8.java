package view.gen;

import algo.IRvElement4D;
import algo.IRvTransformable;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.deitem.RvPivot;
import app.project.RvProject;

import io.project.IRvProject;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import javax.swing.JLayeredPane;

import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import octree.RvOctreeNode;
import pov.PovRepresentation;
import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.immediate.BasicToolbar;
import ui.immediate.ImmediateModeComponent;
import ui.immediate.InteractionContext;
import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

/**
 * Root class for all canvas.
 */
public class RvPanel extends JLayeredPane implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, Transferable, DragGestureListener, DropTargetListener, DragSourceListener, RvDEItemListener, RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider, IRvElement4D, IEventConsumer, InteractionContext {
    public static boolean mousedebug = false;

    protected RvAppState m_appState = null;
    @NotNull
    protected RvCanvas3D m_canvas;
    public int nbPointsMaxAllowed = 1000000;
    private boolean m_mouseZoomIsInvert = false;
    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();
    protected ImmediateModeComponent m_toolbar;

    @Override
    public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager myReference, boolean bFireEvent, boolean bLightOperation) {
        // When no absolute transform is produced, the matrix is left unchanged. The current matrix
        // is returned either way.
        Matrices.Mat4f localToWorldTransformationMatrix_new = IRvTransformable.getAbsoluteTransformForAnimation(mtx, myReference);
        if (localToWorldTransformationMatrix_new != null) {
            setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
        }

        return getLocalToWorldTransformationMatrix();
    }

    @Override
    public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
        return applyRelativeTransformForAnimation_DUM(mtx, referencePropertie, isInnerSystem);
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        forcePanelToRedraw();
        // Returns false so the key event is never consumed here. Only a redraw is triggered.
        return false;
    }

    public final void setNbPointsMaxAllowed(int i) {
        nbPointsMaxAllowed = i;
        // The canvas is given the same limit so its octrees use it. m_canvas must be set before
        // this is called.
        m_canvas.acknowledgeNbPointsMaxAllowedForOctrees(nbPointsMaxAllowed);
    }

    public boolean getShowPointIntensity() {
        return false;
    }

    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx) {
        // A null matrix is ignored and leaves the camera as it is.
        if (mtx == null) {
            return;
        }
        m_canvas.setLookAt(new Matrices.Mat4d(mtx), null, false);
    }

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // bInformWorld is not used, and the result is always true.
        canvas().setRotationPivot(x, y, z, null);

        return true;
    }

    @Override
    public Points.Point3f getCenter() {
        // When a rotation pivot is set, it is the center. Otherwise the center is the point at
        // distVisee along the view direction from the eye. For example, eye (0,0,0), direction
        // (0,0,-1) and distVisee 10 give (0,0,-10).
        Points.Point3d pivot = canvas().getRotationPivot(null);
        if (pivot != null) {
            return pivot.toPoint3f();
        }
        Vectors.Vector3d directionReference = new Vectors.Vector3d();
        Points.Point3d eyeReference = new Points.Point3d();
        Vectors.Vector3d upReference = new Vectors.Vector3d();
        canvas().getLookAtParameters(directionReference, eyeReference, upReference, null);
        Vectors.Vector3d axisY = upReference;
        axisY.normalize();
        Vectors.Vector3d axisZ = new Vectors.Vector3d();
        axisZ.set(-directionReference.x, -directionReference.y, -directionReference.z);
        axisZ.normalize();
        Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(axisY, axisZ);
        axisX.normalize();
        float distVisee = (float) canvas().distVisee();
        // The direction is used as returned by getLookAtParameters. Only the copy in axisZ is
        // normalized, so a non-unit direction scales the offset.
        Points.Point3d pointViseToConsider = new Points.Point3d(eyeReference.x + distVisee * directionReference.x, eyeReference.y + distVisee * directionReference.y, eyeReference.z + distVisee
                * directionReference.z);
        return pointViseToConsider.toPoint3f();
    }

    @Nullable
    public Points.Point3d getEyePosition() {
        Points.Point3d eye = new Points.Point3d();
        canvas().getLookAtParameters(null, eye, null, null);
        return eye;
    }

    @Nullable
    public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY, IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPoint, boolean bFilteredWithMask, int mask,
            boolean bOnlyLoadedNodes) {
        Points.Point2d mousePositionPivot = null;
        Points.Point2d mousePosition = new Points.Point2d(pixelPosX, pixelPosY);
        RvPickRayParam pickRayParamInCommonSys = new RvPickRayParam(m_canvas, mousePositionPivot, mousePosition, null);
        // The shape code passed to the canvas depends only on whether the projection is
        // orthographic.
        int pickingShape = (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC ? 1 : 2);

        RvPickPointInfo aPointOfTheCloudInCommonSys = null;
        // When bReallyNeedAPoint is false, no picking is done and null is returned.
        if (bReallyNeedAPoint) {
            aPointOfTheCloudInCommonSys = m_canvas.getHoveredPointOfTheCloud(pickRayParamInCommonSys, pickingShape, bFilteredWithMask, mask, bOnlyLoadedNodes);
        }

        if (mousedebug && (aPointOfTheCloudInCommonSys != null && aPointOfTheCloudInCommonSys.getRecord() != null)) {
            // The node id is logged as -1 when the record's user data is not an octree node.
            long nodeId = aPointOfTheCloudInCommonSys.getRecord().getUserData() instanceof RvOctreeNode ? ((RvOctreeNode) aPointOfTheCloudInCommonSys.getRecord().getUserData()).getNodeIntegerGlobalId()
                    : -1;
            Rvlog.logger.debug("getHoveredPointOfTheCloud (in COMMON) : picked = " + RvUtil.getStringCoordinatesNoUnit(aPointOfTheCloudInCommonSys.getRecord().getCoordsD(), " ") + ", node id = "
                    + nodeId);

        }
        return aPointOfTheCloudInCommonSys;

    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // CAMERAS
    // ----------------------------------------------------------------------------------------------------------------------------

    public RvSnapshotItem createSnapShotFromCurrentCameraSettings() {
        RvCanvas3D canvas = canvas();
        // Returns null without creating anything when there is no canvas.
        if (canvas == null) {
            return null;
        }
        String locatorName;
        // The locator name stays empty unless this is a point-of-view panel with a locator.
        if (this instanceof RvPanelPointOfView) {
            RvPanelPointOfView pointOfView = (RvPanelPointOfView) this;
            RvLocator locator = pointOfView.locator();
            locatorName = locator != null ? locator.name() : "";
        } else {
            locatorName = "";
        }
        RvProject activeProject = RvSelectionManager.getActiveProject();
        Vectors.Vector3d directionInDataSystem = new Vectors.Vector3d();
        Points.Point3d eyeInDataSystem = new Points.Point3d();
        Vectors.Vector3d upInDataSystem = new Vectors.Vector3d();
        // The camera is read in the active project's data system, so the snapshot is stored in
        // that system rather than the common one.
        canvas.getLookAtParameters(directionInDataSystem, eyeInDataSystem, upInDataSystem, activeProject);

        RvDEItemGroup group = RvSelectionManager.getActiveGroup();
        // Falls back to the default group when none is active.
        if (group == null) {
            group = RvSelectionManager.getDefaultGroup();
        }
        RvSnapshotItem item = new RvSnapshotItem(m_appState, activeProject);
        Date now = new Date();
        item.setDateCreation(now);
        item.setDateLastModified_DUM(now);
        item.name((new RvTranslation("RvSystem.items.1002")).toString(), false);
        item.setCreatorName(m_appState.userName());
        // The target is eye plus direction, one direction length ahead of the eye.
        item.set_DUM(eyeInDataSystem, RvUtilGeom.additionne(eyeInDataSystem, directionInDataSystem), canvas.fieldOfView(), locatorName);

        item.doneCreating_DUM();
        // The item is added, selected and announced to the application before creation is
        // finished. The events are fired only after it is marked fully created.
        RvSelectionManager.getActiveDE().processAddItem(item, group.getGroupStructureNode());
        RvSelectionManager.getCurrent().selectElement(item);
        m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, item);
        item.finishFullCreation(null, RvSelectionManager.getActiveSiteStructure());
        item.setFullyCreated(true);
        item.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, new Boolean(false));
        item.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
        item.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, new Long(0L));
        return item;
    }

    public void setMouseZoomIsInvert(boolean mouseZoomIsInvert) {
        m_mouseZoomIsInvert = mouseZoomIsInvert;
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // BOUNDING BOX RETRIEVERS
    // ----------------------------------------------------------------------------------------------------------------------------
    @Override
    public RvBoundingBox getLocalBoundingBox() {
        return null;
    }

    @Override
    public List<Points.Point3d> getUtilSurface(Points.Point3d eye) {
        return null;
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z) {
        return 0;
    }

    @Override
    public void calculateInnerFields() {
    }

    @Override
    public String contextDependentType() {
        return "Panel";
    }

    public RvLocator locator() {
        return null;
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of();
    }

    public boolean getMipMappingMode() {
        return RvGraphicalSettings.SETTING_MIPMAPPING;
    }

    public boolean isHighReso() {
        // The base locator() returns null, so a plain panel is never high resolution.
        RvLocator usedloc = locator();
        if (usedloc != null) {
            if (usedloc.isUHD()) {
                return true;
            }
        }
        return false;
    }

    public void depthBufferAttached(boolean exists) {
        // Visibility of point-of-view items is recomputed only when a depth buffer now exists.
        if (exists) {
            canvas().getSceneGraphManager().recalculatePovItemsVisibility(null);

        }
    }

    protected void moveTo(RvLocator locator, Points.Point3d pointInSightInLocatorDataSystem, Double fov) {
        RvProject relatedProject = locator.getRelatedProject();
        boolean bOptimizeRendering = false;
        boolean bFireEvent = true;
        Vectors.Vector3d upInLocatorProjectData = locator.axisY();
        // A null fov keeps the current field of view.
        if (fov != null) {
            canvas().setFieldOfView(fov);
        }
        // Eye, target and up are all given in the locator's project system. The eye is the locator
        // center and up is the locator's Y axis.
        canvas().setLookAt(locator.getCenter(), relatedProject, pointInSightInLocatorDataSystem, relatedProject, upInLocatorProjectData, relatedProject, bOptimizeRendering, bFireEvent);
        // The light is placed after setLookAt so it sits at the new camera position, not the old
        // one.
        Points.Point3d lightPos = new Points.Point3d(canvas().getCameraCoordinates(null));
        canvas().setPointLightPosition(lightPos, null);
        setHighlightedPovItem(null);
    }

    public void depthBufferZAttached(@NotNull PovRepresentation panoramicPovBranchGroup) {
    }

    public boolean doFinishLoadingStation() {
        return false;
    }

    @Deprecated
    public void toggleIMToolBar() {
        // Toggles the toolbar. It is hidden before its reference is dropped, so it does not stay
        // on screen.
        if (m_toolbar == null) {
            m_toolbar = BasicToolbar.create(this);
            m_toolbar.setVisible(true);
        } else {
            m_toolbar.setVisible(false);
            m_toolbar = null;
        }
        forcePanelToRedraw();
    }

    public void initializeNavigationToolbar(NavigationToolbar.VerticalPosition vertPos) {
        // Any existing toolbar is hidden and dropped before a new one is built.
        if (m_toolbar != null) {
            m_toolbar.setVisible(false);
            m_toolbar = null;
        }
        m_toolbar = NavigationToolbar.create(this, defaultNavigationToolbarItems(), vertPos);
        // create may return null, in which case no toolbar is shown.
        if (m_toolbar != null) {
            m_toolbar.setVisible(true);
        }
    }

    /**
     * @return list of default items to display in this panel's Immediate Mode Toolbar.
     */
    protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
        return Collections.emptyList();
    }

    public void rigEvents(RvPanel panelToListen) {
        canvas().getSceneGraphManager().rigEvents(panelToListen);
    }

    public void unRigEvents(RvPanel panelToListen) {
        canvas().getSceneGraphManager().unRigEvents(panelToListen);
    }

    public boolean canCurrentlyMoveByMouse() {
        // If there is no current application state, the panel counts as the active one.
        boolean isDifferentActivePanel = RvAppState.ifCurrent(as -> as.activePanel() != this, false);
        if (isDifferentActivePanel) {
            return false;
        }
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvEditMode.ActionType actionType = RvUtil.defaultIfNull(editContextManager, m -> m.actionType, RvEditMode.ActionType.DEFAULT);
        RvDEElement concernedItem = m_stateManager.selectedItemBeforeMousePressed;

        boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();
        boolean camembertIsDragged = editContextManager.camembertIsDragged;
        boolean bIsAnActionOn = isAnActionOn(bConstraintModeIsOn, actionType, concernedItem);
        // Mouse navigation is blocked while the camembert is dragged or an edit action is in
        // progress.
        if ((camembertIsDragged) || (bIsAnActionOn)) {
            return false;
        }
        return true;
    }

    public boolean isTryingToEdit() {
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // A template item is present while an item is about to be created.
        if (editContextManager.getTemplateItem() != null) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEditing() {
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        if (editContextManager.getStructureModificationManager() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only intended for overriding.
     */
    public void setBusy(boolean bBusy) {
    }

    /**
     * Focuses on @param elementToFocus if not null by fitting it in the field of view; otherwise zooms in to three times
     * the minimum field of view.
     *
     * @param elementToFocus
     */
    protected void focusItemOrPoint(RvDEElement elementToFocus) {
        if (elementToFocus == null) {
            canvas().setFieldOfView(canvas().fieldOfViewMin() * 3);// zoom in close to the minimum field of view
        } else {
            canvas().tryToFitInFOV(elementToFocus);
        }
    }

    /**
     * dummy for extending implementers
     */
    public void lookNorth() {
    }
/**
     * Change camera position and look at parameters based on the bounding box
     * of the selected element or, failing that, of the displayed scene content.
     * Relative movements rotate the current look-at around the pivot instead.
     * 
     * @param camMov
     */
    public void resetView(CanvasMovements camMov) {

        // Relative movements need no bounding box. They rotate around the pivot resolved in
        // resetView(camMov, null).
        if (camMov.isRelative()) {
            resetView(camMov, null);
            return;
        }

        //----> pre-conditions
        RvDEElement selectedElement = RvSelectionManager.getSelectedElement();
        RvBoundingBox boundsInCommon;
        // The selected element's box is in its project's data system and is moved into the common
        // system.
        if (canUseSelectedElementBB(selectedElement)) {
            IRvProject project = selectedElement.getRelatedProject();
            Matrices.Mat4d matDataToCommon = (project != null) ? project.getMatDataToCommon(false) : null;
            RvBoundingBox boundsInData = selectedElement.getBoundingInfluence();
            boundsInCommon = boundsInData.getTransformedBoundingBox(matDataToCommon);
        } else {
            // Without a usable selection, the box of the displayed items is used.
            boundsInCommon = canvas().getSceneGraphManager().getCurrentDisplayedItemsBB(true, false);
        }
        // With no valid box, the camera is left unchanged.
        if (!RvBoundingBox.isValid(boundsInCommon)) {
            return;
        }
        //<--- pre-conditions

        resetView(camMov, boundsInCommon);

    }

    private boolean canUseSelectedElementBB(RvDEElement selectedElement) {
        // Point-of-view items never provide the box for a view reset.
        return (selectedElement != null && RvBoundingBox.isValid(selectedElement.getBoundingInfluence()) && !(selectedElement instanceof RvPovItem));
    }

    void resetView(CanvasMovements camMov, RvBoundingBox bboxInCommonSystem) {

        Matrices.Mat4d matResult = null;

        Points.Point3d pointAtInCommon = getPointAtPivot(bboxInCommonSystem);
        if (camMov.isRelative()) {

            // The movement angle is in degrees. Only the first rotation angle is set, and the
            // second stays 0.
            Vectors.Vector2d angles = new Vectors.Vector2d(RvUtilGeom.deg2rad(camMov.getAngle()), 0);
            matResult = RvCanvas3D.rotateLookatAround(canvas().getLookAtInCommonSystem(), angles, pointAtInCommon);
        } else {

            Matrices.Mat4d rotationToDestination = getRotationMatrix(camMov);
            matResult = getEyePosition(bboxInCommonSystem, rotationToDestination, pointAtInCommon);

        }
        canvas().setLookAt(matResult, null, true);
        // The pivot is moved to the look-at point in both branches, so later rotations turn around
        // it.
        canvas().setRotationPivot(pointAtInCommon.x, pointAtInCommon.y, pointAtInCommon.z, null);
        // The change is reported only when an application state is current.
        RvAppState.ifCurrent(as -> as.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this));
        forcePanelToRedraw();

    }

    protected Matrices.Mat4d getEyePosition(RvBoundingBox bboxInCommonSystem, Matrices.Mat4d rotationToDestination, Points.Point3d pointAtInCommon) {
        // The eye lies along the destination's +Z axis, looking back at the pivot.
        Vectors.Vector3d axisZinDestination = new Vectors.Vector3d(0, 0, 1);

        Matrices.Mat4d matResult = new Matrices.Mat4d(rotationToDestination);
        matResult.transform(axisZinDestination);

        // The eye is moved away from the pivot by the box's maximum length. For example, an
        // identity rotation, pivot (1,2,3) and length 10 give an eye at (1,2,13).
        Points.Point3d eyeInDestination = RvUtilGeom.additionne(pointAtInCommon, axisZinDestination, CanvasMovements.getLengthMax(bboxInCommonSystem));
        matResult.setTranslation(new Vectors.Vector3d(eyeInDestination));

        return matResult;
    }

    protected Points.Point3d getPointAtPivot(RvBoundingBox bboxInCommonSystem) {
        Points.Point3d pointAtInCommon;
        // Fallback order: the given box center, then the selected element's box center, then the
        // current rotation pivot.
        if (RvBoundingBox.isValid(bboxInCommonSystem)) {
            pointAtInCommon = bboxInCommonSystem.center();
        } else {
            RvDEElement selectedElement = RvSelectionManager.getSelectedElement();
            if (selectedElement != null && RvBoundingBox.isValid(selectedElement.getBoundingBox())) {
                pointAtInCommon = selectedElement.getCenterBB().toPoint3d();
            } else {
                pointAtInCommon = canvas().getRotationPivot(null);
            }
        }
        return pointAtInCommon;
    }

    protected Matrices.Mat4d getRotationMatrix(CanvasMovements camMov) {
        Matrices.Mat4d rotationBackwardsInCommon = camMov.getMatrix(null);
        IRvCoordinateSystem currCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

        Matrices.Mat4d matCommonToCurrSystem = currCS.getCommonToInner();
        // The movement's rotation in the common system is expressed in the user's current
        // coordinate system.
        Matrices.Mat4d rotationToDestination = RvMatrixTransformation.prod(matCommonToCurrSystem, rotationBackwardsInCommon);
        return rotationToDestination;
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // PIVOTS
    // ----------------------------------------------------------------------------------------------------------------------------

    @Override
    public RvPivot getStructurePivot(int i) {
        return null;
    }

    @Override
    public RvPivot getUserDefinedPivot(int i) {
        return null;
    }

    @Override
    public int nbStructurePivots() {
        return 0;
    }

    @Override
    public int nbUserDefinedPivots() {
        return 0;
    }

    @Override
    public boolean hasPivots() {
        return false;
    }

    @Override
    public boolean setSelectedPivotIndex(int s) {
        return false;
    }

    @Override
    public int selectedPivotIndex() {
        return 0;
    }

    @Override
    public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
    }

}

package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLayeredPane;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;
import pov.RvLocator;
import pov.RvPov;
import pov.StationType;

import rv3D.NotNull;

import settings.RvGraphicalSettings;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.immediate.InteractionContext;
import util.components.treeTable.RvTreeTableUserObject;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * RvPanel has the capability of interacting with moving the RvPointOfView either with to mouse or a keyboard
 */
public class RvPanel extends JLayeredPane implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, Transferable,
        DragGestureListener, DropTargetListener, DragSourceListener, RvDEItemListener, RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider, IRvElement4D, IEventConsumer, InteractionContext {

    protected RvCursorManager m_cursorMgr = null;
    private boolean oneClickIsActive = false;

    protected RvAppState m_appState = null;

    /**
     * Canvas on which display is done in the main commonSystem frame system
     */
    @NotNull
    protected RvCanvas3D m_canvas;

    public static final DataFlavor INFO_FLAVOR = new DataFlavor(RvTreeTableUserObject.class, "Personal Information");
    static DataFlavor[] flavors = new DataFlavor[]{INFO_FLAVOR};

    /**
     * The default of 5 makes the wheel scale factor exactly 1.
     */
    public int m_mouseDirectionSpeedZoom = 5;
    /**
     * This is the multiplicative step for FOV and screen scale; 1/0.9 is the inverse step.
     */
    private double m_fovIncrementScaleFactor = 0.9;
    /**
     * This is the base move per wheel step, scaled later by 0.05 times the target distance.
     */
    private double m_moveIncrementFromRotationPoint = 0.5;

    private long m_actionsToPerformFlag = 0;
    private boolean m_bEnableDisplayPointsOfView = true;
    private boolean m_bAllowUserControls = true;
    private boolean m_bShowPointsOfView = true;
    private boolean m_bShowStationsSCAN = true;
    private boolean m_bShowStationsUHD = true;

    private boolean m_mouseZoomIsInvert = false;

    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();

    Runnable m_forcePanelCallable = () -> RvGraphicalSettings.RedrawMethod.BOTH.accept(this);

    private boolean m_bAutoManageCursor = true;


    public RvDEItemGroup cloneAndTranslateAtMousePosition(@NotNull RvDEItemGroup group, boolean bInvertYZ, double scaleToMeters, @NotNull Points.Point3d groupPivot,
                                                          boolean bAllowTexture, boolean bAssemble) {

        Points.Point3d ptFoundInCommonSystem = getHoveredCoordinates();
        // Null when the mouse is outside the panel or nothing is picked; callers get no clone
        // then.
        if (ptFoundInCommonSystem == null) {
            return null;
        }
        return group.cloneAndTranslateAtPosition(bInvertYZ, scaleToMeters, groupPivot, ptFoundInCommonSystem, RvSelectionManager.getActiveGroup(true), bAllowTexture, bAssemble);
    }

    private Points.Point3d getHoveredCoordinates() {
        final Point2D mousePos = getMousePositionBasic();
        if (mousePos == null) {
            return null;
        }
        int mouseX = (int) mousePos.getX(), mouseY = (int) mousePos.getY();
        Vectors.Vector3d lookAtDirection = new Vectors.Vector3d();
        Points.Point3d c = new Points.Point3d();
        Vectors.Vector3d up = new Vectors.Vector3d();
        canvas().getLookAtParameters(lookAtDirection, c, up, null);
        RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(mouseX, mouseY, canvas(), RvSelectionManager.getSelectedItem(), allowScannedPointPicking(), false, false, 0, canvas().pickTolerance(), m_appState.getCurrentRequestedPointQuality(), true);
        Points.Point3d ptCommon = pickingMgr.pickedPointInCommonSystem();
        // A pick that lands exactly on (0,0,0) counts as "nothing found", so a real hit at the
        // origin also returns null.
        boolean bFoundPoint = ptCommon != null && (ptCommon.x != 0 || ptCommon.y != 0 || ptCommon.z != 0);
        return bFoundPoint ? ptCommon : null;
    }

    protected boolean processDropExternal(DropTargetDropEvent e) {
        Transferable tr = e.getTransferable();
        if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // The drop is accepted before the data is read. Any failure in reading or processing
            // is only logged, the notification is still finished, and true is returned.
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            IRvNotification notif = RvNotificationsManager.createNotif("", "Drag-and-Drop", 0f);
            try {
                processDroppedFiles(e, (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor), notif);
            } catch (Exception e1) {
                Rvlog.logger.error(Rvlog.toString(e1));
            }
            notif.finish();
            return true;
        }
        return false;
    }

    protected boolean processDroppedFiles(DropTargetDropEvent e, List<File> vFiles, @NotNull IRvNotification notif) {
        // This default does nothing but log and report failure; panels that accept files must
        // override it.
        Rvlog.logger.error("Cannot process dropped files");
        return false;
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent arg0) {
        Rvlog.logger.debug("dropActionChanged");
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent arg0) {
        Rvlog.logger.debug("dragGestureRecognized");
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(INFO_FLAVOR);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(INFO_FLAVOR)) {
            // The transferred payload is this panel itself.
            return this;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public void onEventItem(RvDEItemEvent e) {
        switch (e.type()) {
            case VERTEX_INDEX_CHANGED:
                final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
                // The vertex index is recorded only during a mouse press, with -1 when the event
                // carries no item.
                if (editContextManager.mouseIsPressed) {
                    m_stateManager.getSelectedItemElementsBeforeMousePressed().setVertexIndex(e.item() != null ? e.item().selectedVertexIndex() : -1);
                }
                break;
            default:
                break;
        }

    }

    public void loadGroupStructure(RvProject project) {
        canvas().loadGroupStructure(project);
    }

    public void loadStations(RvProject project) {
        canvas().loadStations(project, getStationTypesToDisplay());
    }

    public void updateStationDisplay() {
        canvas().updateStationDisplay(getStationTypesToDisplay());
    }

    private void updateBilboardDisplay() {
        canvas().updateBilboardDisplay();
    }

    public List<StationType> getStationTypesToDisplay() {
        if (!m_bEnableDisplayPointsOfView) {
            // When point-of-view display is disabled, the result is always an empty list, whatever
            // the show flags say.
            return new ArrayList<>();
        }
        return getStationTypesToDisplay(m_bShowPointsOfView, m_bShowStationsSCAN, m_bShowStationsUHD);
    }

    public static List<StationType> getStationTypesToDisplay(boolean showPointsOfView, boolean showSCAN, boolean showUHD) {
        ArrayList<StationType> concernedStationTypes = new ArrayList<>();
        if (!showPointsOfView) {
            return concernedStationTypes;
        }
        if (showSCAN) {
            concernedStationTypes.add(StationType.SCAN);
        }
        if (showUHD) {
            concernedStationTypes.add(StationType.UHD);
        }
        // SCANUHD is listed whenever SCAN or UHD is listed, and never on its own.
        if (showSCAN || showUHD) //SCANUHD stations are shown whenever scan or uhd stations are shown
        {
            concernedStationTypes.add(StationType.SCANUHD);
        }
        return concernedStationTypes;
    }

    public void unloadGroupStructure(RvProject project) {
        canvas().unloadGroupStructure(project);
    }

    public void unloadStations(RvProject project) {
        canvas().unloadStations(project, getStationTypesToDisplay());
    }


    public void dispatchEventWith(RvPanelEvent.EventType type) {
        // No event object is built when there are no listeners.
        if (RvUtil.isNullOrEmpty(getListeners())) {
            return;
        }
        dispatchEvent(new RvPanelEvent(this, type));
    }

    protected void dispatchEventWith(RvPanelEvent.EventType type, Object oldV, Object newV) {
        if (RvUtil.isNullOrEmpty(getListeners())) {
            return;
        }
        dispatchEvent(new RvPanelEvent(this, type, oldV, newV));
    }

    private void dispatchEvent(RvPanelEvent event) {
        for (RvPanelListener listener : getListeners()) {
            listener.panelEventHappened(event);
        }
    }


    @Override
    public void resetCameraPosition() {
        // This is a no-op for any panel that is not an RvPanel3D.
        if (!(this instanceof RvPanel3D)) {
            return;
        }
        RvPanel3D win3D = (RvPanel3D) this;
        win3D.canvas().useSuggestedLookAtIfAllowed(false);
    }

    @Override
    public void setCursor(String cursorKeyToApply) {
        canvas().setCursor(cursorKeyToApply, m_cursorMgr);
    }

    @Override
    public void setCursor(Cursor cur) {
        m_canvas.setCursor(cur);
    }

    @Override
    public void setProjectionMode(RvCanvas3D.ProjectionMode projMode) {
        m_canvas.setProjectionMode(projMode);
    }

    @Override
    public RvCanvas3D.ProjectionMode projectionMode() {
        return m_canvas.projectionMode();
    }

    public String[] getForwardHistory() {
        return new String[0];
    }

    public String[] getBackHistory() {
        return new String[0];
    }

    public void acknowledgeSettingsChange(boolean andReload) {
    }

// --------------------------------------------------------------------
// ------------------Gestion des evenements de la souris (Début)-------
// --------------------------------------------------------------------

    @Override
    public void handleRvMouseEvent(RvPanelActionHelper.RvPanelMouseEvent me) {
        // The application state sees every mouse event before this panel dispatches it. The wheel
        // handler bails out if the event was consumed there.
        RvAppState.ifCurrent(appstates -> appstates.consumeMouseEvent(me), Boolean.FALSE);
        switch (me.eventType) {
            case MOUSE_PRESSED:
                handleRvMouseEvent_mousePressed(me);
                break;
            case MOUSE_CLICKED:
                handleRvMouseEvent_mouseClicked(me);
                break;
            case MOUSE_DOUBLE_CLICKED:
                handleRvMouseEventDoubleClicked(me);
                break;
            case MOUSE_DRAGGED:
                handleRvMouseEvent_mouseDragged(me);
                break;
            case MOUSE_MOVED:
                handleRvMouseEvent_mouseMoved(me);
                break;
            case MOUSE_WHEEL_MOVED:
                handleRvMouseEvent_mouseWheelMoved(me);
                break;
            case MOUSE_RELEASED:
                // Release handling is skipped entirely while oneClickIsActive is true.
                if (!oneClickIsActive) {
                    handleRvMouseEvent_mouseReleased(me);
                }
                break;
            default:
                break;
        }
    }

    public void setAutoManageCursor(boolean bAuto) {
        m_bAutoManageCursor = bAuto;
    }

    private void handleRvMouseEvent_mouseWheelMoved(RvPanelActionHelper.RvPanelMouseEvent me) {
        if (me.isConsumed()) {
            return;
        }
        if (!m_bAllowUserControls) {
            return;
        }
        if (this instanceof RvPanelPointOfView) {
            // Point-of-view panels throttle a forced redraw of both kinds on each wheel step.
            long time = 25 * 1000 * 1000;
            RvPanelActionHelper.throttleCall(m_forcePanelCallable, time, 1000);
        }
        RvPov pov = m_canvas.getPointOfView();
        RvLocator locator = null;
        if (pov != null) {
            locator = pov.usedLocator();
        }
        Vectors.Vector3d viewerDirection = new Vectors.Vector3d();
        Points.Point3d viewerPosition = new Points.Point3d();
        Vectors.Vector3d viewerUp = new Vectors.Vector3d();
        m_canvas.getLookAtParameters(viewerDirection, viewerPosition, viewerUp, null);

        RvEditContextManager.getCurrent();

        int unitsToScroll = 0;
        int scrollAmount = 0;
        // Only unit scrolling changes the view. Block scrolling reaches only the manipulator
        // update below.
        if (me.mouseWheelScrollType == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            // The wheel units are scaled by m_mouseDirectionSpeedZoom / 5 and truncated toward
            // zero. With speed 10, 3 units give 6. With speed 2, 1 unit gives (int)0.4 = 0, and
            // the modes below then treat 0 as a non-negative scroll.
            unitsToScroll = (int) (me.mouseWheelUnitsToScroll * (m_mouseDirectionSpeedZoom / 5f));

            if (m_mouseZoomIsInvert) {
                unitsToScroll *= -1;
            }

            switch (mouseWheelMoveMode()) {
                case FIELD_OF_VIEW:
                    // Positive units widen the field of view by 1/0.9; zero or negative units
                    // narrow it by 0.9.
                    changeCameraFOV(new Points.Point2i(me.mouseX, me.mouseY), unitsToScroll > 0 ? 1 / m_fovIncrementScaleFactor : m_fovIncrementScaleFactor);
                    break;
                case MOVE_VIEWER:
                    // Negative units move forward. Zero units choose backward with zero steps,
                    // which still refreshes displayed items.
                    CameraManipulator.MoveActionType actionType = unitsToScroll < 0 ? CameraManipulator.MoveActionType.MOVE_FORWARD : CameraManipulator.MoveActionType.MOVE_BACKWARD;


                    applyForwardOrRotateMoveAction(actionType, Math.abs(unitsToScroll), false);

                    if (m_appState != null) {
                        m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
                    }

                    break;
                case SCREEN_SCALE:
                    double scale;
                    // In this mode the mapping is the reverse of FIELD_OF_VIEW. Negative units
                    // enlarge by 1/0.9 (about 1.11), positive or zero units shrink by 0.9.
                    if (unitsToScroll < 0) {
                        scale = 1 / m_fovIncrementScaleFactor;
                    } else {
                        scale = m_fovIncrementScaleFactor;
                    }
                    if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {
                        double newFov = scale * canvas().fieldOfView();
                        // Both bounds are strict, and a change that would reach or pass them is
                        // dropped, not clamped. The FOV change event below is still dispatched.
                        if ((newFov < m_canvas.fieldOfViewMax()) && (newFov > canvas().fieldOfViewMin())) {
                            m_canvas.setFieldOfView(scale * canvas().fieldOfView());
                            optimizeRendering();

                            if (m_appState != null) {
                                m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
                            }
                        }
                    } else {
                        double currScale = m_canvas.getParallelProjectionScreenScale();
                        setScreenScale(scale * currScale);
                        updateOctreeItemAndPointCloudDisplayed(false);
                    }
                    dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
                    break;
                default:
                    break;
            }
        }
        canvas().updateManipulatorWithCurrentSelection();
    }


    private void applyForwardOrRotateMoveAction(CameraManipulator.MoveActionType actionType, int nbSteps, boolean bAdjustRotationPivot) {
        if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {

            double dmove = ((m_moveIncrementFromRotationPoint * nbSteps)) * ((actionType == CameraManipulator.MoveActionType.MOVE_FORWARD) ? 1 : -1);


            float distVisee = (float) m_canvas.distVisee();
            // The step is proportional to the current target distance, so approach slows near the
            // target. For example, 3 steps at distVisee 100 give 0.5 * 3 * 0.05 * 100 = 7.5 units.
            double dRealMove = dmove * 0.05 * distVisee;
            Vectors.Vector3d direction = new Vectors.Vector3d(), up = new Vectors.Vector3d();
            Points.Point3d eye = new Points.Point3d();
            m_canvas.getLookAtParameters(direction, eye, up, null);

            // The target distance is floored at 2, but the eye below still moves the full
            // dRealMove. Repeated forward moves therefore stop shrinking distVisee without
            // stopping the eye.
            distVisee = (float) Math.max((distVisee - (float) dRealMove), 2);

            m_canvas.setDistVisee(distVisee);
            eye.x += dRealMove * direction.x;
            eye.y += dRealMove * direction.y;
            eye.z += dRealMove * direction.z;
            m_canvas.moveTo(eye, null, true);
            Points.Point3d rotationPivot = m_canvas.getRotationPivot(null);
            if (rotationPivot != null) {
                boolean adjust = bAdjustRotationPivot;
                Vectors.Vector3d V = RvUtilGeom.vecteurUnitaire(eye, rotationPivot);
                // The pivot is pushed along the view direction by the same amount when the unit
                // vector between eye and pivot gives a dot product with the direction below 0.1.
                // That is, when the pivot is nearly beside or opposed to the view.
                // bAdjustRotationPivot forces this regardless.
                if (V != null && RvUtilGeom.produitScalaire(V, direction) < 0.1) {
                    adjust = true;
                }
                if (adjust)
                {
                    m_canvas.setRotationPivot(RvUtilGeom.additionne(rotationPivot, direction, dRealMove), null);
                }
            }
        } else {//ProjectionMode.PARALLEL
            double scale;

            // In parallel projection, moving forward enlarges the screen scale by 1/0.9 and moving
            // backward shrinks it by 0.9.
            if (actionType == CameraManipulator.MoveActionType.MOVE_FORWARD) {
                scale = 1 / m_fovIncrementScaleFactor;
            } else {
                scale = m_fovIncrementScaleFactor;
            }

            double currScale = m_canvas.getParallelProjectionScreenScale();
            m_canvas.setParallelProjectionScreenScale(scale * currScale);
        }
        m_canvas.updateItemsAndOctreeNodesDisplayed(false);
        optimizeRendering();

        if (m_appState != null) {
            m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
        }
    }

    public void changeCameraFOV(Points.Point2i mousePosition, double scale) {
        if (m_canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {
            double newFov = scale * canvas().fieldOfView();
            // Changes that would reach fieldOfViewMin or fieldOfViewMax are rejected, not clamped.
            if ((newFov < m_canvas.fieldOfViewMax()) && (newFov > canvas().fieldOfViewMin())) {
                m_canvas.setFieldOfView(scale * canvas().fieldOfView());
                optimizeRendering();

                if (m_appState != null) {
                    m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
                }
            }
        } else {//ProjectionMode.PARALLEL
            double currScale = m_canvas.getParallelProjectionScreenScale();
            // Scaling is anchored at the mouse position so the point under the cursor stays in
            // place.
            m_canvas.setScreenScale(mousePosition, scale * currScale, false);
        }
        m_canvas.updateItemsAndOctreeNodesDisplayed(false);
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
    }


    public void setScreenScale(int mouseX, int mouseY, double scale) {
        m_canvas.setScreenScale(new Points.Point2i(mouseX, mouseY), scale, true);
    }

    public void setScreenScale(double scale) {
        // Scaling is anchored at (0,0) in panel coordinates.
        m_canvas.setScreenScale(new Points.Point2i(0, 0), scale, true);
    }

    protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent me) {
        if (me == null) {
            return null;
        }
        // ROTATE is returned for any frame type other than VIEW3D and TOP_VIEW.
        CameraManipulator.NavAction mouseDraggedMoveMode = CameraManipulator.NavAction.ROTATE;
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        int mousePressedX = editContextManager.mousePressedX;
        int mousePressedY = editContextManager.mousePressedY;

        final boolean isdragThresholded = isThresholdedForDrag(me, mousePressedX, mousePressedY);
        if (frameType() == RvAppState.FrameType.VIEW3D) {
            if (isdragThresholded) {
                boolean bAskForQualityWhenDrag = true;
                // Bit 1 of the action flag marks an item update. Without a matrix transform, drag
                // quality is kept instead of following the degrade mode.
                boolean bUpdateItem = RvUtil.isAnyFieldTrue(m_actionsToPerformFlag, 1L);
                boolean bUpdateItemPosition = RvEditMode.isActionOfTypeMatrixTransform(editContextManager.actionType);


                if (bUpdateItem && !bUpdateItemPosition) {
                    bAskForQualityWhenDrag = false;
                } else {
                    bAskForQualityWhenDrag = !RvAppState.getCurrent().getPointCloudDegradeMode();
                }
                RvAppState.getCurrent().ensureApplyQualityOnAllDisplayedPointClouds(bAskForQualityWhenDrag, true);
            }
            // In the 3D view, dragging with the middle button translates; any other button
            // rotates.
            if (me.isMMBInvolved()) {
                mouseDraggedMoveMode = CameraManipulator.NavAction.TRANSLATE;
            } else {
                mouseDraggedMoveMode = CameraManipulator.NavAction.ROTATE;
            }
        } else if (frameType() == RvAppState.FrameType.TOP_VIEW) {
            mouseDraggedMoveMode = CameraManipulator.NavAction.TRANSLATE;
        }
        return mouseDraggedMoveMode;
    }


    public boolean isThresholdedForDrag(RvPanelActionHelper.RvPanelMouseEvent me, double mousePressedX, double mousePressedY) {
        boolean isdragThresholded = true;
        // Only POV frames apply the distance threshold. Every other frame type always counts as
        // past the threshold.
        if (frameType() == RvAppState.FrameType.POV) {
            Rectangle bounds = getGraphicsConfiguration().getBounds();

            //get distance between pressed location and current cursor
            double distX = (me.mouseX - mousePressedX);
            double distY = (me.mouseY - mousePressedY);
            double dist = Math.sqrt(distX * distX + distY * distY);

            double diagonal = Math.sqrt(bounds.width * bounds.width + bounds.height * bounds.height);
            // The threshold is 0.1% of the diagonal of the graphics configuration bounds, not of
            // the panel. On 1920x1080 the diagonal is about 2203, so the cursor must move about
            // 2.2 px.
            isdragThresholded = dist >= 0.001 * diagonal;
        }
        return isdragThresholded;
    }
}

package view.gen;

import algo.IRvElement4D;
import algo.IRvTransformable;

import app.RvEvent;
import app.RvPovChangedEvent;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import app.site.RvSiteStructureNode;

import event.RvContextMenuEvent;

import io.project.IRvProject;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.JLayeredPane;

import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;

import org.apache.commons.math3.exception.ZeroException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import pov.StationType;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import ui.edition.RvEditMode;
import ui.immediate.InteractionContext;

import util.HyperPath;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

public class RvPanel extends JLayeredPane
implements MouseListener, MouseMotionListener, MouseWheelListener
, KeyListener, ComponentListener
, Transferable, DragGestureListener, DropTargetListener, DragSourceListener
, RvDEItemListener 
, RvAppStateListener
, IRvActionnablePanel 
, IRvMenuProvider 
, IRvCanvasProvider
, IRvElement4D
, IEventConsumer

, InteractionContext {

    /**
     * Grouping separators follow the JVM default locale, so in Locale.US 1234567 formats as
     * "1,234,567".
     */
    private static final DecimalFormat numberFormatter= (DecimalFormat)NumberFormat.getInstance(Locale.getDefault());

    protected RvCursorManager m_cursorMgr = null;

    @Nullable
    private RvSiteStructureNode m_hookedNode=null;

    protected RvAppState m_appState= null;
    private RvAppState.FrameType m_frameType= RvAppState.FrameType.UNKNOWN;

    @NotNull
    protected RvCanvas3D m_canvas;
    public int nbPointsMaxAllowed=1000000;

    private double m_fovIncrementScaleFactor=0.9;

    private boolean m_bAllowScannedPointPicking= true;
    private boolean m_bAllowUserControls= true;
    private boolean m_bAllowItemSelection= true;
    private boolean m_bAllowItemSelectionChange= true;

    private boolean m_bShowStations= true;
    private boolean m_bShowStationsSCAN=true;
    private boolean m_bShowStationsUHD=true;

    @Deprecated
    protected final RvPanelStateManager m_stateManager= new RvPanelStateManager();

    private boolean m_bAutoManageCursor= true;//if true, the local painting engine will set the canvas cursor


    /**
     * Releases that are already consumed or involve the right button stop here; right clicks go
     * through handleRightButtonClicked.
     */
    private void handleRvMouseEvent_mouseReleased(RvPanelActionHelper.RvPanelMouseEvent me) {

        if(me.isConsumed())
            return;
        if(me.isRMBInvolved())
            return;

        // Display quality is restored first, even when user controls are disabled, so a release
        // always ends any reduced-quality rendering used during interaction.
        RvAppState.getCurrent().ensureApplyQualityOnAllDisplayedPointClouds(true, true);

        RvEditContextManager editContextManager= RvEditContextManager.getCurrent();

        // These values are read before the release is dispatched and before the edit context is
        // updated, so they describe the gesture that just ended.
        boolean bMouseWasDragged= editContextManager.mouseIsDragged;
        boolean bWasManipulated= ( RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.ROTATE || RvEditContextManager.getCurrentActionType() == RvEditMode.ActionType.TRANSLATE
                || isAnActionOn(editContextManager.constraintModeIsOn(), editContextManager.actionType, RvSelectionManager.getSelectedElement()) );

        RvProject activeProject= RvSelectionManager.getActiveProject();

        // With controls disabled the method returns before reaching the final resumeMouseReleased
        // call, so this call takes its place. Either way it runs once.
        if(!m_bAllowUserControls) {// to set constrainmode back OFF
            resumeMouseReleased();
        }
        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED);

        RvDEElement selectedItem= RvSelectionManager.getSelectedElement();

        //restore the initial constraint mode
        if(me.isRMBInvolved() && selectedItem!=null) {
            resumeMouseReleased();
        }

        // The release state is written before the controls check so that it is reset even when the
        // panel ignores user controls.
        editContextManager.mouseEvent= me;
        editContextManager.mouseIsPressed=false;
        editContextManager.bMouseActionAlreadyProcessed= false;

        if(!m_bAllowUserControls) {
            return;
        }

        // in the 3D view, a release with CTRL down counts as already processed
        if(frameType()==RvAppState.FrameType.VIEW3D && me.isControlDown)
            editContextManager.bMouseActionAlreadyProcessed= true;
        else {
            RvDEItem hoveredItem= m_stateManager.getHoveredItem();

            // A hyperlink opens only for items that are neither POV nor snapshot items, only when
            // the link is non-null and non-empty, and only with CTRL down.
            if(hoveredItem != null && !(hoveredItem instanceof RvPovItem) && !(hoveredItem instanceof RvSnapshotItem) && hoveredItem.hyperlink()!=null && !hoveredItem.hyperlink().equals("")
                    && me.isControlDown) {
                Rvlog.logger.debug("ACTIVER HYPERLINK");
                HyperPath.open(hoveredItem.getHyperlink().getURI());

            }
            else {
                // If a highlighted locator handles the click, the processed flag stays set and the
                // pick below is skipped.
                if(!me.isConsumed() && ! editContextManager.mouseIsDragged) {
                    //if user clicked on a locator, send him there
                    editContextManager.bMouseActionAlreadyProcessed= moveToHighlightedLocator(me.isRMBInvolved() || me.isControlDown);
                }

            }
        }
        // A rotate or translate edit is acknowledged here whether or not a pick follows.
        if(bWasManipulated && selectedItem!=null) {
            selectedItem.acknowledgeStructureModificationDone();
        }

        // This flag is passed as false, so the helper does not acknowledge the modification
        // itself. The acknowledgement happens in this method.
        boolean bAcknowledgeStructureModificationDoneAtThisStage= false;

        if(me.isLMBInvolved() && !editContextManager.bMouseActionAlreadyProcessed) {
            //avoid click event when CTRL is pressed to pan in site 3d view

            RvPickElem currentlySelectedElem= m_stateManager.getSelectedItemElementsBeforeMousePressed().getBestPickElem();

            if(!bMouseWasDragged && !me.isRMBInvolved() && !me.isControlDown) {

                double pickTolerance=20d;

                // Null when there is no hooked node or the node has no file name.
                final Path siteStructureNodePath = m_hookedNode!=null && m_hookedNode.filename()!=null ? m_hookedNode.path().resolve(m_hookedNode.filename()) : null ;

                boolean bModified = RvPanelActionHelper.modifyItemOrUpdateSelection(me, selectedItem, m_appState, m_canvas, m_frameType, acquisitionKey(), m_stateManager, m_stateManager.allowItemEdition, m_bAllowItemSelection, m_bAllowItemSelectionChange, m_bAllowScannedPointPicking, m_stateManager.pickManager, siteStructureNodePath, pickTolerance, bAcknowledgeStructureModificationDoneAtThisStage, activeProject);

                if(bModified) {
                    m_stateManager.selectedItemWasModifiedDuringMouseAction= true;
                }


                // Read after the helper call, which receives the pick manager, so the point
                // belongs to this release.
                Points.Point3d aPointInCommonSystem= m_stateManager.pickManager.pickedPointInCommonSystem();

                RvProject relatedProject= RvUtil.defaultIfNull(selectedItem, RvDEElement::getRelatedProject, null);

                if(selectedItem!=null) {
                    // This flag lives in the state manager and is not cleared here, so it stays
                    // true after the first modification.
                    if (m_stateManager.selectedItemWasModifiedDuringMouseAction) {//release constraints
                        m_appState.processChangeInApplication(RvAppState.OperationType.RELEASE_EDIT_CONSTRAINTS, null);
                        selectedItem.acknowledgeStructureModificationDone();

                    }
                    // If the best element before the press is similar to the one at the press,
                    // both sets are reset and the emptied set is applied. Clicking an already
                    // selected element therefore clears the element selection.
                    if (currentlySelectedElem!=null && !editContextManager.mouseIsDragged) {
                        RvPickElem newSelectedElem= m_stateManager.getSelectedItemElementsWhenMouseWasPressed().getBestPickElem();
                        if(currentlySelectedElem!=null && newSelectedElem!=null && currentlySelectedElem.isSimilar(newSelectedElem)) {

                            m_stateManager.getSelectedItemElementsBeforeMousePressed().reset();
                            m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();

                            selectedItem.setSelectedElements(m_stateManager.getSelectedItemElementsWhenMouseWasPressed());

                        }
                    }


                    // A vertex index of -1 means no vertex is selected. Otherwise the vertex
                    // becomes the rotation pivot, and the sight distance becomes the
                    // camera-to-vertex distance in the common system.
                    if(selectedItem.selectedVertexIndex()!=-1) {
                        Points.Point3f tmppntRelToOBJCenter2= selectedItem.getCopyVertex(selectedItem.selectedVertexIndex(), false);
                        if(tmppntRelToOBJCenter2!=null) {
                            m_canvas.setRotationPivot(tmppntRelToOBJCenter2.x, tmppntRelToOBJCenter2.y, tmppntRelToOBJCenter2.z, relatedProject);
                            Points.Point3d tmppntAbsolute2= IRvProject.data2Common(tmppntRelToOBJCenter2, relatedProject);
                            m_canvas.setDistVisee((float)RvUtilGeom.distance(m_canvas.getCameraCoordinates(null), tmppntAbsolute2));
                        }
                    }

                }
                else {//if no item
                    m_stateManager.getSelectedItemElementsBeforeMousePressed().reset();
                    m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();

                }

                //else: the selection was updated or unchanged
                if (m_stateManager.pickManager.foundPoint() && !editContextManager.mouseIsDragged) {
                    //the given location is valid and absolute
                    dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_PICK, null, aPointInCommonSystem);
                }

            }//if should do a pick (no drag etc.)

        }

        //reset the cursor if necessary
        if(m_bAutoManageCursor && !m_cursorMgr.getRvCursorId( canvas().getCursor()).equals("") ) {
            canvas().setCursor(m_cursorMgr.getRvCursorById("").cursor());
        }
        optimizeRendering();
        if(m_bAllowUserControls) {
            resumeMouseReleased();
        }

    }//handleRvMouseEvent_mouseReleased



    private void handleRvMouseEventDoubleClicked(RvPanelActionHelper.RvPanelMouseEvent me) {
        unsetActionAsDoubleClick();
    }

    private void handleRightButtonClicked(RvPanelActionHelper.RvPanelMouseEvent me) {

        RvDEItem hoveredItem= m_stateManager.getHoveredItem();

        // The panel itself is the menu target when nothing is hovered.
        IRvMenuProvider popupConcernedItem= hoveredItem!=null ? hoveredItem : this;
        // POV items are not selected. The popup instead lists every hovered item at the click
        // position.
        if(hoveredItem instanceof RvPovItem) {
            List<RvDEItem> hoveredItems=  m_stateManager.pickManager.getHoveredItems();

            RvPanelActionHelper.handlePopup(me.mouseX, me.mouseY, canvas(), null, hoveredItems, false);//relative to panel ==> use canvas()

        }
        else {

            // The hovered item is selected before its menu opens, but only if it can be selected
            // in this canvas.
            if(hoveredItem!=null && hoveredItem.canBeSelected(m_canvas)) {
                RvSelectionManager.getCurrent().selectElement(hoveredItem);
                popupConcernedItem= hoveredItem;
            }
            popupConcernedItem.showPopupMenu(me.mouseEvent);
        }

    }//handleRightButtonClicked


    protected void rotateToLookAt(Points.Point3d pointInSight, RvDEElement element, boolean doZoom) {

        Points.Point3d pos= canvas().viewPositionInCommonSystem();
        // The camera stays where it is and only turns toward the point.
        canvas().setLookAt(pos, null, pointInSight,null, false, false);

        // On touch screens the turn is followed by a zoom of one step out of 8 between the
        // field-of-view limits.
        if(Feature.TOUCH_SCREEN.isAvailable()) {
            Points.Point2i point2i= new Points.Point2i((int)pos.x, (int)pos.y);
            changeCameraFOV(point2i, computeScaleZoomValue(8D));

        }
    }


    @Override
    public void algoSettingChanged(RvEvent e) {

    }

    @Override
    public void createModeActivated(RvEvent e) {
        if(!m_cursorMgr.getRvCursorId(m_canvas.getCursor()).equals(m_cursorMgr.getRvCursorById("EDIT").id()))
            m_canvas.setCursor(m_cursorMgr.getRvCursorById("EDIT").cursor());
    }

    @Override
    public void locatorChangedInPanelPointOfView(RvPovChangedEvent e) {
        if(frameType()!=RvAppState.FrameType.POV)
            return;
        List<Integer> classIdLst= new ArrayList<Integer>();
        classIdLst.add(3202);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void locatorMovedInPanelPointOfView(RvEvent e) {
    }

    @Override
    public void stationSizeModifiedIn3D(RvEvent e) {
        if(frameType()==RvAppState.FrameType.TOP_VIEW)
            return;

        List<Integer> classIdLst= new ArrayList<Integer>();
        classIdLst.add(1001);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void iconSizeModifiedIn3D(RvEvent e) {
        if(frameType()==RvAppState.FrameType.TOP_VIEW)
            return;

        List<Integer> classIdLst= new ArrayList<Integer>();
        classIdLst.add(3202);
        classIdLst.add(3201);
        classIdLst.add(3203);
        canvas().updateAllItemsOfType(classIdLst);
    }

    @Override
    public void allItemsDisplayDistanceThresholdModified(RvEvent e) {

        if(frameType()==RvAppState.FrameType.TOP_VIEW)
            return;


        canvas().updateAutoDisplayedContent(false);
    }

    @Override
    public void allStationsDisplayDistanceThresholdModified(RvEvent e) {

        if(frameType()==RvAppState.FrameType.TOP_VIEW)
            return;

        canvas().updateAutoDisplayedContent(false);
    }

    @Override
    public void cursor3DModified(RvEvent e) {

    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        return null;
    }

    public ArrayList<String> getOverlayInfo(){
        ArrayList<String> overlayInfo = new ArrayList<String>();

        // Counts of 0 or 1 use the singular and are not formatted. 1500000 points with the default
        // maximum gives "1,500,000 points (max= 1,000,000)" in Locale.US, followed by the frame
        // rate.
        String str = nbItems() > 1 ? (numberFormatter.format(nbItems())+" objets") : (nbItems()+" objet");
        overlayInfo.add(str);
        str = nbTriangles3D() > 1 ? (numberFormatter.format(nbTriangles3D())+" triangles") : (nbTriangles3D()+" triangle");
        overlayInfo.add(str);
        str= nbPoints3D() > 1 ? (numberFormatter.format(nbPoints3D()) + " points") : (nbPoints3D() + " point");
        int max = nbPointsMaxAllowed;
        str += " (max= " +numberFormatter.format(max) + ")";
        str += String.format(" %dFPS",canvas().getFPS());
        overlayInfo.add(str);
        return overlayInfo;
    }


    public void addLiveDemolitionBB(RvBoundingBox livedemolitionBB) {

    }

    public void removeLiveDemolitionBB(RvBoundingBox livedemolitionBB) {

    }

    public BranchGroup getRepresentation(RvPanel forThisPanel, BranchGroup prevBG) {

        return null;
    }



    public boolean shouldBeDisplayedIn(RvPanel inThisPanel) {

        return false;
    }

    /**
     * ANY_POSITION is shown when either station kind is visible. UNKNOWN_POSITION and any unlisted
     * type are logged and hidden.
     */
    public boolean shouldDisplay(RvPovItem item) {

        StationType stationType= item.locator().getStationType();

        switch(stationType) {
            case UNKNOWN_POSITION:
                break;
            case UHD_POSITION:
                return m_bShowStations && m_bShowStationsUHD;
            case SPHERE_POSITION:
                return m_bShowStations && m_bShowStationsSCAN;
            case ANY_POSITION:
                return m_bShowStations && (m_bShowStationsUHD || m_bShowStationsSCAN);
        }
        Rvlog.logger.error("Unknown stationType: "+ stationType);
        return false;

    }





    /**
     * The id is chosen by the panel name. Any other name yields -1.
     */
    @Override
    public long id() {
        if(getName().equals("VUE 3D PRINCIPALE"))
            return m_appState.getView3D1Id();
        else if(getName().equals("VUE 3D SECONDAIRE"))
            return m_appState.getView3D2Id();
        else if(getName().equals("ROUGE"))
            return m_appState.getRedPovId();
        else if(getName().equals("VERTE"))
            return m_appState.getGreenPovId();

        return -1;
    }



    @Deprecated
    public Matrices.Mat4d move(CameraManipulator.MoveActionType actionType) {
        // MOVE_RIGHT and MOVE_LEFT fall through into the vertical cases after clearing isVertical,
        // so the width is used instead of the height.
        boolean isVertical= true;
        RvCanvas3D canvas= canvas();
        switch(actionType) {
            case MOVE_RIGHT:
            case MOVE_LEFT:
                isVertical= false;
            case MOVE_UP:
            case MOVE_DOWN:

                float deltaXpixel= 0f;
                if(actionType==CameraManipulator.MoveActionType.MOVE_RIGHT || actionType==CameraManipulator.MoveActionType.MOVE_LEFT)
                    deltaXpixel= actionType==CameraManipulator.MoveActionType.MOVE_LEFT ? 2 : -2;
                float deltaYpixel= 0f;
                if(actionType==CameraManipulator.MoveActionType.MOVE_UP || actionType==CameraManipulator.MoveActionType.MOVE_DOWN)
                    deltaYpixel= actionType==CameraManipulator.MoveActionType.MOVE_UP ? 2 : -2;
                int dim= isVertical ? getHeight() : getWidth();
                // The step is 2 pixels scaled by panel size over sensitivity. With a width of 800
                // and a sensitivity of 400, MOVE_LEFT gives deltaX = 2 * 2 = 4.
                float ratio= dim/(1f*(float)mouseDraggedSensitivityManual());

                float deltaX= deltaXpixel*ratio;
                float deltaY= deltaYpixel*ratio;

                switch(frameType()) {
                    case TOP_VIEW: //orthovue
                        // TOP_VIEW panels are cast to RvPanelOrtho. The shift shrinks as the ortho
                        // scale grows, for example by a factor of 4 at scale 2.
                        double scale= ((RvPanelOrtho)this).getCurrentScale()*2;
                        deltaX /= scale;
                        deltaY /= scale;
                        return RvCanvas3D.translateLookAt(canvas.getLookAtInCommonSystem(), deltaX, deltaY, true);

                    case POV:
                        deltaX *= 5;
                        deltaY *= 5;
                        return RvCanvas3D.translateLookAt(canvas.getLookAtInCommonSystem(), deltaX, deltaY, false);

                    default:
                        return canvas.rotateLookAt(canvas.getLookAt(), deltaX, deltaY);
                }

        }//switch

        // Forward and backward moves apply the zoom directly and return null, as do all other
        // action types.
        if(actionType==CameraManipulator.MoveActionType.MOVE_FORWARD || actionType==CameraManipulator.MoveActionType.MOVE_BACKWARD) {
            if(this instanceof RvPanelOrtho) {
                double scaleZoom= actionType==CameraManipulator.MoveActionType.MOVE_FORWARD ? ((RvPanelOrtho)this).computeScaleZoomValue(4D) : (1D/((RvPanelOrtho)this).computeScaleZoomValue(4D));
                ((RvPanelOrtho)this).applyZoom(scaleZoom);
            }
            else {
                if(this instanceof RvPanelPointOfView) {
                    changeCameraPOV(actionType);
                }
                else
                    applyForwardOrRotateMoveAction(actionType, 1 , true);

            }
        }

        return null;

    }



    /**
     * Returns the factor that crosses from the maximum to the minimum field of view in zoomStep
     * multiplications. With a minimum of 10, a maximum of 90 and a step of 4, (1/9)^(1/4) ≈ 0.577.
     * A step of 0 throws instead of computing an infinite exponent.
     */
    protected double computeScaleZoomValue(double zoomStep) {
        if(zoomStep==0D)
            throw new ZeroException();
        return Math.pow(canvas().fieldOfViewMin()/canvas().fieldOfViewMax(), 1D/zoomStep);// inc./dec. zoom!
    }

    private double calculateScaleZoom(CameraManipulator.MoveActionType actionType, double zoomStep) {
        // Without a touch screen, each step uses the fixed factor 0.9 forward and about 1.111
        // backward.
        double scale= actionType==CameraManipulator.MoveActionType.MOVE_FORWARD ? m_fovIncrementScaleFactor : (1D/m_fovIncrementScaleFactor);

        if(Feature.TOUCH_SCREEN.isAvailable()) {
            scale= actionType==CameraManipulator.MoveActionType.MOVE_FORWARD ? computeScaleZoomValue(zoomStep) :  ( 1d / computeScaleZoomValue(zoomStep));
        }
        return scale;
    }

    private void changeCameraPOV(CameraManipulator.MoveActionType actionType) {
        double fov_Max = canvas().fieldOfViewMax();
        double fov_Min = canvas().fieldOfViewMin();

        double scale = calculateScaleZoom(actionType, 4D);

        double newFov = scale * canvas().fieldOfView();
        // In range, a field of view of 60 with factor 0.9 becomes 54, and the app state is
        // notified. Out of range, the value is clamped to the nearer limit with no rendering
        // optimization and no notification.
        if(newFov <= fov_Max && newFov >= fov_Min) {
            m_canvas.setFieldOfView(scale * canvas().fieldOfView());
            optimizeRendering();
            if(m_appState != null)
                m_appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);

        }else
            m_canvas.setFieldOfView(newFov > fov_Max ? fov_Max : fov_Min);

    }

    @Override
    public RvBoundingBox getBoundingBox() {
        return null;
    }

    @Override
    public Matrices.Mat4f getTransformationMatrix() {
        // The double look-at transform is copied into a new float matrix, so later edits to the
        // result do not move the camera.
        Transform3D lookAt= canvas().getLookAt();
        Matrices.Mat4f mtx= new Matrices.Mat4f();
        lookAt.get(mtx);
        return mtx;
    }

    @Override
    public Matrices.Mat4f getLocalToWorldTransformationMatrix() {
        return getTransformationMatrix();
    }

    @Override
    public void setLocalToWorldTransformMatrix_DUM(Matrices.Mat4f mtx) {
        canvas().setLookAt(new Matrices.Mat4d(mtx), null,true);
    }

    @Override
    public Matrices.Mat4f applyRelativeTransformForAnimation_DUM(Matrices.Mat4d mtx, RvConfigurationManager myReference, boolean isInnerSystem) {
        Matrices.Mat4f localToWorldTransformationMatrix_new= IRvTransformable.getRelativeTransformForAnimation(mtx, myReference, isInnerSystem);
        // A null relative transform leaves the view unchanged. The current matrix is returned in
        // both cases.
        if(localToWorldTransformationMatrix_new!=null) {
            setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
        }
        return getLocalToWorldTransformationMatrix();
    }




}

package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.deitem.RvDEItemUpdater;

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
import javax.swing.JLayeredPane;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.immediate.InteractionContext;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.picking.RvPickElem;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

/**
 * A layered Swing pane that holds one RvCanvas3D and handles its mouse, key and drag-and-drop
 * events. A mouse drag either rotates a panel point of view or edits the item that was selected
 * before the press.
 */
public class RvPanel extends JLayeredPane
        implements
        MouseListener,
        MouseMotionListener,
        MouseWheelListener,
        KeyListener,
        ComponentListener,
        Transferable,
        DragGestureListener,
        DropTargetListener,
        DragSourceListener,
        RvDEItemListener,
        RvAppStateListener,
        IRvActionnablePanel,
        IRvMenuProvider,
        IRvCanvasProvider,
        IRvElement4D,
        IEventConsumer,
        InteractionContext {

    /** Enable some debug messages. */
    public static boolean mousedebug = false;

    /** The cursor manager. */
    protected RvCursorManager m_cursorMgr = null;

    // navigation mode computed for the current mouse drag
    private CameraManipulator.NavAction m_mouseDraggedMoveMode = null;

    /** App state linked up to this panel. */
    protected RvAppState m_appState = null;

    /** Whether scanned points of the cloud must be taken into account for picking. */
    private boolean m_bAllowScannedPointPicking = true;

    /** Whether user controls are allowed, defaulting to true for normal functioning. */
    private boolean m_bAllowUserControls = true;

    /**
     * Copied into the state manager each time a drag is initialized.
     */
    private boolean m_bAllowItemEdition = true;

    /** The 3D canvas of this panel. */
    @NotNull
    protected RvCanvas3D m_canvas;

    /**
     * Bit field of the actions for the current dragged event. Field 0 is set for an item action
     * and field 3 for a POV rotation.
     */
    private long m_actionsToPerformFlag = 0L;

    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();

    // ================================================================================================
    // MOUSEDRAGGED HANDLING
    // ================================================================================================

    private void initializeMouseDrag(final int mouseX, final int mouseY) {
        if( mousedebug ) {
            Rvlog.logger.error("************C'EST L'INITIALISATION DU MOUSE DRAGGED*************");
        }

        // Each drag starts again from the panel-wide setting. The check below can only narrow it.
        this.m_stateManager.allowItemEdition = m_bAllowItemEdition;

        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        final RvEditMode.ActionType actionType = editContextManager != null ? editContextManager.actionType : RvEditMode.ActionType.DEFAULT;

        // initialize starting picked elements
        final RvPickingItemElements selectedElementsAtStart = this.m_stateManager.getSelectedItemElementsBeforeMousePressed();
        final RvPickElem bestSelectedElemAtStart = selectedElementsAtStart != null ? selectedElementsAtStart.getBestPickElem() : null;

        final RvDEElement previouslySelectedNode = this.m_stateManager.selectedItemBeforeMousePressed;

        // panel POV?
        final RvPanelPointOfView panelPOV = this.m_stateManager.pickManager.getPanelPOV();
        editContextManager.camembertIsDragged = panelPOV != null;

        if (editContextManager.camembertIsDragged == false && previouslySelectedNode != null && actionType == RvEditMode.ActionType.DEFAULT && !editContextManager.createModeIsOn()) {
            // fixed tolerance when some elements have already been picked
            final double pickTolerance = selectedElementsAtStart.isSomeElementPicked() ? 20.0 : this.m_canvas.pickTolerance();
            final RvPickingManager pickRes = RvPanelActionHelper.getPickedStructurePoint(mouseX, mouseY, previouslySelectedNode, this.m_appState, this.m_canvas, this.m_bAllowScannedPointPicking, false,
                    pickTolerance, false);

            // The picked elements are set on the node only to see whether the element that was
            // best selected before the press is still under the mouse. Editing is allowed only in
            // that case.
            final RvPickingItemElements pickedElems = pickRes.pickedElementsConcernedItem;
            // je dis à l'item Node de sélectionner les éléments sur lesquels j'ai cliqué
            previouslySelectedNode.setSelectedElements(pickedElems);
            // maintenant je réactualise les éléments sélectionnés
            final RvPickingItemElements selectedElementsAtPressed = previouslySelectedNode.getSelectedElements();
            // si ce qu'il y a sous la souris est autre chose que l'élément précedemment sélectionné,
            // alors je n'ai pas le droit de le modifier
            this.m_stateManager.allowItemEdition = false;
            if (selectedElementsAtPressed != null && selectedElementsAtPressed.containsElement(bestSelectedElemAtStart)) {
                this.m_stateManager.allowItemEdition = true;
            }
        }

        // Setting this marks the drag as initialized, and initMouseDrag skips all later events of
        // the drag.
        editContextManager.mouseIsDragged = true;
        // The selection that existed before the probe is put back, so the probe never changes what
        // the user has selected.
        if (previouslySelectedNode != null) {
            // restore the selection as it was before the mouse was pressed
            previouslySelectedNode.setSelectedElements(selectedElementsAtStart);
        }
    }

    private void handleRvMouseEvent_mouseDragged(final RvPanelActionHelper.RvPanelMouseEvent me) {
        if (this.m_bAllowUserControls == false) {
            return;
        }
        initMouseDrag(me);
        dragMouse(me);
    }

    private void initMouseDrag(final RvPanelActionHelper.RvPanelMouseEvent me) {
        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

        if (editContextManager.mouseIsDragged) {
            // already initialized
            return;
        }

        // A drag counts only once the mouse has passed the threshold from the press position.
        // Until then, item edition is turned off for the event and mouseIsDragged stays false, so
        // dragMouse does nothing.
        final boolean isdragThresholded = isThresholdedForDrag(me, editContextManager.mousePressedX, editContextManager.mousePressedY);
        if (isdragThresholded) {
            initializeMouseDrag(me.mouseX, me.mouseY);
        } else {
            this.m_stateManager.allowItemEdition = false;
        }
    }

    private void dragMouse(final RvPanelActionHelper.RvPanelMouseEvent me) {

        // DEBUT DE LA REACTION
        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // The event is stored before the early return, so isAnActionOn always reads the buttons of
        // the latest event.
        editContextManager.mouseEvent = me; // update event

        if (!editContextManager.mouseIsDragged) {
            return;
        }

        pauseRenderingOptimization();

        boolean bSomethingWasDoneOnSelectedItem = false;

        this.m_mouseDraggedMoveMode = getMouseDraggedMoveMode(me);

        // The action flags are cleared on every dragged event, and the branch below sets them
        // again.
        this.m_actionsToPerformFlag = 0L;

        if (editContextManager.camembertIsDragged) {
            dragCamembert(me);
        } else {
            // The result of dragAction is not used here. The item-modified state is kept in the
            // state manager instead.
            dragAction(me, editContextManager, bSomethingWasDoneOnSelectedItem);
        }
    }

    /**
     * Rotating the panel POV never edits an item, so only field 3 of the action flags is set here
     * and field 0 stays clear.
     */
    private void dragCamembert(final RvPanelActionHelper.RvPanelMouseEvent me) {
        this.m_actionsToPerformFlag = RvUtil.setField((byte) 3, true, this.m_actionsToPerformFlag);
        // The pivot mouse position is set only while it is null, so every later event of the same
        // drag measures its angle from the first dragged position.
        if (this.m_stateManager.mousePositionWhenDragBegan == null) {
            this.m_stateManager.mousePositionWhenDragBegan = new int[2];
            this.m_stateManager.mousePositionWhenDragBegan[0] = me.mouseX;
            this.m_stateManager.mousePositionWhenDragBegan[1] = me.mouseY;
        }

        final RvPanelPointOfView panel = this.m_stateManager.pickManager.getPanelPOV();
        if (panel == null) {
            return;
        }

        // The look-at matrix is captured once per drag, so each event rotates the starting view by
        // the total angle instead of adding small steps, and rounding errors do not pile up.
        if (this.m_stateManager.additionalDataWhenDragBegan == null) {
            final Transform3D lookAtAtStart = panel.canvas().getLookAt();
            final Matrices.Mat4d mtxPivot = new Matrices.Mat4d();
            lookAtAtStart.get(mtxPivot);
            this.m_stateManager.additionalDataWhenDragBegan = mtxPivot;
        }
        // The cast expects additionalDataWhenDragBegan to hold the Mat4d stored just above.
        moveCamembert(panel, new Points.Point2d(me.mouseX, me.mouseY), new Points.Point2d(this.m_stateManager.mousePositionWhenDragBegan[0], this.m_stateManager.mousePositionWhenDragBegan[1]), (Matrices.Mat4d) this.m_stateManager.additionalDataWhenDragBegan);
    }

    private boolean dragAction(final RvPanelActionHelper.RvPanelMouseEvent me, final RvEditContextManager editContextManager, boolean bSomethingWasDoneOnSelectedItem) {
        final RvEditMode.ActionType actionType = RvUtil.defaultIfNull(editContextManager, m -> m.actionType, RvEditMode.ActionType.DEFAULT);
        final RvDEElement concernedItem = this.m_stateManager.selectedItemBeforeMousePressed;
        final boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();

        final boolean bAnActionIsOn = isAnActionOn(bConstraintModeIsOn, actionType, concernedItem);
        if (!bAnActionIsOn) { // if the action is not on, nothing is done.
            return false;
        }

        //  ********* CAS DE LA MODIFICATION DES ELEMENTS DE L'ITEM **********

        // mark that an action is being performed
        this.m_actionsToPerformFlag = RvUtil.setField((byte) 0, true, this.m_actionsToPerformFlag);

        final boolean bSetGhostMode = false;
        final boolean bManageCursor = true;
        final boolean bUpdateCursor3D = true;

        // ***************************************************************************************

        if (concernedItem.isSomeElementSelectedOnTheOverlayPlane()) {
            final RvOverlayCommentHandler commentHandler = concernedItem instanceof RvDEItem ? ((RvDEItem) concernedItem).overlayCommentHandler() : null;
            if (commentHandler != null) {
                bSomethingWasDoneOnSelectedItem = commentHandler.updateStructureOverlayAndFireEventStructureModified(this.m_canvas, me.mouseX, me.mouseY, bSetGhostMode);
                if (bSomethingWasDoneOnSelectedItem) {
                    forcePanelToRedraw();
                    // The cursor is hidden only when it is not already "NONE", so it is not reset
                    // on every event.
                    if (bManageCursor && !this.m_cursorMgr.getRvCursorId(this.m_canvas.getCursor()).equals("NONE")) {
                        this.m_canvas.setCursor(this.m_cursorMgr.getRvCursorById("NONE").cursor());
                    }
                }
            }
        } // we have to check if the update of the comment was done
        if (!bSomethingWasDoneOnSelectedItem) {
            final boolean bAllowUpdateItem = checkMustBeDoneOnItem(actionType, concernedItem, bConstraintModeIsOn);

            if (bAllowUpdateItem) {
                bSomethingWasDoneOnSelectedItem = doUpdateItem(concernedItem, me, bSetGhostMode, bManageCursor, bUpdateCursor3D);
            }
        }

        //  ********* CAS DE LA MODIFICATION DES ELEMENTS DE L'ITEM **********
        // ***************************************************************************************

        if (bSomethingWasDoneOnSelectedItem) {
            // This is only ever set to true here, never cleared.
            this.m_stateManager.selectedItemWasModifiedDuringMouseAction = true;
        }
        // True means an action was on, even if the item did not change.
        return true;
    }

    /**
     * The item is updated when constraint mode is on, when some element is selected in the scene,
     * or when the action type is not DEFAULT.
     */
    private boolean checkMustBeDoneOnItem(final RvEditMode.ActionType actionType, final RvDEElement concernedItem, final boolean bConstraintModeIsOn) {
        if (bConstraintModeIsOn) {
            return true;
        }
        else if (concernedItem.isSomeElementSelectedInTheScene()) {
            return true;
        } else if (actionType != RvEditMode.ActionType.DEFAULT) {
            return true;
        }
        return false;
    }

    /**
     * Check whether an action must be performed or not.
     * An action is on only if the item is displayed, the mouse was on it when pressed,
     * only the left button is involved and the item is editable (or transformable), and then if
     * <ul>
     * <li> the item is point-like and the action type is default, or the item is not point-like and some element is selected,
     * <li> or the action type is not default,
     * <li> or the constraint mode is on.
     * </ul>
     *
     * @param bConstraintModeIsOn whether the constraint mode is on
     * @param actionType          the current action type
     * @param concernedItem       the item concerned by the action
     * @return true if an action has to occur
     */
    private boolean isAnActionOn(boolean bConstraintModeIsOn, RvEditMode.ActionType actionType, RvDEElement concernedItem) {
        // A null item, or an item edition turned off by the drag threshold or the picking check,
        // always gives false.
        if (concernedItem != null && this.m_stateManager.allowItemEdition) {

            if (!this.canvas().isCurrentlyDisplayed(concernedItem)) {
                return false;
            }

            if (!this.m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed) {
                return false;
            }

            // SPECIFIC
            final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            final boolean bLeftClickActionOnly = editContextManager.mouseEvent != null && editContextManager.mouseEvent.isLMBInvolved() && !editContextManager.mouseEvent.isMMBInvolved()
                    && !editContextManager.mouseEvent.isRMBInvolved();

            if (!bLeftClickActionOnly) {
                return false;
            }

            boolean bCurrentItemEditable = false;
            // Matrix-transform actions ask whether the item is transformable. All other actions
            // ask whether it is editable.
            if (RvEditMode.isActionOfTypeMatrixTransform(actionType)) {
                bCurrentItemEditable = concernedItem.isTransformable();
            } else {
                bCurrentItemEditable = concernedItem.isCurrentlyEditable(this, true, true);
            }

            if (bCurrentItemEditable)
            {
                // cas 1)
                if (concernedItem instanceof RvDEItem && ((RvDEItem) concernedItem).isPointLike()) {
                    // A point-like item with a non-DEFAULT action still passes, through case 2
                    // below.
                    if (actionType == RvEditMode.ActionType.DEFAULT) {
                        return true;
                    }
                } else {
                    if (concernedItem.isSomeElementSelected()) {
                        return true;
                    }
                }
                // cas 2)
                if (actionType != RvEditMode.ActionType.DEFAULT) {
                    return true;
                }

                // cas 3)
                if (bConstraintModeIsOn) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates the concerned item with respect to the point picked under the mouse.
     *
     * @param concernedItemInput the item to update
     * @param me                 the mouse event
     * @param bSetGhostMode      whether the ghost mode is set
     * @param bManageCursor      whether the cursor is managed
     * @param bUpdateCursor3D    whether the 3D cursor is updated
     * @return true if something was done on the item
     */
    private boolean doUpdateItem(final RvDEElement concernedItemInput, final RvPanelActionHelper.RvPanelMouseEvent me, final boolean bSetGhostMode, final boolean bManageCursor, final boolean bUpdateCursor3D) {
        boolean bSomethingWasDoneOnSelectedItem = false;
        final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        final RvEditMode.ActionType actionType = editContextManager != null ? editContextManager.actionType : RvEditMode.ActionType.DEFAULT;
        final RvDEElement concernedItem = concernedItemInput;

        final RvDEItemUpdater itemUpdater = new RvDEItemUpdater();
        itemUpdater.item = concernedItem;
        itemUpdater.me = me;
        itemUpdater.isGhostMode = bSetGhostMode;
        itemUpdater.indicateNoMatchIfNecessary = true;
        itemUpdater.manageCursor = bManageCursor;
        itemUpdater.updateCursor3D = bUpdateCursor3D;
        itemUpdater.clicked = false;
        itemUpdater.constraintModeIsOn = editContextManager != null ? editContextManager.constraintModeIsOn() : false;
        // This uses the same pivot field as the POV rotation and is set by whichever path runs
        // first in the drag.
        if (this.m_stateManager.mousePositionWhenDragBegan == null) {
            this.m_stateManager.mousePositionWhenDragBegan = new int[2];
            this.m_stateManager.mousePositionWhenDragBegan[0] = me.mouseX;
            this.m_stateManager.mousePositionWhenDragBegan[1] = me.mouseY;
        }
        itemUpdater.mousePositionPivot = this.m_stateManager.mousePositionWhenDragBegan;

        // A point of the cloud is wanted only when field 0 is set and constraint mode is off. The
        // item can still refuse it below.
        boolean bReallyNeedAPointOfTheCloudIfExists = RvUtil.isAnyFieldTrue(1L, this.m_actionsToPerformFlag) && !itemUpdater.constraintModeIsOn;

        if (RvUtil.isAnyFieldTrue(1L, this.m_actionsToPerformFlag) && itemUpdater.item != null) {
            if (!itemUpdater.item.currentStateRequiresAPointOfTheCloud(editContextManager, m_canvas)) {
                bReallyNeedAPointOfTheCloudIfExists = false;
            }
        }

        // TRANSLATE and ROTATE never pick a cloud point. If the item refuses the action, the
        // update stops before anything is picked.
        if (actionType == RvEditMode.ActionType.TRANSLATE || actionType == RvEditMode.ActionType.ROTATE) {
            if (!concernedItem.allowsActionType(actionType, m_canvas)) {
                return false;
            }
            bReallyNeedAPointOfTheCloudIfExists = false;
        }

        RvPickingManager pickRes = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, me.mouseY, concernedItem, this.m_appState, this.m_canvas, this.m_bAllowScannedPointPicking, false, this.m_canvas.pickTolerance(), bReallyNeedAPointOfTheCloudIfExists);
        // The pick result is stored even when it is null, and it replaces the result kept from the
        // press.
        this.m_stateManager.pickManager = pickRes;

        if (pickRes != null)
        {
            // ***************************************************************************************

            itemUpdater.setPickedPoint(pickRes.pickedPointInCommonSystem());
            itemUpdater.pickedPointIsReliable = pickRes.pickedPointIsReliable;

            if( mousedebug )
            {
                Rvlog.logger.debug( "updateItemWRTtheSituation : pickRes = " + pickRes.toString() );
            }

            final Object contributor = pickRes.contributor;
            final boolean bIsMagnetized = pickRes.isMagnetized;
            final String magnetType = pickRes.magnetType;
            // The magnetized point is cleared on every event, so a magnet from an earlier event
            // does not carry over.
            this.m_stateManager.currentMagnetizedPoint = null;
            if (bIsMagnetized) {
                this.m_stateManager.currentMagnetizedPoint = pickRes.pickedPointInCommonSystem();
            }
            this.m_stateManager.currentMagnetType = magnetType;
            this.m_stateManager.currentContributor = contributor;
            itemUpdater.contributor = contributor;
            itemUpdater.isMagnetized = bIsMagnetized;
            itemUpdater.magnetType = magnetType;

            RvPanelActionHelper.updateItemNormalized(itemUpdater, this.m_stateManager, this.m_appState, this.m_canvas);

            // Any non-null pick counts as a change, whatever updateItemNormalized did.
            bSomethingWasDoneOnSelectedItem = true;

            this.m_canvas.updateCursorWRTtheSituation(false, true, itemUpdater.foundPoint(), concernedItem, null, null, this.m_cursorMgr);
        }

        // ***************************************************************************************
        // end of the action to be done on the selected item
        // ***************************************************************************************

        return bSomethingWasDoneOnSelectedItem;
    }



    public void moveCamembert(@Nullable final RvPanelPointOfView concernedPanel, final Points.Point2d mousePosition, final Points.Point2d mousePositionPivot, final Matrices.Mat4d lookatPivot) {

        if (concernedPanel == null) {
            return;
        }

        if (lookatPivot == null) {
            return;
        }

        final RvPov pov = concernedPanel.canvas().getPointOfView();

        if( pov == null ) {
            return;
        }

        final RvLocator locator = pov.usedLocator();

        if( locator == null ) {
            return;
        }

		final Vectors.Vector3d r0 = locator.axisY();
		final Points.Point3d x = locator.position();

		final IRvProject locatorRefProject = locator.getRelatedProject();
		final Vectors.Vector3d r0InCommonSyst = IRvProject.data2Common( r0, locatorRefProject );
		final Points.Point3d xInCommonSyst = IRvProject.data2Common( x, locatorRefProject );

        final RvPickRayParam pickRayParam = new RvPickRayParam(m_canvas, mousePositionPivot, mousePosition, null);

        // Both the pivot ray and the current ray are intersected with the plane through the
        // locator position whose normal is the locator Y axis. The angle between the two hits,
        // seen from that position, is the rotation.
        final Points.Point3d mousePositionPivotProj = RvUtilGeom.intersectionDroitePlan(xInCommonSyst, r0InCommonSyst, pickRayParam.eyePivot, pickRayParam.clickedDirectionPivot);
        Vectors.Vector3d uPivot = RvUtilGeom.vecteurUnitaire(xInCommonSyst, mousePositionPivotProj);
        // A null unit vector or cross product ends the event and leaves the view as it was.
        if (uPivot == null) {
            return;
        }

        // uPivot and vPivot = r0 × uPivot give an in-plane basis, so the sign of y_ tells which
        // way the mouse turned. For example, u equal to vPivot gives x_ = 0, y_ = 1 and an angle
        // of +π/2, while u equal to -vPivot gives -π/2.
        Vectors.Vector3d vPivot = RvUtilGeom.produitVectoriel(r0InCommonSyst, uPivot);
        if (vPivot == null) {
            return;
        }

        final Points.Point3d mousePosition_proj = RvUtilGeom.intersectionDroitePlan(xInCommonSyst, r0InCommonSyst, pickRayParam.eye, pickRayParam.clickedDirection);
        Vectors.Vector3d u = RvUtilGeom.vecteurUnitaire(xInCommonSyst, mousePosition_proj);
        if (u == null) {
            return;
        }

        final double x_ = RvUtilGeom.produitScalaire(u, uPivot);
        final double y_ = RvUtilGeom.produitScalaire(u, vPivot);

        // Rounding can push the dot product just past ±1, where acos returns NaN. That case is
        // treated as no rotation.
        double angleEntreZeroEtPI = Math.acos(x_);
        if (Double.isNaN(angleEntreZeroEtPI)) {
            angleEntreZeroEtPI = 0.0;
        }

        final double angle = (y_ >= 0.0 ? angleEntreZeroEtPI : -angleEntreZeroEtPI);

        final AxisAngle4d axisAngle = new AxisAngle4d();
        axisAngle.set(r0, angle);

        final Matrices.Mat4d rotation = new Matrices.Mat4d();
        rotation.set(axisAngle);
        // The rotation is applied in front of the look-at matrix saved at drag start. The
        // translation is then replaced by the locator position, so the viewer always stays on the
        // locator.
        final Matrices.Mat4d mtxResult = new Matrices.Mat4d(rotation);
        mtxResult.mul(lookatPivot);
        mtxResult.setTranslation(new Vectors.Vector3d(xInCommonSyst));

        concernedPanel.canvas().setLookAt(mtxResult, null, false);

        // The rendering is optimized before the app state hears about the move, so listeners see
        // the new look-at.
        concernedPanel.optimizeRendering();
        if (concernedPanel.getAppState() != null) {
            concernedPanel.getAppState().processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, concernedPanel);
        }
    }

}

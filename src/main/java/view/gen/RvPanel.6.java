package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvFocusManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.concurrent.TimeUnit;
import javax.swing.JLayeredPane;

import object.misc.RvPovItem;

import octree.OctreeTask;
import org.jogamp.java3d.Transform3D;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import tuples.Points;
import tuples.Vectors;
import ui.edition.RvManipulator;
import ui.immediate.InteractionContext;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

public class RvPanel extends JLayeredPane
implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener,
           Transferable, DragGestureListener, DropTargetListener,
           DragSourceListener, RvDEItemListener,
           RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider, IRvElement4D, IEventConsumer,
           InteractionContext
{
	public static boolean mousedebug = false;

  	protected RvCursorManager m_cursorMgr = null;

  	private boolean oneClickIsActive = false;

  	protected RvAppState m_appState = null;

  	private RvAppState.FrameType m_frameType = RvAppState.FrameType.UNKNOWN;

  	@NotNull
  	protected RvCanvas3D m_canvas;

  	// Bit 0: item edition, bit 1: cursor update, bit 2: hover behavior
  	private long m_actionsToPerformFlag = 0L;

  	private boolean m_bAllowScannedPointPicking = true;
  	private boolean m_bAllowUserControls = true;
  	private boolean m_bAllowItemSelection = true;
  	private boolean m_bAllowItemEdition = true;
  	private boolean m_bShowPointsOfView = true;

  	@NotNull
  	private CameraManipulator m_currentManipulator;

  	@Deprecated
  	protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();


	private void handleRvMouseEvent_mouseMoved(RvPanelActionHelper.RvPanelMouseEvent me)
  	{
  			  			
  		if (me.isConsumed())
  	  			return;
  				
	  	if (mousedebug)
	  		Rvlog.logger.error("handleRvMouseEvent_mouseMoved (ENTRY)");
		  	
		if (!m_bAllowUserControls)
		{		
			return;
		}

	    // timecode only feeds the debug timings logged when mousedebug is on.
	    long timecode = System.currentTimeMillis();
	    
	    // Lecture de l'item en cours
	    RvDEItem templateItem = null;
	    boolean bCreateModeIsOn = false;
	    boolean bConstraintModeIsOn = false;       
	    
	    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

	    RvDEElement selectedElement = editContextManager.concernedDENode();
	    templateItem = editContextManager.getTemplateItem();
	    bCreateModeIsOn = editContextManager.createModeIsOn();
	    bConstraintModeIsOn = editContextManager.constraintModeIsOn();
	    
	    // The flag is rebuilt from zero on every move, so bits from an earlier move never leak in.
	    // By the field's layout, mask 1L tests item edition, 2L cursor update and 4L hover
	    // behavior.
	    m_actionsToPerformFlag = 0;
	    
	    // Create mode counts as started only once the template item has at least one vertex and is
	    // editable in this panel.
	    boolean bInCreateModeAndItemAlreadyInitialized = ( (templateItem != null)  && 
	    													bCreateModeIsOn && 
	    													m_stateManager.allowItemEdition &&
	    													templateItem.isCurrentlyEditable(this, true, true) &&
	    													(templateItem.nbVertices() > 0) );

	if (bInCreateModeAndItemAlreadyInitialized)
		  {
			  if ( selectedElement != null)
			  {
				  m_actionsToPerformFlag = RvUtil.setField((byte) 0, true, m_actionsToPerformFlag);
				  m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);
			  } else
			  {
				  // The cursor bit is set only when adjustCursorOnMouseMove returns true; the
				  // hover bit is set in every case.
				  if (adjustCursorOnMouseMove())
					  m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);	   		  
			  }
			  m_actionsToPerformFlag = RvUtil.setField((byte) 2, true, m_actionsToPerformFlag);
		  } else
		  {
			  if (adjustCursorOnMouseMove())
				  m_actionsToPerformFlag = RvUtil.setField((byte) 1, true, m_actionsToPerformFlag);		  
			  m_actionsToPerformFlag = RvUtil.setField((byte) 2, true, m_actionsToPerformFlag);
		  }        

	    
	    if (mousedebug)
	      Rvlog.logger.debug("getPickedStructurePoint (BEFORE) : " + String.valueOf(System.currentTimeMillis()-timecode));  
	    
	    timecode = System.currentTimeMillis();       	    		  
	    
	    if (RvUtil.isAnyFieldTrue(m_actionsToPerformFlag, 1L))
	    {
    	  RvAppState.getCurrent().ensureApplyQualityOnAllDisplayedPointClouds(false, true);
	    }

	    
	    boolean bSelectionManagerWantsPoint = RvSelectionManager.getCurrent().hasListeners(RvPickPointInfo.PickTypes.MOUSE_HOVER);
	    
	    // A cloud point is needed for item edition, or in create mode when constraint mode is off.
	    boolean bReallyNeedAPointOfTheCloudIfExists = (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)) ||
	    												(editContextManager.createModeIsOn() && !editContextManager.constraintModeIsOn() );

	    
   	// Picking on the reference item is allowed only when the concerned node is a point-of-view
   	// item.
   	boolean bAllowPickingOnReferenceItem = selectedElement instanceof RvPovItem;

	    // Because this is true, the last argument below is always true and the cloud is checked on
	    // every hover, whatever the other two flags say.
	    boolean bOverridePickInHoverMode = true;
	    
   	// pickManager is replaced on every move. updateCursor and mousePressed later read
   	// pickedDetailStation from it, so they see the result of the last hover pick.
   	m_stateManager.pickManager = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, 
    																me.mouseY,
                                                                              selectedElement,
                                                                              m_appState,
                                                                              m_canvas,
                                                                              m_bAllowScannedPointPicking,
                                                                              bAllowPickingOnReferenceItem,
                                                                              m_canvas.pickTolerance(),
   	    		                                                             bOverridePickInHoverMode || bReallyNeedAPointOfTheCloudIfExists || bSelectionManagerWantsPoint);
	    
	    RvPickPointInfo pickedInfo = m_stateManager.pickManager.getPickedPointInfo();
	    RvSelectionManager.getCurrent().pickedCloudRecord(this, pickedInfo, RvPickPointInfo.PickTypes.MOUSE_HOVER);	    	    

	    Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem();
	    boolean bFoundPoint = m_stateManager.pickManager.foundPoint();
	    Object	contributor     = m_stateManager.pickManager.contributor;
	    boolean bIsMagnetized = m_stateManager.pickManager.isMagnetized;
	    String magnetType     = m_stateManager.pickManager.magnetType;
	    
	    // Cleared on every move so a magnetized point from an earlier move is not reused when this
	    // pick is not magnetized.
	    m_stateManager.currentMagnetizedPoint = null;
	    
	    if (bIsMagnetized)
	    {
	    	m_stateManager.currentMagnetizedPoint = m_stateManager.pickManager.pickedPointInCommonSystem();
	    }
	    
	    m_stateManager.currentMagnetType     = magnetType;
	    m_stateManager.currentContributor     = contributor;
	    
	    Vectors.Vector3d clickedDirection = canvas().getClickedDirection(me.mouseX, me.mouseY, null);
	    	    
	    if (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag))
	    {      		      			  
	    	// selectedElement is not null here: bit 0 is only set in the branch above that checked
	    	// selectedElement != null.
	    	RvProject  itempProject    = selectedElement.getRelatedProject();
	    	RvProject  panelProject = getProjectRelatedToCurrentDisplay();
	    	// In this class getProjectRelatedToCurrentDisplay returns null, so isMultiproject is
	    	// false unless a subclass overrides it.
	    	boolean	isMultiproject = (panelProject != null) && (panelProject != itempProject);
	    	editContextManager.setMultiproject(isMultiproject, panelProject, itempProject);
      		      		
    	  		RvPanelActionHelper.processItemEditionMouseMoved(me,
    								                                selectedElement,
    					       					                  m_appState,
    					              						       canvas(), 
    					              						       frameType(), 
    					              						       acquisitionKey(), 
    					                						       m_stateManager, 
    					                						       bConstraintModeIsOn, 
    					                						       m_stateManager.allowItemEdition,
    					                						       m_bAllowItemSelection,          						       
    					                						       m_bAllowScannedPointPicking);      			    	  
	    }
	    
	    if (mousedebug)
	      Rvlog.logger.debug("processItemEditionMouseMoved : " + String.valueOf(System.currentTimeMillis()-timecode));      

	    timecode = System.currentTimeMillis();       
	    {

	    	RvCursor3D cursor = (m_appState != null) ? m_appState.cursor3D() : null;

	    	if ( (cursor != null) && RvUtil.isAnyFieldTrue(2L, m_actionsToPerformFlag))
	    	{
    			cursor.updateMe(aPointInCommonSystem, null, clickedDirection, null, bFoundPoint, canvas().allowPickedStructurePicking());      		    
	    	}		 
	    }            	    

	    if (mousedebug)
	      Rvlog.logger.debug("cursor.updateMe : " + String.valueOf(System.currentTimeMillis()-timecode));      

	    timecode = System.currentTimeMillis();
	    if (RvUtil.isAnyFieldTrue(4L, m_actionsToPerformFlag))
	    {
    		RvPanelActionHelper.manageHoverBehavior(me.mouseX, me.mouseY, m_appState, m_canvas, m_stateManager, m_bShowPointsOfView, allowPopup(), m_stateManager.pickManager);           	        				        
	    }
	    if (mousedebug)
	      Rvlog.logger.debug("manageHoverBehavior : " + String.valueOf(System.currentTimeMillis()-timecode));      
	    
	    timecode = System.currentTimeMillis();
	    
	    // With distance display on, the overlay is redrawn on every move.
	    if ( (m_appState != null) && m_appState.getDistanceEnabled() )
	    {
			// Provoque l'appel à l'overlay
		    canvas().invalidateOverlay();
	    }
	    
	    if (mousedebug)
	      Rvlog.logger.debug("tout le reste : " + String.valueOf(System.currentTimeMillis()-timecode));      
	    
	    timecode = System.currentTimeMillis();

  }
  
    public void updateCursor()
    {
        RvEditContextManager editContextManager;        
        RvDEElement selectedElement = null;
        RvDEItem templateItem = null;
        RvPovItem 	 aPointOfView = null;
 
        editContextManager = RvEditContextManager.getCurrent();     
        selectedElement = editContextManager.concernedDENode();
        
        RvDEItem hoveredItem = m_stateManager.getHoveredItem(); 	  	  	
    	// Without a template item, the hovered item drives the cursor shape.
    	templateItem = RvUtil.defaultIfNull(editContextManager.getTemplateItem(), hoveredItem);     
    	
    	aPointOfView = m_stateManager.highlightedPovItem;
        Object detailStationObject = m_stateManager.pickManager.pickedDetailStation;
   	    
   	    // A hovered point of view that differs from the highlighted one takes over, and the detail
   	    // station is dropped along with the highlighted one.
   	    if ( (hoveredItem instanceof RvPovItem) && (hoveredItem!=aPointOfView) )
	    {
	    	aPointOfView = (RvPovItem)hoveredItem;
	    	detailStationObject = null;
	    }
   	    
    	canvas().updateCursorWRTtheSituation(selectionManWantsPoint() && (selectedElement==null) , editContextManager.createModeIsOn(), (m_stateManager.pickManager.foundPoint()) , templateItem, aPointOfView, detailStationObject,  m_cursorMgr);
	}
    
	protected RvProject getProjectRelatedToCurrentDisplay()
	{
		return null;
	}
    
	private int doubleClickTresholdValue()
	{
		// A longer double-click window, 1000 ms instead of 350 ms, is used when a touch screen is
		// available.
		return Feature.TOUCH_SCREEN.isAvailable() ? 1000  :  350;
	}    

	private void handleRvMouseEvent_mouseClicked(RvPanelActionHelper.RvPanelMouseEvent me)
	{			  		
		if (me.isConsumed())
			return;

		if (me.isRMBInvolved())
		{
  		handleRightButtonClicked(me);
		} else
		{
			// We allow starting only one click processing (Wait for the double click to occur for other clicks)
			if (!oneClickIsActive)  	
			{
				oneClickIsActive = true;
				// The threshold in milliseconds is converted to nanoseconds, e.g. 350 ms gives
				// 350,000,000 ns.
				RvPanelActionHelper.callLater(this::unsetActionAsDoubleClick, TimeUnit.MILLISECONDS.toNanos(doubleClickTresholdValue()), 0L);  
	
				// The click reports the pick taken when the mouse was pressed, not a new pick at
				// the release position.
				RvPickPointInfo pickingSituation = m_stateManager.getPickingSituationWhenMouseWasPressed();
				RvSelectionManager.getCurrent().pickedCloudRecord(this, pickingSituation, RvPickPointInfo.PickTypes.MOUSE_CLICK);
			}
		}  	 		
	}	
	
	protected void handleRvMouseEvent_mousePressed(RvPanelActionHelper.RvPanelMouseEvent me)
	{

  			MouseEvent e = me.mouseEvent;
  			
			if (!m_bAllowUserControls)
			{
				return;
			}

			// The panel becomes active, and the pressed event is dispatched, even when user
			// controls are enabled but the press is later discarded.
			RvFocusManager.getCurrent().setActivePanel( this );
			
  	    dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED, null, e);
	
  	    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
  	    
  	    editContextManager.bMouseActionAlreadyProcessed = false;

  	    RvDEElement selectedItem = RvSelectionManager.getSelectedElement();

  	    // A right press with a selected item stops here, so the pressed position, look-at and
  	    // picking situation keep their previous values.
  	    if (me.isRMBInvolved() && (selectedItem != null) )
  	    {
   	    return;
  	    }
  	    
  	    editContextManager.mouseIsMoved = false;
	
  	    editContextManager.mouseEvent = me;
		          
		editContextManager.mousePressedX = me.mouseX;
		editContextManager.mousePressedY = me.mouseY;
	
		editContextManager.mouseIsPressed = true;
		editContextManager.bMouseActionAlreadyProcessed = false;
	
		Transform3D T = m_canvas.getLookAt();
		
  	  m_stateManager.lookAtWhenMouseWasPressed = T;  	    
  	  m_stateManager.positionWhenMouseWasPressed.set(0.0F, 0.0F, 0.0F);
  	  // Transforming the origin by the look-at transform gives the camera position at press time.
  	  m_stateManager.lookAtWhenMouseWasPressed.transform(m_stateManager.positionWhenMouseWasPressed);
		m_stateManager.clickedDirection = m_canvas.getClickedDirection( me.mouseX, me.mouseY, null);
 		m_stateManager.selectedItemBeforeMousePressed = selectedItem;
	
		double pickTolerance = m_canvas.pickTolerance();
	
		// For a right press no pick is run and this empty manager is kept, so getPickedPointInfo
		// may return null, hence the null check below.
		RvPickingManager pickRes = new RvPickingManager(m_canvas);
		
	    if (!me.isRMBInvolved())
		{
			// m_actionsToPerformFlag still holds what the last mouse move computed;
			// resumeMouseReleased clears it to 0, so a press with no move in between does not
			// count as item edition.
			boolean bReallyNeedAPointOfTheCloudIfExists = (RvUtil.isAnyFieldTrue(1L, m_actionsToPerformFlag)) ||
														  ( (editContextManager.createModeIsOn()) && !editContextManager.constraintModeIsOn() );

			boolean bDoCheckcloud = bReallyNeedAPointOfTheCloudIfExists || selectionManWantsPoint();
			
			pickRes = RvPanelActionHelper.getPickedStructurePoint(me.mouseX, 
					                                                me.mouseY, 
					                                                selectedItem, 
					                                                m_appState, 
					                                                m_canvas,
					                                                m_bAllowScannedPointPicking,
					                                                false,
					                                                pickTolerance,
					                                                bDoCheckcloud );        
		}
	
		RvPickPointInfo info = pickRes.getPickedPointInfo();
	
  		if (info != null)
  			info.type = RvPickPointInfo.PickTypes.MOUSE_CLICK;
	
  		m_stateManager.setPickSituationWhenMouseWasPressed(info);
	
		if (selectedItem != null)
		{
			// This reads the before-press element set while it still holds the previous press's
			// content; it is only refreshed from the selected item further down. The raised
			// tolerance of 20 is used only by the pivot pick below.
			if (m_stateManager.getSelectedItemElementsBeforeMousePressed().isSomeElementPicked())
  		  		pickTolerance = 20.0;
			
	    RvPickElem bestPick = pickRes.pickedElementsConcernedItem.getBestPickElem();
	
		m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed = ((bestPick != null) || m_canvas.isItemUnderTheMouse(me.mouseX, me.mouseY, selectedItem));
		} else
		{
			m_stateManager.mouseWasOnSelectedItemWhenMouseWasPressed = false;
			if (m_stateManager.highlightedPovItem != null)	  		
			{
  			Object detailStationObject = m_stateManager.pickManager.pickedDetailStation;
  			
        if (detailStationObject instanceof RvPanelPointOfView)
        {     	
        	Rvlog.logger.debug("mousePressed => camembert : " + ((RvPanelPointOfView)detailStationObject).customName());
        }
       }
      }
	
		// Sauvegarde des éléments picked BEFORE MOUSE PRESSED
		if (m_stateManager.selectedItemBeforeMousePressed != null)
		{
	  	  m_stateManager.getSelectedItemElementsBeforeMousePressed().clone(m_stateManager.selectedItemBeforeMousePressed.getSelectedElements());
		}
		
		m_stateManager.getSelectedItemElementsBeforeMousePressed().setSrcCanvas(m_canvas);
		
  	  if (mousedebug)
  		  Rvlog.logger.debug("mousePressed => selectedItemElementsWhenMouseWasPressed is being RESET");
  	  
  	  // Reset first so that with no selected item this set stays empty rather than keeping an
  	  // older pick.
  	  m_stateManager.getSelectedItemElementsWhenMouseWasPressed().reset();
		
		m_stateManager.getSelectedItemElementsWhenMouseWasPressed().setSrcCanvas(m_canvas);
		
		if (selectedItem != null)
		{
  		  if (mousedebug)
  			  Rvlog.logger.debug("mousePressed => selectedItemElementsWhenMouseWasPressed is being UPDATED with selected item");
  		  
  		  m_stateManager.getSelectedItemElementsWhenMouseWasPressed().clone(pickRes.pickedElementsConcernedItem);    	  
		}
		
		// Pick a rotation pivot under the mouse in 3D view
		if (frameType() == RvAppState.FrameType.VIEW3D
				&& m_currentManipulator.isEngaged(ManipulatorFirstPerson.BIND_MOUSE_PICK_PIVOT_ROTATE_3D))
		{
				boolean bFoundPoint = false;
				
				RvPickingManager pickingMgr = RvUtilPicking.getHoveredStructure(me.mouseX, 
                                     me.mouseY, 
                                     m_canvas, 
                                     selectedItem, 
                                     m_bAllowScannedPointPicking, 
				         		     true,
                                     editContextManager.isMagnetismUsed(),
                                     20.0,
                                     pickTolerance,		                           
                                     RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality,
                                     true);
		
				Points.Point3d aPointInCommonSystem = pickingMgr.pickedPointInCommonSystem(); 
		
				if (aPointInCommonSystem != null)
				{
					// A picked point at exactly (0,0,0) is treated as no hit.
					if ((aPointInCommonSystem.x ==0.0) && (aPointInCommonSystem.y ==0.0) && (aPointInCommonSystem.z ==0.0) )
		    			bFoundPoint = false;
		    		  		else
		    			bFoundPoint = true;
				} else
		    	bFoundPoint = false;			
	
		        Points.Point3d eye = m_canvas.getCameraCoordinates(null);
		        
				Vectors.Vector3d clickedDirection = null;
		
				switch (m_frameType)
				{
					case VIEW3D:
							clickedDirection = m_canvas.getClickedDirection( me.mouseX, me.mouseY, null);
		    		  		  	  
							Vectors.Vector3d lookAtDirection = new Vectors.Vector3d();
							Points.Point3d C = new Points.Point3d();
							Vectors.Vector3d up = new Vectors.Vector3d();
		
							m_canvas.getLookAtParameters(lookAtDirection, C, up, null);
		  		          
							// When nothing structural was hit, fall back to the picked
							// non-contributor point, with the same origin rule.
							if (!bFoundPoint)
						{
				    	aPointInCommonSystem = pickingMgr.pickedNonContributorPointInCommonSystem;
				    	
				    	if (aPointInCommonSystem != null)
				    	{
				    		if ((aPointInCommonSystem.x ==0.0) && (aPointInCommonSystem.y ==0.0) && (aPointInCommonSystem.z ==0.0) )
				    			bFoundPoint = false;
				    		  		else
				    			bFoundPoint = true;
						} else
				    	bFoundPoint = false;
						}

		  		          if (bFoundPoint)
		  		          {
		  		          // The eye-to-pivot distance is stored before the pivot moves, e.g. eye
		  		          // (0,0,10) and point (0,0,2) give 8.
		  		          m_canvas.setDistVisee((float)RvUtilGeom.distance(eye, aPointInCommonSystem));

				 		  Rvlog.logger.debug("getHoveredPointOfTheCloud (in COMMON) : eye = " + RvUtil.getStringCoordinatesNoUnit(m_canvas.getCameraCoordinates(null), " ") + ", dir = " + RvUtil.getStringCoordinatesNoUnit(clickedDirection, " ") + ", picked = " + RvUtil.getStringCoordinatesNoUnit(aPointInCommonSystem, " "));
		  		          m_canvas.setRotationPivot(aPointInCommonSystem.x, aPointInCommonSystem.y, aPointInCommonSystem.z, null);
		  		          }
		  		        	  
		  		          break;
					default:
						break;
				} // end switch
	    	
				// Pivot picking and hovered-element selection are exclusive: the edition branch is
				// an else-if, so one press never does both.
				editContextManager.bMouseActionAlreadyProcessed = true;		
		} else if ( (selectedItem != null) && 
				(m_stateManager.allowItemEdition) && 
				(selectedItem.isCurrentlyDisplayedAndEditable(this))		
			    )
		{
			boolean bCreateModeIsOn = (editContextManager != null) ? editContextManager.createModeIsOn() : false;
			
			boolean bInsertVertexModeIsOn = (m_stateManager.selectedItemBeforeMousePressed instanceof RvDEItem)  
		        	            				&& ((RvDEItem)m_stateManager.selectedItemBeforeMousePressed).insertVertexMode();

	    	String actionType = "";
	    
			// Si l'item était déjà sélectionné et qu'aucun élément n'est pointé
			if ( 
	             (m_stateManager.selectedItemBeforeMousePressed != null) 
	             && !bInsertVertexModeIsOn
	             && !bCreateModeIsOn
	             && !m_stateManager.getSelectedItemElementsBeforeMousePressed().isSomeElementPicked()
	           )
			{
				actionType = "SELECT HOVERED ELEMENT";				
	       	} 

			switch(actionType)
			{
    			case "SELECT HOVERED ELEMENT":	 
    	    		RvPanelActionHelper.selectItemHoveredElement(m_appState, me.mouseX, me.mouseY, m_canvas, m_stateManager);
    	    		break;
			}
		}
	
		if (selectedItem != null)
			RvManipulator.prepareManipulator(selectedItem, editContextManager.mouseEvent);                          
	}   
	
	private boolean     selectionManWantsPoint()
	{
	    boolean bSelectionManagerWantsPoint = RvSelectionManager.getCurrent().hasListeners(RvPickPointInfo.PickTypes.MOUSE_CLICK);
	    return bSelectionManagerWantsPoint;
	}
	
	protected void resumeMouseReleased()
	{
		RvEditContextManager editContextManager;
		editContextManager = RvEditContextManager.getCurrent();
		
		// Item edition is restored from the panel setting on every release.
		m_stateManager.allowItemEdition = m_bAllowItemEdition;
        
        editContextManager.bMouseActionAlreadyProcessed = true;
        
        editContextManager.mouseIsDragged = false;
        editContextManager.camembertIsDragged = false;
        editContextManager.mouseIsMoved = false;        
        m_stateManager.mousePositionWhenDragBegan = null;
        m_stateManager.additionalDataWhenDragBegan = null;
        
        m_stateManager.selectedItemWasModifiedDuringMouseAction = false;
    
		// Clearing the flags means the next press sees no item edition until a move recomputes
		// them.
		m_actionsToPerformFlag = 0;
  	updateStationDisplay();
  	updateBilboardDisplay();    	
	}

    public void ensureApplyQualityOnDisplayedPointCloud(boolean bAskForQuality, boolean bFireEvent)
	{
	    OctreeTask octreeTask = canvas().getSceneGraphManager().getOctreeTask();
	    // Without an octree task nothing is applied; bFireEvent also asks it to refresh the
	    // displayed nodes.
	    if (octreeTask!=null)
	    {
	    	octreeTask.setApplyQuality(bAskForQuality);
	    	if (bFireEvent)
	    		octreeTask.updateOctreeNodesDisplayed();
	    }
	}
}

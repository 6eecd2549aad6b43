/*
 * Static helper behind the 3D panels' mouse handling: panels wrap AWT events in RvPanelMouseEvent
 * and queue them with pushEvent. A single scheduled thread drains the queue every 50 ms, merges
 * runs of moves and wheel turns per panel, and hands each resulting event back to its panel's
 * handleRvMouseEvent. The same thread runs, every 100 ms, the callbacks registered through
 * callLater, loopCall and throttleCall. The remaining static methods are called from panel
 * handlers. They turn a picking result into item creation, vertex editing, vertex insertion or
 * selection changes, and turn hover results into highlighting and tooltip popups. Most of them
 * read and write the shared RvPanelStateManager.
 */
package view.gen;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemUpdater;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import object.misc.RvPovItem;

import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.RvPopupContent;
import util.components.popup.RvPopupMenu;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;

/**
 * Holds only static members and nested types; the event queue, the delayed-call list and the
 * executor are process-wide and shared by every panel.
 */
public class RvPanelActionHelper {

	// gestion des events souris

	public static class RvPanelMouseEvent {
		/**
		 * Null when the event was built with the no-arg constructor; the coordinates, modifier
		 * flags and wheel fields must then be filled in by the caller.
		 */
		@Nullable
		public final MouseEvent mouseEvent;
		/**
		 * In manageMouseEvents, MOUSE_DRAGGED, MOUSE_MOVED and MOUSE_WHEEL_MOVED events can be
		 * merged. Every other type is delivered one by one and in order.
		 */
		public enum Type {
			MOUSE_PRESSED,
			MOUSE_CLICKED,
			MOUSE_DOUBLE_CLICKED,
			MOUSE_DRAGGED,
			MOUSE_MOVED,
			MOUSE_WHEEL_MOVED,
			MOUSE_RELEASED
		}
		/**
		 * eventType selects the merge rule in manageMouseEvents, and sourcePanel is the panel
		 * whose handleRvMouseEvent receives the event.
		 */
		public Type eventType;
		public RvPanel sourcePanel;
		/**
		 * Copied from MouseEvent.getX, so it is relative to the source component;
		 * manageMouseEvents may overwrite it on a pending wheel event with the position of a later
		 * move.
		 */
		public int mouseX; // for management of delayed events
		public int mouseY; // for management of delayed events
		public int mouseWheelScrollType; // for management of delayed events
		/**
		 * When wheel events are merged, the last one kept carries the sum of all their units; for
		 * example 1, 1 and 2 become a single event with 4.
		 */
		public int mouseWheelUnitsToScroll; // for management of delayed events

		/**
		 * Stay false when no MouseEvent is given to the constructor.
		 */
		public boolean isControlDown = false;
		public boolean isAltDown = false;
		public boolean isShiftDown = false;

		/**
		 * Without a wrapped MouseEvent the stored mouseX/mouseY are returned unchanged, with no
		 * conversion to screen coordinates.
		 */
		public Point getScreenMousePosition() {
			if(mouseEvent == null) {
				return new Point(mouseX, mouseY);
			}
			return mouseEvent.getLocationOnScreen();
		}

		/**
		 * Passes mouseEvent straight to isButtonInvolved, so these three checks need an event
		 * built from a real MouseEvent.
		 */
		public boolean isLMBInvolved() {
			return isButtonInvolved(mouseEvent, MouseEvent.BUTTON1);
		}

		public boolean isMMBInvolved() {
			return isButtonInvolved(mouseEvent, MouseEvent.BUTTON2);
		}

		public boolean isRMBInvolved() {
			return isButtonInvolved(mouseEvent, MouseEvent.BUTTON3);
		}

		/**
		 * Panel state that isSelectedElementUnderMouse reads: the item selected before the press
		 * and the elements picked at press time.
		 */
		public RvPanelStateManager state;

		/**
		 * Set by consume or consumeIfTrue and only read back by isConsumed; no method here clears
		 * it.
		 */
		private boolean m_bConsumed = false;

		/**
		 * Maps a field name to printable text for toString. A null field gives the string "null",
		 * so it is still printed. Unknown names and names with no case, such as sourcePanel or
		 * m_bConsumed, give null and are skipped.
		 */
		public String getValue(String nameField) {
			if(nameField == null) {
				return null;
			}
			switch(nameField) {
			case "eventType": {
				return eventType != null ? eventType.toString() : "null";
			}
			case "mouseEvent": {
				return mouseEvent != null ? mouseEvent.toString() : "null";
			}
			case "state": {
				return "RvPanelStateManager from RvPanelMouseEvent : " + (state != null ? state.toString() : "null");
			}
			case "isControlDown": {
				return Boolean.toString(isControlDown);
			}
			case "isShiftDown": {
				return Boolean.toString(isShiftDown);
			}
			case "isAltDown": {
				return Boolean.toString(isAltDown);
			}
			case "mouseX": {
				return Integer.toString(mouseX);
			}
			case "mouseY": {
				return Integer.toString(mouseY);
			}
			case "mouseWheelScrollType": {
				return Integer.toString(mouseWheelScrollType);
			}
			case "mouseWheelUnitsToScroll": {
				return Integer.toString(mouseWheelUnitsToScroll);
			}
			default: {
				return null;
			}
			}

		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// getDeclaredFields lists only this class's own fields, and the JVM does not promise
			// their order, so the output lines may come in any order.
			final Field[] fields = RvPanelMouseEvent.class.getDeclaredFields();
			for(Field f : fields) {
				String text = getValue(f.getName());
				if(text != null) {
					builder.append(f.getName());
					builder.append(" : ");
					builder.append(text);
					builder.append("\n");
				}
			}

			return builder.toString();
		}

		/**
		 * Builds an event with no MouseEvent: coordinates 0, flags false. Used for events whose
		 * data is set field by field.
		 */
		public RvPanelMouseEvent() {
			this(null);
		}

		/**
		 * mouseEvent is final, so it is assigned before the null check and the rest of the copy is
		 * skipped for a null event.
		 */
		public RvPanelMouseEvent(@Nullable MouseEvent me) {
			this.mouseEvent = me;
			if(this.mouseEvent == null) {
				return;
			}
			this.isAltDown = me.isAltDown();
			this.isControlDown = me.isControlDown();
			this.isShiftDown = me.isShiftDown();
			this.mouseX = me.getX();
			this.mouseY = me.getY();
		}

		/**
		 * Counts a button as involved when it is the event's own button or its down mask is set in
		 * the extended modifiers. A drag with the left button held therefore matches BUTTON1
		 * whatever getButton reports. A release matches only through getButton, because the
		 * released button's mask is already cleared.
		 */
		public static boolean isButtonInvolved(final MouseEvent me, final int iButton) {
			if(iButton == me.getButton()) {
				return true;
			}
			if((InputEvent.getMaskForButton(iButton) & me.getModifiersEx()) != 0) {
				return true;
			}
			return false;
		}

		/**
		 * Needs state and sourcePanel to be set. An overlay vertex picked at press time is tested
		 * by pixel distance against the overlay tolerance. Otherwise a picked 3D vertex is tested
		 * through isItemVertexUnderMouse. With no item or both indices at -1 the result is false.
		 */
		public boolean isSelectedElementUnderMouse() {
			final RvDEElement concernedItem = state.selectedItemBeforeMousePressed;
			RvCanvas3D canvas = this.sourcePanel.canvas();
			final RvPickingItemElements pickElemCurrent = state.getSelectedItemElementsWhenMouseWasPressed();
			double pickTolerance = canvas.pickTolerance();
			double pickToleranceOverlay = canvas.pickToleranceOverlay();
			int overlayVertexIndex = pickElemCurrent.getOverlayVertexIndex();

			final int mousePosX = mouseX, mousePosY = mouseY;

			Point2i pointOverlay;
			boolean bTheVertexIsUnderTheMouse = false;
			if(overlayVertexIndex != -1 && concernedItem != null) {
				pointOverlay = concernedItem.vertexOverlay(overlayVertexIndex, canvas);
				if(pointOverlay == null) {
					bTheVertexIsUnderTheMouse = false;
				} else {
					// Plain pixel distance: an overlay point at (100,50) with the mouse at
					// (103,54) gives 5, which counts as under the mouse only if the tolerance is
					// above 5.
					double dist = Math.sqrt(  (pointOverlay.x - mousePosX)*(pointOverlay.x - mousePosX) + (pointOverlay.y - mousePosY)*(pointOverlay.y - mousePosY) );
					if (dist<pickToleranceOverlay) {
						bTheVertexIsUnderTheMouse = true;
					}
				}
			} else {
				final int vertexIndex = pickElemCurrent.getVertexIndex();
				if(vertexIndex != -1 && concernedItem != null) {
					Point3d pointVWinCommonSys = concernedItem.getCopyVertexInCommonSystem(vertexIndex);
					return isItemVertexUnderMouse(mousePosX, mousePosY, canvas, state, concernedItem, pickTolerance, pointVWinCommonSys);
				}
			}
			return bTheVertexIsUnderTheMouse;
		}

		/**
		 * returns true, to allow writting in the same statement
		 * @return
		 */
		public boolean consume() {
			this.m_bConsumed = true;
			return true;
		}

		/**
		 * returns bConsume, to allow writting in the same statement
		 * @return
		 */
		public boolean consumeIfTrue(final boolean bConsume) {
			if(bConsume) {
				consume();
			}
			return bConsume;
		}

		/**
		 * True once consume or consumeIfTrue(true) has been called on this event.
		 */
		public boolean isConsumed() {
			return this.m_bConsumed;
		}
	}

	// variables de controle de la gestion souris

	static private long periodMillisec = 50;
	/**
	 * Gives the executor's single worker thread a fixed name so it can be recognised in thread
	 * dumps.
	 */
	private final static ThreadFactory factory =
			new ThreadFactory() {
				@Override public Thread newThread(Runnable r) {
					Thread ret =  new Thread( r );
					ret.setName("RvPanel mouse event thread");
					return ret;
				}
			};
	/**
	 * One worker thread: the mouse drain, the delayed-call pass and every submitCallable task run
	 * one after another, never at the same time as each other.
	 */
	final static private ScheduledExecutorService s_mouseEventManager = Executors.newSingleThreadScheduledExecutor( factory );
	/**
	 * manageMouseEvents replaces this list with a new empty one when it drains it, so pushEvent
	 * keeps filling a fresh list while the old batch is dispatched.
	 */
	@NotNull
	static private List<RvPanelMouseEvent> s_eventStack = new ArrayList<RvPanelMouseEvent>();
	/**
	 * Fixed-rate drain every 50 ms, first run right away. If one run overruns, the next starts
	 * late rather than in parallel. A run that throws ends the periodic task, which is why
	 * pushEvent checks it and schedules it again.
	 */
	static private ScheduledFuture<?> s_schedule = s_mouseEventManager.scheduleAtFixedRate(RvPanelActionHelper::manageMouseEvents, 0, periodMillisec, TimeUnit.MILLISECONDS);
	/**
	 * Delayed-call pass every 100 ms (50 shifted left once); this sets the finest grain at which
	 * callLater and throttleCall delays are honoured.
	 */
	private static ScheduledFuture<?> s_schedule2 = s_mouseEventManager.scheduleAtFixedRate(RvPanelActionHelper::manageDelays, 0, periodMillisec<<1, TimeUnit.MILLISECONDS);

	/**
	 * The task is queued on the mouse event thread behind the periodic passes; the Future gives
	 * its result or exception.
	 */
	public static <T> Future<T> submitCallable(Callable<T> c) {
		return s_mouseEventManager.submit(c);
	}

	/**
	 * Runnable form of submitCallable; the Future's get returns null on success.
	 */
	public static Future<?> submitCallable(Runnable r) {
		return s_mouseEventManager.submit(r);
	}

	/**
	 * Runs due delayed calls on the mouse event thread. The list is copied under the lock and the
	 * calls run outside it, so a call may add calls through callLater or loopCall; those are first
	 * seen on the next pass. A one-shot call is removed after it has run, and a looping one stays.
	 * Error is caught too. If a call throws, it is logged and the pass goes on; a one-shot call
	 * that threw is removed as well.
	 */
	private static void manageDelays() {

		try {
			List<DelayedRunnable> temp;
			synchronized (m_delayedCalls) {
				// work on a copy, the list itself is not modified at this stage
				temp = RvUtil.uncheckedCastList((List) m_delayedCalls.clone(), DelayedRunnable.class);
			}
			// Read once per pass, so every call in the snapshot is judged against the same
			// instant.
			long now = System.nanoTime();
			for( DelayedRunnable dc : temp)  {
				if( dc.canCallNow( now ) ) {
					try {
						dc.run();
					} catch(Error | Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
					}
					// DelayedRunnable does not override equals, so remove matches by identity and
					// drops exactly this entry, even when the same Runnable was registered twice.
					// A LoopedRunnable keeps its first due time, so once due it runs on every
					// pass.
					if( !dc.loop() ) {
						synchronized (m_delayedCalls) {
							m_delayedCalls.remove(dc);
						}
					}
				}
			}


		} catch(Error | Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

	}

	/**
	 * Runs on the mouse event thread. Takes the pending batch under the lock and dispatches it
	 * outside the lock, merging moves and wheel turns. Example for one panel, batch [moveA, moveB,
	 * press, wheel+1, wheel+2, moveF]: moveB is sent and moveA dropped. The press comes next. The
	 * second wheel event becomes +3 and takes F's position. At the end moveF is sent, then the
	 * wheel event.
	 */
	private static void manageMouseEvents() {
		try {

			// Taking the list and swapping in a new one happen in one lock, so an event pushed at
			// the same moment lands in exactly one batch.
			List<RvPanelMouseEvent> theStack = null;
			synchronized (s_eventStack) {
				if(s_eventStack.isEmpty()) {
					return;
				}
				theStack = s_eventStack;
				s_eventStack = new ArrayList<RvPanelMouseEvent>();
			}

			// si la pile n'est pas vide, on forme l'evenement 
			// et on le traite

			// recherche du type d'evenement 
			// note : in fine, s'il y a un move, ce sera le dernier

			RvPanelMouseEvent lastMoveEvent = null;
			RvPanelMouseEvent lastWheelEvent = null;


			for(RvPanelMouseEvent me : theStack) {


				// A change of source panel flushes the pending move of the previous panel first;
				// merging never crosses panels.
				if(lastMoveEvent != null && me.sourcePanel != lastMoveEvent.sourcePanel) {
					lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent);
					lastMoveEvent = null;
				}

				// The same flush for a pending wheel turn, so units from two panels are never
				// added together.
				if(lastWheelEvent != null && me.sourcePanel != lastWheelEvent.sourcePanel) {
					lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);
					lastWheelEvent = null;
				}

				if(me.eventType == RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED) {
					if(lastWheelEvent != null) {
						// Adds the earlier pending units into the newer event, which becomes the
						// one kept; the earlier one is dropped.
						me.mouseWheelUnitsToScroll += lastWheelEvent.mouseWheelUnitsToScroll;
					}
					lastWheelEvent = me;
				} else if(me.eventType == RvPanelMouseEvent.Type.MOUSE_DRAGGED ||
						me.eventType == RvPanelMouseEvent.Type.MOUSE_MOVED) {
					// A later move updates the pending wheel event's position, so the wheel is
					// dispatched with the newest pointer location.
					if(lastWheelEvent != null) {
						lastWheelEvent.mouseX = me.mouseX;
						lastWheelEvent.mouseY = me.mouseY;
					}
					lastMoveEvent = me;
				} else {
					// Presses, clicks, double clicks and releases act as barriers. The pending
					// move and then the pending wheel turn are delivered before them, so the
					// handlers see them in the order the user made them.
					if(lastMoveEvent != null) {
						lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent);
						lastMoveEvent = null;
					}
					if(lastWheelEvent != null) {
						lastWheelEvent.mouseX = me.mouseX;
						lastWheelEvent.mouseY = me.mouseY;
						lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);
						lastWheelEvent = null;
					}
					me.sourcePanel.handleRvMouseEvent(me);
				}

			}

			// End of batch: the last move goes out before the merged wheel turn, the same order as
			// at a barrier.
			if(lastMoveEvent != null) {
				lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent);
			}

			if(lastWheelEvent != null) {
				lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);
			}

			return;
		}catch(Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Lock order is s_eventStack, then s_schedule. If the drain task was cancelled or has ended,
	 * it is scheduled again before the event is queued, so a queued event always has a drain task
	 * to pick it up.
	 */
	public static void pushEvent(RvPanelMouseEvent me, MouseEvent e) {
		synchronized (s_eventStack) {
			synchronized (s_schedule) {
				if(s_schedule == null || s_schedule.isCancelled() || s_schedule.isDone()) {
					Rvlog.logger.debug("CREATING A NEW SCHEDULER");
					s_schedule = s_mouseEventManager.scheduleAtFixedRate(()->manageMouseEvents(), 0, periodMillisec, TimeUnit.MILLISECONDS);
				}
			}
			s_eventStack.add(me);
		}
	}

	public static int MouseDirectionSpeedRotation = 5;
	public static int MouseDirectionSpeedZoom = 5;


	/**
	 * Guarded by synchronizing on the list itself. Readers iterate over a shallow clone so that
	 * running callbacks can register or remove calls without hitting a concurrent modification.
	 */
	private final static ArrayList<DelayedRunnable> m_delayedCalls = new ArrayList<DelayedRunnable> (50) ;

	/**
	 * Mouse-move edit path: sends the pick manager's current point to updateItem as a non-click
	 * update, with ghost mode and the no-match indication on. The 3D cursor is updated and cursor
	 * management is left off. Nothing happens with no selected item, or when the item refuses
	 * editing for the view's locator or for this panel.
	 */
	public static void processItemEditionMouseMoved(RvPanelMouseEvent me, 
			RvDEElement selectedItem,
			RvAppState appState,
			RvCanvas3D canvas,
			RvAppState.FrameType frameType,
			String acquisitionKey,
			RvPanelStateManager stateManager,
			boolean bConstraintModeIsOn,
			boolean bAllowItemEdition,
			boolean bAllowItemSelection,
			boolean bAllowScannedPointPicking) {
		RvPanel panel = canvas.panel();
		RvPov pov = canvas.getPointOfView();
		RvLocator locator = null;
		if(pov  != null) {
			locator = pov.usedLocator();
		}

		if(selectedItem == null) {
			return;
		}

		// The panel check wins when the canvas has a panel; the frame type is only the fallback
		// for canvases without one.
		boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);

		if(selectedItem.itemCanBeEdited(locator)  && bAllowsEditingInThisFrame)  {
			// mise a jour de la pile de modif
			
			Point3d aPointInCommonSystem = stateManager.pickManager.pickedPointInCommonSystem();
			boolean bFoundPoint = stateManager.pickManager.foundPoint();
			boolean bPickedPointIsReliable = stateManager.pickManager.pickedPointIsReliable;
			boolean bIsMagnetized = stateManager.pickManager.isMagnetized;
			String magnetType = stateManager.pickManager.magnetType;
			boolean bClicked = false;
			boolean bSetGhostMode = true;
			boolean bIndicateNoMatchIfPointCloudIsRequired = true;
			boolean bManageCursorAfterUpdating = false;
			boolean bUpdateCursor3DAfterUpdating = true;


			// -1/-1 marks "no drag in progress" when the state has no drag start position.
			int mousePosPivotX = -1;
			int mousePosPivotY = -1;

			if(stateManager.mousePositionWhenDragBegan != null) {
				mousePosPivotX = stateManager.mousePositionWhenDragBegan[0];
				mousePosPivotY = stateManager.mousePositionWhenDragBegan[1];
			}

			updateItem(selectedItem, bClicked, 
					bConstraintModeIsOn, me, mousePosPivotX, mousePosPivotY, 
					aPointInCommonSystem, bFoundPoint, bPickedPointIsReliable, bSetGhostMode,
					bIndicateNoMatchIfPointCloudIsRequired, bManageCursorAfterUpdating, bUpdateCursor3DAfterUpdating, 
					bIsMagnetized, magnetType, appState, canvas);

		}  

	}

	/**
	 * Called with the current mouse position. Checks whether the element picked before the press,
	 * an overlay vertex or else a 3D vertex, is still under the mouse. It stores that index, or
	 * -1, in the press-time element record. If neither index is set, that record keeps its
	 * previous vertex and overlay indices.
	 */
	public static void selectItemHoveredElement(
			RvAppState appState,
			int mouseX, int mouseY, 
			RvCanvas3D canvas,
			RvPanelStateManager stateManager) {


		//if an item is selected and the cursor hoover one of its vertex, then mark this vertex as the current element
		final RvCursor3D cursor = (appState != null) ? appState.cursor3D() : null;

		RvDEElement concernedItem = stateManager.selectedItemBeforeMousePressed;

		if(concernedItem == null) {
			return;
		}

		final RvPickingItemElements pickElemAtStart = stateManager.getSelectedItemElementsBeforeMousePressed();


		double pickTolerance = canvas.pickTolerance();
		double pickToleranceOverlay = canvas.pickToleranceOverlay();
		// When something was already picked before the press, both tolerances become a fixed 20
		// pixels, replacing the canvas values whether larger or smaller.
		if(pickElemAtStart.getBestPickElem() != null) {
			pickTolerance = 20;
			pickToleranceOverlay = 20;
		}


		// For point-like items the start record is rebuilt from the item's own selected vertex and
		// overlay vertex, not from what the earlier pick stored.
		if(concernedItem.isPointLike()) {
			//for a PointLike concernedItem, the start elements are taken from the item's selected vertex
			pickElemAtStart.reset();
			pickElemAtStart.setSrcCanvas(canvas);
			pickElemAtStart.setVertexIndex( concernedItem.selectedVertexIndex() );
			pickElemAtStart.setOverlayVertexIndex( concernedItem.selectedVertexOverlayIndex(canvas) );
		}

		final RvPickingItemElements pickElemCurrent = stateManager.getSelectedItemElementsWhenMouseWasPressed();

		pickElemCurrent.setSrcCanvas(canvas);		

		Point2i pointOverlay;
		int overlayVertexIndex = pickElemAtStart.getOverlayVertexIndex();
		int vertexIndex = pickElemAtStart.getVertexIndex();

		// An overlay vertex takes precedence: the 3D vertex index is not examined at all when an
		// overlay index is set.
		if(overlayVertexIndex != -1) {
			pointOverlay = concernedItem.vertexOverlay(overlayVertexIndex, canvas);
			if(pointOverlay == null) {
				pickElemCurrent.setOverlayVertexIndex(-1);
			} else {
				// Same pixel distance as in isSelectedElementUnderMouse; for example, 5 pixels is
				// a hit with the tolerance of 20 used after a prior pick.
				double dist = Math.sqrt(  (pointOverlay.x - mouseX)*(pointOverlay.x - mouseX) + (pointOverlay.y - mouseY)*(pointOverlay.y - mouseY) );
				if (dist<pickToleranceOverlay) {
					pickElemCurrent.setOverlayVertexIndex(overlayVertexIndex);
				} else {
					pickElemCurrent.setOverlayVertexIndex(-1);
				}
			}
		} else if(vertexIndex != -1) {
			Point3d pointVWinCommonSys = concernedItem.getCopyVertexInCommonSystem(vertexIndex);
			boolean bTheVertexIsUnderTheMouse = isItemVertexUnderMouse(mouseX, mouseY, canvas, stateManager, concernedItem, pickTolerance, pointVWinCommonSys);

			if(bTheVertexIsUnderTheMouse) {
				pickElemCurrent.setVertexIndex(vertexIndex);
				// Distance in common-system units from the camera to the vertex, so the 3D cursor
				// is placed at the depth of the grabbed vertex.
				double realDist = RvUtilGeom.distance(pointVWinCommonSys, canvas.getCameraCoordinates(null));
				if(cursor != null) {
					cursor.setDistanceToViewer(realDist);
				}
			} else {
				pickElemCurrent.setVertexIndex(-1);
			}
		}


	}

	/**
	 * Two tests. Point-like items are tested in 3D: a point is found with
	 * RvUtilGeom.intersectionDroitePlan from the vertex, the unit camera-to-vertex vector, the
	 * camera position and the state's clickedDirection. It is a hit when that point lies within
	 * radiusWhenPointLike of the vertex. Other items compare pixel distance to the projected
	 * vertex with pickTolerance. A null vertex is never a hit.
	 */
	private static boolean isItemVertexUnderMouse(int mouseX, int mouseY, RvCanvas3D canvas, RvPanelStateManager stateManager, RvDEElement concernedItem,
			double pickTolerance, Point3d pointVWinCommonSys) {
		if(pointVWinCommonSys == null) {
			return false;
		}
		if(concernedItem.isPointLike()) {
			double defaultRadius=concernedItem.radiusWhenPointLike();
			Point3d C = canvas.getCameraCoordinates(null);
			Vector3d CP = new Vector3d(pointVWinCommonSys.x - C.x, pointVWinCommonSys.y - C.y, pointVWinCommonSys.z - C.z);
			Vector3d n = new Vector3d();
			n.normalize(CP);
			Point3d inter = RvUtilGeom.intersectionDroitePlan(pointVWinCommonSys, n, C, stateManager.clickedDirection );
			double dist = RvUtilGeom.distance(inter, pointVWinCommonSys);
			if(dist < defaultRadius) {
				return true;
			}
			return false;

		} else {
			Point2d pointProjImagePlate = canvas.get3DTo2DPoint(pointVWinCommonSys);

			// Pixel test example: the vertex projects to (200,120) and the mouse is at (206,128),
			// so the distance is 10, a hit only when pickTolerance is above 10.
			double dist = Math.sqrt(  (mouseX - pointProjImagePlate.x)*(mouseX - pointProjImagePlate.x) + (mouseY - pointProjImagePlate.y)*(mouseY - pointProjImagePlate.y) );
			if (dist<pickTolerance) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Click handling while create mode is on. If a DE node is selected and the selected item has
	 * the template's class, that node is the one updated. With no node selected, the template item
	 * is filled in, added to the project's DE, selected and announced, then updated. After the
	 * update, create mode ends once the item reports it is fully created.
	 */
	private static void updateItemInCreationMode(boolean bClicked, RvPanelMouseEvent me,
			int[] mousePosPivot,
			Point3d aPointInCommonSystem, boolean bFoundPoint, boolean bPickedPointIsReliable,
			RvAppState appState, RvCanvas3D canvas, RvAppState.FrameType frameType, String acquisitionKey,
			RvDEElement selectedItem, 
			boolean bIsMagnetized, String magnetType,
			Path siteStructureNodePath, RvProject project) {

		RvDEElement itemToUpdate = null;
		boolean bAllowEdit = true;

		if(appState == null) {
			return;
		}

		final Point3d aPointInDataSys = IRvProject.common2Data(aPointInCommonSystem, project);

		final RvDE relatedDE = project.getDE();

		// mise a jour de la pile de modif - cas de la creation d'items -
		final RvPanel panel = canvas.panel();

		// The constraint flag passed to updateItem comes from the edit context here, not from a
		// parameter.
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean bConstraintModeIsOn = editContextManager.constraintModeIsOn();
		final RvDEElement selectedDENode = editContextManager.concernedDENode();
		RvDEItem templateItem = editContextManager.getTemplateItem();

		// il peut s'agir de poursuivre la  creation (edition de l'item) de l'item courant



		if(selectedDENode != null) {
			// When a node is selected but the class check fails, itemToUpdate stays null and the
			// method returns without changes.
			if(selectedItem != null && 
				selectedItem.getClass().equals(templateItem.getClass())) {
				// The update goes to the edit context's node, while the editing checks just below
				// are run on selectedItem.
				itemToUpdate = selectedDENode; // on continue de definir geometriquement l'item concernedItem
				
				RvPov pov = canvas.getPointOfView();
				RvLocator locator = null;
				if(pov  != null) {
					locator = pov.usedLocator();
				}

				bAllowEdit = selectedItem.itemCanBeEdited(locator);
				boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);

				if(!bAllowsEditingInThisFrame  ) {
					bAllowEdit = false;
				}

			}
		} else { // no DE node selected : a new item is created from the template item

			final boolean bAllowsEditingInThisFrame = templateItem != null && (panel != null ? templateItem.allowsEditingInPanel(panel) : templateItem.allowsEditingInFrameType(frameType));

			if(templateItem==null || !bAllowsEditingInThisFrame) {
				bAllowEdit = false;
			} else {

				// If the template still needs a point of the cloud and the pick found none,
				// nothing is created; a later click with a found point will create it.
				if(!bFoundPoint && 
					templateItem.currentStateRequiresAPointOfTheCloud(editContextManager, canvas) ) {

					return; // on ne cree pas encore l'item

				} else {

					// nouvel item

					// recuperation du locator
					String locatorName = null;
					
					// In the top view, the locator is the one nearest to the picked point in the
					// x/z plane among the site node's locators. In any other view it is the
					// locator of the canvas point of view, or null.
					if(frameType == RvAppState.FrameType.TOP_VIEW) {
						RvSiteStructure siteStructure = project.getSiteStructure();
						RvSiteStructureNode ssNode = siteStructure.getNodeByPath(siteStructureNodePath);
						
						if(ssNode != null && ssNode.allLocatorsFlatList() != null) {
							
							// trouver le locator le plus proche (distance dans le plan x/z)
							RvLocator closestLocator2D = null;
							double d2min2D = Double.POSITIVE_INFINITY;
							for(RvLocator loc : ssNode.allLocatorsFlatList()) {
								// Squared distance suffices for finding the minimum; y is ignored.
								// Example: point (2,2), locators at (0,0) and (3,4): 8 against 5,
								// so the second one is chosen.
								double d2_2D = (loc.position().x - aPointInDataSys.x) * (loc.position().x - aPointInDataSys.x) + 
											   (loc.position().z - aPointInDataSys.z) * (loc.position().z - aPointInDataSys.z); 
								if(d2_2D < d2min2D) {
									d2min2D = d2_2D;
									closestLocator2D = loc;
								}
							}
							
							if(closestLocator2D != null) {
								// eventuellement juger si la distance n'est pas trop grande
								locatorName = closestLocator2D.name();
								// Clearing the path means the template gets no site node path
								// below once a locator has been found.
								siteStructureNodePath = null;
							}
						}
					} else {
						final RvLocator attachedLocator = ( canvas.getPointOfView() != null ) ? canvas.getPointOfView().usedLocator() : null;
						locatorName = attachedLocator != null ? attachedLocator.name() : null;
					}

					templateItem.setSourceLocatorName(locatorName, false);
					templateItem.setDateCreation( new Date() );
					templateItem.setDateModified( templateItem.dateCreation(), false );
					templateItem.name(templateItem.getTranslatedName(), false);
					templateItem.setCreatorName(appState.userName());
					RvDEItemGroup grp = relatedDE.getActiveGroup(true);
					if(siteStructureNodePath != null) {
						templateItem.setSiteStructureNodePath(siteStructureNodePath.toString(), true, false);
					}

					// set layerShown
					boolean bShow3D = true;
					boolean bShowPOV = true;
					// The item is always drawn in the 3D and POV views; drawing on the map is
					// enabled only when it is created from the top view.
					boolean bShowMap = frameType == RvAppState.FrameType.TOP_VIEW;
					
					templateItem.setDrawnOn3DView_DUM(bShow3D);
					templateItem.setDrawnOnPovView_DUM(bShowPOV);
					templateItem.setDrawnOnTopView_DUM(bShowMap);

					// The item is added to the DE first, and only then selected, announced as
					// CREATE_ITEM and put in create mode.
					relatedDE.processAddItem(templateItem, grp.getGroupStructureNode());

					RvSelectionManager.getCurrent().selectElement(templateItem);

					appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, templateItem);


					appState.setItemCreateMode(templateItem);

					itemToUpdate = templateItem;

				}

			}
		}

		// Reached with null when a selected node had another class than the template or no branch
		// picked an item.
		if(itemToUpdate == null) {
			return;
		}

		if(!bAllowEdit) {
			return;
		}

		// Creation updates are not ghosted, do not flag a missing point, let the item manage the
		// cursor and leave the 3D cursor alone, the opposite of the move path.
		boolean bSetGhostMode = false;
		boolean bIndicateNoMatchIfPointCloudIsRequired = false;
		boolean bManageCursor = true;
		boolean bUpdateCursor3D = false;

		int mousePosPivotX = -1;
		int mousePosPivotY = -1;

		if(mousePosPivot != null) {
			mousePosPivotX = mousePosPivot[0];
			mousePosPivotY = mousePosPivot[1];
		}

		updateItem(itemToUpdate, bClicked, 
				bConstraintModeIsOn, me, mousePosPivotX, mousePosPivotY, 
				aPointInCommonSystem, bFoundPoint, bPickedPointIsReliable, bSetGhostMode, 
				bIndicateNoMatchIfPointCloudIsRequired, 
				bManageCursor, bUpdateCursor3D, 
				bIsMagnetized, magnetType,
				appState, canvas);


		// Checked after the update, so the click that completes the geometry also ends create
		// mode.
		if(itemToUpdate.isFullyCreated()) {
			appState.terminateCreateMode(canvas);
		}

	}


	/**
	 * Unpacks an RvDEItemUpdater and forwards it to updateItem. Before that it records on the
	 * state the magnetized point (null unless magnetized), the magnet type and the contributor;
	 * those last two are always overwritten, even with null. Returns updateItem's result.
	 */
	public static boolean updateItemNormalized(
			RvDEItemUpdater itemUpdater,
			RvPanelStateManager stateManager, 
			RvAppState appState,
			RvCanvas3D canvas) {




		RvDEElement item = itemUpdater.item;
		RvPanelMouseEvent me = itemUpdater.me;
		
		Point3d aPointInCommonSystem = itemUpdater.pickedPoint();
		boolean bFoundPoint = itemUpdater.foundPoint();
		boolean bPickedPointIsReliable = itemUpdater.pickedPointIsReliable;

		boolean bSetGhostMode = itemUpdater.isGhostMode;
		boolean bIndicateNoMatchIfPointCloudIsRequired = itemUpdater.indicateNoMatchIfNecessary;
		boolean bManageCursor = itemUpdater.manageCursor;
		boolean bUpdateCursor3D = itemUpdater.updateCursor3D;
		boolean bClicked = itemUpdater.clicked;
		boolean bConstraintModeIsOn = itemUpdater.constraintModeIsOn;
		int[] mousePositionPivot = itemUpdater.mousePositionPivot;
		
		Object contributor = itemUpdater.contributor;
		boolean bIsMagnetized = itemUpdater.isMagnetized;
		String magnetType = itemUpdater.magnetType;
		

		stateManager.currentMagnetizedPoint = null;
		if(bIsMagnetized) {
			stateManager.currentMagnetizedPoint = itemUpdater.pickedPoint();
		}
		stateManager.currentMagnetType = magnetType;
		stateManager.currentContributor = contributor;


		int mousePosPivotX = -1;
		int mousePosPivotY = -1;

		// A null pivot array becomes -1/-1, the same "no pivot" marker as in the other callers.
		if(mousePositionPivot != null) {
			mousePosPivotX = mousePositionPivot[0];
			mousePosPivotY = mousePositionPivot[1];
		}

		return updateItem(item, bClicked, bConstraintModeIsOn, me, mousePosPivotX, mousePosPivotY, aPointInCommonSystem, bFoundPoint, bPickedPointIsReliable,
				bSetGhostMode, bIndicateNoMatchIfPointCloudIsRequired, bManageCursor, bUpdateCursor3D, 
				bIsMagnetized, magnetType,
				appState, canvas);
	}

	/**
	 * Stores the camera position as the edit context's last eye before updating. If the item's
	 * current state needs a point of the cloud, updateStructure runs only with a found and
	 * reliable point. For example, reliable but not found skips it and returns false. The returned
	 * value is updateStructure's result, false when skipped.
	 */
	private static boolean updateItem(RvDEElement item, boolean bClicked, boolean bConstraintModeIsOn, RvPanelMouseEvent me, int pixelPosPivotX, int pixelPosPivotY, 
			Point3d aPointInCommonSystem,
			boolean bFoundPoint, boolean bPickedPointIsReliable,
			boolean bSetGhostMode, boolean bIndicateNoMatchIfPointCloudIsRequired, boolean bManageCursor, boolean bUpdateCursor3D, 
			boolean bIsMagnetized, String magnetType,
			RvAppState appState,
			RvCanvas3D canvas) {
		boolean bUpdateRequiresARealPointOfTheCloud = false;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if(item!=null && editContextManager != null) {
			RvEditContextManager.getCurrent().setLastEye(canvas.getCameraCoordinates(null));
			
			boolean bRequiresRealPoint = item.currentStateRequiresAPointOfTheCloud(editContextManager, canvas);
			if(!bRequiresRealPoint || (bPickedPointIsReliable && bFoundPoint) ) {
				bUpdateRequiresARealPointOfTheCloud = item.updateStructure(bClicked, canvas, me, pixelPosPivotX, pixelPosPivotY, aPointInCommonSystem, bFoundPoint, bSetGhostMode);
			}
		}

		RvCursor3D cursor = appState != null ? appState.cursor3D() : null;

		// With a found point the 3D cursor jumps to it; otherwise it is re-aimed along the click
		// ray at the event position, keeping its place on the line of sight.
		if(cursor != null && bUpdateCursor3D) {
			if(bFoundPoint) {
				cursor.setTarget(aPointInCommonSystem, null);
			} else {
				final Vector3d dir = canvas.getClickedDirection(me.mouseX , me.mouseY , null);
				cursor.changeDirection(dir , null); // ca permet de bien etre sur la meme droite de vue
			}
		}

		return bUpdateRequiresARealPointOfTheCloud;
	}

	/**
	 * On a click that is not in create mode: a selected, editable, unlocked item in insert-vertex
	 * mode gets a vertex inserted; otherwise the selection may be updated. Only the insertion
	 * branch can return true.
	 */
	private static boolean insertVertexToItemOrUpdateSelection(RvPanelMouseEvent me, boolean bAllowItemEdition, boolean bAllowItemSelection, 
			boolean bAllowItemSelectionChange,
			RvPanelStateManager stateManager,
			RvAppState appState,
			RvCanvas3D canvas,
			RvAppState.FrameType frameType,
			boolean bAllowScannedPointPicking,
			double pickTolerance) {

		if(appState == null) { 
			return false; 
		}

		RvPanel panel = canvas.panel();

		RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;

		boolean bModified = false;

		Vector3d lookAtDirection = new Vector3d();
		Point3d C = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(lookAtDirection, C, up, null);

		// False without a selected item; otherwise the panel check if the canvas has a panel, else
		// the frame-type check.
		final boolean bAllowsEditingInThisFrame = selectedItem != null ? panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType) : false;

		if(bAllowItemEdition && 
				selectedItem != null && 
				bAllowsEditingInThisFrame && 
				selectedItem.insertVertexMode() && 
				!selectedItem.isLocked()) {
			bModified = insertVertexToItemIfRelevant(me, stateManager, appState, canvas, frameType, bAllowScannedPointPicking, pickTolerance);
		} else {
			if(bAllowItemSelection) {
				updateSelection(me, stateManager, appState, canvas, bAllowItemSelectionChange);
			}
		}

		return bModified;
	}

	/**
	 * Runs the editing checks again as a guard chain, each failure returning false. Then picks a
	 * fresh point at the mouse when the canvas allows structure picking, tries the insertion and
	 * switches insert mode off. Returns true once the attempt is made, whatever tryInsertVertex
	 * does, so insert mode lasts for a single click.
	 */
	private static boolean insertVertexToItemIfRelevant(RvPanelMouseEvent me, RvPanelStateManager stateManager, 
			RvAppState appState, @NotNull RvCanvas3D canvas, RvAppState.FrameType frameType, boolean bAllowScannedPointPicking, double pickTolerance) {

		if(appState == null) {
			return false;
		}

		RvPanel panel = canvas.panel();

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if(editContextManager == null) {
			return false;
		}

		RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;

		if(!(selectedItem instanceof RvDEItem)) {
			return false;
		}

		RvPov pov = canvas.getPointOfView();
		final RvLocator locator = pov != null ? pov.usedLocator() : null;

		if(!selectedItem.itemCanBeEdited(locator) ) {
			return false;
		}

		final boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);


		if(!bAllowsEditingInThisFrame)  {
			return false;
		}

		if(! (selectedItem.insertVertexMode()) ) {
			return false;
		}

		if(selectedItem.isLocked()) {
			return false;
		}

		// maintenant, on peut effectuer une recherche du point le plus pertinent

		RvPickingManager pickingMgr = stateManager.pickManager; // default mouse point


		canvas.getClickedDirection(me.mouseX , me.mouseY , null);

		Vector3d lookAtDirection = new Vector3d();
		Point3d C = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(lookAtDirection, C, up, null);

		// faut il rechercher un point pertinent?
		Point3d aPointInCommonSystem = null;
		// Unlike getPickedStructurePoint, this pick passes no selected item. The slot that
		// getPickedStructurePoint fills with isMagnetismUsed() is false here, and 0 is passed
		// where that call passes 20.
		if(canvas.allowPickedStructurePicking()) {
			pickingMgr = RvUtilPicking.getHoveredStructure(me.mouseX, me.mouseY, canvas, null, bAllowScannedPointPicking, false, false, 
					0, pickTolerance, appState.getCurrentRequestedPointQuality(), true);
			aPointInCommonSystem = pickingMgr.pickedPointInCommonSystem();
			// The exact origin is treated as "nothing picked", the same convention as in
			// getPickedStructurePoint; a real point exactly at the origin is dropped as well.
			if(aPointInCommonSystem != null && aPointInCommonSystem.x == 0.0  && aPointInCommonSystem.y == 0.0  && aPointInCommonSystem.z == 0.0) {
				aPointInCommonSystem = null;
			}
		}

		((RvDEItem)selectedItem).tryInsertVertex(me, aPointInCommonSystem);
		((RvDEItem)selectedItem).setInsertVertexMode(false);


		return true;
	}

	/**
	 * Applies the elements picked at press time to the previously selected item. If none of them
	 * is selected, the selection may move to what is under the mouse, and the cursor targets the
	 * new item's selected vertex. Otherwise the item's shape is rebuilt and an appearance change
	 * is fired when an element is selected in the scene.
	 */
	private static void updateSelection(RvPanelMouseEvent me, RvPanelStateManager stateManager,
			RvAppState appState, RvCanvas3D canvas, boolean bAllowItemSelectionChange) {

		if(appState == null) {
			return;
		}

		RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;

		RvPickingManager pickingMgr = stateManager.pickManager;

		Vector3d lookAtDirection = new Vector3d();
		Point3d C = new Point3d();
		Vector3d up = new Vector3d();
		canvas.getLookAtParameters(lookAtDirection, C, up, null);


		boolean isSomeElementSelected = false;
		if(selectedItem != null) {
			// selectionner les elements a partir du stateManager
			selectedItem.setSelectedElements(stateManager.getSelectedItemElementsWhenMouseWasPressed());
			isSomeElementSelected = selectedItem.isSomeElementSelected();
		}

		// isSomeElementSelected can only be true when selectedItem is non-null, so the else branch
		// below may dereference it.
		if(!isSomeElementSelected) 
		{
			if(bAllowItemSelectionChange) {
				selectUnselectDEItem(me, appState, canvas, pickingMgr);

				RvDEItem selectedItemByAppState = RvSelectionManager.getSelectedItem();
				if(selectedItemByAppState != null && selectedItemByAppState.selectedVertexIndex() != -1) {
					// on le met en avant
					Point3d v = selectedItemByAppState.getCopyVertexInCommonSystem(selectedItemByAppState.selectedVertexIndex());
					// Brings the selected vertex of the newly selected item forward by sending the
					// 3D cursor to it; this branch relies on appState having a cursor.
					appState.cursor3D().setTarget(v, null);
				}
			}

		} else if(selectedItem.isSomeElementSelectedInTheScene()) 
		{			
			selectedItem.makeShapeObsolete();
			selectedItem.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
		}
	}


	/**
	 * Uses the item found by the pick manager, or else the first overlay item at the mouse. A null
	 * result is still passed to selectElement, so clicking on nothing sends null to the selection
	 * manager. An item that refuses canBeSelected leaves the selection as it was.
	 */
	private static void selectUnselectDEItem(RvPanelMouseEvent me, RvAppState appState, RvCanvas3D canvas, RvPickingManager pickingMgr) {

		if(appState == null) {
			return;
		}

		RvDEItem selectedItem = RvUtilPicking.getHoveredDEItem(pickingMgr, canvas);
		if(selectedItem == null) {
			// test picking from overlay
			selectedItem = canvas.getFirstFoundOverlayPickedItem(me.mouseX , me.mouseY );
		}
		if(selectedItem==null || selectedItem.canBeSelected(canvas)) {
			RvSelectionManager.getCurrent().selectElement(selectedItem);
		}

	}
	
	/**
	 * Hover handling for one mouse position. A POV item of the view's own locator (or its partner)
	 * is dropped while points of view are shown, yet still passed as the POV item to
	 * updateHoveredPov. Hover state is then updated and, if allowed, the tooltip popup is
	 * refreshed from the pick manager's full hovered list.
	 */
	public static void manageHoverBehavior(int mouseX, int mouseY, RvAppState appState, RvCanvas3D canvas, RvPanelStateManager stateManager, boolean bShowPointsOfView, boolean bAllowPopup, RvPickingManager pickingMgr) {
		RvLocator locator = ( canvas.getPointOfView() != null ) ? canvas.getPointOfView().usedLocator() : null;
		
		RvDEItem hoveredElement = RvUtilPicking.getHoveredDEItem(pickingMgr, canvas);
		RvPovItem hoveredPovItem = null;
		RvDEItem hoveredItem = null;
		
		if(hoveredElement != null) {
			hoveredItem = hoveredElement;
			if(hoveredItem instanceof RvPovItem) {
				hoveredPovItem = (RvPovItem)hoveredItem;
				if(bShowPointsOfView && locator != null && hoveredPovItem.locator().equivalentOrPartner(locator)) {
					hoveredItem = null; // if in POV mode, ignore pov item that are of the current locator
				}
			}
		}
		

		updateHoveredPov(stateManager, bShowPointsOfView, hoveredPovItem, hoveredItem);

		// The ternary binds last: null or POV items are always hoverable, other items only when
		// isMouseReact. A non-reacting item suppresses the popup and the selection-manager hover,
		// but is still stored in the state.
		boolean bIsHoverable = hoveredItem == null || hoveredItem instanceof RvPovItem ? true : hoveredItem.isMouseReact();
		if (bIsHoverable) {
			RvSelectionManager.getCurrent().hoverElement(hoveredItem);
		} else {
			bAllowPopup = false;
		}

		stateManager.setHoveredItem(hoveredItem);


		if(bAllowPopup) {
			RvPanelActionHelper.handlePopup(mouseX, mouseY, canvas, RvPanel.currentContent(), pickingMgr.getHoveredItems(), true);
		}

	}

	/**
	 * Checked branch by branch, the result is the same whatever previousHoveredItem holds.
	 * highlightedPovItem becomes hoveredPovItem only when an item is hovered, a POV item was found
	 * and points of view are shown; in all other cases it is null.
	 */
	private static void updateHoveredPov(RvPanelStateManager stateManager, boolean bShowPointsOfView, RvPovItem hoveredPovItem, RvDEItem hoveredItem) {
		// the hovered POV item is highlighted only when an item is hovered and points of view are shown

		RvDEItem previouslyHoveredItem = stateManager.previousHoveredItem;

		stateManager.highlightedPovItem = null;
		if(previouslyHoveredItem == null) {
			if(hoveredItem != null) { // highlight only if we hover an item
				if(hoveredPovItem != null && bShowPointsOfView) {
					stateManager.highlightedPovItem = hoveredPovItem;
				} else {
					stateManager.highlightedPovItem = null;
				}
			} else {
				stateManager.highlightedPovItem = null;
			}
		} else {
			if(hoveredItem != previouslyHoveredItem) {
				if(hoveredItem != null) {
					if(hoveredPovItem != null && bShowPointsOfView) {
						stateManager.highlightedPovItem = hoveredPovItem;
					}
				}
			} else if(hoveredItem != null) {
				if(hoveredPovItem != null && bShowPointsOfView) {
					stateManager.highlightedPovItem = hoveredPovItem;
				}
			}
		}

	}

	/**
	 * Filters the hovered items, then either builds a new popup at the mouse or refreshes the
	 * current one. The refresh branch is reached only with a non-null popupPrevious, because
	 * canReplaceTipPopUp returns true for null.
	 */
	public static void handlePopup(int mouseX, int mouseY, Component component, @Nullable RvPopupContent popupPrevious, @NotNull List<RvDEItem> hoveredItems, boolean bTooltip) {

		// hoveredItems ne doit pas etre null

		final List<RvDEItem> acceptedItems = filterItems(hoveredItems);

		if(canReplaceTipPopUp(popupPrevious, acceptedItems)) {
			popupPrevious = createPopupContent(acceptedItems, bTooltip);
			RvPanel.showTipPopUp(popupPrevious, component, mouseX, mouseY);
		} else {
			RvPanel.updateTipPopUp(popupPrevious);
		}
	}

	/**
	 * Asks whether the current popup could be replaced, passing no item list to the source
	 * comparison.
	 */
	public static boolean canReplaceTipPopUp() {
		return canReplaceTipPopUp(RvPanel.currentContent(), null);
	}

	/**
	 * No popup can always be replaced. A visible popup that is not a tooltip is kept. A popup
	 * already built from the same items is kept rather than rebuilt.
	 */
	private static boolean canReplaceTipPopUp(RvPopupContent popupContent, @Nullable List<RvDEItem> acceptedItems) {
		if(popupContent == null) {
			return true;
		}
		// dont replace if not a tooltip
		if(!popupContent.isTooltip() && RvPanel.isVisibleTipPopUp()) {
			return false;
		}

		// do not replace if the source are the same
		if(popupContent.isSource(acceptedItems)) {
			return false;
		}

		return true;
	}



	/**
	 * Maximum number of non-POV items shown in a popup; public and mutable, read on each
	 * filterItems call.
	 */
	public static int s_iMaxItems = 1;

	/**
	 * Keeps the list order. Example with s_iMaxItems = 1 and [itemA, pov1, itemB, pov2]: itemA
	 * uses the only slot, itemB is skipped, both POVs stay, giving [itemA, pov1, pov2].
	 */
	@NotNull
	private static List<RvDEItem> filterItems(List<RvDEItem> hoveredItems) {
		// POV items are always accepted, other items up to s_iMaxItems
		int iItems = 0;
		final List<RvDEItem> acceptedItems = new ArrayList<>();
		for(int i=0; i<hoveredItems.size(); i++) {
			RvDEItem item = hoveredItems.get(i);
			if(!(item instanceof RvPovItem)) {
				if(iItems < s_iMaxItems) {
					iItems++;
				} else {
					continue;
				}
			}

			acceptedItems.add(item);

		}

		return acceptedItems;
	}

	/**
	 * A menu with several items starts with a title and a separator. Each item then adds its own
	 * entries. A tooltip that got any entries ends with one more title line; an empty tooltip
	 * stays empty.
	 */
	@NotNull
	private static RvPopupContent createPopupContent(List<RvDEItem> hoveredItems, boolean bTooltip) {

		boolean bAlone = hoveredItems.size() <= 1;

		final RvPopupContent popupContent = new RvPopupContent().setTooltip(bTooltip);
		if(!bAlone && !bTooltip) {
			popupContent.addContent(new RvPopupMenu.RvMenuTitleItem(new RvTranslation("RvPovItem.choosePOV")));
			popupContent.addContent(new RvPopupMenu.Separator());
		}
		for(RvDEItem item : hoveredItems) {
			item.addPopupContent(popupContent);
		}

		if(bTooltip) {
			if(popupContent.hasContent()) {
				popupContent.addContent(new RvPopupMenu.RvMenuTitleItem(new RvTranslation("RvPovItem.openContext")));
			}
		}

		return popupContent;
	}

	/**
	 * Click or drag-end handling. The caller's pickRes is reset and refilled from a fresh pick.
	 * The magnet data is copied to the state and the picked elements become the press-time element
	 * record. If the mouse was not dragged, the click creates in create mode or else inserts or
	 * selects. After a drag, an edited vertex is acknowledged.
	 */
	public static boolean modifyItemOrUpdateSelection(
			RvPanelMouseEvent me, 
			RvDEElement selectedItem,
			RvAppState appState,
			RvCanvas3D canvas,
			RvAppState.FrameType frameType,
			String acquisitionKey,
			RvPanelStateManager stateManager, 
			boolean bAllowItemEdition, 
			boolean bAllowItemSelection,
			boolean bAllowItemSelectionChange,
			boolean bAllowScannedPointPicking,
			RvPickingManager pickRes,
			Path siteStructureNodePath,
			double pickTolerance,
			boolean bAcknowledgeStructureModificationDone,
			RvProject project) {

		boolean bModified = false;

		RvPanel panel = canvas.panel();

		//with magnetism
		pickRes.reset();

		// Goes through getPickedStructurePoint, so magnetism follows the edit context and an
		// origin result becomes a null point.
		RvPickingManager pickResNew = getPickedStructurePoint(me.mouseX, me.mouseY, selectedItem, appState, canvas, bAllowScannedPointPicking, false, pickTolerance, true);
		pickRes.set(pickResNew);

		final Point3d aPointInCommonSystem = pickRes.pickedPointInCommonSystem();
		final boolean bPickedPointIsReliable = pickRes.pickedPointIsReliable;

		Object contributor = pickRes.contributor;
		boolean bIsMagnetized = pickRes.isMagnetized;
		String magnetType = pickRes.magnetType;

		stateManager.currentMagnetizedPoint = null;
		if(bIsMagnetized) {
			stateManager.currentMagnetizedPoint = aPointInCommonSystem;
		}
		stateManager.currentMagnetType = magnetType;
		stateManager.currentContributor = contributor;

		if(RvPanel.mousedebug) Rvlog.logger.error("modifyItemOrUpdateSelection");


		// Overwrites the press-time element record with what this pick found on the concerned
		// item, before the branches below read it.
		stateManager.getSelectedItemElementsWhenMouseWasPressed().clone(pickRes.pickedElementsConcernedItem);

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final boolean bCreateModeIsOn = editContextManager.createModeIsOn();

		if(!editContextManager.mouseIsDragged) {
			if(bCreateModeIsOn) {
				if(bAllowItemEdition) {
					boolean bClicked = true;

					// creation item
					updateItemInCreationMode( bClicked, me, null, 
							aPointInCommonSystem, pickRes.foundPoint(), bPickedPointIsReliable, 
							appState, canvas, frameType, acquisitionKey, 
							stateManager.selectedItemBeforeMousePressed, 
							bIsMagnetized, magnetType, 
							siteStructureNodePath, project);

					// Reported as modified whenever edition is allowed in create mode, even if
					// updateItemInCreationMode returned early.
					bModified = true;
				}
			} else {

				// edition item

				bModified = insertVertexToItemOrUpdateSelection(me, bAllowItemEdition, bAllowItemSelection, 
						bAllowItemSelectionChange,
						stateManager, appState, canvas, frameType, bAllowScannedPointPicking, pickTolerance);

			}

		} else {

			// update vertex 

			RvDEElement concernedItem = stateManager.selectedItemBeforeMousePressed;

			if(!bCreateModeIsOn && bAllowItemEdition && concernedItem != null) {

				final boolean bAllowsEditingInThisFrame = concernedItem != null ? panel != null ? concernedItem.allowsEditingInPanel(panel) : concernedItem.allowsEditingInFrameType(frameType) : false;

				// An index of -1 means no vertex, so either a 3D vertex or an overlay vertex in
				// this canvas has to be selected.
				boolean bSomeVertexIsSelected = (concernedItem.selectedVertexIndex() >= 0) || (concernedItem.selectedVertexOverlayIndex(canvas) >= 0);
				
				if(bAllowsEditingInThisFrame && bSomeVertexIsSelected) {
					if(bAcknowledgeStructureModificationDone) {
						// Done only when the caller asks for it and the item is editable in this
						// view with a grabbed vertex.
						concernedItem.acknowledgeStructureModificationDone(); // indique cycles obsoletes
					}
				}

			}
		}

		return bModified;

	}


	/**
	 * Returns a fresh RvPickingManager whose picked point is the hit point, or null. A canvas that
	 * does not allow structure picking gives an empty manager. Without appState, magnetism is off
	 * and the default pickable point quality is used, so the edit context is not read.
	 */
	public static RvPickingManager getPickedStructurePoint(
			int mouseX, int mouseY, 
			@Nullable RvDEElement selectedItem, RvAppState appState, RvCanvas3D canvas, 
			boolean bAllowScannedPointPicking, boolean bAllowPickingOnReferenceItem, double pickTolerance,
			boolean bReallyNeedAPointOfTheCloudIfExists) {
		RvCursor3D cursor = null;

		if(appState != null) {
			cursor = appState.cursor3D();
		}

		Point3d aPointInCommonSystem = null;
		boolean bFoundPoint = false;

		new RvPickRayParam(canvas, 
				new Point2d(mouseX, mouseY), 
				new Point2d(mouseX, mouseY), 
				null);

		double distanceToViewer = 0;
		if(cursor!= null) {
			try {
				distanceToViewer = cursor.distanceToViewer();
			} catch (Exception e) {

			}
		}

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

		Point3d ptFoundInCommonSystem = null;
		
		RvPickingManager outputResultMgr;
		
		if(!canvas.allowPickedStructurePicking()) {
			bFoundPoint = false;
			outputResultMgr = new RvPickingManager(canvas);
		} else {
			outputResultMgr = RvUtilPicking.getHoveredStructure(mouseX, mouseY, canvas, selectedItem, bAllowScannedPointPicking, bAllowPickingOnReferenceItem, appState != null ? editContextManager.isMagnetismUsed() : false, 20, pickTolerance, appState != null ? appState.getCurrentRequestedPointQuality() : RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality, bReallyNeedAPointOfTheCloudIfExists);
			if(RvPanel.mousedebug) {
				if(outputResultMgr.pickedSomething()) {
					Rvlog.logger.debug(outputResultMgr.toString());
				}
			}
			
			ptFoundInCommonSystem = (outputResultMgr != null)? outputResultMgr.pickedPointInCommonSystem() : null;

			if(ptFoundInCommonSystem != null) {

				// Exact zero on all three axes is taken as "no hit" and is not copied as the
				// picked point.
				if(ptFoundInCommonSystem.x == 0  && ptFoundInCommonSystem.y == 0  && ptFoundInCommonSystem.z == 0) {
					bFoundPoint = false;
				} else {
					bFoundPoint = true;
					aPointInCommonSystem = ptFoundInCommonSystem;
					if(RvPanel.mousedebug) {
						Point2d pixelCoord = canvas.get3DTo2DPoint(ptFoundInCommonSystem);
						if(pixelCoord != null) {
							double dpix = Math.sqrt(  (pixelCoord.x - mouseX)*(pixelCoord.x - mouseX) + (pixelCoord.y - mouseY)*(pixelCoord.y - mouseY) );
							Rvlog.logger.debug("distance between mouse and picked (in pixel) = " + dpix);
						}
					}
				}
			} else {
				bFoundPoint = false;
			}
		}
		
		// Overwrites the manager's point with the filtered one, so callers never see the origin as
		// a picked point and get null instead.
		outputResultMgr.setPickedPoint(aPointInCommonSystem);
		
		return outputResultMgr;
	}


	/**
	 * Linear search on a snapshot by child.equals. When the same Runnable is registered more than
	 * once, the oldest entry is returned; null if none.
	 */
	public static DelayedRunnable getDelayed(final Runnable r) {
		ArrayList<DelayedRunnable> tmpCopy;
		synchronized (m_delayedCalls) {
			tmpCopy = RvUtil.uncheckedCastList((ArrayList) m_delayedCalls.clone(), DelayedRunnable.class);
		}
		for(DelayedRunnable dc : tmpCopy) {
			if(dc.child.equals(r)){
				return dc;
			}
		}
		return null;
	}

	/**
	 * Nanoseconds until the registered call is due, negative when overdue; for example 5,000,000
	 * means about 5 ms. Null when nothing is registered for r.
	 */
	public static Long hasDelayed(final Runnable r) {
		DelayedRunnable dc = getDelayed(r);
		if(dc != null) {
			return dc.whenInNano - System.nanoTime();
		}
		return null;
	}


	/**
	 * The entry keeps margin 0 and runs from the next due pass on, until it is removed from the
	 * list.
	 */
	public static void loopCall(final Runnable r, final long delayInNano) {
		DelayedRunnable dr = new LoopedRunnable(r,delayInNano);
		synchronized (m_delayedCalls) {
			m_delayedCalls.add(dr);
		}
	}

	/**
	 * Debounce: a first call registers r. A call while r is pending pushes its due time to now
	 * plus the new delay, keeping the existing margin. Calls at 0 ms and 150 ms with a 200 ms
	 * delay therefore give one run near 350 ms, rounded up to the next 100 ms pass.
	 */
	public static void throttleCall(final Runnable r, final long delayInNano, final long margin) {

		DelayedRunnable dc = getDelayed(r);
		if(dc==null){
			callLater(r,delayInNano, margin);
		} else {
			dc.throttle(delayInNano, margin);
		}

	}
	/**
	 * Always adds a new entry, even if r is already pending. Returns the due time on the
	 * System.nanoTime scale.
	 */
	public static long callLater(final Runnable r, final long delayInNano, final long margin) {
		DelayedRunnable dr = new DelayedRunnable(r, delayInNano, margin);
		synchronized (m_delayedCalls) {
			m_delayedCalls.add(dr);
		}
		return dr.whenInNano;
	}

	/**
	 * Margin 0, so it runs only once its due time has passed.
	 */
	private static class LoopedRunnable extends DelayedRunnable {
		public LoopedRunnable(Runnable child, long delay) {
			super(child, delay, 0);
		}
		@Override
		public boolean loop(){
			return true;
		}
	}

	/**
	 * A Runnable wrapped with a due time and an early margin, all in System.nanoTime units;
	 * manageDelays decides when to run it and whether to keep it.
	 */
	public static class DelayedRunnable implements Runnable {

		final Runnable child; 
		long whenInNano;
		long margin = 0;

		@Override
		public void run() {
			child.run();
		}

		/**
		 * One-shot by default: manageDelays removes the entry after its first run.
		 */
		public boolean loop(){
			return false;
		}

		/**
		 * Moves the due time to now plus the delay; the stored margin is unchanged.
		 */
		public void throttle(long delayInNano, long margin) {
			whenInNano = System.nanoTime() + delayInNano;

		}

		/**
		 * Due once now is past whenInNano minus margin, computed as a difference so wrap-around of
		 * nanoTime does no harm. Example: due at 1,000,000,000 with margin 60,000,000; at
		 * 950,000,000 the gap is -50,000,000, above -60,000,000, so it runs 50 ms early.
		 */
		public boolean canCallNow( long now ) {
			if( (now - whenInNano ) > -margin ) {
				return true;
			}
			return false;
		}

		/**
		 * The due time is fixed at construction from the current nanoTime plus the delay.
		 */
		public DelayedRunnable(final Runnable child, final long delay, long margin) {
			this.child = child;
			this.margin = margin;
			this.whenInNano = System.nanoTime() + delay;
		} 
	}

}

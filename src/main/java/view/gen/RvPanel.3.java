package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvFocusManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import ui.immediate.InteractionContext;
import util.components.treeTable.RvTreeTableUserObject;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.keyplan.RvPanelKeyPlan;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;
import view.threed.RvCanvas3DRenderListener;

/**
 * RvPanel est un panel Swing qui contient un objet Canvas3D, 
 * et qui offre, de façon commune aux panels qui en dérivent, des
 * méthodes pour permettre interactivement de naviguer, de sélectionner et de modifier
 * le contenu visualisé par ce panel.
 *
 */
public class RvPanel extends JLayeredPane 
implements MouseListener, MouseMotionListener, MouseWheelListener, 
KeyListener, ComponentListener, Transferable,
DragGestureListener, DropTargetListener, DragSourceListener,
RvDEItemListener, RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider, IRvElement4D, IEventConsumer, InteractionContext {

  /**
   * Signale si RvPanel doit optimiser le traitement des évènements souris : 
   * si cette option est activée, les évènements sont transmis à 
   * {@link RvPanelActionHelper} au lieu d'être traités immédiatement par ce panneau ;
   * la valeur par défaut est true. 
   */
  public static boolean optimizeMouseActions = true;
  
  // Cursor management 
  protected RvCursorManager m_cursorMgr = null;
  
	private boolean oneClickIsActive = false;
	
	private boolean m_isValidMousePosition = false;
	
	protected RvAppState m_appState = null;
	@NotNull
	protected RvCanvas3D m_canvas;
	/**
	 * Indicateur qui stocke si la planche jointe est actuellement iconifiée.
	 */
	boolean m_keyplanIsIconified = false;
	private JPanel m_keyplanIconPanel = null;
	@Nullable
	private RvPanelKeyPlan m_keyplan = null;
	private RvPanelLoadInfo m_loadInfoPane = null;

	protected RvAppState.PanelContentMode m_contentMode = RvAppState.PanelContentMode.AUTOMATIC;
	
	private boolean m_bIsShown = false;
	private boolean m_bAllowUserControls = true;
	
	/**
	 * Manipulateur courant qui déplace la caméra suivant un modèle de 
	 * déplacement particulier (cf. {@link CameraManipulator}).
	 */
	@NotNull private CameraManipulator m_currentManipulator;
	
	/**
	 * Cette méthode arrête le manipulator courant, puis appelle la méthode
	 * factory initialize() de la classe CameraManipulator pour fixer comme
	 * manipulator le type spécifié en argument.
	 * @param type la valeur de l'énuméré ManipTypes qui définit
	 * le manipulator à utiliser.
	 */
	protected final void setMovementType(CameraManipulator.ManipTypes type)
	{
		// The old manipulator is stopped before it is replaced, so two manipulators never drive
		// the camera at once.
		m_currentManipulator.stop();
		m_currentManipulator 
			= CameraManipulator.initialize(this, type);
	}
	/**
	 * Cette méthode est appelée lors d'une phase de rendu du Canvas3D.
	 * Elle doit être réécrite dans les classes qui en ont besoin et ne
	 * doit donc pas être privée.
	 * @param phase la phase de rendu en cours.
	 * @return false dans cette implémentation.
	 */
	protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
		return false;
	}
	
	/**
	 * Déclenche un parcours de l'historique des emplacements (locators) dans
	 * l'environnement 3D dans lesquels l'utilisateur s'est placé.
	 * Sans effet dans cette classe.
	 * @param howMany Fréquemment, les valeurs sont -1 ou 1.
	 */
	public void moveInHistory(int howMany) {
		// rien
	}

	/**
	 * Cette méthode déclenche la méthode {@link #moveInHistory(int)} en lui passant
	 * une valeur à -1 (qui provoque un recul dans l'historique).
	 */
	public void backInHistory() {
		moveInHistory(-1);
	}

	/**
	 * Cette méthode déclenche la méthode {@link #moveInHistory(int)} en lui passant
	 * une valeur à 1 (qui provoque une avancée dans l'historique).
	 */
	public void forwardInHistory() {
		moveInHistory(1);
	}

	
	
	public Vector3d defaultVerticalAxis() {
		//axes canoniques
		Vector3d axisYcanonique = new Vector3d(0, 1, 0);
		return axisYcanonique;
	}

	/**
	 * Modifie le contenu affiché dans le Panel courant. Le contenu du panel doit être défini
	 * en mode manuel pour que cette méthode soit obéie.
	 * @param itemsToDisplayProjectSameProject les items concernés
	 * @param project le projet auquel ces items appartiennent
	 * @param bAddToCurrentlyDisplayedItems true pour ajouter ces items à ceux
	 * actuellement affichés
	 */
	public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplayProjectSameProject, 
			RvProject project, boolean bAddToCurrentlyDisplayedItems) {
		// This is ignored unless the panel is in MANUAL content mode. In other modes the canvas
		// content is not touched.
		if (m_contentMode != RvAppState.PanelContentMode.MANUAL) 
			return;
		m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
	}

	/**
	 * Remet le curseur souris de ce panneau en croix, s'il ne l'est pas déjà,
	 * à la fin du mode édition.
	 */
	public void acknowledgeEditModeTerminated() {
		// Cursors are compared by id, so the cursor is reset only when it differs from CROSS.
		if (!m_cursorMgr.getRvCursorId(m_canvas.getCursor()).equals(
				m_cursorMgr.getRvCursorById("CROSS").id())) {
			m_canvas.setCursor(
					m_cursorMgr.getRvCursorById("CROSS").cursor());
		}
	}


	/** 
	 * Cette méthode est appelée quand un objet signale qu'un ou plusieurs items de projet 
	 * ont changé de statut de sélection.
	 */	
	public void acknowledgeItemSelectionChange() {
	}

	/** Opérations de clôture des ressources allouées */
	public void processClosureOperations() {
		Rvlog.logger.debug("Closing panel" + customName());
		// The panel is marked as hidden before the canvas is closed.
		m_bIsShown = false;
		m_canvas.closeMe();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// The event is always queued with the helper. When optimisation is off, it is also handled
		// right away. Wheel, drag, move and press events follow this pattern; click and release
		// events go one way or the other only.
		RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED);
		me.mouseWheelScrollType = e.getScrollType();
		me.mouseWheelUnitsToScroll = e.getUnitsToScroll();
		RvPanelActionHelper.pushEvent(me, e);
		if (!optimizeMouseActions) handleRvMouseEvent_mouseWheelMoved(me);
	}

	public void optimizeRendering() {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		setMousePosition(e.getX(), e.getY()); 
		RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_DRAGGED);
		RvPanelActionHelper.pushEvent(me, e);
		if (!optimizeMouseActions) handleRvMouseEvent_mouseDragged(me);
	}

	public void pauseRenderingOptimization() {
	}

	/**
	 * Gère les mouvements de la souris dans l'instance
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		setMousePosition(e.getX(), e.getY());
		RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_MOVED);
		RvPanelActionHelper.pushEvent(me, e);
		if (!optimizeMouseActions) handleRvMouseEvent_mouseMoved(me);
	}


	private final AtomicBoolean m_redrawScheduled = new AtomicBoolean(false);
	private long m_nextRedraw = 0;

	/**
	 * Demande le rafraîchissement du panel courant, s'il est affiché. Un seul
	 * rafraîchissement est planifié à la fois ; le suivant n'est pas prévu
	 * avant 33 ms.
	 */
	public void forcePanelToRedraw() {
		if (!isShown()) return;
    // Only the caller that switches the flag from false to true schedules a redraw. Requests made
    // while one is pending are merged into it.
    if ( m_redrawScheduled.compareAndSet(false, true) ) {
      final long now = System.currentTimeMillis();
      long delay = 0;
      if ( now > m_nextRedraw ) {
        delay = (long)(1000000.0*(m_nextRedraw-now));
      }
      RvPanelActionHelper.callLater(this::forcePanelToRedraw_,delay,100000L);
    }
    if (m_redrawScheduled.get()) return;
	}
	/**
	 * Runs on the helper's deferred call, not on the caller's thread. The flag is cleared in
	 * finally, so a redraw method that throws does not block later redraws. The next slot is
	 * stamped after the redraw ends, so redraws are spaced at least 33 ms apart (about 30 per
	 * second).
	 */
	private synchronized void forcePanelToRedraw_() {
    try {
      RvGraphicalSettings.SETTING_REDRAW_METHOD.accept(this);
    } finally {
      m_redrawScheduled.set(false);
      m_nextRedraw = System.currentTimeMillis()+33;
    }
  }

	@Override
	public void mouseClicked(MouseEvent e) {
		// While oneClickIsActive is true, every click is reported as a double click.
		RvPanelMouseEvent.Type type = oneClickIsActive ? RvPanelMouseEvent.Type.MOUSE_DOUBLE_CLICKED : RvPanelMouseEvent.Type.MOUSE_CLICKED;
		RvPanelMouseEvent me = makeMouseEvent(e, type);
		if (optimizeMouseActions) RvPanelActionHelper.pushEvent(me, e);
		else handleRvMouseEvent_mouseClicked(me);
	}

	
	/**
	 * e may be null. The event carries this panel and its state manager so the helper can dispatch
	 * it later.
	 */
	private RvPanelMouseEvent makeMouseEvent(@Nullable MouseEvent e, final RvPanelMouseEvent.Type type) {
		RvPanelMouseEvent me = new RvPanelMouseEvent(e);
		me.eventType = type;
		me.sourcePanel = this;
		me.state = m_stateManager;
		return me;
	}
	
	/**
	 * Déplace, ou tente de déplacer la caméra de l'objet RvPanel courant pour la
	 * positionner sur le centre de prise de vue (locator) de l'item station
	 * ({@link RvPovItem}) en surbrillance ; si l'item survolé est une snapshot
	 * ({@link RvSnapshotItem}), celle-ci est affichée.
	 * @param allowUserToChoosePovPanel true si l'utilisateur peut choisir le panel
	 * dans lequel le point de vue est affiché.
	 * @return true si une action a été déclenchée.
	 */
	protected boolean moveToHighlightedLocator(boolean allowUserToChoosePovPanel) {
		RvDEItem hoveredItem = m_stateManager.getHoveredItem();
		
		/* Cas où une station est en surbrillance : 
		 * on choisit le POV en priorité sur l'item survolé dans ce cas.
		 */
		if (m_stateManager.highlightedPovItem != null) {
			RvPovItem hoveredStationItem = m_stateManager.highlightedPovItem;
			// si l'on est sur le camembert, seul un autre RvPovItem survolé
			// permet le changement de vue
			Object pickDetail = m_stateManager.pickManager.pickedDetailStation;
			// While the pick lies on the point-of-view pie, only a different hovered station may
			// change the view. Hovering the same station, or anything that is not a station, does
			// nothing.
			if (pickDetail instanceof RvPanelPointOfView) {
				Rvlog.logger.debug("On est sur le camembert : "
						+ "on n'autorise pas le changement de vue");
				if (!(hoveredItem instanceof RvPovItem pov)
						|| hoveredItem == hoveredStationItem) {
					return false;	
				}
				hoveredStationItem = pov;
			}
			return moveToLocator(hoveredStationItem.locator(), allowUserToChoosePovPanel);
		}
		else if (hoveredItem instanceof RvSnapshotItem snapshotItem) { 
			// Cas où l'item survolé est une snapshot
			m_appState.showSnapshot(snapshotItem, null, null, this);
			return true;
			}
		return false;
	}

	/**
	 *  Cette méthode se déploie en fonction de la nature du locator (POI ou POV)
	 * @param loc le locator visé
	 * @param allowUserToChoosePovPanel true si l'utilisateur peut choisir le panel du point de vue
	 * @return false si le locator est null, true sinon
	 */
	private boolean moveToLocator(@Nullable RvLocator loc, boolean allowUserToChoosePovPanel) {
		// A null locator is logged and rejected, and no navigation is attempted.
		if ( loc == null ) {
			Rvlog.logger.error("Cannot navigate to null locator");
			return false;
		}
		if (loc.isPOI())
			moveToPOI(loc);
		else moveToPOV(loc, allowUserToChoosePovPanel);
		return true;

	}

	/**
	 * Focalise l'environnement sur un POI (Point of Interest). Le traitement
	 * n'est pas le même en fonction du type de vue où l'on se trouve
	 * @param locPOI le locator au sens de POI simple
	 */
	private void moveToPOI(@NotNull RvLocator locPOI) {
		Point3d pointAt = null;
		switch (frameType()) {
		case DISPLAY3D :
		{
			Vector3d direction = new Vector3d();
			Vector3d up = new Vector3d();
			Point3d position = new Point3d();

			canvas().getLookAtParameters(direction, position, up,
					locPOI.getRelatedProject());
			// calcule du point visé.
			pointAt = RvUtilGeom.additionne(locPOI.getCenter(), direction);
			break;
		}
		default: pointAt = null;
		break;
		}
		m_appState.setPanoramicSettingIn3D(locPOI.getCenter(), pointAt, null, locPOI.getRelatedProject());
	}

	/**
	 * Demande à l'application d'afficher le point de vue du locator transmis.
	 * @param locPOV le locator spécifié
	 * @param allowUserToChoosePovPanel true si l'utilisateur peut choisir le panel
	 * dans lequel le point de vue est affiché.
	 * @return boolean : true si la demande a été transmise. 
	 */
	private boolean moveToPOV(@NotNull RvLocator locPOV, boolean allowUserToChoosePovPanel) {
		// Incomplete locators and locators without an image are rejected before any request is
		// sent.
		if (locPOV.isIncomplete()) {
			Rvlog.logger.debug("Cannot navigate to incomplete locator: " + locPOV.name());
			return false;
		}
		if (!locPOV.hasImage()) { // le locator est complet, mais sans image
			RvPanelPointOfView.warnInvalidLoc(locPOV);
			return false;
		}
		boolean bSmoothMode = true;
		switch (frameType()) {
		case DISPLAY3D :
		{
			RvConfigurationManager mgr = new RvConfigurationManager();
			// In DISPLAY3D frames this panel must be an RvPanelPointOfView, or the cast throws.
			// The high-resolution version is used only when it is preferred and it exists.
			boolean preferHighResoLocator = 
					((RvPanelPointOfView) this).isHighResoLocatorPreferred();
			locPOV = 
					(preferHighResoLocator && locPOV.getHighResoVersion() != null ? 
							locPOV.getHighResoVersion() : locPOV);
			mgr.setConfigurationItem("LOCATOR", locPOV);
			mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
			mgr.setConfigurationItem("LET USER CHOOSE", allowUserToChoosePovPanel);
			// The target component is pinned to this panel only when the user may not choose.
			// Otherwise the choice is left to the application.
			if (!allowUserToChoosePovPanel) {
				mgr.setConfigurationItem("COMPONENT", this);
			}
			m_appState.processChangeInApplication(
					RvAppState.OperationType.SET_POV_PANEL, 
					mgr);
		}
		break;
		// Outside DISPLAY3D, no component is pinned and no high-resolution version is sought.
		default:
		{
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
			mgr.setConfigurationItem("LOCATOR", locPOV);
			mgr.setConfigurationItem("LET USER CHOOSE", allowUserToChoosePovPanel);
			m_appState.processChangeInApplication(
					RvAppState.OperationType.SET_POV_PANEL, 
					mgr);
		}
		}
		return true;
	}

	/**
	 * Affiche le locator {@link RvLocator} dans la fenêtre courante.
	 * @param loc le locator concerné
	 * @param pointAt le point visé (optionnel)
	 * @param pointAtRefProject le projet de référence du point visé (optionnel)
	 * @param fov le champ de vue (optionnel)
	 * @param bSmoothMode true si ce déplacement est animé (false sinon).
	 */
	public void showLocator(RvLocator loc) {
		showLocator(loc,null,null,null,false);
		
	}
	public void showLocator(RvLocator loc, Point3d pointAt, IRvProject pointAtRefProject, Double fov,boolean bSmoothMode) {
		
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("COMPONENT", this);
		params.setConfigurationItem("LOCATOR", loc);
		params.setConfigurationItem("SMOOTH MODE", bSmoothMode);
		if (fov!=null) params.setConfigurationItem("SET FOV", fov);
		if (pointAt!=null) params.setConfigurationItem("POINT AT", pointAt);
		if (pointAtRefProject!=null) params.setConfigurationItem("POINT AT REF PROJECT", pointAtRefProject);
		getAppState().processChangeInApplication(RvAppState.OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
	}

	@Override
	public void mouseEntered(MouseEvent e) 	{
		m_bHasMouse = true;
		setMousePosition(e.getX(), e.getY());
		m_mouseIsDownInsideMe = e.getButton() == MouseEvent.BUTTON1;
		// The panel must be registered as the hovered component before requestFocusInWindow is
		// called below. The override refuses focus to a panel that is not hovered when focus
		// stealing is off.
		RvFocusManager.getCurrent().setHoveredComponent(this);
		// pivot d'interaction
		if ( m_appState != null ) {
			RvCursor3D cursor = m_appState.cursor3D();
			if ( cursor != null ) {
				cursor.setPivotPanel(this);
			}
		}
		if (m_appState == null || m_appState.allowStealFocus())
			this.requestFocusInWindow();
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_ENTER);
	}

	@Override
	public void mouseExited(MouseEvent e) 	{
		m_bHasMouse = false;
		// The stored position is cleared before listeners are told, so mousePosition returns null
		// for the rest of this exit.
		unsetMousePosition();
		dispatchEvent(e);
		dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_MOUSE_LEAVE);
		RvFocusManager.getCurrent().leaveHoveredComponent(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_PRESSED);
		RvPanelActionHelper.pushEvent(me, e);
		m_mouseIsDownInsideMe = (e.getButton() & MouseEvent.BUTTON1) == MouseEvent.BUTTON1;
		if ((!optimizeMouseActions)) handleRvMouseEvent_mousePressed(me);
		this.requestFocusInWindow();
	}  	


	@Override
	public boolean requestFocusInWindow() {
		// Focus is refused only when three things hold: another component is hovered, an app state
		// exists, and it forbids stealing focus. With no app state, focus is always requested.
		if (RvFocusManager.getCurrent().getHoveredComponent()
				!= this && 
				m_appState != null && !m_appState.allowStealFocus()) {
			return false;
		}
		return super.requestFocusInWindow();
	}
	
	@Override
	public void mouseReleased(MouseEvent e) 	{
		m_mouseIsDownInsideMe = false;
		RvPanelActionHelper.RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_RELEASED);
		if (!optimizeMouseActions) handleRvMouseEvent_mouseReleased(me);
		else RvPanelActionHelper.pushEvent(me, e);
		this.requestFocusInWindow();
	}
	
	protected boolean m_bHasMouse;
	private boolean m_mouseIsDownInsideMe;
	
	/**
	 * Return the position of the mouse. 
	 * Returns null if mouse is outside the panel.
	 * 
	 * @return Position of the cursor (top-left is (0,0)).
	 */
	@Override
	public Point2D mousePosition() {
		// Returns null unless the mouse is inside the panel and a position has been recorded.
		if ( m_bHasMouse && m_isValidMousePosition ) {
			return getMousePosition();
		}
		return null;
	}
	
	@Override
	public int getWidth() {
		// Returns device pixels rather than logical pixels: at a scale of 1.5, a logical width of
		// 800 gives 1200. Every caller of getWidth and getHeight in this class, including the size
		// thresholds, works in these scaled units.
		double scaleX = (getGraphicsConfiguration() != null ? 
				getGraphicsConfiguration().getDefaultTransform().getScaleX() :
					1.0);
		return (int)(super.getWidth() * scaleX);
	}
	
	@Override
	public int getHeight() {
		double scaleY = (getGraphicsConfiguration() != null ? 
				getGraphicsConfiguration().getDefaultTransform().getScaleY() :
					1.0);
		return (int)(super.getHeight() * scaleY);
	}
	

	/**
	 * Return true if the cursor is inside the panel and a mouse button was pressed inside it.
	 */
	@Override
	public boolean isMouseDown() {
		// True only while the mouse is inside, the position is valid and the press started inside
		// this panel.
		if ( m_bHasMouse && m_isValidMousePosition && m_mouseIsDownInsideMe ) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Bypasses the mousePosition checks and returns Swing's own position directly.
	 */
	public Point2D getMousePositionBasic() {
		return super.getMousePosition();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// When user controls are disabled, all key presses are ignored.
		if (!m_bAllowUserControls) return;

		int keyCode = e.getKeyCode();
		if ( m_appState != null ) {
			// The hook is looked up by key code and frame type. Keys that have no hook do nothing.
			RvMethodHandler methodHandler = m_appState.getKeyEventHookedMethodHandler(keyCode,frameType());
			if ( methodHandler != null ) {
				methodHandler.invokeMethodWithParameter(this);
			} 
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Deprecated
	protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();

	/**
	 * Renvoie la distance qui sépare l'oeil (caméra) du Canvas3D
	 * du point cible du cursor 3D, sous la forme d'une chaîne de caractères.
	 * @return un String
	 */
	public String getStringDistanceFromCursor3DToEye() {
		if (m_appState != null) {
			RvCursor3D cursor = m_appState.cursor3D();
			// The distance is the length of the vector from the eye to the cursor target, shown
			// with 3 decimals.
			Point3d target = cursor.target();
			Point3d eye = canvas().getCameraCoordinates(null);
			Vector3d V = new Vector3d(target.x-eye.x, target.y-eye.y, target.z-eye.z);
			int nbDecimals = 3;
			int metricSystem = 0;
			return RvUtil.getStringDistance(V.length(), nbDecimals, metricSystem);
		}
		// Placeholder returned when there is no app state.
		return "??.???m";
	}

	/**
	 * Renvoie les coordonnées de la caméra sous forme textuelle, dans le
	 * système de coordonnées courant. 
	 * @param siteStructure 
	 * 
	 * @return une chaîne de caractères décrivant les coordonnées.
	 */

	public String getStringEyeCoordinates(RvSiteStructure siteStructure) {
		Point3d eye = canvas().getCameraCoordinates(null);
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
			
		String strCoords = RvUtilJava2D.getStringCoordinatesInfo(eye, null, selectionManager.getCopyCurrentCoordinateSystem());
		return strCoords;
	}

	/** 
	 * En cas de redimensionnement du composant: la planche (ou son icône) n'est
	 * affichée que si le panneau mesure au moins 500x500.
	 */	
	@Override
	public void componentResized(ComponentEvent e) {
		if (m_keyplan != null) {
			// The 500 threshold applies to the scaled size, so at a scale of 2.0 a panel of
			// 250x250 logical pixels already shows the key plan.
			if ((getWidth() >= 500) && (getHeight() >= 500)) {
				if (m_keyplanIsIconified) {
					m_keyplanIconPanel.setVisible(true);
					m_keyplan.setVisible(false);
				}
				else {
					m_keyplan.setVisible(true);
					m_keyplanIconPanel.setVisible(false);
				}
			}
			else  {
				m_keyplanIconPanel.setVisible(false);
				m_keyplan.setVisible(false);
			}
		}
		// Anchors the load-info pane to the bottom-right corner with a 390x40 box, leaving 10
		// pixels on the right and 10 below. With a size of 1200x900 it lands at (800, 850).
		if (m_loadInfoPane != null) m_loadInfoPane.setBounds(getWidth()-400, getHeight()-50, 390,40);
		doLayout();
	}

	@Override
	public void doLayout() {
		super.doLayout();
		optimizeRendering();
		
	}
	@Override
	public void componentMoved(ComponentEvent e) {		
	}
	@Override
	public void componentShown(ComponentEvent e) {
	}
	@Override
	public void componentHidden(ComponentEvent e) {
	}


	/**
	 * Cette méthode renvoie le nombre de points 3D du canvas.
	 * @return un nombre de points 3D (int >=0).
	 */
	public int nbPoints3D() {
		return canvas().nbPoints3D();
	}

	/**
	 * Cette méthode renvoie le nombre de triangles 3D du canvas.
	 * @return un nombre de triangles 3D (int >=0).
	 */
	public int nbTriangles3D() {
		return canvas().nbTriangles3D();
	}

	public int nbItems() {
		return canvas().nbItems();
	}

	/**
	 * Autorise ou interdit certains comportements selon la classe
	 * dérivée.
	 * @param attribName le nom du comportement à tester
	 * @return true si le comportement est autorisé
	 */
	public boolean allowAppearanceAttribute(@SuppressWarnings("unused") String attribName) {
		return true;
	}


	//	 ////////////////////////////////////////////////////////////////
	//	 Gestionnaire de drag & drop

	@Override
	public void dragDropEnd(DragSourceDropEvent arg0) {

	}

	@Override
	public void dragEnter(DragSourceDragEvent arg0) {

	}

	@Override
	public void dragExit(DragSourceEvent arg0) {

	}

	@Override
	public void dragOver(DragSourceDragEvent arg0) {

	}

	@Override
	public void dropActionChanged(DragSourceDragEvent arg0) {

	}

	@Override
	public void dragEnter(DropTargetDragEvent e) {
		Transferable tr = e.getTransferable();
		FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter("Image","bmp","jpg","jpeg","png","gif");

		// A file list is accepted if at least one file has an image extension (bmp, jpg, jpeg,
		// png, gif). If the data cannot be read, the drag is rejected.
		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			boolean isImage = false;
			try {
				@SuppressWarnings("unchecked")
				List<File> filesList = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);
				for (File file : filesList) {
					if (imagesFilter.accept(file)) {
						isImage=true;
						break;
					}
				}
				if (!isImage) e.rejectDrag();
			} catch (UnsupportedFlavorException | IOException e1) {
				Rvlog.logger.debug(Rvlog.toString(e1));
				e.rejectDrag();
			}
			System.out.println("drag authorize");
		}
		else if (!tr.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR)) {
			e.rejectDrag();
		}
	}

	@Override
	public void dragExit(DropTargetEvent arg0) {
		// rien
	}

	@Override
	public void dragOver(DropTargetDragEvent arg0) {
		// rien
	}

	@Override
	public final void drop(DropTargetDropEvent e) {
		// Any drop that processDrop does not accept is rejected here. Subclasses override
		// processDrop or its helpers, not this method.
		if (!processDrop(e)) {
			e.rejectDrop();
		}
	}	

 
	
	public boolean processDrop(DropTargetDropEvent e) {
		// Without an app state or a canvas, nothing can be dropped.
		if (getAppState() == null || canvas()==null	) {
			return false;
		}
		Transferable tr = e.getTransferable();
		// Tree-table items come from inside the application. Everything else is treated as
		// external.
		if (tr.isDataFlavorSupported(RvTreeTableUserObject.INFO_FLAVOR))
			return processDropInternal(e);
		else return processDropExternal(e);
	}
	
	/**
	 * Traite le dépôt d'un objet venant de l'application.
	 * @param e l'évènement de dépôt
	 * @return false dans cette implémentation
	 */
	protected boolean processDropInternal(DropTargetDropEvent e) {
		return false;

	}
}

package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppStateListener;
import app.deitem.RvDEItemListener;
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
import pov.PovRepresentation;

import rv3D.NotNull;
import ui.immediate.InteractionContext;
import util.components.RvComponentPopupMenu;
import view.pov.IRvMenuProvider;

public class RvPanel
		extends JLayeredPane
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
	/**
	 * Tracks the progress flags of a station being loaded.
	 */
	public static class RvStationLoadManager {
		public boolean destinationDepthBufferProcessed = false
				, destinationDepthBufferZProcessed = false
				, povBranchGroupReady = false
				, wasLiveEPC = PovRepresentation.DEFAULT_LIVE_EPC
				, bIsBusyLoadingStation = false;
		public void startLoading(final PovRepresentation povBG) {
			this.destinationDepthBufferProcessed = false;
			this.destinationDepthBufferZProcessed = false;
			this.povBranchGroupReady = false;
			// A null representation leaves wasLiveEPC at its previous value, which stays the
			// default until a non-null representation is passed.
			if(povBG != null) {
				this.wasLiveEPC = povBG.isWithLiveEPC();
			}
			this.bIsBusyLoadingStation = true;
		}
	}
	 /**
	  * The menu is built when this nested class is first used, not when RvPanel loads, and the one
	  * instance is shared by every panel.
	  */
	 protected static class Popup {
		 @NotNull
		final static RvComponentPopupMenu Instance = new RvComponentPopupMenu();
	}
	public enum MouseWheelMove {
		CHANGE_CAMERA_FIELD_OF_VIEW
		, CHANGE_CAMERA_POSITION
		, CHANGE_SCREEN_SCALE
	}
	public enum DisplayCriteria {
		DISPLAY_ALL
		, DISPLAY_WITH_DISTANCE_THRESHOLD
		, DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD
		, DISPLAY_ATTACHED_SITE_LOCAL_AREAS
		, DISPLAY_NEAREST_SITE_LOCAL_AREAS;
		public static final String KEY = "ITEM DISPLAY DETAILED CRITERIA";
		public static final DisplayCriteria DEFAULT = DISPLAY_WITH_DISTANCE_THRESHOLD;
		/**
		 * The index is the declaration position, so reordering or inserting constants shifts the
		 * index of every later constant.
		 */
		public int getIndex() {
			return ordinal();
		}
	}
}

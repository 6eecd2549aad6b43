package app.appstate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.deitem.RvDEItemEvent;

import util.components.properties.RvPropertyComponent;

class RvSelectionManagerTest {

	/**
	 * A click in the 3D view selects on the panels' mouse thread while the renderer, holding the
	 * AWT lock, waits for the manager's monitor to draw the overlay: the property panel is built on
	 * the Swing thread, once that monitor is free, and shows the new selection.
	 */
	@Test
	void thePropertyPanelIsBuiltOnTheSwingThreadOutsideTheManagersMonitor() throws Exception {
		RvSelectionManager manager = RvSelectionManager.getCurrent();
		List<String> builds = new ArrayList<>();
		manager.setPropertyComponent(new RvPropertyComponent(null) {
			@Override
			public void updateFields() {
				builds.add(SwingUtilities.isEventDispatchThread() + " " + Thread.holdsLock(manager) + " " + m_provider);
			}
		});

		Thread mouseThread = new Thread(() -> manager.selectElement(null));
		mouseThread.start();
		mouseThread.join();
		SwingUtilities.invokeAndWait(() -> {});

		assertEquals(List.of("true false null"), builds);
	}

	/**
	 * A vertex or pivot of the selected item picked in the 3D view is told on the panels' mouse
	 * thread: the property panel, and with it the Properties dock's title, is rebuilt on the Swing
	 * thread.
	 */
	@Test
	void aVertexPickedOnTheMouseThreadRebuildsThePanelOnTheSwingThread() throws Exception {
		RvSelectionManager manager = RvSelectionManager.getCurrent();
		List<Boolean> builds = new ArrayList<>();
		manager.setPropertyComponent(new RvPropertyComponent(null) {
			@Override
			public void updateFields() {
				builds.add(SwingUtilities.isEventDispatchThread());
			}
		});

		Thread mouseThread = new Thread(() -> manager.onEventItem(new RvDEItemEvent(null, RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED)));
		mouseThread.start();
		mouseThread.join();
		SwingUtilities.invokeAndWait(() -> {});

		assertEquals(List.of(true), builds);
	}
}
